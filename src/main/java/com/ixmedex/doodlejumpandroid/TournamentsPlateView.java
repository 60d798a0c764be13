/*
 * Fills a tournament card from a JSON object and keeps a live countdown to its end.
 * initWithInformation reads the ids, title, subtitle, end date, claim status and image URL, shows
 * a prize indicator for an unfulfilled claim, picks the button caption, and wires the button to
 * report the tournament and match ids to the listener. A Timer ticks once a second and hands each
 * tick to the UI thread, where timeLoop redraws the label and lowers timeLeft until it reaches
 * zero. Detaching cancels the timer; attaching again rebuilds the card from the stored JSON and,
 * on the first attach, scales the card's sizes once.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class TournamentsPlateView extends ConstraintLayout {
    private Context mContext;
    private onClickInterface buttonListener;
    private TextView timeLabel;
    private String timerFormat;
    /**
     * Milliseconds left, recomputed from dateEnd on each init and lowered by 1000 per tick; zero
     * or less means finished.
     */
    private long timeLeft;
    private String tournamentId;
    private String matchId;
    /**
     * Set after the first attach so scaling runs once. Padding is multiplied by the scale, so a
     * second pass would compound it (a scale of 1.5 applied twice gives 2.25 times).
     */
    private boolean sizeAligned;
    /**
     * Non-null only while a countdown runs; onAttachedToWindow treats null as the sign that the
     * countdown must be restarted.
     */
    private Timer timer = null;
    /**
     * Stored so the card can be rebuilt from the same data after a detach.
     */
    private JSONObject information = null;

    public interface onClickInterface {
        void onButtonClicked(String tournamentId, String matchId);
    }

    public TournamentsPlateView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.timeLeft = 0;
        this.timeLabel = null;
        this.buttonListener = null;
        this.tournamentId = null;
        this.matchId = null;
        this.sizeAligned = false;
        this.timerFormat = "";
        this.mContext = null;
        this.mContext = context;
        // Inflates the plate layout into this view; if the layout has no time label, no countdown
        // ever runs and timerFormat stays empty.
        LayoutInflater.from(context).inflate(LayoutIds.tournamentPlate, this);
        TextView textView = (TextView) findViewById(ViewIds.timeLabel);
        this.timeLabel = textView;
        if (textView != null) {
            textView.setTypeface(TournamentsManager.typeFace);
            this.timerFormat = TournamentsManager.instance.getString("TIMER_FORMAT");
        }
    }

    private void setTextAndFontsForView(String text, String strSubtitle) {
        TextView tvTitle = (TextView) findViewById(ViewIds.titleLabel);
        if (tvTitle != null) {
            tvTitle.setTypeface(TournamentsManager.typeFace);
            tvTitle.setText(text);
        }
        TextView tvSubtitle = (TextView) findViewById(ViewIds.subtitleLabel);
        if (tvSubtitle != null) {
            tvSubtitle.setTypeface(TournamentsManager.typeFace);
            tvSubtitle.setText(strSubtitle);
        }
    }

    // Shows the remaining days, hours, minutes and seconds, then counts down one second;
    // returns false once the time is up.
    private boolean timeLoop() {
        long timeLeftReduced = this.timeLeft;
        if (timeLeftReduced <= 0) {
            this.timeLabel.setText(TournamentsManager.instance.getString("FINISHED"));
            return false;
        }
        this.timeLeft = timeLeftReduced - 1000;
        // The label shows the value before the decrement, split into four whole numbers for
        // timerFormat in the order days, hours, minutes, seconds: 90061000 ms gives 1 day, 1 hour,
        // 1 minute and 1 second.
        this.timeLabel.setText(String.format(this.timerFormat, (timeLeftReduced / 86400000), ((timeLeftReduced % 86400000) / 3600000), (((timeLeftReduced % 86400000) % 3600000) / 60000), ((((timeLeftReduced % 86400000) % 3600000) % 60000) / 1000)));
        return true;
    }

    public void initWithInformation(JSONObject jSONObj, onClickInterface clickInterface) {
        String claimStatus;
        this.buttonListener = clickInterface;
        // A null object leaves every view unfilled but still stores the listener.
        if (jSONObj != null) {
            this.information = jSONObj;
            // A missing required key (tournamentId, matchId, title, dateEnd, imageUrl, canEnter)
            // throws and ends setup at that point, while steps already done stay: a missing
            // imageUrl leaves a running timer but a button with no caption or click handler.
            try {
                this.tournamentId = jSONObj.getString("tournamentId");
                this.matchId = jSONObj.getString("matchId");
                this.tournamentId = jSONObj.getString("tournamentId");
                String strTitle = jSONObj.getString("title");
                String strSubtitle = "";
                if (!jSONObj.isNull("subtitle")) {
                    strSubtitle = jSONObj.getString("subtitle");
                }
                // dateEnd is taken as epoch milliseconds; an end in the past gives a negative
                // value, which timeLoop shows as finished.
                this.timeLeft = jSONObj.getLong("dateEnd") - System.currentTimeMillis();
                // A missing or null status becomes empty; any other status except FULFILLED,
                // compared ignoring case, shows the prize indicator.
                if (jSONObj.isNull("prizeBundleClaimStatus")) {
                    claimStatus = "";
                } else {
                    claimStatus = jSONObj.getString("prizeBundleClaimStatus");
                    if (claimStatus.compareToIgnoreCase("FULFILLED") != 0) {
                        View claimPrize = findViewById(ViewIds.prizeIndicator);
                        if (claimPrize != null) {
                            claimPrize.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // The first timeLoop call draws the starting time at once; a timer is created only
                // if time remained.
                if (this.timeLabel != null && timeLoop()) {
                    // TimerTask runs on the Timer's own thread, so each tick posts its work to the
                    // UI thread, and the cast requires the view's context to be an Activity. The
                    // first tick comes 1000 ms after start, then one every 1000 ms.
                    Timer t = this.timer = new Timer();
                    t.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) TournamentsPlateView.this.mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!TournamentsPlateView.this.timeLoop()) {
                                        t.cancel();
                                    }
                                }
                            });
                        }
                    }, 1000, 1000);
                }
                setTextAndFontsForView(strTitle, strSubtitle);
                ((NetImageView) findViewById(ViewIds.tournamentImage)).processUrl(jSONObj.getString("imageUrl"));
                Button buttonLayout = (Button) findViewById(ViewIds.plateButton);
                if (buttonLayout != null) {
                    buttonLayout.setTypeface(TournamentsManager.typeFace);
                    // Caption order is: canEnter wins with ENTER; otherwise a non-empty status
                    // other than FULFILLED gives CLAIM; otherwise SHOW. For example, canEnter
                    // false with status FULFILLED gives SHOW.
                    if (jSONObj.getBoolean("canEnter")) {
                        buttonLayout.setText(TournamentsManager.instance.getString("ENTER"));
                    } else if (claimStatus.length() > 0 && claimStatus.compareToIgnoreCase("FULFILLED") != 0) {
                        buttonLayout.setText(TournamentsManager.instance.getString("CLAIM"));
                    } else {
                        buttonLayout.setText(TournamentsManager.instance.getString("SHOW"));
                    }
                    buttonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View view) {
                            // Ids are read at click time, so they reflect the latest init; with no
                            // listener the click does nothing.
                            if (TournamentsPlateView.this.buttonListener != null) {
                                TournamentsPlateView.this.buttonListener.onButtonClicked(TournamentsPlateView.this.tournamentId, TournamentsPlateView.this.matchId);
                            }
                        }
                    });
                }
            } catch (JSONException je) {
                Log.d("Doodle Jump", "error parsing json");
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shown again after detaching stopped its countdown: set up again, which counts down from
        // the end date anew.
        if (this.timer == null && this.timeLabel != null && this.timeLeft > 0 && this.information != null) {
            initWithInformation(this.information, this.buttonListener);
        }
        // Sizes are scaled by both the system display density and TournamentsManager.viewScale.
        if (!this.sizeAligned) {
            View parentView = (View) getParent();
            if (parentView != null) {
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                float scale = TournamentsManager.viewScale;
                ConstraintLayout contentLayout = (ConstraintLayout) findViewById(ViewIds.plateContent);
                ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
                // The content box is 300 by 72 dp times the scale: density 2 and scale 1 give 600
                // by 144 pixels.
                contentParams.width = (int) ((metrics.density * 300.0f) * scale);
                contentParams.height = (int) ((metrics.density * 72.0f) * scale);
                contentLayout.setLayoutParams(contentParams);
                TournamentsManager.resizeView(findViewById(ViewIds.prizeIndicator));
                ConstraintLayout imageContainer = (ConstraintLayout) findViewById(ViewIds.infoContainer);
                ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) imageContainer.getLayoutParams();
                imageParams.width = (int) ((metrics.density * 268.0f) * scale);
                imageParams.height = (int) ((metrics.density * 72.0f) * scale);
                imageContainer.setLayoutParams(imageParams);
                // Each child of the info container is resized separately, after the container
                // itself.
                for (int i = 0; i < imageContainer.getChildCount(); i++) {
                    TournamentsManager.resizeView(imageContainer.getChildAt(i));
                }
                Button buttonLayout = (Button) findViewById(ViewIds.plateButton);
                if (buttonLayout != null) {
                    buttonLayout.setPadding((int) (buttonLayout.getPaddingLeft() * scale), (int) (buttonLayout.getPaddingTop() * scale), (int) (buttonLayout.getPaddingRight() * scale), (int) (buttonLayout.getPaddingBottom() * scale));
                }
            }
            this.sizeAligned = true;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the field lets the next attach restart the countdown, and that restart
        // recomputes timeLeft from dateEnd rather than resuming the old count.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
}
