/*
 * Chooses black or white from a weighted brightness of the background.
 */
package app.core.util;

import android.graphics.Color;

/**
 * Picks the text and icon colour that stands out on a background colour.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * @param colorHex a colour as Color.parseColor reads it, e.g. "#3F51B5"
     */
    public static int getContrastColor(String colorHex) {
        return getContrastColor(Color.parseColor(colorHex));
    }

    /**
     * Returns Color.WHITE on a dark background and Color.BLACK on a light one, by perceived
     * luminance.
     */
    public static int getContrastColor(int color) {
        // Green weighs most, then red, then blue. For "#3F51B5", (0.299*63 + 0.587*81 +
        // 0.114*181)/255 is about 0.34, below 0.5, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
