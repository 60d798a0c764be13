/*
 * Returns the named private preferences file. Android hands back the same instance for the same
 * name, so writes made by one caller are seen by the others.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences file of a name (private mode); the consent dialog writes the consent
 * through it and the mediation managers read it.
 */
public final class PrivacyPreferences {
    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
