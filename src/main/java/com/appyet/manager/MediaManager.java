/*
 * Connects feed items to the shared ExoDownloadManager. Each action finds the item's download by
 * its media URL through the tracker, then changes it on the download manager. If there is no
 * manager or no download, the action does nothing. The constructor only records the context, so
 * the manager is built on the first lookup. The bottom sheet arrives later, and the mini-player
 * methods ignore calls made before it is set.
 */
package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownloadManager;
import com.google.android.exoplayer2.offline.Download;

/**
 * Media downloads of feed items (pause, resume, delete by the item's media URL) and the
 * visibility of the activity's bottom sheet, where the mini player sits.
 */
public class MediaManager {
    /**
     * Any nonzero stop reason keeps a download from running; this value only has to differ from
     * STOP_REASON_NONE, which is 0.
     */
    private static final int STOP_REASON_PAUSED = 1;

    private View bottomSheet;

    public MediaManager(ApplicationContext appContext) {
        ExoDownloadManager.init(appContext);
    }

    /** MainActivity hands over its bottom sheet (bottom_sheet_frame) in onCreate. */
    public void setBottomSheet(View bottomSheet) {
        this.bottomSheet = bottomSheet;
    }

    public void hideMiniPlayer() {
        if (bottomSheet != null) bottomSheet.setVisibility(View.GONE);
    }

    public void showMiniPlayer() {
        if (bottomSheet != null) bottomSheet.setVisibility(View.VISIBLE);
    }

    public void pauseDownload(FeedItem item) {
        Download download = findDownload(item);
        // The download stays in the manager's index with this reason, so resumeDownload and
        // deleteDownload can still find it.
        if (download != null) ExoDownloadManager.getSingle().getDownloadManager().setStopReason(download.request.id, STOP_REASON_PAUSED);
    }

    /** A failed download starts again only when its request is added anew; a stopped one has its stop reason cleared. */
    public void resumeDownload(FeedItem item) {
        Download download = findDownload(item);
        // Re-adding the same request restarts the failed download under its existing id.
        if (download != null && download.state == Download.STATE_FAILED) ExoDownloadManager.getSingle().getDownloadManager().addDownload(download.request);
        else if (download != null) ExoDownloadManager.getSingle().getDownloadManager().setStopReason(download.request.id, Download.STOP_REASON_NONE);
    }

    public void deleteDownload(FeedItem item) {
        Download download = findDownload(item);
        if (download != null) ExoDownloadManager.getSingle().getDownloadManager().removeDownload(download.request.id);
    }

    /**
     * Returns null when getSingle has no instance because init has not run, or when the tracker
     * knows no download for the URL.
     */
    private Download findDownload(FeedItem item) {
        ExoDownloadManager manager = ExoDownloadManager.getSingle();
        return manager == null ? null : manager.getExoDownloadTracker().getDownload(item.getMediaUrl());
    }
}
