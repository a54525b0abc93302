/*
 * Turns an RSS 2.0 document tree into a Feed. read needs an un-namespaced rss root with a channel
 * child, and builds one FeedItem per channel item. The enclosure is set before the thumbnail so
 * that setThumbnail can fall back to an image enclosure.
 */
package app.feed.parser.syndication;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

/** RSS 2.0 (and 0.9x): rss/channel/item. */
public class RssParser extends SyndicationParser {

    public RssParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    Feed.FeedTypeEnum getType() {
        return Feed.FeedTypeEnum.RSS;
    }

    @Override
    Feed read(Node root) {
        // A root that is not rss, or an rss with no channel, gives null, which parse reports as
        // Failed.
        Node channel = root.is("", "rss") ? root.child("", "channel") : null;
        if (channel == null) return null;
        Node image = channel.child("", "image");
        Feed feed = newFeed(channel.text("", "title"), channel.text("", "link"), image != null ? image.text("", "url") : null);
        for (Node node : channel.all("", "item")) {
            FeedItem item = new FeedItem();
            item.setGuid(node.text("", "guid"));
            item.setTitle(node.text("", "title"));
            item.setLink(node.text("", "link"));
            item.setDescription(node.text("", "description"));
            // The plain author element wins; dc:creator is used only when the author element is
            // absent or blank.
            item.setAuthor(first(node.text("", "author"), node.text(DC, "creator")));
            // pubDate is preferred over dc:date; when neither parses, parseDate leaves the date
            // null.
            item.setPubDate(parseDate(first(node.text("", "pubDate"), node.text(DC, "date"))));
            setEnclosure(item, node.child("", "enclosure"), "url");
            setThumbnail(item, node);
            feed.getFeedItems().add(item);
        }
        return feed;
    }
}
