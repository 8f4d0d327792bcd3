package tw.com.valreto.valreto.views.photo;

import android.content.Intent;
import android.net.Uri;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {

    boolean useDate;
    int imgId;
    String uploadPath;
    String productGroup, productName;
    ImageModels imageList;
    FrameModels frameList;
    OrderModel order;

  /*+---------------+
    | Update Values |
    +---------------+ */
    // Update Order Data
    void updateOrder() {
        // Each field collects one entry per frame in frame order. The server pairs entries across
        // fields by position, so every field must get exactly one entry per frame.
        String image_filename = "", duplicate_num = "", image_ISO = "", model_name = "", original_width = "", original_height = "", date_time = "", style_id = "", caption = "";

        ProductInfo.Price productInfo = ProductInfo.curProduct.price;
        int baseNum = productInfo.baseNum;
        float baseMoney = productInfo.basePrice;

        /*### Set order basic data ###*/
        int orderCount = 0;
        for (int i = 0; i < frameList.size(); i++) {
            /*### CALC ORDER COUNT ###*/
            int per3 = 0;
            if (productGroup.equals("GROUP_CANVAS")) {
                String iconBorder = frameList.get(i).layout.borderName;
                if (  iconBorder.equals("canvas20x20-icon-3x1") || iconBorder.equals("canvas20x30-icon-port3x1") || iconBorder.equals("canvas20x30-icon-land3x1") ||
                      iconBorder.equals("20x20x3") || iconBorder.equals("30x30x3") || iconBorder.equals("40x40x3") ||
                      iconBorder.equals("20x30x3") || iconBorder.equals("30x45x3") || iconBorder.equals("40x60x3") || iconBorder.equals("30x20x3") ) {
                    per3 = 1;
                }
            }

            // Frames with one of the listed three-panel canvas borders count three prints per
            // copy. For example, count 2 adds 6 to orderCount.
            orderCount += (per3 == 1) ? 3 * frameList.get(i).count : frameList.get(i).count;
            
            // Names are the zero-padded frame index, so frame 0 gives "000.jpg".
            image_filename += String.format("%03d.jpg", i);
            duplicate_num += frameList.get(i).count;
            // Only the first element of each per-frame list is sent, so these lists must not be
            // empty.
            image_ISO     += String.valueOf(frameList.get(i).image_ISO.get(0));
            model_name    += (String)frameList.get(i).model_name.get(0);

            // Google Photo Domain Tag
            int id = frameList.get(i).contentImg.get(0);
            if (imageList.getById(id) != null) {
                String path = imageList.getById(id).fullPath;
                if (path != null && path.contains(AppInfo.GooglePhotoDomain) && path.contains(AppInfo.GooglePhotoTagS) && path.contains(AppInfo.GooglePhotoTagE)) {
                    model_name += "(GPhoto)";
                }
            }

            original_width  += String.valueOf(frameList.get(i).original_width.get(0));
            original_height += String.valueOf(frameList.get(i).original_height.get(0));
            // For canvas7, date_time carries the stored light source instead of the frame date: 0
            // for "white", 1 otherwise.
            date_time       += (productName.equals("canvas7")) ? (Main.localStorage.getString(productName + "lightSource", "white").equals("white") ? 0 : 1) : (String) frameList.get(i).date_time.get(0);
            // Sanrio orders always send style id "999".
            style_id        += (productName.equals("sanrio")) ? "999" : frameList.get(i).layout.sid;
            if (productGroup.equals("GROUP_CANVAS") && frameList.get(i).transformImg.size() > 0) {                         //exception for transform
                FrameModels.FrameModel.TransformImg tCoord = frameList.get(i).transformImg.get(0);
                if (tCoord != null) {
                    int imgRotate   = frameList.get(i).rotateImg.get(0);
                    float advRatio  = imageList.getById(id).ratio;
                    // Width and height swap when the image is rotated by 90 or 270 degrees
                    float originalW = (imgRotate == 1 || imgRotate == 3) ? frameList.get(i).original_height.get(0) : frameList.get(i).original_width.get(0);
                    float originalH = (imgRotate == 1 || imgRotate == 3) ? frameList.get(i).original_width.get(0) : frameList.get(i).original_height.get(0);
                    // Clamps the crop so x + w stays inside the rotated original. For example,
                    // originalW 1000, x 800 and w 300 (after dividing by ratio) give adjW 200.
                    float adjW      = (((tCoord.x / advRatio) + (tCoord.w / advRatio)) > originalW) ? (originalW - (tCoord.x / advRatio)) : (tCoord.w / advRatio);
                    float adjH      = (((tCoord.y / advRatio) + (tCoord.h / advRatio)) > originalH) ? (originalH - (tCoord.y / advRatio)) : (tCoord.h / advRatio);
                    // Locale.US keeps '.' as the decimal mark, so a device locale cannot inject
                    // commas into the comma-separated caption. Rotation is sent in radians: a
                    // quarter-turn count of 1 gives 1.570796.
                    if (AppInfo.filterEnable == false) {
                        //transformImg.x,transformImg.y,transformImg.width,transformImg.height,transformImg.rotate
                        caption         += String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f,%.6f", (float)(tCoord.x / advRatio), (float)(tCoord.y / advRatio), (float)adjW, (float)adjH, (imgRotate * Math.PI / 2));
                    } else if (AppInfo.filterEnable == true) {
                        // Pads filterImg with default FilterParams until index imgId exists, so
                        // the get below cannot go out of range. This changes the frame list
                        // itself.
                        if (frameList.get(i).filterImg.size() <= imgId) {
                            int notExist = frameList.get(i).filterImg.size();
                            for (int k = notExist; k <= imgId; k++) {
                                frameList.get(i).filterImg.add(new FrameModels.FrameModel.FilterParams());
                            }
                        }
                        FrameModels.FrameModel.FilterParams fCoord = frameList.get(i).filterImg.get(imgId);
                        caption          += String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f,%.6f,%d,%d,%d,%d,%s,%d", (float)(tCoord.x / advRatio), (float)(tCoord.y / advRatio), (float)adjW, (float)adjH, (imgRotate * Math.PI / 2), fCoord.brightness, fCoord.contrast, fCoord.saturation, fCoord.temperature, fCoord.type, fCoord.strength);
                    }
                } else {
                    // A frame whose transform is null is unchecked and adds nothing to the
                    // caption, though its separator is still appended.
                    frameList.get(i).checked = false;
                }
            } else if (frameList.get(i).contentTxt.size() > 0) {
                caption += frameList.get(i).contentTxt.get(0).text;
            }

            // Separators go only between entries, so each joined field has exactly
            // frameList.size() entries and no trailing separator.
            if (i < frameList.size() - 1) { 
                image_filename += ",";
                duplicate_num  += ",";
                image_ISO      += ",";
                model_name     += ",";
                original_width += ",";
                original_height += ",";
                date_time      += ",";
                style_id       += ",";
                // The caption uses its own separator because a canvas caption is itself
                // comma-separated and text captions may contain commas.
                caption        += productGroup.equals("GROUP_CANVAS") ? "@" : "<<;%;>>";
            }
        }/*### END_OF loop of build order data ###*/
        
    
        int disNum = productInfo.addNum;
        // A zero addNum would make the stepped pricing loops below advance by zero and never end,
        // so it falls back to stepping one frame at a time.
        disNum = (disNum == 0) ? 1 : disNum;  // For default discount money
        
        /*### Calulate price ###*/
        if (productGroup.equals("GROUP_PHOTO") && orderCount >= productInfo.discountBase && productInfo.discountMode == 2) {                          /*### Mode B. ###*/
            // Count per discount
            for (int i = baseNum; i < frameList.size(); i = i + disNum) {
                baseMoney += frameList.get(i).count * (productInfo.addPrice - productInfo.discount);
            }
        } else if ((productGroup.equals("GROUP_PHOTOSTICKER") || productGroup.equals("GROUP_CANVAS")) && orderCount >= productInfo.discountBase && productInfo.discountMode == 1) {    /*### Mode A. ###*/
            // Count only first and first add with number and difference price
            baseMoney = (productInfo.addPrice + ((orderCount - productInfo.discountBase) * (productInfo.addPrice - productInfo.discount)));
        } else if (productGroup.equals("GROUP_CANVAS")) {
            // Canvas pricing without a discount drops basePrice and charges addPrice for every
            // print.
            baseMoney = productInfo.addPrice * orderCount;
        } else if (productGroup.equals("GROUP_KEYCHAIN")) {
            // Keychain orders are priced on half the print count, rounded down by integer
            // division. For example, 5 becomes 2.
            int originCount = orderCount / 2;
            if (originCount >= productInfo.discountBase && productInfo.discountMode == 1) {                       /*### Mode A. ###*/
                // Count only first and first add with number and difference price
                baseMoney = (productInfo.addPrice + ((originCount - productInfo.discountBase) * (productInfo.addPrice - productInfo.discount)));
            } else {
                baseMoney = (productInfo.addPrice * originCount);
            }
        } else {
            for (int i = baseNum; i < frameList.size(); i = i + disNum) {
                baseMoney += frameList.get(i).count * productInfo.addPrice;
            }
        }

        // Set order print_datetime data
        String calendar1_stmonth = "";
        // Calendars send the start year followed by a two-digit month, so month 3 becomes "03".
        if (productGroup.equals("GROUP_CALENDAR")) {
            calendar1_stmonth += AppInfo.calendarInfo.startYear;
            calendar1_stmonth += String.format("%02d", AppInfo.calendarInfo.startMonth);
        } else if (productName.equals("canvas2") || productName.equals("canvas4") || productName.equals("canvas8")) {
            // For these canvases the same field carries the stored default border index instead.
            calendar1_stmonth += Integer.toString(Main.localStorage.getInt(productName + "DefaultBorder", 0));
        }
        // Calendars send the lunar flag here; every other product sends useDate.
        int printDate = (productGroup.equals("GROUP_CALENDAR")) ? (AppInfo.calendarInfo.useLunar) ? 1 : 0 : (useDate) ? 1 : 0;
        // Product ID 24 is ordered as 20
        int usePid = (ProductInfo.curProduct.productId == 24) ? 20 : ProductInfo.curProduct.productId;
        order.product = usePid;
        order.product_num = 1;
        order.image_number = frameList.size();
        order.image_filename = image_filename;
        order.image_path = uploadPath;
        order.duplicate_num = duplicate_num;
        order.image_ISO = image_ISO;
        order.model_name = model_name;
        order.original_width = original_width;
        order.original_height = original_height;
        order.date_time = date_time;
        order.style_id = style_id;
        order.caption = caption;
        order.print_datetime = printDate;
        order.calendar1_stmonth = calendar1_stmonth;
        // Product 8 always sends "0" as the product model.
        order.product_model = (ProductInfo.curProduct.productId != 8 ) ? AppInfo.productModel : "0";
        // The cost is floored to whole units, so 340.9 becomes 340.
        order.cost = (int) Math.floor(baseMoney);
        order.count = orderCount;
        order.mode = 0;
        order.merge_order_id = "";

        // The count is kept globally for uploadOrder, which sends an empty string when it is zero.
        int pubCnt = 0;
        for (int i=0; i<imageList.size(); i++) {
            if (imageList.get(i).isPublic) {
                pubCnt++;
            }
        }
        AppInfo.publicCount = pubCnt;
    }

    // 上傳訂單
    String parseError;
    /**
     * Sends the order built by updateOrder. A new order id is generated on every call, including
     * the retry after a token refresh. Recipient and payment fields are reset to empty before
     * sending.
     */
    void uploadOrder() {
        order.initOrderId();
        order.product_num = 1;
        order.uname       = Main.localStorage.getString("userName", "");
        order.utel        = Util.phoneConvert(Main.localStorage.getString("userPhone", ""), Main.localStorage.getInt("userCountry", 0));
        order.umail       = (Main.localStorage.getString("userEmail", "").trim());
        order.rec_name    = order.rec_address = order.rec_phone = order.rec_country = order.rec_company = order.tel_country = "";
        order.tx_status   = 13;
        order.tx_type     = 0;
        order.amount      = 0;
        order.bank_id     = order.item_number = order.deliver_fee = order.amount_msg = order.receipt_no = order.cpid = order.coin_used = order.coin_add = "";
        order.prime_join  = order.prime_cnt = 0;
        order.prime_cnt_add = "+0";
        
        Map<String, String> params = new HashMap<>(50);
        params.put("order_id",         order.order_id);
        params.put("app_index",        order.app_index);
        params.put("product",          Integer.toString(order.product));
        params.put("product_num",      Integer.toString(order.product_num));
        params.put("uname",            order.uname);
        params.put("utel",             order.utel);
        params.put("umail",            order.umail);
        params.put("rec_name",         order.rec_name);
        params.put("rec_address",      order.rec_address);
        params.put("rec_phone",        order.rec_phone);
        params.put("rec_country",      order.rec_country);
        params.put("rec_company",      order.rec_company);
        params.put("tel_country",      order.tel_country);
        params.put("image_number",     Integer.toString(order.image_number));
        params.put("image_filename",   order.image_filename);
        params.put("image_path",       order.image_path);
        params.put("duplicate_num",    order.duplicate_num);
        params.put("image_ISO",        order.image_ISO);
        params.put("model_name",       order.model_name);
        params.put("original_width",   order.original_width);
        params.put("original_height",  order.original_height);
        params.put("date_time",        order.date_time);
        params.put("style_id",         order.style_id);
        params.put("caption",          order.caption);
        params.put("tx_status",        Integer.toString(order.tx_status));
        params.put("tx_type",          Integer.toString(order.tx_type));
        params.put("print_datetime",   Integer.toString(order.print_datetime));
        params.put("amount",           Integer.toString(order.amount));
        params.put("ver_no",           order.ver_no);
        params.put("device",           order.device);
        params.put("os_ver",           order.os_ver);
        params.put("bank_id",          order.bank_id);
        params.put("item_number",      order.item_number);
        params.put("onemore",          order.onemore);
        params.put("style_ver",        Integer.toString(order.style_ver));
        params.put("merge_order_id",   order.merge_order_id);
        params.put("deliver_fee",      order.deliver_fee);
        // Newlines in amount_msg are flattened to spaces before sending.
        params.put("amount_msg",       order.amount_msg.replace("\n", " "));
        params.put("mode",             Integer.toString(order.mode));
        params.put("receipt_no",       order.receipt_no);
        params.put("cpid",             order.cpid);
        params.put("coin_used",        order.coin_used);
        params.put("coin_add",         order.coin_add);
        params.put("prime_join",       Integer.toString(order.prime_join));
        params.put("prime_cnt",        Integer.toString(order.prime_cnt));
        params.put("prime_cnt_add",    order.prime_cnt_add);
        params.put("calendar1_stmonth",order.calendar1_stmonth);
        params.put("product_model",    order.product_model);
        params.put("resp",             Integer.toString(AppInfo.comp_resp_credit));
        params.put("upload_image_server",  ServerURL.UPLOAD_IMAGE_SERVER);
        params.put("bank_name",        Main.localStorage.getString("FBAdString", ""));
        params.put("public_count",     (AppInfo.publicCount > 0 ) ? Integer.toString(AppInfo.publicCount) : "");

        // Show Spinner
        Main.mSpinner.start(R.string.spinner_uploadOrder);
        Util.updateLog("Upload order");
        Util.ajax(new Util.ajaxArgs(ServerURL.SET_ORDER_INFO_SERVER, params, null, 1), new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                parseError = response;

                boolean isParseError = false;
                boolean keepTask = false;
                try {
                    JSONArray jsonArray = new JSONArray(parseError);
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    // A non-zero flag means the server rejected the order.
                    isParseError = (jsonObject.getInt("flag") != 0);
                    if (isParseError) {
                        // Stays set when the token refresh retries the upload or fails on the response
                        keepTask = true;
                        // If refreshToken returns false, it could not recover, so an error mail is
                        // sent and keepTask is cleared to reach the failure block below. If it
                        // returns true, complete() reruns the whole upload while the spinner keeps
                        // running.
                        if (!Util.refreshToken(jsonObject, new Util.refreshTokenCallback() {
                            @Override
                            public void complete() {
                                uploadOrder();
                            }
                        }, "ImagePreview")) {
                            keepTask = false;
                            sendErrorOrderMail(0);
                        }
                    } else {
                        Main.mSpinner.stop();
                        new Alert("alert").setMsgId(R.string.order_fill_addToCartMsg).setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                            public void onClick() {
                                AppInfo.orderFinish = true;
                                clearDB();
                            }
                        }).show();
                        // The confirmation mail is requested right away. The draft is cleared only
                        // when the user taps OK.
                        sendEmail();
                        keepTask = true;
                    }
                } catch (JSONException e) {
                    // Malformed JSON sends error mail code 1, then falls into the failure block
                    // because keepTask is still false.
                    isParseError = true;
                    sendErrorOrderMail(1);
                    e.printStackTrace();
                }

                if (isParseError == true && keepTask == false) {
                    Main.mSpinner.stop();
                    Util.updateLog("Upload order error");
                    // The id is renewed on every failure, so a later attempt never reuses the
                    // rejected one.
                    order.initOrderId();
                    abortUpload();
                    Alert alert = new Alert("alert").setMsgId(R.string.order_fill_uploadOrderErrorMsg);
                    alert.show();
                }
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void timeout(int code) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet timeout");
                order.initOrderId();
                abortUpload();
                new Alert("alert").setMsgId(R.string.order_fill_uploadOrderNetworkErrorMsg).show();
            }

            @Override
            public void error(int code) {
                Main.mSpinner.stop();
                Util.updateLog("Upload order with internet error");
                order.initOrderId();
                abortUpload();
                new Alert("alert").setMsgId(R.string.order_fill_uploadOrderNetworkErrorMsg).show();
            }

            @Override
            public void complete() {
            }
        });
    }

    // Clear This Product DB
    void clearDB() {
        Main.mSpinner.start();

        String productName = ProductInfo.curProduct.productName;

        // Delete draft in Storage, which is make complete
        Util.deleteImage(productName);
        // Removes the stored draft of this product now that it has been ordered.
        Main.localStorageW.remove(productName + "ImageList");
        Main.localStorageW.remove(productName + "FrameList");
        
        Main.localStorageW.remove(productName + "LatestFrame");
        if(Main.localStorage.contains(productName + "SpineEdited")){
            Main.localStorageW.remove(productName + "SpineEdited");
        }

        Main.localStorageW.apply();

        String orderList = Main.localStorage.getString("orderList", "");
        // Appends the id to the comma-separated history, adding the comma only when the list is
        // not empty.
        orderList = (orderList.length() > 0 ? orderList + "," : orderList) + order.order_id;
        Main.localStorageW.putString("orderList", orderList);
        Main.localStorageW.apply();
        
        Main.mSpinner.stop();

        // The counter only grows once it is already positive. At 0 it stays 0, and the review
        // prompt below never appears.
        int useCount = Main.localStorage.getInt("useCount", 0);
        if (useCount > 0) {
            useCount++;
        }
        Main.localStorageW.putInt("useCount", useCount).apply();
                
        // "Next time" leaves reviewRequest set, so the prompt returns on a later order. Both other
        // buttons clear it.
        if (Main.localStorage.getBoolean("reviewRequest", false) && useCount > 0) {
            new Alert("triple").setTitleId(R.string.order_fill_reviewRequestTitle).setMsgId(R.string.order_fill_reviewRequestMsg)
            .setLeftButton(R.string.order_fill_reviewRequestOk, new Alert.AlertJListener() {
                public void onClick() {
                    String url = "market://details?id=" + Main.mContext.getPackageName();
                    Intent thisIntent = new Intent(Intent.ACTION_VIEW);
                    thisIntent.setData(Uri.parse(url));
                    // Required when the start comes from a context that is not an Activity.
                    thisIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Main.mContext.startActivity(thisIntent);
                    Main.localStorageW.putBoolean("reviewRequest", false).apply();
                }
            }).setMiddleButton(R.string.order_fill_reviewRequestNextTime, new Alert.AlertJListener() {
                public void onClick() {
                    // Nothing to do
                }
            }).setRightButton(R.string.order_fill_reviewRequestNo, new Alert.AlertJListener() {
                public void onClick() {
                    Main.localStorageW.putBoolean("reviewRequest", false).apply();
                }
            })
            .show();
        }        
        // The spinner is started again before navigating to the cart and is not stopped here.
        Main.mSpinner.start();
        AppInfo.renewAppCaps=true;
        Main.navigate("ShopCart", 1);
    }

    /**
     * Fire-and-forget: failures are only logged, with no retry and no message to the user.
     */
    void sendEmail() {
        Util.updateLog("Send email");
        Map<String, String> params = new HashMap<>(2);
        params.put("app_index", AppInfo.appIndex);
        params.put("order_id", order.order_id);
        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, params, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String response) {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void timeout(int code) {
                Util.updateLog("Send email with internet timeout");
            }

            @Override
            public void error(int code) {
                Util.updateLog("Send email with internet error");
            }

            @Override
            public void complete() {
            }
        });
    }

}
