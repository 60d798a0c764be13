/*
 * Shows a status screen while tournament work runs: assignDescription maps a state code to title
 * and subtitle strings from TournamentsManager, and the back button posts the same closed message
 * the list screen uses. For the enter-finish code it subtracts one attempt from the current
 * tournament and fades in the activity's fader view over 350 ms. The StartMatch message is posted
 * only when that fade ends, so the match begins after the screen is covered.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import unnamed.LayoutIds;
import unnamed.ViewIds;

public class TournamentsLoadingView extends ConstraintLayout {

    private Context mContext = null;
    public static String currentViewType = "";

    public TournamentsLoadingView(Context context) {
        super(context, null);

        mContext = context;
        // Inflation comes first, since every findViewById and resize below looks in the inflated
        // layout; unlike the list screen, scaling is done once here in the constructor.
        loadParentContainer(LayoutIds.tournamentsLoading);

        View autoContainer = findViewById(ViewIds.autoContainer);
        TournamentsManager.resizeAutoContainer(autoContainer);

        TournamentsManager.resizeView(findViewById(ViewIds.titleText));
        TournamentsManager.resizeView(findViewById(ViewIds.subtitleText));

        ImageButton backBtn = (ImageButton)findViewById(ViewIds.loadingBackButton);
        if (backBtn != null) {
            TournamentsManager.resizeView(backBtn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //let's send that player clicked on back button
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TournamentsViewClosed, null, 0, 0);
                }
            });
        }
    }

    /**
     * The context must be an Activity, because the fader is looked up in the activity's layout
     * rather than in this view. When no fader is found, no StartMatch message is sent from here.
     */
    private void initStartPlayingMatchLoading() {
        setTextAndFontsForViews("", TournamentsManager.instance.getString("ENTERING_TOURNAMENT"));
        final FrameLayout fader = (FrameLayout)((Activity)this.mContext).findViewById(ViewIds.fader);
        if (fader != null) {
            // Made visible before the animation starts so the fade from alpha 0 to 1 is actually
            // drawn.
            fader.setVisibility(View.VISIBLE);

            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(350);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // fade-in finished, match loading can go on
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_StartMatch, null, 0, 0);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            fader.startAnimation(anim);

        }
    }

    private void loadParentContainer(int id) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        inflater.inflate(id, this, true);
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
     * Unknown codes fall to default and leave the current texts as they are. Two codes clear the
     * title and keep only a subtitle.
     */
    public void assignDescription(int type) {
        // type is the tournaments platform state code
        switch (type) {
            case TournamentsMessages.TOURNAMENTS_SUBTYPE_REGISTER_LOADVIEW:
                setTextAndFontsForViews(
                        TournamentsManager.instance.getString("TOURNAMENTS"),
                        TournamentsManager.instance.getString("REGISTERING_PLAYER")
                );
                break;

            case TournamentsMessages.TOURNAMENTS_SUBTYPE_AUTH_LOADVIEW:
                setTextAndFontsForViews(
                        TournamentsManager.instance.getString("TOURNAMENTS"),
                        TournamentsManager.instance.getString("AUTHING_PLAYER")
                );
                break;

            case TournamentsMessages.TOURNAMENTS_SUBTYPE_TOURNAMENTS_LOADVIEW:
                setTextAndFontsForViews(
                        TournamentsManager.instance.getString("TOURNAMENTS"),
                        TournamentsManager.instance.getString("LOADING_TOURNAMENTS")
                );
                break;

            case TournamentsMessages.TOURNAMENTS_SUBTYPE_ENTERTOURNAMENT_LOADVIEW:
                setTextAndFontsForViews("", TournamentsManager.instance.getString("ENTERING_TOURNAMENT"));
                break;

            case TournamentsMessages.TOURNAMENTS_SUBTYPE_ENTERFINISH_LOADVIEW:
                //match is set up, so one attempt of the current tournament was used
                TournamentsManager.instance.substractAttemptsFromCurrentTournamentData(1);
                // The attempt is subtracted before the fade starts, so the manager's count is
                // already lowered when StartMatch is posted.
                initStartPlayingMatchLoading();
                break;

            case TournamentsMessages.TOURNAMENTS_SUBTYPE_SENDUNSENT_LOADVIEW:
                setTextAndFontsForViews(
                        TournamentsManager.instance.getString("TOURNAMENTS"),
                        TournamentsManager.instance.getString("SENDING_UNSENT")
                );
                break;

            case TournamentsMessages.TOURNAMENTS_SUBTYPE_AWARDSINFO_LOADVIEW:
                setTextAndFontsForViews("", TournamentsManager.instance.getString("LOADING_AWARDS"));
                break;

            default:
                break;
        }
    }

    /**
     * Routes the system back action through the back button's listener, so both post the same
     * closed message.
     */
    public void onBackPressed() {
        ImageButton backBtn = (ImageButton)findViewById(ViewIds.loadingBackButton);
        if (backBtn != null) {
            backBtn.performClick();
        }
    }

}
