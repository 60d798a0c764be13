/*
 * Builds a tournament info panel from a JSON description. It inflates a layout, applies the shared
 * typeface and localized strings, and creates Ranks and Play buttons that start hidden and
 * disabled; showTournamentInfoView then fills the title, image, countdown and prize plates and
 * reveals the buttons. Button taps post messages through NotificationCenter, carrying the current
 * match or tournament id as JSON. A java.util.Timer drives the countdown, hopping to the UI thread
 * each second, and stops when time runs out or the view is detached. Child sizes are adjusted
 * once, on first attach.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class TournamentInfoView extends ConstraintLayout
{
    /**
     * Cast to Activity inside the countdown timer, so the view must be created with an Activity
     * context whenever a countdown starts.
     */
    private Context mContext = null;

    /**
     * Milliseconds until the tournament's dateEnd, reduced by 1000 on each timeLoop call.
     */
    private long timeLeft = 0;
    private TextView timeLabel = null;
    private GenericButtonView ranksBtn = null;
    private GenericButtonView playBtn = null;
    
    /**
     * Guards onAttachedToWindow so the resize pass runs only once, even if the view is attached
     * again.
     */
    private boolean sizeAligned = false;
    /**
     * Format string from TournamentsManager that receives days, hours, minutes and seconds as four
     * long arguments.
     */
    private String timerFormat = "";
    /**
     * Kept so onDetachedFromWindow can cancel the countdown.
     */
    private Timer timer = null;

    public TournamentInfoView(Context theContext, JSONObject theInfo)
    {
        super(theContext, null);
        
        mContext = theContext;

        // Inflation must come first; every findViewById below depends on the inflated children,
        // and the null checks would otherwise skip each setup step.
        loadParentContainer(LayoutIds.tournamentInfoView);
        // Applies the typeface and blank texts up front; showTournamentInfoView overwrites them
        // from the JSON.
        setTextAndFontsForViews("","");
        
        timeLabel = (TextView)findViewById(ViewIds.timeLabel);
        if(timeLabel != null)
        {
            timeLabel.setTypeface(TournamentsManager.typeFace);
            
            // timerFormat is only loaded when timeLabel exists, which matches timeLoop only ever
            // being called when timeLabel is non-null.
            timerFormat = TournamentsManager.instance.getString("TIMER_FORMAT");
        }

        TextView aLabel = (TextView)findViewById(ViewIds.remainingLabel);
        if(aLabel != null)
        {
            aLabel.setTypeface(TournamentsManager.typeFace);
            aLabel.setText(TournamentsManager.instance.getString("REMAINING"));
        }

        ImageButton descriptionBtn = (ImageButton)findViewById(ViewIds.descriptionButton);
        if(descriptionBtn != null)
        {
            // Posts a request for the active tournaments list view; onBackPressed reuses this
            // handler by simulating a click.
            descriptionBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TournamentsMessages.MsgTournamentsViewMessageData msgData = new TournamentsMessages.MsgTournamentsViewMessageData();
                    
                    msgData.type = TournamentsMessages.TOURNAMENTS_TYPE_LIST_VIEW;
                    msgData.subtype = TournamentsMessages.TOURNAMENTS_SUBTYPE_ACTIVE_LISTVIEW;
                    msgData.data = "";
        
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ViewMessage, msgData, 0, 0);
                }
            });
        }

        FrameLayout buttonContainer = (FrameLayout)findViewById(ViewIds.ranksButtonContainer);
        if(buttonContainer != null)
        {
            ranksBtn = new GenericButtonView(mContext);
            ranksBtn.initWithInformation(TournamentsManager.instance.getStringObject("RANKS"), new GenericButtonView.onClickInterface()
            {
                public void onButtonClicked()
                {
                    try
                    {
                        JSONObject newObject = new JSONObject();
                        // matchId is included only when non-empty, so with no current match the
                        // payload is the empty object "{}".
                        if(TournamentsManager.instance.currentMatchId.length() > 0)
                        {
                            newObject.put("matchId", TournamentsManager.instance.currentMatchId);
                        }
                        
                        Messages.MsgStringMessageData msgData = new Messages.MsgStringMessageData();
                        msgData.message_text = newObject.toString();
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_LoadRanks, msgData, 0, 0);
                    }
                    catch (JSONException e)
                    {
                        Log.d("Doodle Jump", "error creating json");
                    }
                }
            });
            
            // The container is resized before the button is added to it.
            TournamentsManager.resizeView(buttonContainer);
            buttonContainer.addView(ranksBtn);
            
            // Ranks stays hidden and disabled until showTournamentInfoView finds a current match
            // id.
            ranksBtn.setEnabled(false);
            ranksBtn.setVisibility(View.INVISIBLE);
        }
        
        buttonContainer = (FrameLayout)findViewById(ViewIds.playButtonContainer);
        if(buttonContainer != null)
        {
            playBtn = new GenericButtonView(mContext);
            playBtn.initWithInformation(TournamentsManager.instance.getStringObject("PLAY"), new GenericButtonView.onClickInterface()
            {
                public void onButtonClicked()
                {
                    try
                    {
                        JSONObject newObject = new JSONObject();
                        // A match id takes precedence over a tournament id; when both are empty
                        // the payload is "{}".
                        if(TournamentsManager.instance.currentMatchId.length() > 0)
                        {
                            newObject.put("matchId", TournamentsManager.instance.currentMatchId);
                        }
                        else if(TournamentsManager.instance.currentTournamentId.length() > 0)
                        {
                            newObject.put("tournamentId", TournamentsManager.instance.currentTournamentId);
                        }
                        
                        Messages.MsgStringMessageData msgData = new Messages.MsgStringMessageData();
                        msgData.message_text = newObject.toString();
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_EnterTournament, msgData, 0, 0);
                    }
                    catch (JSONException e)
                    {
                        Log.d("Doodle Jump", "error creating json");
                    }
                }
            });
            
            TournamentsManager.resizeBottomView(buttonContainer);
            buttonContainer.addView(playBtn);
            
            // Play becomes visible in showTournamentInfoView whenever it exists, but is enabled
            // only when canEnter is true.
            playBtn.setEnabled(false);
            playBtn.setVisibility(View.INVISIBLE);
        }
        
        // Runs last so both buttons already exist when their state is set.
        showTournamentInfoView(theInfo);
    }
    
    private void loadParentContainer(int resource) 
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflating with this as root attaches the layout's children directly to this
        // ConstraintLayout.
        inflater.inflate(resource, this);
     
    }
    
    private void setTextAndFontsForViews(String theTitle, String theSubtitle)
    {
        TextView aText = (TextView)findViewById(ViewIds.titleLabel);
        if(aText != null)
        {
            aText.setTypeface(TournamentsManager.typeFace);
            aText.setText(theTitle);
        }
        
        aText = (TextView)findViewById(ViewIds.subtitleLabel);
        if(aText != null)
        {
            aText.setTypeface(TournamentsManager.typeFace);
            aText.setText(theSubtitle);
        }
    }
    
    /**
     * A null info leaves blank texts and hidden buttons. A missing required key (title, canEnter,
     * imageUrl, dateEnd, prizeBundles) throws JSONException, which is logged and ends the
     * remaining steps; a missing dateEnd, for instance, leaves no countdown and no prize plates.
     */
    private void showTournamentInfoView(JSONObject theTournamentInfo)
    {
        if(theTournamentInfo != null)
        {
            try
            {
                String currentTitle = theTournamentInfo.getString("title");
                String currentSubTitle = "";
                // isNull is true for both an absent key and a JSON null, so either gives an empty
                // subtitle.
                if(!theTournamentInfo.isNull("subtitle"))
                    currentSubTitle = theTournamentInfo.getString("subtitle");
                
                setTextAndFontsForViews(currentTitle, currentSubTitle);
                
                // can enter / cannot enter
                Boolean canEnter = (Boolean)theTournamentInfo.getBoolean("canEnter");
                GenericButtonView aBtn = null;
                
                if(playBtn != null)
                {
                    aBtn = playBtn;
                    aBtn.setVisibility(View.VISIBLE);
                    
                    // When canEnter is false, Play stays visible but disabled.
                    if(canEnter == true)
                    {
                        aBtn.setEnabled(true);
                    }
                }
                
                // Ranks is revealed only while a match is current.
                if(TournamentsManager.instance.currentMatchId.length() > 0)
                {
                    if(ranksBtn != null)
                    {
                        aBtn = ranksBtn;
                        aBtn.setEnabled(true);
                        aBtn.setVisibility(View.VISIBLE);
                    }
                }
                
                // image
                NetImageView netImageView = (NetImageView)findViewById(ViewIds.tournamentImage);
                netImageView.processUrl(theTournamentInfo.getString("imageUrl"));
                
                // timer
                long currentDateEnd = theTournamentInfo.getLong("dateEnd");
                // dateEnd is read as epoch milliseconds; an end date already past gives a value of
                // zero or less, so the first timeLoop shows the finished state.
                currentDateEnd -= System.currentTimeMillis();
                
                timeLeft = currentDateEnd;
                if(timeLabel != null)
                {
                    // The first call draws the label immediately; the timer starts only if time
                    // remains, first firing after 1 s and then every 1 s.
                    if(timeLoop() == true)
                    {
                        // The local copy lets the inner Runnable cancel this specific timer.
                        Timer timerCounter = timer = new Timer();
                        timerCounter.scheduleAtFixedRate(new TimerTask()
                        {
                            public void run()
                            {
                                ((Activity)mContext).runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        // Once the count reaches zero, timeLoop shows the finished
                                        // state and the timer cancels itself.
                                        if(timeLoop() == false)
                                        {
                                            timerCounter.cancel();
                                        }
                                    }
                                });
                            }
                        }, 1000, 1000);
                    }
                }

                // get prize bundles
                JSONArray prizeBundles = theTournamentInfo.getJSONArray("prizeBundles");
                
                LinearLayout ranksContainer = (LinearLayout)findViewById(ViewIds.prizeContainer);
                // One prize plate per bundle, appended in array order, with index i passed as its
                // plate position.
                for(int i=0; i<prizeBundles.length(); i++)
                {
                    JSONObject item = prizeBundles.getJSONObject(i);
                    
                    TournamentPrizePlateView prizePlate = new TournamentPrizePlateView(mContext, null);
                    prizePlate.initWithInformation(item);
                    
                    prizePlate.setPlateIndex(i);
                    ranksContainer.addView(prizePlate);
                }
            }
            catch (JSONException e)
            {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    }
    
    /**
     * Returns true while time remains. Example: timeLeft 90061000 gives 1 day (86400000), then 1
     * hour from 3661000, 1 minute from 61000 and 1 second from 1000. The label shows 1,1,1,1, and
     * timeLeft becomes 90060000.
     */
    private boolean timeLoop()
    {
        if(timeLeft > 0)
        {
            // The unit products are int arithmetic; the largest, 86400000, fits in an int.
            long days = timeLeft / (1000*60*60*24);
            long timeRest = timeLeft % (1000*60*60*24);
            
            long hours = timeRest / (1000*60*60);
            timeRest = timeRest % (1000*60*60);
            
            long minutes = timeRest / (1000*60);
            timeRest = timeRest % (1000*60);
            
            long seconds = timeRest / (1000);
            
            // The decrement comes after the split, so each tick displays the value held before
            // that tick.
            timeLeft -= 1000;
            
            timeLabel.setText(String.format(timerFormat, days, hours, minutes, seconds));
        }
        else
        {
            String sFinished = TournamentsManager.instance.getString("FINISHED");
            timeLabel.setText(sFinished);
            
            TextView aLabel = (TextView)findViewById(ViewIds.remainingLabel);
            if(aLabel != null)
            {
                aLabel.setVisibility(View.INVISIBLE);
            }
            
            // On finish Play is made visible; its enabled state is left as it was.
            if(playBtn != null)
            {
                playBtn.setVisibility(View.VISIBLE);
            }

            return false;
        }
        
        return true;
    }
    
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if(sizeAligned == false)
        {
            View ablank = findViewById(ViewIds.prizeContainer);
            TournamentsManager.resizeView(ablank);
            
            ablank = findViewById(ViewIds.titleLabel);
            TournamentsManager.resizeTopView(ablank, 440.0F);
            
            ablank = findViewById(ViewIds.subtitleLabel);
            TournamentsManager.resizeView(ablank);
            
            ablank = findViewById(ViewIds.descriptionButton);
            TournamentsManager.resizeView(ablank);
            
            // The container is resized first, then each of its direct children on its own.
            ViewGroup buttonContainer = (ConstraintLayout)findViewById(ViewIds.infoContainer);
            TournamentsManager.resizeView(buttonContainer);
            
            for(int j=0; j < buttonContainer.getChildCount(); j++)
            {
                ablank = buttonContainer.getChildAt(j);
                TournamentsManager.resizeView(ablank);
            }
            
            sizeAligned = true;
        }
    }
    
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // The panel is built anew each time it is shown, so its countdown ends with it.
        if(timer != null)
            timer.cancel();
    }
    
    /**
     * Acts as a tap on the description button and sends the list-view request; it does nothing if
     * that button is absent.
     */
    public void onBackPressed()
    {
        ImageButton aButton = (ImageButton)findViewById(ViewIds.descriptionButton);
        if(aButton != null)
        {
            aButton.performClick();
        }
    }
}
