/*
 * ScrollTracker drives these calls. onDownMotionEvent comes on touch down, onScrollChanged for
 * each new offset, and onUpOrCancelMotionEvent with the overall direction when the touch ends.
 */
package com.appyet.view.observablescrollview;

public interface ObservableScrollViewCallbacks {
    /**
     * @param scrollY     the scroll offset of the content
     * @param firstScroll true for the first change after a touch down
     * @param dragging    true while a finger is on the view
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
