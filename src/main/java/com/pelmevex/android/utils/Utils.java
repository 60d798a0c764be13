/*
 * Static helpers for string and URL checks, regex or JSON field extraction from a response string,
 * storage and network state, timestamps, and reading streams fully. getStringFromAdResponse uses
 * isReponseJSON's result to decide between a JSON field lookup and a regex capture.
 */
package com.pelmevex.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static boolean isValidString(String value) {
		
		// Rejects null, empty and whitespace-only values, and the literal text "null".
		if(value == null || value.trim().length() == 0 || value.compareTo("null") == 0) {
			return false;
		}
		
		return true;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	public static String convertStreamToString(java.io.InputStream is) {
		// The \A delimiter matches only at the start of input, so the whole stream comes back as
		// one token; an empty stream yields "". The stream is not closed here.
		java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
	
	/**
	 * Returns null rather than throwing when the text is not a JSON object, so callers test for
	 * null.
	 */
	public static JSONObject isReponseJSON(String adResponse){
		JSONObject json = null;
		try {
			json = new JSONObject(adResponse);
		} catch (JSONException e) {
		}
		return json;
	}
	
	/**
	 * With a null json it takes capture group 1 of regEx from the raw text. Otherwise it reads
	 * jsonNode, giving null when the node is missing or cannot be read as a string.
	 */
	public static String getStringFromAdResponse(String adResponse, JSONObject json, String regEx, String jsonNode){
		String data = null;
		if(json == null){
			data = getRegEx(adResponse, regEx, 1);
		} else {
			try {
				data = getStringFromJSONNode(json, jsonNode);
			} catch (JSONException e) {
			}
		}
		return data;
	}

	/**
	 * Uses only the first match. A null text gives null, and a group number above the pattern's
	 * group count throws IndexOutOfBoundsException.
	 */
	public static String getRegEx(String text, String regex, int group) {
		String result = null;
		if(text != null){
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(text);
			if(matcher.find()) {
				result = matcher.group(group);
			}
		}
		return result;
	}
	
	public static String getStringFromJSONNode(JSONObject json, String node) throws JSONException{
		return (json != null && json.has(node) ? json.getString(node) : null);
	}

	public static boolean isSdCardPresent(){
		
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The format uses the default locale's pattern, so the output differs between devices.
	 */
	public static String getTimeStamp(){
		SimpleDateFormat df = new SimpleDateFormat();
		return df.format(new Date());
	}

	/**
	 * Whole seconds since the epoch; for example, 1500 ms gives "1".
	 */
	public static String getEpochTime(){
		return Long.toString(System.currentTimeMillis()/1000);
	}

	/**
	 * Checks only that java.net.URL can parse the string with a known protocol; "abc" fails, but
	 * no host is contacted.
	 */
	public static boolean isValidURL(String urlStr) {
		boolean isValidUrl = true;

		try{
			URL url = new URL(urlStr);
		} catch (MalformedURLException mue){
			isValidUrl = false;
		}
		return isValidUrl;
	}

	/**
	 * Reads in 16 KB blocks until end of stream and leaves the stream open for the caller to
	 * close.
	 */
	public static byte[] toByteArray(InputStream stream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bufferSize = 1024 * 16;
		byte[] buffer = new byte[bufferSize];

		int bytesRead = 0;
		while (true) {
			bytesRead = stream.read(buffer, 0, buffer.length);
			if (bytesRead == -1) {
				break;
			}
			byteBuffer.write(buffer, 0, bytesRead);
		}
		byteBuffer.flush();

		return byteBuffer.toByteArray();
	}
}
