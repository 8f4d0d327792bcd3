/*
 * Holds the fields of one print order, all set to empty strings or zeros except the identity and
 * device fields. A single shared instance is kept in curOrder: getInstance creates it lazily,
 * while resetInstance and newInstance always replace it with a fresh order that has a new
 * order_id. initOrderId and initImagePath build time-stamped identifiers from the current clock
 * plus random characters.
 */
package tw.com.valreto.valreto.models;

import java.util.Calendar;
import java.util.Date;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.libs.Util;

public class OrderModel {
    /**
     * The shared current order. It is null until getInstance, resetInstance or newInstance first
     * creates one.
     */
    public static OrderModel curOrder = null;
    public String order_id;
    public String app_index;
    public int product;
    public int product_num;
    public String uname;
    public String utel;
    public String umail;
    public String rec_name;
    public String rec_address;
    public String rec_phone;
    public String rec_country;
    public String rec_company;
    public String tel_country;
    public int image_number;
    public String image_filename;
    public String image_path;
    public String duplicate_num;
    public String image_ISO;
    public String model_name;
    public String original_width;
    public String original_height;
    public String date_time;
    public String style_id;
    public String caption;
    public int tx_status;
    public int tx_type;
    public int print_datetime;
    public int amount;
    public String ver_no;
    public String device;
    public String os_ver;
    public String bank_id;
    public String item_number;
    public String onemore;
    public int style_ver;
    public String merge_order_id;
    public String deliver_fee;
    public String amount_msg;
    public int mode;
    public String receipt_no;
    public String cpid;
    public String coin_used;
    public String coin_add;
    public int prime_join;
    public int prime_cnt;
    public String prime_cnt_add;
    public String calendar1_stmonth;
    public String product_model;
    public float cost;
    public int count;
    public boolean startUploading;

    /**
     * Every text field starts as "" and every number as 0, except the ones filled from AppInfo and
     * DeviceInfo. Only the order_id is generated afresh for each new instance.
     */
    public OrderModel() {
        order_id = initOrderId();
        app_index = AppInfo.appIndex;
        product = 0;
        product_num = 0;
        uname = "";
        utel = "";
        umail = "";
        rec_name = "";
        rec_address = "";
        rec_phone = "";
        rec_country = "";
        rec_company = "";
        tel_country = "";
        image_number = 0;
        image_filename = "";
        image_path = "";
        duplicate_num = "";
        image_ISO = "";
        model_name = "";
        original_width = "";
        original_height = "";
        date_time = "";
        style_id = "";
        caption = "";
        tx_status = 0;
        tx_type = 0;
        print_datetime = 0;
        amount = 0;
        // ver_no is a fixed prefix followed by AppInfo.appVersion. device adds a "_notch" suffix
        // when AppInfo.isNotch is true.
        ver_no = "DROID_1703051035_" + AppInfo.appVersion;
        device = DeviceInfo.model + (AppInfo.isNotch ? "_notch" : "");
        os_ver = DeviceInfo.systemVersion;
        bank_id = "";
        item_number = "";
        onemore = "";
        style_ver = AppInfo.style_ver;
        merge_order_id = "";
        deliver_fee = "";
        amount_msg = "";
        mode = 0;
        receipt_no = "";
        cpid = "";
        coin_used = "";
        coin_add = "";
        prime_join = 0;
        prime_cnt = 0;
        prime_cnt_add = "";
        calendar1_stmonth = "";
        product_model = "";
        cost = 0.0f;
        count = 0;
        startUploading = false;
    }

    /**
     * Stores the new id in order_id as well as returning it, and clears startUploading.
     */
    public String initOrderId() {
        // Math.random() is below 1, so the value falls in 0 to 99999. The %05d format pads it to
        // five digits, so 42 becomes 00042.
        String shuffleNum = String.valueOf((int) Math.floor(Math.random() * 100000));
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The id is made of two-digit year-since-2000, month, day, hour, minute and second, then
        // three-digit milliseconds and the five-digit random part. That gives 20 digits for years
        // 2000 to 2099.
        order_id = String.format("%02d%02d%02d%02d%02d%02d%03d%05d", calendar.get(Calendar.YEAR) - 2000, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND), Integer.parseInt(shuffleNum));
        startUploading = false;
        return order_id;
    }

    /**
     * Returns, without storing, "ANDR", then the stored hostId (empty if none), then the same
     * 15-digit timestamp as the order id, then the value from Util.randomAlphanumeric(20).
     */
    public String initImagePath() {
        String shuffleStr = Util.randomAlphanumeric(20);
        String hostId = Main.localStorage.getString("hostId", "");
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return String.format("ANDR%s%02d%02d%02d%02d%02d%02d%03d%s", hostId, calendar.get(Calendar.YEAR) - 2000, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND), shuffleStr);
    }

    /**
     * Returns the existing order when there is one, so repeated calls share a single order_id.
     */
    public static OrderModel getInstance() {
        if (curOrder == null) {
            curOrder = new OrderModel();
        }
        return curOrder;
    }

    /**
     * Always discards the current order and creates a new one with a new order_id. The null check
     * before the replacement changes nothing.
     */
    public static OrderModel resetInstance() {
        if (curOrder != null) {
            curOrder = null;
        }
        curOrder = new OrderModel();
        return curOrder;
    }

    public static OrderModel newInstance() {
        curOrder = null;
        curOrder = new OrderModel();
        return curOrder;
    }
}
