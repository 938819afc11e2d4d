package cn.torsara.we.proxy.core;

import cn.torsara.we.proxy.tcpip.CommonMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Accepts the NATed app connections, finds each one's original destination by the remote port
 * of the accepted socket, and connects there through a protected socket, directly or through the
 * upstream HTTP proxy with CONNECT. Data is then copied both ways and counted.
 */
public class TcpRelay implements Runnable {
    private static final int CONNECT_TIMEOUT = 10000;

    private final ServerSocket m_Server;
    private final Predicate<Socket> m_Protector;
    private final Set<Socket> m_Sockets = ConcurrentHashMap.newKeySet();

    /**
     * Listens on a free port of bindAddress (null for every address). protector is called on
     * each outgoing socket before it connects, and must return true.
     */
    public TcpRelay(InetAddress bindAddress, Predicate<Socket> protector) throws IOException {
        m_Server = new ServerSocket(0, 50, bindAddress);
        m_Protector = protector;
        new Thread(this, "TcpRelay").start();
    }

    public int getPort() {
        return m_Server.getLocalPort();
    }

    /** Stops accepting and closes every open connection. */
    public void close() {
        closeQuietly(m_Server);
        for (Socket socket : m_Sockets) {
            closeQuietly(socket);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket local = m_Server.accept();
                new Thread(() -> relay(local), "TcpRelay-" + local.getPort()).start();
            }
        } catch (IOException e) {
            CommonMethods.writeLog("relay stopped: " + e);
        }
    }

    private void relay(Socket local) {
        m_Sockets.add(local);
        NatSessionManager.NatSession session = NatSessionManager.getSession(local.getPort());
        Socket remote = null;
        try {
            if (session == null) {
                throw new IOException("no session for port " + local.getPort());
            }
            String target = CommonMethods.ipIntToString(session.remoteIP) + ":" + session.remotePort;
            remote = SocketChannel.open().socket();
            m_Sockets.add(remote);
            if (!m_Protector.test(remote)) {
                throw new IOException("protect failed");
            }
            InetSocketAddress proxy = ProxyConfig.getInstance().getProxy();
            if (proxy == null) {
                remote.connect(new InetSocketAddress(CommonMethods.ipIntToString(session.remoteIP),
                        session.remotePort), CONNECT_TIMEOUT);
            } else {
                remote.connect(new InetSocketAddress(proxy.getHostString(), proxy.getPort()), CONNECT_TIMEOUT);
                connectThroughProxy(remote, target);
            }
            Socket from = local;
            Socket to = remote;
            Thread upload = new Thread(() -> pump(from, to, true), "TcpRelay-up");
            upload.start();
            pump(remote, local, false);
            upload.join();
        } catch (IOException | InterruptedException e) {
            CommonMethods.writeLog("relay " + local.getPort() + ": " + e);
        } finally {
            if (session != null) {
                session.active = false;
            }
            drop(local);
            drop(remote);
        }
    }

    private void drop(Socket socket) {
        if (socket != null) {
            closeQuietly(socket);
            m_Sockets.remove(socket);
        }
    }

    /** Sends CONNECT and reads the answer's header, which must have status 200. */
    private static void connectThroughProxy(Socket socket, String target) throws IOException {
        String request = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n";
        socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        InputStream in = socket.getInputStream();
        StringBuilder header = new StringBuilder();
        // Byte by byte, so no data after the header is read away from the tunnel.
        while (header.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0 || header.length() > 8192) {
                throw new IOException("bad proxy answer");
            }
            header.append((char) c);
        }
        String[] status = header.toString().split(" ", 3);
        if (status.length < 2 || !status[1].equals("200")) {
            throw new IOException("proxy refused: " + header.toString().trim());
        }
    }

    /**
     * Copies until the end of from's input, then shuts down to's output. An error closes both,
     * which ends the other direction too.
     */
    private static void pump(Socket from, Socket to, boolean sending) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                LocalVpnService.addBytes(sending ? n : 0, sending ? 0 : n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
