/*
 * Stand-in for AppLovin MAX's MaxRewardedAd: loads fill only while MaxRewardedAd.fills (set by a
 * test) lasts, else they fail; showing rewards the user; see MaxFullscreenAd.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxRewardedAd extends MaxFullscreenAd {
    /** How many more loads the network fills (set by a test). */
    public static int fills = 0;

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        // A new ad each call; the real getInstance returns one instance per ad unit.
        return new MaxRewardedAd(adUnitId);
    }

    @Override
    boolean takeFill() {
        synchronized (MaxRewardedAd.class) {
            return fills > 0 && fills-- > 0;
        }
    }

    public void showAd(Activity activity) {
        show();
    }
}
