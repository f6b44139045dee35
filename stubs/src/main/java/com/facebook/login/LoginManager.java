// Stand-in for Facebook SDK's com.facebook.login.LoginManager: a login answers the registered
// callback at once, with the current AccessToken when a test's own call has set one, else with the
// error "not available". logOut() forgets the login.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final String LOG_TAG = "FacebookStandIn";
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callbackManager is ignored; in the Facebook SDK the login result comes back through it
     * in onActivityResult, while here the callback is called directly.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        Log.i(LOG_TAG, "logInWithReadPermissions " + permissions + ": " + (token != null ? token.getUserId() : "not available"));
        if (callback == null) {
            return;
        }
        if (token != null) {
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onError(new FacebookException("Facebook login not available"));
        }
    }

    public void logOut() {
        Log.i(LOG_TAG, "logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}
