/*
 * Writes at warning level under one fixed tag and returns nothing.
 */
package unnamed;

import android.util.Log;

/** Reports a problem of the cloud save that the code goes on past. */
public final class SnapshotLog {
    public static void warn(String message) {
        Log.w("DoodleJumpSnapshot", message);
    }
}
