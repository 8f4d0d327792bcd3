package tw.com.valreto.valreto.views.photo;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

/**
 * Page that previews the framed images and uploads them one frame at a time, then uploads the user
 * log and moves on to the order, the order form or the login page.
 */
public class ImagePreview extends valreToPage {
    CanvasView mCanvas;
    public boolean upload, uploadC;
    boolean changePage;
    int curFrameOrder, focusFrame, frameSetIndex;
    ImageModels imageList;
    FrameModels frameList;
    String uploadPath;
    int uploadFrameOrder, retryNum, retryNumMax;
    String dataName, productGroup, productName;
    boolean addToCart;
    boolean userLogin;
    OrderModel order;
    Integer[] frameSet;
    String parseError;

    // uploads the image of the current frame
    void proceedUpload() {
        // Names the upload file after the frame index, padded to three digits. Frame 7 gives
        // "007.jpg", and the second image of a pair gives "c007.jpg". Indexes of 1000 or more are
        // not padded.
        dataName = String.format((uploadC) ? "c%03d.jpg" : "%03d.jpg", uploadFrameOrder);

        // The destination folder uses a backslash separator on the server side. uploadLog builds
        // the same path, so both uploads land in the same folder.
        String destDir = "ToPrint\\" + uploadPath;

        Map<String, String> postData = new HashMap<>(4);
        postData.put("app_index", AppInfo.appIndex);
        postData.put("destDir", destDir);
        postData.put("login", "YOUR_LOGIN");
        postData.put("pwd", "YOUR_PASSWORD");

        Map<String, String> fileData = new HashMap<>(3);
        fileData.put("uri", AppInfo.appPath + "/upload/" + dataName);
        fileData.put("type", "image/jpeg");
        fileData.put("field", "file");

        // progress offset and divisor for products uploaded as two images per frame
        float ofst; int div;
        // productGroup and productName must be non-null here, because equals is called on them.
        if (productGroup.equals("GROUP_CANVAS")) {
            ofst = 0.5F;
            div = 2;
        } else if (productName.equals("sanrio") || productName.equals("sanrioS")) {
            ofst = (uploadC) ? 0.5F : 0;
            div = 2;
        } else {
            ofst = 0;
            div = 1;
        }

        Util.ajax(new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, postData, fileData, 1),
                new Util.ajaxCallback() {
                    @Override
                    public void success(String response) { //ajax succeed upload response
                        // Keeps the raw response so sendErrorMail and sendErrorOrderMail can
                        // include it in the mail body.
                        parseError = response;
                        try {
                            JSONArray json = new JSONArray(response);
                            // Success means an array with exactly one object whose "flag" is 0.
                            // Anything else counts as a failed attempt.
                            if (json.length() == 1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag") == 0) {
                                retryNum = 0;
                                // For the paired products a frame counts as uploaded only after
                                // its second ("c") image is done.
                                if (!uploadC && (productName.equals("sanrio") || productName.equals("sanrioS"))) {
                                    // first image of a pair: the frame is not complete yet
                                } else {
                                    frameList.get(uploadFrameOrder).uploaded = true;
                                }

                                // Persists the uploaded flags so finished frames survive a page
                                // reload.
                                saveList();

                                Util.updateLog("Upload image " + dataName + " to " + uploadPath + " done");
                                if (upload) {
                                    if (!uploadC && (productName.equals("sanrio") || productName.equals("sanrioS"))) { //first image of the pair upload done
                                        // uploadFrameOrder is not advanced here, so the next
                                        // upload sends the "c" image of the same frame.
                                        uploadC = true;
                                    } else { //normal image upload success or second image of the pair upload done
                                        uploadFrameOrder++;
                                        curFrameOrder = uploadFrameOrder;
                                        uploadC = false;
                                    }

                                    // uploadFrameOrder has run past the last frame, so
                                    // curFrameOrder is pulled back to a valid index.
                                    if (curFrameOrder == frameList.size()) {
                                        curFrameOrder--; //reset curFrameOrder back to last frame
                                        //all frames been uploaded
                                        if (addToCart) {
                                            if (checkLog()) { // OK to upload cart
                                                Util.EventAddToCart(getContext(), ProductInfo.curProduct.variant_name, ProductInfo.curProduct.variant_id);
                                                uploadLog();
                                            } else { // uploaded files check error
                                                new Alert("alert")
                                                        .setMsgId(R.string.image_preview_checkUplodErrorMsg)
                                                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                            @Override
                                                            public void onClick() {
                                                                Util.updateLog("Upload file check error");
                                                                //send integrity error mail
                                                                sendIntegrityErrorMail();

                                                                // Clears the folder and every uploaded flag so the
                                                                // whole set is uploaded again from frame 0.
                                                                order.image_path = "";
                                                                frameList.forEach(new FrameModels.modelCallback() {
                                                                    @Override
                                                                    public void callback(FrameModels.FrameModel model) {
                                                                        model.uploaded = false;
                                                                    }
                                                                });

                                                                uploadFrameOrder = 0;
                                                                curFrameOrder = 0;
                                                                switchFrame(true);
                                                            }
                                                        })
                                                        .show();
                                            }
                                        } else {
                                            uploadLog();
                                        }
                                    } else { //still have images to upload
                                        // Advances through frameSet and jumps to its next entry
                                        // only while the index is in range and the frame just
                                        // reached is listed in frameSet. Otherwise it falls back
                                        // to switchFrame. frameSet is Integer[] so that
                                        // Arrays.asList yields a list of the values and indexOf
                                        // compares them.
                                        frameSetIndex++;
                                        if ((frameSetIndex < frameSet.length) && Arrays.asList(frameSet).indexOf(uploadFrameOrder) != -1) {
                                            curFrameOrder = frameSet[frameSetIndex];
                                            focusFrame = curFrameOrder;
                                            prepareFrame(true);
                                        } else {
                                            switchFrame(true);
                                        }
                                    }
                                } else { //only upload for preview
                                    switchFrame(true);
                                }
                            } else { //Other upload result
                                // Failures count up until retryNum exceeds retryNumMax. With
                                // retryNumMax 3, the fourth failure in a row shows the error, and
                                // any success resets the count to 0.
                                retryNum++;
                                frameList.get(uploadFrameOrder).uploaded = false;
                                curFrameOrder = uploadFrameOrder;
                                focusFrame = curFrameOrder;
                                if (retryNum > retryNumMax) {
                                    retryNum = 0;
                                    uploadError();
                                } else {
                                    Util.updateLog("Upload image " + dataName + " error, retry #" + retryNum);
                                    // Retries at once when refreshToken returns false. Otherwise
                                    // the retry is left to its completion callback.
                                    if (!Util.refreshToken((JSONObject) json.get(0), new Util.refreshTokenCallback() {
                                        @Override
                                        public void complete() {
                                            prepareFrame(true);
                                        }
                                    }, "ImagePreview")) {
                                        prepareFrame(true);
                                    }
                                }
                            }
                        } catch (JSONException e) { //Other response
                            retryNum++;
                            frameList.get(uploadFrameOrder).uploaded = false;
                            curFrameOrder = uploadFrameOrder;
                            focusFrame = curFrameOrder;
                            if (retryNum > retryNumMax) {
                                retryNum = 0;
                                uploadError();
                            } else {
                                Util.updateLog("Upload image " + dataName + " error, retry #" + retryNum);
                                prepareFrame(true);
                            }
                        }
                    }

                    @Override
                    public void timeout(int status) { //ajax timeout
                        // A timeout or network error is not retried. The frame is marked not
                        // uploaded and the upload is aborted.
                        frameList.get(uploadFrameOrder).uploaded = false;
                        uploadTimeoutError();
                    }

                    @Override
                    public void error(int status) { //ajax error
                        frameList.get(uploadFrameOrder).uploaded = false;
                        uploadNoNetworkError();
                    }

                    @Override
                    public void onProgress(int pro) { // show upload progress
                        // Upload progress as a percentage of all frames. With 4 frames, frame 1 at
                        // 50% and no pair gives (1 + 0 + 0.5) / 4 = 37.5, shown as 38. For the "c"
                        // image of a pair, ofst 0.5 and div 2 give (1 + 0.5 + 0.25) / 4 = 43.75,
                        // shown as 44.
                        Main.mSpinner.update(Math.round(((uploadFrameOrder + ofst + pro / 100f / div) / frameList.size()) * 100));
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * Stops the spinner and aborts the upload before alerting. Pressing OK returns to frame view
     * without a retry.
     */
    void uploadTimeoutError() {
        Util.updateLog("Upload timeout error");
        Main.mSpinner.stop();
        abortUpload();
        new Alert("alert")
                .setMsgId(R.string.image_preview_uploadTimeoutErrorMsg)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        switchFrame(true);
                    }
                })
                .show();
    }

    /**
     * Used once retries are used up. The error mail, which includes parseError, is sent only after
     * the user presses OK.
     */
    void uploadError() {
        Util.updateLog("Upload to server error");
        Main.mSpinner.stop();
        abortUpload();

        new Alert("alert")
                .setMsgId(R.string.image_preview_uploadErrorMsg)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        sendErrorMail();
                        switchFrame(true);
                    }
                })
                .show();
    }

    void uploadNoNetworkError() {
        Util.updateLog("Upload error, no network");
        Main.mSpinner.stop();
        abortUpload();

        new Alert("alert")
                .setMsgId(R.string.image_preview_uploadErrorMsg)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        switchFrame(true);
                    }
                })
                .show();
    }

    // upload fail notice mail
    void sendErrorMail() {
        Map<String, String> postData = new HashMap<>(3);
        // Several recipients are given in one string, separated by semicolons.
        postData.put("mail", "dev1@mail.example;dev2@mail.example;dev3@mail.example");
        postData.put("title", "UploadError, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "")
                + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
        postData.put("body", "User phone: " + Main.localStorage.getString("userPhone", "")
                + " UserName: " + Main.localStorage.getString("userName", "") + " Content: " + parseError);

        // Fire-and-forget: the result of the mail request is ignored.
        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, postData, null, 0),
                new Util.ajaxCallback() {
                    @Override
                    public void success(String response) {

                    }

                    @Override
                    public void timeout(int status) {

                    }

                    @Override
                    public void error(int status) {

                    }

                    @Override
                    public void onProgress(int pro) {

                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    // Upload image integrity error mail
    void sendIntegrityErrorMail() {
        Map<String, String> postData = new HashMap<>(3);
        postData.put("mail", "dev1@mail.example");
        postData.put("title", "UploadFileErrorDROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "")
                + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
        postData.put("body", "User phone: " + Main.localStorage.getString("userPhone", "")
                + " UserName: " + Main.localStorage.getString("userName", "")
                + " Folder: " + order.image_path);

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, postData, null, 0),
                new Util.ajaxCallback() {
                    @Override
                    public void success(String response) {
                    }

                    @Override
                    public void timeout(int status) {
                    }

                    @Override
                    public void error(int status) {
                    }

                    @Override
                    public void onProgress(int pro) {
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    void sendErrorOrderMail(int flag) {
        // Flag 0 is reported as "Flag1". Every other value is reported as "ParseError".
        String errorName = (flag == 0) ? "Flag1" : "ParseError";

        Map<String, String> postData = new HashMap<>(3);
        postData.put("mail", "dev1@mail.example");
        postData.put("title", "UploadOrderError, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "")
                + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
        postData.put("body", "User phone: " + Main.localStorage.getString("userPhone", "")
                + " UserName: " + Main.localStorage.getString("userName", "")
                + " Type: " + errorName
                + " Order_id: " + order.order_id + " Content: " + parseError);

        Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, postData, null, 0),
                new Util.ajaxCallback() {
                    @Override
                    public void success(String response) {
                    }

                    @Override
                    public void timeout(int status) {
                    }

                    @Override
                    public void error(int status) {
                    }

                    @Override
                    public void onProgress(int pro) {
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    //Checks that every uploaded file of the order appears in the log
    boolean checkLog() {
        // An empty filename list passes the check. Otherwise each comma-separated name must appear
        // in the log as "<name> to <image_path>", and the first one missing fails the check.
        if (order.image_filename.length() > 0) {
            String[] nameItem = order.image_filename.split(",");
            for (int i = 0; i < nameItem.length; i++) {
                String dataCompare = nameItem[i] + " to " + order.image_path;
                if (!AppInfo.logInfo.contains(dataCompare)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    // upload image log
    void uploadLog() {
        // Cleared before the log upload starts.
        Main.localStorageW.putBoolean("AppReseted", false).apply();

        //count images whose path is not local
        int tempHttp = 0;
        for (int i = 0; i < imageList.size(); i++) {
            // Counts images whose path is an http or https URL. The log entry reads, for example,
            // "3/10".
            if (imageList.get(i).fullPath.contains("http://") || imageList.get(i).fullPath.contains("https://")) {
                tempHttp++;
            }
        }

        Util.NewLog("ImageCount", tempHttp + "/" + imageList.size());

        //count frames with a modified filter
        int tempFilter = 0;
        for (int i = 0; i < frameList.size(); i++) {
            // Only the first filter entry of each frame is inspected. A frame counts when filters
            // are enabled and that entry is not type "Thumb" with all four values at 128. When
            // filterEnable is false the count is always 0.
            FrameModels.FrameModel.FilterParams frame0 = frameList.get(i).filterImg.get(0);
            if (AppInfo.filterEnable && (!frame0.type.equals("Thumb") || frame0.brightness != 128 || frame0.contrast != 128 || frame0.saturation != 128 || frame0.temperature != 128)) {
                tempFilter++;
            }
        }

        Util.NewLog("FilterCount", tempFilter + "/" + frameList.size());

        // The log is written to a file first so it can be sent through the same upload endpoint
        // and folder as the images.
        String src = Util.writeLog("userLog.txt");
        String destDir = "ToPrint\\" + uploadPath;
        Map<String, String> postData = new HashMap<>(4);
        postData.put("app_index", AppInfo.appIndex);
        postData.put("destDir", destDir);
        postData.put("login", "YOUR_LOGIN");
        postData.put("pwd", "YOUR_PASSWORD");

        Map<String, String> fileData = new HashMap<>(3);
        fileData.put("uri", src + "/userLog.txt");
        fileData.put("type", "image/jpeg");
        fileData.put("field", "file");

        Util.ajax(new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, postData, fileData, 1),
                new Util.ajaxCallback() {
                    @Override
                    public void success(String response) {
                        try {
                            JSONArray json = new JSONArray(response);
                            if (json.length() == 1 && ((JSONObject) json.get(0)).has("flag") && ((JSONObject) json.get(0)).getInt("flag") == 0) {
                                // The canvas is freed and the stored image path removed only after
                                // the log upload succeeds, so a failure keeps them for another
                                // try.
                                mCanvas.freeCanvas();
                                retryNum = 0;
                                stopKeyboardListener();
                                Main.localStorageW.remove(productName + "ImagePath").apply();
                                // Users who are not logged in go to login first. Logged-in users
                                // either place the order directly or go to the order form.
                                if (userLogin) {
                                    if (addToCart) {
                                        uploadOrder();
                                    } else {
                                        Main.navigate("OrderFill", 1);
                                    }
                                } else {
                                    Main.navigate("LoginFormP", 1);
                                }
                            } else {
                                // Log upload failures use the same retryNum and retryNumMax limit
                                // as the image uploads.
                                retryNum++;
                                if (retryNum > retryNumMax) {
                                    uploadError();
                                } else {
                                    Util.updateLog("Upload log error, retry #" + retryNum);
                                    if (!Util.refreshToken((JSONObject) json.get(0), new Util.refreshTokenCallback() {
                                        @Override
                                        public void complete() {
                                            uploadLog();
                                        }
                                    }, "ImagePreview")) {
                                        uploadLog();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed response to the log upload is shown as a network error
                            // and not retried.
                            uploadNoNetworkError();
                        }
                    }

                    @Override
                    public void timeout(int status) {
                        uploadTimeoutError();
                    }

                    @Override
                    public void error(int status) {
                        uploadNoNetworkError();
                    }

                    @Override
                    public void onProgress(int pro) {

                    }

                    @Override
                    public void complete() {
                        // Resets the upload flags and deletes the local log, so the next uploadLog
                        // call writes a fresh log file.
                        if (Main.localStorage.getBoolean("CorruptJPG", false)) {
                            Util.sendJPGCorruptMail();
                        }
                        upload = false;
                        uploadC = false;
                        changePage = false;
                        Util.deleteLog();
                    }
                });
    }
}
