/** Stand-in for druk dnssd's RegisterListener (not served). */
package com.github.druk.dnssd;

public interface RegisterListener {
    void serviceRegistered(DNSSDRegistration registration, int flags, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
