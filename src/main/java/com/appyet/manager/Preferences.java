/*
 * Caches the settings in fields. The constructor and load() copy them from a private preferences
 * file named after the package, and the getters return the cached copies. A value changed
 * elsewhere therefore shows only after load() runs again. Only hide-read and sort order have
 * setters; each one updates its field and writes with apply().
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings, kept in SharedPreferences. load() reads them again; the setters store at
 * once.
 */
public class Preferences {
    /**
     * Key names shared by load() and the setters, so reads and writes always use the same entry.
     */
    private static final String HIDE_READ = "HideRead";
    private static final String SORT_ORDER = "SortOrder";

    private final SharedPreferences prefs;
    private String defaultLayout;
    private int searchBarMode;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;
    private boolean hideRead;
    private int sortOrder;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        load();
    }

    public void load() {
        // A default applies whenever a key is missing, which is what a fresh install sees before
        // anything is stored.
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        searchBarMode = prefs.getInt("SearchBarMode", 0);
        confirmMarkAllRead = prefs.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = prefs.getBoolean("MarkUnreadOnStar", false);
        hideRead = prefs.getBoolean(HIDE_READ, false);
        sortOrder = prefs.getInt(SORT_ORDER, 0);
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }

    public int getSearchBarMode() {
        return searchBarMode;
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so the new value can be read straight away.
        prefs.edit().putBoolean(HIDE_READ, hideRead).apply();
    }

    /**
     * An index into the array sortarticleby_entries: 0 newest first, 1 oldest first, 2 title A-Z,
     * 3 title Z-A.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        prefs.edit().putInt(SORT_ORDER, sortOrder).apply();
    }
}
