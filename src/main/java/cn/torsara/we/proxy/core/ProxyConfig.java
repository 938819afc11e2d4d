package cn.torsara.we.proxy.core;

import cn.torsara.we.proxy.tcpip.CommonMethods;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The rules the VPN is built from: the apps sent through it and the upstream HTTP proxy.
 */
public class ProxyConfig {
    /** The address of the VPN interface; the TCP relay is reached on it. */
    public static final IPAddress LOCAL_IP = new IPAddress("10.8.0.2/32");

    private static final ProxyConfig instance = new ProxyConfig();

    private volatile List<String> apps = new ArrayList<>();
    private volatile InetSocketAddress proxy;

    public static ProxyConfig getInstance() {
        return instance;
    }

    /**
     * Reads "apps" (comma-separated package names, empty for every app) and "proxy" ("host:port"
     * of an HTTP proxy that supports CONNECT, empty for direct). An absent key counts as empty.
     */
    public void fromJSON(JSONObject object) {
        List<String> list = new ArrayList<>();
        for (String app : object.optString("apps").split(",")) {
            if (!app.trim().isEmpty()) {
                list.add(app.trim());
            }
        }
        apps = list;

        InetSocketAddress address = null;
        String value = object.optString("proxy").trim();
        int colon = value.lastIndexOf(':');
        if (!value.isEmpty()) {
            try {
                address = InetSocketAddress.createUnresolved(value.substring(0, colon),
                        Integer.parseInt(value.substring(colon + 1)));
            } catch (RuntimeException e) {
                CommonMethods.writeLog("bad proxy " + value + ", using direct");
            }
        }
        proxy = address;
    }

    /** The allowed package names; empty means every app. */
    public List<String> getApps() {
        return apps;
    }

    /** The upstream proxy, unresolved, or null for direct connections. */
    public InetSocketAddress getProxy() {
        return proxy;
    }
}
