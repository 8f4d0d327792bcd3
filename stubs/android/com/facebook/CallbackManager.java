// Stand-in for the Facebook SDK's CallbackManager: passes the login activity result to the
// FacebookCallback registered through LoginManager.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    public FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    // Returns false for request codes that are not the login's.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) return false;
        LoginManager.getInstance().deliver(loginCallback, resultCode);
        return true;
    }
}
