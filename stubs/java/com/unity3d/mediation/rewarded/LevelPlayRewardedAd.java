/*
 * Stand-in for LevelPlay's LevelPlayRewardedAd: loads fill only while LevelPlayRewardedAd.fills
 * (set by a test) lasts, else they fail; showing rewards the user (amount 1) before closing; see
 * LevelPlayFullscreenAd.
 */
package com.unity3d.mediation.rewarded;

import android.app.Activity;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFullscreenAd;

public class LevelPlayRewardedAd extends LevelPlayFullscreenAd {
    /** How many more loads the network fills (set by a test). */
    public static int fills = 0;

    private LevelPlayRewardedAdListener listener;

    /**
     * Ignores the ad unit id, and all instances share one fills count. The SDK loads the named
     * unit.
     */
    public LevelPlayRewardedAd(String adUnitId) {
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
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
        synchronized (LevelPlayRewardedAd.class) {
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
        if (listener != null) {
            listener.onAdRewarded(new LevelPlayReward(1), info);
            listener.onAdClosed(info);
        }
    }
}
