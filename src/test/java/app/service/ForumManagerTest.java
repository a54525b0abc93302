package app.service;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.base.data.forum.ConversationPage;
import app.base.data.forum.ForumConversation;
import app.core.data.forum.ForumList;
import app.data.model.TopicData;
import app.service.ForumService.ActionResult;
import app.service.ForumService.ListResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The forum client against the stub forum server, for the app's seeded Forum module. */
@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {

    private ApplicationContext appContext;
    private ForumManager forum;
    private long moduleId;

    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    @Before
    public void setUp() {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        forum = appContext.forumManager;
        for (Module module : appContext.database.getModules()) {
            if ("Forum".equals(module.getType())) {
                moduleId = module.getModuleId();
            }
        }
    }

    @Test
    public void loadsTheTreeAndPagesOfTopics() {
        ForumList list = forum.getForumList(moduleId);
        assertFalse(list.isSignedIn());
        forum.loadConfig(moduleId);
        forum.loadForums(moduleId);
        assertTrue(list.isGuestSearchEnabled() && list.isUnreadSupported() && list.checksAccess());
        assertEquals("-1", forum.getForum(moduleId, "1").parentId);
        assertTrue(forum.getForum(moduleId, "1").isCategory);
        assertEquals("3", forum.getForum(moduleId, "4").parentId);
        assertNotNull(forum.getForum(moduleId, "6").url);
        assertNull(forum.getForum(moduleId, "2").url);
        assertFalse(forum.getForum(moduleId, "7").hasAccess);

        List<TopicData> first = forum.getTopics(moduleId, "2", 0, 20, "");
        List<TopicData> second = forum.getTopics(moduleId, "2", 1, 20, "");
        assertEquals(20, first.size());
        assertFalse(second.isEmpty());
        Set<String> ids = new HashSet<>();
        for (TopicData topic : first) {
            ids.add(topic.topicId);
            assertFalse(topic.isSticky || topic.isAnnouncement);
        }
        for (TopicData topic : second) {
            assertTrue("pages overlap", ids.add(topic.topicId));
        }
        assertTrue(containsDeleted(first) || containsDeleted(second));
        assertNotNull(first.get(0).postTime);
        assertNotNull(first.get(0).authorDisplayName);

        List<TopicData> stickies = forum.getTopics(moduleId, "2", 0, 20, "TOP");
        List<TopicData> announcements = forum.getTopics(moduleId, "2", 0, 20, "ANN");
        assertEquals(2, stickies.size());
        assertTrue(stickies.get(0).isSticky);
        assertEquals(1, announcements.size());
        assertTrue(announcements.get(0).isAnnouncement);
        assertTrue(forum.getTopics(moduleId, "7", 0, 20, "").isEmpty());

        assertEquals(list.url.replace("/mobiquo", "/index.php?topic=204"),
                ForumService.getTopicShareUrl(list, "204", "Hello", "2", false));
    }

    @Test
    public void signsInSubscribesAndPosts() {
        ForumList list = forum.getForumList(moduleId);
        assertTrue(forum.getSubscribedTopics(moduleId, 0, 20).isEmpty());
        ActionResult refused = forum.signIn(moduleId, "alice", "wrong");
        assertFalse(refused.success);
        assertEquals("The user name or password is not correct.", refused.message);
        assertFalse(list.isSignedIn());

        assertTrue(forum.signIn(moduleId, "alice", "wonderland").success);
        assertTrue(list.isSignedIn());
        assertEquals("alice", list.userName);

        assertFalse(ids(forum.getSubscribedTopics(moduleId, 0, 20)).contains("210"));
        assertTrue(forum.subscribeTopic(moduleId, "210").success);
        assertTrue(ids(forum.getSubscribedTopics(moduleId, 0, 20)).contains("210"));
        forum.refreshSubscribedForums(moduleId);
        assertEquals("Love Spells", forum.getSubscribedForums(moduleId).get(0).name);
        assertTrue(forum.unsubscribeTopic(moduleId, "210").success);
        assertFalse(ids(forum.getSubscribedTopics(moduleId, 0, 20)).contains("210"));

        String title = "Moonwater recipe " + System.nanoTime();
        assertTrue(forum.newTopic(moduleId, "4", title, "Leave water out under the full moon.").success);
        assertEquals(title, forum.getTopics(moduleId, "4", 0, 20, "").get(0).title);
        assertEquals(title, forum.getTimelineTopics(moduleId, 0, 20).get(0).title);
        assertEquals(title, forum.searchTopics(moduleId, 0, 20, title.toLowerCase()).get(0).title);
        assertTrue(ids(forum.getParticipatedTopics(moduleId, 0, 50, null, null)).contains("401"));
        assertFalse(forum.newTopic(moduleId, "1", "In a category", "No").success);

        forum.registerDevice(appContext.backgroundService.getDeviceToken(list), appContext.backgroundService.getDeviceId(list));
        assertTrue(forum.isDeviceRegistered());

        // A new manager (as after a restart) puts the kept session back, and no password is kept.
        ForumManager restarted = new ForumManager(appContext);
        restarted.restoreSession(moduleId);
        assertTrue(restarted.getForumList(moduleId).isSignedIn());
        assertEquals("alice", restarted.getForumList(moduleId).userName);
        assertTrue(restarted.getConversations(moduleId, 0, 20).success);
        assertFalse(appContext.getSharedPreferences("forum_sessions", 0).getAll().toString().contains("wonderland"));
    }

    @Test
    public void readsConversationsAndPassesServerErrorsOn() {
        ListResult<ConversationPage> guest = forum.getConversations(moduleId, 0, 20);
        assertFalse(guest.success);
        assertEquals("Please sign in first.", guest.message);

        ListResult<List<TopicData>> unknown = forum.getTopicsStartedBy(moduleId, "nobody", null);
        assertFalse(unknown.success);
        assertEquals("There is no such user.", unknown.message);
        ListResult<List<TopicData>> started = forum.getTopicsStartedBy(moduleId, "carol", null);
        assertTrue(started.success);
        assertTrue(ids(started.data).contains("402"));
        assertTrue(ids(forum.getTopicsRepliedBy(moduleId, "bob", null).data).contains("402"));

        assertTrue(forum.signIn(moduleId, "alice", "wonderland").success);
        ActionResult noRecipient = forum.newConversation(moduleId, "bob, ghost", "Hi", "Hello");
        assertFalse(noRecipient.success);
        assertEquals("There is no user named ghost.", noRecipient.message);
        assertTrue(forum.newConversation(moduleId, "bob; carol", "Herb swap", "Bring your spare herbs.").success);

        ListResult<ConversationPage> page = forum.getConversations(moduleId, 0, 20);
        assertTrue(page.success);
        ForumConversation newest = page.data.conversations.get(0);
        assertEquals("Herb swap", newest.title);
        assertEquals(3, newest.participants.size());
        assertEquals("Alice Archer", name(newest, newest.author));
        List<String> names = new ArrayList<>();
        for (ForumConversation conversation : page.data.conversations) {
            names.add(name(conversation, conversation.author));
        }
        assertTrue(names.contains("Bob Brown"));
        assertFalse(ids(forum.getUnreadTopics(moduleId, 0, 50)).contains("201"));
    }

    @SuppressWarnings("unchecked")
    private static String name(ForumConversation conversation, String userId) {
        return new String((byte[]) ((HashMap<String, Object>) conversation.participants.get(userId)).get("username"));
    }

    private static boolean containsDeleted(List<TopicData> topics) {
        for (TopicData topic : topics) {
            if (topic.isDeleted) {
                return true;
            }
        }
        return false;
    }

    private static List<String> ids(List<TopicData> topics) {
        List<String> ids = new ArrayList<>();
        for (TopicData topic : topics) {
            ids.add(topic.topicId);
        }
        return ids;
    }
}
