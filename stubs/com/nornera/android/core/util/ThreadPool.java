package com.nornera.android.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the nornera SDK's worker pool (that vendor's service is not part of this project):
 * runs each task in order on one background thread and hands whatever it throws to its handler.
 */
public class ThreadPool {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(final Runnable task, final Thread.UncaughtExceptionHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    handler.uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }
}
