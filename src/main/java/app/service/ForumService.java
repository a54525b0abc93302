/*
 * Makes the XML-RPC calls for one forum module and turns each answer struct into a ListResult or
 * ActionResult, using a per-method decoder. request runs every call: it marks success only for an
 * explicit true "result", reads the message, and runs the decoder only on success. The static
 * decoders map answer keys onto ForumInfo, TopicData and ForumConversation, with false, 0 or null
 * for missing fields. CookieTransport shares the volatile cookie field with ForumManager, which
 * reads it after sign-in and sets it when restoring a session.
 */
package app.service;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import app.base.data.forum.ConversationPage;
import app.base.data.forum.ForumConversation;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumList;
import app.core.util.ErrorLogger;
import app.data.model.TopicData;

/**
 * XML-RPC client of one forum module. Every answer is a struct with a boolean "result" and, on
 * failure, "result_text" as bytes. Text goes both ways as bytes (UTF-8). The session cookie the
 * server sets is kept and sent back with each later call; ForumManager keeps it for restoreSession.
 */
public class ForumService {

    /**
     * On failure data stays null; message may be set on success too, whenever the server sent
     * result_text.
     */
    public static class ListResult<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public static class ActionResult {
        public boolean success;
        public String message;
    }

    private final XmlRpcClient client = new XmlRpcClient();
    private final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
    /**
     * Written by CookieTransport after each answer that sets a cookie and by
     * ForumManager.restoreSession; volatile so a value written on one thread is seen by a request
     * on another.
     */
    volatile String cookie;

    public ForumService(String url, String userAgent) {
        try {
            // A malformed address is turned into an unchecked IllegalArgumentException, so
            // building the service fails fast.
            config.setServerURL(new URL(url));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        config.setUserAgent(userAgent);
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
        // The factory gives the client a new CookieTransport each time a transport is requested,
        // and each one reads and writes this object's cookie field.
        client.setTransportFactory(() -> new CookieTransport(client));
    }

    public void setUserAgent(String userAgent) {
        config.setUserAgent(userAgent);
    }

    /** Calls a method; data is the whole answer when the server reports success. */
    public ListResult<Map<String, Object>> call(String method, Object... params) {
        return request(method, params, answer -> answer);
    }

    /**
     * Drops the answer data and keeps only the success flag and message.
     */
    public ActionResult action(String method, Object... params) {
        ListResult<Map<String, Object>> answer = call(method, params);
        ActionResult result = new ActionResult();
        result.success = answer.success;
        result.message = answer.message;
        return result;
    }

    public ListResult<List<TopicData>> getTopics(String method, Object... params) {
        // A missing or non-array "topics" decodes to an empty list.
        return request(method, params, answer -> list(answer.get("topics"), ForumService::topic));
    }

    public ListResult<List<ForumInfo>> getForums(String method) {
        return request(method, new Object[0], answer -> list(answer.get("forums"), ForumService::forum));
    }

    public ListResult<ConversationPage> getConversations(int start, int end) {
        // The start and end indexes are sent as plain integers, counted from 0 and inclusive.
        return request("get_conversations", new Object[]{start, end}, answer -> {
            ConversationPage page = new ConversationPage();
            page.conversations = list(answer.get("list"), ForumService::conversation);
            return page;
        });
    }

    /** The topic's web page on the forum's site: the folder of the API address + "/index.php". */
    public static String getTopicShareUrl(ForumList forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Keeps everything before the last slash of the API address, so a/b/api becomes a/b.
        String base = forum.url.substring(0, forum.url.lastIndexOf('/'));
        if (isAnnouncement) {
            return base + "/index.php?board=" + forumId + "&announcement=" + topicId;
        }
        return base + "/index.php?topic=" + topicId;
    }

    static byte[] bytes(String text) {
        // Null becomes an empty byte array, so a parameter is never sent as null.
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }

    static String text(Object value) {
        // Byte arrays are decoded as UTF-8, other values use toString, and null stays null.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private <T> ListResult<T> request(String method, Object[] params, Function<Map<String, Object>, T> decoder) {
        ListResult<T> result = new ListResult<>();
        try {
            // An answer that is not a struct throws ClassCastException, which the catch turns into
            // a failure with no message.
            Map<String, Object> answer = (Map<String, Object>) client.execute(method, params);
            // Only Boolean.TRUE counts, so a missing "result" or any other type is a failure.
            result.success = Boolean.TRUE.equals(answer.get("result"));
            result.message = text(answer.get("result_text"));
            if (result.success) {
                result.data = decoder.apply(answer);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            result.success = false;
            // A fault is the server's own message; a failure on this side has none to show.
            result.message = ex instanceof XmlRpcException && !(ex instanceof XmlRpcClientException) ? ex.getMessage() : null;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Object array, Function<Map<String, Object>, T> decoder) {
        List<T> items = new ArrayList<>();
        if (array instanceof Object[]) {
            for (Object item : (Object[]) array) {
                items.add(decoder.apply((Map<String, Object>) item));
            }
        }
        return items;
    }

    private static ForumInfo forum(Map<String, Object> m) {
        ForumInfo forum = new ForumInfo();
        forum.id = text(m.get("forum_id"));
        forum.name = text(m.get("forum_name"));
        // A missing parent id is stored as "-1"; a present value is decoded as text.
        forum.parentId = m.get("parent_id") == null ? "-1" : text(m.get("parent_id"));
        String url = text(m.get("url"));
        // An empty url is stored as null, so a non-null url always has text.
        forum.url = url == null || url.isEmpty() ? null : url;
        forum.isCategory = flag(m.get("sub_only"));
        // Access is granted unless the server explicitly sends false, so a missing can_access
        // counts as true.
        forum.hasAccess = !Boolean.FALSE.equals(m.get("can_access"));
        forum.hasNewPost = flag(m.get("new_post"));
        return forum;
    }

    private static TopicData topic(Map<String, Object> m) {
        TopicData topic = new TopicData();
        topic.forumId = text(m.get("forum_id"));
        topic.topicId = text(m.get("topic_id"));
        topic.title = text(m.get("topic_title"));
        topic.authorDisplayName = text(m.get("topic_author_display_name"));
        topic.authorName = text(m.get("topic_author_name"));
        topic.authorLogin = text(m.get("topic_author_id"));
        topic.shortContent = text(m.get("short_content"));
        topic.iconUrl = text(m.get("icon_url"));
        topic.hasNewPost = flag(m.get("new_post"));
        topic.isSticky = flag(m.get("is_sticky"));
        topic.isAnnouncement = flag(m.get("is_announcement"));
        topic.isClosed = flag(m.get("is_closed"));
        topic.isDeleted = flag(m.get("is_deleted"));
        topic.isSubscribed = flag(m.get("is_subscribed"));
        topic.replyCount = number(m.get("reply_number"));
        topic.viewCount = number(m.get("view_number"));
        topic.likeCount = number(m.get("like_count"));
        // Dates are taken as the Date objects the XML-RPC library builds; a missing value stays
        // null.
        topic.lastReplyTime = (Date) m.get("last_reply_time");
        topic.postTime = (Date) m.get("post_time");
        topic.canClose = flag(m.get("can_close"));
        topic.canDelete = flag(m.get("can_delete"));
        topic.canStick = flag(m.get("can_stick"));
        topic.canMove = flag(m.get("can_move"));
        topic.canApprove = flag(m.get("can_approve"));
        topic.canRename = flag(m.get("can_rename"));
        topic.isApproved = flag(m.get("is_approved"));
        return topic;
    }

    @SuppressWarnings("unchecked")
    private static ForumConversation conversation(Map<String, Object> m) {
        ForumConversation conversation = new ForumConversation();
        conversation.conversationId = text(m.get("conv_id"));
        conversation.title = text(m.get("conv_subject"));
        conversation.author = text(m.get("author_id"));
        conversation.date = (Date) m.get("last_conv_time");
        conversation.participants = new HashMap<>();
        Map<String, Object> participants = (Map<String, Object>) m.get("participants");
        if (participants != null) {
            for (Map.Entry<String, Object> entry : participants.entrySet()) {
                // Each participant's struct is copied into a new HashMap, so the result does not
                // share maps with the raw answer.
                conversation.participants.put(entry.getKey(), new HashMap<>((Map<String, Object>) entry.getValue()));
            }
        }
        return conversation;
    }

    private static boolean flag(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private static int number(Object value) {
        // Only Integer values are used; anything else, including null, counts as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** The JDK HTTP transport, sending the kept session cookie and keeping the one the server sets. */
    private class CookieTransport extends XmlRpcSunHttpTransport {

        CookieTransport(XmlRpcClient client) {
            super(client);
        }

        @Override
        protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
            super.initHttpHeaders(request);
            // The volatile field is read once so that the check and the header use the same value.
            String current = cookie;
            if (current != null) {
                setRequestHeader("Cookie", current);
            }
        }

        @Override
        protected InputStream getInputStream() throws XmlRpcException {
            InputStream in = super.getInputStream();
            // getHeaderField gives a single value, the last Set-Cookie when there are several.
            // Only its name=value part before the first semicolon is kept and sent back later.
            String setCookie = getURLConnection().getHeaderField("Set-Cookie");
            if (setCookie != null) {
                cookie = setCookie.split(";", 2)[0];
            }
            return in;
        }
    }
}
