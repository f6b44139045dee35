/*
 * Read-only summary of a message thread between an initiator and a responder, built only from
 * JSON. Both user objects are required and raise JSONException when absent, while the flags and
 * counts default to false and 0.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class InstantMessageConversation implements JsonSerializable {
	
	private static final long serialVersionUID = 1L;
	
	private User initiator;
    private User responder;
    /**
     * Unread state is kept separately for each side, but unreadMessageCount is a single number
     * that is not split by side.
     */
    private boolean unreadMessagesForInitiator;
    private int unreadMessageCount;
    private int messageCount;
    private boolean unreadMessagesForResponder;
    
    public InstantMessageConversation(JSONObject jsonObject) throws JSONException {
		this.initiator = new User(jsonObject.getJSONObject("initiator"));
		this.responder = new User(jsonObject.getJSONObject("responder"));
		this.unreadMessagesForInitiator = jsonObject.optBoolean("unreadMessagesForInitiator");
		this.unreadMessageCount = jsonObject.optInt("unreadMessageCount");
		this.messageCount = jsonObject.optInt("messageCount");
		this.unreadMessagesForResponder = jsonObject.optBoolean("unreadMessagesForResponder");
	}

	public User getInitiator() {
		return initiator;
	}

	public User getResponder() {
		return responder;
	}

	public boolean isUnreadMessagesForInitiator() {
		return unreadMessagesForInitiator;
	}

	public boolean isUnreadMessagesForResponder() {
		return unreadMessagesForResponder;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public int getMessageCount() {
		return messageCount;
	}
	
}
