/*
 * Shows a paged list of forum conversations for one forum module, loading each page in the
 * background and adding it to a list adapter. The page counter starts at -1, and each
 * LoadConversationsTask requests page + 1 with pageSize rows. Only a successful result advances
 * page, so after a failure the next load asks for the same page again. Loads start on first view
 * setup, when the user scrolls to the last row while hasMore holds, from the refresh menu, and on
 * result code 1 for request 8; refresh and that result clear the adapter and reset paging first. A
 * tapped row is stored in the shared forum state and passed to the host activity, which onAttach
 * requires to implement OnConversationSelectedListener.
 */
package app.forum.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.love.spells.solutions.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.base.data.forum.ConversationPage;
import app.base.data.forum.ForumConversation;
import app.core.data.forum.ForumList;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuIconTinter;
import app.service.ForumService;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;

public class ConversationFragment extends Fragment {
    public ListView listView;
    public TextView emptyView;
    public ConversationAdapter adapter;
    public ApplicationContext appContext;
    /**
     * Most recent load; scrolling and refresh start a new task only when this one has FINISHED.
     */
    public LoadConversationsTask loadTask;
    public long moduleId;
    public ForumList module;
    /**
     * Index of the last page loaded successfully; -1 means none yet, so the first request asks for
     * page 0.
     */
    public int page = -1;
    /**
     * Rows asked for per request; a page with fewer rows than this ends paging by clearing
     * hasMore.
     */
    public int pageSize = 20;
    /**
     * While false, reaching the end of the list starts no load, and the loading footer is removed.
     */
    public boolean hasMore = true;
    /**
     * Checked by the scroll listener before it starts a load; set false after a successful load.
     */
    public boolean loading = false;
    /**
     * Loading row below the items; added at view setup only while hasMore is true.
     */
    public View footerView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                // Clearing the rows and hiding both the list and the empty view leaves only the
                // progress bar on screen while page 0 reloads.
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Resetting page to -1 makes the next load fetch page 0 again, and paging opens again.
            page = -1;
            hasMore = true;
            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the refresh and new-conversation items inflated in onCreateOptionsMenu
        // would not appear.
        setHasOptionsMenu(true);
        // The theme, forum and forum-state managers used throughout the fragment are all reached
        // through this application object.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem newThreadMenu = menu.findItem(R.id.menu_new_conversation);
            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            // The contrast color of the action bar background picks the icon tint: white icons
            // when white contrasts with it, grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getThemeSettings().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenu, R.color.white);
                newThreadMenu.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadMenu, R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenu, R.color.grey600);

                newThreadMenu.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newThreadMenu, R.color.grey600);
            }
        } catch (Exception ex) {
            // Any failure while looking up or tinting items is logged, and the inflated menu is
            // kept as it is.
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Wires the list once the view exists: reads the module from the arguments, adds the header,
     * click and scroll handling and the footer, then either reuses a finished earlier load or
     * starts the first one. Any exception is logged, and the remaining setup steps are skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // getLong returns 0 when ARG_MODULE_ID is missing, so the forum list is then looked up
            // for module 0.
            long moduleId = getArguments().getLong("ARG_MODULE_ID");
            this.moduleId = moduleId;
            this.module = appContext.forumManager.getForumList(moduleId);

            emptyView = (TextView) v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_light));
            }

            listView = (ListView) v.findViewById(R.id.list);
            listView.setVisibility(View.GONE);

            // insert an empty header view so the list doesn't get covered by
            // the action bar on the top
            View emptyHeader = new View(getActivity());
            emptyHeader.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getActionBarHeight() + (int) (DimensionUtils.dpToPx(appContext, 2.0F))));
            emptyHeader.setMinimumHeight(getActionBarHeight());
            emptyHeader.setClickable(true);
            listView.addHeaderView(emptyHeader);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int clickPosition, long id) {
                    openConversation(clickPosition);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True when the last adapter row, which is the footer while it is attached,
                    // comes into view. For example, with 1 header, 20 items and the footer,
                    // totalItemCount is 22; showing rows 14 to 21 gives 14 + 8 = 22 and starts the
                    // next page.
                    if (hasMore &&
                            visibleItemCount > 0 && totalItemCount > 0 &&
                            firstVisibleItem + visibleItemCount == totalItemCount &&
                            !loading) {
                        // A null task, before the first load has been created, starts nothing
                        // here.
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new LoadConversationsTask();
                            loadTask.execute();
                        }
                    }
                }

            });

            // hasMore persists on the fragment, so a view rebuilt after paging ended gets no
            // footer.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // An existing task means the view is being rebuilt: a finished task's adapter is
            // reattached and the list or empty view is chosen by row count, while a task still
            // running attaches the adapter itself in onPostExecute.
            if (loadTask != null) {
                BackgroundTask.Status status = loadTask.getStatus();
                if (status == BackgroundTask.Status.FINISHED) {
                    if (adapter == null) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // No task exists yet, so this is the first setup and page 0 is requested.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // Refresh is ignored while a load is running, so it cannot overlap a load started
                // by scrolling.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    hasMore = true;
                    loadTask = new LoadConversationsTask();
                    loadTask.execute();
                }
                break;
            }
            case R.id.menu_new_conversation: {

                // Signed-out users are sent to sign-in instead; the new-conversation screen is
                // started through the activity with request code 8, the code that this fragment's
                // onActivityResult checks for.
                if (!module.isSignedIn()) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    getActivity().startActivityForResult(intent, 8);
                }

                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
        refreshMenu.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called from onPreExecute; a failed lookup, such as when there is no view yet, is logged
     * rather than thrown.
     */
    public final void makeProgressVisible() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Fades the bar out and leaves FadeOutListener to hide it when the animation ends; does
     * nothing when the fragment has no view.
     */
    public final void fadeOutProgress() {
        try {
            ProgressBar progress = null;
            if (getView() != null) {
                progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Setting GONE at the end keeps the bar hidden, since a view animation does not change the
     * view's own visibility.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Rows are read from items in getView, the same List passed to ArrayAdapter's constructor, on
     * which getCount, clear and addAll operate.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public ApplicationContext appContext;
        public List<ForumConversation> items;
        public int layoutResId;
        public LayoutInflater inflater;

        /**
         * getView inflates layoutId, which onPostExecute sets to the dark or the light card layout
         * depending on the theme.
         */
        public ConversationAdapter(Context context, int textViewResourceId, List<ForumConversation> items, int layoutId) {
            super(context, textViewResourceId, items);

            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutResId = layoutId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                ConversationViewHolder holder;

                // A recycled convertView already carries its holder as its tag, which saves
                // repeated findViewById calls.
                if (v == null) {
                    v = inflater.inflate(layoutResId, null, false);

                    holder = new ConversationViewHolder();

                    holder.authorView = (TextView) v.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) v.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) v.findViewById(R.id.conversationtitle);
                    holder.shortContentView = (TextView) v.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) v.findViewById(R.id.usericon);

                    v.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) v.getTag();
                }

                ForumConversation conversation = items.get(position);
                String authorName = null;
                String authorIcon = null;
                // The author's name and icon come from the participants map keyed by the author
                // string; the username is stored as bytes and decoded with the default charset.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.author)) {
                        HashMap<String, Object> authorInfo = (HashMap<String, Object>) conversation.participants.get(conversation.author);
                        if (authorInfo.containsKey("icon_url")) {
                            authorIcon = (String) authorInfo.get("icon_url");
                        }
                        if (authorInfo.containsKey("username")) {
                            authorName = new String((byte[]) authorInfo.get("username"));
                        }
                    }
                }

                // Fresco loads a non-empty icon URL and reuses the view's old controller so a
                // recycled row swaps its image; without a URL the theme's default avatar is set.
                if (authorIcon != null && authorIcon.length() > 0) {
                    Uri imageUri = Uri.parse(authorIcon);
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(imageUri);
                    builder.setAutoPlayAnimations(true);
                    builder.setOldController(holder.avatarView.getController());
                    AbstractDraweeController controller = builder.build();
                    holder.avatarView.setController(controller);
                } else {
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                    } else {
                        holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                }

                // When participants give no username, the raw author value is shown.
                if (authorName == null) {
                    authorName = conversation.author;
                }

                holder.authorView.setText(authorName);

                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show a time and older ones a date, both in the
                    // device's default time zone.
                    if (DateUtils.isSameDay(conversation.date, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(appContext, conversation.date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtils.formatDate(appContext, conversation.date, TimeZone.getDefault()));
                    }
                } else {
                    // The text is set to empty here, so a recycled row does not keep the previous
                    // row's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A missing or empty title hides the title row entirely.
                if (conversation.title != null && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // A row that fails to bind is logged and returned partly filled, and the rest of
                // the list keeps working.
                ErrorLogger.logException(ex);
            }
            return v;
        }
    }

    /**
     * Holds a row's child views, stored on the row's tag between binds.
     */
    public class ConversationViewHolder {
        public TextView authorView;
        public TextView timeView;
        public TextView titleView;
        public TextView shortContentView;
        public SimpleDraweeView avatarView;
    }

    /**
     * Runs getConversations off the UI thread and applies the result in onPostExecute, the only
     * place that changes page, hasMore and the adapter.
     */
    public class LoadConversationsTask extends BackgroundTask<Void, Void, ForumService.ListResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            makeProgressVisible();
        }

        @Override
        public ForumService.ListResult<ConversationPage> doInBackground(Void... parameters) {
            try {
                // page is read when the task runs, so a reset to -1 before execute makes this
                // request ask for page 0.
                int pageNum = page + 1;
                return appContext.forumManager.getConversations(moduleId, pageNum, pageSize);
            } catch (Exception ex) {
                // Exceptions become a null result, which onPostExecute treats as a failure.
                ErrorLogger.logException(ex);
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... parameters) {

        }

        @Override
        public void onPostExecute(ForumService.ListResult<ConversationPage> result) {
            // Skips all UI work if the fragment was detached during the load, since its views and
            // resources may no longer be usable.
            if (!isAdded()) {
                return;
            }

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                page++;
                // The first successful page creates the adapter around the returned list; later
                // pages are appended with addAll.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // Covers a view rebuilt while this task ran: the new list view has no adapter
                    // yet.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // With pageSize 20, a page of 20 rows keeps paging on and a page of 7 clears
                // hasMore; when the last page has exactly 20 rows, the next request returns 0 rows
                // and ends paging.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    // remove footer view
                    listView.removeFooterView(footerView);
                }

                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page, the list is scrolled to the first item below the header.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }
                loading = false;
                fadeOutProgress();
            } else {
                // On failure, the empty view shows only when no rows are loaded, and a toast gives
                // the server's message if it has one; otherwise a standard message is shown.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String errorMessage = null;
                if (result != null && result.message != null && result.message.length() > 0) {
                    errorMessage = result.message;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }

            fadeOutProgress();
        }
    }

    /**
     * Set in onAttach to the host activity.
     */
    public OnConversationSelectedListener listener;

    public interface OnConversationSelectedListener {
        /**
         * conversationKey receives the tapped conversation's conversationId.
         */
        public void onConversationSelected(Long moduleId, String conversationKey);
    }

    /**
     * Returns the theme's actionBarSize in pixels, or -1 when the attribute has no value.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] attr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, attr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    public final void openConversation(int clickPosition) {
        // position 0 is the header view; positions past the items belong to the footer
        if (adapter == null || clickPosition < 1 || clickPosition > adapter.getCount()) {
            return;
        }
        // Subtracting 1 turns a list position into an item index, so position 1 is item 0.
        ForumConversation conversation = adapter.getItem(clickPosition - 1);
        // The conversation is stored in the shared forum state before the listener is called, so
        // the host can read it from there.
        appContext.forumState.selectedConversation = conversation;
        listener.onConversationSelected(moduleId, conversation.conversationId);
    }
}
