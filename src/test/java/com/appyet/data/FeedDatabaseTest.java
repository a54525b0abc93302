/*
 * Exercises FeedDatabase directly through the application's instance. It covers the seeded module
 * rows and their server-based URLs, text search, reloading a mix of stored and unsaved items, and
 * the find and update calls used by sync. The static helpers item, add and titles are shared with
 * FeedListStoreTest. item builds a FeedItem with guid "g-" plus the title, a localhost link and a
 * publish time of minute times 60000 ms, and add also inserts it.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;
import com.appyet.context.ServerSettings;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The store's rules no list test reaches: seeding with the server URL, the search parameter, the sync calls, reloading only stored items. */
@RunWith(RobolectricTestRunner.class)
public class FeedDatabaseTest {
    private ApplicationContext app;
    private FeedDatabase db;

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        // The database is read from the Robolectric application, so tests see the rows it has
        // seeded.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
    }

    static FeedItem item(long feedId, String title, long minute) {
        FeedItem item = new FeedItem();
        item.setFeedId(feedId);
        item.setGuid("g-" + title);
        item.setTitle(title);
        item.setLink("http://localhost/" + title);
        item.setPubDate(new Date(minute * 60000L));
        return item;
    }

    static FeedItem add(FeedDatabase db, long feedId, String title, long minute) {
        FeedItem item = item(feedId, title, minute);
        db.insertFeedItem(item);
        return item;
    }

    /**
     * Null entries are skipped, so ad slots in adapter lists never reach the title comparison.
     */
    static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) if (item != null) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void seedsEveryModuleTypeOnceWithTheServerUrl() {
        String base = ServerSettings.getBaseUrl(app);
        List<String> types = new ArrayList<>();
        for (Module m : db.getModules()) types.add(m.getType());
        // Module ids follow this seed order: the Forum module, sixth, is read below as id 6.
        assertEquals(Arrays.asList("Feed", "Feed", "Media", "FeedGroup", "FeedQuery", "Forum"), types);
        // The forum module keeps its URL as the "url" key of a JSON object built from the server
        // base URL.
        assertEquals(base + "/forum/mobiquo", new Gson().fromJson(db.getModule(6L).getJsonData(), java.util.Map.class).get("url"));
        // A second seeding with another URL must change nothing, because the store is no longer
        // empty.
        db.seedIfEmpty(app.metadata, "http://localhost:1");
        assertEquals(base + "/feeds/rss.xml", db.getFeedsByModule(1L).get(0).getLink());
    }

    @Test
    public void searchTakesTheTermAsAParameter() {
        // The apostrophe in the term must match literally rather than break the search.
        FeedItem quoted = item(3, "It's RDF", 1);
        quoted.setDescription("Quoted text");
        db.insertFeedItem(quoted);
        assertEquals(Arrays.asList("It's RDF"), titles(db.searchFeedItems("It's", 50, 0)));
        // The lower-case term finds "Quoted text", so the search covers the description and
        // matches regardless of case.
        assertEquals(Arrays.asList("It's RDF"), titles(db.searchFeedItems("quoted", 50, 0)));
    }

    @Test
    public void reloadLeavesOutPreviewItems() {
        FeedItem stored = add(db, 1, "Stored", 1);
        FeedItem other = add(db, 1, "Other", 2);
        // a preview item hangs off feed -1 and may carry the id of an unrelated stored row
        FeedItem preview = item(-1, "Preview", 3);
        // The borrowed id points at "Other", so a reload that went by id alone would wrongly
        // return it.
        preview.setFeedItemId(other.getFeedItemId());
        // The null and the preview are both dropped, so the result is shorter than the input and
        // positions do not line up.
        assertEquals(Arrays.asList("Stored"), titles(db.reloadFeedItems(Arrays.asList(null, stored, preview))));
    }

    @Test
    public void syncCallsFindAndUpdateKeepingTheUsersState() {
        FeedItem item = add(db, 1, "Old", 1);
        // Read is set before the lookup, so the found copy carries the user's read state.
        db.setRead(item, true);
        FeedItem known = db.findFeedItem(1L, "g-Old", null);
        // With no guid, the lookup falls back to the link.
        assertEquals(item.getFeedItemId(), db.findFeedItem(1L, null, item.getLink()).getFeedItemId());
        // The feed id scopes the guid: the same guid under feed 2 finds nothing.
        assertNull(db.findFeedItem(2L, "g-Old", null));
        known.setTitle("New");
        // The copy is set to unread, yet the stored row stays read, so an update changes content
        // but keeps the user's state.
        known.setIsRead(false);
        db.updateFeedItem(known);
        FeedItem stored = db.reloadFeedItems(Collections.singletonList(item)).get(0);
        assertEquals("New", stored.getTitle());
        assertTrue(stored.getIsRead());
    }
}
