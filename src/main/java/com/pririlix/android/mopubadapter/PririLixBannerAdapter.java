/*
 * Connects MoPub's banner custom-event calls to the AdMarvel SDK. On API 14 and above, loadBanner
 * initializes AdMarvel once per process when given an Activity, then reads pid, sid and
 * targetParams from the server extras. It merges the target params with any local ones through
 * generateTargetParams. It then requests an ad on a new AdMarvelView whose internal listener wraps
 * MoPub's listener. Every failure it detects is reported as NETWORK_NO_FILL, and onInvalidate
 * drops the view and context that loadBanner stored.
 */
package com.pririlix.android.mopubadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

public class PririLixBannerAdapter extends CustomEventBanner {

	/**
	 * Shared by every banner adapter instance and separate from the interstitial adapter's flag.
	 * It is set only after initialize runs with an Activity, so a non-Activity context leaves it
	 * false and a later load tries again.
	 */
	static boolean isAdMarvelInitalized = false;

	private Context mContext;
	private AdMarvelView adMarvelView;
	
	
	/**
	 * Parses "key:value|key:value" pairs and keeps only pieces that split into exactly two
	 * non-empty parts. For example, "age:30|a:b:c|k:|x" yields {age=30}: "a:b:c" splits into 3
	 * parts, "k:" into 1 because split drops trailing empty strings, and "x" into 1.
	 */
	private Map<String, Object> generateTargetParams(Map<String, Object> localExtras, String targetParamsString){
		
		Logging.log("PririLixBannerAdapter - generateTargetParams");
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
		
		// Local entries are added after the server entries, so a key present in both ends with the
		// local value. If "OMW_TargetParams" is not a Map, the cast throws, the exception is
		// caught, and the server params alone are returned.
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
	protected void loadBanner(Context context,final CustomEventBannerListener bannerListener, final Map<String, Object> localExtras, final Map<String, String> serverExtras) {
		Logging.log("PririLixBannerAdapter - loadBanner");
		
		int osVersion = Build.VERSION.SDK_INT;
		// Below API 14 nothing is requested and the listener, if present, gets NETWORK_NO_FILL.
		if(osVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			
			mContext = context;
			if(!isAdMarvelInitalized){
				
				// AdMarvel initialization needs an Activity; when it is skipped, the ad request
				// below still goes ahead.
				if(mContext instanceof Activity){
					Logging.log("PririLixBannerAdapter: Initalizing AdMarvel SDK with Adapter Version - "+AdapterVersion.VERSION);
					HashMap<AdMarvelUtils.SDKAdNetwork, String> keyMap = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
					AdMarvelUtils.initialize((Activity)mContext, keyMap);
					isAdMarvelInitalized = true;
				}
			}
			try {
				
				// With a null listener or a null context, no ad is requested and nothing is
				// reported.
				if(bannerListener != null){
					if(mContext != null){
						
						String pid = null;
						String sid = null;
						String targetParamsString = null;
						if(serverExtras != null && serverExtras.size() > 0){
							
							// Keys are trimmed and compared case-insensitively. A null value makes
							// trim throw, which the outer catch turns into NETWORK_NO_FILL.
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

						// Both ids are required; an empty or absent one ends the load with
						// NETWORK_NO_FILL before any view is created.
						if( (pid == null || pid.length() == 0) || (sid == null || sid.length() == 0)){

							bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
							return;
						}
						Map<String, Object> targetParamsMap = generateTargetParams(localExtras, targetParamsString);
						
						PririLixInternalBannerListener internalListener = new PririLixInternalBannerListener(bannerListener);
						
						// Kept in a field so onInvalidate can detach the listener from this same
						// view.
						adMarvelView = new AdMarvelView(mContext, AdSize.HEIGHT_AUTO);
						adMarvelView.setListener(internalListener);
						adMarvelView.setEnableClickRedirect(true);
						adMarvelView.requestNewAd(targetParamsMap, pid, sid);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				if (bannerListener != null) {
					bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
				}
			}

		}else{
			
			Logging.log("MoPub not supported for Android verdsion < 14. Current version is "+osVersion);	
			
			if (bannerListener != null) {
				bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
		}
	}
	
	@Override
	protected void onInvalidate() {	
		Logging.log("PririLixBannerAdapter - onInvalidate");
		// Detaching the listener stops the view from keeping the wrapped MoPub listener. Clearing
		// both fields lets the view and context be released.
		if (adMarvelView != null) {
			adMarvelView.setListener(null);
			adMarvelView = null;
		}
		mContext = null;
	}
}
