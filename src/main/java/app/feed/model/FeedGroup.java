/*
 * Carries the list of feed guid strings for one module.
 */
package app.feed.model;

import java.util.List;

/**
 * The JSON data of a FeedGroup module: the guids of the feeds it shows.
 */
public class FeedGroup {
    public List<String> feeds;
}
