/*
 * Stand-in for AppLovin MAX's AppLovinSdk: one instance per application; initialize() logs the
 * SDK key (tag "AppLovin") and completes later on the main looper, answering the listener with
 * the configuration's consent state.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private final Context application;

    private AppLovinSdk(Context application) {
        this.application = application;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new AppLovinSdk(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only logs and reports the static consent value; the real SDK fetches its configuration from
     * AppLovin's servers and starts mediation.
     */
    public void initialize(AppLovinSdkInitializationConfiguration config, final SdkInitializationListener listener) {
        Log.i("AppLovin", "initialize " + config.sdkKey + " " + config.mediationProvider);
        final AppLovinSdkConfiguration result = new AppLovinSdkConfiguration(AppLovinSdkConfiguration.consentDialogState);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkInitialized(result);
            }
        });
    }
}
