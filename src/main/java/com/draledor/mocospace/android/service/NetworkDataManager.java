/*
 * Base for data loaded in the background. getData returns the cached value at once and, if that
 * value is stale and a handler is given, queues one doRequest call on the app executor. The worker
 * stores the result and a timestamp, or records the error. Then, under dataRequestLock, it posts a
 * result or error message to the most recently supplied handler and clears currentRequest so a
 * later call can start again. Subclasses supply doRequest and getTTL and may enrich the message in
 * addData; the dataUpdated and currentError flags are read-once.
 */
package com.draledor.mocospace.android.service;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.draledor.mocospace.android.application.MocoApplication;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages the processing of long running network requests on a background thread,
 * so the UI remains responsive.
 *
 * One request, of the type specified by {@code <T>} can be outstanding at one time.
 *
 * Data from the last successful request is kept in an in-memory cache, which is returned
 * by {@link #getData(Handler)} whether or not it is still {@link #isDataStale() fresh}.
 *
 * When a request completes, the handler passed to {@link #getData(Handler)} receives a
 * {@link #MESSAGE_RESULT} or {@link #MESSAGE_ERROR} message, after {@link #addData(Message)}
 * has had a chance to add to it. The handler is only weakly referenced.
 *
 * @param <T> the return type
 */
public abstract class NetworkDataManager<T> {
    private static final String LOG_TAG = "Moco";
    public static final int MESSAGE_RESULT = 1;
    public static final int MESSAGE_PROGRESS = 2;
    public static final int MESSAGE_CANCEL = 3;
    public static final int MESSAGE_ERROR = 4;

    /**
     * volatile because the worker thread writes it and callers of getData read it without a lock.
     */
    private volatile T cachedData;
    /**
     * Uptime in milliseconds of the last successful request.
     *
     * The field is <0 if no request has completed yet or the data was marked stale.
     */
    private volatile long lastRequestTime = -1;

    /**
     * Replaced on every stale getData that has a handler, so a running request reports to the
     * latest caller rather than the one that started it.
     */
    private WeakReference<Handler> uiCallback;
    private Future<?> currentRequest; // if non-null, request in progress
    private final Object dataRequestLock = new Object();
    /**
     * Holds only errors that reach onError; getErrorState clears it when read.
     */
    private AtomicReference<Exception> currentError = new AtomicReference<>();
    /**
     * Set after a successful request and reset on error; isDataUpdated reads and clears it in one
     * atomic step, so only one caller sees true per update.
     */
    private AtomicBoolean dataUpdated = new AtomicBoolean(false);

    protected NetworkDataManager() {

    }

    public boolean isDataUpdated() {
        return dataUpdated.getAndSet(false);
    }

    /**
     * Determines if the cached data is considered stale or out of date.
     *
     * @return true if there is no cached data or if the data is stale
     */
    public boolean isDataStale() {
        // uptimeMillis stops during deep sleep, so sleeping time does not age the data. Example:
        // TTL 60000, last request at 10000 and now 70000 give a difference of 60000, which is >=
        // TTL, so the data is stale.
        long currRequestTime = SystemClock.uptimeMillis();
        return cachedData == null
            || (lastRequestTime < 0)
            || (currRequestTime < lastRequestTime) // clock went backwards
            || ((currRequestTime - lastRequestTime) >= getTTL());
    }

    public void markDataStale() {
        // Leaves cachedData in place, so getData still returns it while the next call with a
        // handler is forced to refresh.
        lastRequestTime = -1;
    }

    /**
     * @return The maximum time (in milliseconds) until regarded as "stale".
     */
    protected abstract int getTTL();

    public boolean isRequestInProgress() {
        // Read under dataRequestLock because currentRequest is only written under it.
        synchronized (dataRequestLock) {
            return currentRequest != null;
        }
    }

    /**
     * Immediately gets data managed by this manager. If the data is stale and a handler is given,
     * a background request is started (unless one is already running) and the handler is
     * notified on its event queue ({@link android.os.Looper}) when it completes.
     *
     * @param handler the handler to initiate a UI update; may be null.
     * @return the currently cached data, with arbitrary state as to validity, accuracy, completeness, etc.
     */
    public synchronized T getData(Handler handler) {
        // With a null handler, stale data is returned without starting a request.
        if (isDataStale() && handler != null) {
            synchronized (dataRequestLock) {
                uiCallback = new WeakReference<>(handler);
                // Only one request runs at a time; a second stale call just swaps the handler that
                // will be notified.
                if (currentRequest == null) {
                    // currentRequest is assigned while the lock is held, and the worker needs the
                    // same lock to clear it, so the worker's reset always comes after this
                    // assignment.
                    currentRequest = MocoApplication.execute(new Runnable() {
                        @Override
                        public void run() {
                            Exception error = null;
                            try {
                                // doRequest() may throw InterruptedException without declaring it
                                if (false) {
                                    // This unreachable throw lets the InterruptedException catch
                                    // below compile, since Java rejects catching a checked
                                    // exception that the try body cannot throw.
                                    throw (InterruptedException) null;
                                }
                                T result = doRequest();
                                dataUpdated.set(true);
                                cachedData = result;
                                // The timestamp is set only on success, so a failed request leaves
                                // the data stale and the next getData with a handler retries.
                                lastRequestTime = SystemClock.uptimeMillis();
                            } catch (CancellationException e) {
                                error = e;
                                Log.w(LOG_TAG, "Pending home tab request canceled");
                            } catch (InterruptedException e) {
                                error = e;
                                Log.w(LOG_TAG, "Pending home tab request interrupted");
                            } catch (Exception e) {
                                // Only this branch goes through onError, so cancellation and
                                // interruption never show up in getErrorState, though they still
                                // reach the handler as MESSAGE_ERROR.
                                error = e;
                                onError(e);
                            }

                            if (error != null) {
                                dataUpdated.set(false);
                            }

                            synchronized (dataRequestLock) {
                                // The handler may have been garbage-collected since it was
                                // registered; then no message is sent, but the request still
                                // clears itself below.
                                if (uiCallback != null) {
                                    Handler callback = uiCallback.get();
                                    if (callback != null) {
                                        Message message;
                                        if (error != null) {
                                            message = callback.obtainMessage(MESSAGE_ERROR, error);
                                        } else {
                                            message = callback.obtainMessage(MESSAGE_RESULT);
                                        }
                                        // addData runs on the worker thread inside
                                        // dataRequestLock, before the message is queued to the
                                        // handler's looper.
                                        addData(message);
                                        message.sendToTarget();
                                    }
                                }
                                // Cleared last, inside the lock, so isRequestInProgress stays true
                                // until the handler has been notified.
                                currentRequest = null;
                            }
                        }
                    });
                }
            }
        }
        return cachedData;
    }

    /**
     * Extension point.
     *
     * Adds data to the message on the background thread before sending it.
     *
     * @param message the message about to be sent to the handler
     */
    @SuppressWarnings("NoopMethodInAbstractClass")
    protected void addData(Message message) {
    }

    /**
     * Gets the error.
     *
     * Once retrieved via this method, error state is reset
     * until another error occurs.
     *
     * @return any error state for the current instance with respect to network connectivity.
     *          May be null.
     */
    public Exception getErrorState() {
        return currentError.getAndSet(null);
    }

    private void onError(Exception e) {
        Log.w(LOG_TAG, "Connectivity error", e);
        currentError.set(e);
    }

    protected abstract T doRequest();

    /**
     * Clears the cached data.
     */
    public void clearCachedData() {
        // Leaves lastRequestTime unchanged, but isDataStale treats null data as stale, so the next
        // getData with a handler reloads.
        cachedData = null;
    }

    public void cancelPendingRequests() {
        synchronized (dataRequestLock) {
            if (currentRequest != null) {
                // cancel(true) interrupts a running worker; clearing the reference lets the next
                // stale getData start a fresh request straight away.
                currentRequest.cancel(true);
                currentRequest = null;
            }
        }
    }
}
