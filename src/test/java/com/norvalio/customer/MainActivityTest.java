/*
 * Checks MainActivity in Robolectric against the Phone shadows and the local update host: the
 * start URL and WebView settings, cookie acceptance and flushing over the lifecycle, padding from
 * window insets, when the text-assist script runs, the location permission request,
 * pull-to-reload, and the update offer. Five tests start the app through AppStart.launch, which
 * also waits for the update check and idles three seconds; the other three build the activity
 * directly, so no fake time passes before they count or inspect. Before a launch, serve points
 * AppHost at a fresh folder, which decides what the update check finds.
 */
package com.norvalio.customer;

import static com.norvalio.customer.AppStart.browser;
import static com.norvalio.customer.AppStart.launch;
import static com.norvalio.customer.AppStart.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Release file template with versionCode 2 and versionName 1.1, where %s takes the APK link;
     * versionCode 2 is expected to raise an offer, and the same file with versionCode 1 is
     * expected to raise none.
     */
    private static final String RELEASE = "{\"versionCode\": 2, \"versionName\": \"1.1\", \"apkUrl\": \"%s\"}";
    /**
     * A link on the update host's https origin, under restorant/downloads/, naming an .apk file;
     * the silent-check test changes each of these parts in turn to show that the offer depends on
     * all of them.
     */
    private static final String APK = "https://app-host.example/restorant/downloads/a.apk";

    @Test
    public void opensTheWebAppWithItsSettings() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://app-host.example/restorant/", browser(activity).getLastLoadedUrl());
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getSaveFormData());
        assertTrue(settings.getGeolocationEnabled());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, webView.getImportantForAutofill());
        assertTrue(webView.isFocusableInTouchMode());
    }

    @Test
    public void keepsTheSessionCookies() {
        // Cookies are switched off first, so the assertions below show that creating the activity
        // turns acceptance back on.
        CookieManager.getInstance().setAcceptCookie(false);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create();
        // The cast holds because the Phone.Cookies shadow hands out a Phone.Store as the
        // CookieManager instance.
        Phone.Store cookies = (Phone.Store) CookieManager.getInstance();
        assertTrue(cookies.acceptCookie());
        assertTrue(cookies.acceptThirdPartyCookies(app.get().getBridge().getWebView()));
        // Flushes are counted from this point, so any made during create are ignored; start and
        // resume are expected to add one, and pause and stop two more between them.
        int flushed = cookies.flushes;
        app.start().resume();
        assertEquals(flushed + 1, cookies.flushes);
        app.pause().stop();
        assertEquals(flushed + 3, cookies.flushes);
    }

    @Test
    public void fitsTheScreenBesideTheSystemBarsAndCutout() throws Exception {
        // The insets go to the WebView's parent, because that view's padding is what is checked.
        View parent = (View) launch().getBridge().getWebView().getParent();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 20, 30, 40))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 50, 0, 0))
            .build();
        ViewCompat.dispatchApplyWindowInsets(parent, insets);
        // Worked numbers: left 10 and right 30 come from the system bars; top is 50, the cutout's
        // value, not the bars' 20; bottom is 0 even though the bars report 40.
        assertArrayEquals(new int[] {10, 50, 30, 0},
            new int[] {parent.getPaddingLeft(), parent.getPaddingTop(), parent.getPaddingRight(), parent.getPaddingBottom()});
    }

    @Test
    public void runsTextAssistOnLoadOnTimersOnResumeAndOnTouch() {
        // After setup, one text-assist run from the page load has already happened, with no fake
        // time elapsed.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.Browser browser = browser(app.get());
        assertEquals(1, textAssistRuns(browser));
        // Each pair is milliseconds of fake time to advance, then the total number of runs
        // expected. Counted from the start, new runs land between 450 and 550 ms, between 850 and
        // 950 ms, and between 2450 and 2550 ms, with none in the other spans.
        for (int[] step : new int[][] {{450, 1}, {100, 2}, {300, 2}, {100, 3}, {1500, 3}, {100, 4}}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step[0]));
            assertEquals(step[1], textAssistRuns(browser));
        }
        // A pause and resume, followed by 500 ms of fake time, is expected to add exactly one run.
        app.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(5, textAssistRuns(browser));
        // A single ACTION_DOWN is enough for another run, and the run happens at once, with no
        // idling.
        touch(app.get().getBridge().getWebView(), MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(6, textAssistRuns(browser));
    }

    @Test
    public void asksForLocationOnlyWhenNeitherIsGranted() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fine and coarse location are requested together, fine first, under request code 4107.
        assertEquals(4107, shadowOf(first).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            shadowOf(first).getLastRequestedPermission().requestedPermissions);
        // Holding only coarse location is enough to stop the request, so a second activity asks
        // for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void reloadsOnlyOnAnIntentionalPullFromTheTop() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.getBridge().getWebView();
        Phone.Browser browser = browser(activity);
        // Three pulls that must not reload: the page is not at its top; the release is 154 px
        // down, which is too short, while 200 px is enough; and the release drifts 150 px
        // sideways.
        pull(webView, browser, "false", 0, 200);
        pull(webView, browser, "true", 0, 154);
        pull(webView, browser, "true", 150, 200);
        assertEquals(0, browser.getReloadInvocations());
        pull(webView, browser, "true", 0, 200);
        assertEquals(1, browser.getReloadInvocations());
        assertEquals("Yenileniyor…", ShadowToast.getTextOfLatestToast());
        // Reloads are spaced out: a full pull 1500 ms after the first reload is ignored, and one
        // after 1600 ms in all goes through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        pull(webView, browser, "true", 0, 200);
        assertEquals(1, browser.getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pull(webView, browser, "true", 0, 200);
        assertEquals(2, browser.getReloadInvocations());
    }

    @Test
    public void offersANewerReleaseAndOpensItsLink() throws Exception {
        serve(String.format(RELEASE, APK));
        // Fine location is granted first, so start-up makes no permission request in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message begins with the app name, followed by the served versionName 1.1.
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().startsWith("Lezzetapp 1.1 "));
        // Declining closes the offer without starting any activity.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(offer.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second launch shows the offer again, so declining does not stop later offers of the
        // same release.
        activity = launch();
        offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(APK, opened.getDataString());
        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent; accepting then shows a toast instead of opening the link.
        shadowOf(activity.getApplication()).checkActivities(true);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("İndirmek için telefonunuzda bir tarayıcı açın.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endsTheCheckSilentlyOnAnyOtherAnswer() throws Exception {
        // Each answer differs from a valid offer in one way: versionCode 1, http, another host, an
        // explicit port, user info in the link, a path outside downloads/, a non-.apk file, no
        // file at all (404), a valid body padded with 16384 spaces, and text that is not JSON.
        for (String answer : Arrays.asList(
                String.format(RELEASE, APK).replace("\"versionCode\": 2", "\"versionCode\": 1"),
                String.format(RELEASE, "http://app-host.example/restorant/downloads/a.apk"),
                String.format(RELEASE, "https://other-host.example/restorant/downloads/a.apk"),
                String.format(RELEASE, "https://app-host.example:8443/restorant/downloads/a.apk"),
                String.format(RELEASE, "https://user@app-host.example/restorant/downloads/a.apk"),
                String.format(RELEASE, "https://app-host.example/restorant/a.apk"),
                String.format(RELEASE, "https://app-host.example/restorant/downloads/a.zip"),
                null,
                String.format(RELEASE, APK) + " ".repeat(16384),
                "<html>not JSON</html>")) {
            serve(answer);
            launch();
            // The answer is the assertion message, so a failure shows which answer raised a
            // dialog.
            assertNull(answer, ShadowDialog.getLatestDialog());
        }
    }

    /** Has the update host answer with this release file, or 404 when it is null. */
    private static void serve(String release) throws Exception {
        // A new temp folder is used on every call, so an earlier release file never carries over;
        // with null the folder stays empty and the host answers 404.
        Path root = Files.createTempDirectory("app-host");
        if (release != null) {
            Files.createDirectories(root.resolve("restorant"));
            Files.writeString(root.resolve("restorant/customer-app-version.json"), release);
        }
        // AppHost reads root on each request, so the switch applies to the next check even though
        // the server is already running.
        AppHost.root = root;
    }

    private static long textAssistRuns(Phone.Browser browser) {
        // Counts every script evaluated so far in the test that names the text-assist function,
        // not just the recent ones.
        return browser.scripts.stream().filter(script -> script.contains("__norvalioTextAssist")).count();
    }

    private static void touch(WebView webView, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are shifted by 100, so touch(…, 0, 0) lands at (100, 100); down time and
        // event time are both now.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100 + x, 100 + y, 0));
    }

    /** A pull from (100, 100) whose page-top check answers topAnswer, released dx, dy away. */
    private static void pull(WebView webView, Phone.Browser browser, String topAnswer, float dx, float dy) {
        touch(webView, MotionEvent.ACTION_DOWN, 0, 0);
        touch(webView, MotionEvent.ACTION_MOVE, 0, 40);
        // The ACTION_MOVE is expected to have asked the page whether it is at its top; answering
        // that callback with topAnswer before the release decides whether the pull can count.
        browser.getLastEvaluatedJavascriptCallback().onReceiveValue(topAnswer);
        touch(webView, MotionEvent.ACTION_UP, dx, dy);
    }
}
