/*
 * Stand-in for App Center's Analytics (not served on Maven Central): no network; each event is
 * written to the log under the tag "Analytics", as "event" or "event {params}".
 */
package com.microsoft.appcenter.analytics;

import android.util.Log;

import java.util.Map;

public class Analytics {

    public static void trackEvent(String name) {
        Log.i("Analytics", name);
    }

    public static void trackEvent(String name, Map<String, String> properties) {
        Log.i("Analytics", name + " " + properties);
    }

    /** The minified name of trackEvent(String, Map). */
    public static void K(String name, Map<String, String> properties) {
        trackEvent(name, properties);
    }

    /** The minified name of trackEvent(String). */
    public static void I(String name) {
        trackEvent(name);
    }
}
