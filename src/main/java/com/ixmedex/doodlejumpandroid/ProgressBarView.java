/*
 * Spinner image that turns its drawable a full 360 degrees about its centre every 1500 ms, at
 * constant speed and without end. The first attach scales the layout size by
 * TournamentsManager.viewScale and starts the rotation; later attaches do neither. setHidden stops
 * the rotation and takes the view out of layout.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import unnamed.ScoremarkerDrawableIds;

public class ProgressBarView extends AppCompatImageView
{
    private Context mContext = null;
    
    public ProgressBarView(Context context)
    {
        super(context);
		this.mContext = context;
        init();
    }

    public ProgressBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
		this.mContext = context;
        init();
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
		this.mContext = context;
        init();
    }
    
    private boolean sizeAligned = false;
	private RotateAnimation rotate = null;

    private void init()
    {
        // Set drawable as image view content
        setImageDrawable(mContext.getResources().getDrawable(ScoremarkerDrawableIds.progressSpinner));
        rotate = new RotateAnimation(
            0f, 
            360f,
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f, // Pivot X
            RotateAnimation.RELATIVE_TO_SELF,
            0.5f // Pivot Y
        );
        rotate.setDuration(1500);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setRepeatMode(-1);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (!sizeAligned)
        {
        	// Define view size properties
            Resources.getSystem().getDisplayMetrics();
            float view_size_scale = TournamentsManager.viewScale;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
            // Compound assignment truncates back to int: a width of 50 with viewScale 1.25 becomes
            // 62.
            lp.width *= view_size_scale;
            lp.height *= view_size_scale;
            setLayoutParams(lp);
            // If setHidden ran before the first attach, rotate is null and the view is sized
            // without any animation.
            if (rotate != null)
                startAnimation(rotate);
            sizeAligned = true;
        }
    }
    
    public void setHidden()
    {
    	clearAnimation();
    	rotate = null;
    	// Unlike INVISIBLE, GONE also frees the space the spinner took in its parent's layout.
    	setVisibility(View.GONE);
    }
}
