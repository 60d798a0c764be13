/*
 * Stand-in for App Center's start (AppCenter.start under a minified name): no network; it keeps
 * the application and counts App Center as started once it is given one.
 */
package unnamed;

import android.app.Application;
import android.util.Log;

public final class ServicesStarter {
    public static Application application;

    public static void start(Application app, String appSecret, Class<?>... services) {
        application = app;
        Log.i("AppCenter", "started with " + services.length + " services");
    }

    public static boolean isStarted() {
        return application != null;
    }
}
