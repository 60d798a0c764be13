/*
 * Drives the support form. Native -24 with the player's stats makes MainActivity open FormActivity
 * for request 1001, and the test builds that activity from the same intent, types into its fields
 * and taps Send. Send checks each field and shows errors on the bad ones. When all pass, the form
 * finishes with result 1001, and feeding that result back to MainActivity sends -25. Its text
 * joins name, email, message, category index and stats with |, after stripping | from what the
 * player typed.
 */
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
import org.robolectric.shadows.ShadowActivity;

import unnamed.ReminderTextIds;
import unnamed.ViewIds;

/** Native -24 opens the support form, which checks its fields; its result reaches native as -25. */
@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {
    /**
     * Contains a |, so the test can show the separator is removed before the fields are joined.
     */
    private static final String MESSAGE = "The doodler|falls through the green platforms.";

    @After
    public void tearDown() {
        Hub.reset();
    }

    /** The player taps Send. */
    private static void send(Activity form) {
        // Send is the last child of the content frame's first child, so it must stay last in the
        // layout.
        ViewGroup layout = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
    }

    /**
     * Returns null when the field shows no error.
     */
    private static String error(Activity form, int view) {
        CharSequence error = ((TextView) form.findViewById(view)).getError();
        return error == null ? null : error.toString();
    }

    private static void type(Activity form, int field, String text) {
        ((TextView) form.findViewById(field)).setText(text);
    }

    @Test
    public void nativeOpensTheFormAndGetsItBackAs25() {
        MainActivity game = Hub.startGame(null).get();
        Hub hub = Hub.listen();
        Messages.MsgAndroidSupportInfoData info = new Messages.MsgAndroidSupportInfoData();
        info.inventory = "coins:30";
        info.numberOfSessions = 12;
        info.numberOfAchievements = 5;
        info.totalPlayTime = 3600;
        Hub.fromNative(-24, info);
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(1001, opened.requestCode);
        assertEquals(FormActivity.class.getName(), opened.intent.getComponent().getClassName());

        FormActivity form = Robolectric.buildActivity(FormActivity.class, opened.intent).setup().get();
        Spinner category = form.findViewById(ViewIds.categorySpinner);
        assertEquals("Choose a category", category.getSelectedItem());
        // A name with a |, an email without a dot after the @ and a short message: email and
        // message fail, and the name does not.
        type(form, ViewIds.nameField, "Jo|e");
        type(form, ViewIds.emailField, "joe@example");
        type(form, ViewIds.messageField, "Too short");
        // Index 2 is a real category, unlike the Choose a category prompt selected at start.
        category.setSelection(2);
        send(form);
        assertEquals(form.getString(ReminderTextIds.invalidEmail), error(form, ViewIds.emailField));
        assertEquals(form.getString(ReminderTextIds.invalidMessage), error(form, ViewIds.messageField));
        assertFalse(form.isFinishing());

        type(form, ViewIds.emailField, "joe@example.com");
        type(form, ViewIds.messageField, MESSAGE);
        send(form);
        assertTrue(form.isFinishing());
        assertEquals(1001, shadowOf(form).getResultCode());
        // Hands the form's result code and intent to MainActivity, as onActivityResult would,
        // which then sends -25.
        shadowOf(game).receiveResult(opened.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Hub.idle();
        // Jo|e becomes Joe and the message loses its |. Then come 2 for the category and the
        // inventory, sessions, achievements and play time from the -24 payload.
        assertEquals("Joe|joe@example.com|" + MESSAGE.replace("|", "") + "|2|coins:30|12|5|3600",
                ((Messages.MsgStringMessageData) hub.last(-25)).message_text);
        // -25 also goes to native, so the test waits until the native log shows it rather than
        // checking once.
        Hub.waitFor(() -> Hub.nativeLog().contains("sendMessageNative -25 data"));
    }

    @Test
    public void emptyFormShowsEachError() {
        // Built from a plain intent with no -24 data. With every field empty, Send flags all four,
        // putting the category error on its label, and the form neither finishes nor sets a
        // result.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)).setup().get();
        send(form);
        assertEquals("Choose a category", ((Spinner) form.findViewById(ViewIds.categorySpinner)).getSelectedItem());
        assertEquals(form.getString(ReminderTextIds.invalidName), error(form, ViewIds.nameField));
        assertEquals(form.getString(ReminderTextIds.invalidEmail), error(form, ViewIds.emailField));
        assertEquals(form.getString(ReminderTextIds.invalidMessage), error(form, ViewIds.messageField));
        assertEquals(form.getString(ReminderTextIds.noCategory), error(form, ViewIds.categoryLabel));
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getResultIntent());
    }
}
