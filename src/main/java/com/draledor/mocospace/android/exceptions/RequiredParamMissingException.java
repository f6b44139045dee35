/*
 * Exception for a missing request parameter. It is built only from a JSON payload keyed
 * "RequiredParamMissingException", whose first element holds the message.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class RequiredParamMissingException extends ApiRuntimeException {
    private static final long serialVersionUID = 1L;

    public RequiredParamMissingException(JSONObject json) throws JSONException {
        super(json);
    }
}
