/*
 * onTouch sets the flags on a down and reports on an up or cancel. onScrolled sends each changed
 * offset together with those flags. The class is package-private, so only views in this package
 * share it.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/**
 * The scroll reporting shared by the observable views: it passes scroll offsets and touches on to
 * the callbacks, and on up or cancel tells whether the content moved up, down or not at all since
 * the finger went down.
 */
class ScrollTracker {
    ObservableScrollViewCallbacks callbacks;
    /**
     * Starts at 0, so a first offset of 0 is never reported.
     */
    private int scrollY;
    /**
     * Offset at the last touch down; the direction at touch end is measured against it.
     */
    private int downScrollY;
    private boolean firstScroll;
    private boolean dragging;

    /** A new scroll offset of the view; an unchanged offset is not reported. */
    void onScrolled(int offset) {
        if (offset == scrollY) {
            return;
        }
        scrollY = offset;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Only the first report after a down carries firstScroll as true.
            firstScroll = false;
        }
    }

    void onTouch(MotionEvent ev) {
        // Without callbacks, the touch state is not updated either, so downScrollY keeps the value
        // from an earlier touch.
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downScrollY = scrollY;
                firstScroll = true;
                dragging = true;
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // For example, a down at offset 120 and an up at 300 gives UP. An up back at 120
                // gives STOP, even if the content moved in between.
                callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                        : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }
}
