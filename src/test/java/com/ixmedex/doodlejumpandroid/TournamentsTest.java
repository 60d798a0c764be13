/*
 * Tests the tournaments UI that the native side drives through message 1000, each message carrying
 * a view type, a subtype and JSON data. show builds that message. screen reads the topmost child
 * of the content view, which is null when only the OpenGL surface is left. The Hub listener
 * records what the UI sends back, so sent, got and last can check codes and JSON. setUp starts the
 * fake game servers, begins listening on Hub and launches the game, which also fills
 * TournamentsManager.instance; tearDown stops the servers and resets Hub. click idles Hub after
 * each click, and later advances the main looper's clock for delays and fades.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormetix.doodlejump.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServers;
import unnamed.ColorIds;
import unnamed.ViewIds;

/** The tournaments screens native drives with message 1000, and what their buttons send. */
@RunWith(RobolectricTestRunner.class)
public class TournamentsTest {
    /**
     * One day in milliseconds, used to put a tournament's end date a day ahead of or behind now.
     */
    private static final long DAY = 86400000L;
    private GameServers servers;
    /**
     * Listener from Hub.listen that holds the messages sent toward native since the last clear.
     */
    private Hub hub;
    private Activity activity;
    /**
     * Read in start; tests check its cached tournament data and stored player name.
     */
    private TournamentsManager manager;

    @Before
    public void setUp() throws Exception {
        servers = GameServers.start();
        hub = Hub.listen();
        start();
    }

    @After
    public void tearDown() {
        servers.stop();
        Hub.reset();
    }

    /** MainActivity as Android starts it, with its tournaments manager. */
    private void start() {
        activity = Hub.startGame(null).get();
        manager = TournamentsManager.instance;
    }

    /**
     * Builds one "id":{...} JSON member. matchId is "m" plus the id, so t1 plays as mt1, and
     * dateEnd is now plus fromNow, so a negative fromNow means the tournament has already ended.
     * prizeBundleClaimStatus is added only when claim is not null. Every tournament gets two
     * bundles: Gold for rank 1 and Silver for ranks 2 to 5.
     */
    private static String tournament(String id, boolean canEnter, int attempts, long fromNow, String claim) {
        return String.format("\"%s\":{\"tournamentId\":\"%s\",\"matchId\":\"m%s\",\"title\":\"Cup %s\",\"subtitle\":\"Jump high\","
                + "\"dateEnd\":%d,\"attemptsRemaining\":%d,\"canEnter\":%b,\"imageUrl\":\"http://tournaments.example/%s.png\"%s,"
                + "\"prizeBundles\":[{\"title\":\"Gold\",\"rankFrom\":1,\"rankTo\":1,\"imageUrl\":\"http://tournaments.example/gold.png\"},"
                + "{\"title\":\"Silver\",\"rankFrom\":2,\"rankTo\":5,\"imageUrl\":\"http://tournaments.example/silver.png\"}]}",
                id, id, id, id, System.currentTimeMillis() + fromNow, attempts, canEnter, id,
                claim == null ? "" : ",\"prizeBundleClaimStatus\":\"" + claim + "\"");
    }

    /** t1 open; t2 out of attempts, still running; t3 ended, prize pending; t4 ended, prize fulfilled;
     *  t5 out of attempts with a prize; t6 ended, no prize. */
    private static String list() {
        // The six members are joined into one JSON object keyed by tournament id, the shape sent
        // as data with type 2 and subtype 300.
        return "{" + tournament("t1", true, 3, DAY, null) + "," + tournament("t2", false, 0, DAY, null) + ","
                + tournament("t3", false, 2, -DAY, "PENDING") + "," + tournament("t4", false, 0, -DAY, "FULFILLED") + ","
                + tournament("t5", false, 0, DAY, "CLAIMABLE") + "," + tournament("t6", false, 1, -DAY, null) + "}";
    }

    /**
     * Award reply for rank 3 with one pending and one fulfilled prize; only the pending a1 is
     * expected in the claim request.
     */
    private static final String AWARDS = "{\"rank\":3,\"awardedPrizes\":["
            + "{\"awardedPrizeId\":\"a1\",\"prizeInfoType\":\"COINS\",\"status\":\"PENDING\"},"
            + "{\"awardedPrizeId\":\"a2\",\"prizeInfoType\":\"HAT\",\"status\":\"FULFILLED\"}]}";

    /**
     * The current player holds rank 2, which lies inside the Silver bundle's ranks 2 to 5.
     */
    private static final String NEIGHBORS = "{\"neighbors\":[{\"playerName\":\"Ann\",\"score\":900,\"rank\":1},"
            + "{\"playerName\":\"Me\",\"score\":500,\"rank\":2,\"isCurrentPlayer\":true}]}";

    /** Native sends 1000 with a view type, a subtype and data. */
    private static void show(int type, int subtype, String data) {
        TournamentsMessages.MsgTournamentsViewMessageData msg = new TournamentsMessages.MsgTournamentsViewMessageData();
        msg.type = type;
        msg.subtype = subtype;
        msg.data = data;
        Hub.fromNative(1000, msg);
    }

    /** The tournaments screen on top of the game's GL view, or null. */
    private View screen() {
        // Tournaments screens are added on top of the content view, so its last child is the
        // screen now showing; when that child is the OpenGLSurfaceView, no tournaments screen is
        // open.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof OpenGLSurfaceView ? null : top;
    }

    private <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private void click(View view) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here; Hub.idle then lets posted work and outgoing messages run.
        assertTrue(view.performClick());
        Hub.idle();
    }

    /** The GenericButtonView a container holds. */
    private View button(int containerId) {
        // Buttons sit in frame containers, and the clickable view is the container's first child.
        return ((ViewGroup) find(containerId)).getChildAt(0);
    }

    private View plate(int index) {
        return ((ViewGroup) find(ViewIds.tournamentsContainer)).getChildAt(index);
    }

    private String sent(int code) {
        // Returns the JSON text of the latest message sent with that code.
        return ((Messages.MsgStringMessageData) hub.last(code)).message_text;
    }

    private static void later(long ms) {
        // Advances Robolectric's main looper by ms, running every delayed callback due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void loadingRegisterResetAndErrorScreens() {
        // Type 1 is the loading screen; subtype 102 selects the tournaments loading text.
        show(1, 102, "");
        assertEquals("Loading tournaments...", text(ViewIds.subtitleText));
        click(find(ViewIds.loadingBackButton));
        assertTrue(hub.got(1003));
        // Back from loading sends 1003 and removes the screen.
        assertNull(screen());

        // Type 0 with subtype -1 shows the register screen, which sends the typed name as JSON
        // under 1002.
        show(0, -1, "");
        ((EditText) find(ViewIds.playerNameEdit)).setText("Jumper");
        click(button(ViewIds.registerButtonFrame));
        assertEquals("{\"playerName\":\"Jumper\"}", sent(1002));

        // Type 6 is the connection error view; its try-again and reset-account buttons send 1015
        // and 1016.
        show(6, -1, "");
        assertEquals("Connection error", text(ViewIds.errorLabel));
        click(find(ViewIds.tryAgainButton));
        click(find(ViewIds.resetAccountButton));
        assertTrue(hub.got(1015) && hub.got(1016));

        // Type 7 reads the message field of its JSON into the body text.
        show(7, -1, "{\"message\":\"Server is resting\"}");
        assertEquals("Server is resting", text(ViewIds.bodyText));
        // Cleared so that the 1003 checked below can come only from the close button, not from the
        // earlier back click.
        hub.clear();
        click(find(ViewIds.errorCloseButton));
        assertTrue(hub.got(1003));
        assertNull(screen());
    }

    @Test
    public void listSortsActiveAndCompletedTabs() {
        // The list opens on the active tab, whose label gets the selected tab colour while the
        // completed label gets the unselected one.
        show(2, 300, list());
        ViewGroup plates = find(ViewIds.tournamentsContainer);
        assertEquals("t1 open, t2 out of attempts but running", 2, plates.getChildCount());
        assertEquals("Cup t1", ((TextView) plate(0).findViewById(ViewIds.titleLabel)).getText().toString());
        assertEquals("ENTER", ((TextView) plate(0).findViewById(ViewIds.plateButton)).getText().toString());
        assertEquals(activity.getColor(ColorIds.tabSelected), ((TextView) find(ViewIds.activeButton)).getCurrentTextColor());
        assertEquals(activity.getColor(ColorIds.tabUnselected), ((TextView) find(ViewIds.completedButton)).getCurrentTextColor());

        click(find(ViewIds.completedButton));
        assertEquals("t3 and t5 with a prize first, then t6; t4 fulfilled is dropped", 3, plates.getChildCount());
        String[] titles = {"Cup t3", "Cup t5", "Cup t6"}, buttons = {"CLAIM", "CLAIM", "SHOW"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) plate(i).findViewById(ViewIds.titleLabel)).getText().toString());
            assertEquals(buttons[i], ((TextView) plate(i).findViewById(ViewIds.plateButton)).getText().toString());
            // The prize indicator shows only on plates with a prize to claim, here the first two;
            // on t6 it is INVISIBLE, so it still takes up layout space.
            assertEquals(i < 2 ? View.VISIBLE : View.INVISIBLE, plate(i).findViewById(ViewIds.prizeIndicator).getVisibility());
        }
        assertEquals(activity.getColor(ColorIds.tabSelected), ((TextView) find(ViewIds.completedButton)).getCurrentTextColor());

        // Back on the list sends 1003 and closes the screen.
        click(find(ViewIds.listBackButton));
        assertTrue(hub.got(1003));
        assertNull(screen());
    }

    @Test
    public void infoPlaysShowsRanksAndGoesBack() {
        show(2, 300, list());
        // ENTER on the open tournament shows TournamentInfoView for t1 with one child per prize
        // bundle, Gold and Silver.
        click(plate(0).findViewById(ViewIds.plateButton));
        assertTrue(screen() instanceof TournamentInfoView);
        assertEquals("Cup t1", text(ViewIds.titleLabel));
        assertEquals(2, ((ViewGroup) find(ViewIds.prizeContainer)).getChildCount());
        ImageView image = find(ViewIds.tournamentImage).findViewById(ViewIds.imageView);
        // The tournament image is set asynchronously, so the test waits until the ImageView has a
        // drawable.
        Hub.waitFor(() -> image.getDrawable() != null);

        click(button(ViewIds.playButtonContainer));
        // Play sends 1005 and ranks sends 1004, both with the tournament's matchId.
        assertEquals("{\"matchId\":\"mt1\"}", sent(1005));
        click(button(ViewIds.ranksButtonContainer));
        assertEquals("{\"matchId\":\"mt1\"}", sent(1004));

        // Code -7 from native acts as back: from the info view it returns to the list.
        Hub.fromNative(-7, null);
        assertTrue(screen() instanceof TournamentsListView);

        // the match starts: one attempt is used, the fader comes in, then 1006 closes the screen
        show(1, 105, "");
        // Subtype 105 lowers the cached attemptsRemaining from 3 to 2 at once; 400 ms of looper
        // time lets the fader finish before 1006 is checked.
        assertEquals(2, manager.getTournamentInfo("t1").optInt("attemptsRemaining"));
        later(400);
        assertTrue(hub.got(1006));
        assertNull(screen());
    }

    @Test
    public void ranksLoadChangeNameAndClose() throws Exception {
        show(2, 300, list());
        click(plate(0).findViewById(ViewIds.plateButton));
        // Type 4 is the ranks view; subtype 201 shows its loading state, titled with the
        // tournament that is open.
        show(4, 201, "");
        assertEquals("Loading ranks...", text(ViewIds.ADD_ATTEMPT_TITLE));
        assertEquals("Cup t1", text(ViewIds.TOURNAMENT_TITLE));

        show(4, 200, NEIGHBORS);
        WebView page = (WebView) ((ViewGroup) find(ViewIds.RANKS_CONTAINER)).getChildAt(0);
        // Ranks are rendered as HTML in a WebView, where the current player at rank 2 appears as
        // "2.Me".
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("2.Me"));
        assertEquals(View.VISIBLE, find(ViewIds.CHANGE_NAME_BTN).getVisibility());

        // The page reports its height; the player changes the name before the list scrolls.
        Object script = shadowOf(page).getJavascriptInterface("HTMLOUT");
        // The page's JavaScript bridge, registered as HTMLOUT, is called through reflection with
        // the height "800", as the page itself would report it.
        script.getClass().getMethod("toString", String.class).invoke(script, "800");
        click(find(ViewIds.CHANGE_NAME_BTN));
        ((EditText) find(ViewIds.EDIT_NAME)).setText("Neo");
        click(button(ViewIds.BTN_LEFT_CONTAINER));
        // The 600 ms let the delayed name change run, so 1010 is sent and the manager keeps the
        // new name.
        later(600);
        assertEquals("{\"playerName\":\"Neo\"}", sent(1010));
        assertEquals("Neo", manager.playerName);
        show(4, 203, "");
        assertEquals("Changing name...", text(ViewIds.ADD_ATTEMPT_TITLE));

        show(4, 204, "");
        assertEquals("No ranks yet", text(ViewIds.ADD_ATTEMPT_TITLE));
        click(find(ViewIds.CLOSE_BTN));
        // Closing sends 1017 with a JSON array of names and returns to the tournament info view.
        assertEquals("[\"getLeaderboard\",\"getLeaderboardOutside\",\"updatePlayerName\",\"processDataValue\"]", sent(1017));
        assertTrue(screen() instanceof TournamentInfoView);
    }

    @Test
    public void resultsModeReplaysOrGoesToMenu() {
        show(2, 300, list());
        click(plate(0).findViewById(ViewIds.plateButton));
        // Subtype 207 is the results mode: it hides the close button and keeps both buttons
        // disabled until 2000 ms of looper time have passed.
        show(4, 207, "");
        assertEquals(View.GONE, find(ViewIds.CLOSE_BTN).getVisibility());
        View replay = button(ViewIds.BTN_LEFT_CONTAINER), menu = button(ViewIds.BTN_RIGHT_CONTAINER);
        assertFalse(replay.isEnabled() || menu.isEnabled());
        later(2000);
        assertTrue(replay.isEnabled() && menu.isEnabled());

        show(4, 200, "{\"neighbors\":[{\"playerName\":\"Me\",\"score\":50,\"rank\":40,\"isCurrentPlayer\":true}]}");
        show(4, 200, "{\"leaderboard\":[{\"playerName\":\"Ann\",\"score\":900,\"rank\":1}]}");
        // The first reply puts the player at rank 40 and the second has no current player, so
        // neither falls in ranks 1 to 5; NEIGHBORS, at rank 2, does, and 1014 names t1.
        assertFalse("rank 40 in row 1, and Ann alone, win nothing", hub.got(1014));
        show(4, 200, NEIGHBORS);
        assertTrue("rank 2 is within the prizes (up to rank 5)", sent(1014).contains("\"tournamentId\":\"t1\""));
        click(replay);
        // Replay sends 1017 and 1008; subtype 208 then shows the re-entering title.
        assertTrue(hub.got(1017) && hub.got(1008));
        show(4, 208, "");
        assertEquals("Entering again...", text(ViewIds.ADD_ATTEMPT_TITLE));

        // Subtype 206 sends 1009 after 400 ms and closes the screen.
        show(4, 206, "");
        later(400);
        assertTrue(hub.got(1009));
        assertNull(screen());

        show(4, 207, "");
        later(2000);
        // In results mode, once the buttons are enabled, -7 sends 1007 and closes the screen
        // instead of going back to the list.
        Hub.fromNative(-7, null);
        assertTrue(hub.got(1007));
        assertNull(screen());
    }

    @Test
    public void prizeIsClaimed() throws Exception {
        show(2, 300, list());
        click(find(ViewIds.completedButton));
        // On the completed tab t5 is the second plate; CLAIM sends 1012 with its matchId.
        click(plate(1).findViewById(ViewIds.plateButton));
        assertEquals("{\"matchId\":\"mt5\"}", sent(1012));

        // Type 5 with subtype 401 shows the award reply: rank 3 falls in the second bundle, so a
        // single plate reads 2ND PRIZE.
        show(5, 401, AWARDS);
        assertEquals("CONGRATULATIONS!", text(ViewIds.titleText));
        assertEquals("You won 1 prize in Cup t5", text(ViewIds.subtitleText));
        ViewGroup plates = find(ViewIds.platesContainer);
        assertEquals(1, plates.getChildCount());
        assertEquals("2ND PRIZE", ((TextView) plates.getChildAt(0).findViewById(ViewIds.titleText)).getText().toString());
        click(button(ViewIds.buttonContainer));
        // The claim lists each pending prize's id and type, without its status.
        assertEquals("{\"awardedPrizes\":[{\"awardedPrizeId\":\"a1\",\"prizeInfoType\":\"COINS\"}]}", sent(1013));
        assertTrue(find(ViewIds.claimPendingView) != null);

        // Subtype 403 ends the claim: the status text appears and the manager's completed copy of
        // t5 now reads FULFILLED.
        show(5, 403, "");
        assertEquals(View.VISIBLE, find(ViewIds.claimStatusText).getVisibility());
        assertEquals("FULFILLED", manager.getCompletedTournamentInfo("t5").getString("prizeBundleClaimStatus"));
        Hub.fromNative(-7, null);
        assertTrue(screen() instanceof TournamentsListView);
    }

    @Test
    public void claimedAndNotAwardedPrizes() {
        show(2, 300, list());
        click(find(ViewIds.completedButton));
        click(plate(0).findViewById(ViewIds.plateButton));
        // Subtype 400 on t3 shows the ended view with both prize bundles, the first plate drawn at
        // half alpha.
        show(5, 400, "");
        assertEquals("Cup t3 has ended", text(ViewIds.titleText));
        ViewGroup plates = find(ViewIds.platesContainer);
        assertEquals(2, plates.getChildCount());
        assertEquals(0.5f, plates.getChildAt(0).getAlpha(), 0f);

        // t5's prize is claimed; opened again it shows as claimed, with nothing to claim
        Hub.fromNative(-7, null);
        // t5 is opened and its claim finished with 403; back on the list its plate reads SHOW
        // instead of CLAIM, and the same awards then show CLAIMED with no claim button.
        click(plate(1).findViewById(ViewIds.plateButton));
        show(5, 403, "");
        Hub.fromNative(-7, null);
        assertEquals("SHOW", ((TextView) plate(1).findViewById(ViewIds.plateButton)).getText().toString());
        click(plate(1).findViewById(ViewIds.plateButton));
        show(5, 401, AWARDS);
        assertEquals("CLAIMED", text(ViewIds.claimStatusText));
        assertFalse(button(ViewIds.buttonContainer) instanceof GenericButtonView);
    }

    @Test
    public void playerNameAndClosingCodes() {
        TournamentsMessages.MsgTournamentsViewMessageData name = new TournamentsMessages.MsgTournamentsViewMessageData();
        name.data = "{\"playerName\":\"Zed\"}";
        // 1001 from native stores a player name that the register screen pre-fills.
        Hub.fromNative(1001, name);
        show(0, -1, "");
        assertEquals("Zed", text(ViewIds.playerNameEdit));

        // Each of these codes from native closes the screen; the loading screen, subtype 100, is
        // reopened before each one.
        for (int code : new int[] {1003, 1006, 1007, 1009, 1011}) {
            show(1, 100, "");
            assertEquals("Registering player...", text(ViewIds.subtitleText));
            Hub.fromNative(code, null);
            assertNull("code " + code, screen());
        }

        show(2, 300, list());
        // Cleared so that the 1003 checked below can come only from the -7 back on the list.
        hub.clear();
        Hub.fromNative(-7, null);
        assertTrue(hub.got(1003));
        assertNull(screen());
    }

    @Test
    public void emptyNameIsSentAsDoodler() {
        // An empty name, on register or on the change-name form (type 4, subtype 205), is sent as
        // doodler, and the manager stores that name.
        show(0, -1, "");
        ((EditText) find(ViewIds.playerNameEdit)).setText("");
        click(button(ViewIds.registerButtonFrame));
        assertEquals("{\"playerName\":\"doodler\"}", sent(1002));

        show(4, 205, "");
        ((EditText) find(ViewIds.EDIT_NAME)).setText("");
        click(button(ViewIds.BTN_LEFT_CONTAINER));
        assertEquals("{\"playerName\":\"doodler\"}", sent(1010));
        assertEquals("doodler", manager.playerName);
    }

    @Test
    public void errorViewKeepsItsTextOnBadOrMissingJson() {
        String plain = activity.getString(R.string.tournaments_error_body);
        // Text that is not JSON, empty text and JSON with no message all leave the default body
        // string; 1003 closes the view before the next round.
        for (String data : new String[] {"not json", "", "{}"}) {
            show(7, -1, data);
            assertEquals(plain, text(ViewIds.bodyText));
            Hub.fromNative(1003, null);
        }
    }
}
