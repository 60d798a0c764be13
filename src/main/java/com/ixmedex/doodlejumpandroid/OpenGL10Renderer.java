/*
 * Drives the game from the GL thread: each onDrawFrame takes the input events gathered by its
 * delegate, packs them into flat arrays and passes them to the native game loop through
 * NotificationCenter. Shutdown and the draw callbacks coordinate through threadState, so the GL
 * thread stops calling native code before the delegate and context are cleared. As a message
 * handler it also answers texture requests by drawing text into a bitmap with Canvas and uploading
 * it through the GL10 captured in onSurfaceCreated. The static flags outlive any one instance, so
 * only the first surface creation sends the system configuration.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.ScoremarkerDrawableIds;

public class OpenGL10Renderer implements GLSurfaceView.Renderer,MessageHandler
{
    /**
     * Set in onSurfaceCreated and cleared by Shutdown; the texture handlers do nothing while it is
     * null.
     */
    public GL10 gl10;
    private volatile OpenGL10RendererDelegate delegate = null;
    private ArrayList<UITouch> touchEvents = new ArrayList<UITouch>(MAX_TOUCHES);
    /**
     * Flattened input for native code: four floats per touch (id, event type, x, y), and in keys
     * two ints per key (key code, action).
     */
    private float[] touches = new float[4*MAX_TOUCHES];
    private ArrayList<UIKey> keyEvents = new ArrayList<UIKey>(MAX_KEYS);
    private int[] keys = new int[2*MAX_KEYS];
    /**
     * Static, so the ready state survives a new renderer instance; set by onSurfaceCreated or by
     * Msg_Native_Environment_Ready.
     */
    private static boolean nativeEnvironmentReady=false;
    private static boolean didDispatchSystemConfigurationMessage=false;
    private volatile Context mContext;


    private static final int MAX_TOUCHES = 16;
    private static final int MAX_KEYS = 16;

    /**
     * Thread state enumeration.
     */
    public enum ThreadState {
        NotStarted,
        Running,
        WaitForStop,
        Stopped
    }

    /**
     * Thread state variable. Volatile, as Shutdown on the UI thread polls what the GL thread sets.
     */
    volatile ThreadState threadState = ThreadState.NotStarted;

    public interface OpenGL10RendererDelegate {
        void exchangeInputEvents(ArrayList<UITouch> touches, ArrayList<UIKey> keys);
        int getWidth();
        int getHeight();
        float getOrientationCoefficient();
    }
    
    
    public OpenGL10Renderer(OpenGL10RendererDelegate delegate, Context context)
    {
        this.delegate = delegate;
        this.mContext = context;
        NotificationCenter.registerMessageHandler(this);    
    }

    /**
     * Gives the GL thread up to four polls, 8 ms apart, to acknowledge. A renderer that never
     * started goes straight to Stopped; a running one is set to WaitForStop, which the next
     * onDrawFrame turns into Stopped. Example: from Running, attempt 0 sets WaitForStop and
     * sleeps; if a frame was drawn meanwhile, attempt 1 sees Stopped and exits. After four
     * attempts the cleanup runs whether or not the GL thread answered.
     */
    public void Shutdown()
    {
        final int maxAttemptsCount = 4;
        for (int nAttempt=0; nAttempt < maxAttemptsCount; nAttempt++)
        {
            if (threadState == ThreadState.Stopped)
                break;

            ThreadState newState;

            // The lock makes the check-and-set atomic against onSurfaceCreated, which moves
            // NotStarted to Running under the same lock.
            synchronized (this) {
                if (threadState == ThreadState.NotStarted)
                {
                    threadState = ThreadState.Stopped;
                    newState = ThreadState.Stopped;
                }
                else if (threadState == ThreadState.Running)
                {
                    threadState = ThreadState.WaitForStop;
                    newState = ThreadState.WaitForStop;
                }
                else
                    newState = threadState;
            }

            if (newState != ThreadState.Stopped) {
                try {
                    final long cnWaitMilliseconds = 8;
                    Thread.sleep(cnWaitMilliseconds);
                } catch (Exception ex) {
                }
            } 
        }

        // Unregistering first stops further texture requests from reaching this instance; the
        // fields are then cleared, which the draw and surface callbacks allow for by reading them
        // once.
        NotificationCenter.unregisterMessageHandler(this);
        delegate=null;
        mContext=null;
        gl10=null;

    }

    @Override
    public int handleMessage(int msg_id, Object msg_data, int msg_flags) {
        switch (msg_id) {
            // Fills data.status and data.texture_id for the sender: both start at 0, and become 1
            // and the new texture name only if every step succeeds.
            case Messages.Msg_Generate_Scoremarker_Texture: {
                Messages.MsgGenerateScoremarkerTextureData data = (Messages.MsgGenerateScoremarkerTextureData)msg_data;
                data.status = 0;
                data.texture_id = 0;
                if (this.mContext != null && gl10 != null)
                {
                    Bitmap bmp;
                    try {
                        bmp = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(bmp);
                        // Flips the canvas vertically about its centre, so everything drawn lands
                        // mirrored top to bottom in the bitmap.
                        canvas.scale(+1,-1,((float)data.width)/2.0f,((float)data.height)/2.0f);

                        bmp.eraseColor(0);

                        Drawable profileDrawable = this.mContext.getResources().getDrawable(ScoremarkerDrawableIds.profile);

                        Typeface tf = Typeface.create("Helvetica",Typeface.BOLD);
                        Paint paint = new Paint();
                        paint.setTypeface(tf);
                        paint.setTextSize(12.0f * data.texture_multiplier);
                        paint.setAntiAlias(true);
                        paint.setARGB(0xff, 0x00, 0x00, 0x00);
                        paint.setTextAlign(Paint.Align.RIGHT);

                        // Row i puts the profile drawable from x 0 to 56 and y height-(24i+7) to
                        // height-(24i+3), all scaled by texture_multiplier, with the name
                        // right-aligned at x 54 on the row's top edge. Example: multiplier 1 and
                        // height 128 give row 0 between y 121 and 125, and row 1 between 97 and
                        // 101. Names longer than eight characters are cut to eight.
                        for (int i=data.local_names.length-1; i>-1; i--)
                        {
                            profileDrawable.setBounds((int)(0.0f*data.texture_multiplier), (int)(data.height-(24*i+7)*data.texture_multiplier), (int)(56.0f*data.texture_multiplier), (int)(data.height-(24*i+3)*data.texture_multiplier));
                            profileDrawable.draw(canvas);
                            canvas.drawText((data.local_names[i].length()>8) ? (data.local_names[i].substring(0,8)) : (data.local_names[i].substring(0,data.local_names[i].length())), 54.0f*data.texture_multiplier, data.height-(24*i+7)*data.texture_multiplier, paint);
                        }

                        for (int i=data.recent_names.length-1; i>-1; i--)
                        {
                            profileDrawable.setBounds((int)(0.0f*data.texture_multiplier), (int)(data.height-(24*i+7)*data.texture_multiplier), (int)(56.0f*data.texture_multiplier), (int)(data.height-(24*i+3)*data.texture_multiplier));
                            profileDrawable.draw(canvas);
                            canvas.drawText((data.recent_names[i].length()>8) ? (data.recent_names[i].substring(0,8)) : (data.recent_names[i].substring(0,data.recent_names[i].length())), 54.0f*data.texture_multiplier, data.height-(24*i+7)*data.texture_multiplier, paint);
                        }

                        // Generates a texture name, binds it, selects linear filtering and uploads
                        // the bitmap as level 0; the bitmap is recycled once the upload returns.
                        int []texture_list = new int[1];
                        gl10.glGenTextures(1,texture_list,0);
                        gl10.glBindTexture(GL10.GL_TEXTURE_2D,texture_list[0]);
                        gl10.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
                        gl10.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);

                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
                        bmp.recycle();

                        data.status = 1;
                        data.texture_id = texture_list[0];
                    } catch (Exception ex) {
                        Log.e("DoodleJump","Failed to generate scoremarker texture!");
                    }
                }
                break;
            }
            case Messages.Msg_Generate_Currency_Texture: {
                Messages.MsgGenerateCurrencyTextureData data = (Messages.MsgGenerateCurrencyTextureData)msg_data;
                data.status = 0;
                data.texture_id = 0;
                if (this.mContext != null && gl10 != null)
                {
                    Bitmap bmp;
                    try {
                        bmp = Bitmap.createBitmap(data.width,data.height, Bitmap.Config.ARGB_4444);
                        Canvas canvas = new Canvas(bmp);
                        bmp.eraseColor(0);

                        Typeface tf = Typeface.create("Helvetica",Typeface.BOLD);
                        Paint paint = new Paint();
                        paint.setTypeface(tf);
                        paint.setTextSize(12.0f*data.texture_multiplier);
                        paint.setAntiAlias(true);
                        paint.setARGB(0xff,0x00,0x00,0x00);
                        paint.setTextAlign(Paint.Align.CENTER);

                        for (int i=0; i<data.texts.length; i++) {
                            Rect txt_size = new Rect();
                            paint.getTextBounds(data.texts[i],0,data.texts[i].length(),txt_size);
                            // x uses integer arithmetic, (width/2)*256/width, which is 128 for any
                            // even width and 127 for width 201, then scaled; y is the scaled row
                            // centre 50i+25 plus half the text height from getTextBounds. Example:
                            // multiplier 1, i 1 and text 10 pixels tall give baseline y 80.
                            canvas.drawText(data.texts[i], ((data.width/2)*256/data.width)*data.texture_multiplier, ((50*i+25)*data.texture_multiplier) + Math.abs(txt_size.height())/2, paint);
                        }

                        int []texture_list = new int[1];
                        gl10.glGenTextures(1,texture_list,0);
                        gl10.glBindTexture(GL10.GL_TEXTURE_2D,texture_list[0]);
                        gl10.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
                        gl10.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
                        GLUtils.texImage2D(GL10.GL_TEXTURE_2D,0,bmp,0);
                        bmp.recycle();

                        data.status = 1;
                        data.texture_id = texture_list[0];
                    } catch (Exception ex) {
                        Log.e("DoodleJump","Failed to generate currency texture!");
                    }
                }
                break;
            }
            // Lets the native side mark itself ready; the flag is static, so it holds for every
            // renderer instance.
            case Messages.Msg_Native_Environment_Ready:
                nativeEnvironmentReady = true;
                break;
            default:
                break;
        }
        return 0;
    }

    public boolean isNativeEnvironmentReady() {
        return nativeEnvironmentReady;
    }

    @Override
    public void onDrawFrame(GL10 gl) 
    {
        // Stopped and WaitForStop skip all native calls; turning WaitForStop into Stopped here is
        // what Shutdown waits for.
        switch (threadState) {
            case Stopped:
                return;

            case WaitForStop:
                threadState = ThreadState.Stopped;
                return;

            case NotStarted:
            case Running:
                // Input is exchanged even before the native side is ready. Events taken while not
                // ready are returned to the pools at the next exchange, so they are dropped. The
                // delegate is read once, as Shutdown may clear it meanwhile.
                OpenGL10RendererDelegate currentDelegate = delegate;
                if (currentDelegate != null)
                    currentDelegate.exchangeInputEvents(touchEvents, keyEvents);

                if (nativeEnvironmentReady) {
                    NotificationCenter.updateScheduler();

                    // At most MAX_TOUCHES touches and MAX_KEYS keys are copied, so the fixed
                    // arrays never overflow; extra events in the lists are not passed to native
                    // code.
                    int n = Math.min(touchEvents.size(),MAX_TOUCHES);
                    int index = 0;
                    for (int i=0; i<n; i++) {
                        UITouch e = touchEvents.get(i);
                        touches[index++] = e.id;
                        touches[index++] = e.eventType;
                        touches[index++] = e.x;
                        touches[index++] = e.y;
                    }

                    int nKeys = Math.min(keyEvents.size(),MAX_KEYS);
                    index = 0;
                    for (int i=0; i<nKeys; i++) {
                        UIKey e = keyEvents.get(i);
                        keys[index++] = e.keyCode;
                        keys[index++] = e.action;
                    }
                    // The counts go with the arrays, since entries past them still hold data from
                    // earlier frames.
                    NotificationCenter.runGameLoopNative(n, touches, nKeys, keys);
                }
                break;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
        GLES10.glViewport(0, 0, width, height);
        // Both are read once, as Shutdown may clear them on another thread meanwhile.
        OpenGL10RendererDelegate currentDelegate = delegate;
        Context context = this.mContext;
        if (currentDelegate != null && context != null) {
            float orientationCoefficient = currentDelegate.getOrientationCoefficient();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            NotificationCenter.surfaceChangedSensors(display.getRotation(), orientationCoefficient);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
        gl10 = gl;
        synchronized (this) {
            // Only NotStarted becomes Running, so a surface created after Shutdown has set
            // WaitForStop or Stopped does not resume drawing.
            if (threadState == ThreadState.NotStarted)
                threadState = ThreadState.Running;
        }

        // The first creation in the process sends a configuration built from the delegate's size
        // and marks native code ready; every later creation asks native code to rebuild its
        // graphics data instead.
        if (!didDispatchSystemConfigurationMessage) {
            NotificationCenter.sendMessage(Messages.Msg_System_Configuration, Messages.MsgSystemConfigurationData.createSystemConfigurationMessage(mContext, delegate.getWidth(), delegate.getHeight()), 0, 0);
            didDispatchSystemConfigurationMessage = true;
            nativeEnvironmentReady = true;

        } else
            NotificationCenter.sendMessage(Messages.Msg_Rebuild_Graphics_Data, null, 0, 0);
	}
}
