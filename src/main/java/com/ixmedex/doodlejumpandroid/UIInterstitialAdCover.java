/*
 * A transparent full-screen layer placed over the activity's content that swallows key and touch
 * input for 1200 ms, then removes itself; if adding it fails, it removes itself at once.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class UIInterstitialAdCover extends RelativeLayout implements Runnable {
    public UIInterstitialAdCover(Activity activity) {
        super(activity);
        try {
            setBackgroundColor(0);
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            // -1 by -1 is MATCH_PARENT in both directions, so the cover fills the whole content
            // area.
            activity.addContentView(this, new ViewGroup.LayoutParams(-1, -1));
            // Swallows input briefly, then removes itself.
            Handler h = new Handler();
            // Handler() binds to the calling thread's Looper, so the cover must be built on a
            // thread that has one, such as the UI thread.
            h.postDelayed(this, 1200L);
        } catch (Exception e) {
            removeViewFromParent();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // Returning true marks every key, back included, as handled.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent act) {
        super.onTouchEvent(act);
        return true;
    }

    public void removeViewFromParent() {
        try {
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
        } catch (Exception e) {
        }
    }

    @Override // java.lang.Runnable
    public void run() {
        removeViewFromParent();
    }
}
