/*
 * Builds a full-screen overlay that asks for a birth year on a wheel picker, stores the choice
 * through AgeGateSettings and then sends the resulting age as a Msg_UserAge_Set message. showGate
 * either adds the overlay to the activity's content frame or, when an answer is already stored,
 * sends the message at once without showing anything. Inside the overlay, taps and long presses on
 * the prev/next buttons drive the picker's smooth scrolling; they share scrollDuration and the
 * picker's infinite-scrolling state with the scroll listener. The OK button stays disabled while
 * the wheel rests on index 15. Pressing it saves a timestamp and a year, then fadeOutLayout
 * animates the overlay out, sends the message and detaches the view.
 */
package com.ixmedex.doodlejumpandroid;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.math.MathUtils;

import java.util.Calendar;

import unnamed.LayoutIds;
import unnamed.ViewIds;

public class AgeGate extends LinearLayout {

    private Context mContext = null;
    private AgeGateNumberPickerExt agePicker = null;
    private LinearLayout thisLayout = null;
    /**
     * Multiplier for the sizes and margins of every resized child. It is set once in the
     * constructor from the screen width and clamped to the range 1 to 2.
     */
    private float viewScale = 1.0f;
    /**
     * Milliseconds for a single tapped step. A tap during a scroll lowers it to 100, and
     * revertScrollDuration puts it back to 300 once the wheel has been idle for 500 ms.
     */
    private int scrollDuration = 300;

    /**
     * Highest picker index. It is static, so it is shared by every instance, and the constructor
     * recomputes it as the current year minus 1900, so the last index shows 1900.
     */
    private static int maximumAge = 99;
    // The current date is clamped between these two timestamps
    private static final long startDate = 1506805200000L;
    private static final long endDate = 1822338000000L;

    public AgeGate(Context context) {
        super(context, null);

        mContext = context;
        thisLayout = this;

        LayoutInflater.from(context).inflate(LayoutIds.ageGate, this);

        // System display metrics are used rather than the context's resources.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float px = 320 * metrics.density;
        // Compares 86% of the screen width with 320 dp. For example, density 2 and 1080 px give
        // 0.86*1080/640, about 1.45; narrow screens clamp up to 1 and very wide ones clamp down to
        // 2.
        float ratio = 0.86f * metrics.widthPixels / px;
        viewScale = MathUtils.clamp(ratio, 1.0f, 2.0f);

        View containerLayout = findViewById(ViewIds.container);
        resizeView(containerLayout);

        agePicker = findViewById(ViewIds.agePicker);
        resizeView(agePicker);

        ImageButton btnObj = findViewById(ViewIds.okButton);
        resizeView(btnObj);
        // Starts dimmed (alpha 85 of 255) and disabled, because the picker starts on index 15, the
        // only index that setOkButtonState rejects.
        btnObj.getBackground().setAlpha(85);
        btnObj.setEnabled(false);
        btnObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                long currentDate = calendar.getTimeInMillis();
                // The timestamp is clamped into the startDate..endDate window. year was read
                // before clamping, so yearOfAge still follows the real current year.
                if (currentDate<AgeGate.startDate) {
                    currentDate = startDate;
                } else if (currentDate>endDate) {
                    currentDate = endDate;
                }

                calendar.setTimeInMillis(currentDate);

                int displayedValue = agePicker.getValue();
                // Turns the index into an age in years. Indexes below 16 are shifted by one, so
                // index 3, which shows startYear-4, becomes 4, and the timestamp moves back 4
                // years. Index 20 stays 20, which matches the label startYear-20.
                if (displayedValue<16) {
                    displayedValue++;
                }
                calendar.add(Calendar.YEAR, -displayedValue);
                int yearOfAge = year - displayedValue;
                // Saved before the fade starts, so the end callback in fadeOutLayout reads this
                // age.
                AgeGateSettings.setAge(context, calendar.getTimeInMillis(), yearOfAge);
                fadeOutLayout();
            }
        });

        ImageButton nextBtnObj = findViewById(ViewIds.nextButton);
        resizeView(nextBtnObj);

        // Main-looper handler used only to post and cancel revertScrollDuration.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable revertScrollDuration = new Runnable() {
            @Override
            public void run() {
                scrollDuration = 300;
            }
        };

        nextBtnObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while the wheel is idle scrolls one step. A tap during a scroll only sets
                // the step time to 100 ms and cancels any pending revert, so the taps that follow
                // step faster.
                if (!agePicker.isScrolling()) {
                    agePicker.smoothScroll(true, 1, scrollDuration);
                } else {
                    scrollDuration = 100;
                    handler.removeCallbacks(revertScrollDuration);
                }
            }
        });
        nextBtnObj.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starts a step and sets state 2. Each time the wheel settles, the scroll listener
                // steps forward again until ACTION_UP sets the state back to 0. Returning true
                // keeps the click handler from also firing.
                agePicker.smoothScroll(true, 1);
                agePicker.setInfiniteScrollingState(2);
                return true;
            }
        });
        nextBtnObj.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Returns false, so the button still runs its own click and long-click handling.
                // Only the release is watched, to stop continuous scrolling.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    agePicker.setInfiniteScrollingState(0);
                }
                return false;
            }
        });

        ImageButton prevBtnObj = findViewById(ViewIds.prevButton);
        resizeView(prevBtnObj);
        prevBtnObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!agePicker.isScrolling()) {
                    agePicker.smoothScroll(false, 1, scrollDuration);
                } else {
                    handler.removeCallbacks(revertScrollDuration);
                    scrollDuration = 100;
                }
            }
        });
        prevBtnObj.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // State 1 is the backward counterpart of the next button's state 2.
                agePicker.smoothScroll(false, 1);
                agePicker.setInfiniteScrollingState(1);
                return true;
            }
        });
        prevBtnObj.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    agePicker.setInfiniteScrollingState(0);
                }
                return false;
            }
        });

        // Posted so it runs after layout, when getHitRect returns real bounds. Each button's touch
        // area grows by 50 px on every side, and both delegates go into one composite because a
        // view holds a single TouchDelegate.
        containerLayout.post(new Runnable() {
            @Override
            public void run() {
                Rect nextDelegateArea = new Rect();
                nextBtnObj.getHitRect(nextDelegateArea);
                int touchAmount = 50;
                nextDelegateArea.top -= touchAmount;
                nextDelegateArea.left -= touchAmount;
                nextDelegateArea.bottom += touchAmount;
                nextDelegateArea.right += touchAmount;

                Rect prevDelegateArea = new Rect();
                prevBtnObj.getHitRect(prevDelegateArea);
                prevDelegateArea.top -= touchAmount;
                prevDelegateArea.left -= touchAmount;
                prevDelegateArea.bottom += touchAmount;
                prevDelegateArea.right += touchAmount;

                TouchDelegateComposite composite = new TouchDelegateComposite(containerLayout);
                composite.addDelegate(new TouchDelegate(nextDelegateArea, nextBtnObj));
                composite.addDelegate(new TouchDelegate(prevDelegateArea, prevBtnObj));
                containerLayout.setTouchDelegate(composite);
            }
        });

        // Add values here
        Calendar calendar = Calendar.getInstance();
        // With current year Y, startYear becomes Y and maximumAge becomes Y-1900, which gives
        // Y-1899 entries; defaultYear is only an intermediate value.
        int defaultYear = calendar.get(Calendar.YEAR)-1900;
        int startYear = defaultYear+1900;
        maximumAge = startYear-1900;

        agePicker.setMinValue(0);
        agePicker.setMaxValue(maximumAge);

        agePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Make the picker wrap if values go beyond
        agePicker.setWrapSelectorWheel(true);
        agePicker.setBackgroundColor(Color.argb(0, 255, 255, 255));
        agePicker.setDividerThickness(0);

        Typeface type = Typeface.createFromAsset(context.getAssets(), "doodlejumpbold_v2a.ttf");
        agePicker.setTypeface(type);
        agePicker.setSelectedTypeface(type);
        // Text sizes and the size factor follow both viewScale and the user's font scaling through
        // scaledDensity.
        float metricsValue = viewScale*metrics.scaledDensity;
        agePicker.setTextSize(20.0f*metricsValue);
        agePicker.setSelectedTextSize(40.0f*metricsValue);
        agePicker.setViewSizeFactor(0.22f*metricsValue);
        agePicker.setVisibleDistance((int)(142*viewScale*metrics.density));
        agePicker.setWheelItemCount(5);
        agePicker.setEnabled(false);

        // Index i below 15 shows startYear-i-1, index 15 holds a fixed marker string, and indexes
        // 16 to maximumAge show startYear-i. The list therefore runs from startYear-1 down to
        // 1900, with the marker between startYear-15 and startYear-16.
        String dateValues[] = new String[maximumAge+1];
        int kYearStartIndex = 16;
        int startIndex = 0;
        for (int i=startIndex; i<kYearStartIndex-1; ++i) {
            int dateDigit = startYear-i-1;
            dateValues[i] = String.valueOf(dateDigit);
        }

        dateValues[kYearStartIndex-1] = "\u00ac\u00ac\u00ac\u00ac";

        for (int i=kYearStartIndex; i<maximumAge+1; ++i) {
            int dateDigit = startYear-i;
            dateValues[i] = String.valueOf(dateDigit);
        }

        // Starts on the marker, so the user must move the wheel before OK is enabled.
        agePicker.setValue(kYearStartIndex-1);
        agePicker.setDisplayedValues(dateValues);

        agePicker.setOnValueChangedListener(new AgeGateNumberPickerExt.OnValueChangeListener() {
            @Override
            public void onValueChange(AgeGateNumberPickerExt picker, int oldVal, int newVal) {
                setOkButtonState(newVal, btnObj);
            }
        });

        agePicker.setOnScrollListener(new AgeGateNumberPickerExt.OnScrollListener() {
            @Override
            public void onScrollStateChange(AgeGateNumberPickerExt view, int scrollState) {
                // State 0 means the wheel has come to rest. While a long press holds state 1 or 2
                // it keeps stepping at 150 ms; otherwise it schedules scrollDuration to return to
                // 300 after 500 ms, replacing any pending revert.
                if (scrollState == 0) {
                    int infiniteState = agePicker.getInfiniteScrollingState();
                    if (infiniteState == 1) {
                        agePicker.smoothScroll(false, 1, 150);
                    } else if (infiniteState == 2) {
                        agePicker.smoothScroll(true, 1, 150);
                    } else {
                        handler.removeCallbacks(revertScrollDuration);
                        handler.postDelayed(revertScrollDuration, 500);
                    }
                }
            }
        });

        TextView ageTitleObj = findViewById(ViewIds.ageTitle);
        ageTitleObj.setTypeface(type);
        ageTitleObj.setShadowLayer(1.0f, 0.0f, 0.0f, Color.BLACK);
        resizeView(ageTitleObj);

        // The entrance fades the overlay's black background from alpha 0 to 123 while the
        // container slides up from one screen height plus 100 px below.
        ValueAnimator ageGateAnim = new ValueAnimator();
        ageGateAnim.setIntValues(0, 123);
        ageGateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                thisLayout.setBackgroundColor(Color.argb((int)animation.getAnimatedValue(), 0, 0, 0));
            }
        });
        ageGateAnim.setDuration(300);
        ageGateAnim.start();

        FrameLayout containerView = findViewById(ViewIds.container);
        Animation slideAnimation = new TranslateAnimation(0, 0, metrics.heightPixels+100, 0);
        slideAnimation.setInterpolator(new DecelerateInterpolator());
        slideAnimation.setFillAfter(false);
        slideAnimation.setDuration(300);
        containerView.startAnimation(slideAnimation);
    }

    /**
     * Reverses the entrance over 300 ms. When the slide ends, it sends the stored age and removes
     * this view from its parent, so it needs the overlay to still be attached.
     */
    private void fadeOutLayout() {
        ValueAnimator fadeAnimation = new ValueAnimator();
        fadeAnimation.setIntValues(123, 0);
        fadeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                thisLayout.setBackgroundColor(Color.argb((int)animation.getAnimatedValue(), 0, 0, 0));
            }
        });
        fadeAnimation.setDuration(300);
        fadeAnimation.start();

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        FrameLayout containerView = findViewById(ViewIds.container);
        Animation slideAnimation = new TranslateAnimation(0, 0, 0, metrics.heightPixels+100);
        slideAnimation.setInterpolator(new AccelerateInterpolator());
        slideAnimation.setFillAfter(false);
        slideAnimation.setDuration(300);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                // isFirstCall is true only on this path, after the user has answered; showGate
                // sends false when an answer already existed. The message goes out before the view
                // is detached.
                Messages.MsgUserData msgData = new Messages.MsgUserData();
                msgData.userAge=AgeGateSettings.getCurrentAgeInYears(mContext);
                msgData.isFirstCall = true;
                msgData.isAdultUser=AgeGateSettings.isAdultUser(mContext);
                NotificationCenter.sendMessageThreadSafe(Messages.Msg_UserAge_Set, msgData, 0, 0);
                ((ViewManager)thisLayout.getParent()).removeView(thisLayout);
            }
            public void onAnimationRepeat(Animation animation) {
            }
        });
        containerView.startAnimation(slideAnimation);
    }

    /**
     * Multiplies width, height and all four margins by viewScale. The cast needs
     * MarginLayoutParams, and a null view is skipped.
     */
    private void resizeView(View obj) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        if (obj!=null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)obj.getLayoutParams();
            params.width = (int)(params.width*viewScale);
            params.height = (int)(params.height*viewScale);
            params.rightMargin = (int)(params.rightMargin*viewScale);
            params.leftMargin = (int)(params.leftMargin*viewScale);
            params.topMargin = (int)(params.topMargin*viewScale);
            params.bottomMargin = (int)(params.bottomMargin*viewScale);
            obj.setLayoutParams(params);
            if (obj instanceof TextView) {
                // getTextSize is in pixels, so dividing by scaledDensity gives sp again before
                // scaling, because setTextSize(float) takes sp.
                float textScale = viewScale;
                ((TextView)obj).setTextSize(((TextView)obj).getTextSize()*textScale/metrics.scaledDensity);
            }
        }
    }

    /**
     * Index 15 holds the marker string, so it alone dims and disables OK; every other index
     * restores full alpha and enables it.
     */
    private void setOkButtonState(int value, ImageButton okBtn) {
        if (value==15) {
            okBtn.getBackground().setAlpha(85);
            okBtn.setEnabled(false);
        } else {
            okBtn.getBackground().setAlpha(255);
            okBtn.setEnabled(true);
        }
    }

    /**
     * Returns the new overlay, or null when an answer is already stored and the message has been
     * sent straight away.
     */
    static public AgeGate showGate(Activity activity) {
        AgeGate ageGateView = null;
        boolean hasUserSetAge = AgeGateSettings.isTriggered(activity);
        if (!hasUserSetAge) {
            FrameLayout container = activity.findViewById(android.R.id.content);
            ageGateView = new AgeGate(activity);
            container.addView(ageGateView);
        } else {
            Messages.MsgUserData msgData = new Messages.MsgUserData();
            msgData.userAge=AgeGateSettings.getCurrentAgeInYears(activity);
            msgData.isFirstCall = false;
            msgData.isAdultUser=AgeGateSettings.isAdultUser(activity);
            NotificationCenter.sendMessageThreadSafe(Messages.Msg_UserAge_Set, msgData, 0, 0);
        }
        return ageGateView;
    }
}
