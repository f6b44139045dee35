/*
 * A java.util.Properties filled from every key of a JSON object; each value is read through
 * getString, so a number is stored as its string form.
 */
package com.draledor.mocospace.android.entities;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Properties extends java.util.Properties implements JsonSerializable {

	private static final long serialVersionUID = 1L;
	
	public Properties(JSONObject jsonObject) throws JSONException {
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			put(key, jsonObject.getString(key));
		}
	}

}
