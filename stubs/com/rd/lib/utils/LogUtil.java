// Stand-in for the video SDK base library's LogUtil: logging to android.util.Log,
// silenced (all but errors) while debug is off.
package com.rd.lib.utils;

import android.util.Log;

public class LogUtil {
    private static boolean debug = true;
    private static String tag = "LogUtil";

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void setTag(String value) {
        tag = value;
    }

    public static void i(String t, String msg) {
        if (debug) Log.i(t, String.valueOf(msg));
    }

    public static void v(String t, String msg) {
        if (debug) Log.v(t, String.valueOf(msg));
    }

    public static void w(String t, String msg) {
        if (debug) Log.w(t, String.valueOf(msg));
    }

    /** Warning under the tag set with setTag. */
    public static void w(String msg) {
        w(tag, msg);
    }

    public static void e(String t, String msg) {
        Log.e(t, String.valueOf(msg));
    }
}
