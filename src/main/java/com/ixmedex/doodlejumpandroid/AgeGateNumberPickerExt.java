/*
 * A LinearLayout that paints the whole wheel itself in onDraw instead of holding child views. Its
 * state is the range, the value and a fractional scrollOffset. smoothScroll drives a ValueAnimator
 * whose updates call step once per whole row passed and store the leftover fraction, and onDraw
 * reads value and scrollOffset to lay the rows out. Setters only store and redraw and never notify
 * listeners, so only animated steps report value changes. A second smoothScroll is dropped until
 * the running one's end callback clears scrolling.
 */
package com.ixmedex.doodlejumpandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * The year wheel of AgeGate: a vertical wheel of values from min to max (shown through the
 * displayed values when set) that AgeGate turns with smoothScroll. The selected row is drawn in the
 * middle in the selected size and typeface; rows above and below shrink and fade out over the
 * visible distance; rows that do not fit the view are left out. Value changes and scroll state
 * (0 idle, 2 scrolling) go to the listeners.
 */
public class AgeGateNumberPickerExt extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(AgeGateNumberPickerExt picker, int oldVal, int newVal);
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChange(AgeGateNumberPickerExt view, int scrollState);
    }

    private int minValue = 0;
    private int maxValue = 0;
    private int value = 0;
    private String[] displayedValues = null;
    /**
     * When true, stepping past either end jumps to the other end and onDraw fills the neighbouring
     * rows with wrapped values; when false the value sticks at the bound and rows out of range are
     * left blank.
     */
    private boolean wrapSelectorWheel = false;
    private int dividerThickness = 2;
    private Typeface typeface = null;
    private Typeface selectedTypeface = null;
    private float textSize = 40.0f;
    private float selectedTextSize = 60.0f;
    private float viewSizeFactor = 0.2f;
    private int visibleDistance = 200;
    private int wheelItemCount = 3;
    private int infiniteScrollingState = 0;
    /**
     * Set for the whole animation and cleared only when it ends; this is the guard that turns
     * overlapping smoothScroll calls into no-ops.
     */
    private boolean scrolling = false;
    /** How far the wheel has turned towards the next row, in rows (negative towards the previous). */
    private float scrollOffset = 0.0f;
    /**
     * One Paint serves every row and both dividers, so onDraw sets typeface, size and alpha afresh
     * for each row, and the dividers put alpha back to 255.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangeListener onValueChangeListener = null;
    private OnScrollListener onScrollListener = null;

    public AgeGateNumberPickerExt(Context context) {
        this(context, null);
    }

    public AgeGateNumberPickerExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        // As a ViewGroup, LinearLayout skips onDraw by default; without this the wheel would never
        // be painted.
        setWillNotDraw(false);
        // Centred alignment makes the x given to drawText the middle of the text, so every row is
        // centred on the view's width.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        // Raises the value if the new minimum passes it: with value 0, setMinValue(1900) gives
        // 1900. The maximum is not checked here; setMaxValue brings the value back down.
        value = Math.max(value, minValue);
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        value = Math.min(value, maxValue);
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Clamps to the minimum first and then the maximum, so with min above max the maximum
        // wins. With 1900..2010, setValue(1850) gives 1900. No listener is told, even when the
        // value changes.
        this.value = Math.min(Math.max(value, minValue), maxValue);
        invalidate();
    }

    public void setDisplayedValues(String[] displayedValues) {
        // Index 0 labels minValue. An array shorter than the range leaves the values past its end
        // shown as plain numbers (see textOf).
        this.displayedValues = displayedValues;
        invalidate();
    }

    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        // Does not redraw; the wrapped neighbours appear on the next invalidate.
        this.wrapSelectorWheel = wrapSelectorWheel;
    }

    public void setDividerThickness(int thickness) {
        this.dividerThickness = thickness;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        invalidate();
    }

    public void setSelectedTypeface(Typeface typeface) {
        this.selectedTypeface = typeface;
        invalidate();
    }

    /** Size of the rows around the selected one, in pixels. */
    public void setTextSize(float size) {
        this.textSize = size;
        invalidate();
    }

    /** Size of the selected row, in pixels. */
    public void setSelectedTextSize(float size) {
        this.selectedTextSize = size;
        invalidate();
    }

    /** How much smaller each further row is drawn than the one before it (0.2 = 20%). */
    public void setViewSizeFactor(float factor) {
        this.viewSizeFactor = factor;
        invalidate();
    }

    /** Distance from the middle, in pixels, over which rows fade out. */
    public void setVisibleDistance(int distance) {
        this.visibleDistance = distance;
        invalidate();
    }

    /** Rows shown at once, the selected one in the middle. */
    public void setWheelItemCount(int count) {
        this.wheelItemCount = count;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.onValueChangeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    /** 0 none, 1 keeps stepping to the previous value, 2 to the next (read by the scroll listener). */
    public void setInfiniteScrollingState(int state) {
        this.infiniteScrollingState = state;
    }

    public int getInfiniteScrollingState() {
        return infiniteScrollingState;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void smoothScroll(boolean next, int steps) {
        smoothScroll(next, steps, 300);
    }

    /**
     * Turns the wheel by the given rows over the duration, changing the value row by row. Ignored
     * while a scroll runs.
     */
    public void smoothScroll(final boolean next, final int steps, int duration) {
        // A call made while a scroll runs is dropped rather than queued, and zero or negative
        // steps do nothing and report no scroll state. The direction comes only from next, never
        // from the sign of steps.
        if (scrolling || steps <= 0) {
            return;
        }
        scrolling = true;
        reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
        // Animates from 0 to steps, counted in rows; with DecelerateInterpolator the first rows go
        // by fast and the last one slowly.
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, steps);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Rows already applied. Each animator has its own counter, so every scroll starts from
            // 0.
            private int stepsDone = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float turned = (float) animation.getAnimatedValue();
                // One frame may pass several whole rows, mostly early on, so the loop catches up
                // with one step per row. With steps 3, a frame at 1.4 calls step once and a later
                // frame at 2.9 calls it once more.
                while (stepsDone < (int) turned) {
                    stepsDone++;
                    step(next);
                }
                // Keeps only the fraction of the row in progress, signed by direction: 2.4 rows
                // gives 0.4 when moving to next and -0.4 when moving back. onDraw shifts every row
                // by this amount.
                scrollOffset = (turned - stepsDone) * (next ? 1 : -1);
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Leaves the wheel resting exactly on a row. scrolling is cleared before IDLE is
                // reported, so a listener can start the next scroll from inside its callback
                // without the call being dropped.
                scrollOffset = 0.0f;
                scrolling = false;
                invalidate();
                reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            }
        });
        animator.start();
    }

    /**
     * Moves one row and reports only a real change. At a bound without wrap the value stays and no
     * listener fires, so a 3-row scroll up from max-1 reports one change. With wrap, max+1 becomes
     * min and min-1 becomes max.
     */
    private void step(boolean next) {
        int oldValue = value;
        int newValue = value + (next ? 1 : -1);
        if (newValue > maxValue) {
            newValue = wrapSelectorWheel ? minValue : maxValue;
        } else if (newValue < minValue) {
            newValue = wrapSelectorWheel ? maxValue : minValue;
        }
        if (newValue != oldValue) {
            value = newValue;
            if (onValueChangeListener != null) {
                onValueChangeListener.onValueChange(this, oldValue, newValue);
            }
        }
    }

    private void reportScrollState(int state) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChange(this, state);
        }
    }

    /**
     * Returns the label of a value, or null for a blank row. Out of range with wrap, the value is
     * folded back into range by a modulo that stays non-negative: with 1900..2010 the count is
     * 111, and 1899 gives ((-1 % 111) + 111) % 111 = 110, which is 2010.
     */
    private String textOf(int index) {
        int count = maxValue - minValue + 1;
        if (index < minValue || index > maxValue) {
            if (!wrapSelectorWheel) {
                return null;
            }
            index = minValue + ((index - minValue) % count + count) % count;
        }
        // The length check covers displayedValues arrays shorter than the range; values past the
        // array's end fall back to their number.
        if (displayedValues != null && index - minValue < displayedValues.length) {
            return displayedValues[index - minValue];
        }
        return String.valueOf(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        // The rows share the band of 2 × visibleDistance evenly: 200 and 3 rows give a rowHeight
        // of 133.3. The max guards against a count of 0.
        float rowHeight = 2.0f * visibleDistance / Math.max(1, wheelItemCount);
        // Draws one extra row past each side so that a row sliding in during a scroll is already
        // there: 3 rows give the range -2..2.
        int rowsEachSide = wheelItemCount / 2 + 1;
        for (int row = -rowsEachSide; row <= rowsEachSide; row++) {
            String text = textOf(value + row);
            if (text == null) {
                continue;
            }
            // Distance from the middle in rows, counting the scroll fraction; it drives both size
            // and typeface.
            float rowsAway = Math.abs(row - scrollOffset);
            float y = centerY + (row - scrollOffset) * rowHeight;
            // Alpha falls linearly from full at the middle to zero at visibleDistance pixels away.
            // With the defaults, a row one rowHeight off (133.3 px) gets 1 − 133.3/200 ≈ 0.33.
            float fade = 1.0f - Math.min(1.0f, Math.abs(y - centerY) / Math.max(1, visibleDistance));
            // Rows that have faded out completely, or whose cell would cross the top or bottom
            // edge, are skipped whole instead of being clipped.
            if (fade <= 0.0f || y - rowHeight / 2 < 0 || y + rowHeight / 2 > getHeight()) {
                continue;
            }
            float size;
            // Within one row of the middle, the size blends from selectedTextSize to textSize.
            // Past that, each further row shrinks by viewSizeFactor, with a floor of 30% of
            // textSize. With the defaults, 0.5 rows away gives 50 and 2 rows away gives 40 × 0.8 =
            // 32.
            if (rowsAway < 1.0f) {
                size = selectedTextSize + (textSize - selectedTextSize) * rowsAway;
            } else {
                size = textSize * Math.max(0.3f, 1.0f - viewSizeFactor * (rowsAway - 1.0f));
            }
            // The selected typeface changes hands at the halfway point, so the incoming row takes
            // it in the middle of a scroll.
            paint.setTypeface(rowsAway < 0.5f ? selectedTypeface : typeface);
            paint.setTextSize(size);
            paint.setAlpha((int) (255 * fade));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent plus descent puts the glyphs'
            // vertical centre on y.
            canvas.drawText(text, centerX, y - (metrics.ascent + metrics.descent) / 2.0f, paint);
        }
        // The dividers are the edges of the middle cell. They are drawn after the rows, at full
        // alpha, in the same colour as the text.
        if (dividerThickness > 0) {
            paint.setAlpha(255);
            paint.setStrokeWidth(dividerThickness);
            canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, paint);
            canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, paint);
        }
    }
}
