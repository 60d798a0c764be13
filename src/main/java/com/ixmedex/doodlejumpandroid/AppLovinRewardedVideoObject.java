/*
 * Wraps one MaxRewardedAd for the rewarded unit id, tracks a simple state, and passes SDK listener
 * events on to AppLovinManager. Loads are started by the manager or by this object itself after a
 * load failure, a display failure or a dismissal. Readiness is taken from the SDK ad, while
 * showing is judged from the tracked state.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

public class AppLovinRewardedVideoObject implements MaxRewardedAdListener
{
	private static final String TAG = "DoodleJump";
	
	/**
	 * Counts load failures since the last successful load and sets the backoff delay.
	 */
	private int retryAttempt;
	
	public enum AdControllerState
	{
		kState_Idle,
		kState_Loading,
		kState_Failed,
		kState_Ready,
		kState_OnScreen
	}
	
	private MaxRewardedAd rewardedAd;
	
	private AdControllerState controllerState;
	
	private AppLovinManager adsManager = null;
	
	private String adUnit = "";
	
	private Activity activity;
	
	public AppLovinRewardedVideoObject(Activity main, AppLovinManager manager)
	{
		controllerState = AdControllerState.kState_Idle;
		
		activity = main;
		adsManager = manager;
		// The listener is set once here, so every SDK event for this unit comes back to this
		// object.
		rewardedAd = MaxRewardedAd.getInstance( AppLovinSdkShared.getInstance().getRewardedUnitId( activity ) );
		rewardedAd.setListener( this );
	}
	
	public void destroy()
	{
	}
	
	public boolean isShowing()
	{
		return (controllerState == AdControllerState.kState_OnScreen);
	}
	
	public AdControllerState getState()
	{
		return controllerState;
	}
	
	public boolean isReady()
	{
		// Readiness comes from the SDK ad, not from controllerState, so the two can disagree.
		if ( rewardedAd.isReady() ) {
			return true;
		} else {
			return false;
		}
	}
	
	public void onRewardedVideoStarted(MaxAd maxAd)
	{
	
	}
	
	public void onRewardedVideoCompleted(MaxAd maxAd)
	{
	
	}
	
	
	public void load()
	{
		controllerState = AdControllerState.kState_Loading;
		rewardedAd.loadAd();
	}
	
	public boolean show()
	{
		// Returns false and shows nothing when no ad is loaded.
		if(isReady())
		{
			rewardedAd.showAd( activity );
			return true;
		}
		return false;
	}
	
	
	/**
	 * {@link MaxAdListener} methods
	 */
	@Override
	public void onAdLoaded(final MaxAd ad)
	{
		// Reset retry attempt
		controllerState = AdControllerState.kState_Ready;
		retryAttempt = 0;
	}
	
	@Override
	public void onAdLoadFailed(final String adUnitId, final MaxError error)
	{
		// Rewarded ad failed to load
		// Retry with exponentially higher delays, up to a maximum delay of 64 seconds
		
		controllerState = AdControllerState.kState_Failed;
		if ( adsManager != null ) {
			adsManager.onRewardedVideoFailed(this, error.getMessage());
		}
		
		retryAttempt++;
		// Example: the first failure waits 2 s, the third 8 s, and the seventh and later 64 s,
		// because the exponent is capped at 6.
		long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );
		
		// The no-argument Handler posts to the Looper of the thread running this callback.
		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {
				load();
			}
		}, delayMillis );
	}
	
	@Override
	public void onAdDisplayed(final MaxAd ad)
	{
		controllerState = AdControllerState.kState_OnScreen;
		if ( adsManager != null ) {
			adsManager.onRewardedVideoShown(this);
		}
		// The state stays OnScreen while the ad plays; onAdHidden loads the next ad.
	}
	
	@Override
	public void onAdHidden(final MaxAd ad)
	{
		// Stays Idle until the delayed load 5000 ms later sets it to Loading.
		controllerState = AdControllerState.kState_Idle;
		if ( adsManager != null ) {
			adsManager.onRewardedVideoDismissed(this);
		}
		
		// Rewarded ad closed; load the next ad after a delay.
		
		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {
				load();
			}
		}, 5000 );
	}
	
	@Override
	public void onUserRewarded(final MaxAd ad, final MaxReward reward)
	{
		if(adsManager != null)
		{
			adsManager.onVideoRewarded(this);
		}
		// Rewarded ad was displayed and user should receive the reward
	}
	
	@Override
	public void onAdClicked(final MaxAd ad)
	{
		// Ad click occurred
		if ( adsManager != null ) {
			adsManager.onRewardedVideoClicked(this);
		}
	}
	
	@Override
	public void onAdDisplayFailed(final MaxAd ad, final MaxError error)
	{
		// Rewarded ad failed to display
		controllerState = AdControllerState.kState_Failed;
		// Unlike after a dismissal, the next load starts immediately.
		if ( adsManager != null ) {
			adsManager.onRewardedVideoFailed(this, "failed to show video ad");
		}
		// Load the next ad.
		load();
	}
}
