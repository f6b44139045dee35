package com.torvirix.apprecsdk;

///////////////////////////////// Offer ///////////////////////////////
public class Offer {
    /**
     * All fields are set only in the constructor; there are no setters.
     */
    private String mstrId;
    private String mstrName;
    private int mnPrice;
    private String mstrDescription;
    private AdImage mAdImage;
    private String mstrURL;
    
    /********************************************************************
     * Offer Constructor
     * 
     * @param strIdArg
     * @param strNameArg
     * @param nPriceArg
     * @param strDescriptionArg
     * @param adImageArg
     * @param strURLArg
     *******************************************************************/
    public Offer (String strIdArg, String strNameArg, int nPriceArg, String strDescriptionArg, AdImage adImageArg, String strURLArg) {
        // No checks are made here, so any reference argument may be null and is stored as given.
        mstrId = strIdArg;
        mstrName = strNameArg;
        mnPrice = nPriceArg;
        mstrDescription = strDescriptionArg;
        mAdImage = adImageArg;
        mstrURL = strURLArg;
    }
    
    /*****************************************************************
     * Gets the Id of the offer.
     * 
     * @return the offer ID.
     *****************************************************************/
    public String getId () {
        return mstrId;
    }
    
    /*****************************************************************
     * Gets the name of the offer.
     * 
     * @return the offer name.
     *****************************************************************/
    public String getName () {
        return mstrName;
    }
    
    /*****************************************************************
     * Gets the price of the offer.
     * 
     * @return the offer price.
     *****************************************************************/
    public int getPrice () {
        // Returned exactly as passed to the constructor.
        return mnPrice;
    }
    
    /*****************************************************************
     * Gets the description of the offer.
     * 
     * @return the offer description.
     *****************************************************************/
    public String getDescription () {
        return mstrDescription;
    }
    
    /*****************************************************************
     * Gets the URL that has details about the offer.
     * 
     * @return the URL of the offer details. 
     *****************************************************************/
    public String getURL () {
        return mstrURL;
    }
    
    /*****************************************************************
     * Gets the image object associated with the offer.
     * 
     * @return an adImage object.
     *****************************************************************/
    public AdImage getImage () {
        // Returns the shared AdImage. Its image bytes are the same array, so changes made through
        // one reference show in every holder of the offer.
        return mAdImage;
    }
}
