/*
 * Runs functions whose parameters include a JSCallback on a foreground service, one at a time in
 * arrival order. call stores the name, arguments and callback in a static map under a fresh id and
 * starts the service with only that id in the intent. onStartCommand removes the entry and queues
 * it on the single worker thread. run resolves the method, builds its arguments with
 * ITool.makeParams and puts the callback into every JSCallback slot. onCreate posts the
 * notification that startForeground needs.
 */
package cn.torsara.we.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import cn.torsara.we.Constract;
import cn.torsara.we.JSCallback;
import cn.torsara.we.We;
import cn.torsara.we.activity.ActivityTool;
import cn.torsara.we.tools.ITool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * The foreground service that runs the We functions that take a JSCallback, one after another on
 * its worker thread. A media projection needs it from Android 10 on.
 */
public class IntentSampleService extends Service {
    private static final String EXTRA_CALL = "call";
    /**
     * incrementAndGet makes the first id 1, so the default of 0 that onStartCommand uses for a
     * missing extra never matches a stored call.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * Static, so call, which has no service instance, and the running service share it. Each value
     * is {name, params, callback}, read back in that order with casts.
     */
    private static final Map<Integer, Object[]> calls = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static void call(String name, JSONArray params, JSCallback callback) {
        Context context = ActivityTool.getContext();
        // With no context the service cannot be started, so the error goes straight to the
        // callback and nothing is stored.
        if (context == null) {
            callback.error("not connected: " + name);
            return;
        }
        int id = ids.incrementAndGet();
        // Stored before the intent is sent, so the entry is already present when onStartCommand
        // looks it up.
        calls.put(id, new Object[]{name, params, callback});
        Intent intent = new Intent(context, IntentSampleService.class).putExtra(EXTRA_CALL, id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon after, which onCreate
            // does.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constract.NOTIFICATION_CHANNEL_ID,
                    Constract.NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, Constract.NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // An application icon of 0 means there is none, so a system icon is used in its place.
        builder.setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_menu_camera)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()));
        startForeground(1, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // remove makes each call run at most once. A null intent or an unknown id gives null, and
        // nothing runs.
        Object[] call = intent == null ? null : calls.remove(intent.getIntExtra(EXTRA_CALL, 0));
        if (call != null) worker.execute(() -> run((String) call[0], (JSONArray) call[1], (JSCallback) call[2]));
        return START_NOT_STICKY;
    }

    private static void run(String name, JSONArray params, JSCallback callback) {
        Method method = We.getMethod(name);
        try {
            // makeParams is given no ValueCallback and leaves JSCallback slots null; the loop
            // below fills those slots.
            Object[] values = ITool.makeParams(method, params, null);
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                if (types[i] == JSCallback.class) values[i] = callback;
            }
            // The null receiver means only static methods can be called. An
            // InvocationTargetException is unwrapped so the callback gets the function's own
            // error; any other failure, such as a bad argument, is reported as it is.
            method.invoke(null, values);
        } catch (InvocationTargetException e) {
            callback.error(name + ": " + e.getCause());
        } catch (Exception e) {
            callback.error(name + ": " + e);
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the call that is running and discards the queued ones.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is reached only through the intents sent by call.
        return null;
    }
}
