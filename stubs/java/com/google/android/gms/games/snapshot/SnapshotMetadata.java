/*
 * Stand-in for Play Games' SnapshotMetadata (play-services-games, not served): name, description
 * and time of the last commit of a saved game.
 */
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    String getUniqueName();

    String getDescription();

    long getLastModifiedTimestamp();
}
