package tw.com.valreto.valreto.libs;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.ServerURL;

public class Util {

    public static void copyFile(String inputPath, String outputPath) {
        File inputFile = new File(inputPath);
        File outputFile = new File(outputPath);

        try {
            InputStream in = new FileInputStream(inputFile);
            OutputStream out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of file, which ends the loop; FileOutputStream creates or
            // overwrites the target.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void dismissKeyboard() {
        View currView = Main.mActivity.getCurrentFocus();
        // Without a focused view there is no window token, so nothing is hidden.
        if (currView != null) {
            InputMethodManager imm = (InputMethodManager) Main.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currView.getWindowToken(), 0);
        }
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) Main.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connecting network also counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static void deleteImage(String imgId) {
        String fileDBDir = Main.mContext.getApplicationInfo().dataDir + "/" + imgId + "-imageDB";
        deleteRecursive(new File(fileDBDir));

        String uploadDir = Main.mContext.getApplicationInfo().dataDir + "/upload";
        // The whole upload directory is removed, not only this image's files.
        deleteRecursive(new File(uploadDir));
    }

    public static void deleteCorruptImage() {
        String fileDBDir = Main.mContext.getApplicationInfo().dataDir + "/corruptJPG-imageDB";
        deleteRecursive(new File(fileDBDir));
    }

    static void deleteRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete only removes empty directories; a missing
        // path just does nothing.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    static void deleteSingleFile(String dir) {
        File toDelete = new File(dir);
        // A failed delete is ignored.
        toDelete.delete();
    }

    public static String genPostBody(Map<String, String> params) {
        // Pairs follow the map's iteration order, and '&' goes only between them, so {a=1,b=2}
        // gives "a=1&b=2" and an empty map gives "".
        Iterator<String> it = params.keySet().iterator();
        String postBody = "";
        while (it.hasNext()){
            String key = it.next();
            postBody += key + "=" + params.get(key);
            if (it.hasNext()) {
                postBody += "&";
            }
        }

        return postBody;
    }

    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(),0,s.length());
            // BigInteger drops leading zero nibbles, so the hex string can be shorter than 32
            // characters; a digest starting with byte 0x0f yields "f..." with 31 digits.
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // An empty string means MD5 was unavailable, so callers cannot tell this apart from a real
        // hash by length alone.
        return "";
    }

    public static void NewLog(final String page, final String action) {
        NewLogCore(page, action, 0, 0);
    }

    public static void NewLogImg(final String page, final String action, final int imgNo) {
        NewLogCore(page, action, imgNo, 0);
    }

    public static void NewLogFull(final String page, final String action, final float amount) {
        NewLogCore(page, action, 0, amount);
    }

    public static void NewLogCore(final String page, final String action, final int imgNo, final float amount) {
        // Logging is skipped entirely unless sendNewLog is on.
        if (AppInfo.sendNewLog) {
            Map<String, String> params = new HashMap<>();
            params.put("userid", AppInfo.hostId);
            params.put("page", page);
            params.put("action", action);
            params.put("uname", AppInfo.userName);
            params.put("os", "1");
            // Dots are removed from the version, so "1.2.3" is sent as "123".
            params.put("ver", AppInfo.appVersion.replace(".", ""));
            params.put("first", (AppInfo.newUser?"1":"0"));
            // Float.toString sends 0 as "0.0".
            params.put("amount", Float.toString(amount));
            params.put("app", "0");
            params.put("img", Integer.toString(imgNo));

            // Fire and forget: every callback is empty, so failed log requests are never retried
            // or reported.
            ajax(new ajaxArgs(ServerURL.SEND_LOG_NEW, params, null, 0), new ajaxCallback() {
                @Override
                public void success(String responseStr) {
                    //do nothing
                }

                @Override
                public void timeout(int errorCode) {
                    //do nothing
                }

                @Override
                public void error(int errorCode) {
                    //do nothing
                }

                @Override
                public void complete() {
                    //do nothing
                }

                @Override
                public void onProgress(int progress) {
                    //do nothing
                }
            });
        }
    }

    public static void accessPicasa() {
        // With the Photos API and Google sign-in, an existing token ends the request at once;
        // otherwise sign-in is started.
        if (AppInfo.useGooglePhotoApi && AppInfo.useGoogleSignIn) {
            if (AppInfo.GoogleAuthToken.length() == 0) {
                Main.googleSignIn();
            }
            else {
                AppInfo.getAuthTokenInProcess = false;
            }
        }
        else if((Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 25)){   //API 23 to 25, check permission
            Dexter.withActivity(Main.mActivity)
                    .withPermission(Manifest.permission.GET_ACCOUNTS)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            accessPicasaCore();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // Denial ends the in-progress state; permanent denial offers the app
                            // settings screen instead.
                            AppInfo.getAuthTokenInProcess = false;
                            if (response.isPermanentlyDenied()) {
                                new Alert("confirm")
                                        .setMsgId(R.string.util_get_account)
                                        .setLeftButton(R.string.alert_cancel)
                                        .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                // NEW_TASK lets the settings screen start even when
                                                // Main.mContext is not an Activity.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                Uri uri = Uri.fromParts("package", Main.mContext.getPackageName(), null);
                                                intent.setData(uri);
                                                Main.mContext.startActivity(intent);
                                            }
                                        })
                                        .show();
                                // check for permanent denial of permission
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system dialog without showing a rationale
                            // first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
        else {
            accessPicasaCore();
        }
    }

    public static void accessPicasaCore() {
        String scopeName;
        // The OAuth scope depends on which Google photo API is in use.
        if (AppInfo.useGooglePhotoApi) {
            scopeName = "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly";
        }
        else {
            scopeName = "oauth2:http://picasaweb.google.com/data/";
        }

        Bundle options = new Bundle();
        AccountManager.get(Main.mContext).
                getAuthTokenByFeatures(
                        "com.google",
                        scopeName,
                        null,
                        Main.mActivity,
                        options,
                        null,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    // The flag is cleared before getResult, so a failed or
                                    // cancelled request still ends the in-progress state.
                                    AppInfo.getAuthTokenInProcess = false;
                                    Bundle bundle = future.getResult();
                                    if (bundle.containsKey("authtoken")) {
                                        AppInfo.GoogleAuthToken = bundle.getString("authtoken");
                                    }
                                    if (bundle.containsKey("authAccount")) {
                                        String userEmail = bundle.getString("authAccount");
                                        // The email is stored and logged only when it is non-empty
                                        // and differs from the stored one, so each account is
                                        // logged once.
                                        if (!Main.localStorage.getString("GOOGLE_EMAIL", "").equals(userEmail) && userEmail.length() > 0) {
                                            Main.localStorageW.putString("GOOGLE_EMAIL", userEmail).apply();
                                            NewLog("Google Info", userEmail);
                                        }
                                    }
                                } catch (Exception e) {
                                    // token request failed or was cancelled
                                }
                            }
                        },
                        null);
    }

    public static void ajaxCloudAlbum(String url, String token, final ajaxCallback cb) {
        // Below API 11 executeOnExecutor does not exist; above it, the thread pool lets this
        // request run alongside other AsyncTasks rather than waiting in the serial queue.
        if (Build.VERSION.SDK_INT >= 11) {
            new ajaxAsyncCloudAlbum(new ajaxAsyncCloudAlbum.AsyncResponse(){
                @Override
                public void processFinish(ajaxResponse response) {
                    // State 0 is success, 1 is timeout, anything else is an error; complete always
                    // follows whichever fired.
                    if (response.state == 0) {
                        cb.success(response.response);
                    }
                    else if (response.state == 1) {
                        cb.timeout(response.code);
                    }
                    else {
                        cb.error(response.code);
                    }

                    cb.complete();
                }

                @Override
                public void processOnProgress(int progress) {
                    cb.onProgress(progress);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, token);
        }
        else{
            new ajaxAsyncCloudAlbum(new ajaxAsyncCloudAlbum.AsyncResponse(){
                @Override
                public void processFinish(ajaxResponse response) {
                    if (response.state == 0) {
                        cb.success(response.response);
                    }
                    else if (response.state == 1) {
                        cb.timeout(response.code);
                    }
                    else {
                        cb.error(response.code);
                    }

                    cb.complete();
                }

                @Override
                public void processOnProgress(int progress) {
                    cb.onProgress(progress);
                }
            }).execute(url, token);
        }
    }

    public static void restartApp(Activity activity) {
        // The current activity is finished first, and CLEAR_TOP with NEW_TASK starts the launch
        // activity fresh.
        activity.finish();
        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );
        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        activity.startActivity(i);
    }

    //start facebook access
    public static void accessFB() {

        // Having a token with user_photos already granted is enough; no new login is started.
        if(AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("user_photos")){
            AppInfo.getAuthTokenInProcess = false;
        }
        else {
            LoginManager.getInstance().registerCallback(Main.mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        String userEmail = "";
                                        String userFirstName = "";
                                        String userLastName = "";

                                        try {
                                            // Getting Facebook User Email ID
                                            if (object.has("email"))
                                                userEmail = object.getString("email");

                                            // Getting Facebook User First Name
                                            if (object.has("first_name"))
                                                userFirstName = object.getString("first_name");

                                            // Getting Facebook User Last Name
                                            if (object.has("last_name"))
                                                userLastName = object.getString("last_name");

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Keys missing from the response leave the fields as empty
                                        // strings, and an empty email is never stored or logged.
                                        if (!Main.localStorage.getString("FB_EMAIL", "").equals(userEmail) && userEmail.length() > 0) {
                                            Main.localStorageW.putString("FB_EMAIL", userEmail).apply();
                                            NewLog("FB Info", userFirstName + " " + userLastName + ", " + userEmail);
                                        }
                                        // Every outcome (onCompleted, onCancel, onError) clears
                                        // the in-progress flag.
                                        AppInfo.getAuthTokenInProcess = false;
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email, first_name, last_name");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        AppInfo.getAuthTokenInProcess = false;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        AppInfo.getAuthTokenInProcess = false;
                    }
                });

            LoginManager.getInstance().logInWithReadPermissions(Main.mActivity,
                    Arrays.asList("public_profile", "user_photos", "email"));
        }
    }

    public static void accessIG() {

        Main.mSpinner.start();
        AppInfo.InstagramError = false;
        AppInfo.InstagramLoad = false;
        AppInfo.InstagramGetCode = false;
        // The dialog is not shown here; the first finished page load shows it.
        final AlertDialog alert = new AlertDialog.Builder(Main.mActivity).create();

        final WebView input = new WebView(Main.mActivity) {
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };

        input.getSettings().setJavaScriptEnabled(true);
        input.getSettings().setUseWideViewPort(true);
        // The old flow asks for a token directly; the new flow asks for a code that is exchanged
        // later.
        if (!AppInfo.InstagramNewApi) {
            input.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=" + AppInfo.InstagramClientID + "&redirect_uri=" + AppInfo.InstagramRedirectURL + "&response_type=token");
        }
        else {
            input.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=" + AppInfo.InstagramClientIDNew + "&redirect_uri=" + AppInfo.InstagramRedirectURLNew + "&scope=user_profile,user_media&response_type=code");
        }
        input.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {

                AppInfo.InstagramLoad = true;
                // With the new API, once a code has been obtained the spinner keeps running until
                // the token exchange stops it.
                if (!AppInfo.InstagramNewApi || !AppInfo.InstagramGetCode) {
                    Main.mSpinner.stop();
                }

                if (!alert.isShowing())
                    alert.show();

                // The dialog closes once the redirect is reached, an error occurred, or a code was
                // obtained for the new API.
                if (url.indexOf(AppInfo.InstagramRedirectURL) == 0 || AppInfo.InstagramError || (AppInfo.InstagramNewApi && AppInfo.InstagramGetCode)) {

                    if (alert.isShowing())
                        alert.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                AppInfo.InstagramLoad = true;
                AppInfo.getAuthTokenInProcess = false;
                AppInfo.InstagramError = true;

                if (alert.isShowing())
                    alert.dismiss();
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
            {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                AppInfo.InstagramLoad = true;
                // The redirect is only acted on while the dialog is showing, so a redirect after
                // the user has closed it is just loaded instead.
                if (!AppInfo.InstagramNewApi && url.indexOf(AppInfo.InstagramRedirectURL) == 0 && alert.isShowing()) {

                    AppInfo.getAuthTokenInProcess = false;
                    // Everything after the first '=' is kept as the token, so
                    // ".../#access_token=abc" gives "abc".
                    AppInfo.InstagramAuthToken = url.substring(url.indexOf("=") + 1);
                }
                else if (AppInfo.InstagramNewApi && url.indexOf(AppInfo.InstagramRedirectURLNew) == 0 && alert.isShowing()) {

                    // The code is taken from after the first '=' up to two characters before the
                    // end, so "...?code=AB12#_" gives "AB12".
                    String token = url.substring(url.indexOf("=") + 1,url.length()-2);
                    AppInfo.InstagramGetCode = true;
                    getInstagramToken(token);
                }
                else {

                    // Loading every other URL here keeps the whole login flow inside this WebView;
                    // returning true tells the WebView not to load it itself.
                    view.loadUrl(url);
                }

                return true;
            }
        });
        alert.setView(input);
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closing the dialog marks loading done and ends the in-progress state.
                AppInfo.InstagramLoad = true;
                AppInfo.getAuthTokenInProcess = false;
                dialog.dismiss();
            }
        });
    }

    static void getInstagramToken(final String code) {

        Main.mSpinner.start();

        Map<String, String> map;
        // Trades the authorization code for an access token.
        map = new HashMap<>(5);
        map.put("client_id", AppInfo.InstagramClientIDNew);
        map.put("client_secret", AppInfo.InstagramSecretNew);
        map.put("code", code);
        map.put("grant_type", "authorization_code");
        map.put("redirect_uri", AppInfo.InstagramRedirectURLNew);

        Util.ajax(new Util.ajaxArgs("https://api.instagram.com/oauth/access_token", map, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    if (jObject.has("access_token"))
                        changeToLongLiveToken(jObject.getString("access_token"));
                    else
                        setInstagramToken("");
                } catch (JSONException e) {
                    // A response without a token stores an empty token.
                    setInstagramToken("");
                }
            }

            @Override
            public void timeout(int errorCode) {
                // Timeout and error end the in-progress state and stop the spinner without storing
                // a token.
                AppInfo.getAuthTokenInProcess = false;
                Main.mSpinner.stop();
            }

            @Override
            public void error(int errorCode) {
                AppInfo.getAuthTokenInProcess = false;
                Main.mSpinner.stop();
            }

            @Override
            public void complete() {
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    static void changeToLongLiveToken(final String token) {

        Map<String, String> map;
        map = new HashMap<>(0);

        // The parameters travel in the query string, so the form map is left empty.
        Util.ajax(new Util.ajaxArgs("https://graph.instagram.com/access_token?grant_type=ig_exchange_token&client_secret=" + AppInfo.InstagramSecretNew + "&access_token=" + token, map, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    if (jObject.has("access_token"))
                        setInstagramToken(jObject.getString("access_token"));
                    else
                        setInstagramToken(token);
                } catch (JSONException e) {
                    setInstagramToken(token);
                }
            }

            @Override
            public void timeout(int errorCode) {
                setInstagramToken(token);
            }

            @Override
            public void error(int errorCode) {
                setInstagramToken(token);
            }

            @Override
            public void complete() {
                // complete runs after every outcome, so the spinner is stopped here for all of
                // them.
                Main.mSpinner.stop();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    static void setInstagramToken(final String token) {
        // An empty token means no usable Instagram token; the in-progress flag is cleared either
        // way.
        AppInfo.InstagramAuthToken = token;
        AppInfo.getAuthTokenInProcess = false;
    }

    /**
     * Arguments for one ajax request: URL, form parameters, an optional file map and a type.
     */
    public static class ajaxArgs {
        String url;
        Map<String, String> params;
        Map<String, String> file;
        int type;

        public ajaxArgs(String url, Map<String, String> params, Map<String, String> file, int type){
            this.url = url;
            this.params = params;
            this.file = file;
            this.type = type;
        }
    }

    /**
     * For ajaxCloudAlbum, exactly one of success, timeout or error fires, then complete.
     */
    public interface ajaxCallback {
        void success(String response);
        void timeout(int errorCode);
        void error(int errorCode);
        void complete();
        void onProgress(int progress);
    }

    /**
     * state follows the same codes: 0 success, 1 timeout, otherwise error with code set.
     */
    public static class ajaxResponse {
        public String response = "";
        public int state;
        public int code;

        public ajaxResponse(String response, int state, int code) {
            this.response = response;
            this.state = state;
            this.code = code;
        }
    }
}
