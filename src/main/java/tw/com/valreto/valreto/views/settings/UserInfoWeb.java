/*
 * Shows the account-information page in a WebView, loading a server URL built from the stored
 * token, login type and account. onCreateView hides the content and starts the shared spinner,
 * then initWebView sets the default header, registers the JavaScript bridges and loads the page.
 * When each load finishes, the WebViewClient reveals the view, hands app and device details to the
 * page through setWebViewInfo, and stops the spinner. The page then drives the native header
 * through the updateHeader bridge, whose JSON payload updateHeaders turns into a title and
 * buttons.
 */
package tw.com.valreto.valreto.views.settings;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
 * 個人資料
 */
public class UserInfoWeb extends valreToPage {

  /**
   * Root view from the base class; updateHeaders and the page callbacks look up the header and
   * content inside it, so they need onCreateView to have run first.
   */
  View mView;
  /**
   * The content view cast to WebView in initWebView; header buttons of types 4 and 5 call into it.
   */
  public WebView webView;
  public String webViewUrl;
  /**
   * Read once when the fragment is constructed, defaulting to 0; it selects the account key below
   * and adds fb_name to the URL when it is 1.
   */
  int type = Main.localStorage.getInt("userLoginType", 0);
  /**
   * Type 0 reads userAccount; any other type reads userAccount1; both default to the empty string.
   */
  String account = (type == 0) ? Main.localStorage.getString("userAccount", "")
      : Main.localStorage.getString("userAccount1", "");

  /**
   * Fills in the layout ids and chrome flags inherited from valreToPage; on any exception it
   * restarts the app through Util.restartApp when an activity is attached.
   */
  public UserInfoWeb() {
    try {
      mPageLayoutId = R.layout.user_info;
      mContentLayoutId = R.id.user_info_content;
      withHeader = true;
      withFooter = false;
      showNaviBar = false;
    } catch (Exception e) {

      FragmentActivity activity = getActivity();
      if(activity != null) {
        Util.restartApp(activity);
      }

    }
  }

  @Override
  public View onCreateView (
    LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState
  ) {
    mView = super.onCreateView (inflater, container, savedInstanceState);
    Main.mSpinner.start();

    try {
      // INVISIBLE keeps the WebView laid out but hidden until onPageFinished makes it VISIBLE, so
      // a half-loaded page is never shown.
      mView.findViewById(R.id.user_info_content).setVisibility(View.INVISIBLE);
      initWebView();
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
    super.onStart();

    // Checked on every start, with userLogin defaulting to false; a logged-out user is sent to
    // LoginFormS with UserInfo recorded in AppInfo.nextPage.
    boolean loginReady = Main.localStorage.getBoolean("userLogin", false);
    if (!loginReady) {
      webView.setVisibility(View.VISIBLE);
      AppInfo.nextPage = "UserInfo";
      Main.navigate("LoginFormS", 1, false);
    }

  }

  @Override
  public void onDestroy(){
    super.onDestroy();

  }

  @Override
  public void onBackPressed() {
    // Back is ignored while the spinner is shown, so it cannot leave during a load; otherwise it
    // goes to Setting.
    if (Main.mSpinner.shown) return;
    Main.navigate("Setting", -1);
  }

  /**
   * Builds the JSON passed to the page's setWebViewInfo with keys ver_no, device, os_ver,
   * bank_name and upload_image_server; a model "X" on a notched device gives device "X_notch".
   * Returns an empty string if a put fails.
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

  /**
   * Expects a payload such as {"type":1,"title":"..."}. The title is set before type is read, so a
   * payload missing type keeps the new title with the earlier buttons, and the JSONException is
   * only printed.
   */
  public void updateHeaders(String payload) {
    Header header = (Header) mView.findViewById(R.id.user_info_header);

    try {
      JSONObject jsonObject = new JSONObject(payload);

      header.setTitle(jsonObject.getString("title"));
      // 1 adds a QnA next button; 2 a back button to ProductIntroduction; 3 both; 4 a 返回 button
      // that runs the page's navigateBack; 5 that plus QnA; 6 a 返回 button to Setting plus QnA; any
      // other number changes only the title.
      switch (jsonObject.getInt("type")) {
        case 1:
          header.setNextButton(R.string.qna, new Header.HeaderListener() {
            @Override
            public void onClick() {
              Main.navigate("QnA", 1);
            }
          });
          break;
        case 2:
          header.setPrevButton(AppInfo.pageName.get("ProductIntroduction"), new Header.HeaderListener() {
            @Override
            public void onClick() {
              Main.navigate("ProductIntroduction", -1);
            }
          });
          break;
        case 3:
          header.setPrevButton(AppInfo.pageName.get("ProductIntroduction"), new Header.HeaderListener() {
            @Override
            public void onClick() {
              Main.navigate("ProductIntroduction", -1);
            }
          })
                  .setNextButton(R.string.qna, new Header.HeaderListener() {
                    @Override
                    public void onClick() {
                      Main.navigate("QnA", 1);
                    }
                  });
          break;
        case 4:
          header.setPrevButton("返回", new Header.HeaderListener() {
            @Override
            public void onClick() {
              // Back here stays inside the web page, letting it step back through its own routes.
              JSInterfaceInfo.callJavaScript(webView, "navigateBack");
            }
          });
          break;
        case 5:
          header.setPrevButton("返回", new Header.HeaderListener() {
            @Override
            public void onClick() {
              JSInterfaceInfo.callJavaScript(webView, "navigateBack");
            }
          })
            .setNextButton(R.string.qna, new Header.HeaderListener() {
              @Override
              public void onClick () {
                Main.navigate("QnA", 1);
              }
            });
          break;
        case 6:
          header.setPrevButton("返回", new Header.HeaderListener() {
            @Override
            public void onClick() {
              Main.navigate("Setting", -1);
            }
          })
            .setNextButton(R.string.qna, new Header.HeaderListener() {
              @Override
              public void onClick () {
                Main.navigate("QnA", 1);
              }
            });
          break;
        default:
          break;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }


  /**
   * Order matters: the bridges are registered before loadUrl, because WebView exposes interfaces
   * added with addJavascriptInterface only to pages loaded afterwards.
   */
  public void initWebView() {
    Log.e("snake", "initWebView");
    // Default header, type 6 titled 帳號資訊, shown until the page sends its own payload.
    updateHeaders("{\"type\":6,\"title\":\"帳號資訊\"}");

    webView = (WebView) mView.findViewById(R.id.user_info_content);
    setUpWebViewDefaults(webView);
    // Exposes a JavaScript object named updateHeader; each payload the page passes to its callback
    // is forwarded to updateHeaders.
    webView.addJavascriptInterface(new JSInterfaceInfo.JSUpdateHeader(new JSInterfaceInfo.JSUpdateHeader.updateHeaderListener() {
      @Override
      public void callback(String payload) {
        updateHeaders(payload);
      }
    }), "updateHeader");
    webView.addJavascriptInterface(new JSInterfaceInfo.navigateToModifyPassword(), "navigateToModifyPassword");


    String fbName = "";
    // For type 1 the stored nickname, default "FB User", is appended encoded; "A B" becomes
    // "&fb_name=A%20B".
    if (type == 1) {
      fbName = "&fb_name=" + Uri.encode(Main.localStorage.getString("userNickName", "FB User"));
    }
    // Query is webview=1, token, type, the encoded account and the optional fb_name; an account
    // "a@b" is sent as "a%40b".
    webViewUrl = ServerURL.USER_INFO_WEB + "?webview=1&token=" + Main.localStorage.getString("userToken", "") + "&type=" + type + "&account=" + Uri.encode(account) + fbName ;
    if (webView != null) {
      // clearCache(true) also deletes cached files on disk, so page assets are fetched again on
      // every open.
      webView.clearCache(true);
      webView.loadUrl(webViewUrl);
    }

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {

      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // the query carries the user token, so it is not logged
        String curUrl = url != null ? url.split("\\?")[0] : null;
        Log.e("snake", "UserInfo Finish curUrl " + curUrl);

        mView.findViewById(R.id.user_info_content).setVisibility(View.VISIBLE);
        JSInterfaceInfo.callJavaScript(webView, "setWebViewInfo", UserInfoWeb.prepareBody());
        Main.mSpinner.stop();
      }

      @Override
      public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
        // Errors are only logged and reported through Util.updateLog; nothing is shown to the user
        // here.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
          Log.e("snake", "UserInfo onReceivedError " + rerr.getDescription());
          Util.updateLog("UserInfo onReceivedError " + rerr.getDescription());
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.e("snake", "shouldOverrideUrlLoading " + url);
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


  /**
   * Applies the shared settings: JavaScript and DOM storage on, zoom controls off, a 14 default
   * font size and a 100 text zoom so page text ignores the system font scale.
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
