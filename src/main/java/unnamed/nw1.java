package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences file of a name (private mode); the mediation managers read the consent
 * through it. Same file as PrivacyPreferences.getSharedPreferences.
 */
public final class nw1 {
    public static SharedPreferences a(Context context, String name) {
        return PrivacyPreferences.getSharedPreferences(context, name);
    }
}
