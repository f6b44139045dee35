// Stand-in for Facebook SDK's com.facebook.CallbackManager: the stand-in's logins and dialogs start
// no activity, so no activity result is theirs and onActivityResult answers false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
