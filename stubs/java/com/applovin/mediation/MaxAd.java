/*
 * Stand-in for AppLovin MAX's MaxAd: the ad a callback is about (no members are called).
 */
package com.applovin.mediation;

/**
 * Declares no members, unlike the real MaxAd.
 */
public interface MaxAd {
}
