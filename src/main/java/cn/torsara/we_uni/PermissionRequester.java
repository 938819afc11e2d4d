/*
 * Asks for Android permissions and reports a single yes/no answer through allow.
 */
package cn.torsara.we_uni;

import android.webkit.ValueCallback;

public interface PermissionRequester {
	void onRequest(String[] permissions, ValueCallback<Boolean> allow);
}
