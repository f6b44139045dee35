/*
 * A shared, reassignable static string for the adapter version.
 */
package com.pririlix.android.mopubadapter;

/**
 * Holds the adapter version that both adapters log. Its value is hidden and is left empty.
 */
class AdapterVersion {

	static String VERSION = "";
}
