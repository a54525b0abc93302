package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.context.ServerSettings;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.feed.model.FeedGroup;

/** The store's SQL rules: seeding, paging, sort, hide-read, search, delete/undo, unsubscribe, groups, queries, sync calls. */
@RunWith(RobolectricTestRunner.class)
public class FeedDatabaseTest {
    private ApplicationContext app;
    private FeedDatabase db;

    @Before
    public void setUp() {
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
        assertEquals(Arrays.asList("Feed", "Feed", "Media", "FeedGroup", "FeedQuery", "Forum"), types);
        assertEquals(base + "/forum/mobiquo", new Gson().fromJson(db.getModule(6L).getJsonData(), java.util.Map.class).get("url"));
        db.seedIfEmpty(app.metadata, "http://localhost:1");
        assertEquals(base + "/feeds/rss.xml", db.getFeedsByModule(1L).get(0).getLink());
    }

    @Test
    public void listsPageSortSearchAndHideRead() {
        // B00..B59 at minutes in a shuffled order: newest B54, oldest B01
        for (int i = 0; i < 60; i++) add(db, 1, String.format("B%02d", (i * 7 + 1) % 60), i);
        FeedItem quoted = item(3, "It's RDF", 100);
        quoted.setDescription("Quoted text");
        db.insertFeedItem(quoted);

        assertEquals(50, db.getFeedItemsByModule(1L, 50, 0).size());
        List<String> second = titles(db.getFeedItemsByModule(1L, 50, 50));
        assertEquals(10, second.size());
        assertEquals("B01", second.get(9));
        String[] firsts = {"B54", "B01", "B00", "B59"};
        for (int order = 0; order < 4; order++) {
            app.preferences.setSortOrder(order);
            assertEquals(firsts[order], db.getFeedItemsByModule(1L, 1, 0).get(0).getTitle());
        }
        assertEquals(Arrays.asList("It's RDF"), titles(db.searchFeedItems("It's", 50, 0)));
        assertEquals(Arrays.asList("It's RDF"), titles(db.searchFeedItems("quoted", 50, 0)));

        db.setRead(db.getFeedItemsByModule(1L, 1, 0).get(0), true);
        app.preferences.setHideRead(true);
        assertFalse(titles(db.getAllFeedItems(100, 0)).contains("B59"));
        assertEquals(60, db.getAllFeedItems(100, 0).size());
    }

    @Test
    public void deleteUndoUnsubscribeAndCleanUp() {
        FeedItem atom = add(db, 2, "Atom", 1);
        FeedItem rdf = add(db, 3, "Rdf", 2);
        FeedItem news = add(db, 1, "News", 3);
        assertEquals(2, db.deleteFeedItems(Arrays.asList(atom, null, rdf), true));
        assertEquals(Arrays.asList("News"), titles(db.getAllFeedItems(50, 0)));
        assertEquals(2, db.deleteFeedItems(Arrays.asList(atom, rdf), false));
        assertEquals(3, db.getAllFeedItems(50, 0).size());

        db.setModuleSubscribed(2L, false);
        assertEquals(Arrays.asList("News"), titles(db.getAllFeedItems(50, 0)));
        assertEquals(5, db.getModules().size());
        db.cleanUp();
        assertNull(db.getFeedItem(atom.getFeedItemId()));
        assertTrue(db.getFeedsByModule(2L).isEmpty());
        assertNotNull(db.getFeedItem(news.getFeedItemId()));
    }

    @Test
    public void groupQueryDownloadsAndReload() {
        FeedItem news = add(db, 1, "News", 1);
        add(db, 2, "Atom", 2);
        FeedItem rdf = add(db, 3, "Rdf", 3);
        FeedItem pod = item(4, "Pod", 4);
        pod.setEnclosureLink("http://localhost/pod.mp3");
        db.insertFeedItem(pod);

        FeedGroup group = new Gson().fromJson(db.getModule(4L).getJsonData(), FeedGroup.class);
        assertEquals(Arrays.asList("Atom", "News"), titles(db.getFeedItemsByFeedGroup(group, 50, 0)));
        db.setStar(rdf.getFeedItemId(), true);
        assertEquals(Arrays.asList("Rdf"), titles(app.feedCache.queryModuleItems(db.getModule(5L), 50, 0)));
        String downloads = "EnclosureLink is not null AND IsDeleted = 0";
        assertEquals(Arrays.asList("Pod"), titles(db.getFeedItemsWhere(downloads, Arrays.asList(pod.getFeedItemId(), news.getFeedItemId()), 50, 0)));
        assertTrue(db.getFeedItemsWhere(downloads, new ArrayList<>(), 50, 0).isEmpty());

        db.markQueryRead("IsStar = 1");
        db.markModuleRead(4L);
        app.preferences.setHideRead(true);
        assertEquals(Arrays.asList("Pod"), titles(db.getAllFeedItems(50, 0)));

        List<FeedItem> fresh = db.reloadFeedItems(Arrays.asList(null, news, null));
        assertEquals(1, fresh.size());
        assertEquals(Long.valueOf(1), fresh.get(0).getFeed().getFeedId());
        assertFalse(fresh.get(0).compare(news, app));
        news.applyChange(fresh.get(0));
        assertTrue(news.getIsRead());
        assertTrue(fresh.get(0).compare(news, app));
    }

    @Test
    public void syncCallsFindAndUpdateKeepingTheUsersState() {
        FeedItem item = add(db, 1, "Old", 1);
        db.setRead(item, true);
        FeedItem known = db.findFeedItem(1L, "g-Old", null);
        assertEquals(item.getFeedItemId(), db.findFeedItem(1L, null, item.getLink()).getFeedItemId());
        assertNull(db.findFeedItem(2L, "g-Old", null));
        known.setTitle("New");
        known.setIsRead(false);
        db.updateFeedItem(known);
        FeedItem stored = db.getFeedItem(item.getFeedItemId());
        assertEquals("New", stored.getTitle());
        assertTrue(stored.getIsRead());

        Feed feed = db.getFeedsByModule(1L).get(0);
        feed.setETag("\"v2\"");
        feed.setFeedType(Feed.FeedTypeEnum.RSS);
        db.updateFeed(feed);
        assertEquals("\"v2\"", db.getFeedsByModule(1L).get(0).getETag());
        assertEquals(Feed.FeedTypeEnum.RSS, db.getFeedsByModule(1L).get(0).getFeedType());
    }
}
