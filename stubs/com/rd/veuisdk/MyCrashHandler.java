// Stand-in for the video SDK's crash handler: writes an uncaught exception's stack trace to
// crash.log in the app's files folder, then passes it on to the handler it replaced.
package com.rd.veuisdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final MyCrashHandler INSTANCE = new MyCrashHandler();
    private Thread.UncaughtExceptionHandler previous;
    private File logFile;

    public static MyCrashHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        logFile = new File(context.getFilesDir(), "crash.log");
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            FileWriter writer = new FileWriter(logFile, true);
            writer.write(t.getName() + ": " + Log.getStackTraceString(e) + "\n");
            writer.close();
        } catch (IOException ignored) {
            // nothing more can be done while crashing
        }
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
