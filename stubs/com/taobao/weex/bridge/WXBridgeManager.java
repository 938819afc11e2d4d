/** Stand-in for Weex's WXBridgeManager (the JS engine is not rebuilt): calls are only logged. */
package com.taobao.weex.bridge;

import android.util.Log;

public class WXBridgeManager {
    private static final String TAG = "WXBridgeManager";
    private static final WXBridgeManager INSTANCE = new WXBridgeManager();

    public static WXBridgeManager getInstance() {
        return INSTANCE;
    }

    public void execJSService(String script) {
        Log.i(TAG, "execJSService (no JS engine): " + script);
    }

    public void callback(String instanceId, String callbackId, Object data, boolean keepAlive) {
        Log.i(TAG, "callback (no JS engine) " + instanceId + "/" + callbackId + ": " + data);
    }
}
