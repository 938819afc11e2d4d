/*
 * Keeps the Application the uni-app host passes in a static field, for both main and sub
 * processes, so WeJdsdkModule can hand it to the SDK.
 */
package cn.torsara.we_jdsdk;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class WeJdsdkAppHookProxy implements UniAppHookProxy {
    public static Application application;

    @Override
    public void onCreate(Application app) {
        application = app;
    }

    @Override
    public void onSubProcessCreate(Application application) {
        WeJdsdkAppHookProxy.application = application;
    }

}
