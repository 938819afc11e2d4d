/*
 * Runs a WebSocket server that tracks clients by their remote address string and reports events
 * through We.emit: "ws:c:" on connect, "ws:d:" with the close code and reason on disconnect, and
 * "ws:r:" with the text of each message that is not a ping. Callers address clients by the same
 * strings that getList returns. The constructor's callback gets the bound port on start and 0 on
 * any error.
 */
package cn.torsara.we.tools;

import android.util.Log;
import android.webkit.ValueCallback;

import cn.torsara.we.We;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WsServer extends WebSocketServer {
    /**
     * Time of each connection's last activity, set on open and on every text message except
     * "ping".
     */
    private final Map<WebSocket, Long> lastMap = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();
    private final ValueCallback<Integer> cb;

    public boolean isEmpty() {
        return clients == null || clients.size() < 1;
    }

    public WsServer(InetSocketAddress address, ValueCallback<Integer> cb) {
        super(address);
        this.cb = cb;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        lastMap.put(conn, System.currentTimeMillis());
        String client = conn.getRemoteSocketAddress().toString();
        clients.put(client, conn);
        We.emit("ws:c:" + client);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String client = conn.getRemoteSocketAddress().toString();
        We.emit("ws:d:" + client + "\n" + code + "," + reason);
        clients.remove(client);
        lastMap.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // "ping" gets "pong" straight back; it is neither emitted nor counted as activity.
        if ("ping".equals(message)) {
            conn.send("pong");
        } else {
            lastMap.put(conn, System.currentTimeMillis());
            We.emit("ws:r:" + conn.getRemoteSocketAddress().toString() + "\n" + message);
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Log.d("websocket", "onMessage()接收到ByteBuffer的数据->" + message.toString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        cb.onReceiveValue(0);
    }

    @Override
    public void onStart() {
        cb.onReceiveValue(this.getPort());
    }

    public int sendTo(String client, String message) {
        WebSocket conn = clients.get(client);
        if (conn != null) {
            conn.send(message);
            return 1;
        }
        return 0;
    }

    public void close(String client) {
        WebSocket conn = clients.get(client);
        if (conn != null) {
            // Only starts the close; the client leaves the map when onClose runs.
            conn.close();
        }
    }


    /**
     * Returns how many connected clients the message was sent to.
     */
    public int sendAll(String message) {
        int i = 0;
        for (WebSocket conn : clients.values()) {
            conn.send(message);
            i++;
        }
        return i;
    }

    public String[] getList() {
        return clients.keySet().toArray(new String[0]);
    }

}
