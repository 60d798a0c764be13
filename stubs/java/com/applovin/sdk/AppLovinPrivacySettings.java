/*
 * Stand-in for AppLovin MAX's AppLovinPrivacySettings (an ad SDK, not rebuilt here):
 * the consent flag handed to the SDK is written to the log, tag "AppLovin".
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent) {
        Log.i("AppLovin", "consent " + consent);
    }

    /**
     * The context is ignored here.
     */
    public static void setHasUserConsent(boolean consent, Context context) {
        setHasUserConsent(consent);
    }
}
