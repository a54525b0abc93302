/*
 * Shows a single-choice layout picker. Callers set module, moduleId, listener and, if needed, a
 * dismiss listener before showing it. A pick is saved, applied and closes the dialog, and any
 * dismissal is passed on.
 */
package app.feed.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.love.spells.solutions.R;

import java.util.Arrays;

/**
 * Lists the article layouts; a choice is stored for the module (when moduleId is set), goes to
 * the listener (which applies it to the list) and closes the dialog.
 */
public class LayoutDialogFragment extends DialogFragment {
    /** The layout names FeedListFragment knows, in the order of R.array.layout_labels. */
    private static final String[] LAYOUTS = {"LIST", "LIST_RICH", "GRID", "GRID_COMPACT", "TILE", "CARD_MAGAZINE", "CARD_MAGAZINE_X2", "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public Long moduleId;
    public Module module;
    public LayoutListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutDialogFragment newInstance() {
        return new LayoutDialogFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The current layout's index in LAYOUTS marks the checked row; with no module or an
        // unknown layout, indexOf gives -1 and no row is checked.
        int checked = module != null ? Arrays.asList(LAYOUTS).indexOf(module.getLayout()) : -1;
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_labels, checked, (dialog, which) -> {
                    // which is the row index, and it is valid in LAYOUTS only while LAYOUTS has as
                    // many entries as R.array.layout_labels.
                    if (moduleId != null) {
                        ((ApplicationContext) requireContext().getApplicationContext()).database.setModuleLayout(moduleId, LAYOUTS[which]);
                    }
                    listener.onLayoutChanged(LAYOUTS[which]);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // super.onDismiss runs first, then the caller's listener receives the same dialog.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }

    public interface LayoutListener {
        void onLayoutChanged(String layoutType);
    }
}
