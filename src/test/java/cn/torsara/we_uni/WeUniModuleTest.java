/*
 * Calls We functions by name through WeUniModule, with the arguments given as JSON array text.
 * call returns a function's value at once, while uiCall hands the answer to a callback. Global
 * events are caught by overriding fireGlobalEventCallback. Since much of the work is posted to the
 * main looper or done on other threads, tests idle the looper or poll with waitFor before they
 * check.
 */
package cn.torsara.we_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import cn.torsara.we.cookies.CookieUtil;
import cn.torsara.we.permission.FloatWebviewJs;
import cn.torsara.we.service.IntentSampleService;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The We functions, called through WeUniModule as the uni-app runtime joins it. */
@RunWith(RobolectricTestRunner.class)
public class WeUniModuleTest {
    /**
     * These are copy-on-write lists because the WebSocket server's threads can add to them while
     * the test thread reads them.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Object> results = new CopyOnWriteArrayList<>();
    Activity activity;
    WeUniModule we;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        we = new WeUniModule();
        we.mUniSDKInstance = new UniSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                // Only the "s" parameter is kept, so an event named we carrying "a:0" is stored as
                // "we:a:0".
                events.add(eventName + ":" + params.get("s"));
            }
        };
        assertTrue(we.init().contains("\"wsStart\""));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 250 rounds of 20 ms, about five seconds, and idles the main looper
        // each round so that posted work can run.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void windowFlagsAndColours() {
        assertEquals(1, we.call("addFlags", "[128]"));
        assertEquals(1, we.call("setStatusBarColor", "[-16777216]"));
        // The window changes are posted, so they show only after this idle. The -16777216 above is
        // 0xff000000 as an int.
        ShadowLooper.idleMainLooper();
        assertEquals(128, activity.getWindow().getAttributes().flags & 128);
        assertEquals(0xff000000, activity.getWindow().getStatusBarColor());
        // An unknown function name gives null.
        assertNull(we.call("noSuchFunction", "[]"));
    }

    @Test
    public void floatingWindowReportsItsClose() throws Exception {
        // Before createFloatWindow, the open returns 0 and fires no event, since events later
        // holds only the close of "a:".
        assertEquals(0, we.call("openFloatWindow", "[\"fw\", \"none:\"]"));
        we.call("createFloatWindow", "[\"fw\"]");
        assertEquals(1, we.call("setFloatWindowFlags", "[\"fw\", 8]"));
        ShadowLooper.idleMainLooper();
        // The second argument prefixes the close event, so replacing this opening reports "a:"
        // with reason 0.
        assertEquals(1, we.call("openFloatWindow", "[\"fw\", \"a:\"]"));
        we.call("openFloatWindow", "[\"fw\", \"b:\"]");
        ShadowLooper.idleMainLooper();
        // Opening an open window reports the earlier caller as closed with "0".
        assertEquals(List.of("we:a:0"), events);
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
        View page = views.get(views.size() - 1);
        // The back key reaches the page's onback while bit 4 of kflag is set.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("onback&&onback()", shadowOf((android.webkit.WebView) page).getLastEvaluatedJavascript());
        ((FloatWebviewJs) shadowOf((android.webkit.WebView) page).getJavascriptInterface("we")).close("5");
        waitFor(() -> events.contains("we:b:5"));
        assertTrue(!((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews().contains(page));
    }

    @Test
    public void dnsSdRegisterThenBrowse() throws Exception {
        // nsdRegister answers its callback with 1. The found service then comes as a global event:
        // "nsd:" with the type, then host:port/name.
        we.uiCall("nsdRegister", "[\"printer\", 631, \"_ipp._tcp\"]", results::add);
        we.call("nsdFind", "[\"_ipp._tcp\"]");
        waitFor(() -> events.contains("we:nsd:_ipp._tcp\nlocalhost:631/printer"));
        assertEquals(List.of(1), results);
    }

    @Test
    public void screenCaptureIsAskedThroughTheService() throws Exception {
        we.uiCall("applyScreenCapture", "[]", results::add);
        // Robolectric only records the started service intent, so the test builds
        // IntentSampleService with it and runs startCommand itself. The callback then gets 1.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(IntentSampleService.class, started).create().startCommand(0, 1);
        waitFor(() -> results.contains(1));
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(activity);
        // The service leads to a consent screen started for a result, and cancelling it emits
        // screen_capture with 0.
        Intent ask = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(ask, Activity.RESULT_CANCELED, null);
        waitFor(() -> events.contains("we:screen_capture\n0"));
        // A grant carries the projection token that the consent screen gives.
        we.uiCall("applyScreenCapture", "[]", results::add);
        Robolectric.buildService(IntentSampleService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 2);
        waitFor(() -> results.size() == 2);
        ShadowLooper.idleMainLooper();
        Binder token = new Binder();
        // This is a fake projection: asBinder gives the token, applyVirtualDisplayFlags hands back
        // its flags, boolean methods give true and the rest give null. attachInterface makes
        // queryLocalInterface on the token return this proxy.
        token.attachInterface((IInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (p, m, a) -> m.getName().equals("asBinder") ? token : m.getName().equals("applyVirtualDisplayFlags") ? a[0]
                        : m.getReturnType() == boolean.class ? (Object) true : null), IMediaProjection.class.getName());
        ask = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token));
        waitFor(() -> events.contains("we:screen_capture\n1"));
        // Once granted, the three capture functions each return 1.
        assertEquals(List.of(1, 1, 1), List.of(we.call("initScreenCapture", "[]"), we.call("initScreenRecord", "[]"), we.call("closeScreenCapture", "[]")));
    }

    @Test
    public void webSocketServerTalksToAClient() throws Exception {
        // Port 0 lets the server take any free port. The callback gets the real port, which
        // getPort returns as text.
        we.uiCall("wsStart", "[0]", results::add);
        waitFor(() -> !results.isEmpty());
        int port = (Integer) results.get(0);
        assertNotEquals(0, port);
        assertEquals("" + port, we.call("getPort", "[]"));
        List<String> received = new CopyOnWriteArrayList<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:" + port)) {
            public void onOpen(ServerHandshake h) { send("hello"); }
            public void onMessage(String m) { received.add(m); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        client.connectBlocking();
        // A received message comes as "ws:r:", then the connection id, then the text on the next
        // line.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("we:ws:r:") && e.endsWith("\nhello")));
        // With one client, the first id from wsList is its connection, and its connect event
        // "ws:c:" carries the same id.
        String id = ((String[]) we.call("wsList", "[]"))[0];
        assertTrue(events.contains("we:ws:c:" + id));
        assertEquals(1, we.call("wsSend", "[\"" + id + "\", \"to-one\"]"));
        assertEquals(1, we.call("wsSendAll", "[\"to-all\"]"));
        waitFor(() -> received.size() == 2);
        assertEquals(List.of("to-one", "to-all"), received);
        we.call("wsClose", "[\"" + id + "\"]");
        // A close is reported as "ws:d:" with the id and a further line, and the id leaves wsList.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("we:ws:d:" + id + "\n")));
        assertEquals(0, ((String[]) we.call("wsList", "[]")).length);
    }

    @Test
    public void cookiesAddGetAndRemove() {
        we.call("addCookie", "[\"https://shop.example.com/\", \"sid=1; Path=/\"]");
        we.call("addCookies", "[\"https://shop.example.com/\", \"a=2\\nb=3\"]");
        CookieManager.getInstance().setCookie("https://shop.example.com/", "c=4");
        CookieManager.getInstance().setCookie("https://shop.example.com/", "d=5");
        // c and d are set straight in CookieManager, then passed through CookieUtil.addCookie for
        // the URL. getCookies returns them together with those added through We.
        CookieUtil.getInstance().addCookie("https://shop.example.com/");
        String cookies = (String) we.call("getCookies", "[\"https://shop.example.com/cart\"]");
        // getCookies gives one "name=value;" per line, and the Path=/ cookie also applies to
        // /cart. Comparing as sets leaves the order unchecked.
        assertEquals(java.util.Set.of("sid=1;", "a=2;", "b=3;", "c=4;", "d=5;"), java.util.Set.of(cookies.split("\n")));
        we.call("removeAllCookies", "[]");
        assertEquals("", we.call("getCookies", "[\"https://shop.example.com/\"]"));
    }

    @Test
    public void permissionsAreAskedWhenNotGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A permission already held is answered true at once, with no looper idle.
        we.uiCall("requestPermissions", "[[\"android.permission.CAMERA\"]]", results::add);
        assertEquals(List.of(true), results);
        we.uiCall("requestPermissions", "[[\"android.permission.RECORD_AUDIO\"]]", results::add);
        ShadowLooper.idleMainLooper();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1});
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, answer);
        assertEquals(List.of(true, false), results);
    }
}
