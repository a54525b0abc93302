/*
 * Checks that both fields are filled, then signs in through ForumActionTask. The task closes the
 * screen with result 1, or shows the server's message and leaves it open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.love.spells.solutions.R;

/**
 * Signs in to the forum of ARG_MODULE_ID with a user name and password, then closes.
 */
public class ForumSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in_activity);
        final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        final EditText userName = findViewById(R.id.forum_user_name);
        final EditText password = findViewById(R.id.forum_password);
        findViewById(R.id.forum_submit).setOnClickListener(v -> {
            // The user name is trimmed but the password is taken as typed, so spaces in a password
            // count. A name of only spaces is treated as empty.
            final String user = userName.getText().toString().trim();
            final String secret = password.getText().toString();
            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(secret)) {
                Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
                return;
            }
            // Both values are captured as finals before the task starts, so later edits to the
            // fields do not change what is sent.
            new ForumActionTask(this, () -> appContext.forumManager.signIn(moduleId, user, secret)).execute();
        });
    }
}
