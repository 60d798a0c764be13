/*
 * Sends code 65 to a started MainActivity after setting the package's first install time, then
 * reads the alarms the game scheduled from the AlarmManager shadow, keyed by their pending
 * intents' request codes. Each alarm is checked for its wake-up type, its noon trigger time and
 * the reminder text it hands to AlarmNotification. Firing one posts a notification whose tap
 * intent, passed to Hub.startGame, makes the game send 64 and analytics event 20.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import unnamed.ReminderTextIds;
import unnamed.ScoremarkerDrawableIds;

/** Message 65 sets the reminder alarms; an alarm posts its notification. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private Activity activity;

    @After
    public void tearDown() {
        Hub.reset();
    }

    /** MainActivity as Android starts it. */
    private void start() {
        activity = Hub.startGame(null).get();
    }

    /** The game was installed this many days ago; native then sends 65. */
    private TreeMap<Integer, ShadowAlarmManager.ScheduledAlarm> installedDaysAgoThenSend65(int days) {
        // days * DAY is a long product, so 3 days puts the install 259,200,000 ms before now.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * DAY;
        // 65 goes with an empty MsgNotificationData; the alarms follow from the install time.
        Hub.fromNative(65, new Messages.MsgNotificationData());
        // A TreeMap so the keys come out in ascending request-code order, which the string
        // comparisons rely on.
        TreeMap<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = new TreeMap<Integer, ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            alarms.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        return alarms;
    }

    private static long noonInDays(int days) {
        Calendar noon = Calendar.getInstance();
        noon.setTimeInMillis(System.currentTimeMillis());
        // Today's 12:00:00 on the local clock, with whole days then added.
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        return noon.getTimeInMillis() + days * DAY;
    }

    private void assertAlarm(ShadowAlarmManager.ScheduledAlarm alarm, long time, int text) {
        // RTC_WAKEUP: a wall-clock time that wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // at noon; the milliseconds are those of the clock when the time was computed
        assertEquals(time / 1000, alarm.triggerAtTime / 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The broadcast goes to AlarmNotification, with the reminder text as an extra.
        assertEquals(AlarmNotification.class.getName(), intent.getComponent().getClassName());
        assertEquals(activity.getString(text), intent.getStringExtra(AlarmNotification.MESSAGE_EXTRA_STRING));
    }

    @Test
    public void remindersAfterOneSevenAndTwentyFiveDays() {
        start();
        TreeMap<Integer, ShadowAlarmManager.ScheduledAlarm> alarms = installedDaysAgoThenSend65(0);
        // Installed today, all three alarms are set: 100001, 100002 and 100003 for noon in 1, 7
        // and 25 days.
        assertEquals("[100001, 100002, 100003]", alarms.keySet().toString());
        // A later 65 finds the 1-day alarm pending and leaves it.
        assertTrue(AlarmNotification.IsAlarmPending(activity, 100001));
        assertAlarm(alarms.get(100001), noonInDays(1), ReminderTextIds.oneDayReminder);
        assertAlarm(alarms.get(100002), noonInDays(7), ReminderTextIds.sevenDaysReminder);
        assertAlarm(alarms.get(100003), noonInDays(25), ReminderTextIds.twentyFiveDaysReminder);
    }

    @Test
    public void oneDayReminderAlreadyPastIsNotSet() {
        start();
        // Installed three days ago, the 1-day reminder's noon has passed, so only 100002 and
        // 100003 remain.
        assertEquals("[100002, 100003]", installedDaysAgoThenSend65(3).keySet().toString());
    }

    @Test
    public void alarmPostsNotificationThatReopensTheGame() {
        start();
        ShadowAlarmManager.ScheduledAlarm alarm = installedDaysAgoThenSend65(0).get(100002);
        // the alarm is due: Android sends its broadcast to the manifest's AlarmNotification
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        Hub.idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the alarm's request code.
        Notification notification = shadowOf(manager).getNotification(100002);
        assertEquals("doodlejump_channel_id", notification.getChannelId());
        assertEquals("Doodle Jump Reminders", manager.getNotificationChannel("doodlejump_channel_id").getName());
        assertEquals(ScoremarkerDrawableIds.notificationIcon, notification.getSmallIcon().getResId());
        assertEquals(activity.getString(ReminderTextIds.sevenDaysReminder), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        // A tap starts an activity rather than sending a broadcast.
        assertTrue(tap.isActivityIntent());
        Intent reopen = tap.getSavedIntent();
        assertEquals("com.ixmedex.doodlejumpandroid.MainActivity", reopen.getComponent().getClassName());
        assertEquals("Enabled", reopen.getStringExtra("NotificationMessage"));
        assertEquals(100002, reopen.getIntExtra("id", 0));

        // The tap opens MainActivity, which reports the reminder: 64, and event 20 with its name.
        Hub hub = Hub.listen();
        // Listening before the second start, so the codes sent while it starts are recorded.
        Hub.startGame(reopen);
        // 64 carries the same id that the alarm and the notification used.
        assertEquals(100002, ((Messages.MsgNotificationReceivedData) hub.last(64)).id);
        Messages.MsgFlurryLogEventData event = hub.last(20);
        assertEquals("Player has opened app from notification", event.event);
        assertEquals("7DaysReminder", event.params[1]);
    }
}
