/*
 * The program's start under Robolectric (README: "Start the program"): Robolectric creates the
 * application and MainActivity as Android does, on a device with an ANDROID_ID; the game-server
 * stand-in answers on 127.0.0.1; GlHost does the GL host's part (surface, frames) that Robolectric
 * lacks; a touch and a key pressed through the activity's window (down, then up) reach the game
 * loop, a few messages are sent as the native core would send them, and at the end the activity
 * is paused. It prints what the Java side sent and what reached the native stand-in. Run only on
 * request (-Dtest=Start).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixmedex.doodlejumpandroid.MainActivity;
import com.ixmedex.doodlejumpandroid.MessageHandler;
import com.ixmedex.doodlejumpandroid.Messages;
import com.ixmedex.doodlejumpandroid.NotificationCenter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final List<Integer> answered = new ArrayList<Integer>();

    /** Runs before Robolectric creates the application, so the log printed is this run's alone. */
    @BeforeClass
    public static void clearNativeLog() throws Exception {
        // DJ_NATIVE_LOG must be set: when it is missing, Paths.get receives null and throws, so
        // the class fails before the test runs.
        Files.deleteIfExists(Paths.get(System.getenv("DJ_NATIVE_LOG")));
    }

    @Test
    public void run() throws Exception {
        GameServers servers = GameServers.start();
        System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getName());
        printNative();
        // Every message gets the answer 0 and has its code recorded in answered, which waitFor
        // polls.
        NotificationCenter.registerMessageHandler(new MessageHandler() {
            @Override
            public int handleMessage(int message, Object data, int dataSize) {
                answered.add(message);
                System.out.println("java sent " + message + " " + describe(data));
                return 0;
            }
        });
        // This is set before the activity is built, so MainActivity finds this fixed ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c0e7a91b34d68");
        // setup() takes the activity through create, start, resume and making its window visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("activity " + activity.getClass().getName());
        // This waits for the Java side to send -10002. If the code never arrives, waitFor returns
        // without failing and the run goes on.
        waitFor(-10002);
        GlHost host = new GlHost(glView(activity));
        host.surfaceCreated(720, 1280);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (360, 900) inside the 720 by 1280 surface. No ACTION_UP follows
        // it.
        glView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 360f, 900f, 0));
        // The back key goes down, two frames are drawn while it is held, then it goes up and one
        // more frame is drawn. The game loop therefore sees the press and the release in separate
        // frames.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.drawFrames(2);
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.drawFrames(1);

        Messages.MsgSaveTextFileData save = new Messages.MsgSaveTextFileData();
        save.filename = "profile.txt";
        save.text = "name=Player";
        // Code 17 saves the text and code 18 reads the same file back, so the printed load text
        // shows whether the save round-tripped.
        send(17, save);
        System.out.println("17 save status " + save.status);
        Messages.MsgLoadTextFileData load = new Messages.MsgLoadTextFileData();
        load.filename = "profile.txt";
        send(18, load);
        System.out.println("18 load status " + load.status + " text " + load.text);

        Messages.MsgLoadSoundData sound = new Messages.MsgLoadSoundData();
        sound.identifier = 1;
        sound.filename = "sounds/silence.wav";
        send(6, sound);
        // This goes through the audio entry point, which send does not use, and it runs no idle of
        // its own.
        NotificationCenter.receiveAudioMessageFromNative(8, 1, 1.0f, 0);

        Messages.MsgSubmitHighscoreData score = new Messages.MsgSubmitHighscoreData();
        score.player_name = "Player";
        score.score = 20000;
        score.dev_id = "device";
        send(24, score);
        Messages.MsgGetHighscoresData highscores = new Messages.MsgGetHighscoresData();
        highscores.leaderboard_id = 3;
        send(22, highscores);
        send(44, new Messages.MsgNewsPanelRequestData());
        waitFor(23);
        waitFor(45);

        Messages.MsgShowAlertDialogData alert = new Messages.MsgShowAlertDialogData();
        alert.alert_dialog_id = 1;
        alert.title = "Hello";
        alert.message = "Rate the game?";
        alert.positive_button_text = "Yes";
        alert.negative_button_text = "No";
        send(25, alert);
        // Robolectric keeps the dialog shown last. It is taken to be the one code 25 opened, and
        // its positive button is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run whatever the click posted before the requests are printed.
        idle();

        System.out.println("server requests " + servers.requests);
        printNative();
        // Pausing may add lines to the native log, hence the print that follows.
        controller.pause();
        printNative();
        servers.stop();
    }

    /** The game's GL view, which MainActivity shows as its content. */
    private static android.opengl.GLSurfaceView glView(MainActivity activity) {
        // This assumes the GL view is the first child of the content frame. Any other layout makes
        // the cast fail.
        return (android.opengl.GLSurfaceView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The last two arguments are always 0 here. Idling afterwards lets the work that handling
     * posts to the main looper finish, so the status fields are filled in before they are printed.
     */
    private static void send(int code, Object payload) {
        System.out.println("native sends " + code);
        NotificationCenter.receiveMessageFromNative(code, payload, 0, 0);
        idle();
    }

    /**
     * Runs the tasks queued on the main looper. Without it, work MainActivity posts there would
     * not run before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(int code) throws InterruptedException {
        // The loop ends once the code is recorded, or after 500 rounds of idle plus a 20 ms sleep,
        // about 10 seconds.
        for (int i = 0; i < 500 && !answered.contains(code); i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * A null payload yields an empty string. getFields also returns inherited public fields.
     */
    private static String describe(Object data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder(data.getClass().getSimpleName()).append(" {");
        for (java.lang.reflect.Field f : data.getClass().getFields()) {
            try {
                Object v = f.get(data);
                // An array is wrapped so deepToString shows its contents, e.g. an int[] {1, 2}
                // appears as [[1, 2]].
                sb.append(' ').append(f.getName()).append('=')
                        .append(v != null && v.getClass().isArray() ? java.util.Arrays.deepToString(new Object[] {v}) : v);
            } catch (IllegalAccessException e) {
                // A field that cannot be read is listed by name only.
                sb.append(' ').append(f.getName());
            }
        }
        return sb.append(" }").toString();
    }

    /**
     * Deleting the log after printing it means each call shows only what was written since the
     * previous call. If the file is absent, nothing is printed.
     */
    private static void printNative() throws Exception {
        java.nio.file.Path log = Paths.get(System.getenv("DJ_NATIVE_LOG"));
        if (Files.exists(log)) {
            System.out.print(Files.readString(log));
            Files.delete(log);
        }
    }
}
