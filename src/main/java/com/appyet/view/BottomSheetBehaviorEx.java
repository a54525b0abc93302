/*
 * Adds nothing to BottomSheetBehavior. The (Context, AttributeSet) constructor is the one
 * CoordinatorLayout calls when a layout names the behaviour class.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom-sheet behaviour named in layouts as app:layout_behavior.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
