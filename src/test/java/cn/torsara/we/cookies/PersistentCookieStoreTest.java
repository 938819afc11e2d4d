/*
 * Checks PersistentCookieStore under Robolectric: host-only and domain cookies match by host and
 * path, expired cookies are not returned, stored cookies are read back by a new store over the
 * same application, and an already expired cookie deletes the stored one of that name.
 */
package cn.torsara.we.cookies;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {
    /**
     * A sorted set, so comparisons ignore order.
     */
    static Set<String> names(List<Cookie> cookies) {
        Set<String> names = new TreeSet<>();
        for (Cookie c : cookies) names.add(c.name());
        return names;
    }

    @Test
    public void cookiesMatchTheirUrlExpireAndOutliveTheStore() throws Exception {
        PersistentCookieStore store = new PersistentCookieStore(RuntimeEnvironment.getApplication());
        HttpUrl shop = HttpUrl.get("https://a.example.com/shop/");
        store.add(shop, Cookie.parse(shop, "host=1"));
        store.add(shop, Cookie.parse(shop, "dom=2; Domain=example.com; Path=/"));
        store.add(shop, new Cookie.Builder().name("old").value("3").hostOnlyDomain("a.example.com")
                .expiresAt(System.currentTimeMillis() + 100).build());
        // Sleeping past the 100 ms lifetime makes "old" expired before any read, so it must never
        // be returned.
        Thread.sleep(200);

        HttpUrl item = HttpUrl.get("https://a.example.com/shop/item");
        assertEquals(Set.of("dom", "host"), names(store.get(item)));
        assertEquals(Set.of("dom"), names(store.get(HttpUrl.get("https://b.example.com/shop/"))));
        // The host cookie's default path comes from the shop path, so the root path gets only the
        // domain cookie.
        assertEquals(Set.of("dom"), names(store.get(HttpUrl.get("https://a.example.com/"))));
        // A fresh store over the same application sees the same cookies, so they were persisted.
        assertEquals(Set.of("dom", "host"), names(new PersistentCookieStore(RuntimeEnvironment.getApplication()).get(item)));

        // A cookie that comes expired deletes the one of that name.
        store.add(shop, Cookie.parse(shop, "dom=; Domain=example.com; Path=/; Max-Age=0"));
        assertEquals(Set.of("host"), names(store.get(item)));
        // The deletion is persisted as well.
        assertEquals(Set.of("host"), names(new PersistentCookieStore(RuntimeEnvironment.getApplication()).get(item)));
    }
}
