/*
 * Extends the platform date picker and, when init is called, swaps each built-in spinner wheel for
 * an AgeGateNumberPicker that copies the old wheel's range, labels and value. The replacement
 * wheels report their changes back to this class, which resets the day wheel's maximum to fit the
 * chosen month and year. The getters read the replacement wheels and return 0 until init has done
 * the swap.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class AgeGateDatePicker extends DatePicker implements NumberPicker.OnValueChangeListener {
    Context mContext;
    /**
     * Replacement wheels. Each stays null until updatePicker finds a built-in wheel of that kind.
     */
    NumberPicker dayPicker = null;
    NumberPicker monthPicker = null;
    NumberPicker yearPicker = null;

    public AgeGateDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AgeGateDatePicker(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Assumes child 0 is a LinearLayout whose child 0 is the LinearLayout that holds the wheels;
     * any other structure fails the casts.
     */
    private void updatePicker() {
        LinearLayout mSpinnersLayout = (LinearLayout)getChildAt(0);
        ViewGroup mSpinner = (LinearLayout)mSpinnersLayout.getChildAt(0);

        NumberPicker defaultDayPickerPtr = null;
        NumberPicker defaultMonthPickerPtr = null;
        NumberPicker defaultYearPickerPtr = null;
        int pickerCount = mSpinner.getChildCount();
        int yearPickerIndex = -1;
        int monthPickerIndex = -1;
        int dayPickerIndex = -1;
        // Wheels are classified by their maximum: above 31 is the year, above 12 the day, anything
        // else the month. A maximum of 31 is therefore the day and 11 the month; children that are
        // not NumberPickers are ignored.
        for (int i=0; i<pickerCount; ++i) {
            View child = mSpinner.getChildAt(i);
            if (child instanceof NumberPicker) {
                NumberPicker childPicker = (NumberPicker)child;
                if (childPicker.getMaxValue()>31) {
                    defaultYearPickerPtr = childPicker;
                    yearPickerIndex = i;
                } else if (childPicker.getMaxValue()>12) {
                    defaultDayPickerPtr = childPicker;
                    dayPickerIndex = i;
                } else {
                    defaultMonthPickerPtr = childPicker;
                    monthPickerIndex = i;
                }
            }
        }

        if (defaultDayPickerPtr!=null) {
            int maxValue = defaultDayPickerPtr.getMaxValue();
            int minValue = defaultDayPickerPtr.getMinValue();
            int pickerValue = defaultDayPickerPtr.getValue();
            dayPicker = new AgeGateNumberPicker(mContext);
            dayPicker.setMinValue(defaultDayPickerPtr.getMinValue());
            dayPicker.setMaxValue(defaultDayPickerPtr.getMaxValue());
            dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            dayPicker.setWrapSelectorWheel(true);
            dayPicker.setMaxValue(maxValue);
            dayPicker.setMinValue(minValue);
            dayPicker.setValue(pickerValue);
            dayPicker.setOnValueChangedListener(this);
            // Removing the old wheel and adding the new one at the saved index keeps it in the
            // original wheel's position.
            mSpinner.removeView(defaultDayPickerPtr);
            mSpinner.addView(dayPicker, dayPickerIndex);
        }

        if (defaultMonthPickerPtr!=null) {
            monthPicker = new AgeGateNumberPicker(mContext);
            int minValue = defaultMonthPickerPtr.getMinValue();
            int maxValue = defaultMonthPickerPtr.getMaxValue();
            // Copies the month labels so the new wheel shows the same text the platform wheel did,
            // not bare numbers.
            String[] displayedValues = defaultMonthPickerPtr.getDisplayedValues();
            monthPicker.setMinValue(defaultMonthPickerPtr.getMinValue());
            monthPicker.setMaxValue(defaultMonthPickerPtr.getMaxValue());
            monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            monthPicker.setWrapSelectorWheel(true);
            monthPicker.setDisplayedValues(defaultMonthPickerPtr.getDisplayedValues());
            monthPicker.setValue(defaultMonthPickerPtr.getValue());
            monthPicker.setOnValueChangedListener(this);
            mSpinner.removeView(defaultMonthPickerPtr);
            mSpinner.addView(monthPicker, monthPickerIndex);
        }

        if (defaultYearPickerPtr!=null) {
            yearPicker = new AgeGateNumberPicker(mContext);
            yearPicker.setMinValue(defaultYearPickerPtr.getMinValue());
            yearPicker.setMaxValue(defaultYearPickerPtr.getMaxValue());
            yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            yearPicker.setWrapSelectorWheel(true);
            // Copies the year labels as well, together with the wheel's full range and current
            // value.
            yearPicker.setDisplayedValues(defaultYearPickerPtr.getDisplayedValues());
            yearPicker.setValue(defaultYearPickerPtr.getValue());
            yearPicker.setOnValueChangedListener(this);
            mSpinner.removeView(defaultYearPickerPtr);
            mSpinner.addView(yearPicker, yearPickerIndex);
        }
    }

    /**
     * Returns 0 while dayPicker is null, that is, before init has replaced the wheels.
     */
    public int getDayOfMonth() {
        int retorno = 0;
        if (dayPicker!=null) {
            retorno = dayPicker.getValue();
        }
        return retorno;
    }

    /**
     * month is 0-based, like the month wheel: 3, 5, 8 and 10 give 30, 1 gives 28 or 29, and every
     * other value gives 31. Leap years follow the Gregorian rule, so 2000 gives 29 for February
     * and 1900 gives 28.
     */
    public int getDaysInMonth(int month, int year)
    {
        int ret;
        if ((month == 3) || (month == 5) || (month == 8) || (month == 10)) // April - June - September - November
        {
            ret = 30;
        }
        else if (month == 1) // February
        {
            if ( ( (year % 4 == 0) && !(year % 100 == 0) ) || (year % 400 == 0) ) // Leap Year
            {
                ret = 29;
            }
            else
            {
                ret = 28;
            }
        }
        else // January - March - May - July - August - October - December
        {
            ret = 31;
        }
        return ret;
    }

    public int getMonth() {
        int retorno = 0;
        if (monthPicker!=null) {
            retorno = monthPicker.getValue();
        }
        return retorno;
    }

    public int getYear() {
        int retorno = 0;
        if (yearPicker!=null) {
            retorno = yearPicker.getValue();
        }
        return retorno;
    }

    /**
     * Only this overload performs the swap. It initialises the platform picker without a change
     * listener and then runs updatePicker.
     */
    public void init(int year, int monthOfYear, int dayOfMonth) {
        init(year, monthOfYear, dayOfMonth, null);

        updatePicker();
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
    }

    /**
     * Acts only once all three wheels exist, and only on month or year changes. For example,
     * choosing month 1 in a year not divisible by 4 sets the day maximum to 28, and choosing month
     * 0 afterwards raises it back to 31.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        if (dayPicker!=null && monthPicker!=null && yearPicker!=null) {
            NumberPicker pickerPtr = numberPicker;
            if (pickerPtr==monthPicker || pickerPtr==yearPicker) {
                int dayInMonth = getDaysInMonth(monthPicker.getValue(), yearPicker.getValue());
                int currentMaxDay = dayPicker.getMaxValue();
                if (dayInMonth != dayPicker.getMaxValue()) {
                    dayPicker.setMaxValue(dayInMonth);
                }
            }
        }
    }
}
