/*
 * Dispatches numbered messages from the game to Android services: asset and private-file I/O,
 * themed alert dialogs, a package check, process exit, App Center analytics, browser navigation,
 * and background highscore and news tasks. Each case casts data to its own payload type, and query
 * messages fill that object in place (file_exists, status, text, value) for the sender to read
 * after the call returns. The dialog and URL cases launch from the static activity, so
 * setCurrentActivity must be called first; while it is null those cases do nothing. Dialog choices
 * and URL failures come back later through NotificationCenter.sendMessage, never through the
 * return value, which is always 0.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.DialogThemes;

public class UtilityMessageHandler implements MessageHandler {
	private Context context;
	/**
	 * Static, so every handler instance shares one activity. Each setCurrentActivity call replaces
	 * it, and it is what dialogs and view intents launch from.
	 */
	private static Activity activity;
	/**
	 * Set from outside this class. While it is false, every logged event stays queued in
	 * pendingFlurryEvents.
	 */
	public static boolean flurrySessionStarted = false;
	/**
	 * Every event is added here first. The whole list is tracked in arrival order on the first
	 * Msg_Flurry_Log_Event that finds a started session and a configured App Center.
	 */
	private ArrayList<Messages.MsgFlurryLogEventData> pendingFlurryEvents = new ArrayList<Messages.MsgFlurryLogEventData>(12);
	/**
	 * Cleared before each flush and copied back into the queue afterwards. Nothing in this class
	 * adds to it, so a completed flush leaves the queue empty.
	 */
	private ArrayList<Messages.MsgFlurryLogEventData> cachedFlurryEvents = new ArrayList<Messages.MsgFlurryLogEventData>(12);
	
	/**
	 * Payload of Msg_Alert_Dialog_Result. The listeners set exactly one selected flag and copy
	 * alert_dialog_id and user_data from the request, so the receiver can tell which dialog
	 * answered. It is an inner class, so instances are created through the enclosing handler.
	 */
	public class AlertDialogResultData {
		public int alert_dialog_id;
		public int requestId;
		public int buttonId;
		public boolean positive_button_selected = false;
		public boolean negative_button_selected = false;
		public boolean neutral_button_selected = false;
		public Object user_data;
	}

	public UtilityMessageHandler(Context context) {
		this.context = context;
	}

	/**
	 * Flags of 0 ask for no extra info. Only whether NameNotFoundException is thrown decides the
	 * result.
	 */
	private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

	public static void setCurrentActivity(Activity currentActivity) {
		activity = currentActivity;
	}

	@Override
	public int handleMessage(int message, Object data, int data_size) {
		switch (message) {
		case Messages.Msg_Does_File_Exist: 
		{
			Messages.MsgDoesFileExistData msgData = (Messages.MsgDoesFileExistData) data;
			// The flag is cleared first so a failed open reports false. Opening the asset stream
			// is the whole existence test, and the stream is closed at once without being read.
			msgData.file_exists = false;
			AssetManager am = context.getResources().getAssets();
			InputStream is = null;
			try { is = am.open(msgData.filename); } catch (IOException e) { msgData.file_exists = false; }
			if (is != null) {
				msgData.file_exists = true;
				try {
					is.close();
				} catch (IOException e) {
					Log.e("Msg_Does_File_Exist", "Failed to close file!");
				}
			}
			break;
		}
		case Messages.Msg_Save_Text_File: {
			Messages.MsgSaveTextFileData msgData = (Messages.MsgSaveTextFileData) data;
			// status stays 0 unless both write and close succeed. MODE_PRIVATE replaces any
			// earlier file of that name rather than appending, and the text is stored as UTF-8
			// bytes.
			msgData.status = 0;
			try {
				FileOutputStream outStream =
						context.openFileOutput(msgData.filename, Context.MODE_PRIVATE);
				outStream.write(msgData.text.getBytes(Charset.forName("UTF-8")));
				outStream.close();
				msgData.status = 1;
			} catch (Exception e) {
				Log.e("Msg_Save_Text_File", "Failed to save text file: " + msgData.filename);
			} break;
		}
		case Messages.Msg_Load_Text_File: {
			Messages.MsgLoadTextFileData msgData = (Messages.MsgLoadTextFileData) data;
			BufferedReader in = null;
			// The outputs are reset first, so any failure reads as status 0 with null text and
			// size 0.
			msgData.status = 0;
			msgData.text = null;
			msgData.text_size = 0;

			// Private storage is tried before assets, so a file the app saved overrides a bundled
			// asset with the same name.
			try {
				in = new BufferedReader(new InputStreamReader(context.openFileInput(msgData.filename)));
			} catch (Exception e) { }

			//Try loading from assets if it fails
			if (in == null) {
				try {
					AssetManager am = context.getResources().getAssets();
					in = new BufferedReader(new InputStreamReader(am.open(msgData.filename)));
				} catch (Exception e) { }
			}

			if (in != null) {
				try {
					StringBuilder fileContents = new StringBuilder();
					// Read in blocks rather than lines, so line breaks are kept as saved.
					char[] buffer = new char[4096];
					int count;
					while ((count = in.read(buffer)) != -1) {
						fileContents.append(buffer, 0, count);
					}
					msgData.text = fileContents.toString();
					// The size is counted in UTF-16 chars, not bytes. For example, "é" saved as
					// two UTF-8 bytes counts as 1.
					msgData.text_size = msgData.text.length();
					in.close();
					// Set only after the whole file is read. A read error leaves text null and
					// status 0.
					msgData.status = 1;
				} catch (Exception e) { }
			} else {
				Log.d("Msg_Load_Text_File", "Failed to load text file: " + msgData.filename);
			}
			break;
		}
		case Messages.Msg_Show_Alert_Dialog:
		{
			final Messages.MsgShowAlertDialogData alertData = (Messages.MsgShowAlertDialogData) data;

			// With no current activity the dialog is skipped, and no result message is ever sent.
			if (activity != null)
			try {
				Context alertCtx = null;
				// The builder takes this themed wrapper, so DialogThemes.alertDialogTheme styles
				// the dialog instead of the activity's own theme.
				alertCtx = new ContextThemeWrapper(activity, DialogThemes.alertDialogTheme);

				AlertDialog.Builder alertDialog = null;

				alertDialog = new AlertDialog.Builder(alertCtx);
				alertDialog.setTitle(alertData.title);
				alertDialog.setMessage(alertData.message);

				boolean anyButtonSet = false;
				// A button is added only when its text is non-null and non-empty, so "" hides that
				// button.
				boolean positiveSet = !(alertData.positive_button_text == null ||
					alertData.positive_button_text.isEmpty());
				boolean negativeSet = !(alertData.negative_button_text == null ||
					alertData.negative_button_text.isEmpty());
				boolean neutralSet = !(alertData.neutral_button_text == null ||
					alertData.neutral_button_text.isEmpty());

				if (positiveSet) {
					anyButtonSet = true;
					alertDialog.setPositiveButton(alertData.positive_button_text, 
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialogResultData resultData = new AlertDialogResultData();
							resultData.positive_button_selected = true;
							resultData.alert_dialog_id = alertData.alert_dialog_id;
							resultData.user_data = alertData.user_data;
							NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
						}
					});
					// The builder keeps a single cancel listener, and each button block below
					// replaces it. Cancelling the dialog therefore reports the last kind
					// configured: neutral if set, else negative, else positive. For example,
					// positive and negative texts with no neutral text make a cancel report
					// negative_button_selected.
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							AlertDialogResultData resultData = new AlertDialogResultData();
							resultData.positive_button_selected = true;
							resultData.alert_dialog_id = alertData.alert_dialog_id;
							resultData.user_data = alertData.user_data;
							NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
						}
					});
				}
				if (negativeSet) {
					anyButtonSet = true;
					alertDialog.setNegativeButton(alertData.negative_button_text, 
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialogResultData resultData = new AlertDialogResultData();
							resultData.negative_button_selected = true;
							resultData.alert_dialog_id = alertData.alert_dialog_id;
							resultData.user_data = alertData.user_data;
							NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
						}
					});
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							AlertDialogResultData resultData = new AlertDialogResultData();
							resultData.negative_button_selected = true;
							resultData.alert_dialog_id = alertData.alert_dialog_id;
							resultData.user_data = alertData.user_data;
							NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
						}
					});
				}
				if (neutralSet) {
					anyButtonSet = true;
					alertDialog.setNeutralButton(alertData.neutral_button_text, 
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialogResultData resultData = new AlertDialogResultData();
							resultData.neutral_button_selected = true;
							resultData.alert_dialog_id = alertData.alert_dialog_id;
							resultData.user_data = alertData.user_data;
							NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
						}
					});
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							AlertDialogResultData resultData = new AlertDialogResultData();
							resultData.neutral_button_selected = true;
							resultData.alert_dialog_id = alertData.alert_dialog_id;
							resultData.user_data = alertData.user_data;
							NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
						}
					});
				}
				// With no usable button text, a single "Ok" neutral button is added, so the dialog
				// can still be closed and still sends a result.
				if (!anyButtonSet) {
					Log.i("Msg_Show_Alert_Dialog", "No AlertDialog buttons set! Defaulting to Ok.");
					alertDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialogResultData resultData = new AlertDialogResultData();
							resultData.neutral_button_selected = true;
							resultData.alert_dialog_id = alertData.alert_dialog_id;
							resultData.user_data = alertData.user_data;
							NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
						}
					});
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							AlertDialogResultData resultData = new AlertDialogResultData();
							resultData.neutral_button_selected = true;
							resultData.alert_dialog_id = alertData.alert_dialog_id;
							resultData.user_data = alertData.user_data;
							NotificationCenter.sendMessage(Messages.Msg_Alert_Dialog_Result, resultData, 0, 0);
						}
					});
				}

				// Any exception thrown while building or showing the dialog is logged, and no
				// result message is sent.
				alertDialog.create().show();
			} catch (Exception e) {
				Log.e("Msg_Show_Alert_Dialog", "Failed to show an alert dialog!");
				e.printStackTrace();
			}
			break;
		}
		case Messages.Msg_Is_DJ2_installed: {
			// reports whether Doodle Jump 2 is installed
			Messages.MsgWithBoolean msgData = (Messages.MsgWithBoolean) data;
			// The game passes no package name; this one is fixed here and checked against the
			// stored context's PackageManager.
			msgData.value = isPackageInstalled("com.ixmedex.doodlejump2", this.context.getPackageManager());
			break;
		}
		case Messages.Msg_Terminate: {
			// Ends the app's own process at once, without the usual lifecycle callbacks.
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
		}
		case Messages.Msg_UserAge_Set: {
			SharedPreferences prefs = null;
			SharedPreferences.Editor editor = null;
			prefs = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE); 
			// The flag is committed before the event is tracked. The age is therefore reported at
			// most once while the preferences last, even if later messages carry a different age.
			boolean flurryEventAgeSettingSubmitted = prefs.getBoolean("flurryEventAgeSettingSubmitted", false);
			if (!flurryEventAgeSettingSubmitted) {
				editor = prefs.edit();
				editor.putBoolean("flurryEventAgeSettingSubmitted", true);
				editor.commit();
				
				// The payload is cast only on the first report, so later messages with this id
				// never touch data.
				Messages.MsgUserData msgData = (Messages.MsgUserData) data;
				Map<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("age", String.valueOf(msgData.userAge));
				Analytics.trackEvent("User info", eventParams); 
			}
			break;
		}
		case Messages.Msg_Flurry_Log_Event: {
			Messages.MsgFlurryLogEventData msgData = (Messages.MsgFlurryLogEventData) data;
			// Queued before the session check, so events sent early are kept and tracked in order,
			// together with the first event that arrives after both conditions hold.
			pendingFlurryEvents.add(msgData);
			if (flurrySessionStarted && AppCenter.isConfigured()) {
				if (pendingFlurryEvents.size() > 0) {
					this.cachedFlurryEvents.clear();
					
		            for ( int i = 0; i < pendingFlurryEvents.size(); i++ ) {
		            	Messages.MsgFlurryLogEventData eventData = pendingFlurryEvents.get(i);
		            	if (eventData.params != null && eventData.params.length > 0) {
		    		        Map<String, String> eventParams = new HashMap<String, String>();
		    		        // params holds key/value pairs
		    		        for (int paramIndex = 0; paramIndex < eventData.params.length; paramIndex += 2) {
		    		        	eventParams.put(eventData.params[paramIndex], eventData.params[paramIndex+1]);
		    		        }
		    		        Analytics.trackEvent(eventData.event, eventParams); 
		            	} else {
		            		// Null or empty params track the event name alone.
		            		Analytics.trackEvent(eventData.event); 
		            	}
		    		}
		            // Emptied only after every queued event has been tracked, then refilled from
		            // cachedFlurryEvents, which was cleared above.
		            pendingFlurryEvents.clear();
		            pendingFlurryEvents.addAll(cachedFlurryEvents);
				} 
			} 

			break;
		}	
		case Messages.Msg_Navigate_Url: {
			// With no activity nothing happens, not even the error dialog below.
			if (activity != null)
			try {
				Messages.MsgNavigateUrlData msgData = (Messages.MsgNavigateUrlData) data;
				// Any exception here, such as ActivityNotFoundException when no app can open the
				// URL, goes to the catch and posts an error dialog through NotificationCenter
				// instead of showing it directly.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msgData.url));               
			    UtilityMessageHandler.startActivityWithLogging(activity, intent);  
			} catch (Exception e) {
				Messages.MsgShowAlertDialogData alertData = new Messages.MsgShowAlertDialogData();
				// Only the positive button is set, so both OK and cancel report
				// positive_button_selected with dialog id -1.
				alertData.alert_dialog_id = -1;
				alertData.message = "Could not navigate to destination.";
				alertData.positive_button_text = "OK";
				alertData.negative_button_text = null;
				alertData.neutral_button_text = null;
				alertData.title = "Attention";
				alertData.user_data = 0;
                
				NotificationCenter.sendMessage(Messages.Msg_Show_Alert_Dialog, alertData, 0, 0);
			}
			break;
		}
		case Messages.Msg_Submit_Highscore: {
			Messages.MsgSubmitHighscoreData msgData = (Messages.MsgSubmitHighscoreData) data;
			try {
				String newHighscoreUrl = "http://scores.example/webservices/phone/insertscore.cfm?n=%s&s=%d&u=%s&h=%s&tm=%d&f=%d&t=%d&v=%d";
				// The name, device id and hash go through encodeQueryValue, so spaces and "&"
				// cannot split the query; for example, "A B" becomes "A+B". The numeric fields go
				// in through %d, so each must be an integer type or String.format throws into the
				// catch.
				String highscoreUrl = String.format(newHighscoreUrl,  encodeQueryValue(msgData.player_name), msgData.score, encodeQueryValue(msgData.dev_id), encodeQueryValue(msgData.fault_code_hash), msgData.theme_mode, msgData.average_fps, msgData.game_duration, msgData.this_version); 
						
				// The formatted URL is handed to SubmitHighscoreTask; this catch only sees
				// exceptions raised on this call.
				SubmitHighscoreTask submitHighscoreTask = new SubmitHighscoreTask();
				submitHighscoreTask.execute(highscoreUrl);
			} catch(Exception e) {
				Log.e("Msg_Submit_Highscore", "Failed to submit highscore!");
			}
			break;
		}
		case Messages.Msg_Get_Highscores: {
			Messages.MsgGetHighscoresData msgData = (Messages.MsgGetHighscoresData) data;
			try {
				GetHighscoresTask getHighscoresTask = new GetHighscoresTask();
				// The request id and leaderboard id are passed through unchanged. The static
				// activity is passed as it is, even when it is null.
				getHighscoresTask.execute(activity, msgData.request_id, msgData.leaderboard_id);
			} catch(Exception e) {
				Log.e("Msg_Get_Highscores", "Failed to get highscores!");
			}
			break;
		}
		case Messages.Msg_NewsPanel_Request:

			// This case has no braces, so msgData belongs to the switch's shared scope; any other
			// case that declares msgData must stay inside its own block.
			Messages.MsgNewsPanelRequestData msgData = (Messages.MsgNewsPanelRequestData) data;
			// Uses the stored context, not the activity, so news can be requested before any
			// activity is set.
			DownloadNewsTask newsTask = new DownloadNewsTask(this.context, msgData.metadata_only);
			newsTask.execute();
			break;
	
		default: 
			return 0;
		}

		return 0;
	}

	private static String encodeQueryValue(Object value) throws UnsupportedEncodingException {
		// String.valueOf turns null into "null", which is then sent as that text. Java always
		// supports UTF-8, so the declared exception does not occur in practice.
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	// Logs the call for SafeDK, then starts the activity if an intent was given
	public static void startActivityWithLogging(Activity activity, Intent intent)
	{
		// The SafeDK line is logged before the null check, so it is written even when no intent is
		// given and nothing starts.
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
        {
    		return;
        }
        activity.startActivity(intent);
	}
}
