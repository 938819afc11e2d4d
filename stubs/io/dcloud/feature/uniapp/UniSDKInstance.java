/** Stand-in for uni-app's per-page UniSDKInstance (not served): events are logged; hosts override to see them. */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UniSDKInstance {
    private static final String TAG = "UniSDKInstance";
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final Context context;
    private final String instanceId = String.valueOf(NEXT_ID.getAndIncrement());

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * This stub only logs the event, while uni-app delivers it to the page's global event
     * listeners in JavaScript.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i(TAG, "global event " + eventName + ": " + params);
    }

    public void fireEvent(String ref, String type, Map<String, Object> params) {
        Log.i(TAG, "event " + type + " on " + ref + ": " + params);
    }
}
