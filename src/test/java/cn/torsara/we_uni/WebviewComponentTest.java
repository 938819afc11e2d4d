/*
 * Exercises WebviewComponent through the clients and listeners it installs on its Q2gWebview host
 * view. The tests call them as the WebView would and read the component events they fire.
 * fireEvent is overridden to keep each event as its type and its "detail" value. Since many events
 * and page loads are posted, tests idle the main looper before checking.
 */
package cn.torsara.we_uni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The web view component as the uni-app runtime joins it. */
@RunWith(RobolectricTestRunner.class)
public class WebviewComponentTest {
    final List<String> events = new ArrayList<>();
    Activity activity;
    WebviewComponent component;
    Q2gWebview view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> params) {
                events.add(type + ":" + params.get("detail"));
            }
        };
        component = new WebviewComponent(instance, null, new AbsComponentData());
        view = component.getHostView();
    }

    @Test
    public void urlPropLoadsThePage() {
        component.setUrl("https://example.com/");
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
        assertEquals("https://example.com/", component.getUrl(0));
    }

    @Test
    public void adHostsAreBlockedAndOtherRequestsReported() throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // An ad host gets a response with an empty body, so nothing is loaded. Other URLs get null
        // and load as usual, but each is reported as a request event.
        WebResourceResponse blocked = client.shouldInterceptRequest(view, "https://pos.baidu.com/ad.js");
        assertEquals(-1, blocked.getData().read());
        assertNull(client.shouldInterceptRequest(view, "https://example.com/app.js"));
        // setHooks takes a URL regex, then the mime type, encoding and body. A matching URL is
        // answered with that body and is still reported as a request.
        component.setHooks("https://example\\.com/api/.*", "application/json", "utf-8", "{}");
        WebResourceResponse hooked = client.shouldInterceptRequest(view, "https://example.com/api/x");
        assertEquals("application/json", hooked.getMimeType());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("request:https://example.com/app.js", "request:https://example.com/api/x"), events);
        // A hooked URL answers in full each time it is asked for.
        hooked.getData().readAllBytes();
        assertEquals("{}", new String(client.shouldInterceptRequest(view, "https://example.com/api/x").getData().readAllBytes()));
    }

    @Test
    public void adHostsMatchTheHostOrTheWholeText() {
        // Matching looks at the host, not the path, yet text with no scheme is matched as a whole.
        assertTrue(AdHosts.isAd(activity, "http://googlesyndication.com/page"));
        assertFalse(AdHosts.isAd(activity, "https://example.com/googlesyndication"));
        assertTrue(AdHosts.isAd(activity, "doubleclick.net"));
        assertFalse(AdHosts.isAd(activity, "file:///android_asset/index.html"));
    }

    @Test
    public void overrideRegexStopsMatchingNavigation() {
        component.setOverrideRegex("^weixin:");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A URL matching the override regex returns true, so the WebView does not load it. Both
        // URLs fire a preload event either way.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://pay"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("preload:weixin://pay", "preload:https://example.com/next"), events);
    }

    @Test
    public void downloadsAndPageCallsBecomeEvents() {
        // A download fires a download event whose detail includes the URL as url=...
        shadowOf(view).getDownloadListener().onDownloadStart("https://example.com/a.apk", "ua", "", "application/zip", 9);
        ((JsInterface) shadowOf(view).getJavascriptInterface("we")).call("hello");
        ShadowLooper.idleMainLooper();
        assertTrue(events.get(0).startsWith("download:") && events.get(0).contains("url=https://example.com/a.apk"));
        assertEquals("call:hello", events.get(1));
    }

    @Test
    public void cameraRequestOfAPageIsGrantedOnlyWithThePermission() {
        String[] camera = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://example.com"); }
            public String[] getResources() { return camera; }
            public void grant(String[] resources) { answers.add("grant " + resources[0]); }
            public void deny() { answers.add("deny"); }
        };
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the app holding CAMERA, the page's camera request is granted at once with the
        // resource it asked for, and nothing else is answered.
        shadowOf(view).getWebChromeClient().onPermissionRequest(request);
        assertArrayEquals(new String[]{"grant " + camera[0]}, answers.toArray());
    }

    @Test
    public void deniedLocationOfAPageStaysDeniedOnResume() {
        List<Boolean> allowed = new ArrayList<>();
        // The location prompt makes the component ask for the permission through an activity
        // started for a result.
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> allowed.add(allow));
        ShadowLooper.idleMainLooper();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        // The resume must not answer the prompt a second time, so the list holds only the one
        // false.
        component.onActivityResume();
        assertEquals(List.of(false), allowed);
    }

    /** Robolectric has no WebView provider behind parseResult: this answers as the platform does for one file. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileInputOfAPageGetsThePickedFile() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        };
        List<Uri[]> picked = new ArrayList<>();
        // Returning true tells the WebView that the component will answer the chooser. The
        // component then starts the intent from createIntent for a result.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, picked::add, params));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        // The picked URI reaches the page callback as a one-element array through the shadowed
        // parseResult.
        assertArrayEquals(new Uri[]{file}, picked.get(0));
    }
}
