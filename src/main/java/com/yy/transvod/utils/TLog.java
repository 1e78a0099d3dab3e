/*
 * Static helpers that send a line to android.util.Log at info, warning or error level, with the
 * tag worked out on each call.
 */
package com.yy.transvod.utils;

import android.util.Log;

/**
 * Log front end of the player. The tag is the string itself, or the simple class name of the
 * object that logs.
 */
public class TLog {
    public static void info(Object tag, String msg) {
        Log.i(tagOf(tag), msg);
    }

    public static void warn(Object tag, String msg) {
        Log.w(tagOf(tag), msg);
    }

    public static void error(Object tag, String msg) {
        Log.e(tagOf(tag), msg);
    }

    private static String tagOf(Object tag) {
        // A null tag logs under the tag "null"; any object that is not a String gives its class's
        // simple name, not its toString.
        return (tag instanceof String) ? (String) tag : String.valueOf(tag == null ? null : tag.getClass().getSimpleName());
    }
}
