/*
 * Holds one user's gender, age, ethnicity and accuracy as plain mutable values. AppreciateSDK gets
 * instances from SDKUtils, which parses them from the backend reply and reads and writes them in
 * SharedPreferences. The setters store values as given, with no checks.
 */
package com.torvirix.apprecsdk;

public class UserDemographics {
	
	private String mstrGender;
	private String mstrAge;
	private String mstrEthnicity;
	private float mfAccuracy;
	
	
	public UserDemographics(String gender, String age, String ethnicity, float accuracy) {
		setGender(gender);
		setAge(age);
		setEthnicity(ethnicity);
		setAccuracy(accuracy);
	}

	public String getGender() {
		return mstrGender;
	}

	public void setGender(String strGender) {
		this.mstrGender = strGender;
	}

	public String getAge() {
		return mstrAge;
	}

	public void setAge(String strAge) {
		this.mstrAge = strAge;
	}

	public String getEthnicity() {
		return mstrEthnicity;
	}

	public void setEthnicity(String strEthnicity) {
		this.mstrEthnicity = strEthnicity;
	}

	public float getAccuracy() {
		return mfAccuracy;
	}

	public void setAccuracy(float fAccuracy) {
		this.mfAccuracy = fAccuracy;
	}
	
	@Override
	public String toString() {
    	String strRes;
    	
    	// Null fields print as "null"; for example male, "30", "3" and 1 give [male,30,3,1.0].
    	strRes = "[" + mstrGender + "," +  mstrAge + "," + mstrEthnicity + "," + mfAccuracy + "]";
    	
    	return strRes;
    } 

}
