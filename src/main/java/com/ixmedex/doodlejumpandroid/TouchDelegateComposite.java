/*
 * The superclass gets an empty Rect, so its own hit area is never used and all the work happens in
 * the override. Delegates are tried in the order they were added, and each one sees every event,
 * even after an earlier one has handled it.
 */
package com.ixmedex.doodlejumpandroid;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

/**
 * A TouchDelegate that hands each event to every delegate added to it, so one view can enlarge
 * the touch areas of several children.
 */
public class TouchDelegateComposite extends TouchDelegate {
    private final ArrayList<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

    public TouchDelegateComposite(View view) {
        super(new Rect(), view);
    }

    public void addDelegate(TouchDelegate delegate) {
        delegates.add(delegate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (TouchDelegate delegate : delegates) {
            // Each delegate moves the event into its view's coordinates, so each gets its own copy.
            MotionEvent copy = MotionEvent.obtain(event);
            // |= is used rather than || so later delegates still run; the result is true if any
            // delegate handled the event.
            handled |= delegate.onTouchEvent(copy);
            // The copy comes from MotionEvent's pool and goes back to it once this delegate is
            // done with it.
            copy.recycle();
        }
        return handled;
    }
}
