/*
 * Builds a panel showing the ERROR_CONNECTION and RESET_SUGGEST texts with buttons to try again,
 * reset the account or close. After inflating, it sets localized texts and the shared typeface on
 * the title, the labels and both buttons. It then wires each button to send one tournament message
 * with no payload: Msg_Tournaments_TryAgainEnter, Msg_Tournaments_ResetPlayer or
 * Msg_Tournaments_TournamentsViewClosed. Resizing happens only after inflating, since each resize
 * looks up a view in the inflated layout.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class TournamentsResetView extends ConstraintLayout {
    private Context mContext;

    public TournamentsResetView(Context context) {
        super(context, null);
        this.mContext = null;
        this.mContext = context;
        showResetView();
        TournamentsManager.resizeAutoContainer(findViewById(ViewIds.resetContainer));
        TournamentsManager.resizeView(findViewById(ViewIds.resetCloseButton));
        // Unlike the other views here, the title is sized with resizeTopView and the value 440.
        TournamentsManager.resizeTopView(findViewById(ViewIds.titleLabel), 440.0f);
        TournamentsManager.resizeView(findViewById(ViewIds.errorLabel));
        TournamentsManager.resizeView(findViewById(ViewIds.resetSuggestLabel));
        TournamentsManager.resizeView(findViewById(ViewIds.tryAgainButton));
        TournamentsManager.resizeView(findViewById(ViewIds.resetAccountButton));
    }

    private void loadParentContainer(int idContainer) {
        LayoutInflater.from(this.mContext).inflate(idContainer, this);
    }

    private void setTextAndFontForView(int idView, String textString) {
        // Ids not found in the layout are skipped. Button extends TextView, so this helper also
        // sets the button captions.
        TextView tv = (TextView) findViewById(idView);
        if (tv != null) {
            tv.setTypeface(TournamentsManager.typeFace);
            tv.setText(textString);
        }
    }

    private void showResetView() {
        loadParentContainer(LayoutIds.tournamentsReset);
        setTextAndFontForView(ViewIds.titleLabel, TournamentsManager.instance.getString("TOURNAMENTS"));
        setTextAndFontForView(ViewIds.errorLabel, TournamentsManager.instance.getString("ERROR_CONNECTION"));
        setTextAndFontForView(ViewIds.resetSuggestLabel, TournamentsManager.instance.getString("RESET_SUGGEST"));
        setTextAndFontForView(ViewIds.tryAgainButton, TournamentsManager.instance.getString("TRY_AGAIN"));
        setTextAndFontForView(ViewIds.resetAccountButton, TournamentsManager.instance.getString("RESET_ACCOUNT"));
        Button tryAgainButton = (Button) findViewById(ViewIds.tryAgainButton);
        if (tryAgainButton != null) {
            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    // Every handler sends a null payload and zero arguments; what follows is up to
                    // the receiver of the message.
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TryAgainEnter, null, 0, 0);
                }
            });
        }
        Button resetAccountButton = (Button) findViewById(ViewIds.resetAccountButton);
        if (resetAccountButton != null) {
            resetAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_ResetPlayer, null, 0, 0);
                }
            });
        }
        ImageButton ButtonLayout = (ImageButton) findViewById(ViewIds.resetCloseButton);
        if (ButtonLayout != null) {
            ButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    NotificationCenter.sendMessageThreadSafe(TournamentsMessages.Msg_Tournaments_TournamentsViewClosed, null, 0, 0);
                }
            });
        }
    }

    /**
     * Back behaves as a tap on the close button; nothing happens if the layout has no close
     * button.
     */
    public void onBackPressed() {
        ImageButton b = (ImageButton) findViewById(ViewIds.resetCloseButton);
        if (b != null) {
            b.performClick();
        }
    }
}
