/*
 * Fetches an ad with an HTTP GET to the given URL and returns the body as a string. The request
 * carries the user agent cached on the Device singleton. The finally block disconnects the
 * connection even when reading throws.
 */
package com.pelmevex.android.network;

import com.pelmevex.android.properties.Device;
import com.pelmevex.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdServerService {

	public static String getAdFromAdServer(final String url)
			throws IOException {

		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			final String userAgent = Device.getInstance().getUserAgent();
			connection.setRequestProperty("User-Agent", userAgent);
			return Utils.convertStreamToString(new BufferedInputStream(connection.getInputStream()));
		} finally {
			connection.disconnect();
		}
	}
}
