/*
 * Wraps one saveSnapshot call from the GoogleSnapshot base, passing the id stored at construction
 * as the first argument on every execute call.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

/*
 * Saves the given data string as a Google snapshot named after the android id.
 */
public class UpdateSavedDataTask extends GoogleSnapshot {
    private String android_id;

    public UpdateSavedDataTask(Activity activity, String android_id) {
        super(activity);
        this.android_id = android_id;
    }

    public void execute(String data) {
        saveSnapshot(android_id, data, getDeviceName(), true);
    }

    /**
     * Both result callbacks are empty, so a failed save is neither logged nor reported back to the
     * caller.
     */
    @Override
    public void onSnapshotSaved() { }
    @Override
    public void onSnapshotSaveFailed(String error) { }
}
