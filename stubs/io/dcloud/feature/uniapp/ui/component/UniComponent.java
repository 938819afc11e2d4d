/** Stand-in for uni-app's UniComponent (not served): lazy host view, events go to the instance with this ref. */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private final int ref;
    private T hostView;

    /**
     * This stub ignores the parent and data arguments, while uni-app keeps both on the component.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData data) {
        this.mUniSDKInstance = instance;
        this.ref = ref;
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(getContext());
        }
        return hostView;
    }

    public Context getContext() {
        return mUniSDKInstance.getContext();
    }

    public UniSDKInstance getInstance() {
        return mUniSDKInstance;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(String.valueOf(ref), type, params);
    }

    public void onActivityResume() {
    }
}
