/*
 * Starts MainActivity as Android would, with GameServers running and a Hub listening before the
 * start, and checks what the activity does over its life: which handlers it registers, which codes
 * it sends to handlers and to native, and how it handles the surface, input, textures and the
 * storage permission. Codes reach both the hub and the native log, so tests check hub.codes or
 * look for lines such as "sendMessageNative 29 null" in Hub.nativeLog. GlHost drives
 * activity.glView's renderer so surfaces and frames happen when a test asks. tearDown stops the
 * servers and resets the static hub state.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.GameServers;
import stubs.GlHost;

/** MainActivity as Android starts it (started by a reminder: RemindersTest). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private GameServers servers;
    private Hub hub;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        servers = GameServers.start();
        // Listening before start, so codes sent while the activity starts are recorded too.
        hub = Hub.listen();
    }

    @After
    public void tearDown() {
        servers.stop();
        Hub.reset();
    }

    private void start(Intent intent) {
        controller = Hub.startGame(intent);
        activity = controller.get();
    }

    private static List<String> handlerNames() throws Exception {
        // Reads NotificationCenter's static handler list by reflection, giving simple class names
        // in registration order.
        Field field = NotificationCenter.class.getDeclaredField("messageHandlers");
        field.setAccessible(true);
        List<String> names = new ArrayList<String>();
        for (Object handler : (List<?>) field.get(null))
            names.add(handler.getClass().getSimpleName());
        return names;
    }

    private static void waitForNative(String line) {
        Hub.waitFor(() -> Hub.nativeLog().contains(line));
    }

    @Test
    public void startRegistersTheHandlersAndFetchesTheConfigurations() throws Exception {
        // The servers answer the configuration fetch with this value, which the game reports as
        // the float in 11000002.
        servers.values.setProperty("promo", "4.5");
        start(null);
        // The whole list is compared, so both the set of handlers and their registration order are
        // fixed, Hub included.
        assertEquals(List.of("AudioTrackManager", "LSAudioManager", "UtilityMessageHandler", "Hub", "OpenGL10Renderer",
                "AdsManager", "GooglePlayBillingManager", "GooglePlayGamesServicesManager", "AndroidSharingManager",
                "AndroidSupportManager", "NotificationsManager", "TournamentsManager", "AndroidPermissionsManager"), handlerNames());
        hub.waitFor(11000002);
        assertEquals(4.5f, ((Messages.MsgWithFloat) hub.last(11000002)).value, 0);
        hub.waitFor(-10002);
        assertTrue(hub.got(-10001));
        // -4 must reach the handlers before 29.
        assertTrue(hub.codes.indexOf(-4) < hub.codes.indexOf(29));
        // 29 reaches native later, so the test waits for its log line; by then -4 has been logged
        // as well.
        waitForNative("sendMessageNative 29 null");
        assertTrue(Hub.nativeLog().contains("sendMessageNative -4 null"));
    }

    @Test
    public void lifecycleCodesReachHandlersAndNative() {
        start(null);
        activity.onBackPressed();
        // Pausing and stopping send 28 and -5.
        controller.pause().stop();
        // The GL thread ends with the view on destroy, and drops the events it has not yet run.
        waitForNative("sendMessageNative -5 null");
        controller.destroy();
        Hub.idle();
        // indexOf gives -1 for a missing code, which fails back >= 0 or one of the ordering
        // checks; the message prints all recorded codes.
        int back = hub.codes.indexOf(-7), pause = hub.codes.indexOf(28), stop = hub.codes.indexOf(-5), destroy = hub.codes.indexOf(-6);
        assertTrue(hub.codes.toString(), back >= 0 && back < pause && pause < stop && stop < destroy);
        assertTrue(Hub.nativeLog().contains("sendMessageNative -7 null"));
        assertTrue(Hub.nativeLog().contains("sendMessageNative 28 null"));
        // Destroying the activity clears the shared surface view reference.
        assertEquals(null, NotificationCenter.mSurfaceView);
        // The billing helper logs "Destroying helper." when it is torn down on destroy.
        boolean billingDestroyed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            billingDestroyed |= "Destroying helper.".equals(item.msg);
        assertTrue(billingDestroyed);
    }

    @Test
    public void surfaceFramesAndInputReachTheGameLoop() throws Exception {
        start(null);
        GlHost host = new GlHost(activity.glView);
        // Creating a 720 by 1280 surface sends 0 with a data payload to native.
        host.surfaceCreated(720, 1280);
        assertTrue(Hub.nativeLog().contains("sendMessageNative 0 data"));
        long now = SystemClock.uptimeMillis();
        // The touch and the key are queued and reach native only with the next frame.
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 200f, 0));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.drawFrames(2);
        // The first frame carries one touch at 100, 200 and one key with code 4 (KEYCODE_BACK) and
        // action 0 (ACTION_DOWN); the second frame's queues are empty, so each input is delivered
        // once.
        assertTrue(Hub.nativeLog(), Hub.nativeLog().contains("runGameLoopNative touches 1 first 0 0 100 200 keys 1 first 4 0"));
        assertTrue(Hub.nativeLog().contains("runGameLoopNative touches 0 keys 0"));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.drawFrames(1);
        // The key release arrives as action 1 (ACTION_UP); after idle the back press also reaches
        // the handlers as -7.
        assertTrue(Hub.nativeLog(), Hub.nativeLog().contains("runGameLoopNative touches 0 first 0 0 0 0 keys 1 first 4 1"));
        Hub.idle();
        assertTrue(hub.got(-7));

        // A second surface created on the same view sends 37 instead of 0.
        new GlHost(activity.glView).surfaceCreated(720, 1280);
        assertTrue(Hub.nativeLog().contains("sendMessageNative 37 null"));

        assertTrue(Hub.nativeLog().contains("native: initSensors\n"));
        assertTrue(Hub.nativeLog().contains("native: resumeSensors\n"));
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // Sensors start with the game and the view listens to them; pausing stops them and removes
        // the listener.
        assertTrue(sensors.hasListener(activity.glView));
        controller.pause();
        assertTrue(Hub.nativeLog().contains("native: pauseSensors\n"));
        assertFalse(sensors.hasListener(activity.glView));
    }

    @Test
    public void texturesAnswerStatusOneWithATexture() throws Exception {
        start(null);
        Messages.MsgGenerateScoremarkerTextureData marks = new Messages.MsgGenerateScoremarkerTextureData();
        marks.width = 128;
        marks.height = 256;
        marks.texture_multiplier = 2;
        marks.local_names = new String[] {"Averylongname", "Bo"};
        marks.recent_names = new String[] {"Cy"};
        Hub.fromNative(21, marks);
        // Without a GL surface no texture is made, so status stays 0 in the payload object itself.
        assertEquals(0, marks.status);

        new GlHost(activity.glView).surfaceCreated(720, 1280);
        Hub.fromNative(21, marks);
        // With a surface the same request sets status 1 and a texture id, and the currency texture
        // gets a different id.
        assertEquals(1, marks.status);
        Messages.MsgGenerateCurrencyTextureData coins = new Messages.MsgGenerateCurrencyTextureData();
        coins.width = 256;
        coins.height = 128;
        coins.texture_multiplier = 1;
        coins.texts = new String[] {"100", "2,500"};
        Hub.fromNative(63, coins);
        assertEquals(1, coins.status);
        assertNotEquals(marks.texture_id, coins.texture_id);
    }

    private Messages.MsgShowAlertDialogData lastAlert() {
        return hub.last(25);
    }

    /** The player presses the positive button of the dialog shown for the last 25. */
    private void answer(int dialogId) {
        // Fails first when the latest 25 isn't for this dialog, so the click never lands on the
        // wrong one.
        assertEquals(dialogId, lastAlert().alert_dialog_id);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hub.idle();
    }

    @Test
    public void storagePermissionGrantedAfterTheExplanation() {
        start(null);
        // -11 asks for the storage permission; the game first explains with dialog 1000001.
        Hub.fromNative(-11, null);
        assertEquals(1000001, lastAlert().alert_dialog_id);
        answer(1000001);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Accepting the explanation requests the permission under code 1034; granting it sends
        // -12.
        assertEquals(1034, request.requestCode);
        activity.onRequestPermissionsResult(1034, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(hub.got(-12));
    }

    @Test
    public void storagePermissionDeniedWithRationaleThenNeverAskThenSettings() {
        start(null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denial while the rationale should show gets the rationale message in dialog 1000002,
        // and accepting it asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(1034, storage, denied);
        Hub.idle();
        assertEquals(activity.getString(unnamed.ReminderTextIds.permissionRationaleMessage), lastAlert().message);
        answer(1000002);
        assertEquals(1034, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        // A denial with no rationale gets the never-ask message; accepting it opens the app's
        // settings under code 1035.
        activity.onRequestPermissionsResult(1034, storage, denied);
        Hub.idle();
        assertEquals(activity.getString(unnamed.ReminderTextIds.permissionNeverAskMessage), lastAlert().message);
        answer(1000002);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(1035, settings.requestCode);
        // -12 waits until the settings screen returns, whatever result it gives.
        assertFalse(hub.got(-12));
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        Hub.idle();
        assertTrue(hub.got(-12));

        hub.clear();
        // Once settings were offered, a further denial sends -12 at once and shows no dialog.
        activity.onRequestPermissionsResult(1034, storage, denied);
        Hub.idle();
        assertTrue(hub.got(-12));
        assertFalse(hub.got(25));

        // -9 opens the device settings screen, started without a result.
        Hub.fromNative(-9, null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
