package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ReminderTextIds;
import unnamed.ViewIds;

/** Job 39: the support form checks its fields and returns them for request 1001. */
@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {
    private static final String MESSAGE = "The doodler|falls through the green platforms.";

    @After
    public void tearDown() {
        Hub.reset();
    }

    /** Android starts the form with the intent its caller built; then the player taps Send. */
    private static FormActivity fillAndSend(Intent intent) {
        FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        return form;
    }

    private static String error(Activity form, int view) {
        CharSequence error = ((TextView) form.findViewById(view)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void validFormIsReturnedForRequest1001() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)
                .putExtra("NAME", "Jo|e").putExtra("EMAIL", "joe@example.com").putExtra("MESSAGE", MESSAGE)
                .putExtra("CATEGORY", 2).putExtra("INVENTORY", "coins:30").putExtra("NUMBEROFSESSIONS", 12)
                .putExtra("NUMBEROFACHIEVEMENTS", 5).putExtra("TOTALPLAYTIME", 3600);
        FormActivity form = fillAndSend(intent);
        assertEquals("Suggestion", ((Spinner) form.findViewById(ViewIds.categorySpinner)).getSelectedItem());
        assertTrue(form.isFinishing());
        assertEquals(1001, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals("Joe", result.getStringExtra("NAME"));
        assertEquals("joe@example.com", result.getStringExtra("EMAIL"));
        assertEquals(MESSAGE.replace("|", ""), result.getStringExtra("MESSAGE"));
        assertEquals(2, result.getIntExtra("CATEGORY", -1));
        assertEquals("coins:30", result.getStringExtra("INVENTORY"));
        assertEquals(12, result.getIntExtra("NUMBEROFSESSIONS", 0));
        assertEquals(5, result.getIntExtra("NUMBEROFACHIEVEMENTS", 0));
        assertEquals(3600, result.getIntExtra("TOTALPLAYTIME", 0));
    }

    @Test
    public void emptyFormShowsEachError() {
        FormActivity form = fillAndSend(new Intent(RuntimeEnvironment.getApplication(), FormActivity.class));
        assertEquals("Choose a category", ((Spinner) form.findViewById(ViewIds.categorySpinner)).getSelectedItem());
        assertEquals(form.getString(ReminderTextIds.invalidName), error(form, ViewIds.nameField));
        assertEquals(form.getString(ReminderTextIds.invalidEmail), error(form, ViewIds.emailField));
        assertEquals(form.getString(ReminderTextIds.invalidMessage), error(form, ViewIds.messageField));
        assertEquals(form.getString(ReminderTextIds.noCategory), error(form, ViewIds.categoryLabel));
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getResultIntent());
    }
}
