// Stand-in for Facebook SDK's com.facebook.AccessToken: the signed-in account's token and user id.
// No Facebook account exists here: the current token is null until a test's own call sets one
// (setCurrentAccessToken); LoginManager.logOut() clears it.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
