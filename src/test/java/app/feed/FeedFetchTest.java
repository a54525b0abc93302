/*
 * Robolectric tests of fetching feeds from a local test server. They cover a pull to refresh on
 * one Feed module and on the all-items list, and previews opened by a feed-link intent. They also
 * check the parsers' answers for success, an unchanged ETag, a wrong format and a missing file.
 * Each test builds MainActivity, takes the list fragment shown in the content frame, and waits
 * until the sync count is zero and no load task runs. Only then does it count the adapter's
 * non-null entries, because the adapter also holds null slots.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Objects;

import app.feed.list.FeedListFragment;
import app.feed.parser.syndication.AtomParser;
import app.feed.parser.syndication.ParseResponse;
import app.feed.parser.syndication.RssParser;

@RunWith(RobolectricTestRunner.class)
public class FeedFetchTest {

    /**
     * Base URL of the shared test server, set once for the whole class.
     */
    private static String base;

    @BeforeClass
    public static void startServer() {
        base = TestSupport.server().getBaseUrl();
    }

    @Test
    public void pullOnFeedModuleStoresNewItemsOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // The first stored module of type Feed; get() fails the test if there is none.
        Module module = app.database.getModules().stream().filter(m -> "Feed".equals(m.getType())).findFirst().get();
        activity.openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
        FeedListFragment list = shown(activity);
        // Nothing is fetched before the first pull, so the list starts empty.
        assertEquals(0, items(list));

        list.onRefresh();
        // All three conditions must hold together: the sync has ended, the reload it triggers has
        // ended, and rows have arrived. The count is therefore never read between the broadcast
        // and the reload.
        TestSupport.waitFor(() -> app.getSyncCount() == 0 && list.loadTask == null && items(list) > 0);
        assertEquals(5, items(list));

        // The server would answer 304 to the stored ETag; without it the whole feed comes again.
        for (Feed feed : app.database.getFeedsByModule(module.getModuleId())) {
            // Shows that the first sync saved the server's ETag, which SyncService stores only
            // after all of the feed's items.
            assertNotNull(feed.getETag());
            feed.setETag(null);
            app.database.updateFeed(feed);
        }
        list.onRefresh();
        TestSupport.waitFor(() -> app.getSyncCount() == 0 && list.loadTask == null);
        // Still five, because the full second fetch matched every item, so nothing was inserted
        // twice.
        assertEquals(5, items(list));
        // Read straight from the database with a limit of 100 and offset 0, so any duplicate rows
        // would show in this count.
        assertEquals(5, app.database.getFeedItemsByModule(module.getModuleId(), 100, 0).size());
    }

    @Test
    public void pullOnTheAllListFetchesTheFeedsOfEverySubscribedModule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext app = (ApplicationContext) activity.getApplication();
        // No module was opened, so the shown list is the all-items list.
        FeedListFragment list = shown(activity);
        list.onRefresh();
        TestSupport.waitFor(() -> app.getSyncCount() == 0 && list.loadTask == null && items(list) > 0);
        // News (RSS 5), World (Atom 3 + RDF 3), Podcast (3); the group, query and forum modules have no feeds.
        assertEquals(14, items(list));
    }

    @Test
    public void previewShowsTheItemsOfEachFormat() {
        // a feed link from another app starts the activity, or comes to the running one
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, feedLink("rss.xml")).setup();
        // Checks that the link intent resolves to MainActivity at all, and not only when it is
        // started directly.
        assertEquals(MainActivity.class.getName(), controller.get().getPackageManager().resolveActivity(feedLink("rss.xml"), 0).activityInfo.name);
        assertEquals(5, items(shown(controller.get())));
        // newIntent delivers the link to the same running activity, whose shown list then holds
        // the new feed's items.
        controller.newIntent(feedLink("atom.xml"));
        assertEquals(3, items(shown(controller.get())));
        controller.newIntent(feedLink("rdf.xml"));
        assertEquals(3, items(shown(controller.get())));
    }

    @Test
    public void previewOfAPageThatIsNoFeedShowsTheEmptyView() {
        FeedListFragment list = shown(Robolectric.buildActivity(MainActivity.class, feedLink("notafeed.html")).setup().get());
        // A page that parses as no format gives no items, so the empty view is shown and the
        // recycler is hidden.
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.GONE, list.recyclerView.getVisibility());
    }

    @Test
    public void parserAnswersNoChangeForTheSameETagAndFailsOnOtherFormats() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        Feed feed = new Feed();
        feed.setLink(base + "/feeds/rss.xml");
        // The first parse has no ETag to send, so it returns the full feed and reports the RSS
        // format.
        ParseResponse first = new RssParser(app).parse(feed);
        assertEquals(ParseResponse.Status.Success, first.getStatus());
        assertEquals(Feed.FeedTypeEnum.RSS, first.getFeed().getFeedType());
        // The same file fails under AtomParser, which is the status that makes SyncService.fetch
        // move on to the next type.
        assertEquals(ParseResponse.Status.Failed, new AtomParser(app).parse(feed).getStatus());

        feed.setETag(first.getFeed().getETag());
        // Sending the stored ETag returns NoChange, the status that syncFeeds skips.
        assertEquals(ParseResponse.Status.NoChange, new RssParser(app).parse(feed).getStatus());

        feed.setLink(base + "/feeds/missing.xml");
        // A missing file also returns Failed, the same status as a wrong format.
        assertEquals(ParseResponse.Status.Failed, new RssParser(app).parse(feed).getStatus());
    }

    private static Intent feedLink(String file) {
        // The RSS MIME type is given for every file, including Atom, RDF and HTML, so the type
        // alone never tells the format.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(base + "/feeds/" + file), "application/rss+xml");
    }

    /** The shown list once its first load has ended. */
    private static FeedListFragment shown(MainActivity activity) {
        // Runs pending fragment transactions so the content frame's fragment exists before the
        // lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        FeedListFragment list = (FeedListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // A set emptyView means the view has been created, and a null loadTask means the first
        // load has finished.
        TestSupport.waitFor(() -> list.emptyView != null && list.loadTask == null);
        return list;
    }

    private static int items(FeedListFragment list) {
        // A null adapter, before any load, counts as zero items.
        return list.adapter == null ? 0 : (int) list.adapter.getItems().stream().filter(Objects::nonNull).count();
    }
}
