package tw.com.valreto.valreto.libs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.snackbar.Snackbar;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.ServerURL;

public class Util {

    static native boolean jpgCorruptDetection(byte[] data, int len);

    static native boolean pngCorruptDetection(byte[] data, int len);

    // Facebook Login
    public interface loginFBCallback {
        void complete(int result, String res);
    }

    /**
     * Result codes passed to cb are 0 when the server answered, whatever its flag, 1 on timeout
     * and 2 on error. The spinner is stopped on every path, either in the ajax complete callback
     * or in the failure branch.
     */
    public static void verifyFB(final loginFBCallback cb) {
        Main.mSpinner.start();
        GraphRequest gr = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject json, GraphResponse response) {
                final String account;
                String email = "";
                String nickname = "FB User";
                try {
                    // If parsing throws, userAccount1 keeps whatever was stored before, and the
                    // check below reads that stored value.
                    account = json.has("id")?json.getString("id"):"";
                    email = json.has("email") ? json.getString("email") : "";
                    // Prefers name, then short_name, and otherwise keeps the "FB User" default.
                    nickname = json.has("name") ? json.getString("name") : json.has("short_name") ? json.getString("short_name") : nickname;
                    Main.localStorageW.putString("userAccount1", account).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (AccessToken.getCurrentAccessToken() != null && Main.localStorage.getString("userAccount1", "").length() > 0) {
                    // A fresh 16-character random password is sent on every Facebook login.
                    String pwd = Util.randomAlphanumeric(16);

                    Map<String, String> params = new HashMap<>(5);
                    params.put("input_token", AccessToken.getCurrentAccessToken().getToken());
                    params.put("password", pwd);
                    params.put("account", Main.localStorage.getString("userAccount1", ""));
                    params.put("email", email);
                    params.put("nickname", nickname);

                    final String emailFinal = email;
                    final String nicknameFinal = nickname;
                    ajax(new ajaxArgs(ServerURL.FB_LOGIN, params, null, 0), new ajaxCallback() {
                        @Override
                        public void success(String res) {

                            try {
                                JSONObject json = new JSONObject(res);
                                if (json.has("flag") && json.getInt("flag") == 0) {
                                    // A stored email is never overwritten, but the nickname is
                                    // replaced on each successful login.
                                    if(emailFinal.length() > 0 && Main.localStorage.getString("userEmail", "").length() == 0) {
                                        Main.localStorageW.putString("userEmail", emailFinal).apply();
                                    }
                                    if(nicknameFinal.length() > 0) {
                                        Main.localStorageW.putString("userNickName", nicknameFinal).apply();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            cb.complete(0, res);
                        }

                        @Override
                        public void timeout(int code) {
                            cb.complete(1, null);
                        }

                        @Override
                        public void error(int code) {
                            cb.complete(2, null);
                        }

                        @Override
                        public void complete() {
                            Main.mSpinner.stop();
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });

                } else {
                    Main.mSpinner.stop();
                    new Alert("alert").setMsgId(R.string.login_form_fb_login_fail).show();;
                }
            }
        });

        Bundle parameters = new Bundle();
        // Only these fields are requested, so any other key is absent from the response.
        parameters.putString("fields", "email, name, short_name");
        gr.setParameters(parameters);
        gr.executeAsync();
    }

    /**
     * Returns the index of the first character not in any allowed set. It returns -2 if every
     * character is allowed but there is no digit or no letter, and -1 if the password passes. An
     * empty string returns -2.
     */
    public static int checkPasswordChar(String pass) {
        int checkOut = -1;
        boolean number = false;
        boolean alpha = false;

        for (int i = 0; i < pass.length(); i++) {
            int numIndex = AppInfo.validPassCharNum.indexOf(pass.charAt(i));
            int alphaIndex = AppInfo.validPassCharAlpha.indexOf(pass.charAt(i));
            int symbolIndex = AppInfo.validPassCharSymbol.indexOf(pass.charAt(i));

            if (numIndex == -1 && alphaIndex == -1 && symbolIndex == -1) {
                checkOut = i;
                break;
            }

            // A character found in both the digit and letter sets counts only as a digit.
            if (numIndex >= 0) {
                number = true;
            } else if (alphaIndex >= 0) {
                alpha = true;
            }
        }

        if (checkOut == -1 && (!number || !alpha)) {
            checkOut = -2;
        }

        return checkOut;
    }

    /**
     * type and file are passed through unchanged to ajax, where their meaning is decided.
     */
    public static class ajaxArgs {
        String url;
        Map<String, String> params, file;
        int type;

        public ajaxArgs(String url, Map<String, String> params, Map<String, String> file, int type) {
            this.url = url;
            this.params = params;
            this.file = file;
            this.type = type;
        }
    }

    public interface ajaxCallback {
        void success(String res);

        void timeout(int code);

        void error(int code);

        void complete();

        void onProgress(int progress);
    }

    public static interface shareCallback {
        void complete();
    }

    public static class ShareIntentListAdapter extends ArrayAdapter {
        Activity context;
        Object[] items;
        boolean[] arrows;
        int layoutId;

        public ShareIntentListAdapter(Activity context, int layoutId, Object[] items) {
            super(context, layoutId, items);
            this.context = context;
            this.items = items;
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getLayoutInflater();
            View rowView = inflater.inflate(layoutId, null);
            TextView text = rowView.findViewById(R.id.share_item_name);
            ImageView icon = rowView.findViewById(R.id.share_item_logo);

            // The last item is always drawn as the Copy row, so a one-item array shows only Copy.
            // Every other item must be a ResolveInfo.
            if (position < items.length - 1 && items.length > 1) {
                text.setText(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                icon.setImageDrawable(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
            } else {
                text.setText(Util.getJSONString(AppInfo.appCaps, "app_msg_copy", "Copy"));
                icon.setImageResource(R.drawable.copy_icon);
            }

            return rowView;
        }
    }

    public interface refreshTokenCallback {
        void complete();
    }

    public interface getUserTokenCallback {
        void complete(String token);
    }

    //  span check
    public static void parseText(TextView tv, String str) {
        parseText(tv, str, 0);
    }

    public static void parseText(TextView tv, String str, float letterSpaceing) {
        String msg = str;
        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);

        // check <font>
        int start = msg.indexOf("<fon");
        //color span
        while (start >= 0) {
            // The font opening tag is taken as exactly 22 characters, as in <font
            // color='#RRGGBB'>. The color is the 7 characters starting at '#'.
            String color = msg.substring(start, start + 22);

            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(color.substring(color.indexOf("#"), color.indexOf("#") + 7)));
            int endTag = msg.indexOf("</font>", start + 22);
            // The span is set before any tag text is removed. The builder then shrinks the span as
            // the tags are cut out. The end tag is removed before the start tag, so the start
            // index stays valid during both replaces.
            ssb.setSpan(span, start, endTag, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endTag, endTag + "</font>".length(), "");
            ssb.replace(start, start + 22, "");
            msg = ssb.toString();

            start = msg.indexOf("<fon");
        }

        // check <size>
        start = msg.indexOf("<siz");
        //size span
        while (start >= 0) {
            String sizeTag = "<size ratio='#x.xxT'>";
            String sizeStr = msg.substring(start, sizeTag.length() + start);

            RelativeSizeSpan span;

            // The size tag is 21 characters for a two-decimal ratio and 20 for a one-decimal
            // ratio. If the fourth character after '#' is a digit, <size ratio='#1.25T'> gives
            // 1.25. Otherwise <size ratio='#1.5T'> gives 1.5 and the shorter tag length is used.
            if (sizeStr.charAt(sizeStr.indexOf("#") + 4) >= '0' && sizeStr.charAt(sizeStr.indexOf("#") + 4) <= '9') {
                span = new RelativeSizeSpan(Float.parseFloat(sizeStr.substring(sizeStr.indexOf("#") + 1, sizeStr.indexOf("#") + 5)));
            } else {
                sizeTag = "<size ratio='#x.xT'>";
                span = new RelativeSizeSpan(Float.parseFloat(sizeStr.substring(sizeStr.indexOf("#") + 1, sizeStr.indexOf("#") + 4)));
            }

            int endTag = msg.indexOf("</size>", start + sizeTag.length());
            ssb.setSpan(span, start, endTag, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endTag, endTag + "</size>".length(), "");
            ssb.replace(start, start + sizeTag.length(), "");
            msg = ssb.toString();

            // Searches on the first four characters, "<siz", so either tag length is found.
            start = msg.indexOf(sizeTag.substring(0, 4));
        }

        // check <u>
        start = msg.indexOf("<u>");
        //underline span
        while (start >= 0) {
            UnderlineSpan span = new UnderlineSpan();
            int endTag = msg.indexOf("</u>", start + 3);
            ssb.setSpan(span, start, endTag, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endTag, endTag + "</u>".length(), "");
            ssb.replace(start, start + 3, "");
            msg = ssb.toString();

            start = msg.indexOf("<u>");
        }

        // check <a href>
        start = msg.indexOf("<a href='");
        //click span
        while (start >= 0) {
            int nLen = "<a href='".length();
            int endIdx = msg.indexOf("'>", start + nLen);
            final String linkValueFinal = msg.substring(start + nLen, endIdx);
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    goWebView(linkValueFinal);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);

                    // Draws links in the app's main color instead of the default link color.
                    ds.setColor(Main.mContext.getResources().getColor(R.color.colorMain));
                }
            };

            endIdx = msg.indexOf("</a>", endIdx + 2);
            ssb.setSpan(span, start, endIdx, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endIdx, endIdx + "</a>".length(), "");
            // Removes "<a href='" plus the URL plus "'>", leaving only the link text. The URL
            // itself is kept only inside the click handler.
            ssb.replace(start, start + nLen + linkValueFinal.length() + 2, "");
            msg = ssb.toString();

            start = msg.indexOf("<a href='");
        }

        // check <strike>
        start = msg.indexOf("<strike>");
        //strikethrough span
        while (start >= 0) {
            StrikethroughSpan span = new StrikethroughSpan();
            int endTag = msg.indexOf("</strike>", start + 8);
            ssb.setSpan(span, start, endTag, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endTag, endTag + "</strike>".length(), "");
            ssb.replace(start, start + 8, "");
            msg = ssb.toString();

            start = msg.indexOf("<strike>");
        }

        tv.setText(ssb);

        if (letterSpaceing > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The argument is in ems and is applied only on API 21 and above. A spacing of 1.6
            // becomes 0.1 em.
            tv.setLetterSpacing(letterSpaceing / 16f);
        }
    }

    public static void goWebView(String _url) {
        dismissKeyboard();

        // When offline, an alert is shown and no navigation happens.
        if (isOnline()) {
            Main.navigate(_url, 1);
        } else {
            new Alert("alert").setMsgId(R.string.alert_noNetworkMsg).show();;
        }
    }

    public static void sizeToFitHeight(View view, int fitToWidth) { // 高度自適應
        // Only the existing params object is changed, so the new size applies when the view is
        // next laid out.
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = fitToWidth;
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public static void sizeToFit (TextView view) { // 高度自適應
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public static void setSize (View view, int width, int height) {
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = width;
        param.height = height;
    }

    public static void setMargin (View view, int left, int top, int right, int bottom) {
        int topMargin = top;
        int rightMargin = right;
        int bottomMargin = bottom;

        // The view's layout params must be FrameLayout params, or the cast throws.
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
        param.setMargins(left, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Measures with the width capped at maxWidth and the height unbounded. The result is the
     * height the text needs when wrapped to that width.
     */
    public static int getTextViewHeight(TextView view, int maxWidth) {
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthMeasureSpec, heightMeasureSpec);
        int height = view.getMeasuredHeight();

        return height;
    }

    /**
     * Each event is sent to Facebook and Firebase, and to AppsFlyer only when useAppsFlyer is set.
     * Nothing is logged when context is null.
     */
    public static void EventListView(Context context, String category, int id) {
        if (context != null) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);

            Bundle params = new Bundle();
            params.putInt("fb_content_id", id);
            params.putString("fb_content", category);
            logger.logEvent("ListView", params);

            if(AppInfo.useAppsFlyer) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_content_id", id);
                eventValues.put("af_content_type", category);
                AppsFlyerLib.getInstance().trackEvent(context, "af_list_view", eventValues);
            }

            Bundle params1 = new Bundle();
            params1.putInt("item_id", id);
            params1.putString("item_name", category);

            Main.mFirebaseAnalytics.logEvent("view_item_list", params1);
        }
    }

    public static void EventContentView(Context context, String category, int id) {
        Log.e("snake", "Event: ContentView");
        if (context != null) {

            AppEventsLogger logger = AppEventsLogger.newLogger(context);

            Bundle params = new Bundle();
            params.putInt("fb_content_id", id);
            params.putString("fb_content", category);
            logger.logEvent("fb_mobile_content_view", params);

            if(AppInfo.useAppsFlyer) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_content_id", id);
                eventValues.put("af_content_type", category);
                AppsFlyerLib.getInstance().trackEvent(context, "af_content_view", eventValues);
            }

            Bundle params1 = new Bundle();
            params1.putInt("item_id", id);
            params1.putString("item_name", category);

            Main.mFirebaseAnalytics.logEvent("view_item", params1);
        }
    }

    public static void EventAddToWishlist(Context context, String category, int id) {
        Log.e("snake", "Event: AddToWishlist");

        AppEventsLogger logger = AppEventsLogger.newLogger(context);

        Bundle params = new Bundle();
        params.putInt("fb_content_id", id);
        params.putString("fb_content", category);
        logger.logEvent("fb_mobile_add_to_wishlist", params);

        if(AppInfo.useAppsFlyer) {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put("af_content_id", id);
            eventValues.put("af_content_type", category);
            AppsFlyerLib.getInstance().trackEvent(context, "af_add_to_wishlist", eventValues);
        }

        Bundle params1 = new Bundle();
        params1.putInt("item_id", id);
        params1.putString("item_name", category);

        Main.mFirebaseAnalytics.logEvent("add_to_wishlist", params1);
    }

    public static void EventAddToCart(Context context, String category, int id) {
        Log.e("snake", "Event: AddToCart");

        AppEventsLogger logger = AppEventsLogger.newLogger(context);

        Bundle params = new Bundle();
        params.putInt("fb_content_id", id);
        params.putString("fb_content", category);
        logger.logEvent("fb_mobile_add_to_cart", params);

        if(AppInfo.useAppsFlyer) {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put("af_content_id", id);
            eventValues.put("af_content_type", category);
            AppsFlyerLib.getInstance().trackEvent(context, "af_add_to_cart", eventValues);
        }

        Bundle params1 = new Bundle();
        params1.putInt("item_id", id);
        params1.putString("item_name", category);

        Main.mFirebaseAnalytics.logEvent("add_to_cart", params1);
    }

    public static void EventInitiatedCheckout(Context context, int price, String currency) {
        Log.e("snake", "Event: InitiatedCheckout");

        if (context != null) {
            double priceOut = price;

            // For TWD, the amount is divided by ntdToUsd to report USD; if ntdToUsd were 30, 900
            // becomes 30.0. For USD, priceOut keeps the USD amount, and price is multiplied into
            // TWD for the Firebase event. Any other currency is passed through unchanged to both.
            if(currency.equals("TWD")) {
                priceOut = price / AppInfo.ntdToUsd;
            } else if(currency.equals("USD")) {
                price = (int)(price * AppInfo.ntdToUsd);
            }

            AppEventsLogger logger = AppEventsLogger.newLogger(context);

            Bundle params = new Bundle();
            params.putString("fb_currency", "USD"); // 都用美金
            logger.logEvent("fb_mobile_initiated_checkout", priceOut, params);

            if(AppInfo.useAppsFlyer) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_price", priceOut);
                eventValues.put("af_currency", "USD"); // 都用美金
                AppsFlyerLib.getInstance().trackEvent(context, "af_initiated_checkout", eventValues);
            }

            // Facebook and AppsFlyer receive priceOut labelled USD, while Firebase receives price
            // labelled TWD.
            Bundle params1 = new Bundle(); // 以台幣部用美金
            params1.putDouble("value", price);
            params1.putString("currency", "TWD");

            Main.mFirebaseAnalytics.logEvent("begin_checkout", params1);
        }
    }

    public static void EventPurchase(Context context, String id, int price, String currency) {
        if (context != null) {
            try {
                AppEventsLogger logger = AppEventsLogger.newLogger(context);

                // Amounts of 2 or less are reported as a zero-value purchase.
                if (price <= 2) {
                    price = 0;
                }

                double priceOut = price;

                if(currency.equals("TWD")) {
                    priceOut = price / AppInfo.ntdToUsd;
                } else if(currency.equals("USD")) {
                    price = (int)(price * AppInfo.ntdToUsd);
                }

                Bundle params = new Bundle();
                params.putString("fb_content", id);
                logger.logPurchase(new BigDecimal(priceOut), Currency.getInstance("USD"), params);

                if(AppInfo.useAppsFlyer) {
                    Map<String, Object> eventValues = new HashMap<String, Object>();
                    eventValues.put("af_revenue", priceOut);
                    eventValues.put("af_currency", "USD"); // 都用美金
                    eventValues.put("af_order_id", id);
                    AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValues);
                }

                Bundle params1 = new Bundle(); // 以台幣部用美金
                params1.putString("currency", "TWD");
                params1.putDouble("value", price);
                params1.putString("transaction_id", id);

                Main.mFirebaseAnalytics.logEvent("purchase", params1);
            } catch (Exception e) {

            }
        }
    }

    public static void showToast(View view, String msg) {
        showToast(view, msg, Snackbar.LENGTH_SHORT);
    }

    /**
     * The snackbar is narrowed to its content and centered at the bottom. Its text has no line
     * limit, so long messages wrap instead of being cut off.
     */
    public static Snackbar showToast(View view, String msg, int duration) { // 讓toast能夠換行
        Snackbar snackbar = Snackbar.make(view, msg, duration);

        View msgView = snackbar.getView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, msgView.getLayoutParams().height);
        params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        msgView.setLayoutParams(params);

        msgView.setBackground(Main.mContext.getResources().getDrawable(R.drawable.toast_background));

        TextView txtv = msgView.findViewById(R.id.snackbar_text);
        txtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.toastFont);
        txtv.setMaxLines(Integer.MAX_VALUE);
        // Text alignment is used from API 23; older versions fall back to centering by gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            txtv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            txtv.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        snackbar.show();

        return snackbar;
    }

}
