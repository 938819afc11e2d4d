/*
 * Lifecycle hooks for the uni-app host that do nothing in the main process or in sub-processes.
 */
package cn.torsara.we_uni;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class WeUniAppHookProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
    }
    
    @Override
    public void onSubProcessCreate(Application application) {
    
    }
}
