/*
 * A compound button that inflates a layout holding an ImageButton and a text label. Touches on the
 * label are forwarded to the button, and button clicks are passed to an onClickInterface supplied
 * through initWithInformation. That method also sets the label text, size and spacing from a
 * TournamentsManager.TextItem. On first attach, the button area is sized to 112 by 44 dp times
 * TournamentsManager.viewScale, and child text is scaled by the same factor. Sizes go through
 * initialTextSize, kept in pixels, so the scale applies once whichever of attach and
 * initWithInformation runs first.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import unnamed.LayoutIds;
import unnamed.ViewIds;

public class GenericButtonView extends RelativeLayout {

    private Context mContext = null;

    private TextView btnLabel = null;
    private ImageButton btn = null;

    private Handler handler = new Handler();

    private onClickInterface buttonListener = null;

    private boolean sizeAligned = false;

    /**
     * Label text size in pixels as read after inflation; onAttachedToWindow multiplies it by
     * viewScale.
     */
    private float initialTextSize = 1.0f;

    public GenericButtonView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(mContext).inflate(LayoutIds.genericButtonView, this);

        btnLabel = (TextView) findViewById(ViewIds.buttonLabel);
        btn = (ImageButton) findViewById(ViewIds.button);

        if (btnLabel != null)
        {
            btnLabel.setTypeface(TournamentsManager.typeFace);
            btnLabel.setText("...");

            btnLabel.setOnTouchListener(new OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    if (btn != null)
                    {
                        btn.onTouchEvent(event);
                    }

                    // Returning false leaves the event unconsumed by the label, while the button
                    // still receives it and shows its pressed state.
                    return false;
                }
            });

            initialTextSize = btnLabel.getTextSize();
        }

        if (btn != null) {
            btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (buttonListener != null) {
                        buttonListener.onButtonClicked();
                    }
                }
            });
        }
    }

    public interface onClickInterface {
        public void onButtonClicked();
    }

    public void initWithInformation(TournamentsManager.TextItem text, onClickInterface btnListener)
    {
        // The listener is stored before the null check, so clicks work even when no text is given.
        buttonListener = btnListener;

        if (text == null)
            return;

        if (btnLabel != null)
        {
            btnLabel.setText(text.text);

            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

            // setTextSize takes sp while initialTextSize is pixels, hence the division: 42 px
            // times scale 1.5 divided by scaledDensity 3 gives 21 sp, which is 63 px.
            btnLabel.setTextSize(initialTextSize * text.scale / metrics.scaledDensity);

            float initialSpacing = btnLabel.getLetterSpacing();
            // The multiplier is 0.9 + 0.1 × space: space 1 keeps the spacing, and space 2 widens
            // it by 10%.
            btnLabel.setLetterSpacing((float)(initialSpacing * (0.9 + (text.space * 0.1))));
            btnLabel.setLineSpacing(0.0f, 0.7f);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();


        // The guard stops a re-attach from scaling again; it is set even when there was no parent,
        // in which case no scaling ever happens.
        if (!sizeAligned)
        {
            View parent = (View)getParent();
            if (parent != null)
            {
                ConstraintLayout c =(ConstraintLayout)findViewById(ViewIds.buttonLayout);

                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

                float scale = TournamentsManager.viewScale;

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)c.getLayoutParams();
                // With density 2 and viewScale 1.5, the area becomes 336 by 132 px.
                params.width = (int)(112.0f * metrics.density * scale);
                params.height = (int)(44.0f * metrics.density * scale);

                c.setLayoutParams(params);

                for(int j = 0; j < c.getChildCount(); ++j)
                {
                    View v = c.getChildAt(j);
                    if (v != null && (v instanceof TextView))
                    {
                        TextView tv = (TextView)v;

                        tv.setTextSize(tv.getTextSize() * scale / metrics.scaledDensity);
                    }
                }

                if (btnLabel != null)
                {
                    initialTextSize = initialTextSize * scale;
                }
            }

            sizeAligned = true;
        }
    }

    @Override
    public boolean performClick() {
        // Forwarding to the inner button makes a programmatic or accessibility click reach
        // buttonListener; the result is always true.
        super.performClick();

        if (btn != null) {
            btn.performClick();
        }

        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        btn.setEnabled(enabled);
        btnLabel.setEnabled(enabled);
    }
}
