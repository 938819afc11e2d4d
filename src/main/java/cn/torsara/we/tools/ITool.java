/*
 * Static helpers for the We functions. init records the display's real size and density in static
 * fields that getVideoMediaCodec reads later, so init has to run first. Activity results and
 * permission answers come back through a ResultFragment without a view, added to the caller's
 * Activity, which removes itself after one answer. makeParams maps a JSONArray of JS arguments
 * onto a reflected method's parameters. The parameter-type checks decide whether a function
 * returns through a ValueCallback or is run by IntentSampleService.
 */
package cn.torsara.we.tools;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;

import cn.torsara.we.JSCallback;
import cn.torsara.we.activity.ActivityResultCallback;
import cn.torsara.we.activity.ActivityTool;

import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONArray;

/**
 * Screen size, results delivered without code in the host's Activity, and the conversion of JS
 * arguments to a We function's parameters.
 */
public class ITool {
    /**
     * Zero until init runs.
     */
    public static int width;
    public static int height;
    public static int dpi;

    public static void init(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics measures the whole display, including the area taken by system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;
        dpi = dm.densityDpi;
    }

    public static void startActivityForResult(Activity activity, Intent intent, ActivityResultCallback callback) {
        activity.runOnUiThread(() -> {
            // attach commits with commitNow, so the fragment is already attached when
            // startActivityForResult is called on it, and both steps run on the UI thread.
            ResultFragment fragment = ResultFragment.attach(activity);
            fragment.resultCallback = callback;
            fragment.startActivityForResult(intent, 1);
        });
    }

    public static void requestPermissions(Activity activity, String[] permissions, ValueCallback<Boolean> callback) {
        // Starts as true, so an empty permissions array reports granted at once.
        boolean granted = true;
        for (String p : permissions) {
            granted &= activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            // When everything is already granted, the callback runs on the calling thread.
            // Otherwise it runs later from the fragment on the UI thread.
            callback.onReceiveValue(true);
            return;
        }
        activity.runOnUiThread(() -> {
            ResultFragment fragment = ResultFragment.attach(activity);
            fragment.permissionCallback = callback;
            fragment.requestPermissions(permissions, 2);
        });
    }

    /**
     * One value for each parameter of the method: the callback for a ValueCallback, the joined
     * Activity for a Context, null for a JSCallback (the service fills it), and the JS arguments in
     * order for the rest.
     */
    public static Object[] makeParams(Method method, JSONArray params, ValueCallback<Object> callback) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        // i counts JS arguments and n counts parameters; injected types take no argument. Example:
        // (Context, int, String, ValueCallback) with [5, "a"] gives [context, 5, "a", callback],
        // and i ends at 2.
        int i = 0;
        for (int n = 0; n < types.length; n++) {
            Class<?> type = types[n];
            if (type == ValueCallback.class) {
                values[n] = callback;
            } else if (type == Context.class) {
                values[n] = ActivityTool.getContext();
            } else if (type == JSCallback.class) {
                values[n] = null;
            } else if (type == int.class) {
                // The org.json opt getters never throw: a missing or unconvertible value gives 0,
                // 0, NaN or false.
                values[n] = params.optInt(i++);
            } else if (type == long.class) {
                values[n] = params.optLong(i++);
            } else if (type == double.class) {
                values[n] = params.optDouble(i++);
            } else if (type == boolean.class) {
                values[n] = params.optBoolean(i++);
            } else if (type == String[].class) {
                JSONArray array = params.optJSONArray(i++);
                // A missing or non-array argument becomes an empty array, not null. Each element
                // goes through optString.
                String[] strings = new String[array == null ? 0 : array.length()];
                for (int k = 0; k < strings.length; k++) strings[k] = array.optString(k);
                values[n] = strings;
            } else if (type == String.class) {
                // isNull is true for a missing index or a JSON null, so the method gets a Java
                // null rather than a string.
                values[n] = params.isNull(i) ? null : params.optString(i);
                // Advanced on its own line because i is read twice above.
                i++;
            } else {
                // Any other type gets the value exactly as parsed, such as a JSONObject or a boxed
                // number, or null past the end of the array.
                values[n] = params.opt(i++);
            }
        }
        return values;
    }

    public static boolean isCallbackMethod(Method method) {
        return hasParameter(method, ValueCallback.class);
    }

    public static boolean isServiceFunction(Method method) {
        return hasParameter(method, JSCallback.class);
    }

    /**
     * Compares classes exactly, so a parameter declared as a subtype or supertype does not match.
     */
    private static boolean hasParameter(Method method, Class<?> type) {
        for (Class<?> t : method.getParameterTypes()) {
            if (t == type) return true;
        }
        return false;
    }

    public static Bitmap getBitmapFromView(View view) {
        // A view that has not been laid out has zero size, and createBitmap rejects zero
        // dimensions, so null is returned.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * An H.264 encoder for surface input at the screen's size, configured but not started.
     */
    public static MediaCodec getVideoMediaCodec() {
        // Uses the size recorded by init, so it is zero if init has not run.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Four bits per pixel per second. For example, 1080 × 2400 gives 10,368,000 bits per
        // second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // With surface input, the caller creates the input surface between configure and
            // start.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return codec;
        } catch (IOException e) {
            // Callers have to handle null when no encoder can be created.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A fragment without a view that receives one result and removes itself. It is added on the UI
     * thread, as the callers may run on a worker thread.
     */
    public static class ResultFragment extends Fragment {
        /**
         * Only one of the two callbacks is set on a fragment, matching the single request it
         * makes.
         */
        ActivityResultCallback resultCallback;
        ValueCallback<Boolean> permissionCallback;

        static ResultFragment attach(Activity activity) {
            ResultFragment fragment = new ResultFragment();
            // Added with no tag or view; commitNow attaches it before attach returns.
            activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
            return fragment;
        }

        private void detach() {
            // commitAllowingStateLoss avoids the exception a plain commit throws after the
            // Activity has saved its state, which can happen when the result arrives.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The request code is not checked, because each fragment serves a single request. The
            // fragment removes itself before handing on the result.
            detach();
            resultCallback.onResult(resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) granted &= r == PackageManager.PERMISSION_GRANTED;
            detach();
            permissionCallback.onReceiveValue(granted);
        }
    }
}
