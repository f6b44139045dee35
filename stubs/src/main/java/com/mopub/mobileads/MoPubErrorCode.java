// Stand-in for MoPub's com.mopub.mobileads.MoPubErrorCode: the failure codes a custom event
// reports to MoPub (only those the app's code names).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    INTERNAL_ERROR,
    NETWORK_NO_FILL,
    NO_CONNECTION,
    SERVER_ERROR,
    UNSPECIFIED
}
