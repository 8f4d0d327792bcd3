/*
 * Shows the current product's web page in a WebView and links it to the app's native header,
 * navigation, dialogs and image picker. onCreateView hides the content, reads the current product
 * id and calls initWebView. initWebView sets up the WebView, registers the JavaScript interfaces,
 * loads the product URL with the stored user token and installs the WebView and Chrome clients.
 * Page scripts call updateHeaders and updateHeader to set the header title and buttons. Those
 * calls set the static firstPage and handleKeyboard flags, which back presses and the keyboard
 * layout listener then read. onDestroy removes that layout listener.
 */
package tw.com.valreto.valreto.views.photo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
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
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.JSInterfaceInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

/**
 * The constructor sets the layout ids and the header, footer and nav bar flags, and the inherited
 * onCreateView inflates the page from them.
 */
public class ImageProductWeb extends valreToPage {
    /**
     * Static, so it is shared by every instance. updateHeaders sets it true only for header types
     * 2 and 3. onBackPressed reads it to choose between going to ProductIntroduction and asking
     * the page to go back.
     */
    public static boolean firstPage;
    /**
     * Reset to false by each header update and set true when the header JSON has keyboard equal to
     * 1. Together with the PersonalBook2 page, it turns the keyboard resize listener on.
     */
    public static boolean handleKeyboard;

    /**
     * Request code that the chooser result carries back to Main.mActivity's onActivityResult.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    View mView;
    /**
     * Stays -1 until onCreateView reads the current product. updateHeader acts only when this is
     * 100.
     */
    int productId = -1;
    /**
     * The initializer runs while productId is still -1, so onCreateView rebuilds this before
     * initWebView appends the query.
     */
    public String serverUrl = ServerURL.IMAGE_PRODUCT_WEB + productId;
    public WebView webView;

    public ImageProductWeb() {
        try {
            mPageLayoutId = R.layout.image_product;
            mContentLayoutId =  R.id.image_product_content;
            withHeader = true;
            withFooter = false;
            showNaviBar = false;
        } catch (Exception e) {
            FragmentActivity activity = this.getActivity();
            if(activity != null){
                Util.restartApp(activity);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The spinner starts before loading begins. The content stays invisible until
        // onPageFinished shows it.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        Main.mSpinner.start();
        try {
            mView.findViewById(R.id.image_product_content).setVisibility(View.INVISIBLE);
            // ProductInfo.curProduct must be set before this page opens. Any exception in this
            // block restarts the app through the catch.
            productId = ProductInfo.curProduct.productId;
            this.serverUrl = ServerURL.IMAGE_PRODUCT_WEB + this.productId;
            this.initWebView();
        } catch (Exception e) {
            FragmentActivity activity = this.getActivity();
            if(activity != null){
                Util.restartApp(activity);
            }
        }
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When no user is logged in, ImageProduct is stored as AppInfo.nextPage and the app
        // navigates to LoginFormS.
        if (!Main.localStorage.getBoolean("userLogin", false)) {
            webView.setVisibility(View.VISIBLE);
            AppInfo.nextPage = "ImageProduct";
            Main.navigate("LoginFormS", 1,false);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener mListener;
    /**
     * Last height the layout listener applied. The listener only resizes when the newly measured
     * height differs from it.
     */
    private int usableHeightPrevious = 0;
    /**
     * Visible frame height minus the header height, taken once in initWebView. It is restored when
     * the keyboard closes and when a back button fires.
     */
    private int webViewOriginalHeight;

    @Override
    public void onDestroy() {
        final ViewTreeObserver observer = getActivity().getWindow().getDecorView().getViewTreeObserver();
        // API 16 renamed the listener removal method. Older releases only have the deprecated
        // name.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            observer.removeOnGlobalLayoutListener(mListener);
        } else {
            observer.removeGlobalOnLayoutListener(mListener);
        }
        super.onDestroy();
    }

    /**
     * Builds the JSON string that onPageFinished passes to the page's setWebViewInfo. A notch
     * device gets "_notch" appended to its model, so model "X" becomes "X_notch". On JSONException
     * it returns an empty string.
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
            return "";
        }
    }

    // Drops the query string, which carries the user token, before logging.
    private static String stripQuery(final String url) {
        // A null URL is returned unchanged, so logging a null URL does not throw. Example:
        // "a/b?x=1" gives "a/b", and a URL with no '?' is returned whole.
        if (url == null) {
            return null;
        }
        final int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * Called through the updateHeader JavaScript interface with JSON holding title, type and an
     * optional keyboard field. Both flags are reset first, so a type that sets neither leaves them
     * false. A type outside 1 to 5 only changes the title. The spinner stops even if parsing
     * fails.
     */
    public void updateHeaders(final String requestJson) {
        final Header header = (Header) this.mView.findViewById(R.id.image_product_header);
        try {
            handleKeyboard = false;
            final JSONObject root = new JSONObject(requestJson);
            header.setTitle(root.getString("title"));
            // A missing title or type throws JSONException and skips the button setup. The title
            // may already be set at that point.
            final int type = root.getInt("type");
            // Any keyboard value other than 1, or a missing field, leaves handleKeyboard false.
            if (root.has("keyboard") && root.getInt("keyboard") == 1) {
                handleKeyboard = true;
            }
            firstPage = false;
            // Types 2 and 3 mark a first page, whose back button leaves to ProductIntroduction.
            // Types 1, 3 and 5 add a QnA next button.
            switch (type) {
                case 1://畫面1
                    header.setNextButton(R.string.qna, new Header.HeaderListener() {
                        @Override
                        public void onClick() {
                            Main.navigate("QnA", 1);
                        }
                    });
                    break;
                case 2://畫面2
                    firstPage = true;
                    header.setPrevButton(AppInfo.pageName.get("ProductIntroduction"), new Header.HeaderListener() {
                        @Override
                        public void onClick() {
                            Main.navigate("ProductIntroduction", -1);
                        }
                    });
                    break;
                case 3://畫面3
                    firstPage = true;
                    header.setPrevButton(AppInfo.pageName.get("ProductIntroduction"), new Header.HeaderListener() {
                        @Override
                        public void onClick() {
                            Main.navigate("ProductIntroduction", -1);
                        }
                    }).setNextButton(R.string.qna, new Header.HeaderListener() {
                        @Override
                        public void onClick() {
                            Main.navigate("QnA", 1);
                        }
                    });
                    break;
                case 4://畫面4
                    // The back button restores the WebView's original height before calling the
                    // page's navigateBack, which undoes any shrink made for the keyboard.
                    header.setPrevButton("返回", new Header.HeaderListener() {
                        @Override
                        public void onClick() {
                            ViewGroup.LayoutParams params = ImageProductWeb.this.webView.getLayoutParams();
                            params.height = ImageProductWeb.this.webViewOriginalHeight;
                            ImageProductWeb.this.webView.setLayoutParams(params);
                            JSInterfaceInfo.callJavaScript(ImageProductWeb.this.webView, "navigateBack");
                        }
                    });
                    break;
                case 5:
                    header.setPrevButton("返回", new Header.HeaderListener() {
                        @Override
                        public void onClick() {
                            ViewGroup.LayoutParams params = ImageProductWeb.this.webView.getLayoutParams();
                            params.height = ImageProductWeb.this.webViewOriginalHeight;
                            ImageProductWeb.this.webView.setLayoutParams(params);
                            JSInterfaceInfo.callJavaScript(ImageProductWeb.this.webView, "navigateBack");
                        }
                    }).setNextButton(R.string.qna, new Header.HeaderListener() {
                        @Override
                        public void onClick() {
                            Main.navigate("QnA", 1);
                        }
                    });
                    break;
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        Main.mSpinner.stop();
    }

    /**
     * Called through the updateRoute interface with the route as the title, and does nothing
     * unless productId is 100. On the PersonalBook page, back leaves to ProductIntroduction.
     * Otherwise it restores the height and calls the page's navigateBack. firstPage is left
     * unchanged.
     */
    public void updateHeader(final String title) {
        if (this.productId != 100) {
            return;
        }
        final Header header = (Header) this.mView.findViewById(R.id.image_product_header);
        header.setTitle(title);
        if (Main.curPage.equals("PersonalBook")) {
            header.setPrevButton(AppInfo.pageName.get("ProductIntroduction"), new Header.HeaderListener() {
                @Override
                public void onClick() {
                    Main.navigate("ProductIntroduction", -1);
                }
            });
        } else {
            header.setPrevButton("返回", new Header.HeaderListener() {
                @Override
                public void onClick() {
                    ViewGroup.LayoutParams params = ImageProductWeb.this.webView.getLayoutParams();
                    params.height = ImageProductWeb.this.webViewOriginalHeight;
                    ImageProductWeb.this.webView.setLayoutParams(params);
                    JSInterfaceInfo.callJavaScript(ImageProductWeb.this.webView, "navigateBack");
                }
            });
        }
        handleKeyboard = false;
        Main.mSpinner.stop();
    }

    public void initWebView() {
        Log.e("snake", "initWebView");
        // The content view id used here is the WebView itself.
        webView = mView.findViewById(R.id.image_product_content);
        setUpWebViewDefaults(webView);
        // These are registered before loadUrl so the first page can reach updateRoute,
        // onBookUploadSuccess, updateHeader, onUploadSuccess and addToCart.
        this.webView.addJavascriptInterface(new JSInterfaceInfo.UpdateRoute(new JSInterfaceInfo.UpdateRoute.UpdateRouteListener() {
            @Override
            public void callback(final String route) {
                updateHeader(route);
            }
        }), "updateRoute");
        this.webView.addJavascriptInterface(new JSInterfaceInfo.onBookUploadSuccess(), "onBookUploadSuccess");
        this.webView.addJavascriptInterface(new JSInterfaceInfo.JSUpdateHeader(new JSInterfaceInfo.JSUpdateHeader.updateHeaderListener() {
            @Override
            public void callback(final String data) {
                updateHeaders(data);
            }
        }), "updateHeader");
        this.webView.addJavascriptInterface(new JSInterfaceInfo.onUploadSuccess(), "onUploadSuccess");
        this.webView.addJavascriptInterface(new JSInterfaceInfo.addToCart(), "addToCart");
        // For product 7 this gives IMAGE_PRODUCT_WEB + "7?webview=1&token=" + the stored token. If
        // no token is stored, the token is empty.
        this.serverUrl = this.serverUrl + "?webview=1&token=" + Main.localStorage.getString("userToken", "");
        if (this.webView != null) {
            // Passing true also clears the disk cache, so each open fetches the page resources
            // again.
            this.webView.clearCache(true);
            this.webView.loadUrl(this.serverUrl);
        }
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                final String curUrl = stripQuery(url);
                Log.e("snake", "Product" + ImageProductWeb.this.productId + " start curUrl " + curUrl);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                final String curUrl = stripQuery(url);
                Log.e("snake", "Product" + ImageProductWeb.this.productId + " Finish curUrl " + curUrl);
                // This runs on every finished page load. It shows the content, sends the
                // prepareBody JSON to the page's setWebViewInfo and stops the spinner.
                ImageProductWeb.this.mView.findViewById(R.id.image_product_content).setVisibility(View.VISIBLE);
                JSInterfaceInfo.callJavaScript(ImageProductWeb.this.webView, "setWebViewInfo", ImageProductWeb.prepareBody());
                Main.mSpinner.stop();
            }

            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                // WebResourceError.getDescription needs API 23, so older devices record nothing
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e("snake", "Product" + ImageProductWeb.this.productId + " onReceivedError " + error.getDescription());
                    Util.updateLog("Product" + ImageProductWeb.this.productId + " onReceivedError " + error.getDescription());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.e("snake", "shouldOverrideUrlLoading " + stripQuery(url));
                // Order matters, since needOpenLink is tested first. Download links open
                // externally without stopping the current page. .jpg navigations are swallowed. A
                // valreto_spinner URL is only a signal to show the spinner and is never loaded.
                // Returning false lets the WebView load the URL itself.
                if (Util.needOpenLink(url)) {
                    Main.mSpinner.stop();
                    view.stopLoading();
                    Util.openLink(url);
                    return true;
                } else if (url.contains("download_zip_pdo_tok.php")) {
                    Main.mSpinner.stop();
                    Util.openLink(url);
                    return true;
                } else if (url.contains(".jpg")) {
                    Main.mSpinner.stop();
                    return true;
                } else if (url.contains("valreto_spinner")) {
                    Main.mSpinner.start();
                    return true;
                }
                return false;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
                new Alert("alert")
                        .setMsg(message)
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
            public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
                new Alert("confirm")
                        .setMsg(message)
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

            // These openFileChooser overloads are not public WebChromeClient overrides. Older
            // WebView releases call them by signature and pass a single-Uri callback.
            public void openFileChooser(final ValueCallback<Uri> uploadMsg) {
                Main.mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(final ValueCallback uploadMsg, final String acceptType) {
                Main.mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType, final String capture) {
                Main.mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                Util.updateLog("ShowFileChooser");
                Main.mUploadCallbackAboveL = uploadMsg;
                openImageChooserActivity();
                return true;
            }
        });
        // Example: a visible frame from top 0 to bottom 2000 with a 150 header gives an original
        // height of 1850.
        final Rect rect = new Rect();
        this.webView.getWindowVisibleDisplayFrame(rect);
        this.webViewOriginalHeight = rect.bottom - rect.top - DimensionInfo.layout.headerHeight;
        mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Log.e("snake", "ewefwf " + Main.curPage);
                // The listener does nothing unless the app is on PersonalBook2 or the header
                // enabled keyboard handling.
                if (!Main.curPage.equals("PersonalBook2") && !handleKeyboard) return;
                final Rect r = new Rect();
                webView.getWindowVisibleDisplayFrame(r);
                final int usableHeightNow = r.bottom - r.top - DimensionInfo.layout.headerHeight;
                if (usableHeightNow != usableHeightPrevious) {
                    final ViewGroup.LayoutParams params = webView.getLayoutParams();
                    final int rootViewHeight = webView.getRootView().getHeight();
                    final int heightDifference = rootViewHeight - usableHeightNow;
                    // A difference above a quarter of the root height is taken as an open
                    // keyboard. With root 2000 and usable 900, the difference of 1100 exceeds 500,
                    // so the height becomes 900. With usable 1850, the difference of 150 does not,
                    // so the original height is restored.
                    if (heightDifference > (rootViewHeight / 4)) {
                        params.height = rootViewHeight - heightDifference;
                    } else {
                        params.height = webViewOriginalHeight;
                    }
                    webView.setLayoutParams(params);
                    // The applied height is stored, not the measured one, so after a restore the
                    // next check compares against the original height.
                    usableHeightPrevious = params.height;
                }
            }
        };
        this.webView.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
    }

    /**
     * Asks for any openable image through a system chooser. The chooser is started from
     * Main.mActivity, so the result goes to that activity with FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Log.e("snake", "openImageChooserActivity");
        final Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory("android.intent.category.OPENABLE");
        i.setType("image/*");
        Main.mActivity.startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the spinner is showing.
        if (Main.mSpinner.shown) return;
        if (firstPage) {
            Main.navigate("ProductIntroduction", -1);
        } else {
            JSInterfaceInfo.callJavaScript(this.webView, "navigateBack");
        }
    }

    /**
     * JavaScript and DOM storage must be on for the page scripts and the registered interfaces.
     * The wide viewport and overview mode fit the page to the screen width, and zoom controls are
     * hidden.
     */
    private static void setUpWebViewDefaults(final WebView webView) {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        // Remote debugging of the WebView's contents is switched on only in debuggable builds on
        // API 19 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        settings.setDefaultFontSize(14);
    }
}
