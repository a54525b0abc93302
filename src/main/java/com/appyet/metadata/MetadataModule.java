/*
 * One entry of the MetadataModules list, filled by Gson through its public fields.
 */
package com.appyet.metadata;

/**
 * A module of the app. Type is one of "Feed", "Media", "FeedGroup", "FeedQuery" and "Forum";
 * JsonData holds a FeedGroup's feed guids or a Forum's url.
 */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
