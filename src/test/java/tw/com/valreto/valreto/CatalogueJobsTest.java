/*
 * Runs the catalogue jobs against the stub server: each test launches Main through launch (or
 * builds it directly), drives views with clicks and key events, and calls waitFor until
 * Main.curPage, the spinner and the static model fields reach the expected state. Start-up state
 * lives in static fields of AppInfo, ProductInfo, ChooseProduct, ServerURL and the stub data, so
 * freshStart resets it before each test and restore puts URLs and stub data back afterwards. The
 * ShellJobsTest helpers supply prefs, member login, alerts and taps, and cart reads the stub's
 * cart over HTTP to check what the app sent.
 */
package tw.com.valreto.valreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valreto.valreto.ShellJobsTest.cartCount;
import static tw.com.valreto.valreto.ShellJobsTest.latestAlert;
import static tw.com.valreto.valreto.ShellJobsTest.member;
import static tw.com.valreto.valreto.ShellJobsTest.memberToken;
import static tw.com.valreto.valreto.ShellJobsTest.prefs;
import static tw.com.valreto.valreto.ShellJobsTest.tap;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.DexterActivity;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.NDPicker;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ProductIntroInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.views.photo.ChooseProduct;
import tw.com.valreto.valreto.views.photo.ProductIntroduction;

/** Jobs J7-J11 of JOBS.md (catalogue: caps and frames, browsing, product page, buying, customising). */
public class CatalogueJobsTest extends AppTestBase {
    /**
     * Captured once at class load, so restore can undo any test that points one of these URLs at a
     * missing page.
     */
    static final String CAPS = ServerURL.GET_APP_CAPS, FRAMES = ServerURL.FRAME_CONFIG, CONTENT = ServerURL.GET_PRODUCT_CONTENT;
    Main main;

    /**
     * Statics outlive a test within the JVM, so without these resets a test would inherit fetched
     * caps, loaded albums or another selected tab.
     */
    @Before
    public void freshStart() throws Exception {
        // A new process: caps asked again, no albums loaded, first tab selected.
        AppInfo.renewAppCaps = true;
        AlbumModel.resetAlbum();
        ChooseProduct.curTabIndex = 0;
        ChooseProduct.curCategoryId = "0";
    }

    /**
     * Runs even after a failed assertion, so the next test sees the stub defaults: no caps
     * message, no server status and an empty slogan link.
     */
    @After
    public void restore() {
        ServerURL.GET_APP_CAPS = CAPS;
        ServerURL.FRAME_CONFIG = FRAMES;
        ServerURL.GET_PRODUCT_CONTENT = CONTENT;
        StubServer.setData("caps", "app_msg", null);
        StubServer.setData("catalog", "server_info", null);
        StubServer.setData("catalog", "slogan_url", "");
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j7CapsAndFrameConfigAppliedThenAppMessage() {
        StubServer.setData("caps", "app_msg", "年終特賣");
        // Seeds a fee that differs from the stub's 80 and clears borderInfo, so the asserts below
        // prove that caps and frame config were fetched and applied, not left over.
        AppInfo.deliver_fee_tw = 60;
        AppInfo.borderInfo = null;
        main = launch();
        assertEquals(80, AppInfo.deliver_fee_tw);
        assertTrue(AppInfo.borderInfo.has("product_frame"));
        // The fetched caps are also cached as JSON under AppConfig; the caps failure test reads
        // its fee back from this cache.
        assertTrue(prefs().getString("AppConfig", "").contains("deliver_fee_tw"));
        Alert message = latestAlert();
        assertEquals("年終特賣", message.mMsg);
        // infoShown turns true only after the message's first button, index 0, is tapped.
        assertFalse(AppInfo.infoShown);
        tap(message, 0);
        assertTrue(AppInfo.infoShown);
    }

    @Test
    public void j8BrowseTabsBannerAndSlogan() {
        // With a slogan link set, clicking the slogan must start an activity whose data string is
        // that link.
        StubServer.setData("catalog", "slogan_url", "https://printstore.example/news");
        grantStorage();
        main = launch();
        RecyclerView tabs = main.findViewById(R.id.choose_product_tab_list);
        assertEquals(6, tabs.getAdapter().getItemCount());
        assertEquals(2, ProductInfo.slideShows.size());
        main.findViewById(R.id.choose_product_slogans).performClick();
        assertEquals("https://printstore.example/news", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Tab position 2 loads category "2"; waiting for both the id change and the hidden spinner
        // ensures the 7 products have reached both the model and the grid adapter.
        clickItem(tabs, 2);
        assertTrue(waitFor(() -> "2".equals(ChooseProduct.curCategoryId) && !Main.mSpinner.shown));
        assertEquals(7, ProductInfo.newProducts.size());
        assertEquals(7, ((RecyclerView) main.findViewById(R.id.choose_product_product_list)).getAdapter().getItemCount());

        // Returning to the first tab restores the full list of 29 before the banner slide at
        // position 1 is clicked, which opens product 0.
        clickItem(tabs, 0);
        assertTrue(waitFor(() -> ProductInfo.newProducts.size() == 29 && !Main.mSpinner.shown));
        bannerSlide(1).performClick();
        assertTrue(waitFor(() -> "ProductIntroduction".equals(Main.curPage) && !Main.mSpinner.shown));
        assertEquals(0, ProductInfo.curProduct.productId);
    }

    @Test
    public void j9ProductPageShowsVariantsAndIntro() {
        grantStorage();
        main = launch();
        openProduct(901);
        assertEquals("木質相框", ProductIntroInfo.title);
        RadioGroup variants = main.findViewById(R.id.product_intro_variant_radioGroup);
        assertEquals(2, variants.getChildCount());
        assertEquals(2, ((LinearLayout) main.findViewById(R.id.product_introduction_intro_content)).getChildCount());
        // The first variant is selected by default; clicking the second radio button switches
        // variant_id and resets variantQty to 1.
        assertEquals(90101, ProductInfo.curProduct.variant_id);
        variants.getChildAt(1).performClick();
        assertEquals(90102, ProductInfo.curProduct.variant_id);
        assertEquals(1, ProductIntroduction.variantQty);
    }

    @Test
    public void j10BuyReadyMadeProduct() throws Exception {
        // The stub's cart count is read before launch, so the badge must later read one more; for
        // example, 2 before gives "3". member(token) stores the login before launch, so the app
        // starts logged in.
        String token = memberToken();
        String count = String.valueOf(cartCount(token) + 1);
        member(token).commit();
        grantStorage();
        main = launch();
        openProduct(901);
        View add = main.findViewById(R.id.footer_button_a);
        // Two taps take the quantity from 1 to 3, and the test expects the add button to be
        // disabled at that point.
        add.performClick();
        add.performClick();
        assertFalse(add.isEnabled());
        main.findViewById(R.id.footer_button_cart).performClick();
        // Adding puts 3 of the variant in the cart; buying later adds the same 3 again, so the
        // cart reads 6 once the Cart page opens.
        assertTrue(waitFor(() -> cart(token).contains("原木色 x 3")));
        TextView badge = main.findViewById(R.id.product_introduction_header).findViewById(R.id.header_shopcart_badge);
        assertTrue(waitFor(() -> count.equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE));
        main.findViewById(R.id.footer_button_buy).performClick();
        assertTrue(waitFor(() -> "Cart".equals(Main.curPage)));
        assertTrue(cart(token).contains("原木色 x 6"));
    }

    @Test
    public void j11StartCustomisingUpToChooseAlbum() {
        grantStorage();
        main = launch();
        openProduct(33);
        // Zeroed first, so the stock values asserted below can only come from a fetch made on the
        // way to ChooseAlbum.
        AppInfo.magnetStock = new int[4];
        main.findViewById(R.id.footerCent).performClick();
        assertTrue(waitFor(() -> "ChooseAlbum".equals(Main.curPage)));
        assertArrayEquals(new int[]{50, 30, 0, 12}, AppInfo.magnetStock);
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void capsFailureUsesStoredCapsBundledFramesAndServerStatus() {
        // Caps and frame URLs both fail: the fee comes from the cached AppConfig (120), borderInfo
        // still gets a product_frame entry, the stub's server status is shown as an alert, and
        // renewAppCaps stays true.
        prefs().edit().putString("AppConfig", "{\"deliver_fee_tw\": 120}").commit();
        StubServer.setData("catalog", "server_info", "系統維護中");
        ServerURL.GET_APP_CAPS = "https://printstore.example/missing.php";
        ServerURL.FRAME_CONFIG = "https://printstore.example/missing.php";
        AppInfo.borderInfo = null;
        main = launch();
        assertEquals(120, AppInfo.deliver_fee_tw);
        assertTrue(AppInfo.borderInfo.has("product_frame"));
        assertTrue(waitFor(() -> latestAlert() != null && "系統維護中".equals(latestAlert().mMsg)));
        assertTrue(AppInfo.renewAppCaps);
    }

    @Test
    public void categoryFailureOffersRetry() {
        grantStorage();
        String category = ServerURL.GET_CATEGORY;
        ServerURL.GET_CATEGORY = "https://printstore.example/missing.php";
        // launch is not used because it waits for a settled start page, and here the category
        // request fails first.
        main = Robolectric.buildActivity(Main.class).setup().get();
        try {
            assertTrue(waitFor(() -> latestAlert() != null && !Main.mSpinner.shown));
        } finally {
            // restore does not reset GET_CATEGORY, so it is put back here, even if the wait fails,
            // before the retry tap needs the working URL.
            ServerURL.GET_CATEGORY = category;
        }
        tap(latestAlert(), 0);
        assertTrue(waitFor(() -> ProductInfo.newProducts.size() == 29 && !Main.mSpinner.shown));
        assertEquals(View.VISIBLE, main.findViewById(R.id.choose_product_content).getVisibility());
    }

    @Test
    public void pickersChooseTheProductKind() {
        grantStorage();
        main = launch();
        openProduct(20);
        // The customise button shows an NDPicker; choosing entry 1 switches the product from 20 to
        // 24 and sets productModel to "1".
        main.findViewById(R.id.footerCent).performClick();
        picker().mPicker.setSelection(1);
        assertTrue(waitFor(() -> "ChooseAlbum".equals(Main.curPage)));
        assertEquals(24, ProductInfo.curProduct.productId);
        assertEquals("1", AppInfo.productModel);

        // After going back to the start page, product 0 with picker entry 1 must switch to 31.
        Main.navigate("ChooseProduct", -1);
        waitFor(() -> !Main.mSpinner.shown);
        openProduct(0);
        main.findViewById(R.id.footerCent).performClick();
        picker().mPicker.setSelection(1);
        assertTrue(waitFor(() -> "ChooseAlbum".equals(Main.curPage)));
        assertEquals(31, ProductInfo.curProduct.productId);
    }

    @Test
    public void versionGateStopsUnavailableAndTooNewProducts() {
        grantStorage();
        main = launch();
        openProduct(33);
        // A required version of "99.0.0" for product 33 triggers the update message, and its
        // button 2 opens the app's store link. Removing the entry then gives the unavailable
        // message, and the page stays put.
        ProductInfo.availableProduct.put("33", "99.0.0");
        main.findViewById(R.id.footerCent).performClick();
        assertTrue(waitFor(() -> latestAlert() != null));
        assertEquals(AppInfo.updateMsg, latestAlert().mMsg);
        tap(latestAlert(), 2);
        assertEquals("https://printstore.example/app", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        ProductInfo.availableProduct.remove("33");
        main.findViewById(R.id.footerCent).performClick();
        assertTrue(waitFor(() -> latestAlert() != null && AppInfo.unavailableUpdateMsg.equals(latestAlert().mMsg)));
        assertEquals("ProductIntroduction", Main.curPage);
    }

    @Test
    public void storageDeniedOffersAppSettings() {
        // Storage is not granted here, so opening a product starts Dexter's permission activity
        // instead of the product page.
        main = launch();
        clickProduct(901);
        // The condition is never true, so this just runs the looper for 3 ticks, letting Dexter
        // post its start intent.
        waitFor(() -> false, 3);
        Intent request = shadowOf(main).getNextStartedActivity();
        // The DexterActivity is built from the captured intent and given a denial. The app then
        // asks for album access, and button 2 opens the app's details settings.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(waitFor(() -> latestAlert() != null));
        assertEquals(main.getString(R.string.choose_product_request_album), latestAlert().mMsg);
        tap(latestAlert(), 2);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("ChooseProduct", Main.curPage);
    }

    @Test
    public void productContentFailureOffersRetry() {
        grantStorage();
        main = launch();
        // Changed only after launch so start-up is unaffected; it is restored before the retry tap
        // so that tap can load the page.
        ServerURL.GET_PRODUCT_CONTENT = "https://printstore.example/missing.php";
        clickProduct(901);
        assertTrue(waitFor(() -> latestAlert() != null && !Main.mSpinner.shown));
        ServerURL.GET_PRODUCT_CONTENT = CONTENT;
        tap(latestAlert(), 0);
        assertTrue(waitFor(() -> "木質相框".equals(ProductIntroInfo.title) && !Main.mSpinner.shown));
    }

    @Test
    public void buyingNeedsLoginAndStockBounds() throws Exception {
        grantStorage();
        main = launch();
        openProduct(901);
        EditText qty = main.findViewById(R.id.footer_edit);
        // Entering 9 and pressing Enter raises an alert, and tapping its first button puts the
        // quantity back to 1.
        qty.setText("9");
        qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(waitFor(() -> latestAlert() != null));
        tap(latestAlert(), 0);
        assertEquals("1", qty.getText().toString());
        View add = main.findViewById(R.id.footer_button_a);
        add.performClick();
        // The second variant has one in stock: the quantity starts again at 1 and cannot grow.
        ((RadioGroup) main.findViewById(R.id.product_intro_variant_radioGroup)).getChildAt(1).performClick();
        assertEquals("1", qty.getText().toString());
        assertEquals(1, ProductIntroduction.qty);
        assertFalse(add.isEnabled());
        qty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(add.isEnabled());
        // No member is stored, so adding to the cart goes to LoginFormS and records
        // ProductIntroduction as the page to return to.
        main.findViewById(R.id.footer_button_cart).performClick();
        waitFor(() -> false, 3);
        assertEquals("LoginFormS", Main.curPage);
        assertEquals("ProductIntroduction", AppInfo.nextPage);
    }

    @Test
    public void expiredTokenOnAddToCartAsksLogin() throws Exception {
        String token = memberToken();
        member(token).commit();
        grantStorage();
        main = launch();
        openProduct(901);
        // The token is expired after launch, so start-up succeeds and only the add-to-cart request
        // fails. The alert then leads to LoginFormP with tokenFailed set.
        StubServer.expireToken(prefs().getString("userToken", ""));
        main.findViewById(R.id.footer_button_cart).performClick();
        assertTrue(waitFor(() -> latestAlert() != null));
        tap(latestAlert(), 0);
        assertEquals("LoginFormP", Main.curPage);
        assertTrue(AppInfo.tokenFailed);
    }

    // ---------------------------------------------------------------- helpers

    static void grantStorage() {
        // Granted on the application shadow before launch, so Dexter's check passes without
        // opening its activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    void clickProduct(int productId) {
        // Grid positions run one ahead of productIds, so position 0 is not a product; an id
        // missing from productIds gives indexOf -1 and clicks position 0.
        clickItem(main.findViewById(R.id.choose_product_product_list), ProductInfo.productIds.indexOf(productId) + 1);
    }

    static void clickItem(RecyclerView list, int position) {
        // A RecyclerView binds holders only near the visible range, so it scrolls first and lets
        // layout run until the holder exists; if it never appears, the click throws a
        // NullPointerException.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the product in the grid and waits for its page. */
    void openProduct(int productId) {
        clickProduct(productId);
        // On timeout the message shows the current page and spinner state; the variants check
        // makes sure the product content has loaded, not just the page.
        assertTrue(Main.curPage + " " + Main.mSpinner.shown, waitFor(() -> "ProductIntroduction".equals(Main.curPage)
                && !Main.mSpinner.shown && ProductIntroInfo.variants.size() > 0));
    }

    NDPicker picker() {
        LinearLayout buttons = main.findViewById(R.id.product_introduction_button_wrapper);
        // The picker is taken to be the last child of the button wrapper; the cast fails if
        // another view is there.
        return (NDPicker) buttons.getChildAt(buttons.getChildCount() - 1);
    }

    View bannerSlide(int position) {
        // Banner slides are child fragments of the ChooseProduct fragment, told apart by their
        // position argument. Only a slide with a created view is returned; otherwise the result is
        // null.
        Fragment page = Main.mNavigator.findFragmentByTag("ChooseProduct");
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("position") == position && f.getView() != null) {
                return f.getView().findViewById(R.id.variant_image);
            }
        }
        return null;
    }

    static String cart(String token) {
        try {
            // The URL's host goes to the stub server through LocalHosts. Any failure gives an
            // empty string, so a waitFor on the cart text simply keeps polling.
            return new String(new URL("https://printstore.example/shop/cart?token=" + token).openStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
