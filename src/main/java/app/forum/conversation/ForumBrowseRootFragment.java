/*
 * Hosts the forum browser: it gives a frame in which ForumBrowseFragment, and the levels and topic
 * lists it opens, are swapped as child fragments, and it registers itself as the activity's
 * root-fragment listener on each resume.
 */
package app.forum.conversation;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.love.spells.solutions.R;

import app.core.listener.RootFragmentListener;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
	public long moduleId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// save module id
		moduleId = getArguments().getLong("ModuleId");
		
		View v = inflater.inflate(R.layout.forum_browse_root, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
            // Posting with no delay runs the transaction after the current lifecycle step; the
            // isAdded check covers a fragment detached before the post runs.
            new Handler().postDelayed(new Runnable(){
                   @Override
                   public void run() {
                	   if (ForumBrowseRootFragment.this.isAdded() == false) {
                		   return;
                	   }
                	   
                	   // An existing browse fragment, for example after recreation, is kept
                	   // instead of adding a second one.
                	   if (ForumBrowseRootFragment.this.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
    					// Show Forum Browse Fragment
    					Fragment f = new ForumBrowseFragment();
    					Bundle b = new Bundle();
    					b.putLong("ModuleId", moduleId);
    					f.setArguments(b);
    					// Retaining the instance keeps loadTask and the adapter across
    					// configuration changes, so ForumBrowseFragment can rebind without
    					// reloading.
    					f.setRetainInstance(true);
    					FragmentTransaction transaction = ForumBrowseRootFragment.this.getChildFragmentManager().beginTransaction();
    					transaction.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
    					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    					// It is not put on the back stack, so it stays as the base level that Back
    					// does not pop.
    					transaction.commit();
        }
                }
             }, 0);			

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			setMenuVisibility(true);

			MainActivity activity = (MainActivity) getActivity();
			// A new listener is set on each resume, so the activity refers to this fragment
			// whenever it is in front.
			activity.setRootFragmentListener(new RootFragmentListener(activity, this));
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}	
}
