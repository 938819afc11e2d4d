/*
 * Immutable IPv4 address with a prefix length, built either from separate parts or from
 * "address/prefix" text.
 */
package cn.torsara.we.proxy.core;

import java.util.Locale;

public class IPAddress {
    public final String Address;
    public final int PrefixLength;

    public IPAddress(String address, int prefixLength) {
        Address = address;
        PrefixLength = prefixLength;
    }

    public IPAddress(String ipAddressString) {
        String[] arrStrings = ipAddressString.split("/");
        String address = arrStrings[0];
        int prefixLength = 32;
        if (arrStrings.length > 1) {
            prefixLength = Integer.parseInt(arrStrings[1]);
        }
        Address = address;
        PrefixLength = prefixLength;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", Address, PrefixLength);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return this.toString().equals(o.toString());
    }
}
