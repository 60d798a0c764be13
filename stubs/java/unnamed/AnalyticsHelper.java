/*
 * Stand-in for App Center's check that Analytics can take events (minified): it can once App
 * Center is started.
 */
package unnamed;

public final class AnalyticsHelper {
    public static boolean isReady() {
        return ServicesStarter.isStarted();
    }
}
