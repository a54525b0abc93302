/*
 * Keeps an in-memory map of ExoPlayer downloads keyed by media URI. The constructor loads what the
 * download index holds, then a listener adds, replaces and removes entries as the DownloadManager
 * reports changes. Lookups parse the URL string again, so a URL is found only when it is given the
 * same way it was queued.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;

/**
 * The app's downloads by media URI, loaded from the download index at start and kept current from
 * the download manager's events.
 */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * A concurrent map, so the listener's writes and other callers' lookups need no extra locking.
     */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // If reading the index fails, the error is logged, the entries read so far stay, and the
        // listener is still registered.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            ErrorLogger.logException(ex);
        }
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // Every state change replaces the entry, so the map holds the latest Download for
                // each URI.
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                // Removed downloads leave the map, and getDownload then returns null for their
                // URL.
                downloads.remove(download.request.uri);
            }
        });
    }

    /**
     * Queues a progressive download of url. id becomes the request id (the list reads it back as
     * the feed item id) and the title is kept as the request data.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        // The title is encoded as UTF-8 bytes, and a null title sends no data.
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).setData(title != null ? title.getBytes(StandardCharsets.UTF_8) : null).build());
    }

    public Download getDownload(String url) {
        // A null url returns null without parsing.
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map, not a copy, so it keeps changing as download events arrive.
        return downloads;
    }
}
