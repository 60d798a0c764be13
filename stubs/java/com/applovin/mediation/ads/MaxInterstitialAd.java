/*
 * Stand-in for AppLovin MAX's MaxInterstitialAd: loads fill only while MaxInterstitialAd.fills
 * (set by a test) lasts, else they fail; see MaxFullscreenAd.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd extends MaxFullscreenAd {
    /** How many more loads the network fills (set by a test). */
    public static int fills = 0;

    /**
     * The activity is ignored; nothing is shown on it.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }

    @Override
    boolean takeFill() {
        synchronized (MaxInterstitialAd.class) {
            return fills > 0 && fills-- > 0;
        }
    }

    public void showAd() {
        show();
    }
}
