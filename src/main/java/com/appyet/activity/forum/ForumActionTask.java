/*
 * Shared by the forum form screens: each one passes its server call as a Supplier, and this task
 * runs it through BackgroundTask and acts on the ActionResult.
 */
package com.appyet.activity.forum;

import android.app.Activity;
import android.widget.Toast;

import com.love.spells.solutions.R;

import java.util.function.Supplier;

import app.core.helper.BackgroundTask;
import app.service.ForumService;

/**
 * Runs a forum action of a screen in the background. On success the screen closes with result 1;
 * otherwise the server's message, or the standard error, is shown and the screen stays.
 */
class ForumActionTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
    private final Activity activity;
    private final Supplier<ForumService.ActionResult> action;

    ForumActionTask(Activity activity, Supplier<ForumService.ActionResult> action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public ForumService.ActionResult doInBackground(Void... params) {
        // The supplier is invoked here, and its return value goes unchanged to onPostExecute.
        return action.get();
    }

    @Override
    public void onPostExecute(ForumService.ActionResult result) {
        if (result != null && result.success) {
            // RESULT_FIRST_USER equals 1, the result code the form screens report on success.
            activity.setResult(Activity.RESULT_FIRST_USER);
            activity.finish();
        } else {
            // A null result also counts as failure. The server's message wins over the standard
            // error text when one is present.
            Toast.makeText(activity, result != null && result.message != null ? result.message : activity.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
        }
    }
}
