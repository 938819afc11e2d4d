/** Stand-in for DCloud's WeChat sign-in result activity (sign-in is not rebuilt): cancels and finishes. */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("AbsWXCallbackActivity", "WeChat sign-in is not available in this build");
        setResult(RESULT_CANCELED);
        finish();
    }
}
