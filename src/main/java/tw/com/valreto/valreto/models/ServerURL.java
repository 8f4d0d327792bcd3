/*
 * Holds the absolute endpoint and page addresses the app uses for account, order, cart, payment,
 * product, upload, logging, status, public photo and in-app web pages, as static strings that
 * callers read directly.
 */
package tw.com.valreto.valreto.models;

// API
public class ServerURL {
    /**
     * These fields are public, static and not final, so any code can reassign one at runtime and
     * later readers see the new address.
     */
    public static String GET_VERIFICATION_CODE = "https://printstore.example/token/send_vcode_api.php";
    public static String VALIDATE_VERIFICATION_CODE = "https://printstore.example/token/validate_vcode_api.php";
    public static String REGISTER = "https://printstore.example/token/register_api.php";
    public static String GET_MEMBER_TOKEN = "https://printstore.example/token/login_api.php";
    public static String FB_LOGIN = "https://printstore.example/token/fb_login_api.php";
    public static String MODIFY_PASSWORD = "https://printstore.example/token/modify_password_api.php";

    /**
     * Order query, cart and order mail endpoints; ORDER_WEB further down is the address that the
     * order page's WebView actually loads.
     */
    public static String QUERY_ORDER = "https://printstore.example/mobileweb/global_app_listorder_v2_tok.php";
    public static String QUERY_ORDER_V2 = "https://printstore.example/mobileweb/query_order_v3_tok.php";
    public static String SHOP_CART = "https://printstore.example/mobileweb/global_app_shopcart_tok.php";
    public static String SEND_ORDER_MAIL = "https://printstore.example/123_SendMail_tok.php";

    /**
     * This payment address is on an external host, unlike most entries here, which share one base
     * host.
     */
    public static String PAY_CATHAY = "https://sslpayment.uwccb.com.tw/EPOSService/Payment/OrderInitial.aspx";
    public static String PAY_RECHARGE = "https://printstore.example/mobileweb/global_recharge.php";

    /**
     * Product, cart, upload, transaction, logging, coupon and capability endpoints;
     * UPLOAD_IMAGE_SERVER alone is on a separate regional host and is handed to the order web page
     * through OrderListWeb.prepareBody.
     */
    public static String ADD_TO_CART = "https://printstore.example/eco/add_to_cart.php";
    public static String SHOW_VIDEO_APP = "https://printstore.example/eco/show_video_app.php";
    public static String GET_TRANSFER_SERIAL = "https://printstore.example/190_GetTransferSerial_v2_tok.php";
    public static String GET_PRODUCT_AVAIL = "https://printstore.example/101_product_avail.php";
    public static String GET_ALBUM_ITEM_AVAIL = "https://printstore.example/101_item_available_v7.php";
    public static String GET_MAGNET_ITEM = "https://printstore.example/98_item_data.php";
    public static String UPLOAD_IMAGE_SERVER = "https://printstore-us.example/118_UploadImageServer_tok.php";
    public static String GET_PRODUCT_CONTENT = "https://printstore.example/eco/get_product_content.php";
    public static String GET_CATEGORY = "https://printstore.example/eco/get_category.php";
    public static String GET_TX_STATUS = "https://printstore.example/163_GetTxStatus_tok.php";
    public static String SET_ORDER_INFO_SERVER = "https://printstore.example/128_SetOrderInfoServer_v2_tok.php";
    public static String SET_TX_COUNT = "https://printstore.example/165_SetTxCnt_tok.php";
    public static String GET_CART_LIST = "https://printstore.example/eco/get_cart_list.php";
    public static String SEND_LOG_NEW = "https://printstore.example/994_SendLog.php";
    public static String SEND_LOG = "https://printstore.example/123_SendLog_tok.php";
    public static String FRAME_CONFIG = "https://printstore.example/104_FrameConfig_Android_20211213.php";
    public static String GET_COUPON_STATUS = "https://printstore.example/204_GetCPStatus_v2.php";
    public static String SET_COUNPON_USED = "https://printstore.example/203_SetCPUse_tok.php";
    public static String GET_APP_CAPS = "https://printstore.example/900_AndroidAppCaps.php";
    public static String FAMIPORT_GET_CODE = "https://printstore.example/600_famiport_get_code_v2_tok.php";
    /**
     * Server status is read from its own separate host.
     */
    public static String GET_SERVER_STATUS = "https://statushost.example/900_ServerStatusTW.php";

    /**
     * Terms and privacy pages are static documents rather than scripts.
     */
    public static String APP_TERM = "https://printstore.example/album/app_terms.html";
    public static String APP_PRIVACY = "https://printstore.example/privacy.htm";

    /**
     * Both public album and photo endpoints are on a host separate from the main store.
     */
    public static String GET_PUBLIC_ALBUM = "https://publicpics.example/public_pic/getAlbums.php";
    public static String GET_PUBLIC_PHOTO = "https://publicpics.example/public_pic/getPhotosInAlbum.php";

    /**
     * Base of the in-app web pages; it keeps its trailing slash so each suffix below forms a path
     * segment.
     */
    public static String WEBVIEW_MAIN = "https://printstore.example/shop/";
    public static String CART_WEB = WEBVIEW_MAIN + "cart";
    public static String ORDER_WEB = WEBVIEW_MAIN + "order";
    public static String IMAGE_PRODUCT_WEB = WEBVIEW_MAIN + "product";
    public static String USER_INFO_WEB = WEBVIEW_MAIN + "user";
    public static String QNA_WEB = "https://blog.printstore.example/faq/";
}
