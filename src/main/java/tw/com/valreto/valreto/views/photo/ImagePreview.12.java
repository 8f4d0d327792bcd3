package tw.com.valreto.valreto.views.photo;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    // UI relative variables
    static View mView;

    // Product relative variables
    String productGroup;
    String productName;
    boolean userLogin;

    // Frame relative variables
    Integer[] frameSet;
    FrameModels.FrameModel frameItem;
    boolean changePage;
    public boolean upload;
    public boolean uploadC;
    boolean drawing, drawingUI;
    int imgId, txtId;
    int curFrameOrder;
    int curCtxIndex;
    int canvasNum, curCanvas;
    int frameSetIndex;
    boolean updateAllFrames;
    byte[] cMap;
    FrameModels frameList;

    /**
     * Holds a list of border ids with a count. Every use here passes a single id with count 1.
     */
    class BorderSet {
        ArrayList<Integer> set;
        int setNum;

        BorderSet() {
        }

        BorderSet(ArrayList<Integer> iSet, int iSetNum) {
            set = iSet;
            setNum = iSetNum;
        }
    }

    // Canvas
    CanvasView mCanvas;

    void updateText() {
        // Edits are ignored while a draw is in progress or while an upload runs. goNext sets
        // upload, so text changes cannot alter frames being sent.
        if (drawing || upload)
            return;
        drawing = true;
        ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;

        // On the book cover, text box 0 is copied into the spine box (box 1 for note1, box 2 for
        // other books, none for book5 and book6) with line breaks turned into spaces. This only
        // happens until the user edits the spine box, which sets the per-product "SpineEdited"
        // flag below.
        if (productGroup.equals("GROUP_BOOK") && curFrameOrder == 0) {
            if (txtId == 0 && !Main.localStorage.getBoolean(productName + "SpineEdited", false)) {
                if (productName.equals("note1")) {
                    contentTxt.get(1).text = contentTxt.get(0).text.replace("\n", " ");
                } else if (!productName.equals("book5") && !productName.equals("book6")) {
                    contentTxt.get(2).text = contentTxt.get(0).text.replace("\n", " ");
                }
            }
            if (productName.equals("note1")) {
                if (txtId == 1) Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
            } else if (!productName.equals("book5") && !productName.equals("book6") && txtId == 2) {
                Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
            }
        }

        Util.updateLog("Update text on frame #" + curFrameOrder + " text box #" + txtId + " with font: " + contentTxt.get(txtId).font + ", size: " + contentTxt.get(txtId).size + "px");
        boolean needImages = false;
        frameItem.uploaded = false;
        // A text box with negative height requires the images to be reloaded
        for (int tI = 0; tI < frameItem.layout.textPos.size(); tI++) {
            if (frameItem.layout.textPos.get(tI).h < 0) {
                needImages = true;
                break;
            }
        }

        if (needImages) {
            // Image loading restarts from the first image box.
            imgId = 0;
            loadImages();
        } else {
            drawCanvas();
        }
    }

    String[] pageNameList;

    void genPageNameList() {
        boolean firstPage = productName.equals("book3") || productName.equals("book8");
        pageNameList = new String[canvasNum];

        for (int pI = 0; pI < canvasNum; pI++) {
            String curName;

            if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) {
                if (pI == 0) {
                    curName = getString(R.string.image_preview_cover);
                } else {
                    if (productGroup.equals("GROUP_CALENDAR")) {
                        int curYear = AppInfo.calendarInfo.startYear;
                        // Calendar3 and calendar4 get one page per month. Other calendars get two
                        // pages per month, paired by ceil(pI / 2). With startMonth 3: pI 1 gives
                        // month 3, pI 2 gives month 3, pI 3 gives month 4.
                        int curMonth = (productName.equals("calendar3") || productName.equals("calendar4")) ? AppInfo.calendarInfo.startMonth + pI : AppInfo.calendarInfo.startMonth + (int) Math.ceil((float) pI / 2);
                        curMonth -= 1;

                        // This only wraps months above 12, so month 12 stays 12 and month 13
                        // becomes month 1 of the next year.
                        while (curMonth > 12) {
                            curMonth -= 12;
                            curYear += 1;
                        }

                        if (productName.equals("calendar3") || productName.equals("calendar4")) {
                            curName = String.format(getString(R.string.image_preview_calendar3Page), curYear, curMonth);
                        } else if (pI % 2 == 0) {
                            curName = String.format(getString(R.string.image_preview_frontPage), curYear, curMonth);
                        } else {
                            curName = String.format(getString(R.string.image_preview_backPage), curYear, curMonth);
                        }
                    } else if (productName.equals("book6")) {
                        curName = String.format(getString(R.string.image_preview_simplePage), pI);
                    } else if (pI == canvasNum - 1) {
                        curName = getString(R.string.image_preview_back);
                    } else if (productName.equals("note1")) {
                        curName = getString(pI % 2 == 1 ? R.string.image_preview_noteLeft : R.string.image_preview_noteRight);
                    } else if (pI % 2 == (firstPage ? 0 : 1)) {
                        curName = String.format(getString(R.string.image_preview_leftPage), pI);
                    } else {
                        curName = String.format(getString(R.string.image_preview_rightPage), pI);
                    }
                }
            } else if (productGroup.equals("GROUP_KEYCHAIN")) {
                // Each keychain takes two pages, front then back: pI 0 and 1 give keychain 1, pI 2
                // and 3 give keychain 2.
                int pageNumber = (int) Math.floor((float) pI / 2) + 1;

                if (pI % 2 == 0) {
                    curName = String.format(getString(R.string.image_preview_keychainFrontPage), pageNumber);
                } else {
                    curName = String.format(getString(R.string.image_preview_keychainBackPage), pageNumber);
                }
            } else {
                curName = Integer.toString(pI + 1);
            }

            pageNameList[pI] = curName;
        }
    }

    void navigatePrev() {
        // Navigation is blocked while drawing and, for photo stickers, while the sticker text is
        // empty. The list is saved before the frame switch.
        if (drawing || drawingUI || !checkStickerText())
            return;

        curCanvas--;

        // Moving back from the first canvas wraps to the last one.
        if (curCanvas < 0)
            curCanvas = canvasNum - 1;

        Util.updateLog("Switch to previous canvas (#" + curCanvas + ")");
        saveList();
        switchFrame(false);
    }

    void navigateCur() {
        if (drawing || drawingUI || !checkStickerText())
            return;

        if (curCanvas < 0) {
            curCanvas = canvasNum - 1;
        }

        if (curCanvas >= canvasNum) {
            curCanvas = 0;
        }

        Util.updateLog("Switch to canvas (#" + curCanvas + ")");
        saveList();
        switchFrame(false);
    }

    void navigateNext() {
        if (drawing || drawingUI || !checkStickerText())
            return;

        curCanvas++;

        // Moving forward from the last canvas wraps to the first one.
        if (curCanvas >= canvasNum)
            curCanvas = 0;

        Util.updateLog("Switch to next canvas (#" + curCanvas + ")");
        saveList();
        switchFrame(false);
    }

    boolean checkStickerText() {
        // Returns false after showing an alert. Its OK button reopens text input with the settings
        // panel hidden.
        if (productGroup.equals("GROUP_PHOTOSTICKER") && frameItem.contentTxt.get(0).text.length() == 0) {
            Util.updateLog("No sticker text when navigating");
            new Alert("alert").setMsgId(R.string.image_preview_noTextWarnMsg)
                    .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            textSettingVisible = false;
                            toggleTextInput(true);
                        }
                    }).show();
            return false;
        }
        return true;
    }

    void goAlbum() {
        // When text input is open, the first press commits the text and closes the input instead
        // of leaving.
        if (textInputVisible) {
            updateText();
            closeTextInput();
        } else {
            // Every frame is marked not uploaded before leaving.
            frameList.forEach(new FrameModels.modelCallback() {
                @Override
                public void callback(FrameModels.FrameModel fI) {
                    fI.uploaded = false;
                }
            });

            goPrev();
        }
    }

    void goPrev() {
        saveList();
        stopKeyboardListener();
        mCanvas.freeCanvas();
        // The stored image path for this product is cleared when returning to album selection.
        Main.localStorageW.remove(productName + "ImagePath").apply();
        Main.navigate("ChooseAlbum", -1);
    }

    void goNext() {
        if (upload || drawing)
            return;

        // Users who are not logged in go to login with this page as the return target. No upload
        // state is set for them.
        if (userLogin) {
            Util.updateLog("Upload precheck start");

            // The filter bar is closed before the upload precheck starts.
            if (filterBarVisible)
                toggleFilterBar();

            changePage = true;
            upload = true;
            uploadC = false;
            saveList();
            uploadPrecheck();
        } else {
            Util.goLogin("ImagePreview");
        }
    }

    ///////////////////////////////////////////////
    //             Rearrange photos              //
    ///////////////////////////////////////////////
    boolean goRearrangeFirst;

    void goRearrange() {
        saveList();
        stopKeyboardListener();
        frameList.pageNameList = pageNameList;
        // The page names and the next flag are handed to the rearrange page through frameList.
        frameList.next = goRearrangeFirst;

        if (mCanvas != null)
            mCanvas.freeCanvas();

        // The stored image path is kept only when rearranging comes first.
        if (!goRearrangeFirst) {
            Main.localStorageW.remove(productName + "ImagePath").apply();
        }

        Main.navigate("Rearrange", 1);
    }

    //////////////////////////////////////////////////
    //                 Border bar                   //
    //////////////////////////////////////////////////
    ArrayList<BorderInfo> curBorderInfo, curBorderInfoCover, curBorderInfoBack;
    BorderBarAdapter mAdapter;
    ArrayList<ArrayList<Integer>> matchInfo;
    boolean forceKeepBorderUI, textInputVisible, textSettingVisible;

    void switchBorder(int selectedBorderId) {
        if (frameList.size() <= 0 || drawing)
            return;

        // Check net border network
        if (curBorderInfo.get(selectedBorderId).net == 1 && !Util.isOnline()) {
            new Alert("alert").setMsgId(R.string.image_preview_net_border_no_network).show();
            return;
        }

        // If select the same border twice, switch orientation
        if (selectedBorderId == frameItem.borderId) {
            switchOrientation();
            return;
        }

        if (productName.equals("canvas6"))
            Util.showToast(mView, getString(R.string.image_preview_canvas6_apply_all));

        drawing = true;
        int lastBorderId = frameItem.borderId;
        Util.updateLog("Click on border icon #" + selectedBorderId);
        boolean borderMatched = true, reallocate = false;

        // Each matchInfo entry is a group of border ids that can be used together. The check
        // passes only when one group holds both ids.
        if (matchInfo.size() > 0) {
            // On the last page, the new border is accepted only if it shares a group with the
            // current border. On middle pages no check is made and no reallocation follows.
            if (curFrameOrder == frameList.size() - 1) {
                // Check if the border is modifiable on the last page
                borderMatched = false;

                for (int cI = 0; cI < matchInfo.size(); cI++) {
                    ArrayList<Integer> curMatch = matchInfo.get(cI);

                    if (curMatch.indexOf(selectedBorderId) != -1 && curMatch.indexOf(frameItem.borderId) != -1) {
                        borderMatched = true;
                    }
                }
            } else if (curFrameOrder == 0) {
                // Find the back border matching the selected cover border
                String switchImageName = curBorderInfoCover.get(selectedBorderId).image;
                int switchImageId = -1;

                // The back border is picked by matching image name. If none matches, it falls back
                // to index 0.
                for (int cI = 0; cI < curBorderInfoBack.size(); cI++) {
                    if (curBorderInfoBack.get(cI).image.equals(switchImageName)) {
                        switchImageId = cI;
                        break;
                    }
                }

                if (switchImageId == -1) {
                    switchImageId = 0;
                }

                // Check if the border can be automatically changed on the last page
                reallocate = true;

                for (int cI = 0; cI < matchInfo.size(); cI++) {
                    ArrayList<Integer> curMatch = matchInfo.get(cI);

                    if (curMatch.indexOf(switchImageId) != -1 && curMatch.indexOf(frameList.get(frameList.size() - 1).borderId) != -1) {
                        reallocate = false;
                    }
                }

                // The last frame is reallocated only when its current border does not share a
                // group with the derived back border. Afterwards frameItem and curFrameOrder are
                // pointed back at the cover.
                if (reallocate) {
                    FrameModels.FrameModel lastFrame = frameList.get(frameList.size() - 1);
                    frameItem = lastFrame;
                    frameItem.uploaded = false;
                    allocateImage(0, frameList.size() - 1, true, false,
                            new BorderSet(new ArrayList<>(Arrays.asList(switchImageId)), 1), -1, 0);
                    curFrameOrder = 0;
                    frameItem = frameList.get(curFrameOrder);
                }
            }
        } else {
            if (productName.equals("book5") || productName.equals("book6")) {
                // Do nothing
            } else if (productName.equals("keychain")) {
                // Odd keychain frames are backs and cannot take their own border. Choosing a
                // border on a front copies it to the following back frame first.
                if (curFrameOrder % 2 == 1) {
                    borderMatched = false;
                } else {
                    frameItem = frameList.get(curFrameOrder + 1);
                    frameItem.uploaded = false;
                    allocateImage(0, curFrameOrder + 1, true, false, new BorderSet(new ArrayList<>(Arrays.asList(selectedBorderId)), 1), -1, 0);
                    curFrameOrder -= 1;
                    frameItem = frameList.get(curFrameOrder);
                    reallocate = true;
                }
            } else if (productGroup.equals("GROUP_MAGNET")) {
                borderMatched = checkStockSingle(selectedBorderId);
                reallocate = true;
            } else {
                reallocate = true;
            }
        }

        if (borderMatched) {
            if (mAdapter != null)
                mAdapter.updateIconBackground(lastBorderId, selectedBorderId);

            // For canvas6 the border is applied to every frame, keeping the current frame's
            // layoutId, and the current frame is restored afterwards.
            if (productName.equals("canvas6")) {
                int lastFrameOrder = curFrameOrder;
                int lastLayoutId = frameItem.layoutId;

                for (int fI = 0; fI < frameList.size(); fI++) {
                    frameItem = frameList.get(fI);
                    frameItem.uploaded = false;
                    allocateImage(0, fI, true, false,
                            new BorderSet(new ArrayList<>(Arrays.asList(selectedBorderId)), 1), lastLayoutId, 0);
                }

                curFrameOrder = lastFrameOrder;
                frameItem = frameList.get(curFrameOrder);
            } else {
                frameItem.uploaded = false;
                allocateImage(0, curFrameOrder, true, false, new BorderSet(
                        new ArrayList<>(Arrays.asList(selectedBorderId)), 1), -1, 0);
            }

            if (reallocate) {
                String switchBorderName = frameItem.layout.borderName;
                boolean switchBorderPano = productGroup.equals("GROUP_CANVAS") &&
                        (switchBorderName.equals("canvas20x20-icon-3x1") ||
                                switchBorderName.equals("canvas20x30-icon-port3x1") ||
                                switchBorderName.equals("canvas20x30-icon-land3x1") ||
                                switchBorderName.equals("20x20x3") ||
                                switchBorderName.equals("30x30x3") ||
                                switchBorderName.equals("40x40x3") ||
                                switchBorderName.equals("20x30x3") ||
                                switchBorderName.equals("30x45x3") ||
                                switchBorderName.equals("40x60x3") ||
                                switchBorderName.equals("30x20x3"));

                if (switchBorderPano)
                    Util.showToast(mView, AppInfo.panoramaWarn);

                // Reallocated borders are redrawn through switchFrame, so the drawing flag is
                // cleared first and the border bar is kept open.
                forceKeepBorderUI = true;
                drawing = false;
                switchFrame(true);
            } else {
                drawing = true;
                drawFrame(false);
            }
        } else {
            // A rejected border releases the drawing flag without redrawing. Magnets show no alert
            // here.
            drawing = false;

            if (!productGroup.equals("GROUP_MAGNET")) {
                new Alert("alert")
                        .setMsgId(productName.equals("keychain") ?
                                R.string.image_preview_borderFixMsg :
                                R.string.image_preview_borderMismatchMsg).show();
            }
        }
    }

    void switchOrientation() {
        if (drawing)
            return;

        // With only one layout for the border there is no other orientation to switch to.
        if (curBorderInfo.get(frameItem.borderId).layouts.size() == 1) {
            new Alert("alert").setMsgId(R.string.image_preview_singleLayoutMsg).show();
            return;
        }

        Util.updateLog("Switch layout orientation on frame #" + curFrameOrder);

        if (productName.equals("canvas6")) {
            Util.showToast(mView, getString(R.string.image_preview_canvas6_apply_all));
        }

        drawing = true;
        // The layout id is stepped by one, and allocateImage receives the new id.
        int lastLayoutId = frameItem.layoutId + 1, borderId = frameItem.borderId;
        frameItem.layoutId = lastLayoutId;

        int lastFrameOrder = curFrameOrder;

        if (productName.equals("canvas6")) {
            for (int fI = 0; fI < frameList.size(); fI++) {
                frameItem = frameList.get(fI);
                frameItem.uploaded = false;
                allocateImage(0, fI, true, false, new BorderSet(new ArrayList<>(Arrays.asList(borderId)), 1), lastLayoutId, 0);
            }

            curFrameOrder = lastFrameOrder;
            frameItem = frameList.get(curFrameOrder);
        } else {
            frameItem.uploaded = false;
            allocateImage(0, curFrameOrder, true, false, new BorderSet(
                    new ArrayList<>(Arrays.asList(frameItem.borderId)), 1), lastLayoutId, 0);
        }

        drawFrame(false);
    }

    void switchRotation() {
        Util.updateLog("Switch image rotation on frame #" + curFrameOrder + " image box #" + imgId);
        ArrayList<Integer> rotations = frameItem.rotateImg;
        FrameModels.Layout layout = frameItem.layout;
        // Rotation counts quarter turns and stays in 0..3. For example, 3 + 1 = 4, and 4 % 4 gives
        // 0.
        rotations.set(imgId, rotations.get(imgId) + 1);
        rotations.set(imgId, rotations.get(imgId) % 4);
        frameItem.rotateImg = rotations;
        frameItem.uploaded = false;
        // The cached context index and colour map are reset so the rotated image is processed
        // again.
        curCtxIndex = -1;

        if (AppInfo.filterEnable) {
            cMap = new byte[]{};
        }

        // Best-fit borders reallocate the whole frame after rotating. Other borders redraw only
        // the image.
        if (bestFitBorder(frameItem.layout.borderName)) {
            frameItem.uploaded = false;
            allocateImage(0, curFrameOrder, true, false, new BorderSet(new ArrayList<>(Arrays.asList(frameItem.borderId)), 1), frameItem.layoutId, 0);
            drawFrame(false);
        } else {
            drawImage(layout, 2, false);
            updateView();
            drawCanvas();
        }
    }

    ///////////////////////////////////////////////
    //                   Filters                 //
    ///////////////////////////////////////////////
    boolean filterBarVisible;

    void updateFilter() {
        if (!drawing) {
            Util.updateLog("Update image filter strength on frame #" + curFrameOrder + " image box #" + imgId);
            FrameModels.Layout layout = frameItem.layout;
            frameItem.uploaded = false;
            // The redraw starts at the first frame in frameSet with updateAllFrames set. The call
            // does nothing while a draw is in progress.
            updateAllFrames = true;
            frameSetIndex = 0;
            curFrameOrder = frameSet[frameSetIndex];
            drawing = true;
            prepareFrame(false);
        }
    }

    /**
     * Unlike updateFilter, this keeps retrying every 50 ms until no draw is in progress, so the
     * update is never dropped.
     */
    void updateFilterForce() {
        if (!drawing) {
            Util.updateLog("Update image filter strength on frame #" + curFrameOrder + " image box #" + imgId);
            FrameModels.Layout layout = frameItem.layout;
            frameItem.uploaded = false;
            updateAllFrames = true;
            frameSetIndex = 0;
            curFrameOrder = frameSet[frameSetIndex];
            drawing = true;
            prepareFrame(false);
        } else {
            // Retry once the current drawing is finished
            Util.setTimeout(new Util.timeoutCallback() {
                @Override
                public void runCallback() {
                    updateFilterForce();
                }
            }, 50);
        }
    }

    ///////////////////////////////////////////////
    //               Initialize                  //
    ///////////////////////////////////////////////
    void initHeader() {
        Header mHeader = (Header) mView.findViewById(R.id.image_preview_header);

        String headerPrevoiusText;

        switch (productGroup) {
            case "GROUP_PHOTO":
                headerPrevoiusText = getString(R.string.image_preview_headerPrevA);
                break;
            case "GROUP_KEYCHAIN":
            case "GROUP_MAGNET":
            case "GROUP_CANVAS":
                headerPrevoiusText = getString(R.string.image_preview_headerPrevC);
                break;
            case "GROUP_CALENDAR":
                headerPrevoiusText = getString(R.string.image_preview_headerPrevB);
                break;
            case "GROUP_BOOK":
                headerPrevoiusText = getString(R.string.image_preview_headerPrevB);
                break;
            case "GROUP_PHOTOSTICKER":
                headerPrevoiusText = getString(R.string.image_preview_headerPrevD);
                break;
            default:
                headerPrevoiusText = "";
                break;
        }

        // The previous-button label is formatted with 0. Unknown groups get an empty label.
        mHeader.setPrevButton(String.format(headerPrevoiusText, 0), new Header.HeaderListener() {
            @Override
            public void onClick() {
                // Upload flags are cleared on every frame before going back, as in goAlbum.
                frameList.forEach(new FrameModels.modelCallback() {
                    @Override
                    public void callback(FrameModels.FrameModel fI) {
                        fI.uploaded = false;
                    }
                });

                goPrev();
            }
        }).setNextButton(R.string.image_preview_headerNext, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goNext();
            }
        });
    }
}
