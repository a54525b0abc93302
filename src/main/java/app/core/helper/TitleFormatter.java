/*
 * Gives a display title, falling back to the application's label from the package manager.
 */
package app.core.helper;

import android.content.Context;

public final class TitleFormatter {
    private TitleFormatter() {
    }

    /**
     * Returns the title trimmed, or the app's name when the title is null or blank.
     */
    public static String format(Context context, String title) {
        // A whitespace-only title such as "  " counts as blank and also falls back.
        if (title == null || title.trim().isEmpty()) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return title.trim();
    }
}
