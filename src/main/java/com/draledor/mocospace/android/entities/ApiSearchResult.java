/*
 * Wraps one page of typed search results together with a total count. The JSON constructor reads
 * the total and then, only when a type name is present, resolves it to a class in this package and
 * has JsonSerializableFactory build each array element; without a type the list stays empty.
 * Results are held in a CopyOnWriteArrayList, so the list that getSearchResults returns can be
 * iterated while entries are removed, and removeSearchResult keeps the total in step with those
 * removals.
 */
package com.draledor.mocospace.android.entities;

import com.draledor.mocospace.android.api.service.impl.JsonSerializableFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiSearchResult<T extends JsonSerializable> implements JsonSerializable {
    
    private static final long serialVersionUID = 1L;
    /**
     * May differ from the list size, because the JSON constructor and the two-argument list
     * constructor take it from the server or the caller.
     */
    private int totalNumberResults = 0;
    private CopyOnWriteArrayList<T> searchResults;
    
    public ApiSearchResult() {
        searchResults = new CopyOnWriteArrayList<T>();
        totalNumberResults = 0;
    }

    /**
     * A null list throws NullPointerException here, because size() is read after the setter has
     * skipped it.
     */
    public ApiSearchResult(List<T> searchResults) {
        this.setSearchResults(searchResults);
        this.totalNumberResults = searchResults.size();
    }
    
    public ApiSearchResult(List<T> searchResults, int totalNumberResults) {
    	this.setSearchResults(searchResults);
    	this.totalNumberResults = totalNumberResults;
    }

    public ApiSearchResult(JSONObject jObj) 
    		throws ClassNotFoundException, IllegalAccessException, InstantiationException, 
    		NoSuchMethodException, InvocationTargetException, JSONException {
    	
    	this.totalNumberResults = jObj.getInt("totalNumberResults");
    	JSONArray jArray = jObj.getJSONArray("searchResults");
    	List<T> searchResults = new ArrayList<T>(jArray.length());
    	
    	if (jObj.has("type")) {
    		// "type" is a simple class name resolved in this package, e.g. "User" gives
    		// com.draledor.mocospace.android.entities.User.
    		String clazzName = getClass().getPackage().getName() + "." + jObj.getString("type");
    		Class<T> clazz = (Class<T>) Class.forName(clazzName);
    		// This is the same array as jArray, and the loop bound is taken from jArray's length.
    		JSONArray results = jObj.getJSONArray("searchResults");
    		for (int i = 0; i < jArray.length(); i++) {
    			T obj = (T) JsonSerializableFactory.deserialize(clazz, results, i);
    			searchResults.add(obj);
    		}
    	}
    	
    	this.setSearchResults(searchResults);
    }
    
    public int getTotalNumberResults() {
        return totalNumberResults;
    }

    public List<T> getSearchResults() {
        return searchResults;
    }
    
    /**
     * Copies the given list, so later changes to the caller's list are not seen; a null argument
     * leaves the field unchanged, which is null in the list constructors.
     */
    private void setSearchResults(List<T> searchResults) {
    	if (searchResults != null) {
    		this.searchResults = new CopyOnWriteArrayList<T>(searchResults);
    	}
    }

	/**
	 * Removes the given object from the results and decreases the total number of results when it was found.
	 *
	 * @param objectToRemove the result to remove
	 * @return true if the object was removed
	 */
	public boolean removeSearchResult(Object objectToRemove) {
		boolean success = false;
		if (searchResults != null) {
			success = searchResults.remove(objectToRemove);
			if (success) {
				// Example: with a total of 40 and 20 held results, removing a present result gives
				// 39 and 19, while an absent one changes neither.
				totalNumberResults--;
			}
		}
		return success;
	}
}
