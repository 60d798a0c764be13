/*
 * Shows an AerServ banner as a screen-covering overlay with a close button, so a banner can act as
 * an interstitial. The constructor builds a preloading config with this object as event listener,
 * creates the banner, and lays it out in a dimmed RelativeLayout with the close button. SDK events
 * set the availability flag that isReady() returns, and a failure is passed to the delegate.
 * show() attaches the container to the activity's content. The close button, the back button and
 * destroy() detach it and report a dismissal. load() rebuilds the banner inside the same container
 * from the same config.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.aerserv.sdk.AerServBanner;
import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.dormetix.doodlejump.R;

import java.util.List;

public final class AerServBannerObject implements View.OnClickListener, AerServEventListener
{	
	/**
	 * Replaced by a new banner on every load(), while the container and exit button stay for the
	 * object's whole life.
	 */
	private AerServBanner adBanner = null;
	private AerServConfig adConfig;
	
	private RelativeLayout adContainer;
	private ImageButton exitButton;
	
	private Activity mActivity;
	
	public String adUnitId = "";
	
	public interface AerServBannerInterstitialListener
	{
		void onAerServBannerInterstitialFailedToLoad(AerServBannerObject adObject);
		void onAerServBannerInterstitalDismissed(AerServBannerObject adObject);
	}
	
	/**
	 * True only between an AD_LOADED or PRELOAD_READY event and the next load() or AD_FAILED;
	 * isReady() returns it.
	 */
	private boolean isAdvertisementAvailable = false;
	
	private AerServBannerInterstitialListener delegate;

	public AerServBannerObject(Activity activity, String adUnitId, AerServBannerInterstitialListener inDelegate)
	{
		mActivity = activity;
		this.adUnitId = adUnitId;
		delegate = inDelegate;
		
		isAdvertisementAvailable = false;
		
		// The same config, with preload on and this object as listener, is reused by every load(),
		// so each new banner reports through onAerServEvent.
		adConfig = new AerServConfig(mActivity, this.adUnitId)
			.setEventListener(this)
			.setPreload(true);
		
		adBanner = new AerServBanner(mActivity);
		adBanner.configure(adConfig).show();
		
		adContainer = new RelativeLayout(activity);
		// ARGB colour: black with alpha 0xa8, dimming the game behind the banner.
		adContainer.setBackgroundColor(0xa8000000);
		
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);

		adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The banner fills the width and is centred; the exit button below is positioned relative
		// to it.
		adContainer.addView(adBanner, adLayoutParams);
		
		exitButton = new ImageButton(activity);
		exitButton.setImageResource(R.drawable.close);
		exitButton.setBackgroundColor(0);
		exitButton.setOnClickListener(this);
		
		RelativeLayout.LayoutParams exitButtonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Puts the close button above the banner, against the right edge of the container.
		exitButtonLayoutParams.addRule(RelativeLayout.ABOVE, adBanner.getId());
		exitButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		adContainer.addView(exitButton, exitButtonLayoutParams);
	}
	
    public void destroy() 
    {
    	// Notification comes before remove(), since isPresented() checks the container's parent,
    	// which remove() clears.
    	if(isPresented() && delegate != null)
    		delegate.onAerServBannerInterstitalDismissed(this);
    	
    	remove();
    	
    	if(adContainer != null)
    	{
    		adContainer.removeAllViews();
    	}
    	
    	if(adBanner != null)
    	{
    		adBanner.kill();
    		adBanner = null;
    	}
    	
    	// After this the object must not be reused: show(), remove() and isPresented() all
    	// dereference adContainer.
    	delegate = null;
    	adContainer = null;
    	exitButton = null;
    	
        mActivity = null;
    }
    
	public boolean isPresented()
	{
		return adContainer.getParent() != null;
	}
    
    public boolean isReady() 
    {
        return isAdvertisementAvailable;
    }
    
    public void load() 
    {
    	// With no config nothing happens. Otherwise the old banner is killed and a fresh one is
    	// built from the same config, and readiness stays cleared until a new load event arrives.
    	if(adConfig != null)
    	{
    		if(adContainer != null)
    			adContainer.removeAllViews();
    		
    		if(adBanner != null)
    		{
    			adBanner.kill();
    			adBanner = null;
    		}
    		// The new banner is not ready until it reports loaded.
    		isAdvertisementAvailable = false;
    		
    		adBanner = new AerServBanner(mActivity);
    		adBanner.configure(adConfig).show();
    		
    		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.FILL_PARENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);

    		adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    		adContainer.addView(adBanner, adLayoutParams);
    		
    		RelativeLayout.LayoutParams exitButtonLayoutParams = new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.WRAP_CONTENT,
    				RelativeLayout.LayoutParams.WRAP_CONTENT);
    		
    		exitButtonLayoutParams.addRule(RelativeLayout.ABOVE, adBanner.getId());
    		exitButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		
    		adContainer.addView(exitButton, exitButtonLayoutParams);
    	}
    }
    
	@Override
	public void onAerServEvent(AerServEvent event, List objects) 
	{		
		// Both load events mark the banner ready, and a failure clears readiness and tells the
		// delegate. All other events are ignored.
		switch (event) {
			case AD_LOADED: 
			case PRELOAD_READY: 
			{
				onBannerLoaded(); 
			}
			break;
			
			case AD_FAILED: 
			{
				onBannerFailed(); 
			}
			break;
			
			default:
			break;
		}
	}

    public void onBackPressed()
    {
    	// The delegate hears of a dismissal even when the container was not attached, because
    	// remove() is then a no-op.
    	remove();        
        
        if(delegate != null)
        	delegate.onAerServBannerInterstitalDismissed(this);        	
    }
    
    public void onBannerFailed()
    {
    	isAdvertisementAvailable = false;
    	
    	if(delegate != null)
        	delegate.onAerServBannerInterstitialFailedToLoad(this);
    }
    
    public void onBannerLoaded()
    {
    	isAdvertisementAvailable = true;
    }

	@Override
	public void onClick(View v) 
	{
		// Same path as the back button: detach first, then report the dismissal.
		remove();		
		
    	if(delegate != null)
    		delegate.onAerServBannerInterstitalDismissed(this);
	}
	
	public void onPause()
	{
		// The null checks cover calls made after destroy() has released the banner.
		if(adBanner != null)
			adBanner.pause();
	}
	
	public void onResume()
	{
		if(adBanner != null)
			adBanner.play();
	}
    
	public void refresh()
	{
		load();
	}
    
    public void remove()
    {
    	if(adContainer.getParent() != null)
    	{
    		ViewGroup vgroup = (ViewGroup)adContainer.getParent();
        	vgroup.removeView(adContainer);
    	}
    }
    
    public void show()
    {
    	// The guard stops the container from being added twice. addContentView overlays it across
    	// the full content area.
    	if(adContainer.getParent() == null)
    	{
    		exitButton.requestLayout();
    		mActivity.addContentView(adContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	}
    }
}
