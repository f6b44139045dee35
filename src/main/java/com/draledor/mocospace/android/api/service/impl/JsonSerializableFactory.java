/*
 * Turns a JSON response string into objects of a requested type. deserializeJSONResponse expects a
 * JSON object holding an array under the type's simple name, or for Map, a flat object that is
 * copied into one map. It then returns the whole list or just its first item. deserialize builds
 * each item from one array slot. JsonSerializable types are made through a JSONObject constructor,
 * and strings, dates, numbers and booleans are read with direct getters.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.util.Log;

import com.draledor.mocospace.android.entities.JsonSerializable;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSerializableFactory {
    protected static Object deserializeJSONResponse(Class<?> returnType, boolean resultIsCollection, String responseString)
            throws JSONException {
        // A null type, null text or whitespace-only text all yield null. Even a collection request
        // then gets null rather than an empty list.
        if (returnType == null || responseString == null || responseString.trim().length() == 0) {
            return null;
        }

        List<Object> returnVal;

        JSONArray jsonArray;
        int len;

        // Map responses are not looked up by name. Every top-level key is copied, and nested
        // values stay as org.json objects such as JSONObject or JSONArray.
        if (Map.class.equals(returnType)) {
            JSONObject responseJson = new JSONObject(responseString);
            Iterator<String> keys = responseJson.keys();
            Map<String, Object> responseMap = new HashMap<String, Object>();
            while (keys.hasNext()) {
                String key = keys.next();
                responseMap.put(key, responseJson.get(key));
            }
            returnVal = Arrays.<Object>asList(responseMap);
        } else {
            JSONObject responseJson = new JSONObject(responseString);
            // Example: returnType User with the response {"User":[{...},{...}]} reads the two-item
            // array. A missing key gives an empty list, not an error.
            if (responseJson.has(returnType.getSimpleName())) {
                jsonArray = responseJson.getJSONArray(returnType.getSimpleName());

                len = jsonArray.length();
                Object[] resultArray = new Object[len];
                for (int i = 0; i < len; i++) {
                    try{
                        // An item that fails leaves null in its slot, so the list keeps its length
                        // and order. JSON errors are reported to the server, and other errors are
                        // only logged.
                        resultArray[i] = deserialize(returnType, jsonArray, i);
                    } catch (JSONException je){
                        ExceptionReportingServiceImpl.getInstance().reportError("Error build "+returnType.getSimpleName()+" from json: "+ jsonArray.get(i), je);
                    } catch (Exception e){
                        Log.e(JsonSerializable.class.getSimpleName(), "Error parsing jsonArray segment "+i+": " + jsonArray.toString(),e);
                    }
                }

                returnVal = Arrays.asList(resultArray);
            } else {
                returnVal = Collections.emptyList();
            }
        }
        if (returnType == null || resultIsCollection) {
            return returnVal;
        } else if (returnVal == null || returnVal.isEmpty()) {
            return null;
        } else {
            // Returns the first element, which is null if that item failed to build.
            return returnVal.get(0);
        }
    }

    /**
     * Needs an accessible constructor taking a JSONObject for JsonSerializable types. Dates are
     * read as epoch milliseconds, and boxed and primitive classes are treated alike. Any other
     * type, Map included, throws UnsupportedOperationException.
     */
    public static Object deserialize(Class<?> clazz, JSONArray jsonArray, int index)
            throws  IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        Object obj;
        if(JsonSerializable.class.isAssignableFrom(clazz))
            obj = clazz.getDeclaredConstructor(JSONObject.class).newInstance(jsonArray.getJSONObject(index));
        else if (clazz == String.class)
            obj = jsonArray.getString(index);
        else if (Date.class.isAssignableFrom(clazz))
            obj = new Date(jsonArray.getLong(index));
        else if (clazz == Integer.class || clazz == int.class)
            obj = jsonArray.getInt(index);
        else if (clazz == Double.class || clazz == double.class)
            obj = jsonArray.getDouble(index);
        else if (clazz == Long.class || clazz == long.class)
            obj = jsonArray.getLong(index);
        else if (clazz == Boolean.class || clazz == boolean.class)
            obj = jsonArray.getBoolean(index);
        else throw new UnsupportedOperationException(clazz.getName()+" is not supported!");
        return obj;
    }
}
