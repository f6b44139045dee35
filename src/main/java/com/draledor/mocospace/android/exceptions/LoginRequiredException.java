/*
 * Exception signalling that login is required. The JSON form reads its message under
 * "LoginRequiredException", while the no-arg and Throwable forms leave getMessage returning null.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequiredException extends ApiRuntimeException {
    private static final long serialVersionUID = 1L;

    public LoginRequiredException(JSONObject json) throws JSONException {
        super(json);
    }


    public LoginRequiredException() {
        super();
    }


    public LoginRequiredException(String msg) {
        super(msg);
    }


    public LoginRequiredException(Throwable throwable) {
        super(throwable);
    }
}
