/*
 * Thin wrapper over android.util.Log whose five level methods each pass the tag through unchanged
 * and prefix the message with the current local time, to the millisecond, followed by a colon and
 * a space.
 */
package com.brirafen.gd.Common.Utility;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    /**
     * A new formatter is built on every call rather than kept in a static field, so callers never
     * share one SimpleDateFormat instance.
     */
    private static String getCurrentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return sdf.format(new Date());
    }

    public static void d(String tag, String message) {
        String timestamp = getCurrentTimestamp();
        // A message "ready" is logged as the timestamp followed by ": ready"; the other levels
        // build the same text.
        Log.d(tag, timestamp + ": " + message);
    }

    public static void e(String tag, String message) {
        String timestamp = getCurrentTimestamp();
        Log.e(tag, timestamp + ": " + message);
    }

    public static void i(String tag, String message) {
        String timestamp = getCurrentTimestamp();
        Log.i(tag, timestamp + ": " + message);
    }

    public static void v(String tag, String message) {
        String timestamp = getCurrentTimestamp();
        Log.v(tag, timestamp + ": " + message);
    }

    public static void w(String tag, String message) {
        String timestamp = getCurrentTimestamp();
        Log.w(tag, timestamp + ": " + message);
    }
}
