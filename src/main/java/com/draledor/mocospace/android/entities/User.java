/*
 * Describes a member profile, built either from explicit values or from a server JSON object.
 * Identity rests on uid alone: equals and hashCode both use it, so two objects with the same uid
 * but different names are equal and land in the same hash bucket. setStatus is the only mutator
 * and is synchronized, while the getters are not. Derived views are a compact age, gender and
 * location string and an online check.
 */
package com.draledor.mocospace.android.entities;

import org.json.JSONObject;

public class User implements JsonSerializable {
    
    private static final long serialVersionUID = -1077319390566483886L;
    /**
     * -1 marks a value that was not supplied; the JSON constructor replaces uid and age with 0
     * when they are absent, while ethnicity keeps -1.
     */
    private int uid = -1;
    private int age = -1;
    private int ethnicity = -1;
    private String name;
    private String image1;
    private String onlineSource;
    private String onlineStatus;
    private String onlineStatusMessage;
    private String about;
    private String status;    
    private String headline;
    private String from;
    private String areacode;    
    private boolean male;

	/**
	 * For any cases where we need to construct a user object with some information
	 */
	public User(int uid, int age, String name, String image1, String onlineSource, String onlineStatus, String onlineStatusMessage, String about, String status, String headline, String from, String areacode, boolean male, int ethnicity) {
		this.uid = uid;
		this.age = age;
		this.name = name;
		this.image1 = image1;
		this.onlineSource = onlineSource;
		this.onlineStatus = onlineStatus;
		this.onlineStatusMessage = onlineStatusMessage;
		this.about = about;
		this.status = status;
		this.headline = headline;
		this.from = from;
		this.areacode = areacode;
		this.male = male;
		this.ethnicity = ethnicity;
	}
    
    public User(JSONObject jsonObject) {
    	this.uid = jsonObject.optInt("uid");        
        // The null default makes absent text fields null rather than empty, and
        // getAgeGenderFromInfo and isOnline test for null.
        this.name = jsonObject.optString("name", null);
        this.image1 = jsonObject.optString("image1", null);
        this.age = jsonObject.optInt("age");
        // Any gender other than m, including a missing one, sets male to false and is shown as f.
        this.male = "m".equalsIgnoreCase(jsonObject.optString("gender"));
        this.onlineSource = jsonObject.optString("onlineSource", null);
        this.onlineStatus = jsonObject.optString("onlineStatus", null);
        this.onlineStatusMessage = jsonObject.optString("onlineStatusMessage", null);
        this.about = jsonObject.optString("about", null);
        this.status = jsonObject.optString("status", null);
        this.headline = jsonObject.optString("headline", null);
        this.from = jsonObject.optString("from", null);
        this.areacode = jsonObject.optString("areacode", null);
        this.ethnicity = jsonObject.optInt("ethnicity", -1);
    }
    
    public int getUid() {
        return uid;
    }
    
    public int getEthnicity() {
    	return ethnicity;
    }
    
    public String getName() {
        return name;
    }
    
    public String getImage1() {
        return image1;
    }
    
    public int getAge() {
        return age;
    }
    
    public boolean isMale() {
        return male;
    }
    
    public String getOnlineSource() {
        return onlineSource;
    }
    
    public String getOnlineStatus() {
        return onlineStatus;
    }
    
    public String getOnlineStatusMessage() {
        return onlineStatusMessage;
    }
    
    public String getAbout() {
        return about;
    }
    
    public String getStatus() {
        return status;
    }
    
    public String getHeadline() {
        return headline;
    }
    
    public String getFrom() {
        return from;
    }
    
    public String getAreacode() {
        return areacode;
    }
    
    public synchronized void setStatus(String status) {
        this.status = status;
    }
    
    public String getAgeGenderFromInfo() {
        StringBuilder s = new StringBuilder();

        // Example: age 25, male, from Paris gives "25m, Paris"; age 0 with no from gives just "f".
        if (this.getAge() > 0) {
        	s.append(this.getAge());
        }
        
        s.append(this.isMale() ? "m" : "f");

        if (this.getFrom() != null) {
        	s.append(", ").append(this.getFrom());
        }
        
        return s.toString();
    }
    
    @Override
    public boolean equals(Object o) {
        return (o instanceof User) && ((User) o).getUid()==this.uid;
    }
    
    @Override
    public int hashCode() {
        return getUid();
    }
    
    public boolean isOnline() {
        // A user counts as online when onlineSource is non-empty and the status is anything other
        // than invisible, compared ignoring case; a null status counts as visible.
        return this.getOnlineSource()!=null && this.getOnlineSource().length()!=0 && !"invisible".equalsIgnoreCase(this.getOnlineStatus());
    }
    
    @Override
    public String toString() {
        return "User-> uid: "+this.uid+", name: "+this.name;
    }
}
