/*
 * Shows the introduction page for the current product and starts its purchase or production flow.
 * On view creation it remaps a few product ids, requests the product content from the server, and
 * parses the JSON into ProductIntroInfo's static lists; the callback then builds the banner pager,
 * the variant block, the intro blocks and the footer from those lists. The footer button or a
 * picker leads through setProduct, navigateProduct and navigateToNextPage to goNext. goNext checks
 * the product against ProductInfo.availableProduct and compares the app version before it
 * navigates. State is shared through statics (ProductInfo.curProduct, ProductIntroInfo, AppInfo
 * and this class's mView and currentContext), so static methods such as addToCart and showVideo
 * and the banner fragments reach the live page.
 */
package tw.com.valreto.valreto.views.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Footer;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.NDPicker;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.ViewPagerCustomDuration;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ProductIntroInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class ProductIntroduction extends valreToPage {
    /**
     * Quantity that addToCart sends with the variant. It is static, so every instance and the
     * static cart call share one value.
     */
    public static int qty = 1;

    /**
     * Root view set in onCreateView. It is static so that addToCart's toast and the callbacks can
     * reach it, and each newly created page overwrites it.
     */
    public static View mView;
    /**
     * Stock of the selected variant, written by updateVariantContent only for products whose
     * ProductIntroInfo.type is 1.
     */
    public static int variantQty = 1;
    VariantViewPagerAdapter mAdapter;

    RadioGroup mRadioGroup;


    /**
     * Each picker is created only by its own render*Selection method, so it stays null unless
     * onCreateView chose that product. navigateToNextPage clicks one only under the same product
     * conditions.
     */
    NDPicker sizePicker;
    NDPicker sanrioPicker;
    NDPicker photoPicker;
    NDPicker calendarPicker;

    /**
     * True only when large books are enabled and the product name is book3 or book4. It makes
     * navigateToNextPage open the size picker before any other choice.
     */
    boolean largeBook;

    /**
     * Both are fractions of the page width. With pageWidth 1080, itemPadding is round(33.48) = 33
     * and itemMargin is round(27.0) = 27.
     */
    int itemPadding;
    int itemMargin;
    ViewPagerCustomDuration mBanner;
    TextView mSoldOut;
    /**
     * Ratio of the banner's side padding to its image size. Because bannerImageSize equals
     * pageWidth, renderVariant computes a margin of 0 and this is 0.
     */
    static float pagerOffset;
    static int bannerImageSize;

    /**
     * The most recently constructed page. addToCart uses it for a Context, showVideo uses it to
     * find its overlay, and PageFragment uses it as a readiness guard.
     */
    static ProductIntroduction currentContext;
    /**
     * Count shown on the header cart badge when renderHeader runs.
     */
    static int badgeCount;

    /**
     * Product id chosen in a picker. When it is -1, goNext checks curProduct's own id instead, and
     * both rejection branches of goNext set it back to -1.
     */
    int judgeProductId = -1;

    /**
     * Sets the layout ids and flags inherited from valreToPage, and sizes everything from
     * DimensionInfo.layout.pageWidth, so DimensionInfo must already hold the screen layout when
     * the page is constructed.
     */
    public ProductIntroduction() {
        currentContext = this;
        mPageLayoutId = R.layout.product_introduction;
        mContentLayoutId = R.id.product_introduction_content;
        withHeader = true;
        withFooter = true;
        showNaviBar = false;
        largeBook = false;
        itemPadding = Math.round(DimensionInfo.layout.pageWidth * 0.031f);
        itemMargin = Math.round(DimensionInfo.layout.pageWidth * 0.025f);
        bannerImageSize = DimensionInfo.layout.pageWidth;
    }

    /**
     * Ids from 100 to 500 inclusive go straight to ImageProduct, still through goNext's
     * availability and version checks. Any other id goes through setProduct, which needs the list
     * index that ProductInfo.getId returns.
     */
    public void customizePhotoProduct() {
        if (ProductInfo.curProduct.productId >= 100 && ProductInfo.curProduct.productId <= 500) {
            goNext("ImageProduct");
        }
        else {
            setProduct(ProductInfo.getId(ProductInfo.curProduct.productId));
        }
    }

    /**
     * Here tag is an index into ProductInfo.products. infoType 0 continues at once. Any other
     * value shows the product's info text, and only infoType 1 continues after OK; other values
     * end at the message.
     */
    public void setProduct(final int tag) {
        ProductInfo.setCurProduct(tag);
        if (ProductInfo.products.get(tag).infoType == 0) {
            navigateProduct();
        }
        else {
            new Alert("alert")
                    .setMsg(ProductInfo.products.get(tag).info)
                    .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            if (ProductInfo.products.get(tag).infoType == 1) {
                                navigateProduct();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * A product named "magnet" first fetches stock counts. checkMagnet then calls goNext itself
     * and does not use the picker chain.
     */
    void navigateProduct() {
        if (ProductInfo.curProduct.productName.equals("magnet")) {
            Main.mSpinner.start();
            checkMagnet();
        }
        else {
            navigateToNextPage();
        }
    }

    /**
     * The order of the checks sets the priority: the large-book size choice wins over the name
     * checks. performClick opens the picker, and the picker's listener later calls goNext. A
     * product with no picker goes straight to ChooseAlbum.
     */
    void navigateToNextPage() {
        if (largeBook) {
            sizePicker.mPicker.performClick();
        }
        else if (ProductInfo.curProduct.productName.equals("sanrio") && AppInfo.sanrioPickerEnable) {
            sanrioPicker.mPicker.performClick();
        }
        else if (ProductInfo.curProduct.productName.equals("photo")) {
            photoPicker.mPicker.performClick();
        }
        else if (ProductInfo.curProduct.productName.equals("calendar1")) {
            calendarPicker.mPicker.performClick();
        }
        else {
            goNext("ChooseAlbum");
        }
    }

    void goNext(String nextPage) {
        // A picker choice in judgeProductId takes precedence over the current product's id.
        // availableProduct is keyed by that id as a decimal string.
        int curId = judgeProductId == -1 ? ProductInfo.curProduct.productId : judgeProductId;
        String curProductId = String.valueOf(curId);

        // The AppInfo texts are copied into finals so that the alert listener below can capture
        // them.
        final String unavailableUpdateMsg = AppInfo.unavailableUpdateMsg;
        final String updateMsg = AppInfo.updateMsg;
        final String updateMsgBtn = AppInfo.updateMsgBtn;
        final String updateMsgUrl = AppInfo.updateMsgUrl;

        // A product missing from availableProduct only gets the unavailable message, and
        // navigation stops.
        if (!ProductInfo.availableProduct.containsKey(curProductId)) {
            judgeProductId = -1;
            new Alert("alert")
                    .setMsg(unavailableUpdateMsg)
                    .setLeftButton(R.string.alert_ok)
                    .show();
            return;
        }

        // Both version strings must have at least three dot-separated integer parts, or the array
        // index or parseInt throws. The separator is escaped because split takes a regex.
        String[] reqVer = ProductInfo.availableProduct.get(curProductId).split("\\.");
        int reqMajor = Integer.parseInt(reqVer[0]);
        int reqMinor = Integer.parseInt(reqVer[1]);
        int reqPatch = Integer.parseInt(reqVer[2]);

        String[] curVer = AppInfo.appVersion.split("\\.");
        int curMajor = Integer.parseInt(curVer[0]);
        int curMinor = Integer.parseInt(curVer[1]);
        int curPatch = Integer.parseInt(curVer[2]);

        // Compares major, then minor, then patch. For example, a required 2.3.0 with the app at
        // 2.2.9 gives equal majors and 2 < 3, so the update alert shows. At 2.3.0 or 2.10.0 the
        // app passes.
        if (curMajor < reqMajor || (curMajor == reqMajor && curMinor < reqMinor) || (curMajor == reqMajor && curMinor == reqMinor && curPatch < reqPatch)) {
            // show update msg alert
            judgeProductId = -1;
            // A confirm alert that cannot be dismissed by tapping outside. Its right button opens
            // updateMsgUrl only when that URL is non-empty; otherwise the button only closes the
            // alert.
            new Alert("confirm")
                    .setMsg(updateMsg)
                    .setLeftButton(R.string.alert_ok)
                    .setRightButton(updateMsgBtn, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            if (updateMsgUrl.length() > 0) {
                                Util.openLink(updateMsgUrl);
                            }
                        }})
                    .setDismissible(0)
                    .show();
        }
        else {
            // 可正常前進
            Main.navigate(nextPage, 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the page layout, and the result is stored in the static mView
        // that every render method reads.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // Everything after this point runs inside one try block, so any exception while
            // building the page sends control to the catch at the end.
            Log.e("snake", "intro onCreated, product_id " + ProductInfo.curProduct.productId);
            Main.mSpinner.start();
            renderHeader();

            // These ids are replaced by another product before the content request. As a result,
            // the server is asked about the replacement id, and the picker checks below see it as
            // well.
            if (ProductInfo.curProduct.productId == 31 || ProductInfo.curProduct.productId == 35) {
                ProductInfo.setCurProduct(ProductInfo.getId(0));
            }
            else if (ProductInfo.curProduct.productId == 13) {
                ProductInfo.setCurProduct(ProductInfo.getId(12));
            }
            else if (ProductInfo.curProduct.productId == 24) {
                ProductInfo.setCurProduct(ProductInfo.getId(20));
            }

            // The request is asynchronous: variants, intro and footer are drawn later in its
            // success callback, while the selection pickers below are added immediately.
            getProductContent();

            if (AppInfo.largeBookEnable && ProductInfo.curProduct.productName != null &&
                    (ProductInfo.curProduct.productName.equals("book3") || ProductInfo.curProduct.productName.equals("book4"))) {
                largeBook = true;
                renderBookSizeSelection();
            }

            // At most one of these pickers is added, chosen by the id after remapping. The size
            // picker above is independent and can appear as well.
            if (ProductInfo.curProduct.productId == 12) {
                renderSanrioSelection();
            }
            else if (ProductInfo.curProduct.productId == 0) {
                renderPhotoSelection();
            }
            else if (ProductInfo.curProduct.productId == 20) { // calendar
                renderCalendarSelection();
            }
        }
        catch (Exception e) {
            // Any exception while building the page restarts the app, but only if the fragment
            // still has an activity.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        if (mView != null) {
            // Removes the intro blocks built by renderIntro before the base class tears down the
            // view. This includes their click listeners, which capture URLs and product ids.
            LinearLayout introContainer = (LinearLayout) mView.findViewById(R.id.product_introduction_intro_content);
            if (introContainer != null) {
                introContainer.removeAllViews();
            }
        }
        super.onDestroyView();
    }

    /**
     * Static, so it reads only shared state: the variant id set by updateVariantContent, the
     * static qty, and the stored user token. The token is an empty string when none is saved.
     */
    public static void addToCart(final boolean buyNow) {
        Log.e("snake", "add to cart, variant_id = " + ProductInfo.curProduct.variant_id);
        Map<String, String> params = new HashMap<>(5);
        params.put("app", "0");
        params.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        params.put("variant_id", String.valueOf(ProductInfo.curProduct.variant_id));
        params.put("qty", String.valueOf(qty));
        params.put("token", Main.localStorage.getString("userToken", ""));

        Util.ajaxArgs args = new Util.ajaxArgs(ServerURL.ADD_TO_CART, params, null, 0);
        Util.ajaxCallback callback = new Util.ajaxCallback() {
            @Override
            public void success(String rsp) {
                try {
                    JSONObject data = new JSONObject(rsp);
                    // flag 0 means success, and 2 means the token was rejected; every other value
                    // shows the generic network error.
                    int flag = data.getInt("flag");
                    if (flag == 0) {
                        // On success the cart event is recorded and the cart list refreshed. Then
                        // buyNow decides between opening the cart and staying on the page with a
                        // toast.
                        Util.EventAddToCart(currentContext.getContext(), ProductInfo.curProduct.variant_name, ProductInfo.curProduct.variant_id);
                        Main.getCartList(2);
                        if (buyNow) {
                            Main.navigate("Cart", 1);
                        }
                        else {
                            Util.showToast(mView, "成功加入購物車");
                        }
                    }
                    else if (flag == 2) {
                        new Alert("alert")
                                .setMsgId(R.string.alert_get_token_fail)
                                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        // Before going to the login form, the current page and a
                                        // token-failure flag are saved in AppInfo.
                                        AppInfo.nextPage = Main.curPage;
                                        AppInfo.tokenFailed = true;
                                        Main.navigate("LoginFormP", 1, false);
                                    }
                                }).show();
                    }
                    else {
                        showNetworkError(R.string.network_error_msg);
                    }
                }
                catch (JSONException e) {
                    // A response that is not valid JSON is only printed, with no alert. The
                    // spinner still stops in complete.
                    e.printStackTrace();
                }
            }
            @Override
            public void error(int status) {
                showNetworkError(R.string.network_error_msg);
            }
            @Override
            public void timeout(int errCode) {
                showNetworkError(R.string.login_form_loginNetworkTimeoutMsg);
            }
            @Override
            public void onProgress(int loaded) {}
            @Override
            public void complete() {
                // complete stops the spinner, whichever of success, error or timeout ran before
                // it.
                Main.mSpinner.stop();
            }
        };

        Util.ajax(args, callback);
    }

    /**
     * Requests this product's intro, variants and slide media. The country is always TW. Every
     * failure ends in a retry alert that cannot be dismissed, and its button restarts the spinner
     * and calls this method again.
     */
    void getProductContent() {
        Map<String, String> params = new HashMap<>(4);
        params.put("app", "0");
        params.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        params.put("product_id", String.valueOf(ProductInfo.curProduct.productId));
        params.put("country", "TW");

        Util.ajaxArgs args = new Util.ajaxArgs(ServerURL.GET_PRODUCT_CONTENT, params, null, 0);
        Util.ajaxCallback callback = new Util.ajaxCallback() {
            @Override
            public void success(String rsp) {

                try {
                    JSONObject data = new JSONObject(rsp);

                    // Rendering runs only when parsing succeeded. renderVariant must come first
                    // because it creates the banner that the slide lists drive, and renderFooter
                    // stops the spinner started in onCreateView.
                    if (updateProductContent(data)) {
                        Main.getCartList(2);
                        renderVariant();
                        renderIntro();
                        renderFooter();
                        Util.updateLog("User choose product " + ProductIntroInfo.title);
                    }
                    else {
                        Main.mSpinner.stop();
                        new Alert("alert")
                                .setMsgId(R.string.network_error_msg)
                                .setLeftButton("重試", new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        Log.e("snake", "retry");
                                        Main.mSpinner.start();
                                        getProductContent();
                                    }})
                                .setUnDismissible()
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that fails to parse is routed to error(0), so the user gets the
                    // same retry alert as for an HTTP error.
                    error(0);
                }
            }
            @Override
            public void error(int status) {
                // If the fragment is no longer attached, nothing is shown, so no alert or spinner
                // change happens after the page has left.
                if (!isAdded()) { return; }
                Main.mSpinner.stop();
                new Alert("alert")
                        .setMsgId(R.string.network_error_msg)
                        .setLeftButton("重試", new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Log.e("snake", "retry");
                                Main.mSpinner.start();
                                getProductContent();
                            }})
                        .setUnDismissible()
                        .show();
            }
            @Override
            public void timeout(int errCode) {
                if (!isAdded()) { return; }
                Main.mSpinner.stop();
                new Alert("alert")
                        .setMsgId(R.string.network_timeout_msg)
                        .setLeftButton("重試", new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Log.e("snake", "retry");
                                Main.mSpinner.start();
                                getProductContent();
                            }})
                        .setUnDismissible()
                        .show();
            }
            @Override
            public void onProgress(int loaded) {}
            @Override
            public void complete() {
            }
        };

        Util.ajax(args, callback);
    }

    /**
     * Rebuilds ProductIntroInfo from the response's data object. Each list is replaced with a new
     * ArrayList, so a retried request does not append duplicates. It returns false on the first
     * JSONException, and any fields assigned before that point keep their new values.
     */
    boolean updateProductContent(JSONObject rspData) {
        try {
            JSONObject data = rspData.getJSONObject("data");

            // The required keys are data, type, intro, variants, slide_show_media and each
            // variant's variant_id. A missing one throws and makes the method return false; the
            // other keys fall back to defaults.
            ProductIntroInfo.title = Util.getJSONString(data, "title", "");
            ProductIntroInfo.title2 = Util.getJSONString(data, "title2", "");
            ProductIntroInfo.type = data.getInt("type"); // 0:自製商品 1:非自製商品
            ProductIntroInfo.default_variant_index = Util.getJSONInt(data, "default_variant_index", 0);

            JSONArray intro = data.getJSONArray("intro");
            ProductIntroInfo.productIntros = new ArrayList<>();
            for (int i = 0; i < intro.length() ; i++) {
                ProductIntroInfo.ProductIntro pi = new ProductIntroInfo.ProductIntro();
/*
 * 0: 圖片說明    (url)
 * 1: 文字說明    (text)
 * 2: 無圖區塊    (fillColor,height)
 * 3: 外連圖片說明  (url)
 * 4: 影音說明    (url, aspect)
 * 5: 外連文字說明  (text)
 * 7: 其他商品    (product id)
 */
                pi.p_id = i;
                // A block without a type gets 100. No case in renderIntro matches 100, so the
                // block is parsed but draws nothing.
                pi.type = Util.getJSONInt(intro.getJSONObject(i), "type", 100);
                pi.content = Util.getJSONString(intro.getJSONObject(i), "content", "");
                // Only blocks of types other than 0, 1 and 2 read dist_url. Types 3 and 5 use it
                // as a link, and type 7 uses it as a product id.
                if (pi.type == 0 || pi.type == 1 || pi.type == 2) {
                    pi.dist_url = "";
                }
                else {
                    pi.dist_url = Util.getJSONString(intro.getJSONObject(i), "dist_url", "");
                }

                // Left and right padding as percentages of the page width. An absent key gives 0
                // and 0; a present but empty array also leaves 0 and 0, because new int arrays
                // start at zero.
                pi.paddingH = new int[2];
                if (intro.getJSONObject(i).has("paddingH")) {
                    if (intro.getJSONObject(i).getJSONArray("paddingH").length() > 0) {
                        pi.paddingH[0] = intro.getJSONObject(i).getJSONArray("paddingH").getInt(0);
                        pi.paddingH[1] = intro.getJSONObject(i).getJSONArray("paddingH").getInt(1);
                    }
                }
                else {
                    pi.paddingH[0] = 0;
                    pi.paddingH[1] = 0;
                }
                pi.marginV = Util.getJSONInt(intro.getJSONObject(i), "marginV", 0);
                // Only blocks that are not types 0, 2, 3 or 4 read kern, and renderIntro passes it
                // to Util.parseText for its text blocks.
                if (pi.type == 0 || pi.type == 2 || pi.type == 3 || pi.type == 4) {
                    pi.kern = 0;
                }
                else {
                    pi.kern = Util.getJSONInt(intro.getJSONObject(i), "kern", 0);
                }
                pi.aspect = new int[2];
                // Only type 4 and types outside this list read aspect, with 1:1 as the default.
                // renderIntro uses it for type 4 as the video's width and height.
                if (pi.type == 0 || pi.type == 1 || pi.type == 2 || pi.type == 3 || pi.type == 5 || pi.type == 6) {
                    pi.aspect[0] = 1;
                    pi.aspect[1] = 1;
                }
                else {
                    if (intro.getJSONObject(i).has("aspect")) {
                        JSONArray aspectlist = intro.getJSONObject(i).getJSONArray("aspect");
                        if (aspectlist.length() > 0) {
                            pi.aspect[0] = aspectlist.getInt(0);
                            pi.aspect[1] = aspectlist.getInt(1);
                        }
                    }
                    else {
                        pi.aspect[0] = 1;
                        pi.aspect[1] = 1;
                    }
                }
                // aspect_i is the image box's width:height, used by renderIntro to compute each
                // block's height. Text and color-box types fix it at 1:1.
                pi.aspect_i = new int[2];
                if (pi.type == 1 || pi.type == 2 || pi.type == 5 || pi.type == 6) {
                    pi.aspect_i[0] = 1;
                    pi.aspect_i[1] = 1;
                }
                else {
                    if (intro.getJSONObject(i).has("aspect_i")) {
                        JSONArray aspectlist = intro.getJSONObject(i).getJSONArray("aspect_i");
                        if (aspectlist.length() > 0) {
                            pi.aspect_i[0] = aspectlist.getInt(0);
                            pi.aspect_i[1] = aspectlist.getInt(1);
                        }
                    }
                    else {
                        pi.aspect_i[0] = 1;
                        pi.aspect_i[1] = 1;
                    }
                }
                ProductIntroInfo.productIntros.add(pi);
            }

            JSONArray variants = data.getJSONArray("variants");
            ProductIntroInfo.variants = new ArrayList<>();
            for (int i = 0; i < variants.length() ; i++) {
                ProductIntroInfo.Variant v = new ProductIntroInfo.Variant();
                // v_id is the variant's position in the list. renderVariant uses that same
                // position as each radio button's id.
                v.v_id = i;
                v.variant_id = variants.getJSONObject(i).getInt("variant_id");
                if (variants.getJSONObject(i).has("price_text")) {
                    v.price_text = variants.getJSONObject(i).getString("price_text");
                }
                else {
                    v.price_text = "";
                }
                if (variants.getJSONObject(i).has("del_price_text")) {
                    v.del_price_text = variants.getJSONObject(i).getString("del_price_text");
                }
                else {
                    v.del_price_text = "";
                }
                // add_text is allocated only when the JSON array is non-empty, and then it is
                // filled element by element.
                if (variants.getJSONObject(i).has("add_text")) {
                    int length = variants.getJSONObject(i).getJSONArray("add_text").length();
                    if (length > 0) {
                        v.add_text = new String[length];
                    }
                    for (int idx = 0; idx < length; idx++) {
                        v.add_text[idx] = variants.getJSONObject(i).getJSONArray("add_text").getString(idx);
                    }
                }
                if (variants.getJSONObject(i).has("discount_info")) {
                    v.discount_info = variants.getJSONObject(i).getString("discount_info");
                }
                else {
                    v.discount_info = "";
                }
                // The badge needs both text and color, and the color is stored without a leading
                // "#". updateVariantContent adds the "#" before parsing it.
                if (variants.getJSONObject(i).has("discount_badge")) {
                    v.discount_badge_text = variants.getJSONObject(i).getJSONObject("discount_badge").getString("text");
                    v.discount_badge_color = variants.getJSONObject(i).getJSONObject("discount_badge").getString("color");
                }
                else {
                    v.discount_badge_text = "";
                    v.discount_badge_color = "";
                }
                // A missing qty counts as 0. renderVariant then disables that variant's button,
                // and updateVariantContent shows the sold-out label for type 1 products.
                if (variants.getJSONObject(i).has("qty")) {
                    v.qty = variants.getJSONObject(i).getInt("qty");
                }
                else {
                    v.qty = 0;
                }
                if (variants.getJSONObject(i).has("title")) {
                    v.title = variants.getJSONObject(i).getString("title");
                }
                else {
                    v.title = "";
                }
                // slide_index is the banner page to show when this variant is selected; the
                // default is the first slide.
                if (variants.getJSONObject(i).has("slide_index")) {
                    v.slide_index = variants.getJSONObject(i).getInt("slide_index");
                }
                else {
                    v.slide_index = 0;
                }
                ProductIntroInfo.variants.add(v);
            }

            // Each slide gets its list position as its id. A missing type defaults to 100, a
            // missing url or dest_url to an empty string, and a missing aspect or aspect_i to 1:1.
            JSONArray slideShowMedia = data.getJSONArray("slide_show_media");
            ProductIntroInfo.slideShows = new ArrayList<>();
            for (int i = 0; i < slideShowMedia.length(); i++) {
                ProductIntroInfo.SlideShow ss = new ProductIntroInfo.SlideShow();
                ss.s_id = i;
                if (slideShowMedia.getJSONObject(i).has("type")) {
                    ss.type = slideShowMedia.getJSONObject(i).getInt("type");
                }
                else {
                    ss.type = 100;
                }
                if (slideShowMedia.getJSONObject(i).has("url")) {
                    ss.url = slideShowMedia.getJSONObject(i).getString("url");
                }
                else {
                    ss.url = "";
                }
                if (slideShowMedia.getJSONObject(i).has("dest_url")) {
                    ss.dest_url = slideShowMedia.getJSONObject(i).getString("dest_url");
                }
                else {
                    ss.dest_url = "";
                }

                ss.aspect = new int[2];

                if (slideShowMedia.getJSONObject(i).has("aspect")) {
                    JSONArray aspectlist = slideShowMedia.getJSONObject(i).getJSONArray("aspect");
                    if (aspectlist.length() > 0) {
                        ss.aspect[0] = aspectlist.getInt(0);
                        ss.aspect[1] = aspectlist.getInt(1);
                    }
                }
                else {
                    ss.aspect[0] = 1;
                    ss.aspect[1] = 1;
                }
                ss.aspect_i = new int[2];
                if (slideShowMedia.getJSONObject(i).has("aspect_i")) {
                    JSONArray aspectlist = slideShowMedia.getJSONObject(i).getJSONArray("aspect_i");
                    if (aspectlist.length() > 0) {
                        ss.aspect_i[0] = aspectlist.getInt(0);
                        ss.aspect_i[1] = aspectlist.getInt(1);
                    }
                }
                else {
                    ss.aspect_i[0] = 1;
                    ss.aspect_i[1] = 1;
                }
                ProductIntroInfo.slideShows.add(ss);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Static so that addToCart's static callbacks can use it. The OK button only logs the click,
     * and the user stays on the page.
     */
    static void showNetworkError(int msgId) {
        new Alert("alert")
                .setMsgId(msgId)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        Log.e("snake", "click alert");
                    }})
                .show();
    }

    void renderHeader() {
        // The back target depends on Main.prevPage: Cart when the page was opened from the cart,
        // otherwise ChooseProduct. The button label comes from AppInfo.pageName for that target.
        String prePage = Main.prevPage.equals("Cart")?"Cart":"ChooseProduct";
        Header header = (Header) mView.findViewById(R.id.product_introduction_header);
        header.setPrevButton(AppInfo.pageName.get(prePage), new Header.HeaderListener() {
            @Override
            public void onClick() {
                Main.navigate(prePage, -1);
            }
        }).setNextCartButton(new Header.HeaderListener() {
            @Override
            public void onClick() {
                Main.navigate("Cart", 1);
            }
        }).setTitle(R.string.product_intro_title).updateBadgeCount(badgeCount);
    }

    /**
     * Called last in the render sequence, so it also stops the loading spinner. A type 0 product
     * gets a center button that starts customizePhotoProduct; any other type gets setEcoFooter.
     */
    void renderFooter() {
        Footer footer = (Footer) mView.findViewById(R.id.product_introduction_footer);
        Main.mSpinner.stop();
        if (ProductIntroInfo.type == 0) {
            footer.setCenterButton("開始製作", new Footer.FooterListener() {
                @Override
                public void onClick() {
                    customizePhotoProduct();
                }
            });
        }
        else {
            footer.setEcoFooter();
        }
    }

    /**
     * Fetches stock for four magnet items into AppInfo.magnetStock. A key missing from the
     * response gives 0 for that slot. On success it goes on to ChooseAlbum through goNext's
     * checks. Every failure shows a retry alert that cannot be dismissed and calls this method
     * again, which restarts the spinner itself.
     */
    void checkMagnet() {
        Main.mSpinner.start();
        Log.e("snake", "check magnet");
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("ver_no", "DROID_#_" + AppInfo.appVersion);
        params.put("app_index", AppInfo.appIndex);

        Util.ajaxArgs args = new Util.ajaxArgs(ServerURL.GET_MAGNET_ITEM, params, null, 0);

        Util.ajaxCallback callback = new Util.ajaxCallback() {

            @Override
            public void success(String rsp) {
                try {
                    // The response is trimmed before parsing, so surrounding whitespace does not
                    // break the JSONObject parse.
                    JSONObject data = new JSONObject(rsp.trim());
                    AppInfo.magnetStock[0] = Util.getJSONInt(data, "5000", 0);
                    AppInfo.magnetStock[1] = Util.getJSONInt(data, "5002", 0);
                    AppInfo.magnetStock[2] = Util.getJSONInt(data, "5004", 0);
                    AppInfo.magnetStock[3] = Util.getJSONInt(data, "5005", 0);

                    goNext("ChooseAlbum");
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Alert("alert")
                            .setMsgId(R.string.network_timeout_msg)
                            .setLeftButton("重試", new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Log.e("snake", "retry");
                                    checkMagnet();
                                }})
                            .setUnDismissible()
                            .show();
                }
            }
            @Override
            public void error(int status) {
                new Alert("alert")
                        .setMsgId(R.string.network_error_msg)
                        .setLeftButton("重試", new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Log.e("snake", "retry");
                                checkMagnet();
                            }})
                        .setUnDismissible()
                        .show();
            }
            @Override
            public void timeout(int errCode) {
                new Alert("alert")
                        .setMsgId(R.string.network_error_msg)
                        .setLeftButton("重試", new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Log.e("snake", "retry");
                                checkMagnet();
                            }})
                        .setUnDismissible()
                        .show();
            }
            @Override
            public void onProgress(int loaded) {}
            @Override
            public void complete() {
                Main.mSpinner.stop();
            }
        };
        Util.ajax(args, callback);
    }

    void renderVariant() {
        // Builds the banner pager, its page dots, the sold-out label and the variant block. It
        // reads the ProductIntroInfo lists, so it must run after updateProductContent has returned
        // true.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout variantContainer = (LinearLayout) mView.findViewById(R.id.product_introduction_variant_content);
        // The variant block is inflated without a parent and added to variantContainer only at the
        // end, after all its fields and radio buttons are set.
        final View variantItem = inflater.inflate(R.layout.product_introduction_variant_item, null);
        variantContainer.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);

        mBanner = (ViewPagerCustomDuration)mView.findViewById(R.id.product_introduction_banner);
        mBanner.setScrollDurationFactor(1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mBanner.getLayoutParams();
        // The banner is a square with the side of bannerImageSize, which is the page width.
        lp.width = lp.height = bannerImageSize;
        mBanner.setLayoutParams(lp);

        // Side padding centers a narrower banner. Here bannerImageSize equals pageWidth, so for
        // example (1080 - 1080) / 2 = 0.
        int bannerMargin = (DimensionInfo.layout.pageWidth - bannerImageSize) / 2;
        mBanner.setPadding(bannerMargin, 0, bannerMargin, 0);

        mAdapter = new VariantViewPagerAdapter(getChildFragmentManager());
        mBanner.setAdapter(mAdapter);
        // Keeps up to ten pages on each side of the current one alive, so their images are not
        // reloaded while swiping.
        mBanner.setOffscreenPageLimit(10);

        pagerOffset = (float) bannerMargin / (float) bannerImageSize;

        mBanner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPix) {
            }
            @Override
            public void onPageSelected(int position) {
                // Dots are found by their "dot-i" tags, set when they are created below. Only the
                // dot matching the selected page gets the main color, and all the others turn
                // gray.
                for (int i = 0; i < ProductIntroInfo.slideShows.size(); i++) {
                    TextView dot = (TextView) mView.findViewWithTag("dot-" + i);
                    if (position == i) {
                        dot.setTextColor(getResources().getColor(R.color.colorMain));
                    }
                    else {
                        dot.setTextColor(getResources().getColor(R.color.DotGray));
                    }
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // ViewPager reports 1 for dragging and 0 for idle. Both set the same duration
                // factor, the value set at the start of this method.
                if (state == 1) {
                    mBanner.setScrollDurationFactor(1);
                }
                else if (state == 0) {
                    mBanner.setScrollDurationFactor(1);
                }
            }
        });

        LinearLayout dotsContainer = (LinearLayout) mView.findViewById(R.id.product_introduction_banner_indicator);

        // With a single slide the indicator is hidden, because there is nothing to page through.
        if (ProductIntroInfo.slideShows.size() == 1) {
            dotsContainer.setVisibility(View.GONE);
        }

        for (int i = 0; i < ProductIntroInfo.slideShows.size(); i++) {
            TextView textDot = new TextView(getContext());
            FontManager.markAsIconContainer(textDot);
            textDot.setTag("dot-" + i);
            textDot.setText(R.string.circle_r);
            if (i == 0) {
                textDot.setTextColor(getResources().getColor(R.color.colorMain));
            }
            else {
                textDot.setTextColor(getResources().getColor(R.color.DotGray));
            }
            textDot.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.dotFont);
            // Each dot is twice the dot font size wide and one small icon high, so the dots sit
            // evenly spaced in a row.
            textDot.setWidth(DimensionInfo.font.dotFont * 2);
            textDot.setHeight(DimensionInfo.font.smallIcon);
            textDot.setPadding(0, 0, 0, 0);
            textDot.setGravity(Gravity.CENTER);
            dotsContainer.addView(textDot);
        }

        mSoldOut = (TextView) mView.findViewById(R.id.variant_sold_out);
        mSoldOut.setText("已售完");
        mSoldOut.setTextColor(Color.BLACK);
        mSoldOut.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.variantSoldOut);
        FrameLayout.LayoutParams lpSold = (FrameLayout.LayoutParams)mSoldOut.getLayoutParams();
        // The sold-out label is a square 1/2.5 of the banner size, for example round(1080 / 2.5) =
        // 432 px.
        lpSold.width = Math.round((float) bannerImageSize / 2.5f);
        lpSold.height = Math.round((float) bannerImageSize / 2.5f);
        mSoldOut.setLayoutParams(lpSold);

        TextView mTitle = (TextView) variantItem.findViewById(R.id.product_intro_variant_title);
        TextView mTitle2 = (TextView) variantItem.findViewById(R.id.product_intro_variant_title2);
        TextView mSpec = (TextView) variantItem.findViewById(R.id.product_intro_variant_spec);
        mTitle.setText(ProductIntroInfo.title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.variantTitle);
        // The second title is set only when it is non-empty; otherwise the view keeps its layout
        // defaults.
        if (!ProductIntroInfo.title2.equals("")) {
            mTitle2.setText(ProductIntroInfo.title2);
            mTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.variantContent);
        }

        // The block first shows variant 0. The radio group's listener is attached only after the
        // initial check below, so that initial check does not call this again.
        updateVariantContent(0, variantItem);

        // The radio choices appear only for two or more variants. A single variant hides the spec
        // view, and variant 0 stays selected.
        if (ProductIntroInfo.variants.size() > 1) {
            mSpec.setVisibility(View.VISIBLE);
            mSpec.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.variantContent);
            LinearLayout.LayoutParams lpSpec = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpSpec.setMargins(0, itemMargin, 0, 0);
            mSpec.setLayoutParams(lpSpec);

            mRadioGroup = (RadioGroup) variantItem.findViewById(R.id.product_intro_variant_radioGroup);
            int checkIdx = ProductIntroInfo.default_variant_index;
            for (int i = 0; i < ProductIntroInfo.variants.size(); i++) {
                RadioButton button = new RadioButton(getContext());
                button.setText(ProductIntroInfo.variants.get(i).title);
                button.setButtonDrawable(null);
                button.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                // Each button's id is its list index, so the checkedId the listener receives
                // indexes ProductIntroInfo.variants directly.
                button.setId(i);
                // A variant with no stock is disabled. If the default selection falls on it, the
                // selection moves one index forward; for example, a default of 1 with variant 1 at
                // qty 0 checks variant 2.
                if (ProductIntroInfo.variants.get(i).qty <= 0) {
                    if (checkIdx == i) { checkIdx++; }
                    button.setEnabled(false);
                }
                button.setBackgroundResource(R.drawable.variant_selector);
                button.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.variant_text_selector));
                RadioGroup.LayoutParams lp1 = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp1.setMargins(0, itemMargin, 0, 0);
                button.setLayoutParams(lp1);
                mRadioGroup.addView(button);
            }

            // If the moved index runs past the last variant, no button is checked and the banner
            // stays on its first page.
            if (checkIdx < ProductIntroInfo.variants.size()) {
                mRadioGroup.check(mRadioGroup.getChildAt(checkIdx).getId());
                int slide_index = ProductIntroInfo.variants.get(checkIdx).slide_index;
                // The banner jumps to the slide of the initially checked variant.
                mBanner.setCurrentItem(slide_index);
            }

            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    updateVariantContent(checkedId, variantItem);
                    // Another variant has its own stock: the quantity starts again at 1.
                    if (ProductIntroInfo.type == 1) {
                        ((Footer) mView.findViewById(R.id.product_introduction_footer)).resetEcoQty();
                    }
                    int slide_index = ProductIntroInfo.variants.get(checkedId).slide_index;
                    // The second argument false makes the banner switch to the variant's slide
                    // without a scroll animation.
                    mBanner.setCurrentItem(slide_index, false);
                }
            });
        }
        else {
            mSpec.setVisibility(View.GONE);
        }
        variantContainer.addView(variantItem);
    }

    /**
     * Copies the chosen variant's id and title into ProductInfo.curProduct, which addToCart later
     * sends, and fills the price, discount and extra-text views of the given block. checkedId must
     * be a valid index into ProductIntroInfo.variants.
     */
    void updateVariantContent(int checkedId, View variantContent_) {
        Log.e("snake", "updateVariantContent");
        ProductInfo.curProduct.variant_id = ProductIntroInfo.variants.get(checkedId).variant_id;
        ProductInfo.curProduct.variant_name = ProductIntroInfo.variants.get(checkedId).title;

        if (ProductIntroInfo.type == 1) { // 非自製商品
            // Only type 1 products track variantQty and the sold-out label. A qty of 0 or below
            // shows the label and any positive qty hides it.
            variantQty = ProductIntroInfo.variants.get(checkedId).qty;
            boolean qtyZero = variantQty <= 0;

            if (ProductIntroInfo.variants.size() >= 1 && mSoldOut != null) {
                if (qtyZero) {
                    mSoldOut.setVisibility(View.VISIBLE);
                }
                else {
                    mSoldOut.setVisibility(View.GONE);
                }
            }
        }

        // The struck-out price and the discount info share this layout: a left and bottom margin
        // of itemMargin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(itemMargin, 0, 0, itemMargin);

        TextView textPrice = (TextView) variantContent_.findViewById(R.id.product_intro_variant_price);
        TextView textDelPrice = (TextView) variantContent_.findViewById(R.id.product_intro_variant_del_price);
        TextView textBadge = (TextView) variantContent_.findViewById(R.id.product_intro_variant_badge);
        TextView textInfo = (TextView) variantContent_.findViewById(R.id.product_intro_variant_discount_info);
        TextView textAddText = (TextView) variantContent_.findViewById(R.id.product_intro_variant_add_text);

        textPrice.setText(ProductIntroInfo.variants.get(checkedId).price_text);
        textPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.variantPrice);

        if (!ProductIntroInfo.variants.get(checkedId).del_price_text.equals("")) {
            textDelPrice.setText(ProductIntroInfo.variants.get(checkedId).del_price_text);
            // The secondary texts use three quarters of the price font, for example round(40 ×
            // 0.75) = 30 px.
            textDelPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round((float)DimensionInfo.font.variantPrice * 0.75f));
            textDelPrice.setLayoutParams(lp);
            // The strike-through flag is ORed into the existing paint flags, so the other flags
            // are kept.
            textDelPrice.setPaintFlags(textDelPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // The badge and its info text are set only when discount_info is non-empty. The badge
        // color gets a "#" prefix because the server sends hex digits without it.
        if (!ProductIntroInfo.variants.get(checkedId).discount_info.equals("")) {
            textBadge.setBackgroundColor(Color.parseColor("#".concat(ProductIntroInfo.variants.get(checkedId).discount_badge_color)));
            textBadge.setText(ProductIntroInfo.variants.get(checkedId).discount_badge_text);
            textBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round((float)DimensionInfo.font.variantPrice * 0.75f));
            textBadge.setPadding(ChooseProduct.gridPadding, 0, ChooseProduct.gridPadding, 0);
            textInfo.setText(ProductIntroInfo.variants.get(checkedId).discount_info);
            textInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round((float)DimensionInfo.font.variantPrice * 0.75f));
            textInfo.setLayoutParams(lp);
        }
        // The extra lines are joined with newlines in one text view; for example {"A", "B"}
        // becomes "A\nB".
        if (ProductIntroInfo.variants.get(checkedId).add_text.length > 0) {
            StringBuilder stringBuilder = new StringBuilder(ProductIntroInfo.variants.get(checkedId).add_text[0]);
            for (int i = 1; i < ProductIntroInfo.variants.get(checkedId).add_text.length; i++) {
                stringBuilder.append("\n").append(ProductIntroInfo.variants.get(checkedId).add_text[i]);
            }
            textAddText.setText(stringBuilder.toString());
            textAddText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.variantAddTxt);
        }
    }

    /**
     * Turns each parsed intro block into a view appended to the intro container, in list order.
     * Padding and top margin are percentages of the page width: with pageWidth 1080, paddingH {5,
     * 5} gives 54 px on each side and marginV 3 gives round(32.4) = 32 px at the top.
     */
    void renderIntro() {
        ArrayList<ProductIntroInfo.ProductIntro> intro = ProductIntroInfo.productIntros;
        if (intro.size() > 0) {
            LinearLayout introContainer = (LinearLayout) mView.findViewById(R.id.product_introduction_intro_content);
            float pageWidth = (float)DimensionInfo.layout.pageWidth;
            for (int i = 0; i < intro.size(); i++) {

                int inC_paddingLeft = Math.round(pageWidth * (float)intro.get(i).paddingH[0] / 100.0f);
                int inC_paddingRight = Math.round(pageWidth * (float)intro.get(i).paddingH[1] / 100.0f);
                int inC_margin_top = Math.round(pageWidth * (float)intro.get(i).marginV / 100.0f);
                final int newWidth = Math.round(pageWidth);
                // Every block is page-wide, and its height follows aspect_i as width:height. For
                // example, 1080 with {4, 3} gives round(1080 × 3 / 4) = 810.
                final int newHeight = Math.round(newWidth * ((float) intro.get(i).aspect_i[1] * 1.0f / (float) intro.get(i).aspect_i[0]));
/*
 * 0: 圖片說明    (url)
 * 1: 文字說明    (text)
 * 2: 無圖區塊    (fillColor,height)
 * 3: 外連圖片說明  (url)
 * 4: 影音說明    (url, aspect)
 * 5: 外連文字說明  (text)
 * 7: 其他商品    (product id)
 */
                switch (intro.get(i).type) {
                    case 0:
                        // The view is added to the container before its size and source are set,
                        // and then its padding is applied.
                        PicassoView picassoView = new PicassoView(getContext());
                        introContainer.addView(picassoView);
                        picassoView.setSize(newWidth, newHeight);
                        picassoView.setSource(intro.get(i).content);
                        picassoView.setPadding(inC_paddingLeft, inC_margin_top, inC_paddingRight, 0);
                        break;
                    case 1:
                        TextView text = new TextView(getContext());
                        introContainer.addView(text);
                        Util.parseText(text, intro.get(i).content, intro.get(i).kern);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.variantContent);
                        text.setPadding(inC_paddingLeft, inC_margin_top, inC_paddingRight, 0);
                        break;
                    case 2:
                        // The content is expected to be "color,height", and the height is doubled.
                        // For example, "FFFFFF,10" makes a white box 1080 wide and 20 px tall.
                        String[] dis = intro.get(i).content.split(",");
                        float mHeight = (float) Integer.parseInt(dis[1]) * 2.0f;
                        LinearLayout wSpace = new LinearLayout(getContext());
                        wSpace.setPadding(inC_paddingLeft, inC_margin_top, inC_paddingRight, 0);
                        View blackBox = new View(getContext());
                        wSpace.addView(blackBox);
                        blackBox.setBackgroundColor(Color.parseColor("#" + dis[0]));
                        // The box already has layout params at this point, because addView gave it
                        // its parent's default params.
                        blackBox.getLayoutParams().width = newWidth;
                        blackBox.getLayoutParams().height = (int) mHeight;
                        introContainer.addView(wSpace);
                        break;
                    case 3:
                        final String url_3 = intro.get(i).dist_url;
                        picassoView = new PicassoView(getContext());
                        introContainer.addView(picassoView);
                        picassoView.setSize(newWidth, newHeight);
                        picassoView.setSource(intro.get(i).content);
                        picassoView.setPadding(inC_paddingLeft, inC_margin_top, inC_paddingRight, 0);
                        // An image that opens dist_url through Util.openLink when tapped.
                        picassoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.openLink(url_3);
                            }
                        });
                        break;
                    case 4:
                        // Copies aspect and dist_url into finals so the click listener can pass
                        // the video's size and URL to showVideo.
                        final int[] aspect_4 = intro.get(i).aspect;
                        final String dist_url_4 = intro.get(i).dist_url;
                        picassoView = new PicassoView(getContext());
                        introContainer.addView(picassoView);
                        picassoView.setSize(newWidth, newHeight);
                        picassoView.setSource(intro.get(i).content);
                        picassoView.setPadding(inC_paddingLeft, inC_margin_top, inC_paddingRight, 0);
                        picassoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showVideo(String.valueOf(aspect_4[0]), String.valueOf(aspect_4[1]), dist_url_4);
                            }
                        });
                        break;
                    case 5:
                        final String url_5 = intro.get(i).dist_url;
                        text = new TextView(getContext());
                        introContainer.addView(text);
                        Util.parseText(text, intro.get(i).content, intro.get(i).kern);
                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.variantContent);
                        text.setPadding(inC_paddingLeft, inC_margin_top, inC_paddingRight, 0);
                        text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Util.openLink(url_5);
                            }
                        });
                        break;
                    case 7:
                        final String url_7 = intro.get(i).dist_url;
                        text = new TextView(getContext());
                        introContainer.addView(text);
                        Util.parseText(text, intro.get(i).content, intro.get(i).kern);
                        text.setPadding(inC_paddingLeft, inC_margin_top, inC_paddingRight, 0);
                        text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // For this type dist_url holds a numeric product id. The tap makes
                                // that product current and hands its position in
                                // ProductInfo.productIds to ChooseProduct.setProduct.
                                ProductInfo.setCurProductWithProductId(Integer.parseInt(url_7));
                                ChooseProduct.setProduct(ProductInfo.productIds.indexOf(Integer.parseInt(url_7)));
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
            // Adds itemPadding below the last block, only when there was at least one block.
            introContainer.setPadding(0, 0, 0, itemPadding);
        }
    }

    /**
     * Static, so it reaches the page's view through currentContext. If the overlay cannot be found
     * yet, it tries again every 250 ms until it can. Once found, it sets up the WebView after 200
     * ms, sizes it to the page width at the video's ratio, and shows the overlay.
     */
    public static void showVideo(final String videoWidth, final String videoHeight, String videoURL) {
        final FrameLayout overlay = (FrameLayout)currentContext.getView().findViewById(R.id.product_introduction_video_overlay);
        if (overlay != null) {
            final WebView webView = (WebView) overlay.findViewById(R.id.product_introduction_video_overlay_web);
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    setUpWebViewDefaults(webView);
                    // The ratio is height over width. For example, width "16" and height "9" on a
                    // 1080 page give round(1080 × 0.5625) = 608 px.
                    float videoRatio = Float.parseFloat(videoHeight) / Float.parseFloat(videoWidth);
                    int newHeight = Math.round(DimensionInfo.layout.pageWidth * videoRatio);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DimensionInfo.layout.pageWidth, newHeight, Gravity.CENTER_VERTICAL);
                    webView.setLayoutParams(params);
                    // The video player page receives its size and source as query parameters
                    // appended to ServerURL.SHOW_VIDEO_APP.
                    String loadURL = ServerURL.SHOW_VIDEO_APP + "?video_width=" + videoWidth + "&video_height=" + videoHeight + "&video_url=" + videoURL;
                    webView.loadUrl(loadURL);
                    webView.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.VISIBLE);
                    overlay.clearAnimation();

                    // A tap on the overlay loads about:blank, which stops the video, hides the
                    // overlay, and makes it unclickable until showVideo sets it up again.
                    overlay.setClickable(true);
                    overlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setClickable(false);
                            webView.loadUrl("about:blank");
                            overlay.setVisibility(View.GONE);
                        }
                    });
                }
            }, 200);
        }
        else {
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    showVideo(videoWidth, videoHeight, videoURL);
                }
            }, 250);
        }
    }

    /**
     * Sets up the video WebView with JavaScript and DOM storage on and zoom controls off. The page
     * is laid out for a wide viewport and zoomed out to fit the view's width.
     */
    private static void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Disable built-in zoom
        settings.setBuiltInZoomControls(false);

        settings.setDomStorageEnabled(true);

        // Hide the zoom controls
        settings.setDisplayZoomControls(false);
        // setWebContentsDebuggingEnabled exists only from API 19 (KITKAT), so it is called only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setWebContentsDebuggingEnabled(true);
        }
        // Other webView settings
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
            public void onPageFinished(WebView view, String url) {}
            // Block navigation away from the loaded page
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView that the app handled the request, so the
                // WebView does not load the new URL itself.
                return true;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)  {
            }
        });
    }

    void renderPhotoSelection() {
        // The picker's labels come from AppInfo.photoOptionItem, and a selected index is looked up
        // in AppInfo.photoOptionPickerId. The two arrays must therefore line up entry for entry.
        LinearLayout btnContainer = (LinearLayout)mView.findViewById(R.id.product_introduction_button_wrapper);
        ArrayList items = new ArrayList(Arrays.asList(AppInfo.photoOptionItem));
        photoPicker = new NDPicker(getContext(), items, AppInfo.photoPickerTitle, 0);
        photoPicker.setListener(new NDPicker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int index) {
                // Stores the chosen id so goNext checks availability and version for that product,
                // not for the page's original one.
                judgeProductId = AppInfo.photoOptionPickerId[index];
                ProductInfo.setCurProduct(ProductInfo.getId(judgeProductId));
                Util.updateLog("User choose product " + ProductInfo.curProduct.productName);
                goNext("ChooseAlbum");
            }
        });
        btnContainer.addView(photoPicker);
        photoPicker.setPickerSize(0, 0);
    }

    void renderSanrioSelection() {
        LinearLayout btnContainer = (LinearLayout)mView.findViewById(R.id.product_introduction_button_wrapper);
        // The labels come from AppInfo.sanrioPickerItem, and each index maps to the id at the same
        // position in AppInfo.sanrioPickerId. goNext then checks that chosen id.
        ArrayList items = new ArrayList(Arrays.asList(AppInfo.sanrioPickerItem));
        sanrioPicker = new NDPicker(getContext(), items, AppInfo.sanrioPickerTitle, 0);
        sanrioPicker.setListener(new NDPicker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int index) {
                judgeProductId = AppInfo.sanrioPickerId[index];
                ProductInfo.setCurProduct(ProductInfo.getId(judgeProductId));
                Util.updateLog("User choose product " + ProductInfo.curProduct.productName);
                goNext("ChooseAlbum");
            }
        });
        btnContainer.addView(sanrioPicker);
        sanrioPicker.setPickerSize(0, 0);
    }

    /**
     * Builds the size picker from AppInfo.appCaps. The number of sizes comes from
     * "<name>_size_num" with a default of 1. The labels are keyed by the product name's last
     * character, so for "book3" they are "product3_select_name0", "product3_select_name1" and so
     * on.
     */
    void renderBookSizeSelection() {
        final String curProductName = ProductInfo.curProduct.productName;
        LinearLayout btnContainer = (LinearLayout)mView.findViewById(R.id.product_introduction_button_wrapper);
        ArrayList items = new ArrayList();

        for (int idx = 0; idx < Util.getJSONInt(AppInfo.appCaps, curProductName + "_size_num", 1); idx++) {
            String name = ProductInfo.curProduct.productName;
            String s = name.substring(name.length() - 1);
            items.add(Util.getJSONString(AppInfo.appCaps, "product" + s + "_select_name" + idx, ""));
        }

        sizePicker = new NDPicker(getContext(), items, AppInfo.product_intro_bookSize, 0);

        sizePicker.setListener(new NDPicker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int index) {
                // Cuts productNameS down to the text after the first character of the book
                // prefix's first occurrence. When the prefix is absent, indexOf returns -1, and
                // adding 1 gives 0, so the whole name stays.
                ProductInfo.curProduct.productNameS = ProductInfo.curProduct.productNameS.substring(ProductInfo.curProduct.productNameS.indexOf(getString(R.string.product_intro_bookPrefix)) + 1);

                // The product model defaults to the index as text when appCaps has no entry for
                // it.
                AppInfo.productModel = Util.getJSONString(AppInfo.appCaps, curProductName + "_product_model" + index, Integer.toString(index));
                // Index 0 reads the unsuffixed keys and higher indexes read the keys ending in the
                // index. Each value falls back to its current one when the key is missing.
                if (index >= 1) {
                    ProductInfo.curProduct.productNameS = Util.getJSONString(AppInfo.appCaps, curProductName + "_names" + index, ProductInfo.curProduct.productNameS);
                    ProductInfo.curProduct.price.basePrice = Util.getJSONFloat(AppInfo.appCaps, curProductName + "_price" + index, ProductInfo.curProduct.price.basePrice);
                    ProductInfo.curProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, curProductName + "_page_price" + index, ProductInfo.curProduct.price.addPrice);
                    // The discount is the base price minus the "onemore" price; for example, 800 -
                    // 600 = 200. A missing onemore key gives basePrice - basePrice = 0.
                    ProductInfo.curProduct.price.discount = ProductInfo.curProduct.price.basePrice - Util.getJSONFloat(AppInfo.appCaps, curProductName + "_onemore_price" + index, ProductInfo.curProduct.price.basePrice);
                }
                else {
                    ProductInfo.curProduct.price.basePrice = Util.getJSONFloat(AppInfo.appCaps, curProductName + "_price", ProductInfo.curProduct.price.basePrice);
                    ProductInfo.curProduct.price.addPrice = Util.getJSONFloat(AppInfo.appCaps, curProductName + "_page_price", ProductInfo.curProduct.price.addPrice);
                    ProductInfo.curProduct.price.discount = ProductInfo.curProduct.price.basePrice - Util.getJSONFloat(AppInfo.appCaps, curProductName + "_onemore_price", ProductInfo.curProduct.price.basePrice);
                }
                Util.updateLog("User choose product " + ProductInfo.curProduct.productName);
                goNext("ChooseAlbum");
            }
        });
        btnContainer.addView(sizePicker);
        sizePicker.setPickerSize(0, 0);
    }

    /**
     * Offers two fixed calendar options. The selected index picks the product id from calendarId
     * and the model string from productModel, which are aligned with the label array, and then
     * goNext checks that id.
     */
    void renderCalendarSelection() {
        LinearLayout btnContainer = (LinearLayout)mView.findViewById(R.id.product_introduction_button_wrapper);
        ArrayList<String> items = new ArrayList<>();

        final int[] calendarId = {20, 24};
        final String[] calendarItem = {
                "經典 - 雙面照片 需29張照片　　　　",
                "記事 - 背面僅月曆無照片 需15張照片"};
        final String[] productModel = {"","1"};

        items.add(calendarItem[0]);
        items.add(calendarItem[1]);

        calendarPicker = new NDPicker(getContext(), items, AppInfo.calendarPickerTitle, 0);
        calendarPicker.setListener(new NDPicker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int index) {
                judgeProductId = calendarId[index];
                ProductInfo.setCurProduct(ProductInfo.getId(judgeProductId));
                AppInfo.productModel = productModel[index];
                Util.updateLog("User choose product (id):" + judgeProductId);
                goNext("ChooseAlbum");
            }
        });
        btnContainer.addView(calendarPicker);
        calendarPicker.setPickerSize(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The system back button always returns to ChooseProduct, while the header's back button
        // can return to Cart.
        Main.navigate("ChooseProduct", -1);
    }

    /**
     * One banner page. Its position travels in the fragment arguments, so a fragment recreated by
     * the pager still knows which slide to load.
     */
    public static class PageFragment extends Fragment {
        public static PageFragment getInstance(int position) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.product_introduction_banner_item, container, false);
            return view;
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Returns before loading anything when the fragment has no activity or no page exists
            // yet, and also when there are no slides to read from.
            if (getActivity() == null || currentContext == null) {
                return;
            }
            super.onViewCreated(view, savedInstanceState);
            if (ProductIntroInfo.slideShows.size() == 0) {
                return;
            }
            int position = getArguments().getInt("position");
            PicassoView imageView = (PicassoView)view.findViewById(R.id.variant_image);
            // Each page shows its slide's image as a square of bannerImageSize, taken from
            // ProductIntroInfo.slideShows at this fragment's position.
            imageView.setSize(bannerImageSize, bannerImageSize);
            imageView.setSource(ProductIntroInfo.slideShows.get(position).url);
        }
    }

    /**
     * Supplies one PageFragment per slide in ProductIntroInfo.slideShows and keeps the live ones
     * in registeredFragments by position. Entries are added in instantiateItem and removed in
     * destroyItem.
     */
    public class VariantViewPagerAdapter extends FragmentStatePagerAdapter {
        public SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public VariantViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Finishes the pager update only while a view with the banner's id exists in
            // Main.mActivity; otherwise the pending fragment transaction is not committed.
            ViewGroup mBanner = (ViewGroup) Main.mActivity.findViewById(R.id.product_introduction_banner);
            if (mBanner != null) {
                super.finishUpdate(container);
            }
        }
        @Override
        public Fragment getItem(int position) {
            return PageFragment.getInstance(position);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }
        @Override
        public int getCount() {
            // The page count follows ProductIntroInfo.slideShows, so the adapter must be created
            // only after that list has been filled.
            return ProductIntroInfo.slideShows.size();
        }
    }
}
