/** Stand-in for JD Kepler's web view service (not served): opens the url with ACTION_VIEW. */
package com.kepler.jd.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

public class KeplerWebViewService {
    public void openAppWebViewPage(Context context, String url, KeplerAttachParameter param, OpenAppAction action) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            action.onStatus(3, url); // no app can open it
            return;
        }
        context.startActivity(intent);
        action.onStatus(0, url);
    }
}
