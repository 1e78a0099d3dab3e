/*
 * Holds one lazily created single-thread executor behind a static instance. execute and shutdown
 * synchronize on that instance, so a task is never handed to an executor that is shut down between
 * the check and the hand-off.
 */
package com.yy.transvod.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs light background work, such as cache deletion, in order on one worker thread. It is a
 * shared singleton that every player shuts down on release, so work handed in after shutdown
 * starts a new worker.
 */
public class LightService {
    private static final LightService sInstance = new LightService();

    private ExecutorService mExecutor = null;

    public static LightService getInstance() {
        return sInstance;
    }

    public synchronized void execute(Runnable task) {
        // A shut-down executor rejects new tasks, so a fresh one replaces it, while the old one
        // drains its own queue.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        mExecutor.execute(task);
    }

    /**
     * Work already queued still runs.
     */
    public synchronized void shutdown() {
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
    }
}
