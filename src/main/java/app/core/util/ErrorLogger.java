/*
 * Sends throwables to the log at error level and notes at debug level, all under the tag "App".
 */
package app.core.util;

import android.util.Log;

/**
 * Writes caught exceptions and debug notes to the log under one tag.
 */
public final class ErrorLogger {
    private static final String TAG = "App";

    private ErrorLogger() {
    }

    public static void logException(Throwable t) {
        // String.valueOf turns a missing message into the text "null", and the stack trace is
        // still logged.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
