/*
 * An enum with a single constant, FeedArticleView.
 */
package app.feed.core.type;

public enum FeedEvent {
    FeedArticleView
}
