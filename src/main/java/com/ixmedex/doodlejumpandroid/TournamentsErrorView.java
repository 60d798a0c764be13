package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViewIds;
import unnamed.LayoutIds;

/**
 * Error panel. It is fully built, filled and sized in its constructor.
 */
public class TournamentsErrorView extends ConstraintLayout
{
    private Context mContext = null;

    /**
     * data may be null (bad or missing JSON); the body then keeps its layout text. Resizing comes
     * after showErrorView, since lookups by id find nothing before the layout is inflated.
     */
    public TournamentsErrorView(Context context, JSONObject data)
    {
        super(context, null);

        // Store context
        mContext = context;

        // Build error view
        showErrorView(data);

        // Resize views
        TournamentsManager.resizeAutoContainer(findViewById(ViewIds.errorContainer));

        TournamentsManager.resizeView(findViewById(ViewIds.titleText));
        TournamentsManager.resizeView(findViewById(ViewIds.bodyText));
        TournamentsManager.resizeView(findViewById(ViewIds.errorCloseButton));
    }

    private void loadParentContainer(int layoutResId)
    {
        // Load container view
        LayoutInflater.from(mContext).inflate(layoutResId, this);
    }

    private void setTextAndFontForView(int viewId, String text)
    {
        // Set text for view
        TextView lblText = (TextView)findViewById(viewId);
        if (lblText != null)
        {
            lblText.setTypeface(TournamentsManager.typeFace);
            lblText.setText(text);
        }
    }

    private void showErrorView(JSONObject data)
    {
        // Load parent container
        loadParentContainer(LayoutIds.tournamentsError);

        // Set content for the error view
        setTextAndFontForView(ViewIds.titleText, TournamentsManager.instance.getString("TOURNAMENTS"));
        // The button label is the literal "close", while the title comes from the string table.
        setTextAndFontForView(ViewIds.errorCloseButton, "close");

        // Initialize close button
        Button btn = (Button)findViewById(ViewIds.errorCloseButton);
        if (btn != null)
        {
            btn.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Posts message 1003 with no payload.
                            NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TournamentsViewClosed, null, 0, 0);
                        }
                    }
            );
        }

        // Show error message if present
        try
        {
            // isNull is true both for a missing key and for JSON null. In either case the body
            // keeps its layout text.
            if (data != null && !data.isNull("message"))
            {
                setTextAndFontForView(ViewIds.bodyText, data.getString("message"));
            }
        }
        catch (JSONException e)
        {
            Log.d("Doodle Jump", "error parsing json");
        }
    }

    /**
     * Back acts like the close button and does nothing if the button is absent.
     */
    public void onBackPressed()
    {
        Button btn = (Button)findViewById(ViewIds.errorCloseButton);
        if (btn != null)
        {
            btn.performClick();
        }
    }
}
