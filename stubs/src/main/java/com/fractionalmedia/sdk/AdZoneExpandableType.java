// Stand-in for the AdZone SDK's com.fractionalmedia.sdk.AdZoneExpandableType: the kind of ad an
// AdZoneView holds.
package com.fractionalmedia.sdk;

public enum AdZoneExpandableType {
    BANNER
}
