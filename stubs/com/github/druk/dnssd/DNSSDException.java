/** Stand-in for druk dnssd's DNSSDException (not served). */
package com.github.druk.dnssd;

public class DNSSDException extends Exception {
}
