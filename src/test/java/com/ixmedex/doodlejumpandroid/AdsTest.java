/*
 * Drives MainActivity under Robolectric through the native message hub. Each test starts the game,
 * answers the age gate with code 66, waits for -29, and then checks what the ad code logs, stores
 * and sends back. Static fill counters on the ad classes are set before start, so a test decides
 * how many loads succeed. setUp zeroes those counters and makes consent not apply, and tearDown
 * resets the hub. The helpers wrap the round trips: status sends 30, show sends 31, and events
 * turns each code 20 payload into text.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.ReminderTextIds;
import unnamed.ViewIds;

/** Age gate, ad network start by age, consent, ad status and show, free sessions. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Set by start and kept, so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;
    /**
     * Records every code and payload the hub sees, in two parallel lists; clear empties them, so
     * later asserts see only traffic caused after that point.
     */
    private Hub hub;

    @Before
    public void setUp() {
        // Every fill and failure counter is static, so it must be zeroed before each test or fills
        // left over from one test would make loads succeed in the next.
        MaxInterstitialAd.fills = 0;
        MaxRewardedAd.fills = 0;
        MaxRewardedAd.displayFailures = 0;
        LevelPlayInterstitialAd.fills = 0;
        LevelPlayRewardedAd.fills = 0;
        // With consent not applying, an adult goes straight on to -29; consentShown switches this
        // to APPLIES before calling start.
        AppLovinSdkConfiguration.consentDialogState = AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY;
    }

    @After
    public void tearDown() {
        // Runs after every test, so each test begins with a fresh hub.
        Hub.reset();
    }

    /** MainActivity as Android starts it, with its ads manager (registerAdsManager(65535), unlicensed). */
    private void start() {
        controller = Hub.startGame(null);
        activity = controller.get();
        // Recording begins only after the launch, so the ad tests look only at traffic their own
        // steps cause.
        hub = Hub.listen();
    }

    private static void later(int ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // window, so delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first direct child of the content frame that has the given type, or null.
     * Overlays such as the age gate and the consent dialog are looked up this way, so null means
     * the overlay has been removed.
     */
    private <T extends View> T shown(Class<T> type) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    /** Native asks for the gate (66); the player steps the year wheel and presses OK. */
    private void answerGate(boolean older, int taps) {
        // Code 66 with no payload opens the gate while no age is stored yet.
        Hub.fromNative(66, null);
        AgeGate gate = shown(AgeGate.class);
        // From the wheel's start, one next tap gives age 16, which counts as adult (see
        // ageGateStoresAgeAndSends67); the child tests use four prev taps.
        View button = gate.findViewById(older ? ViewIds.nextButton : ViewIds.prevButton);
        for (int i = 0; i < taps; i++) {
            button.performClick();
            // Each tap is followed by 400 ms of looper time, so whatever the tap posted runs
            // before the next tap or before OK.
            later(400);
        }
        gate.findViewById(ViewIds.okButton).performClick();
        later(400);
    }

    /**
     * Collects the messages logged under this tag, as captured by ShadowLog; the tests read the
     * AppLovin and LevelPlay calls back from these strings.
     */
    private List<String> log(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /**
     * Formats each event as its name, then a space and the params joined by commas, or the name
     * alone when params is null.
     */
    private List<String> events() {
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < hub.codes.size(); i++) {
            // codes and payloads are parallel lists, so index i in one matches index i in the
            // other.
            if (hub.codes.get(i) == 20) {
                Messages.MsgFlurryLogEventData e = (Messages.MsgFlurryLogEventData) hub.payloads.get(i);
                found.add(e.event + (e.params == null ? "" : " " + String.join(",", e.params)));
            }
        }
        return found;
    }

    /**
     * Code 30 is answered in place: the handler fills the passed object before fromNative returns,
     * so its fields can be read right away.
     */
    private Messages.MsgAdStatusData status() {
        Messages.MsgAdStatusData data = new Messages.MsgAdStatusData();
        Hub.fromNative(30, data);
        return data;
    }

    /**
     * Same in-place pattern for 31: the chosen adType goes in, and status comes back 1 when the ad
     * is shown and 0 when it is refused.
     */
    private Messages.MsgShowAdData show(int adType) {
        Messages.MsgShowAdData data = new Messages.MsgShowAdData();
        data.adType = adType;
        Hub.fromNative(31, data);
        return data;
    }

    /**
     * OK starts disabled and is enabled after one tap. OK then sends 67, reporting a first call
     * from an adult aged 16, and removes the gate.
     */
    @Test
    public void ageGateStoresAgeAndSends67() {
        start();
        Hub.fromNative(66, null);
        AgeGate gate = shown(AgeGate.class);
        assertNotNull(gate);
        AgeGateNumberPickerExt picker = gate.findViewById(ViewIds.agePicker);
        View ok = gate.findViewById(ViewIds.okButton);
        assertFalse(ok.isEnabled());
        gate.findViewById(ViewIds.nextButton).performClick();
        later(400);
        assertEquals(16, picker.getValue());
        assertTrue(ok.isEnabled());
        ok.performClick();
        later(400);
        Messages.MsgUserData user = hub.last(67);
        assertTrue(user.isFirstCall);
        assertTrue(user.isAdultUser);
        assertEquals(16, user.userAge);
        assertNull(shown(AgeGate.class));

        // Once the age is stored, 66 answers 67 at once without a gate.
        hub.clear();
        Hub.fromNative(66, null);
        assertNull(shown(AgeGate.class));
        assertFalse(((Messages.MsgUserData) hub.last(67)).isFirstCall);
    }

    /**
     * Adult path: after -29, AppLovin logs its initialize call and LevelPlay logs nothing; because
     * consent does not apply, no consent dialog is shown.
     */
    @Test
    public void adultStartsAppLovin() {
        start();
        answerGate(true, 1);
        hub.waitFor(-29);
        assertTrue(log("AppLovin").contains("initialize YOUR_APPLOVIN_SDK_KEY max"));
        assertTrue(log("LevelPlay").isEmpty());
        assertNull(shown(AppLovinConsentDialog.class));
    }

    /**
     * Child path: LevelPlay gets the child-directed metadata, the indexOf comparison checks that
     * the COPPA metadata comes before init, and AppLovin logs nothing.
     */
    @Test
    public void childStartsLevelPlayWithChildSettings() {
        start();
        answerGate(false, 4);
        hub.waitFor(-29);
        Messages.MsgUserData user = hub.last(67);
        assertFalse(user.isAdultUser);
        List<String> levelPlay = log("LevelPlay");
        assertTrue(levelPlay.indexOf("metadata is_child_directed=true") >= 0);
        assertTrue(levelPlay.indexOf("metadata UnityAds_coppa=true") < levelPlay.indexOf("init YOUR_LEVELPLAY_APP_KEY UserID"));
        assertTrue(log("AppLovin").isEmpty());
    }

    /** An adult with no stored consent where consent applies: the page's yes, no or close. */
    private WebView consentShown() {
        // APPLIES with no stored consent makes the adult path show the consent dialog and hold
        // back -29 until the dialog is answered.
        AppLovinSdkConfiguration.consentDialogState = AppLovinSdkConfiguration.ConsentDialogState.APPLIES;
        start();
        answerGate(true, 1);
        AppLovinConsentDialog dialog = shown(AppLovinConsentDialog.class);
        assertNotNull(dialog);
        assertFalse(hub.got(-29));
        WebView page = dialog.findViewById(ViewIds.consentWebView);
        // The page is loaded with loadDataWithBaseURL, and its HTML must contain the consent link
        // that the tests later trigger.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("mopub://consent?yes"));
        return page;
    }

    /**
     * Reads the consent the dialog saved under com.mopub.privacy; null means nothing was stored.
     */
    private String storedConsent() {
        return activity.getSharedPreferences("com.mopub.privacy", 0).getString("info/consent_status", null);
    }

    /**
     * The WebViewClient claims the yes link by returning true. EXPLICIT_YES is then stored, the
     * accepted event is sent, -29 follows, the dialog closes, and the last AppLovin call passes
     * consent true.
     */
    @Test
    public void consentYesIsStoredAndSent() {
        WebView page = consentShown();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mopub://consent?yes"));
        later(400);
        assertEquals("EXPLICIT_YES", storedConsent());
        assertTrue(events().contains("Consent popup activity status,accepted"));
        assertTrue(hub.got(-29));
        assertNull(shown(AppLovinConsentDialog.class));
        assertEquals("consent true", log("AppLovin").get(log("AppLovin").size() - 1));
    }

    /**
     * Declining stores EXPLICIT_NO and sends the declined event; the frequency check expects
     * consent false to be logged exactly twice.
     */
    @Test
    public void consentNoIsStoredAndReadBackByTheManager() {
        WebView page = consentShown();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mopub://consent?no");
        later(400);
        assertEquals("EXPLICIT_NO", storedConsent());
        assertTrue(events().contains("Consent popup activity status,declined"));
        // The dialog hands false to AppLovin, and the manager set up on -29 reads it back.
        assertEquals(2, Collections.frequency(log("AppLovin"), "consent false"));
    }

    @Test
    public void consentCloseButtonStoresNothing() {
        consentShown();
        View close = shown(AppLovinConsentDialog.class).findViewById(ViewIds.closeButton);
        // The close button starts invisible and appears after 10 seconds of looper time. Closing
        // stores nothing, yet still sends the closed event and lets -29 through.
        assertEquals(View.INVISIBLE, close.getVisibility());
        later(10000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        later(400);
        assertNull(storedConsent());
        assertTrue(events().contains("Consent popup activity status,closed"));
        assertTrue(hub.got(-29));
    }

    @Test
    public void adStatusAndShowThroughAppLovin() {
        // Two fills per unit: one for the first load and one for the reload that follows each
        // show.
        MaxInterstitialAd.fills = 2;
        MaxRewardedAd.fills = 2;
        start();
        answerGate(true, 1);
        hub.waitFor(-29);
        Messages.MsgAdStatusData status = status();
        // Status 1 means an ad is ready. With both units filled, all three types are available and
        // VideoGiftInterstitial is selected.
        assertEquals(1, status.status);
        assertEquals(AdType.Interstitial | AdType.VideoInterstitial | AdType.VideoGiftInterstitial, status.adTypesAvailable);
        assertEquals(AdType.VideoGiftInterstitial, status.adTypeSelected);

        hub.clear();
        assertEquals(1, show(AdType.VideoInterstitial).status);
        // Code 32 reports the type actually shown, 4 for this VideoInterstitial and 1 for the
        // interstitial below. 35 is sent only for the video, and 33 follows both.
        assertEquals(4, ((Messages.MsgAdStatusData) hub.last(32)).adTypeSelected);
        assertTrue(hub.got(35));
        assertTrue(hub.got(33));
        // The next video loads once the shown one is hidden, not while it plays.
        later(6000);
        // After 6 seconds the second rewarded fill has loaded, so both video types appear in the
        // mask again.
        int all = AdType.Interstitial | AdType.VideoInterstitial | AdType.VideoGiftInterstitial;
        assertEquals(all, status().adTypesAvailable);

        hub.clear();
        assertEquals(1, show(AdType.Interstitial).status);
        assertEquals(1, ((Messages.MsgAdStatusData) hub.last(32)).adTypeSelected);
        assertTrue(hub.got(33));
        assertFalse(hub.got(35));
        // The interstitial reloaded after closing.
        assertEquals(all, status().adTypesAvailable);

        // No ad is on screen when the activity goes.
        List<String> events = Hub.analyticsEvents();
        controller.pause().stop().destroy();
        Hub.analyticsDone();
        assertEquals(Arrays.asList("Activity destroyed"), events);
    }

    @Test
    public void appLovinVideoLoadsAgainAfterItFailsToDisplay() {
        // With one display failure and two fills, show still answers 1 but sends 34 instead of 35.
        // The second fill reloads the video without any time advance, so both video types are
        // reported at once.
        MaxRewardedAd.fills = 2;
        MaxRewardedAd.displayFailures = 1;
        start();
        answerGate(true, 1);
        hub.waitFor(-29);
        hub.clear();
        assertEquals(1, show(AdType.VideoInterstitial).status);
        assertTrue(hub.got(34));
        assertFalse(hub.got(35));
        assertEquals(AdType.VideoInterstitial | AdType.VideoGiftInterstitial, status().adTypesAvailable);
    }

    @Test
    public void interstitialStillLoadingAfter30SecondsFailsOncePerReload() throws Exception {
        start();
        answerGate(true, 1);
        hub.waitFor(-29);
        hub.clear();
        // The limit reads the wall clock; the game polls twice before the pending reload runs.
        Thread.sleep(31000);
        status();
        status();
        assertEquals(1, Collections.frequency(hub.codes, 34));
    }

    /**
     * Nothing is filled, so status answers 0, and showing an interstitial answers 0 and sends 34
     * but no 32.
     */
    @Test
    public void noAdAnswersZeroAndShowFails() {
        start();
        answerGate(true, 1);
        hub.waitFor(-29);
        assertEquals(0, status().status);
        hub.clear();
        assertEquals(0, show(AdType.Interstitial).status);
        assertTrue(hub.got(34));
        assertFalse(hub.got(32));
    }

    /**
     * -10000 is sent before the gate, so the settings are in place when the ad units are set up;
     * params 3 and 4 show up in the event text as 3-4.
     */
    @Test
    public void freeSessionsFromABSettings() {
        MaxInterstitialAd.fills = 5;
        start();
        Messages.MsgServerAdsConfiguration ab = new Messages.MsgServerAdsConfiguration();
        ab.params = new String[] {"1", "3", "4", "24"};
        Hub.fromNative(-10000, ab);
        answerGate(true, 1);
        hub.waitFor(-29);
        assertTrue(events().contains("User has entered into AB testing scheme,3-4"));
        // 3 games before the first ad: two free sessions (status 10, show refused), then an ad.
        assertEquals(10, status().status);
        assertEquals(0, show(AdType.Interstitial).status);
        assertEquals(0, show(AdType.Interstitial).status);
        // The stored free-session counter reaches 0 after the two refused shows, and the next
        // status answers 1.
        assertEquals(0, activity.getSharedPreferences("sharedPreferences", 0).getInt("freeAdsSessionsCount", -1));
        assertEquals(1, status().status);
        hub.clear();
        assertEquals(1, show(AdType.Interstitial).status);
        assertTrue(hub.got(32));
        // 4 games between ads: the next three are free again.
        assertEquals(10, status().status);
    }

    /**
     * A params[1] of 1, a params[2] of 11 and a non-numeric x are each rejected. No scheme starts,
     * status stays 1, and no analytics event is sent.
     */
    @Test
    public void abSettingsOutOfRangeAreIgnored() {
        // Each -10000 sets the ad units up again, so each needs a fill.
        MaxInterstitialAd.fills = 4;
        start();
        answerGate(true, 1);
        hub.waitFor(-29);
        for (String[] params : new String[][] {{"1", "1", "4", "24"}, {"1", "3", "11", "24"}, {"1", "x", "4", "24"}}) {
            Messages.MsgServerAdsConfiguration ab = new Messages.MsgServerAdsConfiguration();
            ab.params = params;
            Hub.fromNative(-10000, ab);
            assertEquals(1, status().status);
        }
        assertTrue(events().isEmpty());
    }

    /** Native -11; the player presses Continue on dialog 1000001 and answers the system request. */
    private void answerStoragePermission(int result) {
        Hub.fromNative(-11, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets the Continue click issue the system permission request
        // before it is read back.
        Hub.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Replies to the last request with its own code and permissions and a single result, since
        // one permission is asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        Hub.idle();
    }

    /**
     * A grant after a denial makes 68 answer 1 with no dialog. After a later denial, 68 answers 0
     * and sends dialog 1000002 with the settings message. It does so only once, since the third 68
     * answers 1 again.
     */
    @Test
    public void permissionSuggestion68AfterTheStoragePermissionIsDenied() {
        start();
        answerGate(true, 1);
        hub.waitFor(-29);
        // The same payload is reused for every 68 call, and each call overwrites its status in
        // place.
        Messages.MsgPermissionSuggestionData data = new Messages.MsgPermissionSuggestionData();
        data.suggestPermission = 1;
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        hub.clear();
        Hub.fromNative(68, data);
        assertEquals(1, data.status);
        assertFalse(hub.got(25));

        // Denied again: the suggestion dialog is shown, once.
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        hub.clear();
        Hub.fromNative(68, data);
        assertEquals(0, data.status);
        Messages.MsgShowAlertDialogData dialog = hub.last(25);
        assertEquals(1000002, dialog.alert_dialog_id);
        assertEquals(activity.getString(ReminderTextIds.videoPermissionSettingsMessage), dialog.message);
        hub.clear();
        Hub.fromNative(68, data);
        assertEquals(1, data.status);
        assertFalse(hub.got(25));
    }

    /**
     * Child path with one rewarded fill: the gift video is selected and shown, and 32 reports 8
     * for it.
     */
    @Test
    public void levelPlayRewardedIsReadyAgainAfterShowAndAfterFailedLoad() {
        LevelPlayRewardedAd.fills = 1;
        start();
        answerGate(false, 4);
        hub.waitFor(-29);
        Messages.MsgAdStatusData status = status();
        assertEquals(1, status.status);
        assertEquals(AdType.VideoGiftInterstitial, status.adTypeSelected);
        assertEquals(1, show(AdType.VideoGiftInterstitial).status);
        assertEquals(8, ((Messages.MsgAdStatusData) hub.last(32)).adTypeSelected);
        assertTrue(hub.got(35));
        assertTrue(hub.got(33));

        // The reload after closing found no fill; a later retry gets one.
        assertEquals(0, status().status);
        // Refilling the counter and advancing 6 seconds lets the pending retry load, so status
        // answers 1 again.
        LevelPlayRewardedAd.fills = 1;
        later(6000);
        assertEquals(1, status().status);
    }
}
