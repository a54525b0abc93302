/*
 * Overrides the one check SwipeRefreshLayout uses to decide whether a downward pull refreshes.
 * Once swipeable ids are set, each check looks them up among the descendants and blocks the pull
 * if any visible one is not at its top. Until setSwipeableChildren is called, the default check on
 * the single target view applies.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull starts only when none of the given children can scroll up, so
 * it works with a list and its empty view side by side.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildIds;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ids are resolved on every check, so children added later are found. An id that matches no
     * view is ignored, and an empty array lets the pull always start.
     */
    public void setSwipeableChildren(int... ids) {
        swipeableChildIds = ids;
    }

    /**
     * True when a visible swipeable child can still scroll up; children that are not visible are
     * skipped. Without swipeable children the default test applies.
     */
    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildIds == null) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableChildIds) {
            View child = findViewById(id);
            // canScrollVertically(-1) is true while some content still lies above the child's top
            // edge.
            if (child != null && child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
