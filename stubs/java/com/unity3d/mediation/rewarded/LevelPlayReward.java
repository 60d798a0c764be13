/*
 * Stand-in for LevelPlay's LevelPlayReward: what a rewarded ad grants.
 */
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {
    private final int amount;

    /**
     * Takes no name, unlike the SDK's reward, which has one.
     */
    public LevelPlayReward(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
