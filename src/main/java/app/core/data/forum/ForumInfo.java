/*
 * Plain data for one node of a forum tree, linked to its parent through parentId; hasAccess starts
 * true.
 */
package app.core.data.forum;

/** One forum of a forum module's tree, as the forum server lists it. */
public class ForumInfo {
    public String id;
    public String name;
    /** "-1" for a top-level forum, never null. */
    public String parentId = "-1";
    /** The web address of a link forum, null for others. */
    public String url;
    public boolean isCategory;
    public boolean hasAccess = true;
    public boolean hasNewPost;
}
