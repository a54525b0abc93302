/*
 * Drives paging from scroll events. Each onScrolled first checks whether items arrived since the
 * last request, then calls onLoadMore with the next page number when the end is near.
 */
package app.feed.list;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within a few rows of the end. A new
 * request is made only after the item count has grown since the last one, so an empty last page
 * ends the requests until reset().
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD_ROWS = 5;

    private final GridLayoutManager layoutManager;
    private int page;
    private int previousTotal;
    private boolean loading = true;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int total = layoutManager.getItemCount();
        // loading starts true, so the first scroll only records the initial count; after that,
        // only growth in the count allows another request.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        int last = layoutManager.findLastVisibleItemPosition();
        // The threshold is five rows counted in items: with 2 spans, a total of 40 and last
        // visible 30, 30 + 10 >= 40, so page 1 is requested.
        if (!loading && total > 0 && last + THRESHOLD_ROWS * layoutManager.getSpanCount() >= total) {
            loading = true;
            onLoadMore(++page);
        }
    }

    public void reset() {
        page = 0;
        previousTotal = 0;
        loading = true;
    }
}
