/*
 * Exception for service-level API failures, built from a JSON payload keyed "ApiServiceException",
 * from a message string, or from a wrapped cause, in which case getMessage returns null.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class ApiServiceException extends ApiRuntimeException {
    private static final long serialVersionUID = 1L;

    public ApiServiceException(JSONObject json) throws JSONException {
        super(json);
    }


    public ApiServiceException(String msg) {
        super(msg);
    }


    public ApiServiceException(Throwable throwable) {
        super(throwable);
    }
}
