/*
 * Maps an Atom document tree onto a Feed with one FeedItem per entry. Each entry fills the item's
 * link, text, author, date, enclosure and thumbnail fields.
 */
package app.feed.parser.syndication;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

/** Atom 1.0: feed/entry, with link rel="alternate" (the default rel) and rel="enclosure". */
public class AtomParser extends SyndicationParser {

    public AtomParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    Feed.FeedTypeEnum getType() {
        return Feed.FeedTypeEnum.ATOM;
    }

    @Override
    Feed read(Node root) {
        // Any other root element gives null rather than an empty feed.
        if (!root.is(ATOM, "feed")) return null;
        Node alternate = link(root, "alternate");
        // The feed image prefers logo over icon.
        Feed feed = newFeed(root.text(ATOM, "title"), alternate != null ? alternate.attr("href") : null, first(root.text(ATOM, "logo"), root.text(ATOM, "icon")));
        for (Node entry : root.all(ATOM, "entry")) {
            FeedItem item = new FeedItem();
            item.setGuid(entry.text(ATOM, "id"));
            item.setTitle(entry.text(ATOM, "title"));
            alternate = link(entry, "alternate");
            item.setLink(alternate != null ? alternate.attr("href") : null);
            // Full content is preferred to summary.
            item.setDescription(first(entry.text(ATOM, "content"), entry.text(ATOM, "summary")));
            // An entry without its own author takes the feed-level author.
            Node author = entry.child(ATOM, "author") != null ? entry.child(ATOM, "author") : root.child(ATOM, "author");
            item.setAuthor(author != null ? author.text(ATOM, "name") : null);
            // The published date is tried before updated.
            item.setPubDate(parseDate(first(entry.text(ATOM, "published"), entry.text(ATOM, "updated"))));
            setEnclosure(item, link(entry, "enclosure"), "href");
            setThumbnail(item, entry);
            feed.getFeedItems().add(item);
        }
        return feed;
    }

    private static Node link(Node parent, String rel) {
        for (Node link : parent.all(ATOM, "link")) {
            // A link without rel counts as alternate; the first matching link wins, and null means
            // there is none.
            if (rel.equals(first(link.attr("rel"), "alternate"))) return link;
        }
        return null;
    }
}
