/*
 * Test half of the message hub: a handler records each message that reaches it in two parallel
 * lists, and static helpers send codes as native code would and run Robolectric's main looper.
 * Other helpers read the file the native side logs to, watch App Center's channel, and clear
 * static state between tests. A test calls listen, sends codes with fromNative, then checks got,
 * last or codes; work that finishes on other threads is awaited with waitFor, which keeps idling
 * the looper. reset must run in teardown because NotificationCenter's handler list is static.
 */
package com.ixmedex.doodlejumpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.analytics.ingestion.models.EventLog;
import com.microsoft.appcenter.channel.AbstractChannelListener;
import com.microsoft.appcenter.channel.Channel;
import com.microsoft.appcenter.ingestion.models.Log;
import com.microsoft.appcenter.ingestion.models.properties.StringTypedProperty;
import com.microsoft.appcenter.ingestion.models.properties.TypedProperty;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test side of the hub: a handler that records what the Java side sends, the native stand-in's
 * log, and waiting on the main looper.
 */
public class Hub implements MessageHandler {
    /**
     * Parallel lists: index i of codes and of payloads belong to the same message, and every
     * change to them happens under the instance lock.
     */
    public final List<Integer> codes = new ArrayList<Integer>();
    public final List<Object> payloads = new ArrayList<Object>();

    public static Hub listen() {
        Hub hub = new Hub();
        NotificationCenter.registerMessageHandler(hub);
        // Each listener starts with an empty native log, so nativeLog shows only what came after.
        clearNativeLog();
        return hub;
    }

    /**
     * Records and always returns 0; synchronized with got, last and clear so the test thread never
     * reads the two lists halfway through an add.
     */
    @Override
    public synchronized int handleMessage(int message, Object data, int dataSize) {
        codes.add(message);
        payloads.add(data);
        return 0;
    }

    /** Forgets what was recorded so far. */
    public synchronized void clear() {
        codes.clear();
        payloads.clear();
    }

    public synchronized boolean got(int code) {
        return codes.contains(code);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T last(int code) {
        // Newest payload for the code; a code never recorded gives index -1 and get throws. The
        // cast is unchecked, so a wrong T fails only where the caller uses the result.
        return (T) payloads.get(codes.lastIndexOf(code));
    }

    /** Starts MainActivity as Android starts it, on a device with an ANDROID_ID. */
    public static ActivityController<MainActivity> startGame(Intent intent) {
        // An id is written only when none exists, so a test that set its own ANDROID_ID first
        // keeps it.
        if (Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0e7a91b34d68");
        // setup takes the activity through create, start and resume and makes it visible; idle
        // then runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** What native code would do: hand a message to the Java side, then run the UI thread. */
    public static void fromNative(int code, Object payload) {
        NotificationCenter.receiveMessageFromNative(code, payload, 0, 0);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline rather than Robolectric's clock, since the awaited work runs on
        // real threads; 10000 ms is the ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                // Sleeping lets those threads make progress between looper runs, so each check
                // costs about 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs what was posted on the way to the condition, even when it already
        // held at the first check.
        idle();
    }

    public void waitFor(int code) {
        waitFor(() -> got(code));
    }

    private static Path nativeLogPath() {
        // The path comes only from the DJ_NATIVE_LOG environment variable.
        return Paths.get(System.getenv("DJ_NATIVE_LOG"));
    }

    public static void clearNativeLog() {
        try {
            Files.deleteIfExists(nativeLogPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The lines the native stand-in wrote since the log was last cleared. */
    public static String nativeLog() {
        try {
            // A missing file means nothing was written since the last clear, so it reads as an
            // empty string.
            return Files.exists(nativeLogPath()) ? Files.readString(nativeLogPath()) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Records, as "name" or "name {properties}", each event App Center's channel takes from now on. */
    public static List<String> analyticsEvents() {
        // Lets earlier events drain first, so the list holds only events prepared after this call.
        analyticsDone();
        // A synchronized list, because onPreparingLog adds from App Center's thread while the test
        // reads from its own.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        try {
            Field field = AppCenter.class.getDeclaredField("mChannel");
            field.setAccessible(true);
            ((Channel) field.get(AppCenter.getInstance())).addListener(new AbstractChannelListener() {
                @Override
                public void onPreparingLog(Log log, String groupName) {
                    if (log instanceof EventLog) {
                        EventLog event = (EventLog) log;
                        Map<String, String> properties = new HashMap<String, String>();
                        // Every typed property is read as a string one and the properties print as
                        // a map, so an event "open" with property k=v is recorded as "open {k=v}".
                        if (event.getTypedProperties() != null)
                            for (TypedProperty property : event.getTypedProperties())
                                properties.put(property.getName(), ((StringTypedProperty) property).getValue());
                        events.add(event.getName() + (properties.isEmpty() ? "" : " " + properties));
                    }
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return events;
    }

    /** Waits until App Center's thread has run what it was handed so far. */
    public static void analyticsDone() {
        // The get blocks until App Center's thread answers, which it does only after the work it
        // was handed earlier.
        Analytics.isEnabled().get();
    }

    /** Forgets the handlers registered by this test's application and what went to native. */
    public static void reset() {
        try {
            // Clearing the static list drops this test's handlers so they can't receive the next
            // test's messages.
            Field field = NotificationCenter.class.getDeclaredField("messageHandlers");
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // mSurfaceView is static as well; nulling it keeps the next test from seeing this test's
        // view.
        NotificationCenter.mSurfaceView = null;
        clearNativeLog();
    }
}
