/*
 * Keeps the SDK's lasting state as keys of one private SharedPreferences file: app key, user id,
 * timestamps, offers and user demographics. It also turns backend JSON into Offer and
 * UserDemographics objects. Every save goes through commit(), so the value is written when the
 * call returns. Reads go through getSP, so a null context yields null, -1 or no object. Offers are
 * stored as one re-serialized JSON array and decoded one object at a time by decodeOffer.
 * Demographics are written as four keys together and read back only while the gender key exists.
 */
package com.torvirix.apprecsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of AppreciateSDK and AppOffers. The SDK's state is kept in its own SharedPreferences
 * file. Reads with a null context give the "never saved" value.
 */
public class SDKUtils {

	private static final String MODULE_NAME = "[SDKUtils]";
	private static final String TAG = "asdk";

	/**
	 * Name of the preferences file that holds every key below; changing it leaves all earlier
	 * saved SDK state unread.
	 */
	private static final String SP_NAME = "AppreciateSDK";
	private static final String SP_KEY_APP_KEY = "appKey";
	private static final String SP_KEY_USER_ID = "userId";
	private static final String SP_KEY_LAST_PHASHES_TIMESTAMP = "lastPHashesTimestamp";
	private static final String SP_KEY_LAST_OFFERS_REQUEST_TIMESTAMP = "lastOffersRequestTimestamp";
	private static final String SP_KEY_OFFERS_JSON = "offersJSON";
	/**
	 * The four ud keys are only written together, by setUserDemographicsToSP.
	 */
	private static final String SP_KEY_UD_GENDER = "udGender";
	private static final String SP_KEY_UD_AGE = "udAge";
	private static final String SP_KEY_UD_ETHNICITY = "udEthnicity";
	private static final String SP_KEY_UD_ACCURACY = "udAccuracy";

	/** Keys of an offer in the get_offers reply. */
	private static final String OFFER_KEY_ID = "id";
	private static final String OFFER_KEY_NAME = "name";
	private static final String OFFER_KEY_PRICE = "price";
	private static final String OFFER_KEY_DESCRIPTION = "description";
	private static final String OFFER_KEY_ICON = "icon";
	private static final String OFFER_KEY_URL = "url";

	/**
	 * MODE_PRIVATE keeps the file to this app. A null context gives null here, which the read
	 * helpers turn into their default values.
	 */
	private static SharedPreferences getSP(Context context) {
		return context == null ? null : context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(Context context, String key) {
		SharedPreferences sp = getSP(context);
		return sp == null ? null : sp.getString(key, null);
	}

	/**
	 * Logs every stored key and value at verbose level, including the user id and the offers JSON;
	 * does nothing for a null context.
	 */
	public static void logAllSharedPreferences(Context context) {
		SharedPreferences sp = getSP(context);
		if (sp == null)
			return;
		for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
			Log.v(TAG, MODULE_NAME + " " + entry.getKey() + " = " + entry.getValue());
		}
	}

	/**
	 * Like every save here, this needs a non-null context, since getSP gives null for a null one
	 * and edit() is called on the result.
	 */
	public static void saveAppKeyInSP(Context context, String strAppKey) {
		getSP(context).edit().putString(SP_KEY_APP_KEY, strAppKey).commit();
	}

	public static String getAppKeyFromSP(Context context) {
		return getString(context, SP_KEY_APP_KEY);
	}

	public static void saveUserIDInSP(Context context, String strUserId) {
		getSP(context).edit().putString(SP_KEY_USER_ID, strUserId).commit();
	}

	public static String getUserIdFromSP(Context context) {
		return getString(context, SP_KEY_USER_ID);
	}

	public static void saveLastPHashesTimestamp(Context context, long lTimestamp) {
		getSP(context).edit().putLong(SP_KEY_LAST_PHASHES_TIMESTAMP, lTimestamp).commit();
	}

	/** @return the saved time in ms, or -1 when it was never saved */
	public static long getLastPHashesTimestamp(Context context) {
		SharedPreferences sp = getSP(context);
		return sp == null ? -1 : sp.getLong(SP_KEY_LAST_PHASHES_TIMESTAMP, -1);
	}

	public static void saveLastOffersRequestTimestampInSP(Context context, long lTimestamp) {
		getSP(context).edit().putLong(SP_KEY_LAST_OFFERS_REQUEST_TIMESTAMP, lTimestamp).commit();
	}

	/** @return the device's ANDROID_ID */
	public static String getDeviceId(Context context) {
		// A null context returns null without touching Settings.Secure.
		if (context == null)
			return null;
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** @return the lowercase hex MD5 hashes of the installed packages' names */
	public static JSONArray generatePkgs(Context context) {
		JSONArray pkgs = new JSONArray();
		// Flag 0 asks for no extra PackageInfo details, since only packageName is used. The
		// context must be non-null here.
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo info : packages) {
			// Each package name becomes a 32-character hash, in the order PackageManager returns
			// the packages.
			pkgs.put(md5Hex(info.packageName));
		}
		return pkgs;
	}

	private static String md5Hex(String str) {
		try {
			// The name's UTF-8 bytes are hashed; MD5 always yields 16 bytes.
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so byte -1 becomes 255 and prints as
				// "ff". %02x pads small values, so 10 prints as "0a". 16 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Checked exceptions from the digest or the encoding are rethrown unchecked, so
			// callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Stores the offers of a get_offers reply, a JSON array of offers.
	 * @throws JSONException if the reply is not a JSON array
	 */
	public static void setOffersJSON(Context context, String strRes) throws JSONException {
		// Parsing comes first, so a reply that is not a JSON array throws before anything is
		// written and the previously stored offers stay.
		JSONArray offers = new JSONArray(strRes);
		// What is stored is the array as JSONArray re-serializes it, not the raw reply, so
		// whitespace and formatting can differ from what the backend sent.
		getSP(context).edit().putString(SP_KEY_OFFERS_JSON, offers.toString()).commit();
	}

	/** @return the stored offers array as a string, or null when none were stored */
	public static String getOffersJsonFromSP(Context context) {
		return getString(context, SP_KEY_OFFERS_JSON);
	}

	/**
	 * Decodes one offer of the get_offers reply: id, name, price, description, icon (a Base64
	 * image) and url.
	 * @throws JSONException if the offer has no id or name
	 */
	public static Offer decodeOffer(JSONObject jo) throws JSONException {
		// getString makes id and name required, and a missing one throws. Price defaults to 0, and
		// description and url to the empty string. A missing icon gives an AdImage built from an
		// empty string. optInt also takes a numeric string, so "5" gives 5.
		return new Offer(jo.getString(OFFER_KEY_ID), jo.getString(OFFER_KEY_NAME), jo.optInt(OFFER_KEY_PRICE, 0),
				jo.optString(OFFER_KEY_DESCRIPTION, ""), new AdImage(jo.optString(OFFER_KEY_ICON, "")), jo.optString(OFFER_KEY_URL, ""));
	}

	/**
	 * Parses a get_demographics reply, a JSON object with the keys set_demographics posts.
	 * @return the demographics, or null when the reply holds none of them
	 * @throws JSONException if the reply is not a JSON object
	 */
	public static UserDemographics parseUserDemographics(String strUserDemographics) throws JSONException {
		JSONObject jo = new JSONObject(strUserDemographics);
		// The reply counts as empty only when all four keys are absent; any one of them is enough
		// to build an object.
		if (!jo.has(AppreciateSDK.REQ_KEY_GENDER) && !jo.has(AppreciateSDK.REQ_KEY_AGE)
				&& !jo.has(AppreciateSDK.REQ_KEY_ETHNICITY) && !jo.has(AppreciateSDK.REQ_KEY_ACCURACY))
			return null;
		// Absent keys fall back to defaults. For example, a reply holding only the age key gives
		// GENDER_UNKNOWN, ETHNICITY_UNKNOWN and ACCURACY_UNKNOWN. The accuracy is read as a double
		// and narrowed to float.
		return new UserDemographics(jo.optString(AppreciateSDK.REQ_KEY_GENDER, AppreciateSDK.GENDER_UNKNOWN),
				jo.optString(AppreciateSDK.REQ_KEY_AGE, ""),
				jo.optString(AppreciateSDK.REQ_KEY_ETHNICITY, AppreciateSDK.ETHNICITY_UNKNOWN),
				(float) jo.optDouble(AppreciateSDK.REQ_KEY_ACCURACY, AppreciateSDK.ACCURACY_UNKNOWN));
	}

	public static void setUserDemographicsToSP(Context context, UserDemographics userDemographics) {
		// All four values go through one editor and one commit, so they are stored together.
		// putString with a null value removes that key instead, so a null gender makes the read
		// side see nothing stored.
		getSP(context).edit()
				.putString(SP_KEY_UD_GENDER, userDemographics.getGender())
				.putString(SP_KEY_UD_AGE, userDemographics.getAge())
				.putString(SP_KEY_UD_ETHNICITY, userDemographics.getEthnicity())
				.putFloat(SP_KEY_UD_ACCURACY, userDemographics.getAccuracy())
				.commit();
	}

	/** @return the stored demographics, or null when none were stored */
	public static UserDemographics getUserDemographicsFromSP(Context context) {
		SharedPreferences sp = getSP(context);
		// The gender key's presence stands for the whole set, because setUserDemographicsToSP
		// writes all four keys at once.
		if (sp == null || !sp.contains(SP_KEY_UD_GENDER))
			return null;
		return new UserDemographics(sp.getString(SP_KEY_UD_GENDER, null), sp.getString(SP_KEY_UD_AGE, null),
				sp.getString(SP_KEY_UD_ETHNICITY, null), sp.getFloat(SP_KEY_UD_ACCURACY, AppreciateSDK.ACCURACY_UNKNOWN));
	}
}
