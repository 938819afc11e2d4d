/*
 * Manages floating overlay windows, each a WeWebView added to the system WindowManager and
 * registered in a static map by key, so a repeated create returns the existing window. create
 * builds the overlay window parameters, configures the web view and restores the last saved
 * position and size from per-key SharedPreferences. open adds the view and remembers a callback
 * id; close removes the view and emits that id plus a code through We.emit. destroy and remove
 * also destroy the web view and drop it from the map. FloatingOnTouchListener drags the window
 * while it is movable, reports small taps as click events and saves the final position.
 */
package cn.torsara.we.permission;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.torsara.we.We;
import cn.torsara.we.activity.ActivityTool;

import java.util.HashMap;
import java.util.Map;

public class FloatWebview {
    /**
     * Shared by all windows; obtained once, on the first create, from the application context.
     */
    static private WindowManager windowManager;
    /**
     * Registry of live windows by caller key; entries leave only through remove or destroy.
     */
    static private Map<String, FloatWebview> map = new HashMap<>();
    private WeWebView wv = null;
    private boolean show = false;
    private boolean movable = false;
    private WindowManager.LayoutParams layoutParams;
    private SharedPreferences preferences;
    /**
     * Callback id set by open; it is emitted once with the close code and then cleared.
     */
    private String cbno = null;
    private String key = null;

    /**
     * Becomes true once setLayout runs, including when create restores a saved layout.
     */
    public boolean layouted = false;

    private FloatWebview() {
    }

    static public String[] keys() {
        return map.keySet().toArray(new String[0]);
    }

    static public FloatWebview create(Context context, String key) {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        }
        if (map.containsKey(key)) {
            return map.get(key);
        }
        final FloatWebview fw = new FloatWebview();
        fw.key = key;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.packageName = context.getPackageName();
        // The window never takes key focus and lets touches outside its bounds pass to the windows
        // behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY; older versions use the
        // system error window type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        fw.layoutParams = layoutParams;

        WebView wv = fw.wv = new WeWebView(context);
        fw.wv.setFocusableInTouchMode(true);
        fw.wv.setBackgroundColor(Color.TRANSPARENT);
        // Exposes a bridge bound to this key to page JavaScript under the name "we".
        fw.wv.addJavascriptInterface(new FloatWebviewJs(key), "we");
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        settings.setAppCacheEnabled(true);

        wv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        wv.setWebChromeClient(new WebChromeClient());
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // When ActivityTool returns a URL for the error, that page is loaded in place of
                // the failed one.
                String url = ActivityTool.getErrorURL(errorCode, description, failingUrl);
                if (url != null) fw.wv.loadUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the web view load every navigation itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        // 设置悬浮监听
        wv.setOnTouchListener(new FloatingOnTouchListener(fw));

        fw.preferences = context.getSharedPreferences("float_window." + key, Context.MODE_PRIVATE);
        // A saved layout exists only after a drag ends on a movable window, which writes x, y,
        // width and height together.
        if (fw.preferences.contains("x")) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            fw.setLayout(
                    fw.preferences.getInt("x", size.x),
                    fw.preferences.getInt("y", (int) (size.y * 0.3)),
                    fw.preferences.getInt("width", 10),
                    fw.preferences.getInt("height", 10)
            );
            fw.layouted = true;
        }

        map.put(key, fw);
        return fw;
    }

    /**
     * Closing with code "0" notifies any waiting callback before the web view is destroyed.
     */
    static public void remove(String key) {
        FloatWebview fw = map.get(key);
        if (fw == null) return;
        fw.close("0");
        fw.wv.destroy();
        map.remove(key);
    }

    public void loadUrl(String url) {
        wv.loadUrl(url);
    }

    public void loadData(String data, String baseUrl) {
        wv.loadDataWithBaseURL(baseUrl, data, "text/html", "utf8", null);
    }

    public void eval(String script, ValueCallback<String> callback) {
        wv.evaluateJavascript(script, callback);
    }

    /**
     * Sizes both the web view and the window; the window is updated now only if it is shown,
     * otherwise addView applies these parameters on the next open.
     */
    public void setLayout(int x, int y, int width, int height) {
        layouted = true;
        LinearLayout.LayoutParams webViewLp = new LinearLayout.LayoutParams(width, height);
        webViewLp.width = width;
        webViewLp.height = height;
        wv.setLayoutParams(webViewLp);
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.width = width;
        layoutParams.height = height;
        if (show) windowManager.updateViewLayout(wv, layoutParams);
    }

    public boolean getShow() { return show; }

    private void onclose(String code) {
        if (cbno == null) return;
        We.emit(cbno + code);
        cbno = null;
    }

    /**
     * If the window is already shown, the previous callback receives "0" and is replaced by the
     * new one, and the view is not added a second time.
     */
    public void open(String cbno) {
        if (show) {
            onclose("0");
            this.cbno = cbno;
            return;
        }
        windowManager.addView(wv, layoutParams);
        show = true;
        this.cbno = cbno;
    }

    public void close(String code) {
        if (show) {
            // The callback is emitted before the view is removed.
            onclose(code);
            windowManager.removeViewImmediate(wv);
            cbno = null;
            show = false;
        }
    }

    public void destroy(String code) {
        close(code);
        wv.destroy();
        map.remove(key);
    }

    public boolean getMovable() {
        return movable;
    }

    public void setMovable(boolean b) {
        movable = b;
    }

    /**
     * Replaces all flags, including those set in create.
     */
    public void setLayoutFlags(int flags) {
        layoutParams.flags = flags;
        if (show) windowManager.updateViewLayout(wv, layoutParams);
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public String getUrl() {
        return wv.getUrl();
    }

    /**
     * Bit 4 of this value controls whether WeWebView forwards the back key to the page.
     */
    public int getKflag() {
        return wv.kflag;
    }

    public void setKflag(int kflag) {
        wv.kflag = kflag;
    }

    static class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;
        private int sx;
        private int sy;
        private FloatWebview fw;

        FloatingOnTouchListener(FloatWebview fw) {
            this.fw = fw;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // ACTION_DOWN records the raw pointer and the window origin; moves shift the window by
            // the pointer delta, e.g. down at (100,200) with the window at (50,60) and a move to
            // (130,210) puts the window at (80,70).
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (!fw.movable) return false;
                    int x = (int) motionEvent.getRawX();
                    int y = (int) motionEvent.getRawY();
                    fw.layoutParams.x = x - this.x + this.sx;
                    fw.layoutParams.y = y - this.y + this.sy;
                    windowManager.updateViewLayout(view, fw.layoutParams);
                    break;
                case MotionEvent.ACTION_UP:
                    x = (int) motionEvent.getRawX();
                    y = (int) motionEvent.getRawY();
                    int dx = x - this.x;
                    int dy = y - this.y;
                    // A release whose horizontal plus vertical travel is under 10 pixels counts as
                    // a click, and it is reported even when the window is not movable.
                    if (Math.abs(dx) + Math.abs(dy) < 10) {
                        We.emit("of:" + fw.key + ":click" + "\n" + dx + "," + dy);
                    }
                    if (!fw.movable) return false;
                    dx = x - this.x + sx;
                    dy = y - this.y + sy;
                    fw.layoutParams.x = dx;
                    fw.layoutParams.y = dy;
                    windowManager.updateViewLayout(view, fw.layoutParams);
                    // Persisting position and size lets the next create for this key restore them.
                    fw.preferences.edit()
                            .putInt("x", fw.layoutParams.x)
                            .putInt("y", fw.layoutParams.y)
                            .putInt("width", fw.layoutParams.width)
                            .putInt("height", fw.layoutParams.height)
                            .apply();
                    break;
                case MotionEvent.ACTION_DOWN:
                    this.x = (int) motionEvent.getRawX();
                    this.y = (int) motionEvent.getRawY();
                    this.sx = fw.layoutParams.x;
                    this.sy = fw.layoutParams.y;
                    break;
                default:
                    break;
            }
            // Always returns false, so the web view still gets every touch for its own handling.
            return false;
        }
    }
}
