/*
 * Holds one static Activity set by init and routes window, status bar, permission and
 * activity-result requests through it, so init must run first. Window changes are posted to the UI
 * thread, and the int methods report only whether posting happened: 1 once queued, 0 when no
 * activity is stored.
 */
package cn.torsara.we.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Window;
import android.webkit.ValueCallback;

import cn.torsara.we.permission.FloatWindowManager;
import cn.torsara.we.tools.ITool;

public class ActivityTool {
    private static Activity activity;

    /**
     * A null argument is ignored, leaving any earlier activity and ITool setup in place.
     */
    public static void init(Activity activity) {
        if (activity == null) return;
        ITool.init(activity);
        ActivityTool.activity = activity;
    }

    public static boolean isConnected() {
        return activity != null;
    }

    public static Context getContext() {
        return activity;
    }

    public static void runOnUiThread(Runnable action) {
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    public static int addFlags(int value) {
        if (activity == null) return 0;
        // The flag change runs later on the UI thread, so returning 1 means queued, not applied.
        activity.runOnUiThread(() -> activity.getWindow().addFlags(value));
        return 1;
    }

    public static int clearFlags(int value) {
        if (activity == null) return 0;
        activity.runOnUiThread(() -> activity.getWindow().clearFlags(value));
        return 1;
    }

    public static int setSystemUiVisibility(int value) {
        if (activity == null) return 0;
        activity.runOnUiThread(() -> {
            // Below Honeycomb the task is queued but changes nothing, and 1 is still returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                activity.getWindow().getDecorView().setSystemUiVisibility(value);
            }
        });
        return 1;
    }

    public static int setStatusBarColor(int color) {
        if (activity == null) return 0;
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            // Status and navigation bars both get the same color; before Lollipop neither changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(color);
                window.setNavigationBarColor(color);
            }
        });
        return 1;
    }

    /**
     * Returns an empty string without an activity; otherwise requests the permission through
     * FloatWindowManager and returns the fixed tag float.
     */
    public static String applyFloatWindow() {
        if (activity == null) return "";
        FloatWindowManager.getInstance().applyPermission(activity);
        return "float";
    }

    public static void startActivityForResult(Intent intent, ActivityResultCallback callback) {
        ITool.startActivityForResult(activity, intent, callback);
    }

    public static void requestPermissions(String[] permissions, ValueCallback<Boolean> callback) {
        ITool.requestPermissions(activity, permissions, callback);
    }

    /**
     * Ignores every argument and always returns an empty string.
     */
    public static String getErrorURL(int errorCode, String description, String failingUrl) {
        return "";
    }

}
