/*
 * Rebuilds an activity's resource configuration so it keeps the application's locale.
 */
package app.feed.data;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class ConfigurationHelper {
    private ConfigurationHelper() {
    }

    /**
     * Applies the app's configuration to the activity after a configuration change such as a
     * rotation: the activity takes the new screen values and keeps the app's locale.
     */
    public static void apply(Activity activity) {
        Resources resources = activity.getResources();
        // Works on a copy that carries the current screen values, and swaps in only the locales
        // from the application context's resources before writing it back.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocales(activity.getApplicationContext().getResources().getConfiguration().getLocales());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
