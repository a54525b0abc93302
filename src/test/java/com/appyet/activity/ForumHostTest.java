/*
 * Drives the forum module end to end through MainActivity and the forum screens, against the
 * shared stub forum server. Before each test, a new activity opens the forum module and checks its
 * tab strip. Tests then find child fragments by tag, use listWith to wait until a row with a given
 * label appears, and act through item clicks, menu items and refresh callbacks. Started activities
 * are read from the application shadow. Sign-in and posting screens are built as separate
 * Robolectric activities, and their results are fed back to MainActivity. serverUnreachable swaps
 * in a new ForumManager aimed at a closed port to reach failure paths. Several tests change the
 * shared server, so some counts are read from the server rather than fixed.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.TestSupport;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.love.spells.solutions.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import app.base.data.forum.ForumConversation;
import app.core.data.forum.ForumInfo;
import app.core.helper.BackgroundTask;
import app.data.model.TopicItem;
import app.forum.conversation.ConversationFragment;
import app.forum.conversation.ForumBrowseFragment;
import app.forum.conversation.ForumTopicFragment;
import app.service.ForumManager;

/** The forum module through MainActivity against the stub forum server. */
@RunWith(RobolectricTestRunner.class)
public class ForumHostTest {
    /**
     * A new activity is built for each test, so fragments and their state never carry over between
     * tests.
     */
    private MainActivity activity;
    private ApplicationContext app;
    private long moduleId;

    @BeforeClass
    public static void server() {
        TestSupport.server();
    }

    @Before
    public void openForumModule() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        // get() throws if no Forum module exists, which fails every test at setup.
        Module forum = app.database.getModules().stream().filter(m -> m.getType().equals("Forum")).findFirst().get();
        moduleId = forum.getModuleId();
        activity.openModule("Forum", moduleId, forum.getGuid(), false, false);
        ShadowLooper.idleMainLooper();
        // The tests select tabs by position, up to index 7, so they rely on this count.
        assertEquals(8, ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabCount());
    }

    /**
     * The fragment currently in the main content frame; it changes whenever a module or a tab is
     * switched.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private static Fragment child(Fragment parent, String tag) {
        return parent.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The list of the fragment, once it shows a row with the given text. */
    private static ListView listWith(Supplier<Fragment> fragment, String text) {
        // A supplier is taken instead of a fragment because the fragment may not exist yet, or may
        // be replaced, while the wait runs; each check looks it up again.
        TestSupport.waitFor(() -> fragment.get() != null && fragment.get().getView() != null
                && position(fragment.get().getView().findViewById(R.id.list), text) >= 0);
        return fragment.get().getView().findViewById(R.id.list);
    }

    private static String label(Object row) {
        // A TopicItem is labelled by its title, or by its forum name when the title is null. A
        // ForumInfo uses its name and a ForumConversation its title. Any other item gives null, so
        // it never matches a text.
        return row instanceof TopicItem ? (((TopicItem) row).title != null ? ((TopicItem) row).title : ((TopicItem) row).forumName) : row instanceof ForumInfo ? ((ForumInfo) row).name
                : row instanceof ForumConversation ? ((ForumConversation) row).title : null;
    }

    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Returns the first matching position, or -1 when no row carries the text.
            if (text.equals(label(list.getItemAtPosition(i)))) return i;
        }
        return -1;
    }

    private static int rows(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getCount(); i++) {
            // Positions whose item is null are left out, so only rows backed by data are counted.
            if (list.getItemAtPosition(i) != null) n++;
        }
        return n;
    }

    private static void click(ListView list, String text) {
        // Clicks with no view and id 0; a missing text gives position -1.
        list.performItemClick(null, position(list, text), 0);
    }

    private String nextStartedUrl() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next launch.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private ListView openGeneralDiscussion() {
        Fragment root = content();
        // Each step waits on the browse fragment again, because the tree rows change after every
        // click.
        click(listWith(() -> child(root, "ForumBrowseFragment"), "Community"), "Community");
        click(listWith(() -> child(root, "ForumBrowseFragment"), "General Discussion"), "General Discussion");
        return listWith(() -> child(root, "ForumTopicFragment"), "Hello from a new member");
    }

    private static <T extends Activity> T submit(Class<T> type, Intent intent, String... fields) {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Two fields fill subject and body; three fill recipient, subject and body, in that order.
        int[] ids = fields.length == 2 ? new int[]{R.id.forum_subject, R.id.forum_body} : new int[]{R.id.forum_recipient, R.id.forum_subject, R.id.forum_body};
        for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(ids[i])).setText(fields[i]);
        screen.findViewById(R.id.forum_submit).performClick();
        TestSupport.waitFor(screen::isFinishing);
        // The posting screen must finish with RESULT_FIRST_USER, which the host screens are given
        // back later.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        return screen;
    }

    private void selectTab(int position) {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(position).select();
        // Idling lets the tab's fragment swap run before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of a shown row's context menu (the long press). */
    private static boolean rowMenu(ForumTopicFragment fragment, ListView list, int row, int itemId) {
        // The row must have a child view before its menu info can point at it; child indexes count
        // from the first visible position.
        list.setSelection(row);
        TestSupport.waitFor(() -> list.getChildAt(row - list.getFirstVisiblePosition()) != null);
        // Calls the fragment's handler directly with a menu item whose menu info names the row, as
        // a long press on that row would supply.
        return fragment.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
            }
        });
    }

    private static int titleColor(ListView list, String text) {
        // A row view is built afresh from the adapter and the title color is read from it, so the
        // result does not depend on scrolling.
        return ((TextView) list.getAdapter().getView(position(list, text), null, list).findViewById(R.id.title)).getCurrentTextColor();
    }

    /** Sends the forum calls from here on to a port where nothing listens, as when the server can't be reached. */
    private void serverUnreachable() throws IOException {
        int port;
        // Binding and closing a socket on port 0 gives a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A new manager is used, so the earlier one keeps its own address and a test can put it
        // back.
        app.forumManager = new ForumManager(app);
        app.forumManager.getForumList(moduleId).url = "http://localhost:" + port + "/forum/mobiquo";
    }

    /** Waits until the rows show forums of a new fetch of the tree. */
    private static void treeReloaded(ListView list) {
        // The current Community item is captured; a different object at that label shows the rows
        // come from a new fetch of the tree.
        Object shown = list.getItemAtPosition(position(list, "Community"));
        TestSupport.waitFor(() -> position(list, "Community") > 0 && list.getItemAtPosition(position(list, "Community")) != shown);
    }

    @Test
    public void treeReloadsFromMenuAndPullAndDimsForumsWithoutAccessWhenSignedIn() throws IOException {
        ForumBrowseFragment browse = (ForumBrowseFragment) child(content(), "ForumBrowseFragment");
        ListView list = listWith(() -> browse, "Staff Room");
        // While signed out, a forum the user cannot enter is drawn like any other.
        assertEquals(titleColor(list, "Community"), titleColor(list, "Staff Room"));
        assertTrue(app.forumManager.signIn(moduleId, "alice", "wonderland").success);
        browse.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        treeReloaded(list);
        // After signing in and reloading, the Staff Room title is drawn in a different color from
        // an open forum's.
        assertNotEquals(titleColor(list, "Community"), titleColor(list, "Staff Room"));
        browse.onRefresh();
        treeReloaded(list);

        // a reload that fails after the user left the forum is still told
        serverUnreachable();
        browse.onRefresh();
        // Opening another module moves the user out of the forum while the failing reload is still
        // running.
        activity.openModule("All", null, null, false, false);
        // Running the switch at once removes the browse fragment before its task finishes.
        activity.getSupportFragmentManager().executePendingTransactions();
        TestSupport.waitFor(() -> browse.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // The error toast must still appear although the fragment is no longer on screen.
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherTabsListTheSignedInUsersTopics() {
        assertTrue(app.forumManager.signIn(moduleId, "alice", "wonderland").success);
        // Unread, Participated, Timeline, My topics, My replies: a topic each lists and one it does not
        String[][] tabs = {{"Crystals for beginners", "Hello from a new member"}, {"Which candles work best?", "Hello from a new member"},
                {"Hello from a new member", "Moderator notes"}, {"My first ritual went well", "Which candles work best?"},
                {"Which candles work best?", "My first ritual went well"}};
        for (int i = 0; i < tabs.length; i++) {
            // Tabs 2 to 6 are visited in order; in each pair the first title must be listed and
            // the second must not.
            selectTab(i + 2);
            ListView list = listWith(() -> child(content(), "ForumTopicFragment"), tabs[i][0]);
            // The assertion message is the title that must be absent, so a failure names it.
            assertEquals(tabs[i][1], -1, position(list, tabs[i][1]));
        }
    }

    @Test
    public void topicListReloadsFromMenuAndPull() {
        assertTrue(app.forumManager.signIn(moduleId, "alice", "wonderland").success);
        // Tab 4 is the Timeline.
        selectTab(4);
        ListView list = listWith(() -> child(content(), "ForumTopicFragment"), "Hello from a new member");
        ForumTopicFragment timeline = (ForumTopicFragment) child(content(), "ForumTopicFragment");
        for (int pull = 0; pull < 2; pull++) {
            // nanoTime makes the title unique, because the shared server keeps topics from earlier
            // runs.
            String title = "Posted meanwhile " + System.nanoTime();
            assertTrue(app.forumManager.newTopic(moduleId, "5", title, "Shown after a refresh.").success);
            // The first pass reloads through the menu and the second through a pull, so both paths
            // are covered.
            if (pull == 0) timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            else timeline.onRefresh();
            listWith(() -> timeline, title);
            // The list still holds 20 rows, so a reload replaces the page instead of adding to it.
            assertEquals(20, rows(list));
        }
    }

    @Test
    public void conversationsSignedOutAskForSignInAndRefreshShowsThemOnce() throws IOException {
        selectTab(7);
        ConversationFragment box = (ConversationFragment) content();
        // The toast is read only after the load has finished.
        TestSupport.waitFor(() -> box.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // New conversation while signed out opens the sign-in screen instead.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // carol holds more than a page: after each refresh a scroll reaches every conversation once
        assertTrue(app.forumManager.signIn(moduleId, "carol", "singer").success);
        // Twenty new conversations make sure this user has more than a page of 20.
        for (int i = 0; i < 20; i++) assertTrue(app.forumManager.newConversation(moduleId, "bob", "Note " + i, "Kept.").success);
        // The expected total is one full page plus whatever the server returns for page index 1.
        int all = 20 + app.forumManager.getConversations(moduleId, 1, 20).data.conversations.size();
        // a second page that fails leaves the first page's rows on screen
        ForumManager reachable = app.forumManager;
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        ListView first = listWith(() -> box, "Note 19");
        serverUnreachable();
        // The task of the first page is remembered, so the wait below only ends once the task of
        // the next page has finished.
        Object firstPage = box.loadTask;
        // Scrolling to the last row requests the next page.
        first.setSelection(first.getCount() - 1);
        TestSupport.waitFor(() -> box.loadTask != firstPage && box.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals(View.VISIBLE, first.getVisibility());
        // The failed page added nothing and removed nothing.
        assertEquals(20, rows(first));
        app.forumManager = reachable;
        // Two refreshes in a row show that a refresh restarts paging: each pass ends at exactly
        // the total, with no duplicate rows.
        for (int refresh = 0; refresh < 2; refresh++) {
            box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            ListView list = listWith(() -> box, "Note 19");
            list.setSelection(list.getCount() - 1);
            TestSupport.waitFor(() -> rows(list) == all);
        }
    }

    @Test
    public void categoryForumTopicsPagingBackAndLinkForum() {
        ListView topics = openGeneralDiscussion();
        for (int i = 1; i <= 3; i++) {
            // Rows 1 to 3 must each be sticky or an announcement; row 0 is not checked.
            TopicItem top = (TopicItem) topics.getItemAtPosition(i);
            assertTrue(top.isSticky || top.isAnnouncement);
        }
        assertEquals(23, rows(topics));
        // the second page holds what the server has past the first 20 (more once topics are posted there)
        int more = app.forumManager.getTopics(moduleId, "2", 1, 20, "").size();
        topics.setSelection(topics.getCount() - 1);
        TestSupport.waitFor(() -> rows(topics) == 23 + more);
        // the last page was short; a refresh pages on again
        ((ForumTopicFragment) child(content(), "ForumTopicFragment")).onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        TestSupport.waitFor(() -> rows(topics) == 23);
        topics.setSelection(topics.getCount() - 1);
        TestSupport.waitFor(() -> rows(topics) == 23 + more);

        // Back returns to the forum tree.
        activity.onBackPressed();
        click(listWith(() -> child(content(), "ForumBrowseFragment"), "Spell Library (web site)"), "Spell Library (web site)");
        // A forum entry that is a link opens its URL with ACTION_VIEW instead of a topic list.
        assertEquals("https://www.example.org/spell-library", nextStartedUrl());
    }

    private MenuItem toolbarItem(int id) {
        // Idling first lets a pending menu rebuild run, so the item's visibility is current.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A configuration (guest search) that arrives after the menu was built, as on a slow network, shows the search item once loaded. */
    private void searchShowsOnceTheConfigurationLoads(Runnable load) {
        // Clearing the cached forum data removes the configuration, so the search item starts out
        // hidden.
        app.forumManager.clearForumData(moduleId);
        // The menu is rebuilt now, while no configuration is present, so showing search later
        // depends on the load.
        activity.invalidateOptionsMenu();
        assertFalse(toolbarItem(R.id.menu_search).isVisible());
        load.run();
        TestSupport.waitFor(() -> toolbarItem(R.id.menu_search).isVisible());
    }

    @Test
    public void searchOpensForumSearchActivityWithResults() {
        ForumBrowseFragment browse = (ForumBrowseFragment) child(content(), "ForumBrowseFragment");
        listWith(() -> browse, "Community");
        // The browse refresh loads the configuration again.
        searchShowsOnceTheConfigurationLoads(browse::onRefresh);
        // Submitting a query starts ForumSearchActivity instead of filtering in place.
        browse.onQueryTextSubmit("candles");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // The search screen shows its results in its own ForumTopicFragment.
        ListView results = listWith(() -> search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment"), "Which candles work best?");
        click(results, "Which candles work best?");
        // Tapping a result opens that topic's URL.
        assertTrue(nextStartedUrl().endsWith("topic=205"));

        selectTab(4);
        listWith(() -> child(content(), "ForumTopicFragment"), "Hello from a new member");
        ForumTopicFragment timeline = (ForumTopicFragment) child(content(), "ForumTopicFragment");
        // The same check is repeated through the Timeline's refresh menu item.
        searchShowsOnceTheConfigurationLoads(() -> timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh)));
    }

    @Test
    public void rowMenuSubscribesAndSharesThenSubscribedTabListsTopicAndTapOpensIt() {
        assertTrue(app.forumManager.signIn(moduleId, "carol", "singer").success);
        ListView topics = openGeneralDiscussion();
        int row = position(topics, "Hello from a new member");
        ForumTopicFragment fragment = (ForumTopicFragment) child(content(), "ForumTopicFragment");
        // The handler must report the item as handled.
        assertTrue(rowMenu(fragment, topics, row, R.id.menu_toggle_subscribe));
        TopicItem topic = (TopicItem) topics.getItemAtPosition(row);
        // The subscribe flag is set on the same row object, so the wait watches that object.
        TestSupport.waitFor(() -> topic.isSubscribed);
        // Share opens a chooser that wraps an ACTION_SEND intent whose text ends with the topic's
        // URL.
        assertTrue(rowMenu(fragment, topics, row, R.id.menu_share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/index.php?topic=204"));

        // Tab 1 lists subscriptions.
        selectTab(1);
        ListView subscribed = listWith(() -> child(content(), "ForumTopicFragment"), "Hello from a new member");
        click(subscribed, "Hello from a new member");
        assertTrue(nextStartedUrl().endsWith("topic=204"));
        // a subscribed forum row opens its topics over the list; back shows the list again
        click(subscribed, "Help and Support");
        // The subscribed forum's topics are shown over the list, which is then hidden.
        listWith(() -> child(content(), "ForumTopicFragment"), "The app does not show my avatar");
        assertFalse(subscribed.isShown());
        // the covered list's menu is gone: one New topic item, which opens one screen for this forum
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Exactly one New topic item must be present, so the covered list's menu has been removed.
        assertEquals(1, IntStream.range(0, menu.size()).filter(i -> menu.getItem(i).getItemId() == R.id.menu_new_thread).count());
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        // The new topic screen is opened for the forum that was tapped.
        assertEquals("8", shadowOf(app).getNextStartedActivity().getStringExtra("ARG_FORUM_ID"));
        // Only one screen was started by that click.
        assertNull(shadowOf(app).getNextStartedActivity());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(subscribed.isShown());
        // leave the shared server as found, so a re-run subscribes again
        assertTrue(app.forumManager.unsubscribeTopic(moduleId, "204").success);
    }

    @Test
    public void newTopicSignsInFirstThenPostsAndReloads() {
        openGeneralDiscussion();
        ForumTopicFragment fragment = (ForumTopicFragment) child(content(), "ForumTopicFragment");
        // Signed out, the action button opens the sign-in screen instead of the post form.
        fragment.fab.performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, signIn).setup().get();
        screen.findViewById(R.id.forum_submit).performClick();
        // Submitting with empty fields shows a toast and keeps the screen open.
        assertEquals(screen.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.forum_user_name)).setText("alice");
        ((EditText) screen.findViewById(R.id.forum_password)).setText("wonderland");
        screen.findViewById(R.id.forum_submit).performClick();
        TestSupport.waitFor(screen::isFinishing);

        fragment.fab.performClick();
        // Once signed in, the same button starts the new topic screen for a result.
        ShadowActivity.IntentForResult post = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), post.intent.getComponent().getClassName());
        String subject = "Host topic " + System.nanoTime();
        submit(ForumNewTopicActivity.class, post.intent, subject, "Posted from the test.");
        // Passing the result back is what makes the fragment reload and show the new topic.
        shadowOf(activity).receiveResult(post.intent, Activity.RESULT_FIRST_USER, null);
        listWith(() -> fragment, subject);
    }

    @Test
    public void conversationsShowNamesATapShowsTheConversationAndANewOneReloads() {
        assertTrue(app.forumManager.signIn(moduleId, "alice", "wonderland").success);
        selectTab(7);
        // Tab 7 lists conversations.
        ListView list = listWith(this::content, "Welcome to the forum");
        ShadowLooper.idleMainLooper();
        // The rows show participants' display names, so the row views' text is read rather than
        // the items.
        assertTrue(shownText(list).contains("Bob Brown"));

        click(list, "Welcome to the forum");
        // The tapped conversation is stored in the shared forum state.
        assertEquals("1", app.forumState.selectedConversation.conversationId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's message lists both participants.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("Alice Archer") && message.contains("Bob Brown"));

        ((ConversationFragment) content()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        ShadowActivity.IntentForResult post = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, post.requestCode);
        String subject = "Host conversation " + System.nanoTime();
        submit(ForumNewConversationActivity.class, post.intent, "bob", subject, "Hello Bob.");
        // Passing the posting screen's result back reloads the list, so the new conversation
        // appears.
        shadowOf(activity).receiveResult(post.intent, Activity.RESULT_FIRST_USER, null);
        listWith(this::content, subject);
    }

    private static String shownText(View view) {
        // Each TextView adds its text and a newline; views are included whether visible or not.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        // Group children are walked depth-first, and any other kind of view adds nothing.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(shownText(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
