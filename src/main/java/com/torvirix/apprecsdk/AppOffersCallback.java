package com.torvirix.apprecsdk;

/**************************************
 * AppOffersCallback Interface
 *********************************************/
public interface AppOffersCallback
{
	/*************************************************************************************************************************************
	 * Offers have been updated / just received.
	 * The client can call AppOffers.hasAds() to see if there are ads, or AppOffers.getOffer() or AppOffers.getAllOffers() to get the offers. *
	 *************************************************************************************************************************************/
	public void onOffersUpdated (CallBackEvent cbevtArg);
}
