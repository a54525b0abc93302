/*
 * Holds one forum module's state. Being signed in means only that session is set, and three
 * feature switches are read from the server's configuration map.
 */
package app.core.data.forum;

import java.util.List;
import java.util.Map;

/** The state of one forum module: its server address, configuration, forum tree and session. */
public class ForumList {
    public String url;
    public List<ForumInfo> forums;
    public Map<String, Object> configuration;
    /** The session: the answer of a sign-in, or the kept cookie; null while signed out. */
    public Object session;
    public String userName;
    public String userId;

    public boolean isSignedIn() {
        return session != null;
    }

    public boolean isGuestSearchEnabled() {
        return isEnabled("guest_search");
    }

    public boolean isUnreadSupported() {
        return isEnabled("can_unread");
    }

    public boolean checksAccess() {
        return isEnabled("check_access");
    }

    /**
     * Only a Boolean true value counts, so a null map, a missing key or a string such as "true"
     * all read as disabled.
     */
    private boolean isEnabled(String key) {
        return configuration != null && Boolean.TRUE.equals(configuration.get(key));
    }
}
