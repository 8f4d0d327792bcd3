package tw.com.valreto.valreto;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host glue: Robolectric's WebView (robolectric.properties), which also keeps the last WebView the
 * app gave a client. The Instagram sign-in WebView sits in a dialog that shows only once its page
 * has loaded, so a test playing the host's part finds it here.
 */
@Implements(WebView.class)
public class ShadowLastWebView extends ShadowWebView {
    static WebView last;

    @RealObject
    private WebView real;

    @Override
    @Implementation
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        last = real;
    }
}
