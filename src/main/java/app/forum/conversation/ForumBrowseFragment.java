/*
 * Shows one level of a forum hierarchy as a list, loads the module's forum list in the background,
 * and lets the user go down into sub-forums, topic lists or external links. onActivityCreated
 * reads the module and the optional forum id from the arguments, sets up the list with a spacer
 * header, and then either starts LoadForumTask or, if a kept task has already finished, rebinds
 * the stored adapter. The task fills the shared items list with the children of forumId and builds
 * the adapter over it. Item clicks go through onItemClicked to openForum, which swaps in a new
 * fragment inside the parent fragment's child container. Refresh from the menu or a pull gesture
 * clears the cached data and runs the task again, the search item hands queries to a separate
 * search activity, and scrolling hides or shows the toolbar.
 */
package app.forum.conversation;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.love.spells.solutions.R;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumList;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.helper.TitleFormatter;
import app.core.model.common.DisplayMode;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public ApplicationContext appContext;
    /**
     * Set on each item click to the adapter position, which is the list position minus the header
     * row.
     */
    public int selectedIndex;
    /**
     * "-1" means the top level; LoadForumTask may replace it with the id of a root parent when
     * nothing has "-1" as its parent.
     */
    public String forumId = "-1";
    public Module module;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ObservableListView listView;
    public TextView emptyView;
    public long moduleId;
    public MainActivity mainActivity;
    /**
     * Outlives view recreation while the instance is retained, so onActivityCreated can reuse a
     * finished result instead of loading again.
     */
    public LoadForumTask loadTask;
    public View headerView;
    public ForumList forumData;
    public MenuItem searchItem = null;
    public SearchView searchView;
    /**
     * The forum being browsed, or null at the top level; it supplies the title and, when not a
     * category, the first row.
     */
    public ForumInfo forum = null;
    public ForumListAdapter adapter;
    public final Handler handler = new Handler();
    /**
     * Backing list for the adapter; it is cleared and refilled on each successful load rather than
     * replaced.
     */
    public List<ForumInfo> items;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	OnForumSelectedListener callBack = (OnForumSelectedListener)activity;
        	
            }
            catch (ClassCastException e) {
                // A host that doesn't implement OnForumSelectedListener fails here at attach time,
                // with the activity named in the message.
                throw new ClassCastException(activity.toString() + " must implement OnForumSelectedListener");
            }
    }
    
    /**
     * Has no methods; onAttach only requires the host activity to implement it.
     */
    public interface OnForumSelectedListener {
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
        // The host must be a MainActivity, whose toolbar methods onUpOrCancelMotionEvent calls.
        this.mainActivity = (MainActivity) getActivity();
        this.appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_browse, null);
      

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = (MultiSwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // Both the list and the empty view can start a pull-to-refresh, so the gesture still works
        // when the list is hidden and the empty text is showing.
        this.swipeRefresh.setSwipeableChildren(new int[]{R.id.list, R.id.empty});
        int swipeRefreshProgressBarStartMargin = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshProgressBarEndMargin = this.getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The top offset is the action bar height plus 50dp, so the spinner appears below the
        // toolbar; for example, a 168px action bar at density 3 gives 168 + 150 = 318px, added to
        // the start and end margins for the two offsets.
        int swipeRefreshProgressBarTopMargin = this.getActionBarHeight() + DimensionUtils.dpToPx(this.getContext(), 50.0f);
        this.swipeRefresh.setProgressViewOffset(false, swipeRefreshProgressBarStartMargin + swipeRefreshProgressBarTopMargin, swipeRefreshProgressBarTopMargin + swipeRefreshProgressBarEndMargin);
        if (this.appContext.themeManager.isDarkTheme()) {
            this.swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_dark));
        } else {
            this.swipeRefresh.setBackgroundColor(this.getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem menuReload = menu.findItem(R.id.menu_refresh);

            this.searchItem = menu.findItem(R.id.menu_search);
            if (this.appContext.preferences.getSearchBarMode() == 1) {
                this.searchItem.setVisible(true);
            }
            // Search is offered only when guests may search or the user is signed in, and this
            // branch sets the item's final visibility; after a load that fetched the
            // configuration, LoadForumTask invalidates the menu so this check runs again.
            if (this.forumData.isGuestSearchEnabled() || this.forumData.isSignedIn()) {
                this.searchItem.setVisible(true);
                this.searchView = (SearchView)this.searchItem.getActionView();
                this.setupSearchView();
            } else {
                this.searchItem.setVisible(false);
            }
           // A white contrast colour for the action bar background gives white icons, and any other
           // value gives grey ones.
           if (ColorUtils.getContrastColor(this.appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                menuReload.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(this.appContext, menuReload, R.color.white);
               this.searchItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(this.appContext, this.searchItem, R.color.white);
                } else {
                menuReload.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(this.appContext, menuReload, R.color.grey600);
                this.searchItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(this.appContext, this.searchItem, R.color.grey600);
                }
           
        } catch (Exception ex) {
            // Any failure here, such as a missing menu item, is logged and the menu stays as
            // inflated.
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle bundle = getArguments();
            // Bundle.getLong gives 0 when ModuleId is absent.
            this.moduleId = bundle.getLong("ModuleId");
            this.module = appContext.database.getModule(moduleId);
            this.forumData = this.appContext.forumManager.getForumList(moduleId);

            // Without ForumId the fragment browses the top level, marked by "-1", and has no
            // current forum.
            if (bundle.containsKey("ForumId")) {
                this.forumId = bundle.getString("ForumId");
                this.forum = this.appContext.forumManager.getForum(this.moduleId, this.forumId);
            } else {
            	this.forumId = "-1";
                this.forum = null;
            }

            View target = getView();
            this.listView = (ObservableListView)target.findViewById(R.id.list);
            // The header is an empty spacer, the action bar height plus 54dp tall, so the first
            // real row starts below the toolbar; because it is row 0, every item position is
            // shifted by one.
            this.headerView = new View(this.getActivity());
            this.headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DimensionUtils.dpToPx(this.appContext, 54)));
            this.headerView.setMinimumHeight(this.getActionBarHeight());
            this.headerView.setClickable(true);
            this.listView.addHeaderView(this.headerView);
            // The list stays hidden until a load or a kept result decides between the list and the
            // empty view.
            this.listView.setVisibility(View.GONE);
            this.listView.setScrollViewCallbacks(this);
            this.emptyView = (TextView)target.findViewById(R.id.empty);
            this.emptyView.setVisibility(View.GONE);
            if (this.appContext.themeManager.isDarkTheme()) {
                this.emptyView.setTextColor(ForumBrowseFragment.this.getResources().getColor(R.color.main_text_dark));
            } else {
                this.emptyView.setTextColor(ForumBrowseFragment.this.getResources().getColor(R.color.main_text_light));
            }
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                	// Position 0 is the list header
                	ForumBrowseFragment.this.selectedIndex = position - 1;
                	ForumBrowseFragment.this.onItemClicked(position - 1);
                }
            });

            // A kept task that has finished already holds its result in the adapter, so rebinding
            // restores the list with no network load; a task that is still running shows its own
            // result in onPostExecute.
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.VISIBLE);
                            this.emptyView.setVisibility(View.GONE);
                        } else {
                            this.listView.setAdapter(this.adapter);
                            this.listView.setVisibility(View.GONE);
                            this.emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // No adapter exists, so the list is cleared and the empty text is shown.
                        this.listView.setAdapter(this.adapter);
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else {
                this.loadTask = new LoadForumTask();
                this.loadTask.execute();
            }
            this.setUserVisibleHint(true);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.setMenuVisibility(true);
            // The title is set again on each resume, so returning to this level shows its own
            // module or forum name.
            this.updateActionBarTitle();
            // The app-bar search text belongs to the activity; tapping it expands this fragment's
            // search item, and it is shown only in search bar mode 2.
            TextView appBarSearch = (TextView)this.getActivity().findViewById(R.id.app_bar_search);
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ForumBrowseFragment.this.searchItem.expandActionView();
                }
            });
            if (this.appContext.preferences.getSearchBarMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // The cache, the stored data and the in-memory list are all dropped, and a new task
            // runs, only when no task exists or the last one has finished, so a running load is
            // never doubled nor has its list cleared under it.
            if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                this.appContext.forumManager.clearForumCache(this.moduleId);
                this.appContext.forumManager.clearForumData(this.moduleId);
                this.forumData.forums = null;
                (this.loadTask = new LoadForumTask()).execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The progress bar is shown when a load starts and hidden only at the end of the fade in
     * fadeOutProgress.
     */
    public final void showProgress() {
        try {
            final View view = this.getView();
            final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void fadeOutProgress() {
        try {
            // The task can finish after the view is gone, so the null view case skips the fade.
            if (this.getView() != null) {
                final ProgressBar progressBar = (ProgressBar)this.getView().findViewById(R.id.progress);
                final Animation anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progressBar));
                // FadeOutListener sets the bar to GONE when the animation ends.
                progressBar.startAnimation(anim);
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Chooses between a topic list and another browse level for the clicked forum. An unknown
     * forum id does nothing. A forum that is not a category and has no child whose parentId equals
     * its id opens topics; one with children opens a new browse level. Categories always open a
     * browse level unless the clicked id equals oldForumId.
     */
    public void openForum(final Long moduleId, final String forumId, final String oldForumId) {
        final ForumList forumData = this.appContext.forumManager.getForumList(moduleId);
        ForumInfo clickForum = this.appContext.forumManager.getForum(moduleId, forumId);
        if (clickForum == null) {
            return;
        }
        boolean foundLastSubForum = false;
        if (!clickForum.isCategory) {
            for (final ForumInfo child : forumData.forums) {
                if (child.parentId.equals(forumId)) {
                    foundLastSubForum = true;
                    break;
                }
            }
        }
        // && binds tighter than ||, so this reads as (non-category leaf) or (clicking the forum
        // already being browsed); the second case covers the current forum that LoadForumTask
        // lists as the first row, which opens its topics instead of reloading the same level.
        if (!clickForum.isCategory && !foundLastSubForum || TextUtils.equals(oldForumId, forumId)) {
            final Fragment fragment = new ForumTopicFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("ARG_FORUM_ID", forumId);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(bundle);
            // The new fragment replaces this one in the parent fragment's frame and goes on the
            // back stack, so Back returns to this level; a parent fragment is required.
            final FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
        else {
            final Fragment fragment = new ForumBrowseFragment();
            final Bundle bundle = new Bundle();
            // These keys match what onActivityCreated reads, while ForumTopicFragment takes the
            // ARG_ keys above.
            bundle.putString("ForumId", forumId);
            bundle.putLong("ModuleId", moduleId);
            fragment.setArguments(bundle);
            final FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(final ScrollState scrollState) {
        // Scrolling up hides the toolbar and the bar controller, and scrolling down shows them;
        // the visibility checks avoid repeat calls, and other scroll states change nothing.
        if (scrollState == ScrollState.UP) {
            if (this.mainActivity.isToolbarVisible()) {
                this.mainActivity.hideToolbar(null);
                this.appContext.barController.hide();
            }
        }
        else if (scrollState == ScrollState.DOWN && !this.mainActivity.isToolbarVisible()) {
            this.mainActivity.showToolbar(null);
            this.appContext.barController.show();
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // The query and the module id go to a separate search activity; afterwards the expanded
        // search item is collapsed so the normal bar is shown on return.
        final Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.appContext.startActivity(intent);
        if (this.searchItem != null && this.searchItem.isActionViewExpanded()) {
            this.searchItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public void onRefresh() {
        // The pull spinner is cleared after one second in every case; the progress bar from
        // showProgress reflects the actual load.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ForumBrowseFragment.this.swipeRefresh.setRefreshing(false);
            }
        }, 1000L);
        try {
            // As with the refresh menu item, a pull while a load is running only shows the spinner.
            if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                this.appContext.forumManager.clearForumCache(this.moduleId);
                this.appContext.forumManager.clearForumData(this.moduleId);
                this.forumData.forums = null;
                (this.loadTask = new LoadForumTask()).execute();
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and collapse as it does by default.
        return false;
    }

    @Override
    public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging) {
    }

    /**
     * Reads the theme's actionBarSize through obtainStyledAttributes and returns it in pixels, or
     * -1 when the attribute does not resolve; the TypedArray is recycled before the result is
     * returned.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] abSzAttr = { R.attr.actionBarSize };
        final TypedArray a = this.getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        final int result = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return result;
    }

    /**
     * Called from onCreateOptionsMenu only when search is enabled, after searchView has been taken
     * from the menu item; it links the view to the activity's searchable configuration and
     * registers this fragment for submit and close.
     */
    public final void setupSearchView() {
        try {
            this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            this.searchView.setIconifiedByDefault(true);
            this.searchView.setQueryHint(this.getString(R.string.search));
            final SearchManager searchManager = (SearchManager)this.appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                final SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                this.searchView.setSearchableInfo(info);
            }
            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnCloseListener(this);
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void updateActionBarTitle() {
        try {
            SpannableString s = null;
            // The top level shows the module name and a sub-level shows the forum name, coloured
            // with the contrast colour of the action bar background.
            if(forum == null) {
                s = new SpannableString(TitleFormatter.format(appContext, module.getName()));
            } else {
                s = new SpannableString(TitleFormatter.format(appContext, forum.name));
            }
            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor))), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle(s);
        }
        catch (Exception ex) {
            // Color.parseColor throws on a bad theme colour string; such errors are logged only
            // when they carry a message.
            if (ex.getMessage() != null) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Receives a position that has already been shifted for the header; a forum with a valid URL
     * opens as a link, and any other forum is passed to openForum with the current forumId as the
     * level being left.
     */
    public final void onItemClicked(int position) {
        final ForumInfo forum = this.adapter.getItem(position);
        try {
            if (forum.url != null && forum.url.length() > 0 && URLUtil.isValidUrl(forum.url)) {
                this.appContext.openUrl(forum.url);
            } else {
                this.openForum(this.moduleId, forum.id, this.forumId);
            }
        }
        catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
    
    /**
     * Holds a row's views in its tag so recycled rows skip findViewById.
     */
    public class ViewHolder
    {
        public TextView titleView;
        public ImageView iconView;
    }
    
    /**
     * Hides the bar once the fade ends; without it the bar would show again at full opacity after
     * the animation.
     */
    public class FadeOutListener implements Animation.AnimationListener
    {
        public ProgressBar progressBar;
        
        public FadeOutListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }
        
        @Override
        public void onAnimationStart(final Animation animation) {
        }
        
        @Override
        public void onAnimationRepeat(final Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(final Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * doInBackground fetches only when the forum list is empty, sets up the manager once, loads
     * the configuration if it is missing and then loads the forums. onPostExecute, on the main
     * thread, builds the rows for forumId and shows the list or the empty view.
     */
    public class LoadForumTask extends BackgroundTask<Void, Void, Boolean> {
        /** Set when this load fetched the configuration, which decides the menu's search item. */
        private boolean configLoaded;

        @Override
        public Boolean doInBackground(final Void... params) {
            try {
                // Forums already in memory skip the network; refresh sets forums to null to force
                // a fetch.
                if (ForumBrowseFragment.this.forumData.forums == null || ForumBrowseFragment.this.forumData.forums.size() == 0) {
                    ForumBrowseFragment.this.appContext.forumManager.prepareModule(ForumBrowseFragment.this.moduleId);
                    if (ForumBrowseFragment.this.forumData.configuration == null) {
                        // The manager is initialized once, with a user agent and forum version
                        // taken from the forum data.
                        if (!ForumBrowseFragment.this.appContext.forumManager.isInitialized()) {
                            final String userAgent = ForumBrowseFragment.this.appContext.forumManager.getUserAgent(ForumBrowseFragment.this.forumData);
                            final String forumVersion = ForumBrowseFragment.this.appContext.forumManager.getForumVersion(ForumBrowseFragment.this.forumData);
                            ForumBrowseFragment.this.appContext.forumManager.initialize(userAgent, forumVersion);
                        }
                        ForumBrowseFragment.this.appContext.forumManager.loadConfig(ForumBrowseFragment.this.moduleId);
                        this.configLoaded = true;
                    }
                    ForumBrowseFragment.this.appContext.forumManager.loadForums(ForumBrowseFragment.this.moduleId);
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
                // A false result makes onPostExecute show the empty view and an error toast.
                return false;
            }
            return true;
        }
        
        @Override
        public void onProgressUpdate(final Void... values) {
        }
        
        @Override
        public void onPostExecute(final Boolean result) {
            // A null result counts as failure, the same as false.
            if (result == null || !result) {
                ForumBrowseFragment.this.emptyView.setVisibility(View.VISIBLE);
                ForumBrowseFragment.this.listView.setVisibility(View.GONE);
                Toast.makeText(ForumBrowseFragment.this.appContext, ForumBrowseFragment.this.appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
            else {
                try {
                    if (ForumBrowseFragment.this.items == null) {
                        ForumBrowseFragment.this.items = new ArrayList<ForumInfo>();
                    } else {
                        ForumBrowseFragment.this.items.clear();
                    }
                    // A non-category current forum comes first, ahead of its children, so its
                    // topics can be opened from here.
                    if (ForumBrowseFragment.this.forum != null && !ForumBrowseFragment.this.forum.isCategory) {
                        ForumBrowseFragment.this.items.add(ForumBrowseFragment.this.forum);
                    }
                    for (final ForumInfo child : ForumBrowseFragment.this.forumData.forums) {
                        if (child.parentId.equals(ForumBrowseFragment.this.forumId)) {
                            ForumBrowseFragment.this.items.add(child);
                        }
                    }
                    // Nothing under the default id: browse the children of the first forum whose parent is not in the list
                    if (ForumBrowseFragment.this.forumId.equals("-1") && ForumBrowseFragment.this.forumData.forums.size() > 0 && ForumBrowseFragment.this.items.size() == 0) {
                        for (final ForumInfo candidate : ForumBrowseFragment.this.forumData.forums) {
                            boolean foundParent = false;
                            for (final ForumInfo other : ForumBrowseFragment.this.forumData.forums) {
                                if (candidate.parentId.equals(other.id)) {
                                    foundParent = true;
                                    break;
                                }
                            }
                            if (!foundParent) {
                                // For example, with forums A (parent "0") and B (parent A's id),
                                // no forum has parent "-1" and no forum has id "0", so forumId
                                // becomes "0" and A is listed; the new forumId also stays for
                                // later refreshes and clicks.
                                ForumBrowseFragment.this.forumId = candidate.parentId;
                                for (final ForumInfo rootChild : ForumBrowseFragment.this.forumData.forums) {
                                    if (rootChild.parentId.equals(ForumBrowseFragment.this.forumId)) {
                                        ForumBrowseFragment.this.items.add(rootChild);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // The adapter is rebuilt over the refilled items; the first layout id goes to
                    // ArrayAdapter, while rows are inflated from forum_browse_item in getView.
                    ForumBrowseFragment.this.adapter = new ForumListAdapter(ForumBrowseFragment.this.appContext, R.layout.forum_browse, ForumBrowseFragment.this.items, R.layout.forum_browse_item);
                    ForumBrowseFragment.this.listView.setAdapter(ForumBrowseFragment.this.adapter);
                    if (ForumBrowseFragment.this.adapter == null || ForumBrowseFragment.this.adapter.getCount() == 0) {
                        ForumBrowseFragment.this.emptyView.setVisibility(View.VISIBLE);
                        ForumBrowseFragment.this.listView.setVisibility(View.GONE);
                    }
                    else {
                        ForumBrowseFragment.this.emptyView.setVisibility(View.GONE);
                        ForumBrowseFragment.this.listView.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception ex) {
                    // A failure while building the rows looks the same to the user as a failed
                    // load.
                    ForumBrowseFragment.this.emptyView.setVisibility(View.VISIBLE);
                    ForumBrowseFragment.this.listView.setVisibility(View.GONE);
                    Toast.makeText(ForumBrowseFragment.this.getActivity(), ForumBrowseFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
            // isAdded guards the call, since getActivity is null once the fragment is detached.
            if (this.configLoaded && ForumBrowseFragment.this.isAdded()) {
                ForumBrowseFragment.this.getActivity().invalidateOptionsMenu();
            }
            // The progress bar fades out on both the success and the failure path.
            ForumBrowseFragment.this.fadeOutProgress();
        }
        
        @Override
        public void onPreExecute() {
            // Runs on the main thread before the background work, hiding any old empty text while
            // the progress bar shows.
            ForumBrowseFragment.this.emptyView.setVisibility(View.GONE);
            ForumBrowseFragment.this.showProgress();
        }
    }
    
    /**
     * Binds each forum's name and colours its title and icon for the current theme, dimming forums
     * the signed-in user cannot open.
     */
    public class ForumListAdapter extends ArrayAdapter<ForumInfo>
    {
        public List<ForumInfo> items;
        public int layoutResId;
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        
        public ForumListAdapter(final Context context, final int resource, final List<ForumInfo> items, final int layoutResId) {
            super(context, resource, items);
            this.appContext = (ApplicationContext)context.getApplicationContext();
            this.items = items;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater)this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    // The row is inflated from the layout id passed in, and a new holder is stored
                    // in its tag.
                    convertView = this.inflater.inflate(this.layoutResId, null, false);
                    holder = new ViewHolder();
                    holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                    holder.titleView = (TextView)convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder)convertView.getTag();
                }
                final ForumInfo forum = this.items.get(position);
                holder.titleView.setText(forum.name);
                if (this.appContext.themeManager.isDarkTheme()) {
                    // Dimming applies only when the forum list checks access, the user is signed
                    // in and this forum lacks access; in every other case the normal title colour
                    // is used.
                    if (ForumBrowseFragment.this.forumData.checksAccess() && ForumBrowseFragment.this.forumData.isSignedIn() && !forum.hasAccess) {
                        holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    }
                    else {
                        holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                }
                else if (ForumBrowseFragment.this.forumData.checksAccess() && ForumBrowseFragment.this.forumData.isSignedIn() && !forum.hasAccess) {
                    holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_footer));
                }
                else {
                    holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                    holder.iconView.setColorFilter(this.appContext.getResources().getColor(R.color.theme_light_title));
                }
            }
            catch (Exception ex) {
                // A failure while binding is logged, and the row is returned as far as it was
                // bound.
                ErrorLogger.logException(ex);
            }
            return convertView;
        }
    }
}
