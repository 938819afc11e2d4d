/*
 * Keeps cookies in a map keyed by domain, path and name, and mirrors them into the "we_cookies"
 * SharedPreferences as Set-Cookie text so they survive restarts. The constructor rebuilds the map
 * from the stored entries. add replaces or deletes one entry, and get filters by URL while purging
 * expired cookies from both stores. The map and the preferences are changed together under the
 * object's lock.
 */
package cn.torsara.we.cookies;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies kept in SharedPreferences across restarts, one entry a cookie in its Set-Cookie form.
 * Expired cookies are dropped.
 */
public class PersistentCookieStore {
    private final SharedPreferences preferences;
    private final Map<String, Cookie> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences("we_cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // The domain is read back from the key up to the first '|' and turned into a URL,
            // because Cookie.parse needs one to check the domain against. An entry that fails to
            // parse stays out of the map.
            String domain = entry.getKey().substring(0, entry.getKey().indexOf('|'));
            Cookie cookie = Cookie.parse(HttpUrl.get("http://" + domain + "/"), (String) entry.getValue());
            if (cookie != null) cookies.put(entry.getKey(), cookie);
        }
    }

    private static String key(Cookie cookie) {
        return cookie.domain() + "|" + cookie.path() + "|" + cookie.name();
    }

    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        SharedPreferences.Editor editor = preferences.edit();
        Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            Cookie cookie = entry.getValue();
            // Expiry is only checked when reading, so an expired cookie lingers until the next get
            // removes it from the map and from storage.
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                it.remove();
                editor.remove(entry.getKey());
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        // One editor collects all removals, so they are applied in a single write.
        editor.apply();
        return result;
    }

    public synchronized void add(HttpUrl url, Cookie cookie) {
        if (cookie == null) return;
        // Equal domain, path and name give equal keys, so a newer cookie replaces the stored one.
        String key = key(cookie);
        // A cookie that comes already expired removes the one it names.
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            cookies.remove(key);
            preferences.edit().remove(key).apply();
        } else {
            cookies.put(key, cookie);
            preferences.edit().putString(key, cookie.toString()).apply();
        }
    }

    public void add(HttpUrl url, List<Cookie> list) {
        for (Cookie cookie : list) add(url, cookie);
    }

    public synchronized void removeAll() {
        cookies.clear();
        preferences.edit().clear().apply();
    }
}
