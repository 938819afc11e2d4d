/*
 * Runs the host side of a uni-app page inside Robolectric. The app hook proxies are created
 * against the test Application, and a UniSDKInstance on a built Activity is handed to the three
 * modules and to a web view component. Each call's result is printed. Calls that post work to the
 * UI thread are followed by idling the main looper, so that work runs before the next call reads
 * its effects. Asynchronous results arrive through await or plain callbacks, and main runs the
 * test through JUnit so it can start as a program.
 */
package cn.torsara.example;

import android.app.Activity;
import android.app.Application;

import cn.torsara.we_jdsdk.WeJdsdkAppHookProxy;
import cn.torsara.we_jdsdk.WeJdsdkModule;
import cn.torsara.we_taobao.WeTaobaoAppHookProxy;
import cn.torsara.we_taobao.WeTaobaoModule;
import cn.torsara.we_uni.WeUniAppHookProxy;
import cn.torsara.we_uni.WeUniModule;
import cn.torsara.we_uni.WebviewComponent;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the uni-app runtime's part under Robolectric: the Application and its hook proxies, an
 * Activity with a UniSDKInstance, the modules and the web view component, and prints what comes
 * back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static void main(String[] args) {
        // Running through JUnitCore lets the RobolectricTestRunner set up the Android environment
        // the test needs. The process exits with 0 on success and with 1 after printing each
        // failure's trace.
        Result result = JUnitCore.runClasses(HostExample.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void print(String what, Object value) {
        System.out.println(what + " -> " + value);
    }

    /** Waits for a callback that may come from another thread, running the main looper meanwhile. */
    static Object await(java.util.function.Consumer<UniJSCallback> call) throws InterruptedException {
        Object[] box = new Object[1];
        CountDownLatch latch = new CountDownLatch(1);
        call.accept(data -> {
            box[0] = data;
            latch.countDown();
        });
        for (int i = 0; i < 100 && !latch.await(20, TimeUnit.MILLISECONDS); i++) ShadowLooper.idleMainLooper();
        return box[0];
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new WeUniAppHookProxy().onCreate(app);
        new WeJdsdkAppHookProxy().onCreate(app);
        new WeTaobaoAppHookProxy().onCreate(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous subclass prints global and component events instead of passing them on, so
        // whatever the modules fire shows up in the output.
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                print("global event " + eventName, params);
            }

            @Override
            public void fireEvent(String ref, String type, Map<String, Object> params) {
                print("component event " + type, params);
            }
        };

        WeUniModule we = new WeUniModule();
        // The field is set by hand because no uni-app runtime creates these modules here; the same
        // is done for the JD and Taobao modules below.
        we.mUniSDKInstance = instance;
        print("init", we.init());
        print("call setStatusBarColor", we.call("setStatusBarColor", "[-16777216]"));
        print("call addCookie", we.call("addCookie", "[\"https://example.com/\", \"token=abc; Path=/\"]"));
        print("call getCookies", we.call("getCookies", "[\"https://example.com/a\"]"));
        // Port 0 lets the system pick a free port, which the getPort call right after reports as a
        // string.
        print("uiCall wsStart", await(cb -> we.uiCall("wsStart", "[0]", cb)));
        print("call getPort", we.call("getPort", "[]"));
        print("uiCall nsdRegister", await(cb -> we.uiCall("nsdRegister", "[\"demo\", 8080, \"_http._tcp\"]", cb)));
        we.call("nsdFind", "[\"_http._tcp\"]");
        print("call setRules", we.call("setRules", "[{\"apps\": \"com.android.chrome\", \"proxy\": \"\"}]"));
        print("call proxyStatus", we.call("proxyStatus", "[]"));
        print("call createFloatWindow", we.call("createFloatWindow", "[\"panel\"]"));
        // createFloatWindow only posts the creation to the UI thread; idling here makes the window
        // exist before floatWindowKeys lists it.
        ShadowLooper.idleMainLooper();
        print("call floatWindowKeys", String.join(",", (String[]) we.call("floatWindowKeys", "[]")));
        print("call openFloatWindow", we.call("openFloatWindow", "[\"panel\", \"cb1:\"]"));
        print("call closeFloatWindow", we.call("closeFloatWindow", "[\"panel\", \"7\"]"));
        ShadowLooper.idleMainLooper();

        WebviewComponent web = new WebviewComponent(instance, null, new AbsComponentData());
        web.setUrl("https://example.com/");
        ShadowLooper.idleMainLooper();
        print("web getUrl", web.getUrl(0));
        web.getUserAgent(ua -> print("web getUserAgent", ua));
        web.getHistory(h -> print("web getHistory", h));

        WeJdsdkModule jd = new WeJdsdkModule();
        jd.mUniSDKInstance = instance;
        jd.jdinit("appKey", "appSecret", "demo", "token", r -> print("jdinit", r));
        jd.jdopen("https://item.jd.com/1.html", r -> print("jdopen", r));
        WeTaobaoModule tb = new WeTaobaoModule();
        tb.mUniSDKInstance = instance;
        tb.tbinit("mm_1_2_3", r -> print("tbinit", r));
        tb.tbopen("https://s.click.taobao.com/x", "taobao", "", r -> print("tbopen", r));
        // Runs whatever the JD and Taobao calls posted to the main looper, so their callbacks can
        // print before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
