/*
 * Reads the module and forum ids from the intent, then sends the subject and body through
 * ForumActionTask on each tap of the submit button.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.love.spells.solutions.R;

/**
 * Posts a new topic with a subject and body to the forum ARG_FORUM_ID; result 1 when posted.
 */
public class ForumNewTopicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic_activity);
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // ARG_FORUM_ID has no default and is null if the intent lacks it, while moduleId falls
        // back to 0.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        final EditText subject = findViewById(R.id.forum_subject);
        final EditText body = findViewById(R.id.forum_body);
        findViewById(R.id.forum_submit).setOnClickListener(v -> new ForumActionTask(this, () -> appContext.forumManager.newTopic(moduleId, forumId, subject.getText().toString(), body.getText().toString())).execute());
    }
}
