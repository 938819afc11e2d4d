/*
 * Web view whose kflag bits gate forwarding of the back key to page JavaScript.
 */
package cn.torsara.we.permission;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class WeWebView extends WebView {
    /**
     * Default 4 sets the bit that enables the back-key hook.
     */
    public int kflag = 4;

    public WeWebView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On release of the back key, asks the page to run its onback handler and ignores the
        // result; the event still goes on to the normal dispatch.
        if ((kflag & 4) != 0) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                evaluateJavascript("onback&&onback()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
