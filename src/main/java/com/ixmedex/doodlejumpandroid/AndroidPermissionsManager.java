/*
 * Answers permission and settings requests that arrive through the message system, acting on
 * behalf of MainActivity. handleMessage reacts to three message types: the result of two specific
 * alert dialogs, a request to check permissions, and a request to open the system settings screen.
 * Each path either calls into MainActivity or replies with Msg_Android_Permissions_Settings_Ready
 * or a Msg_Show_Alert_Dialog message. The lifecycle methods do nothing, and handleMessage returns
 * 0 for every message.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.safedk.android.utils.Logger;

public class AndroidPermissionsManager implements MessageHandler
{
    /**
     * Cast to MainActivity wherever it is used, so the constructor must receive a MainActivity or
     * that cast throws ClassCastException.
     */
    private Activity mActivity;
    private Context mContext;

    public AndroidPermissionsManager(Activity activity)
    {
        mActivity = activity;
        mContext = activity;
    }

    public void onStart()
    {

    }

    public void onStop()
    {

    }

    public void onResume()
    {

    }

    public void destroy()
    {

    }

    /**
     * obj must hold the type each case casts it to; other message types fall through and 0 is
     * returned.
     */
    public int handleMessage(int messageType, Object obj, int value)
    {
        switch (messageType)
        {
            case Messages.Msg_Alert_Dialog_Result:
            {
                UtilityMessageHandler.AlertDialogResultData data = (UtilityMessageHandler.AlertDialogResultData) obj;

                if (data != null)
                {
                    int dialogId = data.alert_dialog_id;

                    // For dialog 1000002 the positive button leads to permissions or to app
                    // settings, depending on a saved flag, and any other button only sends the
                    // ready message.
                    if (dialogId == 1000002)
                    {
                        if (data.positive_button_selected == true)
                        {
                            MainActivity activity = (MainActivity) mActivity;

                            if (activity != null)
                            {
                                SharedPreferences sharedPref = activity.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                                // A flag that was never stored counts as false; when it is true,
                                // the user is sent to the application settings page instead of
                                // getting another permission request.
                                boolean isSet = sharedPref.getBoolean("isNeverAskForPermissionSet", false);

                                if (isSet == true)
                                {
                                    activity.openApplicationSettings();
                                }
                                else
                                {
                                    activity.requestPermissions();
                                }
                            }
                        }
                        else
                        {
                            // Declining opens nothing and replies at once with Settings_Ready.
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
                        }
                    }
                    else if (dialogId == 1000001)
                    {
                        // Dialog 1000001 requests permissions whichever button was pressed.
                        MainActivity activity = (MainActivity) mActivity;

                        if (activity != null)
                        {
                            activity.requestPermissions();
                        }
                        else
                        {
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
                        }
                    }
                }
            } break;

            case Messages.Msg_Launch_Android_Permissions_Settings:
            {
                MainActivity activity = (MainActivity) mActivity;

                if (activity != null)
                {
                    activity.checkForPermissions();
                }
                else
                {
                    NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
                }
            } break;

            case Messages.Msg_Launch_Android_Settings:
            {
                boolean success = false;

                try
                {
                    if (mActivity != null)
                    {
                        // success is set before the activity starts, so an exception from the
                        // start resets it to false; a null mActivity leaves it false as well, and
                        // both cases show the alert below.
                        success = true;
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivityWithLogging(mActivity, intent);
                    }
                }
                catch (Exception e)
                {
                    success = false;
                }

                if (success == false)
                {
                    Messages.MsgShowAlertDialogData data = new Messages.MsgShowAlertDialogData();
                    // Dialog id -1 matches neither dialog case above, so its result is ignored
                    // when it comes back here.
                    data.alert_dialog_id = -1;
                    data.message = "Could not load settings";
                    data.positive_button_text = "OK";
                    data.negative_button_text = null;
                    data.neutral_button_text = null;
                    data.title = "Attention";
                    data.user_data = 0;

                    NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, data, 0, 0);
                }
            } break;
        }

        return 0;
    }

    /**
     * Logs the call and then starts the activity; a null intent is logged but never started.
     */
    public static void startActivityWithLogging(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        activity.startActivity(intent);
    }
}
