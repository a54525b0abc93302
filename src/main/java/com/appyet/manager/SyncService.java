/*
 * Runs feed syncs on one daemon thread. syncModule and syncAll queue work through sync(), which
 * counts the work as pending, runs it and logs any exception. Afterwards, on the main thread, it
 * lowers the count and sends the package-local feed-update broadcast. For each feed, fetch picks a
 * parser and store inserts new items or rewrites changed ones; only after that are the feed's
 * type, ETag and last-modified time saved. prepareFeedItem fills in a missing guid, date and media
 * URL, and callers that show items without storing them use it too.
 */
package com.appyet.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.ErrorLogger;
import app.feed.parser.syndication.AtomParser;
import app.feed.parser.syndication.ParseResponse;
import app.feed.parser.syndication.RdfParser;
import app.feed.parser.syndication.RssParser;

/**
 * Fetches the feeds of a module, or of every subscribed module, in the background, stores their
 * new items and updates changed ones, then sends the feed-update broadcast.
 */
public class SyncService {

    private final ApplicationContext appContext;
    /**
     * Raised when a sync is queued and lowered on the main thread once the sync ends. A count of
     * zero therefore means every queued sync has finished and sent its broadcast.
     */
    private final AtomicInteger syncCount = new AtomicInteger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // One thread, so two syncs never look up and insert the same item at once.
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FeedSync");
        // A daemon thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        return thread;
    });

    public SyncService(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void syncModule(Long moduleId, boolean manual) {
        sync(() -> syncFeeds(appContext.database.getFeedsByModule(moduleId)));
    }

    public void syncAll(boolean manual) {
        sync(() -> {
            // The module list is read on the sync thread, not on the caller's thread.
            for (Module module : appContext.database.getModules()) {
                // FeedGroup, FeedQuery and Forum modules have no feeds of their own.
                if ("Feed".equals(module.getType()) || "Media".equals(module.getType())) {
                    syncFeeds(appContext.database.getFeedsByModule(module.getModuleId()));
                }
            }
        });
    }

    public int getSyncCount() {
        return syncCount.get();
    }

    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // Uses the link as the guid when there is none, so store has a key to match on later
        // syncs.
        if (item.getGuid() == null) item.setGuid(item.getLink());
        // An undated item gets the time it was prepared. Updates never copy the date, so a stored
        // item keeps the date from its first sync.
        if (item.getPubDate() == null) item.setPubDate(new Date());
        // An enclosure overrides any media URL the item already had; without an enclosure the
        // media URL is left as it is.
        if (item.getEnclosureLink() != null) item.setMediaUrl(item.getEnclosureLink());
    }

    /** Prepares each item with its own feed; stored and preview items are prepared alike. */
    public void prepareFeedItems(List<FeedItem> items, boolean stored) {
        for (FeedItem item : items) {
            if (item == null) continue;
            Feed feed = item.getFeed();
            // Items that have no feed object are matched to a cached feed by id. If the cache map
            // is null or has no entry for that id, the item is left unprepared.
            if (feed == null && appContext.feedCache.feedsById != null) feed = appContext.feedCache.feedsById.get(item.getFeedId());
            if (feed != null) prepareFeedItem(feed, item);
        }
    }

    private void sync(Runnable work) {
        // Counted before the work is queued, so getSyncCount is nonzero from the moment this call
        // returns.
        syncCount.incrementAndGet();
        executor.execute(() -> {
            try {
                work.run();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            mainHandler.post(() -> {
                syncCount.decrementAndGet();
                // setPackage limits delivery to receivers inside this app.
                appContext.sendBroadcast(new Intent(appContext.feedUpdateAction).setPackage(appContext.getPackageName()));
            });
        });
    }

    private void syncFeeds(List<Feed> feeds) {
        // A null list means there is nothing to sync, but the broadcast still follows.
        if (feeds == null) return;
        for (Feed feed : feeds) {
            try {
                ParseResponse response = fetch(feed);
                // NoChange and Failed both skip the feed, leaving its stored ETag, type and items
                // untouched.
                if (response.getStatus() != ParseResponse.Status.Success) continue;
                Feed fetched = response.getFeed();
                for (FeedItem item : fetched.getFeedItems()) {
                    store(feed, item);
                }
                // Stored last, so a sync that broke off fetches the whole feed again.
                feed.setFeedType(fetched.getFeedType());
                feed.setETag(fetched.getETag());
                feed.setLastModified(fetched.getLastModified());
                appContext.database.updateFeed(feed);
            } catch (Exception ex) {
                // A failure on one feed is logged, and the loop moves on to the next feed.
                ErrorLogger.logException(ex);
            }
        }
    }

    /** Tries the parser of the feed's known type first, then RSS, Atom and RDF. */
    private ParseResponse fetch(Feed feed) {
        // For example, a feed stored as ATOM is tried in the order ATOM, RSS, RDF. A feed with no
        // known type keeps the order RSS, ATOM, RDF.
        List<Feed.FeedTypeEnum> types = new ArrayList<>(Arrays.asList(Feed.FeedTypeEnum.RSS, Feed.FeedTypeEnum.ATOM, Feed.FeedTypeEnum.RDF));
        if (feed.getFeedType() != null) {
            types.remove(feed.getFeedType());
            types.add(0, feed.getFeedType());
        }
        ParseResponse response = null;
        for (Feed.FeedTypeEnum type : types) {
            if (type == Feed.FeedTypeEnum.ATOM) response = new AtomParser(appContext).parse(feed);
            else if (type == Feed.FeedTypeEnum.RDF) response = new RdfParser(appContext).parse(feed);
            else response = new RssParser(appContext).parse(feed);
            // Both Success and NoChange end the search; only Failed moves on. When every parser
            // fails, the response from the last type tried is returned.
            if (response.getStatus() != ParseResponse.Status.Failed) break;
        }
        return response;
    }

    /** Inserts an item not known by guid or link; a known one is written only when its content changed. */
    private void store(Feed feed, FeedItem item) {
        prepareFeedItem(feed, item);
        // The lookup is given this feed's id together with the item's guid and link.
        FeedItem known = appContext.database.findFeedItem(feed.getFeedId(), item.getGuid(), item.getLink());
        if (known == null) {
            // New marks items that this sync saw for the first time.
            item.setFlag(FeedItem.FlagEnum.New);
            appContext.database.insertFeedItem(item);
        } else if (!Objects.equals(known.getTitle(), item.getTitle()) || !Objects.equals(known.getDescription(), item.getDescription()) || !Objects.equals(known.getEnclosureLink(), item.getEnclosureLink())) {
            // Only title, description and enclosure link decide whether an item changed. Author,
            // thumbnail and the other enclosure fields are copied along, but a change in them
            // alone is never written.
            known.setTitle(item.getTitle());
            known.setDescription(item.getDescription());
            known.setAuthor(item.getAuthor());
            known.setThumbnail(item.getThumbnail());
            known.setEnclosureLink(item.getEnclosureLink());
            known.setEnclosureType(item.getEnclosureType());
            known.setEnclosureLength(item.getEnclosureLength());
            known.setMediaUrl(item.getMediaUrl());
            // Updated replaces whatever flag the stored item had before.
            known.setFlag(FeedItem.FlagEnum.Updated);
            appContext.database.updateFeedItem(known);
        }
    }
}
