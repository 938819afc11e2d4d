/** Stand-in for JD Kepler's KeplerApiManager (not served): checks and keeps the init values. */
package com.kepler.jd.login;

import android.app.Application;
import android.text.TextUtils;

import com.kepler.jd.Listener.AsyncInitListener;

import java.util.function.Supplier;

public class KeplerApiManager {
    private static final KeplerWebViewService WEB_VIEW_SERVICE = new KeplerWebViewService();
    private static Application application;
    private static String appKey, appSecret, appName;
    private static Supplier<String> tokenSupplier;

    public static void asyncInitSdk(Application app, String key, String secret, String name,
                                    Supplier<String> tokens, AsyncInitListener listener) {
        if (app == null) {
            listener.onFailure("application is null");
            return;
        }
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            listener.onFailure("appKey or appSecret is empty");
            return;
        }
        application = app;
        appKey = key;
        appSecret = secret;
        appName = name;
        tokenSupplier = tokens;
        listener.onSuccess();
    }

    public static KeplerWebViewService getWebViewService() {
        return WEB_VIEW_SERVICE;
    }
}
