/*
 * Stand-in for SafeDK's DexBridge (not served): logs that the application is being created.
 */
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
        Log.d("SafeDK", "onCreate " + application.getClass().getName());
    }
}
