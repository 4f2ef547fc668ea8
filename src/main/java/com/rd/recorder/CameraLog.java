package com.rd.recorder;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends recorder log lines to recorder.log in the folder given at initialisation, while
 * debugging is on.
 */
class CameraLog {
    private static File dir;

    static void setDirectory(String path) {
        dir = path == null ? null : new File(path);
    }

    /**
     * Synchronized so that lines from several threads do not interleave. The file is reopened in
     * append mode for each line.
     */
    static synchronized void writeLog(String text) {
        if (dir == null || !RecorderManager.getInstance().isDebugable()) {
            return;
        }
        // The folder is made on every write, so a folder removed meanwhile comes back. If it
        // cannot be made, the writer below throws and the line is dropped.
        dir.mkdirs();
        try {
            PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "recorder.log"), true));
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + text);
            out.close();
        } catch (Exception e) {
            // logging must never break recording
        }
    }

    static void writeThrowable(Throwable t) {
        writeLog(android.util.Log.getStackTraceString(t));
    }
}
