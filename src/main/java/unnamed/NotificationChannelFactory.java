/*
 * Wraps the NotificationChannel constructor. That class exists only from API 26, so callers must
 * check the version first.
 */
package unnamed;

import android.app.NotificationChannel;

/** Makes the notification channel of the reminders. */
public final class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
