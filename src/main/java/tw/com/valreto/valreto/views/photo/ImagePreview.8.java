package tw.com.valreto.valreto.views.photo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Arrays;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Button;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    // Vars
    Gson gson;
    String productGroup;
    String productName;
    ImageModels imageList;
    FrameModels frameList;
    FrameModels.FrameModel frameItem;
    int curFrameOrder;
    int canvasNum;
    int countNum;
    /**
     * Position in frameSet of the frame being prepared.
     */
    int frameSetIndex;
    /**
     * Frame orders visited during update-all; entries may be negative.
     */
    Integer[] frameSet;
    public boolean upload;
    int uploadFrameOrder;
    String outlineImg;
    boolean drawing;
    boolean drawingUI;
    boolean updateAllFrames;
    boolean forceKeepBorderUI;
    int focusFrame;
    boolean updateBorder;
    boolean borderBarVisible;
    long outputSize;
    int canvasWrapperHeight;
    int curCanvas;
    long switchStart;
    long switchDiff;
    TextView mInfoText;
    TextView mPriceText;
    BorderBarAdapter mAdapter;
    ArrayList<BorderInfo> curBorderInfo;
    Picker mCountPicker;
    Picker mPagePicker;
    CanvasView mCanvas;
    static View mView;

    /**
     * Picks the outline for the current frame and then draws. For books with both L and R
     * outlines, the choice is written into frameItem.layout.outlineName, overwriting the stored
     * name on the shared layout.
     */
    void loadOutline() {
        FrameModels.Layout frameLayout = frameItem.layout;
        if (frameLayout != null) {
            if (productGroup.equals("GROUP_BOOK") &&
                    frameLayout.outlineNameL.length() > 0 && frameLayout.outlineNameR.length() > 0
                ) {
                // Ids 2, 4, 5 and 11 take L on odd frame orders and R on even ones. Ids 3 and 8
                // are the reverse, and id 6 is always R. Other ids keep whatever outlineName
                // already holds.
                if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4 ||
                        ProductInfo.curProduct.productId == 5 || ProductInfo.curProduct.productId == 11) {
                    if (curFrameOrder % 2 == 1) {
                        frameLayout.outlineName = frameLayout.outlineNameL;
                    } else {
                        frameLayout.outlineName = frameLayout.outlineNameR;
                    }
                } else if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8) {
                    if (curFrameOrder % 2 == 1) {
                        frameLayout.outlineName = frameLayout.outlineNameR;
                    } else {
                        frameLayout.outlineName = frameLayout.outlineNameL;
                    }
                } else if (ProductInfo.curProduct.productId == 6) {
                    frameLayout.outlineName = frameLayout.outlineNameR;
                }
            }
            if (frameLayout.outlineName.length() > 0) {
                if (outlineImg.length() != 0 && frameLayout.outlineName.equals(outlineImg)) {
                    // Already loaded -> just draw
                    drawCanvas();
                } else {
                    if (productName.equals("canvas5") || productName.equals("canvas6")) {
                        String color = "white";
                        if (!AppInfo.productModel.equals("1")) {
                            color = "black";
                        }
                        // Example: model "1", productName canvas5, outline "canvas5_a.png" ->
                        // "outline/white_canvas5_a.png". Any other model gives black_.
                        outlineImg = "outline/" + frameLayout.outlineName.replace(productName, color+'_'+productName);
                    } else if (productName.equals("canvas7")) {
                        // Color from product model
                        String color = (AppInfo.productModel.equals("1") ? "wood" : "black");
                        // LightSource
                        String lightSource = "white";
                        // Model "20" always uses the white light source. Other models read the
                        // saved per-product choice, defaulting to the first lightSourceName.
                        if (!AppInfo.productModel.equals("20")) {
                            lightSource = Main.localStorage.getString(productName+ "lightSource", AppInfo.lightSourceName[0]);
                        }
                        // canvas7 outlines are named after canvas6. The substring "canvas6" is
                        // replaced, e.g. model "1", light "white", "canvas6_a.png" ->
                        // "outline/canvas7_wood_white_a.png".
                        outlineImg = "outline/" + frameLayout.outlineName.replace("canvas6", productName+'_'+color+'_'+lightSource);
                    } else {
                        outlineImg = "outline/" + frameLayout.outlineName;
                    }
                    // Load outline
                    if (outlineImg != null) {
                        mCanvas.loadOutline(outlineImg);
                    }
                    // Draw canvas
                    drawCanvas();
                }
            } else {
                // Draw canvas
                drawCanvas();
            }
        }
    }

    void drawCanvas() {
        // Update UI first
        updateView();

        // Draw backend canvas
        long fileSize = 0;
        // In update-all mode only the last entry of frameSet is actually drawn. Earlier entries
        // skip the backend draw and go straight to drawPreviewDone, which advances the set. An
        // upload always draws.
        if (updateAllFrames && frameSetIndex < frameSet.length - 1 && !upload) {
            // Update all -> don't draw
            drawPreviewDone();
        } else {
            fileSize = mCanvas.drawCanvas();
            // outputSize only records the size for the frame being uploaded, and only while it is
            // not yet marked uploaded.
            if (upload && !frameList.get(uploadFrameOrder).uploaded) {
                outputSize = fileSize;
            }
            drawPreviewDone();
        }
    }

    /**
     * Refreshes all UI for the current frame on the UI thread. drawingUI stays true until that
     * runnable has run, even when no activity is attached and nothing is rendered.
     */
    void updateView() {
        drawingUI = true;
        Main.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    // Count
                    countNum = frameItem.count;
                    // Render box
                    renderBox();
                    // Render header
                    renderHeader();

                    // Book page indicator
                    PicassoView mBookIcon = mView.findViewById(R.id.pageIndicatorIcon);
                    // The page indicator shows only on inner canvases, never on the first or last
                    // one.
                    if (curCanvas > 0 && curCanvas < canvasNum - 1) {
                        String indicatorSource = "/android_asset/misc/";
                        // book3/book8 put left pages on even canvases. The first right page
                        // (canvas 1) and the last left page (canvasNum-2) use the "0" icons. Other
                        // books swap sides.
                        if (productName.equals("book3") || productName.equals("book8")) {
                            if (curCanvas % 2 == 0) {
                                if (curCanvas == canvasNum-2) {
                                    indicatorSource += "book_left0.png";
                                } else {
                                    indicatorSource += "book_left.png";
                                }
                            } else {
                                if (curCanvas == 1) {
                                    indicatorSource += "book_right0.png";
                                } else {
                                    indicatorSource += "book_right.png";
                                }
                            }
                        } else {
                            if (curCanvas % 2 == 0) {
                                indicatorSource += "book_right.png";
                            } else {
                                indicatorSource += "book_left.png";
                            }
                        }
                        mBookIcon.setSource(indicatorSource);
                        mBookIcon.setVisibility(View.VISIBLE);
                    } else {
                        mBookIcon.setVisibility(View.INVISIBLE);
                    }

                    if (productGroup.equals("GROUP_MAGNET") || productGroup.equals("GROUP_KEYCHAIN") ||
                            productGroup.equals("GROUP_CANVAS")) {
                        // Info and price texts are created lazily on first use, then reused.
                        if (mInfoText == null) {
                            initDimensionInfo();
                        }
                        if (productGroup.equals("GROUP_CANVAS") && mPriceText == null) {
                            initPriceInfo();
                        }

                        if (productGroup.equals("GROUP_MAGNET")) {
                            // A borderId outside 0..3 leaves the previous text in place.
                            switch (frameItem.borderId) {
                                case 0:
                                    mInfoText.setText(R.string.image_preview_magnet_circle);
                                    break;
                                case 1:
                                    mInfoText.setText(R.string.image_preview_magnet_rect);
                                    break;
                                case 2:
                                    mInfoText.setText(R.string.image_preview_magnet_square);
                                    break;
                                case 3:
                                    mInfoText.setText(R.string.image_preview_magnet_ellipse);
                                    break;
                            }
                        } else if (productGroup.equals("GROUP_KEYCHAIN")) {
                            switch (frameItem.borderId) {
                                case 0:
                                    mInfoText.setText(R.string.image_preview_keychain_rect);
                                    break;
                                case 1:
                                    mInfoText.setText(R.string.image_preview_keychain_circle);
                                    break;
                                case 2:
                                    mInfoText.setText(R.string.image_preview_keychain_flower);
                                    break;
                                case 3:
                                    mInfoText.setText(R.string.image_preview_keychain_clothes);
                                    break;
                            }
                        } else {
                            // Reset position
                            ((FrameLayout.LayoutParams) mInfoText.getLayoutParams())
                                    .setMargins(0,
                                            Math.round((canvasWrapperHeight - frameItem.imgAreas.get(0).height) / 2.0f)
                                                    - Math.round(DimensionInfo.layout.headerHeight * 1.1f),
                                            0, 0);
                            ((FrameLayout.LayoutParams) mPriceText.getLayoutParams())
                                    .setMargins(0,
                                            Math.round((canvasWrapperHeight + frameItem.imgAreas.get(0).height) / 2.0f)
                                                    - Math.round(DimensionInfo.layout.headerHeight * 0.1f),
                                            0, 0);
                            // Short size names and icon border names map to the same text. An
                            // unmatched borderName leaves the text unchanged.
                            switch (frameItem.layout.borderName) {
                                case "30x20":
                                case "canvas20x30-icon-land1":
                                    mInfoText.setText(R.string.image_preview_canvas_rect_land);
                                    break;
                                case "20x20":
                                case "canvas20x20-icon-1":
                                case "canvas20x20-icon-b":
                                case "canvas20x20-icon-y":
                                case "canvas20x20-icon-d":
                                    mInfoText.setText(R.string.image_preview_canvas_square);
                                    break;
                                case "20x30":
                                case "canvas20x30-icon-port1":
                                    mInfoText.setText(R.string.image_preview_canvas_rect_port);
                                    break;
                                case "30x20x3":
                                case "canvas20x30-icon-land3x1":
                                    mInfoText.setText(R.string.image_preview_canvas_rect_land_pano);
                                    break;
                                case "20x20x3":
                                case "canvas20x20-icon-3x1":
                                    mInfoText.setText(R.string.image_preview_canvas_square_pano);
                                    break;
                                case "20x30x3":
                                case "canvas20x30-icon-port3x1":
                                    mInfoText.setText(R.string.image_preview_canvas_rect_port_pano);
                                    break;
                            }
                            // Show price of style
                            if (!AppInfo.appCaps.has(productName + "_border_price")) {
                                mPriceText.setText("");
                            } else {
                                // Price entries are looked up by the border's position in the
                                // product's border list, so borderPrice must stay index-aligned
                                // with border. When a price exists, its info replaces the size
                                // text set above.
                                ArrayList<ProductInfo.BorderPriceItem> borderPrice = ProductInfo.products.get(ProductInfo.curProduct.id).borderPrice;
                                int borderIndex = ProductInfo.products.get(ProductInfo.curProduct.id).border.indexOf(frameItem.layout.borderName);
                                if (borderIndex >= 0) {
                                    mInfoText.setText(borderPrice.get(borderIndex).info);
                                    mPriceText.setText(borderPrice.get(borderIndex).price);
                                } else {
                                    mPriceText.setText("");
                                }
                            }
                        }

                    }

                    // Picker
                    if (mPagePicker == null) {
                        initNaviBarPicker();
                    }
                    mPagePicker.setPickerPosition(curCanvas);

                    // Calendars and books never get a count picker, so the count block below is
                    // skipped for them.
                    if (!productGroup.equals("GROUP_CALENDAR") &&
                            !productGroup.equals("GROUP_BOOK") && mCountPicker == null) {
                        initFooterPicker();
                    }
                    if (mCountPicker != null) {
                        // Picker positions are zero-based: count 1 -> position 0.
                        mCountPicker.setPickerPosition(frameItem.count - 1);
                        TextView mCountTitle = mView.findViewById(R.id.image_preview_footerLeftText);
                        // Show count and type
                        int coutTypeString;
                        int countUnitString;
                        switch (productGroup) {
                            case "GROUP_PHOTO":
                                coutTypeString = R.string.image_preview_makeTypePhoto;
                                countUnitString = R.string.image_preview_makeUnitPhoto;
                                break;
                            case "GROUP_PHOTOSTICKER":
                                coutTypeString = R.string.image_preview_makeTypeOther;
                                countUnitString = R.string.image_preview_makeUnitSticker;
                                break;
                            default:
                                coutTypeString = R.string.image_preview_makeTypeOther;
                                countUnitString = R.string.image_preview_makeUnitMagnet;
                                break;
                        }
                        mCountTitle.setText(getString(coutTypeString) + " " + countNum + " " + getString(countUnitString));
                    }
                    // Border bar
                    Button mBorderTab = (Button) mView.findViewWithTag("tabBorderBar");
                    if (mBorderTab != null) {
                        // A tab turns grey when there is nothing to choose, i.e. one border or
                        // fewer.
                        if (curBorderInfo.size() > 1) {
                            mBorderTab.setButtonTextColor(R.color.white);
                        } else {
                            mBorderTab.setButtonTextColor(R.color.darkGray);
                        }
                    }
                    // Layout model
                    Button mLayoutModelTab = (Button) mView.findViewWithTag("tabLayout");
                    if (mLayoutModelTab != null) {
                        // The bounds check keeps a borderId beyond the current border list from
                        // throwing; such a frame gets a grey layout tab.
                        if (frameItem.borderId < curBorderInfo.size() &&
                                curBorderInfo.get(frameItem.borderId).layouts.size() > 1) {
                            mLayoutModelTab.setButtonTextColor(R.color.white);
                        } else {
                            mLayoutModelTab.setButtonTextColor(R.color.darkGray);
                        }
                    }
                    // Text 文字
                    Button mTextTab = (Button) mView.findViewWithTag("tabText");
                    // Canvas products never update the text tab colour here.
                    if (mTextTab != null && !productGroup.equals("GROUP_CANVAS")) {
                        if (frameItem.layout.textPos.size() > 0) {
                            mTextTab.setButtonTextColor(R.color.white);
                        } else {
                            mTextTab.setButtonTextColor(R.color.darkGray);
                        }
                    }

                    // Update border icon
                    if (mAdapter != null) {
                        mAdapter.updateIconBackgroundAll();
                    }
                }
                drawingUI = false;
            }
        });
    }

    // The drawing flag is cleared shortly after drawPreviewDone
    void drawPreviewDone() {
        Util.updateLog("Draw preview done on frame #" + curFrameOrder);
        // Once the frame being uploaded has been drawn, update-all stops and the upload proceeds.
        // A low-resolution frame first asks for confirmation.
        if (upload && curFrameOrder == uploadFrameOrder) {
            updateAllFrames = false;
            if (frameList.get(curFrameOrder).lowRes) {
                // Alert
                Main.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        new Alert("confirm")
                                .setMsg(AppInfo.tx_reso_low + getString(R.string.image_preview_lowResolution))
                                .setLeftButton(R.string.image_preview_adjust, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        // Choosing to adjust cancels the upload before leaving for
                                        // the frame.
                                        abortUpload();
                                        switchFrame(true);
                                    }
                                })
                                .setRightButton(R.string.image_preview_keepUpload, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        Util.updateLog("User ignore low resolution warning on frame #" + curFrameOrder);
                                        uploadImage();
                                    }
                                })
                                .show();
                    }
                });
            } else {
                uploadImage();
            }
        } else if (updateAllFrames) {
            // Each prepareFrame redraws and returns here, so update-all walks frameSet one entry
            // per draw.
            frameSetIndex++;
            if (frameSetIndex < frameSet.length) {
                curFrameOrder = frameSet[frameSetIndex];
                prepareFrame(false);
            } else {
                // Last frame
                forceKeepBorderUI = false;
                updateAllFrames = false;
                // Steps back from one past the end to the last slot of frameSet.
                frameSetIndex--;
                // A negative frame order here means the set ended on an entry that is not a real
                // frame. The loop keeps the last non-negative entry; if every entry is negative,
                // frameSetIndex stays at the last slot and curFrameOrder stays negative.
                if (curFrameOrder < 0) {
                    // Pick the last valid frame in the set
                    for (int i = 0; i < frameSet.length; i++) {
                        if (frameSet[i] >= 0) {
                            frameSetIndex = i;
                        }
                    }
                    // Switch to a valid frame after update all
                    curFrameOrder = frameSet[frameSetIndex];
                    focusFrame = curFrameOrder;
                    prepareFrame(true);
                } else if (focusFrame != curFrameOrder) {
                    // Returns to the frame that had focus before update-all. indexOf yields -1 if
                    // focusFrame is not in frameSet.
                    frameSetIndex = Arrays.asList(frameSet).indexOf(focusFrame);
                    curFrameOrder = focusFrame;
                    prepareFrame(true);
                } else {
                    if (updateBorder) {
                        // Open/Close box by border number
                        if ((curBorderInfo.size() > 1) != borderBarVisible) {
                            toggleBorderBar();
                        }
                        // Remove flag
                        updateBorder = false;
                    }
                    Main.mSpinner.stop();
                    // Record switch diff time
                    switchDiff = System.currentTimeMillis() - switchStart;
                }
            }
        }
        // Runs on every path, including upload and update-all, so drawing is always released after
        // each preview.
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Util.setTimeout(new Util.timeoutCallback() {
                    @Override
                    public void runCallback() {
                        drawing = false;
                    }
                }, 10);
            }
        });
    }

    /**
     * Lists are stored per product under productName + "ImageList" / "FrameList". The frame list
     * has lastId appended directly after the JSON text, so a reader must split the trailing number
     * off before parsing. A null frameList saves nothing. Only a non-empty list marks the order as
     * unfinished.
     */
    void saveList() {
        Util.updateLog("Save image/frame list");
        if (frameList != null) {
            Main.localStorageW.putString(productName + "ImageList", gson.toJson(imageList));
            Main.localStorageW.putString(productName + "FrameList", gson.toJson(frameList) + frameList.lastId);
            Main.localStorageW.apply();
            if (frameList.size() > 0) {
                AppInfo.orderFinish = false;
            }
        }
    }


}
