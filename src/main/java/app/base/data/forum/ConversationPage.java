/*
 * Holds the conversations returned for one page of results.
 */
package app.base.data.forum;

import java.util.List;

/** One page of the signed-in user's private conversations. */
public class ConversationPage {
    public List<ForumConversation> conversations;
}
