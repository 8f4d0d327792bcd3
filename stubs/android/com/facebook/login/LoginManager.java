// Stand-in for the Facebook SDK's LoginManager. logInWithReadPermissions starts an activity for
// result (request code REQUEST_CODE, action LOGIN_ACTION); when its result reaches
// CallbackManager.onActivityResult, the login succeeds with nextAccessToken (which becomes the
// current token), fails with nextError, or is cancelled when neither is set or the result code
// is not RESULT_OK. The start program or a test sets nextAccessToken/nextError beforehand.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xFB0;
    public static final String LOGIN_ACTION = "com.facebook.login.STAND_IN_LOGIN";

    // hooks
    public static AccessToken nextAccessToken;
    public static String nextError;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.loginCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(LOGIN_ACTION), REQUEST_CODE);
    }

    public void deliver(FacebookCallback<LoginResult> callback, int resultCode) {
        if (callback == null) return;
        if (resultCode == Activity.RESULT_OK && nextAccessToken != null) {
            AccessToken.setCurrentAccessToken(nextAccessToken);
            callback.onSuccess(new LoginResult(nextAccessToken));
        } else if (nextError != null) {
            callback.onError(new FacebookException(nextError));
        } else {
            callback.onCancel();
        }
    }
}
