// Stand-in for the video SDK base library's ThreadPoolUtils: a shared background executor.
package com.rd.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPoolUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ThreadPoolUtils");
            t.setDaemon(true);
            return t;
        }
    });

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
