/*
 * Decides whether a URL belongs to a listed host by substring search in one text blob. The blob
 * comes from setHosts or, while it is still empty, from the raw hosts resource on the first isAd
 * call.
 */
package cn.torsara.we_uni;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AdHosts {
	private static String domains = "";

	public static void setHosts(String hosts) {
		domains = hosts;
	}

	public static boolean isAd(Context context, String url) {
		if (domains.isEmpty()) {
			try (InputStream inputStream = context.getResources().openRawResource(R.raw.hosts)) {
				byte[] bytes = new byte[inputStream.available()];
				inputStream.read(bytes);
				domains = new String(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String host;
		try {
			host = new URL(url).getHost();
		} catch (MalformedURLException e) {
			// A URL that cannot be parsed is searched for whole instead of by host.
			return domains.contains(url);
		}
		if (!host.isEmpty() && domains.contains(host)) return true;
		return false;
	}
}
