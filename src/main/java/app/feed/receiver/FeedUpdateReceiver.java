/*
 * Broadcast receiver that forwards intents whose action ends with the application context's
 * feedUpdateAction to the single listener given at construction. All other intents are ignored.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appyet.context.ApplicationContext;

/** Passes the app's feed-update broadcast on to its listener. */
public class FeedUpdateReceiver extends BroadcastReceiver {

    private final FeedUpdateListener listener;

    public FeedUpdateReceiver(FeedUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = ((ApplicationContext) context.getApplicationContext()).feedUpdateAction;
        // The suffix match accepts any action that ends with feedUpdateAction, and an intent with
        // no action is dropped.
        if (intent.getAction() != null && intent.getAction().endsWith(action)) {
            listener.onFeedsUpdated(intent);
        }
    }
}
