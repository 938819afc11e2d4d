/*
 * Tests the proxy core. natTcp is checked for rewriting TCP packets both ways, with checksums
 * verified by an independent sum. TcpRelay is checked forwarding to a local echo server, both
 * directly and through a fake CONNECT proxy, with byte counts and session cleanup. A full start,
 * rule change and stop cycle is driven through WeUniModule under a shadowed VpnService.Builder.
 * NatSessionManager sessions, the ProxyConfig singleton and the LocalVpnService counters are
 * static and shared, so sessions are cleared before each test and counters are compared as
 * differences.
 */
package cn.torsara.we.proxy.core;

import static cn.torsara.we.proxy.tcpip.CommonMethods.ipStringToInt;
import static cn.torsara.we.proxy.tcpip.CommonMethods.writeInt;
import static cn.torsara.we.proxy.tcpip.CommonMethods.writeShort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cn.torsara.we.EmitManager;
import cn.torsara.we_uni.WeUniModule;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {
    private static final int LOCAL = ipStringToInt("10.8.0.2");
    private static final int REMOTE = ipStringToInt("203.0.113.5"); // never contacted

    /** Robolectric's establish() gives null; this one records the allowed apps and the closes. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Static because each builder gets its own shadow. established receives each builder's app
         * list when it establishes, and closed counts descriptor closes across the whole test.
         */
        static final List<List<String>> established = new CopyOnWriteArrayList<>();
        static final AtomicInteger closed = new AtomicInteger();
        private final List<String> apps = new ArrayList<>();
        @RealObject
        private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAllowedApplication(String app) {
            apps.add(app);
            // Returns the real builder so chained calls keep working.
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            established.add(apps);
            // /dev/null opened read-write gives a real descriptor: reads reach end of file at once
            // and writes are discarded.
            RandomAccessFile tun = new RandomAccessFile("/dev/null", "rw");
            FileDescriptor fd = tun.getFD();
            // An own descriptor: closing a real one needs java.io opened to Robolectric.
            return new ParcelFileDescriptor((ParcelFileDescriptor) null) {
                @Override
                public FileDescriptor getFileDescriptor() {
                    return fd;
                }

                @Override
                public void close() throws IOException {
                    // Every close is counted, so the test can tell when a running VPN interface
                    // was shut.
                    closed.incrementAndGet();
                    tun.close();
                }
            };
        }
    }

    @Before
    public void clearSessions() {
        // Without this, sessions from an earlier test would show up in the status assertions.
        NatSessionManager.clearAllSessions();
    }

    @Test
    public void natRewritesTcpBothWaysWithValidChecksums() {
        // A SYN from the app's port 40000 to port 80.
        byte[] out = tcp(LOCAL, 40000, REMOTE, 80, 0x02);
        // The outgoing packet is turned around toward the relay port: REMOTE becomes the source
        // and LOCAL:5555 the destination. Source port 40000 is kept, so the relay can find the
        // session by the remote port of the socket it accepts.
        assertTrue(LocalVpnService.natTcp(out, LOCAL, 5555));
        assertPacket(tcp(REMOTE, 40000, LOCAL, 5555, 0x02), out);
        assertEquals("[\"203.0.113.5:80\"]", NatSessionManager.status().toString());

        // A SYN-ACK from relay port 5555 to port 40000. The session for 40000 restores REMOTE:80
        // as the source and the app's port as the destination.
        byte[] back = tcp(LOCAL, 5555, REMOTE, 40000, 0x12);
        assertTrue(LocalVpnService.natTcp(back, LOCAL, 5555));
        assertPacket(tcp(REMOTE, 80, LOCAL, 40000, 0x12), back);
        // A relay packet for a port without a session is dropped.
        assertFalse(LocalVpnService.natTcp(tcp(LOCAL, 5555, REMOTE, 40001, 0x10), LOCAL, 5555));
    }

    @Test
    public void relaysToEchoDirectAndThroughConnectPeer() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        List<String> requests = new CopyOnWriteArrayList<>();
        AtomicInteger protectedSockets = new AtomicInteger();
        try (ServerSocket echo = serve(lo, null); ServerSocket peer = serve(lo, requests)) {
            int echoPort = echo.getLocalPort();
            // The protector counts each socket it sees and always returns true.
            TcpRelay relay = new TcpRelay(lo, socket -> protectedSockets.incrementAndGet() > 0);
            try {
                // The first round has an empty proxy and goes direct; the second round goes
                // through the CONNECT peer.
                for (String proxy : new String[] {"", "127.0.0.1:" + peer.getLocalPort()}) {
                    ProxyConfig.getInstance().fromJSON(new JSONObject().put("proxy", proxy));
                    long sent = LocalVpnService.m_SentBytes;
                    long received = LocalVpnService.m_ReceivedBytes;
                    try (Socket app = new Socket()) {
                        app.setSoTimeout(5000);
                        // Bound before connecting so its port is known in advance. The relay looks
                        // up the session by the accepted socket's remote port, which is this local
                        // port.
                        app.bind(new InetSocketAddress(lo, 0));
                        NatSessionManager.createSession(app.getLocalPort(), ipStringToInt("127.0.0.1"), echoPort);
                        app.connect(new InetSocketAddress(lo, relay.getPort()), 5000);
                        app.getOutputStream().write("hello".getBytes());
                        byte[] answer = new byte[5];
                        new DataInputStream(app.getInputStream()).readFully(answer);
                        assertEquals("hello", new String(answer));
                        // The session stays listed while the connection is open.
                        assertEquals("[\"127.0.0.1:" + echoPort + "\"]", NatSessionManager.status().toString());
                        // Half-closing lets the upload pump reach end of input and shut down the
                        // echo's input side. The echo then finishes and closes, so the download
                        // pump ends and shuts down the app's side, and the read below returns -1.
                        app.shutdownOutput();
                        assertEquals(-1, app.getInputStream().read());
                    }
                    // Each pump counts a chunk before it can finish, so by the time -1 has arrived
                    // both five-byte counts are in.
                    assertEquals(sent + 5, LocalVpnService.m_SentBytes);
                    assertEquals(received + 5, LocalVpnService.m_ReceivedBytes);
                    // The relay clears session.active in its finally block, which can run after
                    // the app has seen the end, so this polls.
                    waitFor(() -> NatSessionManager.status().length() == 0);
                }
            } finally {
                // Stops the accept thread and closes any sockets still open.
                relay.close();
            }
            // Only the second round reached the peer, with a CONNECT for the echo server.
            assertEquals(Collections.singletonList("CONNECT 127.0.0.1:" + echoPort + " HTTP/1.1"), requests);
        }
        // One protected socket per relayed connection, over two rounds.
        assertEquals(2, protectedSockets.get());
    }

    @Test
    @Config(shadows = ShadowBuilder.class)
    public void appsChangeWhileRunningRestartsWithoutStopEvent() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        EmitManager.setEmiter("proxy-test", events::add);
        Application app = RuntimeEnvironment.getApplication();
        // A null prepare result means consent is already given, so the service can start.
        ShadowVpnService.setPrepareResult(null); // the default is a consent intent
        LocalVpnService.s_RelayAddress = InetAddress.getByName("127.0.0.1"); // no TUN address here
        WeUniModule we = new WeUniModule();
        // Backed by a set-up Activity so the module has a context.
        we.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        we.init();
        we.call("startProxy", "[]");
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and delivers the start command itself.
        ServiceController<LocalVpnService> service = Robolectric
                .buildService(LocalVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> events.size() == 1);

        // Changing the app rules while running sends a restart intent, delivered here to the same
        // service with the next start id.
        we.call("setRules", "[{\"apps\": \"com.example.a\"}]");
        Intent[] restart = new Intent[1];
        waitFor(() -> (restart[0] = shadowOf(app).getNextStartedService()) != null);
        service.withIntent(restart[0]).startCommand(0, 2);
        waitFor(() -> events.size() == 2);
        // The restart closed the first interface once and emitted a second start with no stop in
        // between.
        assertEquals(1, ShadowBuilder.closed.get());
        assertEquals(Arrays.asList("proxy_start\n", "proxy_start\n"), events);
        // The first interface allows all apps. The second lists the package's own name first, then
        // the app from the rule.
        assertEquals(Arrays.asList(Collections.emptyList(), Arrays.asList(app.getPackageName(), "com.example.a")),
                ShadowBuilder.established);

        assertTrue(new JSONObject((String) we.call("proxyStatus", "[]")).getBoolean("running"));
        we.call("stopProxy", "[]");
        waitFor(() -> events.size() == 3);
        assertEquals("proxy_stop\n", events.get(2));
        // Stopping closes the second interface too.
        assertEquals(2, ShadowBuilder.closed.get());
    }

    /** IPv4 + TCP (data offset 5) + "hello", checksums zero. */
    private static byte[] tcp(int src, int srcPort, int dst, int dstPort, int flags) {
        // 20-byte IPv4 header, 20-byte TCP header and 5 bytes of payload: 45 bytes in all.
        byte[] p = new byte[45];
        // Version 4 with a header length of 5 words.
        p[0] = 0x45;
        writeShort(p, 2, p.length);
        p[8] = 64;
        p[9] = 6;
        writeInt(p, 12, src);
        writeInt(p, 16, dst);
        writeShort(p, 20, srcPort);
        writeShort(p, 22, dstPort);
        // Data offset of 5 words in the high nibble.
        p[32] = 0x50;
        p[33] = (byte) flags;
        System.arraycopy("hello".getBytes(), 0, p, 40, 5);
        return p;
    }

    private static void assertPacket(byte[] expected, byte[] actual) {
        // Checked apart from CommonMethods: a valid one's complement sum is 0xFFFF.
        assertEquals(0xFFFF, sum(actual, 0, 20, 0));
        // The start value is the pseudo header: both addresses from offset 12, plus protocol 6 and
        // TCP length 25. The 25-byte segment follows, with its odd last byte padded.
        assertEquals(0xFFFF, sum(actual, 20, 25, sum(actual, 12, 8, 6 + 25)));
        byte[] copy = actual.clone();
        // Clears the IP checksum at 10–11 and the TCP checksum at 36–37, the TCP header offset
        // plus 16, because the expected packets were built with zero checksums. Every other byte
        // must match.
        copy[10] = copy[11] = copy[36] = copy[37] = 0;
        assertArrayEquals(expected, copy);
    }

    private static int sum(byte[] b, int offset, int len, int start) {
        int s = start;
        for (int i = 0; i < len; i += 2) {
            // For an odd length, the last byte is the high half of a word whose low half is zero.
            s += ((b[offset + i] & 0xFF) << 8) | (i + 1 < len ? b[offset + i + 1] & 0xFF : 0);
        }
        // Folds carries back into the low 16 bits, without the final complement, so a valid sum
        // reads 0xFFFF.
        while ((s >> 16) != 0) {
            s = (s & 0xFFFF) + (s >> 16);
        }
        return s;
    }

    /** Echoes each connection in turn; with requests given, first answers a CONNECT like a proxy. */
    private static ServerSocket serve(InetAddress address, List<String> requests) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, address);
        new Thread(() -> {
            try {
                while (true) {
                    // Serves one connection at a time to its end, which fits the test's sequential
                    // rounds.
                    try (Socket socket = server.accept()) {
                        socket.setSoTimeout(5000);
                        InputStream in = socket.getInputStream();
                        if (requests != null) {
                            StringBuilder head = new StringBuilder();
                            // Reads byte by byte up to the blank line, so nothing sent after the
                            // header is taken out of the stream before transferTo.
                            for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) {
                                head.append((char) c);
                            }
                            // Only the request line is recorded.
                            requests.add(head.substring(0, head.indexOf("\r\n")));
                            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                        }
                        // Echoes until the client's end of input. Closing the socket afterwards
                        // ends the relay's download direction.
                        in.transferTo(socket.getOutputStream());
                    }
                }
            } catch (IOException e) {
                // closed by the test
            }
        }).start();
        return server;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" after 500 tries, about five seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
        }
    }
}
