/** Stand-in for druk dnssd's DNSSD (not served; no daemon on a JVM): all instances share LocalRegistry. */
package com.github.druk.dnssd;

public abstract class DNSSD {
    public DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        return LocalRegistry.browse(regType, listener);
    }

    public DNSSDService resolve(int flags, int ifIndex, String serviceName, String regType, String domain,
                                ResolveListener listener) throws DNSSDException {
        return LocalRegistry.resolve(ifIndex, serviceName, regType, listener);
    }

    public DNSSDRegistration register(String serviceName, String regType, int port, RegisterListener listener)
            throws DNSSDException {
        return LocalRegistry.register(serviceName, regType, port, listener);
    }
}
