/*
 * Stand-in for the image loader library of the app (com.google.imgcache), which no package
 * registry serves: a small working replacement with only the members the app calls, written
 * from those callers. See README ("stubs/").
 */
package com.google.imgcache;

/**
 * Runs work off the main thread, on the platform's AsyncTask pool.
 */
public class AsyncTask {

    public static void execute(Runnable runnable) {
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
