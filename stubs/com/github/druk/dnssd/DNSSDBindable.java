/** Stand-in for druk dnssd's DNSSDBindable (not served); see DNSSD. */
package com.github.druk.dnssd;

import android.content.Context;

public class DNSSDBindable extends DNSSD {
    public DNSSDBindable(Context context) {
    }
}
