package com.draledor.mocospace.android.presentation.views.threading;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Queue implementation for HTTP tasks. Queued HTTPThreads are run one at a
 * time on a single worker thread. Tasks are keyed by their id, so a thread
 * whose id is already queued is not queued again, and dequeuing cancels the
 * task queued under the given thread's id.
 */
public class HTTPQueue {

    /**
     * One worker thread, so queued downloads run strictly one after another in submission order.
     */
    private static final ExecutorService imageExecutorService = Executors.newFixedThreadPool(1);

    private static HashMap<Long, Future<?>> mThreads = new HashMap<Long, Future<?>>();
    private static final Object mThreadsLock = new Object();

    private HTTPQueue() { }

    public static void enqueue(HTTPThread thread) {
        synchronized (mThreadsLock) {
            // Only an id not yet in the map is submitted; enqueuing the same id again does nothing
            // until dequeue removes it.
            if (mThreads.get(thread.getId()) == null) {
                mThreads.put(thread.getId(), imageExecutorService.submit(thread));
            }
        }
    }

    public static void dequeue(HTTPThread thread) {
        Future<?> task = null;
        synchronized (mThreadsLock) {
            task = mThreads.remove(thread.getId());
        }

        if (task != null) {
            task.cancel(true);
        }

        thread.closeConnection();
    }



}
