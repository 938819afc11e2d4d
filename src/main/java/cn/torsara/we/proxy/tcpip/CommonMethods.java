package cn.torsara.we.proxy.tcpip;

import android.util.Log;

import cn.torsara.we.proxy.core.Constant;

/**
 * Logging plus the address, byte-order and checksum helpers used by the IPv4 packet code. All
 * multi-byte fields are read and written in network (big-endian) order.
 */
public class CommonMethods {

    public static void writeLog(String msg) {
        Log.d(Constant.TAG, msg);
    }

    public static int ipStringToInt(String ip) {
        String[] parts = ip.split("\\.");
        int value = 0;
        for (String part : parts) {
            value = (value << 8) | (Integer.parseInt(part) & 0xFF);
        }
        return value;
    }

    public static String ipIntToString(int ip) {
        return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /** Reads an unsigned 16-bit value. */
    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    /** Adds len bytes as 16-bit words to sum; an odd last byte is padded with a zero. */
    private static long sum(long sum, byte[] data, int offset, int len) {
        int end = offset + (len & ~1);
        for (int i = offset; i < end; i += 2) {
            sum += readShort(data, i);
        }
        if ((len & 1) != 0) {
            sum += (data[offset + len - 1] & 0xFF) << 8;
        }
        return sum;
    }

    /** Folds the sum into 16 bits and returns its one's complement. */
    private static int fold(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    /** Recomputes the header checksum of the IPv4 packet at the start of data. */
    public static void computeIPChecksum(byte[] data) {
        int headerLen = (data[0] & 0x0F) * 4;
        writeShort(data, 10, 0);
        writeShort(data, 10, fold(sum(0, data, 0, headerLen)));
    }

    /**
     * Recomputes the TCP or UDP checksum of the IPv4 packet at the start of data, pseudo header
     * included. The segment length comes from the IP total length.
     */
    public static void computeTransportChecksum(byte[] data) {
        int headerLen = (data[0] & 0x0F) * 4;
        int protocol = data[9] & 0xFF;
        int len = readShort(data, 2) - headerLen;
        int at = headerLen + (protocol == 6 ? 16 : 6);
        writeShort(data, at, 0);
        long s = sum(protocol + len, data, 12, 8);
        int checksum = fold(sum(s, data, headerLen, len));
        // For UDP a zero checksum means "none", so zero is sent as all ones.
        writeShort(data, at, checksum == 0 && protocol == 17 ? 0xFFFF : checksum);
    }
}
