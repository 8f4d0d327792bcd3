// Stand-in for Google Play services' GoogleSignInClient: the sign-in intent is a plain Intent with
// action SIGN_IN_ACTION (no activity answers it; its result comes back through onActivityResult).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.STAND_IN_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION);
    }

    // Nothing is stored here to revoke; nextAccount stays as the start program or test set it.
    public Task<Void> revokeAccess() {
        return new Task<>(null, null);
    }
}
