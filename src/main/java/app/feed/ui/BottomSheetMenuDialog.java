/*
 * Bottom-sheet dialog with the theme chosen by the caller; it adds no behaviour of its own.
 */
package app.feed.ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The dialog that holds an item's long-press menu sheet.
 */
public class BottomSheetMenuDialog extends BottomSheetDialog {

    public BottomSheetMenuDialog(Context context, int theme) {
        super(context, theme);
    }
}
