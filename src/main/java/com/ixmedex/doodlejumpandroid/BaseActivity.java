/*
 * Forwards its lifecycle to NotificationCenter in a fixed order. Sensors are set up at create, and
 * pause and resume act on the GL view and the sensors before the message goes out. On destroy the
 * message is sent before the GL view and NotificationCenter are torn down, so handlers can still
 * react to it. The back key is left to the game through its message.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The activity that holds the game's GL view. It tells the handlers and native code about its
 * lifecycle: -4 on start, -5 on stop, 28 on pause, 29 on resume, -6 on destroy and -7 on back,
 * and resumes, pauses and destroys the GL view and the native sensors with it. Every key event it
 * gets is queued for the game loop by the GL view.
 */
public class BaseActivity extends Activity {
    protected OpenGLSurfaceView glView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The GL view is created here but not attached to any layout in this class.
        glView = new OpenGLSurfaceView(this);
        NotificationCenter.initSensors();
    }

    @Override
    public void onStart() {
        super.onStart();
        NotificationCenter.sendMessage(Messages.Msg_On_Start, null, 0, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        NotificationCenter.sendMessage(Messages.Msg_On_Stop, null, 0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        glView.onPause();
        NotificationCenter.pauseSensors();
        NotificationCenter.sendMessage(Messages.Msg_Pause, null, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        glView.onResume();
        NotificationCenter.resumeSensors();
        NotificationCenter.sendMessage(Messages.Msg_Resume, null, 0, 0);
    }

    @Override
    public void onDestroy() {
        // Sent first, while the GL view and NotificationCenter still exist.
        NotificationCenter.sendMessage(Messages.Msg_On_Destroy, null, 0, 0);
        glView.destroy();
        NotificationCenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event, down or up, goes to onKeyDown. super still dispatches it afterwards, so
        // the view hierarchy sees it as well.
        glView.onKeyDown(event.getKeyCode(), event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity is not finished here.
        NotificationCenter.sendMessage(Messages.Msg_On_Back_Pressed, null, 0, 0);
    }
}
