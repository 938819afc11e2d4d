package cn.torsara.we.proxy.core;

import cn.torsara.we.proxy.tcpip.CommonMethods;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * TCP sessions keyed by the app's source port, each holding the original destination. Source
 * ports bound the map, so a session stays until its port is reused or the VPN stops; the relay
 * only marks it inactive when its connection ends, as late packets of that connection still
 * need the mapping.
 */
public class NatSessionManager {

    public static class NatSession {
        public final int remoteIP;
        public final int remotePort;
        public volatile boolean active = true;

        NatSession(int remoteIP, int remotePort) {
            this.remoteIP = remoteIP;
            this.remotePort = remotePort;
        }
    }

    private static final Map<Integer, NatSession> sessions = new ConcurrentHashMap<>();

    public static NatSession getSession(int localPort) {
        return sessions.get(localPort);
    }

    public static NatSession createSession(int localPort, int remoteIP, int remotePort) {
        NatSession session = new NatSession(remoteIP, remotePort);
        sessions.put(localPort, session);
        return session;
    }

    public static void clearAllSessions() {
        sessions.clear();
    }

    /** The active sessions' destinations as "ip:port" strings. */
    public static JSONArray status() {
        JSONArray array = new JSONArray();
        for (NatSession session : sessions.values()) {
            if (session.active) {
                array.put(CommonMethods.ipIntToString(session.remoteIP) + ":" + session.remotePort);
            }
        }
        return array;
    }
}
