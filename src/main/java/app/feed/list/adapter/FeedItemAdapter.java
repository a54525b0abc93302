/*
 * Binds a list of FeedItem entries to RecyclerView rows, with null entries standing for the header
 * spacer and ad slots. getItemViewType sorts each position into header, ad or article.
 * onCreateViewHolder builds a plain spacer view, an AdLoader view or an inflated article layout.
 * onBindViewHolder fills article rows and asks the AdLoader for an ad when an ad slot is bound
 * while active. The list is held by reference, so addItems and removeItem change the caller's list
 * too.
 */
package app.feed.list.adapter;

import android.content.res.TypedArray;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.offline.Download;
import com.love.spells.solutions.R;

import java.util.Hashtable;
import java.util.List;

import stub.ads.AdLoader;

/**
 * Rows of the article list. The list holds null entries: the one at index 0 is a header spacer
 * of the action-bar height (view type 0), any other is an ad slot (view type -1). Articles use
 * the item layout, whose id is their view type, so lists that share a view pool keep their own rows.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ApplicationContext appContext;
    private List<FeedItem> items;
    /**
     * Feeds by id; an entry here is preferred over the feed attached to an item when the item's
     * source is named.
     */
    private final Hashtable<Long, Feed> feedsById;
    private final int itemLayoutRes;
    private final int spacingPx;
    private final AdLoader adLoader;
    /**
     * Starts true, so ads are requested until setActive(false).
     */
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int itemLayoutRes, int itemLayoutRes2, int spacingPx, boolean grid, boolean list, String layoutName, AdLoader adLoader, int spanCountPlusOne) {
        this.appContext = appContext;
        this.items = items;
        this.feedsById = feedsById;
        this.itemLayoutRes = itemLayoutRes;
        this.spacingPx = spacingPx;
        this.adLoader = adLoader;
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions give null, and so do header and ad positions, since their entries
        // are null.
        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> more) {
        int start = items.size();
        // Items go after the current end: with 20 entries and 5 more, rows 20 to 24 are reported
        // as inserted.
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public void removeItem(FeedItem item) {
        int position = items.indexOf(item);
        // A missing item gives -1, and index 0 is the header spacer; both are left alone.
        if (position > 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Puts the given item in place of the row with the same id and redraws that row. */
    public void updateItem(FeedItem item) {
        for (int i = 0; i < items.size(); i++) {
            FeedItem old = items.get(i);
            // Matches by identity or by an equal non-null feed item id; only the first match is
            // replaced.
            if (old == item || old != null && old.getFeedItemId() != null && old.getFeedItemId().equals(item.getFeedItemId())) {
                items.set(i, item);
                notifyItemChanged(i);
                return;
            }
        }
    }

    /** Ads are requested for slots bound while the list is shown (false while its screen is paused). */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry at index 0 is the header. Article rows return the layout resource id, which
        // is above zero, so ItemClickSupport's view-type test lets only articles take clicks.
        if (items.get(position) == null) return position == 0 ? 0 : -1;
        return itemLayoutRes;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            view = new View(parent.getContext());
            TypedArray a = parent.getContext().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            // getDimensionPixelSize gives 0 when the theme lacks actionBarSize, and the TypedArray
            // is recycled right after.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.getDimensionPixelSize(0, 0)));
            a.recycle();
            return new RecyclerView.ViewHolder(view) {
            };
        }
        if (viewType == -1) {
            return new RecyclerView.ViewHolder(adLoader.getAdView(parent)) {
            };
        }
        view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, parent, false);
        // Each side gets half the spacing, so neighbouring rows are spacingPx apart: 8px gives 4px
        // margins, while 7px gives 3px margins and only 6px between rows.
        int margin = spacingPx / 2;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(margin, margin, margin, margin);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // The header at position 0 never triggers an ad request.
            if (position > 0 && active) adLoader.requestAd();
            return;
        }
        ItemHolder h = (ItemHolder) holder;
        h.title.setText(item.getTitle());
        // Read articles are drawn at half opacity.
        h.title.setAlpha(item.getIsRead() ? 0.5f : 1f);

        // The feed id comes from the item or from its attached feed. The lookup table wins when it
        // has that id; otherwise the attached feed is used, and with neither the source text is
        // cleared.
        Long feedId = item.getFeedId() != null ? item.getFeedId() : item.getFeed() != null ? item.getFeed().getFeedId() : null;
        Feed feed = feedId != null && feedsById != null && feedsById.containsKey(feedId) ? feedsById.get(feedId) : item.getFeed();
        h.feed.setText(feed != null ? feed.getTitle() : null);
        // Relative time at minute resolution, such as "5 minutes ago"; a missing date clears the
        // text.
        h.date.setText(item.getPubDate() != null ? DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS) : null);
        h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // Visibility is set in both branches because rows are recycled, and an item without a
        // thumbnail must hide the image view used by the previous item.
        if (item.getThumbnail() != null) {
            h.thumbnail.setVisibility(View.VISIBLE);
            h.thumbnail.setImageURI(item.getThumbnail());
        } else {
            h.thumbnail.setVisibility(View.GONE);
        }

        // Only items with an enclosure link show a status line.
        String status = item.getEnclosureLink() != null ? statusText(item) : null;
        h.status.setText(status);
        h.status.setVisibility(status != null ? View.VISIBLE : View.GONE);
    }

    /** The enclosure's download state: DownloadState is -2 (unknown), -1 (none) or a Download state. */
    private String statusText(FeedItem item) {
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return appContext.getString(R.string.queued);
            case Download.STATE_STOPPED:
                return appContext.getString(R.string.paused);
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                // Negative progress shows as 0 and fractions are truncated, so 42.7 shows as 42.
                return appContext.getString(R.string.downloading_percent, (int) Math.max(0, item.PercentDownloaded));
            case Download.STATE_COMPLETED:
                return appContext.getString(R.string.downloaded);
            case Download.STATE_FAILED:
                return appContext.getString(R.string.download_failed);
            case Download.STATE_REMOVING:
                return appContext.getString(R.string.removing);
            // Unknown (-2), none (-1) and any other value show the generic media label.
            default:
                return appContext.getString(R.string.media);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView feed;
        final TextView date;
        final TextView status;
        final View star;
        final SimpleDraweeView thumbnail;

        /**
         * Looks each view up once per inflated row, so binding needs no repeated findViewById
         * calls.
         */
        ItemHolder(View view) {
            super(view);
            title = view.findViewById(R.id.feeditem_title);
            feed = view.findViewById(R.id.feeditem_feed);
            date = view.findViewById(R.id.feeditem_date);
            status = view.findViewById(R.id.feeditem_status);
            star = view.findViewById(R.id.feeditem_star);
            thumbnail = view.findViewById(R.id.feeditem_thumbnail);
        }
    }
}
