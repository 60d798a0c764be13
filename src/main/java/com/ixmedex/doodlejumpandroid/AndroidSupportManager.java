package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Native -24 opens the support form (FormActivity, request 1001) with the game's support info;
 * the form's result goes to native code as -25. Other messages are ignored and handleMessage
 * returns 0. The lifecycle hooks do nothing.
 */
public class AndroidSupportManager implements MessageHandler
{
    final static String TAG = "DoodleJump";
    private Activity mActivity;

    public AndroidSupportManager(Activity activity)
    {
        mActivity = activity;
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

    public int handleMessage(int messageType, Object obj, int value)
    {
        if(messageType == Messages.Msg_Android_Show_Support_Popup)
        {
            Messages.MsgAndroidSupportInfoData info = (Messages.MsgAndroidSupportInfoData)obj;
            Intent intent = new Intent(mActivity, FormActivity.class);
            intent.putExtra("INVENTORY", info.inventory);
            intent.putExtra("NUMBEROFSESSIONS", info.numberOfSessions);
            intent.putExtra("NUMBEROFACHIEVEMENTS", info.numberOfAchievements);
            intent.putExtra("TOTALPLAYTIME", info.totalPlayTime);
            // The row after the form's three categories is its hint
            intent.putExtra("CATEGORY", 3);
            MainActivity.startActivityForResultSafely(mActivity, intent, 1001);
        }
        return 0;
    }

    // The native core holds the game's servers, so the form goes to it as one "|"-joined text
    public void sendSupportMessageToServer(Intent data)
    {
        Bundle b = data.getExtras();
        Messages.MsgStringMessageData message = new Messages.MsgStringMessageData();
        message.message_text = TextUtils.join("|", new Object[] { b.getString("NAME"), b.getString("EMAIL"),
                b.getString("MESSAGE"), b.getInt("CATEGORY"), b.getString("INVENTORY"), b.getInt("NUMBEROFSESSIONS"),
                b.getInt("NUMBEROFACHIEVEMENTS"), b.getInt("TOTALPLAYTIME") });
        NotificationCenter.sendMessage(Messages.Msg_Android_Support_Message, message, 0, 0);
    }
}
