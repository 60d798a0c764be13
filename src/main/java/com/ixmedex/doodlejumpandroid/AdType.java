/*
 * Defines ad kinds as single-bit flags, so several kinds can be combined into one int mask. Each
 * Has* helper tests one bit of a mask. For example, HasVideoInterstitial(5) computes 5 & 4 = 4,
 * which is above zero, so it returns true.
 */
package com.ixmedex.doodlejumpandroid;

public class AdType {
    /**
     * Has no bits set, so every Has* helper returns false for it.
     */
    public static final int Unknown = 0;
    public static final int Interstitial = 1;
    public static final int BannerInterstitial = 2;
    public static final int VideoInterstitial = 4;
    public static final int VideoGiftInterstitial = 8;
    
    /**
     * Sets the low 16 bits, so every Has* helper returns true for this mask.
     */
    public static final int Any = 0xFFFF;
    
    static public boolean HasInterstitial(int adTypes) {
    	return ((adTypes & Interstitial) > 0 );
    }
    
    static public boolean HasBannerInterstitial(int adTypes) {
    	return ((adTypes & BannerInterstitial) > 0);
    }
    
    static public boolean HasVideoInterstitial(int adTypes) {
    	return ((adTypes & VideoInterstitial) > 0);
    }
    
    static public boolean HasVideoGiftInterstitial(int adTypes) {
    	return ((adTypes & VideoGiftInterstitial) > 0);
    }
}
