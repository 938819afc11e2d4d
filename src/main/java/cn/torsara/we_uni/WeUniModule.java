/*
 * Lets uni-app JavaScript call methods registered in We by name, with parameters passed as a JSON
 * array string. init must run first: it sets up We with the context, sends We's emitted strings to
 * the page as the global "we" event, and returns the method list. uiCall answers through a JS
 * callback, while call returns a value synchronously. Both build arguments with ITool.makeParams
 * and take one of three paths: service functions go through IntentSampleService, callback methods
 * are invoked and answer through the injected callback, and other methods return their value.
 */
package cn.torsara.we_uni;

import android.util.Log;
import android.webkit.ValueCallback;

import cn.torsara.we.EmitManager;
import cn.torsara.we.IEmiter;
import cn.torsara.we.JSCallback;
import cn.torsara.we.We;
import cn.torsara.we.service.IntentSampleService;
import cn.torsara.we.tools.ITool;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class WeUniModule extends UniModule {
	@UniJSMethod(uiThread = true)
	public void uiCall(String name, String params, final UniJSCallback callback) {
		Method method = We.getMethod(name);
		// An unknown name is logged, and the callback is never invoked.
		if (method == null) {
			Log.e("uni", "method not found: " + name);
			return;
		} else {
			Log.w("uni", "method found: " + method);
		}
		final ValueCallback<Object> jscb = new ValueCallback<Object>() {
			@Override
			public void onReceiveValue(Object value) {
				callback.invoke(value);
			}
		};
		JSONArray ps = null;
		try {
			// Malformed params are logged and treated as an empty array instead of failing the
			// call.
			ps = new JSONArray(params);
		} catch (JSONException e) {
			e.printStackTrace();
			ps = new JSONArray();
		}
		Object[] vs = ITool.makeParams(method, ps, jscb);
		try {
			if (ITool.isServiceFunction(method)) {
				IntentSampleService.call(name, ps, new JSCallback() {
					@Override
					public void success(Object obj) {
						jscb.onReceiveValue(obj);
					}

					@Override
					public void error(Object obj) {
						// Service errors are only logged; the JS callback receives nothing.
						We.error("" + obj);
					}
				});
			} else {
				if (ITool.isCallbackMethod(method)) {
					method.invoke(null, vs);
				} else {
					// A plain method runs on a new thread so the UI thread is not held while it
					// works; its return value goes to the callback.
					new Thread(() -> {
						try {
							jscb.onReceiveValue(method.invoke(null, vs));
						} catch (IllegalAccessException e) {
							e.printStackTrace();
							callback.invoke("error: " + e.getMessage());
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							callback.invoke("error: " + e.getMessage());
						}
					}).start();
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			callback.invoke("error: " + e.getMessage());
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			callback.invoke("error: " + e.getMessage());
		}
	}

	@UniJSMethod(uiThread = false)
	public Object call(String name, String params) {
		Method method = We.getMethod(name);
		if (method == null) {
			Log.e("uni", "method not found: " + name);
			return null;
		}
		JSONArray ps = null;
		try {
			ps = new JSONArray(params);
		} catch (JSONException e) {
			e.printStackTrace();
			ps = new JSONArray();
		}
		// Synchronous calls have no JS callback, so anything a callback method reports is only
		// logged as a warning.
		final ValueCallback<Object> jscb = new ValueCallback<Object>() {
			@Override
			public void onReceiveValue(Object value) {
				We.warn("method: " + name + " no callback");
			}
		};
		Object[] vs = ITool.makeParams(method, ps, jscb);
		try {
			if (ITool.isServiceFunction(method)) {
				IntentSampleService.call(name, ps, new JSCallback() {
					@Override
					public void success(Object obj) {
						jscb.onReceiveValue(obj);
					}

					@Override
					public void error(Object obj) {
						We.error("" + obj);
					}
				});
			} else {
				if (ITool.isCallbackMethod(method)) {
					method.invoke(null, vs);
				} else {
					// Only plain methods return a value; the service and callback paths fall
					// through to null.
					return method.invoke(null, vs);
				}
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	@UniJSMethod(uiThread = false)
	public String init() {
		We.init(mUniSDKInstance.getContext());
		EmitManager.setEmiter("uni", new IEmiter() {
			@Override
			public void emit(String data) {
				HashMap<String, Object> map = new HashMap<>();
				// Each emitted string is wrapped as {s: data} and fired as the global event "we".
				map.put("s", data);
				mUniSDKInstance.fireGlobalEventCallback("we", map);
			}
		});
		return We.getAllMethods();
	}

}
