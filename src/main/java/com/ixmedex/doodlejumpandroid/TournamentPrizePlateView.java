/*
 * A tournament prize plate: it inflates its layout into itself and fills it with a prize's title,
 * rank range and image taken from a JSON object, plus a place title chosen by index. Text views
 * get the shared TournamentsManager.typeFace, and views missing from the layout are skipped. On
 * its first attachment to a window, the plate sizes its container from screen density and
 * TournamentsManager.viewScale, then passes each direct child to TournamentsManager.resizeView.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class TournamentPrizePlateView extends ConstraintLayout
{
    private Context mContext = null;
    /**
     * Becomes true after the first attachment, whether or not a parent existed then, so later
     * attachments never repeat the sizing.
     */
    private boolean sizeAligned = false;

    public TournamentPrizePlateView(Context context, AttributeSet attrs)
    {
        // Load attributes
        super(context, attrs);

        // Store context
        mContext = context;

        // Inflate plate layout
        LayoutInflater.from(context).inflate(LayoutIds.tournamentPrizePlate, this);
    }

    private void setTextAndFontsForView(String title, String subtitle)
    {
        // Set title for prize view
        TextView lblText = (TextView)findViewById(ViewIds.titleText);
        if (lblText != null)
        {
            lblText.setTypeface(TournamentsManager.typeFace);
            lblText.setText(title);
        }

        // Set subtitle for view
        lblText = (TextView)findViewById(ViewIds.subtitleText);
        if (lblText != null)
        {
            lblText.setTypeface(TournamentsManager.typeFace);
            lblText.setText(subtitle);
        }

        // Set font for detail text
        lblText = (TextView)findViewById(ViewIds.detailText);
        // The detail text only gets the font here; its text comes from the layout.
        if (lblText != null)
        {
            lblText.setTypeface(TournamentsManager.typeFace);
        }
    }

    public void initWithInformation(JSONObject data)
    {
        if (data != null)
        {
            try
            {
                // Obtain information for prize
                String prizeTitle = data.getString("title");
                // The title and both ranks are read before any view changes, so if any of them is
                // missing the JSONException leaves every label untouched.
                int rankFrom = data.getInt("rankFrom");
                int rankTo = data.getInt("rankTo");

                // Set title for prize view
                TextView lblText = (TextView)findViewById(ViewIds.bodyText);
                if (lblText != null)
                {
                    lblText.setTypeface(TournamentsManager.typeFace);
                    lblText.setText(prizeTitle);
                }

                // Get subtitle for prize view
                String subTitleStr;
                // With rankFrom = rankTo = 3, RANK_SINGLE is formatted with 3; with 4 and 10,
                // RANK_COMPLEX gets both numbers in that order.
                if (rankFrom == rankTo)
                    subTitleStr = String.format(TournamentsManager.instance.getString("RANK_SINGLE"), rankFrom);
                else
                    subTitleStr = String.format(TournamentsManager.instance.getString("RANK_COMPLEX"), rankFrom, rankTo);

                // Set subtitle for prize view
                lblText = (TextView)findViewById(ViewIds.subtitleText);
                if (lblText != null)
                {
                    lblText.setTypeface(TournamentsManager.typeFace);
                    lblText.setText(subTitleStr);
                }

                // Get reference to netimage view
                NetImageView iv = (NetImageView)findViewById(ViewIds.prizeImage);
                // imageUrl is read last, so if it is missing, the body and subtitle set above stay
                // in place and only the image is skipped.
                iv.processUrl(data.getString("imageUrl"));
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

        if (!sizeAligned)
        {
            // Sizing runs only when the plate already has a parent at attach time.
            if (((View)this.getParent()) != null) {
                // Get reference to plate container
                ConstraintLayout plateContainerLayout = (ConstraintLayout) findViewById(ViewIds.plateContainer);

                // Get display metrics
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

                // Compute view grid size factor
                float box = 100.0f * metrics.density;

                // Get view scale
                float viewScale = TournamentsManager.viewScale;

                // Set size for plate container layout
                ViewGroup.MarginLayoutParams con_margin_params = (ViewGroup.MarginLayoutParams) plateContainerLayout.getLayoutParams();
                // The width uses a 100 dp box and the height 176 dp, both scaled and then
                // truncated to int. For example, density 2.0 and viewScale 1.5 give 300 by 528
                // pixels.
                con_margin_params.width = (int) (box * viewScale);
                con_margin_params.height = (int) (metrics.density * 176.0f * viewScale);
                plateContainerLayout.setLayoutParams(con_margin_params);

                // Go through all children of the view
                for (int i = 0; i < plateContainerLayout.getChildCount(); i++) {
                    View childView = plateContainerLayout.getChildAt(i);
                    // Only direct children of the container are passed here; deeper descendants
                    // are left to whatever resizeView does with them.
                    TournamentsManager.resizeView(childView);
                }
            }

            sizeAligned = true;
        }
    }

    public void setPlateIndex(int prizeIndex)
    {
        String title = "";
        // Only indices 0 to 2 have titles; any other index writes an empty string over the current
        // title.
        if (prizeIndex == 0)
            title = TournamentsManager.instance.getString("1ST_PRIZE");
        else if (prizeIndex == 1)
            title = TournamentsManager.instance.getString("2ND_PRIZE");
        else if (prizeIndex == 2)
            title = TournamentsManager.instance.getString("3RD_PRIZE");

        // Set title for prize view
        TextView lblText = (TextView)findViewById(ViewIds.titleText);
        if (lblText != null)
        {
            lblText.setTypeface(TournamentsManager.typeFace);
            lblText.setText(title);
        }
    }
}
