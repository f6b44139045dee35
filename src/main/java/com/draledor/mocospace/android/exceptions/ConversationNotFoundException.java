/*
 * Exception for a missing conversation. It is built only from a JSON payload keyed
 * "ConversationNotFoundException", whose first element supplies the message.
 */
package com.draledor.mocospace.android.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class ConversationNotFoundException extends ApiRuntimeException {
    private static final long serialVersionUID = 1L;

    public ConversationNotFoundException(JSONObject json) throws JSONException {
        super(json);
    }
}
