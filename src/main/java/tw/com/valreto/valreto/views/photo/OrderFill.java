/*
 * Runs the order form page: it builds buyer, receiver, address, recharge, membership, payment,
 * album and coupon rows into two containers, keeps typed values in inner holder objects and
 * Main.localStorage, and reprices in updateOrderSummary whenever a choice or server reply changes.
 * Creating the view starts loadAlbum, whose reply adds album rows and may refresh member coins
 * through updateLogin. Next runs goNext, which validates; checkout then passes through
 * checkCoupon(true) or updateLogin, and with uploading set loginSuccess calls prepareOrder and
 * then updateOrder or uploadOrder. The upload reply leads to updateCoupon, setTxCount or clearDB.
 * order.startUploading, on the shared OrderModel, blocks double submission.
 */
package tw.com.valreto.valreto.views.photo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Button;
import tw.com.valreto.valreto.components.CustomSwitch;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.Info;
import tw.com.valreto.valreto.components.Option;
import tw.com.valreto.valreto.components.OptionText;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.components.TextInput;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.CountryInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.DistrictInfo;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class OrderFill extends valreToPage {
    /**
     * rootLayout holds the summary and buyer rows, rootLayout2 the receiver, address, recharge,
     * membership, payment, album and coupon rows. updatePayOptionCheck hides rootLayout2 for the
     * cart option, and most lookups below find rows by tag inside one of these two, so a row added
     * to the other container is not found.
     */
    LinearLayout rootLayout, rootLayout2;
    LayoutInflater inflater;
    View mView;
    /**
     * Shared image list; goPrev checks whether it is empty to choose between ChooseAlbum and
     * ImagePreview.
     */
    ImageModels imageList = ImageModels.getInstance();
    UserInfo userInfo = new UserInfo();
    ReceiverInfo receiverInfo = new ReceiverInfo();
    OrderSummary orderSummary = new OrderSummary();

    /**
     * Set just before updateLogin when the order is being submitted; loginSuccess reads it to
     * decide whether the login reply continues into prepareOrder and payment, so a login refresh
     * without it only reprices.
     */
    boolean uploading = false;
    /**
     * Set by updateOrderSummary: true when no coupon applies or the coupon was fully deducted,
     * false when the coupon exceeds the amount due. checkCoupon(true) continues to submission only
     * while it is true.
     */
    boolean couponEmpty = false;
    /**
     * True when the product plus album sum is 0, or for the cart option when order.cost is 0;
     * goNext refuses to submit then.
     */
    boolean productEmpty = false;
    boolean firstLogin = true;
    boolean joinPrime;
    /**
     * Becomes true only after getAlbumDone has parsed every group; until then orderSummary.album
     * is not used for totals, which is why updateOrderSummary, checkAlbum and prepareOrder test
     * it.
     */
    boolean albumDone;
    /**
     * Computed for domestic receivers in updateOrderSummary: deliveryFree when the rounded product
     * sum reaches AppInfo.no_deliver_fee_price, otherwise deliveryMore holds the shortfall shown
     * in the deliverInfo hint. The foreign branch does not update either.
     */
    boolean deliveryFree;
    boolean albumWarnShown;
    /**
     * True when AppInfo.add_shopcart_first_off is 0; together with mode 0 it removes the pay/cart
     * choice rows and lets onCreateView set payOption from AppInfo.buyAlbum instead.
     */
    boolean addToCart;
    String orderFinishMsg = "";
    String productGroup;
    float deliveryMore;
    /**
     * The product-plus-album sum from the last updateOrderSummary, sent as the amount in
     * checkCoupon; it excludes delivery, membership fee, payment fee and coins.
     */
    float couponProductSum;
    String amountMsg;
    String coupon;
    /**
     * Shared OrderModel: reassigned to OrderModel.resetInstance() whenever the page abandons the
     * order, and filled by prepareOrder before any upload request reads it.
     */
    OrderModel order = OrderModel.getInstance();

    /**
     * Kept as a field because updateCountyPickerOther rebuilds its entries each time country 2 or
     * 3 is shown.
     */
    Picker countyPicker2;

    /**
     * Copied from order.mode; 1 prices from order.cost and shows order.amount_msg without touching
     * ProductInfo.curProduct, while any other value reads the current product's group and price
     * rules.
     */
    int mode;
    /**
     * 0 is checkout and 1 adds to cart: 1 forces productNum 1, skips delivery, coupon and coins in
     * updateOrderSummary, hides the receiver section, skips receiver checks in checkInfo and makes
     * prepareOrder send tx_status 13.
     */
    int payOption;
    int productNum;
    /**
     * Index into AppInfo.rechargeTitle, rechargeCoin and rechargeCost chosen by the recharge rows;
     * 0 means no recharge, and updateOrderSummary may raise it to a larger tier or reset it to 0.
     */
    int recharge;
    int couponAmount;

    /**
     * Retry budget for sendEmail on this page: with sendMailMax 5 there are at most five resends
     * after the first attempt, and the count is only set back to 0 in the constructor.
     */
    int sendMailCount, sendMailMax;
    /**
     * Counts submit attempts in progress in goNext; the upload or coupon step runs only when it
     * equals 1, and each finishing branch lowers it again, never below 0.
     */
    int uploadThread = 0;

    /**
     * Prepares state before any view exists: gets an order id from the shared order, caches mode
     * and product group, restores the coupon code and the buyer and receiver values saved by
     * savePrefs, and sets defaults. Any exception, for example ProductInfo.curProduct being null
     * outside mode 1, leads to Util.restartApp when an activity is attached.
     */
    public OrderFill() {
        try {
            mPageLayoutId = R.layout.order_fill;
            mContentLayoutId = R.id.order_fill_content;
            withHeader = true;
            withFooter = false;
            showNaviBar = false;

            order.initOrderId();
            mode = order.mode;
            // Mode 1 has no current product, so the group is left empty rather than read from
            // ProductInfo.curProduct.
            productGroup = mode == 1 ? "" : ProductInfo.curProduct.group;
            deliveryFree = false;
            deliveryMore = 0;
            payOption = 0;    // 預設顯示結帳

            productNum = 1;
            recharge = 0;

            joinPrime = false;
            albumDone = false;

            // A saved code wins; only when it is empty is the clipboard consulted, and that result
            // is written to the editor under the same key so the next visit reads it from storage.
            coupon = Main.localStorage.getString("couponCode", "");
            // 沒有紀錄就檢查剪貼簿內容
            if (coupon.length() == 0) {
                coupon = Util.getCouponFromClipboard();
                Main.localStorageW.putString("couponCode", coupon);
            }

            couponAmount = 0;
            sendMailCount = 0;
            sendMailMax = 5;
            couponProductSum = 0;
            albumWarnShown = false;

            // 讀取user資料
            userInfo.userName = Main.localStorage.getString("userName", "");
            // userCountry and receiverNation are indexes into CountryInfo.countries; index 0 is
            // the one given the 10-digit "09" phone rule and the county/district address in
            // checkInfo and prepareOrder.
            userInfo.userCountry = Main.localStorage.getInt("userCountry", 0);
            userInfo.userPhone = Main.localStorage.getString("userPhone", "").trim();
            userInfo.userPassword = "";
            userInfo.userEmail = Main.localStorage.getString("userEmail", "");

            // 讀取收件人資料
            receiverInfo.receiverName = Main.localStorage.getString("receiverName", "");
            // Phones are trimmed here and again in their input listeners, because checkInfo
            // compares exact lengths such as 10 digits.
            receiverInfo.receiverPhone = Main.localStorage.getString("receiverPhone", "").trim();
            receiverInfo.receiverNation = Main.localStorage.getInt("receiverNation", 0);
            receiverInfo.receiverCounty = Main.localStorage.getInt("receiverCounty", 0);
            receiverInfo.receiverCountyHK = Main.localStorage.getString("receiverCountyHK", "");
            receiverInfo.receiverCountyMC = Main.localStorage.getString("receiverCountyMC", "");
            receiverInfo.receiverDistrict = Main.localStorage.getInt("receiverDistrict", 0);
            receiverInfo.receiverStreet = Main.localStorage.getString("receiverStreet", "");
            receiverInfo.receiverGlobal1 = Main.localStorage.getString("receiverGlobal1", "");
            receiverInfo.receiverGlobal2 = Main.localStorage.getString("receiverGlobal2", "");
            receiverInfo.receiverCompany = Main.localStorage.getString("receiverCompany", "");
            receiverInfo.receiptNum = Main.localStorage.getString("receiptNum", "");
            receiverInfo.paymentType = Main.localStorage.getInt("paymentType", 0);

            // amountMsg keeps the summary text already on the order; mode 1 shows it verbatim as
            // the order line in updateOrderSummary.
            amountMsg = order.amount_msg;
            addToCart = AppInfo.add_shopcart_first_off == 0;
        } catch (Exception e) {
            // The restart needs an activity, and the page may not be attached yet when this fails.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }
    }

    /**
     * Asks the server whether the products in order.style_id can ship to the chosen receiver
     * country, retrying on timeout, error or unparsable reply for at most five attempts (retryNum
     * 0 to 4). checkAlbum true is the nation-picker path: it shows the spinner and, when the
     * reply's flag is not 1, refreshes the phone hint, the address rows and the album selections.
     * With checkAlbum false, as loadAlbum calls it, only a flag of 1 has a visible effect.
     */
    void checkProductAvailable(final int retryNum, final boolean checkAlbum) {
        if (retryNum < 5) {
            if (checkAlbum) Main.mSpinner.start();
            Util.updateLog("Checking product");
            Map<String, String> dpost = new HashMap<>(2);
            // receiverNation indexes the countries table directly, so it must be in range when
            // this runs.
            dpost.put("rec_country", CountryInfo.countries[receiverInfo.receiverNation].countryIso);
            dpost.put("product_arr", order.style_id);

            Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.GET_PRODUCT_AVAIL, dpost, null, 0);

            Util.ajax(ajax, new Util.ajaxCallback() {
                @Override
                public void success(String response) {
                    try {
                        JSONObject result = new JSONObject(response);
                        // Flag 1 means the country was refused; the reply supplies the message and
                        // both button labels.
                        if (result.getInt("flag") == 1) {
                            new Alert("confirm").setMsg(result.getString("msg")).setLeftButton(result.getString("but1"),
                                    new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            // The left button drops the whole order by replacing
                                            // the shared OrderModel before returning to ShopCart.
                                            order = OrderModel.resetInstance();
                                            replaceAndPop("ShopCart");
                                        }
                                    }).setRightButton(result.getString("but2"), new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    // The right button keeps the order and falls back to country
                                    // index 0: the picker tagged countryPicker is moved to match
                                    // (null-checked), the phone hint is rebuilt from index 0's
                                    // example, and the address rows and prices are refreshed.
                                    receiverInfo.receiverNation = 0;
                                    Picker countryPicker = rootLayout2.findViewWithTag("countryPicker");
                                    if (countryPicker != null) countryPicker.setPickerPosition(0);
                                    ((TextInput) mView.findViewWithTag("recPhoneInput")).setHint(
                                            getString(R.string.order_fill_phoneExample) + CountryInfo.countries[receiverInfo.receiverNation].example);

                                    updateReceiverAddressUI();
                                    updateOrderSummary();
                                }
                            }).show();
                        } else {
                            // Accepted country on the picker path: checkAlbum then clears album
                            // picks tied to a country and reprices.
                            if (checkAlbum) {
                                ((TextInput) mView.findViewWithTag("recPhoneInput")).setHint(
                                        getString(R.string.order_fill_phoneExample) + CountryInfo.countries[receiverInfo.receiverNation].example);

                                updateReceiverAddressUI();
                                checkAlbum();
                            }
                        }
                    } catch (JSONException e) {
                        Util.updateLog("Checking product parse JSON error");
                        // An unparsable reply counts as a failed attempt and retries with the same
                        // checkAlbum flag.
                        checkProductAvailable(retryNum + 1, checkAlbum);
                    }
                }

                @Override
                public void onProgress(int percentage) {

                }

                @Override
                public void timeout(int status) {
                    Util.updateLog("Checking product timeout");
                    checkProductAvailable(retryNum + 1, checkAlbum);
                }

                @Override
                public void error(int status) {
                    Util.updateLog("Checking product error");
                    checkProductAvailable(retryNum + 1, checkAlbum);
                }

                @Override
                public void complete() {
                    Main.mSpinner.stop();
                }
            });
        } else {
            // Out of attempts: the only button offered abandons the order and returns to ShopCart.
            if (checkAlbum) Main.mSpinner.stop();
            Util.updateLog("Checking product fail after 5 retry");
            new Alert("alert").setMsgId(R.string.order_fill_check_product_fail).setLeftButton(R.string.alert_ok,
                    new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            order = OrderModel.resetInstance();
                            replaceAndPop("ShopCart");
                        }
                    }).show();
        }
    }

    /**
     * Runs after a non-zero receiver country is accepted. For each album group whose country is
     * not 0 it zeroes every positive selection and resets that item's picker, tagged album<i>-<j>.
     * If anything changed it shows order_fill_album_only_support_tw and calls updateAlbumPicker,
     * which rebuilds picker ranges and reprices; otherwise it only reprices. While albumDone is
     * false the loop condition fails at once, so nothing is cleared.
     */
    void checkAlbum() {
        boolean hasChanged = false;
        for (int i = 0; albumDone && i < orderSummary.album.albumGroups.length; i++) {
            if (orderSummary.album.albumGroups[i].country != 0) {
                for (int j = 0; j < orderSummary.album.itemNum.get(i).length; j++) {
                    if (orderSummary.album.itemNum.get(i)[j] > 0) {
                        orderSummary.album.itemNum.get(i)[j] = 0;
                        Picker albumPicker = rootLayout2.findViewWithTag("album" + i + "-" + j);
                        if (albumPicker != null) albumPicker.setPickerPosition(0);
                        hasChanged = true;
                    }
                }
            }
        }
        if (hasChanged) {
            new Alert("alert").setMsgId(R.string.order_fill_album_only_support_tw).show();
            updateAlbumPicker();
        } else {
            updateOrderSummary();
        }
    }

    /**
     * Fetches the album offers for order.style_id and hands the reply to getAlbumDone. In
     * complete, if the page is still attached, it builds album rows when parsing succeeded, adds
     * the coupon row when the coupon is not highlighted (so it lands after the album rows), logs
     * begin-checkout analytics events and checks product availability without the album path.
     */
    void loadAlbum() {
        Main.mSpinner.start(R.string.spinner_loadingProduct);
        Util.updateLog("Loading album");

        Map<String, String> dpost = new HashMap<>();
        // ver_no carries a "DROID_#_" prefix before the app version; checkCoupon sends the same
        // form.
        dpost.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        dpost.put("app_index", AppInfo.appIndex);
        dpost.put("product_arr", order.style_id);
        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.GET_ALBUM_ITEM_AVAIL, dpost, null, 0);

        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                getAlbumDone(response);
            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {
                Util.updateLog("Loading album timeout");
                showNetworkError(R.string.order_fill_NetworkErrorTitle, R.string.order_fill_getAlbumTimeoutMsg);
            }

            @Override
            public void error(int status) {
                Util.updateLog("Loading album error");
                showNetworkError(R.string.order_fill_NetworkErrorTitle, R.string.order_fill_getAlbumErrorMsg);
            }

            @Override
            public void complete() {
                if (getActivity() != null) {
                    if (albumDone) initAlbumInfo();
                    if (!AppInfo.hightlightCoupon) initCouponInfo();

                    if (getContext() != null) {
                        // Facebook and AppsFlyer receive orderSummary.total divided by 33 and
                        // labelled USD, while Firebase receives the undivided total labelled TWD;
                        // the total is whatever the latest updateOrderSummary computed. clearDB
                        // reports purchases the same way.
                        double totalIn = (double) orderSummary.total / 33.;
                        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                        Bundle params = new Bundle();
                        params.putString("fb_currency", "USD");
                        logger.logEvent("fb_mobile_initiated_checkout", totalIn, params);

                        if (AppInfo.useAppsFlyer) {
                            Map<String, Object> eventValue = new HashMap<>();
                            eventValue.put("af_price", totalIn);
                            eventValue.put("af_currency", "USD");
                            AppsFlyerLib.getInstance().trackEvent(getContext(), "af_initiated_checkout", eventValue);
                        }

                        Bundle firebaseParams = new Bundle();
                        firebaseParams.putDouble("value", orderSummary.total);
                        firebaseParams.putString("currency", "TWD");
                        Main.mFirebaseAnalytics.logEvent("begin_checkout", firebaseParams);
                    }

                    // Checks availability for the stored receiver country once per load; retryNum
                    // 0 gives it the full five attempts.
                    checkProductAvailable(0, false);
                }
            }
        });
    }

    /**
     * Parses the groups array into a fresh Album: parallel name, num and price arrays per group,
     * one AlbumGroup per group with its items, and itemNum, a list holding one zeroed selection
     * array per group sized to that group's items. It then refreshes member data when the user is
     * logged in, or zeroes coins and membership and stops the spinner otherwise. albumDone is set
     * last, so a JSONException leaves it false and loadAlbum does not build album rows.
     */
    void getAlbumDone(String response) {
        try {
            JSONObject result = new JSONObject(response);
            JSONArray array = (JSONArray) result.get("groups");
            orderSummary.album = new Album();
            int length = array.length();
            orderSummary.album.price = new int[length];
            orderSummary.album.num = new int[length];
            orderSummary.album.name = new String[length];
            orderSummary.album.albumGroups = new AlbumGroup[length];
            orderSummary.album.itemNum = new ArrayList<>();

            for (int i = 0; i < length; i++) {
                orderSummary.album.price[i] = 0;
                orderSummary.album.num[i] = 0;
                JSONObject object = (JSONObject) array.get(i);
                orderSummary.album.name[i] = object.getString("name");
                AlbumGroup albumGroup = new AlbumGroup();
                albumGroup.title = object.getString("title");
                albumGroup.price = object.getInt("price");
                albumGroup.name = object.getString("name");
                albumGroup.unit = object.getString("unit");
                albumGroup.url = object.getString("url");
                albumGroup.site = object.getString("site");
                // country is optional and defaults to 0; checkAlbum clears groups with a non-zero
                // value when the receiver is abroad, and the item picker refuses groups with value
                // 1 for non-domestic receivers.
                albumGroup.country = object.has("country") ? object.getInt("country") : 0;
                orderSummary.album.albumGroups[i] = albumGroup;

                JSONArray items = (JSONArray) object.get("items");
                int val = items.length();
                orderSummary.album.albumGroups[i].items = new AlbumItem[val];
                int[] value2 = new int[val];
                for (int j = 0; j < val; j++) {
                    value2[j] = 0;
                    JSONObject jsonObject2 = (JSONObject) items.get(j);
                    AlbumItem albumItem = new AlbumItem();
                    albumItem.url = jsonObject2.getString("url");
                    albumItem.name = jsonObject2.getString("name");
                    int num = jsonObject2.getInt("num");
                    // num is the stock limit: negatives clamp to 0, which makes initAlbumInfo show
                    // the sold-out label instead of a picker, and updateAlbumPicker stops each
                    // picker's range at this value.
                    if (num < 0) num = 0;
                    albumItem.num = num;
                    albumItem.id = jsonObject2.getInt("id");
                    orderSummary.album.albumGroups[i].items[j] = albumItem;
                }
                // itemNum.get(i) lines up with albumGroups[i].items, so item j's selection is
                // itemNum.get(i)[j]; every later index relies on this pairing.
                orderSummary.album.itemNum.add(value2);
            }

            // 讀取會員資料
            if (Main.localStorage.getBoolean("userLogin", false)) {
                // With a login, updateLogin starts its own spinner and loginSuccess stops it; the
                // getActivity check keeps a detached page from starting the request.
                if (getActivity() != null) updateLogin();
            } else {
                Main.mSpinner.stop();
                orderSummary.coin = 0;
                orderSummary.primeCount = 0;
                orderSummary.primeExp = "";
            }
            albumDone = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the spinner and shows a titled alert; used for album and login failures.
     */
    void showNetworkError(int title, int msg) {
        Main.mSpinner.stop();
        new Alert("alert").setTitleId(title).setMsgId(msg).show();
    }

    /**
     * Requests a member token for the stored account and login type. The reply goes to
     * loginSuccess, which refreshes coins and membership, reprices, and continues to submission
     * when uploading is set. On timeout or error it clears order.startUploading so Next can be
     * pressed again, since a submission may be waiting on this call.
     */
    void updateLogin() {
        Main.mSpinner.start(R.string.spinner_login);
        Util.updateLog("Check account status");
        final int loginType = Main.localStorage.getInt("userLoginType", 0);
        Map<String, String> dpost = new HashMap<>(3);
        dpost.put("account", Util.getUserAccount(loginType));
        dpost.put("type", String.valueOf(loginType));

        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.GET_MEMBER_TOKEN, dpost, null, 0);
        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                loginSuccess(response);
            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {
                Util.updateLog("Check account with internet timeout");
                order.startUploading = false;
                showNetworkError(R.string.order_fill_NetworkErrorTitle, R.string.order_fill_loginErrorMsg);
            }

            @Override
            public void error(int status) {
                Util.updateLog("Check account with internet error");
                order.startUploading = false;
                showNetworkError(R.string.order_fill_NetworkErrorTitle, R.string.order_fill_loginErrorMsg);
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Handles the member reply: flag 0 stores the token and takes coin_left, prime_cnt and
     * prime_end_time, each falling back to 0 or empty when absent. Other flags zero the member
     * values when the password field is empty. It then applies the prime_member_off setting,
     * reprices, and, only when uploading is set, builds the order and proceeds: a zero-pay order
     * uploads at once, otherwise updateOrder picks the payment path.
     */
    void loginSuccess(String value) {
        Main.mSpinner.stop();
        boolean isOK = false;
        try {
            JSONObject json = new JSONObject(value);
            if (json.has("flag") && json.getInt("flag") == 0) {
                isOK = true;
                String token = json.has("token") ? json.getString("token") : "";
                // The token is stored even when the reply lacks one, in which case an empty string
                // replaces the earlier token.
                Main.localStorageW.putString("userToken", token).apply();

                if (json.has("coin_left")) orderSummary.coin = json.getInt("coin_left");
                else orderSummary.coin = 0;

                if (json.has("prime_cnt")) orderSummary.primeCount = json.getInt("prime_cnt");
                else orderSummary.primeCount = 0;

                if (json.has("prime_end_time")) orderSummary.primeExp = json.getString("prime_end_time");
                else orderSummary.primeExp = "";
            } else {
                if (userInfo.userPassword.length() == 0) {
                    orderSummary.coin = 0;
                    orderSummary.primeCount = 0;
                    orderSummary.primeExp = "";
                } else {
                    new Alert("alert").setMsgId(R.string.order_fill_loginAccountErrorMsg)
                            .setLeftButton(R.string.alert_ok,
                                    new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            order = OrderModel.resetInstance();
                                            Main.navigate("Setting", 1);
                                        }
                                    })
                            .show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With prime_member_off set to "1" membership counts are dropped, so updateOrderSummary
        // neither waives delivery for members nor shows membership text.
        if (AppInfo.prime_member_off.equals("1")) orderSummary.primeCount = 0;
        if (firstLogin && isOK) {
            firstLogin = false;
        }

        // Repricing must come before prepareOrder, because prepareOrder copies orderSummary values
        // such as total, coin_used and zeroPay into the order.
        updateOrderSummary();
        if (uploading) {
            prepareOrder();
            // Zero-pay orders skip updateOrder's transfer or PIN request and upload with the
            // generic finish message.
            if (orderSummary.zeroPay) {
                orderFinishMsg = getString(R.string.order_fill_orderFinishMsg);
                uploadOrder();
            } else updateOrder();
        }
    }

    /**
     * Recomputes every price and the summary text from the current fields, writing results into
     * orderSummary and the sumInfo row; it does nothing while the page is detached. Steps run in
     * order: product price, albums, delivery, membership, payment fee, coupon, coins, minimum
     * charge, recharge, then the text. The checkout branch writes total, finalDeliveryFee,
     * coin_used, coin_add, prime_cnt_add and zeroPay, which prepareOrder copies later, so this
     * must run before prepareOrder.
     */
    void updateOrderSummary() {
        if (getActivity() != null) {
            // The cart option orders a single copy, overriding any quantity picked earlier.
            if (payOption == 1) productNum = 1;

            // 判斷商品分類來判斷該如何進行計價
            ProductInfo.Price pi = mode == 1 ? null : ProductInfo.curProduct.price;
            float otherPrice;
            if (mode == 1)
                otherPrice = order.cost * productNum;
            else {
                // Calendars and books with discountMode 1 charge the first copy in full and each
                // extra copy cost minus discount: cost 500, discount 100 and productNum 3 give 500
                // + 400 × 2 = 1300. Every other case is cost × productNum.
                if ((productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) && pi.discountMode == 1)
                    otherPrice = order.cost + (order.cost - pi.discount) * (productNum - 1);
                else otherPrice = order.cost * productNum;
            }

            // 商品加上相簿的金額
            float productSum = otherPrice;
            // Album prices join only after getAlbumDone succeeded; album.total is kept current by
            // updateAlbumPicker.
            if (albumDone)
                productSum = orderSummary.album.total + otherPrice;
            couponProductSum = productSum;

            // prime_cnt_add restarts at 0 on each pass; the membership steps below set or
            // decrement it.
            orderSummary.prime_cnt_add = 0;
            if (productSum == 0) productEmpty = true;
            else productEmpty = false;

            // 判斷會員的資料
            String msg = "";
            // The greeting names the stored account for login types other than 1 and the stored
            // nickname for type 1; the coin line that follows shows the balance and its value at
            // three per coin, so 40 coins show as 120.
            if (Main.localStorage.getBoolean("userLogin", false)) {
                // 一般會員使用帳號作為顯示，FB會員用戶名作為顯示
                if (Main.localStorage.getInt("userLoginType", 0) != 1)
                    msg = String.format(getString(R.string.order_fill_loginSuccessMsg), Main.localStorage.getString("userAccount", ""));
                else
                    msg = String.format(getString(R.string.order_fill_loginSuccessMsg), Main.localStorage.getString("userNickName", "FB User"));
            }

            if (orderSummary.coin > 0) msg += String.format(getString(R.string.order_fill_loginSuccessCoinMsg),
                    orderSummary.coin, orderSummary.coin * 3);

            String albumInfo = "";
            String deliveryInfo = "";
            String finalInfo = "";
            String coinInfo = "";
            String couponInfo = "";
            String rechargeInfo = "";
            String primeInfo = "";
            String famiInfo = "";

            // Cart branch: only the product cost is shown and charged; delivery, coupon, coins and
            // recharge are not computed.
            if (payOption == 1) {
                if (orderSummary.primeCount > 0) {
                    msg += String.format(getString(R.string.order_fill_loginSuccessPrimeMsg), orderSummary.primeCount, orderSummary.primeExp);
                }

                finalInfo = String.format(getString(R.string.order_fill_sumMsg), (int) order.cost);
                orderSummary.total = order.cost;
                if (orderSummary.total == 0) productEmpty = true;
            } else {
                float deliveryFee;
                // Domestic receivers (index 0) pay deliver_fee_tw unless the rounded goods sum
                // reaches the rounded no_deliver_fee_price: with a threshold of 1000, a sum of
                // 999.6 rounds to 1000 and ships free, while 990 records deliveryMore 10. Other
                // countries pay foreign_deliver_fee with no threshold.
                if (receiverInfo.receiverNation == 0) {
                    orderSummary.deliveryFee = AppInfo.deliver_fee_tw;
                    deliveryFee = orderSummary.deliveryFee;
                    if (Math.round(productSum) >= Math.round(AppInfo.no_deliver_fee_price)) {
                        deliveryFree = true;
                        deliveryFee = 0;
                    } else {
                        deliveryFree = false;
                        deliveryMore = AppInfo.no_deliver_fee_price - productSum;
                    }
                } else {
                    orderSummary.deliveryFee = AppInfo.foreign_deliver_fee;
                    deliveryFee = orderSummary.deliveryFee;
                }

                // totalPrice starts from goods only and collects membership fee, delivery and
                // payment fee before coupon and coins are taken off.
                float totalPrice = productSum;
                // Joining adds prime_member_fee, grants prime_member_free_num uses and zeroes
                // delivery for any country; updateDeliverAdd sees the fee before it is zeroed, so
                // a domestic fee that would have been charged uses up one of the new uses. With 5
                // free uses and a delivery fee of 60, prime_cnt_add ends at 4; with free shipping
                // already earned it stays 5.
                if (joinPrime) {
                    primeInfo = String.format(getString(R.string.order_fill_joinPrimeMsg), AppInfo.prime_member_fee);
                    orderSummary.prime_cnt_add = AppInfo.prime_member_free_num;
                    famiInfo = updateDeliverAdd(deliveryFee);
                    deliveryFee = 0;
                    totalPrice = AppInfo.prime_member_fee + productSum;
                }

                // Existing members get domestic delivery waived, and a waived non-zero fee lowers
                // prime_cnt_add by one, making it -1 when joinPrime is off; abroad the fee stays
                // and updateDeliverAdd supplies the no-membership note.
                if (orderSummary.primeCount > 0) {
                    msg += String.format(getString(R.string.order_fill_loginSuccessPrimeMsg), orderSummary.primeCount, orderSummary.primeExp);
                    famiInfo = updateDeliverAdd(deliveryFee);
                    if (receiverInfo.receiverNation == 0) deliveryFee = 0;
                }

                // 運費在收件人為國內時設為0(含免運費用)
                deliveryInfo = String.format(getString(R.string.order_fill_deliveryMsg), (int) deliveryFee, famiInfo);
                // famiInfo carried the membership note into the delivery line; it is emptied here
                // and reused for the payment-fee note.
                famiInfo = "";
                totalPrice = totalPrice + deliveryFee;
                // finalDeliveryFee is what is charged after waivers and goes out rounded as
                // deliver_fee, while orderSummary.deliveryFee keeps the undiscounted rate.
                orderSummary.finalDeliveryFee = deliveryFee;

                // 如果是選擇famiport繳費，要在金額後面加上繳費手續費25元
                if (receiverInfo.paymentType == 2) {
                    // When no_famiport_pay_fee_off is 1 the fee of 25 is charged on every
                    // payment-type-2 order; otherwise it is waived once the goods sum reaches
                    // no_famiport_pay_fee_price, and the note names that threshold. The coin step
                    // below treats a non-empty famiInfo as meaning the fee was charged.
                    if (AppInfo.no_famiport_pay_fee_off == 1) {
                        famiInfo = getString(R.string.order_fill_famiMsg);
                        totalPrice += 25;
                    } else {
                        // 如果商品金額高於設定值，不用收繳費手續費
                        if (productSum >= AppInfo.no_famiport_pay_fee_price)
                            famiInfo = "";
                        else {
                            famiInfo = String.format(getString(R.string.order_fill_famiNoDeliveryMsg),
                                    AppInfo.no_famiport_pay_fee_price);
                            totalPrice += 25;
                        }
                    }
                }

                // 相簿計算
                Album album = orderSummary.album;
                // One line per group with at least one album picked, using the per-group name,
                // count and price filled by updateAlbumPicker; a trailing newline separates the
                // block from the next line.
                if (album != null) {
                    albumInfo = "";
                    for (int i = 0; i < album.name.length; i++) {
                        if (album.num[i] > 0) {
                            albumInfo += String.format(getString(R.string.order_fill_albumMsg),
                                    album.name[i], album.num[i], album.price[i]);
                        }
                    }
                    if (albumInfo.length() > 0) {
                        albumInfo = albumInfo + "\n";
                    }
                }
                // couponEmpty starts true and only turns false when the coupon exceeds what is
                // due.
                couponEmpty = true;
                if (orderSummary.coupon > 0) {
                    couponInfo = String.format(getString(R.string.order_fill_couponMsg), orderSummary.coupon);
                    float pricePerPage = order.cost / order.count;
                    // A coupon larger than the amount due is not applied: the alert states the
                    // shortfall and how many more pages would cover it at the average page price.
                    // Coupon 200, totalPrice 150, cost 300 over 30 pages: diff 50, page price 10,
                    // ceil(50 / 10) = 5 pages.
                    if (totalPrice < orderSummary.coupon) {
                        float diff = orderSummary.coupon - totalPrice;
                        String tempMsg = String.format(getString(R.string.order_fill_couponMoreMsg),
                                orderSummary.coupon, (int) diff, (int) Math.ceil(diff / pricePerPage));

                        couponEmpty = false;
                        new Alert("alert").setMsg(tempMsg).show();
                    } else totalPrice -= orderSummary.coupon;
                }

                // Coins pay in units of 3, rounded down and capped at the balance. With payment
                // type 2 and the fee charged, the code first checks whether coins could cover the
                // rest without the fee, and if so drops the fee. Example: 95 due including the 25
                // fee and 40 coins: (95 - 25) / 3 floors to 23, within 40, so 70 remains; floor(70
                // / 3) = 23 coins pay 69, leaving 1.
                float useCoinVal = totalPrice;
                int useCoin;
                if (orderSummary.coin > 0) {
                    // 1個coin抵3元；famiport繳費時若coin足以抵扣手續費則免收
                    if (receiverInfo.paymentType == 2 && famiInfo.length() > 0) {
                        useCoin = (int) Math.floor((useCoinVal - 25) / 3);
                        if (useCoin <= orderSummary.coin) {
                            famiInfo = "";
                            useCoinVal -= 25;
                        }
                    }
                    useCoin = (int) Math.floor(useCoinVal / 3);
                    if (useCoin > orderSummary.coin) useCoin = orderSummary.coin;
                    coinInfo = String.format(getString(R.string.order_fill_coinMsg), useCoin * 3);
                    useCoinVal -= useCoin * 3;
                } else useCoin = 0;
                // coin_used holds coins, not their value; prepareOrder sends it as text and zeroes
                // it for the cart option.
                orderSummary.coin_used = useCoin;

                // 最終要支付的數值
                finalInfo = String.format(getString(R.string.order_fill_sumMsg), (int) useCoinVal);

                // 信用卡最低繳費
                orderSummary.zeroPay = false;
                // Amounts under 3 are not collected: a remainder of 1 or 2, like the 1 in the coin
                // example, is noted as free in the sum line and the total becomes 0, which makes
                // the order zero-pay unless a recharge below sets a package price.
                if (useCoinVal < 3) {
                    if (useCoinVal > 0)
                        finalInfo += String.format(getString(R.string.order_fill_freeMsg), (int) useCoinVal);
                    useCoinVal = 0;
                }
                orderSummary.total = useCoinVal;

                // coin_add
                orderSummary.coin_add = 0;
                // Recharge tier 0 means none. Otherwise diffCoin is the balance after this order
                // plus the tier's coins minus the coins needed for what is still due. If what is
                // due exceeds the largest tier's coins × 3 the recharge is cancelled; else tempVal
                // climbs tiers while diffCoin is negative, recomputing it as tier coins minus
                // coins needed.
                int tempVal = recharge;
                if (tempVal > 0) {
                    int diffCoin = (int) (orderSummary.coin - useCoin + AppInfo.rechargeCoin[recharge] - Math.floor(useCoinVal / 3));
                    if (useCoinVal > AppInfo.rechargeCoin[AppInfo.rechargeCoin.length - 1] * 3) {
                        new Alert("alert").setMsgId(R.string.order_fill_costTooMuch).show();
                        orderSummary.recharge = 0;
                        recharge = 0;
                    } else {
                        boolean reNotify = false;

                        // Example: 300 still due needs 100 coins; with no balance left and the
                        // chosen tier giving 80, diffCoin is 0 + 80 - 100 = -20, so the next tier
                        // is tried; if it gives 150, diffCoin = 150 - 100 = 50, and the alert
                        // below reports the upgrade.
                        while (diffCoin < 0) {
                            tempVal = tempVal + 1;
                            diffCoin = AppInfo.rechargeCoin[tempVal] - (int) (Math.floor((useCoinVal / 3)));
                            reNotify = true;
                        }
                        if (reNotify) {
                            new Alert("alert").setMsgId(R.string.order_fill_rechargeUpgrade).show();
                        }
                        rechargeInfo = String.format(getString(R.string.order_fill_rechargeMsg),
                                AppInfo.rechargeTitle[tempVal], diffCoin, diffCoin * 3, AppInfo.rechargeCost[tempVal]);
                        // With a recharge the charge becomes the package price
                        // rechargeCost[tempVal] instead of the remainder, and coin_add records the
                        // coins left over for the account.
                        orderSummary.total = AppInfo.rechargeCost[tempVal];
                        orderSummary.coin_add = diffCoin;
                        recharge = tempVal;
                    }
                    // Refreshes the check marks because recharge may have been raised or reset to
                    // 0 above.
                    updateRechargeCheck();
                }

                // zeroPay steers later steps: prepareOrder sends tx_status 8, loginSuccess uploads
                // without updateOrder, and uploadOrder skips the card path.
                if (orderSummary.total == 0) orderSummary.zeroPay = true;
            }

            // 顯示訂單資訊
            String orderInfo = "";
            // Order line: mode 1 reuses the text saved on the order; otherwise the wording depends
            // on productGroup.
            if (mode == 1)
                orderInfo = amountMsg;
            else {
                String name = ProductInfo.curProduct.productNameS;
                if (productGroup.equals("GROUP_PHOTO")) {
                    // Photo line shows count and price; discountMode 2 adds a note with addPrice,
                    // discountBase and the reduced price addPrice - discount.
                    orderInfo = name + String.format(getString(R.string.order_fill_photoCostMsg), order.count, (int) otherPrice);
                    if (pi.discountMode == 2)
                        orderInfo += String.format(getString(R.string.order_fill_photoDiscountMsg),
                                pi.addPrice, pi.discountBase, (pi.addPrice - pi.discount));
                } else if (productGroup.equals("GROUP_MAGNET")) {
                    orderInfo = name + String.format(getString(R.string.order_fill_otherCostMsg), order.count, (int) otherPrice);
                } else if (productGroup.equals("GROUP_PHOTOSTICKER")) {
                    orderInfo = name + String.format(getString(R.string.order_fill_photostickerCostMsg), order.count, (int) otherPrice);
                    if (pi.discountMode == 1)
                        orderInfo += String.format(getString(R.string.order_fill_photostickerDiscountMsg), (int) (pi.addPrice - pi.discount));
                } else if (productGroup.equals("GROUP_KEYCHAIN")) {
                    // Keychain lines report half of order.count as the quantity, with integer
                    // division, so a count of 7 shows 3.
                    orderInfo = name + String.format(getString(R.string.order_fill_otherCostMsg), order.count / 2, (int) otherPrice);
                    if (pi.discountMode == 1)
                        orderInfo += String.format(getString(R.string.order_fill_otherDiscountMsg), (int) (pi.addPrice - pi.discount));
                } else if (productGroup.equals("GROUP_CANVAS")) {
                    orderInfo = name + String.format(getString(R.string.order_fill_otherCostMsg), order.count, (int) otherPrice);
                    if (pi.discountMode == 1)
                        orderInfo += String.format(getString(R.string.order_fill_otherDiscountMsg), (int) (pi.addPrice - pi.discount));
                } else {
                    if (productGroup.equals("GROUP_BOOK")) {
                        // Books show order.count - 2 as the page figure. At exactly baseNum the
                        // base text is used; above it addPageNum is the excess and addCost is
                        // addPageNum / addNum × addPrice, so 8 extra pages in steps of 4 at 50
                        // each give 100.
                        if (order.count == pi.baseNum)
                            orderInfo = name + String.format(getString(R.string.order_fill_bookCostMsg), order.count - 2, productNum, (int) otherPrice);
                        else {
                            int addPageNum = order.count - pi.baseNum;
                            float addCost = addPageNum / pi.addNum * pi.addPrice;
                            orderInfo = name + String.format(getString(R.string.order_fill_bookAddCostMsg),
                                    order.count - 2, (int) pi.basePrice, addPageNum, (int) addCost, productNum, (int) otherPrice);
                        }
                    } else
                        orderInfo = name + String.format(getString(R.string.order_fill_calendarCostMsg), productNum, (int) otherPrice);
                    // With discountMode 1, books and calendars append the price of an extra copy,
                    // cost - discount, matching the otherPrice rule above.
                    if (pi.discountMode == 1)
                        orderInfo += String.format(getString(R.string.order_fill_bookDiscountMsg), (int) (order.cost - pi.discount));
                }
                orderInfo += "\n";
            }

            // The summary text is built only for checkout, in a fixed order: order line,
            // membership fee, payment-fee note, albums, coupon, delivery, coins, sum and recharge.
            // uploadOrder sends it with newlines turned into spaces.
            if (payOption == 0) orderSummary.amount_msg = orderInfo + primeInfo
                    + famiInfo + albumInfo + couponInfo + deliveryInfo + coinInfo + finalInfo + rechargeInfo;
            else orderSummary.amount_msg = "";
            // primeInfo holds the greeting, coin and membership text shown above the summary; msg
            // is then reused for the delivery hint.
            orderSummary.primeInfo = msg;

            // 運費提示
            Info deliverInfo = rootLayout.findViewWithTag("deliverInfo");
            // The deliverInfo row exists only in some layouts (see initOrderSummary), hence the
            // null checks; the hint reuses deliveryFree and the rounded deliveryMore.
            if (receiverInfo.receiverNation == 0) {
                if (deliveryFree) msg = getString(R.string.order_fill_deliveryFree);
                else
                    msg = String.format(getString(R.string.order_fill_deliveryMore), Math.round(deliveryMore));
                if (deliverInfo != null) deliverInfo.setInfoText2(msg);
            } else {
                if (deliverInfo != null) deliverInfo.setInfoText2(getString(R.string.order_fill_noDeliveryMore));
            }
            // sumInfo is not null-checked: initOrderSummary creates it, so it must have run before
            // any call here with the page attached.
            Info sumInfo = rootLayout.findViewWithTag("sumInfo");
            sumInfo.setInfoText(orderSummary.primeInfo + orderSummary.amount_msg);
        }
    }

    /**
     * Returns the note for a delivery fee waived by membership and adjusts the use count: a
     * positive domestic fee yields the no-fee note and takes one from prime_cnt_add, a positive
     * foreign fee yields the no-membership note, and a zero fee yields an empty string with
     * nothing changed.
     */
    String updateDeliverAdd(float deliveryFee) {
        String famiInfo = "";
        if (deliveryFee > 0) {
            if (receiverInfo.receiverNation == 0) {
                famiInfo = getString(R.string.order_fill_primeNoDeliveryFee);
                orderSummary.prime_cnt_add--;
            } else
                famiInfo = getString(R.string.order_fill_noPrime);
        }
        return famiInfo;
    }

    /**
     * Writes the buyer and receiver form values under the keys the constructor reads, then applies
     * once. The password and coupon code are not part of it; the coupon input writes its own key.
     * Called on Prev, Next, back and pause, so a revisit restores the form.
     */
    void savePrefs() {
        // 儲存user資料
        Main.localStorageW.putString("userName", userInfo.userName);
        Main.localStorageW.putInt("userCountry", userInfo.userCountry);
        Main.localStorageW.putString("userPhone", userInfo.userPhone);
        Main.localStorageW.putString("userEmail", userInfo.userEmail);

        // 儲存收件人資料
        Main.localStorageW.putString("receiverName", receiverInfo.receiverName);
        Main.localStorageW.putString("receiverPhone", receiverInfo.receiverPhone);
        Main.localStorageW.putInt("receiverNation", receiverInfo.receiverNation);
        Main.localStorageW.putInt("receiverCounty", receiverInfo.receiverCounty);
        Main.localStorageW.putString("receiverCountyHK", receiverInfo.receiverCountyHK);
        Main.localStorageW.putString("receiverCountyMC", receiverInfo.receiverCountyMC);
        Main.localStorageW.putInt("receiverDistrict", receiverInfo.receiverDistrict);
        Main.localStorageW.putString("receiverStreet", receiverInfo.receiverStreet);
        Main.localStorageW.putString("receiverGlobal1", receiverInfo.receiverGlobal1);
        Main.localStorageW.putString("receiverGlobal2", receiverInfo.receiverGlobal2);
        Main.localStorageW.putString("receiverCompany", receiverInfo.receiverCompany);
        Main.localStorageW.putString("receiptNum", receiverInfo.receiptNum);
        Main.localStorageW.putInt("paymentType", receiverInfo.paymentType);
        Main.localStorageW.apply();
    }

    /**
     * Turns the form and the priced summary into fields of the shared order: receiver address
     * string, album item list, transaction status and type, amounts, coins, membership counts and
     * contact data. It reads orderSummary as last computed, so updateOrderSummary must have run
     * with the current choices; it validates nothing itself.
     */
    void prepareOrder() {
        // Domestic address: district code, county name, district name and street separated by
        // spaces; the county and district indexes must be valid for DistrictInfo's tables.
        if (receiverInfo.receiverNation == 0) {
            DistrictInfo.county county = DistrictInfo.county_types[receiverInfo.receiverCounty];
            DistrictInfo.district dd = DistrictInfo.district_types[receiverInfo.receiverCounty][receiverInfo.receiverDistrict];
            receiverInfo.receiverAddress = dd.code + " " + county.name + " " + dd.name + " " + receiverInfo.receiverStreet;
        } else {
            // Countries 2 and 3 get the English country name in parentheses, then their selected
            // district (HK or MC field) and the street line; other countries get the free-text
            // city and street line.
            if (receiverInfo.receiverNation == 2 || receiverInfo.receiverNation == 3) {
                // 香港 澳門
                if (receiverInfo.receiverNation == 2)
                    receiverInfo.receiverAddress = "(" + CountryInfo.countries[receiverInfo.receiverNation].englishName +
                            ")" + receiverInfo.receiverCountyHK + receiverInfo.receiverGlobal2;
                else
                    receiverInfo.receiverAddress = "(" + CountryInfo.countries[receiverInfo.receiverNation].englishName +
                            ")" + receiverInfo.receiverCountyMC + receiverInfo.receiverGlobal2;
            } else
                receiverInfo.receiverAddress = "(" + CountryInfo.countries[receiverInfo.receiverNation].englishName +
                        ")" + receiverInfo.receiverGlobal1 + receiverInfo.receiverGlobal2;
        }
        String item_no = albumDone ? orderSummary.album.item_number : "";
        // The credit type offset starts from the optional appCaps entry, 0 when missing, and is
        // then forced by comp_resp_credit: 1 gives 0, 2 gives 1, other values keep the appCaps
        // value.
        int cathay_credit_comp = 0;
        if (AppInfo.appCaps != null && AppInfo.appCaps.has("cathay_credit_comp1"))
            cathay_credit_comp = Util.getJSONInt(AppInfo.appCaps, "cathay_credit_comp1", 0);

        if (AppInfo.comp_resp_credit == 1)
            cathay_credit_comp = 0;
        else if (AppInfo.comp_resp_credit == 2)
            cathay_credit_comp = 1;

        // Defaults of status 3 and type 7 apply to payment types other than 0 and 1, such as 2.
        // Type 0 gives status 0 with type 3, or type offset + 7 when the offset is positive
        // (offset 1 gives 8); type 1 gives status 3 and type 1.
        int tx_status = 3, tx_type = 7;
        if (receiverInfo.paymentType == 0) {
            tx_status = 0;
            tx_type = 3;
            if (cathay_credit_comp > 0) {
                tx_status = 0;
                tx_type = cathay_credit_comp + 7;
            }
        } else if (receiverInfo.paymentType == 1) {
            tx_status = 3;
            tx_type = 1;
        }

        // These override the status from the payment type: cart orders get 13 and carry no coin
        // movement, zero-pay checkout orders get 8; tx_type stays as chosen above.
        if (payOption == 1) {
            tx_status = 13;
            orderSummary.coin_used = 0;
            orderSummary.coin_add = 0;
        } else if (orderSummary.zeroPay) tx_status = 8;

        // 計算這次獎勵獲得的次數
        String promoCnt = "";
        // prime_cnt_add is sent with an explicit sign: 0 becomes "+0", 4 becomes "+4", and -1
        // stays "-1" because Integer.toString already includes the minus.
        int tempCnt = orderSummary.prime_cnt_add;
        promoCnt = Integer.toString(tempCnt);
        if (tempCnt >= 0) promoCnt = "+" + promoCnt;

        order.product_num = productNum;
        order.uname = userInfo.userName;
        // Each phone is converted with the country index it was entered under; buyer and receiver
        // may use different countries.
        order.utel = Util.phoneConvert(userInfo.userPhone, userInfo.userCountry);
        order.umail = userInfo.userEmail.trim();
        order.rec_name = receiverInfo.receiverName;
        order.rec_address = receiverInfo.receiverAddress;
        order.rec_phone = Util.phoneConvert(receiverInfo.receiverPhone, receiverInfo.receiverNation);
        order.rec_country = CountryInfo.countries[receiverInfo.receiverNation].countryIso;
        order.rec_company = receiverInfo.receiverCompany;
        order.tel_country = CountryInfo.countries[userInfo.userCountry].countryIso;
        order.tx_status = tx_status;
        order.tx_type = tx_type;
        // amount is the rounded total, so 99.5 is sent as 100.
        order.amount = Math.round(orderSummary.total);
        // bank_id is cleared here and filled by updateOrder for transfer or PIN payments, so a
        // value from an earlier attempt is not carried over.
        order.bank_id = "";
        order.item_number = item_no;
        order.deliver_fee = Integer.toString(Math.round(orderSummary.finalDeliveryFee));
        order.amount_msg = orderSummary.amount_msg;
        order.receipt_no = receiverInfo.receiptNum;
        // cpid is whatever is in the coupon field, whether or not checkCoupon accepted it.
        order.cpid = coupon;
        order.coin_used = Integer.toString(orderSummary.coin_used);
        order.coin_add = Integer.toString(orderSummary.coin_add);
        order.prime_join = joinPrime ? 1 : 0;
        order.prime_cnt = orderSummary.primeCount;
        order.prime_cnt_add = promoCnt;
    }

    /**
     * Chooses the payment path before upload: type 1 first obtains a transfer account, type 2
     * first obtains a PIN code, and any other type uploads directly. On success the account or
     * code goes into order.bank_id and orderFinishMsg, then uploadOrder runs. When
     * Util.refreshToken takes the reply, this method reruns after the refresh; any other failure
     * stops the spinner, calls order.initOrderId and shows an alert.
     */
    void updateOrder() {
        /** bank的case再送出order時，需要先從server取得bank id */
        if (receiverInfo.paymentType == 1) {
            Main.mSpinner.start(R.string.spinner_getBankId);
            Util.updateLog("Get bank id");
            Map<String, String> dpost = new HashMap<>(3);
            dpost.put("app_index", AppInfo.appIndex);
            dpost.put("amount", Integer.toString(Math.round(orderSummary.total)));
            dpost.put("comp", Integer.toString(AppInfo.comp_resp_bank));
            Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.GET_TRANSFER_SERIAL, dpost, null, 0);

            Util.ajax(ajax, new Util.ajaxCallback() {
                @Override
                public void success(String response) {
                    boolean success = false;
                    boolean reToken = false;
                    try {
                        JSONArray result = new JSONArray(response);
                        JSONObject result0 = result.getJSONObject(0);
                        if (result0.getInt("flag") == 0) {
                            success = true;
                            // The account is split into groups of 4, 4, 3 and 3 characters for the
                            // finish message, so it must have at least 14 characters.
                            order.bank_id = result0.getString("account");
                            String bankNum = result0.getString("account");
                            orderFinishMsg = String.format(getString(R.string.order_fill_bankOKMsg),
                                    bankNum.substring(0, 4), bankNum.substring(4, 8),
                                    bankNum.substring(8, 11), bankNum.substring(11, 14));
                            Main.mSpinner.stop();
                            uploadOrder();
                        } else {
                            // refreshToken returns whether it took over; when it did, the failure
                            // alert below is skipped and updateOrder reruns on completion.
                            reToken = Util.refreshToken(result0, new Util.refreshTokenCallback() {
                                @Override
                                public void complete() {
                                    updateOrder();
                                }
                            }, "OrderFill");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Covers both a non-zero flag that refreshToken did not take and a reply that
                    // failed to parse.
                    if (!success && !reToken) {
                        Main.mSpinner.stop();
                        Util.updateLog("Get bank id error");
                        // order.initOrderId runs again, as in the constructor, before the user can
                        // retry.
                        order.initOrderId();
                        new Alert("alert").setMsgId(R.string.order_fill_bankErrorMsg).show();
                    }
                }

                @Override
                public void onProgress(int percentage) {

                }

                @Override
                public void timeout(int status) {
                    Main.mSpinner.stop();
                    Util.updateLog("Get bank id with internet timeout");
                    order.initOrderId();
                    new Alert("alert").setMsgId(R.string.order_fill_bankNetworkErrorMsg).show();
                }

                @Override
                public void error(int status) {
                    Main.mSpinner.stop();
                    Util.updateLog("Get bank id with internet error");
                    order.initOrderId();
                    new Alert("alert").setMsgId(R.string.order_fill_bankNetworkErrorMsg).show();
                }

                @Override
                public void complete() {
                }
            });
        } else if (receiverInfo.paymentType == 2) {
            Main.mSpinner.start(R.string.spinner_getFamiPort);
            Util.updateLog("Get fami id");
            Map<String, String> dpost = new HashMap<>(4);
            dpost.put("app_index", AppInfo.appIndex);
            // Unlike the transfer request this one sends order_id, and its reply is a single JSON
            // object rather than an array.
            dpost.put("order_id", order.order_id);
            dpost.put("amount", Integer.toString(Math.round(orderSummary.total)));
            dpost.put("comp", Integer.toString(AppInfo.comp_resp_famiport));
            Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.FAMIPORT_GET_CODE, dpost, null, 0);

            Util.ajax(ajax, new Util.ajaxCallback() {
                @Override
                public void success(String response) {
                    boolean success = false;
                    boolean reToken = false;
                    try {
                        JSONObject result = new JSONObject(response);
                        if (result.getInt("flag") == 0) {
                            success = true;
                            // The PIN code goes into bank_id, the same field the transfer path
                            // uses for its account.
                            order.bank_id = result.getString("PIN_CODE");
                            orderFinishMsg = String.format(getString(R.string.order_fill_famiOKMsg), order.bank_id);
                            Main.mSpinner.stop();
                            uploadOrder();
                        } else {
                            reToken = Util.refreshToken(result, new Util.refreshTokenCallback() {
                                @Override
                                public void complete() {
                                    updateOrder();
                                }
                            }, "OrderFill");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!success && !reToken) {
                        Main.mSpinner.stop();
                        Util.updateLog("Get fami id error");
                        order.initOrderId();
                        new Alert("alert").setMsgId(R.string.order_fill_famiErrorMsg).show();
                    }
                }

                @Override
                public void onProgress(int percentage) {

                }

                @Override
                public void timeout(int status) {
                    Main.mSpinner.stop();
                    Util.updateLog("Get fami id with internet timeout");
                    order.initOrderId();
                    new Alert("alert").setMsgId(R.string.order_fill_famiNetworkErrorMsg).show();
                }

                @Override
                public void error(int status) {
                    Main.mSpinner.stop();
                    Util.updateLog("Get fami id with internet error");
                    order.initOrderId();
                    new Alert("alert").setMsgId(R.string.order_fill_famiNetworkErrorMsg).show();
                }

                @Override
                public void complete() {
                }
            });
        } else uploadOrder();
    }

    /**
     * Sends every order field to the order server; resp names the provider setting for the chosen
     * payment type. On flag 0 it removes the saved coupon code and finishes one of three ways:
     * marks a coupon used first (non-card payment with a coupon), opens the card page through
     * setTxCount (card payment with something to pay), or sends the mail and calls clearDB. Flag 1
     * taken by refreshToken reruns the upload; other failures show the server message when given
     * and call order.initOrderId.
     */
    void uploadOrder() {
        // AppInfo.userName takes the buyer name from the order as soon as an upload starts,
        // whatever its result.
        AppInfo.userName = order.uname;

        Main.mSpinner.start(R.string.spinner_uploadOrder);
        Util.updateLog("Upload order");
        // resp starts from the credit provider setting and switches to the bank or famiport
        // setting for payment types 1 and 2.
        String resp = Integer.toString(AppInfo.comp_resp_credit);
        if (receiverInfo.paymentType == 1) resp = Integer.toString(AppInfo.comp_resp_bank);
        else if (receiverInfo.paymentType == 2) resp = Integer.toString(AppInfo.comp_resp_famiport);

        Map<String, String> dpost = new HashMap<>(50);
        dpost.put("order_id", order.order_id);
        dpost.put("app_index", order.app_index);
        dpost.put("product", Integer.toString(order.product));
        dpost.put("product_num", Integer.toString(order.product_num));
        dpost.put("uname", order.uname);
        dpost.put("utel", order.utel);
        dpost.put("umail", order.umail);
        dpost.put("rec_name", order.rec_name);
        dpost.put("rec_address", order.rec_address);
        dpost.put("rec_phone", order.rec_phone);
        dpost.put("rec_country", order.rec_country);
        dpost.put("rec_company", order.rec_company);
        dpost.put("tel_country", order.tel_country);
        dpost.put("image_number", Integer.toString(order.image_number));
        dpost.put("image_filename", order.image_filename);
        dpost.put("image_path", order.image_path);
        dpost.put("duplicate_num", order.duplicate_num);
        dpost.put("image_ISO", order.image_ISO);
        dpost.put("model_name", order.model_name);
        dpost.put("original_width", order.original_width);
        dpost.put("original_height", order.original_height);
        dpost.put("date_time", order.date_time);
        dpost.put("style_id", order.style_id);
        dpost.put("caption", order.caption);
        dpost.put("tx_status", Integer.toString(order.tx_status));
        dpost.put("tx_type", Integer.toString(order.tx_type));
        dpost.put("print_datetime", Integer.toString(order.print_datetime));
        dpost.put("amount", Integer.toString(order.amount));
        dpost.put("ver_no", order.ver_no);
        dpost.put("device", order.device);
        dpost.put("os_ver", order.os_ver);
        dpost.put("bank_id", order.bank_id);
        dpost.put("item_number", order.item_number);
        dpost.put("onemore", order.onemore);
        dpost.put("style_ver", Integer.toString(order.style_ver));
        dpost.put("merge_order_id", order.merge_order_id);
        dpost.put("deliver_fee", order.deliver_fee);
        // The summary text is flattened to one line by replacing each newline with a space.
        dpost.put("amount_msg", order.amount_msg.replace("\n", " "));
        dpost.put("mode", Integer.toString(order.mode));
        dpost.put("receipt_no", order.receipt_no);
        dpost.put("cpid", order.cpid);
        dpost.put("coin_used", order.coin_used);
        dpost.put("coin_add", order.coin_add);
        dpost.put("prime_join", Integer.toString(order.prime_join));
        dpost.put("prime_cnt", Integer.toString(order.prime_cnt));
        dpost.put("prime_cnt_add", order.prime_cnt_add);
        dpost.put("calendar1_stmonth", order.calendar1_stmonth);
        dpost.put("product_model", order.product_model);
        dpost.put("resp", resp);
        dpost.put("upload_image_server", ServerURL.UPLOAD_IMAGE_SERVER);
        dpost.put("bank_name", Main.localStorage.getString("FBAdString", ""));  // 用bank name來紀錄廣告編號

        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.SET_ORDER_INFO_SERVER, dpost, null, 1);

        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                boolean success = false;
                boolean reToken = false;
                String msg = getResources().getString(R.string.order_fill_uploadOrderErrorMsg);

                try {
                    JSONArray result = new JSONArray(response);
                    JSONObject result0 = result.getJSONObject(0);

                    if (result0.getInt("flag") == 0) {
                        success = true;

                        Main.mSpinner.stop();
                        //刪除優惠碼紀錄
                        Main.localStorageW.remove("couponCode").apply();
                        // A coupon is marked used here only for non-card payments; card orders go
                        // to setTxCount without updateCoupon being called in this class.
                        if (coupon.length() > 0 && receiverInfo.paymentType != 0)
                            updateCoupon();
                        else {
                            if (payOption == 1) {
                                orderFinishMsg = getString(R.string.order_fill_addToCartMsg);
                                sendEmail();
                                AppInfo.orderFinish = true;
                                clearDB();
                            } else {
                                // Card orders that still cost something continue to the card page;
                                // zero-pay, transfer and PIN orders finish now, with the done text
                                // put in front of the account or PIN message from updateOrder.
                                if (receiverInfo.paymentType == 0 && !orderSummary.zeroPay) {
                                    Main.mSpinner.start();
                                    if (checkOnLine()) setTxCount();
                                    else {
                                        Util.updateLog("Upload order with internet error");
                                        order.initOrderId();
                                    }
                                } else {
                                    orderFinishMsg = getString(R.string.order_fill_transactionDone) + orderFinishMsg;
                                    sendEmail();
                                    AppInfo.orderFinish = true;
                                    clearDB();
                                }
                            }
                        }
                    }

                    // A non-empty msg from the server replaces the default error text; it is shown
                    // only when the upload did not succeed.
                    if (result0.has("msg") && result0.getString("msg").length() > 0)
                        msg = result0.getString("msg");

                    // 處理token evicted的訊號
                    if (result0.getInt("flag") == 1)
                        reToken = Util.refreshToken(result0, new Util.refreshTokenCallback() {
                            @Override
                            public void complete() {
                                uploadOrder();
                            }
                        }, "OrderFill");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!success && !reToken) {
                    Main.mSpinner.stop();
                    Util.updateLog("Upload order error");
                    order.initOrderId();
                    new Alert("alert").setMsg(msg).show();
                }
            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet timeout");
                order.initOrderId();
                new Alert("alert").setMsgId(R.string.order_fill_uploadOrderNetworkErrorMsg).show();
            }

            @Override
            public void error(int status) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet error");
                order.initOrderId();
                new Alert("alert").setMsgId(R.string.order_fill_uploadOrderNetworkErrorMsg).show();
            }

            @Override
            public void complete() {
                // The log is uploaded when the order is finished (clearDB, or the card page), so a
                // failed or unpaid order keeps it and checkLog passes when Next is pressed again.
            }
        });
    }

    /**
     * Marks the coupon as used for this order id. The reply body is not inspected: any success
     * finishes the order as uploadOrder's no-coupon branches would (cart message, card page, or
     * done message), while a timeout or error shows an alert and calls order.initOrderId.
     */
    void updateCoupon() {
        Main.mSpinner.start();
        Util.updateLog("Set coupon used");

        Map<String, String> dpost = new HashMap<>(2);
        dpost.put("order_id", order.order_id);
        dpost.put("cpid", coupon);
        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.SET_COUNPON_USED, dpost, null, 0);

        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                if (payOption == 1) {
                    orderFinishMsg = getString(R.string.order_fill_addToCartMsg);
                    Main.mSpinner.stop();
                    sendEmail();
                    AppInfo.orderFinish = true;
                    clearDB();
                } else if (receiverInfo.paymentType == 0 && !orderSummary.zeroPay) {
                    // On the card path the spinner is left running for setTxCount, which starts it
                    // again itself.
                    if (checkOnLine()) setTxCount();
                    else {
                        Util.updateLog("Set coupon used with internet error");
                        order.initOrderId();
                    }
                } else {
                    Main.mSpinner.stop();
                    orderFinishMsg = getString(R.string.order_fill_transactionDone) + orderFinishMsg;
                    sendEmail();
                    AppInfo.orderFinish = true;
                    clearDB();
                }
            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {
                Main.mSpinner.stop();
                Util.updateLog("Set coupon used with internet timeout");
                order.initOrderId();
                new Alert("alert").setMsgId(R.string.order_fill_updateCouponErrorMsg).show();
            }

            @Override
            public void error(int status) {
                Main.mSpinner.stop();
                Util.updateLog("Set coupon used with internet error");
                order.initOrderId();
                new Alert("alert").setMsgId(R.string.order_fill_updateCouponErrorMsg).show();
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Registers the transaction count for this order and, on flag 0, moves to the card payment
     * page; any other flag, an unparsable reply, a timeout or an error goes to setTxCountFail.
     */
    void setTxCount() {
        // The spinner is started through runOnUiThread because this method is reached from network
        // callbacks.
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Main.mSpinner.start();
            }
        });

        Util.updateLog("Set Tx count");
        Map<String, String> dpost = new HashMap<>(2);
        dpost.put("app_index", AppInfo.appIndex);
        dpost.put("order_id", order.order_id);
        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.SET_TX_COUNT, dpost, null, 0);

        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject object = jsonArray.getJSONObject(0);

                    if (object.getInt("flag") != 0) {
                        setTxCountFail();
                    } else {
                        Main.navigate("PayCathayCreditCard", 1);
                    }
                } catch (JSONException e) {
                    setTxCountFail();
                }
            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {
                setTxCountFail();
            }

            @Override
            public void error(int status) {
                setTxCountFail();
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Shared failure end for setTxCount: stops the spinner, logs, calls order.initOrderId and
     * shows an alert.
     */
    void setTxCountFail() {
        Main.mSpinner.stop();
        Util.updateLog("Set tx count error");
        order.initOrderId();
        new Alert("alert").setMsgId(R.string.order_fill_setTxCountError).show();
    }

    /**
     * Asks the server to mail the order confirmation. The reply is ignored; a timeout or error
     * resends while sendMailCount is below sendMailMax, so with the constructor's values there are
     * at most six requests in total for this page instance.
     */
    void sendEmail() {
        Util.updateLog("Send email");

        Map<String, String> dpost = new HashMap<>(2);
        dpost.put("app_index", AppInfo.appIndex);
        dpost.put("order_id", order.order_id);
        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, dpost, null, 0);

        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {
            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {
                Util.updateLog("Send email with internet timeout");
                if (sendMailCount < sendMailMax) {
                    sendMailCount++;
                    sendEmail();
                }
            }

            @Override
            public void error(int status) {
                Util.updateLog("Send email with internet error");
                if (sendMailCount < sendMailMax) {
                    sendMailCount++;
                    sendEmail();
                }
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Finishes an uploaded order locally: deletes the current product's saved images and its image
     * and frame lists, appends the order id to orderList, logs the purchase for checkout orders,
     * uploads the session log and shows the finish message. Its OK button counts the use, may
     * offer a review prompt and leaves the page through setNavigator.
     */
    void clearDB() {
        Main.mSpinner.start();
        String name = ProductInfo.curProduct.productName;
        Util.deleteImage(name);
        Main.localStorageW.remove(name + "ImageList");
        Main.localStorageW.remove(name + "FrameList");
        Main.localStorageW.apply();

        // orderList gains a comma only when it already has entries: an empty list plus A gives
        // "A", then adding B gives "A,B".
        String orderList = Main.localStorage.getString("orderList", "");
        if (orderList.length() > 0) orderList += ",";
        orderList = orderList + order.order_id;
        Main.localStorageW.putString("orderList", orderList);
        Main.localStorageW.apply();

        /** 記錄facebook的purchase */
        if (payOption == 0 && getContext() != null) {
            try {
                AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                // Amounts of 2 or less are reported as 0; the result is divided by 33 for the
                // USD-labelled events, while Firebase receives order.amount itself labelled TWD.
                double orderAmount = order.amount > 2 ? (double) order.amount : 0.;
                orderAmount /= 33.;
                Bundle purchaseBundle = new Bundle();
                purchaseBundle.putString("fb_content", order.order_id);
                logger.logPurchase(new BigDecimal(orderAmount), Currency.getInstance("USD"), purchaseBundle);

                if (AppInfo.useAppsFlyer) {
                    Map<String, Object> eventValue = new HashMap<>();
                    eventValue.put("af_revenue", orderAmount);
                    eventValue.put("af_currency", "USD");
                    eventValue.put("af_order_id", order.order_id);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "af_purchase", eventValue);
                }

                Bundle firebaseParams = new Bundle();
                firebaseParams.putString("currency", "TWD");
                firebaseParams.putDouble("value", order.amount);
                firebaseParams.putString("transaction_id", order.order_id);
                Main.mFirebaseAnalytics.logEvent("purchase", firebaseParams);
            } catch (Exception e) {
                // 事件記錄失敗不影響訂單流程
            }
        }

        Main.mSpinner.stop();
        // The log is uploaded only now that the order is finished; its complete callback deletes
        // the log and clears AppInfo.logInfo.
        uploadLog();
        new Alert("alert").setMsg(orderFinishMsg).setLeftButton(R.string.alert_ok,
                new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        // 記錄使用次數
                        int useCount = Main.localStorage.getInt("useCount", 0) + 1;
                        // useCount grows by one each time a finished order's message is confirmed.
                        Main.localStorageW.putInt("useCount", useCount).apply();
                        // 如果需要請求給評價的話，則發動提示視窗
                        if (Main.localStorage.getBoolean("reviewRequest", false)) {
                            new Alert("triple").setTitleId(R.string.order_fill_reviewRequestTitle).setMsgId(R.string.order_fill_reviewRequestMsg)
                                    .setLeftButton(R.string.order_fill_reviewRequestOk, new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            final String appPackageName = Main.mContext.getPackageName();
                                            String url = "market://details?id=" + appPackageName;
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse(url));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Main.mContext.startActivity(intent);
                                            Main.localStorageW.putBoolean("reviewRequest", false).apply();
                                        }
                                    }).setMiddleButton(R.string.order_fill_reviewRequestNextTime, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                }
                            }).setRightButton(R.string.order_fill_reviewRequestNo, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Main.localStorageW.putBoolean("reviewRequest", false).apply();
                                }
                            })
                                    .show();
                        }
                        // setNavigator runs whether or not the review prompt appeared.
                        setNavigator();
                    }
                }).show();
    }

    /**
     * Leaves the page: checkout orders go to OrderList and cart orders to ShopCart, or to
     * ChooseProduct when offline, in which case checkOnLine has already shown the no-network
     * alert. AppInfo.renewAppCaps is set first.
     */
    void setNavigator() {
        Main.mSpinner.start();
        AppInfo.renewAppCaps = true;

        String navName = payOption == 0 ? "OrderList" : "ShopCart";
        if (checkOnLine()) {
            Main.navigate(navName, 1);
        } else {
            Main.navigate("ChooseProduct", 1);
        }
    }

    /**
     * Writes the session log to a file and uploads it to the image server under "ToPrint\" plus
     * the order's image path, with a backslash separator. The file name is a timestamp with
     * zero-padded fields and the month shifted by one, because Calendar.MONTH counts from 0. In
     * complete it mails a corrupt-JPEG report when that flag is set, deletes the local log and
     * clears AppInfo.logInfo, which checkLog reads.
     */
    void uploadLog() {
        Util.updateLog("Upload log");
        Date d = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        String fileName = String.format("userLog2-%04d-%02d-%02d-%02d-%02d-%02d.txt",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        String path = Util.writeLog(fileName);

        Map<String, String> dpost = new HashMap<>(4);
        dpost.put("app_index", AppInfo.appIndex);
        dpost.put("destDir", "ToPrint\\" + order.image_path);
        dpost.put("login", "YOUR_UPLOAD_LOGIN");
        dpost.put("pwd", "YOUR_UPLOAD_PASSWORD");
        Map<String, String> file = new HashMap<>(3);
        file.put("uri", path + "/" + fileName);
        file.put("type", "image/jpeg");
        file.put("field", "file");
        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, dpost, file, 1);

        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {
            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {
                Util.updateLog("Upload log with internet timeout");
            }

            @Override
            public void error(int status) {
                Util.updateLog("Upload log with internet error");
            }

            @Override
            public void complete() {
                if (Main.localStorage.getBoolean("CorruptJPG", false)) Util.sendJPGCorruptMail();

                Util.deleteLog();
                AppInfo.logInfo = "";
            }
        });
    }

    /**
     * Validates the coupon code against the product and the goods sum. forOrder true is the submit
     * path from goNext: an accepted coupon is applied and, if it fits within what is due
     * (couponEmpty), submission continues through updateLogin with uploading set; otherwise the
     * lock is released and the shortfall alert from updateOrderSummary stands. forOrder false is
     * the verify button, which applies the result and shows the server message. Refusals and
     * network failures set the coupon to 0 and reprice.
     */
    void checkCoupon(final boolean forOrder) {
        Main.mSpinner.start(R.string.spinner_checkCoupon);
        Util.dismissKeyboard();
        Util.updateLog("Check coupon");

        Map<String, String> dpost = new HashMap<>(4);
        dpost.put("cpid", coupon);
        dpost.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        // product is order.style_id in mode 1 and the current product id otherwise; amount is the
        // float goods sum as text, so 1300 is sent as "1300.0".
        dpost.put("product", mode == 1 ? order.style_id :
                Integer.toString(ProductInfo.curProduct.productId));
        dpost.put("amount", String.valueOf(couponProductSum));
        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.GET_COUPON_STATUS, dpost, null, 0);

        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                boolean success = true;
                JSONObject result = null;
                try {
                    result = new JSONObject(response);
                } catch (JSONException e) {
                    success = false;
                    e.printStackTrace();
                }

                // 回應無法解析或缺少欄位時顯示預設錯誤
                if (result != null) {
                    try {
                        if (forOrder) {
                            if (result.getInt("flag") == 0) {
                                orderSummary.coupon = result.getInt("coupon_num");
                                updateOrderSummary();
                                // couponEmpty was recomputed by the updateOrderSummary call just
                                // above, so it reflects the newly applied coupon.
                                if (couponEmpty) {
                                    uploading = true;
                                    Main.mSpinner.stop();
                                    updateLogin();
                                } else {
                                    Main.mSpinner.stop();
                                    order.startUploading = false;
                                }
                            } else {
                                orderSummary.coupon = 0;
                                updateOrderSummary();
                                Main.mSpinner.stop();
                                order.startUploading = false;
                                Util.updateLog("Check coupon error");
                                new Alert("alert").setMsgId(R.string.order_fill_couponError).show();
                            }
                        } else {
                            String msg;
                            if (result.getInt("flag") == 0) {
                                orderSummary.coupon = result.getInt("coupon_num");
                                msg = result.has("msg") ? result.getString("msg") : getString(R.string.order_fill_couponOK);
                            } else {
                                orderSummary.coupon = 0;
                                msg = result.has("msg") ? result.getString("msg") : getString(R.string.order_fill_couponError);
                            }
                            updateOrderSummary();
                            Main.mSpinner.stop();
                            Util.updateLog("Check coupon error");
                            new Alert("alert").setMsg(msg).show();
                        }
                    } catch (JSONException e) {
                        success = false;
                        e.printStackTrace();
                    }
                }

                // Reached when the body was not JSON or a field was missing; only the submit path
                // zeroes the coupon and releases the lock.
                if (!success) {
                    if (forOrder) {
                        orderSummary.coupon = 0;
                        order.startUploading = false;
                    }
                    updateOrderSummary();
                    Main.mSpinner.stop();
                    Util.updateLog("Check coupon error");
                    new Alert("alert").setMsgId(R.string.order_fill_couponError).show();
                }
            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {
                orderSummary.coupon = 0;
                updateOrderSummary();
                Main.mSpinner.stop();
                order.startUploading = false;
                Util.updateLog("Check coupon with internet timeout");
                new Alert("alert").setMsgId(R.string.order_fill_couponCheckError).show();
            }

            @Override
            public void error(int status) {
                orderSummary.coupon = 0;
                updateOrderSummary();
                Main.mSpinner.stop();
                order.startUploading = false;
                Util.updateLog("Check coupon with internet error");
                new Alert("alert").setMsgId(R.string.order_fill_couponCheckError).show();
            }

            @Override
            public void complete() {
                couponAmount = orderSummary.coupon;
            }
        });
    }

    boolean checkLog() {
        boolean isOK = true;
        if (order.image_filename.length() > 0) {
            String[] files = order.image_filename.split(",");
            for (int i = 0; i < files.length; i++) {
                String checkWord = files[i] + " to " + order.image_path;
                if (AppInfo.logInfo.contains(checkWord) == false) {
                    isOK = false;
                    break;
                }
            }
        }
        return isOK;
    }

    /**
     * Fire-and-forget report of a failed upload check: the title carries the app version, stored
     * host id, device model and OS version, the body the buyer's phone, name and image folder;
     * every callback is empty.
     */
    void sendErrorMail() {
        Map<String, String> dpost = new HashMap<>(3);
        dpost.put("mail", "support@mail.example");
        dpost.put("title", "UploadFileErrorDROID_" + AppInfo.appVersion + " by " +
                Main.localStorage.getString("hostId", "") + " @ " +
                DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
        dpost.put("body", "User phone: " + userInfo.userPhone +
                " UserName: " + userInfo.userName + " Folder: " + order.image_path);

        Util.ajaxArgs ajax = new Util.ajaxArgs(ServerURL.SEND_LOG, dpost, null, 0);
        Util.ajax(ajax, new Util.ajaxCallback() {
            @Override
            public void success(String response) {

            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int status) {

            }

            @Override
            public void error(int status) {

            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Validates the form in a fixed order and stops at the first failure, showing one alert for
     * it. Buyer name, phone and email are always checked; receiver name, phone, address, company
     * and receipt number only for checkout (payOption 0). A blank receipt number is normalized to
     * an empty string on the way.
     */
    boolean checkInfo() {
        boolean isCorrect = true;

        // cc and rc give the expected phone length and example for a buyer or receiver outside
        // country 0.
        CountryInfo.country cc = CountryInfo.countries[userInfo.userCountry];
        CountryInfo.country rc = CountryInfo.countries[receiverInfo.receiverNation];
        if (userInfo.userName.trim().length() == 0) {
            new Alert("alert").setMsgId(R.string.order_fill_emptyNameMsg).show();
            isCorrect = false;
        } else if (userInfo.userCountry == 0 && ((userInfo.userPhone.length() == 10 &&
                !(userInfo.userPhone.substring(0, 2).equals("09"))) ||
                userInfo.userPhone.length() != 10 || !checkValidityNum(userInfo.userPhone))) {
            // For country 0 the conditions reduce to one rule: the phone must be exactly 10 digits
            // starting with "09". So "0912345678" passes, while "0212345678" and "091234567" fail.
            new Alert("alert").setMsgId(R.string.order_fill_phoneFormatErrorTWMsg).show();
            isCorrect = false;
        } else if (userInfo.userCountry != 0 && (userInfo.userPhone.length() != cc.telLen ||
                !checkValidityNum(userInfo.userPhone))) {
            // Other countries only need all digits and the country's telLen; the alert appends
            // that country's example.
            new Alert("alert").setMsg(getString(R.string.order_fill_phoneFormatErrorOtherMsg) + cc.example).show();
            isCorrect = false;
        } else if (userInfo.userEmail.trim().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(userInfo.userEmail.trim()).matches()) {
            new Alert("alert").setMsgId(R.string.order_fill_emailErrorMsg).show();
            isCorrect = false;
        } else if (payOption == 0) {
            if (receiverInfo.receiverName.trim().length() == 0) {
                new Alert("alert").setMsgId(R.string.order_fill_emptyReceiverNameMsg).show();
                isCorrect = false;
            } else if (receiverInfo.receiverNation == 0 && ((receiverInfo.receiverPhone.length() == 10 &&
                    !(receiverInfo.receiverPhone.substring(0, 2).equals("09"))) ||
                    receiverInfo.receiverPhone.length() != 10 || !checkValidityNum(receiverInfo.receiverPhone))) {
                new Alert("alert").setMsgId(R.string.order_fill_receiverPhoneFormatErrorTWMsg).show();
                isCorrect = false;
            } else if (receiverInfo.receiverNation != 0 && (receiverInfo.receiverPhone.length() != rc.telLen ||
                    !checkValidityNum(receiverInfo.receiverPhone))) {
                new Alert("alert").setMsg(getString(R.string.order_fill_receiverPhoneFormatErrorOtherMsg) + rc.example).show();
                isCorrect = false;
            } else if (receiverInfo.receiverNation == 0 && receiverInfo.receiverStreet.trim().length() == 0) {
                new Alert("alert").setMsgId(R.string.order_fill_emptyAddressMsg).show();
                isCorrect = false;
            } else if (receiverInfo.receiverNation == 0) {
                // Domestic street text, like the foreign address lines below, must contain none of
                // the AppInfo.convKey substrings; the first hit shows convKeyWarn.
                for (int i = 0; i < AppInfo.convKey.length; i++) {
                    if (receiverInfo.receiverStreet.contains(AppInfo.convKey[i])) {
                        new Alert("alert").setMsg(AppInfo.convKeyWarn).show();
                        isCorrect = false;
                        break;
                    }
                }
            } else if (receiverInfo.receiverNation == 2 || receiverInfo.receiverNation == 3) {
                // 香港、澳門的地區一定要選擇
                if ((receiverInfo.receiverCountyHK.trim().length() == 0 && receiverInfo.receiverNation == 2) ||
                        (receiverInfo.receiverCountyMC.trim().length() == 0 && receiverInfo.receiverNation == 3)) {
                    // Countries 2 and 3 need a district chosen in the matching HK or MC field,
                    // then a street line; the free-text city is not used for them.
                    new Alert("alert").setMsgId(R.string.order_fill_emptyAddressSelectMsg).show();
                    isCorrect = false;
                } else if (receiverInfo.receiverGlobal2.trim().length() == 0) {
                    new Alert("alert").setMsgId(R.string.order_fill_emptyAddressMsg).show();
                    isCorrect = false;
                } else {
                    for (int i = 0; i < AppInfo.convKey.length; i++) {
                        if (receiverInfo.receiverGlobal2.contains(AppInfo.convKey[i])) {
                            new Alert("alert").setMsg(AppInfo.convKeyWarn).show();
                            isCorrect = false;
                            break;
                        }
                    }
                }
            } else if (receiverInfo.receiverGlobal1.trim().length() == 0 ||
                    receiverInfo.receiverGlobal2.trim().length() == 0) {
                // All other countries need both the city line (receiverGlobal1) and the street
                // line (receiverGlobal2).
                new Alert("alert").setMsgId(R.string.order_fill_emptyAddressMsg).show();
                isCorrect = false;
            } else {
                for (int i = 0; i < AppInfo.convKey.length; i++) {
                    if (receiverInfo.receiverGlobal1.contains(AppInfo.convKey[i]) ||
                            receiverInfo.receiverGlobal2.contains(AppInfo.convKey[i])) {
                        new Alert("alert").setMsg(AppInfo.convKeyWarn).show();
                        isCorrect = false;
                        break;
                    }
                }
            }

            if (isCorrect) {
                // Country 1 needs a company name of at least 6 characters after trimming.
                if (receiverInfo.receiverNation == 1 && receiverInfo.receiverCompany.trim().length() < 6) {
                    new Alert("alert").setMsg(AppInfo.companyWarn).show();
                    isCorrect = false;
                } else if (receiverInfo.receiptNum.trim().length() == 0) {
                    receiverInfo.receiptNum = "";
                } else if (receiverInfo.receiptNum.trim().length() != 8 || !checkValidityNum(receiverInfo.receiptNum)) {
                    new Alert("alert").setMsgId(R.string.order_fill_receiptNumWarning).show();
                    isCorrect = false;
                } else if (receiverInfo.receiptNum.trim().length() == 8 && AppInfo.checkReceipt && !checkReceipt(receiverInfo.receiptNum.trim())) {
                    new Alert("alert").setMsgId(R.string.order_fill_receiptNumWrongWarning).show();
                    isCorrect = false;
                }
            }
        }
        return isCorrect;
    }

    /**
     * Checks an 8-digit number: each digit times its weight is reduced to the sum of its decimal
     * digits, and the number passes when the total is a multiple of 10. Failing that, it still
     * passes when the seventh digit (index 6) is 7 and the total plus 1 is a multiple of 10.
     * Callers ensure 8 digits.
     */
    boolean checkReceipt(String val) {
        int[] weight = new int[]{1, 2, 1, 2, 1, 2, 4, 1};
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            int num = Character.getNumericValue(val.charAt(i));
            num = num * weight[i];
            int unit = num % 10;
            // Products are at most 9 × 4 = 36, so two digits suffice: 28 gives unit 8 and (28 - 8)
            // / 10 + 8 = 10.
            unit = (num - unit) / 10 + unit;
            sum = sum + unit;
        }
        if (sum % 10 == 0) return true;
        else {
            if (Character.getNumericValue(val.charAt(6)) != 7) return false;
            else {
                // Example: a total of 39 fails the first test but passes here when index 6 holds
                // 7, since 39 + 1 = 40.
                sum = sum + 1;
                return sum % 10 == 0;
            }
        }
    }

    /**
     * Back navigation: saves the form, then mode 1 asks for confirmation and on OK drops the order
     * and returns to ChooseProduct; with no images selected it returns to ChooseAlbum; otherwise
     * it stores the form into the order with prepareOrder before returning to ImagePreview.
     */
    void goPrev() {
        savePrefs();
        Util.dismissKeyboard();
        if (mode == 1) {
            new Alert("confirm").setMsgId(R.string.order_fill_mergeOrderWarning).setLeftButton(R.string.alert_cancel).setRightButton(R.string.alert_ok,
                    new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            order = OrderModel.resetInstance();
                            replaceAndPop("ChooseProduct");
                        }
                    }).show();
        } else if (imageList.size() == 0) replaceAndPop("ChooseAlbum");
        else {
            prepareOrder();
            replaceAndPop("ImagePreview");
        }
    }

    /**
     * Navigates with -1, where forward moves in this class pass 1.
     */
    void replaceAndPop(String pageName) {
        Main.navigate(pageName, -1);
    }

    /**
     * Submit entry point. order.startUploading acts as the lock: set on entry and cleared by the
     * validation branches that give up, by the cancel button, and by failures in the coupon and
     * login steps. checkLog and checkInfo are both evaluated up front, so a form alert can appear
     * even when the log check fails. Cart orders upload immediately; checkout orders first confirm
     * the address, then go through checkCoupon(true) or updateLogin.
     */
    void goNext() {
        // 避免重複送出訂單
        if (!order.startUploading) {
            order.startUploading = true;
            // uploadThread rises here and the branches below lower it again; only an attempt that
            // sees it at exactly 1 performs the upload or coupon step.
            uploadThread++;
            Util.dismissKeyboard();
            boolean checkLog = checkLog();
            boolean checkInfo = checkInfo();

            if (checkLog) {
                if (payOption == 1) {
                    if (productEmpty) {
                        new Alert("alert").setMsgId(R.string.order_fill_emptyOrderMsg).show();
                        order.startUploading = false;
                        uploadThread--;
                        uploadThread = (uploadThread < 0 ? 0 : uploadThread);
                    } else if (checkInfo) {
                        // Cart path: no coupon check, login or confirmation; the order is built
                        // and uploaded directly.
                        if (uploadThread == 1) {
                            prepareOrder();
                            uploadOrder();
                        }
                        uploadThread--;
                        uploadThread = (uploadThread < 0 ? 0 : uploadThread);
                    } else {
                        order.startUploading = false;
                        uploadThread--;
                        uploadThread = (uploadThread < 0 ? 0 : uploadThread);
                    }
                } else {
                    if (productEmpty) {
                        new Alert("alert").setMsgId(R.string.order_fill_emptyOrderMsg).show();
                        order.startUploading = false;
                        uploadThread--;
                        uploadThread = (uploadThread < 0 ? 0 : uploadThread);
                    } else if (checkInfo) {
                        prepareOrder();
                        // The confirmation names the order kind (mode 1 text or the product's
                        // short name) and the address and receiver name joined by a full-width
                        // comma, both taken from the order prepareOrder just filled.
                        String msg = (mode == 1 ? getString(R.string.order_fill_mergeOrderMsg) :
                                getString(R.string.order_fill_singleOrderMsg) + ProductInfo.curProduct.productNameS) +
                                String.format(getString(R.string.order_fill_ensureAddressMsg), order.rec_address + "，" + order.rec_name);
                        new Alert("confirm").setMsg(msg).setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                order.startUploading = false;
                                uploadThread--;
                                uploadThread = (uploadThread < 0 ? 0 : uploadThread);
                            }
                        }).setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                if (uploadThread == 1) {
                                    // A non-empty coupon is validated first; checkCoupon(true)
                                    // itself continues to updateLogin when the coupon fits.
                                    if (coupon.length() > 0) checkCoupon(true);
                                    else {
                                        uploading = true;
                                        updateLogin();
                                    }
                                }
                                uploadThread--;
                                uploadThread = (uploadThread < 0 ? 0 : uploadThread);
                            }
                        }).show();
                    } else {
                        order.startUploading = false;
                        uploadThread--;
                        uploadThread = (uploadThread < 0 ? 0 : uploadThread);
                    }
                }
            } else {
                // Log check failed: on OK the log and an error mail are sent, the upload path is
                // emptied and the user is sent back to ImagePreview.
                new Alert("alert").setMsgId(R.string.order_fill_checkUplodErrorMsg).setLeftButton(R.string.alert_ok,
                        new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Util.updateLog("Upload file check error");
                                uploadLog();
                                sendErrorMail();
                                order.image_path = ""; // 清空上傳路徑
                                replaceAndPop("ImagePreview");
                            }
                        }).show();
            }
        }
    }

    /**
     * Returns Util.isOnline(); when offline it also stops the spinner and shows the no-network
     * alert, so callers handle only the online case.
     */
    boolean checkOnLine() {
        Util.dismissKeyboard();
        if (Util.isOnline()) return true;
        else {
            Main.mSpinner.stop();
            new Alert("alert").setMsgId(R.string.alert_noNetworkMsg).show();
            return false;
        }
    }

    /**
     * Builds the page. With mode 0 and addToCart the pay/cart choice is not offered and payOption
     * comes from AppInfo.buyAlbum: checkout when set, cart otherwise. The album request starts
     * first; then header, legacy cleanup and rows are built in order, the summary and buyer rows
     * into rootLayout and the rest into rootLayout2, with optional recharge, membership and
     * highlighted-coupon sections. Any exception restarts the app when an activity is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the page layout chosen in the constructor; every lookup below
        // searches this view.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            if (mode == 0 && addToCart) {
                if (AppInfo.buyAlbum) payOption = 0;
                else payOption = 1;
            }

            // 開始載入相簿資訊
            loadAlbum();
            renderHeader();
            updateLegacy();
            // initOrderSummary must come before the other init methods: it assigns rootLayout and
            // inflater and creates sumInfo, which updateOrderSummary uses without a null check.
            initOrderSummary();
            initUserInfo();
            // initReceiverInfo assigns rootLayout2, which every later init method and
            // updatePayOptionCheck use.
            initReceiverInfo();
            initAddressInfo();
            if (!AppInfo.rechargeOff) initRechargeInfo();
            if (AppInfo.prime_member_off.equals("0") && AppInfo.prime_member_join_off.equals("0")) initPrimeInfo();
            initPaymentInfo();
            if (AppInfo.hightlightCoupon) initCouponInfo();
            // Applies the payOption chosen above: hides rootLayout2 for cart and reprices.
            if (mode == 0 && addToCart) updatePayOptionCheck();
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }
        return mView;
    }

    /**
     * Empties both content containers before the base class tears down the view, so the rows built
     * here are detached from them.
     */
    @Override
    public void onDestroyView() {
        if (mView != null) {
            LinearLayout mLayout = mView.findViewById(R.id.order_fill_content_item);
            if (mLayout != null) mLayout.removeAllViews();
            mLayout = mView.findViewById(R.id.order_fill_content_item2);
            if (mLayout != null) mLayout.removeAllViews();
        }
        super.onDestroyView();
    }

    /**
     * Wires the header: Prev goes through goPrev, Next saves the form and then calls goNext.
     */
    void renderHeader() {
        Header headerView = mView.findViewById(R.id.order_fill_header);
        headerView.setPrevButton(R.string.order_fill_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goPrev();
            }
        }).setTitle(R.string.order_fill_headerTitle).setNextButton(R.string.order_fill_headerNext, new Header.HeaderListener() {
            @Override
            public void onClick() {
                savePrefs();
                goNext();
            }
        });
    }

    /**
     * Clears the buyer name, email, receiver name and company when they still equal the legacy
     * example strings, both in the fields and in storage, so those examples are not treated as
     * entered values.
     */
    void updateLegacy() {
        if (userInfo.userName.equals(getString(R.string.order_fill_example_name_legacy))) {
            userInfo.userName = "";
            Main.localStorageW.putString("userName", "").apply();
        }
        if (userInfo.userEmail.equals(getString(R.string.order_fill_example_email_legacy))) {
            userInfo.userEmail = "";
            Main.localStorageW.putString("userEmail", "").apply();
        }

        if (receiverInfo.receiverName.equals(getString(R.string.order_fill_example_name_legacy))) {
            receiverInfo.receiverName = "";
            Main.localStorageW.putString("receiverName", "").apply();
        }
        if (receiverInfo.receiverCompany.equals(getString(R.string.order_fill_example_company_legacy))) {
            receiverInfo.receiverCompany = "";
            Main.localStorageW.putString("receiverCompany", "").apply();
        }
    }

    /**
     * Builds the top section in rootLayout: an optional domestic free-shipping hint, the pay/cart
     * choice and quantity picker when that choice is offered, and the sumInfo row that
     * updateOrderSummary fills.
     */
    void initOrderSummary() {
        String msg = "";
        rootLayout = mView.findViewById(R.id.order_fill_content_item);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 國內免運費資訊
        if (receiverInfo.receiverNation == 0 && AppInfo.no_deliver_fee_off == 0 &&
                !(mode == 0 && addToCart && !AppInfo.buyAlbum)) {

            // This row is built only for a domestic receiver with no_deliver_fee_off 0 outside
            // forced cart mode (mode 0, addToCart, no buyAlbum). It is built once; a later country
            // change only updates its hint text through updateOrderSummary.
            if (payOption == 0) {
                if (deliveryFree) msg = getString(R.string.order_fill_deliveryFree);
                else
                    msg = String.format(getString(R.string.order_fill_deliveryMore), Math.round(deliveryMore));
            }
            Info tw_info = new Info(getContext(), String.format(getString(R.string.order_fill_deliveryInfo),
                    AppInfo.no_deliver_fee_price), msg);
            tw_info.setTag("deliverInfo");
            rootLayout.addView(tw_info);
        }

        // The pay/cart choice appears only in mode 0 without addToCart; each row's click sets
        // payOption to its index and refreshes the check marks, the receiver section and the
        // prices.
        if (mode == 0 && !addToCart) {
            Info option_info = new Info(getContext(), R.string.order_fill_orderTypeInfo);
            rootLayout.addView(option_info);

            // init item contents
            for (int i = 0; i < 2; i++) {
                String imgPath;
                if (i == 0) imgPath = "/android_asset/order/icon_cash.png";
                else {
                    imgPath = "/android_asset/order/icon_shopcart.png";
                }
                View itemView = inflater.inflate(R.layout.option_item, null);
                FrameLayout itemLayout = itemView.findViewById(R.id.option_content);
                // 最後一個的分隔線隱藏
                if (i == 1) itemLayout.setBackgroundDrawable(null);
                final int finalI = i;
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        payOption = finalI;
                        updatePayOptionCheck();
                    }
                });

                PicassoView optionIcon = new PicassoView(getContext());
                itemLayout.addView(optionIcon);

                int strId = i == 0 ? R.string.order_fill_orderTypePay : R.string.order_fill_orderTypeCart;
                OptionText itemText = new OptionText(getContext(), strId, Gravity.LEFT | Gravity.CENTER_VERTICAL);
                itemText.setPadding(Math.round(DimensionInfo.layout.optionHeight * 1.25f), 0, 0, 0);
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DimensionInfo.font.footerFont * 0.85f));
                itemLayout.addView(itemText);

                OptionText icon2 = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                // Check icons are tagged payOption0 and payOption1 for updatePayOptionCheck; the
                // first starts visible to match payOption 0.
                icon2.setTag("payOption" + i);
                icon2.setTextColor(getContext().getResources().getColor(R.color.colorMain));
                icon2.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
                FontManager.markAsIconContainer(icon2);
                itemLayout.addView(icon2);
                rootLayout.addView(itemView);

                optionIcon.setSource(imgPath);
                optionIcon.setSize(DimensionInfo.layout.optionHeight, DimensionInfo.layout.optionHeight);
            }

            // 只有一般商品的時候才顯示可以選擇張數的選項
            if (!(productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") ||
                    productGroup.equals("GROUP_PHOTOSTICKER") || productGroup.equals("GROUP_KEYCHAIN") ||
                    productGroup.equals("GROUP_CANVAS"))) {
                // Quantity picker only for groups outside the five fixed-count ones: entries run
                // from 1 to productNumMax - 1, and picker index val maps to productNum val + 1, so
                // with productNumMax 10 the choices are 1 to 9.
                ArrayList<String> numArray = new ArrayList<>();
                for (int i = 1; i < AppInfo.productNumMax; i++) numArray.add(Integer.toString(i));

                View itemView = inflater.inflate(R.layout.option_item, null);
                FrameLayout itemLayout = itemView.findViewById(R.id.option_content);
                OptionText itemText;
                itemText = new OptionText(getContext(), String.format(getString(R.string.order_fill_productNum), ProductInfo.curProduct.nameShort));
                itemLayout.addView(itemText);
                Picker itemPicker = new Picker(getContext(), numArray, String.format(getString(R.string.order_fill_productNum), ProductInfo.curProduct.nameShort),
                        0, Math.round(DimensionInfo.layout.pageWidth * 0.2f), Math.round(DimensionInfo.layout.optionHeight * 0.4f));
                itemPicker.setListener(new Picker.onItemSelectdListener() {
                    @Override
                    public void onItemSelected(int val) {
                        productNum = val + 1;
                        updateOrderSummary();
                    }
                });
                itemLayout.addView(itemPicker);
                rootLayout.addView(itemView);
            }
        }

        Info sumInfo = new Info(getContext(), "");
        sumInfo.setTag("sumInfo");
        rootLayout.addView(sumInfo);
    }

    /**
     * Shows the check on the selected pay option when those rows exist (only without addToCart),
     * shows the receiver section for checkout and removes it from the layout for cart, then
     * reprices.
     */
    void updatePayOptionCheck() {
        if (payOption == 0) {
            if (!addToCart) {
                rootLayout.findViewWithTag("payOption" + 0).setVisibility(View.VISIBLE);
                rootLayout.findViewWithTag("payOption" + 1).setVisibility(View.INVISIBLE);
            }
            rootLayout2.setVisibility(View.VISIBLE);
        } else {
            if (!addToCart) {
                rootLayout.findViewWithTag("payOption" + 0).setVisibility(View.INVISIBLE);
                rootLayout.findViewWithTag("payOption" + 1).setVisibility(View.VISIBLE);
            }
            rootLayout2.setVisibility(View.GONE);
        }
        updateOrderSummary();
    }

    /**
     * Adds the buyer rows to rootLayout: name, a phone label row, a row with the country-code
     * picker and phone input, and email. Each input's listener writes straight into userInfo, so
     * the fields track what is typed.
     */
    void initUserInfo() {
        Info user_info = new Info(getContext(), R.string.order_fill_userInfo);
        rootLayout.addView(user_info);
        View itemView;
        FrameLayout itemLayout;
        TextInput itemInput;
        OptionText itemText;

        // user name
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);

        itemText = new OptionText(getContext(), R.string.order_fill_name);
        itemLayout.addView(itemText);

        itemInput = new TextInput(getContext(), getString(R.string.order_fill_nameExample), Gravity.RIGHT | Gravity.CENTER_VERTICAL, userInfo.userName);
        itemInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.675f));
        itemInput.setIMENext();
        itemInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                userInfo.userName = val;
            }
        });
        itemLayout.addView(itemInput);
        rootLayout.addView(itemView);

        // user phone
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);
        itemText = new OptionText(getContext(), getString(R.string.order_fill_phone) + getString(R.string.order_fill_phoneAdd));
        itemLayout.addView(itemText);
        rootLayout.addView(itemView);

        // Picker labels read "name(+code)" per country in CountryInfo order, so the selected index
        // is the country index.
        ArrayList<String> countryName = new ArrayList<>();
        for (int i = 0; i < CountryInfo.countries.length; i++) {
            CountryInfo.country cc = CountryInfo.countries[i];
            countryName.add(String.format("%s(+%s)", cc.name, cc.countryCode));
        }
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);
        Picker itemPicker;
        itemPicker = new Picker(getContext(), countryName, getString(R.string.order_fill_countryPickerTitle),
                userInfo.userCountry, Math.round(DimensionInfo.layout.pageWidth * 0.3f), Math.round(DimensionInfo.layout.optionHeight * 0.4f));
        itemPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int val) {
                // Only the country index is stored; unlike the receiver's country picker, the
                // phone hint keeps the example of the country chosen when the row was built.
                userInfo.userCountry = val;
            }
        });
        itemPicker.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.addView(itemPicker);

        itemInput = new TextInput(getContext(), getString(R.string.order_fill_phoneExample) +
                CountryInfo.countries[userInfo.userCountry].example, Gravity.RIGHT | Gravity.CENTER_VERTICAL, userInfo.userPhone);
        itemInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.45f));
        itemInput.setIMENext();
        itemInput.setTextInputType(InputType.TYPE_CLASS_PHONE);
        itemInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                userInfo.userPhone = val.trim();
            }
        });
        itemLayout.addView(itemInput);
        rootLayout.addView(itemView);

        // user email
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);

        itemText = new OptionText(getContext(), R.string.order_fill_email);
        itemLayout.addView(itemText);

        itemInput = new TextInput(getContext(), getString(R.string.order_fill_emailExample), Gravity.RIGHT | Gravity.CENTER_VERTICAL, userInfo.userEmail);
        itemInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.675f));
        itemInput.setIMENext();
        itemInput.setTextInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        itemInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                userInfo.userEmail = val;
            }
        });
        itemLayout.addView(itemInput);
        rootLayout.addView(itemView);
    }

    /**
     * Creates the receiver section in rootLayout2 with name and phone inputs and a button that
     * copies the buyer's name and phone into both the receiver fields and their inputs; the
     * receiver country is not changed by the copy.
     */
    void initReceiverInfo() {
        rootLayout2 = mView.findViewById(R.id.order_fill_content_item2);
        Info rec_info = new Info(getContext(), R.string.order_fill_receiverInfo);
        rootLayout2.addView(rec_info);
        View itemView;
        FrameLayout itemLayout;
        TextInput receiverNameTextInput, receiverPhoneTextInput;
        OptionText itemText;
        Button button;

        // receiver name
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);

        itemText = new OptionText(getContext(), R.string.order_fill_name);
        itemLayout.addView(itemText);

        receiverNameTextInput = new TextInput(getContext(), getString(R.string.order_fill_nameExample),
                Gravity.LEFT | Gravity.CENTER_VERTICAL, receiverInfo.receiverName);
        receiverNameTextInput.setPadding(Math.round(DimensionInfo.layout.pageWidth * 0.325f) - DimensionInfo.font.footerFont * 2, 0, 0, 0);
        receiverNameTextInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.375f));
        receiverNameTextInput.setIMENext();
        receiverNameTextInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                receiverInfo.receiverName = val;
            }
        });
        itemLayout.addView(receiverNameTextInput);

        button = new Button(getContext(), R.string.order_fill_same, Gravity.RIGHT);
        button.setButtonTextStyle(Math.round(DimensionInfo.font.footerFont * 0.9f), R.color.colorMain);
        itemLayout.addView(button);
        rootLayout2.addView(itemView);

        // receiver phone
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);
        itemText = new OptionText(getContext(), R.string.order_fill_phone);
        itemLayout.addView(itemText);

        receiverPhoneTextInput = new TextInput(getContext(), getString(R.string.order_fill_phoneExample) +
                CountryInfo.countries[receiverInfo.receiverNation].example, Gravity.RIGHT | Gravity.CENTER_VERTICAL, receiverInfo.receiverPhone);
        // Tagged recPhoneInput so country changes can replace its hint with the new country's
        // example.
        receiverPhoneTextInput.setTag("recPhoneInput");
        receiverPhoneTextInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.675f));
        receiverPhoneTextInput.setIMENext();
        receiverPhoneTextInput.setTextInputType(InputType.TYPE_CLASS_PHONE);
        receiverPhoneTextInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                receiverInfo.receiverPhone = val.trim();
            }
        });
        itemLayout.addView(receiverPhoneTextInput);
        rootLayout2.addView(itemView);

        // The copy button's listener is attached only now because it writes into both the name and
        // the phone inputs.
        button.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                receiverInfo.receiverName = userInfo.userName;
                receiverInfo.receiverPhone = userInfo.userPhone;
                receiverNameTextInput.setText(receiverInfo.receiverName);
                receiverPhoneTextInput.setText(receiverInfo.receiverPhone);
            }
        });
    }

    /**
     * Builds every address variant at once and lets updateReceiverAddressUI show the one for the
     * current country: domestic county and district pickers, a district dropdown for countries 2
     * and 3, a free-text city for others, a shared street input, a company row and the receipt
     * number. The section title reflects the country at build time.
     */
    void initAddressInfo() {
        View itemView;
        FrameLayout itemLayout;
        OptionText itemText;
        Button button;
        Info info;

        // 收件地址相關資訊
        info = new Info(getContext(), (receiverInfo.receiverNation == 0 ? R.string.order_fill_addressInfo : R.string.order_fill_addressInfoOther));
        rootLayout2.addView(info);

        // 收件地區
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);
        itemText = new OptionText(getContext(), R.string.order_fill_country);
        itemLayout.addView(itemText);

        ArrayList<String> nation = new ArrayList<>();
        for (int i = 0; i < CountryInfo.countries.length; i++) nation.add(CountryInfo.countries[i].name);
        Picker itemPicker;
        itemPicker = new Picker(getContext(), nation, getString(R.string.order_fill_nationPickerTitle), receiverInfo.receiverNation,
                Math.round(DimensionInfo.layout.pageWidth * 0.2f), Math.round(DimensionInfo.layout.optionHeight * 0.4f));
        itemPicker.setTag("countryPicker");
        itemPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int val) {
                receiverInfo.receiverNation = val;
                // A non-domestic choice waits for the availability reply before updating the UI;
                // choosing 0 updates the phone hint, address rows and prices at once.
                if (val != 0) {
                    checkProductAvailable(0, true);
                } else {
                    ((TextInput) mView.findViewWithTag("recPhoneInput")).setHint(getString(R.string.order_fill_phoneExample) +
                            CountryInfo.countries[receiverInfo.receiverNation].example);
                    updateReceiverAddressUI();
                    updateOrderSummary();
                }
            }
        });
        itemLayout.addView(itemPicker);
        rootLayout2.addView(itemView);

        // 收件的city-台灣
        itemView = inflater.inflate(R.layout.option_item, null);
        itemView.setTag("receiverCityTW");
        itemLayout = itemView.findViewById(R.id.option_content);

        // The domestic row's label shows the selected district's code and is refreshed by both
        // pickers.
        itemText = new OptionText(getContext(), getString(R.string.order_fill_cityTW) + " " +
                DistrictInfo.district_types[receiverInfo.receiverCounty][receiverInfo.receiverDistrict].code);
        itemText.setTag("countyTitle");
        itemLayout.addView(itemText);

        ArrayList<String> county = new ArrayList<>();
        for (int i = 0; i < DistrictInfo.county_types.length; i++)
            county.add(DistrictInfo.county_types[i].name);
        Picker countyPicker1;
        countyPicker1 = new Picker(getContext(), county, getString(R.string.order_fill_countyPickerTitle),
                receiverInfo.receiverCounty, Math.round(DimensionInfo.layout.pageWidth * 0.2f), Math.round(DimensionInfo.layout.optionHeight * 0.4f));
        countyPicker1.setTag("countyPicker");
        countyPicker1.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int val) {
                receiverInfo.receiverCounty = val;
                ArrayList<String> district = new ArrayList<>();
                DistrictInfo.district[] districtAry = DistrictInfo.district_types[receiverInfo.receiverCounty];
                for (int i = 0; i < districtAry.length; i++) district.add(districtAry[i].name);

                // Changing county resets the district to index 0 and repopulates the district
                // picker, because district indexes belong to a county; the label then shows
                // district 0's code.
                Picker picker = rootLayout2.findViewWithTag("districtPicker");
                if (picker != null) {
                    receiverInfo.receiverDistrict = 0;
                    picker.setPickerPosition(receiverInfo.receiverDistrict);
                    picker.updatePicker(district);
                    OptionText cityItem = rootLayout2.findViewWithTag("countyTitle");
                    cityItem.setText(getString(R.string.order_fill_cityTW) + " " +
                            DistrictInfo.district_types[receiverInfo.receiverCounty][receiverInfo.receiverDistrict].code);
                }
            }
        });
        itemLayout.addView(countyPicker1);
        countyPicker1.setPickerMargins(0, 0, Math.round(DimensionInfo.layout.pageWidth * 0.3f), 0);

        ArrayList<String> district = new ArrayList<>();
        DistrictInfo.district[] districtAry = DistrictInfo.district_types[receiverInfo.receiverCounty];
        for (int i = 0; i < districtAry.length; i++) district.add(districtAry[i].name);
        Picker districtPicker1;
        districtPicker1 = new Picker(getContext(), district, getString(R.string.order_fill_districtPickerTitle),
                receiverInfo.receiverDistrict, Math.round(DimensionInfo.layout.pageWidth * 0.2f), Math.round(DimensionInfo.layout.optionHeight * 0.4f));
        districtPicker1.setTag("districtPicker");
        districtPicker1.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int val) {
                receiverInfo.receiverDistrict = val;
                OptionText cityItem = rootLayout2.findViewWithTag("countyTitle");
                cityItem.setText(getString(R.string.order_fill_cityTW) + " " + DistrictInfo.district_types[receiverInfo.receiverCounty][receiverInfo.receiverDistrict].code);
            }
        });
        itemLayout.addView(districtPicker1);
        rootLayout2.addView(itemView);

        // 香港-澳門收件的city--Dropdown
        itemView = inflater.inflate(R.layout.option_item, null);
        itemView.setTag("receiverCityOtherSelect");
        itemLayout = itemView.findViewById(R.id.option_content);

        itemText = new OptionText(getContext(), R.string.order_fill_cityOtherSelect);
        itemLayout.addView(itemText);

        ArrayList<String> countyOther = new ArrayList<>();
        countyOther.add(getString(R.string.order_fill_countyPickerTitleOther));
        // Built with a placeholder entry only; updateCountyPickerOther fills the real list
        // whenever country 2 or 3 is shown.
        this.countyPicker2 = new Picker(getContext(), countyOther, getString(R.string.order_fill_countyPickerTitleOther),
                0, Math.round(DimensionInfo.layout.pageWidth * 0.5f), Math.round(DimensionInfo.layout.optionHeight * 0.4f), true);
        this.countyPicker2.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int val) {
                // The list is the district table plus one trailing placeholder, so indexes below
                // count - 1 map straight into county_types_HK or county_types_MC and the last
                // entry clears the selection: with 3 districts, 0 to 2 select and 3 clears.
                if (val < countyPicker2.getPickerCount() - 1) {
                    if (receiverInfo.receiverNation == 2)
                        receiverInfo.receiverCountyHK = DistrictInfo.county_types_HK[val];
                    else receiverInfo.receiverCountyMC = DistrictInfo.county_types_MC[val];

                } else {
                    // 選擇最後一項時清空地區
                    if (receiverInfo.receiverNation == 2) receiverInfo.receiverCountyHK = "";
                    else receiverInfo.receiverCountyMC = "";
                }
                updateOrderSummary();
            }
        });
        itemLayout.addView(this.countyPicker2);
        rootLayout2.addView(itemView);

        // 其他國家收件city--Manual
        itemView = inflater.inflate(R.layout.option_item, null);
        itemView.setTag("receiverCityOther");
        itemLayout = itemView.findViewById(R.id.option_content);

        itemText = new OptionText(getContext(), R.string.order_fill_cityOther);
        itemLayout.addView(itemText);

        TextInput receiverCityInput = new TextInput(getContext(), "", Gravity.RIGHT | Gravity.CENTER_VERTICAL, receiverInfo.receiverGlobal1);
        receiverCityInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.5f));
        receiverCityInput.setIMENext();
        receiverCityInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                receiverInfo.receiverGlobal1 = val;
            }
        });
        itemLayout.addView(receiverCityInput);
        rootLayout2.addView(itemView);

        // office/street address
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);
        itemText = new OptionText(getContext(), "");
        itemLayout.addView(itemText);

        // One input serves the domestic street and the foreign street line; the listener writes
        // receiverStreet or receiverGlobal2 by the current country, and updateReceiverAddressUI
        // swaps the shown text when the country changes.
        TextInput receiverStreetInput = new TextInput(getContext(), getString(R.string.order_fill_streetExample), Gravity.RIGHT | Gravity.CENTER_VERTICAL,
                (receiverInfo.receiverNation == 0 ? receiverInfo.receiverStreet : receiverInfo.receiverGlobal2));
        receiverStreetInput.setTag("receiverStreetTextInput");
        receiverStreetInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth) - DimensionInfo.font.footerFont * 2);
        receiverStreetInput.setIMENext();
        receiverStreetInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                if (receiverInfo.receiverNation == 0) receiverInfo.receiverStreet = val;
                else receiverInfo.receiverGlobal2 = val;
            }
        });
        itemLayout.addView(receiverStreetInput);
        rootLayout2.addView(itemView);

        // company
        itemView = inflater.inflate(R.layout.option_item, null);
        itemView.setTag("receiverCompany");
        itemLayout = itemView.findViewById(R.id.option_content);

        itemText = new OptionText(getContext(), R.string.order_fill_company);
        itemLayout.addView(itemText);

        TextInput companyTextInput = new TextInput(getContext(), "", Gravity.LEFT | Gravity.CENTER_VERTICAL, receiverInfo.receiverCompany);
        companyTextInput.setPadding(Math.round(DimensionInfo.layout.pageWidth * 0.3f), 0, 0, 0);
        companyTextInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.4f));
        companyTextInput.setIMENext();
        companyTextInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                receiverInfo.receiverCompany = val;
            }
        });
        itemLayout.addView(companyTextInput);

        button = new Button(getContext(), R.string.order_fill_companyInfoButton, Gravity.RIGHT);
        button.setButtonTextStyle(Math.round(DimensionInfo.font.footerFont * 0.9f), R.color.colorMain);
        button.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                new Alert("alert").setMsg(AppInfo.companyWarn).show();
            }
        });
        itemLayout.addView(button);
        rootLayout2.addView(itemView);

        // 統一編號相關資訊
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);

        itemText = new OptionText(getContext(), R.string.order_fill_receiptInfo);
        itemLayout.addView(itemText);
        rootLayout2.addView(itemView);

        // receipt number
        itemView = inflater.inflate(R.layout.option_item, null);
        itemLayout = itemView.findViewById(R.id.option_content);
        itemLayout.setBackgroundDrawable(null);

        itemText = new OptionText(getContext(), R.string.order_fill_receipt);
        itemLayout.addView(itemText);

        TextInput itemInput2 = new TextInput(getContext(), getString(R.string.order_fill_receipt_example),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL, receiverInfo.receiptNum);
        itemInput2.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.675f));
        itemInput2.setIMENext();
        itemInput2.setTextInputType(InputType.TYPE_CLASS_NUMBER);
        // A numeric keyboard and an 8-character limit match the length checkInfo requires.
        itemInput2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        itemInput2.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                receiverInfo.receiptNum = val;
            }
        });
        itemLayout.addView(itemInput2);
        rootLayout2.addView(itemView);
        // Sets which address rows are visible for the restored country.
        updateReceiverAddressUI();
    }

    /**
     * Shows the address rows for receiverNation: country 0 the county/district row, 2 and 3 the
     * rebuilt district dropdown, others the free-text city, and the company row only for country
     * 1. It also loads the shared street input with the value kept for the current country's
     * field. Rows are looked up by tag without null checks, so initAddressInfo must have run.
     */
    void updateReceiverAddressUI() {
        TextInput receiverStreetInput = rootLayout2.findViewWithTag("receiverStreetTextInput");
        if (receiverInfo.receiverNation == 0) {
            rootLayout2.findViewWithTag("receiverCityTW").setVisibility(View.VISIBLE);
            rootLayout2.findViewWithTag("receiverCityOther").setVisibility(View.GONE);
            rootLayout2.findViewWithTag("receiverCityOtherSelect").setVisibility(View.GONE);
            rootLayout2.findViewWithTag("receiverCompany").setVisibility(View.GONE);
            if (receiverStreetInput != null) receiverStreetInput.setText(receiverInfo.receiverStreet);
        } else {
            rootLayout2.findViewWithTag("receiverCityTW").setVisibility(View.GONE);
            if (receiverInfo.receiverNation == 2 || receiverInfo.receiverNation == 3) {
                // 香港-澳門顯示下拉選單
                rootLayout2.findViewWithTag("receiverCityOther").setVisibility(View.GONE);
                rootLayout2.findViewWithTag("receiverCityOtherSelect").setVisibility(View.VISIBLE);
                updateCountyPickerOther();
            } else {
                rootLayout2.findViewWithTag("receiverCityOther").setVisibility(View.VISIBLE);
                rootLayout2.findViewWithTag("receiverCityOtherSelect").setVisibility(View.GONE);
            }

            if (receiverInfo.receiverNation == 1) rootLayout2.findViewWithTag("receiverCompany").setVisibility(View.VISIBLE);
            else rootLayout2.findViewWithTag("receiverCompany").setVisibility(View.GONE);
            if (receiverStreetInput != null) receiverStreetInput.setText(receiverInfo.receiverGlobal2);
        }
    }

    /**
     * Rebuilds the dropdown for country 2 or 3 from its district table plus the placeholder and
     * moves the selection to the stored district.
     */
    void updateCountyPickerOther() {
        // 香港-澳門城市選項更新
        ArrayList<String> arrData = new ArrayList<String>();
        String[] dists;
        if (receiverInfo.receiverNation == 2) dists = DistrictInfo.county_types_HK;
        else dists = DistrictInfo.county_types_MC;

        String tmpSt = receiverInfo.receiverNation == 2 ? receiverInfo.receiverCountyHK : receiverInfo.receiverCountyMC;
        // Stays -1 when the stored value matches no entry, for example when it is empty.
        int currOption = -1;
        for (int i = 0; i < dists.length; i++) {
            String st = dists[i];
            arrData.add(st);
            if (tmpSt.equals(st)) currOption = i;
        }
        arrData.add(getString(R.string.order_fill_countyPickerTitleOther));
        countyPicker2.updatePicker(arrData);
        countyPicker2.setPickerPosition(currOption);
    }

    /**
     * One row per recharge tier; a click sets recharge to the row index, moves the check and
     * reprices. Row 0 starts checked, which updateOrderSummary treats as no recharge.
     */
    void initRechargeInfo() {
        Info tw_info = new Info(getContext(), R.string.order_fill_rechargeInfo);
        rootLayout2.addView(tw_info);

        for (int i = 0; i < AppInfo.rechargeTitle.length; i++) {
            View itemView = inflater.inflate(R.layout.option_item, null);
            FrameLayout itemLayout = itemView.findViewById(R.id.option_content);
            if (i == AppInfo.rechargeTitle.length - 1) itemLayout.setBackgroundDrawable(null);
            final int finalI = i;
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recharge = finalI;
                    updateRechargeCheck();
                    updateOrderSummary();
                }
            });

            OptionText itemText = new OptionText(getContext(), AppInfo.rechargeTitle[i], Gravity.LEFT | Gravity.CENTER_VERTICAL);
            itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DimensionInfo.font.footerFont * 0.85f));
            itemLayout.addView(itemText);

            OptionText icon2 = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            icon2.setTag("recharge" + i);
            icon2.setTextColor(getContext().getResources().getColor(R.color.colorMain));
            icon2.setVisibility((i == 0 ? View.VISIBLE : View.INVISIBLE));
            FontManager.markAsIconContainer(icon2);
            itemLayout.addView(icon2);

            rootLayout2.addView(itemView);
        }
    }

    /**
     * Shows the check only on the row for the current recharge index; rows are not null-checked,
     * so initRechargeInfo must have built them.
     */
    void updateRechargeCheck() {
        for (int i = 0; i < AppInfo.rechargeTitle.length; i++) {
            if (recharge == i) rootLayout2.findViewWithTag("recharge" + i).setVisibility(View.VISIBLE);
            else rootLayout2.findViewWithTag("recharge" + i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds the membership offer with a switch. Existing members (primeCount above 0) cannot join
     * again: the switch is forced off with an alert; otherwise joinPrime follows the switch and
     * prices are recomputed.
     */
    void initPrimeInfo() {
        Info prime_info = new Info(getContext(), R.string.order_fill_primeInfo);
        rootLayout2.addView(prime_info);

        View item = inflater.inflate(R.layout.option_item, null);
        FrameLayout item_content = (FrameLayout) item.findViewById(R.id.option_content);
        item_content.setBackgroundDrawable(null);

        PicassoView icon1 = new PicassoView(getContext());
        int p = Math.round(DimensionInfo.layout.optionHeight * 0.1f);
        icon1.setPadding(0, p, p, p);
        item_content.addView(icon1);

        OptionText item_text = new OptionText(getContext(), String.format(getString(R.string.order_fill_primeText), AppInfo.prime_member_fee), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        item_text.setPadding(Math.round(DimensionInfo.layout.optionHeight * 2.0f), 0, 0, 0);
        item_content.addView(item_text);

        Option optionFrame = (Option) item.findViewById(R.id.option);
        optionFrame.setHeight(DimensionInfo.layout.optionHeight * 2);

        icon1.setSource("/android_asset/order/freeship.jpg");
        icon1.setSize(Math.round(DimensionInfo.layout.optionHeight * 1.9f), DimensionInfo.layout.optionHeight * 2);

        final CustomSwitch icon2 = new CustomSwitch(getContext(), false, Gravity.RIGHT);
        icon2.setListener(new CustomSwitch.onCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                if (orderSummary.primeCount > 0) {
                    joinPrime = false;
                    icon2.setChecked(false);
                    new Alert("alert").setMsgId(R.string.order_fill_alreadyPrime).show();
                } else {
                    joinPrime = isChecked;
                    updateOrderSummary();
                }
            }
        });
        item_content.addView(icon2);
        rootLayout2.addView(item);

        Info footer = new Info(getContext(), R.string.order_fill_primeDetail);
        rootLayout2.addView(footer);
    }

    /**
     * One row per AppInfo.payment entry; the row index is the paymentType used by pricing,
     * prepareOrder and updateOrder. A footer tagged paymentDetailFooter shows the detail text for
     * the chosen type.
     */
    void initPaymentInfo() {
        Info payment_info = new Info(getContext(), R.string.order_fill_paymentInfo);
        rootLayout2.addView(payment_info);
        for (int i = 0; i < AppInfo.payment.length; i++) {
            View item = inflater.inflate(R.layout.option_item, null);
            FrameLayout item_content = (FrameLayout) item.findViewById(R.id.option_content);

            if (i == AppInfo.payment.length - 1) item_content.setBackgroundDrawable(null);
            final int finalI = i;
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    receiverInfo.paymentType = finalI;
                    updatePaymentCheck();
                    updateOrderSummary();
                }
            });

            OptionText text1 = new OptionText(getContext(), AppInfo.payment[i], Gravity.LEFT | Gravity.CENTER_VERTICAL);
            item_content.addView(text1);

            OptionText icon2 = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            icon2.setTag("payment" + i);
            icon2.setTextColor(getContext().getResources().getColor(R.color.colorMain));
            icon2.setVisibility((i == 0 ? View.VISIBLE : View.INVISIBLE));
            FontManager.markAsIconContainer(icon2);
            item_content.addView(icon2);
            rootLayout2.addView(item);
        }

        Info footer = new Info(getContext(), "");
        footer.setTag("paymentDetailFooter");
        rootLayout2.addView(footer);
        // Although row 0 is built checked, this call moves the check to the restored paymentType.
        updatePaymentCheck();
    }

    void updatePaymentCheck() {
        for (int i = 0; i < AppInfo.payment.length; i++) {
            if (receiverInfo.paymentType == i) rootLayout2.findViewWithTag("payment" + i).setVisibility(View.VISIBLE);
            else rootLayout2.findViewWithTag("payment" + i).setVisibility(View.INVISIBLE);
        }

        Info footer = (Info) rootLayout2.findViewWithTag("paymentDetailFooter");
        if (footer != null) {
            int labelId;
            switch (receiverInfo.paymentType) {
                case 1:
                    labelId = R.string.order_fill_paymentDetail_bank;
                    break;
                case 2:
                    labelId = R.string.order_fill_paymentDetail_fami;
                    break;
                default:
                    labelId = R.string.order_fill_paymentDetail_card;
            }
            footer.setInfoText(labelId);

            // An empty detail string hides the footer instead of leaving a blank row.
            if (getContext().getString(labelId).length() == 0) footer.setVisibility(View.GONE);
            else footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds, per album group, a title, a cover image and one row per item. Items without stock show
     * the sold-out label; others get a picker tagged album<i>-<j> whose range updateAlbumPicker
     * sets. A pick stores its count in itemNum, is refused for country-1 groups when the receiver
     * is abroad, may raise the 3x4 warning once when order.style_id lacks "31", and then rebuilds
     * ranges and reprices.
     */
    void initAlbumInfo() {
        AlbumItem albumItem;
        AlbumGroup[] albumGroups = orderSummary.album.albumGroups;
        for (int i = 0; i < albumGroups.length; i++) {
            final int finalI = i;
            AlbumGroup albumGroup = albumGroups[i];
            Info info = new Info(getContext(), albumGroup.title);
            rootLayout2.addView(info);
            // This local mView shadows the page's root view field within the loop.
            PicassoView mView = new PicassoView(getContext());
            rootLayout2.addView(mView);
            mView.setMode("cover");
            mView.setSource(albumGroup.site + "/" + albumGroup.url);
            mView.setSize(DimensionInfo.layout.pageWidth, Math.round(DimensionInfo.layout.pageWidth * 0.67f));

            for (int j = 0; j < albumGroup.items.length; j++) {
                final int finalJ = j;
                albumItem = albumGroup.items[j];
                View item = inflater.inflate(R.layout.option_item, null);
                FrameLayout item_content = (FrameLayout) item.findViewById(R.id.option_content);
                if (j == albumGroup.items.length - 1) item_content.setBackgroundDrawable(null);

                PicassoView icon1 = new PicassoView(getContext());
                int p = Math.round(DimensionInfo.layout.optionHeight * 0.1f);
                icon1.setPadding(0, p, p, p);
                item_content.addView(icon1);

                icon1.setSource(albumGroup.site + "/" + albumItem.url);
                icon1.setSize(Math.round(DimensionInfo.layout.optionHeight * 1.9f), DimensionInfo.layout.optionHeight * 2);

                OptionText item_text = new OptionText(getContext(), albumGroup.name + "\n" + albumItem.name, Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // The item whose image is album_white.jpg gets no left padding; every other item's
                // text is shifted right past the icon.
                item_text.setPadding((albumItem.url.equals("album_white.jpg") ? 0 : Math.round(DimensionInfo.layout.optionHeight * 1.8f)), 0, 0, 0);
                item_content.addView(item_text);

                Option optionFrame = (Option) item.findViewById(R.id.option);
                optionFrame.setHeight(DimensionInfo.layout.optionHeight * 2);

                if (albumItem.num == 0) {
                    OptionText icon2 = new OptionText(getContext(), R.string.order_fill_sellOut, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    item_content.addView(icon2);
                } else {
                    ArrayList<String> numArray = new ArrayList<>();
                    for (int k = 0; k <= 1; k++) numArray.add(Integer.toString(k));

                    Picker itemPicker = new Picker(getContext(), numArray, String.format(getString(R.string.order_fill_buyAlbum), albumGroup.name),
                            0, Math.round(DimensionInfo.layout.pageWidth * 0.15f), Math.round(DimensionInfo.layout.optionHeight * 0.4f));
                    itemPicker.setTag("album" + i + "-" + j);
                    itemPicker.setListener(new Picker.onItemSelectdListener() {
                        @Override
                        public void onItemSelected(int val) {
                            boolean showWarn = false;
                            // albumWarnShown limits the 3x4 warning to once per page.
                            if (!order.style_id.contains("31") && albumGroup.name.contains("3x4")) {
                                if (!albumWarnShown) showWarn = true;
                            }

                            // A refused pick is written back as 0 and its picker reset, so this
                            // path never leaves a country-1 album selected for a foreign receiver.
                            if (val > 0 && albumGroup.country == 1 && receiverInfo.receiverNation != 0) {
                                new Alert("alert").setMsgId(R.string.order_fill_album_only_support_tw).show();
                                orderSummary.album.itemNum.get(finalI)[finalJ] = 0;
                                Picker albumPicker = rootLayout2.findViewWithTag("album" + finalI + "-" + finalJ);
                                if (albumPicker != null) albumPicker.setPickerPosition(0);
                            } else {
                                orderSummary.album.itemNum.get(finalI)[finalJ] = val;
                                if (showWarn) {
                                    new Alert("alert").setMsgId(R.string.order_fill_3x4_album_warn).show();
                                    albumWarnShown = true;
                                }
                            }
                            updateAlbumPicker();
                        }
                    });
                    item_content.addView(itemPicker);
                }
                rootLayout2.addView(item);
            }
        }
        updateAlbumPicker();
    }

    /**
     * Recomputes album totals from itemNum and then each picker's range. Per group it sums count
     * and price (group price × count) and builds item_number as "id:count" pairs, so items 12 ×1
     * and 15 ×2 give "12:1,15:2". After repricing, each item may go up to its own count plus what
     * is left of maxAlbumLimitSum, capped at maxAlbumLimit and at the item's stock.
     */
    void updateAlbumPicker() {
        Album album = orderSummary.album;
        int price = 0;
        int num = 0;
        // reset variables
        for (int i = 0; i < album.name.length; i++) {
            album.price[i] = 0;
            album.num[i] = 0;
        }
        album.item_number = "";

        AlbumGroup[] albumGroups = album.albumGroups;
        ArrayList<int[]> itemNum = album.itemNum;
        int unitPrice, unitNum;
        for (int i = 0; i < albumGroups.length; i++) {
            AlbumGroup albumGroup = albumGroups[i];
            for (int j = 0; j < albumGroup.items.length; j++) {
                AlbumItem albumItem = albumGroup.items[j];
                unitNum = itemNum.get(i)[j];
                num += unitNum;

                if (unitNum > 0)
                    album.item_number += albumItem.id + ":" + unitNum + ",";

                unitPrice = albumGroup.price * unitNum;

                price += unitPrice;
                album.price[i] += unitPrice;
                album.num[i] += unitNum;
            }
        }

        if (album.item_number.length() > 0)
            album.item_number = album.item_number.substring(0, album.item_number.length() - 1);
        album.total = price;
        updateOrderSummary();

        // Example: maxAlbumLimitSum 3 with 2 selected leaves extra 1; an item holding 1 then
        // offers 0 to 2 if maxAlbumLimit and stock are at least 2, but only 0 and 1 when its stock
        // is 1.
        int extra = AppInfo.maxAlbumLimitSum - num;
        if (extra <= 0) extra = 0;

        for (int i = 0; i < albumGroups.length; i++) {
            AlbumGroup albumGroup = albumGroups[i];
            for (int j = 0; j < albumGroup.items.length; j++) {
                AlbumItem albumItem = albumGroup.items[j];
                ArrayList<String> numArray = new ArrayList<>();
                int checkVal = itemNum.get(i)[j] + extra;
                if (checkVal > AppInfo.maxAlbumLimit) checkVal = AppInfo.maxAlbumLimit;

                for (int k = 0; k <= checkVal; k++) {
                    numArray.add(Integer.toString(k));
                    if (k == albumItem.num) break;
                }
                Picker albumPicker = rootLayout2.findViewWithTag("album" + i + "-" + j);
                if (albumPicker != null) albumPicker.updatePicker(numArray);
            }
        }
    }

    /**
     * Adds the coupon input and a verify button. Each change updates coupon and writes it under
     * couponCode, which uploadOrder removes after a successful upload; verify runs
     * checkCoupon(false).
     */
    void initCouponInfo() {
        Info num_info = new Info(getContext(), R.string.order_fill_couponInfo);
        rootLayout2.addView(num_info);

        View itemView = inflater.inflate(R.layout.option_item, null);
        FrameLayout itemLayout = (FrameLayout) itemView.findViewById(R.id.option_content);

        TextInput itemInput = new TextInput(getContext(), "", Gravity.LEFT | Gravity.CENTER_VERTICAL, coupon);
        itemInput.setTextInputWidth(Math.round(DimensionInfo.layout.pageWidth * 0.6f));
        itemInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String val) {
                coupon = val;
                Main.localStorageW.putString("couponCode", coupon);
            }
        });
        itemLayout.addView(itemInput);

        Button button = new Button(getContext(), R.string.order_fill_verifyCoupon, Gravity.RIGHT);
        button.setButtonTextStyle(Math.round(DimensionInfo.font.footerFont * 0.9f), R.color.colorMain);
        button.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                checkCoupon(false);
            }
        });
        itemLayout.addView(button);
        rootLayout2.addView(itemView);
    }

    /**
     * True when every character is an ASCII digit 0-9; an empty string passes, so callers check
     * length first.
     */
    boolean checkValidityNum(String val) {
        boolean status = false;
        String chkNuber = "0123456789";
        for (int i = 0; i < val.length(); i++) {
            int index = chkNuber.indexOf(val.charAt(i));
            if (index == -1) return status;
        }
        status = true;
        return status;
    }

    /**
     * System back behaves like the Prev button.
     */
    @Override
    public void onBackPressed() {
        goPrev();
    }

    /**
     * Saves the form whenever the page pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        Util.updateLog("OrderFill onPause");
        savePrefs();
    }

    /**
     * Buyer form values; userCountry indexes CountryInfo.countries, and only name, country, phone
     * and email are saved by savePrefs.
     */
    class UserInfo {
        String userName;
        int userCountry;
        String userPhone;
        String userPassword;
        String userEmail;

        UserInfo() {
        }
    }

    /**
     * Receiver and payment form values. receiverNation indexes CountryInfo.countries (0 domestic,
     * 1 needs a company, 2 and 3 use district dropdowns); receiverCounty and receiverDistrict
     * index DistrictInfo's tables; receiverAddress is derived by prepareOrder; paymentType indexes
     * AppInfo.payment.
     */
    class ReceiverInfo {
        String receiverName;
        String receiverPhone;
        int receiverCounty;
        String receiverCountyHK;
        String receiverCountyMC;
        int receiverDistrict;
        String receiverAddress;
        String receiverStreet;
        String receiverGlobal1;
        String receiverGlobal2;
        String receiverCompany;
        String receiptNum;
        int receiverNation;
        int paymentType;

        ReceiverInfo() {
        }
    }

    /**
     * Results of updateOrderSummary plus member data from loginSuccess. coin, coin_used and
     * coin_add count coins worth 3 each; total and finalDeliveryFee are float amounts that
     * prepareOrder rounds; prime_cnt_add can be negative; coupon is the amount accepted by
     * checkCoupon.
     */
    class OrderSummary {
        float deliveryFee;
        float finalDeliveryFee;
        float total;
        int coupon;
        int coin;
        int coin_used;
        int coin_add;
        int recharge;
        int primeCount;
        int prime_cnt_add;
        String primeExp;
        Album album;
        String primeInfo;
        String amount_msg;
        boolean zeroPay;

        OrderSummary() {
        }
    }

    /**
     * Album offer and selection: name, num and price are parallel per-group arrays filled by
     * updateAlbumPicker; itemNum holds per-group arrays of selected counts aligned with each
     * group's items; total is the summed price and item_number the "id:count" list sent with the
     * order.
     */
    class Album {
        String[] name;
        int[] num;
        int[] price;
        int total;
        AlbumGroup[] albumGroups;
        ArrayList<int[]> itemNum;
        String item_number;
    }

    /**
     * One album group from the server; price is per unit, and a non-zero country makes checkAlbum
     * clear its picks when the receiver is abroad.
     */
    class AlbumGroup {
        String title;
        String name;
        String unit;
        String url;
        String site;
        int price;
        int country;
        AlbumItem[] items;
    }

    /**
     * num is the stock limit, never below 0 after parsing, and id is the value written into
     * item_number.
     */
    class AlbumItem {
        String url;
        String name;
        int num;
        int id;
    }
}
