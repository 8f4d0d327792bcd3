/*
 * Hosts the shopping cart in one WebView kept in static fields, so it outlives any single fragment
 * instance. initWebView(true) creates and configures it, and every initWebView call clears
 * preLoadReady and loads the cart URL with the stored token; onPageFinished sets preLoadReady back
 * to true. renderContent and updateHeader poll every 250 ms until then, after which renderContent
 * attaches the WebView to cart_content, or shows a retry alert if a main-frame error hid it. The
 * page reports route changes through the updateRoute bridge, which sets the header for cart, order
 * detail, checkout and payment views, and onDestroy detaches the WebView so the next instance can
 * attach it again.
 */
package tw.com.valreto.valreto.views.shopcart;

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

/**
 * 購物車頁面
 */
public class CartWeb extends valreToPage {
  /**
   * Static root of the most recently created instance; the static updateHeader reads it and
   * returns early while it is null.
   */
  static View mView;
  /**
   * The one shared WebView, created only by initWebView(true); every other method expects it to
   * exist.
   */
  public static WebView webView;
  /**
   * False from the start of initWebView until onPageFinished, or set true at once when no user is
   * logged in; renderContent and updateHeader wait on it.
   */
  public static boolean preLoadReady = false;

  /**
   * Fills in the inherited layout ids and chrome flags, showing the navigation bar; on any
   * exception it restarts the app when an activity is attached.
   */
  public CartWeb(){
    try {
    mPageLayoutId = R.layout.cart;
    mContentLayoutId = R.id.cart_content;
    withHeader = true;
    withFooter = false;
    showNaviBar = true;
    } catch (Exception e) {

      FragmentActivity activity = getActivity();
      if(activity != null) {
        Util.restartApp(activity);
      }

    }
  }
  /**
   * Back does nothing on this page.
   */
  @Override
  public void onBackPressed() {}

  /**
   * The alert cannot be dismissed, so the only way out is 重試, which restarts the spinner, reloads
   * the cart URL into the existing WebView and polls renderContent again.
   */
  public void networkError () {
    Alert alert = new Alert("alert");
    alert.setMsgId(R.string.app_term_networkErrorMsg)
      .setLeftButton("重試", new Alert.AlertJListener() {
        @Override
        public void onClick() {
          Log.e("snake", "retry");
          Main.mSpinner.start();
          initWebView(false);
          renderContent();
        }
      })
      .setUnDismissible()
      .show();
  }
  /**
   * Example: called just after initWebView, it sees preLoadReady false, starts the spinner and
   * retries every 250 ms; after onPageFinished it stops the spinner, sets the header from the
   * current page name and shows the content.
   */
  void renderContent() {
    Log.e("snake", "Cart renderContent");
    if (preLoadReady) {
      Main.mSpinner.stop();
      updateHeader(AppInfo.pageName.get(Main.curPage));
      // GONE is set by onReceivedError when the main page failed before finishing, so the view is
      // made visible again and the retry alert shown.
      if (webView.getVisibility() == View.GONE) {
        webView.setVisibility(View.VISIBLE);
        networkError();
      } else {
        LinearLayout content = (LinearLayout) mView.findViewById(R.id.cart_content);
        // A view can have only one parent and addView throws if it already has one, which is why
        // onDestroy removes it from the previous layout.
        content.addView(webView);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT)
        );
        // Only the plain cart asks the page for navigateToCart; for OrderDetailsC or Checkout the
        // page keeps its current route.
        if(Main.curPage.equals("Cart")){
          JSInterfaceInfo.callJavaScript(webView, "navigateToCart");
        }
        mView.findViewById(R.id.cart_content).setVisibility(View.VISIBLE);
      }
    } else {
      Main.mSpinner.start();
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        public void run() {
          // A page that was left stops polling, so only the shown page adds the view.
          if (isAdded()) renderContent();
        }
      }, 250);
    }
  }
  @Override
  public View onCreateView (
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    // The spinner started here is stopped by renderContent or updateHeader once the page has
    // loaded.
    mView = super.onCreateView (inflater, container, savedInstanceState);
    Main.mSpinner.start();
    try {
      mView.findViewById(R.id.cart_content).setVisibility(View.INVISIBLE);
      // Normalises the page name: ShopCart becomes Cart, and returning from OrderDetailsC or
      // Checkout keeps that name, so with prevPage Checkout the header is set from
      // pageName.get("Checkout") and navigateToCart is skipped.
      if (Main.curPage.equals("ShopCart")) {
        Main.curPage = "Cart";
      }
      if (Main.prevPage.equals("OrderDetailsC") || Main.prevPage.equals("Checkout")) {
        Main.curPage = Main.prevPage;
      }

      // Only a logged-in user gets content; otherwise onStart sends the user to the login form and
      // the content stays invisible.
      boolean loginReady = Main.localStorage.getBoolean("userLogin", false);
      if (loginReady) {
        renderHeader();
        // A GONE view marks a failed earlier load, so the page is loaded again before rendering.
        if (webView.getVisibility() == View.GONE) {
          webView.setVisibility(View.VISIBLE);
          initWebView(false);
        }
        renderContent();
        Main.getCartList(2);
      }
    } catch (Exception e) {

      FragmentActivity activity = getActivity();
      if(activity != null) {
        Util.restartApp(activity);
      }

    }
    return mView;
  }
  @Override
  public void onStart() {
    // A logged-out user clears preLoadReady so polling waits for a fresh load, clears any GONE
    // error marker, records ShopCart in AppInfo.nextPage and is sent to LoginFormS.
    super.onStart();
    boolean loginReady = Main.localStorage.getBoolean("userLogin", false);
    if (!loginReady) {
      preLoadReady = false;
      webView.setVisibility(View.VISIBLE);
      AppInfo.nextPage = "ShopCart";
      Main.navigate("LoginFormS", 1, false);
    }
  }
  @Override
  public void onDestroy(){
    // Removing every child of cart_content detaches the shared WebView from this layout, so the
    // next instance's renderContent can add it without a parent conflict.
    super.onDestroy();
    if (webView != null) {
      webView.clearCache(true);
      LinearLayout content = (LinearLayout) mView.findViewById(R.id.cart_content);
      content.removeAllViews();
    }
  }

  /**
   * Builds the same JSON for the page's setWebViewInfo as the settings page does, with a "_notch"
   * suffix on device for notched screens and an empty string if a put fails.
   */
  static String prepareBody() {
    try {
      JSONObject obj = new JSONObject();
      obj.put("ver_no", "DROID_1703051035_" + AppInfo.appVersion);
      obj.put("device", DeviceInfo.model + (AppInfo.isNotch ? "_notch" : ""));
      obj.put("os_ver", DeviceInfo.systemVersion);
      obj.put("bank_name", Main.localStorage.getString("FBAdString", ""));
      obj.put("upload_image_server", ServerURL.UPLOAD_IMAGE_SERVER);
      return obj.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return "";
  }
  // render header
  void renderHeader() {
    Header header = (Header) mView.findViewById(R.id.cart_header);
    header.setNextButton(R.string.qna, new Header.HeaderListener() {
      @Override
      public void onClick() {
        Main.navigate("QnA", 1);
      }
    });
  }
  /**
   * Static so the updateRoute bridge can call it without an instance. Titles are compared with the
   * AppInfo.pageName names for Cart, OrderDetails, Checkout and Payment, and a title matching none
   * only changes the header text. Until preLoadReady it re-posts itself every 250 ms with no check
   * that the page is still shown.
   */
  public static void updateHeader(final String title) {
    Log.e("snake", "cart: updateHeader, title "+title + " cur " + Main.curPage);

    if (preLoadReady) {
      if (mView == null) {
        Log.e("snake", "null and return");
        return;
      }
      Header header = (Header) mView.findViewById(R.id.cart_header);
      header.setTitle(title);
      if (title.equals(AppInfo.pageName.get("Cart"))) {
        // The cart gets a back button only when it was opened from ProductIntroduction; otherwise
        // an empty label with a null listener replaces any earlier one.
        if (Main.prevPage != null) {
          if (Main.prevPage.equals("ProductIntroduction")) {
            header.setPrevButton(AppInfo.pageName.get(Main.prevPage), new Header.HeaderListener() {
              @Override
              public void onClick() {
                Main.navigate(Main.prevPage, -1);
              }
            });
          } else {
            header.setPrevButton("", null);
          }
        } else {
          header.setPrevButton("", null);
        }
      } else if (title.equals(AppInfo.pageName.get("OrderDetails"))) {
        // Back from order details asks the page to show the cart and records OrderDetailsC, which
        // onCreateView later restores as the current page.
        header.setPrevButton("返回", new Header.HeaderListener() {
          @Override
          public void onClick() {
            JSInterfaceInfo.callJavaScript(webView, "navigateToCart");
            Main.prevPage = "OrderDetailsC";
          }
        });
      } else if (title.equals(AppInfo.pageName.get("Checkout"))) {
        header.setPrevButton("返回", new Header.HeaderListener() {
          @Override
          public void onClick() {
            JSInterfaceInfo.callJavaScript(webView, "navigateToCart");
            Main.prevPage = "Checkout";
          }
        });
      } else if (title.equals(AppInfo.pageName.get("Payment"))) {
        // Payment steps back through the page's own history with navigateBack instead of jumping
        // to the cart, and its QnA button opens QnAP.
        header.setPrevButton("返回", new Header.HeaderListener() {
          @Override
          public void onClick() {
            JSInterfaceInfo.callJavaScript(webView, "navigateBack");
            Main.prevPage = "Payment";
          }
        }).setNextButton(R.string.qna, new Header.HeaderListener() {
          @Override
          public void onClick() {
            Main.navigate("QnAP", 1);
          }
        });
      }
      Main.mSpinner.stop();
      // Every header update re-sends app and device details to the page.
      JSInterfaceInfo.callJavaScript(webView, "setWebViewInfo", prepareBody());

    } else {
      Main.mSpinner.start();
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        public void run() {
          updateHeader(title);
        }
      }, 250);
    }
  }

  /**
   * With reload true a new WebView is built on Main.mActivity, configured, and given its bridges
   * and clients before loading; with false the existing one is reused. A logged-out user gets no
   * load and preLoadReady is set true at once, so polling callers stop waiting.
   */
  public static void initWebView(boolean reload) {
    Log.e("snake", "Cart initWebView");
    // Cleared first so callers wait for this load's onPageFinished rather than an earlier one.
    preLoadReady = false;
    if (reload) {
      webView = new WebView(Main.mActivity);
      setUpWebViewDefaults(webView);
      webView.addJavascriptInterface(new JSInterfaceInfo.UpdateRoute(new JSInterfaceInfo.UpdateRoute.UpdateRouteListener() {
        @Override
        public void callback(String routeName) {
          Log.e("snake", "Cart: callback " + routeName);
          // The order-detail route also switches curPage to OrderDetailsC before the route name
          // becomes the header title.
          if (routeName.equals("訂單詳情")) {
            Main.curPage = "OrderDetailsC";
          }
          updateHeader(routeName);
        }
      }), "updateRoute");

      // 使用者資料
      webView.addJavascriptInterface(new JSInterfaceInfo.loadUserInfo(), "loadUserInfo");
      webView.addJavascriptInterface(new JSInterfaceInfo.saveUserInfo(), "saveUserInfo");
      // 商品
      webView.addJavascriptInterface(new JSInterfaceInfo.navigateToProduct(), "navigateToProduct");
      webView.addJavascriptInterface(new JSInterfaceInfo.updateCartBadge(), "updateCartBadge");
      webView.addJavascriptInterface(new JSInterfaceInfo.onTransactionSuccess(), "onTransactionSuccess");
      webView.addJavascriptInterface(new JSInterfaceInfo.addToCart(), "addToCart");
      webView.addJavascriptInterface(new JSInterfaceInfo.initiatedCheckout(), "initiatedCheckout");
      webView.addJavascriptInterface(new JSInterfaceInfo.purchase(), "purchase");

      // 啟動 WebViewClient
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          // the query carries the user token, so it is not logged
          Log.e("snake", "Cart start curUrl " + (url != null ? url.split("\\?")[0] : null));
        }
        @Override
        public void onPageFinished(WebView view, String url) {
          String curUrl = url != null ? url.split("\\?")[0] : null;
          Log.e("snake", "Cart Finish curUrl " + curUrl);


          // Set on every finished load, including navigations inside the page, and never cleared
          // here.
          preLoadReady = true;

        }
          @Override
        public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
          // This overload fires for any failed resource, not only the main page. Only a main page
          // failure before the first finished load hides the view.
          if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            Log.e("snake", "Cart onReceivedError " + rerr.getDescription());
            Util.updateLog("Cart onReceivedError " + rerr.getDescription());
          }
          // a failed preload hides the view so that renderContent shows the retry alert
          if (!preLoadReady && req.isForMainFrame()) {
            webView.setVisibility(View.GONE);
          }

        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          if (Util.needOpenLink(url)) {
            Main.mSpinner.stop();
            view.stopLoading();
            Util.openLink(url);
            return true;
          }
          if (url.contains("download_zip_pdo_tok.php")) {
            Main.mSpinner.stop();
            Util.openLink(url);
            return true;
          }
          if (url.contains(".jpg")) {
            Main.mSpinner.stop();
            return true;
          }
          if (url.contains("valreto_spinner")) {
            Main.mSpinner.start();
            return true;
          }

          return false;
        }
      });
      webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {
          Alert jsAlert = new Alert("alert");
          jsAlert.setMsg(message)
            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
              @Override
              public void onClick() {
                result.confirm();
              }
            })
            .show();
          return true;
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,final JsResult result) {
          Alert jsAlert = new Alert("confirm");
          jsAlert.setMsg(message)
            .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
              @Override
              public void onClick() {
                result.cancel();
              }
            })
            .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
              @Override
              public void onClick() {
                result.confirm();
              }
            })
            .show();
          return true;
        }
      });

    }
    boolean loginReady = Main.localStorage.getBoolean("userLogin", false);
    if (!loginReady) {
      preLoadReady = true;
    } else {
      // Cart URL with webview=1 and the stored token, empty when none is stored.
      final String urlOnStart = ServerURL.CART_WEB + "?webview=1&token=" + Main.localStorage.getString("userToken", "");
      if (webView != null) {
        webView.clearCache(true);
        webView.loadUrl(urlOnStart);
      }
    }
  }

  /**
   * Shows the token-failure message; its OK button records ShopCart in AppInfo.nextPage and opens
   * LoginFormP.
   */
  void forceLogin() {
    Alert alert = new Alert("alert");
    alert.setMsgId(R.string.alert_get_token_fail)
      .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
        @Override
        public void onClick() {
          AppInfo.nextPage = "ShopCart";
          Main.navigate("LoginFormP", 1, false);
        }
      })
      .show();
  }

  /**
   * Same settings as the settings page: JavaScript and DOM storage on, zoom controls off, a 14
   * default font size and a 100 text zoom that ignores the system font scale.
   */
  private static void setUpWebViewDefaults(WebView webView) {
    WebSettings settings = webView.getSettings();

    // Enable Javascript
    settings.setJavaScriptEnabled(true);

    // Use WideViewport and Zoom out if there is no viewport defined
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);

    settings.setBuiltInZoomControls(false);

    // Enable remote debugging via chrome://inspect in debuggable builds
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    settings.setDomStorageEnabled(true);
    settings.setDisplayZoomControls(false);

    settings.setDefaultFontSize(14);
    settings.setTextZoom(100);
  }
}
