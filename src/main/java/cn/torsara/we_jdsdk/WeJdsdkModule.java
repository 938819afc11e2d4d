/*
 * Exposes two uni-app JS methods for the JD Kepler SDK. jdinit starts async SDK setup with the
 * Application saved by WeJdsdkAppHookProxy, which must already be set, and calls back "" on
 * success or "error:" plus the reason. jdopen opens a URL through the SDK's web view service and
 * calls back "" for codes 0, 7 and 8, or a message for other codes.
 */
package cn.torsara.we_jdsdk;

import com.kepler.jd.Listener.AsyncInitListener;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class WeJdsdkModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void jdinit(String appKey, String appSecret, String appName, String token, UniJSCallback callback) {
        KeplerApiManager.asyncInitSdk(WeJdsdkAppHookProxy.application, appKey, appSecret, appName, () -> {
            // The token is fixed when jdinit is called and handed back each time the SDK asks for
            // it.
            return token;
        }, new AsyncInitListener() {

            @Override
            public void onSuccess() {
                // 初始化成功
                callback.invoke("");
            }

            @Override
            public void onFailure(String s) {
                // 初始化失败 s失败原因
                callback.invoke("error:" + s);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void jdopen(String url, UniJSCallback callback) {
        KeplerAttachParameter keplerAttachParameter = new KeplerAttachParameter();
        KeplerApiManager.getWebViewService().openAppWebViewPage(mUniSDKInstance.getContext(),
                url,
                keplerAttachParameter, (i, s) -> {
                    // Code 1 returns without invoking the callback, so for that code the JS side
                    // never hears back.
                    if (i == 1) {
                        return;
                    } else if (i == 3) {
                        callback.invoke("您未安装京东app");
                    } else if (i == 4) {
                        callback.invoke("不在白名单:" + s);
                    } else if (i == 2) {
                        callback.invoke("呼起协议异常,code=" + i);
                    } else if (i == 0 || i == 8 || i == 7) {
                        callback.invoke("");
                    } else if (i == -1100) {
                        callback.invoke("网络错误,code=" + i);
                    } else {
                        callback.invoke("未知错误,code=" + i);
                    }
                });
    }
}
