/*
 * Builds one download manager lazily for each application context. init records the context, and
 * the first getSingle after it opens a download database, a cache that never evicts under the
 * files directory, and an HTTP data source. It then resumes downloads left from earlier runs. Both
 * static methods lock the class, so a context switch and lazy creation cannot interleave. The
 * tracker is built over the same manager, so its lookups by media URL see the downloads that
 * MediaManager pauses, resumes and removes.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Holds the app's one download manager: downloads go into a cache in the app's files folder,
 * fetched over HTTP. It is made on first use after init(Context) (called by MediaManager).
 */
public class ExoDownloadManager {
    /**
     * Always an application context, because init stores getApplicationContext(). It waits here
     * until getSingle needs it.
     */
    private static Context pendingContext;
    private static ExoDownloadManager single;

    private final Context context;
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownloadManager(Context context) {
        this.context = context;
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never drops entries, so downloaded media stays on disk until its
        // download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        // Made from any thread, the manager reports its events on the main looper.
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        downloadTracker = new DownloadTracker(downloadManager);
        // Lifts the manager-wide pause so stored downloads can run again; downloads that carry a
        // stop reason stay stopped.
        downloadManager.resumeDownloads();
    }

    /** Sets the application context the manager is made for; a new application drops an older one's manager. */
    public static synchronized void init(Context context) {
        pendingContext = context.getApplicationContext();
        // Compared by identity, so calling init again with the same application keeps the existing
        // manager and its cache.
        if (single != null && single.context != pendingContext) single = null;
    }

    /** The one instance, or null before init. */
    public static synchronized ExoDownloadManager getSingle() {
        // Created under the class lock, so concurrent callers receive the same instance.
        if (single == null && pendingContext != null) single = new ExoDownloadManager(pendingContext);
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
