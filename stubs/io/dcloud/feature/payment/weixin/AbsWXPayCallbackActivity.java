/** Stand-in for DCloud's WeChat payment result activity (payment is not rebuilt): always unpaid. */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("AbsWXPayCallbackActivity", "not paid: WeChat payment is not available in this build");
        setResult(RESULT_CANCELED);
        finish();
    }
}
