/*
 * Hooks that a fragment in the main content frame provides.
 */
package app.feed.ui;

/**
 * A fragment shown in the host's main content frame.
 */
public interface MainContentFragment {
    void onFragmentShown();

    boolean isPullToRefreshEnabled();
}
