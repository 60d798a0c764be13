/*
 * Sends a manifest request built from the Android context to the host plus the relative path. On
 * HTTP 200 it returns the parsed JSON body and stores the location parsed from the response
 * headers in the Macros singleton. Every exception is logged and swallowed.
 */
package com.pelmevex.android.network;

import android.content.Context;

import com.pelmevex.android.geography.Address;
import com.pelmevex.android.manifest.ManifestRequest;
import com.pelmevex.android.trackers.Macros;
import com.pelmevex.android.utils.Loggy;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ManifestService extends PelmeVexNetworkService {

	public static JSONObject downloadManifest(final String host,
			String manifestRelativePathAndQuery, Context context) {
		// Stays null unless the response code is 200 and the body parses, so callers get null for
		// any failure instead of an exception.
		JSONObject responseAsJson = null;
		HttpURLConnection connection = null;
		try {
			// A slash is always inserted between the two parts, e.g. host "h" and path "m?x=1"
			// give "h/m?x=1".
			final URL manifestURL = new URL(host + "/" + manifestRelativePathAndQuery);
			connection = (HttpURLConnection) manifestURL
					.openConnection();
			setHeadersForConnection(connection);
			final String request = new ManifestRequest(context).toString();
			writeStream(connection, request);
			final int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				final String responseAsString = readStream(connection);
				responseAsJson = new JSONObject(responseAsString);
				// Runs only after the body has parsed, so a malformed body leaves the Macros
				// address unchanged.
				getLocationFromHeaders(connection);
			}
		} catch (Exception e) {
			Loggy.manifest("Failed to download manifest: ", e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return responseAsJson;
	}

	private static void getLocationFromHeaders(HttpURLConnection connection) {
		Address locationFromIP = new Address();
		locationFromIP.parseHeaders(connection);
		Macros.getInstance().setAddress(locationFromIP);
	}
}
