package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.provider.SuggestionProvider;
import com.love.spells.solutions.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.feed.core.type.DisplayType;
import app.feed.list.FeedListFragment;
import app.forum.conversation.ForumBrowseRootFragment;

/** The start: the All list shows, every module opens, a system search opens results. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    static Fragment content(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    @Test
    public void startsWithAllArticlesAndOpensEveryModule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DisplayType.All, ((FeedListFragment) content(activity)).moduleType);
        RecyclerView recycler = activity.findViewById(R.id.feeditem_recycler);
        assertTrue(activity.findViewById(R.id.swipe_container).isShown());
        TestSupport.waitFor(() -> activity.findViewById(R.id.empty).isShown() || recycler.isShown());

        ListView moduleList = activity.findViewById(R.id.module_list);
        activity.findViewById(R.id.bottom_bar).performClick();
        assertEquals(View.VISIBLE, moduleList.getVisibility());
        List<Module> modules = ((ApplicationContext) activity.getApplication()).database.getModules();
        for (int i = 0; i < modules.size(); i++) {
            Module module = modules.get(i);
            moduleList.performItemClick(null, i + 2, 0);
            Fragment shown = content(activity);
            if (module.getType().equals("Forum")) {
                assertTrue(shown instanceof ForumBrowseRootFragment);
                assertTrue(activity.findViewById(R.id.home_tab_frame).isShown());
            } else {
                assertEquals(module.getModuleId(), ((FeedListFragment) shown).moduleId);
                assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
            }
        }
        moduleList.performItemClick(null, 1, 0);
        assertEquals(DisplayType.Download, ((FeedListFragment) content(activity)).moduleType);
    }

    @Test
    public void systemSearchKeepsTheQueryAndOpensResults() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "moon"));
        FeedListFragment results = (FeedListFragment) content(controller.get());
        assertEquals(DisplayType.Search, results.moduleType);
        Uri suggestions = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/suggestions");
        TestSupport.waitFor(() -> {
            try (Cursor cursor = controller.get().getContentResolver().query(suggestions, null, "query = ?", new String[]{"moon"}, null)) {
                return cursor != null && cursor.getCount() == 1;
            }
        });
        // back returns to the All list
        controller.get().onBackPressed();
        assertEquals(DisplayType.All, ((FeedListFragment) content(controller.get())).moduleType);
    }
}
