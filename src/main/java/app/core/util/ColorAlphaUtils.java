/*
 * Scales each colour channel toward zero; with factor 0.2 a red of 200 becomes 160, and fractions
 * are truncated.
 */
package app.core.util;

import android.graphics.Color;

public final class ColorAlphaUtils {
    private ColorAlphaUtils() {
    }

    /**
     * Darkens a colour by a factor between 0 (unchanged) and 1 (black); alpha is kept.
     */
    public static int darken(int color, double factor) {
        double keep = 1 - factor;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
