/*
 * Stand-in for Play Games' AchievementsClient (play-services-games, not served): loads and
 * unlocks the achievements of one account, kept in memory (see Games), and gives the intent of
 * the achievements screen. Results come later on the main looper.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AchievementsClient {
    private final Activity activity;
    private final GoogleSignInAccount account;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * forceReload is ignored and every load reads the in-memory state, whereas the real client may
     * answer from its cache when it is false.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Games.call(activity, account, new Callable<AnnotatedData<AchievementBuffer>>() {
            @Override
            public AnnotatedData<AchievementBuffer> call() {
                Games.Player player = Games.player(activity, account);
                List<Achievement> loaded = new ArrayList<>();
                for (Map.Entry<String, Integer> entry : player.totals.entrySet())
                    loaded.add(new Loaded(entry.getKey(), entry.getValue(), player.steps.get(entry.getKey())));
                return new AnnotatedData<>(new AchievementBuffer(loaded));
            }
        });
    }

    /** Fire and forget, as the real call: the unlock is applied when the service gets it. */
    public void unlock(final String id) {
        Games.call(activity, account, new Callable<Void>() {
            @Override
            public Void call() {
                Games.Player player = Games.player(activity, account);
                if (player.totals.containsKey(id))
                    player.steps.put(id, Math.max(1, player.totals.get(id)));
                return null;
            }
        });
    }

    public Task<Intent> getAchievementsIntent() {
        return Games.call(activity, account, new Callable<Intent>() {
            @Override
            public Intent call() {
                return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
            }
        });
    }

    private static final class Loaded implements Achievement {
        private final String id;
        private final int total;
        private final int steps;

        Loaded(String id, int total, int steps) {
            this.id = id;
            this.total = total;
            this.steps = steps;
        }

        public String getAchievementId() {
            return id;
        }

        public int getState() {
            return steps >= Math.max(1, total) ? STATE_UNLOCKED : STATE_REVEALED;
        }

        public int getType() {
            return total > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
        }

        public int getCurrentSteps() {
            return steps;
        }
    }
}
