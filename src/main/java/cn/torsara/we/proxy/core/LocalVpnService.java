/*
 * Runs a VPN on its own thread: run establishes the TUN interface, starts a TcpRelay and reads
 * packets until IsRunning turns false. TCP packets from the interface address are rewritten in
 * place by natTcp, so the app's connections reach the relay and the relay's answers look as if
 * they came from the original server; NatSessionManager holds that mapping. UDP payloads go out
 * through one protected socket per app port, and answers are framed back into IPv4 packets.
 * onStartCommand, the end of run and close share the service's lock, so a stop followed by a start
 * brings up a fresh interface.
 */
package cn.torsara.we.proxy.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cn.torsara.we.proxy.tcpip.CommonMethods;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local VPN. It routes Constant.private_routes into a TUN interface, NATs TCP to a local
 * TcpRelay and sends UDP out through protected datagram sockets. It runs until IsRunning turns
 * false, then closes the interface and tells the listeners.
 */
public class LocalVpnService extends VpnService implements Runnable {
    /**
     * Shared by the packet loop, onRevoke, onDestroy and close; setting it to false is how the
     * loop is told to stop.
     */
    public static volatile boolean IsRunning = false;
    /**
     * Running totals updated through addBytes, whose lock keeps concurrent callers from losing
     * increments.
     */
    public static volatile long m_SentBytes;
    public static volatile long m_ReceivedBytes;

    public interface onStatusChangedListener {
        void onStatusChanged(boolean isRunning);
    }

    private static final int MTU = 1500;
    private static final int UDP_IDLE_TIMEOUT = 30000;
    private static final List<onStatusChangedListener> m_Listeners = new CopyOnWriteArrayList<>();
    /** Where the relay listens; null means the interface address, reachable only through the VPN. */
    static InetAddress s_RelayAddress;

    private Thread m_VpnThread;
    private boolean m_Restart;
    private volatile boolean m_Established;
    private int m_StartId;
    private int m_LocalIP;
    private ParcelFileDescriptor m_VpnInterface;
    private FileOutputStream m_VpnOutput;
    private TcpRelay m_TcpRelay;
    private final Map<Integer, DatagramSocket> m_UdpSockets = new ConcurrentHashMap<>();

    /** Listeners are told true once the VPN is up and false once it has closed. */
    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        // A listener that is already registered is not added again.
        if (!m_Listeners.contains(listener)) {
            m_Listeners.add(listener);
        }
    }

    static synchronized void addBytes(long sent, long received) {
        m_SentBytes += sent;
        m_ReceivedBytes += received;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Always keeps the latest start id, which the end of run passes to stopSelf.
        m_StartId = startId;
        if (m_VpnThread == null) {
            // Without a thread, a new one starts. If the thread is established but no longer
            // running, the restart flag makes run start a new thread after it closes. A start
            // while the VPN is still coming up or running changes only the id.
            startThread();
        } else if (m_Established && !IsRunning) {
            // The VPN is on its way down: bring it up again once it has closed.
            m_Restart = true;
        }
        // START_NOT_STICKY: the system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void startThread() {
        m_Established = false;
        m_VpnThread = new Thread(this, "LocalVpnService");
        m_VpnThread.start();
    }

    @Override
    public void onRevoke() {
        IsRunning = false;
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        IsRunning = false;
        super.onDestroy();
    }

    @Override
    public void run() {
        try {
            // The interface address as an int: it is compared with each packet's source and
            // written into rewritten packets.
            m_LocalIP = CommonMethods.ipStringToInt(ProxyConfig.LOCAL_IP.Address);
            ParcelFileDescriptor vpnInterface = establishVpn();
            if (vpnInterface == null) {
                // establish returns null when the app has not been prepared as the VPN through
                // VpnService.prepare.
                throw new IOException("establish failed, VPN not prepared");
            }
            FileInputStream in = new FileInputStream(vpnInterface.getFileDescriptor());
            synchronized (this) {
                m_VpnInterface = vpnInterface;
                m_VpnOutput = new FileOutputStream(vpnInterface.getFileDescriptor());
            }
            // The relay is given this::protect so its outgoing connections bypass the VPN instead
            // of looping back into it.
            m_TcpRelay = new TcpRelay(s_RelayAddress != null ? s_RelayAddress
                    : InetAddress.getByName(ProxyConfig.LOCAL_IP.Address), this::protect);
            m_Established = true;
            // IsRunning turns true only after the relay exists, so onIPPacket never meets a null
            // relay.
            IsRunning = true;
            notifyListeners(true);
            byte[] packet = new byte[MTU];
            // The interface is non-blocking, so an empty read returns at once.
            while (IsRunning) {
                int n = in.read(packet);
                if (n > 0) {
                    onIPPacket(packet);
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            CommonMethods.writeLog("vpn stopped: " + e);
        }
        // close runs on every way out of the loop, including a failure before the interface was
        // set.
        close();
        boolean restart;
        // The flag is read and cleared, and the thread dropped, under the lock. An onStartCommand
        // arriving after this starts a new thread itself instead of setting the flag for this
        // finished one.
        synchronized (this) {
            restart = m_Restart;
            m_Restart = false;
            m_VpnThread = null;
        }
        // Listeners hear false before any restart, so they see down and then up.
        notifyListeners(false);
        synchronized (this) {
            // onStartCommand may already have started a thread after the reset above; then no
            // second one is started.
            if (restart && m_VpnThread == null) {
                startThread();
            } else if (!restart) {
                // A start requested meanwhile (Proxy's restart) has a newer id and keeps it alive.
                stopSelf(m_StartId);
            }
        }
    }

    private ParcelFileDescriptor establishVpn() throws IOException {
        Builder builder = new Builder();
        builder.setSession(Constant.TAG).setMtu(MTU);
        // Only the private routes below enter the VPN; traffic to other destinations bypasses the
        // interface.
        builder.addAddress(InetAddress.getByName(ProxyConfig.LOCAL_IP.Address), ProxyConfig.LOCAL_IP.PrefixLength);
        for (Constant.Route route : Constant.private_routes) {
            builder.addRoute(InetAddress.getByName(route.address), route.prefixLength);
        }
        List<String> apps = ProxyConfig.getInstance().getApps();
        // With an empty list no app is named, and Android then sends every app through the VPN.
        if (!apps.isEmpty() && !apps.contains(getPackageName())) {
            // The relay answers from this app, so its packets must enter the VPN too.
            allowApplication(builder, getPackageName());
        }
        for (String app : apps) {
            allowApplication(builder, app);
        }
        return builder.establish();
    }

    private static void allowApplication(Builder builder, String app) {
        try {
            // addAllowedApplication throws for a package that is not installed; the error is
            // logged and the other apps are still added.
            builder.addAllowedApplication(app);
        } catch (Exception e) {
            CommonMethods.writeLog("app not allowed: " + app + " " + e);
        }
    }

    private static void notifyListeners(boolean isRunning) {
        for (onStatusChangedListener listener : m_Listeners) {
            listener.onStatusChanged(isRunning);
        }
    }

    private void close() {
        // Set again because close also runs after an exception, when the flag may still be true.
        IsRunning = false;
        if (m_TcpRelay != null) {
            m_TcpRelay.close();
            m_TcpRelay = null;
        }
        // Closing the sockets ends their receiveUdp threads with an exception, which also ends
        // their loops.
        for (DatagramSocket socket : m_UdpSockets.values()) {
            socket.close();
        }
        m_UdpSockets.clear();
        // The port mappings belong to this interface, so they are dropped with it.
        NatSessionManager.clearAllSessions();
        // This takes the same lock as writePacket, so a UDP thread either finishes its write
        // before the close or finds null output and drops its packet.
        synchronized (this) {
            try {
                if (m_VpnInterface != null) {
                    m_VpnInterface.close();
                }
            } catch (IOException e) {
                CommonMethods.writeLog("close: " + e);
            }
            m_VpnInterface = null;
            m_VpnOutput = null;
        }
    }

    /** A packet that cannot be written is dropped, as the network would drop it. */
    private synchronized void writePacket(byte[] packet, int length) {
        try {
            if (m_VpnOutput != null) {
                m_VpnOutput.write(packet, 0, length);
            }
        } catch (IOException e) {
            CommonMethods.writeLog("write: " + e);
        }
    }

    private void onIPPacket(byte[] packet) {
        // Only IPv4 packets, whose first nibble is 4, and only those whose source address at bytes
        // 12–15 is the interface address are handled; others are ignored.
        if ((packet[0] & 0xF0) != 0x40 || CommonMethods.readInt(packet, 12) != m_LocalIP) {
            return;
        }
        // Byte 9 is the protocol: 6 is TCP and 17 is UDP. Any other protocol is dropped.
        if (packet[9] == 6) {
            if (natTcp(packet, m_LocalIP, m_TcpRelay.getPort())) {
                // The rewritten packet goes back into the interface, with its total length read
                // from bytes 2–3.
                writePacket(packet, CommonMethods.readShort(packet, 2));
            }
        } else if (packet[9] == 17) {
            sendUdp(packet);
        }
    }

    /**
     * NATs one IPv4 TCP packet sent from localIP, in place. App to X:port becomes
     * X:appPort to localIP:relayPort (a new session on SYN or a new destination); the relay's
     * answer to X:appPort becomes X:port to localIP:appPort. Returns false for a relay packet
     * without a session, which is dropped.
     */
    static boolean natTcp(byte[] packet, int localIP, int relayPort) {
        // The header length counts 32-bit words, so a first byte of 0x45 puts the TCP header at
        // byte 20.
        int tcp = (packet[0] & 0x0F) * 4;
        int sourcePort = CommonMethods.readShort(packet, tcp);
        int destIP = CommonMethods.readInt(packet, 16);
        int destPort = CommonMethods.readShort(packet, tcp + 2);
        if (sourcePort == relayPort) {
            NatSessionManager.NatSession session = NatSessionManager.getSession(destPort);
            if (session == null) {
                return false;
            }
            CommonMethods.writeInt(packet, 12, session.remoteIP);
            CommonMethods.writeShort(packet, tcp, session.remotePort);
        } else {
            NatSessionManager.NatSession session = NatSessionManager.getSession(sourcePort);
            // Byte 13 of the TCP header holds the flags; SYN set with ACK clear marks a new
            // connection, so a reused port gets a fresh session even when the destination matches.
            boolean syn = (packet[tcp + 13] & 0x12) == 0x02;
            if (session == null || syn || session.remoteIP != destIP || session.remotePort != destPort) {
                NatSessionManager.createSession(sourcePort, destIP, destPort);
            }
            CommonMethods.writeInt(packet, 12, destIP);
            CommonMethods.writeShort(packet, tcp + 2, relayPort);
        }
        CommonMethods.writeInt(packet, 16, localIP);
        // Both checksums are recomputed because addresses and ports changed, and the TCP checksum
        // covers the addresses through its pseudo-header.
        CommonMethods.computeIPChecksum(packet);
        CommonMethods.computeTransportChecksum(packet);
        return true;
    }

    private void sendUdp(byte[] packet) {
        int udp = (packet[0] & 0x0F) * 4;
        int appPort = CommonMethods.readShort(packet, udp);
        // Payload length is the total length minus the IP header and the 8-byte UDP header, e.g.
        // 48 − 20 − 8 = 20.
        int length = CommonMethods.readShort(packet, 2) - udp - 8;
        try {
            DatagramSocket socket = m_UdpSockets.get(appPort);
            if (socket == null) {
                socket = new DatagramSocket();
                // protect keeps this socket's traffic out of the VPN, so its datagrams do not come
                // back into the interface.
                protect(socket);
                // The timeout ends the receive thread after 30 s without an answer, which also
                // frees the entry for this port.
                socket.setSoTimeout(UDP_IDLE_TIMEOUT);
                m_UdpSockets.put(appPort, socket);
                DatagramSocket receiving = socket;
                new Thread(() -> receiveUdp(receiving, appPort), "udp-" + appPort).start();
            }
            InetAddress dest = InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20));
            // The payload is sent straight from the packet buffer, after the UDP header, to the
            // address at bytes 16–19 and the port at udp+2.
            socket.send(new DatagramPacket(packet, udp + 8, length, dest, CommonMethods.readShort(packet, udp + 2)));
            addBytes(length, 0);
        } catch (IOException e) {
            CommonMethods.writeLog("udp send: " + e);
        }
    }

    /** Writes each answer back as an IPv4 UDP packet until the socket idles out or closes. */
    private void receiveUdp(DatagramSocket socket, int appPort) {
        byte[] packet = new byte[MTU];
        // Answers are received at offset 28 so that a 20-byte IPv4 header and an 8-byte UDP header
        // can be written in front without copying.
        DatagramPacket datagram = new DatagramPacket(packet, 28, MTU - 28);
        try {
            while (true) {
                socket.receive(datagram);
                int length = datagram.getLength();
                Arrays.fill(packet, 0, 28, (byte) 0);
                // 0x45 means version 4 with a five-word header; byte 8 is the TTL and byte 9 the
                // UDP protocol number.
                packet[0] = 0x45;
                CommonMethods.writeShort(packet, 2, 28 + length);
                packet[8] = 64;
                packet[9] = 17;
                // The sender becomes the source and the interface address the destination, and the
                // ports are reversed, so the app sees the reply coming from the server it
                // addressed.
                CommonMethods.writeInt(packet, 12, CommonMethods.readInt(datagram.getAddress().getAddress(), 0));
                CommonMethods.writeInt(packet, 16, m_LocalIP);
                CommonMethods.writeShort(packet, 20, datagram.getPort());
                CommonMethods.writeShort(packet, 22, appPort);
                CommonMethods.writeShort(packet, 24, 8 + length);
                CommonMethods.computeIPChecksum(packet);
                CommonMethods.computeTransportChecksum(packet);
                writePacket(packet, 28 + length);
                addBytes(0, length);
                // receive shrinks the datagram's length to the last message, so it is reset to the
                // full room before the next one.
                datagram.setLength(MTU - 28);
            }
        } catch (IOException e) {
            // Idle timeout, or the VPN has closed the socket.
        } finally {
            socket.close();
            // The entry is removed only if it still maps to this socket, so a newer socket for the
            // same port stays in the map.
            m_UdpSockets.remove(appPort, socket);
        }
    }
}
