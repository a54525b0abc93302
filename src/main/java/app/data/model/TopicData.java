/*
 * Plain data for one listed topic: display texts, counters, dates and flags for what the current
 * user may do to it. TopicItem carries the same fields plus a row type and a forum name.
 */
package app.data.model;

import java.util.Date;

/** One topic as the forum server lists it. */
public class TopicData {
    public String forumId;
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
