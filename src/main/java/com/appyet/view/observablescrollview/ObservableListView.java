/*
 * Feeds a ScrollTracker from two hooks. Every touch event reaches the tracker before the list
 * handles it, and every scroll change passes the list's current offset. The tracker drops
 * unchanged offsets and passes changes and touch ends on to the callbacks set here.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports its scrolling to an ObservableScrollViewCallbacks. The offset is the
 * list's own scroll offset (rows times 100 plus the part of the first row scrolled off), which
 * grows as the content moves up.
 */
public class ObservableListView extends ListView {
    private final ScrollTracker tracker = new ScrollTracker();

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        // Replaces any earlier callbacks. With null, no reports are sent, but the tracker still
        // records offsets.
        tracker.callbacks = callbacks;
    }

    /**
     * AbsListView calls this after its items move, whether or not an OnScrollListener is set.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The view's own scroll values are ignored in favour of computeVerticalScrollOffset, the
        // row-based offset that the class comment describes.
        tracker.onScrolled(computeVerticalScrollOffset());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Sent to the tracker before the list handles it, so a down records the starting offset
        // before this touch can scroll anything.
        tracker.onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }
}
