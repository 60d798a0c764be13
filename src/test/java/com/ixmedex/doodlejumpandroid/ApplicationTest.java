/*
 * Checks what MainApplication does when Android creates it, and how NotificationCenter dispatches
 * codes. receiveMessageFromNative and sendMessageThreadSafe post to the main looper and are seen
 * only after Hub.idle, while sendMessage goes straight to native without reaching listeners.
 * tearDown resets the hub after each test.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainApplication as Android creates it, and the hub. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @After
    public void tearDown() {
        Hub.reset();
    }

    @Test
    public void startInitialisesNativeAndRegistersHandlers() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        // Closing analytics and draining the looper first lets the start-up work finish before the
        // native log is read.
        Hub.analyticsDone();
        Hub.idle();
        String log = Hub.nativeLog();
        // On start the application sends -1 with no payload to native.
        assertTrue(log, log.contains("sendMessageNative -1 null"));
        // App Center's folder for native crash dumps (that of the first application in this JVM).
        assertTrue(log, log.matches("(?s).*setUpBreakpad /\\S*/files/error/minidump/new/[-0-9a-f]+\n.*"));
        assertTrue(UtilityMessageHandler.flurrySessionStarted);
        // The utility handler answers a synchronous code before receiveMessageFromNative returns.
        Messages.MsgSaveTextFileData save = new Messages.MsgSaveTextFileData();
        save.filename = "probe.txt";
        save.text = "x";
        // The file is tiny; only the status filled in by the call is checked.
        NotificationCenter.receiveMessageFromNative(17, save, 0, 0);
        assertEquals(1, save.status);
    }

    @Test
    public void hubRunsPostedCodesOnTheUiThreadAndReachesNative() {
        Hub hub = Hub.listen();
        Messages.MsgFlurryLogEventData event = new Messages.MsgFlurryLogEventData();
        NotificationCenter.receiveMessageFromNative(Messages.Msg_Pause_All_Sound, event, 0, 0);
        assertFalse(hub.got(Messages.Msg_Pause_All_Sound));
        Hub.idle();
        assertTrue(hub.got(Messages.Msg_Pause_All_Sound));

        // sendMessage is never seen by the listener, and only the native log shows code 37 with
        // null and zeros.
        NotificationCenter.sendMessage(Messages.Msg_Rebuild_Graphics_Data, null, 0, 0);
        assertFalse(hub.got(Messages.Msg_Rebuild_Graphics_Data));
        assertTrue(Hub.nativeLog().contains("sendMessageNative 37 null 0 0"));

        NotificationCenter.sendMessageThreadSafe(Messages.Msg_Resume, null, 0, 0);
        assertFalse(hub.got(Messages.Msg_Resume));
        Hub.idle();
        assertTrue(hub.got(Messages.Msg_Resume));
    }
}
