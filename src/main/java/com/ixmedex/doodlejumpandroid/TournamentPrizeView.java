package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViewIds;
import unnamed.LayoutIds;

/**
 * Tournament result panel. The constructor builds only the frame and close button, and the content
 * appears once showViewByType is called.
 */
public class TournamentPrizeView extends ConstraintLayout
{
    private Context mContext = null;
    private GenericButtonView claimBtn = null;
    private JSONObject tournamentData = null;
    private boolean sizeAligned = false;

    /**
     * tournament_data may be null. Title and subtitle start blank until a view type is shown.
     */
    public TournamentPrizeView(Context context, JSONObject tournament_data)
    {
        super(context, null);

        // Store context
        mContext = context;

        // Store tournament data
        tournamentData = tournament_data;

        // Load parent view
        loadParentContainer(LayoutIds.tournamentPrize);

        // Clear titles
        setTextAndFontsForViews("", "");

        // Initialize button listener
        ImageButton btn = (ImageButton)findViewById(ViewIds.closeButton);
        if (btn != null)
        {
            // Closing posts two thread-safe messages in this order. The first (1017) carries the
            // JSON array text ["claimPrizes","fulfillPrizes"]. The second (1000) is a view message
            // of type 2, subtype 301 with empty data.
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // Build message data
                            JSONArray messageDataArray = new JSONArray();
                            messageDataArray.put("claimPrizes");
                            messageDataArray.put("fulfillPrizes");

                            // Send message
                            Messages.MsgStringMessageData data = new Messages.MsgStringMessageData();
                            data.message_text = messageDataArray.toString();
                            NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_CancelRequests, data, 0, 0);

                            // Send view message
                            TournamentsMessages.MsgTournamentsViewMessageData tdata = new TournamentsMessages.MsgTournamentsViewMessageData();
                            tdata.type = TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW;
                            tdata.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_COMPLETED_LISTVIEW;
                            tdata.data = "";
                            NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, tdata, 0, 0);
                        }
                    }
            );
        }
    }

    /**
     * Can run more than once, from a fulfilled claim status and from type 403. The container is
     * cleared first, so only one claimed text stays. Alpha is set, not multiplied, so plates stay
     * at 0.5.
     */
    private void addClaimedStatus()
    {
        // Get reference to buttons container
        LinearLayout btnCon = (LinearLayout)findViewById(ViewIds.buttonContainer);
        if (btnCon != null)
        {
            // Clear any buttons from the container
            btnCon.removeAllViews();

            // Create text view
            TextView sampleTxt = new TextView(mContext);
            sampleTxt.setTypeface(TournamentsManager.typeFace);
            // setTextSize(float) uses sp, so viewScale 1.5 gives 39 sp.
            sampleTxt.setTextSize(TournamentsManager.viewScale * 26.0f);
            sampleTxt.setTextColor(Color.parseColor("#000000"));
            sampleTxt.setGravity(Gravity.CENTER);
            sampleTxt.setText(TournamentsManager.instance.getString("CLAIMED_DESC"));

            // Add text to container
            btnCon.addView(sampleTxt);
        }

        // Get reference to button claim status text
        TextView btnStatus = (TextView) findViewById(ViewIds.claimStatusText);
        if (btnStatus != null)
        {
            btnStatus.setTypeface(TournamentsManager.typeFace);
            btnStatus.setText(TournamentsManager.instance.getString("CLAIMED"));
            btnStatus.setVisibility(View.VISIBLE);
        }

        // Get reference to container of all prize plates
        LinearLayout platesContainer = (LinearLayout) findViewById(ViewIds.platesContainer);
        if (platesContainer != null)
        {
            // Go through each prize plate
            for (int i = 0; i < platesContainer.getChildCount(); i++)
            {
                // Get reference to prize plate view
                View prizeView = platesContainer.getChildAt(i);

                // Dim the plate
                prizeView.setAlpha(0.5f);
            }
        }

        // Resize buttons container
        TournamentsManager.resizeAutoContainer(findViewById(ViewIds.buttonContainer));
    }

    private void loadParentContainer(int layoutResId)
    {
        // Load container view
        LayoutInflater.from(mContext).inflate(layoutResId, this);
    }

    /**
     * Expects "rank" and "awardedPrizes" in awarded_prizes. The first bundle whose inclusive range
     * holds the rank is chosen. For example, rank 5 against [1,1], [2,3], [4,10] picks the third
     * bundle, with prizeNumber 2.
     */
    private void processPlayerAwardsInfo(JSONObject awarded_prizes)
    {
        // Plate info matching the player's rank
        JSONObject awardedPrizesInfo = null;

        // If either object is null, no range matches, or parsing fails before a match, the
        // not-awarded view is shown instead.
        if (awarded_prizes != null && tournamentData != null)
        {
            // Initialize awarded prizes object
            try
            {
                // Get player ranking status & awarded prizes
                long playerRanking = awarded_prizes.getLong("rank");
                JSONArray awardedPrizes = awarded_prizes.getJSONArray("awardedPrizes");

                // Get prize plates information
                JSONArray prizeBundles = tournamentData.getJSONArray("prizeBundles");

                // Search player prize in prize plates
                if (awardedPrizes != null && prizeBundles != null)
                {
                    // Index of the current plate
                    int plateIndex = 0;

                    // Go through all plates info
                    for (int i = 0; i < prizeBundles.length(); i++)
                    {
                        // Get info for specific plate
                        JSONObject plateInfo = prizeBundles.getJSONObject(i);

                        // Check if player rank is in plate rank range
                        int rankFrom = plateInfo.getInt("rankFrom");
                        int rankTo = plateInfo.getInt("rankTo");

                        // Check if player rank is in plate rank
                        if (playerRanking >= rankFrom && playerRanking <= rankTo)
                        {
                            // Plate is used even if storing the extra fields fails
                            awardedPrizesInfo = plateInfo;

                            // Store plate index
                            plateInfo.put("prizeNumber", plateIndex);

                            // Store awarded prize
                            plateInfo.put("awardedPrizes", awardedPrizes);

                            // With overlapping ranges, the earlier bundle wins.
                            break;
                        }

                        // Increase plate index
                        plateIndex += 1;
                    }
                }
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }

        // Make a decision, based on if we were able to find info
        if (awardedPrizesInfo != null)
        {
            // Show result view
            showAwardedPrizeView(awardedPrizesInfo);

            // Set player claim status view
            try
            {
                // Get claim status for tournament
                String claimStatus = tournamentData.getString("prizeBundleClaimStatus");
                // Compared ignoring case. A missing status is logged, and the awarded view stays
                // without the claimed state.
                if (claimStatus.compareToIgnoreCase("FULFILLED") == 0)
                {
                    addClaimedStatus();
                }
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
        else
        {
            // Show no prize for player view
            showNotAwardedPrizeView();
        }
    }

    private void setTextAndFontsForViews(String title, String subtitle)
    {
        // Set title for tournament view
        TextView lblText = (TextView)findViewById(ViewIds.titleText);
        if (lblText != null)
        {
            lblText.setTypeface(TournamentsManager.typeFace);
            lblText.setText(title);
        }

        // Set subtitle for tournament view
        lblText = (TextView)findViewById(ViewIds.subtitleText);
        if (lblText != null)
        {
            lblText.setTypeface(TournamentsManager.typeFace);
            lblText.setText(subtitle);
        }
    }

    /**
     * A JSONException at any step stops the remaining steps. For example, a missing
     * "prizeBundleClaimStatus" means no button and no plate is added.
     */
    private void showAwardedPrizeView(JSONObject awardedPrizesInfo)
    {
        // Make sure we have a valid json
        if (awardedPrizesInfo != null)
        {
            // Initialize awarded prizes object
            try
            {
                // Get title for tournament
                String title = tournamentData.getString("title");

                // Get prize container
                LinearLayout containerView = (LinearLayout) findViewById(ViewIds.platesContainer);

                // Set titles for panel
                String titleStr = TournamentsManager.instance.getString("CONGRATS");
                String subtitleStr = String.format(TournamentsManager.instance.getString("WON_SUBSTR"), 1, title);
                setTextAndFontsForViews(titleStr, subtitleStr);

                // Get player claim status for tournament
                String claimStatus = tournamentData.getString("prizeBundleClaimStatus");
                if (claimStatus.compareToIgnoreCase("FULFILLED") != 0)
                {
                    // Generate list of awarded prizes ids
                    JSONArray awardedPrizes = awardedPrizesInfo.getJSONArray("awardedPrizes");
                    // Built once when the view is shown. The click handler sends this snapshot.
                    final JSONArray awardedPrizesIds = new JSONArray();
                    for (int i = 0; i < awardedPrizes.length(); i++)
                    {
                        // Get awarded prize info
                        JSONObject awardedPrizeInfo = awardedPrizes.getJSONObject(i);

                        // Check if we need to add this prize to the processing list
                        JSONObject prizeInfo = new JSONObject();
                        // Skips prizes already fulfilled. Each one left is reduced to its id and
                        // its type.
                        if (awardedPrizeInfo.getString("status").compareToIgnoreCase("FULFILLED") != 0)
                        {
                            prizeInfo.put("awardedPrizeId", awardedPrizeInfo.get("awardedPrizeId"));
                            prizeInfo.put("prizeInfoType", awardedPrizeInfo.get("prizeInfoType"));

                            // Add prize info to the final list
                            awardedPrizesIds.put(prizeInfo);
                        }
                    }

                    // Make sure we have something to claim
                    LinearLayout rootBtnCon = (LinearLayout)findViewById(ViewIds.buttonContainer);
                    // The claim button appears only if at least one prize remains unfulfilled.
                    if (rootBtnCon != null && awardedPrizesIds.length() > 0)
                    {
                        // Create a generic button
                        claimBtn = new GenericButtonView(mContext);
                        claimBtn.initWithInformation(TournamentsManager.instance.getStringObject("CLAIM"), new GenericButtonView.onClickInterface() {
                            @Override
                            public void onButtonClicked()
                            {
                                try
                                {
                                    // Create a new json
                                    JSONObject prizesJson = new JSONObject();

                                    // Add prizes list
                                    prizesJson.put("awardedPrizes", awardedPrizesIds);

                                    // Send message
                                    Messages.MsgStringMessageData data = new Messages.MsgStringMessageData();
                                    data.message_text = prizesJson.toString();
                                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ClaimPrize, data, 0, 0);

                                    // Replace button with pending claim view
                                    rootBtnCon.removeAllViews();
                                    LayoutInflater.from(mContext).inflate(LayoutIds.claimPending, rootBtnCon);
                                    TournamentsManager.resizeView(findViewById(ViewIds.claimPendingView));
                                }
                                catch (JSONException e)
                                {
                                    Log.d("Doodle Jump", "error creating json");
                                }
                            }
                        });

                        // Update button size
                        TournamentsManager.resizeView(rootBtnCon);

                        // Add button to layout
                        rootBtnCon.addView(claimBtn);
                    }
                }

                // Get prize index
                int prizeIndex = awardedPrizesInfo.getInt("prizeNumber");

                // Generate a new prize plate view
                TournamentPrizePlateView platePrizeView = new TournamentPrizePlateView(mContext, null);
                platePrizeView.initWithInformation(awardedPrizesInfo);
                // The plate title comes from the bundle's position stored in "prizeNumber", not
                // from its rank range.
                platePrizeView.setPlateIndex(prizeIndex);

                // Add new prize plate view to list
                containerView.addView(platePrizeView);
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    }

    /**
     * Shows every bundle as a dimmed plate. Bundles past the third get an empty title, because
     * setPlateIndex only knows indices 0 to 2.
     */
    private void showNotAwardedPrizeView()
    {
        if (tournamentData != null)
        {
            try
            {
                // Get title for tournament
                String title = tournamentData.getString("title");

                // Get prize container
                LinearLayout containerView = (LinearLayout) findViewById(ViewIds.platesContainer);

                // Set titles for panel
                String titleStr = String.format(TournamentsManager.instance.getString("ENDED_TITLE"), title);
                String subtitleStr = TournamentsManager.instance.getString("NO_WON_SUBSTR");
                setTextAndFontsForViews(titleStr, subtitleStr);

                // Get list of prizes
                JSONArray prizeBundles = tournamentData.getJSONArray("prizeBundles");

                // Go through each prize
                for (int i = 0; i < prizeBundles.length(); i++)
                {
                    // Get prize info
                    JSONObject prizeBundle = prizeBundles.getJSONObject(i);

                    // Generate a new prize plate view
                    TournamentPrizePlateView platePrizeView = new TournamentPrizePlateView(mContext, null);
                    platePrizeView.initWithInformation(prizeBundle);
                    platePrizeView.setPlateIndex(i);
                    platePrizeView.setAlpha(0.5f);

                    // Add new prize plate view to list
                    containerView.addView(platePrizeView);
                }
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Sizing runs once per instance, so re-attaching does not scale these views again.
        if (!sizeAligned)
        {
            // Resize prize plate container view
            TournamentsManager.resizeView(findViewById(ViewIds.platesContainer));
            TournamentsManager.resizeView(findViewById(ViewIds.titleText));
            TournamentsManager.resizeView(findViewById(ViewIds.subtitleText));
            TournamentsManager.resizeView(findViewById(ViewIds.claimStatusText));
            TournamentsManager.resizeView(findViewById(ViewIds.closeButton));

            sizeAligned = true;
        }
    }

    /**
     * Back acts exactly like tapping close and sends the same two messages. It does nothing if the
     * button is absent.
     */
    public void onBackPressed()
    {
        ImageButton btn = (ImageButton)findViewById(ViewIds.closeButton);
        if (btn != null)
        {
            btn.performClick();
        }
    }

    /**
     * 401 uses data as the player's award info. 400 ignores data. 403 marks the prize as claimed.
     * Any other type changes nothing.
     */
    public void showViewByType(int type, JSONObject data)
    {
        // Check if user is awarded any prize
        if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_AWARDED_PRIZEVIEW)
        {
            // Process player awards
            processPlayerAwardsInfo(data);
        }
        else if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_NOAWARDS_PRIZEVIEW)
        {
            // Show panel that explains that no prize was awarded
            showNotAwardedPrizeView();
        }
        else if (type == TournamentsMessages.TOURNAMENTS_SUBTYPE_CLAIMED_PRIZEVIEW)
        {
            // Add claimed status
            addClaimedStatus();

            // Mark tournament as fulfilled in available list
            JSONObject completedTournaments = TournamentsManager.instance.getAvailableCompletedTournaments();
            if (completedTournaments != null && tournamentData != null)
            {
                try
                {
                    // If "tournamentId" is missing, this throws before the status changes, so
                    // nothing is stored.
                    String tournamentId = tournamentData.getString("tournamentId");

                    tournamentData.put("prizeBundleClaimStatus", "FULFILLED");

                    // The stored entry for this id is replaced with the updated tournament object,
                    // which now holds the FULFILLED status.
                    completedTournaments.put(tournamentId, tournamentData);

                    TournamentsManager.instance.setAvailableCompletedTournaments(completedTournaments);
                }
                catch (JSONException e)
                {
                    Log.d("Doodle Jump", "error when removing from json");
                }
            }
        }
    }
}
