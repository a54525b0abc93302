/*
 * Recolours a menu item's icon in place; an item without an icon is left as it is.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public final class MenuIconTinter {
    private MenuIconTinter() {
    }

    /**
     * Tints the item's icon with a colour resource. The icon is mutated first, so other users of
     * the same drawable keep their colour.
     */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // wrap prepares the drawable for DrawableCompat tinting, and setIcon afterwards puts the
        // mutated copy on the item.
        icon = DrawableCompat.wrap(icon).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
