/*
 * Animates an image in a looping hop and wobble by rebuilding its image matrix and margins on a
 * Handler timer. On first attach it sizes itself from display density and
 * TournamentsManager.viewScale and records the resulting matrix and margins as a baseline. Every
 * frame is applied to a copy of that baseline, so poses never accumulate. The timer steps through
 * a 55-frame cycle about every 19 ms while the view is attached, starting at a random frame.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Random;

public class PrizeBoxView extends AppCompatImageView {
	private Context mContext = null;
	
	private TextView btnLabel = null;
	
	/**
	 * Created on the constructing thread, so frames run on that thread's looper.
	 */
	private Handler handler = new Handler();
	
	public PrizeBoxView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public PrizeBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PrizeBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	private boolean sizeAligned = false;
	/**
	 * Position in the 55-frame cycle, 0 to 54.
	 */
	private int frameId = 0;
	private Matrix startMatrix = null;
	private ViewGroup.MarginLayoutParams startLayoutParams = null;
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Sizing runs only on the first attach. Each attach starts the timer, which detaching
		// stops.
		if(!sizeAligned)
		{
			// Define view size properties
	        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			float view_size_scale = TournamentsManager.viewScale;
	        // The cast needs the parent to supply margin layout params, which applyMatrix3D also
	        // edits. Example: density 2 and viewScale 1 give a 72 x 64 px view.
	        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams(); 
	        lp.width = (int)(36 * dm.density * view_size_scale);
	        lp.height = (int)(32 * dm.density * view_size_scale);
	        setLayoutParams(lp);
	        // A copy, because getLayoutParams returns the live object that applyMatrix3D later
	        // changes; the copy keeps the original margins as the baseline.
	        startLayoutParams = new ViewGroup.MarginLayoutParams(lp);
	        
	        startMatrix = new Matrix(getImageMatrix());
	        // Example: density 3 and viewScale 1 scale the image by 1.5.
	        startMatrix.postScale(dm.density * view_size_scale / (float)2, dm.density * view_size_scale / (float)2);
	        setImageMatrix(startMatrix);
	        handler.postDelayed(timerRunnable, 0);
	        sizeAligned = true;
		}
		else
			handler.postDelayed(timerRunnable, 0);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		handler.removeCallbacks(timerRunnable);
	}
	
	private void applyMatrix3D(float dx, float dy, float dAngle, float dZoomX, float dZoomY)
	{
		Matrix m = new Matrix(startMatrix);
		// Rotation pivots on the view centre and scaling on its bottom centre, so a squash keeps
		// the bottom edge in place while the top moves.
		m.postRotate(dAngle, getWidth() / 2f, getHeight() / 2f);
		m.postScale(dZoomX, dZoomY, getWidth() / 2f, getHeight());
		setImageMatrix(m);
		ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams)getLayoutParams();
		// Offsets are scaled by viewScale: dy of -10 with viewScale 1.5 adds 15 px to the baseline
		// bottom margin; every frame passes dx as 0.
		mLayoutParams.bottomMargin = (int)(startLayoutParams.bottomMargin - dy * TournamentsManager.viewScale);
		mLayoutParams.leftMargin = (int)(startLayoutParams.leftMargin + dx * TournamentsManager.viewScale);
		setLayoutParams(mLayoutParams);
	}
	
	private boolean doAnimate()
	{
		// Frames 28 to 52 and 54 fall to the default case and apply nothing, so the rest pose from
		// frame 27 holds for at least about 475 ms before the cycle repeats.
		if(frameId > 54)
		{
			frameId = 0;
		}
		switch (frameId) {
		// Frames 0 to 2 squash the image to 0.8 and then 0.9 of its height.
		case 0:
			applyMatrix3D(0, 0, 0, 1f, 1f);
			break;
		case 1:
			applyMatrix3D(0, 0, 0, 1f, 0.8f);
			break;	
		case 2:
			applyMatrix3D(0, 0, 0, 1f, 0.9f);
			break;				
		// Frames 3 to 21 keep it raised by 10 while the angle swings between -20 and +20 degrees.
		case 3:
			applyMatrix3D(0, 0f-10, 0, 1f, 1f);
			break;
		case 4:
			applyMatrix3D(0, 0f-10, 0f-20, 1f, 1f);
			break;
		case 5:
			applyMatrix3D(0, 0f-10, 0f-14, 1f, 1f);
			break;
		case 6:
			applyMatrix3D(0, 0f-10, 0f-7, 1f, 1f);
			break;
		case 7:
			applyMatrix3D(0, 0f-10, 0, 1f, 1f);
			break;
		case 8:
			applyMatrix3D(0, 0f-10, +7, 1f, 1f);
			break;
		case 9:
			applyMatrix3D(0, 0f-10, +14, 1f, 1f);
			break;
		case 10:
			applyMatrix3D(0, 0f-10, +20, 1f, 1f);
			break;
		case 11:
			applyMatrix3D(0, 0f-10, +10, 1f, 1f);
			break;	
		case 12:
			applyMatrix3D(0, 0f-10, 0, 1f, 1f);
			break;			
		case 13:
			applyMatrix3D(0, 0f-10, 0f-10, 1f, 1f);
			break;	
		case 14:
			applyMatrix3D(0, 0f-10, 0f-20, 1f, 1f);
			break;		
		case 15:
			applyMatrix3D(0, 0f-10, 0f-10, 1f, 1f);
			break;		
		case 16:
			applyMatrix3D(0, 0f-10, 0, 1f, 1f);
			break;
		case 17:
			applyMatrix3D(0, 0f-10, +10, 1f, 1f);
			break;
		case 18:
			applyMatrix3D(0, 0f-10, +20, 1f, 1f);
			break;
		case 19:
			applyMatrix3D(0, 0f-10, +14, 1f, 1f);
			break;
		case 20:
			applyMatrix3D(0, 0f-10, +7, 1f, 1f);
			break;		
		case 21:
			applyMatrix3D(0, 0f-10, 0, 1f, 1f);
			break;
		// Frames 22 and 23 squash while raised; 24 to 26 land squashed and recover, and frame 27
		// restores the rest pose.
		case 22:
			applyMatrix3D(0, 0f-10, 0, 1f, 0.93f);
			break;
		case 23:
			applyMatrix3D(0, 0f-10, 0, 1f, 0.86f);
			break;
		case 24:
			applyMatrix3D(0, 0f, 0, 1f, 0.8f);
			break;
		case 25:
			applyMatrix3D(0, 0f, 0, 1f, 0.8f);
			break;
		case 26:
			applyMatrix3D(0, 0f, 0, 1f, 0.9f);
			break;
		case 27:
			applyMatrix3D(0, 0f, 0, 1f, 1f);
			break;		
		case 53:
			applyMatrix3D(0, 0f, 0, 1f, 1f);
			break;
		default:
			break;
		}
		frameId++;
    	// Always true, so the timer keeps rescheduling until onDetachedFromWindow removes it.
    	return true;
	}
	
	private void init()
	{
		// Define image scale type as Matrix
		setScaleType(ScaleType.MATRIX);
		// A random start from 0 to 19 places separate instances at different points in the cycle.
		frameId = new Random().nextInt(20);
	}

	private Runnable timerRunnable = new Runnable() {		
		public void run() {
			if(doAnimate())
			{
				// At 19 ms per frame, a full 55-frame cycle takes at least about 1.05 s.
				handler.postDelayed(timerRunnable, 19);
			}
		}
	};	
}
