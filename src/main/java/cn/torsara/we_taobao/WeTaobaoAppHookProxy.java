/*
 * Keeps the Application that the uni-app host passes in when the main process or a sub-process
 * starts, in a static field that modules can read.
 */
package cn.torsara.we_taobao;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class WeTaobaoAppHookProxy implements UniAppHookProxy {
	// 获取与Application绑定的Context
	public static Application application;
    @Override
    public void onCreate(Application application) {
    	WeTaobaoAppHookProxy.application = application;
    }
    
    @Override
    public void onSubProcessCreate(Application application) {
    	WeTaobaoAppHookProxy.application = application;
    }
}
