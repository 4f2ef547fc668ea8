package com.rd.xpk.editor.utils;

/**
 * Debug logging for the editor utilities.
 */
class LogUtils {

    static void d(String tag, String msg) {
        // Goes through EditorLog.d, so nothing is printed unless EditorUtils reports debuggable.
        EditorLog.d(tag, msg);
    }
}
