/*
 * Immutable pairing of a domain name with an int IP address.
 */
package cn.torsara.we.proxy.core;

public class HostInfo {
    public final String domain;
    public final int ip;

    public HostInfo(String domain, int ip) {
        this.domain = domain;
        this.ip = ip;
    }
}
