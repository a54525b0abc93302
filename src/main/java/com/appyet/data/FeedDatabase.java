/*
 * Owns feeds.db and every read and write of modules, feeds and items. seedIfEmpty copies the
 * metadata in on first start. All list queries go through listItems, which adds the shared
 * filters, the sort order and the paging. Every item read goes through readItems, which attaches
 * each item's Feed. The state setters change single columns by FeedItemId, so content updates from
 * fetches and the user's read, star and deleted flags never overwrite each other.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroup;

/**
 * The feed store: modules, feeds and feed items in SQLite. The item lists skip deleted items and
 * items of unsubscribed modules, skip read items when the hide-read preference is on, and are
 * ordered by the sort-order preference.
 */
public class FeedDatabase extends SQLiteOpenHelper {
    /** By the index of the sortarticleby_entries array: newest, oldest, title A-Z, title Z-A. */
    private static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC", "Title COLLATE NOCASE ASC, FeedItemId ASC", "Title COLLATE NOCASE DESC, FeedItemId DESC"};
    /**
     * Takes one argument, the IsSubscribed value: listItems binds "1" to keep items of subscribed
     * modules, and cleanUp binds "0" to pick those of unsubscribed ones. It must stay the first ?
     * in listItems' SQL, because that method puts this argument first.
     */
    private static final String FEEDS_OF_MODULES = "FeedId IN (SELECT Feed.FeedId FROM Feed JOIN Module ON Module.ModuleId = Feed.ModuleId WHERE Module.IsSubscribed = ?)";

    private final ApplicationContext appContext;
    private long currentModuleId;

    public FeedDatabase(ApplicationContext appContext) {
        // Version 1 of feeds.db; raising this number makes SQLiteOpenHelper call onUpgrade with
        // the old and new versions.
        super(appContext, "feeds.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId is not generated, because seedIfEmpty inserts the metadata ids explicitly;
        // IsSubscribed defaults to 1.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        // FeedId is also the metadata id; FeedType, ETag and LastModified stay null until
        // updateFeed runs.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, ETag TEXT, LastModified TEXT)");
        // AUTOINCREMENT keeps a removed item's id from being handed out again. PubDate holds epoch
        // milliseconds and Flag holds a FlagEnum name.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, Author TEXT, PubDate INTEGER, "
                + "EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, MediaUrl TEXT, Thumbnail TEXT, IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, "
                + "IsDeleted INTEGER NOT NULL DEFAULT 0, EnclosureCurrentPosition INTEGER, EnclosureDuration INTEGER, Flag TEXT)");
        // Every list and mark query reaches items through a FeedId subquery, and this index serves
        // those lookups.
        db.execSQL("CREATE INDEX FeedItem_FeedId ON FeedItem (FeedId)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    /**
     * On first start, stores the metadata's modules (all subscribed) and feeds under their
     * metadata ids, with {server} in links and JSON data replaced by baseUrl.
     */
    public void seedIfEmpty(Metadata metadata, String baseUrl) {
        SQLiteDatabase db = getWritableDatabase();
        // Any module row means seeding already ran, so later metadata changes are not copied into
        // an existing store.
        if (DatabaseUtils.queryNumEntries(db, "Module") > 0) return;
        // One transaction: if insertOrThrow fails, for example on a duplicate id, nothing is kept,
        // so the next start seeds again.
        db.beginTransaction();
        try {
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues v = new ContentValues();
                // An explicit id makes stored module ids equal to the metadata ids, which
                // FeedCache.queryModuleItems compares against.
                v.put("ModuleId", m.Id);
                v.put("Guid", m.Guid);
                v.put("Name", m.Name);
                v.put("Type", m.Type);
                v.put("Layout", m.Layout);
                v.put("JsonData", withServer(m.JsonData, baseUrl));
                v.put("IsSubscribed", 1);
                db.insertOrThrow("Module", null, v);
            }
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues v = new ContentValues();
                v.put("FeedId", f.Id);
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Title", f.Title);
                v.put("Link", withServer(f.Link, baseUrl));
                v.put("ImageLink", withServer(f.ImageLink, baseUrl));
                db.insertOrThrow("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static String withServer(String text, String baseUrl) {
        // Null stays null, and every {server} occurrence is replaced: "{server}/rss" with base B
        // becomes "B/rss".
        return text == null ? null : text.replace("{server}", baseUrl);
    }

    // Modules

    public Module getModule(Long moduleId) {
        // Returns null when no row has this id. There is no IsSubscribed filter, so unsubscribed
        // modules are found too.
        List<Module> modules = readModules("ModuleId = ?", String.valueOf(moduleId));
        return modules.isEmpty() ? null : modules.get(0);
    }

    /**
     * The subscribed modules.
     */
    public List<Module> getModules() {
        return readModules("IsSubscribed = 1");
    }

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        ContentValues v = new ContentValues();
        v.put("IsSubscribed", subscribed ? 1 : 0);
        // Only flips the flag. The feeds and items of an unsubscribed module stay until cleanUp,
        // and listItems already hides them in the meantime.
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Deletes the items and feeds of unsubscribed modules.
     */
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Items go first, because their subquery finds them through the Feed rows that the
            // next statement removes.
            db.delete("FeedItem", FEEDS_OF_MODULES, new String[]{"0"});
            // Module rows stay, so setModuleSubscribed can turn a module back on, but this method
            // does not recreate its Feed rows.
            db.delete("Feed", "ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0)", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<Module> readModules(String where, String... args) {
        List<Module> modules = new ArrayList<>();
        // A null where returns every row; rows are ordered by ascending ModuleId.
        try (Cursor c = getReadableDatabase().query("Module", null, where, args, null, null, "ModuleId")) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(getLong(c, "ModuleId"));
                m.setGuid(getString(c, "Guid"));
                m.setName(getString(c, "Name"));
                m.setType(getString(c, "Type"));
                m.setLayout(getString(c, "Layout"));
                m.setJsonData(getString(c, "JsonData"));
                modules.add(m);
            }
        }
        return modules;
    }

    // Feeds

    public List<Feed> getFeeds() {
        // All feeds, whether or not their module is subscribed.
        return readFeeds(null);
    }

    public List<Feed> getFeedsByModule(Long moduleId) {
        return readFeeds("ModuleId = ?", String.valueOf(moduleId));
    }

    /**
     * Stores a feed's title, links, type and the ETag and Last-Modified of its last fetch.
     */
    public void updateFeed(Feed feed) {
        ContentValues v = new ContentValues();
        v.put("Title", feed.getTitle());
        v.put("Link", feed.getLink());
        v.put("ImageLink", feed.getImageLink());
        // Stored by enum name so that readFeeds can turn it back with valueOf; a null type clears
        // the column.
        v.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        v.put("ETag", feed.getETag());
        v.put("LastModified", feed.getLastModified());
        // Guid and ModuleId keep their seeded values. A feed id with no row updates nothing, and
        // no error is raised.
        getWritableDatabase().update("Feed", v, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    private List<Feed> readFeeds(String where, String... args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Feed", null, where, args, null, null, "FeedId")) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(getLong(c, "FeedId"));
                f.setModuleId(getLong(c, "ModuleId"));
                f.setGuid(getString(c, "Guid"));
                f.setTitle(getString(c, "Title"));
                f.setLink(getString(c, "Link"));
                f.setImageLink(getString(c, "ImageLink"));
                String type = getString(c, "FeedType");
                // valueOf throws on any stored name that is not an RSS, ATOM or RDF constant.
                f.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                f.setETag(getString(c, "ETag"));
                f.setLastModified(getString(c, "LastModified"));
                feeds.add(f);
            }
        }
        return feeds;
    }

    // Item lists

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        return listItems(null, limit, offset);
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        return listItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", limit, offset, String.valueOf(moduleId));
    }

    /**
     * The items of the feeds whose guids the group lists.
     */
    public List<FeedItem> getFeedItemsByFeedGroup(FeedGroup group, long limit, long offset) {
        // Arguments bind in this order: the "1" that listItems prepends, then one feed guid for
        // each ? that feedsOfGroup made, then limit and offset.
        return listItems(feedsOfGroup(group), limit, offset, group.feeds.toArray(new String[0]));
    }

    /**
     * Items whose title or description contains the term.
     */
    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is bound as a parameter, but % and _ inside it still act as LIKE wildcards, and
        // SQLite's LIKE ignores ASCII case.
        String like = "%" + term + "%";
        return listItems("Title LIKE ? OR Description LIKE ?", limit, offset, like, like);
    }

    /**
     * Items matching the given where clause; with ids, only those items (an empty list matches
     * none).
     */
    public List<FeedItem> getFeedItemsWhere(String sqlWhere, List<Long> ids, long limit, long offset) {
        if (ids == null) return listItems(sqlWhere, limit, offset);
        // The caller's clause is wrapped in parentheses so that an OR inside it cannot escape the
        // id filter. For example, ids 7 and 9 give "(where) AND FeedItemId IN (?,?)" with the
        // arguments "7" and "9".
        return listItems("(" + sqlWhere + ") AND FeedItemId IN (" + marks(ids.size()) + ")", limit, offset, strings(ids));
    }

    private List<FeedItem> listItems(String where, long limit, long offset, String... args) {
        // Every list starts with the not-deleted and subscribed filters, whatever clause the
        // caller adds.
        StringBuilder sql = new StringBuilder("SELECT * FROM FeedItem WHERE IsDeleted = 0 AND ").append(FEEDS_OF_MODULES);
        // The preference is read on each call, so a change applies to the next query without any
        // reload.
        if (appContext.preferences.isHideRead()) sql.append(" AND IsRead = 0");
        // The parentheses keep an OR in the caller's clause from escaping the filters before it.
        if (where != null) sql.append(" AND (").append(where).append(')');
        int sort = appContext.preferences.getSortOrder();
        // An out-of-range sort index falls back to 0, newest first. FeedItemId breaks ties, so
        // LIMIT/OFFSET pages stay stable when dates or titles are equal.
        sql.append(" ORDER BY ").append(SORT_ORDERS[sort >= 0 && sort < SORT_ORDERS.length ? sort : 0]).append(" LIMIT ? OFFSET ?");

        // Argument layout: "1" for FEEDS_OF_MODULES, then the caller's args in the order their ?
        // marks appear, then limit and offset. For example, a search with limit 20 and offset 40
        // binds ["1", like, like, "20", "40"].
        String[] all = new String[args.length + 3];
        all[0] = "1";
        System.arraycopy(args, 0, all, 1, args.length);
        all[args.length + 1] = String.valueOf(limit);
        all[args.length + 2] = String.valueOf(offset);
        // readItems closes this cursor.
        return readItems(getReadableDatabase().rawQuery(sql.toString(), all));
    }

    // Single items

    /**
     * The stored item of the feed with this guid, or without a guid this link; deleted ones too.
     */
    public FeedItem findFeedItem(Long feedId, String guid, String link) {
        // With neither key given there is nothing to match on.
        if (guid == null && link == null) return null;
        // The guid is used when both are given.
        String where = guid != null ? "FeedId = ? AND Guid = ?" : "FeedId = ? AND Link = ?";
        // Queries the table directly instead of through listItems, so deleted, read and
        // unsubscribed items are found. The limit "1" and the missing ORDER BY return whichever
        // match SQLite yields first.
        List<FeedItem> items = readItems(getReadableDatabase().query("FeedItem", null, where, new String[]{String.valueOf(feedId), guid != null ? guid : link}, null, null, null, "1"));
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Stores a new item and sets its id.
     */
    public void insertFeedItem(FeedItem item) {
        ContentValues v = contentOf(item);
        // Unlike updateFeedItem, an insert also writes the user-state columns from the item.
        v.put("IsRead", item.getIsRead() ? 1 : 0);
        v.put("IsStar", item.getIsStar() ? 1 : 0);
        v.put("IsDeleted", item.getIsDeleted() ? 1 : 0);
        v.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        // insertOrThrow throws on failure rather than returning -1, so the id set here is a real
        // row id.
        item.setFeedItemId(getWritableDatabase().insertOrThrow("FeedItem", null, v));
    }

    /**
     * Stores an item's content and flag; the user's read, star, deleted and position state stays.
     */
    public void updateFeedItem(FeedItem item) {
        // contentOf holds no user-state columns, so those columns keep their stored values; an id
        // with no row updates nothing.
        getWritableDatabase().update("FeedItem", contentOf(item), "FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())});
    }

    private static ContentValues contentOf(FeedItem item) {
        ContentValues v = new ContentValues();
        v.put("FeedId", item.getFeedId());
        v.put("Guid", item.getGuid());
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        v.put("Description", item.getDescription());
        v.put("Author", item.getAuthor());
        // Stored as epoch milliseconds; readItems turns the value back into a Date.
        v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("EnclosureLength", item.getEnclosureLength());
        v.put("MediaUrl", item.getMediaUrl());
        v.put("Thumbnail", item.getThumbnail());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        // A null flag is stored as NULL, which readItems reads back as None.
        v.put("Flag", item.getFlag() == null ? null : item.getFlag().name());
        return v;
    }

    /**
     * Fresh copies of the stored items among the given ones; null entries and unstored preview
     * items (feed id -1, item ids 0, 1, 2...) are left out.
     */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedId() != null && item.getFeedId() >= 0) ids.add(item.getFeedItemId());
        }
        List<FeedItem> result = new ArrayList<>();
        // Stays below the 999 variables that older SQLite versions allow in one statement.
        for (int i = 0; i < ids.size(); i += 500) {
            // For example, 1200 ids run as chunks of 500, 500 and 200.
            List<Long> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
            // No IsDeleted or subscription filter applies, so deleted items come back too. Within
            // each chunk the results follow SQLite's order rather than the input order, and ids
            // with no row are simply absent.
            result.addAll(readItems(getReadableDatabase().query("FeedItem", null, "FeedItemId IN (" + marks(chunk.size()) + ")", strings(chunk), null, null, null)));
        }
        return result;
    }

    // Item state

    public void setStar(Long feedItemId, boolean star) {
        setItemColumn("IsStar", star ? 1 : 0, feedItemId);
    }

    public void setRead(FeedItem item, boolean read) {
        setItemColumn("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        setItemColumn("EnclosureCurrentPosition", position, feedItemId);
    }

    /**
     * Marks the items of a module read; for a FeedGroup module, those of the group's feeds.
     */
    public void markModuleRead(Long moduleId) {
        // An unknown id gives null, which falls to the else branch, whose subquery matches
        // nothing.
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // JsonData is parsed as a FeedGroup whose feeds are feed guids; a null group or a null
            // list marks nothing.
            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
            if (group != null && group.feeds != null) markRead(feedsOfGroup(group), group.feeds.toArray(new String[0]));
        } else {
            // Deleted items are marked as well; every item of the module's feeds gets IsRead 1.
            markRead("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", String.valueOf(moduleId));
        }
    }

    /**
     * Marks the items matching a FeedQuery module's where clause read.
     */
    public void markQueryRead(String sqlWhere) {
        // The clause is used as given, with no arguments and no deleted or subscription filter.
        markRead(sqlWhere);
    }

    public void markItemsRead(List<FeedItem> items) {
        // Per-item updates run in one transaction, and null entries are skipped.
        updateEach(items, "IsRead", 1);
    }

    /**
     * Deletes an item (permanent true) or restores it (false, the undo).
     */
    public void deleteFeedItem(FeedItem item, boolean permanent) {
        // Only the flag changes and the row stays, so listItems hides the item and a restore can
        // bring it back.
        setItemColumn("IsDeleted", permanent ? 1 : 0, item.getFeedItemId());
    }

    /**
     * Deletes the items (permanent true) or restores them (false, the undo); returns how many
     * were found.
     */
    public int deleteFeedItems(List<FeedItem> items, boolean permanent) {
        // The count sums the rows each update changed, so items that no longer exist in the table
        // are not counted.
        return updateEach(items, "IsDeleted", permanent ? 1 : 0);
    }

    private void markRead(String where, String... args) {
        ContentValues v = new ContentValues();
        v.put("IsRead", 1);
        // No subscription or deleted filter applies here; a null where would mark every item.
        getWritableDatabase().update("FeedItem", v, where, args);
    }

    private int setItemColumn(String column, Integer value, Long feedItemId) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Returns the number of rows changed, 0 or 1 because FeedItemId is the key; a null value
        // writes SQL NULL.
        return getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private int updateEach(List<FeedItem> items, String column, int value) {
        int count = 0;
        // setItemColumn gets the same open database from SQLiteOpenHelper, so its updates join
        // this transaction and commit together.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null) count += setItemColumn(column, value, item.getFeedItemId());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // Helpers

    private static String feedsOfGroup(FeedGroup group) {
        // One ? per guid in group.feeds, matched against Feed.Guid; the caller must bind
        // group.feeds in the same order.
        return "FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + marks(group.feeds.size()) + "))";
    }

    private static String marks(int count) {
        // For example, 3 gives "?,?,?".
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static String[] strings(List<Long> ids) {
        String[] args = new String[ids.size()];
        // A null id becomes the text "null", which matches no row.
        for (int i = 0; i < args.length; i++) args[i] = String.valueOf(ids.get(i));
        return args;
    }

    /**
     * Reads the cursor's items and closes it; each item gets its Feed.
     */
    private List<FeedItem> readItems(Cursor c) {
        Map<Long, Feed> feedsById = new HashMap<>();
        // Loads every feed once per call, so items get their Feed without a query per row. If an
        // item's feed row is gone, setFeed gets null and keeps the feedId just read.
        for (Feed feed : getFeeds()) feedsById.put(feed.getFeedId(), feed);
        List<FeedItem> items = new ArrayList<>();
        // try (c) closes the cursor the caller passed, even when reading throws.
        try (c) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(getLong(c, "FeedItemId"));
                item.setFeedId(getLong(c, "FeedId"));
                item.setFeed(feedsById.get(item.getFeedId()));
                item.setGuid(getString(c, "Guid"));
                item.setTitle(getString(c, "Title"));
                item.setLink(getString(c, "Link"));
                item.setDescription(getString(c, "Description"));
                item.setAuthor(getString(c, "Author"));
                Long pubDate = getLong(c, "PubDate");
                item.setPubDate(pubDate == null ? null : new Date(pubDate));
                item.setEnclosureLink(getString(c, "EnclosureLink"));
                item.setEnclosureType(getString(c, "EnclosureType"));
                item.setEnclosureLength(getLong(c, "EnclosureLength"));
                item.setMediaUrl(getString(c, "MediaUrl"));
                item.setThumbnail(getString(c, "Thumbnail"));
                item.setIsRead(getInt(c, "IsRead") != 0);
                item.setIsStar(getInt(c, "IsStar") != 0);
                item.setIsDeleted(getInt(c, "IsDeleted") != 0);
                item.setEnclosureCurrentPosition(getInteger(c, "EnclosureCurrentPosition"));
                item.setEnclosureDuration(getInteger(c, "EnclosureDuration"));
                String flag = getString(c, "Flag");
                // A NULL column maps to None; a name that is not a FlagEnum constant makes valueOf
                // throw.
                item.setFlag(flag == null ? FeedItem.FlagEnum.None : FeedItem.FlagEnum.valueOf(flag));
                items.add(item);
            }
        }
        return items;
    }

    private static String getString(Cursor c, String column) {
        // getColumnIndexOrThrow fails at once on a missing column instead of reading index -1.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * A NULL column would read as 0; this helper is used only for the NOT NULL flag columns.
     */
    private static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static Long getLong(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // The isNull check keeps NULL apart from 0, which getLong alone would return.
        return c.isNull(i) ? null : c.getLong(i);
    }

    private static Integer getInteger(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getInt(i);
    }
}
