/*
 * Wraps android.util.Log with one tag constant per subsystem and a helper per tag, all gated by
 * the static Enabled flag. Messages without a throwable are logged at info level, and messages
 * with a throwable at debug level. Some tags have both overloads, while others, such as workflow
 * and facebook, have only one. logAll splits long messages into 1024-character pieces so each fits
 * in a single log call.
 */
package com.pelmevex.android.utils;

import android.util.Log;

public class Loggy {
	/**
	 * Public and mutable; setting it to false silences every method here, including logAll.
	 */
	public static boolean Enabled = true;

	public static final String SERVICE = "PelmeVexService";
	public static final String PROXY = "PelmeVexProxy";
	public static final String ACTIVITY = "AdViewActivity";
	public static final String ADVIEWGROUP = "AdViewGroup";
	public static final String PLAYER = "PelmeVexPlayer";
	public static final String CONTROLLER = "AdController";
	public static final String DELEGATE = "Delegate";
	public static final String STORAGE = "StorageManager";
	public static final String MANIFEST = "ManifestManager";
	public static final String SCRIPT = "ScriptManager";
	public static final String WORKFLOW = "workflow";
	public static final String ADSOURCE = "AdSourceManager";
	public static final String ADPROVIDER = "AdSourceProvider";
	public static final String FACEBOOK = "Facebook";
	public static final String TRACKER = "Tracker";
	public static final String API = "PelmeVexAPI";

	public static void init() {
	}

	public static void show(String className) {
	}

	public static void hide(String className) {
	}

	public static void hideAll() {
	}

	public static void showAll() {
	}

	/**
	 * Info level; the className argument is used directly as the log tag.
	 */
	public static void log (String className, String text) {
		if (Enabled) Log.i(className, text);
	}

	/**
	 * Debug level, with the throwable's stack trace appended by Log.
	 */
	public static void log (String className, String text, Throwable e) {
		if (Enabled) Log.d(className, text, e);
	}

	public static void service(String text) {
		log(SERVICE, text);
	}

	public static void proxy(String text) {
		log(PROXY, text);
	}

	public static void activity(String text) {
		log(ACTIVITY, text);
	}

	public static void adViewGroup(String text) {
		log(ADVIEWGROUP, text);
	}

	public static void player(String text) {
		log(PLAYER, text);
	}

	public static void controller(String text) {
		log(CONTROLLER, text);
	}

	public static void delegate(String text) {
		log(DELEGATE, text);
	}

	public static void storage(String text) {
		log(STORAGE, text);
	}

	public static void manifest(String text) {
		log(MANIFEST, text);
	}

	public static void script(String text) {
		log(SCRIPT, text);
	}

	public static void service(String text, Throwable e) {
		log(SERVICE, text, e);
	}

	public static void proxy(String text, Throwable e) {
		log(PROXY, text, e);
	}

	public static void activity(String text, Throwable e) {
		log(ACTIVITY, text, e);
	}

	public static void player(String text, Throwable e) {
		log(PLAYER, text, e);
	}

	public static void controller(String text, Throwable e) {
		log(CONTROLLER, text, e);
	}

	public static void delegate(String text, Throwable e) {
		log(DELEGATE, text, e);
	}

	public static void storage(String text, Throwable e) {
		log(STORAGE, text, e);
	}

	public static void manifest(String text, Throwable e) {
		log(MANIFEST, text, e);
	}

	public static void workflow(String text) {
		log(WORKFLOW, text);
	}

	public static void adsource(String text) {
		log(ADSOURCE, text);
	}

	public static void adsource(String text, Throwable e) {
		log(ADSOURCE, text, e);
	}

	public static void adprovider(String text) {
		log(ADPROVIDER, text);
	}

	public static void adprovider(String text, Throwable e) {
		log(ADPROVIDER, text, e);
	}

	public static void facebook(String text, Throwable e) {
		log(FACEBOOK, text, e);
	}

	public static void tracker(String text) {
		log(TRACKER, text);
	}

	public static void tracker(String text, Throwable e) {
		log(TRACKER, text, e);
	}

	public static void API(String text) {
		log(API, text);
	}

	public static void API(String text, Throwable e) {
		log(API, text, e);
	}

	/**
	 * Always logs at debug level. For a 2500-character message, chunkCount is 2 and remainder is
	 * 452, so it logs [0,1024), [1024,2048) and then [2048,2500). A message of exactly 1024
	 * characters takes the else branch and produces one piece with no remainder. A null message
	 * throws NullPointerException on length().
	 */
	public static void logAll(String tag, String msg) {
		if (Enabled) {
			int maxLogSize = 1024;
			int length = msg.length();

			if(length < maxLogSize) {
				Log.d(tag, msg);
			}
			else {
				int chunkCount = length / maxLogSize;
				int remainder = length % maxLogSize;

				for(int i = 0; i < chunkCount; i++) {
					Log.d(tag, msg.substring(i * maxLogSize, (i * maxLogSize) + maxLogSize));
				}
				if(remainder != 0) {
					// length - remainder is the start of the unsplit tail, so this substring is
					// the last remainder characters.
					Log.d(tag, msg.substring(length - remainder, (length - remainder) + remainder));
				}
			}
		}
	}
}
