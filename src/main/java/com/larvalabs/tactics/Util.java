package com.larvalabs.tactics;

import android.util.Log;

/**
 * Miscellaneous static utility methods.
 *
 */
public class Util {

    public static final boolean DEBUG = true;

    /**
     * Convenience method for writing to the debug log.
     */
    public static void debug(String tag, String text) {
        Log.d(tag, text);
    }

    /**
     * Convenience method for writing to the debug log.
     */
    public static void debug(String text) {
        // The untagged overloads all log under the "(NET)" tag.
        Log.d("(NET)", text);
    }

    public static void debug(String tag, Throwable e) {
        // The message is empty, but Log.d still writes the throwable's stack trace.
        Log.d(tag, "", e);

    }

    public static void debug(Throwable e) {
        Log.d("(NET)", "", e);
    }

    public static void debug(String tag, Throwable e, String text) {
        Log.d(tag, text, e);

    }

    public static void debug(Throwable e, String text) {
        Log.d("(NET)", text, e);
    }

}
