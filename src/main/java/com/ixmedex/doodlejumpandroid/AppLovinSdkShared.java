/*
 * Supplies the SDK key and ad unit ids from one eagerly created shared instance, with each value
 * gated by the age check. For a null context or a non-adult user, every getter returns an empty
 * string instead of its value.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;

public class AppLovinSdkShared
{
    private static final String TAG = "AppLovinSDK";

    private static final String keyId =  "YOUR_APPLOVIN_SDK_KEY";
    private static final String rewardedUnitId =  "YOUR_REWARDED_AD_UNIT_ID";
    private static final String interstitialUnitId =  "YOUR_INTERSTITIAL_AD_UNIT_ID";

    private static AppLovinSdkShared sSharedDelegate = new AppLovinSdkShared();

    public static AppLovinSdkShared getInstance() { return sSharedDelegate; }


    /**
     * initAdvertisementSDK reads the key here and the rewarded object reads its unit id below, so
     * both are subject to the same age check.
     */
    public String getSdkKey( final Context context )
    {
        if ( context != null && AgeGateSettings.isAdultUser( context ) ) {
            return keyId;
        }
        return "";
    }

    public String getRewardedUnitId( final Context context )
    {
        if ( context != null && AgeGateSettings.isAdultUser( context ) ) {
            return rewardedUnitId;
        }
        return "";
    }

    public String getInterstitialUnitId( final Context context )
    {
        if ( context != null && AgeGateSettings.isAdultUser( context ) ) {
            return interstitialUnitId;
        }
        return "";
    }
}
