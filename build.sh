#!/usr/bin/env bash
# Does for the Android parts what Maven can't: takes the AARs (classes into target/classes, res/
# into one aapt run) and compiles every resource and asset into the apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target/android
[ -d node_modules/@capacitor/android ] || npm install --no-audit --no-fund -s
CAP=node_modules/@capacitor/android/capacitor/src/main
A=androidx
if [ ! -d target/classes/androidx ]; then
  rm -rf $T && mkdir -p $T/deps $T/res $T/x target/classes
  # Maven can't resolve these transitively (strict ranges, AARs named as jars): a flat list.
  DEPS="$A.appcompat:appcompat:1.7.0 $A.appcompat:appcompat-resources:1.7.0 $A.core:core:1.15.0
  $A.activity:activity:1.9.2 $A.fragment:fragment:1.8.5 $A.coordinatorlayout:coordinatorlayout:1.2.0
  $A.webkit:webkit:1.15.0 org.apache.cordova:framework:10.1.1 $A.annotation:annotation-jvm:1.8.1:jar
  $A.collection:collection-jvm:1.4.2:jar $A.arch.core:core-common:2.2.0:jar $A.arch.core:core-runtime:2.2.0
  $A.drawerlayout:drawerlayout:1.0.0 $A.emoji2:emoji2:1.3.0 $A.emoji2:emoji2-views-helper:1.2.0
  $A.lifecycle:lifecycle-common:2.6.2:jar $A.lifecycle:lifecycle-runtime:2.6.2
  $A.lifecycle:lifecycle-viewmodel:2.6.1 $A.lifecycle:lifecycle-viewmodel-savedstate:2.6.1
  $A.savedstate:savedstate:1.2.1 $A.vectordrawable:vectordrawable:1.1.0
  org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar $A.test:monitor:1.8.0"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    for d in $DEPS; do IFS=: read -r g a v t <<<"$d"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type>
  <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > $T/deps/pom.xml
  mvn -q -B -f $T/deps/pom.xml dependency:copy-dependencies -DoutputDirectory=.
  for f in $T/deps/*.jar; do unzip -qo "$f" -x 'META-INF/*' -d target/classes; done
  for f in $T/deps/*.aar; do n=$(basename "$f" .aar)
    unzip -qo "$f" -d $T/x/$n && unzip -qo $T/x/$n/classes.jar -d target/classes
    if [ -d $T/x/$n/res ]; then mv $T/x/$n/res $T/res/$n; fi
  done
  # aapt 10 knows neither <id name="x"/> nor API 31's android:lStar.
  find $T/res -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\/>/<item name="\1" type="id"\/>/g; /android:lStar/d' {} +
fi
# Resources and assets are compiled on every build, so edits to them are never stale.
rm -rf $T/assets $T/r && mkdir -p $T/assets $T/r
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $CAP/res \
  $(for d in $T/res/*; do echo -S $d; done) -A $T/assets -F $T/app.apk -J $T/r \
  --extra-packages com.getcapacitor.android:$A.activity:$A.appcompat:$A.appcompat.resources:$A.coordinatorlayout:$A.core:$A.fragment:$A.lifecycle.runtime:$A.lifecycle.viewmodel:$A.savedstate
# The committed R.java is the app's; core's code still reads the dropped attribute's index.
rm $T/r/com/norvalio/customer/R.java
sed -i -E 's/(public static int ColorStateListItem_)lStar = ([0-9]+);/&\n\1android_lStar = \2;/' $T/r/androidx/core/R.java
