/*
 * Handles a page's file chooser request and delivers the chosen URIs to uriCallback.
 */
package cn.torsara.we_uni;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public interface Picker {
	void pick(ValueCallback<Uri[]> uriCallback, WebChromeClient.FileChooserParams params);
}
