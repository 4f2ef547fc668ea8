package com.rd.xpk.editor.utils;

import android.util.Log;

/**
 * Editor logging; debug and warning lines only while EditorUtils was initialised for debugging.
 */
public class EditorLog {

    public static void d(String tag, String msg) {
        if (EditorUtils.isDebuggable()) Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (EditorUtils.isDebuggable()) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        // Errors are always logged, whatever EditorUtils.isDebuggable() says.
        Log.e(tag, msg);
    }
}
