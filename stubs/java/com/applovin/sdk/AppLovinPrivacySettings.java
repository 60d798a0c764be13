/*
 * Stand-in for AppLovin MAX's AppLovinPrivacySettings (the SDK is not served on Maven Central):
 * the consent flag handed to the SDK is written to the log, tag "AppLovin".
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent) {
        Log.i("AppLovin", "consent " + consent);
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        setHasUserConsent(consent);
    }
}
