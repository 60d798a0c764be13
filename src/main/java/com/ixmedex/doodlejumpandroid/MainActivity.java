/*
 * Creates the game's platform managers in onCreate, registers each with NotificationCenter as a
 * message handler, passes start, stop and resume callbacks on to some of them, and in onDestroy
 * unregisters them and sets them to null after super.onDestroy. It also runs the
 * WRITE_EXTERNAL_STORAGE permission flow. checkForPermissions reports readiness, shows an
 * explanation dialog or requests the permission. onRequestPermissionsResult, and onActivityResult
 * on return from the settings screen, store the outcome in SharedPreferences, switch video
 * interstitials on or off and post Msg_Android_Permissions_Settings_Ready. Launches from a
 * notification, whether from onCreate or onNewIntent, become a NotificationCenter message plus an
 * analytics event.
 */
package com.ixmedex.doodlejumpandroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import unnamed.ReminderTextIds;

public class MainActivity extends BaseActivity {
	
	/**
	 * Each manager is created in onCreate, registered as a message handler, then unregistered and
	 * set back to null in onDestroy.
	 */
	private GooglePlayBillingManager googlePlayBillingManager = null;
	private GooglePlayGamesServicesManager googlePlayGamesServicesManager = null;
	private AndroidPermissionsManager androidPermissionsManager = null;
	private AndroidSharingManager androidSharingManager = null;
	private AdsManager adsManager = null;
	private AndroidSupportManager androidSupportManager = null;
	private NotificationsManager notificationsManager = null;
	private TournamentsManager tournamentsManager = null;
	
	/**
	 * Request code 1034 tags the runtime permission prompt, which is read back in
	 * onRequestPermissionsResult. Request code 1035 tags the app-settings screen, which is read
	 * back in onActivityResult.
	 */
	private final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1034;	
	private final int PERMISSION_REQUEST_CODE = 1035;
	
	/**
	 * Builds the ads manager from value and registers it as a message handler. The early return
	 * keeps repeated calls from creating a second instance or registering the handler twice.
	 */
	private void registerAdsManager(int value)
	{
		// It should not create more than once
		if(adsManager != null)
			return;
		
		// When Util.ifga(this) is true, the two lowest bits are cleared before construction. For
		// the 65535 that onCreate passes, this gives 65532.
		if(Util.ifga(this))
		{			
			// Clear the two lowest flags
			value &= ~3;
		}
		
		adsManager = new AdsManager(this, value);		
		
		NotificationCenter.registerMessageHandler(adsManager);	
	}
	
	/**
	 * Sends at most one permission-status analytics event while the stored flag survives in
	 * preferences. The flag is set before the message goes out, so every later call does nothing,
	 * whatever status it passes.
	 */
	private void sendFlurryEventWithPermissionStatus(String status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);		
		boolean flurryEventForPermissionStatusWasSent = sharedPreferences.getBoolean("flurryEventForPermissionStatusWasSent", false);
		
		if(!flurryEventForPermissionStatusWasSent)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			editor.putBoolean("flurryEventForPermissionStatusWasSent", true);
			// commit() writes synchronously, so the flag is persisted before the event is posted.
			editor.commit();	

			Messages.MsgFlurryLogEventData flurryMessageData = new Messages.MsgFlurryLogEventData();
			flurryMessageData.event = status;			
			flurryMessageData.params = null;			
			NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, flurryMessageData, 0, 0);
		}
	}
	
	/**
	 * There are three outcomes. If the permission is granted, it posts the ready message and a
	 * "granted" event. If it is not granted and the never-ask flag is unset, it posts explanation
	 * dialog 1000001, which has only a positive button, and does not prompt yet. If the flag is
	 * set, it prompts directly.
	 */
	public void checkForPermissions()
	{
		// First, check if the permission is already granted
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// And send a message that all permissions are granted
			NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
			
			sendFlurryEventWithPermissionStatus("WRITE_EXTERNAL_STORAGE granted");
		}
		else
		{
			SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);		
			boolean isNeverAskForPermissionSet = sharedPreferences.getBoolean("isNeverAskForPermissionSet", false);
			
			// The never-ask flag is only written in onRequestPermissionsResult. Until a denial
			// without rationale sets it, the user gets the explanation dialog instead of the
			// system prompt.
			if(!isNeverAskForPermissionSet)
			{
				Messages.MsgShowAlertDialogData alertDialogData = new Messages.MsgShowAlertDialogData();
				
				alertDialogData.alert_dialog_id = 1000001;
				
				alertDialogData.message = getString(ReminderTextIds.permissionExplanationMessage);
				alertDialogData.positive_button_text = getString(ReminderTextIds.permissionExplanationButton);
				alertDialogData.negative_button_text = null;						
				alertDialogData.neutral_button_text = null;
				alertDialogData.user_data = 0;
				
				NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, alertDialogData, 0, 0);
			}
			else
			{
				// Request permission from the user
				requestPermissions();		
										
				sendFlurryEventWithPermissionStatus("WRITE_EXTERNAL_STORAGE not granted and denied to be requested");
			}
		}
	}
	
	/**
	 * super.onRequestPermissionsResult is never called, and the annotation silences the lint check
	 * for that. Only request code 1034 is handled; every other code is ignored.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
				
				// An empty grantResults array counts as a denial.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				{
					{
						// Now let's start video interstitials because the permission is granted
						adsManager.startVideoInterstitials();
						
						// And send a message that all permissions were granted
						NotificationCenter.sendMessage(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
					}						
				}
				else 
				{
					// Without the permission, a video ad suggests it first (68, 31)
					adsManager.setNoPermissionsForVideoInterstitials(true);
					
					// Check if we have already set the ask never flag
					SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);		
					// The flag is read before the editor changes it, so the branches below see the
					// value left by the previous denial.
					boolean isNeverAskForPermissionSet = sharedPreferences.getBoolean("isNeverAskForPermissionSet", false);
					
					SharedPreferences.Editor editor = sharedPreferences.edit();
					
					// Check if we need to show alert dialogs
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						editor.putBoolean("isNeverAskForPermissionSet", false);
						
						Messages.MsgShowAlertDialogData alertDialogData = new Messages.MsgShowAlertDialogData();
						
						alertDialogData.alert_dialog_id = 1000002;
						
						alertDialogData.message = getString(ReminderTextIds.permissionRationaleMessage);
						alertDialogData.positive_button_text = getString(ReminderTextIds.permissionRationaleButton);
						alertDialogData.negative_button_text = getString(ReminderTextIds.permissionDeclineButton);						
						alertDialogData.neutral_button_text = null;
						alertDialogData.user_data = 0;
						
						NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, alertDialogData, 0, 0);
						
						sendFlurryEventWithPermissionStatus("WRITE_EXTERNAL_STORAGE not granted");
					}
					else
					{
						// Trace: on the first denial with no rationale, the flag goes true and the
						// never-ask dialog is shown. The next checkForPermissions sees true and
						// prompts. When that prompt is denied again with no rationale, the code
						// reaches the else branch below and only posts the ready message, so the
						// game carries on without the permission.
						if(!isNeverAskForPermissionSet)
						{
							// This will be the first case when the user denied to grant permission									
							editor.putBoolean("isNeverAskForPermissionSet", true);
															
							Messages.MsgShowAlertDialogData alertDialogData = new Messages.MsgShowAlertDialogData();
							
							alertDialogData.alert_dialog_id = 1000002;
							
							alertDialogData.message = getString(ReminderTextIds.permissionNeverAskMessage);
							alertDialogData.positive_button_text = getString(ReminderTextIds.permissionNeverAskButton);
							alertDialogData.negative_button_text = getString(ReminderTextIds.permissionDeclineButton);						
							alertDialogData.neutral_button_text = null;
							alertDialogData.user_data = 0;
							
							NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, alertDialogData, 0, 0);
							
							sendFlurryEventWithPermissionStatus("WRITE_EXTERNAL_STORAGE not granted");
						}
						else
						{
							// This will be the case when the user denied for the second time to grant permission							
							NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
						}						
					}
					
					// One commit covers whichever branch ran. The last branch puts nothing, so it
					// leaves the stored values unchanged.
					editor.commit();
				}
				
				break;			
			default:
				
				break;
		}
	}
	
	/**
	 * The outcome arrives later in onRequestPermissionsResult under code 1034.
	 */
	public void requestPermissions()
	{
		// Request permission from the user
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch(requestCode)
		{
			// The ready message is posted whether or not the user granted the permission in
			// settings. Video interstitials restart only if the permission was granted.
			case PERMISSION_REQUEST_CODE:
				
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
				{
					adsManager.startVideoInterstitials();
				}
				
				// Send a message that all permissions were granted
				NotificationCenter.sendMessageThreadSafe(Messages.Msg_Android_Permissions_Settings_Ready, null, 0, 0);
				
				break;
			
			// When data is present, the result is consumed here even if androidSupportManager is
			// null, because the break sits inside the data check.
			case 1001:
				
				if(data != null)
				{
					if(androidSupportManager != null)
					{
						androidSupportManager.sendSupportMessageToServer(data);
					}
					break;
				}
				// Without data the request is handled like any other one
				
			default:
				// Requests not handled here go to Google Play Games and then to super
				if(googlePlayGamesServicesManager == null || !googlePlayGamesServicesManager.onActivityResult(requestCode, resultCode, data))
					super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The managers are built first, then the ads manager and the others are registered. Last, the
	 * launching intent is run through onNewIntent, so a cold start from a notification is handled
	 * the same way as a later one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		googlePlayBillingManager = new GooglePlayBillingManager(this);
		googlePlayGamesServicesManager = new GooglePlayGamesServicesManager(this);
		androidSharingManager = new AndroidSharingManager(this);
		androidSupportManager = new AndroidSupportManager(this);
		notificationsManager = new NotificationsManager(this);
		tournamentsManager = new TournamentsManager(this);
		androidPermissionsManager = new AndroidPermissionsManager(this);
		
		new DownloadPromoConfigurationTask().execute(this);		
		registerAdsManager(65535);			
		
		NotificationCenter.registerMessageHandler(googlePlayBillingManager);
		NotificationCenter.registerMessageHandler(googlePlayGamesServicesManager);	
		NotificationCenter.registerMessageHandler(androidSharingManager);	
		NotificationCenter.registerMessageHandler(androidSupportManager);
		NotificationCenter.registerMessageHandler(notificationsManager);
		NotificationCenter.registerMessageHandler(tournamentsManager);
		NotificationCenter.registerMessageHandler(androidPermissionsManager);
		
		onNewIntent(getIntent());
	}
	
	@Override
	public void onDestroy()
	{		
		// BaseActivity sends -6 here, while the managers are still registered to get it.
		super.onDestroy();
		
		NotificationCenter.unregisterMessageHandler(googlePlayBillingManager);
		
		if(androidSharingManager != null)
			NotificationCenter.unregisterMessageHandler(androidSharingManager);
		
		if(androidSupportManager != null)
			NotificationCenter.unregisterMessageHandler(androidSupportManager);
		
		if(googlePlayGamesServicesManager != null)
			NotificationCenter.unregisterMessageHandler(googlePlayGamesServicesManager);
		
		if(androidPermissionsManager != null)
			NotificationCenter.unregisterMessageHandler(androidPermissionsManager);

		if (notificationsManager != null)
			NotificationCenter.unregisterMessageHandler(notificationsManager);

		if (tournamentsManager != null)
			NotificationCenter.unregisterMessageHandler(tournamentsManager);
		
		// The ads manager is unregistered before destroy(), so no message reaches it once it is
		// torn down.
		if(adsManager != null)	
		{
			NotificationCenter.unregisterMessageHandler(adsManager);
			adsManager.destroy();
		}
		
		// Clearing the fields makes the null checks in onStart, onStop, onResume and
		// onActivityResult skip managers that belong to a destroyed activity.
		googlePlayBillingManager = null;
		googlePlayGamesServicesManager = null;
		androidSharingManager = null;
		androidSupportManager = null;
		androidPermissionsManager = null;
		notificationsManager = null;
		tournamentsManager = null;
		adsManager = null;
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();

		// Only intents carrying the "NotificationMessage" extra are handled. Bundle.getInt yields
		// 0 for any of the int keys that are missing.
		if (extras != null && extras.containsKey("NotificationMessage"))
		{
			extras.getString("NotificationMessage");

			Messages.MsgNotificationReceivedData data = new Messages.MsgNotificationReceivedData();
			data.id = extras.getInt("id");
			data.themeId = extras.getInt("themeId");
			data.storeId = extras.getInt("storeId");
			data.rewardItemId = extras.getInt("rewardItemId");
			data.rewardItemAmount = extras.getInt("rewardItemAmount");

			NotificationCenter.sendMessageThreadSafe(Messages.Msg_Notification_Data_Received, data, 0, 0);

			// flurryParams holds one key/value pair. For an id that matches none of the five
			// reminder keys, the value stays null.
			String[] flurryParams = { "notification id", null };

			switch (data.id)
			{
				case NotificationsManager.EVENT_1DAY_REMINDER_KEY:
					flurryParams[1] = "1DayReminder";
					break;

				case NotificationsManager.EVENT_7DAYS_REMINDER_KEY:
					flurryParams[1] = "7DaysReminder";
					break;

				case NotificationsManager.EVENT_25DAYS_REMINDER_KEY:
					flurryParams[1] = "25DaysReminder";
					break;

				case NotificationsManager.EVENT_HOLIDAYS_0302_REMINDER_KEY:
					flurryParams[1] = "0302Reminder";
					break;

				case NotificationsManager.EVENT_HOLIDAYS_1702_REMINDER_KEY:
					flurryParams[1] = "1702Reminder";
					break;
			}

			Messages.MsgFlurryLogEventData flurryData =  new Messages.MsgFlurryLogEventData();
			flurryData.event = "Player has opened app from notification";			
			flurryData.params = flurryParams;			
			
			NotificationCenter.sendMessageThreadSafe(Messages.Msg_Flurry_Log_Event, flurryData, 0, 0);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
				
		if(googlePlayGamesServicesManager != null)
		{
			googlePlayGamesServicesManager.onResume();
		}
		
		// The IAP configuration download starts again on every resume, not only on the first one.
		new DownloadIAPConfigurationTask().execute(this);
	}
	
	@Override
	public void onStart()
	{	
		super.onStart();		
		
		if(googlePlayGamesServicesManager != null)			
			googlePlayGamesServicesManager.onStart();
			
		if(androidSupportManager != null)			
			androidSupportManager.onStart();
		
		// glView is not declared in this class, so it comes from the superclass. It is set as the
		// content view on every start, between the support manager's and the tournaments manager's
		// onStart calls.
		setContentView(glView);	
						
		if(tournamentsManager != null)			
			tournamentsManager.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
				
		if(googlePlayGamesServicesManager != null)	
		{
			googlePlayGamesServicesManager.onStop();
		}
		
		if(androidSupportManager != null)			
			androidSupportManager.onStop();

		if(tournamentsManager != null)			
			tournamentsManager.onStop();
	}
	
	public void openApplicationSettings()
	{
		// Opens this app's system details screen under request code 1035, so onActivityResult
		// re-checks the permission when the user returns.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
		startActivityForResultSafely(this, intent, PERMISSION_REQUEST_CODE);	
	}
	
	// Logs the call, then starts the activity; a null intent is ignored
	public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		
		if(intent == null)
			return;
		
		activity.startActivityForResult(intent, requestCode);
	}
}
