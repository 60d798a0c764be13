/*
 * Wraps one LevelPlay interstitial ad unit in a small state machine: load sets Loading, and the
 * SDK listener callbacks move it to Ready, OnScreen, Idle or Failed while passing each event, with
 * this object, to the owning IronSourceManager. A 40-second Timer started by load marks a load
 * still pending at that point as Failed, without telling the manager. isReady asks the SDK rather
 * than the tracked state.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

import java.util.Timer;
import java.util.TimerTask;

public class IronSourceInterstitialObject implements LevelPlayInterstitialAdListener {

    public enum AdControllerState {
        kState_Idle,
        kState_Loading,
        kState_Failed,
        kState_Ready,
        kState_OnScreen
    }

    private Activity activity;
    private IronSourceManager adsManager = null;
    private AdControllerState controllerState = AdControllerState.kState_Idle;
    private static final String TAG = "DoodleJump";
    private Timer loadingTimer = null;
    private LevelPlayInterstitialAd mInterstitialAd = null;

    public IronSourceInterstitialObject(Activity activity, IronSourceManager adsManager, String interstitialId) {

        this.activity = activity;
        this.adsManager = adsManager;

        mInterstitialAd = new LevelPlayInterstitialAd(interstitialId);
        mInterstitialAd.setListener(this);

    }

    /**
     * With the listener detached, later SDK events neither change the state nor reach the manager.
     */
    public void destroy() {
        mInterstitialAd.setListener(null);
    }

    public AdControllerState getState() {
        return controllerState;
    }

    public boolean isReady() {
        if (mInterstitialAd != null) {
            return mInterstitialAd.isAdReady();
        } else
            return false;
    }

    public boolean isShowing() {
        return controllerState == AdControllerState.kState_OnScreen;
    }

    /**
     * Cancelling the earlier timer first keeps a single timeout, measured from the latest call.
     * Setting Loading before loadAd means a callback that arrives during loadAd is not
     * overwritten.
     */
    public void load() {
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }

        TimerTask loadingTask = new LoadingTimerTask();
        loadingTimer = new Timer();
        loadingTimer.schedule(loadingTask, 40000, Long.MAX_VALUE); // wait 40 seconds and repeat "never"

        controllerState = AdControllerState.kState_Loading;

        if(mInterstitialAd!=null)
            mInterstitialAd.loadAd();
    }

    /**
     * Returns true once showAd is requested; the state becomes OnScreen only when onAdDisplayed
     * arrives, or Failed through onAdDisplayFailed.
     */
    public boolean show() {

        if (isReady()) {
            mInterstitialAd.showAd(activity);
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onAdClicked(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
        LevelPlayInterstitialAdListener.super.onAdClicked(levelPlayAdInfo);
        if (adsManager != null)
            adsManager.onInterstitialClicked(this);
    }

    /**
     * Closing returns the object to Idle, so it needs another load before the next ad.
     */
    @Override
    public void onAdClosed(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
        LevelPlayInterstitialAdListener.super.onAdClosed(levelPlayAdInfo);
        controllerState = AdControllerState.kState_Idle;
        if (adsManager != null)
            adsManager.onInterstitialDismissed(this);
    }

    @Override
    public void onAdDisplayFailed(@NonNull LevelPlayAdError levelPlayAdError, @NonNull LevelPlayAdInfo levelPlayAdInfo) {
        LevelPlayInterstitialAdListener.super.onAdDisplayFailed(levelPlayAdError, levelPlayAdInfo);
        controllerState = AdControllerState.kState_Failed;
        if (adsManager != null)
            adsManager.onInterstitialFailed(this, "failed to show ad");
    }

    @Override
    public void onAdDisplayed(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
        controllerState = AdControllerState.kState_OnScreen;
        if (adsManager != null)
            adsManager.onInterstitialShown(this);
    }

    @Override
    public void onAdInfoChanged(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
        LevelPlayInterstitialAdListener.super.onAdInfoChanged(levelPlayAdInfo);
    }

    /**
     * Reported to the manager as "no ads", apart from the display failure's "failed to show ad".
     */
    @Override
    public void onAdLoadFailed(@NonNull LevelPlayAdError levelPlayAdError) {
        controllerState = AdControllerState.kState_Failed;
        if (adsManager != null)
            adsManager.onInterstitialFailed(this, "no ads");
    }

    @Override
    public void onAdLoaded(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
        controllerState = AdControllerState.kState_Ready;
        if (adsManager != null)
            adsManager.onInterstitialLoaded(this);
    }

    /**
     * Runs once on the Timer's own thread after 40 seconds. It cancels the timer so the
     * Long.MAX_VALUE period never elapses, and changes only a load still pending, so an ad already
     * Ready, shown or Failed keeps its state.
     */
    public class LoadingTimerTask extends TimerTask {
        private LoadingTimerTask() {}

        public void run() {
            if (loadingTimer != null) {
                loadingTimer.cancel();
                loadingTimer = null;
            }
            if (controllerState == AdControllerState.kState_Loading) {
                controllerState = AdControllerState.kState_Failed;
            }
        }
    }
}
