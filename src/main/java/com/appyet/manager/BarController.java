/*
 * Holds at most one activity. register replaces it, while unregister clears it only when given
 * that same activity, so a late unregister from an older activity leaves a newer one registered.
 */
package com.appyet.manager;

import com.appyet.activity.MainActivity;

/**
 * Hides and shows the toolbar of the MainActivity that is registered, if any.
 */
public class BarController {
    private MainActivity activity;

    public void register(MainActivity activity) {
        this.activity = activity;
    }

    public void unregister(MainActivity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    public void hide() {
        if (activity != null && activity.isToolbarVisible()) {
            activity.hideToolbar(null);
        }
    }

    public void show() {
        if (activity != null && !activity.isToolbarVisible()) {
            activity.showToolbar(null);
        }
    }
}
