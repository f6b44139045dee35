// Stand-in for Facebook SDK's com.facebook.FacebookCallback: what a login or dialog reports.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
