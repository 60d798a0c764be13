/*
 * Connects the game's ad requests to AppLovin MAX interstitial and rewarded ad objects, reports
 * readiness as AdType bit flags, and sends ad events to the game as NotificationCenter messages.
 * initAdUnits or startVideoInterstitials create the ad objects and start their loads.
 * GetAdsTypesAvailable polls readiness and also runs the interstitial timeout check. loadAd shows
 * the first ready ad in a fixed order, and the ad objects call back into the on... methods, which
 * update the inherited shown flags and schedule reloads. The static initAdvertisementSDK applies
 * the stored consent answer, starts the SDK only for adult users, and may open a consent dialog
 * that OnResume keeps above the content view.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.mopub.common.privacy.ConsentStatus;

import java.util.HashMap;

import unnamed.PrivacyPreferences;

/**
 * The constructor stores itself in the static instance, so the most recently built manager is the
 * one showConsentFormDialog attaches the dialog to.
 */
public final class AppLovinManager extends AdsMediationManager implements MessageHandler
{
	private AppLovinInterstitialObject ALInterstitial = null;
	
	private AppLovinRewardedVideoObject ALVideoInterstitial = null;
	
	private AppLovinRewardedVideoObject ALVideoGiftInterstitial = null;
	
	private AppLovinConsentDialog ALGDPRConsentPopup = null;
	
	public static AppLovinManager instance;
	
	/**
	 * Time in milliseconds when each interstitial last started loading; it is set on every load
	 * and removed only when checkForBrokenInterstitial reports a failure.
	 */
	HashMap<AppLovinInterstitialObject, Long> interstitialTimingsMap = new HashMap<AppLovinInterstitialObject, Long>();
	
	public AppLovinManager(Activity main, int initialAds)
	{
		super(main, initialAds);
		instance = this;
	}
	
	@Override
	public void OnStart()
	{
	}
	
	@Override
	public void OnStop()
	{
	}
	
	@Override
	public void OnResume()
	{
		if(ALGDPRConsentPopup != null)
		{
			FrameLayout content = activity.findViewById(android.R.id.content);
			// Removing and re-adding the visible dialog makes it the last child of the content
			// FrameLayout, so it is drawn above the other children.
			if(ALGDPRConsentPopup.getVisibility() != View.GONE)
			{
				content.removeView(ALGDPRConsentPopup);
				content.addView(ALGDPRConsentPopup);
			}
		}
	}
	
	@Override
	public void OnPause()
	{
	}
	
	@Override
	public void OnBackPressed()
	{
	}
	
	@Override
	public void OnDestroy()
	{
	}
	
	private void loadRewardedVideo(AppLovinRewardedVideoObject video)
	{
		// Skips the load while an ad is ready or playing, so a refresh call does not start a new
		// load over one that is in use.
		if(!video.isReady() && !video.isShowing())
		{
			video.load();
		}
	}
	
	private void loadInterstitial(AppLovinInterstitialObject interstitial)
	{
		// The load is started first and the time recorded after it; a fallback time of 0 makes any
		// later poll see more than 30 seconds elapsed.
		interstitial.load();
		
		Long lastLoad;
		try
		{
			lastLoad = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			lastLoad = (long) 0;
		}
		
		interstitialTimingsMap.put(interstitial, lastLoad);
	}
	
	private void checkForBrokenInterstitial(AppLovinInterstitialObject interstitial)
	{
		// A failed interstitial's load time is dropped, so later polls do not fail it again before
		// its reload records a new one.
		if(interstitial.isShowing())
		{
			// remove returns non-null only once per recorded load, so a showing interstitial is
			// reported failed at most once until it is loaded again.
			if(interstitialTimingsMap.remove(interstitial) != null)
				onInterstitialFailed(interstitial, "error in interstitial");
		}
		else if(!interstitial.isReady())
		{
			if(interstitialTimingsMap.containsKey(interstitial))
			{
				Long currentCheck;
				try
				{
					currentCheck = System.currentTimeMillis();
				}
				catch(Exception e)
				{
					currentCheck = (long) 0;
				}
				
				Long lastLoad = interstitialTimingsMap.get(interstitial);
				
				// Example: a load recorded at 10000 ms and a poll at 40500 ms gives 30500, which
				// is over 30000, so the entry is dropped and onInterstitialFailed schedules a
				// reload 5 seconds later.
				if(currentCheck - interstitialTimingsMap.get(interstitial) > 30000)
				{
					interstitialTimingsMap.remove(interstitial);
					onInterstitialFailed(interstitial, "error in interstitial");
					Log.i("DoodleJump", "AerServ interstitial failed to load in 30 seconds, invalidating!");
				}
			}
		}
	}
	
	private void checkForBrokenRewardedVideo(AppLovinRewardedVideoObject rewardedVideo)
	{
	}
	
	@Override
	public int GetAdStatus(int adTypeToCheck)
	{
		// 0 means none of the requested types is ready. Video beats interstitial in the if/else,
		// but the gift check runs afterwards and overrides both; asking for VideoInterstitial plus
		// VideoGiftInterstitial with the shared rewarded object ready returns
		// VideoGiftInterstitial.
		int result = 0;
		if(AdType.HasVideoInterstitial(adTypeToCheck) && ALVideoInterstitial != null && ALVideoInterstitial.isReady())
		{
			result = AdType.VideoInterstitial;
		}
		else if(AdType.HasInterstitial(adTypeToCheck))
		{
			if(ALInterstitial != null && ALInterstitial.isReady())
			{
				result = AdType.Interstitial;
			}
		}
		if(AdType.HasVideoGiftInterstitial(adTypeToCheck))
		{
			if(ALVideoGiftInterstitial != null && ALVideoGiftInterstitial.isReady())
			{
				result = AdType.VideoGiftInterstitial;
			}
		}
		return result;
	}
	
	@Override
	public int GetAdsTypesAvailable()
	{
		// Builds a mask of every ready slot; each slot that is not ready goes to its broken-ad
		// check, so this poll is what drives the 30-second interstitial timeout.
		int result = 0;
		if(ALVideoGiftInterstitial != null)
		{
			if(ALVideoGiftInterstitial.isReady())
			{
				result |= AdType.VideoGiftInterstitial;
			}
			else
			{
				checkForBrokenRewardedVideo(ALVideoGiftInterstitial);
			}
		}
		if(ALVideoInterstitial != null)
		{
			if(ALVideoInterstitial.isReady())
			{
				result |= AdType.VideoInterstitial;
			}
			else
			{
				checkForBrokenRewardedVideo(ALVideoInterstitial);
			}
		}
		if(ALInterstitial != null)
		{
			if(ALInterstitial.isReady())
			{
				result |= AdType.Interstitial;
			}
			else
			{
				checkForBrokenInterstitial(ALInterstitial);
			}
		}
		return result;
	}
	
	/**
	 * Starts a load for each created slot that has no ad ready.
	 */
	public void refreshAdsIfNeeded()
	{
		if(ALVideoInterstitial != null && ALVideoInterstitial.isReady() == false)
		{
			loadRewardedVideo(ALVideoInterstitial);
		}
		if(ALVideoGiftInterstitial != null && ALVideoGiftInterstitial.isReady() == false)
		{
			loadRewardedVideo(ALVideoGiftInterstitial);
		}
		if(ALInterstitial != null && ALInterstitial.isReady() == false)
		{
			loadInterstitial(ALInterstitial);
		}
	}
	
	/**
	 * Posted by onInterstitialFailed. When it runs it removes itself from pendingRefreshTasks and
	 * reloads only if no ad became ready during the delay.
	 */
	public class RefreshInterstitialTask implements Runnable
	{
		AppLovinInterstitialObject interstitial;
		
		public RefreshInterstitialTask(AppLovinInterstitialObject interstitial)
		{
			this.interstitial = interstitial;
		}
		public void run()
		{
			pendingRefreshTasks.remove(this);
			if(!interstitial.isReady())
			{
				loadInterstitial(interstitial);
			}
		}
	}
	
	@Override
	public void initAdUnits(int initialAds)
	{
		ALGDPRConsentPopup = null;
		
		// Only an explicit yes or no changes the SDK consent flag; UNKNOWN or any other stored
		// value leaves it as it was.
		ConsentStatus MoPubConsentStatus = getStoredConsentStatus(activity);
		if(MoPubConsentStatus == ConsentStatus.EXPLICIT_YES)
		{
			AppLovinPrivacySettings.setHasUserConsent( true );
		}
		else if(MoPubConsentStatus == ConsentStatus.EXPLICIT_NO)
		{
			AppLovinPrivacySettings.setHasUserConsent( false );
		}
		
		
		if(AdType.HasInterstitial(initialAds))
		{
			ALInterstitial = new AppLovinInterstitialObject(activity, this);
			loadInterstitial(ALInterstitial);
		}
		
		if(AdType.HasVideoInterstitial(initialAds))
		{
			ALVideoInterstitial = new AppLovinRewardedVideoObject(activity, this);
			loadRewardedVideo(ALVideoInterstitial);
		}
		
		if(AdType.HasVideoGiftInterstitial(initialAds))
		{
			// The gift slot reuses the video object, so it stays null unless the video flag is
			// also set.
			ALVideoGiftInterstitial = ALVideoInterstitial;
		}
	}
	
	@Override
	public void startVideoInterstitials()
	{
		// Replaces any earlier rewarded object with a fresh one that is loaded at once and shared
		// by both rewarded slots.
		noPermissionsForVideoInterstitials = false;
		
		ALVideoInterstitial = new AppLovinRewardedVideoObject(activity, this);
		loadRewardedVideo(ALVideoInterstitial);
		
		ALVideoGiftInterstitial = ALVideoInterstitial;
	}
	
	@Override
	public void loadAd(int adType)
	{
		// Tried in order video, gift, interstitial. Msg_Ad_WillAppear with status 1 is sent before
		// show(). Because the gift slot holds the same object, a request with both rewarded flags
		// reports VideoInterstitial. Msg_Ad_Failed is sent when nothing requested is ready.
		if(AdType.HasVideoInterstitial(adType) && ALVideoInterstitial != null && ALVideoInterstitial.isReady())
		{
			Messages.MsgAdStatusData msgData = new Messages.MsgAdStatusData();
			msgData.adTypeSelected = AdType.VideoInterstitial;
			msgData.status = 1;
			NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgData, 0, 0);
			ALVideoInterstitial.show();
		}
		else if(AdType.HasVideoGiftInterstitial(adType) && ALVideoGiftInterstitial != null && ALVideoGiftInterstitial.isReady())
		{
			Messages.MsgAdStatusData msgData = new Messages.MsgAdStatusData();
			msgData.adTypeSelected = AdType.VideoGiftInterstitial;
			msgData.status = 1;
			NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgData, 0, 0);
			ALVideoGiftInterstitial.show();
		}
		else if(AdType.HasInterstitial(adType) && ALInterstitial != null && ALInterstitial.isReady())
		{
			Messages.MsgAdStatusData msgData = new Messages.MsgAdStatusData();
			msgData.adTypeSelected = AdType.Interstitial;
			msgData.status = 1;
			NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgData, 0, 0);
			ALInterstitial.show();
		}
		else
		{
			NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
		}
	}
	
	public static void showConsentFormDialog(@NonNull final Activity activity)
	{
		// Keeping the dialog on the live manager lets OnResume re-layer it; with no manager the
		// dialog is shown but not tracked.
		if ( instance != null ) {
		instance.ALGDPRConsentPopup = AppLovinConsentDialog.showDialog( activity );
		} else {
			AppLovinConsentDialog.showDialog( activity );
		}
	}
	
	public static void initAdvertisementSDK( @NonNull final Activity activity, @Nullable SdkInitializationCompletedListener sdkInitializationListener )
	{
		final boolean isUserAdult = AgeGateSettings.isAdultUser( activity );
		final ConsentStatus mConsentStatus = getStoredConsentStatus(activity);
		
		if(mConsentStatus == ConsentStatus.EXPLICIT_YES)
		{
			AppLovinPrivacySettings.setHasUserConsent( true );
		}
		else if(mConsentStatus == ConsentStatus.EXPLICIT_NO)
		{
			AppLovinPrivacySettings.setHasUserConsent( false );
		}
		
		// Only adult users get SDK initialisation; for others the listener is notified at once.
		if ( isUserAdult )
		{
			    AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder( AppLovinSdkShared.getInstance().getSdkKey( activity ) )
			        .setMediationProvider( "max" ).build();
			AppLovinSdk.getInstance( activity ).initialize(initConfig, new AppLovinSdk.SdkInitializationListener()
			{
			    @Override
			    public void onSdkInitialized(AppLovinSdkConfiguration sdkConfiguration)
			    {
			    	if ( sdkConfiguration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES )
					{
						// When the consent dialog applies and no answer is stored, the consent
						// form is shown and the listener is not notified on this path.
						if( mConsentStatus == ConsentStatus.UNKNOWN ) {
							showConsentFormDialog( activity );
							return;
						}
						else if( sdkInitializationListener != null )
						{
							sdkInitializationListener.onInitializationFinished();
						}
					}
					else
					{
						// DOES_NOT_APPLY and any other state both just notify the listener.
						if(sdkConfiguration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY)
						{
							if( sdkInitializationListener != null )
							{
								sdkInitializationListener.onInitializationFinished();
							}
						}
						else
						{
							if( sdkInitializationListener != null )
							{
								sdkInitializationListener.onInitializationFinished();
							}
						}
					}
			    }
			} );
		}
		else
		{
			if( sdkInitializationListener != null )
			{
				sdkInitializationListener.onInitializationFinished();
			}
		}
	}
	
	@Override
	public void destroy()
	{
		if(ALInterstitial != null)
		{
			ALInterstitial = null;
		}
		
		if(ALVideoInterstitial != null)
		{
			ALVideoInterstitial = null;
		}
		
		if(ALVideoGiftInterstitial != null)
		{
			ALVideoGiftInterstitial = null;
		}
		
		// The queued refresh tasks are cleared from the list before the list reference is dropped,
		// and super.destroy runs last.
		pendingRefreshTasks.clear();
		pendingRefreshTasks = null;
		ALGDPRConsentPopup = null;
		
		super.destroy();
	}
	
	private static ConsentStatus getStoredConsentStatus(Activity activity)
	{
		// Reads the consent status string from the "com.mopub.privacy" preferences; a missing
		// value becomes UNKNOWN.
		SharedPreferences sharedPreferences = PrivacyPreferences.getSharedPreferences(activity, "com.mopub.privacy");
		String consentValue = sharedPreferences.getString("info/consent_status", ConsentStatus.UNKNOWN.name());
		return ConsentStatus.fromString(consentValue);
	}
	
	public void onInterstitialLoaded(AppLovinInterstitialObject interstitial)
	{
		Log.i("DoodleJump", "onInterstitialLoaded");
	}

	public void onInterstitialShown(AppLovinInterstitialObject interstitial)
	{
		Log.i("DoodleJump", "onInterstitialShown");
		// True only when the shown object is this manager's current interstitial.
		isInterstitialShown = (interstitial == ALInterstitial);
	}

	public void onInterstitialFailed(AppLovinInterstitialObject interstitial, String reason)
	{
		Log.i("DoodleJump", "onInterstitialFailed");
		// The game is told of the failure at once; the reload is retried 5000 ms later through
		// taskDispatcher and tracked in pendingRefreshTasks.
		NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);

		RefreshInterstitialTask refreshTask = new RefreshInterstitialTask(interstitial);
		pendingRefreshTasks.add(refreshTask);
		taskDispatcher.postDelayed(refreshTask, 5000);
	}

	public void onInterstitialClicked(AppLovinInterstitialObject interstitial)
	{
		Log.i("DoodleJump", "onInterstitialClicked");
	}

	public void onInterstitialDismissed(AppLovinInterstitialObject interstitial)
	{
		Log.i("DoodleJump", "onInterstitialDismissed");
		NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
		isInterstitialShown = false;

		// Reloads right after dismissal, which also records a new load time for the timeout check.
		loadInterstitial(interstitial);
	}

	public void onRewardedVideoShown(AppLovinRewardedVideoObject rewardedVideo)
	{
		Log.i("DoodleJump", "onRewardedVideoShown");
		isVideoInterstitialShown = (rewardedVideo == ALVideoInterstitial || rewardedVideo == ALVideoGiftInterstitial);
	}

	public void onRewardedVideoDismissed(AppLovinRewardedVideoObject rewardedVideo)
	{
		Log.i("DoodleJump", "onRewardedVideoDismissed");
		NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
		isVideoInterstitialShown = false;
	}

	public void onRewardedVideoFailed(AppLovinRewardedVideoObject rewardedVideo, String reason)
	{
		Log.i("DoodleJump", "onRewardedVideoFailed");
		// Rewarded failures only notify the game; the rewarded object schedules its own retries.
		NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
	}

	public void onRewardedVideoClicked(AppLovinRewardedVideoObject rewardedVideo)
	{
		Log.i("DoodleJump", "onRewardedVideoClicked");
	}
	
	public void onVideoRewarded(AppLovinRewardedVideoObject rewardedVideo)
	{
		Log.i("DoodleJump", "onVideoRewarded");
		// Sends the reward message only for this manager's current rewarded slots.
		if(rewardedVideo == ALVideoInterstitial || rewardedVideo == ALVideoGiftInterstitial)
		{
			NotificationCenter.sendMessage(Messages.Msg_Ad_Rewarded, null, 0, 0);
		}
	}
	
}
