/*
 * Drives UtilityMessageHandler through Hub.fromNative with the message numbers native uses.
 * Results are checked either in fields the handler writes back into the same message object or in
 * replies the Hub listener records. setUp starts the fake GameServers, listens on Hub and builds a
 * plain Activity; tearDown stops the servers and resets Hub. Score, leaderboard and news requests
 * answer asynchronously, so those tests wait with hub.waitFor or Hub.waitFor before reading a
 * reply. Analytics, package and process checks read Hub's collected events and Robolectric
 * shadows.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import stubs.GameServers;

/** The utility handler that MainApplication registers, driven as native drives it. */
@RunWith(RobolectricTestRunner.class)
public class UtilityMessageHandlerTest {
    private GameServers servers;
    private Hub hub;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        servers = GameServers.start();
        hub = Hub.listen();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        servers.stop();
        Hub.reset();
    }

    @Test
    public void textFilesAreSavedLoadedAndLookedUp() {
        Messages.MsgSaveTextFileData save = new Messages.MsgSaveTextFileData();
        save.filename = "progress.txt";
        save.text = "level=3";
        Hub.fromNative(17, save);
        // Message 17 sets status in the same object before fromNative returns, with 1 meaning the
        // text was saved.
        assertEquals(1, save.status);

        Messages.MsgLoadTextFileData load = new Messages.MsgLoadTextFileData();
        load.filename = "progress.txt";
        Hub.fromNative(18, load);
        assertEquals(1, load.status);
        assertEquals("level=3", load.text);
        // text_size is the length of the loaded text: 7 for "level=3".
        assertEquals(7, load.text_size);

        Messages.MsgDoesFileExistData exists = new Messages.MsgDoesFileExistData();
        exists.filename = "sounds/silence.wav";
        // The test never wrote this path, so message 27 finds files other than the ones it saved.
        Hub.fromNative(27, exists);
        assertTrue(exists.file_exists);
    }

    @Test
    public void missingFilesAnswerStatusZero() {
        Messages.MsgLoadTextFileData load = new Messages.MsgLoadTextFileData();
        load.filename = "nowhere.txt";
        Hub.fromNative(18, load);
        // On failure status is 0 and text stays null rather than empty.
        assertEquals(0, load.status);
        assertNull(load.text);

        Messages.MsgDoesFileExistData exists = new Messages.MsgDoesFileExistData();
        exists.filename = "nowhere.txt";
        Hub.fromNative(27, exists);
        assertFalse(exists.file_exists);

        Messages.MsgSaveTextFileData save = new Messages.MsgSaveTextFileData();
        // A path through a directory that does not exist makes the save answer 0 instead of
        // throwing.
        save.filename = "no/such/dir.txt";
        save.text = "x";
        Hub.fromNative(17, save);
        assertEquals(0, save.status);
    }

    /**
     * Dialog request with id 42 and user data "data"; null or empty button texts are passed as
     * given to test which buttons appear.
     */
    private static Messages.MsgShowAlertDialogData alert(String positive, String negative, String neutral) {
        Messages.MsgShowAlertDialogData data = new Messages.MsgShowAlertDialogData();
        data.alert_dialog_id = 42;
        data.title = "Title";
        data.message = "Message";
        data.positive_button_text = positive;
        data.negative_button_text = negative;
        data.neutral_button_text = neutral;
        data.user_data = "data";
        return data;
    }

    private UtilityMessageHandler.AlertDialogResultData lastResult() {
        // Message 26 is the reply the handler sends when a dialog closes.
        return hub.last(26);
    }

    @Test
    public void alertDialogAnswersWithTheChosenButton() {
        Hub.fromNative(25, alert("Yes", "No", "Later"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The reply echoes the dialog id and user_data and sets only the flag of the clicked
        // button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Hub.idle();
        assertEquals(42, lastResult().alert_dialog_id);
        assertTrue(lastResult().negative_button_selected);
        assertEquals("data", lastResult().user_data);

        // With a null negative and an empty neutral text, the positive button still answers.
        Hub.fromNative(25, alert("Yes", null, ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hub.idle();
        assertTrue(lastResult().positive_button_selected);
    }

    @Test
    public void alertDialogWithoutButtonsShowsOkAndAnswersOnCancel() {
        // With no non-empty button text the dialog gets a neutral Ok button, and cancelling it
        // counts as a neutral choice.
        Hub.fromNative(25, alert(null, "", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.cancel();
        Hub.idle();
        assertTrue(lastResult().neutral_button_selected);
        assertEquals(42, lastResult().alert_dialog_id);
    }

    @Test
    public void urlOpensABrowserOrWarns() {
        Messages.MsgNavigateUrlData url = new Messages.MsgNavigateUrlData();
        url.url = "http://news.publisher.example/news/7";
        Hub.fromNative(46, url);
        // Message 46 starts an ACTION_VIEW intent whose data is the URL.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url.url, intent.getDataString());

        // A null URL opens nothing; the handler raises a warning through message 25, which also
        // shows the dialog.
        url.url = null;
        Hub.fromNative(46, url);
        Messages.MsgShowAlertDialogData warning = hub.last(25);
        assertEquals("Could not navigate to destination.", warning.message);
        assertEquals("Could not navigate to destination.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void submittedScoreReachesTheScoreServerAndComesBackInTheLeaderboard() {
        Messages.MsgSubmitHighscoreData score = new Messages.MsgSubmitHighscoreData();
        score.player_name = "Ana Jump";
        score.score = 15000;
        score.dev_id = "device-1";
        score.theme_mode = 4;
        Hub.fromNative(24, score);
        // Submission is asynchronous, so the test waits until the fake score server holds four
        // scores; the first request carries name, score and device id form-encoded, with the space
        // as "+".
        Hub.waitFor(() -> servers.scores.size() == 4);
        assertTrue(servers.requests.get(0).contains("n=Ana+Jump&s=15000&u=device-1"));

        Messages.MsgGetHighscoresData get = new Messages.MsgGetHighscoresData();
        get.request_id = 5;
        get.leaderboard_id = GetHighscoresTask.LeaderboardId_Daily;
        Hub.fromNative(22, get);
        // The leaderboard reply 23 returns request_id as requestId with status 1 and parallel
        // arrays of names, scores and themes, the submitted 15000 with theme 4 first.
        hub.waitFor(23);
        Messages.MsgHighscoresData daily = hub.last(23);
        assertEquals(5, daily.requestId);
        assertEquals(1, daily.status);
        assertArrayEquals(new String[] {"Ana Jump", "Jumper"}, daily.names);
        assertArrayEquals(new int[] {15000, 12000}, daily.scores);
        assertArrayEquals(new int[] {4, 0}, daily.themes);
    }

    @Test
    public void leaderboardFailsOnABadReply() {
        // With the servers stopped, the request fails but a reply still comes, with status 0.
        servers.stop();
        Messages.MsgGetHighscoresData get = new Messages.MsgGetHighscoresData();
        get.leaderboard_id = GetHighscoresTask.LeaderboardId_AllTime;
        Hub.fromNative(22, get);
        hub.waitFor(23);
        assertEquals(0, ((Messages.MsgHighscoresData) hub.last(23)).status);
    }

    @Test
    public void newsPanelGivesIdLinkAndImageThenUsesTheCachedImage() throws Exception {
        Messages.MsgNewsPanelRequestData request = new Messages.MsgNewsPanelRequestData();
        Hub.fromNative(44, request);
        hub.waitFor(45);
        Messages.MsgNewsPanelResultData news = hub.last(45);
        assertEquals(1, news.status);
        assertEquals(7, news.news_id);
        assertEquals("http://news.publisher.example/news/7", news.news_link);
        byte[] png = new byte[4];
        ((ByteBuffer) news.image.rewind()).get(png);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, png);

        // The second request must repeat the image length, and the last request the server saw is
        // the image path.
        hub.clear();
        Hub.fromNative(44, request);
        hub.waitFor(45);
        Messages.MsgNewsPanelResultData again = hub.last(45);
        assertEquals(1, again.status);
        assertEquals(news.image_length, again.image_length);
        List<String> asked = servers.requests;
        assertEquals("news.publisher.example/images/news7.png", asked.get(asked.size() - 1));
    }

    @Test
    public void newsPanelFailsOnAMalformedReplyOrWithoutTheServer() {
        // A news id that is not a number makes the reply malformed, giving status 0; stopping the
        // servers gives 0 as well.
        servers.values.setProperty("news.id", "seven");
        Hub.fromNative(44, new Messages.MsgNewsPanelRequestData());
        hub.waitFor(45);
        assertEquals(0, ((Messages.MsgNewsPanelResultData) hub.last(45)).status);

        hub.clear();
        servers.stop();
        Hub.fromNative(44, new Messages.MsgNewsPanelRequestData());
        hub.waitFor(45);
        assertEquals(0, ((Messages.MsgNewsPanelResultData) hub.last(45)).status);
    }

    @Test
    public void analyticsEventsWaitForTheSessionAndTheAgeEventGoesOnce() {
        Messages.MsgFlurryLogEventData event = new Messages.MsgFlurryLogEventData();
        event.event = "Game over";
        event.params = new String[] {"score", "100"};
        List<String> events = Hub.analyticsEvents();
        // While the session flag is false the event is held, not logged; once it is true, the held
        // event is logged before Start.
        UtilityMessageHandler.flurrySessionStarted = false;
        Hub.fromNative(20, event);
        Hub.analyticsDone();
        assertTrue(events.isEmpty());
        UtilityMessageHandler.flurrySessionStarted = true;
        Messages.MsgFlurryLogEventData start = new Messages.MsgFlurryLogEventData();
        start.event = "Start";
        Hub.fromNative(20, start);
        Messages.MsgUserData age = new Messages.MsgUserData();
        age.userAge = 30;
        Hub.fromNative(67, age);
        // The age event is sent twice but logged once.
        Hub.fromNative(67, age);
        Hub.analyticsDone();
        // Each event is logged as its name followed by its params as a map, when it has any.
        assertEquals(Arrays.asList("Game over {score=100}", "Start", "User info {age=30}"), events);
    }

    @Test
    public void sequelInstalledAndTerminate() {
        Messages.MsgWithBoolean installed = new Messages.MsgWithBoolean();
        // Message 11000001 writes into value whether a package with that name is installed, so it
        // reads false until the shadow package manager adds it.
        Hub.fromNative(11000001, installed);
        assertFalse(installed.value);
        PackageInfo sequel = new PackageInfo();
        sequel.packageName = "com.ixmedex.doodlejump2";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(sequel);
        Hub.fromNative(11000001, installed);
        assertTrue(installed.value);

        // Message 36 ends the app, checked through ShadowProcess for the current pid.
        Hub.fromNative(36, null);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
