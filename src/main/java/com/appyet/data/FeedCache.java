package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The stored feeds by id and their metadata entries (the first whose Guid matches), shared by the
 * lists; FeedListFragment rebuilds them on every load.
 */
public class FeedCache {
    private final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
        feeds = appContext.database.getFeeds();
        for (Feed feed : feeds) {
            feedsById.put(feed.getFeedId(), feed);
            for (MetadataModuleFeed mlf : appContext.metadata.MetadataModuleFeeds) {
                if (mlf.Guid.equals(feed.getGuid())) {
                    metadataFeedsById.put(feed.getFeedId(), mlf);
                    break;
                }
            }
        }
    }

    /**
     * The items of a FeedQuery module: those matching its metadata query.
     */
    public List<FeedItem> queryModuleItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            if (sql.ModuleId == module.getModuleId()) {
                return appContext.database.getFeedItemsWhere(sql.Query, null, limit, offset);
            }
        }
        return new ArrayList<>();
    }
}
