/*
 * Exposes native features that a page calls by name: window flags and the status bar, permissions,
 * floating web windows, DNS-SD, screen capture, a WebSocket server, the VPN proxy and cookies.
 * Each public static method forwards to a helper, and getMethod and getAllMethods find them by
 * reflection, so a method's name and parameter list are what the JS side depends on. init has to
 * run first: it hands the Activity to ActivityTool and sets up the DNS-SD, cookie and proxy
 * helpers that later calls use. The only state kept here is the WebSocket server shared by the ws
 * methods.
 */
package cn.torsara.we;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;

import cn.torsara.we.activity.ActivityTool;
import cn.torsara.we.cookies.CookieUtil;
import cn.torsara.we.permission.FloatWebview;
import cn.torsara.we.proxy.Proxy;
import cn.torsara.we.tools.ITool;
import cn.torsara.we.tools.NDStool;
import cn.torsara.we.tools.ScreencapTool;
import cn.torsara.we.tools.WsServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The functions that JS calls by name. Each public static method is one; WeUniModule fills their
 * parameters with ITool.makeParams.
 */
public class We {
    /**
     * Created by the first wsStart and kept for the life of the process; each ws method treats
     * null as "not started".
     */
    private static WsServer wsServer;

    public static void init(Context context) {
        // ActivityTool only gets a context that is an Activity; with any other context, the
        // window, permission and floating window calls have no Activity to work on.
        if (context instanceof Activity) ActivityTool.init((Activity) context);
        NDStool.getInstance().initData(context);
        CookieUtil.getInstance(context);
        Proxy.init(context);
    }

    public static void emit(String data) {
        EmitManager.emit(data);
    }

    public static void warn(String msg) {
        Log.w(Constract.TAG, msg);
    }

    public static void error(String msg) {
        Log.e(Constract.TAG, msg);
    }

    /**
     * Returns the first public static method with exactly that name, or null. Because lookup is by
     * name alone, renaming a method here changes what JS must call, and an overload would make the
     * match depend on reflection order.
     */
    public static Method getMethod(String name) {
        for (Method method : We.class.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) return method;
        }
        return null;
    }

    public static String getAllMethods() {
        // The TreeSet sorts the names and keeps each one once, so the JSON array has a stable
        // order, e.g. ["addCookie","addCookies",...]. It also lists helpers such as init,
        // getMethod and getAllMethods itself.
        TreeSet<String> names = new TreeSet<>();
        for (Method method : We.class.getDeclaredMethods()) {
            int mod = method.getModifiers();
            if (Modifier.isPublic(mod) && Modifier.isStatic(mod)) names.add(method.getName());
        }
        return new JSONArray(names).toString();
    }

    // 窗口
    public static int addFlags(int value) {
        return ActivityTool.addFlags(value);
    }

    public static int clearFlags(int value) {
        return ActivityTool.clearFlags(value);
    }

    public static int setSystemUiVisibility(int value) {
        return ActivityTool.setSystemUiVisibility(value);
    }

    public static int setStatusBarColor(int color) {
        return ActivityTool.setStatusBarColor(color);
    }

    // 权限
    public static void requestPermissions(String[] permissions, ValueCallback<Object> callback) {
        ActivityTool.requestPermissions(permissions, callback::onReceiveValue);
    }

    // 悬浮窗
    public static String applyFloatWindow() {
        return ActivityTool.applyFloatWindow();
    }

    /**
     * Runs the action on the UI thread with the floating window of that key. Returns 0 when there
     * is no such window.
     */
    private static int onFloatWindow(String key, ValueCallback<FloatWebview> action) {
        // Needs both a connected Activity and a key that already exists; an unknown key gives 0
        // without creating anything.
        if (!ActivityTool.isConnected() || !Arrays.asList(FloatWebview.keys()).contains(key)) return 0;
        // create gives the window that stands under the key.
        ActivityTool.runOnUiThread(() -> action.onReceiveValue(FloatWebview.create(ActivityTool.getContext(), key)));
        return 1;
    }

    public static int createFloatWindow(String key) {
        // 1 only means the creation was posted to the UI thread, not that the window exists yet.
        if (!ActivityTool.isConnected()) return 0;
        ActivityTool.runOnUiThread(() -> FloatWebview.create(ActivityTool.getContext(), key));
        return 1;
    }

    public static int loadFloatWindow(String key, String url) {
        return onFloatWindow(key, fw -> fw.loadUrl(url));
    }

    public static int loadFloatWindowData(String key, String data, String baseUrl) {
        return onFloatWindow(key, fw -> fw.loadData(data, baseUrl));
    }

    public static int evalFloatWindow(String key, String script, ValueCallback<Object> callback) {
        return onFloatWindow(key, fw -> fw.eval(script, callback::onReceiveValue));
    }

    public static int layoutFloatWindow(String key, int x, int y, int width, int height) {
        return onFloatWindow(key, fw -> fw.setLayout(x, y, width, height));
    }

    public static int openFloatWindow(String key, String cbno) {
        return onFloatWindow(key, fw -> fw.open(cbno));
    }

    public static int closeFloatWindow(String key, String code) {
        return onFloatWindow(key, fw -> fw.close(code));
    }

    public static int destroyFloatWindow(String key, String code) {
        return onFloatWindow(key, fw -> fw.destroy(code));
    }

    public static int setFloatWindowMovable(String key, boolean movable) {
        return onFloatWindow(key, fw -> fw.setMovable(movable));
    }

    public static int setFloatWindowFlags(String key, int flags) {
        return onFloatWindow(key, fw -> fw.setLayoutFlags(flags));
    }

    public static int setFloatWindowKflag(String key, int kflag) {
        return onFloatWindow(key, fw -> fw.setKflag(kflag));
    }

    public static String[] floatWindowKeys() {
        return FloatWebview.keys();
    }

    // DNS-SD
    public static void nsdFind(String type) {
        NDStool.getInstance().bonjourFind(type);
    }

    public static void nsdRegister(String name, int port, String type, ValueCallback<Object> callback) {
        NDStool.getInstance().bonjourBind(name, port, type, callback::onReceiveValue);
    }

    public static void nsdStop(String key) {
        NDStool.getInstance().stop(key);
    }

    // 录屏
    public static void applyScreenCapture(JSCallback callback) {
        callback.success(ScreencapTool.applyVirtualDisplay(ActivityTool.getContext()));
    }

    public static int initScreenCapture() {
        return ScreencapTool.initScreenCapture();
    }

    public static int initScreenRecord() {
        return ScreencapTool.initScreenRecord();
    }

    public static void getScreenCapture(JSCallback callback) {
        Bitmap bitmap = ScreencapTool.getScreenCapture();
        // With no new frame the callback still gets success, with an error text, so the caller has
        // to check the string.
        if (bitmap == null) {
            callback.success("error: no new frame");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; NO_WRAP keeps the Base64 text on
        // one line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        callback.success(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    public static int closeScreenCapture() {
        return ScreencapTool.closeVirtualDisplay();
    }

    // WebSocket
    public static void wsStart(int port, ValueCallback<Object> callback) {
        // A second start does not bind again; it reports the running server's port to the callback
        // at once.
        if (wsServer != null) {
            callback.onReceiveValue(wsServer.getPort());
            return;
        }
        // Port 0 makes the system choose a port, which getPort reports afterwards.
        wsServer = new WsServer(new InetSocketAddress(port), callback::onReceiveValue);
        wsServer.start();
    }

    public static int wsSend(String client, String message) {
        // 0 when no server has been started; otherwise the server's own result.
        return wsServer == null ? 0 : wsServer.sendTo(client, message);
    }

    public static int wsSendAll(String message) {
        return wsServer == null ? 0 : wsServer.sendAll(message);
    }

    public static void wsClose(String client) {
        if (wsServer != null) wsServer.close(client);
    }

    public static String[] wsList() {
        return wsServer == null ? new String[0] : wsServer.getList();
    }

    public static String getPort() {
        // Empty string until a server exists, otherwise the port as decimal text.
        return wsServer == null ? "" : "" + wsServer.getPort();
    }

    // 代理
    public static void setRules(JSONObject rules) {
        Proxy.setRules(rules);
    }

    public static void startProxy() {
        Proxy.start();
    }

    public static void stopProxy() {
        Proxy.stop();
    }

    public static String proxyStatus() {
        return Proxy.status().toString();
    }

    public static void installCert(String path, String name, ValueCallback<Object> callback) {
        Proxy.installCert(path, name, callback::onReceiveValue);
    }

    // Cookie
    public static String getCookies(String url) {
        return CookieUtil.getInstance().getCookies(url);
    }

    public static void addCookie(String url, String cookie) {
        CookieUtil.getInstance().addCookie(url, cookie);
    }

    public static void addCookies(String url, String cookies) {
        CookieUtil.getInstance().addCookies(url, cookies);
    }

    public static void removeAllCookies() {
        CookieUtil.getInstance().removeAllCookies(ActivityTool.getContext());
    }
}
