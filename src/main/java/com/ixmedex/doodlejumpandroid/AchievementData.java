/*
 * A mutable pair of public fields with no behaviour; callers fill and read them directly.
 */
package com.ixmedex.doodlejumpandroid;

/**
 * One achievement of a 48 or 49 message: its id and its progress, 100 when unlocked.
 */
public class AchievementData {
    public String achievement;
    public double progress;
}
