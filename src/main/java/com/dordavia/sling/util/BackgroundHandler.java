/*
 * Gives each Handler a new thread of its own running a Looper, so posted work runs off the calling
 * thread. The thread's start blocks until run has prepared the looper, so the super constructor
 * gets a non-null Looper. finalize quits that loop when the handler is collected.
 */
package com.dordavia.sling.util;

import android.os.Handler;
import android.os.Looper;

public class BackgroundHandler extends Handler {

    public BackgroundHandler() {
        super(createLooper());
    }

    public BackgroundHandler(Callback cb) {
        super(createLooper(), cb);
    }

    /**
     * Creates looper for background operation
     */
    private static final Looper createLooper() {
        return new BackgroundLooperThread().getLooper();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (getLooper().getThread().isAlive()) {
            getLooper().quit();
        }
    }

    private static final class BackgroundLooperThread extends Thread {
        private static int threadCount = 0;
        private Object lock = new Object();
        private Looper looper;

        public BackgroundLooperThread() {
            threadCount++;
            setName("BackgroundHandler" + threadCount);
            start();
        }

        public Looper getLooper() {
            return looper;
        }

        @Override
        public void run() {
            // Can be entered only once start releases the lock inside wait, so notifyAll reaches
            // the caller that is waiting.
            synchronized (lock) {
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            Looper.loop();
        }

        @Override
        public void start() {
            synchronized (lock) {
                super.start();
                // Loops so that spurious wakeups and swallowed interrupts keep waiting until
                // looper is set.
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // skip
                    }
                }
            }
        }
    }
}
