/*
 * Stand-in for LevelPlay's LevelPlayInterstitialAd: loads fill only while
 * LevelPlayInterstitialAd.fills (set by a test) lasts, else they fail; see LevelPlayFullscreenAd.
 */
package com.unity3d.mediation.interstitial;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFullscreenAd;

public class LevelPlayInterstitialAd extends LevelPlayFullscreenAd {
    /** How many more loads the network fills (set by a test). */
    public static int fills = 0;

    private LevelPlayInterstitialAdListener listener;

    /**
     * Ignores the ad unit id, and all instances share one fills count. The SDK loads the named
     * unit.
     */
    public LevelPlayInterstitialAd(String adUnitId) {
    }

    public void setListener(LevelPlayInterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the activity and draws nothing, whereas the SDK shows the ad in it.
     */
    public void showAd(Activity activity) {
        show();
    }

    @Override
    protected boolean takeFill() {
        synchronized (LevelPlayInterstitialAd.class) {
            return fills > 0 && fills-- > 0;
        }
    }

    @Override
    protected void loaded(LevelPlayAdInfo info) {
        if (listener != null) listener.onAdLoaded(info);
    }

    @Override
    protected void loadFailed(LevelPlayAdError error) {
        if (listener != null) listener.onAdLoadFailed(error);
    }

    @Override
    protected void displayed(LevelPlayAdInfo info) {
        if (listener != null) listener.onAdDisplayed(info);
    }

    @Override
    protected void displayFailed(LevelPlayAdError error, LevelPlayAdInfo info) {
        if (listener != null) listener.onAdDisplayFailed(error, info);
    }

    @Override
    protected void closed(LevelPlayAdInfo info) {
        if (listener != null) listener.onAdClosed(info);
    }
}
