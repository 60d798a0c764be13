/*
 * Builds the tournaments list screen: an inflated layout with a title, a back button and two tabs
 * whose plates come from tournament data held by TournamentsManager. The static
 * parseTournamentsJSON splits raw server data into an active set and a capped completed set and
 * stores both in the manager. The fill methods later read those sets once, build
 * TournamentsPlateView objects and cache them in two lists. showViewByType is the entry point that
 * clears the container and shows one tab, while every button press only posts a message through
 * NotificationCenter. The static maxPlates limits both the active plates and the parsed completed
 * set.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ColorIds;
import unnamed.LayoutIds;
import unnamed.ViewIds;

public class TournamentsListView extends ConstraintLayout {

    /**
     * Shared by every instance and by the static parseTournamentsJSON; it holds 5 until
     * processMaxPlatesNumber replaces it with a value derived from the screen height.
     */
    static private int maxPlates = 5;
    private Context mContext = null;
    /**
     * Set after the first onAttachedToWindow so the child resizing there runs only once, even if
     * the view is detached and attached again.
     */
    private boolean sizeAligned = false;

    /**
     * Kept so the show methods can recolor and enable the tabs; either may be null if the layout
     * lacks that id, and every use checks for that.
     */
    private Button activeBtn = null, completedBtn = null;
    /**
     * Starts at 0, meaning no tab has been shown yet; showViewByType compares against it to skip
     * rebuilding a tab that is already on screen.
     */
    private int currentSubViewType = 0;

    /**
     * Plate caches: once a list is non-empty it is reused on every later show instead of being
     * rebuilt from manager data, so the same views are re-added after removeAllViews.
     */
    private ArrayList<TournamentsPlateView> activeTournaments = new ArrayList<TournamentsPlateView>();
    private ArrayList<TournamentsPlateView> completedTournaments = new ArrayList<TournamentsPlateView>();

    private LinearLayout tournamentsContainer = null;

    public TournamentsListView(Context context) {
        super(context, null);

        mContext = context;

        // Runs before inflation and before any fill call so maxPlates already reflects this screen
        // when the active list is capped.
        processMaxPlatesNumber();
        loadParentContainer(LayoutIds.tournamentsList);
        setTextAndFontsForViews(
            TournamentsManager.instance.getString("TOURNAMENTS"),
            TournamentsManager.instance.getString("TOURNAMENTS_SUBSTR")
        );

        // Looked up only after inflation, since the container exists only in the inflated layout.
        tournamentsContainer = (LinearLayout)findViewById(ViewIds.tournamentsContainer);

        ImageButton backBtn = (ImageButton)findViewById(ViewIds.listBackButton);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // back button clicked
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TournamentsViewClosed, null, 0, 0);
                }
            });
        }

        activeBtn = (Button)findViewById(ViewIds.activeButton);
        if (activeBtn != null) {
            activeBtn.setTypeface(TournamentsManager.typeFace);
            activeBtn.setText(
                    TournamentsManager.instance.getString("ACTIVE")
            );
            activeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switch to the active tournaments view
                    TournamentsMessages.MsgTournamentsViewMessageData messageData = new TournamentsMessages.MsgTournamentsViewMessageData();
                    messageData.type = TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW;
                    messageData.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVE_LISTVIEW;
                    messageData.data = "";
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, messageData, 0, 0);

                }
            });
        }

        completedBtn = (Button)findViewById(ViewIds.completedButton);
        if (completedBtn != null) {
            completedBtn.setTypeface(TournamentsManager.typeFace);
            completedBtn.setText(
                    TournamentsManager.instance.getString("COMPLETED")
            );
            // Starts disabled; only the show methods enable it, and only after
            // fillCompletedTournamentsPlates finds at least one completed tournament.
            completedBtn.setEnabled(false);
            completedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switch to the completed tournaments view
                    TournamentsMessages.MsgTournamentsViewMessageData messageData = new TournamentsMessages.MsgTournamentsViewMessageData();
                    messageData.type = TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW;
                    messageData.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETED_LISTVIEW;
                    messageData.data = "";
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, messageData, 0, 0);

                }
            });
        }
    }

    /**
     * Returns true at once when plates are already cached, so manager data is read only while the
     * list is empty. Otherwise it builds one plate per key of the manager's active set, stopping
     * at maxPlates, and returns whether any plate was made. A JSON error or a null set clears the
     * list and returns false, so a partly built list is never kept.
     */
    private boolean fillActiveTournamentsPlates() {
        if (activeTournaments.size() > 0) {
            return true;
        } else {
            JSONObject json = TournamentsManager.instance.getAvailableTournaments();
            if (json != null) {
                try {
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // getJSONObject throws when a value is not an object, which ends the loop
                        // and discards every plate built so far.
                        JSONObject tournamentObject = json.getJSONObject(key);

                        TournamentsPlateView tournament = new TournamentsPlateView(this.mContext, null);
                        tournament.initWithInformation(tournamentObject, new TournamentsPlateView.onClickInterface() {
                            @Override
                            public void onButtonClicked(String tournamentId, String matchId) {
                                // The chosen ids are stored in the manager before the info-view
                                // message is posted, so they are in place when that message is
                                // handled.
                                TournamentsManager.instance.currentTournamentId = tournamentId;
                                TournamentsManager.instance.currentMatchId = matchId;
                                // start playing the selected tournament
                                TournamentsMessages.MsgTournamentsViewMessageData messageData = new TournamentsMessages.MsgTournamentsViewMessageData();
                                messageData.type = TournamentsMessages.TOURNAMENTS_TYPE_INFO_VIEW;
                                messageData.subtype = -1;
                                messageData.data = "";
                                NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, messageData, 0, 0);
                            }
                        });
                        activeTournaments.add(tournament);

                        // The check follows the add, so at least one plate is kept even when
                        // maxPlates is 0 or below; with maxPlates 6 and nine tournaments the loop
                        // stops right after the sixth plate.
                        if (activeTournaments.size() >= TournamentsListView.maxPlates) {
                            break;
                        }
                    }


                    return (activeTournaments.size() > 0);
                } catch (JSONException e) {
                    Log.d("Doodle Jump", "error parsing json");
                    activeTournaments.clear();
                    return false;
                }
            } else {
                activeTournaments.clear();
                return false;
            }
        }
    }

    /**
     * Same caching rule as the active fill: a non-empty list returns true without reading the
     * manager again. This loop has no maxPlates check; the cap is applied when
     * parseTournamentsJSON builds the completed set.
     */
    private boolean fillCompletedTournamentsPlates() {
        if (completedTournaments.size() > 0) {
            return true;
        } else {
            JSONObject json = TournamentsManager.instance.getAvailableCompletedTournaments();
            if (json != null) {
                try {
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        JSONObject tournamentObject = json.getJSONObject(key);

                        TournamentsPlateView tournament = new TournamentsPlateView(this.mContext, null);
                        tournament.initWithInformation(tournamentObject, new TournamentsPlateView.onClickInterface() {
                            @Override
                            public void onButtonClicked(String tournamentId, String matchId) {
                                TournamentsManager.instance.currentTournamentId = tournamentId;
                                TournamentsManager.instance.currentMatchId = matchId;
                                try {
                                    JSONObject objectToSend = new JSONObject();
                                    // matchId is included only when non-empty, so an empty match
                                    // id sends the string {} as the payload.
                                    if (TournamentsManager.instance.currentMatchId.length() > 0) {
                                        objectToSend.put("matchId", TournamentsManager.instance.currentMatchId);
                                    }

                                    // The payload travels as a JSON string inside a string message
                                    // rather than as a JSONObject.
                                    Messages.MsgStringMessageData msgData = new Messages.MsgStringMessageData();
                                    msgData.message_text = objectToSend.toString();

                                    // award of a completed tournament clicked
                                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_LoadAwardsInfo, msgData, 0, 0);

                                } catch (JSONException e) {
                                    Log.d("Doodle Jump", "error creating json");
                                }
                            }
                        });
                        completedTournaments.add(tournament);
                    }
                    return (completedTournaments.size() > 0);
                } catch (JSONException e) {
                    Log.d("Doodle Jump", "error parsing json");
                    completedTournaments.clear();
                    return false;
                }
            } else {
                completedTournaments.clear();
                return false;
            }
        }
    }

    /**
     * With attachToRoot true the layout's views become children of this ConstraintLayout, which is
     * what lets the later findViewById calls on this view find them.
     */
    private void loadParentContainer(int id) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(id, this, true);
    }

    /**
     * Splits server tournaments, keyed by id, into an active and a completed set and stores both
     * in the manager. Each entry must carry dateEnd, attemptsRemaining and canEnter; a missing or
     * mistyped field raises JSONException, which is only logged, and if it happens in the first
     * loop neither set is stored. dateEnd is compared with System.currentTimeMillis, so it is read
     * as milliseconds.
     */
    public static void parseTournamentsJSON(JSONObject json) {
        long systemTimeValue = System.currentTimeMillis();
        try {
            JSONObject tournamentsList = new JSONObject();
            JSONObject endTournamentsList = new JSONObject();

            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject tournamentObject = json.getJSONObject(key);
                long tournamentEnd = tournamentObject.getLong("dateEnd");
                long tournamentAttempts = tournamentObject.getLong("attemptsRemaining");
                boolean tournamentCanEnter = tournamentObject.getBoolean("canEnter");
                if (tournamentObject.isNull("imageUrl")) {
                    // A missing or null imageUrl gets a fixed default, written into the same
                    // object that is later stored in either set.
                    tournamentObject.put("imageUrl", "https://cdn.example/tournaments/classic-theme-icon.png");
                }

                if (tournamentCanEnter) {
                    //if we can enter tournament it's one in progress
                    tournamentsList.put(key, tournamentObject);
                }
                //if we can't enter tournament there are several options of why it actually happens
                //player run out of attempts so we put him at completed tournament list
                //tournament is fully completed because of ended time  so we put him at completed tournament list
                //tournament can become in progress or completed depending on award status
                else if (tournamentAttempts < 1 && tournamentEnd > systemTimeValue) {
                    // Out of attempts but still running: with no prize claim status the tournament
                    // stays active, while any status moves it to the ended set.
                    if (tournamentObject.isNull("prizeBundleClaimStatus")) {
                        tournamentsList.put(key, tournamentObject);
                    } else {
                        endTournamentsList.put(key, tournamentObject);
                    }
                } else {
                    endTournamentsList.put(key, tournamentObject);
                }
            }

            // Stored before the completed set is built, so an exception in the later loops leaves
            // the active set updated and the completed set unchanged.
            TournamentsManager.instance.setAvailableTournaments(tournamentsList);

            // Built in two passes, each stopping at maxPlates entries: first entries whose claim
            // status is anything but FULFILLED, case ignored, then entries with no status;
            // FULFILLED entries are dropped. Example with maxPlates 3 and ended entries A
            // FULFILLED, B PENDING, C and D with no status: pass one takes B, pass two takes C and
            // D, giving B, C, D.
            JSONObject actualEndTournamentList = new JSONObject();
            iterator = endTournamentsList.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Read from the input by key; it is the same object placed in endTournamentsList,
                // so both give the same data.
                JSONObject tournamentObject = json.getJSONObject(key);
                if (!tournamentObject.isNull("prizeBundleClaimStatus")) {
                    String status = tournamentObject.getString("prizeBundleClaimStatus");
                    if (actualEndTournamentList.length() < TournamentsListView.maxPlates && status.compareToIgnoreCase("FULFILLED") != 0) {
                        actualEndTournamentList.put(key, tournamentObject);
                    }
                }
            }

            iterator = endTournamentsList.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject tournamentObject = json.getJSONObject(key);
                // Entries with no claim status only fill the slots the first pass left, so
                // tournaments with an open prize claim always come first.
                if (tournamentObject.isNull("prizeBundleClaimStatus")) {
                    if (actualEndTournamentList.length() < TournamentsListView.maxPlates) {
                        actualEndTournamentList.put(key, tournamentObject);
                    }
                }
            }

            TournamentsManager.instance.setAvailableCompletedTournaments(actualEndTournamentList);

        } catch (JSONException e) {
            Log.d("Doodle Jump", "error parsing message json");
        }

    }

    /**
     * The board is the screen height minus 160 dp, and each plate is 72 dp, both scaled by
     * viewScale. Example with height 1920, density 3 and viewScale 1: board 1920 - 480 = 1440,
     * plate 216, 1440 / 216 = 6.67, floored to 6.
     */
    public static void processMaxPlatesNumber() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float tournamentsBoardSize = (float)TournamentsManager.screenBounds.height() - 160.0f*displayMetrics.density*TournamentsManager.viewScale;
        float plateHeight = 72.0f*displayMetrics.density*TournamentsManager.viewScale;
        // The board size is truncated to an int before the division, so its fraction of a pixel
        // never counts toward an extra plate.
        TournamentsListView.maxPlates = (int)Math.floor((int) tournamentsBoardSize / plateHeight);
    }

    private void setTextAndFontsForViews(String mainText, String subsText) {
        TextView view = (TextView)findViewById(ViewIds.titleText);
        if (view != null) {
            view.setTypeface(TournamentsManager.typeFace);
            view.setText(mainText);
        }

        TextView subView = (TextView)findViewById(ViewIds.subtitleText);
        if (subView != null) {
            subView.setTypeface(TournamentsManager.typeFace);
            subView.setText(subsText);
        }

    }

    /**
     * With restartFill true the active tab is colored selected, the completed tab unselected, and
     * the container gets the active plates, or a no-tournaments label when there are none. With
     * restartFill false only the enabled states change, and because the fill methods reuse cached
     * plates nothing new is added to the container.
     */
    private void showActiveTournamentsView(JSONObject newTournamentsData, boolean restartFill) {
        if (fillActiveTournamentsPlates()) {
            if (this.activeBtn != null) {
                if (restartFill) {
                    this.activeBtn.setTextColor(getResources().getColorStateList(ColorIds.tabSelected));
                }
                this.activeBtn.setEnabled(true);
            }

        } else {
            if (restartFill) {
                if (this.activeBtn != null) {
                    this.activeBtn.setTextColor(getResources().getColorStateList(ColorIds.tabSelected));
                    this.activeBtn.setEnabled(true);
                }

                TextView noTournamentsLabel = new TextView(mContext);
                noTournamentsLabel.setTypeface(TournamentsManager.typeFace);
                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                // setTextSize with one argument uses scaled pixels, so the label follows both
                // viewScale and the user's font scale.
                noTournamentsLabel.setTextSize(24.0f*TournamentsManager.viewScale);
                noTournamentsLabel.setText(
                        TournamentsManager.instance.getString("NO_TOURNAMENTS")
                );
                noTournamentsLabel.setTextColor(Color.parseColor("#3887ab"));
                noTournamentsLabel.setGravity(Gravity.CENTER);

                // The label makes the container non-empty, so the plate loop below adds nothing
                // after it.
                tournamentsContainer.addView(noTournamentsLabel);
            }
        }

        if (fillCompletedTournamentsPlates()) {
            if (this.completedBtn != null) {
                if (restartFill) {
                    this.completedBtn.setTextColor(getResources().getColorStateList(ColorIds.tabUnselected));
                }
                this.completedBtn.setEnabled(true);
            }
        }

        // Only an empty container is filled, so plates already on screen are never added a second
        // time.
        if (restartFill && tournamentsContainer.getChildCount() == 0) {
            for (TournamentsPlateView tournament  : this.activeTournaments) {
                tournamentsContainer.addView(tournament);
            }
        }
    }

    /**
     * Mirrors showActiveTournamentsView with the completed tab selected. When no active
     * tournaments exist, the active tab is colored unselected whatever restartFill is, and its
     * enabled state is left as it was. No label is added when completed plates are missing, which
     * leaves the container empty for showViewByType to detect.
     */
    private void showCompletedTournamentsView(JSONObject newTournamentsData, boolean restartFill) {
        boolean filledActiveTournamentsList = fillActiveTournamentsPlates();
        if (filledActiveTournamentsList) {
            if (this.activeBtn != null) {
                if (restartFill) {
                    this.activeBtn.setTextColor(getResources().getColorStateList(ColorIds.tabUnselected));
                }
                this.activeBtn.setEnabled(true);
            }
        } else {
            if (this.activeBtn != null) {
                this.activeBtn.setTextColor(getResources().getColorStateList(ColorIds.tabUnselected));
            }
        }

        if (fillCompletedTournamentsPlates()) {
            if (this.completedBtn != null) {
                if (restartFill) {
                    this.completedBtn.setTextColor(getResources().getColorStateList(ColorIds.tabSelected));
                }
                this.completedBtn.setEnabled(true);
            }
        }

        if (restartFill && tournamentsContainer.getChildCount() == 0) {
            for (TournamentsPlateView tournament  : this.completedTournaments) {
                tournamentsContainer.addView(tournament);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!sizeAligned) {
            // The container and every child of the buttons panel are scaled with resizeView, while
            // the title, subtitle and buttons panel use resizeTopView with 500.
            TournamentsManager.resizeView(findViewById(ViewIds.tournamentsContainer));

            TournamentsManager.resizeTopView(findViewById(ViewIds.titleText), 500);
            TournamentsManager.resizeTopView(findViewById(ViewIds.subtitleText), 500);
            TournamentsManager.resizeView(findViewById(ViewIds.listBackButton));
            ConstraintLayout buttonsPanel = (ConstraintLayout) findViewById(ViewIds.buttonsPanel);
            TournamentsManager.resizeTopView(buttonsPanel, 500);
            int buttonsTotal = buttonsPanel.getChildCount();
            for (int i=0;i<buttonsTotal;i++) {
                View child = buttonsPanel.getChildAt(i);
                TournamentsManager.resizeView(child);
            }
            // Set only after all resizing, so a later attach skips the block and scaling is not
            // applied again.
            sizeAligned = true;
        }
    }

    /**
     * Routes the system back action through the back button's own listener, so both post the same
     * closed message.
     */
    public void onBackPressed() {
        ImageButton backBtn = (ImageButton)findViewById(ViewIds.listBackButton);
        if (backBtn != null) {
            backBtn.performClick();
        }
    }

    /**
     * A tab subtype acts only when it differs from currentSubViewType: it records the new subtype,
     * clears the container and rebuilds it with restartFill true. The two add subtypes never clear
     * the container and only refresh the tab states. Any other code is ignored.
     */
    public void showViewByType(int mTournamentsSubViewType, JSONObject newTournamentData) {

        // 300: active view, 301: completed view, 302/303: data added to active/completed
        if (mTournamentsSubViewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVE_LISTVIEW) {

            if (currentSubViewType != mTournamentsSubViewType) {
                currentSubViewType = mTournamentsSubViewType;

                if (tournamentsContainer != null) {
                    tournamentsContainer.removeAllViews();
                }
                //when switch to active tournament it's a signal that we want to erase data
                this.showActiveTournamentsView(newTournamentData, true);
            }
        } else if (mTournamentsSubViewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETED_LISTVIEW) {

            if (currentSubViewType != mTournamentsSubViewType) {
                currentSubViewType = mTournamentsSubViewType;

                if (tournamentsContainer != null) {
                    tournamentsContainer.removeAllViews();
                }
                this.showCompletedTournamentsView(newTournamentData, true);

                // With no completed plates the container is still empty, so the active list or its
                // label is shown instead, while currentSubViewType stays on the completed subtype;
                // a later active-tab request therefore rebuilds again.
                if (tournamentsContainer.getChildCount() == 0) {
                    this.showActiveTournamentsView(newTournamentData, true);

                }
            }
        } else if (mTournamentsSubViewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVEADD_LISTVIEW) {
            this.showActiveTournamentsView(newTournamentData, false);
        } else if (mTournamentsSubViewType == TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETEDADD_LISTVIEW) {
            this.showCompletedTournamentsView(newTournamentData, false);
        }

    }

}
