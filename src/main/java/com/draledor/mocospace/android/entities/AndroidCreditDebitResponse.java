/*
 * Holds the three string fields of a credit or debit response, filled either through setters after
 * the empty constructor or from a JSON object.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONObject;

public class AndroidCreditDebitResponse implements JsonSerializable {

	private static final long serialVersionUID = 4040827712304438319L;

	private String debitResult;
	private String notificationId;
	private String mocoNonce;
	
	public AndroidCreditDebitResponse() {
		
	}
	
	/**
	 * optString returns an empty string rather than null for an absent key, so these fields are
	 * not null after this constructor, while the empty constructor leaves all three null.
	 */
	public AndroidCreditDebitResponse(JSONObject jObj) {
		this.debitResult = jObj.optString("debitResult");
		this.notificationId = jObj.optString("notificationId");
		this.mocoNonce = jObj.optString("mocoNonce");
	}

	public String getDebitResult() {
		return debitResult;
	}

	public void setDebitResult(String debitResult) {
		this.debitResult = debitResult;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	public String getMocoNonce() {
		return mocoNonce;
	}

	public void setMocoNonce(String mocoNonce) {
		this.mocoNonce = mocoNonce;
	}

	@Override
	public String toString() {
		return "[AndroidCreditDebitResponse: debitResult=" + this.debitResult + 
				", notificationId=" + this.notificationId + 
				", mocoNonce=" + this.mocoNonce + "]";
	}
}
