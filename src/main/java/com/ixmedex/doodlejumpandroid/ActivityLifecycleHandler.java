/*
 * Tracks the activity last created or resumed and passes each change to UtilityMessageHandler's
 * static setter, so both always hold the same reference. Started, paused, stopped and save-state
 * callbacks do nothing.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hands the activity in front to UtilityMessageHandler, which shows dialogs, opens links and
 * fetches high scores through it.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private Activity currentActivity;

    private void setCurrent(Activity activity) {
        currentActivity = activity;
        UtilityMessageHandler.setCurrentActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setCurrent(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume sets it again, so an activity that was covered by another becomes current once
        // more when it returns.
        setCurrent(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference is cleared only when the destroyed activity is the tracked one, so a late
        // destroy of an older activity after a newer one resumed does not wipe the newer
        // reference.
        if (activity == currentActivity) {
            setCurrent(null);
        }
    }
}
