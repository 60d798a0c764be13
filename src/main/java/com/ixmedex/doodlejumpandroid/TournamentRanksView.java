/*
 * Builds the tournament leaderboard panel: it inflates a layout, fits its top, middle and bottom
 * background images and an inner container to the screen height, then swaps the container's
 * content between loading, no-ranks, change-name and loaded-ranks states as showViewByType
 * receives subtypes. Loaded ranks are rendered as generated HTML in a WebView, and a script
 * reports the page height back through a JavaScript interface so the view can scroll the current
 * player's row toward the middle. In results mode the panel shows replay and menu buttons and may
 * send a checkpoint message when the player's rank is within prize range; otherwise a close button
 * cancels pending requests and asks for the info view. Every outward action goes through
 * NotificationCenter messages, and the prize check needs fillViewHeader to have run first, since
 * only it sets dateEnd and minimumRankForPrize.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class TournamentRanksView extends ConstraintLayout {
	/**
	 * Used to inflate layouts and to create the WebView, and cast to Activity when the no-attempts
	 * overlay is shown.
	 */
	private Context mContext = null;
	/**
	 * Null until showLoadedRanks creates it, and set back to null when a new name is confirmed;
	 * delayed callbacks check it before use.
	 */
	private WebView webView = null;
	/**
	 * FrameLayout found in showView whose children are swapped for each state: loading layout,
	 * WebView, or confirm-name layout on top of the WebView.
	 */
	private FrameLayout container = null;
	/**
	 * Fraction of the ranks page height at the middle of the current player's row, in 0..1; it
	 * keeps its previous value when the loaded list has no current player.
	 */
	private float currentPlayerPositionCoeffInView = 0.0f;
	private boolean isViewForResults = false;
	/**
	 * Copied from TournamentsManager.viewScale at the end of showView; scales inflated child
	 * layouts and the HTML font size.
	 */
	private float containerViewScale = 1.0f;
	/**
	 * Largest rankTo found among prize bundles, starting at 1; a rank at or below this qualifies
	 * for the checkpoint message.
	 */
	private int minimumRankForPrize = 1;
	/**
	 * Stays 0 until fillViewHeader reads it in results mode, and 0 blocks the checkpoint message.
	 */
	private long dateEnd = 0;
	/**
	 * Created only when their container views exist, so every use checks for null; their labels
	 * and click handlers are rebound by showResultsButtons and showChangeNameButtons.
	 */
	private GenericButtonView leftBtn = null, rightBtn = null;
	private Button changeNameBtn = null;
	/**
	 * True when the tournament info reports attempts remaining; it gates enabling the replay
	 * button.
	 */
	private boolean canEnter = false;
	
	/**
	 * Builds the whole panel at once: the layout and its sizes first, then the two generic
	 * buttons, then mode-specific controls, then the change-name button.
	 */
	public TournamentRanksView(Context context, int viewType) {
		super(context, null);
		mContext = context;
		// View type 207 is the results screen shown after a tournament run
		isViewForResults = viewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_SHOWSLIDE_RANKSVIEW;
		// Must come first, because it inflates the layout that every findViewById below depends on
		// and sets container and containerViewScale.
		showView();
		ViewGroup leftBtnContainer;
		if ((leftBtnContainer = (FrameLayout) findViewById(ViewIds.BTN_LEFT_CONTAINER)) != null) {
			leftBtnContainer.addView(leftBtn = new GenericButtonView(mContext));
			// The generic buttons are shown only in results mode; otherwise they keep their space
			// but stay invisible.
			leftBtn.setVisibility(isViewForResults ? VISIBLE : INVISIBLE);
			TournamentsManager.resizeView(leftBtnContainer);
			TournamentsManager.resizeView(leftBtn);
		}
		ViewGroup rightBtnContainer;
		if ((rightBtnContainer = (FrameLayout) findViewById(ViewIds.BTN_RIGHT_CONTAINER)) != null) {
			rightBtnContainer.addView(rightBtn = new GenericButtonView(mContext));
			rightBtn.setVisibility(isViewForResults ? VISIBLE : INVISIBLE);
			TournamentsManager.resizeView(rightBtnContainer);
			TournamentsManager.resizeView(rightBtn);
		}
		if (isViewForResults) {
			// Replay and menu stay disabled for 2000 ms after the panel appears.
			showResultsButtons(2000);
			ImageButton btn;
			// The close button is removed in results mode, where back presses go to the menu
			// button instead.
			if ((btn = (ImageButton) findViewById(ViewIds.CLOSE_BTN)) != null) {
				btn.setVisibility(GONE);
			}
			final ConstraintLayout parentContainer = (ConstraintLayout) findViewById(ViewIds.TOURNAMENT_RESULTS_CONTAINER);
			// Slides the results container up from 100 px below the screen bottom to its place
			// over 300 ms; fill-after is off, so the view ends at its normal layout position.
			Animation ani = new TranslateAnimation(0, 0, (float) TournamentsManager.screenBounds.height() + 100, 0);
			ani.setInterpolator(new DecelerateInterpolator());
			ani.setFillAfter(false);
			ani.setDuration(300);
			parentContainer.startAnimation(ani);
		} else {
			ImageButton btn;
			if ((btn = (ImageButton) findViewById(ViewIds.CLOSE_BTN)) != null) {
				// Closing first cancels the four named request kinds so late replies don't update
				// this panel, then asks for the info view with subtype -1.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONArray processQueue = new JSONArray();
						processQueue.put("getLeaderboard");
						processQueue.put("getLeaderboardOutside");
						processQueue.put("updatePlayerName");
						processQueue.put("processDataValue");
						Messages.MsgStringMessageData data = new Messages.MsgStringMessageData();
						data.message_text = processQueue.toString();
						NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_CancelRequests, data, 0, 0);
						
						TournamentsMessages.MsgTournamentsViewMessageData viewMessageData = new TournamentsMessages.MsgTournamentsViewMessageData();
						viewMessageData.type = TournamentsMessages.TOURNAMENTS_TYPE_INFO_VIEW;
						viewMessageData.subtype = -1;
						viewMessageData.data = "";
						NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, viewMessageData, 0, 0);
					}
				});
				TournamentsManager.resizeView(btn);
			}
		}
		// The change-name button starts hidden and disabled; showLoadedRanks reveals and enables
		// it once ranks are shown.
		if ((changeNameBtn = (Button) findViewById(ViewIds.CHANGE_NAME_BTN)) != null) {
			changeNameBtn.setEnabled(false);
			changeNameBtn.setVisibility(INVISIBLE);
			changeNameBtn.setTypeface(TournamentsManager.typeFace);
			changeNameBtn.setText(TournamentsManager.instance.getString("CHANGE_NAME"));
			changeNameBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TournamentsMessages.MsgTournamentsViewMessageData data = new TournamentsMessages.MsgTournamentsViewMessageData();
					data.type = TournamentsMessages.TOURNAMENTS_TYPE_RANKS_VIEW;
					data.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_CHANGENAME_RANKSVIEW;
					data.data = "";
					NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, data, 0, 0);
					// Disabled after a click so repeated taps don't send more messages; the
					// change-name view's cancel or a new ranks load enables it again.
					changeNameBtn.setEnabled(false);
				}
			});
			TournamentsManager.resizeView(changeNameBtn);
		}
	}
	
	/**
	 * Fills the title and image from the current tournament's info and, in results mode, the prize
	 * data; nothing changes when there is no current id, no info or no imageUrl. For example,
	 * bundles with rankTo 1, 10 and 3 leave minimumRankForPrize at 10. A JSONException stops the
	 * rest, but fields already set keep their values.
	 */
	private void fillViewHeader() {
		try {
			JSONObject tournamentObject = null;
			if (TournamentsManager.instance.currentTournamentId.length() > 0) {
				tournamentObject = TournamentsManager.instance.getTournamentInfo(TournamentsManager.instance.currentTournamentId);
			}
			if ((tournamentObject != null)&&(!tournamentObject.isNull("imageUrl"))) {
				String title = tournamentObject.getString("title");
				if (isViewForResults) {
					if ((!tournamentObject.isNull("dateEnd"))&&(!tournamentObject.isNull("prizeBundles"))) {
						dateEnd = tournamentObject.getLong("dateEnd");
						JSONArray prizeArray = tournamentObject.getJSONArray("prizeBundles");
						for (int i = 0; i < prizeArray.length(); i++) {
							JSONObject object = prizeArray.getJSONObject(i);
							if (!object.isNull("rankTo")) {
								int rankTo;
								if ((rankTo = object.getInt("rankTo")) > minimumRankForPrize) {
									minimumRankForPrize = rankTo;
								}
							}
						}
					}
				}
				TextView label = (TextView) findViewById(ViewIds.TOURNAMENT_TITLE);
				if (label != null) {
					label.setText(title);
				}
				NetImageView imgView = (NetImageView) findViewById(ViewIds.TOURNAMENT_IMAGE_VIEW);
				imgView.processUrl(tournamentObject.getString("imageUrl"));
				// Read on every header fill, so the replay button reflects the latest attempt
				// count.
				canEnter = tournamentObject.getInt("attemptsRemaining") > 0;
			}
		} catch (final JSONException e) {
			Log.d("Doodle Jump", "error parsing json");
		}
	}
	
	/**
	 * Inflates with this view as root, so the layout's views become children of this panel.
	 */
	private void loadParentContainer(int resId) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(resId, this);
	}
	
	/**
	 * Scrolls so the player's row sits at the vertical middle, clamped between 0 and the largest
	 * scroll. Example: page 2000 px, view 600 px, coefficient 0.5 gives 1000 - 300 = 700, below
	 * the limit 1400, so it scrolls to 700; a coefficient of 0.02 gives 40 - 300, clamped to 0.
	 */
	private void scrollWebView(float webViewHeight) {
		float delta = Math.max(0, Math.min(webViewHeight - (float) webView.getMeasuredHeight(), webViewHeight * currentPlayerPositionCoeffInView - (float) webView.getMeasuredHeight() / 2.0f));
		webView.scrollTo(0, (int) delta);
	}
	
	/**
	 * Rebinds the two generic buttons to confirm and cancel while the confirm-name view is open;
	 * both end by calling showResultsButtons(0) to restore the normal bindings, which hides them
	 * again outside results mode.
	 */
	private void showChangeNameButtons() {
		if (leftBtn != null) {
			leftBtn.setVisibility(VISIBLE);
			leftBtn.initWithInformation(TournamentsManager.instance.getStringObject("CHANGE"), new GenericButtonView.onClickInterface() {
				@Override
				public void onButtonClicked() {
					// The typed name comes from the edit view, falling back to the stored name
					// when that view is missing.
					String newPlayerName;
					PlayerNameEditView editView = (PlayerNameEditView) findViewById(ViewIds.EDIT_NAME);
					if (editView != null) {
						newPlayerName = editView.getText().toString();
					} else {
						newPlayerName = TournamentsManager.instance.playerName;
					}
					if (webView != null) {
						// Drops the WebView entirely, since a name change leads to a fresh ranks
						// load; the pending scroll callback checks webView for null.
						container.removeView(webView);
						webView = null;
					}
					showResultsButtons(0);
					Messages.MsgStringMessageData data = null;
					try {
						JSONObject object = new JSONObject();
						// An empty name is replaced by "doodler" before it is stored and sent.
						if (newPlayerName.length() == 0) {
							newPlayerName = "doodler";
						}
						object.put("playerName", newPlayerName);
						data = new Messages.MsgStringMessageData();
						data.message_text = object.toString();
						TournamentsManager.instance.playerName = newPlayerName;
					} catch (final JSONException e) {
						Log.d("Doodle Jump", "error creating json");
					}
					// Sent even when building the JSON failed, in which case data is still null.
					NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ChangePlayerName, data, 0, 0);
				}
			});
			leftBtn.setEnabled(true);
		}
		if (rightBtn != null) {
			rightBtn.setVisibility(VISIBLE);
			rightBtn.initWithInformation(TournamentsManager.instance.getStringObject("CANCEL"), new GenericButtonView.onClickInterface() {
				@Override
				public void onButtonClicked() {
					// The WebView was only hidden by showChangeNameView, so cancel can show it
					// again without reloading.
					if (webView != null) {
						webView.setVisibility(VISIBLE);
					}
					showResultsButtons(0);
					// The confirm-name layout was inflated as the container's last child; it is
					// removed only when another child such as the WebView remains below it.
					if (container.getChildCount() > 1) {
						container.removeViewAt(container.getChildCount() - 1);
					}
					if (changeNameBtn != null) {
						changeNameBtn.setEnabled(true);
						changeNameBtn.setVisibility(VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * Hides the WebView and inflates the confirm-name layout on top of it in the container,
	 * prefilled with the current name, then rebinds the generic buttons for confirm and cancel.
	 */
	private void showChangeNameView() {
		if (webView != null) {
			webView.setVisibility(INVISIBLE);
		}
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(LayoutIds.CONFIRM_NAME_VIEW, container);
		TextView label = (TextView) findViewById(ViewIds.CONFIRM_NAME_TITLE);
		if (label != null) {
			 label.setTypeface(TournamentsManager.typeFace);
			 label.setText(TournamentsManager.instance.getString("CONFIRM_NAME"));
		}
		PlayerNameEditView editView = (PlayerNameEditView) findViewById(ViewIds.EDIT_NAME);
		if (editView != null) {
			editView.setEditText(TournamentsManager.instance.playerName);
			editView.setTypeface(TournamentsManager.typeFace);
		}
		
		Resources resources = Resources.getSystem();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		ConstraintLayout parent = (ConstraintLayout) findViewById(ViewIds.CONFIRM_NAME_CONTAINER);
		if (parent != null) {
			// Each direct child's size and margins are multiplied by containerViewScale, and text
			// is rescaled too. getTextSize returns pixels, while setTextSize(float) takes sp,
			// hence the division by scaledDensity: 20 px at scale 1.5 and scaledDensity 2 gives 15
			// sp, which is 30 px.
			for (int i = 0; i < parent.getChildCount(); i++) {
				View childView;
				if ((childView = parent.getChildAt(i)) != null) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
					params.width = (int) ((float) params.width * containerViewScale);
					params.height = (int) ((float) params.height * containerViewScale);
					params.rightMargin = (int) ((float) params.rightMargin * containerViewScale);
					params.leftMargin = (int) ((float) params.leftMargin * containerViewScale);
					params.topMargin = (int) ((float) params.topMargin * containerViewScale);
					params.bottomMargin = (int) ((float) params.bottomMargin * containerViewScale);
					childView.setLayoutParams(params);
					if (childView instanceof TextView) {
						TextView textView = (TextView) childView;
						textView.setTextSize(textView.getTextSize() * containerViewScale / metrics.scaledDensity);
					}
				}
			}
		}
		showChangeNameButtons();
	}
	
	/**
	 * Replaces the container's content with the loading layout and the given title, scaled like
	 * the confirm-name view but skipping the progress bar.
	 */
	private void showLoadingView(final String title) {
		container.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(LayoutIds.LOADING_RANKS, container);
		TextView titleView = (TextView) findViewById(ViewIds.ADD_ATTEMPT_TITLE);
		if (titleView != null) {
			titleView.setTypeface(TournamentsManager.typeFace);
			titleView.setText(title);
		}
		Resources resources = Resources.getSystem();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		ConstraintLayout parent = (ConstraintLayout) findViewById(ViewIds.LOADING_RANKS_CONTAINER);
		if (parent != null) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View childView;
				if (((childView = parent.getChildAt(i)) != null)&&(!(childView instanceof ProgressBarView))) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
					params.width = (int) ((float) params.width * containerViewScale);
					params.height = (int) ((float) params.height * containerViewScale);
					params.rightMargin = (int) ((float) params.rightMargin * containerViewScale);
					params.leftMargin = (int) ((float) params.leftMargin * containerViewScale);
					params.topMargin = (int) ((float) params.topMargin * containerViewScale);
					params.bottomMargin = (int) ((float) params.bottomMargin * containerViewScale);
					childView.setLayoutParams(params);
					if (childView instanceof TextView) {
						TextView textView = (TextView) childView;
						textView.setTextSize(textView.getTextSize() * containerViewScale / metrics.scaledDensity);
					}
				}
			}
		}
	}
	
	/**
	 * Reuses the loading layout with the no-ranks message and a hidden progress bar, scaling the
	 * remaining children the same way.
	 */
	private void showNoRankAvailable() {
		container.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		inflater.inflate(LayoutIds.LOADING_RANKS, container);
		TextView titleView = (TextView) findViewById(ViewIds.ADD_ATTEMPT_TITLE);
		if (titleView != null) {
			titleView.setTypeface(TournamentsManager.typeFace);
			titleView.setText(TournamentsManager.instance.getString("NO_RANKS_AVAILABLE"));
		}
		ProgressBarView progress;
		if ((progress = (ProgressBarView) findViewById(ViewIds.PROGRESS)) != null) {
			progress.setHidden();
		}
		Resources resources = Resources.getSystem();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		ConstraintLayout parent = (ConstraintLayout) findViewById(ViewIds.LOADING_RANKS_CONTAINER);
		if (parent != null) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View childView;
				if (((childView = parent.getChildAt(i)) != null)&&(!(childView instanceof ProgressBarView))) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
					params.width = (int) ((float) params.width * containerViewScale);
					params.height = (int) ((float) params.height * containerViewScale);
					params.rightMargin = (int) ((float) params.rightMargin * containerViewScale);
					params.leftMargin = (int) ((float) params.leftMargin * containerViewScale);
					params.topMargin = (int) ((float) params.topMargin * containerViewScale);
					params.bottomMargin = (int) ((float) params.bottomMargin * containerViewScale);
					childView.setLayoutParams(params);
					if (childView instanceof TextView) {
						TextView textView = (TextView) childView;
						textView.setTextSize(textView.getTextSize() * containerViewScale / metrics.scaledDensity);
					}
				}
			}
		}
	}
	
	/**
	 * Binds left to replay and right to menu in results mode; with a positive delay both start
	 * disabled and are enabled by the delayed runnables, and with delay 0 left follows canEnter
	 * while right's enabled state is left as it is.
	 */
	private void showResultsButtons(int delay) {
		if (leftBtn != null) {
			leftBtn.setVisibility(isViewForResults ? VISIBLE : INVISIBLE);
			if (isViewForResults) {
				leftBtn.initWithInformation(TournamentsManager.instance.getStringObject("REPLAY"), new GenericButtonView.onClickInterface() {
					@Override
					public void onButtonClicked() {
						// Replay disables itself and the change-name button, cancels the same four
						// request kinds as the close button, then asks to re-enter the tournament.
						if (changeNameBtn != null) {
							changeNameBtn.setEnabled(false);
						}
						leftBtn.setEnabled(false);
						
						JSONArray processQueue = new JSONArray();
						processQueue.put("getLeaderboard");
						processQueue.put("getLeaderboardOutside");
						processQueue.put("updatePlayerName");
						processQueue.put("processDataValue");
						Messages.MsgStringMessageData data = new Messages.MsgStringMessageData();
						data.message_text = processQueue.toString();
						NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_CancelRequests, data, 0, 0);
						
						NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ReEnterTournament, null, 0, 0);
					}
				});
				if (delay > 0) {
					leftBtn.setEnabled(false);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
							public void run() {
								// canEnter is read when the runnable fires, so a header fill that
								// arrives during the delay still counts.
								if (canEnter) {
									leftBtn.setEnabled(true);
								}
							}
						}, delay);
				} else {
					leftBtn.setEnabled(canEnter);
				}
			}
		}
		if (rightBtn != null) {
			rightBtn.setVisibility(isViewForResults ? VISIBLE : INVISIBLE);
			if (isViewForResults) {
				rightBtn.initWithInformation(TournamentsManager.instance.getStringObject("MENU"), new GenericButtonView.onClickInterface() {
					@Override
					public void onButtonClicked() {
						NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ExitMenu, null, 0, 0);
					}
				});
				if (delay > 0) {
					rightBtn.setEnabled(false);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
							public void run() {
								rightBtn.setEnabled(true);
							}
						}, delay);
				}
			}
		}
	}
	
	/**
	 * Sizes the three stacked background images to a 320 dp wide column times viewScale, fits the
	 * middle image to the height left on screen, sizes the inner container relative to the stack,
	 * and finally adds a top margin to center the panel vertically.
	 */
	private void showView() {
		loadParentContainer(LayoutIds.TOURNAMENT_RANKS_VIEW);
		ImageView topBg, bottomBg, background;
		topBg = (ImageView) findViewById(ViewIds.TOP_BG);
		background = (ImageView) findViewById(ViewIds.MIDDLE_BG);
		bottomBg = (ImageView) findViewById(ViewIds.BOTTOM_BG);
		container = (FrameLayout) findViewById(ViewIds.RANKS_CONTAINER);
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Example: density 2 and viewScale 1 give 640 px.
		int viewWidth = (int) ((320.0f * metrics.density) * TournamentsManager.viewScale);
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topBg.getLayoutParams();
		float coeff = (float) topBg.getDrawable().getIntrinsicHeight() / (float) topBg.getDrawable().getIntrinsicWidth();
		params.width = viewWidth;
		params.height = (int) (coeff * viewWidth);
		topBg.setLayoutParams(params);
		// Heights are compared in dp: half the top and bottom image heights times viewScale
		// against the screen height divided by density. Example: images 300 and 200 high give 250;
		// an 800 dp screen leaves 550.
		int minimumContainerHeight = (int) (((double) topBg.getDrawable().getIntrinsicHeight() / 2.0 + (double) bottomBg.getDrawable().getIntrinsicHeight() / 2.0) * TournamentsManager.viewScale);
		int minimumBgHeight = (int) (background.getDrawable().getIntrinsicHeight() * TournamentsManager.viewScale / 2.0);
		int remainingHeight = (int) ((float) TournamentsManager.screenBounds.height() / metrics.density - (float) minimumContainerHeight);
		if (!isViewForResults) {
			// Outside results mode another 40 is reserved, so less height is left for the middle
			// image.
			remainingHeight -= 40;
		}
		ConstraintLayout.LayoutParams backgroundParams = (ConstraintLayout.LayoutParams) background.getLayoutParams();
		backgroundParams.width = viewWidth;
		float bgCoeff;
		// Three cases: no room shrinks the top image by the deficit and collapses the middle one
		// to 1 px; some room gives the middle image a height proportional to what is left; enough
		// room keeps its aspect ratio. Continuing the example with a 400 high middle image,
		// minimumBgHeight is 200, so 550 takes the last case and minimumContainerHeight becomes
		// 450.
		if (remainingHeight <= 0) {
			// Not enough room: shrink the top image and collapse the middle one
			params.height = (int) ((float) params.height - (float) -remainingHeight * metrics.density);
			topBg.setLayoutParams(params);
			backgroundParams.height = 1;
			// The ratio is recomputed from the shrunk top image so the container height below uses
			// the real stack height.
			coeff = (float) params.height / (float) params.width;
			minimumContainerHeight -= -remainingHeight;
			bgCoeff = 0.0f;
		} else if (remainingHeight < minimumBgHeight) {
			bgCoeff = ((float) remainingHeight * 2.0f) / ((float) background.getDrawable().getIntrinsicWidth() * TournamentsManager.viewScale);
			backgroundParams.height = (int) (bgCoeff * (float) viewWidth);
			// Adding all the leftover height means the recomputation below finds no spare room, so
			// no top margin is added in this case.
			minimumContainerHeight += remainingHeight;
		} else {
			bgCoeff = (float) background.getDrawable().getIntrinsicHeight() / (float) background.getDrawable().getIntrinsicWidth();
			backgroundParams.height = (int) (bgCoeff * viewWidth);
			minimumContainerHeight = (int) ((float) minimumContainerHeight + (float) background.getDrawable().getIntrinsicHeight() * TournamentsManager.viewScale / 2.0f);
		}
		background.setLayoutParams(backgroundParams);
		ConstraintLayout.LayoutParams bottomBgParams = (ConstraintLayout.LayoutParams) bottomBg.getLayoutParams();
		float bottomCoeff = (float) bottomBg.getDrawable().getIntrinsicHeight() / (float) bottomBg.getDrawable().getIntrinsicWidth();
		bottomBgParams.width = viewWidth;
		bottomBgParams.height = (int) (bottomCoeff * viewWidth);
		bottomBg.setLayoutParams(bottomBgParams);
		ConstraintLayout.LayoutParams containerParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
		containerParams.width = (int) ((float) containerParams.width * TournamentsManager.viewScale);
		// Container height is the whole stack's pixel height times the fraction
		// (minimumContainerHeight - 200 × viewScale) / minimumContainerHeight. With 450 and
		// viewScale 1 that fraction is 250 / 450, about 0.56.
		containerParams.height = (int) (((float) minimumContainerHeight - 200.0f * TournamentsManager.viewScale) / (float) minimumContainerHeight * (coeff + bgCoeff + bottomCoeff) * viewWidth);
		containerParams.topMargin = (int) ((float) containerParams.topMargin * TournamentsManager.viewScale);
		container.setLayoutParams(containerParams);
		containerViewScale = TournamentsManager.viewScale;
		View imgView;
		imgView = findViewById(ViewIds.TOURNAMENT_IMAGE_VIEW);
		TournamentsManager.resizeView(imgView);
		
		TextView label;
		if ((label = (TextView) findViewById(ViewIds.RANKS_TITLE)) != null) {
			label.setTypeface(TournamentsManager.typeFace);
			label.setText(TournamentsManager.instance.getString("RANKS"));
		}
		TournamentsManager.resizeView(label);
		if ((label = (TextView) findViewById(ViewIds.TOURNAMENT_TITLE)) != null) {
			label.setTypeface(TournamentsManager.typeFace);
		}
		TournamentsManager.resizeView(label);
		// Recomputed after the middle image was sized; half of any spare height becomes the top
		// image's top margin. In the example, 800 - 450 = 350 dp gives 350 px at density 2.
		remainingHeight = (int) ((float) TournamentsManager.screenBounds.height() / metrics.density - (float) minimumContainerHeight);
		if (!isViewForResults) {
			remainingHeight -= 40;
		}
		if (remainingHeight > 0) {
			ConstraintLayout.LayoutParams topBgMarginParams = (ConstraintLayout.LayoutParams) topBg.getLayoutParams();
			topBgMarginParams.topMargin = (int) ((float) remainingHeight * metrics.density / 2.0f);
			topBg.setLayoutParams(topBgMarginParams);
		}
	}
	
	/**
	 * Back presses do what the visible exit control does: menu in results mode, close otherwise.
	 */
	public void onBackPressed() {
		if (isViewForResults) {
			if (rightBtn != null) {
				rightBtn.performClick();
			}
		} else {
			ImageButton btn;
			if ((btn = (ImageButton) findViewById(ViewIds.CLOSE_BTN)) != null) {
				btn.performClick();
			}
		}
	}
	
	/**
	 * Renders the ranks as HTML in a new WebView; a null object shows the no-ranks state instead.
	 * The loading view stays on top until 500 ms after the page reports its height, then it is
	 * removed and the list is scrolled to the current player.
	 */
	public void showLoadedRanks(final JSONObject object) {
		if (object == null) {
			showNoRankAvailable();
			return;
		}
		if (container != null) {
			final View currentView;
			// Captured before the WebView is inserted at index 0, so this is the loading view the
			// callback later removes.
			currentView = container.getChildAt(0);
			webView = new WebView(mContext);
			webView.setBackgroundColor(Color.parseColor("#ebe0ce"));
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			// Receives the page height reported by the script run in onPageFinished
			class JsObject {
				@JavascriptInterface
				public void toString(String paramArg) {
					// The script reports CSS pixels; multiplying by density gives device pixels to
					// compare with the WebView's measured height.
					final float webViewHeight = Integer.parseInt(paramArg) * getResources().getDisplayMetrics().density;
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						public void run()
						{
							container.removeView(currentView);
							// Change name may have removed the WebView meanwhile.
							if (webView != null)
								scrollWebView(webViewHeight);
						}
					}, 500);
				}
			}
			// The name HTMLOUT must match the object called by the script injected in
			// onPageFinished.
			webView.addJavascriptInterface(new JsObject(), "HTMLOUT");
			container.addView(webView, 0);
			try {
				JSONArray neighbors = null;
				if (!object.isNull("neighbors")) {
					neighbors = object.getJSONArray("neighbors");
				}
				// Row source in order of preference: neighbors, then a copy of leaderboard, then
				// currentPlayer alone, otherwise an empty list.
				if (neighbors == null) {
					neighbors = new JSONArray();
					if (!object.isNull("leaderboard")) {
						JSONArray leaderboardArray = object.getJSONArray("leaderboard");
						for (int i = 0; i < leaderboardArray.length(); i++) {
							neighbors.put(leaderboardArray.getJSONObject(i));
						}
					} else if (!object.isNull("currentPlayer")) {
						neighbors.put(object.getJSONObject("currentPlayer"));
					}
				}
				Resources resources = Resources.getSystem();
				resources.getDisplayMetrics();
				String htmlString = "<html><style type=\"text/css\">@font-face{font-family:DoodleJumpBoldv2; src:url('doodlejumpbold_v2.ttf')} body {margin:0;} .ds {font-family:DoodleJumpBoldv2;font-size:%d;border-bottom:1px solid #d3b99b;padding-left:7px;padding-right:7px;padding-top:2px;padding-bottom:2px;background-color:#f1eae0;} .lb {background-color:#ebe0ce;} p {padding:0px;margin:0px;} .hs {float:right;} .rt{font-size:11px;color:#777777;}</style><body>";
				// The style's only placeholder is the row font size: 26 times containerViewScale,
				// e.g. 39 at scale 1.5.
				htmlString = String.format(htmlString, (int) (26.0f * containerViewScale));
				String playerName, rankText;
				playerName = " ";
				rankText = "";
				// A blank first row is written before the entries and isn't counted by rowCounter.
				htmlString += String.format("<div class='ds'><p><span>%s</span><span class='hs'></span></p><p align='right'><span class='rt'>%s</span></p></div>", playerName, rankText);
				long pScore, pRank, pCurrentRank = 0;
				int pCurrentIndex = -1, rowCounter = 1;
				for (int i = 0; i < neighbors.length(); i++) {
					JSONObject obj = neighbors.getJSONObject(i);
					// Player names are HTML-escaped before going into the markup; rank and score
					// are written as numbers.
					playerName = TextUtils.htmlEncode(obj.getString("playerName"));
					pScore = obj.getLong("score");
					pRank = obj.getLong("rank");
					String spanStyle;
					if ((!obj.isNull("isCurrentPlayer"))&&(obj.getBoolean("isCurrentPlayer"))) {
						spanStyle = " style='color:#7c0906'";
						pCurrentIndex = rowCounter;
						pCurrentRank = pRank;
					} else {
						spanStyle = "";
					}
					// rowCounter's parity alternates the two row background classes.
					if (rowCounter % 2 == 0) {
						htmlString += String.format("<div class='ds'><p><span%s>%d.%s</span><span class='hs'%s>%d</span></p></div>", spanStyle, pRank, playerName, spanStyle, pScore);
					} else {
						htmlString += String.format("<div class='ds lb'><p><span%s>%d.%s</span><span class='hs'%s>%d</span></p></div></div>", spanStyle, pRank, playerName, spanStyle, pScore);
					}
					rowCounter++;
				}
				// Pad the list with empty rows so it always shows at least 14 entries
				int availableRows = 14 - neighbors.length();
				if (availableRows > 0) {
					rankText = "";
					playerName = "&nbsp;";
					for (int i = 0; i < availableRows; i++) {
						if (rowCounter % 2 == 0) {
							htmlString += String.format("<div class='ds'><p><span>%s</span><span class='hs'>%s</span></p><p align='right'><span class='rt'>%s</span></p></div>", playerName, playerName, rankText);
						} else {
							htmlString += String.format("<div class='ds lb'><p><span>%s</span><span class='hs'>%s</span></p><p align='right'><span class='rt'>%s</span></p></div>", playerName, playerName, rankText);
						}
						rowCounter++;
					}
				}
				htmlString += "</body></html>";
				// Example: the current player is the 5th of 10 entries and 4 padding rows bring
				// rowCounter to 15, so the coefficient is (4 + 0.5) / 14, about 0.32.
				if ((rowCounter > 1)&&(pCurrentIndex > 0)) {
					currentPlayerPositionCoeffInView = ((float) (pCurrentIndex - 1) + 0.5f) / (float) (rowCounter - 1);
				}
				final String stringToLoad = htmlString;
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						// Once the page loads, this script reads the body's full scroll height and
						// passes it to the HTMLOUT interface, which starts the delayed swap and
						// scroll.
						view.loadUrl("javascript:( function () { var h = document.body.scrollHeight; window.HTMLOUT.toString(h); } ) ()");
					}
				});
				// The asset base URL lets the style's relative font URL load the font file from
				// the app's assets.
				webView.loadDataWithBaseURL("file:///android_asset/", stringToLoad, "text/html", "utf-8", null);
				// A lone currentPlayer entry, used when neither list came, is the player's own rank
				// for the prize check only. The scroll coefficient was already computed above.
				if (neighbors.length() == 1 && object.isNull("neighbors") && object.isNull("leaderboard")) {
					pCurrentRank = neighbors.getJSONObject(0).getLong("rank");
				}
				// Sends the prize message only on the results screen, when the player's rank is
				// within the largest prize rankTo and an end date was read.
				if ((isViewForResults)&&(pCurrentRank > 0)&&(pCurrentRank <= minimumRankForPrize)&&(dateEnd > 0)) {
					try {
						JSONObject checkPoint = new JSONObject();
						if (TournamentsManager.instance.currentTournamentId.length() > 0) {
							checkPoint.put("tournamentId", TournamentsManager.instance.currentTournamentId);
						}
						checkPoint.put("dateEnd", dateEnd);
						Messages.MsgStringMessageData obj = new Messages.MsgStringMessageData();
						obj.message_text = checkPoint.toString();
						NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_SetCheckPoint, obj, 0, 0);
					} catch (final JSONException e) {
						Log.d("Doodle Jump", "error creating json");
					}
				}
			} catch (final JSONException e) {
				Log.d("Doodle Jump", "error parsing json");
			}
			// Runs whether or not the JSON was parsed, so the change-name button becomes usable
			// after any ranks load.
			if (changeNameBtn != null) {
				changeNameBtn.setEnabled(true);
				changeNameBtn.setVisibility(VISIBLE);
			}
		}
	}
	
	/**
	 * Dispatches a ranks-view subtype to the matching state; the loading, no-data and slide
	 * subtypes also refresh the header.
	 */
	public void showViewByType(int type, JSONObject data) {
		switch (type) {
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_LOADING_RANKSVIEW: {
				showLoadingView(TournamentsManager.instance.getString("LOADING_RANKS"));
				fillViewHeader();
				break;
			}
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_CHANGENAME_RANKSVIEW: {
				showChangeNameView();
				break;
			}
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_NODATA_RANKSVIEW: {
				showNoRankAvailable();
				fillViewHeader();
				break;
			}
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_SENDINGSCORE_RANKSVIEW: {
				showLoadingView(TournamentsManager.instance.getString("SENDING_UNSENT"));
				break;
			}
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_UPDATINGNAME_RANKSVIEW: {
				showLoadingView(TournamentsManager.instance.getString("CHANGING_NAME"));
				break;
			}
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_LOADED_RANKSVIEW: {
				showLoadedRanks(data);
				break;
			}
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_SHOWSLIDE_RANKSVIEW: {
				fillViewHeader();
				break;
			}
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_REENTER_RANKSVIEW: {
				// Replay is disabled before the re-entering message is shown.
				if (leftBtn != null) {
					leftBtn.setEnabled(false);
				}
				showLoadingView(TournamentsManager.instance.getString("RE_ENTERING_TOURNAMENT"));
				break;
			}
			case TournamentsMessages.TOURNAMENTS_SUBTYPE_HIDEFADE_RANKSVIEW: {
				// Reduces the local attempt count by one, fades the activity's no-attempts overlay
				// in over 350 ms, and asks to restart the match only when the fade ends; nothing
				// is sent if the overlay is missing.
				TournamentsManager.instance.substractAttemptsFromCurrentTournamentData(1);
				FrameLayout noAttemptsView;
				noAttemptsView = (FrameLayout) ((Activity) mContext).findViewById(ViewIds.NO_ATTEMPTS_CONTAINER);
				if (noAttemptsView != null) {
					noAttemptsView.setVisibility(VISIBLE);
					Animation ani = new AlphaAnimation(0.0f, 1.0f);
					ani.setInterpolator(new DecelerateInterpolator());
					ani.setDuration(350);
					ani.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ReStartMatch, null, 0, 0);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					noAttemptsView.startAnimation(ani);
				}
			}
		}
	}
}
