/*
 * Stand-in for Play Games' Snapshot (play-services-games, not served): an opened saved game.
 */
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    /**
     * Only the contents accessor is declared; the real Snapshot also has getMetadata.
     */
    SnapshotContents getSnapshotContents();
}
