/*
 * Unchecked base exception for API errors. Its message comes from a server JSON payload or a plain
 * string, and getMessage returns only this stored message, never the one held by RuntimeException.
 */
package com.draledor.mocospace.android.exceptions;

import com.draledor.mocospace.android.entities.JsonSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class ApiRuntimeException extends RuntimeException implements JsonSerializable {
    private static final long serialVersionUID = 1L;

    private String message;


    public ApiRuntimeException() {
        super();
    }


    public ApiRuntimeException(JSONObject json) throws JSONException {
        super();
        // The array is looked up under the runtime class's simple name, so a
        // LoginRequiredException needs the key "LoginRequiredException". Only element 0 is read.
        JSONArray jsonArray = json.getJSONArray(getClass().getSimpleName());
        JSONObject child = jsonArray.getJSONObject(0);
        message = child.getString("message");
    }


    public ApiRuntimeException(String message) {
        super();
        this.message = message;
    }


    public ApiRuntimeException(Throwable throwable) {
        super(throwable);
    }


    /**
     * Returns null after the no-arg or Throwable constructors, even when a cause was given.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
