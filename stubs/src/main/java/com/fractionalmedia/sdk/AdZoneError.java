// Stand-in for the AdZone SDK's com.fractionalmedia.sdk.AdZoneError: the failure codes a request
// answers with (the codes the app's adapters map). The stand-in itself gives only E_30400, for a
// request without an ad zone id.
package com.fractionalmedia.sdk;

public enum AdZoneError {
    E_30400,
    E_30401,
    E_30402,
    E_30403,
    E_30500,
    E_30501,
    E_30600,
    E_30601
}
