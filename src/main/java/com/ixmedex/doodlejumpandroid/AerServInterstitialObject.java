/*
 * Wraps one AerServ interstitial and turns its SDK events into two flags and calls to the manager.
 * The constructor builds a preloading config once, with age-based keywords from the manager.
 * load() kills any previous interstitial and creates a new one from that config. onAerServEvent
 * then sets isReadyToShow and isShowing and forwards load, failure, shown, click and dismissal to
 * the manager. show() does nothing until the object is ready.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;

import java.util.List;

public final class AerServInterstitialObject implements AerServEventListener 
{
	private AerServConfig adConfig = null;
	private AerServInterstitial adInterstitial = null;
	
	private Activity mActivity;
	private AerServManager adsManager = null;
	
	public String adUnitId = "";
	
	private boolean isShowing = false;
	
    /**
     * Set by load events and cleared by load() and AD_FAILED; show() requires it.
     */
    private boolean isReadyToShow = false;
	
	public AerServInterstitialObject(Activity activity, String adUnitId, AerServManager manager)
	{
		mActivity = activity;
		this.adUnitId = adUnitId;
		adsManager = manager;
		
		// Without a manager the config gets null keywords. With one, the list depends on the
		// user's age.
		List<String> keywords = adsManager != null ? adsManager.buildKeywords(mActivity) : null;
		
		adConfig = new AerServConfig(mActivity, this.adUnitId)
			.setEventListener(this)
			.setKeywords(keywords)
			.setPreload(true);
	}
    
    public boolean isReady() 
    {
        return isReadyToShow;
    }
    
    public boolean isShowing()
    {
    	return isShowing;	
    }
    
    public void load() 
    {
    	if(adConfig != null)
    	{
    		// The previous interstitial is killed before it is replaced, so each object holds at
    		// most one.
    		if(adInterstitial != null)
    		{
    			adInterstitial.kill();
    			adInterstitial = null;
    		}
    		
    		isReadyToShow = false;
    		isShowing = false;
    		
    		// Readiness is reported later, through onAerServEvent.
    		adInterstitial = new AerServInterstitial(adConfig);
    	}
    }
    
	@Override
	public void onAerServEvent(AerServEvent event, List arg1) {
		switch (event) {
			case AD_LOADED:
			case PRELOAD_READY: {

				isReadyToShow = true;
				isShowing = false;
				
				if(adsManager != null)
    				adsManager.onInterstitialLoaded(this);

				break;
			}

			case AD_FAILED: {

				isReadyToShow = false;
				isShowing = false;
				
				if(adsManager != null)
    				adsManager.onInterstitialFailed(this, "no ads");

				break;
			}

			// AD_IMPRESSION and VIDEO_START both mark the ad as showing and notify the manager, so
			// a video can report being shown twice.
			case AD_IMPRESSION: {

				isShowing = true;
				
				if(adsManager != null)
    				adsManager.onInterstitialShown(this);

				break;
			}

			case AD_COMPLETED: {

				isShowing = false;

				break;
			}

			case AD_CLICKED: {
				
				if(adsManager != null)
    				adsManager.onInterstitialClicked(this);

				break;
			}

			case VC_REWARDED: {
				
				isShowing = false;

				break;
			}

			case VIDEO_START: {
				
				isShowing = true;
				
				if(adsManager != null)
    				adsManager.onInterstitialShown(this);

				break;
			}

			case VIDEO_COMPLETED: {
				
				isShowing = false;

				break;
			}

			// The manager responds to a dismissal by reloading this object.
			case AD_DISMISSED: {

				isShowing = false;
				
				if(adsManager != null)
    				adsManager.onInterstitialDismissed(this);

				break;
			}
			
			default:break;
		}
	}

	public void show() 
	{
		// isShowing is set at once, without waiting for an impression event.
		if(isReadyToShow && adInterstitial != null)
		{
			adInterstitial.show();
			isShowing = true;
		}
	}
}
