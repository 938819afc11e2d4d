/*
 * Shared constants: a notification channel id, a log tag, JSON and multipart media types for
 * OkHttp request bodies, and a table from WebView permission resources to Android runtime
 * permissions.
 */
package cn.torsara.we;

import android.Manifest;
import android.webkit.PermissionRequest;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;

public class Constract {
    public static String NOTIFICATION_CHANNEL_ID = "inu.we";
    public static String TAG = "we-xxoo";
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MULTIPART
            = MediaType.parse("multipart/form-data");
    /** 权限对应表 */
    public static Map<String, String> permissionsMap;

    static {
        // Only camera and microphone capture are mapped, so a lookup for any other resource
        // returns null.
        permissionsMap = new HashMap<>();
        permissionsMap.put(PermissionRequest.RESOURCE_VIDEO_CAPTURE, Manifest.permission.CAMERA);
        permissionsMap.put(PermissionRequest.RESOURCE_AUDIO_CAPTURE, Manifest.permission.RECORD_AUDIO);
    }
}
