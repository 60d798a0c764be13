/*
 * Builds the snapshot name "td_" plus the given id once in the constructor, then passes it to the
 * inherited saveSnapshot with each execute call.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

/*
 * Saves the given data string as a Google snapshot named "td_" followed by the given id.
 */
public class UpdateTournamentsDataTask extends GoogleSnapshot {
    /**
     * The constructor always replaces this default. A null tId becomes the name "td_null" through
     * string concatenation.
     */
    private String idAndMethod = "td_unknown";

    public UpdateTournamentsDataTask(Activity activity, String tId) {
        super(activity);
        idAndMethod = "td_" + tId;
    }

    public void execute(String data) {
        saveSnapshot(idAndMethod, data, getDeviceName(), true);
    }

    /**
     * Only forwards to execute, so both entry points save in the same way.
     */
    public void executeAction(String data) {
        execute(data);
    }

    @Override
    public void onSnapshotSaved() { }
    @Override
    public void onSnapshotSaveFailed(String error) { }
}
