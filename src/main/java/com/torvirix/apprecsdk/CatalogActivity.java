/*
 * An Activity subclass that adds no fields or behavior.
 */
package com.torvirix.apprecsdk;

import android.app.Activity;

public class CatalogActivity extends Activity 
{ 
}
