// Stand-in for the forum server, for runs and tests: the forum's XML-RPC API at /forum/mobiquo
// (and small avatar images at /forum/avatar/), with in-memory state seeded from
// stub/forum/forum.json. Sessions are kept by the cookie "forum_session".
package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ForumServer {

    private static final String COOKIE = "forum_session";
    private static final byte[] AVATAR = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final Data data;
    private final String baseUrl;
    /** Session id to the signed-in user; a guest session maps to null. */
    private final Map<String, User> sessions = new HashMap<>();
    private int nextId = 1000;

    private ForumServer(Data data, String baseUrl) {
        this.data = data;
        this.baseUrl = baseUrl;
        long now = System.currentTimeMillis();
        for (Topic topic : data.topics) {
            // Seed times are given in minutes before the server started, so topics keep the same
            // ages on every run; a topic with no "last" gets lastAt 0, and then no last_reply_time
            // is sent.
            topic.at = now - topic.minutes * 60000L;
            topic.lastAt = topic.last == null ? 0 : now - topic.last * 60000L;
        }
        for (Conversation conversation : data.conversations) {
            conversation.at = now - conversation.minutes * 60000L;
        }
    }

    public static void register(HttpServer server) {
        Data data;
        try (InputStream in = ForumServer.class.getResourceAsStream("/stub/forum/forum.json")) {
            data = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ForumServer forum = new ForumServer(data, "http://localhost:" + server.getAddress().getPort());
        XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        };
        // Every method name gets a handler, so an unknown name is rejected only when it reaches
        // the default case of answer.
        rpc.setHandlerMapping(method -> request -> forum.answer(method, ((Call) request.getConfig()).session, request));
        server.createContext("/forum/mobiquo", exchange -> forum.serve(rpc, exchange));
        server.createContext("/forum/avatar/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, AVATAR.length);
            exchange.getResponseBody().write(AVATAR);
            exchange.close();
        });
    }

    /** The request's configuration, carrying the caller's session id to the methods. */
    private static class Call extends XmlRpcHttpRequestConfigImpl {
        String session;
    }

    private void serve(XmlRpcStreamServer rpc, HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.session = session(exchange);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        try {
            rpc.execute(call, new ServerStreamConnection() {
                @Override
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                @Override
                public OutputStream newOutputStream() throws IOException {
                    exchange.sendResponseHeaders(200, 0);
                    return exchange.getResponseBody();
                }

                @Override
                public void close() {
                    exchange.close();
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /** The caller's session from its cookie; a new guest session (and cookie) when it has none. */
    private synchronized String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1])) {
                    return pair[1];
                }
            }
        }
        String id = UUID.randomUUID().toString();
        // Sessions are never removed: each request without a known cookie adds one for the life of
        // the process, and with no logout method a signed-in session stays signed in.
        sessions.put(id, null);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/forum");
        return id;
    }

    private synchronized Object answer(String method, String session, XmlRpcRequest request) throws XmlRpcException {
        User user = sessions.get(session);
        switch (method) {
            case "get_config":
                // The seed config is answered as it stands, with only "result" added to a copy.
                return ok(new HashMap<>(data.config));
            case "get_forum":
                return ok("forums", forums(forum -> true, user));
            case "get_subscribed_forum":
                return user == null ? signInFirst() : ok("forums", forums(forum -> user.subscribedForums.contains(forum.id), user));
            case "get_topic": {
                Forum forum = forum(text(request, 0));
                if (forum == null) {
                    return fail("There is no such forum.");
                }
                if (!forum.hasAccess()) {
                    return fail("You have no access to this forum.");
                }
                String mode = text(request, 3);
                return page(select(topic -> topic.forum.equals(forum.id)
                        && ("TOP".equals(mode) ? topic.sticky && !topic.ann : "ANN".equals(mode) ? topic.ann : !topic.sticky && !topic.ann)), request, 1, user);
            }
            case "get_subscribed_topic":
                return user == null ? signInFirst() : page(select(topic -> visible(topic) && user.subscribedTopics.contains(topic.id)), request, 0, user);
            case "get_participated_topic": {
                User who = user(request, user);
                return who == null ? noSuchUser() : page(select(topic -> visible(topic)
                        && (topic.author.equals(who.id) || topic.replies.contains(who.id))), request, 2, user);
            }
            case "get_unread_topic":
                return user == null ? signInFirst() : page(select(topic -> visible(topic) && isUnread(topic, user)), request, 0, user);
            case "get_latest_topic":
                return page(select(this::visible), request, 0, user);
            case "get_user_topic": {
                User who = user(request, user);
                return who == null ? noSuchUser() : ok("topics", topics(select(topic -> visible(topic) && topic.author.equals(who.id)), user));
            }
            case "get_user_reply_post": {
                User who = user(request, user);
                return who == null ? noSuchUser() : ok("topics", topics(select(topic -> visible(topic) && topic.replies.contains(who.id)), user));
            }
            case "search_topic": {
                if (user == null && !Boolean.TRUE.equals(data.config.get("guest_search"))) {
                    return signInFirst();
                }
                String query = text(request, 0).trim().toLowerCase();
                if (query.isEmpty()) {
                    return fail("Enter something to search for.");
                }
                return page(select(topic -> visible(topic) && topic.title.toLowerCase().contains(query)), request, 1, user);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                if (user == null) {
                    return signInFirst();
                }
                String topicId = text(request, 0);
                if (select(topic -> topic.id.equals(topicId)).isEmpty()) {
                    return fail("There is no such topic.");
                }
                user.subscribedTopics.remove(topicId);
                if (method.equals("subscribe_topic")) {
                    user.subscribedTopics.add(topicId);
                }
                return ok(new HashMap<>());
            }
            case "get_conversations":
                return user == null ? signInFirst() : conversations(user, (Integer) request.getParameter(0), (Integer) request.getParameter(1));
            case "login": {
                String login = text(request, 0);
                User found = data.users.stream().filter(u -> u.login.equalsIgnoreCase(login)).findFirst().orElse(null);
                // The password is compared as plain text with the second parameter; the user name
                // match ignores case.
                if (found == null || !found.password.equals(text(request, 1))) {
                    return fail("The user name or password is not correct.");
                }
                sessions.put(session, found);
                Map<String, Object> answer = ok("user_id", found.id);
                answer.put("login_name", bytes(found.login));
                return answer;
            }
            case "new_topic":
                return user == null ? signInFirst() : newTopic(user, text(request, 0), text(request, 1).trim(), text(request, 2));
            case "new_conversation":
                return user == null ? signInFirst() : newConversation(user, (Object[]) request.getParameter(0), text(request, 1).trim(), text(request, 2));
            case "register_push": {
                if (text(request, 0).isEmpty()) {
                    return fail("The device token is missing.");
                }
                // Only the token's presence is checked; nothing is stored, so no push is ever sent
                // to the device.
                return ok(new HashMap<>());
            }
            default:
                throw new XmlRpcNoSuchHandlerException("No such method: " + method);
        }
    }

    private Map<String, Object> newTopic(User user, String forumId, String subject, String body) {
        Forum forum = forum(forumId);
        if (forum == null || forum.category || forum.url != null || !forum.hasAccess()) {
            return fail("You cannot post in this forum.");
        }
        if (subject.isEmpty()) {
            return fail("Please enter a subject.");
        }
        Topic topic = new Topic();
        topic.id = String.valueOf(nextId++);
        topic.forum = forum.id;
        topic.title = subject;
        topic.content = body;
        topic.author = user.id;
        topic.at = System.currentTimeMillis();
        // Topics, conversations and subscriptions live only in memory; the seed file is never
        // written, so a restart loses them.
        data.topics.add(topic);
        user.read.add(topic.id);
        return ok("topic_id", topic.id);
    }

    private Map<String, Object> newConversation(User user, Object[] recipients, String subject, String body) {
        if (subject.isEmpty()) {
            return fail("Please enter a subject.");
        }
        Conversation conversation = new Conversation();
        conversation.participants.add(user.id);
        for (Object recipient : recipients) {
            String login = text(recipient);
            User found = data.users.stream().filter(u -> u.login.equalsIgnoreCase(login)).findFirst().orElse(null);
            if (found == null) {
                return fail("There is no user named " + login + ".");
            }
            if (!conversation.participants.contains(found.id)) {
                conversation.participants.add(found.id);
            }
        }
        if (conversation.participants.size() < 2) {
            return fail("Please name a recipient.");
        }
        conversation.id = String.valueOf(nextId++);
        conversation.subject = subject;
        conversation.content = body;
        conversation.author = user.id;
        conversation.at = System.currentTimeMillis();
        data.conversations.add(conversation);
        return ok("conv_id", conversation.id);
    }

    private Map<String, Object> conversations(User user, int start, int end) {
        List<Conversation> all = data.conversations.stream().filter(c -> c.participants.contains(user.id))
                .sorted(Comparator.comparingLong((Conversation c) -> c.at).reversed()).collect(Collectors.toList());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Conversation conversation : slice(all, start, end)) {
            Map<String, Object> participants = new HashMap<>();
            for (String id : conversation.participants) {
                User participant = userById(id);
                Map<String, Object> info = new HashMap<>();
                info.put("username", bytes(participant.name));
                info.put("icon_url", avatar(participant));
                participants.put(id, info);
            }
            Map<String, Object> item = new HashMap<>();
            item.put("conv_id", conversation.id);
            item.put("conv_subject", bytes(conversation.subject));
            item.put("short_content", bytes(conversation.content));
            item.put("author_id", conversation.author);
            item.put("last_conv_time", new Date(conversation.at));
            item.put("participants", participants);
            list.add(item);
        }
        return ok("list", list);
    }

    private List<Map<String, Object>> forums(Predicate<Forum> filter, User user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Forum forum : data.forums) {
            if (filter.test(forum)) {
                Map<String, Object> item = new HashMap<>();
                item.put("forum_id", forum.id);
                item.put("forum_name", bytes(forum.name));
                item.put("parent_id", forum.parent);
                item.put("sub_only", forum.category);
                item.put("url", forum.url == null ? "" : forum.url);
                item.put("can_access", forum.hasAccess());
                item.put("new_post", user != null && !select(topic -> topic.forum.equals(forum.id) && visible(topic) && isUnread(topic, user)).isEmpty());
                list.add(item);
            }
        }
        return list;
    }

    /** The matching topics, the latest activity first. */
    private List<Topic> select(Predicate<Topic> filter) {
        return data.topics.stream().filter(filter)
                .sorted(Comparator.comparingLong(Topic::activity).thenComparingInt(topic -> Integer.parseInt(topic.id)).reversed())
                .collect(Collectors.toList());
    }

    /** Topics start..end (both included) of the list. */
    private Map<String, Object> page(List<Topic> all, XmlRpcRequest request, int at, User user) {
        return ok("topics", topics(slice(all, (Integer) request.getParameter(at), (Integer) request.getParameter(at + 1)), user));
    }

    private static <T> List<T> slice(List<T> all, int start, int end) {
        int from = Math.min(Math.max(start, 0), all.size());
        return all.subList(from, Math.max(from, Math.min(end + 1, all.size())));
    }

    private List<Map<String, Object>> topics(List<Topic> topics, User user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Topic topic : topics) {
            User author = userById(topic.author);
            Map<String, Object> item = new HashMap<>();
            item.put("forum_id", topic.forum);
            item.put("topic_id", topic.id);
            item.put("topic_title", bytes(topic.title));
            item.put("topic_author_id", author.id);
            item.put("topic_author_name", bytes(author.login));
            item.put("topic_author_display_name", bytes(author.name));
            item.put("short_content", bytes(topic.content));
            item.put("icon_url", avatar(author));
            item.put("post_time", new Date(topic.at));
            if (topic.lastAt != 0) {
                item.put("last_reply_time", new Date(topic.lastAt));
            }
            // Replies are held only as author ids: reply_number counts them, and no method here
            // answers with the reply posts themselves.
            item.put("reply_number", topic.replies.size());
            item.put("view_number", topic.views);
            item.put("like_count", topic.likes);
            item.put("new_post", user != null && isUnread(topic, user));
            item.put("is_subscribed", user != null && user.subscribedTopics.contains(topic.id));
            item.put("is_closed", topic.closed);
            item.put("is_deleted", topic.deleted);
            item.put("is_sticky", topic.sticky);
            item.put("is_announcement", topic.ann);
            // Always true here, so no topic ever shows as waiting for approval.
            item.put("is_approved", true);
            list.add(item);
        }
        return list;
    }

    private boolean visible(Topic topic) {
        return !topic.deleted && forum(topic.forum).hasAccess();
    }

    private static boolean isUnread(Topic topic, User user) {
        return !topic.author.equals(user.id) && !user.read.contains(topic.id);
    }

    private Forum forum(String id) {
        return data.forums.stream().filter(forum -> forum.id.equals(id)).findFirst().orElse(null);
    }

    private User userById(String id) {
        return data.users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    /** The user named by the parameters (name bytes, id), or the signed-in user when both are empty. */
    private User user(XmlRpcRequest request, User signedIn) {
        String name = text(request, 0);
        String id = text(request, 1);
        if (id.isEmpty() && name.isEmpty()) {
            return signedIn;
        }
        // An id, when given, wins over the name; the name is matched against logins, ignoring
        // case.
        return data.users.stream().filter(u -> id.isEmpty() ? u.login.equalsIgnoreCase(name) : u.id.equals(id)).findFirst().orElse(null);
    }

    private String avatar(User user) {
        return user.avatar.isEmpty() ? "" : baseUrl + user.avatar;
    }

    private static String text(XmlRpcRequest request, int index) {
        return text(request.getParameter(index));
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    }

    private static byte[] bytes(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> ok(Map<String, Object> answer) {
        answer.put("result", true);
        return answer;
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> answer = ok(new HashMap<>());
        answer.put(key, value);
        return answer;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", false);
        answer.put("result_text", bytes(message));
        return answer;
    }

    private static Map<String, Object> signInFirst() {
        return fail("Please sign in first.");
    }

    private static Map<String, Object> noSuchUser() {
        return fail("There is no such user.");
    }

    // The seed data's shape (stub/forum/forum.json).

    private static class Data {
        Map<String, Object> config;
        List<User> users;
        List<Forum> forums;
        List<Topic> topics;
        List<Conversation> conversations;
    }

    private static class User {
        String id;
        String login;
        String name;
        String password;
        String avatar = "";
        List<String> subscribedTopics = new ArrayList<>();
        List<String> subscribedForums = new ArrayList<>();
        List<String> read = new ArrayList<>();
    }

    private static class Forum {
        String id;
        String name;
        String parent = "-1";
        boolean category;
        String url;
        Boolean access;

        boolean hasAccess() {
            return access == null || access;
        }
    }

    private static class Topic {
        String id;
        String forum;
        String title;
        String author;
        String content = "";
        int minutes;
        Integer last;
        List<String> replies = new ArrayList<>();
        int views;
        int likes;
        boolean sticky;
        boolean ann;
        boolean deleted;
        boolean closed;
        transient long at;
        transient long lastAt;

        long activity() {
            return Math.max(at, lastAt);
        }
    }

    private static class Conversation {
        String id;
        String subject;
        String content = "";
        String author;
        List<String> participants = new ArrayList<>();
        int minutes;
        transient long at;
    }
}
