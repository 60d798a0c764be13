/*
 * Shows the tournament screens as a single view on top of the activity's content frame. Incoming
 * messages carry a view type and subtype, and a matching show method swaps in that view, reusing
 * the current one when it already has the right class. At construction it loads a localized string
 * table from a plist asset and computes a layout scale from the frame's measured width. It also
 * keeps the latest active and completed tournament JSON keyed by tournament id, and offers static
 * helpers that scale layout params and text size by that factor. The constructor must run first,
 * because it sets screenBounds, which resizeAutoContainer reads, and fills the string table.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TournamentsManager implements MessageHandler {
	/**
	 * The activity's content frame; every show method adds views to it and removes them from it,
	 * and onStart fetches it again before re-adding a detached view.
	 */
	private FrameLayout viewContainer = null;
	/**
	 * Holds at most one tournament view; a show method removes it when its class differs from the
	 * one requested, and it is null when nothing is shown.
	 */
	private View currentView = null;
	/**
	 * Tournament objects keyed by tournament id, read through getTournamentInfo; the completed map
	 * below is read the same way through getCompletedTournamentInfo.
	 */
	private JSONObject availableTournaments = null;
	private JSONObject availableCompletedTournaments = null;
	
	/**
	 * Content width in dp divided by 320 dp, capped at 2.0, and 1.0 until the first layout pass; a
	 * 1080 px wide frame at density 3 gives 1080 / 960 = 1.125.
	 */
	static float viewScale = 1.0f;
	/**
	 * Key used by the info and prize views and by substractAttemptsFromCurrentTournamentData to
	 * look up the selected tournament.
	 */
	public String currentTournamentId = "";
	public String currentMatchId = "";
	
	/**
	 * Points at the most recently constructed manager.
	 */
	public static TournamentsManager instance;
	public static Typeface typeFace;
	
	private Context mContext;
	
	ScheduledExecutorService scheduler = null;
	
	/**
	 * Starts as the full display size in pixels and is replaced by the content frame's measured
	 * size once the first layout completes.
	 */
	static Rect screenBounds;
	
	/**
	 * Static, so all instances share one table mapping each plist key to its TextItem; each parse
	 * clears it and fills it again.
	 */
	private static HashMap<String, TextItem> textSrings;

	/**
	 * One localized string with the space and scale values read from the plist tag attributes;
	 * both default to 1.0 when a tag gives neither.
	 */
	public class TextItem {
		public float space;
		public float scale;
		public String text;
	}
	
	public TournamentsManager(Activity context) {
		mContext = context;
		
		typeFace = Typeface.createFromAsset(mContext.getAssets(), "doodlejumpbold_v2.ttf");
		
		parseTournamentsTexts();
		
		instance = this;
		
		viewContainer = (FrameLayout)((Activity)mContext).findViewById(android.R.id.content);
		ViewTreeObserver vto = viewContainer.getViewTreeObserver();
	    // The listener removes itself on its first call, so screenBounds and viewScale are
	    // measured once and later layout changes do not update them.
	    vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	        public void onGlobalLayout() {
	            viewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            screenBounds = new Rect(0, 0, viewContainer.getMeasuredWidth(), viewContainer.getMeasuredHeight() - 0);
	            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
	            // The frame width in pixels is divided by 320 dp converted to pixels; at density 2
	            // a 720 px width gives 720 / 640 = 1.125.
	            viewScale = screenBounds.width() / (160.0f * 2.0f * metrics.density);
	            if (viewScale > 2.0f)
	            	viewScale = 2.0f;
	        }
	    });
		
		// Placeholder bounds set synchronously; the layout listener runs later and replaces them,
		// so helpers called before that see the full display size.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		screenBounds = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}
	
	public static String getPublicExternalStorageBaseDir(String dir) {
		// Returns an empty string instead of a path when external storage is not mounted.
		return isExternalStorageMounted() ? Environment.getExternalStoragePublicDirectory(dir).getAbsolutePath() : "";
	}
	
	public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
	
	private void parseTournamentsTexts() {
		String isoLangCode = Util.getSystemLanguageCode();
		
		String strFileName = "";
		// Only ru, fr and de have a localized folder; "de" resolves to
		// localized/de/tournaments_strings.plist, and any other language reads
		// tournaments_strings.plist from the asset root.
		if ((isoLangCode.compareToIgnoreCase("ru") == 0) || (isoLangCode.compareToIgnoreCase("fr") == 0) || (isoLangCode.compareToIgnoreCase("de") == 0)) {
			strFileName = "localized/" + isoLangCode + "/";
		}
		strFileName += "tournaments_strings.plist";
		
		AssetManager assetManager = mContext.getAssets();
		String pList = null;
        try {
			InputStream istr;
			istr = assetManager.open(strFileName);
			// The asset is read in one call into a buffer sized by available(), then decoded with
			// the default charset.
			int size = istr.available();
			byte[] buffer = new byte[size];
			istr.read(buffer);
			istr.close();
			pList = new String(buffer);			
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		// If the asset could not be read, the existing table is left untouched rather than
		// cleared.
		if (pList != null && !pList.isEmpty()) {
			String keyName = "";
			String text = "";
			float space = 1.0f;
			float scale = 1.0f;
			
			if (textSrings != null)
				textSrings.clear();
			else
				textSrings = new HashMap<String, TextItem>();
			
			// any error stops parsing
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				
			    XmlPullParser xpp = factory.newPullParser();
			    xpp.setInput(new StringReader(pList));
			    int eventType = xpp.getEventType();
			    while (eventType != XmlPullParser.END_DOCUMENT) {
					// Any start tag carrying space or scale sets pending values that last until
					// the next string end tag uses them; a malformed number throws from
					// Float.valueOf, and the generic catch below stops parsing but keeps the
					// entries stored so far.
					if(eventType == XmlPullParser.START_TAG) {
						String attribute = xpp.getAttributeValue(null, "space");
						if (attribute != null)
							space = Float.valueOf(attribute);
						attribute = xpp.getAttributeValue(null, "scale");
						if (attribute != null)
							scale = Float.valueOf(attribute);
						
					 } else if(eventType == XmlPullParser.TEXT) {
						 // Only the latest text event is kept, so the value stored is the text
						 // event read just before the closing tag.
						 text = xpp.getText();
					 } else if (eventType == XmlPullParser.END_TAG) {
						 String tagName = xpp.getName();
						 // A key end tag names the next entry; a string end tag stores the entry
						 // under that name and resets the pending values; any other end tag, such
						 // as dict or plist, discards the pending text.
						 if (tagName.compareToIgnoreCase("key") != 0) {
							 if (tagName.compareToIgnoreCase("string") == 0) {
								 TextItem item = new TextItem();
								 // Literal backslash-n sequences in the plist text become real
								 // line separators.
								 item.text = text.replace("\\n", System.getProperty("line.separator"));
								 item.space = space;
								 item.scale = scale;
								 space = 1.0f;
								 scale = 1.0f;
								 text = "";
								 // A key that appears twice keeps the later string.
								 textSrings.put(keyName, item);
								 keyName = "";
							 } else {
								 text = "";
							 }
						 } else {
							 keyName = text;
							 text = "";
						 }
					 }
					eventType = xpp.next();
				}
			} catch(XmlPullParserException ex) {
				ex.printStackTrace();
			} catch(IOException ex) {
				ex.printStackTrace();
			} catch(Exception e) {
				// Logs the key being built when the error occurred, which identifies the entry
				// with the bad attribute.
				Log.d("Exception attribute", e + "+" + keyName);
			}
		}
	}
	
	/**
	 * Scales the view first, then stretches it to the screen width minus its already scaled
	 * horizontal margins; with a 1080 px screen and two 11 px margins the width becomes 1058.
	 */
	public static void resizeAutoContainer(View view) {
		if (view != null) {
			resizeView(view);
			
			MarginLayoutParams params = (MarginLayoutParams)view.getLayoutParams();
			params.width = screenBounds.width() - (params.rightMargin + params.leftMargin);
			view.setLayoutParams(params);
		}
	}
	
	/**
	 * Screen height in dp times viewScale; below 440 the bottom margin is forced to 5 px,
	 * replacing the scaled value. A 1920 px screen at density 3 with scale 1.125 gives 720, so the
	 * margin is kept.
	 */
	public static void resizeBottomView(View view) {
		if (view != null) {
			resizeView(view);

			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			float height = metrics.heightPixels / metrics.density * viewScale;
			if (height < 440.0f) {
				MarginLayoutParams params = (MarginLayoutParams)view.getLayoutParams();
				params.bottomMargin = 5;
				view.setLayoutParams(params);
			}
		}
	}
	
	/**
	 * Works like resizeBottomView, but compares against the caller's border and overrides the top
	 * margin instead.
	 */
	public static void resizeTopView(View view, float border) {
		if (view != null) {
			resizeView(view);

			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			float height = metrics.heightPixels / metrics.density * viewScale;
			if (height < border) {
				MarginLayoutParams params = (MarginLayoutParams)view.getLayoutParams();
				params.topMargin = 5;
				view.setLayoutParams(params);
			}
		}
	}
	
	/**
	 * The view's layout params must be MarginLayoutParams, since they are cast without a check.
	 */
	public static void resizeView(View view) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		if (view != null) {
			MarginLayoutParams params = (MarginLayoutParams)view.getLayoutParams();
			// Each compound assignment casts back to int, truncating toward zero, so 20 * 1.125
			// becomes 22. Scaling is not idempotent: a second call on the same view scales it
			// again. MATCH_PARENT and WRAP_CONTENT, below zero, keep their meaning.
			if (params.width > 0)
				params.width *= viewScale;
			if (params.height > 0)
				params.height *= viewScale;
			params.rightMargin *= viewScale;
			params.leftMargin *= viewScale;
			params.topMargin *= viewScale;
			params.bottomMargin *= viewScale;
			view.setLayoutParams(params);

			if (view instanceof TextView) {
				TextView textView = (TextView)view;
				// getTextSize is in pixels and setTextSize takes sp, so the size is divided by
				// scaledDensity; 48 px at scaledDensity 3 is 16 sp, which becomes 18 sp at scale
				// 1.125.
				textView.setTextSize(textView.getTextSize() * viewScale / metrics.scaledDensity);
			} 
		}
	}
	
	/**
	 * A JSON parse failure leaves json null, and it is passed on as is; an error view that is
	 * already shown is kept and does not receive the new json.
	 */
	private void showErrorView(String jsonData) {
		JSONObject json = null;
		
		try {
			json = new JSONObject(jsonData);
		} catch (JSONException e) {
			Log.d("Doodle Jump", "error parsing json");
		} 
		
		if (currentView != null && !(currentView instanceof TournamentsErrorView)) {
			viewContainer.removeView(currentView);
			currentView = null;
		}
		
		if (currentView == null) {
			currentView = new TournamentsErrorView(mContext, json);
		    viewContainer.addView(currentView);
		}
	}
	
	/**
	 * The loading view is reused across calls, but its description is set again from the subtype
	 * each time.
	 */
	private void showLoadingView(int subtype) {
		if (currentView != null && !(currentView instanceof TournamentsLoadingView)) {
			viewContainer.removeView(currentView);
			currentView = null;
		}
		
		if (currentView == null) {
			currentView = new TournamentsLoadingView(mContext);
		    viewContainer.addView(currentView);
		}
		
		((TournamentsLoadingView)currentView).assignDescription(subtype);
	}
	
	private void showRegisterView() {
		if (currentView != null && !(currentView instanceof TournamentsRegisterView)) {
			viewContainer.removeView(currentView);
			currentView = null;
		}
		
		if (currentView == null) {
			currentView = new TournamentsRegisterView(mContext);
			viewContainer.addView(currentView);
		}
	}

	private void showResetView() {
		if (currentView != null && !(currentView instanceof TournamentsResetView)) {
			viewContainer.removeView(currentView);
			currentView = null;
		}
		
		if (currentView == null) {
			currentView = new TournamentsResetView(mContext);
			viewContainer.addView(currentView);
		}
	}
	
	/**
	 * The info view is always rebuilt, and it is only shown when the active map holds an entry for
	 * currentTournamentId; otherwise currentView stays null.
	 */
	private void showTournamentInfoView(String jsonData) {
		if (currentView != null) {
			viewContainer.removeView(currentView);
			currentView = null;
		}
		
		if (currentView == null && availableTournaments != null) {
			JSONObject tournamentData = getTournamentInfo(currentTournamentId);
			if (tournamentData != null) {
				currentView = new TournamentInfoView(mContext, tournamentData);
				viewContainer.addView(currentView);
			}
		}
	}
	
	/**
	 * The prize view is built from the completed map's entry for currentTournamentId;
	 * showViewByType is only called when a prize view is present, whether new or reused.
	 */
	private void showTournamentPrizeView(int subtype, String jsonData) {
		JSONObject json = null;
		try {
			json = new JSONObject(jsonData);
		} catch (JSONException e) {
			Log.d("Doodle Jump", "error parsing json");
		} 
		
		if (currentView != null && !(currentView instanceof TournamentPrizeView)) {
			viewContainer.removeView(currentView);
			currentView = null;
		}
		
		if (currentView == null && availableCompletedTournaments != null) {
			JSONObject tournamentData = getCompletedTournamentInfo(currentTournamentId);
			if (tournamentData != null) {
				currentView = new TournamentPrizeView(mContext, tournamentData);
				viewContainer.addView(currentView);
			}
		}
		
		if (currentView != null)
			((TournamentPrizeView)currentView).showViewByType(subtype, json);
	}
	
	/**
	 * The ranks view is created with the subtype and then receives the json, which may be null, on
	 * every call.
	 */
	private void showTournamentRanksView(int subtype, String jsonData) {
		JSONObject json = null;
		try {
			json = new JSONObject(jsonData);
		} catch (JSONException e) {
			Log.d("Doodle Jump", "error parsing json");
		} 
		
		if (currentView != null && !(currentView instanceof TournamentRanksView)) {
			viewContainer.removeView(currentView);
			currentView = null;
		}
		
		if (currentView == null) {
			currentView = new TournamentRanksView(mContext, subtype);
			viewContainer.addView(currentView);
		}
		((TournamentRanksView)currentView).showViewByType(subtype, json);
	}
	
	/**
	 * A parsed payload is always passed to the static list helpers, even when another view stays
	 * on screen.
	 */
	private void showTournamentsListView(int subtype, String jsonData) {
		JSONObject json = null;
		try {
			json = new JSONObject(jsonData);
		} catch (JSONException e) {
			Log.d("Doodle Jump", "error parsing message json");
		} 
		
		if (json != null) {
			TournamentsListView.processMaxPlatesNumber();
			TournamentsListView.parseTournamentsJSON(json);
		}
		
		// another view is shown: only store the list data
		if (currentView != null && !(currentView instanceof TournamentsListView)) {
			// With another view shown, the two add subtypes only store their data and return,
			// leaving that view visible; any other subtype replaces it with the list view.
			if (subtype == TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVEADD_LISTVIEW) {
				if (json != null)
					setAvailableTournaments(json);
				return;
			}
			
			if (subtype == TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETEDADD_LISTVIEW) {
				if (json != null)
					setAvailableCompletedTournaments(json);
				return;
			}
			
			viewContainer.removeView(currentView);
			currentView = null;
		}
		
		if (currentView == null) {
			currentView = new TournamentsListView(mContext);
			viewContainer.addView(currentView);
		}
		
		((TournamentsListView)currentView).showViewByType(subtype, json);
	}
	
	/**
	 * Unknown view types are ignored.
	 */
	private void showViewByType(int type, int subtype, String jsonData) {
		switch (type) {
		case TournamentsMessages.TOURNAMENTS_TYPE_REGISTER_VIEW: 
			showRegisterView();
			break;
		case TournamentsMessages.TOURNAMENTS_TYPE_RESET_VIEW: 
			showResetView();
			break;
		case TournamentsMessages.TOURNAMENTS_TYPE_LOADING_VIEW: 
			showLoadingView(subtype);
			break;
		case TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW:
			showTournamentsListView(subtype, jsonData);
			break;
		case TournamentsMessages.TOURNAMENTS_TYPE_INFO_VIEW:
			showTournamentInfoView(jsonData);
			break;
		case TournamentsMessages.TOURNAMENTS_TYPE_RANKS_VIEW:
			showTournamentRanksView(subtype, jsonData);
			break;
		case TournamentsMessages.TOURNAMENTS_TYPE_PRIZE_VIEW:
			showTournamentPrizeView(subtype, jsonData);
			break;
		case TournamentsMessages.TOURNAMENTS_TYPE_ERROR_VIEW:
			showErrorView(jsonData);
			break;
		default:
			break;
		}
	}
	
	public JSONObject getAvailableCompletedTournaments() {
		return availableCompletedTournaments;
	}

	public JSONObject getAvailableTournaments() {
		return availableTournaments;
	}
	
	/**
	 * Returns null when no data is stored, the id is null, or the entry is missing or null; an
	 * entry that is not an object is logged and also gives null.
	 */
	public JSONObject getCompletedTournamentInfo(String tournamentId) {
		if (availableCompletedTournaments != null && tournamentId != null) {
			try
			{
				if (!availableCompletedTournaments.isNull(tournamentId))
					return availableCompletedTournaments.getJSONObject(tournamentId);
			}
			catch (JSONException e) {
				Log.d("Doodle Jump", "error parsing json");
			}
		}
		return null;
	}
	
	public String getString(String id) {
		// Missing ids produce "..." instead of null, so callers can always show the result.
		String result = "...";
		if (textSrings != null && textSrings.containsKey(id)) {
			result = textSrings.get(id).text;
		}
		return result;
	}
	
	/**
	 * For a missing id a new default item is built on each call, so the result is never null.
	 */
	public TextItem getStringObject(String id) {
		TextItem result = null;
		if (textSrings != null && textSrings.containsKey(id)) {
			result = textSrings.get(id);
		} else {
			result = new TextItem();
			result.text = "...";
			result.scale = 1.0f;
			result.space = 1.0f;
		}
		return result;
	}
	
	public JSONObject getTournamentInfo(String tournamentId) {
		if (availableTournaments != null && tournamentId != null) {
			try
			{
				if (!availableTournaments.isNull(tournamentId))
					return availableTournaments.getJSONObject(tournamentId);
			}
			catch (JSONException e) {
				Log.d("Doodle Jump", "error parsing json");
			}
		}
		return null;
	}

	/**
	 * Every message returns 0.
	 */
	@Override
	public int handleMessage(int msgType, Object msgData, int msgPriority) {
		switch(msgType) {
		case TournamentsMessages.Msg_Tournaments_ViewMessage: {
			TournamentsMessages.MsgTournamentsViewMessageData msg = (TournamentsMessages.MsgTournamentsViewMessageData)msgData;
			if (msg != null)
				showViewByType(msg.type, msg.subtype, msg.data);	
			} break;
		// Non-empty text is forwarded as the method parameter of a call-by-class-name request,
		// sent with message type -1000.
		case TournamentsMessages.Msg_Tournaments_MakeBackup: {
			Messages.MsgStringMessageData msg = (Messages.MsgStringMessageData)msgData;
			if (msg != null && msg.message_text.length() > 0) {
				Messages.MsgCallClassData callData = new Messages.MsgCallClassData();
				callData.className = "com.ixmedex.doodlejumpandroid.UpdateTournamentsDataTask";
				callData.methodName = "executeAction";
				callData.methodParam = msg.message_text;
				NotificationCenter.sendMessage(-1000, callData, 0, 0);
			}
			} break;	
		// Sends the same kind of request without text, using an empty parameter.
		case TournamentsMessages.Msg_Tournaments_GetBackup: {
			Messages.MsgCallClassData callData = new Messages.MsgCallClassData();
			callData.className = "com.ixmedex.doodlejumpandroid.LoadTournamentsDataTask";
			callData.methodName = "executeAction";
			callData.methodParam = "";
			NotificationCenter.sendMessage(-1000, callData, 0, 0);
			} break;	
		// back key
		case Messages.Msg_On_Back_Pressed: {
			// Back presses go only to an attached view, and each view class is checked in turn
			// because no shared type is used for the call.
			if (currentView != null && currentView.getParent() != null) {
				if (currentView instanceof TournamentRanksView) {
					((TournamentRanksView)currentView).onBackPressed();
				} else if (currentView instanceof TournamentsListView) {
					((TournamentsListView)currentView).onBackPressed();
				} else if (currentView instanceof TournamentInfoView) {
					((TournamentInfoView)currentView).onBackPressed();
				} else if (currentView instanceof TournamentPrizeView) {
					((TournamentPrizeView)currentView).onBackPressed();
				} else if (currentView instanceof TournamentsRegisterView) {
					((TournamentsRegisterView)currentView).onBackPressed();
				} else if (currentView instanceof TournamentsResetView) {
					((TournamentsResetView)currentView).onBackPressed();
				} else if (currentView instanceof TournamentsErrorView) {
					((TournamentsErrorView)currentView).onBackPressed();
				} else if (currentView instanceof TournamentsLoadingView) {
					((TournamentsLoadingView)currentView).onBackPressed();
				}
			}
			} break;	
		// Removes the view only while it is attached; a detached view stays in currentView, and
		// onStart can add it again.
		case TournamentsMessages.Msg_Tournaments_TournamentsViewClosed: {
			View view = currentView;
			if (view != null && view.getParent() != null) {
				viewContainer.removeView(currentView);
				currentView = null;
			}
			} break;	
		// Payload must be non-empty JSON; playerName changes only when the playerName key is
		// present and not null.
		case TournamentsMessages.Msg_Tournaments_SetPlayerName: {
			TournamentsMessages.MsgTournamentsViewMessageData msg = (TournamentsMessages.MsgTournamentsViewMessageData)msgData;
			if (msg != null && msg.data.length() > 0) {
				try {
					JSONObject json = new JSONObject(msg.data);
					if (!json.isNull("playerName"))
						playerName = json.getString("playerName");
					} 
				catch (JSONException e) {
					Log.d("Doodle Jump", "error parsing json");
				}
			}
			} break;	
		case TournamentsMessages.Msg_Tournaments_StartMatch:
		case TournamentsMessages.Msg_Tournaments_ExitMenu:
		case TournamentsMessages.Msg_Tournaments_ReStartMatch:
		// Unlike the closed message, these four clear currentView even when the view is not
		// attached, so onStart will not restore it.
		case TournamentsMessages.Msg_Tournaments_RemoveView: {
			if (currentView != null && currentView.getParent() != null)
				viewContainer.removeView(currentView);
			currentView = null;
			} break;
		default:
			break;
		}
		return 0;
	}

	public void onStart() {
		// Re-attaches a view that was detached while it remained current, fetching the content
		// frame from the activity again first.
		if (currentView != null && currentView.getParent() == null) {
			viewContainer = (FrameLayout)((Activity)mContext).findViewById(android.R.id.content);
			if (viewContainer != null) {
		    	viewContainer.addView(currentView);
			}
		}
    }

    public void onStop() {
    }
	
	public void setAvailableCompletedTournaments(JSONObject availableCompletedTournaments) {
		this.availableCompletedTournaments = availableCompletedTournaments;
	}

	public void setAvailableTournaments(JSONObject availableTournaments) {
		this.availableTournaments = availableTournaments;
	}
	
	/**
	 * Changes the stored tournament object in place and stores it again under the same id;
	 * attemptsRemaining 3 with attempts 1 becomes 2. A missing count throws a JSONException, which
	 * is logged, and the data is left unchanged.
	 */
	public void substractAttemptsFromCurrentTournamentData(int attempts) {
		JSONObject tourData = getTournamentInfo(currentTournamentId);
		if (tourData != null) {
			try {
				tourData.put("attemptsRemaining", tourData.getInt("attemptsRemaining") - attempts);
				availableTournaments.put(currentTournamentId, tourData);
			} catch (JSONException e) {
				Log.d("Doodle Jump", "error parsing json");
			}
		}
	}
	
	/**
	 * Default name used until a SetPlayerName message supplies one.
	 */
	public String playerName = "doodler";
}
