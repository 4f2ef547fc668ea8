// Stand-in for the KLog logging library: logs to android.util.Log under the caller's class name.
package com.socks.library;

import android.util.Log;

public class KLog {
    private static boolean enabled = true;

    public static void init(boolean enable) {
        enabled = enable;
    }

    public static void d(Object msg) {
        if (enabled) {
            Log.d(tag(), String.valueOf(msg));
        }
    }

    public static void e(Object msg) {
        if (enabled) {
            Log.e(tag(), msg instanceof Throwable ? Log.getStackTraceString((Throwable) msg) : String.valueOf(msg));
        }
    }

    // The class that called d or e: two frames above this one.
    private static String tag() {
        String name = new Throwable().getStackTrace()[2].getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
