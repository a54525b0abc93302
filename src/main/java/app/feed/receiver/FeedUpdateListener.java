/*
 * Callback that FeedUpdateReceiver calls with the matching broadcast intent.
 */
package app.feed.receiver;

import android.content.Intent;

/** Told when a feed sync has stored its items. */
public interface FeedUpdateListener {
    void onFeedsUpdated(Intent intent);
}
