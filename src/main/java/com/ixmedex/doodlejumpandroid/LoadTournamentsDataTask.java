/*
 * Fetches a tournaments backup from a snapshot named "td_" plus the given method, and reports the
 * outcome as a backup-result message. Success sends status 1 with the loaded data; failure sends
 * status 0 with an empty string. GoogleSnapshot performs the load and calls the matching override.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

public class LoadTournamentsDataTask extends GoogleSnapshot {

    private String idAndMethod = "td_unknown";

    public LoadTournamentsDataTask(Activity activity, String method) {
        super(activity);
        // The only constructor always replaces the default; for example, method "x" gives the
        // snapshot name "td_x".
        idAndMethod = "td_" + method;
    }

    public void execute() {
        loadSnapshot(idAndMethod, 3);
    }

    /**
     * The action argument is ignored, so this behaves exactly like execute.
     */
    public void executeAction(String action) {
        execute();
    }

    @Override
    public void onSnapshotLoaded(String user_data) {
        // Results go through sendMessage, not the thread-safe variant that the other snapshot task
        // uses.
        TournamentsMessages.MsgTournamentsBackupResultData message_data = new TournamentsMessages.MsgTournamentsBackupResultData();
        message_data.data = user_data;
        message_data.status = 1;
        // 1020: tournaments backup result message
        NotificationCenter.sendMessage(TournamentsMessages.Msg_Tournaments_GetBackup_Result, message_data, 0, 0);
    }

    @Override
    public void onSnapshotLoadFailed(String snapshot_name) {
        TournamentsMessages.MsgTournamentsBackupResultData message_data = new TournamentsMessages.MsgTournamentsBackupResultData();
        // An empty string, not null, is sent on failure, so only status separates it from a
        // successful empty backup.
        message_data.data = "";
        message_data.status = 0;
        NotificationCenter.sendMessage(TournamentsMessages.Msg_Tournaments_GetBackup_Result, message_data, 0, 0);
    }
}
