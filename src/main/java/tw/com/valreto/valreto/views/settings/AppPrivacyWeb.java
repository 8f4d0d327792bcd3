/*
 * Shows the privacy page from ServerURL.APP_PRIVACY in a WebView under a header, with no footer or
 * navigation bar. onCreateView builds the view, then renderHeader and initWebView wire the back
 * button and the WebView, and any exception there restarts the app. The shared Main.mSpinner runs
 * while a page loads. A failed main-document load stops the spinner and shows an alert whose OK
 * button returns to Main.prevPage, as the header button and the back key also do. Script alert and
 * confirm dialogs appear as app Alert dialogs.
 */
package tw.com.valreto.valreto.views.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class AppPrivacyWeb extends valreToPage {
    /**
     * Holds the view of this instance. It is set in
     * onCreateView before renderHeader and initWebView read it.
     */
    View mView = null;

    public AppPrivacyWeb(){
        mPageLayoutId = R.layout.app_privacy;
        mContentLayoutId = R.id.app_privacy_content;
        withHeader = true;
        withFooter = false;
        showNaviBar = false;
    }

    /**
     * Reached only when the main document fails, so the page has nothing to show; OK leaves it
     * through goPrev.
     */
    void networkError(){
        new Alert("alert")
            .setMsgId(R.string.app_privacy_networkErrorMsg)
            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                @Override
                public void onClick() {
                    goPrev();
                }
            })
            .show();
    }
    void goPrev(){
        // The header button, the error alert and the back key all call this, so each of them
        // leaves the page the same way.
        Main.navigate(Main.prevPage, -1);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // mView is assigned before the two render calls because both look up their widgets through
        // it.
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try{
            renderHeader();
            initWebView();
        }catch(Exception e){
            FragmentActivity activity = getActivity();
            if(activity != null) Util.restartApp(activity);
        }
        return mView;
    }
    void renderHeader(){
        Header header = (Header)mView.findViewById(R.id.app_privacy_header);
        header.setPrevButton(R.string.app_privacy_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goPrev();
            }
        })
                .setTitle(R.string.app_privacy_headerTitle);
    }
    void initWebView(){
        final WebView webView = (WebView)mView.findViewById(R.id.app_privacy_content);
        webView.loadUrl(ServerURL.APP_PRIVACY);
        // Without JavaScript the page's scripts would not run, and onJsAlert and onJsConfirm below
        // would never be called.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for each load, including links followed inside the WebView, and is paired
                // with the stop in onPageFinished.
                Main.mSpinner.start();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Main.mSpinner.stop();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This can run for any failed request on the page; only the main document is
                // handled here. The alert's OK button leaves the page.
                if(request != null && !request.isForMainFrame()) return;
                Main.mSpinner.stop();
                networkError();
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new Alert("alert").setMsg(message).setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        result.confirm();
                    }
                }).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Cancel calls result.cancel and OK calls result.confirm, so the script's
                // confirm() call receives false or true.
                new Alert("confirm").setMsg(message)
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
                        }).show();
                return true;
            }
        });
    }

    @Override
    public void onBackPressed(){
        this.goPrev();
    }
}
