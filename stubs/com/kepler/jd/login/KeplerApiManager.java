/** Stand-in for JD Kepler's KeplerApiManager (not served): checks the init values and reports. */
package com.kepler.jd.login;

import android.app.Application;
import android.text.TextUtils;

import com.kepler.jd.Listener.AsyncInitListener;

import java.util.function.Supplier;

public class KeplerApiManager {
    private static final KeplerWebViewService WEB_VIEW_SERVICE = new KeplerWebViewService();

    public static void asyncInitSdk(Application app, String key, String secret, String name,
                                    Supplier<String> tokens, AsyncInitListener listener) {
        if (app == null) {
            listener.onFailure("application is null");
        } else if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            listener.onFailure("appKey or appSecret is empty");
        } else {
            listener.onSuccess();
        }
    }

    public static KeplerWebViewService getWebViewService() {
        return WEB_VIEW_SERVICE;
    }
}
