/*
 * Wraps a local VPN service behind a static API. init registers one status listener and stores the
 * Context that start uses. start asks for VPN consent if needed and then starts the service, while
 * stop only clears the service's running flag. setRules loads the proxy configuration, and when
 * the "apps" value changes it stops the service and sets need_restart, so the listener restarts it
 * on the next stop event instead of emitting "proxy_stop". installCert passes a certificate file
 * to the system installer, and status reports counters as JSON.
 */
package cn.torsara.we.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.security.KeyChain;
import android.webkit.ValueCallback;

import cn.torsara.we.We;
import cn.torsara.we.activity.ActivityTool;
import cn.torsara.we.proxy.core.LocalVpnService;
import cn.torsara.we.proxy.core.NatSessionManager;
import cn.torsara.we.proxy.core.ProxyConfig;
import cn.torsara.we.proxy.tcpip.CommonMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class Proxy {
    /**
     * Set by setRules and cleared by the status listener when it performs the pending restart.
     */
    private static boolean need_restart;
    /**
     * Starts empty, so a missing "apps" value, which optString returns as "", never counts as a
     * change.
     */
    private static String prev_apps = "";
    private static Context context;

    public static void init(Context ctx) {
        // The listener is added only on the first call; later calls just replace the stored
        // context, so events are never emitted twice.
        if (context == null) {
            LocalVpnService.addOnStatusChangedListener((isRunning) -> {
                // A stop caused by setRules is turned into a restart, and no "proxy_stop" event is
                // sent for it.
                if (!isRunning && need_restart) {
                    need_restart = false;
                    start();
                    CommonMethods.writeLog("restarting");
                    return;
                }
                StringBuffer sb = new StringBuffer();
                if (isRunning) {
                    sb.append("proxy_start\n");
                } else {
                    sb.append("proxy_stop\n");
                }
                We.emit(sb.toString());
            });
        }
        context = ctx;
    }

    public static void installCert(String path, String name, ValueCallback<Integer> callback) {
        // The given path is taken relative to the external storage root, e.g. "certs/ca.crt"
        // becomes "<root>/certs/ca.crt".
        String dirPath = Environment.getExternalStorageDirectory() + "/" + path;
        File file = new File(dirPath);
        Intent intent = KeyChain.createInstallIntent();

        try (FileInputStream fis = new FileInputStream(dirPath)) {
            byte[] bytes = new byte[(int) file.length()];
            fis.read(bytes);

            // Parsing first rejects files that are not X.509, and the re-encoded bytes are what
            // the installer receives.
            X509Certificate x509 = X509Certificate.getInstance(bytes);
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, x509.getEncoded());
            intent.putExtra(KeyChain.EXTRA_NAME, name);
            ActivityTool.startActivityForResult(intent, (resultCode, data) -> {
                callback.onReceiveValue(resultCode);
            });
            // Returning here skips the cancel report below, so the callback runs once, with the
            // installer's result code.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        // Any read or parse failure reports a cancel.
        callback.onReceiveValue(Activity.RESULT_CANCELED);
    }

    public static void start() {
        // prepare returns null once VPN consent has been granted; otherwise the returned intent
        // shows the consent dialog, and start runs again after it closes.
        Intent intent = LocalVpnService.prepare(context);
        if (intent == null) {
            context.startService(new Intent(context, LocalVpnService.class));
        } else {
            ActivityTool.startActivityForResult(intent, (resultCode, data) -> {
                start();
            });
        }
    }

    public static JSONObject status() {
        JSONObject object = new JSONObject();
        try {
            object.put("running", LocalVpnService.IsRunning);
            object.put("send", LocalVpnService.m_SentBytes);
            object.put("recv", LocalVpnService.m_ReceivedBytes);
            object.put("sessions", NatSessionManager.status());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static void stop() {
        // No service call is made here; only the shared flag is cleared.
        LocalVpnService.IsRunning = false;
    }

    public static void setRules(JSONObject object) {
        ProxyConfig.getInstance().fromJSON(object);
        String new_apps = object.optString("apps");
        if (new_apps != null && !prev_apps.equals(new_apps)) {
            // Records whether the service was running, so the listener restarts only a proxy that
            // was active and a stopped one stays stopped.
            need_restart = LocalVpnService.IsRunning;
            prev_apps = new_apps;
            LocalVpnService.IsRunning = false;
        }
    }
}
