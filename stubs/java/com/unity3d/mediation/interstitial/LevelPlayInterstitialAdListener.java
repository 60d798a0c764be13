/*
 * Stand-in for LevelPlay's LevelPlayInterstitialAdListener: the callbacks the code calls
 * through the interface's super are default methods, as in the SDK.
 */
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public interface LevelPlayInterstitialAdListener {
    void onAdLoaded(LevelPlayAdInfo info);

    void onAdLoadFailed(LevelPlayAdError error);

    void onAdDisplayed(LevelPlayAdInfo info);

    default void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info) {
    }

    default void onAdClicked(LevelPlayAdInfo info) {
    }

    default void onAdClosed(LevelPlayAdInfo info) {
    }

    default void onAdInfoChanged(LevelPlayAdInfo info) {
    }
}
