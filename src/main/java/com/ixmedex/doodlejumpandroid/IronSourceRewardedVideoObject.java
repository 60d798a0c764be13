/*
 * Wraps one LevelPlay rewarded ad unit and forwards the SDK's listener callbacks to the owning
 * IronSourceManager. isReady() asks the SDK directly, while isShowing() reads local state set in
 * onAdDisplayed and reset on close or display failure. After a close or a display failure the
 * object calls load() itself, and a failed load is retried after 5000 ms.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

public class IronSourceRewardedVideoObject implements LevelPlayRewardedAdListener {
    private static final String TAG = "DoodleJump";
    private Activity activity;
    private IronSourceManager adsManager = null;
    /**
     * Changes only in load and the listener callbacks. Only kState_OnScreen is ever read, through
     * isShowing.
     */
    private AdControllerState controllerState = AdControllerState.kState_Idle;
    private LevelPlayRewardedAd mRewardedAd = null;

    public enum AdControllerState {
        kState_Idle,
        kState_Loading,
        kState_Failed,
        kState_Ready,
        kState_OnScreen
    }

    public IronSourceRewardedVideoObject(Activity context, IronSourceManager adsManager, String adInfo) {
        this.activity = context;
        this.adsManager = adsManager;
        // The object registers itself as listener at construction, so callbacks from any later
        // loadAd reach it.
        this.mRewardedAd = new LevelPlayRewardedAd(adInfo); // Create a new instance of the Rewarded ad
        this.mRewardedAd.setListener(this); // Set rewarded ad listener
    }

    public void destroy() {
        this.mRewardedAd.setListener(null);
    }

    public void load() {
        this.controllerState = AdControllerState.kState_Loading;
        LevelPlayRewardedAd levelPlayRewardedAd = mRewardedAd;
        if (levelPlayRewardedAd != null) {
            levelPlayRewardedAd.loadAd();
        }
    }

    public boolean show() {
        if (isReady()) {
            // Shows on the held activity only after the SDK reports ready. A false return means
            // nothing was shown.
            mRewardedAd.showAd(activity);
            return true;
        }
        return false;
    }

    public boolean isReady() {
        if (mRewardedAd != null) {
            return mRewardedAd.isAdReady();
        }

        return false;
    }

    public boolean isShowing() {
        return this.controllerState == AdControllerState.kState_OnScreen;
    }

    public AdControllerState getState() {
        return this.controllerState;
    }

    // LevelPlay Rewarded Ad listener methods
    @Override
    public void onAdRewarded(@NonNull LevelPlayReward reward, @NonNull LevelPlayAdInfo adInfo) {
        int rewardAmount = reward.getAmount();

        // A reward amount of 0 or less is not passed to the manager.
        if (this.adsManager != null && rewardAmount > 0) {
            this.adsManager.onVideoRewarded(this);
        }
    }

    @Override
    public void onAdClosed(LevelPlayAdInfo levelPlayAdInfo) {
        // Returning to Idle, then loading the next ad.
        this.controllerState = AdControllerState.kState_Idle;
        if (this.adsManager != null) {
            this.adsManager.onRewardedVideoDismissed(this);
        }
        load();
    }

    @Override
    public void onAdDisplayFailed(LevelPlayAdError levelPlayAdError, LevelPlayAdInfo levelPlayAdInfo) {
        // Failed lasts only briefly: the load() call below switches the state to Loading.
        this.controllerState = AdControllerState.kState_Failed;
        if (this.adsManager != null) {
            this.adsManager.onRewardedVideoFailed(this, "failed to show video ad");
        }
        load();
    }

    @Override
    public void onAdClicked(LevelPlayAdInfo levelPlayAdInfo) {
        if (this.adsManager != null) {
            this.adsManager.onRewardedVideoClicked(this);
        }
    }

    @Override
    public void onAdDisplayed(LevelPlayAdInfo levelPlayAdInfo) {
        this.controllerState = AdControllerState.kState_OnScreen;
        if (this.adsManager != null) {
            this.adsManager.onRewardedVideoShown(this);
        }
    }

    @Override
    public void onAdLoaded(LevelPlayAdInfo levelPlayAdInfo) {
        // The manager is not told about the load; it polls readiness through isReady.
        this.controllerState = AdControllerState.kState_Ready;
    }

    @Override
    public void onAdLoadFailed(LevelPlayAdError levelPlayAdError) {
        // Tries again after 5 seconds.
        new Handler().postDelayed(this::load, 5000);
    }

    @Override
    public void onAdInfoChanged(LevelPlayAdInfo levelPlayAdInfo) {
        // Not used
    }
}
