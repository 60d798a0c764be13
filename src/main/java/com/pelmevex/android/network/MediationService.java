/*
 * Two HTTP fetches for mediation. getMediationResponse sends a JSON query and maps the reply's
 * Status and Payload fields onto a MediationResponse. getVastStream downloads a VAST document,
 * unwrapping gzip when isGzipped reports it, and reads it fully into memory. Both disconnect in a
 * finally block, which is why the payload and the VAST body are copied into byte-array streams
 * before the method returns.
 */
package com.pelmevex.android.network;

import com.pelmevex.android.properties.Device;
import com.pelmevex.android.utils.Utils;
import com.pelmevex.android.workflow.MediationResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MediationService extends PelmeVexNetworkService {

	public static MediationResponse getMediationResponse(final String url, final JSONObject jsonQuery) throws IOException, JSONException {

		final MediationResponse response = new MediationResponse();

		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			setHeadersForConnection(connection);
			writeStream(connection, jsonQuery.toString());
			final String responseAsString = readStream(connection);

			parseResponse(responseAsString, response, connection);
		} finally {
			connection.disconnect();
		}
		return response;
	}

	/**
	 * Status is read whatever the HTTP code, but a payload is kept only on 200. For example, a 500
	 * reply with Status "Error" yields status "Error" and a null payload. A missing Status becomes
	 * an empty string.
	 */
	private static void parseResponse(final String responseAsString, final MediationResponse response, final HttpURLConnection connection) throws IOException, JSONException {
		
		final JSONObject responseJSON = new JSONObject(responseAsString);
		
		if (responseJSON.has("Status")) {
			response.setStatus(responseJSON.getString("Status"));			
		} else {
			response.setStatus("");
		}
		
		final int responseCode = connection.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			response.setPayload(null);
		} else {
			if (responseJSON.has("Payload")) {
				final String payloadString = responseJSON.getString("Payload");
				// A payload given as the text "null" or as an empty string is treated the same as
				// an absent one.
				if (!payloadString.equals("null") && !payloadString.isEmpty()) {
					// Copied into UTF-8 bytes so the payload stays readable after
					// getMediationResponse disconnects the connection.
					final InputStream payloadInputStream = new ByteArrayInputStream(payloadString.getBytes("UTF-8"));
					response.setPayload(payloadInputStream);
				} else {
					response.setPayload(null);
				}
			} else {
				response.setPayload(null);
			}
		}
	}

	public static InputStream getVastStream(final String vastUrl, final Map<String, String> manifestCustomParameters)
			throws Exception {

		HttpURLConnection connection = null;
		InputStream vastInputStream = null;
		InputStream content = null;

		final URL vastEndPoint;
		vastEndPoint = new URL(vastUrl);

		connection = (HttpURLConnection) vastEndPoint.openConnection();
		try {
			connection.setRequestProperty("User-Agent", Device.getInstance().getUserAgent());

			content = new BufferedInputStream(connection.getInputStream());

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception(vastUrl + " failed to download. HttpResponse: "
						+ connection.getResponseCode());
			}

			if (isGzipped(connection)) {
				vastInputStream = new GZIPInputStream(content);
			} else {
				vastInputStream = content;
			}

			// The whole body, decompressed if needed, is read here before the finally block
			// disconnects.
			final byte[] vastBytes = Utils.toByteArray(vastInputStream);
			return new ByteArrayInputStream(vastBytes);
		} finally {
			connection.disconnect();
		}
	}
}
