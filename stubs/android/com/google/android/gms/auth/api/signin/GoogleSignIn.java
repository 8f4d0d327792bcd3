// Stand-in for Google Play services' GoogleSignIn: the signed-in account is nextAccount, which the
// start program or a test sets beforehand (null → the sign-in fails with ApiException).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    // hook
    public static GoogleSignInAccount nextAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (nextAccount == null) return new Task<>(null, new ApiException("sign-in cancelled"));
        return new Task<>(nextAccount, null);
    }
}
