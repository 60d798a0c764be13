package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Ad Object
 */
public class AppLovinInterstitialObject implements MaxAdListener
{
    private static final String TAG = "DoodleJump";

    /**
     * Marks a load that has not finished in time as failed.
     */
    public class LoadingTimerTask extends TimerTask
    {
        private LoadingTimerTask() {}

        @Override
        public void run() {
            // Cancelling its own timer lets the timer thread end after this single run.
            if(loadingTimer != null) {
                loadingTimer.cancel();
                loadingTimer = null;
            }
            if(controllerState == AdControllerState.kState_Loading) {
                controllerState = AdControllerState.kState_Failed;
            }
        }
    }

    private Activity activity = null;
    private AppLovinManager adsManager = null;
    private String adUnit = "";
    private MaxInterstitialAd interstitialAd;
    private AdControllerState controllerState = AdControllerState.kState_Idle;
    private Timer loadingTimer = null;

    /**
     * @param activity      Activity.
     * @param adsManager    Manager notified about ad events.
     */
    public AppLovinInterstitialObject(Activity activity, AppLovinManager adsManager) {
        this.activity = activity;
        this.adsManager = adsManager;
        // The listener makes this object receive every load and display callback from the SDK.
        this.interstitialAd = new MaxInterstitialAd(AppLovinSdkShared.getInstance().getInterstitialUnitId(this.activity), activity);
        this.interstitialAd.setListener(this);
    }

    /**
     * Enum to describe the state of how the ad is doing.
     */
    public enum AdControllerState {
        /**
         * Idlestate.
         */
        kState_Idle,

        /**
         * Loading state.
         */
        kState_Loading,

        /**
         * Failed state.
         */
        kState_Failed,

        /**
         * Loaded state.
         */
        kState_Ready,

        /**
         * Showing ad state.
         */
        kState_OnScreen
    }

    /**
     * Deinitialize.
     */
    public void destroy() {

    }

    /**
     * Return the controller state.
     *
     * @return Controller state.
     */
    public AdControllerState getState() {
        return controllerState;
    }

    /**
     * Return if an ad is ready or not.
     *
     * @return If there is a ready ad.
     */
    public boolean isReady() {
        // Asks the SDK directly, so the result can differ from controllerState.
        return interstitialAd.isReady();
    }

    /**
     * Check if ad is on the screen.
     *
     * @return Is showing an ad or not.
     */
    public boolean isShowing() {
        return controllerState == AdControllerState.kState_OnScreen;
    }

    /**
     * Loads an ad.
     */
    public void load() {

        // Cancelling any earlier timer keeps at most one timeout pending. The period of
        // Long.MAX_VALUE makes the task effectively one-shot.
        if(loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        // Time out the load after 40 seconds
        LoadingTimerTask timerTask = new LoadingTimerTask();
        loadingTimer = new Timer();
        loadingTimer.schedule(timerTask, 40000, Long.MAX_VALUE);
        controllerState = AdControllerState.kState_Loading;
        this.interstitialAd.loadAd();
    }

    /**
     * Shows an ad.
     *
     * @return If it was successful, this could be false if there is no ready
     * ad.
     */
    public boolean show() {
        // True only means showAd() was requested. onAdDisplayed or onAdDisplayFailed reports the
        // outcome.
        if(isReady()) {
            this.interstitialAd.showAd();
            return true;
        }
        return false;
    }


    @Override
    public void onAdLoaded(MaxAd ad) {
        // The load timer is not cancelled here; when it fires it finds the state is no longer
        // Loading and does nothing.
        controllerState = AdControllerState.kState_Ready;
        if(this.adsManager != null) {
            this.adsManager.onInterstitialLoaded(this);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        controllerState = AdControllerState.kState_Failed;
        if(this.adsManager != null) {
            // The manager gets the same reason string whatever the SDK error was.
            this.adsManager.onInterstitialFailed(this, "no ads");
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        controllerState = AdControllerState.kState_OnScreen;
        if(this.adsManager != null) {
            this.adsManager.onInterstitialShown(this);
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Returns to Idle so the next load() can start.
        controllerState = AdControllerState.kState_Idle;
        if(adsManager != null) {
            this.adsManager.onInterstitialDismissed(this);
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if(this.adsManager != null) {
            this.adsManager.onInterstitialClicked(this);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        controllerState = AdControllerState.kState_Failed;
        if(this.adsManager != null) {
            this.adsManager.onInterstitialFailed(this, "failed to show ad");
        }
    }
}
