/*
 * Holds R.drawable ids as constants; the constant names differ from the resource names only in
 * case style.
 */
package unnamed;

import com.dormetix.doodlejump.R;

/** Drawables: score marker profile, notification icon, progress spinner. */
public final class ScoremarkerDrawableIds {
    public static final int profile = R.drawable.profile;
    public static final int notificationIcon = R.drawable.notification_icon;
    public static final int progressSpinner = R.drawable.progress_spinner;
}
