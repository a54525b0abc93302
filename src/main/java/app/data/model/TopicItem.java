/*
 * Plain data for one list row whose type tells a forum row from a topic row. Field for field it
 * repeats TopicData and adds type and forumName.
 */
package app.data.model;

import java.util.Date;

/** One row of a topic list: a topic, or a subscribed forum above the topics. */
public class TopicItem {

    /** The row kinds; the list's view types are their ordinals. */
    public enum ItemType {
        Forum, Topic
    }

    /**
     * Forum has ordinal 0 and Topic ordinal 1, so reordering the constants changes the view type
     * numbers.
     */
    public ItemType type;
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public String authorDisplayName;
    public String authorName;
    public String authorLogin;
    public String shortContent;
    public String iconUrl;
    public boolean hasNewPost;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean isApproved;
}
