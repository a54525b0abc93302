/*
 * Builds every shared service once when the process starts and holds them in public fields, which
 * screens read by casting getApplicationContext() to this class. onCreate sets up the image
 * pipeline first, then creates preferences, theme, database and metadata. It seeds the database
 * and then creates the remaining managers, which take this context. The class also adds the
 * new-task flag to every activity start made through it, and offers helpers to open links, count
 * syncs and free image memory.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedCache;
import com.appyet.data.FeedDatabase;
import com.appyet.manager.BarController;
import com.appyet.manager.ForumState;
import com.appyet.manager.MediaManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.SyncService;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.greenrobot.eventbus.EventBus;

import app.service.ForumManager;
import stub.analytics.Analytics;
import stub.push.PushService;

/**
 * The application: creates the app's services once and hands them to every screen.
 */
public class ApplicationContext extends Application {
    public ThemeManager themeManager;
    public Preferences preferences;
    public FeedDatabase database;
    public FeedCache feedCache;
    public Metadata metadata;
    public SyncService syncService;
    public MediaManager mediaManager;
    public ForumManager forumManager;
    public ForumState forumState;
    public BarController barController;
    public Analytics analytics;
    public PushService backgroundService;
    public EventBus eventBus;
    public boolean adFree;
    public String feedUpdateAction;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Java image pipeline: no native code is loaded.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build(), null, false);
        // Built from the package name, so the action is unique to this package.
        feedUpdateAction = getPackageName() + ".FEED_UPDATED";
        // A single pool for the whole process, created once here.
        recycledViewPool = new RecyclerView.RecycledViewPool();

        preferences = new Preferences(this);
        themeManager = new ThemeManager();
        database = new FeedDatabase(this);
        // Metadata loads before seeding because seedIfEmpty takes it along with the server base
        // URL, and the database must already exist.
        metadata = Metadata.load(this);
        database.seedIfEmpty(metadata, ServerSettings.getBaseUrl(this));
        feedCache = new FeedCache(this);
        syncService = new SyncService(this);
        mediaManager = new MediaManager(this);
        forumManager = new ForumManager(this);
        forumState = new ForumState();
        barController = new BarController();
        analytics = new Analytics();
        backgroundService = new PushService(this);
        // This is the process-wide default EventBus, not a new instance.
        eventBus = EventBus.getDefault();
    }

    /** Screens start activities from this context, so each one gets a task of its own. */
    @Override
    public void startActivity(Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, and every start through this object gets it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void openUrl(String url) {
        // Any app that handles VIEW for the URI opens it; if none is installed, startActivity
        // throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public int getSyncCount() {
        return syncService.getSyncCount();
    }

    public void releaseMemory() {
        // Only the memory caches are cleared; images cached on disk stay.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
