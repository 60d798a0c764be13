/*
 * Picks an ad mediation manager from the age-gate answer, passes it pacing and behaviour settings
 * from server config messages, and starts it once both a config and SDK initialization have
 * arrived. createAdsManager chooses AppLovinManager for adult users and IronSourceManager for
 * everyone else, but only after the age gate has been answered. Msg_UserAge_Set creates the
 * manager if it is still missing and starts the matching SDK initialization, whose completion
 * returns as Msg_Consent_Popup_Finished. Config messages and that completion can arrive in either
 * order. Each config message either calls initManager at once or leaves
 * managerPendingToBeInitialized set so the completion can call it. Video-permission state set
 * before the manager exists is held here and applied in initManager.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Random;

public class AdsManager implements MessageHandler {
	
	private Activity activity = null;
	private static final String TAG = "DoodleJump";
	private int managerAdTypesToLoad;
	private String mediationType;
	private AgeGate ageGate = null;
	private AdsMediationManager adsMediationManager = null;
	/**
	 * Set together with noPermissionsForVideoInterstitials when
	 * setNoPermissionsForVideoInterstitials runs before a manager exists; initManager copies the
	 * held value across and clears this flag.
	 */
	public boolean pendingNoPermissionsForVideoInterstitials = false;
	private boolean noPermissionsForVideoInterstitials = false;
	
	/**
	 * Starts true, so the first Msg_Consent_Popup_Finished runs initManager even when no config
	 * has arrived, using the default settings.
	 */
	private boolean managerPendingToBeInitialized = true;
	private boolean adsMediationSdkWasInitialized = false;
	
	private String mediationBehaviour = "a"; // 'a' - All, 'c' - COPPA, 'n' - None
	private int numberGamesBetweenAds = 0;
	private int numberGamesBeeforeAds = 0;
	private int numberOfUsersToHaveAdsFreeSessions = 0;
	private int hoursToRefreshFreeSessions = 0;
	private boolean abTestingEnabled = false;
	
	public AdsManager(Activity activity, int adTypesToLoad)
	{
		this.activity = activity;
		this.managerAdTypesToLoad = adTypesToLoad;
		// Stays "unknown" until createAdsManager runs with the age gate answered; showLegalDialogs
		// and Msg_UserAge_Set both test for this value.
		this.mediationType = "unknown";
		
		createAdsManager();
	}

	private void showLegalDialogs() {
		// "as" and "mp" can only come from Msg_Ads_Config_Received. "al", "is" and "unknown" show
		// the age gate, and any other value shows nothing.
		if (mediationType.compareToIgnoreCase("as") == 0 || mediationType.compareToIgnoreCase("mp") == 0) {
			//no legal dialogs shown
		}
		else if (mediationType.compareToIgnoreCase("al") == 0) {
			ageGate = AgeGate.showGate(activity);
		}
		else if (mediationType.compareToIgnoreCase("is") == 0) {
			ageGate = AgeGate.showGate(activity); 
		} 
		else if (mediationType.compareToIgnoreCase("unknown") == 0) {
			ageGate = AgeGate.showGate(activity); 
		}		
	}
	
	public void createAdsManager() {
		// If the gate has not been answered yet, nothing is created and mediationType stays
		// "unknown", so Msg_UserAge_Set retries later.
		if (AgeGateSettings.isTriggered(activity)) {
			if (AgeGateSettings.isAdultUser(activity)) {
				this.mediationType = "al";
				this.adsMediationManager = new AppLovinManager(this.activity, this.managerAdTypesToLoad);
			}
			else {
				this.mediationType = "is";
				this.adsMediationManager = new IronSourceManager(this.activity, this.managerAdTypesToLoad);
			}
			// Registering the manager lets it receive lifecycle and ad messages directly, without
			// going through this class.
			NotificationCenter.registerMessageHandler(this.adsMediationManager);
		}
	}
	
	public void destroy() {
	    if (this.adsMediationManager != null) {
	    	NotificationCenter.unregisterMessageHandler(this.adsMediationManager);
	    	this.adsMediationManager = null;
	    }
        this.activity = null;
	}
	
	@Override
	public int handleMessage(int messageNumber, Object messageData,
			int userData) {
		switch (messageNumber) {
		// Config that carries the A/B testing scheme: an enable flag, games before the first ad,
		// games between ads, and hours before free sessions refresh.
		case -10000:
		{
			Messages.MsgServerAdsConfiguration data = (Messages.MsgServerAdsConfiguration) messageData;
			// With fewer than four params, the stored values stay as they were, but the
			// init-or-defer step below still runs.
			if (data != null && data.params != null && data.params.length >= 4) {
				try {
					// Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal. Any
					// parse failure lands in the catch and resets all four values.
					this.abTestingEnabled = (Integer.decode(data.params[0]).intValue() != 0);
					this.numberGamesBeeforeAds = Integer.decode(data.params[1]); 
					this.numberGamesBetweenAds = Integer.decode(data.params[2]);
					this.hoursToRefreshFreeSessions = Integer.decode(data.params[3]);
				} catch (Exception e) {
					this.abTestingEnabled = false;
					this.numberGamesBeeforeAds = 0;
					this.numberGamesBetweenAds = 0;
					this.hoursToRefreshFreeSessions = 0;
				}
				// other parameters in the list are ignored
				if (this.numberGamesBeeforeAds < 2 || this.numberGamesBeeforeAds > 15 ||
					this.numberGamesBetweenAds > 10 || this.numberGamesBetweenAds < 2) {
					// Games before the first ad must be 2..15 and games between ads 2..10;
					// anything else drops the whole scheme, including the A/B flag. Params
					// 1,3,4,24 pass, while 1,1,4,24 fail on games before. The refresh hours are
					// not range-checked.
					this.abTestingEnabled = false;
					this.numberGamesBeeforeAds = 0;
					this.numberGamesBetweenAds = 0;
					this.hoursToRefreshFreeSessions = 0;
				}
			}
		
			// Starts the manager now only when the gate is answered and the SDK is already
			// initialized; otherwise Msg_Consent_Popup_Finished starts it later.
			if (AgeGateSettings.isTriggered(activity) && this.adsMediationSdkWasInitialized) {
				this.initManager();
			}
			else {
				this.managerPendingToBeInitialized = true;
			}
		}
		break;
		case Messages.Msg_Show_LegalDialogs:
			showLegalDialogs();
			break;

		case Messages.Msg_Ads_Config_Received:
		{
			Messages.MsgServerAdsConfiguration data = (Messages.MsgServerAdsConfiguration) messageData;
			// Requires at least six params, although only the first five are read.
			if (data != null && data.params != null && data.params.length > 5) {
				try {
					String provider = data.params[0];
					// Any provider other than "as" or "mp" leaves every field untouched, so the
					// mediationType chosen from the gate is kept.
					if (provider.compareToIgnoreCase("as") == 0 || 
						provider.compareToIgnoreCase("mp") == 0) {
						
						this.mediationType = provider;
						this.mediationBehaviour = data.params[1];
						this.numberGamesBeeforeAds = Integer.decode(data.params[2]); 
						this.numberGamesBetweenAds = Integer.decode(data.params[3]); 
						this.numberOfUsersToHaveAdsFreeSessions = Integer.decode(data.params[4]);
					}
				} catch (Exception e) {
					// mediationType is not reset here, so a provider assigned before a later parse
					// failure stays in effect.
					this.mediationBehaviour = "a";
					this.numberGamesBeeforeAds = 0;
					this.numberGamesBetweenAds = 0;
					this.numberOfUsersToHaveAdsFreeSessions = 0;
				}
				// other parameters in the list are ignored
				if (this.numberGamesBeeforeAds > 5 || this.numberGamesBetweenAds > 5 ||
					this.numberOfUsersToHaveAdsFreeSessions < 0 || this.numberOfUsersToHaveAdsFreeSessions > 100) {
					// Limits are at most 5 games before and between ads, and 0..100 for the share
					// of users who get free sessions; any breach restores the defaults.
					this.mediationBehaviour = "a";
					this.numberGamesBeeforeAds = 0;
					this.numberGamesBetweenAds = 0;
					this.numberOfUsersToHaveAdsFreeSessions = 0;
				}
			}

			if (AgeGateSettings.isTriggered(activity) && this.adsMediationSdkWasInitialized) {
				initManager();
			}
			else {
				this.managerPendingToBeInitialized = true;
			}
		}
		break;
		case Messages.Msg_Consent_Popup_Finished:
		{
			// Records that the SDK is ready, so later config messages can call initManager
			// directly.
			this.adsMediationSdkWasInitialized = true;
			if (this.managerPendingToBeInitialized) {
				initManager();
			}
		}
		break;
		case Messages.Msg_UserAge_Set:
		{
			// The gate has been answered, so Msg_Resume no longer re-adds its view.
			this.ageGate = null;
			if (this.mediationType.compareToIgnoreCase("unknown") == 0) {
				createAdsManager();
			}
			
			// Starts SDK initialization only once, and picks the SDK that matches the
			// adult/non-adult choice made in createAdsManager.
			if (this.adsMediationSdkWasInitialized == false && AgeGateSettings.isTriggered(activity)) {
				if (AgeGateSettings.isAdultUser(activity)) {
					AppLovinManager.initAdvertisementSDK(activity, new SdkInitializationCompletedListener() {
			        	@Override
						public void onInitializationFinished() {
							// The completion is sent through the thread-safe send rather than
							// sendMessage.
							NotificationCenter.sendMessageThreadSafe(Messages.Msg_Consent_Popup_Finished, null, 0, 0);
						}
			        });
				}
				else {
					IronSourceManager.initAdvertisementSDK(activity, new SdkInitializationCompletedListener() {
			        	@Override
						public void onInitializationFinished() {
							NotificationCenter.sendMessageThreadSafe(Messages.Msg_Consent_Popup_Finished, null, 0, 0);
						}
			        });
				}
			}
		}
		break;
		case Messages.Msg_Resume:
		{
			if (ageGate != null && ageGate.getVisibility() != View.GONE) {
                // re-add the age gate view to the top of the content view
                FrameLayout contentView = (FrameLayout)this.activity.findViewById(android.R.id.content);
                // Removing first is required, because adding a view that already has a parent
                // throws. Adding it again places it last, which draws it above the other children.
                contentView.removeView(ageGate);
                contentView.addView(ageGate);
			}
		}
		break;
		}
		return 0;
	}

	public void initManager() {
		// initAdUnits is called only for the two gate-based providers.
		if (this.mediationType.compareToIgnoreCase("al") == 0 ||
			this.mediationType.compareToIgnoreCase("is") == 0) {
			this.adsMediationManager.initAdUnits(this.managerAdTypesToLoad);
		}
		
		if (this.adsMediationManager != null) {
			// "c" maps to "coppa" and "n" to "none"; any other value, including the default "a",
			// maps to "all".
			if (this.mediationBehaviour.compareToIgnoreCase("c") == 0) {
				this.adsMediationManager.setMediationBehaviour("coppa");
			}
			else if (this.mediationBehaviour.compareToIgnoreCase("n") == 0) {
				this.adsMediationManager.setMediationBehaviour("none");	
			}
			else {
				this.adsMediationManager.setMediationBehaviour("all");
			}
			// Both counts are passed minus one because the countdown counts suppressed requests.
			// Between=4 and before=3 become 3 and 2, so the 3rd interstitial request shows an ad
			// and every 4th one after that. With the zero defaults both arguments are -1, and the
			// callee ignores them.
			this.adsMediationManager.setFreeSessionsBetweenInterstitialAds(this.numberGamesBetweenAds - 1, this.numberGamesBeeforeAds - 1, this.hoursToRefreshFreeSessions);
			if (this.numberOfUsersToHaveAdsFreeSessions > 0) {
				try {
					// nextInt(101) yields 0..100, so a threshold of 30 matches 31 of 101 outcomes.
					// Users outside that share have their free sessions cleared.
					int random = new Random().nextInt(100 + 1); 
					if (random <= this.numberOfUsersToHaveAdsFreeSessions) {
						Messages.MsgFlurryLogEventData event = new Messages.MsgFlurryLogEventData();
						event.event = "User has set to use ads free sessions";
						event.params = null;
						NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, event, 0, 0);
					}
					else {
						this.adsMediationManager.setFreeSessionsBetweenInterstitialAds(0, 0, 0);						
					}				
				} catch (Exception e) {
				
				}
			}
			if (this.abTestingEnabled) {
				this.adsMediationManager.enableABTesting();
				Messages.MsgFlurryLogEventData event = new Messages.MsgFlurryLogEventData();
				event.event = "User has entered into AB testing";
				event.params = new String[2];
				event.params[0] = "scheme";
				// Logs the scheme as "before-between", for example "3-4".
				event.params[1] = String.format("%d-%d", this.numberGamesBeeforeAds, this.numberGamesBetweenAds);
				NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, event, 0, 0);
			}
			
			if (this.pendingNoPermissionsForVideoInterstitials) {
				// Applies a value set before the manager existed.
				this.adsMediationManager.noPermissionsForVideoInterstitials = noPermissionsForVideoInterstitials;
				this.pendingNoPermissionsForVideoInterstitials = false;
			}
		}
	}
	
	public void setNoPermissionsForVideoInterstitials(boolean noPermissions) {
		// Without a manager, the value is held until initManager runs.
		if (this.adsMediationManager != null) {
			this.adsMediationManager.noPermissionsForVideoInterstitials = noPermissions;
		}
		else {
			this.pendingNoPermissionsForVideoInterstitials = true;
			this.noPermissionsForVideoInterstitials = noPermissions;
		}
	}
	
	public void startVideoInterstitials() {
		// Adds bits 4 and 8 to the stored mask, so any later initAdUnits call also loads video
		// types.
		this.managerAdTypesToLoad |= AdType.VideoInterstitial|AdType.VideoGiftInterstitial;
		this.noPermissionsForVideoInterstitials = false;
		if (this.adsMediationManager != null) {
			this.adsMediationManager.startVideoInterstitials();
		}
	}

}
