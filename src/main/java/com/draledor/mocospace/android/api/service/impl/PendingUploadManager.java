/*
 * Hands out upload ids and keeps each upload's progress fraction in a concurrent map.
 * getAndRegisterNextId starts an entry at 0, ProgressBroadcastingFileInputStream updates it as the
 * file is read, and ConnectionServiceImpl removes it when the upload job ends.
 */
package com.draledor.mocospace.android.api.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the progress of the uploads in flight, by upload id. The id is also the id of the
 * upload's notification.
 */
public class PendingUploadManager {
    private static final PendingUploadManager instance = new PendingUploadManager();

    /**
     * Incremented before use, so the first id is 1; ids restart at 1 when the process starts.
     */
    private final AtomicInteger lastId = new AtomicInteger();

    /**
     * A ConcurrentHashMap, so upload threads and readers need no lock; it accepts no null keys or
     * values.
     */
    private final Map<Integer, Double> progress = new ConcurrentHashMap<Integer, Double>();

    public static PendingUploadManager getInstance() {
        return instance;
    }

    private PendingUploadManager() {
    }

    /**
     * @return a fresh positive id, registered with progress 0
     */
    public int getAndRegisterNextId() {
        int id = lastId.incrementAndGet();
        progress.put(id, 0d);
        return id;
    }

    /**
     * @return the fraction of the upload sent so far, 0 to 1; 0 for an id not in flight
     */
    public double getProgress(int id) {
        Double value = progress.get(id);
        // An id that was removed reads as 0, the same as one never registered.
        return value == null ? 0 : value;
    }

    void setProgress(int id, double fraction) {
        progress.put(id, fraction);
    }

    /**
     * Ends the entry of a finished or failed upload.
     */
    void remove(int id) {
        progress.remove(id);
    }
}
