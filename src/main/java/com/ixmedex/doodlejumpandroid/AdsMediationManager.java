/*
 * Base class for the ad mediation SDK managers; it turns notification messages into lifecycle
 * hooks and answers ad status and show requests. The hooks and ad queries do nothing here;
 * subclasses supply GetAdsTypesAvailable, GetAdStatus and loadAd, and this class decides which
 * kind to report, whether a request may show, and when to load. Interstitials are paced by a
 * countdown that is saved to shared preferences together with a timestamp, so it survives restarts
 * until a refresh interval passes. Refresh tasks are re-posted on resume and cancelled on pause,
 * and the video-permission prompt shows at most once per instance.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import unnamed.ReminderTextIds;

public class AdsMediationManager implements MessageHandler {
	
	protected Activity activity;
	protected static final String TAG = "DoodleJump";
	/**
	 * Delay applied to each pending refresh task when it is re-posted on resume.
	 */
	public static final int AD_REFRESH_DELAY = 5000; // milliseconds
	/**
	 * Created in the constructor, so it runs tasks on the constructing thread's Looper.
	 */
	public Handler taskDispatcher;
	protected boolean isInterstitialShown = false;
	protected boolean isVideoInterstitialShown = false;
	public boolean noPermissionsForVideoInterstitials = false;
	private boolean doNotSuggestPermission = false;
	
	/**
	 * Value the countdown reloads to after an interstitial is shown.
	 */
	public int numberGamesBetweenAds = 0;
	/**
	 * Number of interstitial requests still to be suppressed; each suppressed request decrements
	 * it and saves it.
	 */
	protected int numberAttemptsToShowNextAd = 0;
	
	// 'all', 'coppa' or 'none'
	protected String mediationBehaviour = "all";
	/**
	 * Static, so enabling A/B testing on one manager affects every instance in the process.
	 */
	protected static boolean abTestingEnabled = false;
	private boolean isCOPPAAdsEnabled = true;
	protected static String abTestingSubscription = null;
	
	/**
	 * Msg_Pause cancels the scheduled runs but keeps this list, and Msg_Resume posts every entry
	 * again after AD_REFRESH_DELAY.
	 */
	public ArrayList<Runnable> pendingRefreshTasks = new ArrayList<Runnable>();
	
	/**
	 * Seconds since the epoch; the saved timestamps and the refresh-hour comparison use this unit.
	 */
	private Long getCurrentTime() {
		return Calendar.getInstance().getTime().getTime() / 1000;
	}

	private static String selectABTestingSubscription(Context context) {
		// picks group A or B at random, once per process
		if (abTestingSubscription == null) {
			// Defaults to group A, so an exception below still leaves a group. Values 50..99 out
			// of 0..99 give B, which is close to an even split.
			abTestingSubscription = AdConstants.AdNetworkGroupA;
			try {
				int random = new Random(System.currentTimeMillis()).nextInt(100); 
				abTestingSubscription = (random >= 50 ? AdConstants.AdNetworkGroupB : AdConstants.AdNetworkGroupA);
			} catch (Exception e) {
			
			}
		}
		return abTestingSubscription;
	}

	public void enableABTesting() {
		abTestingEnabled = true;
	}
	
	public AdsMediationManager(Activity activity, int adTypesToLoad) {
		
		this.activity = activity;
		this.taskDispatcher = new Handler();
	}
	
	public void destroy() {
        // Cancels every queued runnable before the handler and activity are dropped, so none runs
        // afterwards.
        taskDispatcher.removeCallbacksAndMessages(null);
        this.taskDispatcher = null;
        this.activity = null;
	}

	public void setMediationBehaviour(String behaviour) {
		this.mediationBehaviour = behaviour;
	}
	
	/**
	 * Empty lifecycle hooks; handleMessage calls the matching one, and subclasses override the
	 * ones they need.
	 */
	public void OnBackPressed() {
	}
	
	public void OnDestroy() {
	}
	
	public void OnStart() {
	}
	
	public void OnResume() {
	}
	
	public void OnPause() {
	}
	
	public void OnStop() {
	}
	
	public void initAdUnits(int adTypesToLoad) {
	}

	/**
	 * Default reports no ad kinds, so Msg_Request_Ad_Status returns status 0.
	 */
	public int GetAdsTypesAvailable() {
		return 0;
	}
	/**
	 * Returns the ad kind that will actually be shown, or 0 when none is available; Msg_Show_Ad
	 * uses it to replace the requested type.
	 */
	public int GetAdStatus(int adType) {
		return 0;
	}
	
	public void loadAd(final int adType) {
	}
	
	@Override
	public int handleMessage(int messageNumber, Object messageData,
			int userData) {
		switch (messageNumber) {
		case Messages.Msg_On_Back_Pressed:
		{
			OnBackPressed();
			break;
		}
		case Messages.Msg_On_Destroy:
		{
			OnDestroy();
			if (this.isInterstitialShown || this.isVideoInterstitialShown) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Interstitial Type", (this.isVideoInterstitialShown ? "Video" : "Regular"));
				Analytics.trackEvent("Activity destroyed during interstitial shown", params);
			}
			else {
				Analytics.trackEvent("Activity destroyed");				
			}
			break;
		}
		case Messages.Msg_Resume:
		{
			OnResume();
			ArrayList<Runnable> tasks = this.pendingRefreshTasks;
			for (Runnable task : tasks) {
				// Every entry is posted again on each resume.
				this.taskDispatcher.postDelayed(task, AD_REFRESH_DELAY);
			}
			break;
		}
		case Messages.Msg_Pause:
		{
			OnPause();
			// Removes every callback on the handler, not only the refresh tasks.
			this.taskDispatcher.removeCallbacksAndMessages(null);
			break;
		}
		case Messages.Msg_On_Start:
		{
			OnStart();
			break;
		}
		case Messages.Msg_On_Stop:
		{
			OnStop();
			break;
		}
		case Messages.Msg_Request_Ad_Status:
		{
			Messages.MsgAdStatusData data = (Messages.MsgAdStatusData) messageData;
			
			// isCOPPAAdsEnabled starts true and nothing in this class changes it, so this branch
			// is taken for every user.
			if (this.isCOPPAAdsEnabled || AgeGateSettings.isAdultUser(this.activity)) {
				data.adTypesAvailable = GetAdsTypesAvailable();
				data.adTypeSelected = AdType.Unknown;
				// Priority is gift video, then video, then interstitial, then banner. For example,
				// an available mask of 5 (Interstitial and VideoInterstitial) selects
				// VideoInterstitial.
				if (AdType.HasVideoGiftInterstitial(data.adTypesAvailable)) {
					data.adTypeSelected = AdType.VideoGiftInterstitial;
				}
				else if (AdType.HasVideoInterstitial(data.adTypesAvailable)) {
					data.adTypeSelected = AdType.VideoInterstitial;
				}
				else if (AdType.HasInterstitial(data.adTypesAvailable)) {
					data.adTypeSelected = AdType.Interstitial;
				}
				else if (AdType.HasBannerInterstitial(data.adTypesAvailable)) {
					data.adTypeSelected = AdType.BannerInterstitial;
				}
				data.status = (data.adTypesAvailable > 0 ? 1 : 0);
				if (data.status == 1 && numberAttemptsToShowNextAd > 0) {
					// Status 10 marks that ads exist but the interstitial countdown is still
					// running.
					data.status = 10;
				}
			}
			else {
				data.status = 0;
			}
			break;
		}
		case Messages.Msg_Show_Ad:
		{
			Messages.MsgShowAdData data = (Messages.MsgShowAdData) messageData;
			if (!this.isCOPPAAdsEnabled && !AgeGateSettings.isAdultUser(this.activity)) {
				data.status = 0;
				break;
			}
			// Even when status is 0, the code below still runs with the requested type.
			int availableAdType = GetAdStatus(data.adType);
			if (availableAdType != 0) {
				data.adType = availableAdType;
				data.status = 1;
			}
			else {
				data.status = 0;
			}
			final int adType = data.adType;

			// Suppresses this interstitial request and saves the lowered count with the current
			// time, so setFreeSessionsBetweenInterstitialAds can resume it after a restart.
			if (adType == AdType.Interstitial && numberAttemptsToShowNextAd > 0) {
				numberAttemptsToShowNextAd--;
				if (numberAttemptsToShowNextAd >= 0) {
					SharedPreferences.Editor editor = this.activity.getSharedPreferences("sharedPreferences", 0).edit();
					editor.putLong("freeAdsSessionsSetTime", getCurrentTime());
					editor.putInt("freeAdsSessionsCount", numberAttemptsToShowNextAd);
					editor.commit();
				}
				data.status = 0;
			}
			else {
				if (adType == AdType.Interstitial) {
					// Restarts the countdown for the next interstitial.
					numberAttemptsToShowNextAd = numberGamesBetweenAds;
				}
				
				boolean isVideoInterstitialRequested = AdType.HasVideoGiftInterstitial(adType)
				                                       || AdType.HasVideoInterstitial(data.adType);
			
				if (noPermissionsForVideoInterstitials
					&& !doNotSuggestPermission
					&& isVideoInterstitialRequested
					) {
				
					// notify the user and suggest enabling the permission
					showVideoPermissionSuggestion();
					// Blocks any further prompt from this instance, here and for
					// Msg_Show_StoragePermission_Suggestion.
					doNotSuggestPermission = true;
					data.status = 0;
				}
				else {
					if (activity != null) {
						// load the ad on the main thread
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Loading is posted to the UI thread, and only while an activity
								// is still attached.
								loadAd(adType);
							}
						});
					}
				}
			}
			break;
		}
		case Messages.Msg_Show_StoragePermission_Suggestion:
		{
			Messages.MsgPermissionSuggestionData data = (Messages.MsgPermissionSuggestionData) messageData;
			// Same once-only gate as in Msg_Show_Ad, but triggered by the caller's nonzero
			// suggestPermission rather than by an ad type; status 1 means no prompt was shown.
			if (noPermissionsForVideoInterstitials
				&& !doNotSuggestPermission
				&& data.suggestPermission != 0
				) {
			
				// notify the user and suggest enabling the permission
				showVideoPermissionSuggestion();
				doNotSuggestPermission = true;
				data.status = 0;
			}
			else {
				data.status = 1;
			}
			break;
		}
		}
    	return 0;
	}

	public void setFreeSessionsBetweenInterstitialAds(int numberSessions, int gamesBeforeFirstAd, int hoursToRefreshFreeSessions) {
		// If either value is negative, nothing changes, including the saved preferences.
		if (numberSessions >= 0 && gamesBeforeFirstAd >= 0) {
			numberGamesBetweenAds = numberSessions;
			numberAttemptsToShowNextAd = gamesBeforeFirstAd;
			
			SharedPreferences prefs = this.activity.getSharedPreferences("sharedPreferences", 0);
			// With no saved time the current time is used, so the interval is 0 and the saved
			// count (or the new value) is kept.
			long savedTimeStamp = prefs.getLong("freeAdsSessionsSetTime", getCurrentTime());
			final Long currentTime = getCurrentTime();
			long interval = currentTime - savedTimeStamp;
			// Hours are turned into seconds: with 24 hours, a save older than 86400 s starts a
			// fresh countdown, and anything newer resumes the saved count.
			boolean resetTimeStamp = (interval > hoursToRefreshFreeSessions * 60 * 60);
			
			if (resetTimeStamp) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("freeAdsSessionsSetTime", currentTime);
				editor.putInt("freeAdsSessionsCount", numberAttemptsToShowNextAd);
				editor.commit();
			}
			else {
				numberAttemptsToShowNextAd = prefs.getInt("freeAdsSessionsCount", numberAttemptsToShowNextAd);
			}
		}
	}

	public void startVideoInterstitials() {
		noPermissionsForVideoInterstitials = false;
	}

    private void showVideoPermissionSuggestion() {
		SharedPreferences prefs = this.activity.getSharedPreferences("sharedPreferences", 0);
		// The saved flag switches the prompt between settings wording and request wording.
		boolean neverAskAgain = prefs.getBoolean("isNeverAskForPermissionSet", false);

		Messages.MsgShowAlertDialogData data = new Messages.MsgShowAlertDialogData();
		data.alert_dialog_id = 1000002;
		if (neverAskAgain) {
			data.message = this.activity.getString(ReminderTextIds.videoPermissionSettingsMessage);
			data.positive_button_text = this.activity.getString(ReminderTextIds.videoPermissionSettingsPositive);
			data.negative_button_text = this.activity.getString(ReminderTextIds.videoPermissionSettingsNegative);
		}
		else {
			data.message = this.activity.getString(ReminderTextIds.videoPermissionRequestMessage);
			data.positive_button_text = this.activity.getString(ReminderTextIds.videoPermissionRequestPositive);
			data.negative_button_text = this.activity.getString(ReminderTextIds.videoPermissionRequestNegative);
		}
		data.neutral_button_text = null;
		data.user_data = 0;
		NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, data, 0, 0);
    }

	/**
	 * Implemented in native code; it has no Java body.
	 */
	public static native boolean isAudioMuted();
}
