package app.feed.list;

import androidx.fragment.app.Fragment;

/**
 * A parent that shows article lists as tabs. An article list inside one leaves the toolbar title
 * and the tab strip to it.
 */
public class TabsFragment extends Fragment {
}
