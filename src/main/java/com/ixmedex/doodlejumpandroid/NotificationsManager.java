/*
 * Schedules reminder alarms through AlarmNotification when a Msg_Update_Notifications message
 * arrives with non-null data. UpdateNotifications asks getNotificationTime for each key's trigger
 * time and passes it to SetAlarm, together with the text resolved from the matching resource id.
 * The one-day and two holiday reminders are set only if no alarm for their key is pending and
 * their time is still ahead of now. The seven-day and twenty-five-day reminders are set again on
 * every update.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Calendar;

import unnamed.ReminderTextIds;

public class NotificationsManager implements MessageHandler {
    /**
     * Keys identify each alarm to AlarmNotification and pick the branch in getNotificationTime;
     * any other key gets the current time.
     */
    public static final int EVENT_1DAY_REMINDER_KEY = 100001;
    public static final int EVENT_7DAYS_REMINDER_KEY = 100002;
    public static final int EVENT_25DAYS_REMINDER_KEY = 100003;
    public static final int EVENT_HOLIDAYS_0302_REMINDER_KEY = 110003;
    public static final int EVENT_HOLIDAYS_1702_REMINDER_KEY = 110004;

    public static int EVENT_1DAY_REMINDER_TEXT = ReminderTextIds.oneDayReminder;
    public static int EVENT_7DAYS_REMINDER_TEXT = ReminderTextIds.sevenDaysReminder;
    public static int EVENT_25DAYS_REMINDER_TEXT = ReminderTextIds.twentyFiveDaysReminder;
    public static int EVENT_HOLIDAYS_0302_REMINDER_TEXT = ReminderTextIds.holidays0302Reminder;
    public static int EVENT_HOLIDAYS_1702_REMINDER_TEXT = ReminderTextIds.holidays1702Reminder;

    private Context mContext;

    public NotificationsManager(Activity context) {
        this.mContext = context;
    }

    private void UpdateNotifications() {
        long currentDate = System.currentTimeMillis();

        // Skipped when an alarm with this key is already pending, and also when install-day noon
        // plus the offset has already passed, as happens once the app has been installed for a
        // while.
        if (!AlarmNotification.IsAlarmPending(this.mContext, EVENT_1DAY_REMINDER_KEY)) {
            long timeToAlarm = getNotificationTime(EVENT_1DAY_REMINDER_KEY);
            if (currentDate < timeToAlarm) {
                AlarmNotification.SetAlarm(this.mContext, timeToAlarm, EVENT_1DAY_REMINDER_KEY, this.mContext.getResources().getString(EVENT_1DAY_REMINDER_TEXT), -1, -1, -1, 0);
            }
        }
        // No pending or past check here: each update sets this key again from today's noon, so the
        // reminder keeps moving forward while updates keep arriving.
        long timeToAlarm2 = getNotificationTime(EVENT_7DAYS_REMINDER_KEY);
        AlarmNotification.SetAlarm(this.mContext, timeToAlarm2, EVENT_7DAYS_REMINDER_KEY, this.mContext.getResources().getString(EVENT_7DAYS_REMINDER_TEXT), -1, -1, -1, 0);
        long timeToAlarm3 = getNotificationTime(EVENT_25DAYS_REMINDER_KEY);
        AlarmNotification.SetAlarm(this.mContext, timeToAlarm3, EVENT_25DAYS_REMINDER_KEY, this.mContext.getResources().getString(EVENT_25DAYS_REMINDER_TEXT), -1, -1, -1, 0);
        if (!AlarmNotification.IsAlarmPending(this.mContext, EVENT_HOLIDAYS_0302_REMINDER_KEY)) {
            long timeToAlarm4 = getNotificationTime(EVENT_HOLIDAYS_0302_REMINDER_KEY);
            if (currentDate < timeToAlarm4) {
                AlarmNotification.SetAlarm(this.mContext, timeToAlarm4, EVENT_HOLIDAYS_0302_REMINDER_KEY, this.mContext.getResources().getString(EVENT_HOLIDAYS_0302_REMINDER_TEXT), 10, -1, -1, 0);
            }
        }
        if (!AlarmNotification.IsAlarmPending(this.mContext, EVENT_HOLIDAYS_1702_REMINDER_KEY)) {
            long timeToAlarm5 = getNotificationTime(EVENT_HOLIDAYS_1702_REMINDER_KEY);
            if (currentDate < timeToAlarm5) {
                AlarmNotification.SetAlarm(this.mContext, timeToAlarm5, EVENT_HOLIDAYS_1702_REMINDER_KEY, this.mContext.getResources().getString(EVENT_HOLIDAYS_1702_REMINDER_TEXT), -1, 0, 0, 1000);
            }
        }
    }

    /**
     * Takes the current Calendar and replaces the given fields; milliseconds keep their value from
     * the moment of the call.
     */
    private long getDateInMillis(int iYear, int iMonth, int iDayOfMonth, int iHourOfDay, int iMinute) {
        Calendar dateFromSetting = Calendar.getInstance();

        // Calendar months count from 0, so callers pass 1 to mean the second month.
        dateFromSetting.set(Calendar.MONTH, iMonth);
        dateFromSetting.set(Calendar.YEAR, iYear);
        dateFromSetting.set(Calendar.DAY_OF_MONTH, iDayOfMonth);
        dateFromSetting.set(Calendar.HOUR_OF_DAY, iHourOfDay);
        dateFromSetting.set(Calendar.MINUTE, iMinute);
        dateFromSetting.set(Calendar.SECOND, 0);

        return dateFromSetting.getTimeInMillis();
    }

    private long getNotificationTime(int nKey) {
        long l_nTime;

        if (nKey == EVENT_1DAY_REMINDER_KEY) {
            long installedDate;
            try {
                // The one-day reminder is based on the install time reported by the package
                // manager, not on now, so the result is the same on every update.
                installedDate = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the current time is used instead.
                installedDate = Calendar.getInstance().getTimeInMillis();
            }
            Calendar timeFromSetting = Calendar.getInstance();
            timeFromSetting.setTimeInMillis(installedDate);
            // Example: an install at 18:45:30 gives 12:00:00 of that same day, earlier than the
            // install, before the offset below is added.
            timeFromSetting.set(Calendar.HOUR_OF_DAY, 12);
            timeFromSetting.set(Calendar.MINUTE, 0);
            timeFromSetting.set(Calendar.SECOND, 0);

            l_nTime = timeFromSetting.getTimeInMillis();
            l_nTime += (long) 0x5265C00;
        } else if (nKey == EVENT_7DAYS_REMINDER_KEY) {
            l_nTime = getTimeAdditionalInMillis(7L);
        } else if (nKey == EVENT_25DAYS_REMINDER_KEY) {
            l_nTime = getTimeAdditionalInMillis(25L);
        } else if (nKey == EVENT_HOLIDAYS_0302_REMINDER_KEY) {
            l_nTime = getDateInMillis(2018, 1, 3, 12, 0);
        } else if (nKey == EVENT_HOLIDAYS_1702_REMINDER_KEY) {
            l_nTime = getDateInMillis(2018, 1, 17, 12, 0);
        } else {
            l_nTime = System.currentTimeMillis();
        }
        return l_nTime;
    }

    /**
     * Returns noon of the current day plus days steps of 0x5265C00 ms; called at 21:10 with days
     * 7, the base is 12:00 earlier today, not the current time.
     */
    private long getTimeAdditionalInMillis(long days) {
        Calendar timeFromSetting = Calendar.getInstance();
        timeFromSetting.setTimeInMillis(System.currentTimeMillis());
        timeFromSetting.set(Calendar.HOUR_OF_DAY, 12);
        timeFromSetting.set(Calendar.MINUTE, 0);
        timeFromSetting.set(Calendar.SECOND, 0);
        long lTime = timeFromSetting.getTimeInMillis();
        return lTime + (long) 0x5265C00 * days;
    }

    @Override
    public int handleMessage(int msg_id, Object msg_data, int msg_flags) {
        switch (msg_id) {
            // The payload is only checked for null and its fields are never read; other ids are
            // ignored, and 0 is returned in every case.
            case Messages.Msg_Update_Notifications:
                Messages.MsgNotificationData data = (Messages.MsgNotificationData) msg_data;
                if (data != null) {
                    UpdateNotifications();
                    break;
                }
                break;
        }
        return 0;
    }
}
