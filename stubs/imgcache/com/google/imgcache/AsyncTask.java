/*
 * Stand-in for the image loader library of the app (com.google.imgcache), which no package
 * registry serves: a small working replacement with only the members the app calls, written
 * from those callers. See README ("stubs/").
 */
package com.google.imgcache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread.
 */
public class AsyncTask {

    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
