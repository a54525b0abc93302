/*
 * Turns an RSS 1.0 document tree into a Feed. read rejects any root but rdf:RDF. It takes the
 * title, link and image from the channel and image elements beside the items, then builds one
 * FeedItem per item directly under the root.
 */
package app.feed.parser.syndication;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

/** RSS 1.0 (RDF): rdf:RDF with channel, image and item elements side by side; dates in dc:date. */
public class RdfParser extends SyndicationParser {

    public RdfParser(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    Feed.FeedTypeEnum getType() {
        return Feed.FeedTypeEnum.RDF;
    }

    @Override
    Feed read(Node root) {
        // Returning null makes parse report Failed and log that the document is not of this
        // format.
        if (!root.is(RDF, "RDF")) return null;
        Node channel = root.child(RSS1, "channel");
        Node image = root.child(RSS1, "image");
        // Channel and image are optional here; when one is missing, those feed fields stay null
        // and the document is still accepted.
        Feed feed = newFeed(channel != null ? channel.text(RSS1, "title") : null, channel != null ? channel.text(RSS1, "link") : null, image != null ? image.text(RSS1, "url") : null);
        for (Node node : root.all(RSS1, "item")) {
            FeedItem item = new FeedItem();
            item.setTitle(node.text(RSS1, "title"));
            item.setLink(node.text(RSS1, "link"));
            // Attributes are keyed by local name only, so rdf:about is found as "about"; without
            // it the guid falls back to the item's link.
            item.setGuid(first(node.attr("about"), item.getLink()));
            item.setDescription(node.text(RSS1, "description"));
            item.setAuthor(node.text(DC, "creator"));
            item.setPubDate(parseDate(node.text(DC, "date")));
            setThumbnail(item, node);
            feed.getFeedItems().add(item);
        }
        return feed;
    }
}
