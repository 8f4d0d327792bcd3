package tw.com.valreto.valreto.views.photo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.FrameModels.FrameModel;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.ImageModels.ImageModel;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    boolean drawing;
    int pageNumMin;
    int curFrameOrder;
    int frameSetIndex;
    Integer[] frameSet;
    ImageModel imageItem;
    FrameModel frameItem;
    OrderModel order;
    FrameModels frameList;
    ImageModels imageList;
    public boolean upload;
    public boolean uploadC;
    String uploadPath;
    int uploadFrameOrder;
    int imgId;
    String dataName;
    long outputSize;
    int fileSizeLimit;
    int retryNum;
    int retryNumMax;
    boolean changePage;
    int curCtxIndex;
    int[] imageSet;
    String productName;
    String productGroup;
    int pageDelta;

    int focusFrame;
    int focusImage;

    boolean borderBarVisible;
    boolean textSettingVisible;

    /**
     * The upload folder is resolved first, then the checks run in a fixed priority: page minimum,
     * even count for product 35, empty slots, unchecked frames, book titles, sticker text. Only
     * the first failing check is shown and it aborts the upload. Passing every check leads to
     * prepareUpload.
     */
    void uploadPrecheck() {
        double tmpRandom = Math.floor(Math.random() * 100000);
        final Date nowDate = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowDate);
        final String curImagePath = Main.localStorage.getString(productName + "ImagePath", "");
        // The path comes from the order first, then from the per-product value in local storage,
        // else a new one is made. A new path marks every frame as not uploaded, since nothing
        // exists under it yet.
        if (order.image_path.length() == 0) {
            if (curImagePath.length() == 0) {
                frameList.forEach(
                        new FrameModels.modelCallback() {
                            @Override
                            public void callback(FrameModel model) {
                                model.uploaded = false;
                            }
                        }
                );
                uploadPath = order.initImagePath();
                Util.updateLog("Auto generate image path " + uploadPath);
                // Storing the path under productName + "ImagePath" lets a later precheck reuse the
                // same folder, so frames already sent there can be skipped.
                Main.localStorageW.putString(productName + "ImagePath", uploadPath).apply();
            } else {
                uploadPath = curImagePath;
                order.image_path = curImagePath;
                Util.updateLog("Use existed image path from local storage" + uploadPath);
            }
        } else {
            uploadPath = order.image_path;
            Util.updateLog("Use existed image path " + uploadPath);
        }
        // With no frames, the method ends here without an alert and without aborting.
        if (frameList.size() > 0) {
            // This must run before order.count is read below.
            updateOrder();
            if (order.count < pageNumMin) {
                Util.updateLog("Not enough images for " + uploadPath);
                // Photo and magnet groups quote the minimum itself. Other groups quote the
                // shortfall, e.g. a minimum of 20 with 14 counted shows 6.
                if (
                        productGroup.equals("GROUP_PHOTO") ||
                        productGroup.equals("GROUP_MAGNET")
                ) {
                    new Alert("alert").setMsg(
                            String.format(getString(R.string.image_preview_notEnoughPhoto), pageNumMin)
                    ).show();
                } else {
                    new Alert("alert").setMsg(
                            String.format(getString(R.string.image_preview_notEnoughPage), pageNumMin - order.count)
                    ).show();
                }
                abortUpload();
            } else if (ProductInfo.curProduct.productId == 35 && order.count % 2 == 1) {
                new Alert("alert").setMsg(getString(R.string.image_preview_notEvenAmount)).show();
                abortUpload();
            } else {
                // True when any sticker frame has no text entry or an empty first text.
                final boolean noTitle = (
                        productGroup.equals("GROUP_PHOTOSTICKER") &&
                        frameList.findIndex(
                                new FrameModels.modelCallbackBoolean() {
                                    @Override
                                    public boolean callback(FrameModel model) {
                                        if (model.contentTxt.size() == 0) return true;
                                        return model.contentTxt.get(0).text.length() == 0;
                                    }
                                }
                        ) != -1
                );
                boolean noCoverTitle = false;
                boolean noSpineTitle = false;
                // Book titles: book5 skips this check. book6 checks only cover text 0. note1 reads
                // the spine from text 1, and other books read it from text 2. The first frame must
                // hold those text entries.
                if (productGroup.equals("GROUP_BOOK") && !productName.equals("book5")) {
                    noCoverTitle = frameList.get(0).contentTxt.get(0).text.length() == 0;
                    if (!productName.equals("book6")) {
                        int spineIndex = 2;
                        if (productName.equals("note1")) {
                            spineIndex = 1;
                        }
                        noSpineTitle = frameList.get(0).contentTxt.get(spineIndex).text.length() == 0;
                        // An empty spine also raises noCoverTitle, so one alert below covers both
                        // cases, and noSpineTitle picks the message.
                        if (noSpineTitle) {
                            noCoverTitle = true;
                        }
                    }
                }
                final ArrayList<FrameModel> emptyFrame = frameList.filter(
                        new FrameModels.modelCallbackBoolean() {
                            @Override
                            public boolean callback(FrameModel model) {
                                // Only the first imgAreas.size() slots count, and -1 marks an
                                // empty slot. contentImg must be at least that long, or subList
                                // throws.
                                return model.contentImg.subList(0, model.imgAreas.size()).indexOf(-1) != -1;
                            }
                        }
                );
                final ArrayList<FrameModel> uncheckFrame = frameList.filter(
                    new FrameModels.modelCallbackBoolean() {
                        @Override
                        public boolean callback(FrameModel model) {
                            return !model.checked;
                        }
                    }
                );
                if (emptyFrame.size() > 0) {
                    Util.updateLog("Empty frame found");
                    // Shown page numbers are list index plus pageDelta, joined by "、". Indexes 0
                    // and 3 with pageDelta 1 give "1、4".
                    String frameNum = "" + (frameList.indexOf(emptyFrame.get(0)) + pageDelta);
                    for (int ifr = 1; ifr < emptyFrame.size(); ifr++) {
                        frameNum += "、" + (frameList.indexOf(emptyFrame.get(ifr)) + pageDelta);
                    }
                    new Alert("alert").setMsg(
                            String.format(getString(R.string.image_preview_emptyImageFound), frameNum)
                    ).show();
                    curFrameOrder = frameList.indexOf(emptyFrame.get(0));
                    abortUpload();
                    switchFrame(true);
                } else if (uncheckFrame.size() > 0) {
                    Util.updateLog("Unchecked frame found");
                    String frameNum = "" + (frameList.indexOf(uncheckFrame.get(0)) + pageDelta);
                    // Photo orders of 50 frames or more get a confirm that quotes only the first
                    // and last unchecked page and allows ignoring them. Smaller orders list every
                    // page and must be fixed.
                    if (frameList.size() >= 50 && productGroup.equals("GROUP_PHOTO")) {
                        int frameNumMax = frameList.indexOf(uncheckFrame.get(uncheckFrame.size() - 1)) + pageDelta;
                        new Alert("confirm").setMsg(
                                String.format(getString(R.string.image_preview_uncheckImageIgnore), frameNum, frameNumMax)
                        ).setLeftButton(
                                R.string.image_preview_ignore,
                                new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        Util.updateLog("User ignore preview check");
                                        prepareUpload();
                                    }
                                }
                        ).setRightButton(
                                R.string.image_preview_keepBrowse,
                                new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        curFrameOrder = frameList.indexOf(uncheckFrame.get(0));
                                        abortUpload();
                                        switchFrame(true);
                                    }
                                }
                        ).show();
                    } else {
                        for (int ifr = 1; ifr < uncheckFrame.size(); ifr++) {
                            frameNum += "、" + (frameList.indexOf(uncheckFrame.get(ifr)) + pageDelta);
                        }
                        new Alert("alert").setMsg(
                                String.format(getString(R.string.image_preview_uncheckImageFound), frameNum)
                        ).show();
                        curFrameOrder = frameList.indexOf(uncheckFrame.get(0));
                        abortUpload();
                        switchFrame(true);
                    }
                } else if (noCoverTitle) {
                    String strTitle;
                    if (!noSpineTitle) {
                        strTitle = getString(R.string.image_preview_noTitleCover);
                        Util.updateLog("No book cover title");
                    } else {
                        strTitle = getString(R.string.image_preview_noTitleSpine);
                        Util.updateLog("No book back title");
                    }
                    new Alert("confirm").setMsg(
                            String.format(
                                    getString(R.string.image_preview_noTitleWarnMsg),
                                    ProductInfo.curProduct.nameShort,
                                    strTitle,
                                    strTitle
                            )
                    ).setLeftButton(
                            R.string.image_preview_noTitleGo,
                            new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Util.updateLog("User ignore book back title");
                                    prepareUpload();
                                }
                            }
                    ).setRightButton(
                            R.string.image_preview_noTitleBack,
                            new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    curFrameOrder = 0;
                                    abortUpload();
                                    switchFrame(true);
                                }
                            }
                    ).show();
                } else if (noTitle) {
                    Util.updateLog("No sticker text");
                    new Alert("alert").setMsgId(
                            R.string.image_preview_noTextWarnMsg
                    ).setLeftButton(
                            R.string.alert_ok,
                            new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    // Moves to the first frame whose first text is empty and opens
                                    // text input there.
                                    curFrameOrder = frameList.findIndex(
                                            new FrameModels.modelCallbackBoolean() {
                                                @Override
                                                public boolean callback(FrameModel model) {
                                                    return (model.contentTxt.get(0).text.length() == 0);
                                                }
                                            }
                                    );
                                    abortUpload();
                                    switchFrame(true);
                                    textSettingVisible = false;
                                    toggleTextInput(true);
                                }
                            }
                    ).show();
                } else {
                    prepareUpload();
                }
            }
        }
    }

    /**
     * Every image slot of every frame must resolve in imageList. Unresolved slots are cleared,
     * their frames are reported, and the upload is aborted. Only a clean list reaches the final
     * confirm.
     */
    void prepareUpload() {
        final ArrayList<Integer> errorFrames = new ArrayList<>();
        for (int ifr = 0; ifr < frameList.size(); ifr++) {
            frameItem = frameList.get(ifr);
            ArrayList<Integer> frameCtxImg = frameItem.contentImg;
            boolean errorFound = false;
            for (int iImg = 0; iImg < frameItem.imgAreas.size(); iImg++) {
                // frameItem and imgId are kept in fields because deleteCurrentImage reads them
                // rather than taking arguments.
                imageItem = imageList.getById(frameCtxImg.get(iImg));
                if (imageItem == null) {
                    errorFound = true;
                    imgId = iImg;
                    deleteCurrentImage();
                }
            }
            if (errorFound) errorFrames.add(ifr);
        }
        if (errorFrames.size() > 0) {
            Util.updateLog("Corrupt images found");
            String frameNum = "" + (errorFrames.get(0) + pageDelta);
            for (int ifr = 1; ifr < errorFrames.size(); ifr++) {
                frameNum += "、" + (errorFrames.get(ifr) + pageDelta);
            }
            new Alert("alert").setMsg(
                String.format(getString(R.string.image_preview_errorImageFound), frameNum)
            ).show();
            abortUpload();
        } else {
            new Alert("confirm").setMsgId(
                R.string.image_preview_confirmUpload
            ).setLeftButton(
                    R.string.alert_cancel,
                    new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.updateLog("User cancels upload");
                            abortUpload();
                            switchFrame(true);
                        }
                    }
            ).setRightButton(
                    R.string.alert_ok,
                    new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            Util.updateLog("Start uploading image");
                            if (borderBarVisible) {
                                toggleBorderBar();
                            }
                            Main.mSpinner.start(R.string.spinner_uploading);
                            // The upload always restarts from frame 0.
                            uploadFrameOrder = 0;
                            curFrameOrder = 0;
                            switchFrame(true);
                        }
                    }
            ).show();
        }
    }

    /**
     * This acts on the frameItem and imgId fields, and a slot already at -1 is left alone. Photo,
     * magnet, sticker and canvas groups drop the whole frame, or everything when it is the only
     * frame. Other groups keep the frame, empty the slot and mark the frame for re-upload.
     */
    void deleteCurrentImage() {
        ArrayList<Integer> frameCtxImg = frameItem.contentImg;
        if (frameCtxImg.get(imgId) != -1) {
            if (productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") || productGroup.equals("GROUP_PHOTOSTICKER") || productGroup.equals("GROUP_CANVAS")) {
                if (frameList.size() == 1) {
                    clearAll();
                } else {
                    clearSingle(imgId);
                }
            } else {
                frameItem.transformImg.set(imgId, null);
                frameItem.rotateImg.set(imgId, 0);
                frameCtxImg.set(imgId, -1);
                // imageSet mirrors only the first imgAreas.size() slots, e.g. length 2 for a frame
                // with two areas.
                imageSet = new int[frameItem.imgAreas.size()];
                for (int iImg = 0; iImg < imageSet.length; iImg++) {
                    imageSet[iImg] = frameCtxImg.get(iImg);
                }
                curCtxIndex = -1;
                frameItem.contentImg = frameCtxImg;
                updateFrameInCanvas();
                frameItem.uploaded = false;
                focusImage = imgId;
            }
        }
    }

    /**
     * Both lists are replaced with fresh instances before leaving the page.
     */
    void clearAll() {
        frameList = FrameModels.resetInstance();
        imageList = ImageModels.resetInstance();
        goPrev();
    }

    void clearSingle(int imgId) {
        // A missing frame or an imgId past the end of contentImg leaves everything unchanged.
        if (frameItem != null && frameItem.contentImg != null && imgId < frameItem.contentImg.size()) {
            final ImageModel tmpImage = imageList.getById(frameItem.contentImg.get(imgId));
            if (tmpImage != null) imageList.remove(
                new ImageModels.modelCallback() {
                    @Override
                    public boolean callback(ImageModel model) {
                        return model.id == tmpImage.id;
                    }
                }
            );
            frameList.remove(
                    new FrameModels.modelCallbackBoolean() {
                        @Override
                        public boolean callback(FrameModel model) {
                            // The callback reads the frameItem field, so that field is cleared
                            // only after the removal.
                            return model.id == frameItem.id;
                        }
                    }
            );
            frameItem = null;
            // Keeps curFrameOrder in range when the last frame was removed. Viewing index 4 of 5
            // moves to index 3 of the remaining 4.
            if (curFrameOrder == frameList.size()) curFrameOrder--;
            updateFrameInCanvas();
            // Removing a frame shifts later frames to new positions, and upload names come from
            // position, so every frame is marked for re-upload.
            frameList.forEach(
                    new FrameModels.modelCallback() {
                        @Override
                        public void callback(FrameModel model) {
                            model.uploaded = false;
                        }
                    }
            );
            switchFrame(true);
        }
    }

    public void abortUpload() {
        Util.updateLog("Abort upload");
        upload = false;
        uploadC = false;
        changePage = false;
    }

    void uploadOriginalFile() {
        // The destination folder uses a backslash separator after "ToPrint".
        final String uploadOBJ = "ToPrint\\" + uploadPath;
        Map<String, String> data = new HashMap<>(5);
        data.put("app_index", AppInfo.appIndex);
        data.put("destDir", uploadOBJ);
        data.put("login", "YOUR_LOGIN");
        data.put("pwd", "YOUR_PASSWORD");

        // Only the frame's first image slot is sent as the original, read from its URL plus
        // "-ori".
        final int oriImageId = frameList.get(uploadFrameOrder).contentImg.get(0);
        Map<String, String> file = new HashMap<>(4);
        file.put("uri", imageList.getById(oriImageId).URL + "-ori");
        file.put("type", "image/jpeg");
        file.put("field", "file");
        File imgFile = new File(imageList.getById(oriImageId).URL + "-ori");
        data.put("fsize", String.valueOf(imgFile.length()));
        // The extension follows whether fullPath contains ".png" in any case. Frame 7 gives
        // "o007.png" or "o007.jpg".
        if (imageList.getById(oriImageId).fullPath.toLowerCase().contains(".png")) {
            dataName = String.format("o%03d.png", uploadFrameOrder);
        } else {
            dataName = String.format("o%03d.jpg", uploadFrameOrder);
        }
        file.put("name", dataName);

        final Util.ajaxArgs ajargs = new Util.ajaxArgs(
                ServerURL.UPLOAD_IMAGE_SERVER,
                data,
                file,
                1
        );
        Util.ajax(
                ajargs,
                new Util.ajaxCallback() {
                    @Override
                    public void success(String returnMsg) {
                        try {
                            JSONArray retArr = new JSONArray(returnMsg);
                            // Success requires a one-element array whose object has flag 0. Any
                            // other reply counts as a failed attempt, and unparsable JSON is
                            // handled as a network error.
                            if (retArr.length() == 1 && ((JSONObject) retArr.get(0)).has("flag") && ((JSONObject) retArr.get(0)).getInt("flag") == 0) {
                                retryNum = 0;
                                Util.updateLog("Upload original image " + dataName + " to " + uploadPath + " done");
                                // During an upload this continues to the size check for the
                                // rendered page. Otherwise the frame is just shown again.
                                if (upload) {
                                    checkFileSize();
                                } else {
                                    switchFrame(true);
                                }
                            } else {
                                retryNum++;
                                // retryNum counts consecutive failures and is reset on success or
                                // when attempts run out. With retryNumMax 3, the fourth failure in
                                // a row calls uploadError.
                                if (retryNum > retryNumMax) {
                                    retryNum = 0;
                                    uploadError();
                                } else {
                                    Util.updateLog("Upload original image " + dataName + " error, retry #" + retryNum);
                                    // When refreshToken returns false, the upload is retried at
                                    // once. Otherwise the retry runs from its completion callback,
                                    // so only one retry starts per failure.
                                    if (!Util.refreshToken((JSONObject) retArr.get(0), new Util.refreshTokenCallback() {
                                        @Override
                                        public void complete() {
                                            uploadOriginalFile();
                                        }
                                    }, "ImagePreview")) uploadOriginalFile();
                                }
                            }
                        } catch (JSONException err) {
                            uploadNoNetworkError();
                        }
                    }

                    @Override
                    public void timeout(int flag) {
                        uploadTimeoutError();
                    }

                    @Override
                    public void error(int flag) {
                        uploadNoNetworkError();
                    }

                    @Override
                    public void onProgress(int percent) {
                        // The original upload fills the first half of this frame's share of the
                        // bar. For example, frame 2 of 10 at 50% gives (2 + 0.25) / 10 * 100 =
                        // 22.5, shown as 23.
                        Main.mSpinner.update(Math.round((uploadFrameOrder + percent / 100f / 2) / frameList.size() * 100));
                    }

                    @Override
                    public void complete() {}
                }
        );
    }

    /**
     * A frame already uploaded is skipped. Canvas products other than canvas8 send the original
     * first, and all others go straight to the size check.
     */
    void uploadImage() {
        if (frameList.get(uploadFrameOrder).uploaded) {
            dataName = String.format(
                    uploadC? "c%03d.jpg" : "%03d.jpg",
                    uploadFrameOrder
            );
            // Progress counts this frame as done. For sanrio and sanrioS the non-C pass counts
            // only half a page, so frame index 3 of 10 shows 35 instead of 40.
            float completePageNum = uploadFrameOrder + 1;
            if (productName.equals("sanrio") || productName.equals("sanrioS")) {
                if (!uploadC) completePageNum -= 0.5;
            }
            Main.mSpinner.update(Math.round((completePageNum * 100) / frameList.size()));
            Util.updateLog("Upload image " + dataName + " to " + uploadPath + " bypassed (already uploaded)");
            uploadFrameOrder++;
            curFrameOrder = uploadFrameOrder;
            // After the last frame, curFrameOrder stays on the last index and uploadLog runs.
            if (curFrameOrder == frameList.size()) {
                curFrameOrder--;
                uploadLog();
            } else {
                frameSetIndex++;
                // frameSetIndex advances once per skipped frame. prepareFrame is used only while
                // frameSet has entries left and contains the next order; otherwise the code waits
                // until drawing ends.
                if (frameSetIndex < frameSet.length && Arrays.asList(frameSet).indexOf(uploadFrameOrder) != -1) {
                    curFrameOrder = frameSet[frameSetIndex];
                    focusFrame = curFrameOrder;
                    prepareFrame(true);
                } else {
                    switchFrameWhenReady();
                }
            }
        } else if (
                productGroup.equals("GROUP_CANVAS") && !productName.equals("canvas8")
        ) {
            uploadOriginalFile();
        } else {
            checkFileSize();
        }
    }

    void checkFileSize() {
        Util.updateLog("Upload file size: " + outputSize);
        boolean badFile = false;
        // A missing image or output over fileSizeLimit counts as bad. Otherwise bytes per pixel
        // are compared. For example, a 3,000,000-byte source at 2000 x 1500 gives 1.0, and a
        // 200,000-byte output at 1000 x 1000 gives 0.2. With abnormalMargin 4, 1.0 > 0.8, so the
        // file is bad.
        if (imageItem == null || outputSize > fileSizeLimit) {
            badFile = true;
        } else {
            // Compare bytes per pixel of the source image with those of the rendered output
            File imgFile = new File(imageItem.URL);
            long tmpImageSize = imgFile.length();
            float tmpImageSizeRaw = (float) tmpImageSize / imageItem.width / imageItem.height;
            float tmpOutputSizeRaw = (float) outputSize / frameItem.width / frameItem.height;
            if (tmpImageSizeRaw > tmpOutputSizeRaw * AppInfo.abnormalMargin) {
                badFile = true;
            }
            Util.updateLog("Source file size: " + tmpImageSize + ", res: " + imageItem.width + " x " + imageItem.height);
            Util.updateLog("Output file size: " + outputSize + ", res: " + frameItem.width + " x " + frameItem.height);
        }
        if (outputSize <= fileSizeLimit && !Main.localStorage.getBoolean("AppReseted", false)) {
            Util.updateLog("Abnormal file size, force exit");
            Main.localStorageW.putBoolean("AppReseted", true).apply();
            Main.mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            new Alert("alert").setMsgId(
                                    R.string.image_preview_sizeErrorAndReset
                            ).setLeftButton(
                                    R.string.alert_ok,
                                    new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            saveList();
                                            Main.localStorageW.putString("logInfo", AppInfo.logInfo).commit();
                                            Main.mActivity.finish();
                                            System.exit(0);
                                        }
                                    }
                            ).show();
                        }
                    }
            );
        } else if (outputSize > fileSizeLimit || !badFile) {
            proceedUpload();
        } else if (!AppInfo.allowUploadAbnormalFile) {
            Util.updateLog("Abnormal file size, force delete");

            Main.mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            new Alert("alert").setMsgId(
                                    R.string.image_preview_sizeErrorAndDelete
                            ).setLeftButton(
                                    R.string.alert_ok,
                                    new Alert.AlertJListener() {
                                        // The bad file is removed by clearing slot 0 of the
                                        // current frame.
                                        @Override
                                        public void onClick() {
                                            abortUpload();
                                            imgId = 0;
                                            deleteCurrentImage();
                                        }
                                    }
                            ).show();
                        }
                    }
            );
        } else {
            Main.mActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            new Alert("confirm").setMsgId(
                                    R.string.image_preview_sizeErrorFound
                            ).setLeftButton(
                                    R.string.image_preview_keepUpload,
                                    new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            Util.updateLog("Abnormal file size, user decides to continue uploading");
                                            proceedUpload();
                                        }
                                    }
                            ).setRightButton(
                                    R.string.image_preview_changeImage,
                                    new Alert.AlertJListener() {
                                        @Override
                                        public void onClick() {
                                            Util.updateLog("Abnormal file size, upload cancelled by user");
                                            abortUpload();
                                            // Returns the view to the frame whose upload was
                                            // stopped.
                                            curFrameOrder = uploadFrameOrder;
                                            switchFrame(true);
                                        }
                                    }
                            ).show();
                        }
                    }
            );
        }
    }

    /**
     * Polls every 500 ms until drawing is false, with no limit on attempts. The timer is armed on
     * the UI thread.
     */
    void switchFrameWhenReady() {
        if (!drawing) {
            switchFrame(true);
        } else {
            Main.mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Util.setTimeout(
                            new Util.timeoutCallback() {
                                @Override
                                public void runCallback() {
                                    switchFrameWhenReady();
                                }
                            },
                            500
                        );
                    }
                }
            );
        }
    }
}
