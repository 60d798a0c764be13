/*
 * Mediates AerServ ads for the base manager: it initialises the SDK and creates a banner
 * interstitial, an interstitial and a video interstitial, depending on the type bitmask. The gift
 * slot reuses the video object. Readiness is reported as bits: interstitial 1, banner 2, video 4,
 * gift 8. loadInterstitial records each load time in interstitialTimingsMap, and polls through
 * GetAdsTypesAvailable fail any load that stalls. Failures post a retry 5 seconds later on
 * taskDispatcher, tracked in pendingRefreshTasks. loadAd shows the first ready ad and announces it
 * through NotificationCenter. Dismissals post messages and reload the ad.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.util.Log;

import com.aerserv.sdk.AerServSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AerServManager extends AdsMediationManager implements
		AerServBannerObject.AerServBannerInterstitialListener, MessageHandler {
	
	/**
	 * Maps each interstitial object to the time in ms of its latest load. An entry is removed when
	 * checkForBrokenInterstitial fails that load. Video and gift share one object, so they share
	 * one entry.
	 */
	HashMap<AerServInterstitialObject, Long> interstitialTimingsMap = new HashMap<AerServInterstitialObject, Long>();

	private AerServInterstitialObject aerServInterstitial;
	private AerServBannerObject bannerInterstitial;
	private AerServInterstitialObject aerServVideoInterstitial;
	private AerServInterstitialObject aerServVideoGiftInterstitial;

	public AerServManager(Activity activity, int adTypesInit) {
		super(activity, adTypesInit);

		AerServSdk.init(activity, "YOUR_AERSERV_APP_ID"); // app id
		
		float mScreenDensity = activity.getResources().getDisplayMetrics().density;
	    int xPx = activity.getResources().getDisplayMetrics().widthPixels;
	    float mAdWidth = xPx / mScreenDensity;

		// Banner interstitial
		if (AdType.HasBannerInterstitial(adTypesInit)) {
			bannerInterstitial = new AerServBannerObject(activity, "1029046", this);
		}
		
		// Interstitial
		if (AdType.HasInterstitial(adTypesInit)) {
			aerServInterstitial = new AerServInterstitialObject(activity, "1029023", this);
			loadInterstitial(aerServInterstitial);
		}
		
		// Video interstitial
		if(AdType.HasVideoInterstitial(adTypesInit)) {
			aerServVideoInterstitial = new AerServInterstitialObject(activity, "1029024", this);
			loadInterstitial(aerServVideoInterstitial);
		}
		
		// Video Gift interstitial in order to give coins to player:
		if(AdType.HasVideoGiftInterstitial(adTypesInit)) {
			// The gift slot is the video object itself, so it is null unless the video type was
			// also requested.
			aerServVideoGiftInterstitial = aerServVideoInterstitial;
		}
	}
	
	private void checkForBrokenInterstitial(AerServInterstitialObject interstitialObject) {
		/*
		 * An interstitial still showing, or one that has not become ready
		 * within 30 seconds of its load, is treated as failed so that a
		 * new load gets scheduled. Its load time is then dropped, so later
		 * polls, or the check of the same object as the gift slot, do not
		 * fail it again before the reload records a new one.
		 */
		if(interstitialObject.isShowing()) {
			// remove returns non-null only if a load time is recorded, so a stuck showing object
			// is failed once per load.
			if(interstitialTimingsMap.remove(interstitialObject) != null)
				onInterstitialFailed(interstitialObject, "error in interstitial");
		}
		else if(!interstitialObject.isReady() && interstitialTimingsMap.containsKey(interstitialObject)) {
			Long ref = 0L;
			try {
				ref = System.currentTimeMillis();
			} catch (Exception e) {
				ref = 0L;
			}
			Long val = ref-interstitialTimingsMap.get(interstitialObject);
			
			// Example: loaded at 1,000,000 ms and polled at 1,031,000 ms gives 31,000 > 30,000, so
			// it fails. A gap of exactly 30,000 does not fail.
			if((ref-interstitialTimingsMap.get(interstitialObject)) > 30000L) {
				interstitialTimingsMap.remove(interstitialObject);
				onInterstitialFailed(interstitialObject, "error in interstitial");
				Log.i("DoodleJump", "AerServ interstitial failed to load in 30 seconds, invalidating!");
			}
		}
	}
	
	/**
	 * Starts a load and then stamps its time, overwriting any earlier entry for the same object.
	 */
	private void loadInterstitial(AerServInterstitialObject interstitialObject) {
		interstitialObject.load();
		Long ref = 0L;
		try {
			ref = System.currentTimeMillis();
		} catch (Exception e) {
			ref = 0L;
		}
		interstitialTimingsMap.put(interstitialObject, ref);
	}

	@Override
	protected int GetAdStatus(int priority) {
		// Video, interstitial and banner are tried in that order and only one applies. The gift
		// check is separate and overrides the result. Example: a priority with video and gift bits
		// and the shared object ready returns 8.
		int currentPriority = 0;

		// Check Video Interstitial
		if (AdType.HasVideoInterstitial(priority)
				&& aerServVideoInterstitial != null && aerServVideoInterstitial.isReady()) {
			currentPriority = 4;
		}
		// Then the interstitial
		else if (AdType.HasInterstitial(priority) && aerServInterstitial != null
				&& aerServInterstitial.isReady()) {
			currentPriority = 1;
		}
		// Then the banner interstitial
		else if (AdType.HasBannerInterstitial(priority) && bannerInterstitial != null
				&& bannerInterstitial.isReady()) {
			currentPriority = 2;
		}
		// The last case is the Video Gift Interstitial
		if (AdType.HasVideoGiftInterstitial(priority) && aerServVideoGiftInterstitial != null
				&& aerServVideoGiftInterstitial.isReady()) {
			currentPriority = 8;
		}

		return currentPriority;
	}

	@Override
	protected int GetAdsTypesAvailable() {
		// ORs the bit of every ready ad. Example: ready video with the shared gift slot gives 8|4
		// = 12. A not-ready interstitial is checked for a stalled load, but the banner is not.
		int res = 0;
		// Check Video Gift Interstitial
		if (aerServVideoGiftInterstitial != null) {
			if (aerServVideoGiftInterstitial.isReady()) {
				res |= 8;
			}
			else {
				checkForBrokenInterstitial(aerServVideoGiftInterstitial);
			}
		}
		if (aerServVideoInterstitial != null) {
			if (aerServVideoInterstitial.isReady()) {
				res |= 4;
			}
			else {
				checkForBrokenInterstitial(aerServVideoInterstitial);
			}
		}
		if (aerServInterstitial != null) {
			if (aerServInterstitial.isReady()) {
				res |= 1;
			}
			else {
				checkForBrokenInterstitial(aerServInterstitial);
			}
		}
		if (bannerInterstitial != null && bannerInterstitial.isReady()) {
			res |= 2;
		}
		return res;
	}

	@Override
	protected void OnBackPressed() {
		if (bannerInterstitial != null) {
			bannerInterstitial.onBackPressed();
		}
	}

	@Override
	protected void OnDestroy() {
	}

	@Override
	protected void OnPause() {
		if (bannerInterstitial != null) {
			bannerInterstitial.onPause();
		}
	}

	@Override
	protected void OnResume() {
		if (bannerInterstitial != null) {
			bannerInterstitial.onResume();
		}
	}

	@Override
	protected void OnStart() {
	}

	@Override
	protected void OnStop() {
	}

	public List<String> buildKeywords(Activity activity) {
		// Users aged 18 or over get the single keyword "adult"; everyone else gets an empty list.
		int ageYears = AgeGate.getCurrentAge(activity);

		List<String> keywords = new ArrayList<String>();

		if (ageYears >= 18) {

			// Keyword for adult
			keywords.add("adult");
		}

		return keywords;
	}

	@Override
	public void destroy() {

		if (aerServInterstitial != null) {
			aerServInterstitial = null;
		}

		if (bannerInterstitial != null) {
			bannerInterstitial = null;
		}

		if (aerServVideoInterstitial != null) {
			aerServVideoInterstitial = null;
		}

		if (aerServVideoGiftInterstitial != null) {
			aerServVideoGiftInterstitial = null;
		}

		// Clears the queued refresh tasks and drops the list before the base class tears down.
		pendingRefreshTasks.clear();
		pendingRefreshTasks = null;

		super.destroy();
	}

	@Override
	protected void loadAd(int typesSelected) {
		// Checks video, gift, interstitial and banner in that order. The first one ready gets
		// message 32 with its type and status 1, and is then shown. If none is ready, message 34
		// is sent.
		if (AdType.HasVideoInterstitial(typesSelected) && aerServVideoInterstitial != null
				&& aerServVideoInterstitial.isReady()) {

			Messages.MsgAdStatusData msgAdStatusData = new Messages.MsgAdStatusData();
			msgAdStatusData.adTypeSelected = 4;
			msgAdStatusData.status = 1;
			NotificationCenter.sendMessage(32,
					msgAdStatusData, 0, 0);

			// Show the video
			aerServVideoInterstitial.show();
		} else if (AdType.HasVideoGiftInterstitial(typesSelected) && aerServVideoGiftInterstitial != null
				&& aerServVideoGiftInterstitial.isReady()) {

			Messages.MsgAdStatusData msgAdStatusData = new Messages.MsgAdStatusData();
			msgAdStatusData.adTypeSelected = 8;
			msgAdStatusData.status = 1;
			NotificationCenter.sendMessage(32,
					msgAdStatusData, 0, 0);

			// Show the video
			aerServVideoGiftInterstitial.show();
		} else if (AdType.HasInterstitial(typesSelected) && aerServInterstitial != null
				&& aerServInterstitial.isReady()) {

			Messages.MsgAdStatusData msgAdStatusData = new Messages.MsgAdStatusData();
			msgAdStatusData.adTypeSelected = 1;
			msgAdStatusData.status = 1;
			NotificationCenter.sendMessage(32,
					msgAdStatusData, 0, 0);

			// Show the interstitial
			aerServInterstitial.show();
		} else if (AdType.HasBannerInterstitial(typesSelected) && bannerInterstitial != null
				&& bannerInterstitial.isReady()) {
			Messages.MsgAdStatusData msgAdStatusData = new Messages.MsgAdStatusData();
			msgAdStatusData.adTypeSelected = 2;
			msgAdStatusData.status = 1;
			NotificationCenter.sendMessage(32,
					msgAdStatusData, 0, 0);

			// Show the banner
			bannerInterstitial.show();
		} else {
			NotificationCenter.sendMessage(34,
					null, 0, 0);
		}
	}

	@Override
	public void onAerServBannerInterstitalDismissed(
			AerServBannerObject adObject) {
		// Reports the ad as hidden, then refreshes the banner so the next show has a new one.
		NotificationCenter.sendMessage(33,
				null, 0, 0);
		
		if(adObject != null)
			adObject.refresh();
	}

	@Override
	public void onAerServBannerInterstitialFailedToLoad(AerServBannerObject adObject) {
		// Retries after 5000 ms. The task reloads only if the banner is still not ready by then.
		RefreshBannerInterstitialTask refreshTask = new RefreshBannerInterstitialTask(adObject);
		pendingRefreshTasks.add(refreshTask);
		taskDispatcher.postDelayed(refreshTask, 5000L);
	}

	public void onInterstitialClicked(AerServInterstitialObject adObject) {
		Log.i("DoodleJump", "onInterstitialClicked");

	}

	public void onInterstitialDismissed(AerServInterstitialObject adObject) {
		Log.i("DoodleJump", "onInterstitialDismissed");

		// Because the gift slot is the video object, a video dismissal matches both tests and
		// sends 35 once.
		if (adObject == aerServVideoInterstitial || adObject == aerServVideoGiftInterstitial) {
			// The video has finished to play:
			NotificationCenter.sendMessage(35,
					null, 0, 0);
		}

		// Tells that the ad has been hidden:
		NotificationCenter.sendMessage(33,
				null, 0, 0);

		isInterstitialShown = false;
		isVideoInterstitialShown = false;
		
		// Reloading also records a new load time for the stall check.
		loadInterstitial(adObject);
	}

	public void onInterstitialFailed(AerServInterstitialObject adObject, String errorCode) {
		// Tells the listener that the interstitial failed to load and/or show
		Log.i("DoodleJump", "onInterstitialFailed");

		// 34 is sent unless the banner is on screen.
		if(bannerInterstitial == null || !bannerInterstitial.isPresented()) {
			NotificationCenter.sendMessage(34,
					null, 0, 0);
		}
		
		// Retries after 5000 ms. The task skips the load if the object became ready in the
		// meantime.
		RefreshInterstitialTask refreshTask = new RefreshInterstitialTask(adObject);
		pendingRefreshTasks.add(refreshTask);
		taskDispatcher.postDelayed(refreshTask, 5000L);
	}

	public void onInterstitialLoaded(AerServInterstitialObject adObject) {
		// Tells the listener that the interstitial has loaded
		Log.i("DoodleJump", "onInterstitialLoaded");
	}

	public void onInterstitialShown(AerServInterstitialObject adObject) {
		// Tells the listener that the interstitial will be shown
		Log.i("DoodleJump", "onInterstitialShown");

		// Both flags are set from which slot the shown object fills. An object in neither slot
		// clears both.
		isInterstitialShown = adObject == aerServInterstitial;
		isVideoInterstitialShown = adObject == aerServVideoInterstitial || adObject == aerServVideoGiftInterstitial;
	}

	/**
	 * Reloads each interstitial that is not ready and refreshes the banner if it is not ready. A
	 * shared video/gift object can be loaded by both checks.
	 */
	public void refreshAdsIfNeeded() {
		// Video interstitials
		if (aerServVideoInterstitial != null) {
			if (!aerServVideoInterstitial.isReady()) {
				loadInterstitial(aerServVideoInterstitial);
			}
		}
		// Gift video interstitials
		if (aerServVideoGiftInterstitial != null) {
			if (!aerServVideoGiftInterstitial.isReady()) {
				loadInterstitial(aerServVideoGiftInterstitial);
			}
		}
		if (aerServInterstitial != null) {
			if (!aerServInterstitial.isReady()) {
				loadInterstitial(aerServInterstitial);
			}
		}

		if (bannerInterstitial != null) {
			if (!bannerInterstitial.isReady()) {
				bannerInterstitial.refresh();
			}
		}
	}

	class RefreshBannerInterstitialTask implements Runnable
	{
		AerServBannerObject interstitial;
		
		RefreshBannerInterstitialTask(AerServBannerObject interstitial) {
			this.interstitial = interstitial;
		}
		
		@Override
		public void run() {
			// Drops itself from the pending list before doing any work, so the list only holds
			// tasks still waiting.
			pendingRefreshTasks.remove(this);
			if (!interstitial.isReady()) {
				interstitial.refresh();
			}
		}
		
	}

	public class RefreshInterstitialTask implements Runnable {
		AerServInterstitialObject interstitial;

		RefreshInterstitialTask(AerServInterstitialObject interstitial) {
			this.interstitial = interstitial;
		}

		@Override
		public void run() {
			pendingRefreshTasks.remove(this);
			if (!interstitial.isReady()) {
				loadInterstitial(this.interstitial);
			}
		}
	}

	@Override
	public void startVideoInterstitials()
	{
		// Creates the video object whatever the startup bitmask was and points the gift slot at
		// it, replacing any earlier video object reference.
		noPermissionsForVideoInterstitials = false;

		// Video interstitial
		aerServVideoInterstitial = new AerServInterstitialObject(activity,
				"1029024", this);
		loadInterstitial(aerServVideoInterstitial);

		aerServVideoGiftInterstitial = aerServVideoInterstitial;
	}
}
