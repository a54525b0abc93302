/*
 * Turns row taps into position callbacks. The constructor stores the instance in the
 * RecyclerView's item_click_support tag and hooks every child view as it attaches. Shared click
 * listeners map the tapped view back to its holder's adapter position, then call whichever
 * listener is set.
 */
package app.feed.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.love.spells.solutions.R;

/**
 * Tap and long-press listeners for the rows of a RecyclerView. One instance is kept per
 * RecyclerView (as a view tag), so repeated addTo calls replace the listeners instead of stacking
 * them. Rows of view type 0 or below (the header spacer and ad slots) take no clicks.
 */
public class ItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = positionOf(v);
            // The listener field is read on each click, so a listener set later takes effect
            // without re-registering.
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = positionOf(v);
            // Without a listener this returns false, so the long press is not consumed.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Tagging first lets addTo find this instance on later calls.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Each attached row gets the same two listener objects, so recycled rows keep
                // working; header and ad rows are filtered out later in positionOf.
                view.setOnClickListener(onClickListener);
                view.setOnLongClickListener(onLongClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    private int positionOf(View v) {
        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
        // getBindingAdapterPosition can also give NO_POSITION, for a row removed but still on
        // screen, and callers drop that too.
        if (holder == null || holder.getItemViewType() <= 0) return RecyclerView.NO_POSITION;
        return holder.getBindingAdapterPosition();
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
