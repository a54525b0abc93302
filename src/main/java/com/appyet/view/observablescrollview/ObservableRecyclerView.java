/*
 * Wires a ScrollTracker into RecyclerView. After its content moves, RecyclerView calls onScrolled,
 * which passes the absolute offset instead of the dy delta. Each touch reaches the tracker before
 * the view handles it.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports its scrolling to an ObservableScrollViewCallbacks. The offset is the
 * layout manager's vertical scroll offset, which grows as the content moves up.
 */
public class ObservableRecyclerView extends RecyclerView {
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        // Replaces any earlier callbacks; null stops the reports.
        tracker.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // dy is not used. Passing the absolute offset lets the tracker skip calls where the offset
        // did not change, such as a purely horizontal scroll.
        tracker.onScrolled(computeVerticalScrollOffset());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before super, so a down sets the starting offset before any scroll that this
        // touch causes.
        tracker.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }
}
