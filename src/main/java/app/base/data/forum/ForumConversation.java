/*
 * Plain data for one private conversation; author names a participant, whose entry in participants
 * holds the username bytes and icon address.
 */
package app.base.data.forum;

import java.util.Date;
import java.util.HashMap;

/** A private conversation; participants maps a user id to {"username": byte[], "icon_url": String}. */
public class ForumConversation {
    public String conversationId;
    public String title;
    /** The user id of the author, a key of participants. */
    public String author;
    public Date date;
    public HashMap<String, Object> participants;
}
