// Stand-in for Google Analytics' com.google.android.gms.analytics.StandardExceptionParser:
// describes an exception by its class and message and the thread it was thrown on.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /**
     * Ignores both arguments; Analytics uses the packages to pick the reported stack frame.
     */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return t.getClass().getName() + (t.getMessage() != null ? ": " + t.getMessage() : "") + " (thread " + threadName + ")";
    }
}
