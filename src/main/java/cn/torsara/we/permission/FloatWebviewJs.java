/*
 * JavaScript bridge bound to one floating window key; it forwards calls to We and tags events with
 * "of:" and the key.
 */
package cn.torsara.we.permission;

import android.webkit.JavascriptInterface;

import cn.torsara.we.We;

public class FloatWebviewJs {
    private final String key;

    public FloatWebviewJs(String key) {
        this.key = key;
    }

    @JavascriptInterface
    public int close(String code) {
        return We.closeFloatWindow(key, code);
    }

    @JavascriptInterface
    public int emit(String command) {
        return emit(command, null);
    }

    @JavascriptInterface
    public int emit(String command, final String data) {
        // Message is "of:key:command\n" followed by data, e.g. key k, command x, data y give
        // "of:k:x\ny"; null data leaves only the trailing newline.
        StringBuilder sb = new StringBuilder();
        sb.append("of:");
        sb.append(key);
        sb.append(":");
        sb.append(command);
        sb.append("\n");
        if (data != null) {
            sb.append(data);
        }
        We.emit(sb.toString());
        return 1;
    }

    @JavascriptInterface
    public String getPort() {
        return We.getPort();
    }
}
