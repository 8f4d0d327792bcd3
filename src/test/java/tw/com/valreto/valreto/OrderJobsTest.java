/*
 * Runs the order form, payment and web pages against a local stub server. orderFill logs in,
 * uploads one page for a photo order as ImagePreview would, and opens OrderFill. fill, type, click
 * and next then drive the form by hint text, label text and tags. StubServer.order and serverLog
 * read back what the server stored. fromPage makes @JavascriptInterface calls on a separate
 * JavaBridge thread, finishLoading simulates the end of a WebView load, and dialog, alertMsg and
 * clickAlert read and press the latest alert, whose buttons are found by tag.
 */
package tw.com.valreto.valreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalHosts;
import stubserver.StubServer;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.components.TextInput;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.JSInterfaceInfo;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.views.order.OrderListWeb;
import tw.com.valreto.valreto.views.photo.ChooseProduct;
import tw.com.valreto.valreto.views.shopcart.CartWeb;

public class OrderJobsTest extends AppTestBase {
    Main main;

    // --- one test per job

    @Test
    public void j35FillOrderWithRechargeUploadsIt() throws Exception {
        // A cost of 60 gives orderFill 12 copies (60 / 5).
        orderFill(60);
        fill("中正路1號");
        // The chosen recharge option must be listed in the summary text before the order is sent.
        click(AppInfo.rechargeTitle[1]);
        assertTrue(sum().contains(AppInfo.rechargeTitle[1]));
        next();
        // Button tag 2 confirms the order; card payment is the default path, and the stored name,
        // address, amount and coin fields are read back from the stub server.
        clickAlert(2);
        assertTrue(waitFor(() -> "PayCathayCreditCard".equals(Main.curPage), 300, 500));
        Map<String, String> o = StubServer.order(OrderModel.getInstance().order_id);
        assertEquals("陳大文", o.get("uname"));
        assertEquals("200 基隆市 仁愛區 中正路1號", o.get("rec_address"));
        assertEquals("500", o.get("amount"));
        assertEquals("154", o.get("coin_add"));
    }

    @Test
    public void j36AddToCartInstead() throws Exception {
        OrderModel order = orderFill(60);
        fill("中正路1號");
        // Choosing the cart order type hides the second form section; the order is stored with
        // tx_status 13, and its mail flag is set once the user moves on to the cart.
        click(main.getString(R.string.order_fill_orderTypeCart));
        assertEquals(View.GONE, main.findViewById(R.id.order_fill_content_item2).getVisibility());
        next();
        assertTrue(waitFor(() -> StubServer.order(order.order_id) != null && !Main.mSpinner.shown, 300, 500));
        assertEquals(main.getString(R.string.order_fill_addToCartMsg), alertMsg());
        assertEquals("13", StubServer.order(order.order_id).get("tx_status"));
        clickAlert(0);
        assertTrue(waitFor(() -> "Cart".equals(Main.curPage), 300, 500));
        assertTrue(waitFor(() -> "true".equals(StubServer.order(order.order_id).get("mailed")), 300, 500));
    }

    @Test
    public void j37PayByAtmTransfer() throws Exception {
        OrderModel order = orderFill(60);
        fill("中正路1號");
        click(AppInfo.payment[1]);
        next();
        clickAlert(2);
        assertTrue(waitFor(() -> StubServer.order(order.order_id) != null && !Main.mSpinner.shown, 300, 500));
        // The ATM account is 14 characters, and the alert shows the characters at positions 8 to
        // 10 of it.
        String account = StubServer.order(order.order_id).get("bank_id");
        assertEquals(14, account.length());
        assertTrue(alertMsg().contains(account.substring(8, 11)));
        clickAlert(0);
        assertTrue(waitFor(() -> "Order".equals(Main.curPage), 300, 500));
        assertEquals("1", StubServer.order(order.order_id).get("tx_type"));
        // A completed ATM order is recorded in the local orderList.
        assertTrue(Main.localStorage.getString("orderList", "").contains(order.order_id));
    }

    @Test
    public void j38PayByCardThenAfterOrderSteps() throws Exception {
        orderFill(60);
        // The coupon and review request are stored, then OrderFill is opened again so it reads
        // them on entry.
        Main.localStorageW.putString("couponCode", "ONCE20").putBoolean("reviewRequest", true).apply();
        Main.navigate("OrderFill", 1);
        waitFor(() -> !Main.mSpinner.shown, 300, 500);
        fill("中正路1號");
        next();
        clickAlert(2);
        assertTrue(waitFor(() -> "PayCathayCreditCard".equals(Main.curPage), 300, 500));
        String id = OrderModel.getInstance().order_id;
        // markPaid lets the card page's status check see a paid order, which brings up the success
        // alert.
        assertTrue(StubServer.markPaid(id));
        assertTrue(waitFor(() -> dialog().isShowing() && alertMsg().equals(main.getString(R.string.pay_cathay_credit_card_transactionOK)), 300, 500));
        clickAlert(0);
        assertTrue(waitFor(() -> "Order".equals(Main.curPage), 300, 500));
        assertEquals(main.getString(R.string.order_fill_reviewRequestMsg), alertMsg());
        clickAlert(1);
        Map<String, String> o = StubServer.order(id);
        // After payment, the stored transaction count, the mail flag and the server log line show
        // that the coupon was used by this order.
        assertEquals("2", o.get("tx_count"));
        assertEquals("true", o.get("mailed"));
        assertTrue(serverLog().contains("coupon ONCE20 used by order " + id));
        assertTrue(Main.localStorage.getString("orderList", "").contains(id));
    }

    @Test
    public void j39VerifyCoupon() throws Exception {
        orderFill(600);
        View verify = byText(main.findViewById(R.id.order_fill_content), main.getString(R.string.order_fill_verifyCoupon));
        // The code field is found two parents above the verify label, under the textInput id.
        EditText code = (EditText) ((ViewGroup) verify.getParent().getParent()).findViewById(R.id.textInput);
        code.setText("PHOTO100");
        clickView(verify);
        assertTrue(waitFor(() -> !Main.mSpinner.shown && dialog().isShowing(), 300, 500));
        // A valid code adds the coupon line to the summary; an unknown code is answered with the
        // server's message and the line is removed.
        assertEquals("相片折抵 NT$100", alertMsg());
        assertTrue(sum().contains(String.format(main.getString(R.string.order_fill_couponMsg), 100)));
        clickAlert(0);
        code.setText("NOSUCH01");
        clickView(verify);
        assertTrue(waitFor(() -> !Main.mSpinner.shown && alertMsg().equals("No such coupon"), 300, 500));
        assertFalse(sum().contains(String.format(main.getString(R.string.order_fill_couponMsg), 100)));
    }

    @Test
    public void j40RechargeCoinsUnpaidEndsAsFailure() throws Exception {
        main = launch();
        login();
        Main.navigate("Setting", 1);
        waitFor(() -> main.findViewById(R.id.setting_content) != null, 300, 500);
        click(main.getString(R.string.setting_recharge));
        assertTrue(waitFor(() -> "PayRecharge".equals(Main.curPage), 300, 500));
        WebView web = main.findViewById(R.id.pay_recharge_content);
        Object bridge = shadowOf(web).getJavascriptInterface("JSInterface");
        // The recharge page's bridge receives a pay choice, a pay amount and then a payment id; an
        // unpaid id produces the pending alert, which is followed by the status query logged by
        // the server.
        fromPage(() -> call(bridge, "postMessage", "pay,9"));
        fromPage(() -> call(bridge, "postMessage", "pay,0"));
        fromPage(() -> call(bridge, "postMessage", "payId,R2026121700001"));
        assertTrue(waitFor(() -> dialog() != null && dialog().isShowing()
                && alertMsg().equals(main.getString(R.string.pay_recharge_transactionPending)), 300, 500));
        assertTrue(serverLog().contains("163_GetTxStatus_tok.php"));
        clickAlert(0);
        // Dismissing the pending alert shows the failure alert.
        assertEquals(main.getString(R.string.pay_recharge_transactionFail), alertMsg());
    }

    @Test
    public void j41CartAndOrderPagesAndTheirBridge() throws Exception {
        main = launch();
        login();
        String token = Main.localStorage.getString("userToken", "");
        // Logging in loads both the cart and the order web views with the user's token in the
        // query.
        assertEquals(ServerURL.CART_WEB + "?webview=1&token=" + token, shadowOf(CartWeb.webView).getLastLoadedUrl());
        assertEquals(ServerURL.ORDER_WEB + "?webview=1&token=" + token, shadowOf(OrderListWeb.webView).getLastLoadedUrl());
        // The cart is left while it still loads; only the page shown again takes the web view.
        main.findViewById(R.id.main_footer_tab_shopcart).performClick();
        assertTrue(waitFor(() -> "Cart".equals(Main.curPage), 300, 500));
        main.findViewById(R.id.main_footer_tab_choose).performClick();
        assertTrue(waitFor(() -> "ChooseProduct".equals(Main.curPage), 300, 500));
        finishLoading(CartWeb.webView);
        finishLoading(OrderListWeb.webView);
        // The condition never holds, so this only spends the wait that waitFor allows with its
        // limit of 5.
        waitFor(() -> false, 5);
        main.findViewById(R.id.main_footer_tab_shopcart).performClick();
        assertTrue(waitFor(() -> "Cart".equals(Main.curPage) && !Main.mSpinner.shown, 300, 500));
        // The cart web view is attached under cart_content only when the cart page is shown again
        // after its load has finished.
        assertEquals(main.findViewById(R.id.cart_content), CartWeb.webView.getParent());
        assertTrue(shadowOf(CartWeb.webView).getLastEvaluatedJavascript().contains("navigateToCart"));
        fromPage(() -> call(shadowOf(CartWeb.webView).getJavascriptInterface("updateRoute"), "postMessage", "Checkout"));
        assertTrue(waitFor(() -> AppInfo.pageName.get("Checkout").equals(((TextView) main.findViewById(R.id.headerTitle)).getText().toString()), 300, 500));
        String info = "{\"userName\":\"林小華\",\"userCountry\":0,\"userPhone\":\"0922333444\",\"userEmail\":\"hua@mail.example\","
                + "\"receiverName\":\"林小華\",\"receiverPhone\":\"0922333444\",\"receiverNation\":0,\"receiverCounty\":1,"
                + "\"receiverCountyHK\":\"\",\"receiverCountyMC\":\"\",\"receiverDistrict\":2,\"receiverStreet\":\"忠孝路2號\","
                + "\"receiverGlobal1\":\"\",\"receiverGlobal2\":\"\",\"receiverCompany\":\"\",\"receiptNum\":\"\",\"paymentType\":1}";
        fromPage(() -> call(shadowOf(CartWeb.webView).getJavascriptInterface("saveUserInfo"), "postMessage", "{broken"));
        // Malformed JSON from saveUserInfo must not overwrite the stored receiver street.
        assertNotEquals("忠孝路2號", Main.localStorage.getString("receiverStreet", ""));
        fromPage(() -> call(shadowOf(CartWeb.webView).getJavascriptInterface("saveUserInfo"), "postMessage", info));
        assertEquals("忠孝路2號", Main.localStorage.getString("receiverStreet", ""));
        assertEquals(1, Main.localStorage.getInt("paymentType", 0));
        fromPage(() -> call(shadowOf(CartWeb.webView).getJavascriptInterface("loadUserInfo"), "postMessage", ""));
        // loadUserInfo sends the stored data back into the page through getUserInfoFromApp.
        assertTrue(shadowOf(CartWeb.webView).getLastEvaluatedJavascript().startsWith("javascript:try{getUserInfoFromApp("));
        assertTrue(shadowOf(CartWeb.webView).getLastEvaluatedJavascript().contains("忠孝路2號"));
        fromPage(() -> call(shadowOf(CartWeb.webView).getJavascriptInterface("updateCartBadge"), "postMessage", 3));
        assertEquals("3", ((TextView) main.findViewById(R.id.main_footer_tab_shopcart_badge)).getText().toString());
        fromPage(() -> call(shadowOf(CartWeb.webView).getJavascriptInterface("onTransactionSuccess"), "postMessage", ""));
        assertTrue(waitFor(() -> "Order".equals(Main.curPage), 300, 500));
        // The order page's bridge can open a product introduction by id; 901 becomes the current
        // product.
        fromPage(() -> call(shadowOf(OrderListWeb.webView).getJavascriptInterface("navigateToProduct"), "postMessage", "901"));
        assertTrue(waitFor(() -> "ProductIntroduction".equals(Main.curPage), 300, 500));
        assertEquals(901, ProductInfo.curProduct.productId);
    }

    @Test
    public void j42WebProductEditorAndItsFileChooser() throws Exception {
        // Storage permission is granted first; the web editor for product 120 is opened from the
        // introduction page's centre footer button.
        CatalogueJobsTest.grantStorage();
        main = launch();
        login();
        ChooseProduct.setProduct(ProductInfo.productIds.indexOf(120));
        assertTrue(waitFor(() -> "ProductIntroduction".equals(Main.curPage) && !Main.mSpinner.shown, 300, 500));
        main.findViewById(R.id.footerCent).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.image_product_content) != null, 300, 500));
        WebView web = main.findViewById(R.id.image_product_content);
        assertEquals(ServerURL.IMAGE_PRODUCT_WEB + "120?webview=1&token=" + Main.localStorage.getString("userToken", ""),
                shadowOf(web).getLastLoadedUrl());
        fromPage(() -> call(shadowOf(web).getJavascriptInterface("updateHeader"), "postMessage", "{\"title\":\"相框編輯\",\"type\":3}"));
        assertTrue(waitFor(() -> "相框編輯".equals(((TextView) main.findViewById(R.id.headerTitle)).getText().toString()), 300, 500));
        Uri[][] picked = new Uri[1][];
        boolean[] answered = {false};
        ValueCallback<Uri[]> input = v -> { picked[0] = v; answered[0] = true; };
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, input, null);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Request code 10000 is the one the activity passes back to the WebView callback; a cancel
        // answers it with null.
        main.onActivityResult(10000, Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
        assertNull(picked[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, input, null);
        // A successful result hands the chosen content URI back as a one-element array.
        main.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", picked[0][0].toString());
        fromPage(() -> call(shadowOf(web).getJavascriptInterface("onUploadSuccess"), "postMessage", ""));
        assertTrue(waitFor(() -> "Cart".equals(Main.curPage), 300, 500));
    }

    @Test
    public void j43TermsAndPrivacyPages() throws Exception {
        main = launch();
        Main.navigate("LoginFormS", 1);
        waitFor(() -> main.findViewById(R.id.login_form_terms_and_privacy) != null, 300, 500);
        TextView terms = main.findViewById(R.id.login_form_terms_and_privacy);
        // The terms text holds two clickable spans: index 0 opens the terms page and index 1 opens
        // the privacy page.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        links[0].onClick(terms);
        assertTrue(waitFor(() -> "AppTerm".equals(Main.curPage) && main.findViewById(R.id.app_term_content) != null, 300, 500));
        assertEquals(ServerURL.APP_TERM, shadowOf((WebView) main.findViewById(R.id.app_term_content)).getLastLoadedUrl());
        main.findViewById(R.id.app_term_header).findViewById(R.id.headerPrev).performClick();
        assertTrue(waitFor(() -> "LoginFormS".equals(Main.curPage), 300, 500));
        terms = main.findViewById(R.id.login_form_terms_and_privacy);
        links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), ClickableSpan.class);
        links[1].onClick(terms);
        assertTrue(waitFor(() -> "AppPrivacy".equals(Main.curPage) && main.findViewById(R.id.app_privacy_content) != null, 300, 500));
        WebView web = main.findViewById(R.id.app_privacy_content);
        assertEquals(ServerURL.APP_PRIVACY, shadowOf(web).getLastLoadedUrl());
        // A load error on the privacy page shows the network alert, and dismissing it returns to
        // LoginFormS.
        shadowOf(web).getWebViewClient().onReceivedError(web, null, null);
        assertEquals(main.getString(R.string.app_privacy_networkErrorMsg), alertMsg());
        clickAlert(0);
        assertTrue(waitFor(() -> "LoginFormS".equals(Main.curPage), 300, 500));
    }

    @Test
    public void orderDetailsThenFaqThenBackShowsTheDetailsAgain() throws Exception {
        main = launch();
        login();
        finishLoading(CartWeb.webView);
        finishLoading(OrderListWeb.webView);
        int[] tabs = {R.id.main_footer_tab_shopcart, R.id.main_footer_tab_order};
        int[] headers = {R.id.cart_header, R.id.order_list_header};
        WebView[] pages = {CartWeb.webView, OrderListWeb.webView};
        // Runs the same steps for the cart tab and the order tab: route to OrderDetails, open QnA
        // with the header's next button, press back, and expect the details title again without
        // the activity finishing.
        for (int i = 0; i < 2; i++) {
            int header = headers[i];
            main.findViewById(tabs[i]).performClick();
            assertTrue(waitFor(() -> main.findViewById(header) != null && !Main.mSpinner.shown, 300, 500));
            WebView page = pages[i];
            fromPage(() -> call(shadowOf(page).getJavascriptInterface("updateRoute"), "postMessage", "OrderDetails"));
            main.findViewById(header).findViewById(R.id.headerNext).performClick();
            assertTrue(waitFor(() -> "QnA".equals(Main.curPage) && main.findViewById(R.id.qna_web) != null, 300, 500));
            finishLoading(main.findViewById(R.id.qna_web));
            main.onBackPressed();
            assertTrue(waitFor(() -> main.findViewById(header) != null && !Main.mSpinner.shown, 300, 500));
            assertFalse(main.isFinishing());
            assertEquals("訂單詳情", ((TextView) main.findViewById(header).findViewById(R.id.headerTitle)).getText().toString());
        }
    }

    // --- rules and error paths the jobs rest on

    @Test
    public void addressAndReceiptChecksStopTheOrder() throws Exception {
        OrderModel order = orderFill(60);
        // An empty street stops the order with the empty-address alert.
        fill("");
        click(AppInfo.payment[1]);
        next();
        assertEquals(main.getString(R.string.order_fill_emptyAddressMsg), alertMsg());
        clickAlert(0);
        ((TextInput) main.findViewById(R.id.order_fill_content).findViewWithTag("receiverStreetTextInput")).setText("中正路1號");
        // Receipt number 1234 is refused; after both refusals the order has not started uploading
        // and the server has no record of it.
        type(main.getString(R.string.order_fill_receipt_example), 0, "1234");
        next();
        assertEquals(main.getString(R.string.order_fill_receiptNumWarning), alertMsg());
        clickAlert(0);
        assertFalse(order.startUploading);
        assertNull(StubServer.order(order.order_id));
    }

    @Test
    public void hongKongAddressNeedsItsDistrict() throws Exception {
        orderFill(60);
        fill("");
        View form = main.findViewById(R.id.order_fill_content);
        ((Picker) form.findViewWithTag("countryPicker")).mPicker.setSelection(2);
        assertTrue(waitFor(() -> form.findViewWithTag("receiverCityOtherSelect").isShown() && !Main.mSpinner.shown, 300, 500));
        ((TextInput) form.findViewWithTag("recPhoneInput")).setText("51234567");
        ((TextInput) form.findViewWithTag("receiverStreetTextInput")).setText("彌敦道1號");
        next();
        assertEquals(main.getString(R.string.order_fill_emptyAddressSelectMsg), alertMsg());
        clickAlert(0);
        Picker[] district = {null};
        // The district Picker is the Picker found under the other-city select; selecting index 3
        // lets the order through.
        walk(form.findViewWithTag("receiverCityOtherSelect"), v -> { if (v instanceof Picker) district[0] = (Picker) v; });
        district[0].mPicker.setSelection(3);
        next();
        clickAlert(2);
        assertTrue(waitFor(() -> "PayCathayCreditCard".equals(Main.curPage), 300, 500));
        Map<String, String> o = StubServer.order(OrderModel.getInstance().order_id);
        // The stored address, phone and delivery fee are checked as the app formats them for this
        // region.
        assertEquals("(Hong Kong)觀塘區彌敦道1號", o.get("rec_address"));
        assertEquals("+85251234567", o.get("rec_phone"));
        assertEquals("350", o.get("deliver_fee"));
    }

    @Test
    public void usedCouponIsRefusedForTheNextOrder() throws Exception {
        // Cost 300 gives 60 copies; the first order uses the coupon and pays by the payment[2]
        // method, whose alert shows the order's pin.
        OrderModel order = orderFill(300);
        Main.localStorageW.putString("couponCode", "WELCOME50").apply();
        Main.navigate("OrderFill", 1);
        waitFor(() -> !Main.mSpinner.shown, 300, 500);
        fill("中正路1號");
        click(AppInfo.payment[2]);
        next();
        clickAlert(2);
        assertTrue(waitFor(() -> StubServer.order(order.order_id) != null && !Main.mSpinner.shown, 300, 500));
        assertEquals("WELCOME50", StubServer.order(order.order_id).get("cpid"));
        assertTrue(alertMsg().contains(StubServer.order(order.order_id).get("pin")));
        clickAlert(0);
        assertTrue(waitFor(() -> "Order".equals(Main.curPage), 300, 500));
        finishLoading(OrderListWeb.webView);
        // A page is uploaded again so a second order can be sent with the same coupon.
        upload(order, "000.jpg");
        Main.localStorageW.putString("couponCode", "WELCOME50").apply();
        Main.navigate("OrderFill", 1);
        waitFor(() -> !Main.mSpinner.shown, 300, 500);
        next();
        clickAlert(2);
        assertTrue(waitFor(() -> !Main.mSpinner.shown && dialog().isShowing(), 300, 500));
        // The used coupon is refused, and the server has no record of the refused order.
        assertEquals(main.getString(R.string.order_fill_couponError), alertMsg());
        assertNull(StubServer.order(order.order_id));
        assertFalse(order.startUploading);
        // A coupon reply that can't be read also lets the order be sent again.
        clickAlert(0);
        String couponStatus = ServerURL.GET_COUPON_STATUS;
        // Points the coupon check at the QnA page, so the reply is not coupon data; the finally
        // block restores the URL.
        ServerURL.GET_COUPON_STATUS = ServerURL.QNA_WEB;
        try {
            next();
            clickAlert(2);
            assertTrue(waitFor(() -> !Main.mSpinner.shown && dialog().isShowing(), 300, 500));
            assertEquals(main.getString(R.string.order_fill_couponError), alertMsg());
            assertFalse(order.startUploading);
        } finally {
            ServerURL.GET_COUPON_STATUS = couponStatus;
        }
    }

    @Test
    public void failedOrderUploadCanBeRetried() throws Exception {
        OrderModel order = orderFill(60);
        fill("中正路1號");
        click(main.getString(R.string.order_fill_orderTypeCart));
        int port;
        // Opening and then closing a server socket yields a local port with nothing listening, so
        // the upload fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // LocalHosts.install routes the app's server requests to that port; the finally block
        // points them back at the stub server.
        LocalHosts.install(port);
        try {
            next();
            assertTrue(waitFor(() -> !Main.mSpinner.shown && dialog().isShowing(), 300, 500));
        } finally {
            LocalHosts.install(server.port());
        }
        assertEquals(main.getString(R.string.order_fill_uploadOrderNetworkErrorMsg), alertMsg());
        // After the network error is dismissed, sending again succeeds and shows the add-to-cart
        // message.
        clickAlert(0);
        next();
        assertTrue(waitFor(() -> StubServer.order(order.order_id) != null && !Main.mSpinner.shown, 300, 500));
        assertEquals(main.getString(R.string.order_fill_addToCartMsg), alertMsg());
    }

    @Test
    public void unpaidCardReturnsToTheOrderForm() throws Exception {
        orderFill(60);
        fill("中正路1號");
        next();
        clickAlert(2);
        assertTrue(waitFor(() -> "PayCathayCreditCard".equals(Main.curPage), 300, 500));
        String id = OrderModel.getInstance().order_id;
        // An unpaid card order gives the pending alert and then the failure alert; dismissing it
        // closes the bank page and shows the order form again.
        assertTrue(waitFor(() -> dialog().isShowing()
                && alertMsg().equals(main.getString(R.string.pay_cathay_credit_card_transactionPending)), 300, 500));
        clickAlert(0);
        assertEquals(main.getString(R.string.pay_cathay_credit_card_transactionFail), alertMsg());
        clickAlert(0);
        assertTrue(waitFor(() -> main.findViewById(R.id.pay_cathay_credit_card_content) == null, 300, 500));
        assertTrue(main.findViewById(R.id.order_fill_content).isShown());
        assertEquals("false", StubServer.order(id).get("paid"));
        // Returning to the form assigns a new order id, so the retry is a separate order on the
        // server.
        String retry = OrderModel.getInstance().order_id;
        assertNotEquals(id, retry);
        next();
        clickAlert(2);
        assertTrue(waitFor(() -> StubServer.order(retry) != null && main.findViewById(R.id.pay_cathay_credit_card_content) != null, 300, 500));
        WebView bank = main.findViewById(R.id.pay_cathay_credit_card_content);
        // The bank page reporting payEnd,false also ends in the failure alert, and the order stays
        // unpaid.
        fromPage(() -> call(shadowOf(bank).getJavascriptInterface("JSInterface"), "postMessage", "payEnd,false"));
        assertEquals(main.getString(R.string.pay_cathay_credit_card_transactionFail), alertMsg());
        clickAlert(0);
        assertTrue(waitFor(() -> main.findViewById(R.id.pay_cathay_credit_card_content) == null, 300, 500));
        assertEquals("false", StubServer.order(retry).get("paid"));
    }

    // --- helpers

    /** Logs in as the demo member, uploads one page of a 4x6 photo order as ImagePreview does, opens OrderFill. */
    OrderModel orderFill(int cost) throws Exception {
        main = launch();
        login();
        ProductInfo.setCurProductWithProductId(0);
        OrderModel order = OrderModel.resetInstance();
        order.image_number = 1;
        order.image_filename = "000.jpg";
        // The image path is derived after the product is set and the order reset, since it is
        // built from the fresh order.
        order.image_path = order.initImagePath();
        // Copies are cost / 5: cost 60 gives 12 and cost 300 gives 60.
        order.duplicate_num = String.valueOf(cost / 5);
        order.style_id = "1";
        order.cost = cost;
        order.count = cost / 5;
        // The page must be on the server before OrderFill opens, so the upload completes first.
        upload(order, "000.jpg");
        Main.navigate("OrderFill", 1);
        assertTrue(waitFor(() -> main.findViewById(R.id.order_fill_content) != null && !Main.mSpinner.shown, 300, 500));
        return order;
    }

    void login() {
        Main.navigate("LoginFormS", 1);
        waitFor(() -> main.findViewById(R.id.login_form_phone_input) != null, 300, 500);
        ((TextInput) main.findViewById(R.id.login_form_phone_input)).setText("0912345678");
        ((TextInput) main.findViewById(R.id.login_form_password_input)).setText("demo1234");
        main.findViewById(R.id.login_form_login_wrapper).performClick();
        assertTrue(waitFor(() -> Main.localStorage.getBoolean("userLogin", false) && !Main.mSpinner.shown, 300, 500));
        // Dismisses the alert shown after a successful login.
        clickAlert(0);
    }

    /** A rendered page sent to UPLOAD_IMAGE_SERVER with ImagePreview's fields, logged as it logs it. */
    void upload(OrderModel order, String name) throws Exception {
        // A four-byte file written to the upload folder is sent as the page.
        File f = new File(AppInfo.appPath + "/upload/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        Map<String, String> post = new HashMap<>();
        post.put("app_index", AppInfo.appIndex);
        // The destination joins ToPrint and the order's image path with a backslash; the tests
        // read uploaded pages back under uploads/ToPrint.
        post.put("destDir", "ToPrint\\" + order.image_path);
        post.put("login", "YOUR_LOGIN");
        post.put("pwd", "YOUR_PASSWORD");
        Map<String, String> file = new HashMap<>();
        file.put("uri", f.getPath());
        file.put("type", "image/jpeg");
        file.put("field", "file");
        boolean[] done = {false};
        Util.ajax(new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, post, file, 1), new Util.ajaxCallback() {
            public void success(String r) {
                try {
                    // A reply whose first object has flag 0 is logged as done; a reply that is not
                    // such JSON fails the test with the raw text.
                    if (new JSONArray(r).getJSONObject(0).getInt("flag") == 0)
                        Util.updateLog("Upload image " + name + " to " + order.image_path + " done");
                } catch (Exception e) {
                    throw new AssertionError(r);
                }
            }
            public void onProgress(int p) { }
            public void timeout(int s) { }
            public void error(int s) { }
            // complete sets the flag that the waitFor below polls, so the helper returns only
            // after the request has finished.
            public void complete() { done[0] = true; }
        });
        assertTrue(waitFor(() -> done[0], 300, 500));
    }

    /** Contact typed in, receiver copied with the "same as contact" button, street typed (TW address). */
    void fill(String street) {
        // The contact fields are found by hint; the same-as-contact button copies them into the
        // receiver fields, and the street is typed last so an empty one can be tested.
        type(main.getString(R.string.order_fill_nameExample), 0, "陳大文");
        type(main.getString(R.string.order_fill_emailExample), 0, "ming@mail.example");
        click(main.getString(R.string.order_fill_same));
        ((TextInput) main.findViewById(R.id.order_fill_content).findViewWithTag("receiverStreetTextInput")).setText(street);
    }

    void next() {
        main.findViewById(R.id.order_fill_header).findViewById(R.id.headerNext).performClick();
        // Clicks the header's next button and then waits once for the form's checks and alerts.
        waitFor(() -> true, 300, 500);
    }

    String sum() {
        return ((TextView) main.findViewById(R.id.order_fill_content).findViewWithTag("sumInfo").findViewById(R.id.infoText)).getText().toString();
    }

    void type(String hint, int index, String text) {
        int[] n = {index};
        EditText[] found = {null};
        walk(main.findViewById(android.R.id.content), v -> {
            // The counter is decremented on each match, so index 0 takes the first field with that
            // hint and index 1 the second. If none matches, found[0] stays null and the setText
            // call below fails.
            if (found[0] == null && v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())) && n[0]-- == 0) found[0] = (EditText) v;
        });
        found[0].setText(text);
    }

    void click(String text) {
        clickView(byText(main.findViewById(android.R.id.content), text));
    }

    static void clickView(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        waitFor(() -> true, 300, 500);
    }

    static View byText(View root, String text) {
        View[] found = {null};
        walk(root, v -> {
            // EditTexts are skipped so typed input cannot match; the first match in depth-first
            // order is returned.
            if (found[0] == null && v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString())) found[0] = v;
        });
        return found[0];
    }

    /**
     * Pre-order traversal: a view is passed to f before its children.
     */
    static void walk(View v, java.util.function.Consumer<View> f) {
        f.accept(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), f);
    }

    /** As WebView finishing the page load tells its client. */
    static void finishLoading(WebView web) {
        // Reports the end of the load using the last URL the view loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** A page's call into a @JavascriptInterface object, made off the UI thread as WebView makes it. */
    static void fromPage(Runnable r) throws Exception {
        Throwable[] err = {null};
        // Runs the call on a thread named JavaBridge and joins it, so code that checks for the UI
        // thread sees a call from another thread.
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                err[0] = e;
            }
        }, "JavaBridge");
        t.start();
        t.join();
        // Any throwable from the bridge thread is rethrown on the test thread, so it fails the
        // test.
        if (err[0] != null) throw new AssertionError(err[0]);
        waitFor(() -> true, 300, 500);
    }

    static void call(Object bridge, String method, Object arg) {
        try {
            // getMethods covers public methods including inherited ones; the first method with
            // that name is invoked with the single argument.
            for (java.lang.reflect.Method m : bridge.getClass().getMethods())
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    m.invoke(bridge, arg);
                    return;
                }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no " + method);
    }

    String serverLog() throws Exception {
        // The stub server writes its log to server.log in its working folder, read as UTF-8.
        return new String(Files.readAllBytes(server.workDir().resolve("server.log")), "UTF-8");
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String alertMsg() {
        return ((TextView) dialog().findViewById(R.id.alert_msg)).getText().toString();
    }

    static void clickAlert(int button) {
        // Alert buttons are found by their integer tag, not by position as in the editor test's
        // press helper.
        dialog().findViewById(R.id.alert_button_wrapper).findViewWithTag(button).performClick();
        waitFor(() -> true, 300, 500);
    }
}
