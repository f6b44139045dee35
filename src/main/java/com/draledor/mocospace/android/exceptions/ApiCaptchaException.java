/*
 * Exception for a server error that also carries a captcha image path. The JSON constructor reads
 * the first element of the array keyed by the class's simple name.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class ApiCaptchaException extends ApiRuntimeException {
    private static final long serialVersionUID = 1L;

    private String imagePath;


    public ApiCaptchaException(JSONObject json) throws JSONException {
        super(json);
        // The parent constructor has already read "message" from this same element. A missing key
        // or an empty array throws JSONException.
        JSONArray jsonArray = json.getJSONArray(getClass().getSimpleName());
        JSONObject child = jsonArray.getJSONObject(0);
        imagePath = child.getString("imagePath");
    }


    public String getImagePath() {
        return imagePath;
    }


    public ApiCaptchaException(String message, String imagePath) {
        super(message);
        this.imagePath = imagePath;
    }
}
