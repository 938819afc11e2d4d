/*
 * Keeps cookies in a persistent OkHttp cookie store held by a lazily created singleton, and copies
 * them in from the WebView CookieManager or from raw cookie text. getInstance(Context) must run
 * before getStore() or the no-argument getInstance(), because those only read the static field and
 * never create it. The add methods parse text against a URL into OkHttp Cookie objects and put
 * them in the store. getCookies renders the stored cookies back as text, and removeAllCookies
 * clears both the WebView cookies and the store. Exceptions in the add and remove methods are
 * caught and discarded.
 */
package cn.torsara.we.cookies;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class CookieUtil {
    private PersistentCookieStore mPersistentCookieStore;
    private static CookieUtil instance;

    public static PersistentCookieStore getStore() {
        return instance.mPersistentCookieStore;
    }

    public static CookieUtil getInstance() {
        return instance;
    }

    public static CookieUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CookieUtil(context);
        }
        return instance;
    }

    private CookieUtil(Context context) {
        mPersistentCookieStore = new PersistentCookieStore(context);
    }

    public String getCookies(String url) {
        // Each cookie becomes "name=value;\n", and the last newline is then dropped, so cookies
        // a=1 and b=2 give "a=1;\nb=2;" and an empty store gives "".
        List<Cookie> cookies = mPersistentCookieStore.get(HttpUrl.parse(url));
        StringBuilder sb = new StringBuilder();
        for (Cookie cookie : cookies) {
            sb.append(cookie.name());
            sb.append("=");
            sb.append(cookie.value());
            sb.append(";\n");
        }
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public void addCookie(String url) {
        try {
            // Only URLs starting with "http" pass, which covers https as well.
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) return;
            CookieManager cookieManager = CookieManager.getInstance();
            // The WebView returns the cookies as one header-style string such as "a=1; b=2", so it
            // is split on ";" and each piece trimmed before parsing.
            String s = cookieManager.getCookie(url);
            if (TextUtils.isEmpty(s)) return;
            HttpUrl httpUrl = HttpUrl.parse(url);
            List<Cookie> cookies = new ArrayList<>();
            for (String one : s.split(";")) {
                cookies.add(Cookie.parse(httpUrl, one.trim()));
            }
            mPersistentCookieStore.add(httpUrl, cookies);
        } catch (Exception e) {
        }
    }

    public void removeAllCookies(Context context) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Before Lollipop the deprecated synchronous calls plus CookieSyncManager.sync are
            // used; later versions remove asynchronously with no callback and flush to persist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeSessionCookie();
                cookieManager.removeExpiredCookie();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
            } else {
                cookieManager.removeSessionCookies(null);
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
            }
            mPersistentCookieStore.removeAll();
        } catch (Exception e) {
        }
    }

    /**
     * The whole string is parsed as a single cookie for the URL.
     */
    public void addCookie(String url, String cookie) {
        try {
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) return;
            if (TextUtils.isEmpty(cookie)) return;
            HttpUrl httpUrl = HttpUrl.parse(url);
            mPersistentCookieStore.add(httpUrl, Cookie.parse(httpUrl, cookie));
        } catch (Exception e) {
        }
    }

    /**
     * Takes several cookies, one per line, which is the layout getCookies produces.
     */
    public void addCookies(String url, String cookie) {
        try {
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) return;
            if (TextUtils.isEmpty(cookie)) return;
            HttpUrl httpUrl = HttpUrl.parse(url);
            for (String one : cookie.split("\n")) {
                mPersistentCookieStore.add(httpUrl, Cookie.parse(httpUrl, one));
            }
        } catch (Exception e) {
        }
    }
}
