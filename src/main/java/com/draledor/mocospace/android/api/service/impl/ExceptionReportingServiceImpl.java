/*
 * Sends error reports to the server as plain text built from a message and the full chain of
 * causes. reportError logs on the caller's thread, then builds and sends the report on the
 * application executor, so the caller never waits for sending and never sees its failures.
 * buildErrorMessage walks the cause chain recursively and appends each throwable's class, message
 * and stack frames. convertException returns the same text without sending it.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.os.Build;
import android.util.Log;

import com.draledor.mocospace.android.api.service.ExceptionReportingService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.ApiServiceException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

public class ExceptionReportingServiceImpl implements ExceptionReportingService {
    private static final ExceptionReportingService instance = new ExceptionReportingServiceImpl();

    /**
     * An instance field set from the runtime class name, so it reads
     * "ExceptionReportingServiceImpl".
     */
    private final String LOG_TAG = getClass().getSimpleName();

    public static ExceptionReportingService getInstance() {
        return instance;
    }

    private ExceptionReportingServiceImpl() {
    }

    @Override
    public void reportError(final String message, final Throwable throwable) {
        Log.e(LOG_TAG, "Reporting error", throwable);
        MocoApplication.execute(new Runnable() {
            @Override
            public void run() {
                // Example: message "boom" with an IllegalStateException("bad") gives "message:
                // boom", then "Caused by: java.lang.IllegalStateException(bad)", then one line per
                // stack frame.
                StringBuilder errorString = new StringBuilder("message: ").append(message);

                if (throwable != null)
                    buildErrorMessage(errorString, throwable);

                // The user is looked up when the task runs, not when reportError is called. With
                // no logged-in user, null is sent as the username.
                User user = MocoApplication.getLoggedInUser();
                RequestJob job = new RequestJob("/servlet/api/error/reportErrorWithoutSession.do", null,
                        new Pair<String, Object>("error", errorString),
                        new Pair<String, Object>("appVersion", MocoApplication.getAppVersion()),
                        new Pair<String, Object>("osVersion", Build.VERSION.RELEASE),
                        new Pair<String, Object>("deviceInfo", Build.BRAND + "/" + Build.DEVICE),
                        new Pair<String,Object>("username", user != null ? user.getName() : null));
                // A POST to the no-session endpoint with setRequiresLogin(false), so errors can be
                // reported before login.
                job.setIsPost(true);
                job.setRequiresLogin(false);

                Future<Void> future = ConnectionServiceImpl.makeServiceRequest(job);

                try {
                    // Waiting here only holds the background thread for up to 45 time units. The
                    // outcome is returned nowhere.
                    future.get(45L, ConnectionServiceImpl.timeUnit);
                } catch (ExecutionException e) {
                    // Causes other than IOException and ApiServiceException are dropped without
                    // being logged.
                    if (e.getCause() instanceof IOException) {
                        // we don't care for IOException
                    } else if (e.getCause() instanceof ApiServiceException) {
                        // API failures are only logged
                        Log.e(LOG_TAG, "reportError", e.getCause());
                    }
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "reportError", e.getCause());
                } catch (TimeoutException e) {
                    // ignored
                }
            }
        });
    }

    /**
     * Recursion stops at the first null cause. When getMessage is null the localized message is
     * used instead, and a null there is appended as "null".
     */
    private void buildErrorMessage(StringBuilder errorString, Throwable throwable) {
        if (throwable != null) {
            errorString.append("\nCaused by: ").append(throwable.getClass().getName()).append("(")
                    .append(throwable.getMessage() == null ? throwable.getLocalizedMessage() : throwable.getMessage()).append(")");

            for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
                // Each frame is written as Class.method:line. The line number is negative when the
                // frame has none.
                errorString.append("\n").append(stackTraceElement.getClassName()).append(".").append(stackTraceElement.getMethodName()).append(":").append(stackTraceElement.getLineNumber());
            }

            buildErrorMessage(errorString, throwable.getCause());

        }
    }

    /**
     * A null e appends nothing, so the result is an empty string.
     */
    @Override
    public String convertException(Throwable e) {
        StringBuilder sb = new StringBuilder();

        buildErrorMessage(sb, e);

        return sb.toString();
    }
}
