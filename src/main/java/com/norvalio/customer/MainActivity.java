/*
 * Hosts the Capacitor web view for the customer app and adds native behaviour around it: inset
 * padding, cookie persistence, a location permission request, a text-entry helper script, a
 * deliberate pull-to-refresh gesture and a one-time update check. onCreate sets these up after the
 * bridge has created the web view, because each helper reads the webView field. The touch listener
 * and the page-at-top script share state through the pull fields. The update check runs on its own
 * thread and returns to the UI thread only to show a dialog.
 */
package com.norvalio.customer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final int LOCATION_PERMISSION_REQUEST = 4107;
    /**
     * Bound to the main looper so delayed script injections and the refresh cooldown reset run on
     * the UI thread, where WebView calls belong.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private float pullStartX;
    private float pullStartY;
    /**
     * Makes a long drag evaluate the top check only once per gesture; cleared on down, up and
     * cancel.
     */
    private boolean pullTopCheckRequested;
    /**
     * Written by the script callback and false by default, so a release before the callback
     * arrives never refreshes.
     */
    private boolean pullStartedAtTop;
    /**
     * Blocks a second reload until the 1600 ms cooldown posted after a reload ends.
     */
    private boolean pullRefreshRunning;
    /**
     * Only the first call on this activity instance starts the network thread.
     */
    private boolean updateCheckStarted = false;

    /**
     * Returns true when neither the scrolling root, any element, nor any readable iframe document
     * (checked recursively) is scrolled more than 1px. Frames that throw on access are skipped,
     * and an error inside canUp counts as being at the top.
     */
    private static final String PAGE_AT_TOP_SCRIPT = "(function(){function canUp(d){try{var root=d.scrollingElement||d.documentElement;if(root&&root.scrollTop>1)return true;var all=d.querySelectorAll('*');for(var i=0;i<all.length;i++){var e=all[i];if(e.scrollTop>1&&e.scrollHeight>e.clientHeight+2)return true;}var frames=d.querySelectorAll('iframe');for(var j=0;j<frames.length;j++){try{if(frames[j].contentDocument&&canUp(frames[j].contentDocument))return true;}catch(x){}}}catch(x){}return false;}return !canUp(document);})()";
    /**
     * Turns on autocorrect, sentence capitalisation and spellcheck for text fields and
     * contenteditable elements, and sets autocomplete on when it is absent or off. Disabled,
     * read-only, tabIndex -1 and data-no-text-assist=1 fields are skipped. The first run also adds
     * a focusin listener and a MutationObserver for new nodes.
     */
    private static final String TEXT_ASSIST_SCRIPT = "(function(){if(window.__norvalioTextAssist){window.__norvalioTextAssist();return;}function enhance(root){var base=root||document;var nodes=[];if(base.matches&&base.matches('textarea,input[type=text],input[type=search],input:not([type]),[contenteditable=true]'))nodes.push(base);base.querySelectorAll('textarea,input[type=text],input[type=search],input:not([type]),[contenteditable=true]').forEach(function(el){nodes.push(el);});nodes.forEach(function(el){if(el.disabled||el.readOnly||el.tabIndex===-1||el.dataset.noTextAssist==='1')return;el.setAttribute('autocorrect','on');el.setAttribute('autocapitalize','sentences');el.setAttribute('spellcheck','true');if(!el.hasAttribute('autocomplete')||el.getAttribute('autocomplete')==='off')el.setAttribute('autocomplete','on');});}window.__norvalioTextAssist=function(){enhance(document);};enhance(document);document.addEventListener('focusin',function(e){enhance(e.target);},true);new MutationObserver(function(items){items.forEach(function(item){item.addedNodes.forEach(function(node){if(node.nodeType===1)enhance(node);});});}).observe(document.documentElement,{childList:true,subtree:true});})();";
    /**
     * Shows a dialog only when the remote versionCode is higher than the installed one and the APK
     * link passes the checks below. Otherwise it ends silently.
     */
    private void checkForUpdate() {
        if (updateCheckStarted) {
            return;
        }
        updateCheckStarted = true;

        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://app-host.example/restorant/customer-app-version.json");
                connection = (HttpURLConnection) url.openConnection();
                // Bounds the connect and each blocking read to 8 seconds so the worker thread
                // cannot wait indefinitely.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setUseCaches(false);
                // Redirects are not followed, so any 3xx reply fails the HTTP_OK check and ends
                // the check.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Cache-Control", "no-cache");

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }

                StringBuilder body = new StringBuilder();
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[1024];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        body.append(buffer, 0, count);
                        // An oversized body is dropped rather than parsed. The finally block still
                        // disconnects.
                        if (body.length() > 16384) {
                            return;
                        }
                    }
                }

                // Malformed JSON, or a missing versionCode, apkUrl or versionName, throws here or
                // below. The outer catch swallows it, so no dialog appears.
                JSONObject release = new JSONObject(body.toString());
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // getLongVersionCode exists only from API 28, so older devices read the int field.
                long installedVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
                long remoteVersionCode = release.getLong("versionCode");

                // Equal codes also return: remote 12 against installed 12 shows nothing, while 13
                // would.
                if (remoteVersionCode <= installedVersionCode) {
                    return;
                }

                Uri apkUri = Uri.parse(release.getString("apkUrl"));
                // The link must use https on the expected host, with no user info, a default or
                // 443 port, and a path under the downloads directory ending in .apk. For example,
                // port 8443 or a path ending .apk.zip is rejected.
                if (!"https".equals(apkUri.getScheme())
                    || !"app-host.example".equals(apkUri.getHost())
                    || apkUri.getUserInfo() != null
                    || (apkUri.getPort() != -1 && apkUri.getPort() != 443)
                    || apkUri.getPath() == null
                    || !apkUri.getPath().startsWith("/restorant/downloads/")
                    || !apkUri.getPath().endsWith(".apk")) {
                    return;
                }

                // Read on the worker thread so a missing key aborts before anything is posted to
                // the UI.
                final String versionName = release.getString("versionName");
                runOnUiThread(() -> {
                    // The reply can arrive after the activity is closing, when a dialog could no
                    // longer attach to its window.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    new AlertDialog.Builder(this)
                        .setTitle("Yeni güncelleme hazır")
                        .setMessage("Lezzetapp " + versionName + " sürümü yayınlandı. Güncel sürümü indirmek ister misiniz?\n\nİndirme sonrası Android kurulum onayınızı isteyecektir.")
                        .setNegativeButton("Daha sonra", (dialog, which) -> dialog.dismiss())
                        .setPositiveButton("Güncelle", (dialog, which) -> {
                            try {
                                // Hands the link to whatever app handles ACTION_VIEW; this
                                // activity does not download or install the file itself.
                                startActivity(new Intent(Intent.ACTION_VIEW, apkUri));
                            } catch (ActivityNotFoundException error) {
                                Toast.makeText(this, "İndirmek için telefonunuzda bir tarayıcı açın.", Toast.LENGTH_LONG).show();
                            }
                        })
                        .show();
                });
            } catch (Exception error) {
                // A failed update check is ignored.
            } finally {
                if (connection != null) {
                    // Runs on every exit path, including the early returns for non-200 replies and
                    // oversized bodies.
                    connection.disconnect();
                }
            }
        }, "customer-update-check").start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which lets the bridge create the web view; every helper
        // below dereferences this field.
        webView = getBridge().getWebView();
        applySafeAreaInsets();
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // A navigation starts a fresh window without the guard function, so the script is
                // injected again after each load.
                view.evaluateJavascript(TEXT_ASSIST_SCRIPT, null);
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it needs the view obtained above.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.flush();
        requestLocationPermissionIfNeeded();
        installIntentionalPullToRefresh();
        // The script is re-run on a delay to catch fields rendered after load. Its
        // window.__norvalioTextAssist guard makes repeat runs only rescan the page instead of
        // adding more listeners.
        handler.postDelayed(this::enableTextAssist, 900);
        handler.postDelayed(this::enableTextAssist, 2500);
        checkForUpdate();
    }

    private void applySafeAreaInsets() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Padding goes on the web view's parent when there is one, so the page sits inside the
        // safe area.
        View target = webView.getParent() instanceof View ? (View) webView.getParent() : webView;
        // The original padding is captured once so each inset pass adds to it instead of to the
        // previous result.
        int left = target.getPaddingLeft();
        int top = target.getPaddingTop();
        int right = target.getPaddingRight();
        int bottom = target.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(target, (view, insets) -> {
            Insets safe = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            // The bottom inset is not added, so only the other three sides grow. For example, top
            // padding 0 with a 24px status bar becomes 24.
            view.setPadding(left + safe.left, top + safe.top, right + safe.right, bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });

        // Use light status and navigation bar icons.
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(getWindow(), target);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
        // Triggers an inset pass now so padding is applied without waiting for the next dispatch.
        ViewCompat.requestApplyInsets(target);
    }

    private void installIntentionalPullToRefresh() {
        final float density = getResources().getDisplayMetrics().density;
        // At density 2.75, the slop is 88px and the refresh distance is about 426px.
        final float startSlop = 32 * density;
        final float refreshDistance = 155 * density;

        webView.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each touch also reapplies the text script, covering fields added since the
                    // last run.
                    enableTextAssist();
                    pullStartX = event.getX();
                    pullStartY = event.getY();
                    pullStartedAtTop = false;
                    pullTopCheckRequested = false;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getX() - pullStartX;
                    float dy = event.getY() - pullStartY;
                    // The drag must exceed the slop and be at least 1.35 times as vertical as
                    // horizontal. For example, dy 100 with dx 60 passes (100 > 81), while dx 80
                    // fails (100 < 108).
                    if (!pullTopCheckRequested && dy > startSlop && dy > Math.abs(dx) * 1.35f) {
                        pullTopCheckRequested = true;
                        // The result comes back asynchronously as a JSON string, so only the
                        // literal "true" sets the flag.
                        webView.evaluateJavascript(PAGE_AT_TOP_SCRIPT, result -> pullStartedAtTop = "true".equals(result));
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    float dx = event.getX() - pullStartX;
                    float dy = event.getY() - pullStartY;
                    // A refresh needs no cooldown running, a true top check, a drag of at least
                    // refreshDistance and a mostly vertical direction at release.
                    if (!pullRefreshRunning && pullStartedAtTop && dy >= refreshDistance && dy > Math.abs(dx) * 1.35f) {
                        pullRefreshRunning = true;
                        Toast.makeText(this, "Yenileniyor…", Toast.LENGTH_SHORT).show();
                        webView.reload();
                        handler.postDelayed(() -> pullRefreshRunning = false, 1600);
                    }
                    // Cleared after every release so the next gesture runs its own top check.
                    pullTopCheckRequested = false;
                    pullStartedAtTop = false;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    pullTopCheckRequested = false;
                    pullStartedAtTop = false;
                    break;
            }
            // Returning false leaves every event to the WebView, so scrolling and taps behave as
            // usual.
            return false;
        });
    }

    private void enableTextAssist() {
        // Guards calls that could run before the field is assigned.
        if (webView != null) {
            webView.evaluateJavascript(TEXT_ASSIST_SCRIPT, null);
        }
    }

    private void requestLocationPermissionIfNeeded() {
        boolean fine =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
        boolean coarse =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
        // Asks only when neither permission is held; already holding coarse access skips the
        // prompt.
        if (!fine && !coarse) {
            ActivityCompat.requestPermissions(
                this,
                new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                },
                LOCATION_PERMISSION_REQUEST
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookies are flushed on resume, pause and stop so pending writes reach storage if the
        // process ends in the background.
        CookieManager.getInstance().flush();
        // The half-second delay gives a resumed page time to render before the text script rescans
        // it.
        handler.postDelayed(this::enableTextAssist, 500);
    }

    @Override
    public void onPause() {
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }
}
