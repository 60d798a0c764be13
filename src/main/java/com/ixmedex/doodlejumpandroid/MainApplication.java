/*
 * Loads the native library when the class is first initialized. onCreate then registers an
 * activity lifecycle handler, starts App Center analytics and crash reporting, and passes the App
 * Center minidump directory to native breakpad setup once it is known. It initializes
 * NotificationCenter with the app's assets and, after that, registers the audio and utility
 * message handlers.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Application;
import android.content.Context;
import android.os.SystemProperties;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class MainApplication extends Application
{
	static
	{
		// Runs once, before onCreate can call any native method declared here.
		System.loadLibrary("DoodleJump");
	}
	
    private static native boolean initializeNativeAudio();
    
    public boolean isUsingAwesomePlayer(Context context) 
    {    	
    	boolean returnValue = false;
    	
    	// Reads a system property and defaults to false when it is unset. The method returns that
    	// value unchanged.
    	boolean useAwesomePlayer = SystemProperties.getBoolean("persist.sys.media.use-awesome", false);
	
    	if (useAwesomePlayer) 
    	{
    		returnValue = true;
    	}
        
        return returnValue;
    }

	public void onPause() 
	{

	}

	public void onResume() 
	{

	}

	final native void setUpBreakpad(String path);

	@Override
	public void onCreate() 
	{		
		Logger.d("SafeDK|SafeDK: App> Lcom/ixmedex/doodlejumpandroid/MainApplication;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
		
		super.onCreate();
		
		// The local copy is captured by the anonymous consumer below so that it can call
		// setUpBreakpad.
		MainApplication application = this;

		application.registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());

		// Start App Center analytics and crash reporting
		AppCenter.start(this, "<APP_CENTER_APP_SECRET>", Analytics.class, Crashes.class);
		
		// Copies AppCenter.isConfigured() as it stands right after the start call.
		UtilityMessageHandler.flurrySessionStarted = AppCenter.isConfigured();

		// Enable breakpad
		Crashes.getMinidumpDirectory().thenAccept(new AppCenterConsumer<String>() {
		    @Override
		    public void accept(final String dumpFilePath) 
		    {		        
		    	// The consumer runs when App Center resolves the directory. A null path skips
		    	// native setup.
		    	if(dumpFilePath != null)
				{
					application.setUpBreakpad(dumpFilePath);
				}
		    }
		});

		NotificationCenter.initialize(application.getResources().getAssets());
		
		NotificationCenter.registerMessageHandler(new AudioTrackManager(this));
		isUsingAwesomePlayer(this);
				
		{
			NotificationCenter.registerMessageHandler(new LSAudioManager(this));
		}
        
        NotificationCenter.registerMessageHandler(new UtilityMessageHandler(this));
	}
	
	@Override	
	public void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
	}
}
