/*
 * Shows the app's first screen without a device. MainActivity is built under Robolectric with
 * native graphics, which lets drawing produce real pixels. The texts of visible views are printed
 * before and after a pull to refresh on the feed list, and the decor view is then drawn into a
 * bitmap and written out as a PNG.
 */
package com.appyet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.love.spells.solutions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.feed.list.FeedListFragment;

/** Run by StartApp (not a test): opens MainActivity, prints what the first screen shows and saves it as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void show() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        View root = activity.getWindow().getDecorView();
        // The first screen is ready once either the empty view or the list is shown.
        TestSupport.waitFor(() -> activity.findViewById(R.id.empty).isShown() || list.isShown());
        System.out.println("First screen:");
        printTexts(root);

        // The articles come from the feed site with a pull to refresh, as a user would fetch them.
        ((FeedListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment")).onRefresh();
        // Waits until the adapter holds at least two rows, so the refreshed items are in place
        // before printing.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        System.out.println("After a pull to refresh:");
        printTexts(root);

        // The bitmap takes the decor view's laid-out size, so it is created only after the waits
        // above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist for the write to succeed.
        File file = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Depth-first walk; an invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are printed, each indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
