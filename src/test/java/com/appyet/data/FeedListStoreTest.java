/*
 * Runs FeedListFragment inside a real MainActivity and checks what its adapter lists and what
 * FeedDatabase holds after each list action. The actions are paging, a layout change, sorting,
 * toggling read, hiding read, deleting read items with undo, marking all read, deleting all, group
 * and query modules, and unsubscribing. open() asks the activity for a module, then advances the
 * main looper clock until the content frame holds a loaded FeedListFragment for that module. The
 * list field is reassigned there and after any action that may swap the fragment. Menu actions go
 * through the activity's options menu and then the latest dialog, and their results are read back
 * from the store with reloadFeedItems.
 */
package com.appyet.data;

import static com.appyet.data.FeedDatabaseTest.add;
import static com.appyet.data.FeedDatabaseTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.love.spells.solutions.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.core.helper.BackgroundTask;
import app.feed.list.FeedListFragment;

/** FeedListFragment as MainActivity hosts it: what the list shows and what the store holds after each list action. */
@RunWith(RobolectricTestRunner.class)
public class FeedListStoreTest {
    private MainActivity activity;
    private FeedDatabase db;
    /**
     * Always the fragment last found by shownList; stale after a sort, an All switch or an
     * unsubscribe until reassigned.
     */
    private FeedListFragment list;

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = ((ApplicationContext) activity.getApplicationContext()).database;
    }

    /** Waits while the main looper's clock runs on, so delayed posts fire too. */
    private static void await(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private FeedListFragment shownList() {
        // The lookup goes by container rather than by tag, so it finds whatever fragment currently
        // fills the content frame.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (!(f instanceof FeedListFragment)) return null;
        FeedListFragment shown = (FeedListFragment) f;
        // A null task counts as finished, so a list that never started a load still qualifies.
        boolean loading = shown.loadTask != null && shown.loadTask.getStatus() != BackgroundTask.Status.FINISHED;
        return shown.adapter != null && !loading ? shown : null;
    }

    private void open(String type, long moduleId) {
        activity.openModule(type, moduleId, db.getModule(moduleId).getGuid(), true, false);
        // Checking the id keeps the previous list, which may still be finishing its load, from
        // satisfying the wait.
        await(() -> (list = shownList()) != null && Long.valueOf(moduleId).equals(list.moduleId));
    }

    private List<String> shown() {
        return titles(list.adapter.getItems());
    }

    private FeedItem row(String title) {
        for (FeedItem item : list.adapter.getItems()) if (item != null && title.equals(item.getTitle())) return item;
        return null;
    }

    private int position(String title) {
        // The index counts null ad slots too, so it is an adapter position, as toggleRead expects.
        return list.adapter.getItems().indexOf(row(title));
    }

    private FeedItem stored(FeedItem item) {
        // Reads the row back from the store rather than the adapter's copy, which may lag behind a
        // background write.
        return db.reloadFeedItems(Collections.singletonList(item)).get(0);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Idling runs whatever the menu handler posts, such as showing its dialog.
        ShadowLooper.idleMainLooper();
    }

    private void confirm() {
        // Used for dialogs that carry their own confirm button; positive() handles plain
        // AlertDialogs.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void undo() {
        // The snackbar is shown after the delete finishes, so its action view must be waited for.
        await(() -> activity.findViewById(R.id.snackbar_action) != null);
        View action = activity.findViewById(R.id.snackbar_action);
        action.performClick();
    }

    @Test
    public void moduleListShowsItemsInPagesSortedAndHidesRead() {
        // Since 7 and 60 share no factor, the 60 titles are A00 to A59 once each. The newest item,
        // i = 59, gets (413 + 1) % 60 = 54, so A54 comes first; the oldest, i = 0, is A01 and
        // comes last.
        for (int i = 0; i < 60; i++) add(db, 1, String.format("A%02d", (i * 7 + 1) % 60), i);
        open("Feed", 1);
        // Only the first page of 50 loads before scrolling.
        assertEquals(50, shown().size());
        assertEquals("A54", shown().get(0));

        // a new layout keeps the next page where the first ended
        list.onLayoutChanged("GRID");
        // Scrolling to the last row after the layout switch must load the remaining 10 rather than
        // reload page one.
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        await(() -> shown().size() == 60);
        assertEquals("A01", shown().get(59));

        menu(R.id.menu_sortby);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices, 2, 2); // Title A-Z
        // Sorting may replace the fragment, so list is reassigned inside the wait.
        await(() -> (list = shownList()) != null && shown().subList(0, 2).equals(Arrays.asList("A00", "A01")));

        FeedItem first = row("A00");
        // Marks read by adapter position.
        list.toggleRead(position("A00"));
        await(() -> stored(first).getIsRead());
        // Once read items are hidden, A00 drops out and A01 leads the title-sorted list.
        menu(R.id.menu_hide_read);
        await(() -> "A01".equals(shown().get(0)));
        assertFalse(shown().contains("A00"));
    }

    @Test
    public void deleteAllReadWithUndoMarkAllReadAndDeleteAll() {
        FeedItem starred = add(db, 1, "Starred", 3);
        FeedItem read = add(db, 1, "Read", 2);
        FeedItem unread = add(db, 1, "Unread", 1);
        db.setStar(starred.getFeedItemId(), true);
        db.setRead(read, true);
        // Newest first, the list reads Starred, Read, Unread, by minutes 3, 2 and 1.
        open("Feed", 1);

        menu(R.id.menu_deleteallread);
        confirm();
        // Only the read item goes, and it is flagged deleted in the store rather than removed.
        await(() -> shown().equals(Arrays.asList("Starred", "Unread")) && stored(read).getIsDeleted());
        undo();
        // Undo puts it back in its old place.
        await(() -> shown().equals(Arrays.asList("Starred", "Read", "Unread")));

        menu(R.id.menu_mark_all_read);
        positive();
        await(() -> list.adapter.getItems().stream().filter(Objects::nonNull).allMatch(FeedItem::getIsRead));
        assertTrue(stored(unread).getIsRead());

        menu(R.id.menu_delete_all);
        confirm();
        // Delete all keeps starred items and flags the rest deleted.
        await(() -> shown().equals(Arrays.asList("Starred")));
        assertTrue(stored(unread).getIsDeleted());
    }

    @Test
    public void feedGroupAndFeedQueryListTheirOwnItems() {
        FeedItem news = add(db, 1, "News", 1);
        add(db, 2, "Atom", 2);
        FeedItem rdf = add(db, 3, "Rdf", 3);
        add(db, 4, "Pod", 4);
        db.setStar(rdf.getFeedItemId(), true);

        // Group module 4 lists feeds 1 and 2, newest first, so Atom at minute 2 precedes News.
        open("FeedGroup", 4);
        assertEquals(Arrays.asList("Atom", "News"), shown());
        open("FeedQuery", 5);
        // Query module 5 lists only Rdf, the one starred item.
        assertEquals(Arrays.asList("Rdf"), shown());

        menu(R.id.menu_mark_all_read);
        positive();
        await(() -> stored(rdf).getIsRead() && row("Rdf").getIsRead());
        // Marking all read in the query list reaches only the items it lists.
        assertFalse(stored(news).getIsRead());

        // the All list has no module: mark all read marks the items it shows
        activity.openModule("All", null, null, true, false);
        // The All list is recognised by its null module id.
        await(() -> (list = shownList()) != null && list.moduleId == null);
        menu(R.id.menu_mark_all_read);
        positive();
        await(() -> stored(news).getIsRead());
    }

    @Test
    public void unsubscribeDropsTheModuleAndItsItems() {
        FeedItem atom = add(db, 2, "Atom", 2);
        add(db, 1, "News", 1);
        open("Feed", 2);
        assertEquals(Arrays.asList("Atom"), shown());

        menu(R.id.menu_unsubscribe);
        confirm();
        // The reload comes back empty once the module's items are gone from the store.
        await(() -> db.reloadFeedItems(Collections.singletonList(atom)).isEmpty());
        assertTrue(db.getModules().stream().noneMatch(m -> Long.valueOf(2).equals(m.getModuleId())));
        assertTrue(db.getFeedsByModule(2L).isEmpty());
        // back on the All list, which keeps what it showed before until it reloads
        await(() -> (list = shownList()) != null && list.moduleId == null);
        // Only an explicit reload drops the unsubscribed module's items from the All list.
        list.reloadItems();
        await(() -> (list = shownList()) != null && shown().equals(Arrays.asList("News")));
    }
}
