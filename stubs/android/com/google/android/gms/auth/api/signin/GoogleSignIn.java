// Stand-in for Google Play services' GoogleSignIn: the user picks the account whose email is
// nextAccount, which the start program or a test sets beforehand; the sign-in hands out that
// account's server auth code from stubs/server/data/accounts.json ("google"), where the server
// replacement reads it too. A null or unknown email → the sign-in fails with ApiException.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignIn {
    // hook
    public static String nextAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        try {
            Path file = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"), "accounts.json");
            JSONArray accounts = new JSONObject(new String(Files.readAllBytes(file), "UTF-8")).getJSONArray("google");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                if (a.getString("email").equals(nextAccount)) {
                    return new Task<>(new GoogleSignInAccount(nextAccount, a.getString("server_auth_code")), null);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Task<>(null, new ApiException("sign-in cancelled"));
    }
}
