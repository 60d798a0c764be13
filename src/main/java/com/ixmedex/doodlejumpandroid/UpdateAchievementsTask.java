/*
 * Unlocks Play Games achievements whose local progress has reached 100. execute stores the local
 * data and asks the signed-in player's achievements client for a fresh load. On success, each
 * remote achievement not yet unlocked is matched by id against the local list and unlocked when
 * its progress is exactly 100. With no signed-in account or a failed load, the same data is posted
 * again as Msg_Achievements_Update, for at most 10 retries counted in a static counter that a
 * success or empty input resets.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;

public class UpdateAchievementsTask {
    /**
     * Static, so consecutive failures are counted across all instances, not per task.
     */
    private static int numTry;
    static final String TAG = "DoodleJumpServices";
    private Activity mActivity;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Kept so onFetchFailed can resend the same data.
     */
    private Messages.MsgAchievementsStatusData dataCopy = null;

    public UpdateAchievementsTask(GoogleSignInClient googleSignInClient, Activity activity) {
        this.mGoogleSignInClient = googleSignInClient;
        this.mActivity = activity;
    }

    private void onFetchFailed() {
        // Example: at numTry 9, a failure resends and raises the count to 10; every later failure
        // sends nothing until a success or empty input resets it.
        if (numTry < 10) {
            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Achievements_Update, this.dataCopy, 0, 0);
            numTry++;
        }
    }

    private void processAchievements(ArrayList<Achievement> achievementsData, Messages.MsgAchievementsStatusData dataCopy) {
        int numAchievements = achievementsData.size();
        Log.d(TAG, "[Task] load achievements: numAchievements = " + String.valueOf(numAchievements));
        AchievementsClient achievementsClient = Games.getAchievementsClient(this.mActivity, GoogleSignIn.getLastSignedInAccount(this.mActivity));
        for (int i = 0; i < numAchievements; i++) {
            Achievement curAchievement = achievementsData.get(i);
            String achievement = curAchievement.getAchievementId();
            int status = curAchievement.getState();
            // State 0 is Achievement.STATE_UNLOCKED.
            boolean isUnlocked = status == 0;
            // This is a linear search per remote achievement; break ends it at the first matching
            // id, so later duplicates in the local list are ignored.
            for (AchievementData achDesc : dataCopy.achievements) {
                if (achDesc.achievement.equals(achievement)) {
                    // The comparison is exact: a progress of 99.9 does not unlock.
                    if (achDesc.progress == 100.0d && !isUnlocked) {
                        try {
                            achievementsClient.unlock(achievement);
                        } catch (Exception e) {
                            Log.d(TAG, "Trying to unlock achievement while client is not connected yet.");
                        }
                    }
                    break;
                }
            }
        }
        // The count is reset even if some unlock calls threw, since the load itself worked.
        numTry = 0;
    }

    private void updateAchievements(final Messages.MsgAchievementsStatusData dataCopy) {
        // Null data resets the retry count and does nothing else.
        if (dataCopy == null || dataCopy.achievements == null) {
            numTry = 0;
            return;
        }
        Log.d(TAG, "[Task] updating achievements on remote server");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this.mActivity);
        if (account == null) {
            onFetchFailed();
            return;
        }
        // load(true) forces a reload from the server instead of the local cache.
        Games.getAchievementsClient(this.mActivity, GoogleSignIn.getLastSignedInAccount(this.mActivity)).load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override // com.google.android.gms.tasks.OnCompleteListener
            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                if (task.isSuccessful()) {
                    AnnotatedData<AchievementBuffer> annotatedData = task.getResult();
                    // Stale data is still used; it is only logged.
                    if (annotatedData.isStale()) {
                        Log.w(UpdateAchievementsTask.TAG, "The selected achievements result was stale!");
                    }
                    ArrayList<Achievement> achievementsData = new ArrayList<>();
                    AchievementBuffer buffer = annotatedData.get();
                    if (buffer != null) {
                        Iterator<Achievement> it = buffer.iterator();
                        while (it.hasNext()) {
                            Achievement item = it.next();
                            achievementsData.add(item);
                        }
                        // The buffer is released once its items have been collected into the list.
                        buffer.release();
                    }
                    UpdateAchievementsTask.this.processAchievements(achievementsData, dataCopy);
                    return;
                }
                // A failed load counts as one retry.
                UpdateAchievementsTask.this.onFetchFailed();
            }
        });
    }

    /**
     * The field is set before updating, so any retry triggered during this run resends this data.
     */
    public void execute(Messages.MsgAchievementsStatusData dataCopy) {
        this.dataCopy = dataCopy;
        updateAchievements(dataCopy);
    }
}
