// Stand-in for Google sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn), reduced to a
// callback: no Google account exists here, so a sign-in fails with "not available" unless a test's
// own call has set the device's account (setAccount). signOut forgets the signed-in account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleSignIn {
    private static final String LOG_TAG = "GoogleSignInStandIn";

    private static GoogleSignInAccount deviceAccount;
    private static GoogleSignInAccount signedIn;

    public interface SignInCallback {
        void onSignedIn(GoogleSignInAccount account);

        void onFailure(Exception e);
    }

    /** A test's own call: the account a sign-in gives (null: none). */
    public static synchronized void setAccount(GoogleSignInAccount account) {
        deviceAccount = account;
    }

    public static void signIn(Activity activity, SignInCallback callback) {
        GoogleSignInAccount account;
        synchronized (GoogleSignIn.class) {
            signedIn = deviceAccount;
            account = signedIn;
        }
        Log.i(LOG_TAG, "signIn: " + (account != null ? account.getEmail() : "not available"));
        // The callback runs before signIn returns, on the caller's thread; real Google sign-in
        // answers later through an activity result.
        if (account != null) {
            callback.onSignedIn(account);
        } else {
            callback.onFailure(new IllegalStateException("Google sign-in not available"));
        }
    }

    public static synchronized void signOut(Context context) {
        Log.i(LOG_TAG, "signOut: " + (signedIn != null ? signedIn.getEmail() : "nobody signed in"));
        signedIn = null;
    }
}
