/*
 * Exception for a refused request, built either from a JSON payload keyed "NotAuthorizedException"
 * or from a plain message string.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class NotAuthorizedException extends ApiRuntimeException {
    private static final long serialVersionUID = 1L;

    public NotAuthorizedException(JSONObject json) throws JSONException {
        super(json);
    }


    public NotAuthorizedException(String message) {
        super(message);
    }
}
