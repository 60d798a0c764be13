/*
 * Loads the signed-in player's achievements from Google Play Games and reports them through
 * NotificationCenter as one achievements status message (id 48). execute checks that an account is
 * signed in and starts an asynchronous forced load. Its completion callback copies the buffer into
 * a list and passes the list to processAchievements, which turns each entry into an
 * AchievementData. Both failure cases, no account and an unsuccessful task, go to onFetchFailed,
 * which sends the same message id with a null array. Receivers therefore tell failure from success
 * by null, not by the array's length.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class LoadAchievementsTask {

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Used as the context both for looking up the signed-in account and for building the
     * achievements client.
     */
    private Activity mActivity;
    static final String TAG = "DoodleJumpServices";

    public LoadAchievementsTask(GoogleSignInClient signInClient, Activity activity) {
        mGoogleSignInClient = signInClient;
        mActivity = activity;
    }

    /**
     * Failure is signalled only by the null array; the message id is the same one that success
     * uses.
     */
    private void onFetchFailed() {
        Messages.MsgAchievementsStatusData message_data = new Messages.MsgAchievementsStatusData();
        message_data.achievements = null;
        // 48: achievements status message
        NotificationCenter.sendMessageThreadSafe(
                48,
                message_data,
                0, 0);
    }

    private void processAchievements(ArrayList<Achievement> achievements) {
        Messages.MsgAchievementsStatusData message_data = new Messages.MsgAchievementsStatusData();
        int numAchievements = achievements.size();
        Log.d(TAG, "[Task] load achievements: numAchievements = " + String.valueOf(numAchievements));
        // The array is sized to the list, so an empty list gives a zero-length array rather than
        // null, which keeps it apart from the failure message.
        message_data.achievements = new AchievementData[numAchievements];
        for (int i = 0; i < numAchievements; ++i) {
            Achievement achievement = achievements.get(i);
            AchievementData achievement_data = new AchievementData();
            achievement_data.achievement = achievement.getAchievementId();
            // Unlocked state is checked before type, so an unlocked incremental achievement
            // reports 100.0 and not its step count. A locked incremental achievement at 3 steps
            // reports 3.0. A locked standard achievement gets no progress assigned here.
            if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                // Unlocked achievements get 100%.
                achievement_data.progress = 100.0;
            } else if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                // Incremental achievement: report the current steps.
                achievement_data.progress = (float) achievement.getCurrentSteps();
            }
            message_data.achievements[i] = achievement_data;
        }
        NotificationCenter.sendMessageThreadSafe(
                48,
                message_data,
                0, 0);
    }

    public void execute() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        // Without a signed-in account no games client can be built, so failure is reported at
        // once, on the calling thread, before any task starts.
        if (account == null) {
            onFetchFailed();
            return;
        }
        // load(true) asks for a forced reload rather than cached data. The result arrives later
        // through this listener, so execute returns before any message is sent.
        Games.getAchievementsClient(mActivity, GoogleSignIn.getLastSignedInAccount(mActivity)).load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                if (!task.isSuccessful()) {
                    onFetchFailed();
                    return;
                }

                AnnotatedData<AchievementBuffer> result = task.getResult();
                // A stale result is still used; the warning is only logged.
                if (result.isStale()) {
                    Log.w(TAG, "The selected achievements result was stale!");
                }

                ArrayList<Achievement> achievements = new ArrayList<Achievement>();

                AchievementBuffer buffer = result.get();
                // A null buffer leaves the list empty, which still reports success with zero
                // achievements. The buffer is released after iteration ends.
                if (buffer != null) {
                    for (Achievement i : buffer) {
                        achievements.add(i);
                    }
                    buffer.release();
                }

                processAchievements(achievements);
            }
        });
    }
}
