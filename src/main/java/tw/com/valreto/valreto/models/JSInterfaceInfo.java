/*
 * Bridges a WebView's JavaScript and the native app in both directions. callJavaScript builds a
 * guarded JavaScript call with escaped arguments and runs it in a page. Each nested class exposes
 * a postMessage method that page scripts can call once an instance is added to a WebView as a
 * JavaScript interface. The handlers parse JSON payloads for analytics events, update badges and
 * headers, save checkout contact fields to Main.localStorageW, and switch screens through
 * Main.navigate. The static userInfo string is shared state: saveUserInfo sets it from the page,
 * getUserInfo rebuilds it from stored preferences when it is empty, and loadUserInfo sends it back
 * to the CartWeb page.
 */
package tw.com.valreto.valreto.models;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.views.order.OrderListWeb;
import tw.com.valreto.valreto.views.photo.ImageProductWeb;
import tw.com.valreto.valreto.views.photo.ProductIntroduction;
import tw.com.valreto.valreto.views.shopcart.CartWeb;

public class JSInterfaceInfo {
    /**
     * Cached JSON text of the checkout contact fields. An empty string means nothing is cached
     * yet, which is the only case in which getUserInfo rebuilds it.
     */
    public static String userInfo = "";

    /**
     * Builds a "javascript:" call to methodName with the params as literals and runs it in
     * webView. For example, ("f", "a'b", 3) gives
     * javascript:try{f('a\'b',3)}catch(error){console.error(error.message);}. Every param must be
     * non-null, because toString is called on each non-String value.
     */
    public static void callJavaScript(WebView webView, String methodName, Object... params) {
        Log.e("snake", "callJavaScript : " + methodName);
        Util.updateLog("callJavaScript : " + methodName);
        final StringBuilder argsC = new StringBuilder();
        // The try/catch wrapper means an exception thrown by the page function, including one for
        // an undefined name, is logged to the page console instead of failing the evaluation.
        argsC.append("javascript:try{");
        argsC.append(methodName);
        argsC.append("(");
        String delim = "";
        for (Object p : params) {
            argsC.append(delim);
            // Strings are single-quoted after escaping. Any other value is written bare, so
            // numbers and booleans reach the page as JavaScript literals rather than strings.
            if (p instanceof String) {
                argsC.append("'");
                argsC.append(escapeJavaScriptString((String) p));
                argsC.append("'");
            } else {
                argsC.append(p.toString().replace("'", "\\'"));
            }
            delim = ",";
        }
        argsC.append(")}catch(error){console.error(error.message);}");
        String methodcall = argsC.toString();
        // WebView.evaluateJavascript exists from API 19 onward. Older devices fall back to loading
        // the same text as a javascript: URL.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(methodcall, null);
        } else {
            webView.loadUrl(methodcall);
        }
    }

    private static String escapeJavaScriptString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '%' || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Fills userInfo from Main.localStorage, but only while a CartWeb WebView exists and the cache
     * is empty. The work is posted to the UI thread, so userInfo is not yet set when this method
     * returns. Integer fields read as 0 and text fields as "" when nothing has been stored.
     */
    public static void getUserInfo() {
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (CartWeb.webView != null) {
                    if (userInfo.equals("")) {
                        JSONObject post;
                        try {
                            post = new JSONObject();
                            post.put("userName", Main.localStorage.getString("userName", ""));
                            post.put("userCountry", Main.localStorage.getInt("userCountry", 0));
                            post.put("userPhone", Main.localStorage.getString("userPhone", ""));
                            post.put("userEmail", Main.localStorage.getString("userEmail", ""));
                            post.put("receiverName", Main.localStorage.getString("receiverName", ""));
                            post.put("receiverPhone", Main.localStorage.getString("receiverPhone", ""));
                            post.put("receiverNation", Main.localStorage.getInt("receiverNation", 0));
                            post.put("receiverCounty", Main.localStorage.getInt("receiverCounty", 0));
                            post.put("receiverCountyHK", Main.localStorage.getString("receiverCountyHK", ""));
                            post.put("receiverCountyMC", Main.localStorage.getString("receiverCountyMC", ""));
                            post.put("receiverDistrict", Main.localStorage.getInt("receiverDistrict", 0));
                            post.put("receiverStreet", Main.localStorage.getString("receiverStreet", ""));
                            post.put("receiverGlobal1", Main.localStorage.getString("receiverGlobal1", ""));
                            post.put("receiverGlobal2", Main.localStorage.getString("receiverGlobal2", ""));
                            post.put("receiverCompany", Main.localStorage.getString("receiverCompany", ""));
                            post.put("receiptNum", Main.localStorage.getString("receiptNum", ""));
                            post.put("paymentType", Main.localStorage.getInt("paymentType", 0));
                            // The cache is set only after every put succeeds. If a JSONException
                            // occurs, userInfo stays empty and the next call tries again.
                            userInfo = post.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles the page's add-to-cart message. It reads the variantName and variantId fields from
     * the JSON payload and passes them to Util.EventAddToCart as its code and price arguments. A
     * malformed payload, or one missing either key, is logged and no event is sent.
     */
    public static class addToCart {
        @JavascriptInterface
        public void postMessage(final String params) {
            Log.e("snake", "JS-addToCart " + params);
            Util.updateLog("JS-addToCart " + params);
            try {
                JSONObject postJSON = new JSONObject(params);
                String code = postJSON.getString("variantName");
                int price = postJSON.getInt("variantId");
                Util.EventAddToCart(Main.mActivity.getBaseContext(), code, price);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the raw header payload string from the page to the listener given at construction.
     * The payload is not parsed here.
     */
    public static class JSUpdateHeader {
        updateHeaderListener mListener;

        public interface updateHeaderListener {
            void callback(String message);
        }

        public JSUpdateHeader(updateHeaderListener uhListener) {
            mListener = uhListener;
        }

        @JavascriptInterface
        public void postMessage(final String dictionary) {
            Log.e("snake", "JS-updateHeader: " + dictionary);
            Util.updateLog("JS-updateHeader: " + dictionary);
            // JavascriptInterface methods are called on a WebView background thread, so the
            // listener is posted to the UI thread because it may touch views.
            if (mListener != null) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.callback(dictionary);
                    }
                });
            }
        }
    }

    /**
     * Sets the cart badge count on the navigation bar. It also sets the count on the product
     * introduction header, but only when that view currently exists.
     */
    public static class updateCartBadge {
        @JavascriptInterface
        public void postMessage(final int count) {
            Log.e("snake", "JS-updateCartBadge " + count);
            Util.updateLog("JS-updateCartBadge " + count);
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Main.mNaviBar.updateBadgeCount(count);
                    if (ProductIntroduction.mView != null) {
                        Header header = (Header)ProductIntroduction.mView.findViewById(R.id.product_introduction_header);
                        header.updateBadgeCount(count);
                    }
                }
            });
        }
    }

    /**
     * Reacts to route changes inside the web pages. It records the page name in Main.curPage,
     * updates the ImageProductWeb.firstPage flag, and passes the mapped header title to the
     * listener.
     */
    public static class UpdateRoute {
        UpdateRouteListener mListener;

        public interface UpdateRouteListener {
            void callback(String message);
        }

        public UpdateRoute(UpdateRouteListener ruListener) {
            mListener = ruListener;
        }

        @JavascriptInterface
        public void postMessage(final String curPage) {
            Log.e("snake", "JS-UpdateRoute: " + curPage);
            Util.updateLog("JS-UpdateRoute: " + curPage);
            // Route messages are ignored until both the CartWeb and OrderListWeb pages have
            // finished preloading. Before that point, neither Main.curPage nor the header changes.
            if (CartWeb.preLoadReady && OrderListWeb.preLoadReady) {
                String headerTitle = "";
                switch (curPage) {
                    case "Cart":
                        headerTitle = AppInfo.pageName.get("Cart");
                        break;
                    case "Checkout":
                        // Starts the cached user info load so the checkout page can request it
                        // later through loadUserInfo. Checkout and Payment both copy curPage into
                        // prevPage before curPage is overwritten below.
                        getUserInfo();
                        Main.prevPage = Main.curPage;
                        headerTitle = AppInfo.pageName.get("Checkout");
                        break;
                    case "Payment":
                        Main.prevPage = Main.curPage;
                        headerTitle = AppInfo.pageName.get("Payment");
                        break;
                    case "Order":
                        headerTitle = AppInfo.pageName.get("Order");
                        break;
                    case "OrderDetails":
                        headerTitle = AppInfo.pageName.get("OrderDetails");
                        break;
                    case "PersonalBook":
                        headerTitle = AppInfo.pageName.get("PersonalBook");
                        ImageProductWeb.firstPage = true;
                        break;
                    case "PersonalBook2" :
                        headerTitle = AppInfo.pageName.get("PersonalBook2");
                        ImageProductWeb.firstPage = false;
                        break;
                    case "BookPreview":
                        headerTitle = AppInfo.pageName.get("BookPreview");
                        ImageProductWeb.firstPage = false;
                        break;
                }
                // An unrecognised page name still becomes curPage. In that case the listener
                // receives an empty title, because headerTitle keeps its initial "".
                Main.curPage = curPage;
                if (mListener != null) {
                    final String finalHeaderTitle = headerTitle;
                    Main.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mListener.callback(finalHeaderTitle);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends a purchase analytics event built from the orderId, amount and currency fields. The
     * amount is read as an int, so it must be an integer value. Any JSON error is logged and no
     * event is sent.
     */
    public static class purchase {
        @JavascriptInterface
        public void postMessage(final String params) {
            Log.e("snake", "JS-purchase: " + params);
            Util.updateLog("JS-purchase: " + params);
            try {
                JSONObject postJSON = new JSONObject(params);
                String transactionID = postJSON.getString("orderId");
                int transactionAmount = postJSON.getInt("amount");
                String transactionCurrency = postJSON.getString("currency");
                Util.EventPurchase(Main.mActivity.getBaseContext(), transactionID, transactionAmount, transactionCurrency);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Selects the product by its numeric id, logs a content-view event, and then opens the product
     * introduction screen on the main thread. productId must be a decimal integer string for
     * Integer.parseInt to accept it.
     */
    public static class navigateToProduct {
        @JavascriptInterface
        public void postMessage(final String productId) {
            Log.e("snake", "JS-navigateToProduct: " + productId);
            Util.updateLog("JS-navigateToProduct, productId: " + productId);
            // The current product has to be set before the navigation is posted, because the event
            // on the next line and the screen that opens both read ProductInfo.curProduct.
            ProductInfo.setCurProductWithProductId(Integer.parseInt(productId));
            Util.EventContentView(Main.mActivity.getBaseContext(), ProductInfo.curProduct.nameShort, ProductInfo.curProduct.productId);
            // Posting through a main-looper Handler does the same job as runOnUiThread elsewhere:
            // Main.navigate runs on the UI thread rather than the bridge thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Main.navigate("ProductIntroduction", 1);
                }
            });
        }
    }

    public static class navigateToModifyPassword {
        @JavascriptInterface
        public void postMessage(final String message) {
            Log.e("snake", "JS-navigateToModifyPassword");
            Util.updateLog("JS-navigateToModifyPassword");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Main.navigate("ModifyPassword", 1);
                }
            });
        }
    }

    public static class onUploadSuccess {
        @JavascriptInterface
        public void postMessage(final String message) {
            Log.e("snake", "JS-onUploadSuccess");
            Util.updateLog("JS-onUploadSuccess");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Main.navigate("Cart", 1);
                }
            });
        }
    }

    public static class onBookUploadSuccess {
        @JavascriptInterface
        public void postMessage(final String message) {
            Log.e("snake", "JS-onBookUploadSuccess");
            Util.updateLog("JS-onBookUploadSuccess");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Main.navigate("Cart", 1);
                }
            });
        }
    }

    /**
     * After a successful payment, calls Main.getCartList with argument 2 and then opens the Order
     * screen. Both steps run on the main thread in that order.
     */
    public static class onTransactionSuccess {
        @JavascriptInterface
        public void postMessage(final String message) {
            Log.e("snake", "JS-onTransactionSuccess");
            Util.updateLog("JS-onTransactionSuccess");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Main.getCartList(2);
                    Main.navigate("Order", 1);
                }
            });
        }
    }

    /**
     * Saves the checkout contact fields sent by the page into preferences and keeps the raw text
     * as userInfo.
     */
    public static class saveUserInfo {
        @JavascriptInterface
        public void postMessage(final String params) {
            Log.e("snake", "JS-saveUserInfo: " + params);
            Util.updateLog("JS-saveUserInfo: " + params);
            // The raw text is cached before parsing, so userInfo holds it even if the parsing
            // below fails.
            userInfo = params;
            try {
                JSONObject postJSON = new JSONObject(params);
                Main.localStorageW.putString("userName", postJSON.getString("userName"));
                // Each numeric field is stored as 0 when it is JSON null. Otherwise it is read as
                // a string and parsed, so "886" is stored as 886. A missing key makes getString
                // throw JSONException, which skips the remaining puts and the apply call.
                if (postJSON.isNull("userCountry")) {
                    Main.localStorageW.putInt("userCountry", 0);
                } else {
                    Main.localStorageW.putInt("userCountry", Integer.parseInt(postJSON.getString("userCountry")));
                }
                Main.localStorageW.putString("userPhone", postJSON.getString("userPhone"));
                Main.localStorageW.putString("userEmail", postJSON.getString("userEmail"));
                Main.localStorageW.putString("receiverName", postJSON.getString("receiverName"));
                Main.localStorageW.putString("receiverPhone", postJSON.getString("receiverPhone"));
                if (postJSON.isNull("receiverNation")) {
                    Main.localStorageW.putInt("receiverNation", 0);
                } else {
                    Main.localStorageW.putInt("receiverNation", Integer.parseInt(postJSON.getString("receiverNation")));
                }
                if (postJSON.isNull("receiverCounty")) {
                    Main.localStorageW.putInt("receiverCounty", 0);
                } else {
                    Main.localStorageW.putInt("receiverCounty", Integer.parseInt(postJSON.getString("receiverCounty")));
                }
                Main.localStorageW.putString("receiverCountyHK", postJSON.getString("receiverCountyHK"));
                Main.localStorageW.putString("receiverCountyMC", postJSON.getString("receiverCountyMC"));
                if (postJSON.isNull("receiverDistrict")) {
                    Main.localStorageW.putInt("receiverDistrict", 0);
                } else {
                    Main.localStorageW.putInt("receiverDistrict", Integer.parseInt(postJSON.getString("receiverDistrict")));
                }
                Main.localStorageW.putString("receiverStreet", postJSON.getString("receiverStreet"));
                Main.localStorageW.putString("receiverGlobal1", postJSON.getString("receiverGlobal1"));
                Main.localStorageW.putString("receiverGlobal2", postJSON.getString("receiverGlobal2"));
                Main.localStorageW.putString("receiverCompany", postJSON.getString("receiverCompany"));
                Main.localStorageW.putString("receiptNum", postJSON.getString("receiptNum"));
                if (postJSON.isNull("paymentType")) {
                    Main.localStorageW.putInt("paymentType", 0);
                } else {
                    Main.localStorageW.putInt("paymentType", Integer.parseInt(postJSON.getString("paymentType")));
                }
                // apply writes the staged edits to preferences asynchronously, all in one step.
                Main.localStorageW.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answers the page's request by calling its getUserInfoFromApp function with the cached
     * userInfo text as a quoted string argument. If the cache is empty, the page receives ''.
     * Nothing is sent when no CartWeb WebView exists.
     */
    public static class loadUserInfo {
        @JavascriptInterface
        public void postMessage(final String params) {
            Log.e("snake", "JS-loadUserInfo: ");
            Util.updateLog("JS-loadUserInfo");
            Main.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (CartWeb.webView != null) {
                        callJavaScript(CartWeb.webView, "getUserInfoFromApp", userInfo);
                    }
                }
            });
        }
    }

    /**
     * Sends a checkout-started analytics event built from the integer amount and the currency
     * fields. If the payload is malformed, the error is logged and no event is sent.
     */
    public static class initiatedCheckout {
        @JavascriptInterface
        public void postMessage(final String params) {
            Log.e("snake", "JS-initiatedCheckout: " + params);
            Util.updateLog("JS-initiatedCheckout: " + params);
            try {
                JSONObject postJSON = new JSONObject(params);
                int transactionAmount = postJSON.getInt("amount");
                String transactionCurrency = postJSON.getString("currency");
                Util.EventInitiatedCheckout(Main.mActivity.getBaseContext(), transactionAmount, transactionCurrency);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
