/*
 * Shared lookups of feeds and feed metadata, plus the item query for FeedQuery modules. The public
 * fields are plain references that callers assign. queryModuleItems maps a module to its metadata
 * SQL and hands that SQL to FeedDatabase.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The stored feeds by id and their metadata entries (the first whose Guid matches), shared by the
 * lists; FeedListFragment fills them on every load, before any reader.
 */
public class FeedCache {
    private final ApplicationContext appContext;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * The items of a FeedQuery module: those matching its metadata query.
     */
    public List<FeedItem> queryModuleItems(Module module, long limit, long offset) {
        // Linear scan in which the first entry with this module id wins; a module with no entry
        // yields an empty list, not null.
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            if (sql.ModuleId == module.getModuleId()) {
                // ids is null, so the where clause alone selects, still inside FeedDatabase's
                // subscribed, not-deleted and hide-read filters and its sort order.
                return appContext.database.getFeedItemsWhere(sql.Query, null, limit, offset);
            }
        }
        return new ArrayList<>();
    }
}
