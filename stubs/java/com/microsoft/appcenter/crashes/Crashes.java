/*
 * Stand-in for App Center's Crashes (not served on Maven Central): no network. D() is the
 * minified getInstance and a(...) the minified getMinidumpDirectory: it hands the consumer the
 * folder where native crash dumps go (files/minidump of the started application), or null while
 * App Center is not started.
 */
package com.microsoft.appcenter.crashes;

import java.io.File;

import unnamed.ServicesStarter;
import unnamed.ValueConsumer;

public class Crashes {
    private static final Crashes instance = new Crashes();

    public static Crashes D() {
        return instance;
    }

    public void a(ValueConsumer<String> consumer) {
        if (ServicesStarter.application == null) {
            consumer.accept(null);
            return;
        }
        File folder = new File(ServicesStarter.application.getFilesDir(), "minidump");
        folder.mkdirs();
        consumer.accept(folder.getAbsolutePath());
    }
}
