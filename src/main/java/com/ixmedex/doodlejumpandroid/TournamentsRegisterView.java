/*
 * Builds the registration panel: it inflates its layout, pre-fills the name editor with the
 * manager's current player name, sets the welcome texts, and adds a generated REGISTER button.
 * Pressing that button sends Msg_Tournaments_RegisterPlayer with a JSON string holding the entered
 * name. The close button and the back key send Msg_Tournaments_TournamentsViewClosed, but only
 * while the name editor is not in focus. The constructor must inflate before resizing, since the
 * resize calls look up views in the inflated layout.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class TournamentsRegisterView extends ConstraintLayout {
    private Context mContext;

    public TournamentsRegisterView(Context context) {
        super(context, null);
        this.mContext = null;
        this.mContext = context;
        showRegisterView();
        // Each resize call looks up its target by id here, so an id absent from the layout passes
        // null.
        TournamentsManager.resizeAutoContainer(findViewById(ViewIds.registerContainer));
        TournamentsManager.resizeView(findViewById(ViewIds.registerButtonFrame));
        TournamentsManager.resizeView(findViewById(ViewIds.registerCloseButton));
        TournamentsManager.resizeView(findViewById(ViewIds.playerNameEdit));
        TournamentsManager.resizeView(findViewById(ViewIds.titleLabel));
        TournamentsManager.resizeView(findViewById(ViewIds.subtitleLabel));
    }

    private void loadParentContainer(int idContainer) {
        // Inflates with this view as parent and attaches the result, so later findViewById calls
        // find the new children.
        LayoutInflater.from(this.mContext).inflate(idContainer, this);
    }

    private void setTextAndFontsForViews(String captionString, String message) {
        TextView caption = (TextView) findViewById(ViewIds.titleLabel);
        if (caption != null) {
            caption.setTypeface(TournamentsManager.typeFace);
            caption.setText(captionString);
        }
        TextView confirmName = (TextView) findViewById(ViewIds.subtitleLabel);
        if (confirmName != null) {
            confirmName.setTypeface(TournamentsManager.typeFace);
            confirmName.setText(message);
        }
    }

    private void showRegisterView() {
        loadParentContainer(LayoutIds.tournamentsRegister);
        // The cast requires the layout's playerNameEdit to be a PlayerNameEditView; it is final so
        // both click handlers can use it.
        final PlayerNameEditView playerNameEdit = (PlayerNameEditView) findViewById(ViewIds.playerNameEdit);
        playerNameEdit.setEditText(TournamentsManager.instance.playerName);
        playerNameEdit.setTypeface(TournamentsManager.typeFace);
        setTextAndFontsForViews(TournamentsManager.instance.getString("WELCOME_TO"), TournamentsManager.instance.getString("CONFIRM_NAME"));
        FrameLayout gameButtonLayout = (FrameLayout) findViewById(ViewIds.registerButtonFrame);
        GenericButtonView gameButton = new GenericButtonView(this.mContext);
        gameButton.initWithInformation(TournamentsManager.instance.getStringObject("REGISTER"), new GenericButtonView.onClickInterface() {
            @Override // com.ixmedex.doodlejumpandroid.GenericButtonView.onClickInterface
            public void onButtonClicked() {
                try {
                    JSONObject jParams = new JSONObject();
                    // The name is read at click time, so edits made after the panel opened are the
                    // ones sent.
                    String playerName = playerNameEdit.getText().toString();
                    // Only an empty name is replaced: typing nothing sends
                    // {"playerName":"doodler"}, while a name made of spaces is sent as typed.
                    if (playerName.length() == 0) {
                        playerName = "doodler";
                    }
                    jParams.put("playerName", playerName);
                    Messages.MsgStringMessageData msg = new Messages.MsgStringMessageData();
                    msg.message_text = jParams.toString();
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_RegisterPlayer, msg, 0, 0);
                } catch (JSONException e) {
                    Log.d("Doodle Jump", "error creating json");
                }
            }
        });
        // The button is built in code and only appears once added to this frame.
        gameButtonLayout.addView(gameButton);
        ImageButton ButtonLayout = (ImageButton) findViewById(ViewIds.registerCloseButton);
        if (ButtonLayout != null) {
            ButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    // While the name editor has focus, a tap on close does nothing.
                    if (!playerNameEdit.isInFocus) {
                        NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TournamentsViewClosed, null, 0, 0);
                    }
                }
            });
        }
    }

    /**
     * Routes the back key through the close button, so the same focus rule applies; if the layout
     * has no close button, nothing happens.
     */
    public void onBackPressed() {
        ImageButton b = (ImageButton) findViewById(ViewIds.registerCloseButton);
        if (b != null) {
            b.performClick();
        }
    }
}
