/*
 * Drives MainActivity's games-services handling with message codes sent as if from native code,
 * then checks the codes and payloads that come back, as recorded by a Hub registered after start.
 * Each test calls start, usually signs in by answering the sign-in screen's result, and then sends
 * codes with Hub.fromNative or uses Hub.waitFor for Play Games tasks that finish off the main
 * thread. The cloud, conflict and online helpers act on the same snapshot service and connectivity
 * shadow the game uses, so a test can seed or read saved data directly. Static state one test
 * leaves behind is cleared in tearDown.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** Games services sign-in, achievements, cloud save and the tournament backup. */
@RunWith(RobolectricTestRunner.class)
public class GamesServicesTest {
    /**
     * Written as the device's ANDROID_ID before start; the game's own save lives under exactly
     * this name and the tournament backup under "td_" plus it, which is how cloud reads them back.
     */
    private static final String DEVICE = "5f3a9c0e7b21d4e8";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Hub hub;

    @After
    public void tearDown() throws Exception {
        // Runs after every test so handlers registered by this test's activity can't receive the
        // next test's messages.
        Hub.reset();
        // GoogleSnapshot keeps its client for the whole process; this process outlives the test's app.
        java.lang.reflect.Field client = GoogleSnapshot.class.getDeclaredField("mSnapshotsClient");
        // The field is static, so it is set with a null target; clearing it makes the next test's
        // game build a new client.
        client.setAccessible(true);
        client.set(null, null);
    }

    /** The device's id, then MainActivity as Android starts it. */
    private void start() {
        // Set before startGame, which writes its own id only when none is present, so this value
        // is the one the game uses.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        controller = Hub.startGame(null);
        activity = controller.get();
        // Registered only once the activity is up, so codes sent while starting are not in
        // hub.codes; got and count start from here.
        hub = Hub.listen();
    }

    /** 58, then the sign-in screen answers with the account (null: the user backs out). */
    private void signIn(String email) {
        // 58 starts the sign-in activity; its intent is taken so the result can be answered with
        // that same intent.
        Hub.fromNative(58, null);
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result goes back under request code 9001; a cancel with no data is how a user
        // backing out arrives, and an OK carries the account as an extra on the started intent.
        activity.onActivityResult(9001, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                email == null ? null : screen.putExtra("googleSignInAccount", email));
        Hub.idle();
    }

    /**
     * Newest 60 payload, so each assertion sees the latest report; with no 60 recorded yet, last
     * throws.
     */
    private Messages.MsgServicesStatusData status() {
        return hub.last(60);
    }

    private int count(int code) {
        return Collections.frequency(hub.codes, code);
    }

    /**
     * Holds the connected network that online(false) takes away, so online(true) can put the same
     * one back; online(true) before any online(false) sets null.
     */
    private NetworkInfo network;

    private void online(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved only when going offline; the shadow then reports no active network.
        if (!on) network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
    }

    private SnapshotsClient snapshots() {
        // Built from the account the sign-in left, apart from the client GoogleSnapshot holds, so
        // reads here don't go through the game's code.
        return Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
    }

    /** What the cloud holds under the name, read by the test's own client. */
    private String cloud(String name) {
        // Opened without creating the snapshot, so a name never saved makes the task fail and
        // cloud return null.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> open = snapshots().open(name, false, 3);
        // The task completes off the main thread; waitFor keeps idling the looper and sleeping
        // until it does.
        Hub.waitFor(open::isComplete);
        if (!open.isSuccessful()) return null;
        // A pending conflict is reported as the string "conflict" rather than either copy's data.
        if (open.getResult().isConflict()) return "conflict";
        try {
            return new String(open.getResult().getData().getSnapshotContents().readFully());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Another device's save committed over a copy opened before it: a conflict, of equal age since
     * Robolectric's clock stands still.
     */
    private void conflict(String name) {
        SnapshotsClient client = snapshots();
        // Both opens start before either commit, so the second commit writes over a copy older
        // than the first one.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> first = client.open(name, true);
        Task<SnapshotsClient.DataOrConflict<Snapshot>> second = client.open(name, true);
        Hub.waitFor(() -> first.isComplete() && second.isComplete());
        for (Task<SnapshotsClient.DataOrConflict<Snapshot>> open : java.util.Arrays.asList(first, second)) {
            Snapshot snapshot = open.getResult().getData();
            // Both copies get the same bytes, so whichever one a resolver keeps, the cloud holds
            // "other device".
            snapshot.getSnapshotContents().writeBytes("other device".getBytes());
            Task<?> commit = client.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
            Hub.waitFor(commit::isComplete);
        }
    }

    private void save(String text) {
        Messages.MsgStringMessageData data = new Messages.MsgStringMessageData();
        data.message_text = text;
        // -21 carries the text the game saves to the cloud; fromNative idles once, but the upload
        // finishes later, hence the waitFor calls that follow it.
        Hub.fromNative(-21, data);
    }

    /** Native's 1018 with the tournaments data, which TournamentsManager hands on as -1000. */
    private static Messages.MsgStringMessageData backup(String text) {
        Messages.MsgStringMessageData data = new Messages.MsgStringMessageData();
        data.message_text = text;
        return data;
    }

    /** Saved, then -26: the first restore dialog is up. */
    private AlertDialog restoreDialog() {
        start();
        signIn("ann@example.com");
        save("inventory-1");
        // Waits until the save reads back through the test's own client, so the restore below
        // finds it.
        Hub.waitFor(() -> "inventory-1".equals(cloud(DEVICE)));
        // -26 asks for a restore; the game answers with a 25 alert whose user_data carries the
        // saved text.
        Hub.fromNative(-26, null);
        hub.waitFor(25);
        Messages.MsgShowAlertDialogData dialog = hub.last(25);
        // Id of the first restore dialog; a negative answer leads to a second one, 1000004.
        assertEquals(1000003, dialog.alert_dialog_id);
        assertEquals("inventory-1", dialog.user_data);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A click posts its work to the main looper, so idle runs it before any assertion.
        Hub.idle();
    }

    @Test
    public void signInStatusAndSignOut() {
        start();
        // 61 asks for the status; before sign-in the 60 it gets back says not connected.
        Hub.fromNative(61, null);
        assertFalse(status().connected);
        signIn("ann@example.com");
        assertTrue(status().connected);
        assertFalse(status().user_declined);

        // Pausing and resuming while signed in keeps the connection and must not start the sign-in
        // screen again.
        controller.pause().resume();
        Hub.idle();
        assertTrue(status().connected);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // 59 signs out and reports a new status.
        Hub.fromNative(59, null);
        assertFalse(status().connected);
        int statuses = count(60);
        // After sign-out a resume neither starts sign-in nor sends another 60: the count taken
        // before must not change.
        controller.pause().resume();
        Hub.idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(statuses, count(60));
    }

    @Test
    public void declinedSignIn() {
        start();
        // null answers the sign-in screen with RESULT_CANCELED.
        signIn(null);
        assertFalse(status().connected);
        assertTrue(status().user_declined);
    }

    @Test
    public void achievementsLoadUnlockAndScreen() {
        start();
        signIn("ann@example.com");
        Hub.fromNative(47, null);
        // 47 loads the achievements and is answered with 48: three entries, with
        // achievement_first_jump at index 1 and progress 0.
        AchievementData[] loaded = hub.<Messages.MsgAchievementsStatusData>last(48).achievements;
        assertEquals(3, loaded.length);
        assertEquals("achievement_first_jump", loaded[1].achievement);
        assertEquals(0.0, loaded[1].progress, 0);

        Messages.MsgAchievementsStatusData update = new Messages.MsgAchievementsStatusData();
        update.achievements = new AchievementData[] {new AchievementData(), new AchievementData()};
        update.achievements[0].achievement = "achievement_first_jump";
        update.achievements[0].progress = 100;
        update.achievements[1].achievement = "achievement_coins";
        // After this update and a reload, index 1 reads 100 while index 0 still reads 0, even
        // though achievement_coins was sent at 99.9.
        update.achievements[1].progress = 99.9;
        Hub.fromNative(49, update);
        Hub.fromNative(47, null);
        loaded = hub.<Messages.MsgAchievementsStatusData>last(48).achievements;
        assertEquals(100.0, loaded[1].progress, 0);
        assertEquals(0.0, loaded[0].progress, 0);

        // 62 opens the achievements screen, started for a result with request code 9003.
        Hub.fromNative(62, null);
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void signedOutAnswersNothingUntilSignIn() {
        start();
        // Every request made while signed out gets no answer: no 48, no 25 dialog, no -23, no 1020
        // and no started activity.
        Hub.fromNative(47, null);
        Hub.fromNative(49, new Messages.MsgAchievementsStatusData());
        Hub.fromNative(62, null);
        save("inventory-1");
        Hub.fromNative(-26, null);
        Hub.fromNative(1019, null);
        assertFalse(hub.got(48) || hub.got(25) || hub.got(-23) || hub.got(1020));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        signIn("ann@example.com");
        // Once signed in, a 48 with three achievements arrives without a new 47, while the save
        // sent earlier never reached the cloud.
        assertEquals(3, hub.<Messages.MsgAchievementsStatusData>last(48).achievements.length);
        assertNull(cloud(DEVICE));
    }

    @Test
    public void updateRetriesTenTimesWhileOffline() {
        start();
        signIn("ann@example.com");
        // With no active network the update can't be sent.
        online(false);
        Messages.MsgAchievementsStatusData update = new Messages.MsgAchievementsStatusData();
        update.achievements = new AchievementData[] {new AchievementData()};
        update.achievements[0].achievement = "achievement_height_10000";
        update.achievements[0].progress = 100;
        Hub.fromNative(49, update);
        // 11 is the test's own 49 plus ten more sent while offline, after which the game stops
        // trying.
        assertEquals(11, count(49));

        online(true);
        // Back online, the same update goes through and the reload shows index 2,
        // achievement_height_10000's slot, at 100.
        Hub.fromNative(49, update);
        Hub.fromNative(47, null);
        assertEquals(100.0, hub.<Messages.MsgAchievementsStatusData>last(48).achievements[2].progress, 0);
    }

    @Test
    public void restoreAccepted() {
        // Positive on the first dialog restores at once: -27 carries the saved text, -23 ends the
        // restore, and event 20 logs it.
        click(restoreDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("inventory-1", hub.<Messages.MsgStringMessageData>last(-27).message_text);
        assertTrue(hub.got(-23));
        assertEquals("User has restored inventory", hub.<Messages.MsgFlurryLogEventData>last(20).event);
    }

    @Test
    public void restoreConfirmedOnSecondDialog() {
        // Negative on the first dialog does not end the restore yet; the game asks again with
        // 1000004.
        click(restoreDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1000004, hub.<Messages.MsgShowAlertDialogData>last(25).alert_dialog_id);
        assertFalse(hub.got(-23));
        // On the second dialog it is the negative button that confirms the restore.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("inventory-1", hub.<Messages.MsgStringMessageData>last(-27).message_text);
        assertEquals(1, count(-23));
    }

    @Test
    public void restoreDeclinedOnSecondDialog() {
        click(restoreDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The positive button on the second dialog declines it: nothing is restored, yet -23 still
        // ends the restore exactly once.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(hub.got(-27));
        assertEquals("User has declined to restore inventory", hub.<Messages.MsgFlurryLogEventData>last(20).event);
        assertEquals(1, count(-23));
    }

    @Test
    public void forcedSaveResolvesConflict() {
        start();
        signIn("ann@example.com");
        // The device's snapshot is left in conflict before the game saves.
        conflict(DEVICE);
        save("inventory-2");
        // The game's save still lands, so its open gets past the conflict before writing.
        Hub.waitFor(() -> "inventory-2".equals(cloud(DEVICE)));
    }

    @Test
    public void unresolvedConflictEndsRestore() {
        start();
        signIn("ann@example.com");
        conflict(DEVICE);
        Hub.fromNative(-26, null);
        // A restore over an unresolved conflict ends with -23 and shows no dialog.
        hub.waitFor(-23);
        assertFalse(hub.got(25));
    }

    @Test
    public void tournamentBackupSavedAndLoaded() {
        start();
        signIn("ann@example.com");
        // The 1018 text is stored under "td_" plus the device id; 1019 reads it back as a 1020
        // with status 1 and the same text.
        Hub.fromNative(1018, backup("t42|ranks"));
        Hub.waitFor(() -> "t42|ranks".equals(cloud("td_" + DEVICE)));
        Hub.fromNative(1019, null);
        hub.waitFor(1020);
        TournamentsMessages.MsgTournamentsBackupResultData result = hub.last(1020);
        assertEquals(1, result.status);
        assertEquals("t42|ranks", result.data);
    }

    @Test
    public void failedOpenReportedOnce() {
        start();
        signIn("ann@example.com");
        // Offline, both the tournament load and the restore fail to open their snapshot.
        online(false);
        Hub.fromNative(1019, null);
        Hub.fromNative(-26, null);
        // Each failure is reported exactly once: one 1020 with status 0 and one -23.
        assertEquals(1, count(1020));
        assertEquals(0, hub.<TournamentsMessages.MsgTournamentsBackupResultData>last(1020).status);
        assertEquals(1, count(-23));
    }
}
