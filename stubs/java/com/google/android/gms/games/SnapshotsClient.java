/*
 * Stand-in for Play Games' SnapshotsClient (play-services-games, not served): saved games of one
 * account, kept in memory (see Games). A commit made on a snapshot opened before another commit
 * leaves a conflict; open hands it back under RESOLUTION_POLICY_MANUAL (the two-argument open),
 * else keeps the most recently modified version, or hands it back when both are as recent.
 * Times are the boot time plus SystemClock.elapsedRealtime(). Results come later on the main
 * looper.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.concurrent.Callable;

public class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
    private static final int RESOLUTION_POLICY_MANUAL = -1;
    private static final int SNAPSHOT_NOT_FOUND = 26570;
    private static final int SNAPSHOT_CONFLICT_MISSING = 26576;
    private static final int SNAPSHOT_CONTENTS_UNAVAILABLE = 26572;

    private static final long BOOT_TIME = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    private final Activity activity;
    private final GoogleSignInAccount account;

    private static long now() {
        return BOOT_TIME + SystemClock.elapsedRealtime();
    }

    SnapshotsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    /** One committed version of a saved game. */
    static final class Version {
        final byte[] data;
        final String description;
        final long modified;

        Version(byte[] data, String description, long modified) {
            this.data = data;
            this.description = description;
            this.modified = modified;
        }
    }

    /** A saved game on the service: its version, a revision count, and a pending conflict. */
    static final class Saved {
        Version current = new Version(new byte[0], null, now());
        int revision;
        Version conflict;
        int conflicts;
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        return open(name, createIfNotFound, RESOLUTION_POLICY_MANUAL);
    }

    public Task<DataOrConflict<Snapshot>> open(final String name, final boolean createIfNotFound, final int policy) {
        return Games.call(activity, account, new Callable<DataOrConflict<Snapshot>>() {
            @Override
            public DataOrConflict<Snapshot> call() throws Exception {
                Games.Player player = Games.player(activity, account);
                Saved saved = player.snapshots.get(name);
                if (saved == null) {
                    if (!createIfNotFound) throw new ApiException(new Status(SNAPSHOT_NOT_FOUND));
                    player.snapshots.put(name, saved = new Saved());
                }
                // Every policy other than manual is treated as most recently modified here, unlike
                // the real client, which also resolves by longest playtime, highest progress or
                // last known good.
                if (saved.conflict != null && policy != RESOLUTION_POLICY_MANUAL
                        && saved.conflict.modified != saved.current.modified) {
                    if (saved.conflict.modified > saved.current.modified) saved.current = saved.conflict;
                    saved.conflict = null;
                    saved.revision++;
                }
                if (saved.conflict != null)
                    return new DataOrConflict<>(null, new SnapshotConflict(name + "/" + saved.conflicts,
                            new Opened(name, saved.conflict, saved.revision)));
                return new DataOrConflict<Snapshot>(new Opened(name, saved.current, saved.revision), null);
            }
        });
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(final String conflictId, final Snapshot snapshot) {
        return Games.call(activity, account, new Callable<DataOrConflict<Snapshot>>() {
            @Override
            public DataOrConflict<Snapshot> call() throws Exception {
                Opened chosen = (Opened) snapshot;
                Saved saved = Games.player(activity, account).snapshots.get(chosen.name);
                if (saved == null || saved.conflict == null || !conflictId.equals(chosen.name + "/" + saved.conflicts))
                    throw new ApiException(new Status(SNAPSHOT_CONFLICT_MISSING));
                saved.current = new Version(chosen.data, chosen.description, now());
                saved.conflict = null;
                saved.revision++;
                return new DataOrConflict<Snapshot>(new Opened(chosen.name, saved.current, saved.revision), null);
            }
        });
    }

    public Task<SnapshotMetadata> commitAndClose(final Snapshot snapshot, final SnapshotMetadataChange change) {
        return Games.call(activity, account, new Callable<SnapshotMetadata>() {
            @Override
            public SnapshotMetadata call() throws Exception {
                Opened opened = (Opened) snapshot;
                if (opened.closed) throw new ApiException(new Status(SNAPSHOT_CONTENTS_UNAVAILABLE));
                opened.closed = true;
                Saved saved = Games.player(activity, account).snapshots.get(opened.name);
                Version version = new Version(opened.data, change.getDescription(), now());
                if (opened.revision == saved.revision) {
                    saved.current = version;
                    saved.revision++;
                } else {
                    saved.conflict = version;
                    saved.conflicts++;
                }
                return new Opened(opened.name, version, saved.revision);
            }
        });
    }

    public Task<Void> discardAndClose(final Snapshot snapshot) {
        return Games.call(activity, account, new Callable<Void>() {
            @Override
            public Void call() {
                ((Opened) snapshot).closed = true;
                return null;
            }
        });
    }

    /**
     * The title, add and delete flags and the maximum are ignored here, whereas the real intent
     * carries them to the selection screen.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAdd, boolean allowDelete, int maxSnapshots) {
        return Games.call(activity, account, new Callable<Intent>() {
            @Override
            public Intent call() {
                return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT");
            }
        });
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /**
     * Only the conflicting version is offered here; the real conflict also gives the service's
     * snapshot and the contents for a resolution.
     */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot conflicting;

        SnapshotConflict(String conflictId, Snapshot conflicting) {
            this.conflictId = conflictId;
            this.conflicting = conflicting;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }
    }

    /** A saved game as opened: its contents until committed, and the revision it was opened at. */
    private static final class Opened implements Snapshot, SnapshotContents, SnapshotMetadata {
        final String name;
        final int revision;
        final String description;
        final long modified;
        byte[] data;
        boolean closed;

        Opened(String name, Version version, int revision) {
            this.name = name;
            this.revision = revision;
            this.description = version.description;
            this.modified = version.modified;
            this.data = version.data.clone();
        }

        public SnapshotContents getSnapshotContents() {
            return this;
        }

        public byte[] readFully() throws IOException {
            if (closed) throw new IOException("Snapshot contents already closed");
            return data.clone();
        }

        public boolean writeBytes(byte[] content) {
            if (closed) return false;
            data = content.clone();
            return true;
        }

        public String getUniqueName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public long getLastModifiedTimestamp() {
            return modified;
        }
    }
}
