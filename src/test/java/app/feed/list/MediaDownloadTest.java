/*
 * Runs one enclosure download through its whole life in a single ordered test. The item is started
 * from the item sheet, its state is read from the shared DownloadTracker keyed by URL, and its
 * status text is read from the list row. The download manager is paused for the whole app first,
 * so the queued request can be stopped and requeued in a known order before it is allowed to
 * finish. The test then checks the Download module's list, deletes the download from the sheet,
 * and shows a download to a closed port failing and then completing once a stub server starts on
 * that port. Every step shares the activity, tracker and server URL, so the steps must run in this
 * order.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownloadManager;
import com.google.android.exoplayer2.offline.Download;
import com.love.spells.solutions.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.ServerSocket;

import stub.server.StubServer;

/** An item's enclosure downloaded from the stub server through the item sheet, paused, resumed, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {
    private static String serverUrl;

    @BeforeClass
    public static void server() {
        serverUrl = TestSupport.server().getBaseUrl();
    }

    @Test
    public void downloadPauseResumeListAndDelete() throws IOException {
        // The download manager waits for a validated network, which Robolectric does not report by default.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are registered for the network the shadow reports as active, which is
        // the one the download requirements look at.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        String url = serverUrl + "/feeds/media/sample.mp3";
        // The returned item is kept because its id is later compared with the request id and
        // passed to mediaManager. The second item is never downloaded and serves as the negative
        // case in the Download list.
        FeedItem item = FeedListUiTest.insertItem(appContext, 4L, "Episode one", url);
        FeedListUiTest.insertItem(appContext, 4L, "Episode two", serverUrl + "/feeds/media/other.mp3");
        activity.openModule("Media", 3L, "module-podcast", false, false);
        // Rows bind asynchronously; waitFor idles the main looper until the row exists.
        TestSupport.waitFor(() -> FeedListUiTest.row(activity, "Episode one") != null);

        // Downloads are held back so the queued download can be paused and resumed before it runs.
        ExoDownloadManager.getSingle().getDownloadManager().pauseDownloads();
        DownloadTracker tracker = ExoDownloadManager.getSingle().getExoDownloadTracker();
        FeedListUiTest.sheetAction(activity, "Episode one", R.string.download);
        TestSupport.waitFor(() -> tracker.getDownload(url) != null);
        // The tracker is looked up by URL, while the request id is the feed item id as a string.
        assertEquals(String.valueOf(item.getFeedItemId()), tracker.getDownload(url).request.id);

        // Stopping this one download gives STATE_STOPPED while the app-wide pause still holds.
        appContext.mediaManager.pauseDownload(item);
        TestSupport.waitFor(() -> tracker.getDownload(url).state == Download.STATE_STOPPED);
        assertEquals("Paused", status(activity, "Episode one"));
        appContext.mediaManager.resumeDownload(item);
        // Resuming the item only puts it back to QUEUED, because the app-wide pause still keeps it
        // from running.
        TestSupport.waitFor(() -> tracker.getDownload(url).state == Download.STATE_QUEUED);

        // Lifting the app-wide pause is what lets the queued download run to completion.
        ExoDownloadManager.getSingle().getDownloadManager().resumeDownloads();
        TestSupport.waitFor(() -> tracker.getDownload(url).state == Download.STATE_COMPLETED);
        assertEquals("Downloaded", status(activity, "Episode one"));

        activity.openModule("Download", null, null, false, false);
        TestSupport.waitFor(() -> FeedListUiTest.row(activity, "Episode one") != null);
        // The Download list holds only downloaded items, so the undownloaded second episode must
        // be absent.
        assertNull(FeedListUiTest.row(activity, "Episode two"));

        // The item sheet needs a module (the Download list has none). With the download done it
        // offers deleting it, not downloading again.
        activity.openModule("Media", 3L, "module-podcast", false, false);
        TestSupport.waitFor(() -> FeedListUiTest.row(activity, "Episode one") != null);
        FeedListUiTest.sheetAction(activity, "Episode one", R.string.delete_download);
        // The bottom sheet of the most recent dialog must have no Download entry, which shows the
        // sheet offered deletion instead.
        assertNull(FeedListUiTest.find(ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet), activity.getString(R.string.download)));
        // Deletion is asynchronous; the tracker entry is gone only once it completes.
        TestSupport.waitFor(() -> tracker.getDownload(url) == null);

        // A download that failed while its site was down completes when it is resumed with the site back.
        int port;
        // Binding port 0 and closing the socket yields a port where nothing listens until the stub
        // server is started there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String downUrl = "http://localhost:" + port + "/feeds/media/sample.mp3";
        FeedListUiTest.insertItem(appContext, 4L, "Episode three", downUrl);
        // With no retries the first connection error marks the download failed at once, instead of
        // after retries.
        ExoDownloadManager.getSingle().getDownloadManager().setMinRetryCount(0);
        // Reloading lets the newly inserted row appear without reopening the module.
        FeedListUiTest.fragment(activity).reloadItems();
        TestSupport.waitFor(() -> FeedListUiTest.row(activity, "Episode three") != null);
        FeedListUiTest.sheetAction(activity, "Episode three", R.string.download);
        // getDownload returns null until the request is added, so the null check must come before
        // reading state.
        TestSupport.waitFor(() -> tracker.getDownload(downUrl) != null && tracker.getDownload(downUrl).state == Download.STATE_FAILED);
        assertEquals("Download failed", status(activity, "Episode three"));
        // The server starts on the same port, so the URL stored in the failed request now reaches
        // it.
        StubServer site = StubServer.start(port);
        try {
            FeedListUiTest.sheetAction(activity, "Episode three", R.string.resume_download);
            TestSupport.waitFor(() -> tracker.getDownload(downUrl).state == Download.STATE_COMPLETED);
            assertEquals("Downloaded", status(activity, "Episode three"));
        } finally {
            // Stopping in finally frees the port even when an assertion inside fails.
            site.stop();
        }
    }

    /** The row's status text after the list's once-a-second state poll. */
    private static String status(MainActivity activity, String title) {
        // Running the refresh that the poll would run makes the status current without waiting a
        // second.
        FeedListUiTest.fragment(activity).updateVisibleItems();
        View row = FeedListUiTest.row(activity, title);
        assertNotNull(row);
        // The status text is read from the row that is on screen, so the row must be visible when
        // this is called.
        return ((TextView) row.findViewById(R.id.feeditem_status)).getText().toString();
    }
}
