/*
 * Receives integer-typed messages and, for type 60, turns the attached notification data into an
 * alarm through AlarmNotification, using the Activity passed at construction as the context.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;

public class DJNotificationManager implements MessageHandler {
    private Context mContext;
    public DJNotificationManager(Activity context) {
        mContext = null;
        mContext = context;
    }

    @Override
    public int handleMessage(int messageType, Object data, int flags) {
        switch (messageType) {
            case 60:
                Messages.MsgNotificationData notificationData = (Messages.MsgNotificationData) data;
                if (notificationData != null) {
                    AlarmNotification alarm = new AlarmNotification();
                    alarm.SetAlarm(mContext, notificationData.timeInMilliseconds, notificationData.id, notificationData.message);
                }
                break;
        }
        // Returns 0 for every message type, whether it was handled or ignored.
        return 0;
    }
}
