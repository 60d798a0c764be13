package unnamed;

import android.util.Log;

/** Reports a problem of the cloud save that the code goes on past. */
public final class yn2 {
    public static void a(String message) {
        Log.w("DoodleJumpSnapshot", message);
    }
}
