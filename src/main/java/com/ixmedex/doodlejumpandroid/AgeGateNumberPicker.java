/*
 * Styles a platform NumberPicker as its child views are attached: text fields get a bundled
 * typeface, a size that depends on screen width and black text, and the selection divider is
 * hidden. Hiding uses reflection on the platform's private divider field and, on API 29 and later,
 * the public divider-height setter as well.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;

public class AgeGateNumberPicker extends NumberPicker {
    /**
     * Typeface loaded from assets by the index and params overloads of addView just before they
     * call updateView.
     */
    Typeface type = null;
    public AgeGateNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Changes the divider color absolutely no matter what
     * if there is one that is set.
     */
    private void changeDividerColor(NumberPicker picker, int color) {
        // Scans the fields NumberPicker itself declares for mSelectionDivider. If the field is
        // absent the loop ends without a change; errors while setting it are printed and otherwise
        // ignored.
        Field[] arrayOfFields = NumberPicker.class.getDeclaredFields();
        int size = arrayOfFields.length;
        for (int i = 0; ; i++) {
            if (i >= size) {
                return;
            }
            Field field = arrayOfFields[i];
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                return;
            }
        }
    }

    public AgeGateNumberPicker(Context context) {
        super(context);
    }

    private void updateView(View view) {
        if(view instanceof EditText){
            EditText obj = (EditText)view;
            obj.setTypeface(type);
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Converts the width to dp. At 411 dp, which is under 500, the size stays 34 sp; at
            // 800 dp the extra 300 gives 34*680/380, about 60.8 sp.
            float widthPt = metrics.widthPixels / metrics.density;
            float ptDiff = widthPt<500 ? 0 : (widthPt-500);
            float ptSize = 34*(380+ptDiff)/380;
            obj.setTextSize(ptSize);
            obj.setTextColor(Color.BLACK);
        }
        // Runs for every attached child, not just text fields, and the colour has alpha 0.
        changeDividerColor(this, Color.parseColor("#00ffffff"));
        if (Build.VERSION.SDK_INT>=29) {
            setSelectionDividerHeight(0);
        }
    }

    @Override
    public void addView(View child) {
        // Does not load the typeface; updateView uses whatever type holds at that moment.
        super.addView(child);

        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        type = Typeface.createFromAsset(getContext().getAssets(), "doodlejumpbold_v2.ttf");

        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);

        type = Typeface.createFromAsset(getContext().getAssets(), "doodlejumpbold_v2.ttf");

        updateView(child);
    }
}
