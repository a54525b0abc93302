/*
 * Holds one parse's status and, only on Success, the fetched feed. SyndicationParser.parse passes
 * a null feed for Failed and NoChange, so callers check the status first.
 */
package app.feed.parser.syndication;

import com.appyet.data.Feed;

/**
 * Outcome of one parse: the fetched feed on Success; no feed when the document is not of the
 * parser's format or could not be fetched or read (Failed) or the server reports it unchanged
 * (NoChange).
 */
public class ParseResponse {

    public enum Status {Success, Failed, NoChange}

    private final Status status;
    private final Feed feed;

    public ParseResponse(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
