// Stand-in for the parts of a phone that Robolectric lacks: an installed WebView package, the
// service-worker controller, a WebView whose pages finish loading (progress 100 once loaded) and
// that keeps each script the app runs, and a cookie store that keeps third-party acceptance per
// WebView and counts its flushes.
package com.norvalio.customer;

import android.content.pm.PackageInfo;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;

public final class Phone {
    private Phone() {}

    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "120.0.6099.230";
            return info;
        }

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, headers);
        }

        /**
         * Progress is 100 as soon as any URL has loaded and 0 before that; unlike a device, it
         * never reports partial values.
         */
        @Implementation
        protected int getProgress() {
            return getLastLoadedUrl() == null ? 0 : 100;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Returns null, where Android returns the service workers' settings.
                return null;
            }

            // The client is dropped, so nothing is ever passed to it.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }

    @Implements(CookieManager.class)
    public static class Cookies extends ShadowCookieManager {
        private static Store store;

        @Implementation
        protected static CookieManager getInstance() {
            if (store == null) {
                store = new Store();
            }
            return store;
        }

        @Resetter
        public static void reset() {
            store = null;
        }
    }

    public static class Store extends RoboCookieManager {
        private final Set<WebView> thirdParty = new HashSet<>();
        public int flushes;

        @Override
        public void setAcceptThirdPartyCookies(WebView view, boolean accept) {
            if (accept) {
                thirdParty.add(view);
            } else {
                thirdParty.remove(view);
            }
        }

        @Override
        public boolean acceptThirdPartyCookies(WebView view) {
            return thirdParty.contains(view);
        }

        /**
         * Only counts the call, where Android's flush writes cookies to persistent storage.
         */
        @Override
        public void flush() {
            flushes++;
        }
    }
}
