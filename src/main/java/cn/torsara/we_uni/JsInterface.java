/*
 * The object exposed to page JavaScript; a page passes one string to call.
 */
package cn.torsara.we_uni;

import android.webkit.JavascriptInterface;

public interface JsInterface {
	@JavascriptInterface
	void call(String data);
}
