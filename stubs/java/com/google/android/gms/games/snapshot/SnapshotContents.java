/*
 * Stand-in for Play Games' SnapshotContents (play-services-games, not served): the bytes of an
 * opened saved game; unusable once committed.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;

    boolean writeBytes(byte[] content);
}
