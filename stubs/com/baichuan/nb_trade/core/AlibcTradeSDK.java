/** Stand-in for Baichuan's AlibcTradeSDK (not served): only marks itself initialised. */
package com.baichuan.nb_trade.core;

import android.app.Application;

import com.baichuan.nb_trade.callback.AlibcTradeInitCallback;

import java.util.Map;

public class AlibcTradeSDK {
    private static volatile boolean initialised;

    public static void asyncInit(Application app, Map<String, Object> params, AlibcTradeInitCallback cb) {
        if (app == null) {
            cb.onFailure(1, "application is null");
            return;
        }
        initialised = true;
        cb.onSuccess();
    }

    /** Read by AlibcTrade.openByUrl, which lives in another package. */
    public static boolean isInitialised() {
        return initialised;
    }
}
