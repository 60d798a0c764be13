/*
 * Runs the game's LevelPlay interstitial and rewarded-video units. It reports which ad kinds are
 * ready, shows the preferred one, and reloads units after they close or fail. initAdvertisementSDK
 * starts the SDK and initAdUnits builds and loads the units. The unit objects call back into the
 * onInterstitial* and onRewardedVideo* methods, which post NotificationCenter messages for appear,
 * disappear, reward and failure. Interstitial load start times are kept in interstitialTimingsMap
 * so a stalled load can be failed during polling, and each failure queues a
 * RefreshInterstitialTask that retries after LOAD_INTERSTITIAL_TIME_MS.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.privacy.ConsentStatus;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;

import java.util.HashMap;

import unnamed.PrivacyPreferences;

public final class IronSourceManager extends AdsMediationManager implements MessageHandler {
    /**
     * Delay before a failed interstitial is loaded again by a RefreshInterstitialTask posted from
     * onInterstitialFailed.
     */
    private static final long LOAD_INTERSTITIAL_TIME_MS = 5000;
    /**
     * Overwritten by every constructor call, so it refers to the most recently built manager.
     */
    public static IronSourceManager instance;
    private IronSourceInterstitialObject iSInterstitial;
    private IronSourceRewardedVideoObject iSVideoInterstitial;
    /**
     * Assigned the same object as iSVideoInterstitial by initAdUnits and startVideoInterstitials,
     * so one rewarded load serves both slots.
     */
    private IronSourceRewardedVideoObject iSVideoGiftInterstitial;
    /**
     * Wall-clock milliseconds of each interstitial's latest load call. loadInterstitial writes an
     * entry and checkForBrokenInterstitial removes it. A present key means a load is still being
     * timed against the 30000 ms limit.
     */
    HashMap<IronSourceInterstitialObject, Long> interstitialTimingsMap = new HashMap();

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public int GetAdStatus(int bestTypeToShow) {
        // Returns one AdType from the requested mask, or 0 when nothing requested is ready. Plain
        // video is preferred over interstitial. For example, if video and interstitial are
        // requested, video is not ready and the interstitial is ready, the result is Interstitial.
        int adStatus = 0;
        if (AdType.HasVideoInterstitial(bestTypeToShow)) {
            if (this.iSVideoInterstitial != null && this.iSVideoInterstitial.isReady()) {
                adStatus = AdType.VideoInterstitial;
            }
        }
        if (adStatus == 0 && AdType.HasInterstitial(bestTypeToShow)) {
            if (this.iSInterstitial == null || !this.iSInterstitial.isReady()) {
                adStatus = 0;
            } else {
                adStatus = AdType.Interstitial;
            }
        }
        // This check runs even when adStatus is already set, so a ready gift video overrides both
        // other kinds.
        if (AdType.HasVideoGiftInterstitial(bestTypeToShow)) {
            if (this.iSVideoGiftInterstitial == null || !this.iSVideoGiftInterstitial.isReady()) {
                return adStatus;
            }
            adStatus = AdType.VideoGiftInterstitial;
        }
        return adStatus;
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void destroy() {
        if (this.iSInterstitial != null) {
            this.iSInterstitial = null;
        }
        if (this.iSVideoInterstitial != null) {
            this.iSVideoInterstitial = null;
        }
        if (this.iSVideoGiftInterstitial != null) {
            this.iSVideoGiftInterstitial = null;
        }
        this.pendingRefreshTasks.clear();
        this.pendingRefreshTasks = null;
        super.destroy();
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void OnStart() {
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void OnStop() {
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void OnResume() {
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void OnPause() {
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void OnBackPressed() {
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void OnDestroy() {
    }

    public IronSourceManager(Activity context, int availableAdTypes) {
        super(context, availableAdTypes);
        instance = this;
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void initAdUnits(int bestTypeToShow) {
        // Reads consent from the MoPub privacy preferences. Only an explicit yes or no is passed
        // to LevelPlay; any other status leaves the SDK setting unchanged.
        ConsentStatus status = getStoredConsentStatus(this.activity);
        if (status == ConsentStatus.EXPLICIT_YES) {
            LevelPlay.setConsent(true);
        } else if (status == ConsentStatus.EXPLICIT_NO) {
            LevelPlay.setConsent(false);
        }
        if (AdType.HasInterstitial(bestTypeToShow)) {
            // The load starts at once, and loadInterstitial records its start time for the stall
            // check.
            this.iSInterstitial = new IronSourceInterstitialObject(this.activity, this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
            loadInterstitial(this.iSInterstitial);
        }
        if (AdType.HasVideoInterstitial(bestTypeToShow)) {
            this.iSVideoInterstitial = new IronSourceRewardedVideoObject(this.activity, this, "YOUR_REWARDED_AD_UNIT_ID");
            loadRewardedVideo(this.iSVideoInterstitial);
        }
        if (AdType.HasVideoGiftInterstitial(bestTypeToShow)) {
            // The gift slot reuses the video object. If the mask requests gift but not video,
            // iSVideoInterstitial may still be null here, and then so is the gift slot.
            this.iSVideoGiftInterstitial = this.iSVideoInterstitial;
        }
    }

    private static ConsentStatus getStoredConsentStatus(Activity activity) {
        // When nothing is stored, the default is UNKNOWN's name, so fromString always receives a
        // string.
        return ConsentStatus.fromString(PrivacyPreferences.getSharedPreferences(activity, "com.mopub.privacy").getString("info/consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public static void initAdvertisementSDK(@NonNull final Activity activity, @Nullable final SdkInitializationCompletedListener sdkInitializationListener) {
        // LevelPlay is set up only for users AgeGateSettings does not report as adults. For adult
        // users the listener is told initialisation finished without LevelPlay.init being called.
        if (!AgeGateSettings.isAdultUser(activity)) {
            // Child-directed and age-restriction metadata is set before LevelPlay.init, so it is
            // already in place when the SDK starts.
            LevelPlay.setMetaData("is_deviceid_optout", "true");

            LevelPlay.setMetaData("is_child_directed", "true");
            LevelPlay.setMetaData("Google_Family_Self_Certified_SDKS", "true");

            LevelPlay.setMetaData("AppLovin_AgeRestrictedUser", "true");

            LevelPlay.setMetaData("AdMob_TFUA", "true");
            LevelPlay.setMetaData("AdMob_TFCD", "true");

            LevelPlay.setMetaData("DT_IsChild", "true");
            LevelPlay.setMetaData("DT_COPPA", "true");

            LevelPlay.setMetaData("InMobi_AgeRestricted", "true");

            LevelPlay.setMetaData("Vungle_coppa", "true");

            LevelPlay.setMetaData("Mintegral_COPPA", "true");

            LevelPlay.setMetaData("UnityAds_coppa", "true");

            LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY").withUserId("UserID").build();

            // Failure and success call the same finish callback, so the caller continues either
            // way and cannot tell the two apart.
            LevelPlay.init(activity, initRequest, new LevelPlayInitListener() {
                @Override
                public void onInitFailed(@NonNull LevelPlayInitError levelPlayInitError) {
                    if (sdkInitializationListener != null) {
                        sdkInitializationListener.onInitializationFinished();
                    }
                }

                @Override
                public void onInitSuccess(LevelPlayConfiguration levelPlayConfiguration) {
                    if (sdkInitializationListener != null) {
                        sdkInitializationListener.onInitializationFinished();
                    }
                }
            });
        } else if (sdkInitializationListener != null) {
            sdkInitializationListener.onInitializationFinished();
        }
    }

    public static void showConsentFormDialog(@NonNull Activity activity) {
        // Posts the consent-popup-finished message straight away on the thread-safe path, so
        // anything waiting on it carries on without any UI being shown.
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Consent_Popup_Finished, null, 0, 0);
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void startVideoInterstitials() {
        // Clears the base-class flag that blocks video interstitials. It then replaces any earlier
        // rewarded object with a freshly loaded one that both video slots share.
        this.noPermissionsForVideoInterstitials = false;
        this.iSVideoInterstitial = new IronSourceRewardedVideoObject(this.activity, this, "YOUR_REWARDED_AD_UNIT_ID");
        loadRewardedVideo(this.iSVideoInterstitial);
        this.iSVideoGiftInterstitial = this.iSVideoInterstitial;
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public int GetAdsTypesAvailable() {
        // Builds a bitmask of every ready kind, so unlike GetAdStatus it can return several bits.
        // For example, a shared ready video object plus a still-loading interstitial gives
        // VideoGiftInterstitial | VideoInterstitial. Units that are not ready are checked for
        // stalls along the way.
        int availableAds = 0;
        if (this.iSVideoGiftInterstitial != null) {
            if (this.iSVideoGiftInterstitial.isReady()) {
                // Plain assignment is enough because availableAds is still 0 at this point.
                availableAds = AdType.VideoGiftInterstitial;
            } else {
                checkForBrokenRewardedVideo(this.iSVideoGiftInterstitial);
            }
        }
        if (this.iSVideoInterstitial != null) {
            if (this.iSVideoInterstitial.isReady()) {
                availableAds |= AdType.VideoInterstitial;
            } else {
                checkForBrokenRewardedVideo(this.iSVideoInterstitial);
            }
        }
        if (this.iSInterstitial == null) {
            return availableAds;
        }
        if (this.iSInterstitial.isReady()) {
            return availableAds | AdType.Interstitial;
        }
        // Reached only for an interstitial that is not ready, which is what
        // checkForBrokenInterstitial expects.
        checkForBrokenInterstitial(this.iSInterstitial);
        return availableAds;
    }

    /**
     * Called only for an interstitial that is not ready. One stuck on screen, or loading for more
     * than 30000 ms since loadInterstitial, is treated as failed. Example: load at t=1000 and a
     * check at t=31001 both fail it and schedule a reload. Its load time is then dropped, so later
     * polls do not fail it again before the reload records a new one.
     */
    private void checkForBrokenInterstitial(IronSourceInterstitialObject ironSourceInterstitialObject) {
        Long currentTime;
        if (ironSourceInterstitialObject.isShowing()) {
            // The failure is reported only if a load time was still recorded. Because remove
            // clears it, this fires at most once per load.
            if (this.interstitialTimingsMap.remove(ironSourceInterstitialObject) != null)
                onInterstitialFailed(ironSourceInterstitialObject, "error in interstitial");
        } else if (!ironSourceInterstitialObject.isReady() && this.interstitialTimingsMap.containsKey(ironSourceInterstitialObject)) {
            try {
                currentTime = Long.valueOf(System.currentTimeMillis());
            } catch (Exception e) {
                // If reading the clock throws, 0 makes the elapsed time negative, so no timeout
                // fires on this poll.
                currentTime = (Long) 0L;
            }
            long longValue = currentTime.longValue();
            if (longValue - this.interstitialTimingsMap.get(ironSourceInterstitialObject).longValue() > 30000) {
                this.interstitialTimingsMap.remove(ironSourceInterstitialObject);
                onInterstitialFailed(ironSourceInterstitialObject, "error in interstitial");
                Log.i("DoodleJump", "AerServ interstitial failed to load in 30 seconds, invalidating!");
            }
        }
    }

    private void checkForBrokenRewardedVideo(IronSourceRewardedVideoObject ironSourceRewardedVideoObject) {
    }

    @Override // com.ixmedex.doodlejumpandroid.AdsMediationManager
    public void loadAd(int bestUnitToShow) {
        // Tries plain video, then gift video, then interstitial, and shows the first requested
        // kind that is ready. Msg_Ad_WillAppear is sent before show() so listeners hear it first.
        // If none qualifies, Msg_Ad_Failed is sent instead.
        if (AdType.HasVideoInterstitial(bestUnitToShow)) {
            if (this.iSVideoInterstitial != null && this.iSVideoInterstitial.isReady()) {
                Messages.MsgAdStatusData msgAdDisplayed = new Messages.MsgAdStatusData();
                msgAdDisplayed.adTypeSelected = AdType.VideoInterstitial;
                msgAdDisplayed.status = 1;
                NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgAdDisplayed, 0, 0);
                this.iSVideoInterstitial.show();
                return;
            }
        }
        if (AdType.HasVideoGiftInterstitial(bestUnitToShow)) {
            if (this.iSVideoGiftInterstitial != null && this.iSVideoGiftInterstitial.isReady()) {
                Messages.MsgAdStatusData msgGiftAdDisplayed = new Messages.MsgAdStatusData();
                msgGiftAdDisplayed.adTypeSelected = AdType.VideoGiftInterstitial;
                msgGiftAdDisplayed.status = 1;
                NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgGiftAdDisplayed, 0, 0);
                this.iSVideoGiftInterstitial.show();
                return;
            }
        }
        if (AdType.HasInterstitial(bestUnitToShow)) {
            if (this.iSInterstitial != null && this.iSInterstitial.isReady()) {
                Messages.MsgAdStatusData msgInterstitialAdDisplayed = new Messages.MsgAdStatusData();
                msgInterstitialAdDisplayed.adTypeSelected = AdType.Interstitial;
                msgInterstitialAdDisplayed.status = 1;
                NotificationCenter.sendMessage(Messages.Msg_Ad_WillAppear, msgInterstitialAdDisplayed, 0, 0);
                this.iSInterstitial.show();
                return;
            }
        }
        NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
    }

    public void refreshAdsIfNeeded() {
        if (this.iSVideoInterstitial != null && !this.iSVideoInterstitial.isReady()) {
            loadRewardedVideo(this.iSVideoInterstitial);
        }
        if (this.iSVideoGiftInterstitial != null && !this.iSVideoGiftInterstitial.isReady()) {
            loadRewardedVideo(this.iSVideoGiftInterstitial);
        }
        // Each interstitial reload goes through loadInterstitial, which re-stamps the load time
        // and so restarts its 30000 ms window.
        if (this.iSInterstitial != null && !this.iSInterstitial.isReady()) {
            loadInterstitial(this.iSInterstitial);
        }
    }

    private void loadInterstitial(IronSourceInterstitialObject ironSourceInterstitialObject) {
        Long currentTime;
        // The time is stored after load() is called and replaces any earlier entry, so every load
        // restarts the stall window.
        ironSourceInterstitialObject.load();
        try {
            currentTime = Long.valueOf(System.currentTimeMillis());
        } catch (Exception e) {
            currentTime = (Long) 0L;
        }
        this.interstitialTimingsMap.put(ironSourceInterstitialObject, currentTime);
    }

    private void loadRewardedVideo(IronSourceRewardedVideoObject ironSourceRewardedVideoObject) {
        // Skips the load while an ad is ready or on screen, so a loaded or playing video is not
        // replaced.
        if (!ironSourceRewardedVideoObject.isReady() && !ironSourceRewardedVideoObject.isShowing()) {
            ironSourceRewardedVideoObject.load();
        }
    }

    public void onInterstitialLoaded(IronSourceInterstitialObject ironSourceInterstitialObject) {
        Log.i("DoodleJump", "onInterstitialLoaded");
    }

    public void onInterstitialShown(IronSourceInterstitialObject ironSourceInterstitialObject) {
        Log.i("DoodleJump", "onInterstitialShown");
        boolean z = true;
        // isInterstitialShown becomes true only when the callback comes from the interstitial this
        // manager holds.
        if (ironSourceInterstitialObject != this.iSInterstitial) {
            z = false;
        }
        this.isInterstitialShown = z;
    }

    public void onInterstitialClicked(IronSourceInterstitialObject ironSourceInterstitialObject) {
        Log.i("DoodleJump", "onInterstitialClicked");
    }

    public void onInterstitialDismissed(IronSourceInterstitialObject ironSourceInterstitialObject) {
        Log.i("DoodleJump", "onInterstitialDismissed");
        NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
        this.isInterstitialShown = false;
        // Starts the next interstitial load right after dismissal, which also re-stamps its load
        // time.
        loadInterstitial(ironSourceInterstitialObject);
    }

    public void onInterstitialFailed(IronSourceInterstitialObject ironSourceInterstitialObject, String reason) {
        Log.i("DoodleJump", "onInterstitialFailed");
        NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
        // The retry is kept in pendingRefreshTasks until it runs, and is posted on taskDispatcher
        // after LOAD_INTERSTITIAL_TIME_MS.
        RefreshInterstitialTask task = new RefreshInterstitialTask(ironSourceInterstitialObject);
        this.pendingRefreshTasks.add(task);
        this.taskDispatcher.postDelayed(task, LOAD_INTERSTITIAL_TIME_MS);
    }

    public void onRewardedVideoShown(IronSourceRewardedVideoObject ironSourceRewardedVideoObject) {
        Log.i("DoodleJump", "onRewardedVideoShown");
        boolean z = true;
        // True when the shown object is held in either video slot, since both slots may share one
        // object.
        if (ironSourceRewardedVideoObject != this.iSVideoInterstitial && ironSourceRewardedVideoObject != this.iSVideoGiftInterstitial) {
            z = false;
        }
        this.isVideoInterstitialShown = z;
    }

    public void onVideoRewarded(IronSourceRewardedVideoObject ironSourceRewardedVideoObject) {
        Log.i("DoodleJump", "onVideoRewarded");
        // The reward message is sent only for objects still held in a slot, so a reward from a
        // replaced object is ignored.
        if (ironSourceRewardedVideoObject == this.iSVideoInterstitial || ironSourceRewardedVideoObject == this.iSVideoGiftInterstitial) {
            NotificationCenter.sendMessage(Messages.Msg_Ad_Rewarded, null, 0, 0);
        }
    }

    public void onRewardedVideoClicked(IronSourceRewardedVideoObject ironSourceRewardedVideoObject) {
        Log.i("DoodleJump", "onRewardedVideoClicked");
    }

    public void onRewardedVideoDismissed(IronSourceRewardedVideoObject ironSourceRewardedVideoObject) {
        Log.i("DoodleJump", "onRewardedVideoDismissed");
        NotificationCenter.sendMessage(Messages.Msg_Ad_DidDisappear, null, 0, 0);
        // No reload happens here because the rewarded object reloads itself in onAdClosed.
        this.isVideoInterstitialShown = false;
    }

    public void onRewardedVideoFailed(IronSourceRewardedVideoObject ironSourceRewardedVideoObject, String reason) {
        Log.i("DoodleJump", "onRewardedVideoFailed");
        // Only reports the failure; the rewarded object schedules its own reload.
        NotificationCenter.sendMessage(Messages.Msg_Ad_Failed, null, 0, 0);
    }

    /**
     * One-shot delayed retry for a single interstitial, created by onInterstitialFailed.
     */
    public class RefreshInterstitialTask implements Runnable {
        IronSourceInterstitialObject interstitial;

        public RefreshInterstitialTask(IronSourceInterstitialObject aerServInterstitial) {
            this.interstitial = aerServInterstitial;
        }

        public void run() {
            // Removes itself from the pending list first, so the list holds only retries that have
            // not run yet.
            IronSourceManager.this.pendingRefreshTasks.remove(this);
            // Skips the reload if the ad became ready while the retry was waiting.
            if (!this.interstitial.isReady()) {
                IronSourceManager.this.loadInterstitial(this.interstitial);
            }
        }
    }
}
