// Stand-in for Google sign-in's account (com.google.android.gms.auth.api.signin.GoogleSignInAccount):
// the signed-in account's e-mail and the id token the site checks.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    public GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
