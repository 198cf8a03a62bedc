// Starts the app as the launcher would, with Robolectric as the phone: mvn -q test -Dtest=AppStart
package com.norvalio.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Prints, rather than asserts, what start-up leaves behind: the URL loaded, any permission
 * request, the last script run and any dialog that is showing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Creates MainActivity and runs the main looper through its start-up. */
    static MainActivity launch() throws Exception {
        // The host has to be serving before setup, because the update check begins during
        // start-up; later calls return at once.
        AppHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Waits for the update check's answer, then runs the main looper's tasks for 3 s. */
    static void settle() throws InterruptedException {
        // The check thread is found by name among live threads and joined, so its answer is posted
        // before the looper runs; if it has already ended or never started, nothing waits.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("customer-update-check")) {
                thread.join();
            }
        }
        // Three seconds of fake time also fire main-thread tasks that were delayed within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static Phone.Browser browser(MainActivity activity) {
        // The cast works only while Phone.Browser is the shadow in use for WebView.
        return Shadow.extract(activity.getBridge().getWebView());
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        Phone.Browser browser = browser(activity);
        System.out.println("WebView loads: " + browser.getLastLoadedUrl());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permissions asked: " + (asked == null ? "none"
            : Arrays.toString(asked.requestedPermissions) + " (request code " + asked.requestCode + ")"));
        String script = browser.getLastEvaluatedJavascript();
        System.out.println("Last script run: " + (script == null ? "none" : script.substring(0, 60) + "…"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is described only while it is showing.
        if (dialog instanceof AlertDialog alert && alert.isShowing()) {
            System.out.println("Dialog: " + ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText()
                + "\n  " + ((TextView) alert.findViewById(android.R.id.message)).getText()
                + "\n  [" + alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText()
                + "] [" + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "]");
        } else {
            System.out.println("Dialog: none");
        }
    }
}
