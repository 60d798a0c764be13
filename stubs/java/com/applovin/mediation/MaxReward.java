/*
 * Stand-in for AppLovin MAX's MaxReward: the reward a rewarded ad grants (no members are called).
 */
package com.applovin.mediation;

/**
 * No getLabel or getAmount here, unlike the real MaxReward.
 */
public interface MaxReward {
}
