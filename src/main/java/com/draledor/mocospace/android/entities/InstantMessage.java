/*
 * Carries one instant message between two users with its timestamp, read flag and display colours.
 * The local constructor stamps the current time and marks the message unread. The JSON constructor
 * reads the server fields and builds both users, and it throws JSONException when either user
 * object is missing.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantMessage implements JsonSerializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both constructors overwrite this value; a timestamp missing from the JSON becomes 0.
	 */
	private long timestamp = -1;
	private String content;
	private User toUser;
	private User fromUser;
	private boolean isRead;
	
	private String textColor;
	private String bgColor;
	
	public InstantMessage(String content, User toUser, User fromUser, String textColor, String bgColor) {
		this.timestamp = System.currentTimeMillis();
		this.content = content;
		this.toUser = toUser;
		this.fromUser = fromUser;
		this.isRead = false;
		this.textColor = textColor;
		this.bgColor = bgColor;
	}

	public InstantMessage(JSONObject jsonObject) throws JSONException {
		this.timestamp = jsonObject.optLong("timestamp");
		this.content = jsonObject.optString("content");
		this.toUser = new User(jsonObject.getJSONObject("toUser"));
		this.fromUser = new User(jsonObject.getJSONObject("fromUser"));
		this.isRead = jsonObject.optBoolean("isRead");

		// Colours are taken only as a pair: if either key is missing, both fall back to the hex
		// defaults below.
		if(jsonObject.has("textColor") && jsonObject.has("bgColor")) {
			this.textColor = jsonObject.getString("textColor");
			this.bgColor = jsonObject.getString("bgColor");
		}else {
			this.textColor = "000000";
			this.bgColor = "FFFFFF";
		}
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public String getContent() {
		return content;
	}

	public User getToUser() {
		return toUser;
	}

	public User getFromUser() {
		return fromUser;
	}

	public boolean isRead() {
		return isRead;
	}
	
	public String getTextColor() {
		return textColor;
	}

	public String getBgColor() {
		return bgColor;
	}
}
