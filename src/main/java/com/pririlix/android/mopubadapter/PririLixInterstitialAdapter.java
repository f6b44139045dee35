/*
 * Connects MoPub's interstitial custom-event calls to the AdMarvel SDK in two stages.
 * loadInterstitial checks for API 14 and above and initializes AdMarvel once per process when the
 * context is an Activity. It extracts pid, sid and targetParams from the server extras, merges
 * target params through generateTargetParams, and requests an interstitial with an internal
 * listener that receives both MoPub's listener and this adapter. showInterstitial later displays
 * the ad through the same AdMarvelInterstitialAds object, using the Activity stored by
 * loadInterstitial, so it depends on a prior load.
 */
package com.pririlix.android.mopubadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

public class PririLixInterstitialAdapter extends CustomEventInterstitial {

	/**
	 * Static and shared by all interstitial adapter instances; it is independent of the banner
	 * adapter's flag of the same name.
	 */
	static boolean isAdMarvelInitalized = false;
	private Context mContext;
	private AdMarvelInterstitialAds adMarvelInterstitialAds;
	/**
	 * Not assigned anywhere in this class; showInterstitial passes whatever it holds to
	 * displayInterstitial.
	 */
	public AdMarvelAd adMarvelInterstitialAd;
	/**
	 * Starts null and is not reassigned here; its current value is handed to displayInterstitial.
	 */
	AdMarvelUtils.SDKAdNetwork adMarvelSdkAdNetwork = null;
	
	
	/**
	 * Same parsing as the banner adapter. For example, "gender:m|age:|a:b:c" yields {gender=m}:
	 * "age:" loses its empty trailing part, and "a:b:c" has three parts, so both are skipped.
	 */
	private Map<String, Object> generateTargetParams(Map<String, Object> localExtras, String targetParamsString){
		
		Logging.log("PririLixMoPubAdapter : generateTargetParams");
		Map<String, Object> targetParams = new HashMap<String, Object>();
	
		
		// Server-side target params come as "key:value|key:value"
		if(targetParamsString != null && targetParamsString.length() > 0){
		
			String[] targetParamsStringsArray =  targetParamsString.split("\\|");
			if(targetParamsStringsArray != null && targetParamsStringsArray.length > 0){
				
				for (int i = 0; i < targetParamsStringsArray.length; i++) {
					
					String[] targetParamStringArray = targetParamsStringsArray[i].split("\\:");
					if(targetParamStringArray != null && targetParamStringArray.length == 2 &&  targetParamStringArray[0].length() > 0 && targetParamStringArray[1].length() > 0){
						
						targetParams.put(targetParamStringArray[0], targetParamStringArray[1]);						
					}
				}
			}
		}
		
		// Local "OMW_TargetParams" entries override server pairs with the same key. A non-Map
		// value throws on the cast and is caught, leaving the server pairs.
		if(localExtras != null && localExtras.size() > 0){
			
			try {
				Object locTargetParams = localExtras.get("OMW_TargetParams");
				if(locTargetParams != null && ((Map) locTargetParams).size() > 0)
					targetParams.putAll((Map) locTargetParams);
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return targetParams;
	}

	@Override
	protected void loadInterstitial(Context context,final CustomEventInterstitialListener interstitialListener, final Map<String, Object> localExtras,final Map<String, String> serverExtras) {
		
		Logging.log("PririLixMoPubAdapter : loadInterstital");
		
		int osVersion = Build.VERSION.SDK_INT;
		if(osVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			
			// Stored so that showInterstitial can display the ad in this same context later.
			mContext = context;
			
			if (!isAdMarvelInitalized) {
				// Initialization runs only for an Activity and sets the flag only then, so a
				// non-Activity context is retried on the next load.
				if (mContext instanceof Activity) {
					Logging.log("PririLixMoPubAdapter: Initalizing AdMarvel SDK with Adapter Version - "+AdapterVersion.VERSION);
					HashMap<AdMarvelUtils.SDKAdNetwork, String> keyMap = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
					AdMarvelUtils.initialize((Activity)mContext, keyMap);
					isAdMarvelInitalized = true;
				}
			}

			try {

				// The listener gets this adapter as well as MoPub's listener.
				PririLixInternalInterstitialListener internalListener = new PririLixInternalInterstitialListener(interstitialListener, this);
				
				String pid = null;
				String sid = null;
				String targetParamsString = null;
				if(serverExtras != null && serverExtras.size() > 0){
					
					// Keys match case-insensitively after trimming; for repeated keys, the entry
					// the map yields last wins.
					for (Map.Entry<String, String> entry : serverExtras.entrySet()) {
						
					      if(entry.getKey().trim().equalsIgnoreCase("pid")){
					    	  pid = entry.getValue().trim();
					    	  continue;
					      }
					      
					      if(entry.getKey().trim().equalsIgnoreCase("sid")){
					    	  sid = entry.getValue().trim();
					    	  continue;
					      }

					      if(entry.getKey().trim().equalsIgnoreCase("targetParams")){
					    	  targetParamsString = entry.getValue().trim();
					    	  continue;
					      }
					 }
				}

				// An absent or blank pid or sid ends the load with NETWORK_NO_FILL and no
				// interstitial object is created.
				if( (pid == null || pid.length() == 0) || (sid == null || sid.length() == 0)){
					
					interstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
					return;
				}
				
				Map<String, Object> targetParamsMap = generateTargetParams(localExtras, targetParamsString);

				// The new object replaces any earlier one, and showInterstitial displays through
				// whichever object the latest load created.
				adMarvelInterstitialAds = new AdMarvelInterstitialAds(context, 0,
						0x726d6d, 0xff00, 0);
				adMarvelInterstitialAds.setListener(internalListener);
				adMarvelInterstitialAds.setEnableClickRedirect(true);
				adMarvelInterstitialAds.requestNewInterstitialAd(context,targetParamsMap, pid,sid);				

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}else{
			
			// Older platforms receive NETWORK_NO_FILL without any SDK work.
			Logging.log("MoPub not supported for Android verdsion < 14. Current version is "+osVersion);	
			
			if (interstitialListener != null) {
				interstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
		}
		
	}

	@Override
	protected void onInvalidate() {	
		// Only logs; mContext and the interstitial object stay referenced.
		Logging.log("PririLixMoPubAdapter: onInvalidate");
	}

	@Override
	protected void showInterstitial() {
		Logging.log("PririLixMoPubAdapter: showInterstitial");
		// Display needs an Activity; with any other context, or none, the call does nothing and
		// reports nothing.
		if(mContext != null && mContext instanceof Activity){
			Logging.log("PririLixMoPubAdapter: Displaying Interstitial Ad");
			adMarvelInterstitialAds.displayInterstitial((Activity)mContext, adMarvelSdkAdNetwork , adMarvelInterstitialAd);
		}
	}
}
