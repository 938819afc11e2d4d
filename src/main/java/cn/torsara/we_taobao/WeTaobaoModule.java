/*
 * Bridges two uni-app JS calls to the Baichuan trade SDK. tbinit must run first: it stores the
 * promotion pid and starts asynchronous SDK init with the Application held by
 * WeTaobaoAppHookProxy. tbopen then opens a URL through the SDK with that pid. Both answer the JS
 * callback with a string: "ok" or "ok:<code>" on success, and "err:<code>&msg=<text>" on failure.
 */
package cn.torsara.we_taobao;

import android.app.Activity;

import com.alibaba.alibcprotocol.callback.AlibcTradeCallback;
import com.alibaba.alibcprotocol.param.AlibcShowParams;
import com.alibaba.alibcprotocol.param.AlibcTaokeParams;
import com.alibaba.alibcprotocol.param.OpenType;
import com.baichuan.nb_trade.AlibcTrade;
import com.baichuan.nb_trade.callback.AlibcTradeInitCallback;
import com.baichuan.nb_trade.core.AlibcTradeSDK;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class WeTaobaoModule extends UniModule {
	private static String TAG = "WeTaobaoModule";
	/**
	 * Set by tbinit and read by tbopen; it stays null if tbopen runs first.
	 */
	private String pid;
	@UniJSMethod(uiThread = true)
	public void tbinit(String pid,final UniJSCallback callback) {
		this.pid = pid;
		// 自定义参数，选填
		HashMap<String, Object> map = new HashMap<String, Object>();

		// The Application must already be stored by the hook proxy's onCreate; otherwise null is
		// passed here.
		AlibcTradeSDK.asyncInit(WeTaobaoAppHookProxy.application, map, new AlibcTradeInitCallback() {
			@Override
			public void onSuccess() {
				callback.invoke("ok");
			}

			@Override
			public void onFailure(int code, String msg) {
				callback.invoke("err:" + code + "&msg=" + msg);
			}
		});
	}

	@UniJSMethod(uiThread = true)
	public void tbopen(String url,String clientType,String backUrl,final UniJSCallback callback) {
		// The cast assumes the instance context is an Activity, which openByUrl launches from.
		Activity context = (Activity) this.mUniSDKInstance.getContext();

		//1.构造显示配置参数对象(可选)
		AlibcShowParams alibcShowParams = new AlibcShowParams();
		alibcShowParams.setOpenType(OpenType.Auto);
		alibcShowParams.setClientType(clientType);
		alibcShowParams.setBackUrl(backUrl);

		//2.构造客户自身Taokeparams(必须)
		AlibcTaokeParams alibcTaokeParams = new AlibcTaokeParams("","","");
		alibcTaokeParams.pid = pid;

		//3.构造自定义参数Map<String,String>(可选)
		Map<String,String> exParams = new HashMap<>();

		AlibcTrade.openByUrl(context, url,
				alibcShowParams, alibcTaokeParams,
				exParams, new AlibcTradeCallback() {
					@Override
					public void onSuccess(int i, Object o) {
						callback.invoke("ok:" + i);
					}

					@Override
					public void onFailure(int i, String s) {
						callback.invoke("err:" + i + "&msg=" + s);
					}
				});
	}

}
