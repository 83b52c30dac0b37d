/*
 * Runs one background thread with its own Looper and publishes that thread's Handler through a
 * static field, so other code can post work off the main thread. start() launches the thread;
 * getHandler() waits on the shared lock until run() has created the handler and called notify.
 */
package com.dordavia.sling;

import android.os.Handler;
import android.os.Looper;

public class BackgroundHandlerThread implements Runnable {

    private static Handler handler;
    private static final Object lock = new Object();

    // Blocks until the background thread has created its handler.
    public static final Handler getHandler() {
        // The first null check skips locking once the handler exists; the second, under the lock,
        // prevents waiting after run() has already notified.
        if (handler == null) {
            synchronized (lock) {
                if (handler == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {

                    }
                }
            }
        }
        return handler;
    }

    static void start() {
        new Thread(new BackgroundHandlerThread(), "BackgroundUIHandlerThread").start();
    }

    @Override
    public void run() {
        // Looper.prepare must come first so that new Handler() binds to this thread's looper, not
        // the caller's.
        Looper.prepare();
        synchronized (lock) {
            handler = new Handler();
            lock.notify();
        }
        Looper.loop();
    }
}
