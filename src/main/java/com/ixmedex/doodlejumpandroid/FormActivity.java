/*
 * Shows a feedback form with name, email, message and a category spinner, fills it from the
 * launching intent's extras, and returns the entered values to the caller. onCreate sets up the
 * spinner so that one extra array item acts as a hint, prefills the fields and keeps the soft
 * keyboard tied to the message field's focus. sendFeedback, reached through a View argument as
 * from a click handler, checks every field, marks each invalid one with an error, and only when
 * all pass sets result code 1001 and finishes. The result carries the cleaned text, the category
 * index and four stats extras copied from the launching intent.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.ArrayIds;
import unnamed.LayoutIds;
import unnamed.ReminderTextIds;
import unnamed.ThemeIds;
import unnamed.ViewIds;

public class FormActivity extends Activity {

    /**
     * Number of real categories; it also serves as the spinner position of the hint item, which
     * sendFeedback treats as "nothing chosen".
     */
    private int numOfCategories = 3;

    public final static boolean isValidEmail(CharSequence target) {
        // A null or empty input fails before the pattern runs, and the pattern must match the
        // whole string, not just part of it.
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is applied before the layout is inflated so the inflated views pick it up.
        setTheme(ThemeIds.formTheme);

        setContentView(LayoutIds.formActivity);

        super.onCreate(savedInstanceState);

        final String [] itemList = getResources().getStringArray(ArrayIds.feedbackCategories);

        final int listsize = numOfCategories;

        // getCount is capped at numOfCategories, so the dropdown lists only positions 0 to 2 and
        // any later array item stays hidden.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemList) {

            @Override
            public int getCount() {
                return(listsize); // Truncate the list
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(ViewIds.categorySpinner);
        spinner.setAdapter(adapter);
        // Selects position 3, one past the listed items, so the spinner starts on the hint text.
        spinner.setSelection(adapter.getCount()); //display hint

        EditText name = (EditText) findViewById(ViewIds.nameField);
        EditText email = (EditText) findViewById(ViewIds.emailField);
        EditText message = (EditText) findViewById(ViewIds.messageField);

        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            if (b.getString("NAME") != null) {
                name.setText(b.getString("NAME"), TextView.BufferType.EDITABLE);
            }
            if (b.getString("EMAIL") != null) {
                email.setText(b.getString("EMAIL"), TextView.BufferType.EDITABLE);
            }
            if (b.getString("MESSAGE") != null) {
                message.setText(b.getString("MESSAGE"), TextView.BufferType.EDITABLE);
            }
            // Bundle.getInt returns 0 when CATEGORY is absent, so any extras bundle without it
            // selects the first category instead of the hint.
            spinner.setSelection(b.getInt("CATEGORY"));
        }

        // The keyboard starts hidden; after that, the focus listener below shows it while the
        // message field has focus and hides it when focus leaves.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final InputMethodManager mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mImm.showSoftInput(message, InputMethodManager.SHOW_IMPLICIT);

        message.setFocusable(true);

        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                {
                    mImm.showSoftInput(message, InputMethodManager.SHOW_IMPLICIT);
                }
                else
                {
                    mImm.hideSoftInputFromWindow(message.getWindowToken(), 0);
                }
            }
        });
    }

    public void sendFeedback(View v)
    {
        EditText name = (EditText) findViewById(ViewIds.nameField);
        String s_name = name.getText().toString();
        // All checks run before the single return, so every invalid field shows its error at once
        // instead of one per tap.
        boolean valid_fields = true;

        EditText email = (EditText) findViewById(ViewIds.emailField);
        String s_email = email.getText().toString();
        if (!isValidEmail(s_email))
        {
            email.setError(getResources().getString(ReminderTextIds.invalidEmail));
            valid_fields = false;
        }

        // At least three characters are required: "Al" (length 2) is rejected and "Ali" passes.
        if(s_name.isEmpty() || s_name.length() <= 2)
        {
            name.setError(getResources().getString(ReminderTextIds.invalidName));
            valid_fields = false;
        }

        EditText message = (EditText) findViewById(ViewIds.messageField);
        String s_message = message.getText().toString();
        // Accepted length is 40 to 640 characters inclusive; 39 or 641 characters set the error.
        if(s_message.isEmpty() || s_message.length() < 40 || s_message.length() > 640)
        {
            message.setError(getResources().getString(ReminderTextIds.invalidMessage));
            valid_fields = false;
        }

        Spinner spinner = (Spinner) findViewById(ViewIds.categorySpinner);
        int selectedItemPosition = spinner.getSelectedItemPosition();
        if(selectedItemPosition == numOfCategories) //message hint
        {
            TextView errorLabel = (TextView) findViewById(ViewIds.categoryLabel);
            errorLabel.setError(getResources().getString(ReminderTextIds.noCategory));
            valid_fields = false;
        }

        if (!valid_fields) {
            return;
        }

        Bundle b = getIntent().getExtras();
        Intent returnIntent = new Intent();
        // Every "|" is removed from the text fields, so "a|b" is returned as "ab".
        returnIntent.putExtra("NAME",s_name.replaceAll("\\|", ""));
        returnIntent.putExtra("EMAIL",s_email.replaceAll("\\|", ""));
        returnIntent.putExtra("MESSAGE",s_message.replaceAll("\\|", ""));
        returnIntent.putExtra("CATEGORY",selectedItemPosition);
        // The four stats values are passed back unchanged from the launching intent's extras, so
        // this step needs those extras to be present.
        returnIntent.putExtra("INVENTORY", b.getString("INVENTORY"));
        returnIntent.putExtra("NUMBEROFSESSIONS", b.getInt("NUMBEROFSESSIONS"));
        returnIntent.putExtra("NUMBEROFACHIEVEMENTS", b.getInt("NUMBEROFACHIEVEMENTS"));
        returnIntent.putExtra("TOTALPLAYTIME", b.getInt("TOTALPLAYTIME"));

        setResult(1001, returnIntent);
        finish();
    }
}
