/*
 * Sets up the platform's recent-suggestions provider in its constructor. DATABASE_MODE_QUERIES
 * stores only the query text, one line per suggestion. AUTHORITY is also used to build query URIs.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent article searches that the search views offer as suggestions.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.love.spells.solutions.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
