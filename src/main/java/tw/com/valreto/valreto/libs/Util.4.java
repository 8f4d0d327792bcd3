package tw.com.valreto.valreto.libs;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.CountryInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.ServerURL;

public class Util {
    public static Target loadTarget;

    public static class ajaxArgs{
        public ajaxArgs(String _url, Map<String, String> _params, Map<String, String> _file, int _type){
            this.url = _url;
            this.params = _params;
            this.file = _file;
            this.type = _type;
        }

        String url;
        Map<String,String> params;
        Map<String,String> file;
        int type;
    }


    public interface ajaxCallback{
         void success(String res);
         void complete();
         void timeout(int code);
         void error(int code);
         void onProgress(int progress);
    }
    public static void socialShare(String subject, String text, final String url, final String imageUrl, final shareCallback cb){
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        List<ResolveInfo> resInfo = Main.mContext.getPackageManager().queryIntentActivities(shareIntent, 0);
        final List<Object> filteredIntent = new ArrayList<Object>();
        // find and filter duplicate list item
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            boolean itemExists = false;
            final String packageName = ri.activityInfo.packageName;
            String packageNameLabel = ri.activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager()).toString();
            for(int j = 0; j < filteredIntent.size(); j++) {
                String UIName = ((ResolveInfo) filteredIntent.get(j)).activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager()).toString();
                if (packageNameLabel.equals(UIName)) {
                    itemExists = true;
                    break;
                }
            }
            // item not in filtered list, add to the list
            if (itemExists == false){
                for (int x = 0; x < AppInfo.shareList.length; x++){
                    if(packageName.contains(AppInfo.shareList[x])){
                        filteredIntent.add(resInfo.get(i));
                        break;
                    }
                }
            }
        }
        filteredIntent.add("Copy");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.mActivity);
        alertDialog.setTitle(getJSONString(AppInfo.appCaps, "app_msg_share_header", "Share with"));
        final ShareIntentListAdapter adapter = new ShareIntentListAdapter(Main.mActivity, R.layout.share_item, filteredIntent.toArray());
        alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which < adapter.items.length - 1 && adapter.items.length > 1){

                    final ResolveInfo ri = (ResolveInfo)adapter.getItem(which);
                    final String packageName = ri.activityInfo.packageName;
                    String packageNameLabel = ri.activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager()).toString();
                    NewLog("ChooseProduct", "Share by " + packageNameLabel);
                    if(packageName.contains("facebook")){
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .setQuote(text)
                                .build();
                        ShareDialog.show(Main.mActivity, content);
                    }else{
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + "\n" + url);
                        if(imageUrl.length() > 0){
                            loadTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    if(!packageName.contains("line")) {
                                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap));
                                    } else {
                                        shareIntent.setType("text/plain");
                                    }
                                    shareIntent.setPackage(packageName);
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Main.mContext.startActivity(shareIntent);
                                }
                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    shareIntent.setType("text/plain");
                                    shareIntent.setPackage(packageName);
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Main.mContext.startActivity(shareIntent);
                                }
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            };
                            Picasso.with(Main.mContext).load(imageUrl).into(loadTarget);
                        } else {
                            shareIntent.setType("text/plain");
                            shareIntent.setPackage(packageName);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Main.mContext.startActivity(shareIntent);
                        }
                    }
                } else {
                    ClipboardManager clipboard = (ClipboardManager) Main.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", subject + "\n" + text + "\n" + url);
                    clipboard.setPrimaryClip(clip);
                    showToast(Main.mActivity.getCurrentFocus(), getJSONString(AppInfo.appCaps, "app_msg_copy_done", "Copy done"));
                }
                cb.complete();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }
    public static Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            File file =  new File(Main.mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "shareImg.jpg");
            FileOutputStream out = new FileOutputStream(file);
            LibJPEG.compressNoRecycle(bmp, 80, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }
    public static String removeGooglePhotoTag(String s){
        if(s != null && s.contains(AppInfo.GooglePhotoTagS) && s.contains(AppInfo.GooglePhotoTagE)){
            int startIndex = s.lastIndexOf(AppInfo.GooglePhotoTagS);
            s = s.substring(0, startIndex);
        }
        return s;
    }
    public static boolean checkJPGIntact(String uri) {
        if(AppInfo.bypassJPGCheck) {
            return true;
        }
        File file = new File(uri);
        boolean intact = false;
        try {
            FileInputStream is = new FileInputStream(file);
            if (file.length() <= Integer.MAX_VALUE) {
                int prevByte = -1;
                int firstByte = is.read();
                int secondByte = is.read();

                // Check to ensure the file[0-1] is ff-d8
                if (firstByte == 0xff && secondByte == 0xd8) {
                    // a true result ends the scan; a file that never gets one counts as corrupt
                    while (is.available() > 0) {
                        byte[] data = new byte[Math.min(is.available(), AppInfo.jpgScanSize)];
                        is.read(data);
                        if(jpgCorruptDetection(data, prevByte)) {
                            intact = true;
                            break;
                        }
                        prevByte = data[data.length - 1] & 0xff;
                    }
                } else {
                    updateLog("Corrupt JPG Exception: SOF is not ffd8");
                    intact = true;
                }
                if(!intact) {
                    Main.localStorageW.putBoolean("CorruptJPG", true).apply();
                }
            } else {
                updateLog("Corrupt JPG Exception: file size too large, detection ignored");
                intact = true;
            }
            is.close();

            if(!intact && AppInfo.uploadCorruptJPG){
                String fileName = uri.substring(uri.lastIndexOf("/") + 1);
                String localPath = AppInfo.appPath + "/corruptJPG-imageDB/" + fileName + "-" + file.length();
                if(!AppInfo.corruptJPGList.contains(localPath)){
                    //存圖
                    File destF = new File(AppInfo.appPath + "/corruptJPG-imageDB");
                    if(!destF.exists()){
                        destF.mkdirs();
                    }
                    copyFile(uri, localPath);
                    if(AppInfo.corruptJPGList.length() == 0){
                        AppInfo.corruptJPGList = AppInfo.corruptJPGList + localPath;
                    }else{
                        AppInfo.corruptJPGList = AppInfo.corruptJPGList + "," + localPath;
                    }
                }
            }
            return AppInfo.overrideJPGCheck || intact;
        }catch(Exception e) {
            updateLog("Corrupt JPG Exception: " + e.getMessage());
            return true;
        }
    }
    public static boolean checkPNGIntact(String uri) {
        if(AppInfo.bypassPNGCheck) {
            return true;
        }
        File file = new File(uri);
        boolean intact = false;
        try {
            FileInputStream is = new FileInputStream(file);
            if (file.length() <= Integer.MAX_VALUE) {
                int prevByte = -1;
                int firstByte = is.read();
                int secondByte = is.read();

                // Check to ensure the file[0-1] is 89-50
                if (firstByte == 0x89 && secondByte == 0x50) {
                    while (is.available() > 0) {
                        byte[] data = new byte[Math.min(is.available(), AppInfo.jpgScanSize)];
                        is.read(data);
                        if(pngCorruptDetection(data, prevByte)) {
                            intact = true;
                            break;
                        }
                        prevByte = data[data.length - 1] & 0xff;
                    }
                } else {
                    updateLog("Corrupt PNG Exception: SOF is not 8950");
                    intact = true;
                }
            } else {
                updateLog("Corrupt PNG Exception: file size too large, detection ignored");
                intact = true;
            }
            is.close();
            return intact;
        }catch(Exception e) {
            updateLog("Corrupt PNG Exception: " + e.getMessage());
            return true;
        }
    }
    public static void sendJPGCorruptMail(){
        if(AppInfo.sendCorruptJPGMail) {
            Map<String, String> arg = new HashMap<String, String>(3);
            arg.put("mail", "corrupt-report@mailer.example");
            arg.put("title", "JPG Corrupt, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "") + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
            arg.put("body", "User phone: " + Main.localStorage.getString("userPhone", "") + "<br>UserName: " + Main.localStorage.getString("userName", "") + "<br>Content:<br>" + AppInfo.logInfo.replace("\n", "<br>"));
            Util.ajax(new ajaxArgs(ServerURL.SEND_LOG, arg, null, 0), new ajaxCallback() {
                @Override
                public void success(String res) {
                }

                @Override
                public void complete() {
                }

                @Override
                public void error(int err) {
                }

                @Override
                public void timeout(int timeout) {
                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }
        Main.localStorageW.putBoolean("CorruptJPG", false).apply();
    }
    public static void uploadCorruptJPG(){
        if (AppInfo.corruptJPGList.length() > 0 && AppInfo.uploadCorruptJPG && !AppInfo.uploadCorruptJPGInProgress){
            String fileUri = "";
            int index = AppInfo.corruptJPGList.indexOf(",");
            if(index > 0){
                fileUri = AppInfo.corruptJPGList.substring(0, index);
                index++;
                if(index < AppInfo.corruptJPGList.length()){
                    AppInfo.corruptJPGList = AppInfo.corruptJPGList.substring(index);
                }else{
                    AppInfo.corruptJPGList = "";
                }
            }else{
                fileUri = AppInfo.corruptJPGList;
                AppInfo.corruptJPGList = "";
            }
            if(fileUri.length() > 0) {
                final String uri = fileUri;
                AppInfo.uploadCorruptJPGInProgress = true;
                Map<String, String> arg1 = new HashMap<String, String>(5);
                arg1.put("app_index", AppInfo.appIndex);
                arg1.put("destDir", "CorruptJPG");
                arg1.put("login", "YOUR_UPLOAD_LOGIN");
                arg1.put("pwd", "YOUR_UPLOAD_PASSWORD");

                Map<String, String> arg2 = new HashMap<String, String>(4);
                arg2.put("uri", uri);
                arg2.put("type", "image/jpeg");
                arg2.put("field", "file");

                arg1.put("fsize", String.valueOf(new File(uri).length()));
                arg2.put("name", uri.substring(uri.lastIndexOf("/") + 1));

                Util.ajax(new ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, arg1, arg2, 1), new ajaxCallback() {
                    @Override
                    public void success(String result) {
                    }

                    @Override
                    public void complete() {
                        AppInfo.uploadCorruptJPGInProgress = false;
                        deleteSingleFile(uri);
                        uploadCorruptJPG();
                    }

                    @Override
                    public void timeout(int code) {
                    }

                    @Override
                    public void error(int code) {
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
            }
        }
    }
    public static boolean needOpenLink(String path){
        boolean isOpen = false;
        for (int i = 0; i < AppInfo.openUrlList.length; i++){
            if(path.contains(AppInfo.openUrlList[i])){
                isOpen = true;
                break;
            }
        }
        return isOpen;
    }

    public interface shareCallback {
        void complete();
    }
    public static String getCouponFromClipboard(){
        String code = "";
        try {
            if (AppInfo.autoPasteCoupon) {
                ClipboardManager clipboard = (ClipboardManager) Main.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // 取得文字資料
                if (clipboard != null && clipboard.hasText()) {
                    String pasteData = clipboard.getText().toString();
                    if(pasteData.indexOf(AppInfo.couponPrefix) == 0 && pasteData.length() == AppInfo.couponLength){
                        code = pasteData;
                        clipboard.setText("");
                    }
                }
            }
        }catch(Exception ex){
        }
        return code;
        //如果剪貼簿是空的、無文字資料、貼不進來，都會產生例外，使用try...catch處理即可
    }
    public static String getConfigFromFile(String fileName){
        String ret = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Main.mContext.getAssets().open(fileName)));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            ret = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
    public static boolean hasNotch(Context context) {
        boolean ret = false;
        Resources resources = context.getResources();

        int statusBarHeight = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }


        int statusBarHeightCompare = Math.round(24 * context.getResources().getDisplayMetrics().densityDpi / 160.0f);

        // status bar height > 24dp
        if (statusBarHeight > statusBarHeightCompare) {
            ret = true;
        }

        return ret;
    }
    public interface getUserTokenCallback{
        void complete(String token);
    }
    public static void getUserToken(final getUserTokenCallback cb){
        getUserToken(cb, true);
    }
    public static void getUserToken(final getUserTokenCallback cb, final boolean showSpinner){
        getUserToken(cb, showSpinner, 5);
    }
    public static void getUserToken(final getUserTokenCallback cb, final boolean showSpinner, int retry){
        if(retry > 0){
            Map<String, String> arg = new HashMap<String, String>(3);
            arg.put("account", getUserAccount(Main.localStorage.getInt("userLoginType", 0)));
            arg.put("type", String.valueOf(Main.localStorage.getInt("userLoginType", 0)));
            final int nextRetry = retry-1;
            if(showSpinner){
                Main.mSpinner.forceStart(R.string.spinner_reLogin);
            }
            Util.ajax(new ajaxArgs(ServerURL.GET_MEMBER_TOKEN, arg, null, 0), new ajaxCallback() {
                @Override
                public void success(String result) {
                    try {
                        JSONObject resultJ = new JSONObject(result);
                        if(resultJ.has("flag") && resultJ.getInt("flag") == 0){
                            String token = resultJ.getString("token");
                            Main.localStorageW.putString("userToken", token).apply();
                            if(showSpinner) {
                                Main.mSpinner.forceStop();
                            }
                            cb.complete(token);
                        }else{
                            Util.getUserToken(cb, showSpinner, 0);
                        }
                    } catch(JSONException e){
                        Util.getUserToken(cb, showSpinner, nextRetry);
                    }
                }
                @Override
                public void complete() {
                }
                @Override
                public void timeout(int code) {
                    Util.getUserToken(cb, showSpinner, nextRetry);
                }
                @Override
                public void error(int code) {
                    Util.getUserToken(cb, showSpinner, nextRetry);
                }
                @Override
                public void onProgress(int progress) {
                }
            });
        }else{
            if(showSpinner) {
                Main.mSpinner.forceStop();
            }
            Main.localStorageW.putBoolean("userLogin", false).apply();
            cb.complete("");
        }
    }
    public static String getUserAccount(int type){
        String account = "";
        if(type == 1){
            account = Main.localStorage.getString("userAccount1","");
        }else {
            account = Main.localStorage.getString("userAccount","");
            int countryIndex = Main.localStorage.getInt("userAccountCountry", 0);
            account = phoneConvert(account, countryIndex);
        }
        return account;
    }
    public interface refreshTokenCallback{
        void complete();
    }
    public static boolean refreshToken(JSONObject resultJ, final refreshTokenCallback cb){
        return refreshToken(resultJ, cb, "");
    }
    public static boolean refreshToken(JSONObject resultJ, final refreshTokenCallback cb, final String nextPage){
        boolean isExpired = false;
        try {
            if(resultJ.has("msg") && resultJ.getString("msg").equals("invalid_return")){
                getUserToken(new getUserTokenCallback() {
                    @Override
                    public void complete(String token) {
                        if(token.length() > 0) {
                            updateLog("Token Expired: get new token");
                            cb.complete();
                        }else{
                            updateLog("Token Expired: fail to get token");
                            if(nextPage.length() > 0) {
                                goLogin(nextPage);
                            }
                        }
                    }
                }, false);
                isExpired = true;
            }
        }catch(JSONException e){}
        return isExpired;
    }
    public static void goLogin(final String nextPage){
        new Alert("alert").setMsgId(R.string.alert_login_first)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener(){
                    @Override
                    public void onClick(){
                        AppInfo.nextPage = nextPage;
                        Main.navigate("LoginFormP", 1);
                    }
                })
                .show();
    }
    public static String phoneConvert(String phone, int country){
        String p = phone;
        CountryInfo.country _country = CountryInfo.countries[country];
        if(country != 0){
            p = "+"+_country.countryCode+phone;
        }
        return p;
    }
    public static String randomAlphanumeric(int len) {
        String AB = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( (int)(Math.random() * AB.length()) ) );
        return sb.toString();
    }
    public interface loginFBCallback{
        void complete(int errCode, String errMsg);
    }
    public static void loginFB(final loginFBCallback cb){
        boolean reLogin = false;
        if (AccessToken.getCurrentAccessToken() != null) {
            if(!AccessToken.getCurrentAccessToken().getPermissions().contains("email")){
                reLogin = true;
            }
        } else {
            reLogin = true;
        }
        if(Main.localStorage.getString("userAccount1","").length() == 0){
            reLogin = true;
        }
        if(reLogin) {
            LoginManager.getInstance().registerCallback(Main.mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            verifyFB(cb);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(Main.mActivity, Arrays.asList("public_profile", "email"));
        }else{
            verifyFB(cb);
        }
    }
}
