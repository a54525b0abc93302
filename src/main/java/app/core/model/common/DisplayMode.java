/*
 * Names the kinds of topic listing a forum screen can show.
 */
package app.core.model.common;

/**
 * Which topic list a ForumTopicFragment shows.
 */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
