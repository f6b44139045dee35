// Stand-in for the AdMarvel SDK's com.admarvel.android.ads.AdSize: the banner size an AdMarvelView
// is made with.
package com.admarvel.android.ads;

public enum AdSize {
	HEIGHT_AUTO
}
