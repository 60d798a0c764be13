/*
 * Stand-in for LevelPlay's (IronSource) LevelPlay entry point (an ad SDK, not rebuilt
 * here): consent, meta data and init are written to the log, tag "LevelPlay"; init succeeds
 * later on the main looper.
 */
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LevelPlay {
    public static void setConsent(boolean consent) {
        Log.i("LevelPlay", "consent " + consent);
    }

    public static void setMetaData(String key, String value) {
        Log.i("LevelPlay", "metadata " + key + "=" + value);
    }

    public static void init(Context context, LevelPlayInitRequest request, final LevelPlayInitListener listener) {
        Log.i("LevelPlay", "init " + request.appKey + " " + request.userId);
        // Never calls onInitFailed, whereas the SDK's init can report a failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitSuccess(new LevelPlayConfiguration());
            }
        });
    }
}
