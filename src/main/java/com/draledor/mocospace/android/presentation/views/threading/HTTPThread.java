/*
 * Downloads one URL into a file under a base directory and reports the outcome to a weakly held
 * Handler, retrying some failures by resubmitting itself to HTTPQueue. run opens the output file,
 * connects and copies the body. Its finally block then deletes any partial file, removes this task
 * from the queue, and either re-enqueues the same instance or sends 1 or 0 and drops the handler.
 * currentInput is shared with closeConnection, which HTTPQueue.dequeue calls from the dequeuing
 * thread so that an in-progress read can be aborted.
 */
package com.draledor.mocospace.android.presentation.views.threading;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * A Runnable which downloads a URL into a local file and notifies its
 * handler with 1 on success or 0 on failure. Also provides an interface
 * for getting and setting the thread's handler.
 */
public class HTTPThread implements Runnable {

    private static final String LOG_TAG = "Moco";
    /**
     * numRetries lives on the instance, and the same object is resubmitted, so the count survives
     * across attempts: with 3, an attempt marked retryable is requeued while numRetries is 0, 1 or
     * 2, giving at most four attempts.
     */
    private static final int MAX_RETRIES = 3;

    private String mUrl;

    private String mLocal;
    private String mBaseDir;
    /**
     * Held weakly so a queued download does not keep the handler reachable; once it is collected,
     * getHandler returns null and no result message is sent.
     */
    private WeakReference<Handler> mHandler;

    private boolean mError = false;
    private int numRetries = 0;
    /**
     * Volatile because run assigns it on the worker while closeConnection reads it from the thread
     * calling HTTPQueue.dequeue; closing it there makes a blocked read fail with an IOException.
     */
    private volatile InputStream currentInput;

    public HTTPThread(String url, String local, Handler handler, String baseDir) {
        mUrl = url;
        mLocal = local;
        mHandler = new WeakReference<Handler>(handler);
        mBaseDir = baseDir;
    }

    public void closeConnection() {
        if (currentInput != null) {
            try {
                currentInput.close();
            } catch (Throwable e) { }
        }
    }

    @Override
    public void run() {
        // For example, base dir "/cache" and local "a.png" give "/cache/a.png".
        String filename = String.format("%s/%s", mBaseDir, mLocal);

        FileOutputStream target = null;
        boolean shouldRetry = false;
        boolean succeeded = false;
        try {
            // The file is opened before connecting; a FileNotFoundException here is caught below
            // and marked retryable.
            target = new FileOutputStream(filename);
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            currentInput = null;
            // A non-200 status drains the error body but leaves shouldRetry false, so there is no
            // retry and the handler receives 0.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(LOG_TAG, String.format("Received %d error while retrieving image - skipping", conn.getResponseCode()));
                drainConnectionOnError(conn);
            } else {
                try {
                    currentInput = conn.getInputStream();
                    int bytesRead = 0;
                    byte[] buffer = new byte[4096];
                    while ((bytesRead = currentInput.read(buffer)) != -1) {
                        target.write(buffer, 0, bytesRead);
                    }
                    // Set only after read returns -1, so a stream closed mid-copy never counts as
                    // success.
                    succeeded = true;
                    shouldRetry = false;
                } catch (SocketTimeoutException e) {
                    Log.w(LOG_TAG, "Connection timed out unexpectedly - ignoring.");
                    shouldRetry = true;
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Could not finish retrieving data: " + e.getMessage());
                    drainConnectionOnError(conn);
                    shouldRetry = true;
                } finally {
                    if (currentInput != null) {
                        currentInput.close();
                    }

                    if (target != null) {
                        target.flush();
                        target.close();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            shouldRetry = true;
            Log.e(LOG_TAG, "Could not open path for writing: " + filename);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failed attempt leaves no file behind; a retry writes it anew.
            if (target != null && !succeeded) {
                try {
                    target.close();
                } catch (IOException e) { }
                new File(filename).delete();
            }
            // HTTPQueue.dequeue interrupts the worker before closing its stream: a download that a
            // caller cancelled is not retried.
            if (Thread.currentThread().isInterrupted()) {
                shouldRetry = false;
            }
            // Must run before enqueue: enqueue skips ids still present in the queue's map, so
            // resubmission only works once this id has been removed.
            HTTPQueue.dequeue(HTTPThread.this);
            if (shouldRetry && numRetries < MAX_RETRIES) {
                numRetries++;
                HTTPQueue.enqueue(HTTPThread.this);
            } else {
                Handler h = getHandler();
                if (h != null) {
                    h.sendEmptyMessage(succeeded ? 1 : 0);
                }
                
                // remove the reference to the current handler
                mHandler = null;
            }
        }
    }

    /**
     * Reads the error body, if any, to its end in 512-byte chunks and closes it; a failure while
     * draining is only logged.
     */
    private void drainConnectionOnError(HttpURLConnection conn) {
        InputStream err = conn.getErrorStream();
        if (err != null) {
            try {
                byte[] buff = new byte[512];
                while (err.read(buff) != -1) {}
                err.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Unexpected error draining error stream", e);
            }
        }
    }

    public boolean hasError() {
        return mError;
    }

    public void setHandler(Handler handler) {
        mHandler = new WeakReference<Handler>(handler);
    }

    public Handler getHandler() {
        return mHandler != null ? mHandler.get() : null;
    }

    /**
     * The URL's hashCode widened to long, so two threads for the same URL share one id and
     * HTTPQueue keeps only one of them queued.
     */
    public long getId() {
        return mUrl.hashCode();
    }

    public String getUrl() {
        return mUrl;
    }
}
