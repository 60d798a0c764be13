/*
 * Bridges a myTarget InterstitialAd into MoPub's rewarded-video custom event.
 * checkAndInitializeSdk holds a class-wide lock while it resets state, takes the location and slot
 * id from server extras and creates the ad. loadWithSdkInitialized then sets the privacy flags and
 * starts the load. adListener reports each ad event to MoPubRewardedVideoManager, keyed by this
 * class and the location, and sets the loaded flag that hasVideoAvailable reads.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

import com.ixmedex.doodlejumpandroid.AgeGateSettings;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.my.target.ads.InterstitialAd;
import com.my.target.common.MyTargetPrivacy;

import java.util.Map;

public class MyTargetRewardedVideo extends CustomEventRewardedVideo {

    private InterstitialAd ad;
    /**
     * Only onLoad sets this to true, and each checkAndInitializeSdk call resets it to false.
     */
    private boolean loaded = false;

    /**
     * Set to "default" unless the server extras supply a location. getAdNetworkId also returns
     * this value.
     */
    private String location;

    private final InterstitialAd.InterstitialAdListener adListener = new InterstitialAd.InterstitialAdListener() {
        public void onLoad(InterstitialAd mtgInterstitialAd) {
            loaded = true;
            MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(MyTargetRewardedVideo.class, location);
        }

        public void onNoAd(String reason, InterstitialAd mtgInterstitialAd) {
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(MyTargetRewardedVideo.class, location, MoPubErrorCode.NETWORK_NO_FILL);
        }

        public void onClick(InterstitialAd mtgInterstitialAd) {
            MoPubRewardedVideoManager.onRewardedVideoClicked(MyTargetRewardedVideo.class, location);
        }

        public void onDismiss(InterstitialAd mtgInterstitialAd) {
            MoPubRewardedVideoManager.onRewardedVideoClosed(MyTargetRewardedVideo.class, location);
        }

        public void onVideoCompleted(InterstitialAd mtgInterstitialAd) {
            // Completion is reported as a successful reward with an empty label and the fixed
            // amount shown.
            MoPubRewardedVideoManager.onRewardedVideoCompleted(MyTargetRewardedVideo.class, location, MoPubReward.success("", -123));
        }

        public void onDisplay(InterstitialAd mtgInterstitialAd) {
            MoPubRewardedVideoManager.onRewardedVideoStarted(MyTargetRewardedVideo.class, location);
        }
    };

    @Override
    protected String getAdNetworkId() {
        return location;
    }

    @Override
    public boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception {
        // Locking on the class object serializes setup across all instances.
        synchronized (MyTargetRewardedVideo.class) {
            // Resetting here keeps a reused instance from reporting an earlier load as available.
            location = "default";
            loaded = false;

            if (serverExtras.containsKey("location")) {
                location = serverExtras.get("location");
            }

            // -1 marks a missing or empty slot id
            int slotId;
            String slotIdValue;
            // A blank value, an explicit "-1" or a value that is no number counts as no slot id.
            if (serverExtras.containsKey("slotId")
                    && (slotIdValue = serverExtras.get("slotId")) != null
                    && !slotIdValue.trim().isEmpty()) {
                try {
                    slotId = Integer.parseInt(slotIdValue.trim());
                } catch (NumberFormatException e) {
                    slotId = -1;
                }
            } else {
                slotId = -1;
            }

            // A rejected slot id is reported as VIDEO_DOWNLOAD_ERROR and the method returns false,
            // without replacing the ad field.
            if (slotId == -1) {
                Log.i("MyTargetMopubRewarded", "Unable to get slotId from server extras");
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(MyTargetRewardedVideo.class, location, MoPubErrorCode.VIDEO_DOWNLOAD_ERROR);
                return false;
            }

            // The ad is only created here. Loading waits for loadWithSdkInitialized.
            ad = new InterstitialAd(slotId, launcherActivity);
            ad.setListener(adListener);
            return true;
        }
    }

    @Override
    protected void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception {
        MyTargetPrivacy.setUserConsent(MoPub.canCollectPersonalInformation());
        // This uses the same age gate as the interstitial: under 16 counts as restricted.
        MyTargetPrivacy.setUserAgeRestricted(!(AgeGateSettings.getCurrentAgeInYears(activity) >= 16));

        // If initialization rejected the slot id, the ad may still be null, and then nothing
        // loads.
        if (ad != null)
            ad.load();
    }

    @Override
    public void showVideo() {
        if (ad != null)
            ad.show();
    }

    @Override
    public boolean hasVideoAvailable() {
        // This is true only once onLoad has fired. onInvalidate nulls the ad, which makes this
        // false again even though loaded itself is not reset.
        return this.ad != null && loaded;
    }

    @Override
    public LifecycleListener getLifecycleListener() {
        // No activity lifecycle hooks are needed.
        return null;
    }

    @Override
    protected void onInvalidate() {
        if (ad != null) {
            ad.setListener(null);
            ad.destroy();
            ad = null;
        }
    }
}
