/*
 * Gives an app access to the ad offers that AppreciateSDK keeps in SharedPreferences, and passes
 * package installs and removals on to it. getAllOffers turns the stored JSON array into Offer
 * objects. getOffer picks one of them using the static index AppreciateSDK.sncurrentOffer, so
 * every AppOffers instance shares one rotation. mContext must be set, through the constructor or
 * setContext, before offers are read or package events are reported.
 */
package com.torvirix.apprecsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

///////////////////////////////// AppOffers ///////////////////////////////

public class AppOffers extends BroadcastReceiver {
    private static final String MODULE_NAME                         = "[AppOffers]";
    private static final String TAG                                 = "asdk";
    /**
     * Event codes passed to AppreciateSDK.reportApp; an action that is neither an add nor a
     * removal is passed as -1.
     */
    private static final int PARAM_PACKAGE_ADDED                    = 1;
    private static final int PARAM_PACKAGE_REMOVED                 = 2;
    /**
     * Used to read the stored offers and to report package events.
     */
    private Context mContext;

    public AppOffers (){}

    public AppOffers (Context context) {
        mContext = context;
    }
    
    public void setContext(Context context) {
        mContext = context; 
    }
    
    /** Not supported; always returns null.
     */
    public View getHook (Context context, String strHook, int nOffsetFromEnd) {
        return null;
    }

    public void setDefaultNoAdsMessage (String strMessage) {
    }

    public void launchCatalogOnBannerClicked (boolean boolLaunch) {
    }
    
    public void openCatalog (Context context, String strHookName) {
    }
    
    /**
     * Wrapper method to AppreciateSDK.hasAds().
     */
    public boolean hasAds() {
        return AppreciateSDK.hasAds();
    }

    /**
     * Wrapper method to AppreciateSDK.setAppOffersCallback(AppOffersCallback cb)
     * @param cb
     */
    public void setAppOffersCallback(AppOffersCallback cb) {
        AppreciateSDK.setAppOffersCallback(cb);
    }
    
    /**
     * Returns the current offer and advances to the next one, wrapping around.
     */
    public Offer getOffer(String strHook) {
        ArrayList<Offer> alAllOffers = getAllOffers(strHook);
        Offer resOffer = null;
        
        if (alAllOffers != null && alAllOffers.size() > 0) {
            // The index is read before it is advanced, so this call returns the current offer:
            // with three offers and an index of 2, offer 2 is returned and the shared index
            // becomes 0.
            int nCurrentOffer = AppreciateSDK.sncurrentOffer;
            int nolSize = alAllOffers.size(); 
            calculateNextOfferIndex(alAllOffers.size());
            // The shared index can be past the end of a shorter list; then offer 0 is returned and
            // the advance above has already reset the index to 0, so the next call returns offer 0
            // again.
            int nIndexPos = (nCurrentOffer >= nolSize) ? 0 : nCurrentOffer;
            resOffer = alAllOffers.get(nIndexPos);
        }
        
        return resOffer;
    }
    
    /**
     * Advances the shared offer index, resetting it to 0 past the end of the list.
     * @param nolSize
     */
    private int calculateNextOfferIndex(int nolSize) {
        AppreciateSDK.sncurrentOffer++;

        if (AppreciateSDK.sncurrentOffer >= nolSize) {
            AppreciateSDK.sncurrentOffer = 0;
        }
        
        return AppreciateSDK.sncurrentOffer;
    }
        
    /**
     * Decodes the offers stored in SharedPreferences; null if there are none or they cannot be decoded.
     */
    public ArrayList<Offer> getAllOffers(String strHook) {
        // Stays null when hasAds() is false or nothing is stored, so callers must handle null as
        // well as an empty list.
        ArrayList<Offer> alAllOffers = null;
        if (hasAds()) {
            String strJSONArray = SDKUtils.getOffersJsonFromSP(mContext);
            try {
                if (strJSONArray!= null) {
                    alAllOffers = new ArrayList<Offer>();
                    JSONArray joArray = new JSONArray(strJSONArray);
                    
                    for (int i = 0; i < joArray.length(); ++i) {
                        JSONObject jo = joArray.getJSONObject(i);
                        // Offers keep their array order; an element that is not a JSON object, or
                        // any exception while decoding, makes the method return null instead of a
                        // partial list.
                        alAllOffers.add(SDKUtils.decodeOffer(jo));
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }
        
        return alAllOffers;
    }
    
    /**
     * 
     * @param offerID
     */
    public void acceptOffer(Context context, String offerID) {
        AppreciateSDK.acceptOffer(context, offerID);
    }
    
    public void removeOffers(List<Long> offerID) {
    }
    
    public void addUserCookie(String strName, String strValue) {
    }
    
    public void clearUserCookies () {
    }
    
    /**
     * Reports package installs and removals to the backend.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // For package broadcasts, the scheme-specific part of the data URI is the package
            // name.
            String packageString = intent.getData().getSchemeSpecificPart();
            String strAction = intent.getAction();
            int nAppEvent = -1;
               
            if (strAction.equals( Intent.ACTION_PACKAGE_ADDED )) {
                nAppEvent = PARAM_PACKAGE_ADDED;
            } else if (strAction.equals( Intent.ACTION_PACKAGE_REMOVED )) {
                nAppEvent = PARAM_PACKAGE_REMOVED; 
            }
               
            // The report uses the context in mContext, not the one passed to this method.
            AppreciateSDK.reportApp(mContext, packageString, nAppEvent);
        }
    }
}
