/*
 * Acts as the container of a forum topic list. It inflates forum_browse_root, puts a
 * ForumTopicFragment into forum_browse_root_frame the first time, and registers itself with
 * MainActivity as the root on every resume.
 */
package app.feed.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.love.spells.solutions.R;

import app.core.listener.RootFragmentListener;
import app.forum.conversation.ForumTopicFragment;

/**
 * Holds one forum topic list (its arguments are the list's) and the screens opened from it on its
 * own back stack: a forum's sub-forums replace the list in forum_browse_root_frame, a forum's
 * topics go into forum_topic_root_frame, and the list they cover is hidden while they show.
 */
public class HostFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the list under this tag, so a
        // second one is not stacked on top; the host's arguments are handed over unchanged.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be MainActivity; setting the listener on every resume makes the
        // most recently resumed host the root.
        MainActivity activity = (MainActivity) getActivity();
        activity.setRootFragmentListener(new RootFragmentListener(activity, this));
    }
}
