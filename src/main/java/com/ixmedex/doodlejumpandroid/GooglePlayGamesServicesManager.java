package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ixmedex.doodlejumpandroid.Messages.MsgAchievementsStatusData;
import com.ixmedex.doodlejumpandroid.Messages.MsgCallClassData;
import com.ixmedex.doodlejumpandroid.Messages.MsgFlurryLogEventData;
import com.ixmedex.doodlejumpandroid.Messages.MsgServicesStatusData;
import com.ixmedex.doodlejumpandroid.Messages.MsgShowAlertDialogData;
import com.ixmedex.doodlejumpandroid.Messages.MsgStringMessageData;
import com.ixmedex.doodlejumpandroid.UtilityMessageHandler.AlertDialogResultData;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import unnamed.ReminderTextIds;

/**
 * Connects Play Games sign-in, achievements and cloud save to the game's message system. Requests
 * arrive through handleMessage, and sign-in status is reported as message 60.
 */
public class GooglePlayGamesServicesManager implements MessageHandler {
	// Client used to sign in with Google APIs
	private GoogleSignInClient mGoogleSignInClient = null;
	private GoogleSignInOptions signInOptions;

	// Request code used to invoke sign in user interactions.
	private static final int RC_SIGN_IN = 9001;
	private static final int RC_ACHIEVEMENT_UI = 9003;
	private static final int RC_SAVED_GAMES = 9009;

	private Activity mActivity;
	private Context mContext;

	private String android_id = null;

	private boolean mResolvingConnectionFailure = false;

	final static String TAG = "DoodleJumpServices";

	private boolean mAutoStartSignInFlow = true;

	// should we load achievements as soon as user is signed-in
	private boolean mLoadAchievementsByDemand = false;

	// set once sign-in succeeded, so we sign in silently again on resume
	private boolean mWasConnected = false;

	// whether loading the saved data has already been started
	private boolean mRestoreInventorySuggested = false;

	public GooglePlayGamesServicesManager(Activity activity) {
		mActivity = activity;
		mContext = activity;
		signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
						.requestScopes(Drive.SCOPE_APPFOLDER) // we need appfolder for cloud save
						.build();
		mGoogleSignInClient = GoogleSignIn.getClient(mActivity, signInOptions);

		// get device ID in order to use it with cloud save
		android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A fixed fallback keeps the device id non-empty for cloud save.
		if(android_id.isEmpty()) android_id = "undefined_device";
	}

	/**
	 * getResult rethrows the sign-in failure as an ApiException, so failures reach the catch block
	 * below.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			sendStatusN(account);
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			// Please refer to the GoogleSignInStatusCodes class reference for more information.
			Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
			// Every ApiException, such as a network error, ends up reported as a declined sign-in.
			sendStatusN(null);
		}
	}

	// getLastSignedInAccount returns null if the user hasn't signed in yet.
	private boolean isSignedIn() {
		if(GoogleSignIn.getLastSignedInAccount(mContext) == null) return false;
		return true;
	}

	/**
	 * Called when sign-in succeeded.
	 */
	private void onConnected() {
		Log.d(TAG, "onConnected() called. Sign in successful!");

		// onConnected runs only from sendStatusN with a non-null account. The flag is cleared so
		// later reconnects do not reload achievements.
		if(mLoadAchievementsByDemand) {
			// achievements were requested before sign-in, load them now
			new LoadAchievementsTask(mGoogleSignInClient, mActivity).execute();
			mLoadAchievementsByDemand = false;
		}

		// Until sign-out (59), onResume attempts silent sign-in on every resume, and that can
		// fall back to the interactive sign-in UI.
		mWasConnected = true;
	}

	/**
	 * Send notification with current status, user_declined will contain true if user has declined sign in request
	 */
	private void sendStatus(boolean user_declined) {
		MsgServicesStatusData msgServicesStatusData = new Messages.MsgServicesStatusData();
		// connecting is always false. Only connected varies, based on the cached account.
		if (isSignedIn()) {
			msgServicesStatusData.connected = true;
			msgServicesStatusData.connecting = false;
		} else {
			msgServicesStatusData.connected = false;
			msgServicesStatusData.connecting = false;
		}
		msgServicesStatusData.user_declined = user_declined;

		NotificationCenter.sendMessageThreadSafe(Messages.Msg_Services_Status, msgServicesStatusData, 0, 0);
	}

	/**
	 * Send notification with the status of the given account, a null account counts as declined sign in
	 */

	private void sendStatusN(@Nullable GoogleSignInAccount account) {
		MsgServicesStatusData msgServicesStatusData = new Messages.MsgServicesStatusData();
		if (account!=null) {
			msgServicesStatusData.connected = true;
			msgServicesStatusData.connecting = false;
			onConnected();
		} else {
			msgServicesStatusData.connected = false;
			msgServicesStatusData.connecting = false;
		}
		// Any null account counts as declined, including sign-in failures from handleSignInResult
		// that were not a user choice.
		msgServicesStatusData.user_declined = account == null;

		NotificationCenter.sendMessageThreadSafe(Messages.Msg_Services_Status, msgServicesStatusData, 0, 0);
	}

	// Fills alert dialog data for an error message; the data is not sent
	private void showErrorMsg(String text) {
		MsgShowAlertDialogData msgShowAlertDialogData = new MsgShowAlertDialogData();
		msgShowAlertDialogData.alert_dialog_id = -1;
		msgShowAlertDialogData.message = text;
		msgShowAlertDialogData.positive_button_text = "OK";
		msgShowAlertDialogData.negative_button_text = null;
		msgShowAlertDialogData.neutral_button_text = null;
		msgShowAlertDialogData.title = "Attention";
		msgShowAlertDialogData.user_data = 0;
	}

	//Shows the UI for the user to select a saved game.
	private void showSavedGamesUI(){
		SnapshotsClient snapshotsClient = Games.getSnapshotsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));

		// Up to five saves are listed. The two true flags allow adding and deleting saves in the
		// UI.
		int maxNumberOfSavedGamesToShow = 5;

		Task<Intent> intentTask = snapshotsClient.getSelectSnapshotIntent(
				"See My Saves", true, true,
				maxNumberOfSavedGamesToShow);

		intentTask.addOnSuccessListener(
				new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {
						startActivityForResultSafely(mActivity, intent, RC_SAVED_GAMES);
					}
				});
	}

	/** Start a sign in activity.  To properly handle the result, call onActivityResult */
	private void signIn() {
		if(mGoogleSignInClient != null && mActivity != null) {
			Intent signInIntent = mGoogleSignInClient.getSignInIntent();
			startActivityForResultSafely(mActivity, signInIntent, RC_SIGN_IN);
		}
	}

	// Try silent sign-in
	private void signInSilently() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);

		// If the cached account already holds every requested scope, including the app folder
		// scope, the status is reported without contacting the sign-in service.
		if (GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray())) {
			sendStatusN(account);
		} else {
			GoogleSignInClient signInClient = GoogleSignIn.getClient(mContext, signInOptions);
			signInClient
					.silentSignIn()
					.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
						@Override
						public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
							if (task.isSuccessful()) {
								GoogleSignInAccount result = task.getResult();
								sendStatusN(result);
							} else {
								// When silent sign-in fails, the interactive sign-in UI is shown.
								// Its result comes back through onActivityResult with RC_SIGN_IN.
								signIn();
							}
						}
					});
		}
	}

	/**
	 * Signs the user out and sends the new status.
	 */
	private void signOut() {
		GoogleSignIn.getClient(mContext, signInOptions).signOut().addOnCompleteListener(
					new OnCompleteListener<Void>(){
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							sendStatus(false);
						}
					});
	}

	public void destroy() {}

	/*
	* Message handling method.
	* Some messages can have data associated with them.
	*/
	@Override
	public int handleMessage(int msg_id,Object data,int sender_id) {
		switch(msg_id) {
			case Messages.Msg_On_Destroy: { // terminate and destroy
				destroy();
				break;
			}
			case Messages.Msg_Achievements_Update: { // send achievements to user
				if (isSignedIn()) {
					MsgAchievementsStatusData data_list = (MsgAchievementsStatusData) data;
					if (data_list != null) {
						(new UpdateAchievementsTask(mGoogleSignInClient, mActivity)).execute(data_list);
					}
				}
				break;
			}
			case Messages.Msg_Achievements_Read: { // load achievements
				if (isSignedIn()) {
					new LoadAchievementsTask(mGoogleSignInClient, mActivity).execute();
				} else {
					// Loading is deferred until onConnected clears this flag.
					mLoadAchievementsByDemand = true;
				}

				break;
			}
			case Messages.Msg_Services_GetStatus: { // show sign in view
				sendStatus(false);
				break;
			}
			case Messages.Msg_Services_Logout: { // hide sign in view
				// This status is sent before the sign-out completes, so it may still show the user
				// as connected. signOut sends the final status when it finishes.
				sendStatus(false);
				signOut();
				mWasConnected = false;
				break;
			}
			case Messages.Msg_Services_Login: { // try silent sign in
				signInSilently();
				// The status is sent at once and reflects the state before the silent sign-in
				// finishes. The asynchronous result sends a second status through sendStatusN. If
				// the cached account already had the scopes, that second status went out first.
				sendStatus(false);
				break;
			}
			case Messages.Msg_Services_ShowAchievementsUI: { // show achievements UI
				if (!isSignedIn()) break;

				AchievementsClient achievementsClient =
						Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity));
				achievementsClient.getAchievementsIntent()
						.addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent) {
								startActivityForResultSafely(mActivity, intent, RC_ACHIEVEMENT_UI);
							}
						});
				break;
			}
			case -21: { // save game data
				MsgStringMessageData msgStringMessageData = (MsgStringMessageData)data;

				// Nothing is saved for null data, empty text, or while signed out.
				if(msgStringMessageData!=null && msgStringMessageData.message_text.length()>0 && isSignedIn()) {
					new UpdateSavedDataTask(mActivity, android_id).execute(msgStringMessageData.message_text);
				}
				destroy();
				break;
			}
			case -26: { // load game data
				// The flag is set before loading starts, so repeated -26 messages start at most
				// one load for this manager instance.
				if(!mRestoreInventorySuggested && isSignedIn()) {
					mRestoreInventorySuggested = true;
					new LoadSavedDataTask(mActivity, android_id).execute();
				}
				break;
			}
			case Messages.Msg_Alert_Dialog_Result: { // alert dialog result
				AlertDialogResultData  alert_dialog_result = (AlertDialogResultData )data;
				if (alert_dialog_result != null) {
					if (alert_dialog_result.alert_dialog_id == 1000003) {
						if (alert_dialog_result.positive_button_selected) {
							MsgStringMessageData restore_data_msg_data = new MsgStringMessageData();
							restore_data_msg_data.message_text = alert_dialog_result.user_data.toString();
							NotificationCenter.sendMessageThreadSafe(-27, restore_data_msg_data, 0, 0);

							MsgFlurryLogEventData flurry_data = new MsgFlurryLogEventData();
							flurry_data.event = "User has restored inventory";
							flurry_data.params = null;
							NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, flurry_data, 0, 0);

							NotificationCenter.sendMessageThreadSafe(-23, null, 0, 0);
						} else {
							MsgShowAlertDialogData msg_data = new MsgShowAlertDialogData();
							msg_data.alert_dialog_id = 1000004;
							msg_data.message = mActivity.getString(ReminderTextIds.restore_confirmation_message);
							msg_data.positive_button_text = mActivity.getString(ReminderTextIds.restore_confirmation_positive);
							msg_data.negative_button_text = mActivity.getString(ReminderTextIds.restore_confirmation_negative);
							msg_data.neutral_button_text = null;
							// user_data is passed through unchanged because the 1000004 branch
							// restores from it exactly as the 1000003 branch does.
							msg_data.user_data = alert_dialog_result.user_data;

							NotificationCenter.sendMessageThreadSafe(Messages.Msg_Show_Alert_Dialog, msg_data, 0, 0);
						}
					} else if(alert_dialog_result.alert_dialog_id == 1000004) {
						// negative button is positive since we were asking if we should NOT restore the inventory
						if (alert_dialog_result.negative_button_selected) {
							MsgStringMessageData restore_data_msg_data = new MsgStringMessageData();
							restore_data_msg_data.message_text = alert_dialog_result.user_data.toString();
							NotificationCenter.sendMessageThreadSafe(-27, restore_data_msg_data, 0, 0);

							MsgFlurryLogEventData flurry_data = new MsgFlurryLogEventData();
							flurry_data.event = "User has restored inventory";
							flurry_data.params = null;
							NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, flurry_data, 0, 0);
						} else {
							MsgFlurryLogEventData flurry_data = new MsgFlurryLogEventData();
							flurry_data.event = "User has declined to restore inventory";
							flurry_data.params = null;
							NotificationCenter.sendMessage(Messages.Msg_Flurry_Log_Event, flurry_data, 0, 0);
						}
						// Message -23 goes out after either answer to the follow-up dialog, but
						// after the first dialog only when the user accepts, since declining leads
						// to the follow-up.
						NotificationCenter.sendMessageThreadSafe(-23, null, 0, 0);
					}
				}
				break;
			}
			case -1000: { // call a method of a class by name
				// The class needs a public constructor taking (Activity, String), and the method
				// must be declared on that class and take one String. Any reflection or invocation
				// failure is logged, and the message then has no effect.
				if (!isSignedIn()) break;

				MsgCallClassData callData = (MsgCallClassData)data;
				if(callData != null) {
					Class<?> clazz = null;
					try {
						clazz = Class.forName(callData.className);
						Constructor<?> ctor = clazz.getConstructor(Activity.class, String.class);
						Object object = ctor.newInstance(mActivity, android_id);
						Method method = object.getClass().getDeclaredMethod(callData.methodName, String.class);
						method.invoke(object, callData.methodParam);
					} catch (Exception e) {
						Log.e("DoodleJumpServices", "Cannot call " + callData.className + "." + callData.methodName, e);
					}
				}
				break;
			}
		}

		// Return result of message processing
		// Currently all messages are processed successfully
		return 0;
	}

	/*
 	* This method receives results from activities started for result:
 	* sign in, achievements UI and saved games UI.
 	* Returns true if the request code was handled here.
 	*/
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
			return true; // return true to indicate that we have processed this.
		} else if (requestCode == RC_ACHIEVEMENT_UI) {
			// The achievements UI result needs no handling and is only consumed.
			return true; // return true to indicate that we have processed this.
		} else if (requestCode == RC_SAVED_GAMES) {
			// The request is reported as handled even when no result intent came back.
			if (data != null) {
				if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
					// Load a snapshot and offer to send it by e-mail.

					final SnapshotMetadata snapshotMetadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
					final String saveName = snapshotMetadata.getUniqueName();
					final String desc = snapshotMetadata.getDescription();
					final Date modifDate = new Date(snapshotMetadata.getLastModifiedTimestamp());
					// The timestamp is shown in UTC, so a modification time of 0 ms formats as
					// "00:00:00 01-01-1970".
					DateFormat df = new SimpleDateFormat("HH:mm:ss MM-dd-yyyy");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					final String strDateUTC = df.format(modifDate);

					final SnapshotsClient snapshotsClient = 	Games.getSnapshotsClient(mActivity,
							GoogleSignIn.getLastSignedInAccount(mActivity));

					// Passing true creates the snapshot if no save with this name exists.
					Task<SnapshotsClient.DataOrConflict<Snapshot>> task =
							snapshotsClient.open(saveName, true, 3);

					task.addOnFailureListener(new OnFailureListener(){
												  @Override
												  public void onFailure(@NonNull Exception exception) {
													  Log.e("DoodleJumpServices", "Error while opening Snapshot.", exception);
												  }
											  }
					)
							.continueWith(
									new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
										@Override
										public byte[] then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
												throws Exception {
											Snapshot snapshot = task.getResult().getData();
											try {
												byte[] data = snapshot.getSnapshotContents().readFully();
												// The bytes are decoded with the platform default
												// charset.
												String strData = new String(data);

												Intent i = new Intent(Intent.ACTION_SEND);
												i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
												i.putExtra(Intent.EXTRA_SUBJECT, "DJU snapshot on " + desc);
												i.putExtra(Intent.EXTRA_TEXT, "id: " + android_id + System.getProperty("line.separator")	+ "name: " + saveName + System.getProperty("line.separator") + strDateUTC + System.getProperty("line.separator") + System.getProperty("line.separator") + strData);
												i.setType("message/rfc822");

												startActivitySafely(mActivity, Intent.createChooser(i, "Choose an Email client :"));

											} catch (IOException e) {
												Log.e("DoodleJumpServices", "Error while reading Snapshot.", e);
											}
											// Only read, so it is discarded, which closes it for later opens.
											snapshotsClient.discardAndClose(snapshot);

											// The null result is unused; the completion listener
											// ignores it.
											return null;
										}

										// Logs the call and starts the activity unless the intent is null
										private void startActivitySafely(Activity activity, Intent intent) {
											Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
											if (intent == null) {
												return;
											}
											activity.startActivity(intent);
										}
									})
					.addOnCompleteListener(new OnCompleteListener<byte[]>() {
											   @Override
											   public void onComplete(@NonNull Task<byte[]> task) {
											   }
										   }
					);
				}
				else if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
					// Generates a unique name; no snapshot is created with it
					String unique = new BigInteger(281, new Random()).toString(13);
				}
			}
			return true; // return true to indicate that we have processed this.
		}

		return false;
	}

	public void onResume() {
		if(mWasConnected) {
			signInSilently();
		}
	}

	public void onStart() {
	}

	public void onStop() {
	}

	// Logs the call and starts the activity for result unless the intent is null
	public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
		// A null intent is skipped silently, so callers need not check it.
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

}
