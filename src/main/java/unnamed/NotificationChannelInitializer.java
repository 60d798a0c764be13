/*
 * An empty static hook; calling it has no effect.
 */
package unnamed;

/** Called before the reminders' channel is made; that channel needs nothing set up first. */
public final class NotificationChannelInitializer {
    public static void initialize() {
    }
}
