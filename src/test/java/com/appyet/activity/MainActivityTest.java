/*
 * Drives MainActivity under Robolectric and checks which content fragment it shows in four cases:
 * at start, for each seeded module picked from the side module list, for a search intent followed
 * by back, and after a portrait-to-landscape rotation of a filled feed list. Each test builds its
 * own activity. Every read of the content goes through content(), which drains the main looper
 * first, so fragment transactions posted by a click or an intent have run before an assertion
 * looks. The module list puts the download entry at position 1 and module i at position i + 2.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.love.spells.solutions.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.feed.core.type.DisplayType;
import app.feed.list.FeedListFragment;
import app.forum.conversation.ForumBrowseRootFragment;

/** The start: the All list shows, every module opens, a system search opens results, rotation keeps the list. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs once before any test in this class, ahead of every activity build.
     */
    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    /**
     * Idling first commits pending fragment transactions; without it the fragment replaced by the
     * last click would still be found under the tag.
     */
    static Fragment content(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    @Test
    public void startsWithAllArticlesAndOpensEveryModule() {
        // setup() takes the activity through create, start and resume, so the initial All list is
        // already attached.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DisplayType.All, ((FeedListFragment) content(activity)).moduleType);
        RecyclerView recycler = activity.findViewById(R.id.feeditem_recycler);
        assertTrue(activity.findViewById(R.id.swipe_container).isShown());
        // Either view passing is enough, because whether the All list ends up empty or with rows
        // depends on what the store holds.
        TestSupport.waitFor(() -> activity.findViewById(R.id.empty).isShown() || recycler.isShown());

        ListView moduleList = activity.findViewById(R.id.module_list);
        // The bottom bar is what reveals the module list; the item clicks below act on that list.
        activity.findViewById(R.id.bottom_bar).performClick();
        assertEquals(View.VISIBLE, moduleList.getVisibility());
        List<Module> modules = ((ApplicationContext) activity.getApplication()).database.getModules();
        for (int i = 0; i < modules.size(); i++) {
            Module module = modules.get(i);
            // Modules start two rows down, so module 0 is clicked at position 2 and module 5 at
            // position 7.
            moduleList.performItemClick(null, i + 2, 0);
            Fragment shown = content(activity);
            // Forum modules open a forum fragment with the tab frame shown; every other type opens
            // a FeedListFragment bound to that module's id with the tab frame gone.
            if (module.getType().equals("Forum")) {
                assertTrue(shown instanceof ForumBrowseRootFragment);
                assertTrue(activity.findViewById(R.id.home_tab_frame).isShown());
            } else {
                assertEquals(module.getModuleId(), ((FeedListFragment) shown).moduleId);
                assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
            }
        }
        // Position 1 is the fixed entry that opens the download list.
        moduleList.performItemClick(null, 1, 0);
        assertEquals(DisplayType.Download, ((FeedListFragment) content(activity)).moduleType);

        // an unsubscribed module is gone the next time the list shows
        ((ApplicationContext) activity.getApplication()).database.setModuleSubscribed(modules.get(0).getModuleId(), false);
        activity.findViewById(R.id.bottom_bar).performClick();
        // The modules list was fetched before the unsubscribe, so it still counts the dropped
        // module: with six seeded modules the list holds two fixed rows plus five modules, which
        // is 6 + 1.
        assertEquals(modules.size() + 1, moduleList.getCount());
        // With module 0 gone, the former second module moves up to position 2.
        assertEquals(modules.get(1).getName(), moduleList.getItemAtPosition(2));
    }

    @Test
    public void systemSearchOpensResults() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent delivers ACTION_SEARCH to the running activity instead of starting a new one.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "moon"));
        assertEquals(DisplayType.Search, ((FeedListFragment) content(controller.get())).moduleType);
        // The query text becomes the action bar title.
        assertEquals("moon", controller.get().getSupportActionBar().getTitle().toString());
        // back returns to the All list and its title
        controller.get().onBackPressed();
        assertEquals(DisplayType.All, ((FeedListFragment) content(controller.get())).moduleType);
        assertEquals(controller.get().getString(R.string.all_articles), controller.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void rotationKeepsTheFirstItemAndLaysOutColumnsAndAdSlotsAnew() {
        // Qualifiers are set before the build so the activity first lays out as a 411dp-wide
        // portrait phone.
        RuntimeEnvironment.setQualifiers("w411dp-h731dp-port");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // Forty items in feed 1 are enough to scroll to position 30; item i is published at minute
        // i.
        for (int i = 0; i < 40; i++) {
            FeedItem item = new FeedItem();
            item.setFeedId(1L);
            item.setGuid("g" + i);
            item.setTitle("Article " + i);
            item.setPubDate(new Date(i * 60000L));
            app.database.insertFeedItem(item);
        }
        // Opens the feed module with id 1 directly, without going through the module list.
        activity.openModule("Feed", 1L, "module-news", false, false);
        FeedListFragment list = (FeedListFragment) content(activity);
        // The list counts as loaded only once its task is cleared and an adapter exists.
        TestSupport.waitFor(() -> list.loadTask == null && list.adapter != null);
        list.recyclerView.scrollToPosition(30);
        // Advancing the clock lets the scroll lay out before the visible position is read.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        GridLayoutManager portrait = (GridLayoutManager) list.recyclerView.getLayoutManager();
        // This item is recorded so the rotation check can require the same item to stay first.
        FeedItem first = list.adapter.getItem(portrait.findFirstCompletelyVisibleItemPosition());
        // the first ad slot follows one row: one item in one column, two in two
        assertEquals(1, portrait.getSpanCount());
        // Ad slots appear as null entries in the adapter, which is why the count below filters
        // nulls.
        assertNull(list.adapter.getItem(2));

        // "+land" adds to the current qualifiers, so only the orientation changes.
        RuntimeEnvironment.setQualifiers("+land");
        // The same-instance checks below require the activity to handle this change without being
        // recreated, so the fragment and adapter survive and must rebuild their columns and slots
        // in place.
        controller.configurationChange(app.getResources().getConfiguration());
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertSame(activity, controller.get());
        assertSame(list, content(activity));
        GridLayoutManager landscape = (GridLayoutManager) list.recyclerView.getLayoutManager();
        assertEquals(2, landscape.getSpanCount());
        assertNull(list.adapter.getItem(3));
        assertNotNull(list.adapter.getItem(2));
        // An exact count of 40 catches both items lost and items duplicated while the slots were
        // rebuilt.
        assertEquals(40, list.adapter.getItems().stream().filter(Objects::nonNull).count());
        assertSame(first, list.adapter.getItem(landscape.findFirstCompletelyVisibleItemPosition()));
    }
}
