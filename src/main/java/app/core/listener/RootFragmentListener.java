/*
 * Keeps the fragment a host passes in so the activity can ask for it later through getFragment.
 */
package app.core.listener;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Tells the host activity which fragment is the root of the shown module's screens.
 */
public class RootFragmentListener {
    private final Fragment fragment;

    public RootFragmentListener(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
