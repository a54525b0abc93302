/*
 * One entry of the MetadataModuleFeedSqls list, deserialised by Gson.
 */
package com.appyet.metadata;

/**
 * The items of a FeedQuery module: Query is an SQL where clause over the FeedItem table.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
