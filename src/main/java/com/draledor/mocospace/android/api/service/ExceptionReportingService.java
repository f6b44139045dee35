package com.draledor.mocospace.android.api.service;

/**
 * Sends error reports to the server.
 */
public interface ExceptionReportingService {
    /**
     * Reports an error in the background; the caller does not wait for the network.
     * @param message A description of what went wrong
     * @param throwable The cause, or null
     */
    void reportError(String message, Throwable throwable);

    /**
     * Renders a throwable and its causes with their stack frames as text.
     */
    String convertException(Throwable e);
}
