/*
 * Keeps all forum-module state in concurrent maps keyed by module id, and sends every server
 * request through a lazily made ForumService for that module. A module's ForumList is made once
 * from the module's JSON and then collects its configuration, forum tree and session. Subscribed
 * forums and subscribed-topic pages are cached until a clear call, a subscribe or unsubscribe, or
 * a sign-in drops them. initialize sets the user agent for services already made and for later
 * ones. signIn and restoreSession move the session cookie between the service and private
 * preferences. List requests turn a page number and size into a first and last index, and most
 * return an empty list on failure.
 */
package app.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.base.data.forum.ConversationPage;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumList;
import app.core.util.ErrorLogger;
import app.data.model.TopicData;
import app.service.ForumService.ActionResult;
import app.service.ForumService.ListResult;

/**
 * The forum modules of the app: one ForumList and one ForumService (with its session) per
 * module, the subscribed topics and forums kept until cleared, and the session (its cookie and the
 * user, never the password) kept for a later restoreSession. Pages are counted from 0; the server
 * takes the first and last index.
 */
public class ForumManager {

    /**
     * Name of the private preferences file that holds the cookie_, user_name_ and user_id_
     * entries, one set per module id.
     */
    private static final String PREFERENCES = "forum_sessions";

    private final ApplicationContext appContext;
    private final Map<Long, ForumList> forumLists = new ConcurrentHashMap<>();
    private final Map<Long, ForumService> services = new ConcurrentHashMap<>();
    private final Map<Long, List<ForumInfo>> subscribedForums = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, List<TopicData>>> subscribedTopics = new ConcurrentHashMap<>();
    /**
     * Null until initialize runs; isInitialized reports exactly that, and services made before
     * then use getUserAgent's fallback.
     */
    private String userAgent;
    /**
     * Result of the last registerDevice call; false until one succeeds for every known module.
     */
    private boolean deviceRegistered;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** The module's state, made on first use from the module's JSON data {"url": ...}; null for a module that is not a forum. */
    public ForumList getForumList(long moduleId) {
        ForumList forumList = forumLists.get(moduleId);
        if (forumList == null) {
            // Only modules whose type is exactly "Forum" get a ForumList, and non-forum modules
            // are never cached, so each call for one queries the database again.
            Module module = appContext.database.getModule(moduleId);
            if (module == null || !"Forum".equals(module.getType())) {
                return null;
            }
            forumList = new ForumList();
            try {
                // A failed or empty parse is only logged, leaving url null on the ForumList that
                // is kept.
                forumList.url = new Gson().fromJson(module.getJsonData(), ForumList.class).url;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // When two threads race, the list stored first wins and the other one's copy is
            // discarded, so every caller shares one instance per module.
            ForumList existing = forumLists.putIfAbsent(moduleId, forumList);
            if (existing != null) {
                forumList = existing;
            }
        }
        return forumList;
    }

    /**
     * Searches only the forums list as loaded, without walking any nesting; this is null until
     * loadForums or refreshSubscribedForums has filled it.
     */
    public ForumInfo getForum(long moduleId, String forumId) {
        ForumList forumList = getForumList(moduleId);
        if (forumList == null || forumList.forums == null) {
            return null;
        }
        for (ForumInfo forum : forumList.forums) {
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    /**
     * Makes the module's ForumService ahead of use, which also makes its ForumList.
     */
    public void prepareModule(long moduleId) {
        service(moduleId);
    }

    public boolean isInitialized() {
        return userAgent != null;
    }

    public void initialize(String userAgent, String forumVersion) {
        // A null or empty version leaves the agent unchanged; otherwise " Forum/" and the version
        // are appended.
        this.userAgent = forumVersion == null || forumVersion.isEmpty() ? userAgent : userAgent + " Forum/" + forumVersion;
        // Services made earlier captured the old agent, so each one is updated here.
        for (ForumService service : services.values()) {
            service.setUserAgent(this.userAgent);
        }
    }

    /** The app's name and the Android release. */
    public String getUserAgent(ForumList forumList) {
        // The forumList argument is not used; the result depends only on the application label and
        // the Android release.
        return appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()) + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** The server's version from its configuration; empty until that is loaded. */
    public String getForumVersion(ForumList forumList) {
        Object version = forumList == null || forumList.configuration == null ? null : forumList.configuration.get("version");
        return version == null ? "" : version.toString();
    }

    public void loadConfig(long moduleId) {
        // On failure the previous configuration is kept, so getForumVersion still reports the last
        // version loaded.
        ListResult<Map<String, Object>> result = service(moduleId).call("get_config");
        if (result.success) {
            getForumList(moduleId).configuration = result.data;
        }
    }

    /** Loads the forum tree; throws when the server gives none, so the caller can tell the user. */
    public void loadForums(long moduleId) {
        ListResult<List<ForumInfo>> result = service(moduleId).getForums("get_forum");
        if (!result.success) {
            throw new IllegalStateException(result.message != null ? result.message : "The forum list could not be loaded");
        }
        // Replaces the whole forum tree; getForum searches the new list from now on.
        getForumList(moduleId).forums = result.data;
    }

    /**
     * Drops the forum tree and the subscribed forums, but keeps the configuration and the session.
     */
    public void clearForumCache(long moduleId) {
        ForumList forumList = getForumList(moduleId);
        if (forumList != null) {
            forumList.forums = null;
        }
        subscribedForums.remove(moduleId);
    }

    /**
     * Drops the configuration and every cached subscribed-topic page, but keeps the forum tree.
     */
    public void clearForumData(long moduleId) {
        ForumList forumList = getForumList(moduleId);
        if (forumList != null) {
            forumList.configuration = null;
        }
        subscribedTopics.remove(moduleId);
    }

    public void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        ActionResult result = service(moduleId).action("subscribe_topic", topicId);
        // The cached subscription pages are dropped even when the call fails, so the next
        // getSubscribedTopics asks the server again.
        subscribedTopics.remove(moduleId);
        return result;
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        ActionResult result = service(moduleId).action("unsubscribe_topic", topicId);
        subscribedTopics.remove(moduleId);
        return result;
    }

    public boolean isDeviceRegistered() {
        return deviceRegistered;
    }

    /** Sends the push token to the server of every forum module in use. */
    public void registerDevice(String token, String deviceId) {
        // With no ForumList made yet there is nothing to register and the result is false. The
        // non-short-circuit &= still calls every module after one fails, and the flag is true only
        // when all of them succeeded.
        boolean registered = !forumLists.isEmpty();
        for (long moduleId : forumLists.keySet()) {
            registered &= service(moduleId).action("register_push", token, deviceId).success;
        }
        deviceRegistered = registered;
    }

    /** Puts the kept session back (its cookie, user name and id), if there is one and the module is signed out. */
    public void restoreSession(long moduleId) {
        ForumList forumList = getForumList(moduleId);
        SharedPreferences preferences = preferences();
        String cookie = preferences.getString("cookie_" + moduleId, null);
        // Runs only when the module is a forum, nothing is signed in in memory, and a cookie was
        // saved; otherwise nothing changes, so it is cheap to call before every request.
        if (forumList != null && forumList.session == null && cookie != null) {
            // The cookie is put on the service so that CookieTransport sends it with the next
            // call.
            service(moduleId).cookie = cookie;
            forumList.session = cookie;
            forumList.userName = preferences.getString("user_name_" + moduleId, null);
            forumList.userId = preferences.getString("user_id_" + moduleId, null);
        }
    }

    public ActionResult signIn(long moduleId, String user, String password) {
        // The name and password go as UTF-8 bytes. The password is not kept anywhere; only the
        // cookie the transport captured from this answer is saved.
        ListResult<Map<String, Object>> result = service(moduleId).call("login", ForumService.bytes(user), ForumService.bytes(password));
        if (result.success) {
            ForumList forumList = getForumList(moduleId);
            forumList.userId = ForumService.text(result.data.get("user_id"));
            forumList.userName = ForumService.text(result.data.get("login_name"));
            // The whole login answer becomes the session, which makes restoreSession skip this
            // module until the session is cleared.
            forumList.session = result.data;
            preferences().edit().putString("cookie_" + moduleId, service(moduleId).cookie)
                    .putString("user_name_" + moduleId, forumList.userName).putString("user_id_" + moduleId, forumList.userId).apply();
            // Subscription caches belong to the previous user, so both are dropped after a
            // successful sign-in.
            subscribedTopics.remove(moduleId);
            subscribedForums.remove(moduleId);
        }
        ActionResult action = new ActionResult();
        action.success = result.success;
        action.message = result.message;
        return action;
    }

    public List<TopicData> getTopics(long moduleId, String forumId, int page, int pageSize, String type) {
        // Pages count from 0: page 2 with size 20 asks for indexes 40 to 59.
        return topics(moduleId, "get_topic", forumId, first(page, pageSize), last(page, pageSize), type);
    }

    public List<TopicData> getSubscribedTopics(long moduleId, int page, int pageSize) {
        // Cached pages are keyed as "page/pageSize", so page 1 with size 20 and page 2 with size
        // 10 are stored separately.
        Map<String, List<TopicData>> pages = subscribedTopics.computeIfAbsent(moduleId, id -> new ConcurrentHashMap<>());
        String key = page + "/" + pageSize;
        List<TopicData> topics = pages.get(key);
        if (topics == null) {
            ListResult<List<TopicData>> result = service(moduleId).getTopics("get_subscribed_topic", first(page, pageSize), last(page, pageSize));
            if (!result.success) {
                // A failed answer is not cached, so the next call for that page tries the server
                // again.
                return new ArrayList<>();
            }
            topics = result.data;
            pages.put(key, topics);
        }
        // A copy is returned so that a caller changing the list cannot alter the cached page.
        return new ArrayList<>(topics);
    }

    /** Loads the subscribed forums, and the forum tree if it is not loaded, so a forum row can be opened. */
    public void refreshSubscribedForums(long moduleId) {
        ListResult<List<ForumInfo>> result = service(moduleId).getForums("get_subscribed_forum");
        // A failed request stores an empty list, so getSubscribedForums then returns empty rather
        // than a stale list.
        subscribedForums.put(moduleId, result.success ? result.data : new ArrayList<>());
        if (getForumList(moduleId).forums == null) {
            // loadForums throws IllegalStateException when the tree cannot be loaded, and that
            // exception reaches the caller here.
            loadForums(moduleId);
        }
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        List<ForumInfo> forums = subscribedForums.get(moduleId);
        // Returns the cached list itself, not a copy, whenever one was stored.
        return forums == null ? new ArrayList<>() : forums;
    }

    /** Topics the user started or replied to; without a user given, the signed-in user's (as for StartedBy and RepliedBy). */
    public List<TopicData> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        Object[] user = user(moduleId, userName, userId);
        // Parameters go in the order user name bytes, user id, first index, last index.
        return topics(moduleId, "get_participated_topic", user[0], user[1], first(page, pageSize), last(page, pageSize));
    }

    public List<TopicData> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_unread_topic", first(page, pageSize), last(page, pageSize));
    }

    public List<TopicData> getTimelineTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_latest_topic", first(page, pageSize), last(page, pageSize));
    }

    public ListResult<List<TopicData>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        return service(moduleId).getTopics("get_user_topic", user(moduleId, userName, userId));
    }

    public ListResult<List<TopicData>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return service(moduleId).getTopics("get_user_reply_post", user(moduleId, userName, userId));
    }

    public List<TopicData> searchTopics(long moduleId, int page, int pageSize, String query) {
        return topics(moduleId, "search_topic", ForumService.bytes(query), first(page, pageSize), last(page, pageSize));
    }

    public ListResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        // Restores a saved session first, so a signed-out module still sends its kept cookie.
        restoreSession(moduleId);
        return service(moduleId).getConversations(first(page, pageSize), last(page, pageSize));
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) {
        // The forum id goes as it is; the subject and body go as UTF-8 bytes.
        return service(moduleId).action("new_topic", forumId, ForumService.bytes(subject), ForumService.bytes(body));
    }

    /** recipient: one or more user names, separated by commas or semicolons. */
    public ActionResult newConversation(long moduleId, String recipient, String subject, String body) {
        List<Object> recipients = new ArrayList<>();
        // Names are trimmed and empty ones dropped: "a, b;;c" becomes a, b and c, sent as an array
        // of byte arrays.
        for (String name : recipient.split("[,;]")) {
            if (!name.trim().isEmpty()) {
                recipients.add(ForumService.bytes(name.trim()));
            }
        }
        return service(moduleId).action("new_conversation", recipients.toArray(), ForumService.bytes(subject), ForumService.bytes(body));
    }

    private List<TopicData> topics(long moduleId, String method, Object... params) {
        ListResult<List<TopicData>> result = service(moduleId).getTopics(method, params);
        // Failures are turned into an empty list, so callers cannot tell a failure from an empty
        // page.
        return result.success ? result.data : new ArrayList<>();
    }

    /** The user name (bytes) and id to ask about; the signed-in user's when neither is given. */
    private Object[] user(long moduleId, String userName, String userId) {
        // The signed-in user is used only when both values are null. If just one is given, the
        // other is sent as empty bytes or an empty id.
        if (userName == null && userId == null) {
            ForumList forumList = getForumList(moduleId);
            userName = forumList.userName;
            userId = forumList.userId;
        }
        return new Object[]{ForumService.bytes(userName), userId == null ? "" : userId};
    }

    /**
     * Made lazily from the ForumList's url. The same putIfAbsent pattern as getForumList keeps a
     * single service, and its cookie, per module.
     */
    private ForumService service(long moduleId) {
        ForumService service = services.get(moduleId);
        if (service == null) {
            service = new ForumService(getForumList(moduleId).url, userAgent != null ? userAgent : getUserAgent(null));
            ForumService existing = services.putIfAbsent(moduleId, service);
            if (existing != null) {
                service = existing;
            }
        }
        return service;
    }

    private SharedPreferences preferences() {
        return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Index of the page's first item: page times size, for example 3 × 20 = 60.
     */
    private static int first(int page, int pageSize) {
        return page * pageSize;
    }

    /**
     * Index of the page's last item, inclusive: 3 × 20 + 20 − 1 = 79.
     */
    private static int last(int page, int pageSize) {
        return page * pageSize + pageSize - 1;
    }
}
