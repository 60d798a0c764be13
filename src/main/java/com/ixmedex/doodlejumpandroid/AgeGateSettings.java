/*
 * Keeps the age-gate answer in a private SharedPreferences file as a birth timestamp in
 * milliseconds plus a birth year, and derives the age and the adult flag from them. isTriggered
 * decides whether an answer counts as given, getCurrentAgeInYears and isAdultUser build on it, and
 * reset deletes both keys so the gate counts as unanswered again.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class AgeGateSettings {
    /**
     * Age in whole years at and above which isAdultUser returns true.
     */
    private static final int AGE_COPPA_COMPLIANT = 13;
    private static final String AGE_GATE_FILE_NAME = "DJ_AGE_GATE";
    private static final String AGE_GATE_KEY = "DJ_AGE_GATE_KEY";
    private static final String AGE_GATE_YEAR = "DJ_AGE_GATE_YEAR";

    /**
     * Divides the elapsed seconds by a 365-day year (31,536,000 seconds) using integer division,
     * so the age is truncated before Math.round sees it. A timestamp in the future gives 0.
     */
    private static int convertLongToAge(long timestamp){
        Date now = Calendar.getInstance().getTime();
        long nowTimeInSeconds = now.getTime()/1000;
        long birthTimeInSeconds = timestamp/1000;
        int age = Math.round((nowTimeInSeconds-birthTimeInSeconds)/(365*24*60*60));
        if (age<0) {
            age = 0;
        }
        return age;
    }

    /**
     * Returns -1 when nothing is stored and 0 if reading the preferences throws.
     */
    static public long getAge(Context context) {
        long age = 0;
        try {
            SharedPreferences preference = context.getSharedPreferences(AGE_GATE_FILE_NAME, 0);
            age = preference.getLong(AGE_GATE_KEY, -1);
        } catch (Exception e) {
            Log.e("DoodleJump", "Error getting age in Age Gate:\n"+e.getMessage());
        }
        return age;
    }

    /**
     * Returns 0 unless isTriggered accepts the stored values.
     */
    static public int getCurrentAgeInYears(Context context) {
        int years = 0;
        boolean isTriggered = isTriggered(context);
        if (isTriggered) {
            years = convertLongToAge(getAge(context));
        }
        return years;
    }

    static public boolean isAdultUser(Context context) {
        return getCurrentAgeInYears(context)>=AGE_COPPA_COMPLIANT;
    }

    /**
     * False when no timestamp is stored. True when the timestamp is at least 13 years back, or
     * otherwise when the stored year is 1900 or later. False in every other case and on any
     * exception.
     */
    static public boolean isTriggered(Context context) {
        try {
            // Find out is age gate triggered by the user
            SharedPreferences preference = context.getSharedPreferences(AGE_GATE_FILE_NAME, 0);
            long age = preference.getLong(AGE_GATE_KEY, -1);
            int year = preference.getInt(AGE_GATE_YEAR, -1);
            if (age!=-1) {
                // Age found, get the age value
                int ageInYears = convertLongToAge(age);
                if (ageInYears>=AGE_COPPA_COMPLIANT) {
                    return true;
                } else if (year>=1900) {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.d("DoodleJump", "Error seeing if Age Gate has been triggered:\n"+e.getMessage());
        }
        return false;
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background,
     * so reads made straight after this call already see the new values.
     */
    static public void setAge(Context context, long timestamp, int year) {
        try {
            SharedPreferences preference = context.getSharedPreferences(AGE_GATE_FILE_NAME, 0);
            SharedPreferences.Editor editor = preference.edit();
            editor.putLong(AGE_GATE_KEY, timestamp);
            editor.putInt(AGE_GATE_YEAR, year);
            editor.apply();
        } catch (Exception e) {
            Log.e("DoodleJump", "Error setting age in Age Gate:\n"+e.getMessage());
        }
    }

    /**
     * Removes both keys, so getAge returns -1 again and isTriggered returns false.
     */
    static public void reset(Context context) {
        try {
            SharedPreferences preference = context.getSharedPreferences(AGE_GATE_FILE_NAME, 0);
            SharedPreferences.Editor editor = preference.edit();
            editor.remove(AGE_GATE_KEY);
            editor.remove(AGE_GATE_YEAR);
            editor.apply();
        } catch (Exception e) {
            Log.d("DoodleJump", "Error resetting Age Gate:\n"+e.getMessage());
        }
    }
}
