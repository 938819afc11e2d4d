/*
 * Drives the JD and Taobao modules through init and open and collects every callback answer in
 * order. The opens run first while no app can open the links, then again after the package manager
 * is taught one. The hook proxies' onCreate runs before anything else so the modules have an
 * Application.
 */
package cn.torsara.we_jdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import cn.torsara.we_taobao.WeTaobaoAppHookProxy;
import cn.torsara.we_taobao.WeTaobaoModule;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** jdinit/jdopen and tbinit/tbopen with the Application that the hook proxies keep. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingModulesTest {
    @Test
    public void initThenOpenReportsWhetherAnAppCouldOpenTheUrl() {
        new WeJdsdkAppHookProxy().onCreate(RuntimeEnvironment.getApplication());
        new WeTaobaoAppHookProxy().onCreate(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity);
        List<Object> answers = new ArrayList<>();
        WeJdsdkModule jd = new WeJdsdkModule();
        jd.mUniSDKInstance = instance;
        WeTaobaoModule tb = new WeTaobaoModule();
        tb.mUniSDKInstance = instance;

        // An empty first argument makes jdinit answer with an "error:" text. The call with a key
        // answers with an empty string.
        jd.jdinit("", "secret", "app", "token", answers::add);
        jd.jdinit("key", "secret", "app", "token", answers::add);
        // tbinit comes before either tbopen, because the trade stub opens nothing while
        // AlibcTradeSDK is not initialised.
        tb.tbinit("mm_1_2_3", answers::add);
        jd.jdopen("https://item.jd.com/1.html", answers::add);
        tb.tbopen("https://s.click.taobao.com/t", "taobao", "", answers::add);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "shop.app";
        app.activityInfo.name = "Main";
        for (String url : new String[]{"https://item.jd.com/1.html", "https://s.click.taobao.com/t"}) {
            // Makes both view intents resolve to an activity, so the second pair of opens succeeds
            // where the first pair failed.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
        }
        jd.jdopen("https://item.jd.com/1.html", answers::add);
        tb.tbopen("https://s.click.taobao.com/t", "taobao", "", answers::add);

        assertTrue(((String) answers.get(0)).startsWith("error:"));
        // Answers 1 to 3 are jdinit's success, tbinit's "ok", then jdopen's fixed Chinese message
        // saying the JD app is not installed.
        assertEquals(List.of("", "ok", "您未安装京东app"), answers.subList(1, 4));
        // Before any app resolves the link, tbopen answers with an "err:" text, as the trade stub
        // reports a failure.
        assertTrue(((String) answers.get(4)).startsWith("err:"));
        // Once the links resolve, jdopen answers "" and tbopen answers "ok:0".
        assertEquals(List.of("", "ok:0"), answers.subList(5, 7));
    }
}
