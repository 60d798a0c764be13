/*
 * Static device helpers that share no state. Total RAM read from /proc/meminfo feeds the
 * low-memory test, screen width picks one of three resolution levels, and the default locale gives
 * a language code. The license flag comes from a package lookup, with a native check called only
 * when that lookup fails.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.regex.Pattern;

public class Util {

    public static final int DEVICE_RES_LOW	= 0;
    public static final int DEVICE_RES_MED = 1;
    public static final int DEVICE_RES_HIGH 	= 2;

    /**
     * Implemented in native code. A library that defines it must be loaded before ifga reaches
     * this call, or Java throws UnsatisfiedLinkError.
     */
    private static native boolean plca();

    public static int deviceRamSize() {
        int ramSize = 0;
        try {
            RandomAccessFile reader =  new RandomAccessFile("/proc/meminfo", "r");
            String data = reader.readLine();
            // Only the first line is read, and the regex keeps just the digits after MemTotal. For
            // example, "MemTotal: 2048000 kB" becomes "2048000", a size in kilobytes. A line with
            // no digits makes parseInt throw, and the catch returns 0.
            data = Pattern.compile("MemTotal:\\s*(\\d*).*").matcher(data).replaceAll("$1");
            if (data != null){
                ramSize = Integer.parseInt(data);
                Log.i("INFO", "Ram: " + data);
            }
            reader.close();
        } catch (Exception e) {
            Log.i("INFO", "RAM info error: " + e);
        }
        return ramSize;
    }

    public static boolean isLowMemoryDevice() {
        int deviceRam = deviceRamSize();
        // A size of 0 means the read failed, and such a device is treated as not low on memory.
        if (deviceRam > 0) {
            // 327680 kB is 320 × 1024, or 320 MB, so a device reporting 300000 kB counts as low.
            if (deviceRam <  327680) {
                return true;
            }
        }
        return false;
    }

    // Classifies the screen width into one of the DEVICE_RES_* levels
    public static int getDeviceResolutionLevel(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics (metrics);
        int width = metrics.widthPixels;
        // Width is in pixels of the default display's current metrics. For example, 480 pixels
        // gives DEVICE_RES_MED and exactly 560 gives DEVICE_RES_HIGH.
        if (width >= 560)
            return DEVICE_RES_HIGH;
        else if (width >= 400)
            return DEVICE_RES_MED;
        else
            return DEVICE_RES_LOW;
    }

    public static String getSystemLanguageCode() {
        // A default locale printed as en_US becomes "en". A locale with no underscore, or one that
        // starts with it, is returned whole in lower case.
        String localeString = Locale.getDefault().toString().toLowerCase();
        int idx = localeString.indexOf("_");
        if (idx > 0)
            return localeString.substring(0, idx);
        return localeString;
    }

    public static boolean ifga(Context context) {
        boolean isLicensed = false;
        if (context != null) {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                Log.w("DoodleJump", "License check unable to find PackageManager, returning false.");
            } else {
                try {
                    String doodleJumpPackage = "com.realarcade.DOJ";
                    // Finding the package at all counts as licensed. GET_ACTIVITIES only adds
                    // detail that is never read.
                    packageManager.getPackageInfo(doodleJumpPackage,
                            PackageManager.GET_ACTIVITIES);
                    isLicensed = true;
                    Log.i("DoodleJump", "License check successfully found package: " + doodleJumpPackage);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i("DoodleJump", "License check unable to find package: com.realarcade.DOJ");
                }
            }
        }

        // A null context, a missing PackageManager or a missing package all end up here.
        if (!isLicensed) {
            // fall back to the native license check
            isLicensed = plca();
        }

        return isLicensed;
    }

}
