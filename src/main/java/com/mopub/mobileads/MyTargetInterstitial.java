/*
 * Bridges a myTarget interstitial into MoPub's custom-event interstitial flow. loadInterstitial
 * checks its inputs, reads the slot id from server extras, sets myTarget privacy flags from MoPub
 * consent and the age gate, then creates and loads an InterstitialAd. That ad's callbacks pass
 * through adListener to the MoPub listener stored by the load. showInterstitial and onInvalidate
 * work on the same ad field, so showing only does something after a load has created the ad, and
 * invalidating releases it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixmedex.doodlejumpandroid.AgeGateSettings;
import com.mopub.common.MoPub;
import com.mopub.common.Preconditions;
import com.my.target.ads.InterstitialAd;
import com.my.target.common.MyTargetPrivacy;

import java.util.Map;

public class MyTargetInterstitial extends CustomEventInterstitial {

    private InterstitialAd ad;
    private CustomEventInterstitial.CustomEventInterstitialListener listener;
    /**
     * Each myTarget callback is forwarded to the MoPub listener saved by loadInterstitial. The
     * null checks cover callbacks that arrive before any load has stored a listener. Video
     * completion has no interstitial counterpart and is ignored.
     */
    private final InterstitialAd.InterstitialAdListener adListener = new InterstitialAd.InterstitialAdListener() {
        public void onLoad(InterstitialAd ad) {
            Log.d("MyTargetMopubEvent", "mopub mytarget interstitial loaded");
            if (listener != null) {
                listener.onInterstitialLoaded();
            }
        }

        // Every no-ad reason is reported as NETWORK_NO_FILL; the reason text only reaches the log.
        public void onNoAd(String reason, InterstitialAd ad) {
            Log.d("MyTargetMopubEvent", "mopub mytarget interstitial failed to load: " + reason);
            if (listener != null) {
                listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }

        public void onClick(InterstitialAd ad) {
            Log.d("MyTargetMopubEvent", "mopub mytarget interstitial clicked");
            if (listener != null) {
                listener.onInterstitialClicked();
            }
        }

        public void onDismiss(InterstitialAd ad) {
            Log.d("MyTargetMopubEvent", "mopub mytarget interstitial dismissed");
            if (listener != null) {
                listener.onInterstitialDismissed();
            }
        }

        public void onDisplay(InterstitialAd ad) {
            Log.d("MyTargetMopubEvent", "mopub mytarget interstitial displayed");
            if (listener != null) {
                listener.onInterstitialShown();
            }
        }

        public void onVideoCompleted(InterstitialAd ad) {

        }
    };

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitial.CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(localExtras);
        Preconditions.checkNotNull(serverExtras);

        // The listener is stored before the Activity check so that this failure, and every later
        // callback, reaches it.
        this.listener = listener;

        // A non-Activity context fails at once with ADAPTER_CONFIGURATION_ERROR, and no ad is
        // created.
        if (!(context instanceof Activity)) {
            this.listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // -1 marks a missing or empty slot id
        int slotId;
        String slotIdValue;
        // A present, non-blank value is parsed as an int. An explicit "-1", or a value that is no
        // number, is treated like a missing id.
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

        // For example, a missing key or "abc" both end here with INTERNAL_ERROR, before any
        // privacy flags are set or an ad is built.
        if (slotId == -1) {
            Log.i("MyTargetMopubEvent", "Unable to get slotId from server extras");

            if (this.listener != null) {
                this.listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        // The privacy flags are set before the ad is created and loaded. The user counts as
        // age-restricted below 16: an age of 15 gives true, and 16 gives false.
        MyTargetPrivacy.setUserConsent(MoPub.canCollectPersonalInformation());
        MyTargetPrivacy.setUserAgeRestricted(!(AgeGateSettings.getCurrentAgeInYears(context) >= 16));

        this.ad = new InterstitialAd(slotId, context);
        this.ad.setListener(adListener);
        // The outcome comes back through adListener's onLoad or onNoAd.
        this.ad.load();
    }

    @Override
    public void showInterstitial() {
        // Does nothing if no ad exists, for example after a rejected slot id or after
        // onInvalidate.
        if (this.ad != null)
            this.ad.show();
    }

    @Override
    protected void onInvalidate() {
        if (this.ad != null) {
            // The listener is detached before destroy so the released ad cannot call back into
            // MoPub. Nulling the field turns later show calls into no-ops.
            this.ad.setListener(null);
            this.ad.destroy();
            this.ad = null;
        }
    }
}
