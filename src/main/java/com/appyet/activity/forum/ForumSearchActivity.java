/*
 * Shows a ForumTopicFragment in Search mode for the query and module id passed in the intent, with
 * the query as the toolbar title. Topic taps go to MainActivity.openTopic, which opens the topic's
 * link from the shared forum state.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.love.spells.solutions.R;

import app.core.model.common.DisplayMode;
import app.forum.conversation.ForumTopicFragment;

/**
 * The topics of a forum module that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        getSupportActionBar().setTitle(query);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it with its arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            // The fragment gets its module id, query and mode under the same ARG_ keys the forum
            // tabs use.
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_search_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // openTopic reads forumState.selectedTopic rather than topicId alone, so the list must set
        // it first.
        MainActivity.openTopic((ApplicationContext) getApplicationContext(), moduleId, forumId, topicId);
    }
}
