/*
 * Shows a scrollable, paged list of feed items for one source chosen by the fragment arguments:
 * all items, a module, a feed group, a stored query, a search, the downloads, a media module, or a
 * preview parsed from a link. onActivityCreated reads the arguments and calls reloadItems.
 * LoadFeedsTask then loads modules, feeds and the first page in the background, inserts null ad
 * slots and a leading null entry, and hands the list to setupLayout, which builds the
 * FeedItemAdapter and a GridLayoutManager sized by screen width and the module's layout string.
 * Scrolling near the end runs LoadPageTask, which appends pages of 50. Per-item actions run as
 * BackgroundTasks that wrap their work in startRefreshing and stopRefreshing and then update the
 * adapter. onResume and onPause pair up the feed-update receiver, the bottom-sheet callback and a
 * one-second poll that refreshes download and playback state on visible rows.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownloadManager;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import stub.menusheet.MenuSheetView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.love.spells.solutions.R;

import app.feed.core.type.DisplayType;
import app.feed.core.type.FeedEvent;
import app.feed.data.ConfigurationHelper;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroup;
import app.feed.parser.syndication.AtomParser;
import app.feed.parser.syndication.ParseResponse;
import app.feed.parser.syndication.RdfParser;
import app.feed.parser.syndication.RssParser;
import app.feed.receiver.FeedUpdateListener;
import app.feed.receiver.FeedUpdateReceiver;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.core.helper.TitleFormatter;
import app.feed.ui.BottomSheetMenuDialog;
import app.feed.ui.MainContentFragment;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedListFragment extends Fragment
        implements FeedUpdateListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, MainContentFragment, LayoutDialogFragment.LayoutListener {
    /**
     * Posts only the delayed spinner reset in onRefresh; unlike handler, its pending posts are not
     * removed in onPause.
     */
    public final Handler uiHandler = new Handler();
    /**
     * Stays null when the arguments carry no ModuleId. LoadFeedsTask resolves module from it
     * through modulesById, and onPrepareOptionsMenu shows the layout item only when it is set.
     */
    public Long moduleId = null;
    /**
     * Set in onActivityCreated from the DisplayType argument, or All when that argument is absent.
     * Every loading and bulk-delete task switches on it to pick its query.
     */
    public DisplayType moduleType;
    /**
     * Replaced on each LoadFeedsTask run, or by a fresh Module for a preview. Its layout string
     * picks the row layouts and spans in setupLayout and the ad spacing in insertAdSlots.
     */
    public Module module;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    public String previewLink;
    public String previewTitle;
    public TextView appBarSearchView;
    /**
     * Only the first entry is used, as the image link of the preview feed.
     */
    public List<String> previewImages;
    /**
     * Filled from the SearchTerm argument for Search lists; updateTitle puts it ahead of every
     * other title.
     */
    public String searchTerm;
    /**
     * Both pause flags are written in onSaveInstanceState and read back in onActivityCreated.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Counts tasks that asked for the spinner. startRefreshing adds one, but stopRefreshing sets
     * it back to 0 rather than subtracting, so the first task to finish clears it for all
     * overlapping tasks.
     */
    public int refreshCount = 0;
    public ObservableRecyclerView recyclerView;

    /**
     * Null until the first LoadFeedsTask finishes and again after showSortDialog. setupLayout
     * replaces it whenever it is called with doSetAdapter true.
     */
    public FeedItemAdapter adapter;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ApplicationContext appContext;
    public AppBarLayout appBarLayout;
    public TabLayout tabLayout;
    public RelativeLayout homeTabFrame;
    public TextView emptyView;
    public MainActivity mainActivity;
    public FeedListListener listener;

    /**
     * Rebuilt by LoadFeedsTask and given both to the adapter and to appContext.feedCache.feedsById
     * as the same table, so an entry added through either, such as the preview feed with id -1, is
     * seen by both.
     */
    public Hashtable<Long, Feed> feedsById;

    /**
     * getModules results are added or overwritten on each load; the table is cleared only when
     * that query returns null.
     */
    public Hashtable<Long, Module> modulesById;

    /**
     * Read from the HideTabStrip argument, true when absent; when true, onActivityCreated hides
     * the activity's tab strip.
     */
    public boolean hideTabStrip = true;
    /**
     * Holds -1 until onActivityCreated stores the current orientation. onConfigurationChanged and
     * onResume compare against it to decide whether the grid must be rebuilt with a new column
     * count.
     */
    public int orientation = -1;
    /**
     * Set once in onCreate; each column-count width threshold adds it twice plus 20, so with
     * spacingPx 0 the thresholds are 660 and 980.
     */
    public int spacingPx;
    /**
     * Saved layout-manager state. Whichever layout manager setupLayout builds next restores it and
     * then sets it back to null, so one saved state is applied once.
     */
    public Parcelable listState;
    /**
     * onLoadMore replaces it only when it is absent, pending or finished, so no more than one page
     * load runs at a time.
     */
    public LoadPageTask pageLoadTask = null;

    /**
     * Item count the first page asked for. LoadFeedsTask sets it to 50, or to the adapter's count
     * when that is above 50, and LoadPageTask starts its offsets right after it.
     */
    public long pageSize;

    /**
     * Guard for updateItemStates; cleared at the end of UpdateStateTask.onPostExecute.
     */
    public UpdateStateTask updateTask;

    /**
     * Guard for reloadItems; cleared at the end of LoadFeedsTask.onPostExecute.
     */
    public LoadFeedsTask loadTask;

    /**
     * After a full load this is the item count before ad slots and the leading null are added;
     * after a page it becomes the adapter's full count, slots included.
     */
    public int itemCount;

    /**
     * Pages appended since the last full load. LoadFeedsTask sets it to 0 and LoadPageTask
     * increments it before it builds its offset.
     */
    public int pageIndex = 0;

    /**
     * Set once a page comes back empty or shorter than 50, which stops LoadPageTask from querying;
     * LoadFeedsTask resets it to false.
     */
    public boolean endReached = true;
    /**
     * Feed item id to scroll to when the layout manager is next rebuilt. onConfigurationChanged
     * sets it, and scrollToAnchor clears it whether or not the item is found.
     */
    public Long scrollAnchorId;
    /**
     * Set in onPause so that the next onResume runs updateItemStates once to pick up changes made
     * while the list was away.
     */
    public boolean paused = false;

    /**
     * Carries the one-second poll; onPause removes every callback and message posted to it.
     */
    public Handler handler = new Handler();
    /**
     * Each run calls updateVisibleItems, which posts this runnable again one second later.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };
    /**
     * Reloads the list when the activity's bottom sheet settles hidden or collapsed; slide offsets
     * are ignored. It is added in onResume and removed in onPause, so these reloads happen only
     * while the fragment is resumed.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * A new receiver is created on every registerFeedReceiver call and delivers broadcasts to
     * onFeedsUpdated.
     */
    public FeedUpdateReceiver feedReceiver;

    /**
     * Syncs only the module in moduleId; onRefresh uses it for Feed modules and sends every other
     * list through syncAll.
     */
    public final void syncFeed() {
        appContext.syncService.syncModule(moduleId, true);
    }

    /**
     * Each toggle method starts a fresh task for the adapter position; an exception while creating
     * or starting the task is logged rather than thrown to the caller.
     */
    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Must stay paired with registerFeedReceiver in onResume; Android throws
     * IllegalArgumentException when asked to unregister a receiver that is not registered.
     */
    public final void unregisterFeedReceiver() {
        getActivity().unregisterReceiver(feedReceiver);
    }

    /**
     * Confirming runs UnsubscribeTask for moduleId, which pops the back stack when done;
     * cancelling only dismisses. onPrepareOptionsMenu hides the unsubscribe menu item in both of
     * its branches.
     */
    public final void showUnsubscribeDialog() {
        try {
            final SweetAlertDialog dd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

            dd.setContentText(getResources().getString(R.string.confirm_message));
            dd.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dd.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dd.setCancelable(true);
            dd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    dd.dismiss();
                }

            });
            dd.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dd.dismiss();
                }
            });

            dd.show();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Walks only the rows now on screen. A row is rebound when its cached download state or
     * percent differs from the tracker's record for its media URL, or when its isPlaying flag or
     * play state disagrees with appContext. The poll then posts itself again after one second
     * while the fragment has a view.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker downloadTracker = ExoDownloadManager.getSingle().getExoDownloadTracker();
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // There is no layout manager before the first setupLayout. Returning here also skips
            // the re-post at the end, so polling stops until onResume posts refreshRunnable again.
            if (layoutManager == null) return;

            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();

            for (int i = first; i <= last; i++) {
                FeedItem item = adapter.getItem(i);
                if (item == null) continue;
                // The null check above skips the leading entry and ad slots; ids that are missing
                // or negative are skipped too.
                if (item.getFeedItemId() == null || item.getFeedItemId() < 0)
                    continue;
                // Only items with an enclosure are matched against the tracker, which is keyed by
                // media URL.
                if (item.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        // Rebinds only on a real change. For example, 40.0 percent moving to 42.5
                        // percent triggers one notifyItemChanged with the item as payload, while
                        // an unchanged download causes none.
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.logDebug("mAdapter: " + i);
                        }
                    } else if (item.DownloadState != -2 && item.DownloadState != -1) {
                        item.DownloadState = -1;
                        adapter.notifyItemChanged(i, item);
                        ErrorLogger.logDebug("mAdapter: " + i);
                    }
                }

                // Since && binds tighter than ||, this reads as: the row is not flagged playing
                // but is the playing item, or it is flagged playing but is not. Either way its
                // playing look must change.
                if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) || item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.logDebug("mAdapter: " + i);
                }

                // The same item is still playing, but the app-wide play state has moved on, for
                // example from playing to paused.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playState) {
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.logDebug("mAdapter: " + i);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        // The view check stops the poll from re-arming after the view is destroyed.
        if (getView() != null) handler.postDelayed(refreshRunnable, 1000); // every 1 sec
    }

    /**
     * Returns the position unchanged.
     */
    public final int selectPosition(int position) {
        return position;
    }

    public EndlessScrollListener scrollListener;

    /**
     * Binds a new EndlessScrollListener to the current GridLayoutManager, because the listener
     * keeps the manager it was given. Needs recyclerView set; setupLayout calls this right after
     * setLayoutManager.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // A PENDING task counts as idle, so a task that was created but never
                        // started is replaced.
                        if (pageLoadTask == null || pageLoadTask.getStatus() == BackgroundTask.Status.PENDING || pageLoadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            pageLoadTask = new LoadPageTask();
                            pageLoadTask.execute();
                        }
                    }
                };
            } else {
                // Recreated because the layout manager may have been replaced.
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (pageLoadTask == null || pageLoadTask.getStatus() == BackgroundTask.Status.PENDING || pageLoadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            pageLoadTask = new LoadPageTask();
                            pageLoadTask.execute();
                        }
                    }
                };
            }
        }

        // remove all listeners first.
        recyclerView.clearOnScrollListeners();

        // after re-show, add one (new) listener back
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Always removes index 0, because each removal shifts the remaining decorations down by one.
     */
    public final void removeItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Picks a column count from the screen width, then branches on the module layout: GRID,
     * GRID_COMPACT and TILE; LIST and LIST_RICH; the six CARD_MAGAZINE forms; CARD_FLAT; and a
     * fallback. Each branch sets the background, row layouts and spans. doSetAdapter builds a new
     * adapter from items. The layout manager is rebuilt only when there is none or
     * resetLayoutManager is set. Each branch returns, so only one runs. Needs getView() non-null
     * for the background.
     */
    public final void setupLayout(boolean doSetAdapter, List<FeedItem> items, boolean scrollToAnchor, boolean resetLayoutManager) {
        // Get screen width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // For example, 1080 px at density 2.625 gives about 411 dp.
        float dpWidth = outMetrics.widthPixels / density;
        FragmentActivity activity = getActivity();
        // The starting 2 is overwritten with 1 whenever there is an activity, and both thresholds
        // yield 2. So a 411 dp phone gets 1 column and an 800 dp tablet gets 2 when spacingPx is
        // 0.
        int columns = 2;
        if (activity != null) {
            columns = 1;
            if (dpWidth >= 640 + spacingPx * 2 + 20) {
                columns = 2;
            }
            if (dpWidth >= 960 + spacingPx * 2 + 20) {
                columns = 2;
            }
        } else {
            columns = 1;
        }

        if (module != null) {
            // An empty layout is filled from the default-layout preference and stored on the
            // module, so insertAdSlots and later calls see the same value.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                // GRID
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Grids use three spans per column, so 1 column gives 3 and 2 columns give 6; TILE
                // below uses two per column.
                int spanCount = columns * 3;
                int itemLayoutRes;

                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayoutRes = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columns * 2;
                    itemLayoutRes = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    itemLayoutRes = R.layout.feeditem_grid_item_classic_simple;
                }

                if (doSetAdapter) {
                    // Grid types pass -1 as the second row layout and spanCount + 1 as the last
                    // argument, for example 4 on a one-column GRID.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayoutRes, -1, DimensionUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdLoader(), spanCount + 1);
                    // Every adapter built in this method has stable ids turned off.
                    adapter.setHasStableIds(false);
                }

                // Setup new LayoutManager
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, spanCount);
                    final int fullSpan = spanCount;
                    // View types 0, -1 and -2 fill a whole row and every other type takes one
                    // cell; on a 3-span grid a type 0 row takes all 3 cells.
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // With no adapter every position takes a single cell.
                            if (adapter == null) return 1;
                            switch (adapter.getItemViewType(position)) {
                                case 0:
                                    return fullSpan;
                                case -1:
                                    return fullSpan;
                                case -2:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // The saved state is applied to the new manager before it is attached, then
                    // dropped so it cannot be applied a second time.
                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    // The scroll listener must come after setLayoutManager so it is bound to this
                    // manager and not to the one it replaced.
                    setupScrollListener();

                    removeItemDecorations();

                    getSwipeOffset();
                    setupItemClicks();

                    // The anchor offset equals one grid row: an anchor at index 20 on a 3-span
                    // grid scrolls to position 17.
                    if (scrollToAnchor) scrollToAnchor(spanCount);
                }
                return;
            }

            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                // LIST
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    // In light theme the LIST layouts use the card background instead of the main
                    // background.
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                if (doSetAdapter) {
                    // LIST_RICH takes the rich_ex row and plain LIST the rich row; both take the
                    // 3thumb second layout and columns + 1 as the last argument.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DimensionUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdLoader(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                // Setup new LayoutManager
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;

                            switch (adapter.getItemViewType(position)) {
                                case 0:
                                    return fullSpan;
                                case -1:
                                    return fullSpan;
                                case -2:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    removeItemDecorations();

                    getSwipeOffset();
                    setupItemClicks();

                    // Offset 0 puts the anchored item itself at the scroll target.
                    if (scrollToAnchor) scrollToAnchor(0);
                }
                return;
            }

            // FLAT variants use the flat card rows. X2 and X3 multiply the spans per column by 2
            // and 3, and the plain forms keep one per column; CARD_MAGAZINE_X3 on one column gives
            // 3 spans. Both row layouts are the same within each case.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int spanCount;
                int itemLayoutRes, itemLayoutRes2;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = columns * 2;
                        itemLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        itemLayoutRes2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = columns * 3;
                        itemLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        itemLayoutRes2 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        spanCount = columns;
                        itemLayoutRes = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        itemLayoutRes2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount = columns * 2;
                        itemLayoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                        itemLayoutRes2 = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount = columns * 3;
                        itemLayoutRes = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        itemLayoutRes2 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        spanCount = columns;
                        itemLayoutRes = R.layout.feeditem_list_item_classic_mg_card_light;
                        itemLayoutRes2 = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (doSetAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayoutRes, itemLayoutRes2, DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdLoader(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                // Setup new LayoutManager
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, spanCount);
                    final int fullSpan = spanCount;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;

                            int viewType = adapter.getItemViewType(position);

                            switch (viewType) {
                                case 0:
                                    return fullSpan;
                                case -1:
                                    return fullSpan;
                                case -2:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    removeItemDecorations();

                    getSwipeOffset();
                    setupItemClicks();

                    if (scrollToAnchor) scrollToAnchor(1);
                }
                return;
            }

            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int itemLayoutRes, itemLayoutRes2;
                itemLayoutRes = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                itemLayoutRes2 = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;

                if (doSetAdapter) {
                    // CARD_FLAT keeps one span per column and uses the stroked rows with a 3thumb
                    // second layout.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayoutRes, itemLayoutRes2, DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdLoader(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                // Setup new LayoutManager
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
                    final int fullSpan = columns;
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) return 1;

                            int viewType = adapter.getItemViewType(position);
                            switch (viewType) {
                                case 0:
                                    return fullSpan;
                                case -1:
                                    return fullSpan;
                                case -2:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        mLayoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    removeItemDecorations();

                    getSwipeOffset();
                    setupItemClicks();

                    if (scrollToAnchor) scrollToAnchor(1);

                }
                return;
            }
        }

        // Reached when module is null or its layout string matches no branch above; with a null
        // module the adapter receives "LIST" as its layout name.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        int itemLayoutRes = R.layout.feeditem_list_item_classic_nice;
        int itemLayoutRes2 = R.layout.feeditem_list_item_classic_nice_3thumb;

        if (doSetAdapter) {
            adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayoutRes, itemLayoutRes2, DimensionUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdLoader(), columns + 1);
            adapter.setHasStableIds(false);
        }

        // Setup new LayoutManager
        if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
            final GridLayoutManager mLayoutManager = new GridLayoutManager(appContext, columns);
            final int fullSpan = columns;
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) return 1;

                    int viewType = adapter.getItemViewType(position);
                    switch (viewType) {
                        case 0:
                            return fullSpan;
                        case -1:
                            return fullSpan;
                        case -2:
                            return fullSpan;
                        default:
                            return 1;
                    }
                }
            });

            if (listState != null) {
                mLayoutManager.onRestoreInstanceState(listState);
                listState = null;
            }

            recyclerView.setLayoutManager(mLayoutManager);
            setupScrollListener();

            removeItemDecorations();

            getSwipeOffset();
            setupItemClicks();

            if (scrollToAnchor) scrollToAnchor(1);
        }
    }

    /**
     * onlyRead is true from the delete-all-read menu item. Confirming runs DeleteItemsTask with a
     * null list, so the task gathers the items itself, and with permanent set.
     */
    public void confirmDeleteAll(final boolean onlyRead) {
        try {

            final SweetAlertDialog dd = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

            dd.setContentText(getResources().getString(R.string.confirm_message));
            dd.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dd.setCancelText(getResources().getString(R.string.cancel).toUpperCase());

            dd.setCancelable(true);
            dd.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteItemsTask(null, true, onlyRead).execute();
                    dd.dismiss();
                }

            });
            dd.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dd.dismiss();
                }
            });

            dd.show();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * isDeleted is set in memory before the task starts, so a second call for the same item does
     * nothing. The delete is permanent and offers undo.
     */
    public void deleteItem(int position) {
        FeedItem item = getFeedItem(position);

        if (item == null) return;

        if (!item.getIsDeleted()) {
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Does nothing when the item is missing, the download manager is not created, or a record
     * already exists for the media URL. The feed item id, as a string, becomes the download id;
     * collectDownloadIds parses it back.
     */
    public void downloadItem(int position) {
        FeedItem theItem = getFeedItem(position);
        if (theItem == null) return;
        if (ExoDownloadManager.getSingle() == null) return;
        DownloadTracker downloadTracker = ExoDownloadManager.getSingle().getExoDownloadTracker();
        if (downloadTracker.getDownload(theItem.getMediaUrl()) == null) {
            downloadTracker.download(getFragmentManager(), theItem.getFeedItemId().toString(), theItem.getTitle(), theItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + theItem.getTitle(), 6000);
            appContext.themeManager.applySnackbarStyle(snackbar);
            snackbar.show();
            mainActivity.requestAd();
        }
    }

    /**
     * Four cases: a landscape list inside a parent fragment gets 94 dp, a top-level one 48 dp;
     * portrait gets 102 dp and 56 dp. onResume adds the result to both progress-view margins; the
     * calls in setupLayout discard it.
     */
    public int getSwipeOffset() {
        int itemMarginSwipeOffset;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                itemMarginSwipeOffset = DimensionUtils.dpToPx(appContext, 94);
            } else {
                itemMarginSwipeOffset = DimensionUtils.dpToPx(appContext, 48);
            }
        } else {
            if (getParentFragment() != null) {
                itemMarginSwipeOffset = DimensionUtils.dpToPx(appContext, 102);
            } else {
                itemMarginSwipeOffset = DimensionUtils.dpToPx(appContext, 56);
            }
        }
        return itemMarginSwipeOffset;
    }

    /**
     * Builds a bottom-sheet menu of item actions bound to this position. It returns without
     * showing anything when there is no module, in a Preview, when the item is missing, or when
     * the item has an enclosure but the download manager is not yet created.
     */
    public final void showItemMenu(int position) {

        if (module == null)
            return;
        // Preview doesn't have a current module
        if (moduleType == DisplayType.Preview) return;

        selectPosition(position);
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) return;
        // Null when LoadFeedsTask found no metadata with the feed's Guid.
        MetadataModuleFeed feed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        final int dialogTheme;
        if (appContext.themeManager.isDarkTheme()) {
            dialogTheme = R.style.BottomSheetDialogDark;
        } else {
            dialogTheme = R.style.BottomSheetDialogLight;
        }

        final BottomSheetMenuDialog menuDialog = new BottomSheetMenuDialog(getActivity(), dialogTheme);
        final int itemPosition = position;
        MenuSheetView bottomMenu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The sheet is dismissed before the action runs.
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(itemPosition);
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(itemPosition);
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannel(itemPosition);
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(itemPosition);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(itemPosition);
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(itemPosition);
                } else if (item.getItemId() == R.id.menu_delete) {
                    // The download controls act on the item captured when the menu opened, then
                    // rebind it.
                    appContext.mediaManager.deleteDownload(feedItem);
                    adapter.updateItem(feedItem);
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // Gathers menu ids handed to inflateMenu with the menu resource. The same id can be added
        // more than once.
        List<Integer> menuList = new ArrayList<>();
        if (feed != null) {
            // Added when either the feed's metadata or the global setting forbids deleting; a feed
            // with no metadata adds nothing here.
            if (!feed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete) {
                menuList.add(R.id.feeditem_context_menu_delete);
            }
        }

        // The channel action id is added for every module type except FeedQuery and FeedGroup.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            menuList.add(R.id.feeditem_context_menu_goto_channel);
        }

        boolean hideDownload = true;

        // With no tracker record, the resume, pause and delete ids are added. With a record, the
        // download id is added, plus resume while downloading, pause when failed, stopped or
        // queued, and both when completed.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownloadManager.getSingle() == null) return;
            DownloadTracker downloadTracker = ExoDownloadManager.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                menuList.add(R.id.menu_resume);
                menuList.add(R.id.menu_pause);
                menuList.add(R.id.menu_delete);

            } else {
                menuList.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    menuList.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    menuList.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    menuList.add(R.id.menu_resume);
                    menuList.add(R.id.menu_pause);
                }
            }
        } else {
            // An item without an enclosure adds all four download ids and the played toggle.
            menuList.add(R.id.menu_resume);
            menuList.add(R.id.menu_pause);
            menuList.add(R.id.menu_delete);
            menuList.add(R.id.menu_media_download);
            menuList.add(R.id.feeditem_context_menu_toggle_played);
        }

        // Repeats the lookup above. hideDownload stays true when the item has no enclosure or a
        // download record exists.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownloadManager.getSingle() == null) return;
            DownloadTracker downloadTracker = ExoDownloadManager.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                hideDownload = false;
            }
        }
        // For an item without an enclosure this adds menu_media_download a second time.
        if (hideDownload) menuList.add(R.id.menu_media_download);

        // When podcast downloads are disabled globally, the four download ids are added whatever
        // the item's state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            menuList.add(R.id.menu_resume);
            menuList.add(R.id.menu_pause);
            menuList.add(R.id.menu_delete);
            menuList.add(R.id.menu_media_download);
        }

        bottomMenu.inflateMenu(R.menu.feeditem_context_menu, menuList);
        if (appContext.themeManager.isDarkTheme()) {
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            bottomMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }
        menuDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Skipping the collapsed state and expanding at once makes the sheet open fully,
                // and dragging it down hides it instead of collapsing it.
                BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet));
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        menuDialog.setContentView(bottomMenu);
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.setCancelable(true);
        menuDialog.show();
    }

    public final void gotoChannel(int position) {

        GotoChannelTask task = new GotoChannelTask(position);
        task.execute();
    }

    /**
     * Finds the module that owns the item's feed: feedsById gives the feed, then the database
     * gives its module. This task's own module field shadows the fragment's module.
     */
    public class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        public final int position;
        public Module module;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshing();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The adapter is read on the background thread, by the position captured at tap
                // time.
                FeedItem item = adapter.getItem(position);

                if (item != null && item.getFeed() != null) {
                    Feed f = feedsById.get(item.getFeed().getFeedId());
                    if (f != null) {
                        module = appContext.database.getModule(f.getModuleId());
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The fragment may be detached while the query runs; MainActivity is used only if
                // it is still added.
                if (!isAdded()) return;
                if (module != null) {
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Long.valueOf parses each request id. downloadItem sets these ids from feed item ids, so the
     * list holds feed item ids; a non-numeric id would throw NumberFormatException out of this
     * method.
     */
    public final List<Long> collectDownloadIds() {

        List<Long> downloadIds = new ArrayList<>();
        Map<Uri, Download> downloads = ExoDownloadManager.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
            Download download = entry.getValue();
            if (download != null && download.request != null) {
                downloadIds.add(Long.valueOf(download.request.id));
            }
        }
        return downloadIds;
    }

    /**
     * The receiver calls back into onFeedsUpdated for broadcasts carrying
     * appContext.feedUpdateAction.
     */
    public final void registerFeedReceiver() {
        feedReceiver = new FeedUpdateReceiver(this);
        final IntentFilter theFilter = new IntentFilter(appContext.feedUpdateAction);
        getActivity().registerReceiver(feedReceiver, theFilter);
    }

    /**
     * Only forwards to MainActivity when this fragment becomes the shown content.
     */
    @Override
    public void onFragmentShown() {
        mainActivity.onContentFragmentShown();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Save query first
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        // Open the search results
        Bundle args = new Bundle();
        // Search results open in a new instance of this fragment, keyed by the same argument names
        // onActivityCreated reads; the current moduleId is passed on when set.
        args.putString("DisplayType", "Search");
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);

        FeedListFragment fragment = new FeedListFragment();
        fragment.setArguments(args);
        // A retained instance keeps its adapter across activity recreation, so onActivityCreated
        // reuses it instead of reloading.
        fragment.setRetainInstance(true);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        // The back-stack entry lets Back return to the list the search came from.
        ft.addToBackStack(null);
        ft.commit();

        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false in the SearchView callbacks leaves the default handling to SearchView.
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    public final String getSuggestionText(int position) {
        // Reads the first-text column from the suggestion cursor row at this position.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onSuggestionClick(int position) {
        String suggestion = getSuggestionText(position);
        // Setting the query with submit true goes through onQueryTextSubmit, so picking a
        // suggestion opens a new search list.
        searchView.setQuery(suggestion, true);
        return true;
    }

    public final void stopRefreshing() {
        // The count is cleared outright, not decremented; see refreshCount.
        refreshCount = 0;
        // The 500 ms delay matches startRefreshing's delay, so the spinner is never turned off
        // before a pending start could turn it on.
        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
        }, 500);
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Dragging up hides the bottom bar and mini player, and dragging down brings them back;
        // each happens only when the bar is not already in the target state.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hideMiniPlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showMiniPlayer();
            }
        }
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        // Fixed false.
        return false;
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared after one second whatever the reload and sync are doing.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        reloadItems();
        // A preview reloads its parsed feed but never syncs.
        if (moduleType != DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) syncFeed();
            else {
                // While a sync is already counted, only the toast shows and no new syncAll starts.
                if (appContext.getSyncCount() != 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncService.syncAll(true);
                }
            }
        }
    }

    /**
     * Asks for confirmation only when the preference requires it. Confirming runs MarkAllReadTask,
     * which marks items read.
     */
    public void markAllRead() {
        try {
            // Choosing the negative button does nothing.
            DialogInterface.OnClickListener ackPopupClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder ackPopup = new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), ackPopupClick).setNegativeButton(getString(R.string.cancel), ackPopupClick);
                ackPopup.show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Searches the adapter linearly, and every match scrolls, so the last match wins. anchorOffset
     * moves the target up: an anchor at index 5 with offset 1 scrolls to 4. The finally block
     * clears scrollAnchorId even when nothing matched or an exception was thrown.
     */
    public final void scrollToAnchor(int anchorOffset) {
        try {
            if (scrollAnchorId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - anchorOffset);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } finally {
            scrollAnchorId = null;
        }
    }

    /**
     * Passes the hosting activity the loaded list, the paging state (pageIndex and endReached) and
     * the tapped position.
     */
    public final void openItem(int position) {
        listener.onFeedListOpened(adapter.getItems(), module, moduleType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    /**
     * Flips the star flag in memory and in the database, then rebinds the row.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
            try {
                // The item is read on the UI thread before the background step; a null item makes
                // doInBackground do nothing.
                item = getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) return null;

                // Unstarring leaves read state alone. Starring also marks the item unread when the
                // isMarkUnreadOnStar preference is on.
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.database.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.database.setStar(item.getFeedItemId(), true);

                    // Mark Unread
                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            stopRefreshing();
            adapter.updateItem(item);
        }
    }

    /**
     * Flips the read flag in memory and in the database, then rebinds the row and refreshes the
     * activity's unread counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            FeedListFragment.this.startRefreshing();
            try {
                item = FeedListFragment.this.getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.database.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.database.setRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            FeedListFragment.this.stopRefreshing();
            adapter.updateItem(item);

            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Cycles an item's playback position and read state, then rebinds the row and refreshes unread
     * counts.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            FeedListFragment.this.startRefreshing();
            try {
                item = FeedListFragment.this.getFeedItem(position);
                if (item == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Counts as played only when a positive duration equals the position, for example
                // 300 of 300. Such an item goes back to 0 and unread.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    // Played: reset to not played
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.database.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    // With a known duration, any other position jumps to the end and marks the
                    // item read: 120 of 300 becomes 300 of 300.
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        // Set to 100%
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        // Mark Read
                        if (!item.getIsRead()) {

                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        // Set to 0%
                        item.setEnclosureCurrentPosition(0);
                        // Mark Unread
                        if (item.getIsRead()) {

                            item.setIsRead(false);
                            appContext.database.setRead(item, false);
                        }
                    } else {
                        // Not played before: set to 1 second
                        item.setEnclosureCurrentPosition(1);
                        // Mark Read
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.database.setRead(item, true);
                        }
                    }
                    // One write covers all three non-played branches, whose positions were set
                    // only in memory.
                    appContext.database.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;
            stopRefreshing();
            adapter.updateItem(item);

            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Marks every item of the current list read, then reloads and refreshes unread counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked by moduleId in one database call.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.database.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    // Finds the stored query whose metadata module has this module's Guid. The
                    // first match is marked and the task returns; with no match nothing is marked.
                    for (MetadataModuleFeedSql mlq : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule mm : appContext.metadata.MetadataModules) {
                            if (mm.Id == mlq.ModuleId && mm.Guid.equals(module.getGuid())) {
                                appContext.database.markQueryRead(mlq.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Lists with no module or another module type, such as All, Search and
                    // Download, mark the adapter's current list.
                    List<FeedItem> items = adapter.getItems();
                    appContext.database.markItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            reloadItems();
            stopRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Deletes one item. permanent is true from deleteItem and false from that delete's undo
     * action.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean permanent;

        public DeleteItemTask(FeedItem item, boolean permanent) {
            this.item = item;
            this.permanent = permanent;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed mlf = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

                // The database call is skipped when the feed's metadata forbids deleting; a feed
                // without metadata is allowed.
                if (mlf == null || mlf.IsAllowDelete) {
                    appContext.database.deleteFeedItem(item, permanent);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;
            // A permanent delete removes the row at once and offers undo for six seconds; undo
            // runs this task again with permanent false. The non-permanent path reloads the whole
            // list after 500 ms instead.
            if (permanent) {
                adapter.removeItem(item);
                // Remove from list
                List<FeedItem> items = adapter.getItems();
                if (appContext.feedCache != null && items != null) {
                    items.remove(item);
                }
                final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.applySnackbarStyle(snackbar);
                snackbar.setAction(R.string.undo, view -> {
                    new DeleteItemTask(item, false).execute();
                });
                snackbar.show();

                mainActivity.requestAd();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }

            stopRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Deletes a batch. With a null list, it gathers up to 50000 items of the current view,
     * skipping starred items, unread items when onlyRead is set, and feeds whose metadata forbids
     * deleting. A given list is deleted as is; the undo path uses this with permanent false.
     */
    public class DeleteItemsTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Drives the snackbar text and the undo action.
         */
        public final boolean permanent;
        public List<FeedItem> items;
        /**
         * Set from the database call's return value and shown in the snackbar.
         */
        public int deletedCount = 0;
        public boolean onlyRead;
        /**
         * True only when the caller supplied the list; otherwise doInBackground gathers one.
         */
        public boolean hasItems;
        public List<FeedItem> deletedItems;

        public DeleteItemsTask(List<FeedItem> items, boolean permanent, boolean onlyRead) {
            this.permanent = permanent;

            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                hasItems = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshing();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {

                // Uses the same queries as the loading tasks, with a 50000 limit from offset 0.
                if (!hasItems) {
                    switch (moduleType) {
                        case All:
                            deletedItems = appContext.database.getAllFeedItems(50000, 0);
                            break;
                        case Module:
                            deletedItems = appContext.database.getFeedItemsByModule(moduleId, 50000, 0);
                            break;
                        case FeedGroup: {
                            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                deletedItems = appContext.database.getFeedItemsByFeedGroup(group, 50000, 0);
                            }
                        }
                        break;
                        case Media:
                            deletedItems = appContext.database.getFeedItemsByModule(moduleId, 50000, 0);
                            break;
                        case Search:
                            deletedItems = appContext.database.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            deletedItems = appContext.feedCache.queryModuleItems(module, 50000, 0);
                            break;
                        case Download:
                            deletedItems = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000, 0);
                            break;
                        default:
                            break;
                    }
                    for (FeedItem item : deletedItems) {
                        // Skip starred items, and unread items if onlyRead is true
                        boolean allowDelete = true;
                        if (onlyRead && !item.getIsRead()) {
                            allowDelete = false;
                        }

                        if (item.getIsStar()) {
                            allowDelete = false;
                        }

                        // The feed check runs only for items that pass the read and star filters.
                        if (allowDelete) {
                            MetadataModuleFeed mlf = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

                            if (mlf == null || mlf.IsAllowDelete) {
                                items.add(item);
                            }
                        }
                    }
                }

                if (items != null) {
                    // Whatever items holds is deleted, even an empty list.
                    deletedCount = appContext.database.deleteFeedItems(items, permanent);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                // A permanent delete reloads, clears the spinner, shows the count with undo for
                // six seconds and requests an ad; undo deletes the same list again with permanent
                // false. The undo path only reloads.
                if (permanent) {
                    reloadItems();

                    stopRefreshing();
                    mainActivity.refreshUnreadCounts();
                    final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.applySnackbarStyle(snackbar);
                    snackbar.setAction(R.string.undo, view -> {
                        new DeleteItemsTask(items, false, onlyRead).execute();
                    });
                    snackbar.show();

                    mainActivity.requestAd();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * The spinner shows only if some task is still counted 500 ms later. A task that finishes in
     * 200 ms has already reset the count, so the spinner never appears.
     */
    public final void startRefreshing() {
        refreshCount++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0) swipeRefresh.setRefreshing(true);
            }
        }, 500);
    }

    /**
     * Appends the next 50 items to the adapter when the endless scroll listener asks for more.
     */
    public class LoadPageTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // The index grows even when no query runs below. For example, with pageSize 50 the
                // first page reads from offset 50 and the second from 100; after a reload with
                // pageSize 120 they read from 120 and 170.
                pageIndex++;

                if (adapter != null) {
                    if (!endReached) {
                        switch (moduleType) {
                            case All:
                                items = appContext.database.getAllFeedItems(50, pageSize + ((pageIndex - 1) * 50L));
                                break;
                            case Module:
                                items = appContext.database.getFeedItemsByModule(moduleId, 50, pageSize + ((pageIndex - 1) * 50L));
                                break;
                            case FeedGroup: {
                                FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                                if (group != null && group.feeds != null && group.feeds.size() > 0) {
                                    items = appContext.database.getFeedItemsByFeedGroup(group, 50, pageSize + ((pageIndex - 1) * 50L));
                                }
                            }
                            break;
                            case Media:
                                items = appContext.database.getFeedItemsByModule(moduleId, 50, pageSize + ((pageIndex - 1) * 50L));
                                break;
                            case Search:
                                items = appContext.database.searchFeedItems(searchTerm, 50, pageSize + ((pageIndex - 1) * 50L));
                                break;
                            case FeedQuery:
                                items = appContext.feedCache.queryModuleItems(module, 50, pageSize + ((pageIndex - 1) * 50L));
                                break;
                            case Download:
                                items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50, pageSize + ((pageIndex - 1) * 50L));
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Slots go into the new page before it is appended, with spacing carried over from
                // the adapter's current list.
                if (!appContext.adFree) {
                    insertAdSlots(items, false, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Fragment is not added
                if (!isAdded()) return;

                // The size checked here includes the null ad slots inserted above. A null or empty
                // page also ends paging.
                if (items != null && items.size() != 0) {
                    adapter.addItems(items);
                    itemCount = adapter.getItemCount();
                    if (items.size() < 50) endReached = true;
                } else {
                    endReached = true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Updates all the items in the
     * list using the UpdateStateTask
     */
    public void updateItemStates() {
        try {
            // Starts a task only when none exists or the last one finished; any other call is
            // dropped, not queued.
            if (updateTask == null || updateTask.getStatus() == BackgroundTask.Status.FINISHED) {
                updateTask = new UpdateStateTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Reloads the list using the LoadFeedsTask
     */
    public void reloadItems() {
        try {
            // While a load is pending or running, another call is dropped, so the running query is
            // the only one to see changes made meanwhile.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new LoadFeedsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Full reload: rebuilds the module, feed and feed-metadata tables, loads the first page for
     * moduleType, or parses the preview link, then pushes the list into the adapter or builds a
     * new layout.
     */
    public class LoadFeedsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Resets paging before the query: pageIndex 0, endReached false and the endless
            // listener reset.
            emptyView.setVisibility(View.GONE);
            startRefreshing();
            // Reset Page Index
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }

            // This keeps the list length across a refresh: with 120 items showing, pageSize
            // becomes 120 and the reload asks for 120 from offset 0; with 30 showing it asks for
            // 50.
            if (adapter != null && adapter.getItemCount() > 50) pageSize = adapter.getItemCount();
            else pageSize = 50; // default items
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                List<Module> modules = appContext.database.getModules();
                if (modulesById == null) modulesById = new Hashtable<>();
                if (modules != null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // Lists without a module resolve to null here.
                if (moduleId != null) module = modulesById.get(moduleId);
                else module = null;

                List<Feed> list = appContext.database.getFeeds();
                appContext.feedCache.feeds = list;

                if (feedsById == null) feedsById = new Hashtable<>();
                // The metadata table is cleared and rebuilt, keeping the first metadata entry
                // whose Guid matches each feed.
                if (appContext.feedCache.metadataFeedsById == null) appContext.feedCache.metadataFeedsById = new Hashtable<>();
                else appContext.feedCache.metadataFeedsById.clear();

                if (list != null) {
                    for (Feed feed : list) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (MetadataModuleFeed mlf : appContext.metadata.MetadataModuleFeeds) {
                            if (mlf.Guid.equals(feed.getGuid())) {
                                appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), mlf);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.feedCache.feedsById = feedsById;
                // Next id for preview items, counting from 0.
                long feedItemId = 0;

                switch (moduleType) {
                    case All:
                        // pageIndex was just set to 0, so every query limit below equals pageSize.
                        items = appContext.database.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                        break;
                    case Module:
                        items = appContext.database.getFeedItemsByModule(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedGroup: {
                        // The group's JSON is parsed with Gson. A group with no feeds leaves items
                        // null, which becomes an empty list below.
                        FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                        if (group != null && group.feeds != null && group.feeds.size() > 0) {
                            items = appContext.database.getFeedItemsByFeedGroup(group, pageSize * (pageIndex + 1), 0);
                        }
                    }
                    break;
                    case Media:
                        items = appContext.database.getFeedItemsByModule(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    case Search:
                        items = appContext.database.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedCache.queryModuleItems(module, pageSize * (pageIndex + 1), 0);
                        break;
                    case Download:
                        items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), pageSize * (pageIndex + 1), 0);
                        break;
                    // Tries each parser on a throwaway Feed that carries only the preview link,
                    // marking the feed type of whichever succeeds.
                    case Preview: {

                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {
                            // Parse RSS
                            ParseResponse response = new RssParser(appContext).parse(feed);

                            if (response != null && response.getStatus() == ParseResponse.Status.Success)
                                response.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);

                            // Check Atom
                            if (response == null || response.getStatus() == ParseResponse.Status.Failed) {
                                response = new AtomParser(appContext).parse(feed);

                                if (response != null && response.getStatus() == ParseResponse.Status.Success)
                                    response.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                            }

                            // Check RDF
                            if (response == null || response.getStatus() == ParseResponse.Status.Failed) {
                                response = new RdfParser(appContext).parse(feed);

                                if (response != null && response.getStatus() == ParseResponse.Status.Success)
                                    response.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                            }

                            // Parsers are tried in order RSS, Atom, RDF, each only when the
                            // previous one returned null or Failed. A usable response must be
                            // non-Failed with a feed and item list. NoChange ends the task early;
                            // an unusable response leaves the list empty.
                            if (response != null && response.getStatus() != ParseResponse.Status.Failed && response.getFeed() != null && response.getFeed().getFeedItems() != null) {
                                if (response.getStatus() == ParseResponse.Status.NoChange) {
                                    return null;
                                }
                            }
                            // no usable response
                            else break;

                            items = response.getFeed().getFeedItems();

                            // create the module
                            module = new Module();
                            Feed f = new Feed();
                            // The preview feed takes id -1 and is stored in the shared feed table
                            // so rows can resolve it.
                            f.setFeedId(-1L);
                            f.setLink(previewLink);
                            f.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                f.setImageLink(previewImages.get(0));
                            }
                            appContext.feedCache.feedsById.put(f.getFeedId(), f);

                            // Assign new ids to the preview items
                            for (FeedItem item : items) {
                                item.setFeed(f);
                                item.setFeedItemId(feedItemId);
                                appContext.syncService.prepareFeedItem(f, item);
                                feedItemId++;
                            }

                            appContext.syncService.prepareFeedItems(items, false);
                            break;
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Any path that produced no list, including a failed preview, gets an empty one.
                if (items == null) items = new ArrayList<>();

                itemCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded item's flag is reset to None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // Slots are inserted before the leading null, so their positions count from the
                // first real item. A 20-item one-column LIST gets slots after item 1 and after
                // item 11, and the leading null then shifts everything down by one.
                if (!appContext.adFree) {
                    insertAdSlots(items, false, false);
                }
                // The leading null is why an adapter count of 1 means the list is empty. An empty
                // list gets no slots, because the first slot index is at least 1.
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) return;

                stopRefreshing();
                // Inside a TabsFragment the title is left to the parent.
                if (!(getParentFragment() instanceof TabsFragment)) {
                    updateTitle();
                }
                // With an attached adapter only the items are swapped; otherwise a new adapter and
                // layout are built from them.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // The early return above skips this line. reloadItems also accepts a FINISHED task, so
            // later reloads still start.
            loadTask = null;
        }
    }

    /**
     * Inserts null entries into items, spaced so each slot is followed by nextAdSlots items. With
     * removeAdSlots true, every null is stripped first, including the null at index 0, so callers
     * re-add that entry afterwards. With loadMore true, the first slot position is derived from
     * the adapter's current list so spacing carries over from the previous page. Otherwise the
     * first slot goes at spanCount.
     */
    public final void insertAdSlots(List<FeedItem> items, boolean removeAdSlots, boolean loadMore) {
        if (removeAdSlots) {
            // Iterator to traverse the list
            Iterator<FeedItem> iterator = items.iterator();

            while (iterator.hasNext()) {
                FeedItem feedItem = iterator.next();
                if (feedItem == null) {
                    iterator.remove(); // Removing the item
                }
            }
        }

        // Lists and single-width cards keep this spacing of 10.
        int nextAdSlots = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        FragmentActivity activity = getActivity();

        // spanCount2 starts as the column count, 1 or 2, from the same width thresholds
        // setupLayout uses.
        int spanCount2 = 1;
        int spanCount;
        int firstAdIndex;
        if (activity != null) {
            if (dpWidth >= 640 + spacingPx * 2 + 20) {
                spanCount = 2;
                spanCount2 = 2;
            } else {
                spanCount = 1;
            }
            if (dpWidth >= 960 + spacingPx * 2 + 20) {
                spanCount = 2;
                spanCount2 = 2;
            }
        } else {
            spanCount = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }
            // Grids space slots five rows apart: one column gives spanCount 3 and spacing 15, and
            // two columns give 6 and 30. TILE uses two per column, giving 2 and 10 on one column.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                spanCount = spanCount2 * 3;
                nextAdSlots = spanCount * 5;
                if (module.getLayout().equals("TILE")) {
                    spanCount2 = spanCount2 * 2;
                    nextAdSlots = spanCount2 * 5;
                    spanCount = spanCount2;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount2 = spanCount2 * 2;
                        nextAdSlots = spanCount2 * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount2 = spanCount2 * 3;
                        nextAdSlots = spanCount2 * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        spanCount2 = spanCount2 * 2;
                        nextAdSlots = spanCount2 * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        spanCount2 = spanCount2 * 3;
                        nextAdSlots = spanCount2 * 5;
                    }
                }
                spanCount = spanCount2;
            }
        }

        if (loadMore && !removeAdSlots) {
            // For example, an adapter list of 25 with spanCount 1 and spacing 10 gives (25 - 1 -
            // 2) % 11 = 0, so the first slot lands at index 10 of the new page, then 21, 32 and so
            // on.
            firstAdIndex = (this.adapter.getItems().size() - spanCount - 2) % (nextAdSlots + 1);
            firstAdIndex = nextAdSlots - firstAdIndex;
            if (items != null) {
                // The <= lets a slot land at the very end, and each insert lengthens the list the
                // loop condition reads.
                for (int i = firstAdIndex; i <= items.size(); i += nextAdSlots + 1) {
                    items.add(i, null);
                }
            }
        } else {
            // Starting at spanCount leaves one full row of real items before the first slot: one
            // item in a list, three in a one-column grid.
            firstAdIndex = spanCount;
            if (items != null) {
                for (int i = firstAdIndex; i <= items.size(); i += nextAdSlots + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    /**
     * Re-reads the adapter's items from the database and copies changed fields onto the in-memory
     * items, keeping their order and positions.
     */
    public class UpdateStateTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefreshing();
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // The adapter's current list, null entries included, is handed to reloadFeedItems.
                items = appContext.database.reloadFeedItems(adapter.getItems());

                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item == null) continue;
                    if (item.getFeedItemId() == null || item.getFeedItemId() < 0) continue;

                    // Items the database no longer returns are left as they are.
                    FeedItem dbItem = itemsById.get(item.getFeedItemId());

                    if (dbItem != null) {
                        if (!dbItem.compare(item, appContext)) {
                            // Changes are written onto the adapter's own objects on the background
                            // thread, and only the flag tells onPostExecute to rebind.
                            item.applyChange(dbItem);
                            changed = true;
                        }
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Fragment is not added
                if (!isAdded()) return;

                stopRefreshing();
                if (!(getParentFragment() instanceof TabsFragment)) {
                    updateTitle();
                }

                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) adapter.notifyDataSetChanged();
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Builds a layout only when the recycler has no layout manager, for example after
                // onConfigurationChanged cleared it.
                setupLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // The early return above skips this; updateItemStates also accepts a FINISHED task.
            updateTask = null;
        }
    }

    /**
     * Initializes the search view.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);

        // .. Set Search Hint
        String searchHint = getString(R.string.search);
        searchView.setQueryHint(searchHint);

        // Search configuration comes from the activity's searchable metadata; with no
        // SearchManager the view keeps none.
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Looks up views, reads the arguments into moduleType and its extras, then either starts
        // the first load or reattaches a retained adapter.
        super.onActivityCreated(savedInstanceState);

        try {
            View view = getView();
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);

            this.tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            homeTabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);

            emptyView = (TextView) view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            // Setup Recycler View
            recyclerView = (ObservableRecyclerView) view.findViewById(R.id.feeditem_recycler);

            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // The recycled view pool comes from appContext, so row views can be reused by other
            // lists that use the same pool.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            // Setup SwipeRefreshLayout
            swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);

            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // These children decide when a swipe can start a refresh; the empty text is among
            // them, so an empty list can still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // FeedListFragment arguments
            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String moduleTypeStr = args.getString("DisplayType");

                // Lists without a module (a search, the downloads) keep moduleId null.
                moduleId = args.containsKey("ModuleId") ? args.getLong("ModuleId") : null;

                if (moduleTypeStr.equals("Module")) {
                    moduleType = DisplayType.Module;
                } else if (moduleTypeStr.equals("Search")) {
                    moduleType = DisplayType.Search;
                    searchTerm = args.getString("SearchTerm");
                } else if (moduleTypeStr.equals("FeedQuery")) {
                    moduleType = DisplayType.FeedQuery;
                } else if (moduleTypeStr.equals("Feed")) {
                    moduleType = DisplayType.Module;
                } else if (moduleTypeStr.equals("FeedGroup")) {
                    moduleType = DisplayType.FeedGroup;
                } else if (moduleTypeStr.equals("Preview")) {
                    moduleType = DisplayType.Preview;
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                } else if (moduleTypeStr.equals("Download")) {
                    moduleType = DisplayType.Download;
                } else if (moduleTypeStr.equals("Media")) {
                    moduleType = DisplayType.Media;
                }
            } else {
                // All
                moduleType = DisplayType.All;
            }

            if (args != null && args.containsKey("HideTabStrip")) {
                hideTabStrip = args.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // The tab strip is refreshed only when this list is not hosted inside a TabsFragment.
            if (!(getParentFragment() instanceof TabsFragment)) {
                mainActivity.updateTabStrip();
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained instance still has its adapter, so its layout is rebuilt instead of
            // reloading from the database.
            if (adapter == null) reloadItems();
            else {
                setupLayout(false, null, false, false);

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Title priority is search term, then preview title, then module name, then the title of the
     * All or Download list. Nothing is set until onResume has found the app bar search view.
     * Exceptions without a message are not logged.
     */
    public void updateTitle() {
        try {

            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String moduleName = TitleFormatter.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(moduleName);
                } else if (moduleType == DisplayType.All || moduleType == DisplayType.Download) {
                    mainActivity.setToolbarTitle(getString(moduleType == DisplayType.All ? R.string.all_articles : R.string.downloads));
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.logException(ex);
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        // The host must be both a FeedListListener and a MainActivity; a failed cast is rethrown
        // with a message naming the listener.
        super.onAttach(activity);
        // Make sure that container activity implement the callback interface
        try {
            listener = (FeedListListener) getActivity();
            mainActivity = (MainActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FeedListListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            // Before the layout changes, the first fully visible item is saved as the scroll
            // anchor.
            ConfigurationHelper.apply(getActivity());

            // save current scroll position
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                FeedItem item = this.adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                if (item != null) scrollAnchorId = item.getFeedItemId();
            }

            // Without an orientation change the layout manager is kept, setupLayout builds
            // nothing, and scrollToAnchor is not reached.
            if (newConfig.orientation != orientation) {
                // Checks if orientation changed
                orientation = newConfig.orientation;

                // save list state before changing the layout manager
                if (recyclerView != null) {
                    if (recyclerView.getLayoutManager() != null) {
                        listState = recyclerView.getLayoutManager().onSaveInstanceState();
                    }
                }

                // Dropping the layout manager forces setupLayout to build a new one with the new
                // column count, which then scrolls to the item saved in scrollAnchorId above.
                recyclerView.setLayoutManager(null);

                if (adapter != null && adapter.getItems() != null && !appContext.adFree) {
                    // Stripping every null removes the leading entry too, so it is added back
                    // right after; slots are then re-spaced for the new width.
                    insertAdSlots(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }

            setupLayout(false, null, true, false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Positions come from the adapter-view menu info; each handled action returns true and any
        // other id goes to the superclass.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            final int position = menuInfo.position;
            selectPosition(position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        pageIndex = 0;
        endReached = false;
        scrollAnchorId = null;

        // Init fragment
        setHasOptionsMenu(true);

        // Preferences are loaded before any later lifecycle step reads sort order, layout or
        // hide-read settings.
        appContext.preferences.load();

        // spacingPx is dpToPx of 0, which feeds the column thresholds.
        spacingPx = DimensionUtils.dpToPx(appContext, 0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // The header shows the item title, and delete is hidden only when the feed's metadata
            // forbids it; a feed without metadata keeps it.
            final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            selectPosition(position);

            final FeedItem item = getFeedItem(position);

            if (item == null) return;

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            MetadataModuleFeed mlf = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (mlf != null) {
                if (mlf.IsAllowDelete) {
                    deleteItem.setVisible(true);
                } else {
                    deleteItem.setVisible(false);
                }
            } else {
                deleteItem.setVisible(true);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search bar mode 1 shows the toolbar search icon; mode 2 shows the app-bar text field
            // set up in onResume instead.
            if (appContext.preferences.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // A white icon when white contrasts with the action-bar color, grey otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Detaching the adapter lets the recycler drop its view holders when the fragment is
            // destroyed.
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.releaseMemory();
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Show-read and hide-read save the preference and reload. Every branch then falls through
        // to the superclass return.
        switch (item.getItemId()) {
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
            case R.id.menu_show_read:
                appContext.preferences.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.preferences.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_unsubscribe:
                showUnsubscribeDialog();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the adapter goes inactive, the receiver is unregistered, the list
        // state is saved, polling stops and the bottom-sheet callback is removed.
        if (adapter != null) adapter.setActive(false);

        // Unregister the feed update receiver
        unregisterFeedReceiver();

        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) searchMenuItem.collapseActionView();
        }

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }

        paused = true;

        // Removes the posts made through handler, the polling of updateVisibleItems included.
        handler.removeCallbacksAndMessages(null);

        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadItem = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadItem = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItem markAllReadItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllItem = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByItem = menu.findItem(R.id.menu_sortby);
        MenuItem layoutItem = menu.findItem(R.id.menu_layout);

        // A preview hides every list action except the layout item, which below depends on
        // moduleId.
        if (moduleType == DisplayType.Preview) {
            showReadItem.setVisible(false);
            hideReadItem.setVisible(false);
            searchItem.setVisible(false);
            markAllReadItem.setVisible(false);
            deleteAllItem.setVisible(false);
            deleteAllReadItem.setVisible(false);
            sortByItem.setVisible(false);
            unsubscribeItem.setVisible(false);
        } else {
            showReadItem.setEnabled(true);
            hideReadItem.setEnabled(true);

            // Only the opposite of the current hide-read setting is offered.
            if (appContext.preferences.isHideRead()) {
                showReadItem.setVisible(true);
                hideReadItem.setVisible(false);
            } else {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(true);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadItem.setVisible(false);
                hideReadItem.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllItem.setVisible(false);
                deleteAllReadItem.setVisible(false);
            }

            unsubscribeItem.setVisible(false);

            // The layout item appears only when there is a module id, and only if metadata allows
            // switching layouts.
            layoutItem.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this list as the activity's current fragment before the later calls read its
        // state.
        mainActivity.setCurrentFragment(this);

        if (adapter != null) adapter.setActive(true);

        // update hidden reads
        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        // Show header
        setMenuVisibility(true);
        appBarLayout.setExpanded(true);

        if (mainActivity.isToolbarHidden()) {
            mainActivity.showToolbar(null, false);
        }

        appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // Lists inside a HostFragment and previews hide the app-bar search field; elsewhere search
        // bar mode 2 shows it, and tapping it expands the toolbar search.
        if (getParentFragment() instanceof HostFragment || moduleType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.preferences.getSearchBarMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        }

        registerFeedReceiver();

        appContext.eventBus.post(FeedEvent.FeedArticleView);

        // update the grid span count after an orientation change
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null) {
                if (recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
            }
            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Runs once after each pause; onActivityCreated leaves the flag false, so a first resume
        // skips it.
        if (paused) {
            updateItemStates();
            paused = false;
        }

        BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the one-second polling in updateVisibleItems. Later runs re-post themselves
        // through handler.
        handler.postDelayed(refreshRunnable, 1000);

        final int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int swipeOffset = getSwipeOffset();
        // Both progress margins are pushed down by getSwipeOffset, so the spinner clears the bars
        // above the list.
        swipeRefresh.setProgressViewOffset(false, startMargin + swipeOffset, endMargin + swipeOffset);

        if (!appContext.adFree) {
            mainActivity.requestAd();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                // The same state is kept in listState and written under LIST_STATE_KEY.
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
                outState.putParcelable(LIST_STATE_KEY, listState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The restored state waits in listState until setupLayout builds its next layout
            // manager.
            listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onLayoutChanged(String layoutType) {
        // Called by LayoutDialogFragment. The new layout is stored on the module, slots are
        // re-spaced for it when ads show, and a new adapter and layout manager are built from the
        // same items.
        module.setLayout(layoutType);
        List<FeedItem> items = adapter.getItems();
        if (!appContext.adFree) {
            insertAdSlots(items, true, false);
            items.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, items, false, true);
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public final FeedItem getFeedItem(int position) {
        // Adapter positions include the leading null and ad slots, which return null here.
        return adapter.getItem(position);
    }

    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        public UnsubscribeTask() {
        }

        /**
         * Unsubscribes moduleId and runs the database cleanup, then leaves this screen by popping
         * the back stack.
         */
        @Override
        public Void doInBackground(Void... params) {
            appContext.database.setModuleSubscribed(moduleId, false);
            appContext.database.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Fragment is not added
            if (!isAdded()) return;
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    public final void showSortDialog() {
        try {
            // The checked entry is the stored sort order. Picking one saves it and drops the
            // adapter, so the reload builds a new adapter and, with no adapter, asks for 50 items.
            final CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(items, // Items list
                    appContext.preferences.getSortOrder(), // Index of checked item
                    new DialogInterface.OnClickListener() // Listener called when an item is checked
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Save selected Id
                    appContext.preferences.setSortOrder(which);

                    adapter = null;
                    recyclerView.setAdapter(null);
                    reloadItems();

                    // Close the dialog
                    dialog.dismiss();
                }
            });

            alert.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void showLayoutDialog() {
        LayoutDialogFragment layoutDialog = LayoutDialogFragment.newInstance();
        // The dialog gets this module and reports the chosen layout back through onLayoutChanged.
        layoutDialog.moduleId = moduleId;
        layoutDialog.module = module;
        layoutDialog.listener = this;
        layoutDialog.show(getActivity().getSupportFragmentManager(), "LayoutDialogFragment");
        layoutDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    @Override
    public void onFeedsUpdated(Intent intent) {
        try {
            // Broadcasts that arrive while the list is not visible are ignored; onResume runs
            // updateItemStates after a pause instead.
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void setupItemClicks() {
        // A tap opens the item through the activity, and a long press shows the bottom-sheet menu
        // and consumes the event.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((list, position, view) -> openItem(position));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((list, position, view) -> {
            showItemMenu(position);
            return true;
        });
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Bundle keys for the pause flags and the list state; onSaveInstanceState writes them and
     * onActivityCreated and onViewStateRestored read them.
     */
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";

    /**
     * Must be implemented by the hosting activity, which onAttach casts to it; openItem reports
     * taps through it.
     */
    public interface FeedListListener {
        void onFeedListOpened(List<FeedItem> items, Module module, DisplayType moduleType, String searchTerm, int pageIndex, boolean endReached, int position, Long moduleId);
    }

}
