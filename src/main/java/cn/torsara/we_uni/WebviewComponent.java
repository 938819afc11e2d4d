/*
 * A uni-app component whose view is a Q2gWebview. initComponentHostView wires the view's hooks to
 * component state. overrideRegex cancels matching navigations, and hookMap serves stored responses
 * for matching request URLs. Permissions and file choosing go through the hosting Activity, and
 * page calls to we.call become "call" events. Every event from the view is fired on the main
 * thread as a component event with its payload under "detail". Props and JS methods then drive the
 * view, and methods run on the JS thread post their WebView work to the main looper.
 */
package cn.torsara.we_uni;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;

import cn.torsara.we.tools.ITool;

import com.taobao.weex.bridge.WXBridgeManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import okio.BufferedSource;
import okio.Okio;

public class WebviewComponent extends UniComponent<Q2gWebview> implements Emitter {
    /**
     * Set by the override-regex prop; while it is null, no navigation is cancelled.
     */
    private Pattern overrideRegex;
    /**
     * Keys are regular expressions matched against the whole request URL, and values build the
     * response. The map is concurrent because setHooks runs on the JS thread while lookups run on
     * WebView's request thread.
     */
    private Map<String, ValueGetter<String, WebResourceResponse>> hookMap = new ConcurrentHashMap<>();
    // 权限请求结果回调
    private ValueCallback<Boolean> permissionResult;

    public WebviewComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(uniSDKInstance, parent, ref, basicComponentData);
    }

    public WebviewComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(uniSDKInstance, parent, 0, basicComponentData);
    }

    @Override
    protected Q2gWebview initComponentHostView(Context context) {
        Q2gWebview webview = new Q2gWebview(context);
        webview.setEmitter(this);
        // 下载监听
        webview.downloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Map<String, Object> m = new HashMap<>();
            m.put("url", url);
            m.put("contentDisposition", contentDisposition);
            m.put("mimetype", mimetype);
            m.put("contentLength", contentLength);
            emit("download", m);
        };
        webview.overrideUrl = (url -> {
            if (overrideRegex != null && overrideRegex.matcher(url).find()) {
                return "";
            }
            return null;
        });
        webview.redirect = (url -> {
            for (Map.Entry<String, ValueGetter<String, WebResourceResponse>> entry : hookMap.entrySet()) {
                // Pattern.matches needs the whole URL to match. The first matching entry in map
                // iteration order wins, and that order is not fixed.
                if (Pattern.matches(entry.getKey(), url)) {
                    return entry.getValue().get(url);
                }
            }
            return null;
        });
        webview.permissionRequester = (permissions, callback) -> {
            // Stored so that onActivityResume can answer if the flow ends with a resume.
            permissionResult = callback;
            if (context instanceof Activity) {
                ITool.requestPermissions((Activity) context, permissions, allow -> {
                    // Cleared first so that a later resume does not answer the same request again.
                    permissionResult = null;
                    callback.onReceiveValue(allow);
                });
            }
        };
        webview.picker = (uriCallback, params) -> {
            if (context instanceof Activity) {
                // Opens the platform chooser intent and turns its result back into URIs;
                // parseResult gives null when the user cancels.
                ITool.startActivityForResult((Activity) context, params.createIntent(),
                        (resultCode, data) -> uriCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data)));
            }
        };
        webview.addJavascriptInterface(new JsInterface() {
            @Override
            @JavascriptInterface
            public void call(String data) {
                emit("call", data);
            }
        });
        return webview;
    }

    @Override
    public void emit(String event, Object detail) {
        Map<String, Object> m = new HashMap<>();
        m.put("detail", detail);
        // Posted to the main looper because WebView callbacks such as shouldInterceptRequest and
        // the JS interface run off the main thread.
        new Handler(getContext().getMainLooper()).post(() -> fireEvent(event, m));
    }

    @Override
    public void onActivityResume() {
        // A permission request still pending on resume is answered as granted and then cleared.
        if (permissionResult != null) {
            permissionResult.onReceiveValue(true);
            permissionResult = null;
        }
    }

    @UniComponentProp(name = "url")
    public void setUrl(String url) {
        // Skips loading when the prop equals the current URL, so re-rendering with the same prop
        // does not reload the page.
        if (url != null && (!url.equals(getHostView().getUrl()))) {
            loadUrl(url);
        }
    }

    @UniComponentProp(name = "preload")
    public void setPreload(String preload) {
        // The same script is returned for every URL, so it runs at the start of each page load.
        getHostView().preload = (url -> preload);
    }

    @UniComponentProp(name = "user-agent")
    public void setUserAgent(String userAgent) {
        getHostView().getSettings().setUserAgentString(userAgent);
    }

    @UniComponentProp(name = "override-regex")
    public void setOverrideRegex(String regex) {
        // Compiled once here and tested with find() on each navigation.
        overrideRegex = Pattern.compile(regex);
    }

    @UniJSMethod(uiThread = false)
    public void loadUrl(String url) {
        // Posted to the main looper because this method runs on the JS thread.
        new Handler(getContext().getMainLooper()).post(() -> getHostView().loadUrl(url));
    }

    @UniJSMethod(uiThread = true)
    public void getCookie(String url, UniJSCallback callback) {
        if (callback != null) {
            callback.invoke(CookieManager.getInstance().getCookie(url));
        }
    }

    @UniJSMethod(uiThread = true)
    public void getUserAgent(UniJSCallback callback) {
        if (callback != null) {
            callback.invoke(getHostView().getSettings().getUserAgentString());
        }
    }

    @UniJSMethod(uiThread = true)
    public void getHistory(UniJSCallback callback) {
        // Reports the back/forward position. For example, {current: 2, total: 3} means two pages
        // lie behind the current one and none ahead.
        WebBackForwardList list = getHostView().copyBackForwardList();
        Map<String, Object> m = new HashMap<>();
        m.put("current", list.getCurrentIndex());
        m.put("total", list.getSize());
        callback.invoke(m);
    }

    @UniJSMethod(uiThread = false)
    public String getUrl(int index) {
        return onUiThread(() -> {
            // Index 0 means the current page, not the first history entry; other indices are
            // positions in the back/forward list, giving null when out of range.
            if (index == 0) return getHostView().getUrl();
            WebBackForwardList list = getHostView().copyBackForwardList();
            WebHistoryItem item = list.getItemAtIndex(index);
            if (item == null) return null;
            return item.getUrl();
        });
    }

    @UniJSMethod(uiThread = false)
    public String getTitle(int index) {
        return onUiThread(() -> {
            if (index == 0) return getHostView().getTitle();
            WebBackForwardList list = getHostView().copyBackForwardList();
            WebHistoryItem item = list.getItemAtIndex(index);
            if (item == null) return null;
            return item.getTitle();
        });
    }

    // The web view answers on the UI thread only; these getters are called on the JS thread.
    private String onUiThread(Callable<String> getter) {
        // Runs the getter directly when already on the main thread, because posting it and then
        // waiting there would block forever. Otherwise it posts the getter and blocks the caller
        // until it finishes. Any failure yields null.
        FutureTask<String> task = new FutureTask<>(getter);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(getContext().getMainLooper()).post(task);
        }
        try {
            return task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @UniJSMethod(uiThread = true)
    public void eval(String script, UniJSCallback callback) {
        if (callback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The callback gets the script result as a JSON-encoded string; before KITKAT it
                // gets null and the script is not run.
                getHostView().evaluateJavascript(script, value -> callback.invoke(value));
            } else {
                callback.invoke(null);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void go(int delta) {
        // delta counts steps: negative goes back, positive goes forward, and zero does nothing.
        if (delta != 0) {
            new Handler(getContext().getMainLooper()).post(() -> getHostView().goBackOrForward(delta));
        }
    }

    @UniJSMethod(uiThread = false)
    public void setCookie(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
    }

    @UniJSMethod(uiThread = false)
    public void setHooks(String url, String mimeType, String enc, String data) {
        // A null body removes the hook stored under exactly this regex key.
        if (data == null) {
            hookMap.remove(url);
        } else {
            byte[] bytes = null;
            // A file: URI is read from disk once, now; any other text is the body itself, encoded
            // in the platform default charset. If the file cannot be read, no hook is added or
            // changed.
            if (data.startsWith("file:")) {
                try (BufferedSource source = Okio.buffer(Okio.source(new File(new URI(data))))) {
                    bytes = source.readByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                bytes = data.getBytes();
            }
            if (bytes != null) {
                final byte[] body = bytes;
                // Each hit gets a fresh stream over the same bytes, so the body can be served any
                // number of times.
                hookMap.put(url, u -> new WebResourceResponse(mimeType, enc, new ByteArrayInputStream(body)));
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void removeAllCookie() {
        CookieManager.getInstance().removeAllCookie();
    }

    @UniJSMethod(uiThread = false)
    public void test(String data) {
        // Passes the string unchanged to the Weex bridge's execJSService.
        WXBridgeManager.getInstance().execJSService(data);
    }

    @UniJSMethod(uiThread = false)
    public void call(String data) {
        Map<String, Object> m = new HashMap<>();
        m.put("data", data);
        // Sends {data: data} to this instance with the fixed callback id "1".
        WXBridgeManager.getInstance().callback(mUniSDKInstance.getInstanceId(), "1", m, true);
    }
}
