/** Stand-in for Baichuan's AlibcTrade (not served): opens the url with ACTION_VIEW. */
package com.baichuan.nb_trade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.alibcprotocol.callback.AlibcTradeCallback;
import com.alibaba.alibcprotocol.param.AlibcShowParams;
import com.alibaba.alibcprotocol.param.AlibcTaokeParams;
import com.baichuan.nb_trade.core.AlibcTradeSDK;

import java.util.Map;

public class AlibcTrade {
    /** Returns 0 when the page was opened, else 1. */
    public static int openByUrl(Activity activity, String url, AlibcShowParams show, AlibcTaokeParams taoke,
                                Map<String, String> exParams, AlibcTradeCallback cb) {
        if (!AlibcTradeSDK.isInitialised()) {
            cb.onFailure(2, "AlibcTradeSDK is not initialised");
            return 1;
        }
        // Ignores show, taoke and exParams; Baichuan's SDK takes the open type from show instead
        // of always using ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            cb.onFailure(3, "no app can open " + url);
            return 1;
        }
        activity.startActivity(intent);
        cb.onSuccess(0, url);
        return 0;
    }
}
