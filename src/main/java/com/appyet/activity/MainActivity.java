/*
 * Hosts the app's single content frame and sends every change to it through showContent, which
 * replaces the fragment tagged ContentFrameFragment and can keep the old one for the back key.
 * openModule builds either a feed list or, for a forum, a row of eight tabs whose selection swaps
 * the frame's fragment. openFeedLink and onNewIntent build link previews and search results the
 * same way. The activity also answers its fragments' callbacks: it opens article and topic links
 * and shows conversation details. It exposes the toolbar, bottom bar, tab strip and ads to its
 * fragments, and its back key handles the module list overlay and the forum's inner back stack.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.provider.SuggestionProvider;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.love.spells.solutions.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.base.data.forum.ForumConversation;
import app.core.data.forum.ForumList;
import app.core.listener.RootFragmentListener;
import app.core.model.common.DisplayMode;
import app.core.util.ColorUtils;
import app.data.model.TopicItem;
import app.feed.core.type.DisplayType;
import app.feed.list.FeedListFragment;
import app.feed.list.HostFragment;
import app.feed.ui.MainContentFragment;
import app.forum.conversation.ConversationFragment;
import app.forum.conversation.ForumBrowseFragment;
import app.forum.conversation.ForumBrowseRootFragment;
import app.forum.conversation.ForumTopicFragment;
import app.service.ForumService;
import stub.ads.AdLoader;

/**
 * The launcher screen: a toolbar, a tab strip for forum modules, the content frame and a bottom
 * bar that opens the list of modules. It shows every article first, or the feed link it was opened with.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.OnForumSelectedListener,
        ForumTopicFragment.ForumSelectListener, ConversationFragment.OnConversationSelectedListener,
        FeedListFragment.FeedListListener {
    /**
     * Every content fragment is committed under this tag, so onActivityResult can find whatever
     * currently fills the frame.
     */
    private static final String CONTENT_TAG = "ContentFrameFragment";
    /**
     * Tab titles in display order. Index 0 opens the forum browser and the last index the
     * conversations. Indexes 1 to 6 take FORUM_TAB_MODES[index - 1], so both arrays must stay in
     * step.
     */
    private static final int[] FORUM_TABS = {R.string.tab_forums, R.string.tab_subscribed,
            R.string.tab_unread, R.string.tab_participated, R.string.tab_timeline,
            R.string.tab_my_topics, R.string.tab_my_replies, R.string.tab_conversations};
    // The topic lists of the tabs between Forums and Conversations.
    private static final DisplayMode[] FORUM_TAB_MODES = {DisplayMode.Subscribed, DisplayMode.Unread,
            DisplayMode.Participated, DisplayMode.Timeline, DisplayMode.StartedBy, DisplayMode.RepliedBy};

    private ApplicationContext appContext;
    private View appBarLayout;
    private View homeTabFrame;
    private TabLayout tabLayout;
    private View bottomBar;
    private ListView moduleList;
    /**
     * Modules in the order the module list shows them, starting at list position 2. showModuleList
     * refills it so its indexes match the adapter on screen.
     */
    private final List<Module> modules = new ArrayList<>();
    private AdLoader adLoader;
    /**
     * Set only through setCurrentFragment; onSearchRequested reads it.
     */
    private Fragment currentFragment;
    /**
     * The forum root screen whose child back stack onBackPressed pops first; null until
     * setRootFragmentListener is called.
     */
    private RootFragmentListener rootFragmentListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = (ApplicationContext) getApplicationContext();
        // Registration is undone in onDestroy; the two calls must stay paired.
        appContext.barController.register(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        String barColor = appContext.themeManager.getThemeSettings().ActionBarBgColor;
        // Color.parseColor throws IllegalArgumentException unless the theme's bar color is a
        // parsable color string such as #RRGGBB. The toolbar and the tab strip share this color.
        toolbar.setBackgroundColor(Color.parseColor(barColor));
        toolbar.setTitleTextColor(ColorUtils.getContrastColor(barColor));
        setSupportActionBar(toolbar);

        appBarLayout = findViewById(R.id.appBarLayout);
        homeTabFrame = findViewById(R.id.home_tab_frame);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        tabLayout.setBackgroundColor(Color.parseColor(barColor));
        // Selected and unselected tabs get the same contrast color, so tab text does not change on
        // selection.
        tabLayout.setTabTextColors(ColorUtils.getContrastColor(barColor), ColorUtils.getContrastColor(barColor));
        bottomBar = findViewById(R.id.bottom_bar);
        moduleList = findViewById(R.id.module_list);

        // Position 0 is every article and position 1 the downloads, matching the two names
        // showModuleList adds first. From 2 on, position p maps to modules.get(p - 2), so position
        // 3 opens the second stored module. The list hides before the module opens, and nothing
        // goes on the back stack.
        moduleList.setOnItemClickListener((parent, view, position, id) -> {
            moduleList.setVisibility(View.GONE);
            if (position == 0) {
                openModule("All", null, null, false, false);
            } else if (position == 1) {
                openModule("Download", null, null, false, false);
            } else {
                Module module = modules.get(position - 2);
                openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
            }
        });
        // The bottom bar toggles the list, and showing the list rereads the modules from the
        // database each time.
        bottomBar.setOnClickListener(v -> {
            if (moduleList.getVisibility() == View.VISIBLE) {
                moduleList.setVisibility(View.GONE);
            } else {
                showModuleList();
            }
        });

        // The bottom sheet view is handed to the shared media manager here and set back to null in
        // onDestroy.
        appContext.mediaManager.setBottomSheet(findViewById(R.id.bottom_sheet_frame));

        // This runs only on first creation, because after a recreation the fragment manager
        // restores the previous content and opening again would replace it. A VIEW intent with
        // data shows its preview; anything else starts on all articles.
        if (savedInstanceState == null && !openFeedLink(getIntent(), false)) {
            openModule("All", null, null, false, false);
        }
    }

    @Override
    protected void onDestroy() {
        appContext.barController.unregister(this);
        appContext.mediaManager.setBottomSheet(null);
        super.onDestroy();
    }

    /** The module list, read anew from the database each time it shows: every article, the downloads, then the subscribed modules. */
    private void showModuleList() {
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.all_articles));
        names.add(getString(R.string.downloads));
        // The list is cleared before refilling so that each module's index stays equal to its list
        // position minus 2.
        modules.clear();
        for (Module module : appContext.database.getModules()) {
            modules.add(module);
            names.add(module.getName());
        }
        moduleList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        moduleList.setVisibility(View.VISIBLE);
    }

    /** A feed link opened from another app (the VIEW filter of the manifest) shows its items, not stored. */
    private boolean openFeedLink(Intent intent, boolean addToBackStack) {
        // Only a VIEW intent that carries data counts. For any other intent nothing is shown and
        // false tells the caller to decide, as onCreate does by falling back to all articles.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return false;
        }
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", intent.getDataString());
        // The link itself doubles as the title.
        args.putString("PreviewTitle", intent.getDataString());
        Fragment fragment = new FeedListFragment();
        fragment.setArguments(args);
        // One flag drives both back stack and animation. It is false when the activity starts with
        // the link and true when the link arrives in onNewIntent, so back returns to the earlier
        // content.
        showContent(fragment, addToBackStack, addToBackStack);
        return true;
    }

    /**
     * Opens a module in the content frame: an article list for the feed types, the forum's lists
     * as tabs for a forum. addToBackStack keeps the current content for the back key.
     */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        // Old listeners go first so the previous forum's listener cannot fire while the tabs are
        // rebuilt. The tab strip stays hidden unless a forum shows it again.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        homeTabFrame.setVisibility(View.GONE);
        // moduleId must not be null for a forum, because it is looked up in the database and
        // unboxed into createForumTab's long parameter.
        if ("Forum".equals(type)) {
            setToolbarTitle(appContext.database.getModule(moduleId).getName());
            for (int title : FORUM_TABS) {
                tabLayout.addTab(tabLayout.newTab().setText(title));
            }
            // This listener is added after the tabs. TabLayout selects the first tab added and
            // reports that to registered listeners, so adding it later keeps that selection from
            // committing a second fragment. Later tab changes replace the content without back
            // stack or animation.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    showContent(createForumTab(moduleId, tab.getPosition()), false, false);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            homeTabFrame.setVisibility(View.VISIBLE);
            // The first tab's content is shown here with the caller's flags, so back can undo
            // opening the module but not switching tabs.
            showContent(createForumTab(moduleId, 0), addToBackStack, animate);
            return;
        }
        Bundle args = new Bundle();
        // All is sent by leaving DisplayType out, while any other type, such as Download, goes
        // through unchanged. ModuleId is added only when one is given.
        if (!"All".equals(type)) {
            args.putString("DisplayType", type);
        }
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        Fragment fragment = new FeedListFragment();
        fragment.setArguments(args);
        showContent(fragment, addToBackStack, animate);
    }

    /**
     * Builds a fresh fragment for each tab selection. The browse root reads ModuleId and the
     * others read ARG_MODULE_ID. For example, position 2 takes FORUM_TAB_MODES[1], Unread,
     * together with the forum list's current user name and id.
     */
    private Fragment createForumTab(long moduleId, int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (position == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else if (position == FORUM_TABS.length - 1) {
            fragment = new ConversationFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            // The user is read when the tab opens, so a sign-in since the module opened counts.
            ForumList forum = appContext.forumManager.getForumList(moduleId);
            fragment = new HostFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", FORUM_TAB_MODES[position - 1]);
            args.putString("ARG_USER_NAME", forum.userName);
            args.putString("ARG_USER_ID", forum.userId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every content change goes through here, and replace swaps out whatever sits in
     * main_content_frame. With addToBackStack the back key restores the old fragment, while
     * animate only sets the standard open transition. commit is asynchronous, so the new fragment
     * is not yet attached when this returns.
     */
    private void showContent(Fragment fragment, boolean addToBackStack, boolean animate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
        transaction.replace(R.id.main_content_frame, fragment, CONTENT_TAG);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** A search of the system search dialog: the query is kept as a suggestion and its results open. A feed link opens its preview. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // openFeedLink does nothing unless the action is VIEW, so a search intent never also shows
        // a preview.
        openFeedLink(intent, true);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // The query is stored as a recent suggestion before its results show, and the results
            // go on the back stack with animation.
            new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE).saveRecentQuery(query, null);
            Bundle args = new Bundle();
            args.putString("DisplayType", "Search");
            args.putString("SearchTerm", query);
            Fragment fragment = new FeedListFragment();
            fragment.setArguments(args);
            showContent(fragment, true, true);
        }
    }

    /** Opens the search field of the article list in the toolbar, or the system search dialog. */
    @Override
    public boolean onSearchRequested() {
        // This applies only when the current fragment is a feed list whose search item exists;
        // otherwise the default search dialog handles the request.
        if (currentFragment instanceof FeedListFragment && ((FeedListFragment) currentFragment).searchMenuItem != null) {
            ((FeedListFragment) currentFragment).searchMenuItem.expandActionView();
            return true;
        }
        return super.onSearchRequested();
    }

    /** ConversationFragment starts the new-conversation screen from this activity (request 8). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The frame's fragment is found by its tag. The result is passed on only for request 8 and
        // only while a conversation list fills the frame; any other result gets only the super
        // call.
        Fragment content = getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
        if (requestCode == 8 && content instanceof ConversationFragment) {
            content.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Back closes the module list, then pops the forum's inner screens, then the content. */
    @Override
    public void onBackPressed() {
        if (moduleList.getVisibility() == View.VISIBLE) {
            moduleList.setVisibility(View.GONE);
            return;
        }
        // isAdded skips a root fragment that is no longer attached. Its child back stack loses one
        // entry per press before the activity's own back handling runs.
        if (rootFragmentListener != null && rootFragmentListener.getFragment().isAdded()) {
            FragmentManager children = rootFragmentListener.getFragment().getChildFragmentManager();
            if (children.getBackStackEntryCount() > 0) {
                children.popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onFeedListOpened(List<FeedItem> items, Module module, DisplayType moduleType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId) {
        // Only the item at position is used, so position must be a valid index in items. Its link,
        // if any, goes to openUrl, and an item without a link does nothing.
        FeedItem item = items.get(position);
        if (item != null && !TextUtils.isEmpty(item.getLink())) {
            appContext.openUrl(item.getLink());
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        openTopic(appContext, moduleId, forumId, topicId);
    }

    /** Opens the link of the topic that the list put in forumState. */
    public static void openTopic(ApplicationContext appContext, Long moduleId, String forumId, String topicId) {
        // The topic comes from the shared forumState rather than from topicId, so the list must
        // set selectedTopic before this call. Its title and announcement flag go into the share
        // link built from the module's forum list.
        TopicItem topic = appContext.forumState.selectedTopic;
        appContext.openUrl(ForumService.getTopicShareUrl(appContext.forumManager.getForumList(moduleId),
                topicId, topic.title, forumId, topic.isAnnouncement));
    }

    /** Shows the conversation that the list put in forumState: its title and participants. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationKey) {
        // The list must set selectedConversation before this call.
        ForumConversation conversation = appContext.forumState.selectedConversation;
        List<String> names = new ArrayList<>();
        if (conversation.participants != null) {
            // Each participant is a map whose username arrives as bytes and is decoded as UTF-8.
            // Entries whose name is not a byte array are skipped, so the dialog may list fewer
            // names, or none.
            for (Object participant : conversation.participants.values()) {
                Object name = ((HashMap<?, ?>) participant).get("username");
                if (name instanceof byte[]) {
                    names.add(new String((byte[]) name, StandardCharsets.UTF_8));
                }
            }
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(conversation.title)
                .setMessage(getString(R.string.participants, TextUtils.join(", ", names)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void setRootFragmentListener(RootFragmentListener listener) {
        rootFragmentListener = listener;
    }

    // The bars show and hide at once, without animation; the listener parameters are not called.
    public boolean isToolbarVisible() {
        return appBarLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isToolbarHidden() {
        return !isToolbarVisible();
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        appBarLayout.setVisibility(View.GONE);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        // Delegates to the two-argument form, where animate makes no difference.
        showToolbar(listener, true);
    }

    public void showToolbar(Animator.AnimatorListener listener, boolean animate) {
        appBarLayout.setVisibility(View.VISIBLE);
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(Animator.AnimatorListener listener) {
        bottomBar.setVisibility(View.GONE);
    }

    public void showBottomBar(Animator.AnimatorListener listener) {
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Created on first use and kept for the activity's lifetime, so every requestAd goes through
     * one loader.
     */
    public AdLoader getAdLoader() {
        if (adLoader == null) {
            adLoader = new AdLoader(this);
        }
        return adLoader;
    }

    public void requestAd() {
        getAdLoader().requestAd();
    }

    /** A content fragment came into view: it starts with the bars shown. */
    public void onContentFragmentShown() {
        // Passing false for animate gives the same result as true, because the bar methods ignore
        // it.
        showToolbar(null, false);
        showBottomBar(null);
    }

    /** No screen here shows unread counts. */
    public void refreshUnreadCounts() {
    }

    public void setTabStripVisibility(int visibility) {
        homeTabFrame.setVisibility(visibility);
    }

    /** The tab strip shows only while the content has tabs (a forum module). */
    public void updateTabStrip() {
        // openModule removes all tabs for any module that is not a forum, so a count above zero
        // means a forum is showing.
        homeTabFrame.setVisibility(tabLayout.getTabCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setToolbarTitle(String title) {
        // The support action bar exists only after onCreate has called setSupportActionBar.
        getSupportActionBar().setTitle(title);
    }

    public void setCurrentFragment(Fragment fragment) {
        // Stored for onSearchRequested; a MainContentFragment is also told that it is now shown.
        currentFragment = fragment;
        if (fragment instanceof MainContentFragment) {
            ((MainContentFragment) fragment).onFragmentShown();
        }
    }
}
