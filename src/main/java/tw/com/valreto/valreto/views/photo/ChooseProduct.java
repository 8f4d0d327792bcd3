/*
 * Runs the product catalogue page. On creation it either refreshes the remote app configuration
 * and then the frame configuration, or reuses the cached configuration. It then requests
 * categories and products and shows a horizontal category tab strip above a two-column product
 * grid. On the first tab the grid opens with a full-width banner row that advances by itself and
 * loops through a wrap-around copy at each end. Picking a product, from the grid or from a product
 * banner, goes through setProduct: it makes sure storage permission is granted and the device
 * albums are scanned before setNavigator opens the product introduction page. Much of the state is
 * static and shared by the page, its adapters and the banner fragments: the current tab and
 * category, the album flags and the banner handler and timer.
 */
package tw.com.valreto.valreto.views.photo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.ViewPagerCustomDuration;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.BorderColorInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.QnAInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

import static tw.com.valreto.valreto.libs.Util.getJSONFloat;
import static tw.com.valreto.valreto.libs.Util.getJSONInt;
import static tw.com.valreto.valreto.libs.Util.getJSONString;
import static tw.com.valreto.valreto.libs.Util.setTimeout;

/**
 * Page fragment built on valreToPage. The constructor fills in the layout ids and flags that the
 * base class reads in onCreateView, and several static members serve the nested adapters and
 * fragments.
 */
public class ChooseProduct extends valreToPage
{
    /**
     * Set once the device album list is known to be loaded, either because AlbumModel.albumArray
     * already held entries or after updateAlbumPermit finishes. setNavigator polls this flag
     * before leaving the page, and the constructor clears it for each new instance.
     */
    static boolean albumReady = false;
    /**
     * Root view returned by the base class in onCreateView. renderProducts, renderTabView and
     * onDestroyView find their child views through it.
     */
    View mView;
    /**
     * Half the page width, computed in the constructor; imageSize is 90 percent of it. With a
     * 1080-pixel page width these are 540 and 486.
     */
    int mainHeight;
    int imageSize;
    /**
     * Raised by the first network failure of this instance. It makes the toast and the
     * stored-config fallback in showNetworkError run at most once per instance, and it makes
     * showInfo skip the server message from then on.
     */
    boolean warned = false;
    /**
     * Becomes true when the app-caps request reports complete, or at once when no refresh is
     * needed. showInfo shows the server message only while it is true.
     */
    boolean appCapsReady;
    /**
     * Set together with appCapsReady when the frame-config step completes or is skipped.
     */
    boolean frameConfigReady;
    /**
     * True while the background album scan started by updateAlbumPermit is running. checkAlbum
     * returns early during that time, so a second scan is not started on top of the first.
     */
    static boolean accessingAlbum = false;
    /**
     * Raised when a permanent permission denial leads to the system settings dialog. onStart
     * clears it and retries the album check if permission has been granted in the meantime; the
     * dialog's cancel button also clears it.
     */
    static boolean requestingAppSetting = false;
    /**
     * Product index whose selection was held back because storage permission was missing. onStart
     * hands it to checkAlbum after a settings round trip; -1 means no product is waiting.
     */
    static int tagG = -1;
    /**
     * The slide show, tab and grid measures are static so the static adapters and banner fragments
     * can read them. The constructor recomputes all of them from the page width.
     */
    static int slideShowHeight;
    static int tabSize;
    static int tabPadding;
    static int gridPadding;
    static int productWidth;
    static int productHeight;
    /**
     * Position of the selected tab in ProductInfo.categoryLists; 0 is the tab that carries the
     * banner row. It is static, so the selection outlives a single instance of the page.
     */
    public static int curTabIndex = 0;
    /**
     * Category id sent with each category request, kept as a string. "0" is the category used on a
     * full reload, and updateProducts keeps slide shows only for it.
     */
    public static String curCategoryId = "0";
    /**
     * Set by a tab click so that the next successful renderProducts only refreshes the existing
     * product adapter instead of rebuilding both lists.
     */
    public boolean tabNeedUpdate = false;
    /**
     * Last parsed category response. renderProducts stores it and updateProducts reads it right
     * away.
     */
    JSONObject categoryContent = null;

    /**
     * Starts the spinner, inflates the page through the base class and clears
     * AppInfo.productModel. When AppInfo.renewAppCaps is set, the chain getAppCaps,
     * getFrameConfig, renderProducts(true) fetches everything. Otherwise the cached configuration
     * is reused: both ready flags are set and only the current category is fetched with
     * renderProducts(false).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initSpinner prepares the shared spinner before it starts. The success and error paths
        // below stop it once the lists are drawn or an alert appears.
        Main.mSpinner.initSpinner();
        Main.mSpinner.start();
        mView = super.onCreateView(inflater, container, savedInstanceState);
        AppInfo.productModel = "";
        if(AppInfo.renewAppCaps){
            // Marks the app message as not yet shown before fresh caps are requested. The dialog
            // buttons in showInfo and setNavigator set it back to true.
            AppInfo.infoShown = false;
            getAppCaps();
        }else{
            // The -1 tag means no product is waiting on the album, so a finished scan does not
            // navigate anywhere.
            checkAlbum(-1);
            appCapsReady = true;
            frameConfigReady = true;
            renderProducts(false);
        }

        return mView;
    }

    /**
     * Posts the category request. On a response whose flag is 0 it rebuilds ProductInfo through
     * updateProducts and then refreshes the lists. Passing true resets the page to category "0"
     * and also asks for the category list; this is the path after fresh configuration. Passing
     * false keeps curCategoryId and asks only for its products. Every failure path stops the
     * spinner and, if the page is still attached, shows an undismissible alert whose retry button
     * repeats the call with the same argument.
     */
    void renderProducts(boolean isSlideShowsEvaluated){
        // Four request fields: app, ver_no, return_category_list and category_id. The version is
        // sent as DROID_#_ followed by AppInfo.appVersion, the same form the other requests in
        // this class use.
        Map<String, String> data = new HashMap<>(4);
        data.put("app", "0");
        data.put("ver_no", "DROID_#_"+ AppInfo.appVersion);
        if(isSlideShowsEvaluated){
            // A full reload always starts from category "0", the only category for which
            // updateProducts keeps slide shows.
            curCategoryId = "0";
            data.put("return_category_list", "1");
        }else{
            data.put("return_category_list", "0");
        }
        // The category id goes out as a string; with return_category_list "0" the server is asked
        // only for the products of this category.
        data.put("category_id", curCategoryId);
        Util.ajax(new Util.ajaxArgs(ServerURL.GET_CATEGORY, data, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String s) {
                try {
                    categoryContent = new JSONObject(s);
                    // A flag other than 0 is treated like a network error: the spinner stops and a
                    // retry alert appears.
                    if(categoryContent.getInt("flag") == 0){
                        updateProducts();
                        // Finds the tab whose categoryId matches curCategoryId; if none matches,
                        // index 0 supplies the logged category name. Because the loop does not
                        // break, the last match wins if ids repeat. For example, with ids 0, 5 and
                        // 9 and curCategoryId "9", curCate ends at 2.
                        int curCate = 0;
                        for(int i = 0; i < ProductInfo.categoryLists.size(); i++){
                            if(ProductInfo.categoryLists.get(i).categoryId == Integer.parseInt(curCategoryId)){
                                curCate = i;
                            }
                        }
                        // Main.getCartList(2) and the list-view event run on every successful
                        // load, tab switches included. parseInt assumes curCategoryId holds
                        // digits, which it does when it comes from a category id.
                        Main.getCartList(2);
                        Util.EventListView(getContext(), ProductInfo.categoryLists.get(curCate).c_name, Integer.parseInt(curCategoryId));
                        if(tabNeedUpdate){ // 切換分類只需更新商品清單
                            tabNeedUpdate = false;
                            if(mProductAdapter != null){
                                // updateData swaps in the new ProductInfo.newProducts and decides
                                // whether a banner row is shown for the selected tab. The grid
                                // then returns to its first row.
                                mProductAdapter.updateData(curTabIndex);
                            }
                            if(mRecyclerViewProduct != null){
                                mRecyclerViewProduct.scrollToPosition(0);
                            }
                        }else{
                            // Runs on the first load and on full reloads. It builds both lists
                            // with new adapters and makes the content area visible.
                            renderTabView();
                            mView.findViewById(R.id.choose_product_content).setVisibility(View.VISIBLE);
                        }
                    }else{
                        // The spinner stops before the alert so that the retry button can start it
                        // again.
                        Main.mSpinner.stop();
                        // The response may arrive after the page has been detached, so the alert
                        // is shown only while isAdded is true.
                        if(ChooseProduct.this.isAdded()){
                            new Alert("alert")
                                    .setMsgId(R.string.network_error_msg)
                                    .setLeftButton("重試", new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            Log.e("snake", "retry");
                                            Main.mSpinner.start();
                                            // The retry uses the same flag, so a full reload stays
                                            // a full reload.
                                            renderProducts(isSlideShowsEvaluated);
                                        }
                                    })
                                    .setUnDismissible()
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that fails to parse is routed into the same retry alert as a network
                    // error.
                    error(0);
                }
            }

            @Override
            public void timeout(int rid) {
                // A timeout gets the same retry flow as an error, with the timeout message
                // instead.
                Main.mSpinner.stop();
                if(ChooseProduct.this.isAdded()){
                    new Alert("alert")
                            .setMsgId(R.string.network_timeout_msg)
                            .setLeftButton("重試", new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Log.e("snake", "retry");
                                    Main.mSpinner.start();
                                    renderProducts(isSlideShowsEvaluated);
                                }
                            })
                            .setUnDismissible()
                            .show();
                }
            }

            @Override
            public void error(int rid) {
                Main.mSpinner.stop();
                if(ChooseProduct.this.isAdded()){
                    new Alert("alert")
                            .setMsgId(R.string.network_error_msg)
                            .setLeftButton("重試", new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Log.e("snake", "retry");
                                    Main.mSpinner.start();
                                    renderProducts(isSlideShowsEvaluated);
                                }
                            })
                            .setUnDismissible()
                            .show();
                }
            }

            @Override
            public void complete() {

            }

            @Override
            public void onProgress(int percentage) {

            }
        });
    }

    /**
     * Copies the parsed category response into ProductInfo. The category list is replaced only
     * when the server sends a non-empty one, so a products-only request keeps the existing tabs.
     * The product list, the product ids, the slide shows and the available products are rebuilt on
     * every call. A missing key throws JSONException, which is printed and stops the copy at that
     * point; the fields filled before it stay as they are.
     */
    void updateProducts(){
        try {
            JSONArray category_list = categoryContent.getJSONObject("data").getJSONArray("category_list");
            if(category_list.length() != 0){
                // A fresh list replaces the old one instead of clearing it in place.
                ProductInfo.categoryLists = new ArrayList<>();
                for(int i = 0; i < category_list.length(); i++){
                    ProductInfo.CategoryList category = new ProductInfo.CategoryList();
                    // c_id is the position in the list and categoryId is the server id. The tab
                    // adapter works with positions, while requests send the ids.
                    category.c_id = i;
                    category.categoryId = category_list.getJSONObject(i).getInt("category_id");
                    category.c_name = category_list.getJSONObject(i).getString("name");
                    ProductInfo.categoryLists.add(category);
                }
            }
            // slogan and slogan_url feed the banner row's slogan text and its tap link.
            ProductInfo.slogan = categoryContent.getJSONObject("data").getString("slogan");
            ProductInfo.slogan_url = categoryContent.getJSONObject("data").getString("slogan_url");
            JSONArray content = categoryContent.getJSONObject("data").getJSONObject("product_list").getJSONArray("content");
            // newProducts and productIds run in parallel: index i of each refers to the same
            // product, and product.id records that index. A product banner maps a product id back
            // to this index with productIds.indexOf.
            ProductInfo.newProducts = new ArrayList<>();
            ProductInfo.productIds = new ArrayList<>();
            // Each product needs the keys product_id, title, photo_product, price_text,
            // del_price_text, badge and media, or the copy stops at this product.
            for(int i = 0; i < content.length(); i++){
                ProductInfo.Product product = new ProductInfo.Product();
                product.id = i;
                product.product_id = content.getJSONObject(i).getInt("product_id");
                product.title = content.getJSONObject(i).getString("title");
                product.photo_product = content.getJSONObject(i).getInt("photo_product");
                product.price_text = content.getJSONObject(i).getString("price_text");
                product.del_price_text = content.getJSONObject(i).getString("del_price_text");
                // badge and media are nested objects; badge supplies the text and a hex color
                // without a hash, and media supplies the grid image URL.
                product.badge_text = content.getJSONObject(i).getJSONObject("badge").getString("text");
                product.badge_color = content.getJSONObject(i).getJSONObject("badge").getString("color");
                product.media_url = content.getJSONObject(i).getJSONObject("media").getString("url");
                ProductInfo.newProducts.add(product);
                ProductInfo.productIds.add(content.getJSONObject(i).getInt("product_id"));
            }
            // Slide shows are cleared first, so any category other than "0" ends up with none.
            // BannerItemFragment checks for that before it draws.
            ProductInfo.slideShows = new ArrayList<>();
            JSONArray slid_show_list = categoryContent.getJSONObject("data").getJSONArray("slide_show_media");
            // The slide_show_media array is still read for other categories, so the key must be
            // present even when it is ignored.
            if(curCategoryId.equals("0") && slid_show_list.length() != 0){
                for(int i = 0; i < slid_show_list.length(); i++){
                    ProductInfo.SlideShow slideShow = new ProductInfo.SlideShow();
                    slideShow.s_id = i;
                    slideShow.type = slid_show_list.getJSONObject(i).getInt("type");
                    slideShow.url = slid_show_list.getJSONObject(i).getString("url");
                    slideShow.dest_url = slid_show_list.getJSONObject(i).getString("dest_url");
                    // aspect holds width then height and is passed to showImage or showVideo when
                    // a banner is tapped. aspect_i is stored alongside it.
                    slideShow.aspect = new int[2];
                    slideShow.aspect[0] = slid_show_list.getJSONObject(i).getJSONArray("aspect").getInt(0);
                    slideShow.aspect[1] = slid_show_list.getJSONObject(i).getJSONArray("aspect").getInt(1);
                    slideShow.aspect_i = new int[2];
                    slideShow.aspect_i[0] = slid_show_list.getJSONObject(i).getJSONArray("aspect_i").getInt(0);
                    slideShow.aspect_i[1] = slid_show_list.getJSONObject(i).getJSONArray("aspect_i").getInt(1);
                    ProductInfo.slideShows.add(slideShow);
                }
            }
            // available_product is read from the top level of the response, not from data, and
            // every value is stored as a string under its key.
            ProductInfo.availableProduct = new HashMap<>();
            JSONObject availableProduct = categoryContent.getJSONObject("available_product");
            Iterator<String> iterator = availableProduct.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                ProductInfo.availableProduct.put(key, availableProduct.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tab strip and the product grid from scratch with new adapters, then stops the
     * spinner. When the tab list is not in the layout it returns early, leaving the grid untouched
     * and the spinner running.
     */
    void renderTabView(){
        mRecyclerViewTab = mView.findViewById(R.id.choose_product_tab_list);
        if(mRecyclerViewTab == null) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mRecyclerViewTab.getLayoutParams();
        // The strip is tabSize high, 10.5 percent of the page width, which matches the item height
        // set in TabAdapter.
        lp.height = tabSize;
        mRecyclerViewTab.setHasFixedSize(true);
        // A one-span GridLayoutManager laid out horizontally makes the grid a single horizontal
        // row of tabs.
        mRecyclerViewTab.setLayoutManager(new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false));
        mTabAdapter = new TabAdapter();
        mRecyclerViewTab.setAdapter(mTabAdapter);
        mRecyclerViewTab.setItemAnimator(null);
        ((GridLayoutManager) mRecyclerViewTab.getLayoutManager()).scrollToPositionWithOffset(curTabIndex - 1, 0);

        // mRecyclerViewProduct is static, so ProductAdapter.updateData and the tab click reach
        // this same grid later.
        mRecyclerViewProduct = mView.findViewById(R.id.choose_product_product_list);
        mRecyclerViewProduct.setHasFixedSize(true);
        // Two spans: each product takes one, and the banner row takes both through the span lookup
        // that ProductAdapter installs.
        GridLayoutManager gm = new GridLayoutManager(getContext(), 2);
        mRecyclerViewProduct.setLayoutManager(gm);
        // The child fragment manager hosts the banner fragments. curTabIndex decides whether the
        // adapter adds the banner row.
        mProductAdapter = new ProductAdapter(getChildFragmentManager(), curTabIndex);
        mRecyclerViewProduct.setAdapter(mProductAdapter);
        mRecyclerViewProduct.setItemAnimator(null);
        // The spinner is stopped here after a full build; a tab switch stops it in updateData
        // instead.
        Main.mSpinner.stop();
    }

    /**
     * Stops the banner auto-advance before the view goes away. It removes pending Update posts,
     * then cancels, purges and drops the shared timer so the next banner bind can create a new
     * one. It also empties the content item container.
     */
    @Override
    public void onDestroyView() {
        if(mView != null){
            if(handler != null){
                handler.removeCallbacks(Update);
                if(timer != null){
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
            // The content item container is emptied so that its children are released along with
            // this view.
            LinearLayout mContent = mView.findViewById(R.id.choose_product_content_item);
            if(mContent != null){
                mContent.removeAllViews();
            }
        }
        super.onDestroyView();
    }

    /**
     * Runs whenever the page becomes visible again, which includes coming back from the system
     * settings screen opened by updateAlbum. If that trip was pending and storage permission is
     * now granted, the album check resumes with the held product index. A scan that then finishes
     * continues into setProduct with that index.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(requestingAppSetting){
            requestingAppSetting = false;
            // If permission is still missing, nothing happens: the held index stays in tagG and
            // the user is not asked again here.
            if(ActivityCompat.checkSelfPermission(Main.mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                checkAlbum(tagG);
            }
        }
    }

    /**
     * Sets the page flags used by the base class, points currentContext at this instance and
     * resets the static album and permission state. Sizes come from the page width. With 1080
     * pixels: slideShowHeight 608 (607.5 rounded), tabSize 113, tabPadding 32, gridPadding 16,
     * productWidth 540 and productHeight 810.
     */
    public ChooseProduct(){
        super();

        // From here on, static helpers such as showVideo and the banner fragments act on this
        // instance.
        currentContext = this;
        mPageLayoutId = R.layout.choose_product;
        mContentLayoutId = R.id.choose_product_content;
        withHeader = false;
        withFooter = false;
        showNaviBar = true;
        mainHeight = Math.round(DimensionInfo.layout.pageWidth * 0.5f);
        imageSize = Math.round(mainHeight * 0.9f);
        albumReady = false;
        warned = false;
        accessingAlbum = false;
        requestingAppSetting = false;
        tagG = -1;
        // A factor of 0.5625 makes the banner a 16:9 band across the page width.
        slideShowHeight = Math.round(DimensionInfo.layout.pageWidth * 0.5625f);
        tabSize = Math.round(DimensionInfo.layout.pageWidth * 0.105f);
        // tabPadding and gridPadding are fractions of tabSize, so the paddings scale with the tab
        // height.
        tabPadding = Math.round(tabSize / 3.5f);
        gridPadding = Math.round(tabSize / 7.0f);
        productWidth = Math.round(DimensionInfo.layout.pageWidth / 2.0f);
        productHeight = Math.round(productWidth * 1.5f);
    }
    /**
     * Page name handed to Main.navigate by setNavigator. setProduct always sets it to
     * ProductIntroduction.
     */
    static String nextPageName;
    /**
     * Selects a product by index and navigates to its introduction once the albums are ready. With
     * -1, no product is selected and no permission check runs; only the navigation happens. When
     * storage permission is denied, the index goes into tagG and the method returns without
     * navigating while checkAlbum starts the permission flow. If a scan then runs and finishes,
     * updateAlbumPermit calls setProduct again with the same index. When permission is granted,
     * the order state is reset and the product is made current before navigating.
     */
    public static void setProduct(int tagIn){
        if(tagIn != -1){
            // A denied permission holds the selection and hands the index to checkAlbum, which
            // passes it on to the album scan.
            if(ActivityCompat.checkSelfPermission(Main.mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
                tagG = tagIn;
                checkAlbum(tagIn);
                return;
            }else{
                // Permission is granted here, so this only loads albums if none are cached. The -1
                // keeps that scan from calling setProduct again.
                checkAlbum(-1);
            }
            // The order state is reset before the new current product is chosen, so the new
            // product starts with an empty order.
            OrderModel.resetInstance();
            ProductInfo.setNewCurProduct(tagIn);
        }
        // Navigation always waits in setNavigator until albumReady is true.
        nextPageName = "ProductIntroduction";
        setNavigator();
    }
    /**
     * Applies the current AppInfo.appCaps to every entry of ProductInfo.products. It passes the
     * list index so that border defaults land on the matching BorderColorInfo entry.
     */
    public static void updateAllProductInfo(){
        for(int i = 0; i < ProductInfo.products.size(); i ++){
            ProductInfo.Product product = ProductInfo.products.get(i);
            updateProductInfo(product, i);
        }
    }
    /**
     * Starts an album load only when no scan is running and AlbumModel.albumArray is empty;
     * otherwise it just marks the albums ready. tag is the product index to open after loading, or
     * -1 for none. While a scan is running it returns without touching albumReady.
     */
    static void checkAlbum(int tag){
        if(accessingAlbum) return;
        if(AlbumModel.albumArray.size() == 0){
            // The album model is reset before the permission request, so the scan fills it from
            // scratch.
            AlbumModel.resetAlbum();
            updateAlbum(tag);
        }else{
            // An album list that is already filled counts as ready, and no permission check is
            // made on this path.
            albumReady = true;
        }
    }
    /**
     * Asks for WRITE_EXTERNAL_STORAGE through Dexter. On a grant, the scan starts with the same
     * tag. On a permanent denial, a confirm dialog offers the app details settings screen and
     * requestingAppSetting is raised so that onStart can retry; cancel clears it. An ordinary
     * denial shows nothing and leaves albumReady false.
     */
    static void updateAlbum(int tag){
        Dexter.withActivity(Main.mActivity).withPermission(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                updateAlbumPermit(tag);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                if(response.isPermanentlyDenied()){
                    // The flag is raised before the dialog, so even a return from the settings
                    // screen opened through the OK button triggers the check in onStart.
                    requestingAppSetting = true;
                    new Alert("confirm")
                            .setMsgId(R.string.choose_product_request_album)
                            .setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    requestingAppSetting = false;
                                }
                            })
                            .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    // Opens this app's own details page in system settings,
                                    // identified by a package-scheme URI built from the package
                                    // name.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", Main.mContext.getPackageName(), null);
                                    intent.setData(uri);
                                    currentContext.startActivity(intent);
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // No rationale is shown; the request simply continues.
                token.continuePermissionRequest();
            }
        }).check();
    }
    /**
     * Scans the device albums on the thread pool with Util.getAlbum and, in processFinish, appends
     * the valid albums to AlbumModel.albumArray. accessingAlbum stays true from start to finish,
     * so checkAlbum does not start a second scan. At the end albumReady is raised and a pending
     * product index is resumed through setProduct.
     */
    static void updateAlbumPermit(final int tag){
        accessingAlbum = true;
        (new Util.getAlbum(new Util.getAlbum.AsyncResponse() {
            @Override
            public void processFinish(ArrayList<AlbumModel.Album> output) {
                // system albums are appended after the user's own albums
                ArrayList<AlbumModel.Album> system = new ArrayList<>();
                // Invalid albums are dropped. Albums whose thumbnail path contains system/media
                // are held in a separate list.
                for(int i = 0; i < output.size(); i++){
                    AlbumModel.Album album = output.get(i);
                    if(album.valid){
                        if(album.albumThumbnail.contains("system/media")){
                            system.add(album);
                        }else{
                            AlbumModel.albumArray.add(album);
                        }
                    }
                }
                for(int i = 0; i < system.size(); i++){
                    AlbumModel.albumArray.add(system.get(i));
                }
                // The flags are updated before setProduct, so its checkAlbum call is not blocked
                // by accessingAlbum and setNavigator finds albumReady already set.
                accessingAlbum = false;
                albumReady = true;
                // Only a real index resumes the product flow; scans started with -1 end here.
                if(tag != -1){
                    setProduct(tag);
                }
            }
        })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests the server status after the app-caps request has failed and shows server_info in an
     * alert when it is not empty. Network failures and parse errors are ignored.
     */
    void getServerStatus(){
        Map<String, String> data = new HashMap<>(2);
        data.put("ver_no", "DROID_#_"+ AppInfo.appVersion);
        Util.ajax(new Util.ajaxArgs(ServerURL.GET_SERVER_STATUS, data, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String s) {
                try {
                    // A non-empty server_info becomes a plain alert with no buttons wired here.
                    String serverInfo = new JSONObject(s).getString("server_info");
                    if(serverInfo.length() > 0){
                        new Alert("alert").setMsg(serverInfo).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void complete() {

            }

            @Override
            public void error(int rid) {

            }

            @Override
            public void onProgress(int percentage) {

            }

            @Override
            public void timeout(int rid) {

            }
        });
    }

    /**
     * Fetches the remote app configuration. On success the raw body is kept in AppInfo.appCaps and
     * under AppConfig in local storage; showNetworkError reloads the stored copy when a later caps
     * request fails. AppInfo and every product are then updated from it. Failures go to
     * showNetworkError with stage 0. Once the request reports complete, appCapsReady is set and
     * the frame config is requested if an activity is still attached.
     */
    void getAppCaps(){
        Map data = new HashMap<>(3);
        data.put("ver_no", "DROID_#_"+ AppInfo.appVersion);
        data.put("app_index", AppInfo.appIndex);
        data.put("host_id", AppInfo.hostId);
        Util.ajax(new Util.ajaxArgs(ServerURL.GET_APP_CAPS, data, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String s) {
                try {
                    // renewAppCaps is cleared before parsing, so even a body that fails to parse
                    // is not requested again when a later instance runs onCreateView.
                    AppInfo.renewAppCaps = false;
                    AppInfo.appCaps = new JSONObject(s);
                    // apply writes asynchronously. The same string is read back under AppConfig in
                    // the stage-0 fallback.
                    Main.localStorageW.putString("AppConfig", s).apply();
                    // updateAppInfo must come first: it fills AppInfo fields that
                    // updateProductInfo then reads.
                    updateAppInfo();
                    updateAllProductInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void timeout(int rid) {
                if(ChooseProduct.this.isAdded()){
                    // getResources needs an attached fragment, hence the isAdded guard. The rid is
                    // passed along but only the stage decides the handling.
                    showNetworkError(getResources().getString(R.string.network_timeout_msg), rid, 0);
                }
            }

            @Override
            public void error(int rid) {
                if(ChooseProduct.this.isAdded()){
                    showNetworkError(getResources().getString(R.string.network_error_msg), rid, 0);
                }
            }

            @Override
            public void complete() {
                // The next step is started from complete, not success. getActivity is checked
                // because the page may have been detached while the request was in flight.
                appCapsReady = true;
                if(getActivity() != null){
                    getFrameConfig();
                }
            }

            @Override
            public void onProgress(int percentage) {

            }
        });
    }

    /**
     * Copies each known key of AppInfo.appCaps into its AppInfo, ServerURL, QnAInfo or ProductInfo
     * field. Unknown keys fall through to the default branch, and fields whose key is absent keep
     * their previous values. The whole loop sits in one try, so a value of the wrong type throws
     * JSONException and no later key in iteration order is applied. Keys that fill AppInfo arrays
     * from a JSON array replace them only when that array is non-empty.
     */
    void updateAppInfo(){
        try {
            // keys yields each top-level name once, and the switch below matches it exactly,
            // including case.
            Iterator<String> iterator = AppInfo.appCaps.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                switch (key){
                    case "no_deliver_fee_off":
                        AppInfo.no_deliver_fee_off = AppInfo.appCaps.getInt(key);
                        break;
                    case "no_deliver_fee_price":
                        AppInfo.no_deliver_fee_price = AppInfo.appCaps.getInt(key);
                        break;
                    case "product_list_order": {
                        // product_list_order is a comma-separated string. Each part is trimmed and
                        // parsed, so "3, 1,2" becomes {3, 1, 2}.
                        String[] order = ((String) AppInfo.appCaps.get(key)).split(",");
                        AppInfo.productListOrder = new int[order.length];
                        for(int i = 0; i < order.length; i++){
                            AppInfo.productListOrder[i] = Integer.parseInt(order[i].trim());
                        }
                        break;
                    }
                    case "deliver_fee_tw":
                        AppInfo.deliver_fee_tw = AppInfo.appCaps.getInt(key);
                        break;
                    case "foreign_deliver_fee":
                        AppInfo.foreign_deliver_fee = AppInfo.appCaps.getInt(key);
                        break;
                    case "prime_member_off":
                        AppInfo.prime_member_off = AppInfo.appCaps.getString(key);
                        break;
                    case "prime_member_fee":
                        AppInfo.prime_member_fee = AppInfo.appCaps.getInt(key);
                        break;
                    case "prime_member_free_num":
                        AppInfo.prime_member_free_num = AppInfo.appCaps.getInt(key);
                        break;
                    case "prime_member_join_off":
                        AppInfo.prime_member_join_off = AppInfo.appCaps.getString(key);
                        break;
                    case "no_famiport_pay_fee_off":
                        AppInfo.no_famiport_pay_fee_off = AppInfo.appCaps.getInt(key);
                        break;
                    case "no_famiport_pay_fee_price":
                        AppInfo.no_famiport_pay_fee_price = AppInfo.appCaps.getInt(key);
                        break;
                    case "init_calendar1_stmonth": {
                        // force an update when the start month changed or an earlier update is still pending
                        if(!Main.localStorage.contains("init_calendar1_stmonth_force_update")){
                            // First run: no flag has been stored yet, so the update is forced.
                            Main.localStorageW.putBoolean("init_calendar1_stmonth_force_update", true).apply();
                        }else{
                            // Example: a stored month of "2" and a server value of "3" gives true.
                            // Equal months keep the stored flag, so a true flag stays true as far
                            // as this method is concerned.
                            boolean forceUpdate = !Main.localStorage.getString("init_calendar1_stmonth", "").equals(AppInfo.appCaps.getString(key))
                                    || Main.localStorage.getBoolean("init_calendar1_stmonth_force_update", false);
                            Main.localStorageW.putBoolean("init_calendar1_stmonth_force_update", forceUpdate).apply();
                        }
                        // The new month is stored after the flag is computed, so the next
                        // comparison is made against this value.
                        AppInfo.init_calendar1_stmonth = AppInfo.appCaps.getString(key);
                        Main.localStorageW.putString("init_calendar1_stmonth", AppInfo.init_calendar1_stmonth).apply();
                        break;
                    }
                    case "init_calendar3_stmonth": {
                        // Same first-run and change-detection rule as init_calendar1_stmonth, with
                        // its own storage keys.
                        if(!Main.localStorage.contains("init_calendar3_stmonth_force_update")){
                            Main.localStorageW.putBoolean("init_calendar3_stmonth_force_update", true).apply();
                        }else{
                            boolean forceUpdate = !Main.localStorage.getString("init_calendar3_stmonth", "").equals(AppInfo.appCaps.getString(key))
                                    || Main.localStorage.getBoolean("init_calendar3_stmonth_force_update", false);
                            Main.localStorageW.putBoolean("init_calendar3_stmonth_force_update", forceUpdate).apply();
                        }
                        AppInfo.init_calendar3_stmonth = AppInfo.appCaps.getString(key);
                        Main.localStorageW.putString("init_calendar3_stmonth", AppInfo.init_calendar3_stmonth).apply();
                        break;
                    }
                    case "init_book5_stmonth": {
                        // Same first-run and change-detection rule again, for the book5 start
                        // month.
                        if(!Main.localStorage.contains("init_book5_stmonth_force_update")){
                            Main.localStorageW.putBoolean("init_book5_stmonth_force_update", true).apply();
                        }else{
                            boolean forceUpdate = !Main.localStorage.getString("init_book5_stmonth", "").equals(AppInfo.appCaps.getString(key))
                                    || Main.localStorage.getBoolean("init_book5_stmonth_force_update", false);
                            Main.localStorageW.putBoolean("init_book5_stmonth_force_update", forceUpdate).apply();
                        }
                        AppInfo.init_book5_stmonth = AppInfo.appCaps.getString(key);
                        Main.localStorageW.putString("init_book5_stmonth", AppInfo.init_book5_stmonth).apply();
                        break;
                    }
                    case "book_support_21x21_off":
                        // The server sends an off switch. The large book stays enabled only when
                        // the value is exactly "0".
                        AppInfo.largeBookEnable = AppInfo.appCaps.getString(key).equals("0");
                        break;
                    case "comp_resp_credit":
                        AppInfo.comp_resp_credit = AppInfo.appCaps.getInt(key);
                        break;
                    case "comp_resp_famiport":
                        AppInfo.comp_resp_famiport = AppInfo.appCaps.getInt(key);
                        break;
                    case "comp_resp_bank":
                        AppInfo.comp_resp_bank = AppInfo.appCaps.getInt(key);
                        break;
                    case "add_shopcart_first_off":
                        AppInfo.add_shopcart_first_off = AppInfo.appCaps.getInt(key);
                        break;
                    case "ratio_margin":
                        // Doubles are narrowed to float for the AppInfo fields.
                        AppInfo.ratioLimitMargin = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "tx_reso_low":
                        AppInfo.tx_reso_low = AppInfo.appCaps.getString(key);
                        break;
                    case "tx_like_print":
                        AppInfo.tx_like_print = AppInfo.appCaps.getString(key);
                        break;
                    case "auto_pooling":
                        AppInfo.autoPooling = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "panorama_warn":
                        AppInfo.panoramaWarn = AppInfo.appCaps.getString(key);
                        break;
                    case "subsample_more":
                        AppInfo.subsampleMore = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "rec_china_company_warn":
                        AppInfo.companyWarn = AppInfo.appCaps.getString(key);
                        break;
                    case "calendar_first_year":
                        AppInfo.calendarInfo.firstYear = AppInfo.appCaps.getInt(key);
                        break;
                    case "calendar_first_month":
                        AppInfo.calendarInfo.firstMonth = AppInfo.appCaps.getInt(key);
                        break;
                    case "calendar_last_year":
                        AppInfo.calendarInfo.lastYear = AppInfo.appCaps.getInt(key);
                        break;
                    case "calendar_last_month":
                        AppInfo.calendarInfo.lastMonth = AppInfo.appCaps.getInt(key);
                        break;
                    case "book5_first_year":
                        AppInfo.calendarInfo.book5FirstYear = AppInfo.appCaps.getInt(key);
                        break;
                    case "book5_first_month":
                        AppInfo.calendarInfo.book5FirstMonth = AppInfo.appCaps.getInt(key);
                        break;
                    case "book5_last_year":
                        AppInfo.calendarInfo.book5LastYear = AppInfo.appCaps.getInt(key);
                        break;
                    case "book5_last_month":
                        AppInfo.calendarInfo.book5LastMonth = AppInfo.appCaps.getInt(key);
                        break;
                    case "file_size_limit_photo":
                        AppInfo.fileSizeLimitPhoto = AppInfo.appCaps.getInt(key);
                        break;
                    case "file_size_limit_small":
                        AppInfo.fileSizeLimitSmall = AppInfo.appCaps.getInt(key);
                        break;
                    case "nometa_model_list": {
                        JSONArray models = AppInfo.appCaps.getJSONArray(key);
                        for(int i = 0; i < models.length(); i++){
                            // Matches DeviceInfo.model case-insensitively. A match sets
                            // noMetaReader, and nothing in this method sets it back to false.
                            if(DeviceInfo.model.equalsIgnoreCase(models.getString(i))){
                                AppInfo.noMetaReader = true;
                            }
                        }
                        break;
                    }
                    case "filter_enabled_v12":
                        AppInfo.filterEnableAll = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "filter_list": {
                        JSONArray filters = AppInfo.appCaps.getJSONArray(key);
                        // filterType and filterName are filled in parallel, one entry per filter
                        // object, and both need type and name.
                        if(filters.length() > 0){
                            AppInfo.filterType = new String[filters.length()];
                            AppInfo.filterName = new String[filters.length()];
                            for(int i = 0; i < filters.length(); i++){
                                JSONObject filter = filters.getJSONObject(i);
                                AppInfo.filterType[i] = filter.getString("type");
                                AppInfo.filterName[i] = filter.getString("name");
                            }
                        }
                        break;
                    }
                    case "check_receipt":
                        AppInfo.checkReceipt = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "cloud_album_enable":
                        AppInfo.cloudAlbumEnable = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "ig_header":
                        AppInfo.InstagramHeader = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_standard_header":
                        AppInfo.InstagramStandardHeader = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_full_header":
                        AppInfo.InstagramFullHeader = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_standard_header_pfx":
                        AppInfo.InstagramStandardHeaderPfx = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_full_header_pfx":
                        AppInfo.InstagramFullHeaderPfx = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_size":
                        AppInfo.InstagramSize = AppInfo.appCaps.getInt(key);
                        break;
                    case "subsample_limit_0":
                        AppInfo.subsampleLimit[0] = AppInfo.appCaps.getInt(key);
                        break;
                    case "subsample_limit_1":
                        AppInfo.subsampleLimit[1] = AppInfo.appCaps.getInt(key);
                        break;
                    case "subsample_sdk":
                        AppInfo.subsampleSDK = AppInfo.appCaps.getInt(key);
                        break;
                    case "canvas2_ratio_S":
                        AppInfo.canvas2_ratio_S = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "canvas2_ratio_L":
                        AppInfo.canvas2_ratio_L = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "order_recharge_off":
                        // Only the value 1 turns recharging off; any other number leaves it on.
                        AppInfo.rechargeOff = AppInfo.appCaps.getInt(key) == 1;
                        break;
                    case "share_list": {
                        JSONArray shares = AppInfo.appCaps.getJSONArray(key);
                        if(shares.length() > 0){
                            AppInfo.shareList = new String[shares.length()];
                            for(int i = 0; i < shares.length(); i++){
                                AppInfo.shareList[i] = shares.getString(i);
                            }
                        }
                        break;
                    }
                    case "qa_default":
                        // The key's value is not read. Its presence calls QnAInfo.updateQAContent
                        // with the key name and resets the current entry to an empty string.
                        QnAInfo.updateQAContent("qa_default");
                        QnAInfo.setCurrentQA("");
                        break;
                    case "log_server_response":
                        AppInfo.logServerResponse = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "send_new_log":
                        AppInfo.sendNewLog = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "re_allocate_border":
                        AppInfo.reAllocateBorder = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "highlight_coupon":
                        AppInfo.hightlightCoupon = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "allow_cancel_upload":
                        AppInfo.allowCancelUpload = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "album_list": {
                        JSONArray albums = AppInfo.appCaps.getJSONArray(key);
                        // albumName, albumType and albumIcon are parallel arrays; every album
                        // object needs all three keys.
                        if(albums.length() > 0){
                            AppInfo.albumName = new String[albums.length()];
                            AppInfo.albumType = new String[albums.length()];
                            AppInfo.albumIcon = new String[albums.length()];
                            for(int i = 0; i < albums.length(); i++){
                                JSONObject album = albums.getJSONObject(i);
                                AppInfo.albumName[i] = album.getString("name");
                                AppInfo.albumType[i] = album.getString("type");
                                AppInfo.albumIcon[i] = album.getString("icon");
                            }
                        }
                        break;
                    }
                    case "empty_byte_per_pixel":
                        AppInfo.emptyBytePerPixel = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "empty_byte_per_pixel_resized":
                        AppInfo.emptyBytePerPixelResized = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "best_fit_text_margin_x":
                        AppInfo.bestFitTextMarginX = AppInfo.appCaps.getInt(key);
                        break;
                    case "best_fit_text_margin_y":
                        AppInfo.bestFitTextMarginY = AppInfo.appCaps.getInt(key);
                        break;
                    case "aspect_fit_eps":
                        AppInfo.aspectFitEps = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "google_photo_domain":
                        AppInfo.GooglePhotoDomain = AppInfo.appCaps.getString(key);
                        break;
                    case "google_photo_expired_code": {
                        JSONArray codes = AppInfo.appCaps.getJSONArray(key);
                        if(codes.length() > 0){
                            AppInfo.GooglePhotoExpiredCode = new String[codes.length()];
                            for(int i = 0; i < codes.length(); i++){
                                AppInfo.GooglePhotoExpiredCode[i] = codes.getString(i);
                            }
                        }
                        break;
                    }
                    case "google_photo_preload_step":
                        AppInfo.googlePhotoPreLoadStep = AppInfo.appCaps.getInt(key);
                        break;
                    case "use_google_photo_api":
                        AppInfo.useGooglePhotoApi = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "show_google_auto_backup":
                        AppInfo.showGoogleAutoBackup = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "bypass_jpg_check":
                        AppInfo.bypassJPGCheck = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "bypass_png_check":
                        AppInfo.bypassPNGCheck = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "override_jpg_check":
                        AppInfo.overrideJPGCheck = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "send_corrupt_jpg_mail":
                        AppInfo.sendCorruptJPGMail = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "allow_upload_abnormal_file":
                        AppInfo.allowUploadAbnormalFile = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "abnormal_margin":
                        AppInfo.abnormalMargin = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "jpg_scan_size":
                        AppInfo.jpgScanSize = AppInfo.appCaps.getInt(key);
                        break;
                    case "upload_image_server":
                        // The upload image server URL can be replaced from app caps, and later
                        // uploads use the new value.
                        ServerURL.UPLOAD_IMAGE_SERVER = AppInfo.appCaps.getString(key);
                        break;
                    case "upload_corrupt_jpg":
                        AppInfo.uploadCorruptJPG = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "google_user_agent":
                        AppInfo.GooglePhotoUserAgent = AppInfo.appCaps.getString(key);
                        break;
                    case "ig_client_id":
                        AppInfo.InstagramClientID = AppInfo.appCaps.getString(key);
                        break;
                    case "use_google_sign_in":
                        AppInfo.useGoogleSignIn = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "open_url_list": {
                        JSONArray urls = AppInfo.appCaps.getJSONArray(key);
                        if(urls.length() > 0){
                            AppInfo.openUrlList = new String[urls.length()];
                            for(int i = 0; i < urls.length(); i++){
                                AppInfo.openUrlList[i] = urls.getString(i);
                            }
                        }
                        break;
                    }
                    case "auto_paste_coupon":
                        AppInfo.autoPasteCoupon = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "coupon_prefix":
                        AppInfo.couponPrefix = AppInfo.appCaps.getString(key);
                        break;
                    case "coupon_length":
                        AppInfo.couponLength = AppInfo.appCaps.getInt(key);
                        break;
                    case "sanrio_picker_enable":
                        AppInfo.sanrioPickerEnable = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "sanrio_picker_content": {
                        JSONArray items = AppInfo.appCaps.getJSONArray(key);
                        if(items.length() > 0){
                            AppInfo.sanrioPickerItem = new String[items.length()];
                            // The three picker arrays share their indices, one per item object,
                            // and each object needs item, id and name.
                            AppInfo.sanrioPickerId = new int[items.length()];
                            AppInfo.sanrioPickerName = new String[items.length()];
                            for(int i = 0; i < items.length(); i++){
                                JSONObject item = items.getJSONObject(i);
                                AppInfo.sanrioPickerItem[i] = item.getString("item");
                                AppInfo.sanrioPickerId[i] = item.getInt("id");
                                AppInfo.sanrioPickerName[i] = item.getString("name");
                            }
                        }
                        break;
                    }
                    case "sanrio_picker_title":
                        AppInfo.sanrioPickerTitle = AppInfo.appCaps.getString(key);
                        break;
                    case "sanrioS_filter_enable": {
                        ProductInfo.Product product = ProductInfo.products.get(ProductInfo.getId(13));
                        // Enables filtering on the product that ProductInfo.getId(13) points to
                        // when the value is 1. updateProductInfo later writes filterEnable again
                        // for every product.
                        product.filterEnable = AppInfo.appCaps.getInt(key) == 1;
                        break;
                    }
                    case "refresh_border_list": {
                        // drop cached border files whose version is outdated
                        JSONArray borders = AppInfo.appCaps.getJSONArray(key);
                        for(int i = 0; i < borders.length(); i++){
                            JSONObject border = borders.getJSONObject(i);
                            String fileName = border.getString("file");
                            int ver = border.getInt("ver");
                            // Stored versions are keyed by file name and default to -1, so a file
                            // never seen before always counts as outdated. Example: a stored 2 and
                            // a ver of 3 records 3 and deletes the cached file; a stored 3 and a
                            // ver of 3 leaves it alone.
                            if(Main.localStorage.getInt(fileName, -1) < ver){
                                Main.localStorageW.putInt(fileName, ver).apply();
                                // Cached border files live under AppInfo.appPath in borderDB,
                                // named exactly as in the list.
                                File file = new File(AppInfo.appPath + "/borderDB/" + fileName);
                                if(file.exists()){
                                    file.delete();
                                }
                            }
                        }
                        break;
                    }
                    case "public_thumb_name":
                        AppInfo.publicThumbName = AppInfo.appCaps.getString(key);
                        break;
                    case "pay_cathay_url":
                        ServerURL.PAY_CATHAY = AppInfo.appCaps.getString(key);
                        break;
                    case "product_intro_bookSize":
                        AppInfo.product_intro_bookSize = AppInfo.appCaps.getString(key);
                        break;
                    case "conv_key": {
                        JSONArray keys = AppInfo.appCaps.getJSONArray(key);
                        if(keys.length() > 0){
                            AppInfo.convKey = new String[keys.length()];
                            for(int i = 0; i < keys.length(); i++){
                                AppInfo.convKey[i] = keys.getString(i);
                            }
                        }
                        break;
                    }
                    case "conv_key_warn":
                        AppInfo.convKeyWarn = AppInfo.appCaps.getString(key);
                        break;
                    case "canvas7_price_with_box":
                        // The two canvas7 prices go into lightBoxPrice slots 0 and 1 as strings.
                        AppInfo.lightBoxPrice[0] = AppInfo.appCaps.getString(key);
                        break;
                    case "canvas7_price_wo_box":
                        AppInfo.lightBoxPrice[1] = AppInfo.appCaps.getString(key);
                        break;
                    case "max_album_limit":
                        AppInfo.maxAlbumLimit = AppInfo.appCaps.getInt(key);
                        break;
                    case "max_album_limit_sum":
                        AppInfo.maxAlbumLimitSum = AppInfo.appCaps.getInt(key);
                        break;
                    case "ig_new_api":
                        AppInfo.InstagramNewApi = AppInfo.appCaps.getBoolean(key);
                        break;
                    case "valid_pass_char_symbol":
                        AppInfo.validPassCharSymbol = AppInfo.appCaps.getString(key);
                        break;
                    case "ntd_to_usd":
                        AppInfo.ntdToUsd = (float) AppInfo.appCaps.getDouble(key);
                        break;
                    case "update_msg":
                        AppInfo.updateMsg = AppInfo.appCaps.getString(key);
                        break;
                    case "update_msg_btn":
                        AppInfo.updateMsgBtn = AppInfo.appCaps.getString(key);
                        break;
                    case "update_msg_url":
                        AppInfo.updateMsgUrl = AppInfo.appCaps.getString(key);
                        break;
                    case "unavailable_update_msg":
                        AppInfo.unavailableUpdateMsg = AppInfo.appCaps.getString(key);
                        break;
                    case "photo_option": {
                        JSONArray options = AppInfo.appCaps.getJSONArray(key);
                        if(options.length() > 0){
                            // photoOptionPickerId and photoOptionItem are parallel, filled from
                            // product_id and text.
                            AppInfo.photoOptionPickerId = new int[options.length()];
                            AppInfo.photoOptionItem = new String[options.length()];
                            for(int i = 0; i < options.length(); i++){
                                JSONObject option = options.getJSONObject(i);
                                AppInfo.photoOptionPickerId[i] = option.getInt("product_id");
                                AppInfo.photoOptionItem[i] = option.getString("text");
                            }
                        }
                        break;
                    }
                    default: break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the frame configuration into AppInfo.borderInfo and then offers the server message
     * through showInfo. Failures go to showNetworkError with stage 1, which falls back to the
     * bundled AppInfo.frameConfig. When the request reports complete, the catalogue is reloaded
     * from category "0" with the category list, and the album check starts.
     */
    void getFrameConfig(){
        Map data = new HashMap<>(2);
        data.put("ver_no", "DROID_#_"+ AppInfo.appVersion);
        data.put("app_index", AppInfo.appIndex);
        Util.ajax(new Util.ajaxArgs(ServerURL.FRAME_CONFIG, data, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String s) {
                try {
                    // The parsed frame config replaces AppInfo.borderInfo; a parse failure leaves
                    // the previous value in place.
                    AppInfo.borderInfo = new JSONObject(s);
                    showInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void timeout(int rid) {
                if(ChooseProduct.this.isAdded()){
                    showNetworkError(getResources().getString(R.string.network_timeout_msg), rid, 1);
                }
            }

            @Override
            public void error(int rid) {
                if(ChooseProduct.this.isAdded()){
                    showNetworkError(getResources().getString(R.string.network_error_msg), rid, 1);
                }
            }

            @Override
            public void complete() {
                // This is the last step of the startup chain: products load with the category
                // list, then albums are checked without a pending product.
                frameConfigReady = true;
                renderProducts(true);
                checkAlbum(-1);
            }

            @Override
            public void onProgress(int percentage) {

            }
        });
    }

    /**
     * stage 0: app caps request failed, fall back to the stored config;
     * stage 1: frame config request failed, fall back to the bundled frame config.
     */
    void showNetworkError(String msg, int rid, int stage){
        // Only the first failure on this instance shows a toast. For stage 0 it also asks for the
        // server status and reapplies the AppConfig string saved by an earlier successful
        // getAppCaps.
        if(!warned && isAdded()){
            warned = true;
            if(stage == 0){
                getServerStatus();
                try {
                    // AppInfo.appConfig keeps the raw cached string, and appCaps is rebuilt from
                    // it before the fields are reapplied.
                    AppInfo.appConfig = Main.localStorage.getString("AppConfig", "");
                    AppInfo.appCaps = new JSONObject(AppInfo.appConfig);
                    updateAppInfo();
                    updateAllProductInfo();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Util.showToast(mView, msg, 0);
        }
        // Stage 1 is handled outside the warned check, so every frame-config failure installs the
        // bundled config. The showInfo call that follows returns at once whenever warned is set,
        // which is the case once the block above has run.
        if(stage == 1){
            try {
                AppInfo.borderInfo = new JSONObject(AppInfo.frameConfig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            showInfo();
        }
    }

    /**
     * Shows the server's app message from app caps. The dialog depends on which keys are present:
     * app_msg_btn gives a two-button confirm with an optional link, otherwise app_msg_share gives
     * a share confirm, otherwise a plain alert. Nothing happens when the page is detached or a
     * network warning has been shown. Button presses set AppInfo.infoShown, and it is set at once
     * when no message is shown.
     */
    void showInfo(){
        if(!isAdded() || warned) return;
        // Each value falls back to a default when its key is missing; the title falls back to a
        // string resource.
        final String title = getJSONString(AppInfo.appCaps, "app_msg_title", getString(R.string.choose_product_appMsgTitle));
        final String msg = getJSONString(AppInfo.appCaps, "app_msg", "");
        final String btn = getJSONString(AppInfo.appCaps, "app_msg_btn", "");
        final String url = getJSONString(AppInfo.appCaps, "app_msg_url", "");
        final String share = getJSONString(AppInfo.appCaps, "app_msg_share", "");
        boolean appOk = true;
        // app_ok defaults to true, and any exception while reading it, a missing key included,
        // keeps that default.
        try {
            appOk = AppInfo.appCaps.getBoolean("app_ok");
        } catch (Exception e) {
            // app_ok is optional and defaults to true
        }
        // Requires appCapsReady, a non-empty app_msg and an activity that is not finishing.
        // Otherwise the message is skipped and counted as shown.
        if(appCapsReady && msg.length() > 0 && !Main.mActivity.isFinishing()){
            if(btn.length() > 0){
                final boolean finalAppOk = appOk;
                new Alert("confirm")
                        .setTitleText(title)
                        .setMsg(msg)
                        .setLeftButton(finalAppOk ? R.string.alert_ok : R.string.alert_leave, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                // When app_ok is false the left button reads leave. It writes
                                // logInfo with commit, which is synchronous, so the value is
                                // stored before the activity finishes and the process ends.
                                if(!finalAppOk){
                                    Main.localStorageW.putString("logInfo", AppInfo.logInfo).commit();
                                    Main.mActivity.finish();
                                    System.exit(0);
                                }else{
                                    AppInfo.infoShown = true;
                                }
                            }
                        })
                        .setRightButton(btn, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                // The link opens only when app_msg_url is not empty; either way
                                // the message counts as shown.
                                if(url.length() > 0){
                                    Util.openLink(url);
                                }
                                AppInfo.infoShown = true;
                            }
                        })
                        .setDismissible(0)
                        .show();
            }else if(share.length() > 0){
                // The share variant is used only when no app_msg_btn is set.
                new Alert("confirm")
                        .setTitleText(title)
                        .setMsg(msg)
                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                AppInfo.infoShown = true;
                            }
                        })
                        .setRightButton(share, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                Util.NewLog("ChooseProduct", "Share Msg");
                                // Share text, URL and image come from their own keys. The default
                                // text is the title and the message joined by a newline.
                                Util.socialShare(title,
                                        getJSONString(AppInfo.appCaps, "app_msg_share_text", title + "\n" + msg),
                                        getJSONString(AppInfo.appCaps, "app_msg_share_url", "https://shop.example/app"),
                                        getJSONString(AppInfo.appCaps, "app_msg_share_img", ""),
                                        new Util.shareCallback() {
                                            @Override
                                            public void complete() {
                                                // With app_msg_share_hold true, the same dialog is
                                                // shown again after sharing finishes.
                                                if(Util.getJSONBoolean(AppInfo.appCaps, "app_msg_share_hold", false)){
                                                    ChooseProduct.this.showInfo();
                                                }
                                            }
                                        });
                                AppInfo.infoShown = true;
                            }
                        })
                        .setDismissible(0)
                        .show();
            }else{
                new Alert("alert")
                        .setTitleText(title)
                        .setMsg(msg)
                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                            @Override
                            public void onClick() {
                                AppInfo.infoShown = true;
                            }
                        })
                        .show();
            }
        }else{
            // No message to show, or not ready: it still counts as shown.
            AppInfo.infoShown = true;
        }
    }

    /**
     * Navigates to nextPageName once albumReady is true. Until then it shows the spinner and
     * checks again every 100 ms through a new Handler, re-posting itself each time until the flag
     * rises.
     */
    static void setNavigator(){
        // Navigation marks the app message as shown, whether or not a dialog appeared.
        AppInfo.infoShown = true;
        if(albumReady){
            Main.mSpinner.stop();
            Main.navigate(nextPageName, 1);
        }else{
            Main.mSpinner.start();
            // A Handler built without a looper argument uses the calling thread's looper, so this
            // must run on a thread that has one, such as the main thread.
            Handler waitForAlbum = new Handler();
            waitForAlbum.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNavigator();
                }
            }, 100);
        }
    }

    /**
     * Overrides one product's prices, limits, texts and input-size warnings from AppInfo.appCaps,
     * choosing the keys by product.nameL. Each getter falls back to the field's current value, so
     * a missing key leaves that field unchanged. A name not listed changes nothing in the switch
     * but still gets the per-product extras below. The index i locates the product's border entry
     * in BorderColorInfo.
     */
    static void updateProductInfo(ProductInfo.Product product, int i){
        switch (product.nameL){
            case "photo": product.price.addPrice = getJSONFloat(AppInfo.appCaps, "photo4x6_pic_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "photo4x6_discount_mode", product.price.discountMode);
                // discount is the list price minus the discounted price. With photo4x6_pic_price
                // 10 and photo4x6_price_discount 8 the discount is 2; with the discount key
                // missing the fallback equals the price, so the discount is 0.
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "photo4x6_price_discount", product.price.addPrice);
                product.price.discountBase = getJSONInt(AppInfo.appCaps, "photo4x6_discount_base", product.price.discountBase);
                // photo, photoS and sanrio share the max_photo_num limit and the warn_shortsize
                // and warn_longsize thresholds.
                product.limit.max = getJSONInt(AppInfo.appCaps, "max_photo_num", product.limit.max);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "photo4x6_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "photo4x6_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "photo4x6_product_text", product.productText);
                product.inputSize.shortSize = getJSONInt(AppInfo.appCaps, "warn_shortsize", product.inputSize.shortSize);
                product.inputSize.longSize = getJSONInt(AppInfo.appCaps, "warn_longsize", product.inputSize.longSize);
                break; // photo
            case "photoS":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "photo3x4_pic_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "photo3x4_discount_mode", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "photo3x4_price_discount", product.price.addPrice);
                product.price.discountBase = getJSONInt(AppInfo.appCaps, "photo3x4_discount_base", product.price.discountBase);
                product.limit.max = getJSONInt(AppInfo.appCaps, "max_photo_num", product.limit.max);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "photo3x4_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "photo3x4_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "photo3x4_product_text", product.productText);
                product.inputSize.shortSize = getJSONInt(AppInfo.appCaps, "warn_shortsize", product.inputSize.shortSize);
                product.inputSize.longSize = getJSONInt(AppInfo.appCaps, "warn_longsize", product.inputSize.longSize);
                break; // photoS
            case "keychain":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "keychain_price", product.price.addPrice);
                // keychain, photosticker and the canvas cases price by addPrice and set no page
                // count or input size.
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "keychain_price_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "keychain_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "keychain_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "keychain_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "keychain_product_text", product.productText);
                break; // keychain
            case "photosticker":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "photosticker_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "photosticker_price_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "photosticker_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "photosticker_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "photosticker_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "photosticker_product_text", product.productText);
                break; // photosticker
            case "calendar1":
                // Calendars take their discount from basePrice instead of addPrice, with the same
                // difference rule: calendar1_price 300 and calendar1_onemore_price 250 give a
                // discount of 50.
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "calendar1_price", product.price.basePrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "calendar1_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "calendar1_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "calendar1_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "calendar1_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "calendar1_product_text", product.productText);
                break; // calendar1
            case "calendar2":
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "calendar2_price", product.price.basePrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "calendar2_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "calendar2_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "calendar2_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "calendar2_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "calendar2_product_text", product.productText);
                break; // calendar2
            case "calendar3":
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "calendar3_price", product.price.basePrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "calendar3_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "calendar3_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "calendar3_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "calendar3_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "calendar3_product_text", product.productText);
                break; // calendar3
            case "book2":
                product.limit.max = getJSONInt(AppInfo.appCaps, "book2_max_photonum", product.limit.max);
                product.price.baseNum = getJSONInt(AppInfo.appCaps, "book2_base_page", product.price.baseNum);
                // For book2, book3, book4, book6 and book8, the minimum photo count reuses the
                // base page key, so limit.min and price.baseNum come from the same value.
                product.limit.min = getJSONInt(AppInfo.appCaps, "book2_base_page", product.limit.min);
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "book2_price", product.price.basePrice);
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "book2_page_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "book2_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "book2_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "book2_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "book2_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "book2_product_text", product.productText);
                // Books read their size warnings from the shared _book1 keys rather than from
                // per-book keys.
                product.inputSize.shortSize = getJSONInt(AppInfo.appCaps, "warn_shortsize_book1", product.inputSize.shortSize);
                product.inputSize.longSize = getJSONInt(AppInfo.appCaps, "warn_longsize_book1", product.inputSize.longSize);
                break; // book2
            case "book3":
                product.limit.max = getJSONInt(AppInfo.appCaps, "book3_max_photonum", product.limit.max);
                product.price.baseNum = getJSONInt(AppInfo.appCaps, "book3_base_page", product.price.baseNum);
                product.limit.min = getJSONInt(AppInfo.appCaps, "book3_base_page", product.limit.min);
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "book3_price", product.price.basePrice);
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "book3_page_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "book3_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "book3_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "book3_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "book3_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "book3_product_text", product.productText);
                product.inputSize.shortSize = getJSONInt(AppInfo.appCaps, "warn_shortsize_book1", product.inputSize.shortSize);
                product.inputSize.longSize = getJSONInt(AppInfo.appCaps, "warn_longsize_book1", product.inputSize.longSize);
                break; // book3
            case "book4":
                product.limit.max = getJSONInt(AppInfo.appCaps, "book4_max_photonum", product.limit.max);
                product.price.baseNum = getJSONInt(AppInfo.appCaps, "book4_base_page", product.price.baseNum);
                product.limit.min = getJSONInt(AppInfo.appCaps, "book4_base_page", product.limit.min);
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "book4_price", product.price.basePrice);
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "book4_page_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "book4_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "book4_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "book4_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "book4_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "book4_product_text", product.productText);
                product.inputSize.shortSize = getJSONInt(AppInfo.appCaps, "warn_shortsize_book1", product.inputSize.shortSize);
                product.inputSize.longSize = getJSONInt(AppInfo.appCaps, "warn_longsize_book1", product.inputSize.longSize);
                break; // book4
            case "book5":
                product.limit.max = getJSONInt(AppInfo.appCaps, "book5_max_photonum", product.limit.max);
                product.price.baseNum = getJSONInt(AppInfo.appCaps, "book5_base_page", product.price.baseNum);
                // book5 and note1 read their minimum from a separate _min_photonum key and set no
                // page price.
                product.limit.min = getJSONInt(AppInfo.appCaps, "book5_min_photonum", product.limit.min);
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "book5_price", product.price.basePrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "book5_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "book5_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "book5_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "book5_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "book5_product_text", product.productText);
                break; // book5
            case "book6":
                product.limit.max = getJSONInt(AppInfo.appCaps, "book6_max_photonum", product.limit.max);
                product.price.baseNum = getJSONInt(AppInfo.appCaps, "book6_base_page", product.price.baseNum);
                product.limit.min = getJSONInt(AppInfo.appCaps, "book6_base_page", product.limit.min);
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "book6_price", product.price.basePrice);
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "book6_page_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "book6_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "book6_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "book6_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "book6_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "book6_product_text", product.productText);
                product.inputSize.shortSize = getJSONInt(AppInfo.appCaps, "warn_shortsize_book1", product.inputSize.shortSize);
                product.inputSize.longSize = getJSONInt(AppInfo.appCaps, "warn_longsize_book1", product.inputSize.longSize);
                break; // book6
            case "book8":
                product.limit.max = getJSONInt(AppInfo.appCaps, "book8_max_photonum", product.limit.max);
                product.price.baseNum = getJSONInt(AppInfo.appCaps, "book8_base_page", product.price.baseNum);
                product.limit.min = getJSONInt(AppInfo.appCaps, "book8_base_page", product.limit.min);
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "book8_price", product.price.basePrice);
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "book8_page_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "book8_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "book8_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "book8_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "book8_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "book8_product_text", product.productText);
                product.inputSize.shortSize = getJSONInt(AppInfo.appCaps, "warn_shortsize_book1", product.inputSize.shortSize);
                product.inputSize.longSize = getJSONInt(AppInfo.appCaps, "warn_longsize_book1", product.inputSize.longSize);
                break; // book8
            case "note1":
                product.limit.max = getJSONInt(AppInfo.appCaps, "note1_max_photonum", product.limit.max);
                product.price.baseNum = getJSONInt(AppInfo.appCaps, "note1_base_page", product.price.baseNum);
                product.limit.min = getJSONInt(AppInfo.appCaps, "note1_min_photonum", product.limit.min);
                product.price.basePrice = getJSONFloat(AppInfo.appCaps, "note1_price", product.price.basePrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "note1_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.basePrice - getJSONFloat(AppInfo.appCaps, "note1_onemore_price", product.price.basePrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "note1_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "note1_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "note1_product_text", product.productText);
                break; // note1
            case "canvas":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "canvas_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "canvas_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "canvas_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "canvas_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "canvas_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "canvas_product_text", product.productText);
                break; // canvas
            case "canvas2":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "canvas2_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "canvas2_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "canvas2_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "canvas2_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "canvas2_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "canvas2_product_text", product.productText);
                // canvas2 and canvas4 both write the shared AppInfo.canvas_padd_num, so whichever
                // product is processed later sets it.
                AppInfo.canvas_padd_num = getJSONInt(AppInfo.appCaps, "canvas2_padd_num", AppInfo.canvas_padd_num);
                break; // canvas2
            case "canvas3":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "canvas3_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "canvas3_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "canvas3_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "canvas3_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "canvas3_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "canvas3_product_text", product.productText);
                break; // canvas3
            case "canvas4":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "canvas4_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "canvas4_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "canvas4_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "canvas4_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "canvas4_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "canvas4_product_text", product.productText);
                AppInfo.canvas_padd_num = getJSONInt(AppInfo.appCaps, "canvas4_padd_num", AppInfo.canvas_padd_num);
                break; // canvas4
            case "canvas5":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "canvas5_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "canvas5_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "canvas5_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "canvas5_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "canvas5_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "canvas5_product_text", product.productText);
                break; // canvas5
            case "canvas6":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "canvas6_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "canvas6_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "canvas6_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "canvas6_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "canvas6_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "canvas6_product_text", product.productText);
                break; // canvas6
            case "canvas7":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "canvas7_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "canvas7_onemore_discount_en", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "canvas7_onemore_price", product.price.addPrice);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "canvas7_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "canvas7_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "canvas7_product_text", product.productText);
                break; // canvas7
            case "sanrio":
                product.price.addPrice = getJSONFloat(AppInfo.appCaps, "sanrio_pic_price", product.price.addPrice);
                product.price.discountMode = getJSONInt(AppInfo.appCaps, "sanrio_discount_mode", product.price.discountMode);
                product.price.discount = product.price.addPrice - getJSONFloat(AppInfo.appCaps, "sanrio_price_discount", product.price.addPrice);
                product.price.discountBase = getJSONInt(AppInfo.appCaps, "sanrio_discount_base", product.price.discountBase);
                product.limit.max = getJSONInt(AppInfo.appCaps, "max_photo_num", product.limit.max);
                product.price.discountShow = getJSONInt(AppInfo.appCaps, "sanrio_discount_show", product.price.discountShow);
                product.price.discountInfo = getJSONString(AppInfo.appCaps, "sanrio_discount_info", product.price.discountInfo);
                product.productText = getJSONString(AppInfo.appCaps, "sanrio_product_text", product.productText);
                product.inputSize.shortSize = getJSONInt(AppInfo.appCaps, "warn_shortsize", product.inputSize.shortSize);
                product.inputSize.longSize = getJSONInt(AppInfo.appCaps, "warn_longsize", product.inputSize.longSize);
                break; // sanrio
            default: break;
        }

        // -------------------------------------------------------------------------------------- //

        if(AppInfo.appCaps != null){ // per product
            // set border
            String product_default_border = "_default_border";
            // Keys are built from nameL plus a suffix, for example photo_default_border. The
            // border list replaces the set of the first entry in this product's BorderColorInfo
            // list, located with the same index i as in ProductInfo.products; an empty array
            // leaves it alone.
            if(AppInfo.appCaps.has(product.nameL + product_default_border)){
                try {
                    JSONArray default_border = AppInfo.appCaps.getJSONArray(product.nameL + product_default_border);
                    if(default_border.length() > 0){
                        String[] tmp = new String[default_border.length()];
                        for(int ii = 0; ii < default_border.length(); ii++){
                            tmp[ii] = default_border.getString(ii);
                        }
                        BorderColorInfo.border.get(i).get(0).set = tmp;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // set product introduction
            String product_intro = "_intro";
            if(AppInfo.appCaps.has(product.nameL + product_intro)){
                try {
                    JSONArray intro_list = AppInfo.appCaps.getJSONArray(product.nameL + product_intro);
                    int last_id = 0;
                    if(intro_list.length() > 0){
                        // The size comes from the id of the last intro element only. Example: 5
                        // existing elements and a last id of 7 give an array of 8 whose slots 5 to
                        // 7 receive blank default elements before the loop fills them.
                        last_id = intro_list.getJSONObject(intro_list.length() - 1).getInt("id");
                        if(last_id >= product.productIntroduction.length){
                            ProductInfo.IntroElement[] introElements = new ProductInfo.IntroElement[last_id + 1];
                            System.arraycopy(product.productIntroduction, 0, introElements, 0, product.productIntroduction.length);
                            int startProduceId = product.productIntroduction.length;
                            for(int iProduce = startProduceId; iProduce <= last_id; iProduce++){
                                introElements[iProduce] = new ProductInfo.IntroElement("", 1, new float[]{0, 0}, 0);
                            }
                            // The product ends with a new array of exactly last_id + 1 elements,
                            // copied from the grown one.
                            product.productIntroduction = new ProductInfo.IntroElement[last_id + 1];
                            System.arraycopy(introElements, 0, product.productIntroduction, 0, product.productIntroduction.length);
                        }
                        // Each element overwrites the slot named by its id. paddingH needs two
                        // numbers, and kern is set only when present.
                        for(int ii = 0; ii < intro_list.length(); ii++){
                            JSONObject el = intro_list.getJSONObject(ii);
                            int id = el.getInt("id");
                            JSONArray paddingH = el.getJSONArray("paddingH");
                            product.productIntroduction[id].content = el.getString("content");
                            product.productIntroduction[id].type = el.getInt("type");
                            product.productIntroduction[id].paddingH[0] = (float)paddingH.getDouble(0);
                            product.productIntroduction[id].paddingH[1] = (float)paddingH.getDouble(1);
                            product.productIntroduction[id].marginV = (float)el.getDouble("marginV");
                            if(el.has("kern")) product.productIntroduction[id].kern = (float)el.getDouble("kern");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // set border pricing
            String custom_name = "_border_price";
            // Each pricing item appends one border name and one matching price entry, keeping
            // product.border and product.borderPrice index-aligned. Items are appended to whatever
            // the lists already hold.
            if(AppInfo.appCaps.has(product.nameL + custom_name)){
                try {
                    JSONArray border_pricing = AppInfo.appCaps.getJSONArray(product.nameL + custom_name);
                    if(border_pricing.length() > 0){
                        for(int b = 0; b < border_pricing.length(); b++){
                            ProductInfo.BorderPriceItem addPriceItem = new ProductInfo.BorderPriceItem();
                            JSONObject price_item = border_pricing.getJSONObject(b);
                            addPriceItem.info = price_item.getString("info");
                            addPriceItem.price = price_item.getString("price");
                            product.border.add(price_item.getString("border"));
                            product.borderPrice.add(addPriceItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // These lines run even when appCaps is null. description falls back to its current value,
        // and the others fall back to fixed defaults: info type 0, empty info, filter off and
        // badge type -1.
        product.description = getJSONString(AppInfo.appCaps, product.nameL + "_description", product.description);
        product.infoType = getJSONInt(AppInfo.appCaps, product.nameL + "_info_type", 0);
        product.info = getJSONString(AppInfo.appCaps, product.nameL + "_info", "");
        // getAppCaps calls updateAppInfo before updateAllProductInfo, so this line sets
        // filterEnable after any earlier app-caps setting.
        product.filterEnable = getJSONInt(AppInfo.appCaps, product.nameL + "_filter_enable", 0) == 1;
        product.badgeType = getJSONInt(AppInfo.appCaps, product.nameL + "_badge_type", -1);
    }
    /**
     * Newest ChooseProduct instance, set in the constructor. The static helpers, banner fragments
     * and adapters reach views, resources and startActivity through it.
     */
    static ChooseProduct currentContext;
    /**
     * Plays a video in the page overlay through a web view. If the overlay is not yet in the
     * current view, the call repeats every 250 ms until it is found. Once found, setup waits 200
     * ms and then sizes the web view to a page-width square. It loads ServerURL.SHOW_VIDEO_APP
     * with video_width, video_height and the encoded video_url as query parameters, and shows the
     * overlay. A tap on the overlay loads about:blank, which unloads the video page, and hides it.
     */
    public static void showVideo(final String width, final String height, final String url){
        View view = currentContext.getView();
        final FrameLayout overlay = view.findViewById(R.id.choose_product_video_overlay);
        if(overlay != null){
            final WebView videoWeb = overlay.findViewById(R.id.choose_product_video_overlay_web);
            setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    setUpWebViewDefaults(videoWeb);
                    // Width and height are both pageWidth, so the player area is square, centered
                    // vertically in the overlay.
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                            DimensionInfo.layout.pageWidth,
                            DimensionInfo.layout.pageWidth,
                            Gravity.CENTER_VERTICAL
                    );
                    videoWeb.setLayoutParams(flp);
                    // Only the video URL is encoded; width and height are passed as the aspect
                    // strings from the slide show.
                    StringBuilder touristVideoSb = new StringBuilder(ServerURL.SHOW_VIDEO_APP)
                            .append("?video_width=").append(width)
                            .append("&video_height=").append(height)
                            .append("&video_url=").append(Uri.encode(url));
                    videoWeb.loadUrl(touristVideoSb.toString());
                    videoWeb.setVisibility(View.VISIBLE);

                    overlay.setVisibility(View.VISIBLE);
                    overlay.clearAnimation();
                    overlay.setClickable(true);
                    overlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clickable is turned off on the first tap; showVideo or showImage
                            // turns it back on for the next overlay.
                            v.setClickable(false);
                            videoWeb.loadUrl("about:blank");
                            overlay.setVisibility(View.GONE);
                        }
                    });
                }
            }, 200);
        }else{
            setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    showVideo(width, height, url);
                }
            }, 250);
        }
    }

    /**
     * Shows an image in the same overlay, with the same wait-and-retry timing as showVideo. The
     * image fills the page width and its height follows the given aspect: width 16 and height 9 on
     * a 1080-pixel page give 1080 by 608, with 607.5 rounded by Math.round. A tap hides both the
     * image and the overlay.
     */
    public static void showImage(final String width, final String height, final String url){
        View view = currentContext.getView();
        final FrameLayout overlay = view.findViewById(R.id.choose_product_video_overlay);
        if(overlay != null){
            final PicassoView imageDest = overlay.findViewById(R.id.choose_product_overlay_img);
            setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    int fitInWidth = DimensionInfo.layout.pageWidth;
                    // width and height must parse as floats; they come from the integer aspect
                    // values of a slide show.
                    int fitInHeight = Math.round(DimensionInfo.layout.pageWidth * Float.parseFloat(height) / Float.parseFloat(width));
                    imageDest.setSize(fitInWidth, fitInHeight);
                    imageDest.setSource(url);
                    imageDest.setVisibility(View.VISIBLE);

                    overlay.setVisibility(View.VISIBLE);
                    overlay.clearAnimation();
                    overlay.setClickable(true);
                    overlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setClickable(false);
                            imageDest.setVisibility(View.GONE);
                            overlay.setVisibility(View.GONE);
                        }
                    });
                }
            }, 200);
        }else{
            setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    showImage(width, height, url);
                }
            }, 250);
        }
    }

    /**
     * Enables JavaScript and DOM storage, fits the page to the view width and hides the zoom
     * controls. Remote debugging of web contents is switched on only for a debuggable build on
     * KitKat or later.
     */
    private static void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (Main.mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // shouldOverrideUrlLoading returns true, so navigations started inside the page are not
        // loaded by the web view; the other callbacks do nothing.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView webView, String url) {

            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {

            }
        });
    }

    /**
     * Replaces the base back handling with an empty body, so a back press that reaches this page
     * takes no action here.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Shared banner auto-advance state: timer fires on its own thread and posts Update to handler,
     * which moves the banner one page. It is stopped in several places with the same steps: remove
     * pending Update posts, cancel and purge the timer, then set it to null so the next banner
     * bind creates new ones.
     */
    static Handler handler;
    static Runnable Update;
    static Timer timer;
    /**
     * Static so the tab click listener and ProductAdapter.updateData can reach both lists;
     * renderTabView assigns them.
     */
    static RecyclerView mRecyclerViewTab, mRecyclerViewProduct;
    TabAdapter mTabAdapter;
    /**
     * Kept so that a tab switch can call updateData on the existing adapter instead of building a
     * new one.
     */
    ProductAdapter mProductAdapter;

    /**
     * One banner page inside the pager. The pager position from its arguments is mapped to a slide
     * index, the slide image is loaded, and a tap acts by slide type: 0 opens the image overlay, 1
     * the video overlay, 2 a product by id, and 3 and 4 open dest_url as a link.
     */
    public static class BannerItemFragment extends Fragment {
        PicassoView imageView;
        public BannerItemFragment() {
        }
        /**
         * Factory that stores the pager position in the arguments bundle, which the framework
         * keeps when it recreates the fragment.
         */
        public static BannerItemFragment getInstance(int page) {
            BannerItemFragment fragment = new BannerItemFragment();
            Bundle args = new Bundle();
            args.putInt("position", page);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.product_introduction_banner_item, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Nothing is drawn when the fragment has no activity or no page instance exists yet;
            // super.onViewCreated is skipped as well.
            if(getActivity() == null || currentContext == null) return;
            super.onViewCreated(view, savedInstanceState);
            imageView = view.findViewById(R.id.variant_image);
            // The image is sized before the slide check, so the pager keeps its height even with
            // no slides.
            imageView.setSize(DimensionInfo.layout.pageWidth, slideShowHeight);
            if(ProductInfo.slideShows.size() == 0) return;
            // Slides are drawn only while the first tab is selected.
            if(curTabIndex == 0){
                // pager positions 0 and size + 1 are the wrap-around copies
                int realPosition;
                int mPosition = getArguments().getInt("position");
                // With three slides, pager positions 0 to 4 map to slides 2, 0, 1, 2 and 0.
                if(mPosition == 0){
                    realPosition = ProductInfo.slideShows.size() - 1;
                }else if(mPosition == ProductInfo.slideShows.size() + 1){
                    realPosition = 0;
                }else{
                    realPosition = mPosition - 1;
                }
                final int type = ProductInfo.slideShows.get(realPosition).type;
                String url = ProductInfo.slideShows.get(realPosition).url;
                final String dest_url = ProductInfo.slideShows.get(realPosition).dest_url;
                final int[] aspect = ProductInfo.slideShows.get(realPosition).aspect;
                imageView.setSource(url);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only types other than 0 and 1 stop the auto-advance; the image and video
                        // overlays leave it running.
                        if(type != 0 && type != 1){
                            if(handler != null){
                                handler.removeCallbacks(Update);
                                if (timer != null){
                                    timer.cancel();
                                    timer.purge();
                                    timer = null;
                                }
                            }
                        }
                        switch (type){
                            case 0: // image
                                // Image and video slides pass their aspect width and height as
                                // strings; dest_url is what the overlay shows.
                                showImage(String.valueOf(aspect[0]), String.valueOf(aspect[1]), dest_url);
                                break;
                            case 1: // video
                                showVideo(String.valueOf(aspect[0]), String.valueOf(aspect[1]), dest_url);
                                break;
                            case 2: // product
                                // dest_url holds a product id here. Its index in
                                // ProductInfo.productIds goes to setProduct; an id not in the list
                                // gives -1, which skips setProduct's own selection and permission
                                // check and keeps the product chosen by
                                // setCurProductWithProductId.
                                ProductInfo.setCurProductWithProductId(Integer.parseInt(dest_url));
                                Util.EventContentView(currentContext.getContext(), ProductInfo.curProduct.nameShort, ProductInfo.curProduct.productId);
                                setProduct(ProductInfo.productIds.indexOf(Integer.parseInt(dest_url)));
                                break;
                            case 3: // opt 0
                                // Types 3 and 4 behave the same way and both open dest_url.
                                Util.openLink(dest_url);
                                break;
                            case 4: // opt 1
                                Util.openLink(dest_url);
                                break;
                            default: break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Pager adapter with one extra page at each end, repeating the last and the first slide so
     * that the banner can loop. getCount is the slide count plus 2, for example 5 for three
     * slides. registeredFragments tracks the live fragments by pager position.
     */
    public static class BannerViewPagerAdapter extends FragmentStatePagerAdapter {
        public SparseArray<Fragment> registeredFragments = new SparseArray<>();
        public BannerViewPagerAdapter(FragmentManager ofm, int behavior) {
            super(ofm, behavior);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // The pending fragment transaction is committed only while the banner view can still
            // be found in the activity; otherwise the base update is skipped.
            ViewGroup banner = Main.mActivity.findViewById(R.id.choose_product_banner);
            if(banner != null){
                super.finishUpdate(container);
            }
        }

        @Override
        public Fragment getItem(int position) { return BannerItemFragment.getInstance(position); }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Each fragment is recorded at its position when created or restored and removed in
            // destroyItem, so the map holds only live pages.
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
        public int getCount() { return ProductInfo.slideShows.size() + 2; }
    }

    /**
     * Category tab strip over ProductInfo.categoryLists. A click selects the tab, restyles the old
     * and the new tab, and scrolls the tab close to the left edge. It stops the banner when
     * leaving the first tab and reloads products for the new category through renderProducts with
     * tabNeedUpdate set.
     */
    public class TabAdapter extends RecyclerView.Adapter<TabViewHolder>{
        @Override
        public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_product_tab_content, parent, false);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // Tab width is the page width over 3.5, so about three and a half tabs fit at a time:
            // 1080 pixels give 309 per tab.
            lp.width = Math.round(DimensionInfo.layout.pageWidth / 3.5f);
            lp.height = tabSize;
            view.setLayoutParams(lp);
            TextView tabName = view.findViewById(R.id.choose_product_tab_name);
            tabName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.tabNameFont);
            return new TabViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TabViewHolder holder, final int position) {
            holder.setData(position);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("snake", "---------- click " + position);
                    // The spinner runs until updateData stops it, or until an error alert appears.
                    Main.mSpinner.start();
                    int preTab = curTabIndex;
                    curTabIndex = position;
                    // Only the previous tab is notified, and the clicked holder is redrawn
                    // directly below; together these two steps move the highlight.
                    mTabAdapter.notifyItemChanged(preTab);
                    RecyclerView.LayoutManager lm = mRecyclerViewTab.getLayoutManager();
                    ((GridLayoutManager)lm).scrollToPositionWithOffset(position - 1, 0); // give the remain view some space
                    holder.setData(position);
                    // Position 0 keeps the banner timer running. Any other tab has no banner row,
                    // so the auto-advance is stopped.
                    if(position != 0 && handler != null){
                        handler.removeCallbacks(Update);
                        if (timer != null){
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                    }
                    // The category id comes from the clicked position. The reload keeps it because
                    // renderProducts(false) does not reset curCategoryId.
                    curCategoryId = String.valueOf(ProductInfo.categoryLists.get(position).categoryId);
                    tabNeedUpdate = true;
                    renderProducts(false);
                }
            });
        }

        /**
         * One tab per entry of the category list as last replaced by updateProducts.
         */
        @Override
        public int getItemCount() { return ProductInfo.categoryLists.size(); }

        @Override
        public void onViewDetachedFromWindow(@NonNull TabViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }
    }

    /**
     * Holds one tab's name and focus line; setData colors the name and shows the line only for
     * curTabIndex.
     */
    class TabViewHolder extends RecyclerView.ViewHolder{
        private LinearLayout line;
        private TextView name;
        private View root;
        private TabViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            name = itemView.findViewById(R.id.choose_product_tab_name);
            line = itemView.findViewById(R.id.focus_line);
        }
        private void setData(int order){
            // The tab text comes from the category name at this position; the highlight is decided
            // only by comparing with curTabIndex.
            name.setText(ProductInfo.categoryLists.get(order).c_name);
            if(curTabIndex == order){
                name.setTextColor(getResources().getColor(R.color.colorMain));
                line.setVisibility(View.VISIBLE);
            }else{
                name.setTextColor(getResources().getColor(R.color.deepGray));
                line.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Grid adapter over ProductInfo.newProducts. On the first tab, position 0 is a full-width
     * banner row and products follow from position 1, so product positions are shifted by one; on
     * other tabs every position is a product. Binding the banner also creates the shared
     * auto-advance timer and the page dots.
     */
    public static class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ProductInfo.Product> mData;
        final long DELAY_MS = 5000; //delay in milliseconds before task is to be executed
        final long PERIOD_MS = 5000; // time in milliseconds between successive task executions.
        FragmentManager ofm;
        /**
         * Current banner pager position. It starts at 1, the first real slide after the
         * wrap-around copy.
         */
        int currentPage = 1;
        /**
         * True when the adapter serves tab 0; it decides whether the banner row exists and whether
         * positions are shifted.
         */
        boolean isFirstTab;
        public enum ITEM_TYPE {
            ITEM_TYPE_Banner,
            ITEM_TYPE_Product
        }

        public ProductAdapter(FragmentManager ofmin, int index) {
            // Keeps a reference to ProductInfo.newProducts, not a copy.
            mData = ProductInfo.newProducts;
            ofm = ofmin;
            isFirstTab = index == 0;
        }

        /**
         * Switches to the new product list after a tab change. clear empties the list referenced
         * so far. renderProducts calls this only after updateProducts has put a new list into
         * ProductInfo.newProducts, so the new data is not touched. The span lookup is reinstalled,
         * all rows are rebound and the spinner stops.
         */
        public void updateData(int index){
            mData.clear();
            mData = ProductInfo.newProducts;
            isFirstTab = index == 0;
            if(mRecyclerViewProduct != null){
                onAttachedToRecyclerView(mRecyclerViewProduct);
            }
            notifyDataSetChanged();
            Main.mSpinner.stop();
        }
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The lookup is installed only when the adapter is attached for the first tab. It
            // calls getItemViewType on every query, so it follows later changes to isFirstTab.
            if(isFirstTab){
                // the banner takes the whole row while the products form the following rows
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if(lm instanceof GridLayoutManager){
                    ((GridLayoutManager) lm).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override public int getSpanSize(int position) {
                            // The banner spans both columns and each product spans one.
                            return (getItemViewType(position) == ITEM_TYPE.ITEM_TYPE_Banner.ordinal())
                                    ? 2
                                    : 1;
                        }
                    });
                }
            }
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // Recycling the banner row stops the auto-advance and clears timer, so the next banner
            // bind starts a fresh one.
            if(holder instanceof BannerViewHolder){
                if(handler != null){
                    handler.removeCallbacks(Update);
                    if(timer != null){
                        timer.cancel();
                        timer.purge();
                        timer = null;
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types are the enum ordinals; any other value returns null.
            if(viewType == ITEM_TYPE.ITEM_TYPE_Banner.ordinal()){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_product_item_banner, parent, false);
                return new BannerViewHolder(view);
            }else if(viewType == ITEM_TYPE.ITEM_TYPE_Product.ordinal()){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.choose_product_item_product, parent, false);
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)view.getLayoutParams();
                // Product cells get fixed pixel sizes from the constructor: half the page wide and
                // 1.5 times that tall.
                lp.height = productHeight;
                lp.width = productWidth;
                view.setLayoutParams(lp);
                return new ProductListViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
             if (holder instanceof BannerViewHolder){
                final BannerViewHolder mHolder = (BannerViewHolder) holder;
                final ViewPagerCustomDuration mBanner = mHolder.banner;
                // A duration factor of 1 keeps the normal scroll speed; the scroll-state listener
                // below resets it to the same value.
                mBanner.setScrollDurationFactor(1);
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)mBanner.getLayoutParams();
                flp.width = DimensionInfo.layout.pageWidth;
                flp.height = slideShowHeight;
                mBanner.setLayoutParams(flp);
                // A new pager adapter is attached on every bind, and the pager opens at
                // currentPage. The limit of 10 keeps up to that many pages alive on each side.
                BannerViewPagerAdapter bannerAdapter = new BannerViewPagerAdapter(ofm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                mBanner.setAdapter(bannerAdapter);
                mBanner.setOffscreenPageLimit(10);
                mBanner.setCurrentItem(currentPage);
                // Only one timer exists at a time: a bind while one is running reuses it, and the
                // Update runnable keeps the pager of the bind that created it. After DELAY_MS it
                // posts to the handler every PERIOD_MS; the handler, created on the binding
                // thread, advances currentPage and scrolls with animation.
                if(timer == null){
                    handler = new Handler();
                    Update = new Runnable() {
                        public void run() {
                            currentPage++;
                            mBanner.setCurrentItem(currentPage, true);
                        }
                    };
                    timer = new Timer(); // This will create a new Thread
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(Update);
                        }
                    }, DELAY_MS, PERIOD_MS);
                }
                // Old listeners are removed first, so repeated binds do not stack them.
                mBanner.clearOnPageChangeListeners();
                mBanner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }
                    @Override
                    public void onPageSelected(int position) {
                        // Maps the wrap-around pages to the real ones before lighting a dot: with
                        // three slides, position 4 lights dot 0 and position 0 lights dot 2.
                        if(position == ProductInfo.slideShows.size() + 1){
                            position = 1;
                        }else if(position == 0){
                            position = ProductInfo.slideShows.size();
                        }
                        for(int i = 0; i < ProductInfo.slideShows.size(); i ++){
                            TextView dot = mHolder.indicatorWrapper.findViewWithTag("dot-" + i);
                            if(position - 1 == i){
                                dot.setTextColor(currentContext.getContext().getResources().getColor(R.color.colorMain));
                            }else{
                                dot.setTextColor(currentContext.getContext().getResources().getColor(R.color.DotGray));
                            }
                        }
                    }
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        if(state == ViewPager.SCROLL_STATE_DRAGGING){
                            mBanner.setScrollDurationFactor(1);
                        }else if(state == ViewPager.SCROLL_STATE_IDLE){
                            mBanner.setScrollDurationFactor(1);
                            // currentPage follows manual swipes, so the timer continues from the
                            // page the user stopped on.
                            currentPage = mBanner.getCurrentItem();
                            // When another page is current, the jump back from a copy is skipped.
                            if(!Main.curPage.equals("ChooseProduct")) return;
                            // jump from the wrap-around copies back to the real pages
                            if(currentPage == ProductInfo.slideShows.size() + 1){
                                currentPage = 1;
                            }else if(currentPage == 0){
                                currentPage = ProductInfo.slideShows.size();
                            }
                            // With three slides, settling on page 4 jumps to 1 and settling on 0
                            // jumps to 3, without animation so the switch from the copy to the
                            // real page is not visible.
                            mBanner.setCurrentItem(currentPage, false);
                        }
                    }
                });
                LinearLayout indicatorWrapper = mHolder.indicatorWrapper;
                indicatorWrapper.removeAllViews();
                // With a single slide the dot row is hidden.
                if(ProductInfo.slideShows.size() == 1){
                    indicatorWrapper.setVisibility(View.GONE);
                }
                for(int i = 0; i < ProductInfo.slideShows.size(); i ++){
                    TextView textView = new TextView(currentContext.getContext());
                    FontManager.markAsIconContainer(textView);
                    // Tags dot-0, dot-1 and so on let onPageSelected find each dot; the dot at
                    // currentPage - 1 starts highlighted.
                    textView.setTag("dot-" + i);
                    textView.setText(R.string.circle_r);
                    if(i == currentPage - 1){
                        textView.setTextColor(currentContext.getContext().getResources().getColor(R.color.colorMain));
                    }else{
                        textView.setTextColor(currentContext.getContext().getResources().getColor(R.color.DotGray));
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.dotFont);
                    // Each dot is twice the dot font size wide and one small icon high, with no
                    // padding, so the dots sit evenly in a row.
                    textView.setWidth(DimensionInfo.font.dotFont * 2);
                    textView.setHeight(DimensionInfo.font.smallIcon);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setGravity(Gravity.CENTER);
                    indicatorWrapper.addView(textView);
                }
                // The slogan is rendered as HTML and opens slogan_url on tap; an empty slogan
                // leaves the view as inflated.
                if(!ProductInfo.slogan.equals("")){
                    mHolder.slogan.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.fontSize);
                    mHolder.slogan.setText(Html.fromHtml(ProductInfo.slogan));
                    mHolder.slogan.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);
                    mHolder.slogan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Util.openLink(ProductInfo.slogan_url);
                        }
                    });
                }
            }else if(holder instanceof ProductListViewHolder){
                // handledPos removes the banner row from the position: grid position 3 on the
                // first tab is product 2.
                int handledPos = isFirstTab ? position - 1 : position;
                String product_badge_color = mData.get(handledPos).badge_color;
                // The badge color arrives without a leading hash and gets one added, so FF5722
                // becomes #FF5722 for Color.parseColor. An empty color hides the badge.
                if(!product_badge_color.equals("")){
                    ((ProductListViewHolder)holder).badge_text.setVisibility(View.VISIBLE);
                    ((ProductListViewHolder)holder).badge_text.setBackgroundColor(Color.parseColor("#".concat(product_badge_color)));
                    ((ProductListViewHolder)holder).badge_text.setText(mData.get(handledPos).badge_text);

                }else{
                    ((ProductListViewHolder)holder).badge_text.setVisibility(View.GONE);
                }
                ((ProductListViewHolder)holder).itemImage.setSource(mData.get(handledPos).media_url);
                ((ProductListViewHolder)holder).title.setText(mData.get(handledPos).title);
                ((ProductListViewHolder)holder).price.setText(mData.get(handledPos).price_text);
                // try to produce uniform grid layout
                View v = ((ProductListViewHolder)holder).itemView;
                // Padding gives even gutters. Even indices form the left column and get left
                // padding, odd ones only right padding, and indices 0 and 1 form the top row and
                // get top padding. So product 0 is padded on all four sides, 1 has no left, 2 no
                // top, and 3 neither.
                if(handledPos % 2 == 0){
                    if(handledPos < 2) v.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);
                    else{
                        v.setPadding(gridPadding, 0, gridPadding, gridPadding);
                    }
                }else{
                    if(handledPos < 2) v.setPadding(0, gridPadding, gridPadding, gridPadding);
                    else{
                        v.setPadding(0, 0, gridPadding, gridPadding);
                    }
                }
                // A click selects the product at this index of ProductInfo's lists, logs a content
                // view and then goes through setProduct, which repeats the selection after its
                // permission check.
                final int finalPosition = handledPos;
                ((ProductListViewHolder)holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProductInfo.setNewCurProduct(finalPosition);
                        Util.EventContentView(currentContext.getContext(), ProductInfo.curProduct.nameShort, ProductInfo.curProduct.productId);
                        setProduct(finalPosition);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            if(isFirstTab){
                // On the first tab, position 0 is the banner.
                if(position == 0){
                    type = ITEM_TYPE.ITEM_TYPE_Banner.ordinal();
                }else{
                    type = ITEM_TYPE.ITEM_TYPE_Product.ordinal();
                }
            }else{
                type = ITEM_TYPE.ITEM_TYPE_Product.ordinal();
            }
            return type;
        }

        /**
         * The first tab has one extra row for the banner.
         */
        @Override
        public int getItemCount() { return isFirstTab ? mData.size() + 1 : mData.size(); }

        /**
         * Sizes its views once at creation: the title takes a fifth of the cell height, the image
         * is a square of half the page width, and the badge starts hidden until bound.
         */
        class ProductListViewHolder extends RecyclerView.ViewHolder{
            private final TextView title;
            private final TextView badge_text;
            private final PicassoView itemImage;
            private final TextView price;
            private ProductListViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.choose_product_item_title);
                badge_text = itemView.findViewById(R.id.choose_product_item_badge);
                itemImage = itemView.findViewById(R.id.choose_product_item_image);
                price = itemView.findViewById(R.id.choose_product_item_price);

                int pad = DimensionInfo.font.unitPadding;
                int h = Math.round(DimensionInfo.layout.pageWidth * 0.5f);

                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.fontSize);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
                // With an 810-pixel cell the title row is 162 pixels high.
                lp.height = Math.round(productHeight * 0.20f);
                title.setLayoutParams(lp);
                title.setPadding(pad, pad, pad, 0);
                badge_text.setTextColor(Color.WHITE);
                badge_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(DimensionInfo.fontSize / 1.0f));
                badge_text.setPadding(gridPadding, gridPadding, gridPadding, gridPadding);
                badge_text.setVisibility(View.GONE);
                // The image square is half the page width, the same as productWidth, so it fills
                // the cell's width.
                itemImage.setSize(h, h);
                price.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.fontSize);
                price.setPadding(pad, 0, 0, 0);
            }
        }

        /**
         * Holds the banner pager, its dot row and the slogan text, which are looked up once from
         * the inflated banner row.
         */
        class BannerViewHolder extends RecyclerView.ViewHolder {
            public ViewPagerCustomDuration banner;
            public LinearLayout indicatorWrapper;
            private final TextView slogan;
            private BannerViewHolder(View itemView) {
                super(itemView);
                banner = itemView.findViewById(R.id.choose_product_banner);
                indicatorWrapper = itemView.findViewById(R.id.choose_product_banner_indicator);
                slogan = itemView.findViewById(R.id.choose_product_slogans);
            }
        }
    }
}
