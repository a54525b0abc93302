/*
 * Drives MainActivity under Robolectric against the shared test server. setUp inserts one article
 * into feed 1, opens the News module and waits for its row; each test then acts through the
 * visible UI. Shared helpers find rows by title, run an entry of the long-press bottom sheet, and
 * search a view tree for a text. They are package-visible so other tests can reuse them. Waits go
 * through TestSupport.waitFor, and row() idles the main looper briefly on each call, so a wait's
 * condition keeps moving the UI forward.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.provider.SuggestionProvider;
import com.google.android.material.card.MaterialCardView;
import com.love.spells.solutions.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.feed.core.type.DisplayType;
import app.feed.list.adapter.FeedItemAdapter;

/** The article list of a feed module through MainActivity: layouts, the item sheet, the layout dialog, search, taps. */
@RunWith(RobolectricTestRunner.class)
public class FeedListUiTest {
    private ActivityController<MainActivity> controller;
    private ApplicationContext appContext;
    /**
     * The article inserted in setUp; the tap test compares its link.
     */
    private FeedItem item;

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its database and
        // fragments exist before the insert.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        appContext = (ApplicationContext) controller.get().getApplicationContext();
        // Inserted straight into the database before the module opens, so the first load already
        // contains it without any sync.
        item = insertItem(appContext, 1L, "Sheet article", null);
        controller.get().openModule("Feed", 1L, "module-news", false, false);
        // Every test starts only after the row has been laid out.
        waitForRow("Sheet article");
    }

    static FeedItem insertItem(ApplicationContext appContext, long feedId, String title, String mediaUrl) {
        FeedItem item = new FeedItem();
        item.setFeedId(feedId);
        item.setGuid(title);
        item.setTitle(title);
        item.setLink("http://localhost/" + title.replace(' ', '-'));
        item.setPubDate(new Date());
        item.setEnclosureLink(mediaUrl);
        item.setMediaUrl(mediaUrl);
        appContext.database.insertFeedItem(item);
        return item;
    }

    static FeedListFragment fragment(MainActivity activity) {
        // Looked up by container id, so this returns whatever list the content frame holds now,
        // including a search list.
        return (FeedListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** The shown row whose title is the given text, or null. */
    static View row(MainActivity activity, String title) {
        // 20 ms of main-looper time lets queued binds and posts run, so repeated calls inside
        // waitFor keep advancing.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        RecyclerView list = fragment(activity).getView().findViewById(R.id.feeditem_recycler);
        // Only attached children are searched, so a row that is not laid out counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.feeditem_title);
            // Requires an exact match on the title view; children without a feeditem_title view
            // are skipped.
            if (text != null && title.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private View waitForRow(String title) {
        TestSupport.waitFor(() -> row(controller.get(), title) != null);
        // Returns a fresh lookup after the wait.
        return row(controller.get(), title);
    }

    /** Long-presses the row and taps the sheet entry with the given text. */
    static void sheetAction(MainActivity activity, String title, int entry) {
        // The long press opens the bottom sheet dialog, which is then taken as the latest dialog.
        row(activity, title).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Searches only inside the sheet's design_bottom_sheet container for the entry's string.
        View entryView = find(sheet.findViewById(R.id.design_bottom_sheet), activity.getString(entry));
        // The entry's text is the failure message, so a failure names the missing entry.
        assertNotNull(activity.getString(entry), entryView);
        entryView.performClick();
    }

    static View find(View view, String text) {
        // Depth-first in child order, returning the first TextView whose whole text equals the
        // given text, or null if there is none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void everyLayoutFamilyShowsTheItems() {
        // Each name is a layout value handed to onLayoutChanged. Every family is checked on the
        // same rebuilt list.
        String[] layouts = {"LIST", "GRID", "TILE", "CARD_MAGAZINE", "CARD_FLAT"};
        for (String layout : layouts) {
            fragment(controller.get()).onLayoutChanged(layout);
            View row = waitForRow("Sheet article");
            // The layout name is the message; a row must be a card exactly when its layout name
            // starts with CARD.
            assertEquals(layout, layout.startsWith("CARD"), row instanceof MaterialCardView);
            // Item rows show feed 1's name in every layout.
            assertEquals("News", ((TextView) row.findViewById(R.id.feeditem_feed)).getText().toString());
        }
        RecyclerView list = fragment(controller.get()).getView().findViewById(R.id.feeditem_recycler);
        FeedItemAdapter adapter = (FeedItemAdapter) list.getAdapter();
        // the header spacer, then an ad slot among the items
        assertEquals(0, adapter.getItemViewType(0));
        // subList skips position 0 and runs to getItemCount, so a null anywhere after the header
        // passes.
        assertTrue(adapter.getItems().subList(1, adapter.getItemCount()).contains(null));
    }

    @Test
    public void sheetStarsReadsPlaysAndDeletesWithUndo() {
        MainActivity activity = controller.get();
        // Given a media URL, unlike the article inserted in setUp.
        FeedItem episode = insertItem(appContext, 1L, "Episode", "http://localhost/episode.mp3");
        // Needed because a direct insert is announced by no sync broadcast.
        fragment(activity).reloadItems();
        waitForRow("Episode");
        // Re-reads the stored episode on every call, so the waits see the database rather than the
        // test's own copy.
        Supplier<FeedItem> stored = () -> appContext.database.reloadFeedItems(Collections.singletonList(episode)).get(0);

        sheetAction(activity, "Episode", R.string.toggle_star);
        // Both the stored flag and the row's star icon must change, which shows that the row was
        // rebound after the write.
        TestSupport.waitFor(() -> stored.get().getIsStar() && row(activity, "Episode").findViewById(R.id.feeditem_star).getVisibility() == View.VISIBLE);
        sheetAction(activity, "Episode", R.string.toggle_read);
        // A read row is drawn with its title alpha below 1.
        TestSupport.waitFor(() -> stored.get().getIsRead() && row(activity, "Episode").findViewById(R.id.feeditem_title).getAlpha() < 1f);

        // without a known duration, played sets the position to 1 and played again back to 0 and unread
        sheetAction(activity, "Episode", R.string.toggle_played);
        TestSupport.waitFor(() -> Integer.valueOf(1).equals(stored.get().getEnclosureCurrentPosition()));
        sheetAction(activity, "Episode", R.string.toggle_played);
        TestSupport.waitFor(() -> Integer.valueOf(0).equals(stored.get().getEnclosureCurrentPosition()) && !stored.get().getIsRead());

        sheetAction(activity, "Episode", R.string.delete);
        // Delete hides the row but only marks the item deleted in the database, which is what lets
        // undo restore it.
        TestSupport.waitFor(() -> row(activity, "Episode") == null && stored.get().getIsDeleted());
        TestSupport.waitFor(() -> activity.findViewById(R.id.snackbar_action) != null);
        // The snackbar's action is the undo.
        activity.findViewById(R.id.snackbar_action).performClick();
        // Undo brings the row back and clears the stored deleted flag.
        TestSupport.waitFor(() -> row(activity, "Episode") != null && !stored.get().getIsDeleted());
    }

    @Test
    public void layoutDialogSwitchesTheLayout() {
        // Clicks the layout menu entry, which opens the choice dialog.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_layout);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices, 2, 2); // "Grid"
        ShadowLooper.idleMainLooper();
        // Choosing an entry closes the dialog at once.
        assertFalse(dialog.isShowing());
        // The module record now holds GRID.
        assertEquals("GRID", fragment(controller.get()).module.getLayout());
        View row = waitForRow("Sheet article");
        // The grid family uses a GridLayoutManager with 3 columns.
        assertEquals(3, ((androidx.recyclerview.widget.GridLayoutManager) ((RecyclerView) row.getParent()).getLayoutManager()).getSpanCount());

        // a new start opens the module in the stored layout
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.openModule("Feed", 1L, "module-news", false, false);
        TestSupport.waitFor(() -> row(again, "Sheet article") != null);
        assertEquals("GRID", fragment(again).module.getLayout());
    }

    private SearchView searchView() {
        // Opening the menu inflates it, so the search action view exists.
        controller.get().openOptionsMenu();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
    }

    private Cursor suggestions() {
        // Queries the provider's suggestion path with empty query text, so the saved queries come
        // back without filtering.
        return appContext.getContentResolver().query(Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[]{""}, null);
    }

    /** The titles of the Search list that the content frame shows once it holds the given row. */
    private List<String> searchResults(String title) {
        // Waits until the content frame shows a Search list that contains the row, so the adapter
        // read next belongs to the search.
        TestSupport.waitFor(() -> fragment(controller.get()).moduleType == DisplayType.Search && row(controller.get(), title) != null);
        // Null slots are dropped before the items are mapped to titles.
        return fragment(controller.get()).adapter.getItems().stream().filter(Objects::nonNull).map(FeedItem::getTitle).collect(Collectors.toList());
    }

    @Test
    public void searchSavesTheQueryAndASuggestionSearchesIt() {
        // Inserted into feed 2 while the News module is open, so the search must reach beyond the
        // open module.
        insertItem(appContext, 2L, "World story", null);
        // true submits the query, as pressing search would.
        searchView().setQuery("World", true);
        assertEquals(List.of("World story"), searchResults("World story"));
        TestSupport.waitFor(() -> {
            try (Cursor c = suggestions()) {
                // The first suggestion row must be the query just submitted.
                return c.moveToFirst() && "World".equals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        });

        // back in the module's list, a tap on the saved query searches it again
        controller.get().onBackPressed();
        // Back returns to the News list.
        waitForRow("Sheet article");
        // Robolectric's SearchManager has no searchable info, so the view gets the adapter a device would build
        try (Cursor saved = suggestions()) {
            // Shows each saved query's text 1 in a plain one-line row.
            searchView().setSuggestionsAdapter(new SimpleCursorAdapter(appContext, android.R.layout.simple_list_item_1, saved,
                    new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
            // Clicking position 0 hands the first saved query, World, back to the search.
            fragment(controller.get()).onSuggestionClick(0);
            assertEquals(List.of("World story"), searchResults("World story"));
        }

        // with the search lists on the back stack the row pool stays shared: each module keeps its own rows
        controller.get().openModule("Feed", 2L, "module-world", false, false);
        // Feed 2's module shows card rows and the News module does not, so a row reused across
        // modules would fail one of these checks.
        assertTrue(waitForRow("World story") instanceof MaterialCardView);
        controller.get().openModule("Feed", 1L, "module-news", false, false);
        assertFalse(waitForRow("Sheet article") instanceof MaterialCardView);
    }

    @Test
    public void gotoChannelOpensTheItemsOwnFeedModule() {
        insertItem(appContext, 2L, "World story", null);
        // A FeedGroup module shows the story outside its own feed module.
        controller.get().openModule("FeedGroup", 4L, "module-headlines", false, false);
        waitForRow("World story");
        sheetAction(controller.get(), "World story", R.string.goto_channel);
        // goto_channel switches the content frame to module 2, which must show the same story.
        TestSupport.waitFor(() -> Long.valueOf(2L).equals(fragment(controller.get()).moduleId) && row(controller.get(), "World story") != null);
        // The result is a plain module list, not a group or a search.
        assertEquals(DisplayType.Module, fragment(controller.get()).moduleType);
    }

    @Test
    public void tapOpensTheItemInTheHost() {
        waitForRow("Sheet article").performClick();
        // The tap starts an ACTION_VIEW activity whose data is the article link built by
        // insertItem.
        Intent opened = shadowOf(appContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(item.getLink(), opened.getDataString());
    }
}
