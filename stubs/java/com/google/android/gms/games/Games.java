/*
 * Stand-in for Play Games' Games (play-services-games, not served): hands out the achievements
 * and saved-games clients of an account. What each account holds (achievements from
 * achievements.properties beside this class, snapshots) is kept in memory per application.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public final class Games {
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int NETWORK_ERROR = 7;

    /**
     * This is held in memory, so achievements and saved games vanish when the process ends, while
     * the real service keeps them on its servers.
     */
    private static final Map<Context, Map<GoogleSignInAccount, Player>> players = new WeakHashMap<>();

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, account);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(activity, account);
    }

    /** What the service keeps for one account: achievement id to steps done, and saved games. */
    static final class Player {
        final Map<String, Integer> steps = new LinkedHashMap<>();
        final Map<String, Integer> totals = new LinkedHashMap<>();
        final Map<String, SnapshotsClient.Saved> snapshots = new HashMap<>();

        Player() {
            Properties defined = new Properties();
            // Achievements come from a bundled properties file here, not from those configured for
            // the game on the service.
            try (InputStream in = Games.class.getResourceAsStream("achievements.properties")) {
                if (in != null) defined.load(in);
            } catch (Exception ignored) {
            }
            for (String id : new TreeSet<>(defined.stringPropertyNames())) {
                totals.put(id, Integer.parseInt(defined.getProperty(id).trim()));
                steps.put(id, 0);
            }
        }
    }

    /**
     * Runs a call to the service later on the main looper: it fails while the device is offline
     * or once the client's account is no longer the one signed in.
     */
    static <T> Task<T> call(final Context context, final GoogleSignInAccount account, final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = connectivity.getActiveNetworkInfo();
                try {
                    if (network == null || !network.isConnected())
                        throw new ApiException(new Status(NETWORK_ERROR));
                    if (account == null || !account.equals(GoogleSignIn.getLastSignedInAccount(context)))
                        throw new ApiException(new Status(SIGN_IN_REQUIRED));
                    source.setResult(work.call());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    static synchronized Player player(Context context, GoogleSignInAccount account) {
        Map<GoogleSignInAccount, Player> ofApp = players.get(context.getApplicationContext());
        if (ofApp == null) players.put(context.getApplicationContext(), ofApp = new HashMap<>());
        Player player = ofApp.get(account);
        if (player == null) ofApp.put(account, player = new Player());
        return player;
    }
}
