/*
 * Resolves the server base URL in one place, so a System property can take over from the packaged
 * resource.
 */
package com.appyet.context;

import android.content.Context;

import com.love.spells.solutions.R;

/**
 * The one setting for the server base URL: the System property app.server.url when set, else
 * the string resource server_base_url.
 */
public final class ServerSettings {

    private ServerSettings() {
    }

    public static String getBaseUrl(Context context) {
        String url = System.getProperty("app.server.url");
        // An empty property counts as unset and falls through to the resource.
        if (url != null && !url.isEmpty()) return url;
        return context.getString(R.string.server_base_url);
    }
}
