/*
 * Schedules, checks and cancels one-shot reminder alarms, and turns each fired alarm into a
 * notification that opens MainActivity. SetAlarm packs the message, id and reward fields into a
 * broadcast PendingIntent keyed by id and hands it to AlarmManager. When the alarm fires,
 * onReceive reads those extras, copies them into an activity PendingIntent and posts a
 * notification under the same id. IsAlarmPending and CancelAlarm rebuild an Intent for this
 * receiver with the same id, and extras play no part in matching, so they find the PendingIntent
 * that SetAlarm made. Every method swallows any exception and falls back to its default.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.BaseBundle;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import unnamed.NotificationChannelFactory;
import unnamed.NotificationChannelInitializer;
import unnamed.ScoremarkerDrawableIds;

public class AlarmNotification extends BroadcastReceiver
{
    /**
     * These six keys name the extras that SetAlarm writes and onReceive reads back; if only one
     * side changes, onReceive gets null for the message and 0 for the ints.
     */
    public static String MESSAGE_EXTRA_STRING = "STRING_MESSAGE";
    public static String ID_EXTRA_KEY = "ID_KEY";
    public static String ID_THEME_KEY = "ID_THEME";
    public static String ID_STORE_KEY = "ID_STORE";
    public static String ID_REWARD_KEY = "ID_REWARD";
    public static String ID_AMOUNT_KEY = "ID_AMOUNT";

    /**
     * Drops both the alarm and its PendingIntent for this id; a missing alarm or any exception
     * ends the method quietly.
     */
    public static void CancelAlarm(Context ctx, int id)
    {
        try
        {
            Intent intent = new Intent(ctx, AlarmNotification.class);

            // FLAG_UPDATE_CURRENT returns the PendingIntent already registered for this id, or
            // creates one if none exists. FLAG_IMMUTABLE, which Android 12 requires, matches the one
            // SetAlarm registered.
            PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            // am.cancel removes the scheduled alarm, and sender.cancel then retires the
            // PendingIntent itself, so a later IsAlarmPending with this id finds nothing.
            am.cancel(sender);
            sender.cancel();
        }
        catch (Exception e)
        {

        }
    }

    public static boolean IsAlarmPending(Context ctx, int id)
    {
        try
        {
            Intent intent = new Intent(ctx, AlarmNotification.class);
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null
            // result means one for this receiver and id is still registered.
            PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

            if (sender != null)
            {
                return true;
            }
        }
        catch (Exception e)
        {

        }

        return false;
    }

    public static void SetAlarm(Context ctx, long timeInMillis, int id, String message)
    {
        // Plain reminders pass -1 for theme, store and reward item and 0 for amount, and onReceive
        // forwards these values unchanged.
        SetAlarm(ctx, timeInMillis, id, message, -1, -1, -1, 0);
    }

    public static void SetAlarm(Context ctx, long timeInMillis, int id, String message,
                                int themeId, int storeId, int rewardItemId, int rewardItemAmount)
    {
        try
        {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(ctx, AlarmNotification.class);

            intent.putExtra(MESSAGE_EXTRA_STRING, message);
            intent.putExtra(ID_EXTRA_KEY, id);
            intent.putExtra(ID_THEME_KEY, themeId);
            intent.putExtra(ID_STORE_KEY, storeId);
            intent.putExtra(ID_REWARD_KEY, rewardItemId);
            intent.putExtra(ID_AMOUNT_KEY, rewardItemAmount);

            // Using id as the request code keeps one alarm per id. A second SetAlarm with the same
            // id replaces the time and the extras. FLAG_IMMUTABLE, which Android 12 requires, is
            // also what IsAlarmPending asks with.
            PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device; set
            // is inexact, so delivery can come later than timeInMillis.
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        }
        catch (Exception e)
        {

        }
    }

    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // getExtras is null when the broadcast carries no extras; then message stays "", id
            // stays 0, and MainActivity opens without any reminder fields.
            BaseBundle extras = intent.getExtras();
            Intent targetActivity;
            PendingIntent contentIntent;
            String CHANNEL_ID = "doodlejump_channel_id";
            NotificationCompat.Builder builder;
            String message = "";
            Integer id = 0;

            targetActivity = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and clears the activities
            // above it, instead of stacking a new instance.
            targetActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            if (extras != null)
            {
                message = extras.getString(MESSAGE_EXTRA_STRING);
                id = extras.getInt(ID_EXTRA_KEY);

                // NotificationMessage marks this launch as coming from a reminder; the other five
                // values are copied under new key names.
                targetActivity.putExtra("NotificationMessage", "Enabled");
                targetActivity.putExtra("id", extras.getInt(ID_EXTRA_KEY));
                targetActivity.putExtra("themeId", extras.getInt(ID_THEME_KEY));
                targetActivity.putExtra("storeId", extras.getInt(ID_STORE_KEY));
                targetActivity.putExtra("rewardItemId", extras.getInt(ID_REWARD_KEY));
                targetActivity.putExtra("rewardItemAmount", extras.getInt(ID_AMOUNT_KEY));
            }

            // Using id as the request code gives each reminder its own activity PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
            contentIntent = PendingIntent.getActivity(context, id, targetActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The pattern waits 0 ms, vibrates 100 ms, pauses 200 ms and vibrates 300 ms; it is
            // used by both the channel and the builder.
            long[] vibrate = { 0, 100, 200, 300 };

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android 8.0; on older versions the builder's own sound and
            // vibration apply. Creating the channel on every alarm keeps an existing channel with
            // this id and only updates its name and description.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String name = "Doodle Jump Reminders";
                String description = "Doodle Jump Channel";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannelInitializer.initialize();
                NotificationChannel mChannel = NotificationChannelFactory.create(CHANNEL_ID, name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setVibrationPattern(vibrate);
                mChannel.enableVibration(true);
                manager.createNotificationChannel(mChannel);
            }

            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            // Auto-cancel removes the notification when it is tapped, and BigTextStyle lets a long
            // message expand past one line.
            builder.setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(ScoremarkerDrawableIds.notificationIcon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(vibrate);

            Notification notification = builder.build();
            // Posting under id means a second alarm with the same id replaces the notification
            // already shown instead of adding another.
            manager.notify(id, notification);
        }
        catch (Exception e)
        {

        }
    }
}
