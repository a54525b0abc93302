/*
 * Fetches a feed over HTTP and builds a small element tree from the body, which a subclass's read
 * turns into a Feed. The fetch sends the feed's saved ETag and Last-Modified as conditional
 * headers, and a 304 answer yields NoChange. On success the response's validators are copied onto
 * the result. The static helpers fill enclosure, thumbnail and date fields the same way for every
 * format, and Node is the tree that read walks.
 */
package app.feed.parser.syndication;

import android.util.Xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.util.ErrorLogger;

/**
 * Shared part of the RSS, Atom and RDF parsers: fetches the feed link over HTTP, conditional on
 * the feed's ETag and Last-Modified, and reads the document into a small element tree that each
 * format walks.
 */
public abstract class SyndicationParser {

    static final String ATOM = "http://www.w3.org/2005/Atom";
    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    static final String RSS1 = "http://purl.org/rss/1.0/";
    static final String DC = "http://purl.org/dc/elements/1.1/";
    static final String MEDIA = "http://search.yahoo.com/mrss/";

    /**
     * Captures the first quoted src of an img tag in any letter case; an unquoted src is not
     * matched.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    // RFC 822 (RSS) first, then ISO 8601 (Atom, dc:date); a date alone last, as it matches any ISO prefix.
    private static final String[] DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    protected final ApplicationContext appContext;

    SyndicationParser(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    abstract Feed.FeedTypeEnum getType();

    /** The feed the document's root holds, or null when the document is not of this format. */
    abstract Feed read(Node root);

    /**
     * Every outcome is a ParseResponse and nothing is thrown. Any exception, including a non-200
     * status, is logged and becomes Failed, and the connection is always disconnected.
     */
    public ParseResponse parse(Feed feed) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The conditional headers are sent only when earlier validators were saved, so a first
            // fetch is unconditional.
            if (feed.getETag() != null) connection.setRequestProperty("If-None-Match", feed.getETag());
            if (feed.getLastModified() != null) connection.setRequestProperty("If-Modified-Since", feed.getLastModified());
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ParseResponse(ParseResponse.Status.NoChange, null);
            }
            // Any status other than 200 or 304 is thrown here so that the catch below logs it and
            // returns Failed.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + feed.getLink());
            }
            Node root;
            try (InputStream in = connection.getInputStream()) {
                root = Node.read(in);
            }
            // Node.read returns null only when no element was opened; that case and a format
            // mismatch both end as Failed.
            Feed result = root == null ? null : read(root);
            if (result == null) {
                ErrorLogger.logDebug("Not a " + getType() + " feed: " + feed.getLink());
                return new ParseResponse(ParseResponse.Status.Failed, null);
            }
            result.setFeedType(getType());
            // Both headers are copied as the server sent them, so a missing header sets the field
            // to null and the next fetch sends no such condition.
            result.setETag(connection.getHeaderField("ETag"));
            result.setLastModified(connection.getHeaderField("Last-Modified"));
            return new ParseResponse(ParseResponse.Status.Success, result);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            return new ParseResponse(ParseResponse.Status.Failed, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static Feed newFeed(String title, String link, String imageLink) {
        Feed feed = new Feed();
        feed.setTitle(title);
        feed.setLink(link);
        feed.setImageLink(imageLink);
        feed.setFeedItems(new ArrayList<>());
        return feed;
    }

    /**
     * Does nothing without the URL attribute. A missing or non-numeric length is stored as null,
     * because Long.valueOf throws NumberFormatException in both cases.
     */
    static void setEnclosure(FeedItem item, Node enclosure, String urlAttribute) {
        if (enclosure == null || enclosure.attr(urlAttribute) == null) return;
        item.setEnclosureLink(enclosure.attr(urlAttribute));
        item.setEnclosureType(enclosure.attr("type"));
        try {
            item.setEnclosureLength(Long.valueOf(enclosure.attr("length")));
        } catch (NumberFormatException ex) {
            item.setEnclosureLength(null);
        }
    }

    /** Thumbnail from media:thumbnail, an image media:content or enclosure, else the description's first img. */
    static void setThumbnail(FeedItem item, Node node) {
        Node group = node.child(MEDIA, "group");
        // When a media:group exists, the thumbnail and content are looked for only inside it, not
        // beside it.
        Node media = group != null ? group : node;
        Node thumbnail = media.child(MEDIA, "thumbnail");
        String url = thumbnail != null ? thumbnail.attr("url") : null;
        // The loop does not stop early, but the url == null test keeps the first matching content;
        // a media:thumbnail found above always wins.
        for (Node content : media.all(MEDIA, "content")) {
            if (url == null && ("image".equals(content.attr("medium")) || isImage(content.attr("type")))) url = content.attr("url");
        }
        // This step depends on the enclosure fields already being set, which happens only where
        // the format calls setEnclosure first.
        if (url == null && isImage(item.getEnclosureType())) url = item.getEnclosureLink();
        if (url == null && item.getDescription() != null) {
            Matcher matcher = IMG.matcher(item.getDescription());
            if (matcher.find()) url = matcher.group(1);
        }
        item.setThumbnail(url);
    }

    private static boolean isImage(String type) {
        return type != null && type.startsWith("image/");
    }

    /**
     * Tries each pattern in DATE_FORMATS order with a new US-locale formatter and returns the
     * first successful parse. SimpleDateFormat.parse may stop before the end of the text, so any
     * value that begins like a pattern is accepted. Null, or a value no pattern accepts, gives
     * null.
     */
    static Date parseDate(String value) {
        if (value == null) return null;
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Returns a whenever it is non-null, even when it is an empty string.
     */
    static String first(String a, String b) {
        return a != null ? a : b;
    }

    /** One element of the document: namespace, local name, attributes by local name, text and children. */
    static final class Node {
        final String ns;
        final String name;
        final Map<String, String> attrs = new HashMap<>();
        final List<Node> children = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(String ns, String name) {
            this.ns = ns;
            this.name = name;
        }

        /**
         * Builds the tree with a stack of open elements. A start tag becomes a child of the
         * element on top, or the root when nothing is open. An end tag pops it. Text is appended
         * only to the innermost open element, so an element's text never includes its children's
         * text. Whitespace between children is also collected, which is why text() trims.
         */
        static Node read(InputStream in) throws Exception {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getNamespace gives the element's namespace or an empty
            // string, which is why the RSS lookups pass "".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the pull parser work out the encoding from the stream itself.
            parser.setInput(in, null);
            Deque<Node> open = new ArrayDeque<>();
            Node root = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    Node node = new Node(parser.getNamespace(), parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // A later attribute with the same local name from another namespace
                        // replaces the earlier one.
                        node.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (open.isEmpty()) root = node;
                    else open.peek().children.add(node);
                    open.push(node);
                } else if (event == XmlPullParser.END_TAG) {
                    open.pop();
                } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                    open.peek().text.append(parser.getText());
                }
            }
            return root;
        }

        /**
         * Both the namespace and the local name must match exactly; the prefix used in the
         * document does not matter.
         */
        boolean is(String ns, String name) {
            return this.ns.equals(ns) && this.name.equals(name);
        }

        /**
         * Searches direct children only, in document order, and returns the first match.
         */
        Node child(String ns, String name) {
            for (Node child : children) {
                if (child.is(ns, name)) return child;
            }
            return null;
        }

        /**
         * Returns a new list of the matching direct children in document order; it is empty when
         * none match.
         */
        List<Node> all(String ns, String name) {
            List<Node> list = new ArrayList<>();
            for (Node child : children) {
                if (child.is(ns, name)) list.add(child);
            }
            return list;
        }

        String attr(String name) {
            return attrs.get(name);
        }

        /** Trimmed text of the first such child, or null when it is missing or empty. */
        String text(String ns, String name) {
            Node child = child(ns, name);
            if (child == null) return null;
            String value = child.text.toString().trim();
            return value.isEmpty() ? null : value;
        }
    }
}
