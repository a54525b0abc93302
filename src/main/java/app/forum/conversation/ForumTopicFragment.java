/*
 * Shows a paged list of forum topics for one forum module, and in subscribed mode the subscribed
 * forums as well, fetched from a source chosen by the display mode in the fragment arguments.
 * onActivityCreated reads the arguments, builds the header, footer and listeners, then starts a
 * TopicLoadTask. The task fetches a page in doInBackground and, in onPostExecute, turns it into
 * TopicItem rows that it appends to TopicAdapter. Scrolling to the end starts the next page, while
 * refresh, swipe-refresh or a successful new-topic result clear the list and restart from page 0.
 * The fields page, hasMore, loadingMore and loadTask are shared by the task and the UI callbacks
 * and decide when another load may start.
 */
package app.forum.conversation;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.love.spells.solutions.R;

import app.core.model.common.DisplayMode;
import app.feed.core.type.FeedEvent;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumList;
import app.data.model.TopicData;
import app.data.model.TopicItem;
import app.service.ForumService;
import app.core.helper.BackgroundTask;
import app.core.util.ColorAlphaUtils;
import app.core.helper.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as its own swipe-refresh, observable-scroll and search listener, so onRefresh,
 * onUpOrCancelMotionEvent and onQueryTextSubmit are reached through the views wired in
 * onViewCreated, onActivityCreated and setupSearchView.
 */
public class ForumTopicFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    // Fields
    public ApplicationContext appContext;
    /**
     * Text shown in place of listView when a load leaves no rows; each finished load makes one of
     * the two visible and hides the other.
     */
    private TextView emptyView;
    private ObservableListView listView;
    /**
     * Number of header rows added to listView, either 0 or 1. ListView positions count the header
     * but adapter positions do not, so callers subtract it before calling adapter.getItem.
     * Example: with a header, list position 3 is adapter item 2.
     */
    private int headerCount;
    /**
     * Chooses which forumManager call TopicLoadTask uses. Browse also turns on the new-thread menu
     * item and the floating button.
     */
    private DisplayMode displayMode;
    /**
     * Read from ARG_MODULE_ID and passed to every forumManager call and every intent this fragment
     * starts.
     */
    public long moduleId;
    private String userName;
    private String userId;
    /**
     * The module's ForumList, looked up once in onActivityCreated; sign-in state, guest search,
     * configuration and session are all read from it.
     */
    private ForumList forumModule;
    public FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu to whether displayMode is Browse; onUpOrCancelMotionEvent only
     * hides or shows the button while this is true.
     */
    public boolean showFab = false;
    /**
     * Assigned only when the arguments contain ARG_FORUM_ID; used by Browse loads and sent to the
     * new-topic screen.
     */
    private String forumId;
    /**
     * Query passed to searchTopics when displayMode is Search.
     */
    private String searchQuery;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * The host activity, cast in onAttach; openTopic reports taps on topic rows to it.
     */
    public ForumSelectListener listener;
    /**
     * True while more pages may exist. It is cleared when a page returns fewer than pageSize
     * topics or by the StartedBy and RepliedBy loads, and every reload sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * True from a load's onPreExecute until its onPostExecute has shown a result; onScroll will
     * not start a page while it is set.
     */
    private boolean loadingMore = false;
    /**
     * Index of the last page added to the adapter; -1 means none yet, so the next load asks for
     * page + 1 = 0.
     */
    private int page = -1;
    /**
     * Page size sent with every paged request and also the threshold below which hasMore is
     * cleared.
     */
    private int pageSize = 20;
    public MainActivity mainActivity;
    /**
     * Loading row at the foot of the list, added in onActivityCreated while hasMore is true and
     * removed once a load clears hasMore.
     */
    private View footerView;
    private MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Current or last load. Refresh and scroll paths start a new one only when this is null or
     * FINISHED, so two loads from those paths do not overlap.
     */
    private TopicLoadTask loadTask;
    /**
     * Created by the first successful load and kept for later loads, which append to it; reloads
     * clear it rather than replacing it.
     */
    private TopicAdapter adapter;
    public View headerView;
    /**
     * Used by onRefresh to stop the pull-to-refresh animation after a delay.
     */
    public final Handler handler = new Handler();

    /**
     * Implemented by the host activity and called with the module, forum and topic id when a topic
     * row is tapped.
     */
    public interface ForumSelectListener {
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels for the activity. The -1 default is
     * returned when the attribute has no dimension. Both the list header height and the refresh
     * indicator offset are based on this value.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] actionBarSize = new int[]{R.attr.actionBarSize};
        final TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSize);
        final int actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled once the single value has been read from it.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Converts a list position into a child index of the ListView, which holds only the rows
     * on screen. Example: with positions 10 to 15 visible, position 12 is child 2. Returns null
     * when the row is off screen.
     */
    private View getVisibleItemView(final int itemId) {
        try {
            final int first = listView.getFirstVisiblePosition();
            final int last = listView.getLastVisiblePosition();
            // The position must be a ListView position, with headers counted; toggleSubscribe adds
            // headerCount back to its adapter position before calling here.
            if (itemId >= first && itemId <= last) {
                final int offset = itemId - first;
                return listView.getChildAt(offset);
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
            return null;
        }
        return null;
    }

    /**
     * Fades the bar out instead of hiding it at once. ProgressHideListener sets it to GONE only
     * when the fade ends. When the fragment has no view any more, nothing happens.
     */
    private void hideProgressBar() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new ProgressHideListener(progressBar));
                // A view animation does not change the view's visibility on its own, which is why
                // the listener has to set GONE at the end.
                progressBar.startAnimation(fadeOut);
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens clickedForumId either as a topic list or as a forum browser. A forum gets a topic list
     * when it is not a category and no forum in the module names it as parent. Otherwise it has
     * child forums and gets ForumBrowseFragment.
     */
    public void navigateToForum(final Long moduleId, final String clickedForumId, final String forumId) {
        try {
            // Both the module's forum list and the clicked forum come from forumManager; the list
            // is scanned below for children of the clicked forum.
            final ForumList forumList = appContext.forumManager.getForumList(moduleId);
            final ForumInfo clickedForum = appContext.forumManager.getForum(moduleId, clickedForumId);
            // A forum id the forum manager does not know does nothing.
            if (clickedForum == null) {
                return;
            }
            // Only non-category forums are scanned for children. A category goes to the browse
            // screen unless the forumId argument matches it.
            boolean hasChildForum = false;
            if (!clickedForum.isCategory) {
                for (ForumInfo child : forumList.forums) {
                    if (child.parentId.equals(clickedForumId)) {
                        hasChildForum = true;
                        break;
                    }
                }
            }
            // Example: a plain forum without children opens a topic list; a category, or a forum
            // with children, opens ForumBrowseFragment. If forumId equals the clicked id, a topic
            // list opens in every case.
            if ((!clickedForum.isCategory && !hasChildForum) || TextUtils.equals(forumId, clickedForumId)) {
                // The new list only gets Browse mode, the forum id and the module id, so in the
                // new instance userName, userId and searchQuery stay null.
                final Fragment fragment = new ForumTopicFragment();
                final Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", clickedForumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(args);

                // Both branches use the parent fragment's child manager, so this fragment only
                // works when nested in a parent that holds the two root frames.
                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                // The covered list is hidden, so its menu leaves the toolbar until back shows it again.
                transaction.hide(this);
                // Pressing back pops this transaction, which removes the new list and shows the
                // hidden one again.
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            } else {
                // The browse fragment reads different argument keys, ForumId and ModuleId, from
                // those used for a topic list.
                final Fragment newFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", clickedForumId);
                args.putLong("ModuleId", moduleId);
                newFragment.setArguments(args);

                FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The browse fragment goes into its own root frame, and this fragment is not
                // hidden in this branch.
                transaction.replace(R.id.forum_browse_root_frame, newFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Takes an adapter position, with the header already subtracted. It always passes "-1" as the
     * current forum id, so the opened screen depends on the clicked forum's category flag and
     * children.
     */
    private void openForum(final int position) {
        try {
            final TopicItem item = adapter.getItem(position);
            navigateToForum(moduleId, item.forumId, "-1");
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    private void openTopic(final int position) {
        try {
            final TopicItem item = adapter.getItem(position);
            // Rows for forums, and positions without an item, do nothing here; only topic rows
            // reach the listener.
            if (item != null && item.type == TopicItem.ItemType.Topic) {
                // The selected item is stored in forumState before the listener runs, so the
                // screen the listener opens can read it.
                appContext.forumState.selectedTopic = item;
                listener.onForumSelected(moduleId, item.forumId, item.topicId);
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Called only from onCreateOptionsMenu in MainActivity, after searchView has been taken from
     * the search item's action view. The text follows the locale's direction and the view starts
     * iconified, with the search hint.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            // When the system search service is present, the searchable info of the current
            // activity is attached; without it the view still works through the two listeners set
            // below.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            // The query submit and close callbacks come back to this fragment, to
            // onQueryTextSubmit and onClose.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Shares one topic row through the system chooser. Null items and forum rows return without
     * sharing.
     */
    private void shareTopic(final int position) {
        try {
            final TopicItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            if (item.type != TopicItem.ItemType.Topic) {
                return;
            }
            final String url = ForumService.getTopicShareUrl(forumModule, item.topicId, item.title, item.forumId, item.isAnnouncement);
            final Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, item.title);
            // The body is the title, a blank line, then the link. Example: a topic titled Hello
            // shares "Hello", two line breaks, and the URL that ForumService built for it.
            final String shareBody = item.title + "\n\n" + url;
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        } catch (final Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Shows the bar at once, without animation. Unlike hideProgressBar it does not check getView
     * first, and any exception is logged.
     */
    private void showProgressBar() {
        try {
            final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Changes the row's icon right away, before the server answers, then starts
     * SubscribeToggleTask, which flips the item's flag and calls the server. If the call fails,
     * the task flips the flag back and redraws, which restores the icon.
     */
    private void toggleSubscribe(final int position) {
        try {
            final TopicItem item = adapter.getItem(position);
            // The current flag picks the new icon state: a subscribed item hides its icon, and an
            // unsubscribed item shows it.
            if (item.isSubscribed) {
                ImageView subscribeImageView = (ImageView) getVisibleItemView(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeImageView.setVisibility(View.GONE);
            } else {
                ImageView subscribeImageView = (ImageView) getVisibleItemView(position + headerCount).findViewById(R.id.subscribe_icon);
                subscribeImageView.setVisibility(View.VISIBLE);
            }
            // The task takes the adapter position, not the list position, because it reads the
            // item through adapter.getItem.
            final SubscribeToggleTask task = new SubscribeToggleTask(position);
            task.execute();
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        } catch (final Error er) {
            ErrorLogger.logError(er);
        }
    }

    // Fragment Methods
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // At this point the fragment's view exists, so the getView lookups below succeed. The
        // method wires the views and listeners, then either reuses an earlier load or starts the
        // first one.
        super.onActivityCreated(savedInstanceState);

        try {
            // All per-screen settings come from the fragment arguments; a missing key gives 0 or
            // null for that field.
            final Bundle args = getArguments();

            // Load arguments
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");

            // Selects this module in the app database before any forumManager call in this
            // fragment or its load task.
            appContext.database.setCurrentModule(moduleId);

            // Get forum module
            forumModule = appContext.forumManager.getForumList(moduleId);

            // Nothing here checks the display mode; if the argument is absent, displayMode stays
            // null and TopicLoadTask takes none of its branches.
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            // Set views
            emptyView = (TextView) getView().findViewById(R.id.empty);
            listView = (ObservableListView) getView().findViewById(R.id.list);

            // The header is a blank spacer that pushes the first row down. It is added only in
            // ForumSearchActivity and MainActivity, and headerCount follows it.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity ||
                    getActivity() instanceof MainActivity) {
                headerCount = 1;
                int dimen = 0;
                if (getActivity() instanceof MainActivity) {
                    dimen = 50;
                }

                headerView = new View(getActivity());
                // The height is the action bar height plus 4dp, or plus 54dp in MainActivity,
                // converted to pixels. The minimum height set next keeps the header at least as
                // tall as the action bar.
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, dimen + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Sends this list's scroll gestures to onUpOrCancelMotionEvent, which moves the button
            // and the toolbar.
            listView.setScrollViewCallbacks(this);

            fab = (FloatingActionButton) getView().findViewById(R.id.float_action_button);
            // A theme colour that cannot be parsed only skips the colouring; the exception is
            // logged and the rest of the setup continues. The pressed colour is the same colour
            // darkened by 0.2.
            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeSettings().FloatActionButtonBgColor));
                fab.setColorPressed(ColorAlphaUtils.darken(Color.parseColor(appContext.themeManager.getThemeSettings().FloatActionButtonBgColor), 0.2));
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            // Applies the current showFab without animation; onCreateOptionsMenu sets it again
            // from displayMode.
            if (showFab) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // The button does the same thing as the new-thread menu item. Signed-out users get the
            // sign-in screen with no result expected. Signed-in users get the new-topic screen,
            // started for result with request code 4.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!forumModule.isSignedIn()) {
                        final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        final Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        // Request code 4 is the code onActivityResult checks before reloading the
                        // list.
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Load list
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long presses on rows open onCreateContextMenu, and their choices go to
            // onContextItemSelected.
            registerForContextMenu(listView);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // Positions here count the header, so headerCount is subtracted before the adapter is
            // used. Example: with a header, a tap at position 3 opens adapter item 2.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    final TopicItem item = (TopicItem) parent.getItemAtPosition(position);
                    // The header and footer were added without data, so getItemAtPosition returns
                    // null for them and the tap is ignored.
                    if (item == null) return;
                    if (item.type == TopicItem.ItemType.Forum) {
                        openForum(position - headerCount);
                    } else {
                        openTopic(position - headerCount);
                    }
                }

            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                }

                // Starts the next page once the last row is on screen. Example: with the first
                // visible row at 15, 6 rows visible and 21 in total, 15 + 6 = 21, so the end has
                // been reached. The totals include the header and footer rows.
                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                    // Load the next page once the end of the list is reached

                    final boolean hasRows =
                            visibleItemCount > 0 && totalItemCount > 0;

                    final boolean offsetAtEnd =
                            firstVisibleItem + visibleItemCount == totalItemCount;

                    // A page starts only when the previous task has finished and loadingMore is
                    // clear. A null loadTask also blocks it, so scrolling never starts the first
                    // load.
                    if (hasMore && hasRows &&
                            offsetAtEnd && !loadingMore &&
                            loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        loadTask = new TopicLoadTask();
                        loadTask.execute();
                    }
                }
            });

            // The footer is added here, while the list still has no adapter set in this method;
            // TopicLoadTask removes it once hasMore turns false.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // If load task has been already running, then set views
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter the list is given null and the empty text is shown.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: there is no task yet, so the first page is requested.
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 matches the new-topic screen started by the button and the menu. A result
        // code of 1 clears the list and reloads from page 0. Unlike the refresh paths, this does
        // not wait for a running task.
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement ForumSelectListener fails here at once, with a
            // message naming the activity.
            listener = (ForumSelectListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ForumSelectListener");
        }

    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu choices are offered to each fragment in turn. When this fragment is not the
        // visible page it returns false, so another fragment can handle the choice.
        if (!getUserVisibleHint()) {
            return false;
        }
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            // info.position is a ListView position; subtracting headerCount turns it into the
            // adapter position that toggleSubscribe and shareTopic expect.
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                // The three jump items are consumed here by returning true, with no other effect
                // in this fragment.
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Turns on the options menu, keeps MainActivity for toolbar control (it stays null in
        // other hosts), and stores the application context that every later callback uses.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // Initialize shared resources
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // The long-pressed row's title becomes the menu header. Header adjustment applies here
            // just as in the click listener.
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final TopicItem item = adapter.getItem(info.position - headerCount);

            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            final MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            final MenuItem subscribeTopicMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            // The subscribe option is hidden for signed-out users, because subscribing needs a
            // session.
            if (!forumModule.isSignedIn()) {
                subscribeTopicMenuItem.setVisible(false);
            }
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The search item is shown only when the user is signed in or guest search is allowed, and
        // only in MainActivity, where its action view is set up.
        super.onCreateOptionsMenu(menu, inflater);

        // Load menu
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            // Init menu
            searchMenuItem = menu.findItem(R.id.menu_search);
            // This visibility setting is made again by each branch that follows.
            if (appContext.preferences.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            if (forumModule.isSignedIn() || forumModule.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    // don't need search when it's not main activity
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
            // The new-thread item and the floating button are both shown only in Browse mode.
            final MenuItem refresh = menu.findItem(R.id.menu_refresh);
            final MenuItem newThread = menu.findItem(R.id.menu_new_thread);
            newThread.setVisible(displayMode == DisplayMode.Browse);
            showFab = displayMode == DisplayMode.Browse;
            if (showFab) {
                fab.show(false);
            } else {
                fab.hide(false);
            }
            // Icon colour follows the action bar's contrast colour: white icons when the contrast
            // colour is white, grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.white);
                newThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThread, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refresh, R.color.grey600);
                newThread.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThread, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribing is offered only in the row context menu, never in the options menu.
            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeItem.setVisible(false);
        } catch (final Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated without a parent; the view that onCreateView returns is then
        // added to the container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        // Same flow as the floating button: sign-in first if needed, otherwise the new-topic
        // screen with request code 4.
        if (id == R.id.menu_new_thread) {
            if (!forumModule.isSignedIn()) {
                final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                final Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (id == R.id.menu_refresh) {
            // Refresh is ignored while a load is running. Otherwise it clears the list, resets
            // paging to page -1 with hasMore true, and starts page 0.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                // In Subscribed mode, clearSubscribedTopics is called on forumManager for the
                // module before the reload.
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
        // Every item, handled or not, is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Keeps refresh enabled each time the menu is prepared.
        final MenuItem item = menu.findItem(R.id.menu_refresh);
        item.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics
        appContext.analytics.trackScreen(FeedEvent.FeedArticleView);

        // Update search
        TextView searchTextView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // When the activity has an app_bar_search view, a tap on it expands the search item. The
        // view is shown only when the search bar mode is 2.
        if (searchTextView != null) {
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.preferences.getSearchBarMode() == 2) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }
        }

        // Shows this fragment's options menu items again each time it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * An UP gesture hides the floating button, the main toolbar and the bar controller; a DOWN
     * gesture shows them again. The isHidden and isToolbarVisible checks keep a repeat gesture
     * from starting the same animation twice.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Show/hide Floating Action Button
        if (scrollState == ScrollState.UP) {
            // The button only moves in Browse mode, where showFab is true.
            if (showFab && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (showFab && fab.isHidden()) {
                fab.show(true);
            }
        }

        // Show/hide mainActivity's toolbar and tabs
        if (mainActivity != null) {
            // Only in MainActivity; in other hosts mainActivity is null and the toolbar is not
            // touched.
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.barController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.barController.show();
                }
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Submitting a query opens ForumSearchActivity for this module and collapses the search view.
     * Returning true tells SearchView the submit was handled here.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (null != searchMenuItem && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves text changes to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView clear its text and return to the icon as it normally
        // does on close.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pull-to-refresh calls onRefresh and cycles through four holo colours.
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // Offset the progress indicator below the action bar
        int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        // The spinner start and end positions are the action bar height plus 50dp plus a margin
        // from resources each, so the spinner appears below the bars.
        int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarHeight = getActionBarHeight();
        swipeRefresh.setProgressViewOffset(false, actionBarHeight + DimensionUtils.dpToPx(getContext(), 50.0f) + progressBarStartMargin,
                actionBarHeight + DimensionUtils.dpToPx(getContext(), 50.0f) + progressBarEndMargin);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        // The layout background follows the dark or light theme, like the rows.
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped after 1000 ms whether or not the load has finished; progress
        // afterwards shows through the list's own progress bar and footer.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // stop refresh animation
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Same reset as the refresh menu item: nothing happens while a load is running, otherwise
        // the list is cleared and page 0 loaded.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            page = -1;
            hasMore = true;
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Flips one topic's subscription on the server. The position is an adapter position fixed when
     * the task is created.
     */
    private class SubscribeToggleTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
        /**
         * Adapter position of the row, captured by the constructor.
         */
        private int position;
        private TopicItem topicItem;

        public SubscribeToggleTask(final int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Show progress
            showProgressBar();

            // Load view
            try {
                // The item is read again here, and forum rows or empty positions cancel the task;
                // the progress bar was already shown above.
                topicItem = adapter.getItem(position);
                if (topicItem == null || topicItem.type != TopicItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (final Exception e) {
                ErrorLogger.logException(e);
            }
        }

        @Override
        public ForumService.ActionResult doInBackground(final Void... params) {
            try {
                // isSubscribed is flipped before the server call, so the in-memory state already
                // matches the icon set by toggleSubscribe when the row is redrawn.
                if (topicItem.isSubscribed) {
                    // Unsubscribe when the item was subscribed, subscribe otherwise; the flag is
                    // flipped in both cases before the server call.
                    topicItem.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topicItem.topicId);
                } else {
                    topicItem.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topicItem.topicId);
                }
            } catch (final Exception ex) {
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(final ForumService.ActionResult result) {
            // The bar is hidden on both success and failure.
            hideProgressBar();
            // A null result means the server call threw. A failed result shows its own message
            // if it has one, and the generic error text otherwise; the flag and icon flip back.
            if (result == null || result.success == false) {
                topicItem.isSubscribed = !topicItem.isSubscribed;
                // Redraw so that the row's icon follows the restored flag.
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sets the progress bar to GONE when the fade-out ends; until then the bar keeps its earlier
     * visibility.
     */
    private class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {

        }

        @Override
        public void onAnimationStart(final Animation animation) {

        }
    }

    /**
     * Loads one page. The fields below belong to a single run: doInBackground fills them and
     * onPostExecute uses them. A new instance is created for every load.
     */
    private class TopicLoadTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * topics is the list that becomes rows, with stickies and announcements added to it on
         * page 0; forums is only filled on page 0 in Subscribed mode.
         */
        private List<TopicData> topics;
        private List<TopicData> stickyTopics;
        private List<TopicData> announcementTopics;
        private List<ForumInfo> forums;
        private String errorMessage;
        /**
         * Stays true unless a StartedBy or RepliedBy result sets it, together with errorMessage.
         */
        private boolean success = true;
        /** Set when this load fetched the configuration, which decides the menu's search item. */
        private boolean configLoaded;

        @Override
        public void onPreExecute() {
            // Set before the fetch and reset when onPostExecute has shown the page or the failure.
            // onScroll refuses to start another page while it is true.
            loadingMore = true;

            // The full progress bar only appears when the list is empty; later pages rely on the
            // footer row.
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(final Void... params) {
            // The requested page is page + 1. Example: a fresh list has page -1 and asks for 0;
            // after that page is added, page is 0 and the next request is for 1.
            try {
                // Get next page
                final int currentPage = page + 1;

                // The module configuration is loaded on the first request that finds none, and
                // configLoaded makes onPostExecute rebuild the menu.
                if (forumModule.configuration == null) {
                    appContext.forumManager.loadConfig(moduleId);
                    configLoaded = true;
                }
                // When there is no session, the device is registered if needed, with its token and
                // id from backgroundService, and then the session is restored, before any topics
                // are asked for.
                if (forumModule.session == null) {
                    if (!appContext.forumManager.isDeviceRegistered()) {
                        String deviceToken = appContext.backgroundService.getDeviceToken(forumModule);
                        String deviceId = appContext.backgroundService.getDeviceId(forumModule);
                        appContext.forumManager.registerDevice(deviceToken, deviceId);
                    }
                    appContext.forumManager.restoreSession(moduleId);
                }

                // Get current page
                if (displayMode == DisplayMode.Browse) {
                    // get sticky and announcement at first page
                    if (currentPage == 0) {
                        // On page 0 only, sticky and announcement topics are fetched with the
                        // filters "TOP" and "ANN", using the same page size as the normal topics
                        // requested after them.
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "TOP");
                        announcementTopics = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "ANN");
                    }

                    // get topics regardless of the current page
                    topics = appContext.forumManager.getTopics(moduleId, forumId, currentPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    // get subscribed topics, and the subscribed forums on the first page
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, currentPage, pageSize);
                    // Subscribed forums are refreshed and read only with page 0, so they head the
                    // list once.
                    if (currentPage == 0) {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, currentPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, currentPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, currentPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // These lists come back in a single result with no page number. hasMore is
                    // cleared so scrolling never asks for more, and success and message come from
                    // the result.
                    ForumService.ListResult<List<TopicData>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    // Clear hasMore flag since it doesn't support paging
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumService.ListResult<List<TopicData>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    // Clear hasMore flag since it doesn't support paging
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    // Search results are paged like the other modes, using searchQuery from the
                    // arguments.
                    topics = appContext.forumManager.searchTopics(moduleId, currentPage, pageSize, searchQuery);
                }
            } catch (final Exception ex) {
                // Any exception returns false, and onPostExecute then shows the generic error
                // message.
                ErrorLogger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(final Boolean result) {
            try {
                // If the fragment has been detached, the results are dropped.
                if (!isAdded()) {
                    return;
                }
                // Rebuilding the menu re-runs onCreateOptionsMenu, which decides the search item
                // from the module state.
                if (configLoaded) {
                    getActivity().invalidateOptionsMenu();
                }

                // A failed StartedBy or RepliedBy result shows its message if it has one. Rows
                // that are already there stay visible; with no rows the empty text appears.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    // The flag is cleared so scrolling can start later loads after this failure.
                    loadingMore = false;
                    hideProgressBar();
                    return;
                }

                if (result != null && result == true) {
                    // When the load returned neither topics nor forums, page does not advance and
                    // the empty text is shown.
                    if (topics != null || forums != null) {
                        // page advances only when data came back. Example: -1 becomes 0 for the
                        // first page.
                        page++;

                        if (page == 0) {
                            // add sticky and announcement to the first position
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                // Each topic is inserted at index 0, so stickies end up in reverse
                                // order, and announcements, inserted after them, sit above them.
                                // Example: stickies S1, S2 and announcement A1 give A1, S2, S1,
                                // then the normal topics. Deleted ones are skipped.
                                for (TopicData topic : stickyTopics) {
                                    if (topic.isDeleted) {
                                        continue;
                                    }
                                    topic.isSticky = true;
                                    topics.add(0, topic);
                                }
                            }
                            if (announcementTopics != null && announcementTopics.size() > 0) {
                                for (TopicData topic : announcementTopics) {
                                    if (topic.isDeleted) {
                                        continue;
                                    }
                                    topic.isAnnouncement = true;
                                    topics.add(0, topic);
                                }
                            }
                        }
                    } else {
                        // No topics and no forums: the empty text is shown and the progress bar
                        // hidden.
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        return;
                    }

                    // Forum rows are added first, so subscribed forums appear above the topics.
                    final List<TopicItem> items = new ArrayList<TopicItem>();

                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo forum : forums) {
                            final TopicItem forumItem = new TopicItem();
                            forumItem.type = TopicItem.ItemType.Forum;
                            forumItem.forumId = forum.id;
                            forumItem.forumName = forum.name;
                            forumItem.hasNewPost = forum.hasNewPost;

                            items.add(forumItem);
                        }
                    }

                    // Each TopicData is copied field by field into a Topic row item.
                    for (final TopicData topic : topics) {
                        final TopicItem item = new TopicItem();
                        item.type = TopicItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.hasNewPost = topic.hasNewPost;
                        item.viewCount = topic.viewCount;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorName = topic.authorName;
                        item.authorLogin = topic.authorLogin;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.iconUrl = topic.iconUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canClose = topic.canClose;
                        item.canDelete = topic.canDelete;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canApprove = topic.canApprove;
                        item.canRename = topic.canRename;
                        item.isApproved = topic.isApproved;
                        items.add(item);
                    }

                    // The first successful load creates the adapter, with a row layout that
                    // follows the theme. Later loads append with addAll and attach the adapter
                    // only when the list has none yet.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // Check if has more
                    if (topics.size() < pageSize) {
                        // A page shorter than pageSize is taken as the last one. Example with
                        // pageSize 20: 20 topics keep hasMore true, 13 clear it. On page 0 in
                        // Browse the count includes the added stickies and announcements, so 15
                        // topics plus 5 stickies make 20.
                        hasMore = false;
                    }

                    // Remove footer view if needed
                    if (!hasMore) {
                        // With hasMore cleared, the loading footer is removed.
                        listView.removeFooterView(footerView);
                    }

                    // One of the list or the empty text is shown, depending on how many rows the
                    // adapter now holds.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // When first load, move cursor to top
                    if (page == 0) {
                        // After the first page the list is scrolled to the first row below the
                        // header.
                        listView.setSelectionAfterHeaderView();
                    }

                    // Reset loading more flag
                    loadingMore = false;

                    // Hide progress
                    hideProgressBar();
                } else {
                    // An exception in doInBackground shows the generic error and hides the list,
                    // even when earlier pages are loaded.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    loadingMore = false;
                    hideProgressBar();
                }
            } catch (final Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(final Void... values) {
        }
    }

    /**
     * Draws forum rows and topic rows from one list of TopicItem. Recycling works by row type:
     * getItemViewType returns the ItemType ordinal, so each ordinal must stay below the 2 from
     * getViewTypeCount.
     */
    private class TopicAdapter extends ArrayAdapter<TopicItem> {
        private LayoutInflater inflater;
        /**
         * Row layout for topic rows, chosen by theme when the adapter is built; forum rows pick
         * their layout in getView.
         */
        private int layoutResId;
        /**
         * Taken from the context given to the constructor; it hides the fragment's field of the
         * same name.
         */
        private ApplicationContext appContext;

        public TopicAdapter(final Context context, final int resource, final List<TopicItem> items, final int layoutResId) {
            super(context, resource, items);

            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            // The inflater comes from the application context, the same one used to build the
            // adapter.
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which already points to this adapter by
            // the time onPostExecute has set it on the list.
            TopicItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (getItemViewType(position) == TopicItem.ItemType.Forum.ordinal()) {
                try {
                    final TopicViewHolder holder;
                    // Load row view if empty
                    if (convertView == null) {
                        // A new forum row is inflated with the theme's layout, and its two views
                        // are stored in a holder set as the view's tag; recycled rows reuse that
                        // holder.
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new TopicViewHolder();
                        holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                        holder.nameView = (TextView) convertView.findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (TopicViewHolder) convertView.getTag();
                    }

                    TopicItem row = adapter.getItem(position);
                    holder.nameView.setText(row.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        // Forum rows are dimmed with the footer colour when the module supports
                        // unread state, the user is signed in and the forum has no new post;
                        // otherwise they use the title colour.
                        if (forumModule.isUnreadSupported() && forumModule.isSignedIn() && !row.hasNewPost) {
                            holder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.isUnreadSupported() && forumModule.isSignedIn() && !row.hasNewPost) {
                            holder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.nameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (final Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    final TopicViewHolder holder;
                    // Load row view if empty
                    if (convertView == null) {
                        // A new topic row is inflated once, and every subview is looked up and
                        // kept in the holder tag, so recycled rows skip the lookups.
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new TopicViewHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.topictitle);
                        holder.replyNumView = (TextView) convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
                        holder.likeNumView = (TextView) convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
                        holder.viewNumView = (TextView) convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        holder.authorView = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) convertView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (TopicViewHolder) convertView.getTag();
                    }

                    final TopicItem row = adapter.getItem(position);
                    if (appContext.themeManager.isDarkTheme()) {
                        // Topic titles follow the same rule: read topics are dimmed only when
                        // unread state is supported and the user is signed in.
                        if (forumModule.isUnreadSupported() && forumModule.isSignedIn() && !row.hasNewPost) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.isUnreadSupported() && forumModule.isSignedIn() && !row.hasNewPost) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                    // Strike-through is set or cleared on every bind, because a recycled row may
                    // still carry the flag from a deleted topic.
                    if (row.isDeleted) {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    holder.titleView.setText(row.title);

                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));

                    } else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Set author
                    String author = null;
                    // The author shown is the display name, else the name, else the login; with
                    // none of them the text is emptied so the recycled row shows no old author.
                    if (row.authorDisplayName != null) {
                        author = row.authorDisplayName;
                    } else if (row.authorName != null) {
                        author = row.authorName;
                    } else if (row.authorLogin != null) {
                        author = row.authorLogin;
                    }
                    if (author == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(author);
                    }

                    // Set views
                    if (row.viewCount > 0) {
                        // Views, replies and likes each hide both their number and their icon when
                        // the count is 0 or less; the like count also shows or hides breaker3.
                        holder.viewNumView.setText(String.valueOf(row.viewCount));
                        holder.viewNumView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNumView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    // Set replys
                    if (row.replyCount > 0) {
                        holder.replyNumView.setText(String.valueOf(row.replyCount));
                        holder.replyNumView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNumView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // Set likes
                    if (row.likeCount > 0) {
                        holder.likeNumView.setText(String.valueOf(row.likeCount));
                        holder.likeNumView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNumView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // Set pub date
                    Date pubDate = null;
                    // The last reply time is used if set, else the post time. Today's dates show
                    // only a time; other dates show a date. With neither time, the view stays
                    // visible with empty text.
                    if (row.lastReplyTime != null) {
                        pubDate = row.lastReplyTime;
                    } else if (row.postTime != null) {
                        pubDate = row.postTime;
                    }
                    if (pubDate != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        if (DateUtils.isSameDay(pubDate, new Date())) {
                            holder.timeView.setText(DateUtils.formatTime(appContext, pubDate, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateUtils.formatDate(appContext, pubDate, TimeZone.getDefault()));
                        }
                    } else {
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    // Show/hide description
                    if (row.shortContent != null && row.shortContent.length() > 0) {
                        // The short content shows only when it is non-empty; otherwise it is
                        // hidden.
                        holder.shortContentView.setText(row.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // Set user icon
                    if (row.iconUrl != null && row.iconUrl.length() > 0) {
                        // The avatar loads from iconUrl when one is given; otherwise the theme's
                        // default avatar is set, which replaces any image left on a recycled row.
                        Uri uri = Uri.parse(row.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // Set close
                    if (row.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    // Set sticky
                    if (row.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    // Set announcement
                    if (row.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Show/hide separator
                    holder.breaker.setVisibility(View.GONE);
                    // Separators follow how many of the reply, view and time views are visible.
                    // Example: replies 5, views 120 and a time make 3, showing both breakers.
                    // Replies 0 with views 120 make 2, with the time visible, so only breaker2
                    // shows. With replies and views both 0 the count is 1 and both stay hidden.
                    holder.breaker2.setVisibility(View.GONE);
                    int counter = 0;
                    if (holder.replyNumView.getVisibility() == View.VISIBLE)
                        counter++;
                    if (holder.viewNumView.getVisibility() == View.VISIBLE)
                        counter++;
                    if (holder.timeView.getVisibility() == View.VISIBLE)
                        counter++;
                    if (counter == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (counter == 2) {
                        if (holder.replyNumView.getVisibility() == View.VISIBLE && holder.viewNumView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set subscribe
                    if (row.isSubscribed) {
                        // The subscribe icon follows the item's flag, which SubscribeToggleTask
                        // flips and, on failure, flips back.
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (final Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * One holder type serves both row kinds: forum rows fill only nameView and iconView, and topic
     * rows fill the rest.
     */
    private class TopicViewHolder {
        public TextView authorView;
        public TextView titleView;
        public TextView replyNumView;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeNumView;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewNumView;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView nameView;
        public ImageView iconView;
    }
}
