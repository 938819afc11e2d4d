/** Stand-in for druk dnssd's DNSSDService (not served): a running operation. */
package com.github.druk.dnssd;

public interface DNSSDService {
    void stop();
}
