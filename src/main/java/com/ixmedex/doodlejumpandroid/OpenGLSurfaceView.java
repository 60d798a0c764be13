/*
 * Hosts the OpenGL ES 1 renderer and acts as its delegate. Touch and key callbacks on the UI
 * thread wrap each event in a pooled object and queue it. On the GL thread, exchangeInputEvents
 * swaps those queues for the lists the renderer used last frame. Every step that touches the
 * queues holds the lock on this view. When the activity is declared sensor-portrait, accelerometer
 * callbacks recompute an orientation sign of 1 or -1, which the renderer forwards to native code.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class OpenGLSurfaceView extends GLSurfaceView implements SensorEventListener,OpenGL10Renderer.OpenGL10RendererDelegate {
    /**
     * Events queued since the last exchange; access them only while holding the lock on this view.
     */
    ArrayList<UITouch> touchEvents = new ArrayList<UITouch>(64);
    ArrayList<UIKey> keyEvents = new ArrayList<UIKey>(16);
    Pool<UITouch> freeTouchPool;
    Pool<UIKey> freeKeyPool;
    private OpenGL10Renderer mRenderer = null;
    /**
     * 1 or -1; both signs stay 1 unless upside-down handling is enabled.
     */
    private float mOrientation =1 ;
    private float mInitialOrientation = 1;
    private boolean isUpsideDownConfiguration = false;
    private Activity mActivity = null;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    public OpenGLSurfaceView(Context context) {
        super(context);
        // The context must be an Activity; the cast fails otherwise.
        this.mActivity = (Activity)context;
        this.mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        this.mAccelerometer = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


        NotificationCenter.mSurfaceView = this;
        this.freeTouchPool = new Pool<UITouch>(64, new Pool.PoolObjectFactory<UITouch>() {
            @Override
            public UITouch createObject() {
                return new UITouch();
            }
        });
        this.freeKeyPool = new Pool<UIKey>(16, new Pool.PoolObjectFactory<UIKey>() {
            @Override
            public UIKey createObject() {
                return new UIKey();
            }
        });

        // GLSurfaceView requires the EGL version and config chooser to be set before setRenderer;
        // false asks for a config without a depth buffer.
        setEGLContextClientVersion(1);
        setEGLConfigChooser(false);
        mRenderer = new OpenGL10Renderer(this,context);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // setPreserveEGLContextOnPause is looked up by reflection, so on a platform without it the
        // call fails and is logged, and the view works on without it.
        try {
            Class<?> classURI;
            classURI = Class.forName("android.opengl.GLSurfaceView");
            Method getSPC= classURI.getMethod("setPreserveEGLContextOnPause", new Class[] { boolean.class });
            getSPC.invoke(this, new Object[] { true });
        }
        catch(Throwable thr) {
            Log.d("DEBUG", "No multiple GL context support.");
        }
        enableUpSideDownModeIfAvailable();
        enableImmersiveModeIfAvailable();
    }
    private void enableUpSideDownModeIfAvailable() {
        PackageManager pm = this.mActivity.getPackageManager();
        this.isUpsideDownConfiguration = false;
        try {
            ActivityInfo ai = pm.getActivityInfo(this.mActivity.getComponentName(),0);
            // Upside-down handling is enabled only when the activity's declared orientation is
            // sensor portrait; a failed lookup leaves it off.
            if(ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                this.isUpsideDownConfiguration = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            this.isUpsideDownConfiguration = false;
        }
        if(this.isUpsideDownConfiguration) {
            try {
                WindowManager wm = this.mActivity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                int rotation = display.getRotation();
                // A display already at 180 degrees at construction becomes the reference, so later
                // signs are relative to it.
                switch(rotation) {
                    case Surface.ROTATION_180:
                        this.mInitialOrientation = -1;
                        break;

                    default:
                        this.mInitialOrientation = 1;
                        break;
                }
            }
            catch (Exception exception) {
                this.isUpsideDownConfiguration = false;
                this.mInitialOrientation = 1;
                this.mOrientation = 1;
            }
        }
    }
    /**
     * Stops sensor updates and shuts down the renderer, in that order.
     */
    public void destroy() {
        if(this.mSensorManager != null) {
            this.mSensorManager.unregisterListener(this);
            this.mAccelerometer = null;
            this.mSensorManager = null;
        }
        if(this.mRenderer != null)
            this.mRenderer.Shutdown();
    }
    public void enableImmersiveModeIfAvailable()
    {
        // Hides the status and navigation bars and keeps the layout stable; sticky immersive lets
        // swiped-in bars hide again.
        int nSystemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        setSystemUiVisibility(nSystemUiVisibility);
    }
    @Override
    public void exchangeInputEvents(ArrayList<UITouch> touches, ArrayList<UIKey> keys) {
        synchronized (this) {
            int n = touches.size();
            for (int i = 0; i < n; i++)
                this.freeTouchPool.free(touches.get(i));
            touches.clear();

            n = this.touchEvents.size();
            for (int i = 0; i < n; i++)
                touches.add(this.touchEvents.get(i));
            this.touchEvents.clear();

            n = keys.size();
            for (int i = 0; i < n; i++)
                this.freeKeyPool.free(keys.get(i));
            keys.clear();

            n = this.keyEvents.size();
            for (int i = 0; i < n; i++)
                keys.add(this.keyEvents.get(i));
            this.keyEvents.clear();
        }
    }
    @Override
    public float getOrientationCoefficient()
    {
        return this.mOrientation;
    }
    public boolean isNativeEnvironmentReady()
    {
        if(this.mRenderer != null)
            return this.mRenderer.isNativeEnvironmentReady();
        return false;
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only onKeyDown is overridden, so the recorded action is mapped from what arrives here:
        // down to 0, up to 1, anything else to -1.
        synchronized (this) {
            UIKey key = this.freeKeyPool.obtain();
            key.keyCode = keyCode;
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    key.action = 0;
                    break;
                case KeyEvent.ACTION_UP:
                    key.action = 1;
                    break;
                default:
                    key.action = -1;
                    break;
            }

            this.keyEvents.add(key);
        }
        // The event still goes to default handling; queuing it does not consume it.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onPause() {
        // Sensor listening is paired with the GL thread's pause and resume.
        this.mSensorManager.unregisterListener(this);
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        this.mSensorManager.registerListener(this, this.mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
    @Override
    public void onSensorChanged( SensorEvent event) {
        // The event's values are not read; each accelerometer event only re-reads the display
        // rotation. Example: with an initial sign of -1, rotation 0 gives -1 and rotation 180
        // gives 1.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && this.isUpsideDownConfiguration && this.mActivity != null) {
            WindowManager wm = this.mActivity.getWindowManager();
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            switch(rotation) {
                case Surface.ROTATION_180:
                    this.mOrientation = -1 * this.mInitialOrientation;
                    break;
                default:
                    this.mOrientation = 1 * this.mInitialOrientation;
                    break;
            }
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        synchronized (this) {
            UITouch touch = this.freeTouchPool.obtain();
            // Only the pointer named by the action index is recorded; for moves that index is 0,
            // so only the first pointer's position is queued.
            int pointerIdx = e.getActionIndex();
            touch.id = e.getPointerId(pointerIdx);
            touch.x = e.getX(pointerIdx);
            touch.y = e.getY(pointerIdx);
            // the masked action drops the pointer index bits of secondary pointers
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Codes for native code: 0 down, 1 move, 2 up, and -1 for others such as
                    // cancel.
                    touch.eventType = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch.eventType = 1;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    touch.eventType = 2;
                    break;
                default:
                    touch.eventType =-1;
                    break;
            }
            this.touchEvents.add(touch);

            // Every touch is consumed.
            return true;
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the system UI flags whenever focus returns.
        if(hasFocus)
            enableImmersiveModeIfAvailable();
    }
}
