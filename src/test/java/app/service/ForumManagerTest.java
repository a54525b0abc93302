/*
 * Calls ForumManager directly, with no UI, against the stub forum server. It checks that refused
 * requests come back as unsuccessful results carrying the server's message, and that a signed-in
 * session survives into a new manager. setUp takes the application's shared manager and finds the
 * forum module's id in the database; every call in both tests uses that id. The restore check
 * depends on sign-in having written the session to the forum_sessions preferences, which
 * restoreSession reads back.
 */
package app.service;

import android.content.Context;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.base.data.forum.ConversationPage;
import app.data.model.TopicData;
import app.service.ForumService.ActionResult;
import app.service.ForumService.ListResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The forum client's error paths and session restore against the stub forum server. */
@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {

    /**
     * The shared application context, which owns both the manager and the database.
     */
    private ApplicationContext appContext;
    private ForumManager forum;
    /**
     * Stays 0 if no module has type Forum; if several exist, the last one in the list wins.
     */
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
    public void refusalsAsAGuestPassTheServersMessageOn() {
        // A wrong password for a known user must fail and carry the server's own text.
        ActionResult refused = forum.signIn(moduleId, "alice", "wrong");
        assertFalse(refused.success);
        assertEquals("The user name or password is not correct.", refused.message);
        // A failed sign-in must leave the module signed out.
        assertFalse(forum.getForumList(moduleId).isSignedIn());

        // Conversations need a session, so a guest request is refused before any list is returned.
        ListResult<ConversationPage> guest = forum.getConversations(moduleId, 0, 20);
        assertFalse(guest.success);
        assertEquals("Please sign in first.", guest.message);

        ListResult<List<TopicData>> unknown = forum.getTopicsStartedBy(moduleId, "nobody", null);
        assertFalse(unknown.success);
        assertEquals("There is no such user.", unknown.message);
    }

    @Test
    public void refusedPostsAndASessionRestoredWithoutThePassword() {
        assertTrue(forum.signIn(moduleId, "alice", "wonderland").success);
        // The server refuses topics in forum "1", and the refusal arrives even though the user is
        // signed in.
        ActionResult category = forum.newTopic(moduleId, "1", "In a category", "No");
        assertFalse(category.success);
        assertEquals("You cannot post in this forum.", category.message);
        // Recipients are a comma-separated list; one unknown name fails the whole send, and the
        // message names that user.
        ActionResult noRecipient = forum.newConversation(moduleId, "bob, ghost", "Hi", "Hello");
        assertFalse(noRecipient.success);
        assertEquals("There is no user named ghost.", noRecipient.message);

        // A new manager (as after a restart) puts the kept session back, and no password is kept.
        ForumManager restarted = new ForumManager(appContext);
        // restoreSession reads the session kept by the earlier sign-in; it is not a new sign-in.
        restarted.restoreSession(moduleId);
        assertTrue(restarted.getForumList(moduleId).isSignedIn());
        assertEquals("alice", restarted.getForumList(moduleId).userName);
        assertTrue(restarted.getConversations(moduleId, 0, 20).success);
        // The whole preferences map, turned into a string, must not contain the password.
        assertFalse(appContext.getSharedPreferences("forum_sessions", Context.MODE_PRIVATE).getAll().toString().contains("wonderland"));
    }
}
