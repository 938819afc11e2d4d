/*
 * Wraps a DNS-SD (Bonjour) client to browse for services and to register the app's own services,
 * through one shared instance. initData must run before bonjourFind or bonjourBind, because both
 * use the client it creates. Each browse is kept in a map under its service type, and each
 * registration under "name:port", so stop can end one entry by key or, given an empty key, all of
 * them. Resolved services are reported as text messages through We.emit, while registration
 * results go to the caller's callback.
 */
package cn.torsara.we.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import cn.torsara.we.We;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDRegistration;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.RegisterListener;
import com.github.druk.dnssd.ResolveListener;

import java.util.HashMap;
import java.util.Map;

public class NDStool {
    static String TAG="xxoo-NDStest";
    static NDStool instance = new NDStool();
    /**
     * Browse handles (keyed by type) and registration handles (keyed by "name:port") share this
     * map, so stop accepts either kind of key.
     */
    private Map<String, DNSSDService> map = new HashMap<>();
    private DNSSD dnssd;

    NDStool() {
    }

    static public NDStool getInstance() {
        return instance;
    }

    public void initData(Context context) {
        // Only the first call creates the client; later calls keep it and ignore their context.
        if (dnssd == null) {
            dnssd = new DNSSDBindable(context);
        }
    }

    public void bonjourFind(final String type) {
        DNSSDService service = map.get(type);
        // A type that is already being browsed is not browsed again, so repeated calls do not
        // stack listeners.
        if (service != null) {
            return;
        }
        try {
            service = dnssd.browse(type, new BrowseListener() {
                @Override
                public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                    Log.i(TAG, "Found " + serviceName);
                    try {
                        // Each found service gets its own resolve call to learn its host name and
                        // port.
                        dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener() {
                            @Override
                            public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord) {
                                // Resolved host names are fully qualified with a trailing dot,
                                // e.g. "printer.local." becomes "printer.local".
                                if (hostName.endsWith(".")) {
                                    hostName = hostName.substring(0, hostName.length() - 1);
                                }
                                // Emits the type, a newline, then host:port/name, e.g.
                                // "nsd:_http._tcp\nprinter.local:8080/Office".
                                We.emit("nsd:" + type + "\n" + hostName + ":" + port + "/" + serviceName);
                                // Stops resolving after the first answer, since one address per
                                // found service is enough.
                                resolver.stop();
                            }

                            @Override
                            public void operationFailed(DNSSDService service, int errorCode) {
                                Log.e(TAG, "operationFailed " + errorCode);
                                service.stop();
                            }
                        });
                    } catch (DNSSDException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                    Log.i(TAG, "Lost " + serviceName);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    Log.e(TAG, "error: " + errorCode);
                }
            });
            // The handle is stored only if browse returned without throwing.
            map.put(type, service);
        } catch (DNSSDException e) {
            Log.e("TAG", "error", e);
        }
    }

    // status  1广播成功 0广播失败
    public void bonjourBind(final String name, final int port, final String type, final ValueCallback<Integer> cb) {
        // Registrations are keyed by name and port, not by type.
        final String key = name + ":" + port;
        DNSSDService service = map.get(key);
        // Registering the same name and port again stops the earlier registration first, so one
        // stays live per key.
        if (service != null) {
            service.stop();
        }
        try {
            service = dnssd.register(name, type, port, new RegisterListener() {
                @Override
                public void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType,
                                              String domain) {
                    Log.i(TAG,"Register successfully");
                    cb.onReceiveValue(1);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    Log.e(TAG,"error " + errorCode);
                    cb.onReceiveValue(0);
                    // A failed registration drops its key, so a later stop will not act on it.
                    map.remove(key);
                }
            });
            map.put(key, service);
        } catch (DNSSDException e) {
            Log.e("TAG", "error", e);
        }
    }

    public void stop(String key) {
        // A null or empty key stops every browse and registration and empties the map.
        if (TextUtils.isEmpty(key)) {
            for (DNSSDService s : map.values()) {
                s.stop();
            }
            map.clear();
        } else {
            DNSSDService service = map.get(key);
            if (service == null) return;
            service.stop();
            map.remove(key);
        }
    }
}
