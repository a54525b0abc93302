/*
 * Names the sources of articles an article list can show.
 */
package app.feed.core.type;

/**
 * Which articles a FeedListFragment lists.
 */
public enum DisplayType {
    All, Module, FeedGroup, Media, Search, FeedQuery, Download, Preview
}
