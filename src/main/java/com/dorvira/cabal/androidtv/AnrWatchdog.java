/*
 * Detects stalls on the main thread with a daemon thread and a shared counter. Each cycle adds the
 * timeout to the counter, and posts a ticker to the main looper only when the counter was zero.
 * The ticker clears the counter and the reported flag when it runs. After sleeping one timeout, a
 * counter that is still non-zero means the main thread has not run the ticker. The main thread's
 * stack is then reported once per stall, unless a debugger is attached.
 */
package com.dorvira.cabal.androidtv;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

final class AnrWatchdog extends Thread {
    interface AnrListener {
        void reportAnr(String stackTrace, long durationMillis);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final int timeoutMs;
    private final AnrListener listener;

    /**
     * Is zero only after the ticker has run on the main thread, and grows by one timeout for each
     * cycle it stays pending.
     */
    private final AtomicLong tick = new AtomicLong();
    /**
     * Is set after the first check of a stall so the same stall is not reported on every cycle,
     * and is cleared by the ticker when the main thread recovers.
     */
    private volatile boolean reported = false;
    private volatile long postedUptime = 0L;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            tick.set(0);
            reported = false;
        }
    };

    AnrWatchdog(int timeoutMs, AnrListener listener) {
        super("ANR-Watchdog");
        setDaemon(true);
        this.timeoutMs = timeoutMs;
        this.listener = listener;
    }

    private static String stackToString(Thread t) {
        StringBuilder sb = new StringBuilder(1024);
        try {
            StackTraceElement[] elements = t.getStackTrace();
            for (StackTraceElement e : elements) {
                sb.append(e.toString()).append(" <<< ");
                // The check comes after the append, so the text can run slightly past 3800
                // characters by one frame.
                if (sb.length() > 3800) break;
            }
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    @Override
    public void run() {
        final int interval = timeoutMs;

        while (!isInterrupted()) {
            // getAndAdd returns the old value, so a new ticker is posted only when the last one
            // has already run, and at most one is pending at a time.
            boolean needPost = (tick.getAndAdd(interval) == 0);

            if (needPost) {
                postedUptime = SystemClock.uptimeMillis();
                mainHandler.post(ticker);
            }

            try {
                // An interrupt during the sleep ends the thread. The isInterrupted check above
                // catches an interrupt that arrives between sleeps.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }

            if (tick.get() != 0 && !reported) {
                // With a debugger attached the stall is marked as seen but not reported, since
                // paused breakpoints also stop the main thread.
                if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                    reported = true;
                    continue;
                }

                reported = true;

                String mainStack = stackToString(Looper.getMainLooper().getThread());
                // For example, with a 5000 ms timeout and a ticker posted 12000 ms ago, the stall
                // is 12000. It never reports less than one timeout.
                long approxStallMs = postedUptime > 0
                        ? Math.max(interval, SystemClock.uptimeMillis() - postedUptime)
                        : interval;

                try {
                    if (listener != null) {
                        listener.reportAnr(mainStack, approxStallMs);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
