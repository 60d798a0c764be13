/*
 * Loads a snapshot named after the device id and, once it is loaded, asks for an alert dialog that
 * carries the loaded string. The GoogleSnapshot base class performs the load and calls one of the
 * two overrides with the outcome.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

import unnamed.ReminderTextIds;

public class LoadSavedDataTask extends GoogleSnapshot {

    private String android_id;

    public LoadSavedDataTask(Activity activity, String android_id) {
        super(activity);
        this.android_id = android_id;
    }

    public void execute() {
        loadSnapshot(this.android_id, 3);
    }

    @Override
    public void onSnapshotLoaded(String user_data) {
        Messages.MsgShowAlertDialogData message_data =
                new Messages.MsgShowAlertDialogData();
        message_data.alert_dialog_id = 1000003;
        message_data.message = activity.getString(ReminderTextIds.ADIBODOT_MESSAGE);
        message_data.positive_button_text = activity.getString(ReminderTextIds.BTN_ADIBODOT_PHONE);
        message_data.negative_button_text = activity.getString(ReminderTextIds.BTN_ADIBODOT_TABLET);
        message_data.neutral_button_text = null;
        // The loaded string is passed unchanged as the dialog's user_data and is not applied here.
        message_data.user_data = user_data;
        // 25: show alert dialog message
        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, message_data, 0, 0);
    }

    @Override
    public void onSnapshotLoadFailed(String snapshot_name) {
        // Failure sends message -23 with no payload and no dialog.
        NotificationCenter.sendMessageThreadSafe(-23, null, 0, 0);
    }
}
