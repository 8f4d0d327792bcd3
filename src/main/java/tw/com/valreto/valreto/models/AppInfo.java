/*
 * Process-wide settings and run-time state, held as public static fields grouped by area:
 * identity, server caps, photo sources, image limits, editor, filters, text, products, routing,
 * and payment. Any class reads and writes them directly, without locking, and the values last
 * until the process ends. CalendarInfo computes default month ranges once, when the class loads.
 * updateAppInfo fills the device-derived values; until it runs, appPath is empty, iconFontS is
 * null and pageName is empty.
 */
package tw.com.valreto.valreto.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import tw.com.valreto.valreto.FontManager;

/**
 * App-wide static state. Fields named after a caps key are defaults that ChooseProduct.updateAppInfo
 * overwrites from GET_APP_CAPS; the rest are fixed settings or run-time state. Keys, secrets and
 * client ids are placeholders.
 */
public class AppInfo {
    // device and app identity (updateAppInfo)
    public static String appVersion = "1.0.0";
    /**
     * Empty until updateAppInfo sets it to the app's absolute data directory. Any path built from
     * it before then is relative.
     */
    public static String appPath = "";
    public static String appIndex = "1";
    public static String hostId = "";
    public static boolean newUser = false;
    public static String userName = "";
    public static boolean isNotch = false;
    public static String logInfo = "";
    public static int style_ver = 1;
    /**
     * Loaded in updateAppInfo through FontManager's per-path cache. It is the same Typeface that
     * markAsIconContainer uses, or Typeface.DEFAULT if the asset is missing.
     */
    public static Typeface iconFontS;

    // server caps and frame config
    public static JSONObject appCaps = new JSONObject();
    public static String appConfig = "";
    /**
     * Has no initial value, so it is null until something assigns it.
     */
    public static JSONObject borderInfo;
    /**
     * A valid empty JSON object, so parsing works before a config is loaded. updateAppInfo
     * replaces it only when the bundled file yields text.
     */
    public static String frameConfig = "{}";
    public static boolean renewAppCaps = true;
    public static boolean infoShown = false;

    // third-party ids (placeholders)
    public static String AppsFlyer_ID = "YOUR_APPSFLYER_DEV_KEY";
    public static boolean useAppsFlyer = false;
    public static String GooglePhotoClientID = "YOUR_GOOGLE_CLIENT_ID";
    public static String GooglePhotoClientSecret = "YOUR_GOOGLE_CLIENT_SECRET";
    public static String InstagramClientID = "YOUR_INSTAGRAM_CLIENT_ID";
    public static String InstagramClientIDNew = "YOUR_INSTAGRAM_APP_ID";
    public static String InstagramSecretNew = "YOUR_INSTAGRAM_APP_SECRET";
    public static String InstagramRedirectURL = "https://printstore.example/instagram/auth";
    public static String InstagramRedirectURLNew = "https://printstore.example/instagram/auth_new";

    /** Branch deep-link parameters captured in Main.onStart. */
    public static class BranchParams {
        public static String sharerId = "";
        public static String locale = "";
        public static String campaign = "";
    }

    // Google Photos
    public static String GoogleAuthToken = "";
    public static String GoogleNextPagination = "";
    public static String GoogleAutoBackCover = "";
    public static String GooglePhotoDomain = "googleusercontent.com";
    /**
     * HTTP status codes kept as strings: 401 Unauthorized and 403 Forbidden.
     */
    public static String[] GooglePhotoExpiredCode = {"401", "403"};
    // markers around the "filename|mimeType" suffix of a download URL; never part of a real URL
    public static String GooglePhotoTagS = "[[GPS]]";
    public static String GooglePhotoTagE = "[[GPE]]";
    public static String GooglePhotoUserAgent = "";
    /**
     * Uses the Google Photos base-URL size parameter form: 300 × 300 with crop. This matches
     * sizeMaxThumb.
     */
    public static String GoogleThumbnailSize = "=w300-h300-c";
    public static int googlePhotoPreLoadStep = 50;
    public static boolean useGooglePhotoApi = true;
    public static boolean useGoogleSignIn = true;
    public static boolean showGoogleAutoBackup = false;
    public static boolean getAuthTokenInProcess = false;
    public static boolean refreshAuthToken = false;
    public static boolean tokenExpirationShown = false;

    // Facebook and Instagram
    public static int FacebookAlbumLimit = 25;
    public static int FacebookAlbumNextPosition = 0;
    public static String InstagramAuthToken = "";
    public static String InstagramNextURL = "";
    public static boolean InstagramNewApi = true;
    public static boolean InstagramError = false;
    public static boolean InstagramGetCode = false;
    public static boolean InstagramLoad = false;
    public static String InstagramHeader = "cdninstagram.com";
    /**
     * Keep each Header/HeaderPfx pair on the same size token. The Pfx forms carry the surrounding
     * slashes, so they match only a whole path segment. InstagramSize equals the full token's
     * edge, 1080.
     */
    public static String InstagramStandardHeader = "s640x640";
    public static String InstagramFullHeader = "s1080x1080";
    public static String InstagramStandardHeaderPfx = "/s640x640/";
    public static String InstagramFullHeaderPfx = "/s1080x1080/";
    public static int InstagramSize = 1080;

    // album sources; index 0 is the phone's own photos
    public static String[] albumType = {"Camera"};
    public static String[] albumName = {"手機相簿"};
    public static String[] albumIcon = {"/android_asset/misc/album_camera.png"};
    public static boolean cloudAlbumEnable = false;
    public static boolean cloudAlbumLog = false;
    public static String publicThumbName = "_thumb";

    // image sizes and checks (px, bytes, ms)
    public static int sizeMax = 2400;
    public static int sizeMaxNote = 1800;
    public static int sizeMaxThumb = 300;
    public static int sizeMin = 800;
    public static int sizeMinCanvas = 1200;
    public static int sizeMinCloud = 600;
    public static int thumbIQ = 85;
    public static int jpegIQ = 95;
    public static int retryNum = 3;
    public static int[] subsampleLimit = {2048, 4096};
    public static int subsampleSDK = 21;
    public static boolean subsampleMore = false;
    public static float emptyBytePerPixel = 0.05f;
    public static float emptyBytePerPixelResized = 0.01f;
    /**
     * 10485760 = 10 × 1024 × 1024 bytes, fileSizeLimitSmall 5242880 is 5 × 1024 × 1024, and
     * jpgScanSize 2097152 below is 2 × 1024 × 1024.
     */
    public static int fileSizeLimitPhoto = 10485760;
    public static int fileSizeLimitSmall = 5242880;
    public static float abnormalMargin = 10f;
    public static boolean allowUploadAbnormalFile = true;
    public static boolean noMetaReader = false;
    public static boolean bypassJPGCheck = false;
    public static boolean bypassPNGCheck = false;
    public static boolean overrideJPGCheck = false;
    public static int jpgScanSize = 2097152;
    public static boolean uploadCorruptJPG = false;
    public static boolean uploadCorruptJPGInProgress = false;
    public static boolean sendCorruptJPGMail = false;
    public static String corruptJPGList = "";
    public static Snackbar downloadToast = null;
    /**
     * In milliseconds: 30 s for normal requests and 2 min for uploads.
     */
    public static int normalTimeout = 30000;
    public static int uploadTimeout = 120000;
    public static boolean logServerResponse = false;
    public static boolean sendNewLog = false;
    public static boolean allowCancelUpload = true;

    // editor
    public static boolean antialias = true;
    public static boolean filter = true;
    public static boolean dither = true;
    public static boolean decodeHQ = true;
    public static float resizeMax = 5f;
    public static int moveThreshold = 10;
    public static int spinnerThreshold = 300;
    public static float ratioLimit = 1f;
    public static float ratioLimitMargin = 1f;
    public static float trimLineRatio = 0.005f;
    public static float trimLineRatioNote = 0.005f;
    public static float aspectFitEps = 0.01f;
    public static int bestFitTextMarginX = 10;
    public static int bestFitTextMarginY = 10;
    public static float canvas2_ratio_S = 0.8f;
    public static float canvas2_ratio_L = 0.85f;
    public static int canvas_padd_num = 2;
    public static boolean changeLayout = false;
    public static boolean reAllocateBorder = true;
    public static String panoramaWarn = "";
    public static String tx_reso_low = "照片解析度偏低，";
    public static String tx_like_print = "仍要印";

    // filters; index 0 is the unfiltered image
    public static boolean filterEnable = false;
    public static boolean filterEnableAll = false;
    /**
     * filterType and filterName are parallel, and so are basicType, basicName and basicTypeIcon,
     * with five entries each.
     */
    public static String[] filterType = {"Thumb"};
    public static String[] filterName = {"原圖"};
    public static String[] basicType = {"Thumb", "Brightness", "Contrast", "Saturation", "Color"};
    public static String[] basicName = {"原圖", "亮度", "對比", "飽和度", "色溫"};
    public static String[] basicTypeIcon = {"/android_asset/misc/basic_none.png", "/android_asset/misc/basic_brightness.png",
            "/android_asset/misc/basic_contrast.png", "/android_asset/misc/basic_saturation.png", "/android_asset/misc/basic_color.png"};
    /**
     * One icon per filter category: filterCat holds the normal image and filterCatOn the selected
     * image at the same index.
     */
    public static String[] filterCat = {"/android_asset/misc/filter_cat_filter.png", "/android_asset/misc/filter_cat_basic.png"};
    public static String[] filterCatOn = {"/android_asset/misc/filter_cat_filter_on.png", "/android_asset/misc/filter_cat_basic_on.png"};

    // text; fontFile "" is the default face, "bold" the bold default, others fonts/<name>.ttf
    public static String[] fontFile = {"", "bold", "text_font1"};
    public static String[] fontName = {"預設字體", "粗體", "造型字體"};
    /**
     * Colours as #rrggbb strings: index 0 is black and index 1 is white.
     */
    public static String[] fontColor = {"#000000", "#ffffff", "#7f7f7f", "#d0021b", "#f5a623", "#f8e71c", "#417505", "#4a90e2", "#4a4a4a"};
    public static String[] alignName = {"靠左", "置中", "靠右"};

    // products and pickers
    public static String productModel = "";
    /**
     * Java zero-fills this array, so every stock value reads 0 until set.
     */
    public static int[] magnetStock = new int[4];
    /**
     * lightBoxPrice, lightSourceName, lightSourceImage and lightSourceText each hold two entries,
     * and one index describes one light source.
     */
    public static String[] lightBoxPrice = {"", ""};
    public static String[] lightSourceName = {"white", "warm"};
    public static String[] lightSourceImage = {"light_white.png", "light_warm.png"};
    public static String[] lightSourceText = {"白光", "黃光"};
    public static String calendarPickerTitle = "請選擇款式";
    public static String photoPickerTitle = "請選擇尺寸";
    /**
     * photoOptionItem and photoOptionPickerId are parallel and start empty. The same holds for the
     * three sanrioPicker arrays below.
     */
    public static String[] photoOptionItem = {};
    public static int[] photoOptionPickerId = {};
    public static String product_intro_bookSize = "請選擇尺寸";
    public static boolean largeBookEnable = false;
    public static boolean sanrioPickerEnable = false;
    public static String sanrioPickerTitle = "請選擇款式";
    public static String[] sanrioPickerItem = {};
    public static int[] sanrioPickerId = {};
    public static String[] sanrioPickerName = {};
    public static int[] productListOrder = {};
    public static String init_calendar1_stmonth = "";
    public static String init_calendar3_stmonth = "";
    public static String init_book5_stmonth = "";
    public static String updateMsg = "";
    public static String updateMsgBtn = "";
    public static String updateMsgUrl = "";
    public static String unavailableUpdateMsg = "";

    /**
     * Calendar settings. The selectable start range runs from first to last month inclusive and
     * must not be empty (first before or equal to last); the default is the next twelve months.
     */
    public static class CalendarInfo {
        /**
         * The start month defaults to the first selectable month, set in the constructor.
         */
        public int startYear, startMonth;
        public boolean useLunar = false;
        public int firstYear, firstMonth, lastYear, lastMonth;
        public int book5FirstYear, book5FirstMonth, book5LastYear, book5LastMonth;
        public int period = 14;
        public int period2 = 12;
        public int book5Period = 12;
        public String addOnPath = "https://printstore.example/calendar_addon";
        // per layout type: code in the layout image name, add-on file prefix, draw position
        public String[] typeName = {"PT", "LS", "SQ", "BK"};
        public String[] typeNameOld = {"port", "land", "squa", "back"};
        public String[] prefix = {"Portrait", "Landscape", "Square", "Back"};
        public float[] xPos = {31f, 31f, 97f, 0f};
        public float[] yPos = {66f, 66f, 1902f, -12f};

        /**
         * Package-private, so only code in the models package can build one. Calendar.MONTH counts
         * from 0, hence the +1 below. Example: created in month 11 of year Y, the +1 gives
         * December of Y (first = Y/12), and 11 more months give November of Y+1 (last = Y+1/11).
         * That is twelve months inclusive. The book5 range gets the same bounds.
         */
        CalendarInfo() {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, 1);
            firstYear = book5FirstYear = startYear = c.get(Calendar.YEAR);
            firstMonth = book5FirstMonth = startMonth = c.get(Calendar.MONTH) + 1;
            c.add(Calendar.MONTH, 11);
            lastYear = book5LastYear = c.get(Calendar.YEAR);
            lastMonth = book5LastMonth = c.get(Calendar.MONTH) + 1;
        }
    }
    /**
     * Built once, when AppInfo is first loaded. Its months are relative to that moment, not to
     * when the fields are read.
     */
    public static CalendarInfo calendarInfo = new CalendarInfo();

    // routing and flow flags
    public static Map<String, String> pageName = new HashMap<>();
    /**
     * The page to open after login. The login flow sets it when a login is required and clears it
     * to "" once it has navigated back.
     */
    public static String nextPage = "";
    public static String nextPageRegister = "";
    public static boolean buyAlbum = false;
    public static boolean addToWishlist = false;
    public static boolean tokenFailed = false;
    public static boolean orderFinish = false;
    public static int publicCount = 0;

    // order, payment and member
    public static int add_shopcart_first_off = 0;
    public static int deliver_fee_tw = 60;
    public static int foreign_deliver_fee = 300;
    public static int no_deliver_fee_off = 0;
    public static int no_deliver_fee_price = 599;
    public static int no_famiport_pay_fee_off = 0;
    public static int no_famiport_pay_fee_price = 1000;
    public static String prime_member_off = "1";
    public static String prime_member_join_off = "1";
    public static int prime_member_fee = 99;
    public static int prime_member_free_num = 0;
    public static int comp_resp = 0;
    public static int comp_resp_credit = 0;
    public static int comp_resp_bank = 0;
    public static int comp_resp_famiport = 0;
    // index = paymentType: 0 card, 1 bank transfer, 2 FamiPort
    public static String[] payment = {"信用卡付款", "ATM 轉帳", "全家超商繳費"};
    public static boolean rechargeOff = false;
    // index 0 = no recharge; coins ascend with the index
    public static String[] rechargeTitle = {"不儲值", "儲值 500 元", "儲值 1000 元", "儲值 2000 元"};
    /**
     * rechargeCoin and rechargeCost are parallel with rechargeTitle. For example, index 2 costs
     * 1000 and gives 350 coins.
     */
    public static int[] rechargeCoin = {0, 170, 350, 720};
    public static int[] rechargeCost = {0, 500, 1000, 2000};
    public static int productNumMax = 100;
    public static int maxAlbumLimit = 10;
    public static int maxAlbumLimitSum = 20;
    public static boolean hightlightCoupon = false;
    public static boolean checkReceipt = true;
    public static String[] convKey = {};
    public static String convKeyWarn = "";
    public static String companyWarn = "";
    public static boolean autoPooling = true;
    public static int getTxStatusPeriod = 3000;
    public static int getTxStatusMax = 20;
    public static int setTxCountMax = 5;
    public static float ntdToUsd = 30f;

    // misc Util settings
    public static String[] openUrlList = {};
    public static String[] shareList = {};
    /**
     * The password character sets. Space is in none of them, and the registration test expects
     * "abcd 1234" to be rejected for the space at position 5.
     */
    public static String validPassCharNum = "0123456789";
    public static String validPassCharAlpha = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static String validPassCharSymbol = "!@#$%^&*()-_=+.";
    public static boolean autoPasteCoupon = false;
    public static String couponPrefix = "";
    public static int couponLength = 0;

    /**
     * Fills what comes from the device: version name, the app's data folder (with the folders
     * the writers expect), the bundled frame config, the header titles and the icon typeface.
     */
    public static void updateAppInfo(Context c) {
        try {
            // versionName may be null, so the default "1.0.0" is kept in that case.
            String versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            if (versionName != null) appVersion = versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        appPath = c.getApplicationInfo().dataDir;
        // mkdirs also creates missing parents. It returns false when the folder already exists,
        // which is why the result is ignored.
        new File(appPath + "/upload").mkdirs();
        new File(appPath + "/borderDB").mkdirs();

        // A zero-length result leaves frameConfig at its current value.
        String config = FrameConfig.getConfigFromFile();
        if (config.length() > 0) frameConfig = config;

        // Same path as FontManager.ICON, so this shares that cache entry.
        iconFontS = FontManager.getTypeface(c, "fonts/icon.ttf");

        // Several keys share one title. Running updateAppInfo again just puts the same values
        // back.
        pageName.put("ChooseProduct", "選擇產品");
        pageName.put("ProductIntroduction", "產品介紹");
        pageName.put("ImageProduct", "產品介紹");
        pageName.put("ChooseAlbum", "選擇相簿");
        pageName.put("ChoosePhoto", "選擇照片");
        pageName.put("ChooseBorderColor", "選擇款式");
        pageName.put("ImagePreview", "編輯預覽");
        pageName.put("Cart", "購物車");
        pageName.put("ShopCart", "購物車");
        pageName.put("Checkout", "結帳");
        pageName.put("Payment", "付款");
        pageName.put("Order", "訂單查詢");
        pageName.put("OrderList", "訂單查詢");
        pageName.put("OrderDetails", "訂單詳情");
        pageName.put("OrderDetailsC", "訂單詳情");
        pageName.put("OrderDetailsO", "訂單詳情");
        pageName.put("PersonalBook", "個人書櫃");
        pageName.put("PersonalBook2", "個人書櫃");
        pageName.put("BookPreview", "書本預覽");
        pageName.put("UserInfo", "會員資料");
        pageName.put("Setting", "設定");
    }
}
