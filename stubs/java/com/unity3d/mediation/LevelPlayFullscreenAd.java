/*
 * Part of the LevelPlay stand-in (not a class of the SDK): what LevelPlayInterstitialAd and
 * LevelPlayRewardedAd share. A load is filled only while the test-set count of fills lasts, else
 * it fails; showing a ready ad calls displayed, (rewarded,) closed. Callbacks come later on the
 * main looper.
 */
package com.unity3d.mediation;

import android.os.Handler;
import android.os.Looper;

public abstract class LevelPlayFullscreenAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    /** Takes one fill of the test-set count; false when none is left. */
    protected abstract boolean takeFill();

    protected abstract void loaded(LevelPlayAdInfo info);

    protected abstract void loadFailed(LevelPlayAdError error);

    protected abstract void displayed(LevelPlayAdInfo info);

    protected abstract void displayFailed(LevelPlayAdError error, LevelPlayAdInfo info);

    /** Rewards the user (rewarded kinds only), then closes. */
    protected abstract void closed(LevelPlayAdInfo info);

    public boolean isAdReady() {
        return ready;
    }

    public void loadAd() {
        final boolean filled = takeFill();
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = filled;
                if (filled) {
                    loaded(new LevelPlayAdInfo());
                } else {
                    loadFailed(new LevelPlayAdError());
                }
            }
        });
    }

    protected void show() {
        final LevelPlayAdInfo info = new LevelPlayAdInfo();
        final boolean wasReady = ready;
        ready = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!wasReady) {
                    displayFailed(new LevelPlayAdError(), info);
                    return;
                }
                // Displayed and closed follow in the same post with no click between. The SDK
                // calls closed only when the user dismisses the ad.
                displayed(info);
                closed(info);
            }
        });
    }
}
