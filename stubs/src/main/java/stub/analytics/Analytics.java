// Stand-in for the analytics service: it only writes each tracked screen to the log.
package stub.analytics;

import android.util.Log;

import app.feed.core.type.FeedEvent;

public class Analytics {
    private static final String TAG = "Analytics";

    public void trackScreen(String screen) {
        Log.d(TAG, "screen " + screen);
    }

    public void trackScreen(FeedEvent event) {
        Log.d(TAG, "event " + event);
    }
}
