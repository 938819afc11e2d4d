/** Stand-in for druk dnssd's DNSSDRegistration (not served). */
package com.github.druk.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
