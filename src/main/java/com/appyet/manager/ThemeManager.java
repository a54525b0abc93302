/*
 * Keeps fixed colour strings in one ThemeSettings object per manager. getThemeSettings returns
 * that same mutable object, so a change to its fields affects later snackbars.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.google.android.material.snackbar.Snackbar;

/**
 * The app's colours. The app has one light theme (AppTheme), so the dark variants are never chosen.
 */
public class ThemeManager {
    private final ThemeSettings themeSettings = new ThemeSettings();

    public static class ThemeSettings {
        public String ActionBarBgColor = "#3F51B5";
        public String FloatActionButtonBgColor = "#FF4081";
    }

    public boolean isDarkTheme() {
        return false;
    }

    public ThemeSettings getThemeSettings() {
        return themeSettings;
    }

    /** Gives the snackbar's action the accent colour. */
    public void applySnackbarStyle(Snackbar snackbar) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // field must keep a #RRGGBB-style value.
        snackbar.setActionTextColor(Color.parseColor(themeSettings.FloatActionButtonBgColor));
    }
}
