/*
 * Keeps a game save in Google Play Games saved games: it loads the save as a string and writes a
 * string back, reporting each outcome through four callback methods that do nothing in this class.
 * Every operation first calls isConnectedToService, which also drops the cached SnapshotsClient
 * when no account is signed in. Loads open the snapshot with the caller's conflict policy and
 * treat a remaining conflict as a failure. Forced saves settle conflicts by taking the conflicting
 * version through forceResolveConflicts, then overwrite it with the new data. The activity and the
 * client are static, so all instances share them.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import unnamed.SnapshotLog;

public class GoogleSnapshot {

    private static final String TAG = "DoodleJumpSnapshot";
    /**
     * Caps the forced resolution chain: resolveConflict runs at most 11 times, for retry counts 0
     * through 10, and then the chain yields null.
     */
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;


    private static GoogleSnapshot mInstance = null;
    private static Context context;
    /**
     * Static and set by every constructor call, so the last instance built decides the activity
     * used for every sign-in lookup and client.
     */
    static protected Activity activity;
    /**
     * Cached by getSnapshotClient and cleared by isConnectedToService.
     */
    private static SnapshotsClient mSnapshotsClient;

    private static int script_id;


    public GoogleSnapshot(Activity l_activity)
    {
        activity = l_activity;
    }

    /**
     * Returns a task yielding the snapshot to write. A result without a conflict completes at once
     * with its data. A conflict is resolved by choosing the conflicting snapshot, and because that
     * can return a new conflict, each result is fed back in with retryCount + 1. Below the limit,
     * a failed resolveConflict makes getResult throw, so the returned task fails.
     */
    private Task<Snapshot> forceResolveConflicts(SnapshotsClient.DataOrConflict<Snapshot> result,
                                                 final int retryCount) {
        if (!result.isConflict()) {
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(result.getData());
            return source.getTask();
        }

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();

        return getSnapshotClient()
                .resolveConflict(conflict.getConflictId(), conflict.getConflictingSnapshot())
                .continueWithTask(
                        new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                            @Override
                            public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                // Past the limit the continuation yields a null snapshot instead
                                // of a further task.
                                if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                    SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                                    return forceResolveConflicts(result, retryCount + 1);
                                }

                                return Tasks.forResult(null);
                            }
                        });
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their argument.
     */
    public static GoogleSnapshot getInstance(Activity l_activity)
    {
        if (mInstance == null)
        {
            synchronized (GoogleSnapshot.class)
            {
                mInstance = new GoogleSnapshot(l_activity);
            }
        }
        return mInstance;
    }

    /**
     * Upper-cases just the first character, so "abc 5" becomes "Abc 5". Null or empty input gives
     * "", and a string that already starts upper-case is returned unchanged.
     */
    public String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it: maker "abc" with model
     * "abc 5" gives "Abc 5", and with model "X5" gives "Abc X5".
     */
    public String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Builds the client lazily from the last signed-in account and keeps it until
     * isConnectedToService clears it.
     */
    public SnapshotsClient getSnapshotClient() {
        if (GoogleSnapshot.mSnapshotsClient == null) {
            GoogleSnapshot.mSnapshotsClient = Games.getSnapshotsClient(activity,
                    GoogleSignIn.getLastSignedInAccount(activity));
        }
        return GoogleSnapshot.mSnapshotsClient;
    }

    /**
     * Clearing the client when no account is signed in makes the next getSnapshotClient after a
     * sign-in build a new one.
     */
    public boolean isConnectedToService()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        boolean result = account != null;

        if (result == false)
        {
            mSnapshotsClient = null;
        }
        return result;
    }

    /**
     * These four hooks are the only way results reach the caller; the load and save chains call
     * them, and a subclass can override them.
     */
    public void onSnapshotSaved()
    {
    }

    public void onSnapshotSaveFailed(String reason)
    {
    }

    public void onSnapshotLoaded(String data)
    {
    }

    public void onSnapshotLoadFailed(String reason)
    {
    }

    /**
     * Returns at once; the content arrives later through onSnapshotLoaded, and every failure goes
     * to onSnapshotLoadFailed. The open creates the snapshot if it is missing and applies
     * conflictPolicy.
     */
    public void loadSnapshot(final String snapshotName, final int conflictPolicy)
    {

        if (isConnectedToService())
        {
            SnapshotsClient snapshotsClient = getSnapshotClient();

            Task<String> loadSnapshotTask = snapshotsClient.open(snapshotName, true, conflictPolicy)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // An open failure is reported by the completion listener, because
                            // getResult below rethrows it.
                            String message = e.getMessage();
                            Log.e(TAG, "Error while opening Snapshot: " + message);
                        }
                    })
                    .continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, String>() {
                        @Override
                        public String then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                            SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                            if (!result.isConflict())
                            {
                                final Snapshot snapshot = result.getData();
                                // Decodes with the platform default charset, the same one
                                // saveSnapshot's getBytes uses to encode.
                                String data = new String(snapshot.getSnapshotContents().readFully());
                                // Only read, so it is discarded, which closes it for later opens.
                                getSnapshotClient().discardAndClose(snapshot);
                                return data;
                            }

                            // An unresolved conflict fails the task, so onSnapshotLoadFailed
                            // reports it.
                            SnapshotLog.warn("Cannot solve all conflicts.");
                            throw new IllegalStateException("Cannot solve all conflicts.");
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (task.isSuccessful()) {
                                String data = task.getResult();
                                onSnapshotLoaded(data);

                            } else {
                                Log.e(TAG, "Error while loading Snapshot: " + task.getException());
                                onSnapshotLoadFailed(task.getException().getMessage());
                            }
                        }
                    });


            // Logged as soon as the chain is set up, before the load finishes.
            Log.i(TAG,"Loading snapshot");
        }
        else
        {
            onSnapshotLoadFailed("PlayGameServices: Google not connected");
        }

    }

    /**
     * Asynchronous: the outcome is reported only through onSnapshotSaved or onSnapshotSaveFailed.
     * On a conflict, flag_force true overwrites after forced resolution, and false fails the save.
     */
    public void saveSnapshot(final String snapshotName, final String data, final String title, final boolean flag_force) {

        if (isConnectedToService())
        {
            Log.i(TAG,"Saving " + snapshotName);

            // doInBackground only sets up the chain and returns without waiting for the commit.
            new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voids) {

                    final SnapshotsClient snapshotsClient = getSnapshotClient();

                    // Unlike loadSnapshot, this open passes no conflict policy; it also creates
                    // the snapshot if it is missing.
                    snapshotsClient.open(snapshotName, true)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    String message = e.getMessage();
                                    Log.e(TAG, "Error while opening Snapshot: " + message);
                                    onSnapshotSaveFailed(message);
                                }
                            }).continueWith(AsyncTask.THREAD_POOL_EXECUTOR, new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Void>() {
                        @Override
                        public Void then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {

                            // An open failure was reported by the listener above.
                            if (!task.isSuccessful()) return null;
                            SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                            Snapshot snapshot;
                            if (result.isConflict())
                            {
                                if (flag_force == true) {
                                    // Blocks this continuation, run off the main thread where
                                    // Tasks.await would throw, until the retry chain finishes.
                                    // Whichever version wins is then overwritten with data.
                                    snapshot = Tasks.await(forceResolveConflicts(result, 0));
                                }
                                else
                                {
                                    String warning = "Cannot save snapshot " + snapshotName + " (set the force flag to force a conflict resolution)";
                                    Log.w(TAG,warning);
                                    onSnapshotSaveFailed(warning);
                                    return null;
                                }
                            }
                            else
                            {
                                snapshot = result.getData();
                            }

                            // forceResolveConflicts yields null once its retry limit is reached.
                            if (snapshot == null)
                            {
                                String warning = "Cannot save snapshot " + snapshotName + " cannot resolve conflicts";
                                Log.w(TAG,warning);
                                onSnapshotSaveFailed(warning);
                                return null;
                            }

                            // writeBytes replaces the existing content, so the snapshot afterwards
                            // holds exactly data.
                            snapshot.getSnapshotContents().writeBytes(data.getBytes());
                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                    .setDescription(title)
                                    .build();

                            // The commit is asynchronous too: its listener, not this continuation,
                            // chooses between saved and failed.
                            snapshotsClient.commitAndClose(snapshot, metadataChange)
                                    .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                        @Override
                                        public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                            if (task.isSuccessful()) {
                                                onSnapshotSaved();
                                            } else {
                                                String message = "Cannot save snapshot: " + task.getException();
                                                Log.w(TAG, task.getException());
                                                onSnapshotSaveFailed(message);
                                            }
                                        }
                                    });

                            return null;
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Whatever failed inside the continuation, such as the forced
                            // resolution, fails the save.
                            Log.w(TAG, e);
                            onSnapshotSaveFailed("Cannot save snapshot: " + e);
                        }
                    });                    return null;
                }
            }.execute();
        }
        else
        {
            onSnapshotSaveFailed("PlayGameServices: Google not connected");
        }

    }


}
