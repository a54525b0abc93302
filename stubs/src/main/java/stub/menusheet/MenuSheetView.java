/*
 * Stand-in for the bottom-sheet menu view (a changed copy of MenuSheetView from Flipboard's
 * bottomsheet-commons) that no package registry here serves. It lists a menu resource's items as
 * tappable rows.
 */
package stub.menusheet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * A vertical list of menu rows (icon and title) in a scroll view; the title is not shown.
 * Both menu types show as a list here.
 */
public class MenuSheetView extends FrameLayout {
    public enum MenuType {LIST, GRID}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnMenuItemClickListener listener;
    private final int textColor;
    private final LinearLayout rows;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title,
                         OnMenuItemClickListener listener, boolean darkTheme) {
        super(context);
        this.listener = listener;
        // light text on a dark sheet, dark text on a light one
        this.textColor = darkTheme ? 0xDEFFFFFF : 0xDE000000;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rows);
        addView(scrollView);
    }

    /**
     * Adds one row for each visible item of the menu resource whose id is not in hiddenItemIds.
     */
    public void inflateMenu(int menuRes, List<Integer> hiddenItemIds) {
        // The PopupMenu is never shown; it only supplies an empty Menu and an inflater for the
        // resource.
        PopupMenu popupMenu = new PopupMenu(getContext(), this);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Items come out flat, in menu order, with nothing marking where one group ends and
            // the next starts.
            if (!item.isVisible() || hiddenItemIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = newRow(item.getIcon(), item.getTitle());
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            rows.addView(row);
        }
    }

    private TextView newRow(Drawable icon, CharSequence text) {
        TextView row = new TextView(getContext());
        int padding = dp(16);
        row.setPadding(padding, 0, padding, 0);
        row.setMinHeight(dp(48));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(textColor);
        row.setText(text);
        if (icon != null) {
            icon = icon.mutate();
            icon.setTint(textColor);
            row.setCompoundDrawablePadding(dp(32));
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        }
        return row;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
