/*
 * Part of the AppLovin MAX stand-in (not a class of the SDK): what MaxInterstitialAd and
 * MaxRewardedAd share. A load is filled only while the test-set count of fills lasts, else it
 * fails; showing a ready ad calls displayed, (rewarded,) hidden, unless a test-set count of
 * display failures lasts, which uses the ad up. Callbacks come later on the main looper.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

abstract class MaxFullscreenAd {
    private static final MaxError NO_FILL = new MaxError() {
        @Override
        public String getMessage() {
            return "No fill";
        }
    };
    /** How many more shows fail to display (set by a test). */
    public static int displayFailures = 0;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Takes one fill of the test-set count; false when none is left. */
    abstract boolean takeFill();

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        final boolean filled = takeFill();
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = filled;
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onAdLoaded(new MaxAd() {});
                } else {
                    listener.onAdLoadFailed(adUnitId, NO_FILL);
                }
            }
        });
    }

    void show() {
        final MaxAd ad = new MaxAd() {};
        if (!ready || displayFailures > 0 && displayFailures-- > 0) {
            ready = false;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onAdDisplayFailed(ad, NO_FILL);
                }
            });
            return;
        }
        ready = false;
        // Displayed, rewarded and hidden all come in one posted task with no ad screen shown,
        // while the real SDK calls onAdHidden only when the user closes the ad.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onAdDisplayed(ad);
                if (listener instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {});
                }
                listener.onAdHidden(ad);
            }
        });
    }
}
