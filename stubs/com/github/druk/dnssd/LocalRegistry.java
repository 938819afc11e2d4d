/**
 * Part of the DNS-SD stand-in: the in-process registry shared by every DNSSD instance. Listener
 * calls are posted to the main thread; none reach an operation after its stop().
 */
package com.github.druk.dnssd;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LocalRegistry {
    static final String DOMAIN = "local.";
    private static final List<Reg> regs = new ArrayList<>();
    private static final List<Browser> browsers = new ArrayList<>();

    /** A running operation; a plain Op is a resolver. */
    private static class Op implements DNSSDService {
        volatile boolean stopped;

        void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!stopped) r.run();
            });
        }

        @Override
        public void stop() {
            synchronized (LocalRegistry.class) {
                stopped = true;
                removed();
            }
        }

        void removed() {
        }
    }

    private static final class Reg extends Op implements DNSSDRegistration {
        final String name, type;
        final int port;

        Reg(String name, String type, int port) {
            this.name = name;
            this.type = type;
            this.port = port;
        }

        @Override
        void removed() {
            if (!regs.remove(this)) return;
            for (Browser b : browsers) {
                if (b.type.equals(type)) b.post(() -> b.listener.serviceLost(b, 0, 0, name, type + ".", DOMAIN));
            }
        }
    }

    private static final class Browser extends Op {
        final String type;
        final BrowseListener listener;

        Browser(String type, BrowseListener listener) {
            this.type = type;
            this.listener = listener;
        }

        @Override
        void removed() {
            browsers.remove(this);
        }
    }

    /** "_http._tcp" and "_http._tcp." are the same type. */
    private static String normalise(String regType) {
        String t = regType == null ? "" : regType;
        while (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        return t;
    }

    private static Reg find(String name, String type) {
        for (Reg r : regs) {
            if (r.name.equals(name) && r.type.equals(type)) return r;
        }
        return null;
    }

    static synchronized DNSSDRegistration register(String name, String regType, int port, RegisterListener l) {
        String type = normalise(regType);
        // A name that stands already is renamed "name (2)", "name (3)", ... as DNS-SD does.
        String unique = name;
        for (int n = 2; find(unique, type) != null; n++) unique = name + " (" + n + ")";
        Reg reg = new Reg(unique, type, port);
        regs.add(reg);
        reg.post(() -> l.serviceRegistered(reg, 0, reg.name, type + ".", DOMAIN));
        for (Browser b : browsers) {
            if (b.type.equals(type)) b.post(() -> b.listener.serviceFound(b, 0, 0, reg.name, type + ".", DOMAIN));
        }
        return reg;
    }

    static synchronized DNSSDService browse(String regType, BrowseListener l) {
        Browser b = new Browser(normalise(regType), l);
        browsers.add(b);
        for (Reg r : regs) {
            if (r.type.equals(b.type)) b.post(() -> l.serviceFound(b, 0, 0, r.name, r.type + ".", DOMAIN));
        }
        return b;
    }

    static synchronized DNSSDService resolve(int ifIndex, String name, String regType, ResolveListener l) {
        Op op = new Op();
        Reg r = find(name, normalise(regType));
        if (r == null) {
            op.post(() -> l.operationFailed(op, -65538)); // no such name
        } else {
            // In this stub the host is always "localhost." and the TXT record is empty, unlike a
            // real resolve, which reports the advertising host and its TXT record.
            op.post(() -> l.serviceResolved(op, 0, ifIndex, r.name + "." + r.type + "." + DOMAIN, "localhost.",
                    r.port, Collections.<String, String>emptyMap()));
        }
        return op;
    }
}
