package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Intent;

/**
 * Every message type is ignored and handleMessage returns 0. The lifecycle hooks do nothing.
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
        return 0;
    }

    public void sendSupportMessageToServer(Intent data)
    {

    }
}
