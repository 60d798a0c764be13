/*
 * Stand-in for Play Games' AchievementBuffer (play-services-games, not served): the loaded
 * achievements, in the order the service lists them.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only iteration is offered; the real buffer also has getCount and get by index.
 */
public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    @Override
    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }

    /** Frees the loaded data: the buffer is empty afterwards. */
    public void release() {
        achievements.clear();
    }
}
