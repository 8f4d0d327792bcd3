/*
 * Shows the signed-in user's orders inside one WebView that lives in static fields, so it is
 * shared by every instance of this page. initWebView(true) creates that WebView, attaches the
 * JavaScript bridges and clients, and loads the order page with the stored token; onPageFinished
 * then sets preLoadReady. onCreateView and renderContent poll every 250 ms until preLoadReady is
 * true, then place the WebView into the layout, or show a retry alert if a main-frame load error
 * hid it. Route changes reported by the page through updateRoute set the header title and send
 * device info back to the page with setWebViewInfo. A user who is not logged in is sent from
 * onStart to the login page.
 */
package tw.com.valreto.valreto.views.order;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.JSInterfaceInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class OrderListWeb extends valreToPage {

    // 發票參數陣列
    String[] einvoiceParams;

    // 宣告WebView
    public static WebView webView;
    public static boolean preLoadReady;
    static View mView;

    /**
     * Only sets the layout ids and bar flags that the base page reads; if anything throws, the app
     * is restarted, but only when an activity is attached.
     */
    public OrderListWeb() {
        try {
            this.mPageLayoutId = R.layout.order_list;
            this.mContentLayoutId = R.id.order_list_content;
            this.withHeader = true;
            this.withFooter = false;
            this.showNaviBar = true;
        } catch (Exception ex){
            FragmentActivity mActivity = getActivity();
            if(mActivity != null) {
                Util.restartApp(mActivity);
            }
        }
    }

    /**
     * The alert cannot be dismissed, so Retry is the only way out: it reloads the existing WebView
     * without rebuilding it and starts polling again.
     */
    public void networkError() {
        new Alert("alert")
                .setMsgId(R.string.app_term_networkErrorMsg)
                .setLeftButton("重試", new Alert.AlertJListener() {
                    public void onClick() {
                        Log.e("snake","retry");
                        Main.mSpinner.start();
                        initWebView(false);
                        renderContent();
                    }
                })
                .setUnDismissible()
                .show();
    }

    /**
     * Calls itself again every 250 ms until the page has loaded, then either attaches the WebView
     * or, if a load error set it to GONE, makes it visible again and asks the user to retry.
     */
    void renderContent(){
        if(OrderListWeb.preLoadReady) {
            Main.mSpinner.stop();

            updateHeader(AppInfo.pageName.get(Main.curPage));

            // Visibility is restored before the alert so that, after a successful retry, the next
            // pass takes the attach branch instead.
            if (webView.getVisibility() == View.GONE) {
                webView.setVisibility(View.VISIBLE);
                networkError();
            } else {
                LinearLayout wv_contain = mView.findViewById(R.id.order_list_content);
                // A view can have only one parent, so this works only because onDestroy removes
                // the shared WebView from the previous page's container.
                wv_contain.addView(webView);
                webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                // The details page is skipped here, since onCreateView sets curPage to
                // "OrderDetailsO" when returning from details, so the web page keeps its current
                // route.
                if (Main.curPage.equals("Order")) {
                    // 導向訂單列表
                    JSInterfaceInfo.callJavaScript(webView, "navigateToOrder");
                }
                mView.findViewById(R.id.order_list_content).setVisibility(View.VISIBLE);
            }

        } else {
            Main.mSpinner.start();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                // Once this fragment is no longer added, the polling stops and nothing is attached
                // to a view that is no longer shown.
                public void run() {
                    // A page that was left stops polling, so only the shown page adds the view.
                    if (isAdded()) renderContent();
                }
            }, 250);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is stored in a static field because the static updateHeader needs it; each
        // new instance overwrites it.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        Main.mSpinner.start();

        try {
            // Content stays invisible until renderContent shows it after the WebView is attached.
            mView.findViewById(R.id.order_list_content).setVisibility(View.INVISIBLE);

            // "OrderList" and "Cart" both end up on the order list route, which renderContent
            // opens through navigateToOrder.
            if(Main.curPage.equals("OrderList") || Main.curPage.equals("Cart")) {
                Main.curPage = "Order";
            }

            if(Main.prevPage.equals("OrderDetailsO")){
                Main.curPage = Main.prevPage;
            }

            // Without a login, the page returns with nothing loaded; onStart then performs the
            // redirect to login.
            if(!Main.localStorage.getBoolean("userLogin", false)) {
                return mView;
            }else{
                renderHeader();
                // The WebView must already exist, created by initWebView(true), before this runs;
                // if it is missing, the exception is caught and the app restarts.
                if (webView.getVisibility() == View.GONE) {
                    webView.setVisibility(View.VISIBLE);
                    initWebView(false);
                }
                renderContent();
            }
        }catch(Exception ex){
            FragmentActivity mActivity = getActivity();
            if(mActivity != null) {
                Util.restartApp(mActivity);
            }
        }
        return mView;
    }

    /**
     * Runs on every start, so returning here while logged out always leads back to login, and
     * "Order" is recorded as the page to open afterwards.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!Main.localStorage.getBoolean("userLogin", false)) {
            // Readiness is cleared so that pollers wait for the next real load, which replaces the
            // early true that initWebView sets for logged-out users.
            OrderListWeb.preLoadReady = false;
            webView.setVisibility(View.VISIBLE);
            AppInfo.nextPage = "Order";
            Main.navigate("LoginFormS", 1, false);
        }
    }

    /**
     * Empty on purpose in effect: the back key does nothing here, and returning from details is
     * done through the header's 返回 button instead.
     */
    @Override public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        // The WebView is detached here so the next instance can add it to its own container; its
        // cache is also cleared.
        super.onDestroy();
        if(OrderListWeb.webView != null) {
            webView.clearCache(true);
            LinearLayout wv_contain = mView.findViewById(R.id.order_list_content);
            wv_contain.removeAllViews();
        }
    }

    /**
     * Builds the JSON sent to the page by setWebViewInfo. For example, a device model "X1" with
     * isNotch true gives "device":"X1_notch". The value stored under "FBAdString" is sent as
     * bank_name, or an empty string if none is stored. If JSON building fails, an empty string is
     * returned.
     */
    static String prepareBody() {
        try {
            JSONObject param = new JSONObject();
            param.put("ver_no", "DROID_1703051035_" + AppInfo.appVersion);
            param.put("device", DeviceInfo.model + ( AppInfo.isNotch ? "_notch" : "") );
            param.put("os_ver", DeviceInfo.systemVersion);
            param.put("bank_name", Main.localStorage.getString("FBAdString", ""));
            param.put("upload_image_server", ServerURL.UPLOAD_IMAGE_SERVER);
            return param.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only the right-hand QnA button is set here; the title and the back button come from
     * updateHeader.
     */
    void renderHeader(){
        Header header = mView.findViewById(R.id.order_list_header);
        header.setNextButton(R.string.qna, new Header.HeaderListener() {
            public void onClick() {
                Main.navigate("QnA", 1);
                return;
            }
        });
    }

    /**
     * Static, because the JavaScript route callback calls it. It retries every 250 ms until the
     * page has loaded, and it does nothing if no view exists yet.
     */
    public static void updateHeader(String title) {
        Log.e("snake","Order: update Header, title= " + title);
        if(!OrderListWeb.preLoadReady) {
            Main.mSpinner.start();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateHeader(title);
                }
            }, 250);
            return;
        }

        if(OrderListWeb.mView == null) {
            return;
        }

        Header header = OrderListWeb.mView.findViewById(R.id.order_list_header);
        header.setTitle(title);
        // Clears any back button left over from an earlier details title; one is added below only
        // when the title matches the details page name.
        header.setPrevButton("", null);

        if(title.equals(AppInfo.pageName.get("OrderDetails"))) {
            header.setPrevButton("返回", new Header.HeaderListener() {
                public void onClick() {
                    JSInterfaceInfo.callJavaScript(OrderListWeb.webView, "navigateBack");
                    // Because of this, the next onCreateView restores "OrderDetailsO" as curPage.
                    Main.prevPage = "OrderDetailsO";
                }
            });
        }

        Main.mSpinner.stop();
        // Device info is sent again on every route change, not only on the first load.
        JSInterfaceInfo.callJavaScript(OrderListWeb.webView, "setWebViewInfo", prepareBody());
    }

    /**
     * With init true, a new WebView is created and wired up; with false, only the order page is
     * reloaded in the existing WebView.
     */
    public static void initWebView(boolean init) {
        Log.e("snake","Order: initWebView");

        // Cleared first, so pollers wait until onPageFinished for this load.
        OrderListWeb.preLoadReady = false;

        if(init){
            OrderListWeb.webView = new WebView(Main.mActivity);
            setUpWebViewDefaults(OrderListWeb.webView);

            // 公用 js func>>>

            // 更新route參數
            OrderListWeb.webView.addJavascriptInterface(new JSInterfaceInfo.UpdateRoute(
                    new JSInterfaceInfo.UpdateRoute.UpdateRouteListener() {
                @Override
                public void callback(final String res) {
                    Log.e("snake","Order: callback " + res);
                    // The route name "訂單詳情" marks the details page, so curPage is switched before
                    // the header is updated.
                    if( res.equals("訂單詳情")) {
                        Main.curPage = "OrderDetailsO";
                    }
                    updateHeader(res);
                }
            }), "updateRoute");

            OrderListWeb.webView.addJavascriptInterface(new JSInterfaceInfo.navigateToProduct(), "navigateToProduct");
            // 公用 js func<<<

            OrderListWeb.webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Page loading started
                    Log.e("snake", "Order start");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Page loading finished
                    Log.e("snake", "Order finish");
                    // This fires on every finished navigation, not just the first, so readiness
                    // stays true after in-page loads.
                    OrderListWeb.preLoadReady = true;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    Log.e("snake", "Order onReceivedError");
                    // The error description is only read on API 23 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.e("snake","Order onReceivedError " + rerr.getDescription());
                        Util.updateLog("Order onReceivedError " + rerr.getDescription());
                    }
                    // Handle the error
                    if (!OrderListWeb.preLoadReady && req.isForMainFrame()) {
                        // Only main page errors before the first finish hide the page. Later
                        // errors and subresource errors leave the page visible.
                        OrderListWeb.webView.setVisibility(View.GONE);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(
                        WebView view,
                        String url) {
                    // Returning true keeps the WebView from loading the URL. needOpenLink is
                    // checked first, so it wins over the later matches. ".jpg" links are
                    // swallowed, and "valreto_spinner" only starts the spinner.
                    if (Util.needOpenLink(url)) {
                        Main.mSpinner.stop();
                        view.stopLoading();
                        Util.openLink(url);
                        return true;
                    }else if(url.contains("download_zip_pdo_tok.php")){
                        Main.mSpinner.stop();
                        Util.openLink(url);
                        return true;
                    }else if(url.contains(".jpg")){
                        Main.mSpinner.stop();
                        return true;
                    }else if(url.contains("valreto_spinner")){
                        Main.mSpinner.start();
                        return true;
                    }
                    return false;
                }

            });

            OrderListWeb.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Returning true means the app shows its own dialog; the page's script stays
                    // blocked until OK calls confirm.
                    new Alert("alert")
                            .setMsg(message)
                            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                public void onClick() {
                                    result.confirm();
                                }
                            })
                            .show();

                    return true;
                }

                @Override
                public boolean onJsConfirm(final WebView view, final String url, String message, final JsResult result) {
                    // The left button maps to cancel and the right button maps to confirm, so the
                    // page's confirm() returns false or true accordingly.
                    new Alert("confirm")
                            .setMsg(message)
                            .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                                public void onClick() {
                                    result.cancel();
                                }
                            })
                            .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                                public void onClick() {
                                    result.confirm();
                                }
                            })
                            .show();

                    return true;
                }
            });

        }

        String orderPath;
        // Readiness is set to true so that pollers stop waiting; onStart handles the actual
        // redirect to login.
        if(!Main.localStorage.getBoolean("userLogin", false)) {
            // force user to login
            OrderListWeb.preLoadReady = true;
            return;
        }else{
            orderPath = ServerURL.ORDER_WEB + "?webview=1&token=" + Main.localStorage.getString("userToken", "");
        }

        // If no WebView was ever created, nothing loads and preLoadReady stays false, so the
        // pollers keep waiting.
        if(OrderListWeb.webView != null) {
            webView.clearCache(true);
            webView.loadUrl(orderPath);
        }
    }

    /**
     * Shows the token failure message, then opens login with "OrderList" as the next page, which
     * onCreateView maps to the "Order" route.
     */
    void forceLogin() {
        new Alert("alert")
                .setMsgId(R.string.alert_get_token_fail)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    public void onClick() {
                        AppInfo.nextPage = "OrderList";
                        Main.navigate("LoginFormP", 1, false);
                        return;
                    }
                })
                .show();
    }

    /**
     * JavaScript and DOM storage must stay enabled, because the order page drives routing through
     * the JavaScript bridges and callJavaScript.
     */
    private static void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Disable built-in zoom controls
        settings.setBuiltInZoomControls(false);

        // Allow use of Local Storage
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);

        // 支援console除錯，chrome ：設定裡的開發人員->檢閱
        if (Build.VERSION.SDK_INT >= 19
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        settings.setDefaultFontSize(14);
        // A text zoom of 100 keeps the page's text size fixed regardless of the system font scale.
        settings.setTextZoom(100);

    }
}
