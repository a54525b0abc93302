/*
 * Collects recipient, subject and body and hands the send to ForumActionTask. The task closes the
 * screen with result 1 on success, or shows an error and leaves it open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.love.spells.solutions.R;

/**
 * Sends a new private conversation (recipient, subject, body); result 1 when sent.
 */
public class ForumNewConversationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation_activity);
        // A missing module id becomes 0.
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        final EditText recipient = findViewById(R.id.forum_recipient);
        final EditText subject = findViewById(R.id.forum_subject);
        final EditText body = findViewById(R.id.forum_body);
        // Each tap starts a new task. The three fields are read when the task calls the supplier,
        // and none of them is checked for emptiness.
        findViewById(R.id.forum_submit).setOnClickListener(v -> new ForumActionTask(this, () -> appContext.forumManager.newConversation(moduleId, recipient.getText().toString(), subject.getText().toString(), body.getText().toString())).execute());
    }
}
