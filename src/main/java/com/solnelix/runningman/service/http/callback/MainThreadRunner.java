/*
 * Posts a Runnable to run later on the main thread; it never runs inline, whatever thread calls
 * it.
 */
package com.solnelix.runningman.service.http.callback;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
    public static void run(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
