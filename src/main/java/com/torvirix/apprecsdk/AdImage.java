package com.torvirix.apprecsdk;

import com.torvirix.common.Base64;

import java.io.IOException;

/********************************************************************************************
 * Class AdImage
 *
 * This class holds a byte array representation of the image data of an ad.
 *
 ********************************************************************************************/
public class AdImage
{
	/** The MIME type reported for ad images.
	 */
	public static final String STR_MIME_TYPE_PNG = "PNG";
	
	/** The byte array representation of the Base64 encoded Icon image received from the backend.
	 *  The Icon image is received in JSON structure as a Base64 encoded String.
	 */
	private byte[] mbarrDecodedIcon;

	/*****************************************************************
	 * AdImage Constructor
	 * @param strIcon - A String with the actual contents of the Base64 encoded ad image argument. 
	 *****************************************************************/
	public AdImage (String strIcon)
	{
		// Decode the base64 encoded img representation
		try 
		{
			// If decoding throws, the field is never assigned and stays null.
			mbarrDecodedIcon = Base64.decode (strIcon);
		} 
		catch (IOException e) 
		{
			// The failure is only printed. The object is still built, and getImageData() then
			// returns null.
			e.printStackTrace();
		}
	}
	
	/*****************************************************************
	 * Returns 0 - do not support at this point.
	 *****************************************************************/
	public int getWidth ()
	{
		// Always 0, so callers cannot size the image from this value.
		return 0;
	}
	
	/*****************************************************************
	 * Returns 0 - do not support at this point.
	 *****************************************************************/
	public int getHeight ()
	{
		return 0;
	}
	
	/*****************************************************************
	 * Returns the MIME type of the image, always PNG.
	 *****************************************************************/
	public String getMimeType()
	{
		return STR_MIME_TYPE_PNG;
	}
	
	/*****************************************************************
	 * Returns the byte array representation of the Icon.
	 * @return the byte array representation.
	 *****************************************************************/
	public byte[] getImageData ()
	{
		// Returns the stored array itself, so changes a caller makes to it alter this image.
		return mbarrDecodedIcon;
	}
}
