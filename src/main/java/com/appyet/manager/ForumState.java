/*
 * Two public fields that a forum list writes and its host reads; this class never checks or clears
 * them.
 */
package com.appyet.manager;

import app.base.data.forum.ForumConversation;
import app.data.model.TopicItem;

/**
 * The forum row a list hands to the host: set just before the host's listener is called.
 */
public class ForumState {
    public ForumConversation selectedConversation;
    public TopicItem selectedTopic;
}
