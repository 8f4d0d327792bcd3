package tw.com.valreto.valreto.views.photo;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.PicassoTool;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Button;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.LibJPEG;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.BorderColorInfo;
import tw.com.valreto.valreto.models.ClipInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels.FrameModel;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels.ImageModel;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.OutlineInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

/**
 * A page that turns AppInfo.borderInfo into selectable frame groups for the current product.
 *
 * Preview page that draws images and texts onto product frames
 *
 * Page that previews the framed images and uploads them one frame at a time, then uploads the user
 * log and moves on to the order, the order form or the login page.
 *
 * Page screen for previewing a product's frames, editing their texts and text styles, changing a
 * book's page count and flagging low-resolution images.
 */
public class ImagePreview extends valreToPage {
    // UI relative variables
    /**
     * Values and Components
     */
    /**
     * Holds the view of this instance.
     */
    View mView;
    //////////////////////////////////////////////////
    //                 Border bar                   //
    //////////////////////////////////////////////////
    /**
     * Cover, page and back groups are filled from the suffixes "", "_page" and "_back". When
     * empty, page and back fall back to the earlier lists.
     */
    ArrayList<BorderInfo> curBorderInfo;
    ArrayList<BorderInfo> curBorderInfoBack;
    ArrayList<BorderInfo> curBorderInfoCover;
    ArrayList<BorderInfo> curBorderInfoPage;
    BorderSet curBorderSet;
    int[] curLayoutSetEven;
    int[] curLayoutSetOdd;
    View decorView;
    SeekBar filterStrengthBar;
    TextView filterText;
    TextView filterTextDummy;
    LinearLayout filterWrapper;
    /**
     * Fix flicker text setting element
     */
    Animation fixFlicker;
    boolean footerInit;
    /** The frame and image selected currently that client chose */
    FrameModels.FrameModel frameItem;
    // Frame relative variables
    /**
     * Frame orders visited during update-all; entries may be negative.
     */
    Integer[] frameSet;
    GestureDetector gestureDetector;
    Animation hideBorderBar;
    Animation hideFilterBar;
    Animation hideTextInput;
    Animation hideTextSetting;
    /**
     * Models
     */
    ImageModels.ImageModel imageItem;
    int[] imageSet;
    /*
        偵測鍵盤出現或關閉
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    BorderBarAdapter mAdapter;
    FilterCatAdapter mAdapterC;
    FilterBarAdapter mAdapterF;
    Picker mAlignPicker;
    ArrayList<String> mAlignPickerItem;
    LinearLayout mBorderBar;
    BoxView mBox;
    /** Customized views */
    // Canvas
    CanvasView mCanvas;
    Picker mColorPicker;
    ArrayList<String> mColorPickerItem;
    Picker mCountPicker;
    // 控制器元件
    LinearLayout mFilterBar;
    Picker mFontPicker;
    ArrayList<String> mFontPickerItem;
    TextView mInfoText;
    /**
     * Adjust text when keyboard shown
     */
    int mKeyboardHeight;
    Picker mPageNumPicker;
    ArrayList<String> mPageNumPickerItem;
    Picker mPagePicker;
    ArrayList<String> mPagePickerItem;
    TextView mPriceText;
    RecyclerView mRecyclerView;
    RecyclerView mRecyclerViewC;
    RecyclerView mRecyclerViewF;
    Picker mSizePicker;
    ArrayList<String> mSizePickerItem;
    LinearLayout mTextSetting;
    // 文字輸入框 Wrapper
    FrameLayout mTextWrapper;
    int[] outlineInfo;
    String[] pageNameList;
    // 上傳訂單
    String parseError;
    Animation showBorderBar;
    Animation showFilterBar;
    Animation showTextInput;
    Animation showTextSetting;
    final int MIN_KEYBOARD_HEIGHT_PX = 150;
    // Vars
    Gson gson = new Gson();
    //canvas info
    //用來cache filter category
    int filterCat = Main.localStorage.getInt("favoriteFilterCat", 0);
    //使用者濾鏡參數Map
    byte[] cMap = new byte[0];
    int borderBarWidth;
    int filterBarHeight;
    int borderIconSize;
    int filterIconSize;
    int quickNaviBarHeight;
    int canvasWrapperHeight;
    int canvasHeightMax;
    int countElementSize;
    int doubleTapThreshold;
    int textInputHeight;
    int textInputUnitHeight;
    int textContentUnitHeight;
    /** Product information of this session */
    // Product relative variables
    //=======商品資訊=======
    //商品分組資訊
    String productGroup;
    //商品類型資訊
    String productName;
    int defaultBorder;
    boolean useDate;
    String defaultFont;
    String bookLayout;
    boolean userLogin;
    long outputSize;
    int previousBorderId;
    /** Placeholder image for empty image boxes */
    ImageModels.ImageModel emptyImage;
    int lastTap;
    boolean borderBarVisible;
    ///////////////////////////////////////////////
    //                   Filters                 //
    ///////////////////////////////////////////////
    boolean filterBarVisible;
    int[] textScroll;
    /**
     * Disable text input and move text back to original position when keyboard got hidden
     */
    boolean isKeyboardShow;
    boolean drawTrimLineInit;
    boolean drawTrimLine;
    ArrayList<FrameModels.FrameModel> emptyFrame;
    ArrayList<FrameModels.FrameModel> updateFrame;
    long switchStart;
    long switchDiff;
    ///////////////////////////////////////////////
    //             Rearrange photos              //
    ///////////////////////////////////////////////
    boolean goRearrangeFirst;
    boolean switchToCover;
    int curFrameOrder;
    int preFrameOrder;
    /**
     * Variables
     */
    /* Basic */
    //=======其他========
    //圖片順序
    // Image ID in current frame
    int imgId;
    // Text ID in current frame
    int txtId;
    int lastIdInFrame;
    // Image ID has been loaded to canvas
    int curCtxIndex;
    String dataName;
    int imageNum;
    boolean changePage;
    public boolean upload;
    //做boolean判斷是否正在上傳中
    public boolean uploadC;
    String uploadPath;
    /** Path of the network borders of this product */
    String borderPath;
    String outlineImg;
    /** Indexes for looping current frame and current image */
    boolean drawing;
    boolean drawingUI;
    int pageNumMax;
    int pageNumMin;
    int canvasNum;
    ArrayList<Integer[]> frameInCanvas;
    int curCanvas;
    /**
     * Position in frameSet of the frame being prepared.
     */
    int frameSetIndex;
    boolean updateAllFrames;
    int retryNum;
    int retryNumMax;
    int uploadFrameOrder;
    ArrayList<ArrayList<Integer>> matchInfo;
    int[] clipInfo;
    int pageDelta;
    int insertDelta;
    int focusFrame;
    // Indexes within the current frame
    int focusImage;
    boolean updateBorder;
    float[] addOnInfo;
    /**
     * Apply font size and type to other content page
     */
    FontInfo applyFont;
    /** textClick Param */
    /**
     * Apply text content to other content page
     */
    String applyText;
    boolean forceKeepBorderUI;
    int countNum;
    boolean textInputVisible;
    /* Flags */
    boolean textSettingVisible;
    boolean textSettingAlreadyHidden;
    //是否顯示原圖
    boolean showOrigin;
    boolean canvasCrop;
    float[] canvasExtendRatio;
    // Canvas crop params
    int[] canvasExtend;
    boolean addToCart;
    int fileSizeLimit;
    float canvasMargin;
    int canvasWidthMax;
    int[] replaceIdSet;
    //all image models
    /** The list of images and frames */
    ImageModels imageList;
    FrameModels frameList;
    boolean newBorderIcon;
    OrderModel order;
    int[] curOutlineInfo;
    /** The whole canvas param object */
    CanvasParam canvasParam;

    public ImagePreview(){
        try {
            mPageLayoutId = R.layout.image_preview;
            mContentLayoutId = R.id.image_preview_content;
            withHeader = true;
            withFooter = true;
            showNaviBar = false;
            borderBarWidth = Math.round(DimensionInfo.layout.pageHeight * 0.1f);
            // The integer division truncates before Math.round runs. A width of 1080 gives 4320 /
            // 11 = 392, not 393.
            filterBarHeight = Math.round(DimensionInfo.layout.pageWidth * 4 / 11);
            borderIconSize = Math.round(borderBarWidth * 0.8f);
            filterIconSize = Math.round(filterBarHeight * 0.8f);
            quickNaviBarHeight = Math.round(DimensionInfo.layout.pageHeight * 0.1f);
            canvasWrapperHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - DimensionInfo.layout.footerHeight;
            canvasHeightMax = canvasWrapperHeight - Math.round(DimensionInfo.layout.pageHeight * 0.2f);
            // This is float arithmetic. A page height of 1920 gives 960 / 6 = 160.
            countElementSize = Math.round(DimensionInfo.layout.pageHeight * 0.5f / 6);
            doubleTapThreshold = 300;
            textInputHeight = DimensionInfo.font.footerFont * 5;
            textInputUnitHeight = textInputHeight + DimensionInfo.font.titlePadding * 7;
            textContentUnitHeight = textInputHeight + DimensionInfo.font.titlePadding * 4;
            productGroup = ProductInfo.curProduct.group;
            productName = ProductInfo.curProduct.productName;
            defaultBorder = Main.localStorage.getInt(productName + "DefaultBorder", 0);
            useDate = Main.localStorage.getBoolean(productName + "UseDate", false);
            // The stored value is an index into AppInfo.fontFile. An out-of-range index throws and
            // falls through to the restart handler.
            defaultFont = AppInfo.fontFile[Main.localStorage.getInt(productName + "DefaultFont", 0)];
            bookLayout = Main.localStorage.getString(productName + "BookLayout", "photo");
            userLogin = Main.localStorage.getBoolean("userLogin", false);
            outputSize = 0;
            previousBorderId = 0;
            emptyImage = ImageModels.getEmptyImage();
            lastTap = 0;
            borderBarVisible = true;
            filterBarVisible = false;
            textScroll = new int[]{0, 0};
            isKeyboardShow = false;
            // Trim lines start on for every book except book5, and for photo stickers and
            // canvases.
            drawTrimLineInit = (productGroup.equals("GROUP_BOOK") && !productName.equals("book5")) || productGroup.equals("GROUP_PHOTOSTICKER") || productGroup.equals("GROUP_CANVAS");
            drawTrimLine = drawTrimLineInit;
            emptyFrame = new ArrayList<>();
            updateFrame = new ArrayList<>();
            switchStart = 0;
            switchDiff = 0;
            goRearrangeFirst = false;
            switchToCover = false;
            curFrameOrder = -1;
            preFrameOrder = -1;
            imgId = 0;
            txtId = 0;
            lastIdInFrame = 0;
            curCtxIndex = -1;
            dataName = null;
            imageNum = 0;
            changePage = false;
            upload = false;
            uploadC = false;
            uploadPath = null;
            borderPath = "";
            outlineImg = "";
            drawing = false;
            drawingUI = false;
            pageNumMax = 0;
            pageNumMin = 0;
            canvasNum = 0;
            frameInCanvas = new ArrayList<>();
            curCanvas = 0;
            frameSetIndex = 0;
            updateAllFrames = false;
            retryNum = 0;
            retryNumMax = 5;
            uploadFrameOrder = 0;
            matchInfo = new ArrayList<>();
            clipInfo = new int[]{0, 0, 0, 0};
            pageDelta = 0;
            insertDelta = 0;
            focusFrame = -1;
            focusImage = 0;
            updateBorder = false;
            addOnInfo = new float[]{0, 0, 0};
            applyFont = null;
            applyText = "";
            forceKeepBorderUI = false;
            countNum = 1;
            textInputVisible = false;
            textSettingVisible = false;
            textSettingAlreadyHidden = false;
            showOrigin = false;
            // Crop mode applies only to canvas2, canvas4 and canvas8 when the saved default border
            // is 1.
            canvasCrop = (productName.equals("canvas2") || productName.equals("canvas4") || productName.equals("canvas8")) && defaultBorder == 1;
            canvasExtendRatio = new float[]{1, 1, 1};
            canvasExtend = new int[]{0, 0};
            addToCart = AppInfo.add_shopcart_first_off == 0;
            fileSizeLimit = (productName.equals("photosticker") || productName.equals("keychain")) ? AppInfo.fileSizeLimitSmall : AppInfo.fileSizeLimitPhoto;
            switch (productGroup) {
                case "GROUP_CALENDAR":
                    canvasMargin = 0.75f;
                    break;
                case "GROUP_MAGNET":
                case "GROUP_KEYCHAIN":
                    canvasMargin = 0.85f;
                    break;
                default:
                    canvasMargin = 1;
                    break;
            }
            // For example, a 1080 px wide page in a calendar gives 810 px, and in a magnet or
            // keychain it gives 918 px.
            canvasWidthMax = Math.round(DimensionInfo.layout.pageWidth * canvasMargin);
            replaceIdSet = ImageModels.getReplaceIdSet();
            imageList = ImageModels.getInstance();
            frameList = FrameModels.getInstance();
            newBorderIcon = productName.equals("canvas") || productName.equals("canvas2") || productName.equals("canvas4") || productName.equals("canvas5") || productName.equals("canvas8");
            if (Main.prevPage.equals("Rearrange")) {
                switchToCover = true;
            } else {
                switchToCover = false;
            }
            // Calendars and books opened from any page other than these four, with no replace set
            // pending, are sent to the rearrange step first.
            if (!Main.prevPage.equals("Rearrange") && !Main.prevPage.equals("ChooseAlbum") && !Main.prevPage.equals("LoginFormP") && !Main.prevPage.equals("OrderFill") && (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) && replaceIdSet == null) {
                goRearrangeFirst = true;
            }
            // This reads frameList, imageList, productGroup, replaceIdSet and emptyFrame, so it
            // must stay after all of those are assigned.
            updateFrameList();
            order = OrderModel.getInstance();
            // Without border info, canvasParam and curOutlineInfo stay null, and the page limits
            // and pageDelta stay 0.
            if (AppInfo.borderInfo != null) {
                prepareBorderInfo();
                curOutlineInfo = OutlineInfo.get(productName).outlineSize;
                int outlineW = curOutlineInfo[0], outlineH = curOutlineInfo[1];
                float canvasMaxRatioW = (float) canvasWidthMax / outlineW;
                float canvasMaxRatioH = (float) canvasHeightMax / outlineH;
                canvasParam = new CanvasParam();
                canvasParam.width = canvasWidthMax;
                canvasParam.height = canvasHeightMax;
                canvasParam.widthRot = 0;
                canvasParam.heightRot = 0;
                // The smaller ratio is used so the outline fits both bounds. For a 1000 x 1200
                // area and a 2000 x 1500 outline, the ratios are 0.5 and 0.8, so the preview is
                // 1000 x 750.
                canvasParam.outlineRatio = (canvasMaxRatioW < canvasMaxRatioH) ? canvasMaxRatioW : canvasMaxRatioH;
                canvasParam.maxWidthPreview = Math.round(outlineW * canvasParam.outlineRatio);
                canvasParam.maxHeightPreview = Math.round(outlineH * canvasParam.outlineRatio);
                pageNumMax = ProductInfo.curProduct.limit.max;
                pageNumMin = ProductInfo.curProduct.limit.min;
                switch (productGroup) {
                    case "GROUP_CALENDAR":
                        pageDelta = 0;
                        break;
                    case "GROUP_BOOK":
                        if (productName.equals("note1")) {
                            pageDelta = 0;
                        } else {
                            // round the page count up to the next allowed step, capped at the maximum
                            int idealPageNum = ProductInfo.curProduct.limit.min;
                            // Worked example: with limit.min 20, price.addNum 4 and pageNum 25,
                            // the loop goes 20, 24, 28 and stops at 28. A limit.max of 26 would
                            // then cap it to 26, which is off the step.
                            while (ProductInfo.curProduct.pageNum > idealPageNum) {
                                idealPageNum += ProductInfo.curProduct.price.addNum;
                            }
                            if (idealPageNum > ProductInfo.curProduct.limit.max) {
                                idealPageNum = ProductInfo.curProduct.limit.max;
                            }
                            ProductInfo.curProduct.pageNum = idealPageNum;
                            // From here on, max and min are both the rounded count, so the page
                            // count of a non-note book is fixed rather than a range.
                            pageNumMax = ProductInfo.curProduct.pageNum;
                            pageNumMin = pageNumMax;
                            pageDelta = 0;
                            if (!productName.equals("book5") && !productName.equals("book6")) {
                                matchInfo = new ArrayList<>();
                                try {
                                    // A JSONException stops filling and leaves the groups read so
                                    // far. A missing key or a wrong type surfaces as a different
                                    // exception, which reaches the outer handler and restarts the
                                    // app instead.
                                    JSONArray matchList = (JSONArray) AppInfo.borderInfo.get("book3_cover_back_groups");
                                    for (int i = 0; i < matchList.length(); i++) {
                                        JSONArray curMatchList = (JSONArray) matchList.get(i);
                                        ArrayList<Integer> curSet = new ArrayList<>();
                                        for (int j = 0; j < curMatchList.length(); j++) {
                                            String matchBorder = curMatchList.getString(j);
                                            // Each group lists border names. Every index in
                                            // curBorderInfoBack whose imagePure equals one of them
                                            // is collected, so a name that matches nothing adds no
                                            // index. A name matching several entries adds all of
                                            // them.
                                            for (int k = 0; k < curBorderInfoBack.size(); k++) {
                                                if (curBorderInfoBack.get(k).imagePure.equals(matchBorder)) {
                                                    curSet.add(k);
                                                }
                                            }
                                        }
                                        // Groups are added even when empty, so matchInfo.get(i)
                                        // always lines up with group i of the JSON array.
                                        matchInfo.add(curSet);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case "GROUP_PHOTO":
                    case "GROUP_MAGNET":
                    case "GROUP_PHOTOSTICKER":
                    case "GROUP_KEYCHAIN":
                    case "GROUP_CANVAS":
                        // Single-photo groups use a delta of 1. Any group not listed here keeps 0.
                        pageDelta = 1;
                        break;
                }
            }
        } catch (Exception e) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }
    }

    // Blanks out frame slots whose images no longer exist, then drops empty frames for single-photo products
    void updateFrameList() {
        ArrayList<Integer> emptyId = new ArrayList<>();
        for (int i = 0; i < frameList.size(); i++) {
            ArrayList<Integer> contentImg = frameList.get(i).contentImg;
            boolean ifEmpty = false;
            for (int j = 0; j < contentImg.size(); j++) {
                final int idx = j;
                // findIndex returns -1 when no image carries that id. Slots holding -999 are left
                // as they are even then.
                final int idIndex = imageList.findIndex(imageModel -> imageModel.id == contentImg.get(idx).intValue());
                if (idIndex == -1 && contentImg.get(idx) != -999) {
                    ifEmpty = true;
                    FrameModels.FrameModel frame = frameList.get(i);
                    // The per-slot lists run parallel to contentImg. Each is reset at the same
                    // index. A list with no entry at that index has a placeholder appended
                    // instead, and that entry lands at its end.
                    if (frame.contentImg.size() - 1 < idx) {
                        frame.contentImg.add(-1);
                    } else {
                        // -1 marks the slot as holding no image.
                        frame.contentImg.set(idx, -1);
                    }
                    if (frame.rotateImg.size() - 1 < idx) {
                        frame.rotateImg.add(0);
                    } else {
                        frame.rotateImg.set(idx, 0);
                    }
                    if (frame.transformImg.size() - 1 < idx) {
                        frame.transformImg.add(null);
                    } else {
                        frame.transformImg.set(idx, null);
                    }

                    if (frame.image_ISO.size() - 1 < idx) {
                        frame.image_ISO.add(0);
                    } else {
                        frame.image_ISO.set(idx, 0);
                    }
                    if (frame.model_name.size() - 1 < idx) {
                        frame.model_name.add("");
                    } else {
                        frame.model_name.set(idx, "");
                    }
                    if (frame.original_width.size() - 1 < idx) {
                        // 100 x 100 stands in as the size of the removed image.
                        frame.original_width.add(100);
                    } else {
                        frame.original_width.set(idx, 100);
                    }
                    if (frame.original_height.size() - 1 < idx) {
                        frame.original_height.add(100);
                    } else {
                        frame.original_height.set(idx, 100);
                    }
                    if (frame.date_time.size() - 1 < idx) {
                        frame.date_time.add("");
                    } else {
                        frame.date_time.set(idx, "");
                    }
                }
            }
            // A frame is recorded once, however many of its slots were emptied.
            if (ifEmpty) {
                emptyId.add(frameList.get(i).id);
                emptyFrame.add(frameList.get(i));
            }
        }
        // For single-photo products not in replace mode, frames that lost an image are deleted
        // outright instead of kept blank. Since those frames are gone, emptyFrame is cleared.
        if ((productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_MAGNET") || productGroup.equals("GROUP_PHOTOSTICKER") ||
                productGroup.equals("GROUP_KEYCHAIN") || productGroup.equals("GROUP_CANVAS")) && replaceIdSet == null) {
            int preLength = frameList.size();
            // Removal is by id. Any frame sharing an id with an emptied one is removed too.
            frameList.remove(m -> emptyId.indexOf(m.id) != -1);
            // When any frame was removed, every remaining frame is marked not uploaded, so all of
            // them are sent again.
            if (preLength != frameList.size()) {
                frameList.forEach((FrameModels.modelCallback) m -> m.uploaded = false);
            }
            emptyFrame.clear();
        }
        updateFrame = frameList.filter(m -> m.needUpdate);
        // A single frame needing an update marks every frame not uploaded and drops the
        // empty-frame list.
        if (updateFrame.size() > 0) {
            frameList.forEach((FrameModels.modelCallback) m -> m.uploaded = false);
            emptyFrame.clear();
        }
    }

    /**
     * Snapshot of the text style last copied to all pages by textSettingApplyAll.
     */
    class FontInfo {
        String font;
        String color;
        int size;
        String align;
    }

    /**
     * imagePure is the name matched against the cover/back groups in border info.
     */
    /**
     * One selectable frame group: the icon path, the icon name without its extension, a flag for a
     * network or bundled icon, a calendar flag, and the layouts of its frames.
     */
    class BorderInfo {
        String image;
        String imagePure;
        int useCalendar;
        int net;
        ArrayList<FrameModels.Layout> layouts;
    }

    /**
     * Border indexes for pages. The first setNum entries cycle by page, and the entries after them
     * are fallbacks when no layout fits.
     */
    /**
     * Holds a list of border ids with a count. Every use here passes a single id with count 1.
     */
    class BorderSet {
        ArrayList<Integer> set;
        int setNum;

        BorderSet() {
        }

        BorderSet(ArrayList<Integer> set, int setNum) {
            this.set = set;
            this.setNum = setNum;
        }
    }

    /**
     * Rebuilds the group lists for ProductInfo.curProduct from AppInfo.borderInfo. Groups that
     * need a newer app version are skipped. Each layout gets its size, clips, outline, image boxes
     * and text boxes from JSON, with per-product defaults and overrides.
     */
    void prepareBorderInfo() {
        int productID = ProductInfo.curProduct.productId;
        curBorderInfo = new ArrayList<>();
        curBorderInfoCover = new ArrayList<>();
        curBorderInfoPage = new ArrayList<>();
        curBorderInfoBack = new ArrayList<>();
        String[] suffix = {"", "_page", "_back"};
        for (int i=0; i<suffix.length; i++) {
            // There is one try per suffix. A missing "product_frame" entry such as "7_back" for
            // product 7, or any missing key below, throws JSONException and ends only this suffix;
            // the other suffixes still load.
            try {
                // Keys are the product id plus a suffix: product 3 reads "3", "3_page" and
                // "3_back", in that order, for cover, page and back. The index i later picks the
                // target list.
                JSONObject productFrame = (JSONObject)((JSONObject)AppInfo.borderInfo.get("product_frame")).get(productID + suffix[i]);
                JSONObject frameInfo = (JSONObject)AppInfo.borderInfo.get("frame_ids");
                JSONObject rect_ids = (JSONObject)AppInfo.borderInfo.get("rect_ids");
                JSONObject tx_rect_ids = (JSONObject)AppInfo.borderInfo.get("tx_rect_ids");
                // This is read again on every suffix pass, and it prefixes the network icon paths
                // below.
                borderPath = AppInfo.borderInfo.getString("site");
                //prepare size
                JSONArray size = (JSONArray) productFrame.get("size");
                //prepare frames
                JSONArray group_ids = (JSONArray) productFrame.get("group_ids");
                for (int j=0; j<group_ids.length(); j++) {
                    BorderInfo curBorder = new BorderInfo();
                    JSONObject groupInfo = (JSONObject) group_ids.get(j);
                    // skip groups that need a newer app version
                    if (groupInfo.has("min_ver")) {
                        // Both min_ver and the app version need at least three numeric parts
                        // separated by dots; any extra parts are ignored. For example, min_ver
                        // "2.1.0" against app "2.0.9" skips the group because minor 0 is below 1,
                        // and against "2.1.0" the group is kept.
                        String[] splitVer = groupInfo.getString("min_ver").split("\\.");
                        int major = Integer.parseInt(splitVer[0]);
                        int minor = Integer.parseInt(splitVer[1]);
                        int micro = Integer.parseInt(splitVer[2]);
                        splitVer = AppInfo.appVersion.split("\\.");
                        int curMajor = Integer.parseInt(splitVer[0]);
                        int curMinor = Integer.parseInt(splitVer[1]);
                        int curMicro = Integer.parseInt(splitVer[2]);
                        if ( (curMajor < major) || (curMajor == major && curMinor < minor) ||
                                (curMajor == major && curMinor == minor && curMicro < micro) )
                            continue;
                    }
                    // useCalendar defaults to 0 when absent.
                    if (groupInfo.has("useCalendar")) {
                        curBorder.useCalendar = groupInfo.getInt("useCalendar");
                    } else curBorder.useCalendar = 0;
                    //icon
                    curBorder.image = groupInfo.getString("icon_url");
                    // This drops the last four characters, so the icon name must be at least four
                    // long; "weekly.png" gives "weekly". It is derived before the path prefix is
                    // added, so imagePure never carries a directory or site.
                    curBorder.imagePure = curBorder.image.substring(0, curBorder.image.length()-4); // remove .png
                    curBorder.net = 0;
                    if (groupInfo.has("net")) curBorder.net = groupInfo.getInt("net");
                    // An absent net or a net of 0 means a bundled asset under
                    // /android_asset/icon/; any other value prefixes the site path. The two
                    // calendar icons are renamed to ASCII asset names, and imagePure is mapped the
                    // same way.
                    if (curBorder.net == 0) {
                        if (curBorder.image.equals("週曆.png")) curBorder.image = "weekcal.png";
                        if (curBorder.image.equals("年曆.png")) curBorder.image = "yearcal.png";
                        curBorder.image = "/android_asset/icon/" + curBorder.image;
                        if (curBorder.imagePure.equals("週曆")) curBorder.imagePure = "weekcal";
                        if (curBorder.imagePure.equals("年曆")) curBorder.imagePure = "yearcal";
                    } else {
                        curBorder.image = borderPath + "/" + curBorder.image;
                    }
                    // Layouts keep the order of the group's frame_ids.
                    curBorder.layouts = new ArrayList<>();
                    JSONArray frame_ids = (JSONArray) groupInfo.get("frame_ids");
                    for (int k=0; k<frame_ids.length(); k++) {
                        FrameModels.Layout curLayout = new FrameModels.Layout();
                        // Frame, rect and text-rect ids are looked up by their decimal string in
                        // the shared maps, so id 8000 reads key "8000".
                        JSONObject frInfo = (JSONObject) frameInfo.get(Integer.toString(frame_ids.getInt(k)));
                        // Only a value of exactly 1 enables auto-adjust; an absent value or any
                        // other value disables it.
                        if (!frInfo.has("autoAdjustText")) {
                            curLayout.autoAdjustText = false;
                        } else {
                            int autoAdjust = frInfo.getInt("autoAdjustText");
                            curLayout.autoAdjustText = autoAdjust == 1;
                        }
                        // size
                        if (!frInfo.has("orient")) { // default orient
                            curLayout.size.width = size.getInt(0);
                            curLayout.size.height = size.getInt(1);
                        } else {
                            int orient = frInfo.getInt("orient");
                            if (orient == 0) {
                                curLayout.size.width = size.getInt(0);
                                curLayout.size.height = size.getInt(1);
                            } else {
                                curLayout.size.width = size.getInt(1);
                                curLayout.size.height = size.getInt(0);
                            }
                        }
                        // Product 32 overrides the size for four frame ids, and other ids keep the
                        // orient-derived size. This runs after the orient step, so these values
                        // win.
                        if (productID == 32) {
                            int sid = frame_ids.getInt(k);
                            switch (sid) {
                                case 8000 :
                                    curLayout.size.width = 349;
                                    curLayout.size.height = 548;
                                    break;
                                case 8001 :
                                    curLayout.size.width = 450;
                                    curLayout.size.height = 450;
                                    break;
                                case 8003 :
                                    curLayout.size.width = 482;
                                    curLayout.size.height = 470;
                                    break;
                                case 8004 :
                                    curLayout.size.width = 420;
                                    curLayout.size.height = 338;
                                    break;
                            }
                        }
                        // clip
                        curLayout.clipL = new float[]{-1, 0, 0, 0};
                        curLayout.clipR = new float[]{-1, 0, 0, 0};
                        // Without a "clip" entry, the clip comes from the product and suffix.
                        // Products not listed leave clip as Layout creates it.
                        if (!frInfo.has("clip")) {
                            switch (productID) {
                                case 0: case 11: case 12: case 13: case 22: case 31: case 35:
                                    curLayout.clip = new float[]{0, 0, 0, 0};
                                    break;
                                case 6:
                                    if (suffix[i].length() == 0) {
                                        curLayout.clip = new float[]{112, 0, 0, 0};
                                    } else {
                                        if (suffix[i].equals("_page")) {
                                            // Frame 2000 on a page spread also forces an 1800 x
                                            // 1800 size, overriding the orient-derived size.
                                            if (frame_ids.getInt(k) == 2000) {
                                                curLayout.clipL = new float[]{25, 25, 25, 25};
                                                curLayout.clipR = new float[]{25, 25, 25, 25};
                                                curLayout.size.width = 1800; curLayout.size.height = 1800;
                                            } else {
                                                curLayout.clipL = new float[]{50, 50, 25, 25};
                                                curLayout.clipR = new float[]{50, 50, 25, 25};
                                            }
                                        } else {
                                            curLayout.clip = new float[]{50, 50, 25, 25};
                                        }
                                    }
                                    break;
                                case 5:
                                case 18: case 19: case 20:
                                case 24:
                                {
                                    curLayout.clip = new float[]{23.6f, 23.6f, 23.6f, 23.6f};
                                    break;
                                }
                                case 3:
                                case 8:
                                {
                                    if (suffix[i].length() == 0) {
                                        curLayout.clip = new float[]{0, 35.4f, 25, 25};
                                    } else {
                                        if (suffix[i].equals("_page")) {
                                            if (frame_ids.getInt(k) == 2000) {
                                                curLayout.clipL = new float[]{25, 25, 25, 25};
                                                curLayout.clipR = new float[]{25, 25, 25, 25};
                                                curLayout.size.width = 1800; curLayout.size.height = 1800;
                                            } else {
                                                curLayout.clipL = new float[]{50, 50, 25, 25};
                                                curLayout.clipR = new float[]{50, 50, 25, 25};
                                            }
                                        } else {
                                            curLayout.clip = new float[]{50, 50, 25, 25};
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                case 4:
                                {
                                    if (suffix[i].length() == 0) {
                                        curLayout.clip = new float[]{0, 35.4f, 25, 25};
                                    } else {
                                        if (suffix[i].equals("_page")) {
                                            if (frame_ids.getInt(k) == 2000) {
                                                // Unlike products 3, 6 and 8, frame 2000 here gets
                                                // mirrored side clips: the left page has 50 in the
                                                // first slot and the right page has 50 in the
                                                // second.
                                                curLayout.clipL = new float[]{50, 0, 25, 25};
                                                curLayout.clipR = new float[]{0, 50, 25, 25};
                                                curLayout.size.width = 1800; curLayout.size.height = 1800;
                                            } else {
                                                curLayout.clipL = new float[]{50, 50, 25, 25};
                                                curLayout.clipR = new float[]{50, 50, 25, 25};
                                            }
                                        } else {
                                            curLayout.clip = new float[]{50, 50, 25, 25};
                                        }
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Values are written into the existing clip array in place, so Layout
                            // must already provide clip with at least as many entries as the JSON
                            // lists.
                            JSONArray clipinfo = (JSONArray)frInfo.get("clip");
                            for (int l=0; l<clipinfo.length(); l++) {
                                curLayout.clip[l] = (float)clipinfo.getDouble(l);
                            }
                        }

                        // Products 50 to 57 set fixed sizes for the listed frame ids after the
                        // orient and clip steps, so these sizes ignore orient. Ids that are not
                        // listed keep their earlier size.
                        if (productID >= 50 && productID <= 57) {
                            switch (frame_ids.getInt(k)) {
                                case 8040:
                                case 8045:
                                case 8051:
                                case 8077:
                                case 8078:
                                    curLayout.size.width = 1600;
                                    curLayout.size.height = 2400;
                                    break;
                                case 8043:
                                case 8049:
                                case 8055:
                                    curLayout.size.width = 4050;
                                    curLayout.size.height = 900;
                                    break;
                                case 8020:
                                case 8044:
                                case 8050:
                                case 8056:
                                case 8058:
                                case 8059:
                                case 8060:
                                case 8061:
                                case 8062:
                                case 8063:
                                case 8064:
                                case 8065:
                                case 8066:
                                case 8067:
                                case 8068:
                                case 8069:
                                case 8070:
                                case 8071:
                                case 8072:
                                case 8073:
                                case 8074:
                                case 8075:
                                case 8076:
                                case 8900:
                                case 8901:
                                case 8902:
                                    curLayout.size.width = 2000;
                                    curLayout.size.height = 2000;
                                    break;
                                case 8042:
                                case 8048:
                                case 8054:
                                case 8083:
                                case 8084:
                                    curLayout.size.width = 2400;
                                    curLayout.size.height = 1200;
                                    break;
                                case 8041:
                                case 8046:
                                case 8052:
                                case 8079:
                                case 8080:
                                    curLayout.size.width = 2400;
                                    curLayout.size.height = 1600;
                                    break;
                                case 8021:
                                case 8047:
                                case 8053:
                                case 8057:
                                case 8081:
                                case 8082:
                                    curLayout.size.width = 3600;
                                    curLayout.size.height = 1200;
                                    break;
                                case 8085:
                                    curLayout.size.width = 948;
                                    curLayout.size.height = 1248;
                                    break;
                                case 8086:
                                    curLayout.size.width = 1248;
                                    curLayout.size.height = 948;
                                    break;
                                case 8087:
                                    curLayout.size.width = 1248;
                                    curLayout.size.height = 1248;
                                    break;
                                case 8088:
                                    curLayout.size.width = 1248;
                                    curLayout.size.height = 1848;
                                    break;
                                case 8089:
                                    curLayout.size.width = 1848;
                                    curLayout.size.height = 1248;
                                    break;
                                case 8090:
                                    curLayout.size.width = 1848;
                                    curLayout.size.height = 1848;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // outline
                        curLayout.outlineNameL = ""; curLayout.outlineNameR = "";
                        // Without "outlineName", the name comes from the product and suffix: "" is
                        // the cover, "_page" sets the left and right names, and anything else is
                        // the back. Products not listed leave outlineName as Layout creates it.
                        if (!frInfo.has("outlineName")) {
                            switch (productID) {
                                case 2:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/web_book3_cover_spine.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/web_book2_page_left.png";
                                        curLayout.outlineNameR = "book/web_book2_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/web_book3_back.png";
                                    break;
                                case 3:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/app_book3_cover_spine.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/app_book3_page_left.png";
                                        curLayout.outlineNameR = "book/app_book3_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/app_book3_back.png";
                                    break;
                                case 4:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/app_book3_cover_spine.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/app_book4_page_left.png";
                                        curLayout.outlineNameR = "book/app_book4_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/app_book3_back.png";
                                    break;
                                case 5:
                                    curLayout.outlineNameL = "book/app_book5_background.png";
                                    curLayout.outlineNameR = "book/app_book5_background.png";
                                    break;
                                case 6:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/app_book6_page_right.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/app_book6_page_right.png";
                                        curLayout.outlineNameR = "book/app_book6_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/app_book6_page_right.png";
                                    break;
                                case 8:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/app_book8_cover_spine.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/app_book3_page_left.png";
                                        curLayout.outlineNameR = "book/app_book3_page_right.png";
                                    }
                                    else curLayout.outlineName = "book/app_book8_back.png";
                                    break;
                                case 11:
                                    if (suffix[i].length() == 0) curLayout.outlineName = "book/note_outline_cover.png";
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineNameL = "book/note_outline_pageL.png";
                                        curLayout.outlineNameR = "book/note_outline_pageR.png";
                                    }
                                    else curLayout.outlineName = "book/note_outline_back.png";
                                    break;
                                case 18: case 19: curLayout.outlineName = "calendar/calendar2_preview.png"; break;
                                case 20: case 24: curLayout.outlineName = "calendar/calendar1_preview.png"; break;
                                case 22: curLayout.outlineName = "photosticker/valreto_mask_7001.png"; break;
                            }
                        } else {
                            curLayout.outlineName = frInfo.getString("outlineName");
                        }
                        // outline image
                        curLayout.outlineImgL = null; curLayout.outlineImgR = null;
                        // This block runs after the outline name is settled. For products 0, 12,
                        // 13, 31 and 35 it overwrites outlineName with a mask path that matches
                        // the orientation, even when the frame's JSON supplied its own
                        // outlineName. Keep the two blocks in this order.
                        if (!frInfo.has("outlineImg")) {
                            switch (productID) {
                                case 0:
                                    if (!frInfo.has("orient")) {
                                        curLayout.outlineName = "photo4x6/IP5mask_port_0.png";
                                        curLayout.outlineImg = OutlineInfo.photo.outlineImgP;
                                    } else {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "photo4x6/IP5mask_port_0.png";
                                            curLayout.outlineImg = OutlineInfo.photo.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "photo4x6/IP5mask_land_0.png";
                                            curLayout.outlineImg = OutlineInfo.photo.outlineImgL;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book3.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book3.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.book3.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book3.outlineImgBack;
                                    break;

                                case 2:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book2.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book2.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.book2.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book2.outlineImgBack;
                                    break;
                                case 4:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book4.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book4.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.book4.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book4.outlineImgBack;
                                    break;
                                case 5:
                                    curLayout.outlineImgL = OutlineInfo.book5.outlineImgPageL;
                                    curLayout.outlineImgR = OutlineInfo.book5.outlineImgPageR;
                                    break;
                                case 6:
                                    // Product 6 reuses book3's right-page outline for the cover,
                                    // both page sides and the back.
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book3.outlineImgPageR;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book3.outlineImgPageR;
                                        curLayout.outlineImgR = OutlineInfo.book3.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book3.outlineImgPageR;
                                    break;
                                case 8:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.book8.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.book8.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.book8.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.book8.outlineImgBack;
                                    break;
                                case 11:
                                    if (suffix[i].length() == 0) curLayout.outlineImg = OutlineInfo.note1.outlineImgCover;
                                    else if (suffix[i].equals("_page")) {
                                        curLayout.outlineImgL = OutlineInfo.note1.outlineImgPageL;
                                        curLayout.outlineImgR = OutlineInfo.note1.outlineImgPageR;
                                    }
                                    else curLayout.outlineImg = OutlineInfo.note1.outlineImgBack;
                                    break;
                                case 18: case 19:
                                    curLayout.outlineImg = OutlineInfo.calendar2.outlineImg;
                                    break;
                                case 20: case 24:
                                    curLayout.outlineImg = OutlineInfo.calendar1.outlineImg;
                                    break;
                                case 22:
                                    curLayout.outlineImg = OutlineInfo.photosticker.outlineImg;
                                    break;
                                case 12:
                                    if (!frInfo.has("orient")) {
                                        curLayout.outlineName = "photo4x6/IP5mask_port_0_sanrio.png";
                                        curLayout.outlineImg = OutlineInfo.sanrio.outlineImgP;
                                    } else {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "photo4x6/IP5mask_port_0_sanrio.png";
                                            curLayout.outlineImg = OutlineInfo.sanrio.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "photo4x6/IP5mask_land_0_sanrio.png";
                                            curLayout.outlineImg = OutlineInfo.sanrio.outlineImgL;
                                        }
                                    }
                                    break;
                                case 13:
                                    if (!frInfo.has("orient")) {
                                        curLayout.outlineName = "photo3x4/valreto_3x4_port_sanrio.png";
                                        curLayout.outlineImg = OutlineInfo.sanrioS.outlineImgP;
                                    } else {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "photo3x4/valreto_3x4_port_sanrio.png";
                                            curLayout.outlineImg = OutlineInfo.sanrioS.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "photo3x4/valreto_3x4_land_sanrio.png";
                                            curLayout.outlineImg = OutlineInfo.sanrioS.outlineImgL;
                                        }
                                    }
                                    break;
                                case 31:
                                    if (frInfo.has("orient")) {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "photo3x4/nuphoto_3x4_port_IP5_background.png";
                                            curLayout.outlineImg = OutlineInfo.photoS.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "photo3x4/nuphoto_3x4_land_IP5_background.png";
                                            curLayout.outlineImg = OutlineInfo.photoS.outlineImgL;
                                        }
                                    } else {
                                        curLayout.outlineName = "photo3x4/nuphoto_3x4_port_IP5_background.png";
                                        curLayout.outlineImg = OutlineInfo.photoS.outlineImgP;
                                    }
                                    break;
                                case 35:
                                    if (frInfo.has("orient")) {
                                        if (frInfo.getInt("orient") == 0) {
                                            curLayout.outlineName = "minicard/minicard_mask_port_0.png";
                                            curLayout.outlineImg = OutlineInfo.photoM.outlineImgP;
                                        } else {
                                            curLayout.outlineName = "minicard/minicard_mask_land_0.png";
                                            curLayout.outlineImg = OutlineInfo.photoM.outlineImgL;
                                        }
                                    } else {
                                        curLayout.outlineName = "minicard/minicard_mask_port_0.png";
                                        curLayout.outlineImg = OutlineInfo.photoM.outlineImgP;
                                    }
                                    break;
                            }
                        } else {
                            // Outline values from JSON are read as integers in their given order;
                            // an empty array gives an empty outlineImg.
                            JSONArray outlineImg = (JSONArray) frInfo.get("outlineImg");
                            curLayout.outlineImg = new int[outlineImg.length()];
                            for (int l=0; l<outlineImg.length(); l++) {
                                curLayout.outlineImg[l] = outlineImg.getInt(l);
                            }
                            // For product 56, the shared OutlineInfo.canvas7 array replaces the
                            // values just parsed from JSON. Arrays are assigned by reference, so
                            // every such layout holds the same array.
                            if (productID == 56) {
                                curLayout.outlineImg = OutlineInfo.canvas7.outlineImg;
                            }
                        }
                        // img pos
                        curLayout.image = frInfo.getString("url");
                        // The type is built by concatenating one code per rect in rect_ids order,
                        // using "S0" for any rect without a type, so three untyped rects give
                        // "S0S0S0". imgPos keeps the same order, so position n in imgPos goes with
                        // code n.
                        curLayout.type = "";
                        curLayout.imgPos = new ArrayList<>();
                        JSONArray rect_frame = (JSONArray) frInfo.get("rect_ids");
                        for (int l=0; l<rect_frame.length(); l++) {
                            JSONObject rectInfo = (JSONObject) rect_ids.get(Integer.toString(rect_frame.getInt(l)));
                            if (rectInfo.has("type")) curLayout.type +=  rectInfo.getString("type");
                            else curLayout.type += "S0";
                            JSONArray rect = (JSONArray) rectInfo.get("rect");
                            // The four rect values are passed to ImgPos in their JSON order.
                            FrameModels.Layout.ImgPos curImgPos = new FrameModels.Layout.ImgPos(rect.getInt(0), rect.getInt(1), rect.getInt(2), rect.getInt(3));
                            curLayout.imgPos.add(curImgPos);
                        }
                        // text pos
                        curLayout.textPos = new ArrayList<>();
                        if (frInfo.has("tx_rect_ids")) {
                            JSONArray tx_rect_frame = (JSONArray) frInfo.get("tx_rect_ids");
                            for (int l=0; l<tx_rect_frame.length(); l++) {
                                JSONObject txInfo = (JSONObject) tx_rect_ids.get(Integer.toString(tx_rect_frame.getInt(l)));
                                JSONArray rect = (JSONArray) txInfo.get("rect");
                                JSONArray txSz = (JSONArray) txInfo.get("size");
                                FrameModels.Layout.TextPos txPos = new FrameModels.Layout.TextPos();
                                txPos.x = rect.getInt(0); txPos.y = rect.getInt(1);
                                txPos.w = rect.getInt(2); txPos.h = rect.getInt(3);
                                // The size array takes whatever length the JSON gives, including
                                // zero.
                                txPos.size = new int[txSz.length()];
                                for (int m=0; m<txSz.length(); m++) txPos.size[m] = txSz.getInt(m);
                                // orientation and singleLine default to 0 when absent.
                                if (txInfo.has("orientation")) txPos.orientation = txInfo.getInt("orientation");
                                else txPos.orientation = 0;
                                if (txInfo.has("singleLine")) txPos.singleLine = txInfo.getInt("singleLine");
                                else txPos.singleLine = 0;
                                // A negative height marks the text box. The two negations can
                                // cancel: on product 22 with overlap 1, an h of 120 becomes -120
                                // and then 120 again.
                                if (txInfo.has("overlap") && txInfo.getInt("overlap") == 1) txPos.h *= -1;
                                if (productID == 22) txPos.h *= -1;
                                curLayout.textPos.add(txPos);
                            }
                        }
                        // Without "sid", the first rect id is used. An empty rect_ids list then
                        // throws JSONException, which ends this suffix.
                        if (!frInfo.has("sid")) curLayout.sid = rect_frame.getInt(0);
                        else curLayout.sid = frInfo.getInt("sid");
                        curBorder.layouts.add(curLayout);
                    }
                    // A group is added only after all its frames parse. A JSONException anywhere
                    // in a group drops that group and every later group for the same suffix, while
                    // groups already added stay.
                    if (i == 0) curBorderInfoCover.add(curBorder);
                    else if (i == 1) curBorderInfoPage.add(curBorder);
                    else if (i == 2) curBorderInfoBack.add(curBorder);
                }
            } catch (JSONException e) {
                // malformed data: skip the rest of this suffix
            }
        }
        // Lists are aliased, not copied: with no page groups, the page list becomes the very same
        // object as the cover list, so a change to one shows in the other. A suffix whose data is
        // missing or malformed ends up empty or short here, because its exception was caught.
        if (curBorderInfoPage.size() == 0) curBorderInfoPage = curBorderInfoCover;
        // Runs after the page fallback, so with neither page nor back groups the back list is also
        // the cover list.
        if (curBorderInfoBack.size() == 0) curBorderInfoBack = curBorderInfoPage;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            // The border list only toggles when there is more than one border to choose from and
            // the filter bar is not covering the screen.
            if(curBorderInfo.size() > 1 && !filterBarVisible) { // 切換邊框清單
                toggleBorderBar();
            }
            return true;
        }
    }

    /*
        頁面進入點
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Without canvas parameters, nothing is built. The user is alerted on the UI thread
            // and sent back to ChooseAlbum.
            if (canvasParam != null) {
                decorView = getActivity().getWindow().getDecorView();
                // When goRearrangeFirst is set, the bars, text input, canvas and keyboard listener
                // are never built. Later code must not assume those fields are non-null.
                if (!goRearrangeFirst) {
                    setKeyboardListener();
                    // initBorderBar creates fixFlicker. The filter bar and text input end
                    // listeners also use it, so this call must stay ahead of initFilterBar and
                    // initTextInput.
                    initBorderBar();
                    if(AppInfo.filterEnable) {
                        initFilterBar();
                    } else {
                        // With filters disabled, initFilterBar never runs, so the filter bar
                        // fields stay null. Only the strength slider is hidden here.
                        mView.findViewById(R.id.image_preview_filter_strength).setVisibility(View.GONE);
                    }
                    initTextInput();
                    initCanvas();
                }
                initHeader();
                initNaviBar();
                initFooter();
                initFrame();
                initRecyclerView();

                if (drawTrimLineInit) initTrimSwitcher();

                // productGroup and productName must be non-null here. book6 gets no page
                // indicator, while book5 and note1 get no page number picker.
                if(productGroup.equals("GROUP_BOOK")) {
                    if(!productName.equals("book6")) initPageIndicator();
                    if(!productName.equals("book5") && !productName.equals("note1")) initPageNumPicker();
                }

                FrameLayout content = mView.findViewById(R.id.image_preview_content);
                gestureDetector = new GestureDetector(getContext(), new GestureListener());
                content.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent ev) {
                        // Touches are dropped while drawing, or before the box exists.
                        if (mBox != null && !drawing) {
                            // A single image area gets the raw touches, so the box can be moved
                            // directly. With several areas, only the gesture detector sees them,
                            // and a double tap switches the border list.
                            if (frameItem.imgAreas.size() == 1) {
                                mBox.onTouchEvent(ev);
                            } else {
                                gestureDetector.onTouchEvent(ev);
                            }
                        }
                        // The touch is always consumed, even when ignored, so views underneath
                        // never receive it.
                        return true;
                    }
                });
            } else { // canvasParam 為空
                Main.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        new Alert("alert")
                            .setMsgId(R.string.image_preview_empty_canvasParam)
                            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                @Override
                                public void onClick() {
                                    Main.navigate("ChooseAlbum", -1);
                                }
                            })
                            .show()
                        ;
                    }
                });
            }
        } catch(Exception e) { // 重新啟動程式
            // Any failure while building the page restarts the app. getActivity is null once the
            // fragment is detached, and then nothing is done.
            FragmentActivity act = getActivity();
            if(act != null) Util.restartApp(act);
        }
        return mView;
    }

    /*
        銷毀事件由此進入點
     */
    @Override
    public void onDestroyView() {
        // 視圖解構
        if(mRecyclerView != null) { mRecyclerView.setAdapter(null); mAdapter = null; }
        if(mRecyclerViewF != null) { mRecyclerViewF.setAdapter(null); mAdapterF = null; }
        if(mRecyclerViewC != null) { mRecyclerViewC.setAdapter(null); mAdapterC = null; }
        if(mCanvas != null) mCanvas.freeCanvas();

        super.onDestroyView();
    }
    void setKeyboardListener() {
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;
            @Override
            public void onGlobalLayout() {
                // Retrieve visible rectangle inside window.
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
                // Decide whether keyboard is visible from changing decor view height.
                if (lastVisibleDecorViewHeight != 0) {
                    // A height change of more than 150 px either way counts as the keyboard
                    // opening or closing. Smaller changes are ignored. The first layout pass only
                    // records the height, because the stored height starts at 0.
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                        // Calculate current keyboard height.
                        int currentKeyboardHeight = DimensionInfo.layout.pageHeight - windowVisibleDisplayFrame.bottom;
                        // Notify listener about keyboard being shown.
                        onKeyboardShown(currentKeyboardHeight);
                    } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                        // Notify listener about keyboard being hidden.
                        onKeyboardHidden();
                    }
                }
                // Save current decor view height for the next call.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }
    void stopKeyboardListener() {
        decorView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
    }
    /*
        初始化 邊框清單
     */
    void initBorderBar() {
        mBorderBar = mView.findViewById(R.id.image_preview_border_bar_wrapper);
        FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mBorderBar.getLayoutParams();
        mParams.width = borderBarWidth;
        // The border bar fills exactly the space between header and footer. For example, 1920 -
        // 150 - 200 = 1570.
        mParams.height = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - DimensionInfo.layout.footerHeight;
        mParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
        mBorderBar.setLayoutParams(mParams);

        // show
        showBorderBar = new TranslateAnimation(0,borderBarWidth,0,0);
        showBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showBorderBar.setInterpolator(new AccelerateInterpolator(1.0f));
        showBorderBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Swapping in the zero-length identity translation before moving the margins
                // replaces the finished slide. Without it, the bar could be drawn for a frame at
                // its old spot. The same pattern is used in every show and hide listener.
                mBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mBorderBar.getLayoutParams();
                mParams.setMargins(0, DimensionInfo.layout.headerHeight, 0, 0);
                mBorderBar.setLayoutParams(mParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // hide
        hideBorderBar = new TranslateAnimation(0,-borderBarWidth,0,0);
        hideBorderBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideBorderBar.setInterpolator(new AccelerateInterpolator(1.0f));
        hideBorderBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mBorderBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mBorderBar.getLayoutParams();
                // When hidden, the bar sits one full width off the left edge. The show animation
                // slides it back by the same width.
                mParams.setMargins(-borderBarWidth, DimensionInfo.layout.headerHeight, 0, 0);
                mBorderBar.setLayoutParams(mParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // fix flicker
        fixFlicker = new TranslateAnimation(0,0,0,0);
        fixFlicker.setDuration(0);

        // The border bar starts out shown, with a left margin of 0.
        borderBarVisible = true;
    }
    /*
        初始化 控制器
     */
    void initFilterBar() {
        mFilterBar = mView.findViewById(R.id.image_preview_filter_bar_wrapper);

        // set wrapper height
        int wrapperSize = filterBarHeight + DimensionInfo.layout.footerHeight + DimensionInfo.font.smallIcon;
        FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mFilterBar.getLayoutParams();
        mParams.height = wrapperSize;
        mParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mFilterBar.setLayoutParams(mParams);

        PicassoView btmClose = mView.findViewById(R.id.image_preview_filter_close);
        btmClose.setSize(DimensionInfo.font.smallIcon, DimensionInfo.font.smallIcon);
        btmClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                v.startAnimation(AnimationModel.ButtonClick());

                // The flag is forced to true so that toggleFilterBar starts from the shown state,
                // whatever the flag held before.
                filterBarVisible = true;
                toggleFilterBar();
            }
        });


        // show
        showFilterBar = new TranslateAnimation(0, 0, 0, -wrapperSize);
        showFilterBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showFilterBar.setInterpolator(new AccelerateInterpolator(1.0f));
        showFilterBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mFilterBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mFilterBar.getLayoutParams();
                // Once the slide ends, the margin moves the bar to where the translation left it,
                // at pageHeight minus wrapperSize.
                mParams.setMargins(0, DimensionInfo.layout.pageHeight - wrapperSize, 0, 0);
                mFilterBar.setLayoutParams(mParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        hideFilterBar = new TranslateAnimation(0, 0, 0, wrapperSize);
        hideFilterBar.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideFilterBar.setInterpolator(new AccelerateInterpolator(1.0f));
        hideFilterBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mFilterBar.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mFilterBar.getLayoutParams();
                mParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mFilterBar.setLayoutParams(mParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // The filter bar starts hidden below the page.
        filterBarVisible = false;


        // 中間的SeekBar區
        LinearLayout seekbarWrapper = mView.findViewById(R.id.image_preview_filter_seekbar_wrapper);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)seekbarWrapper.getLayoutParams();
        // The slider area is 60% of the page width and 10% of the page height. For example, 1080 x
        // 1920 gives 648 x 192.
        params.width = Math.round(DimensionInfo.layout.pageWidth * 0.6f);
        params.height = Math.round(DimensionInfo.layout.pageHeight * 0.1f);
        seekbarWrapper.setLayoutParams(params);

        filterText = mView.findViewById(R.id.image_preview_filter_text);
        filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.rearrangeFont);
        filterTextDummy = mView.findViewById(R.id.image_preview_filter_text_dummy);
        filterTextDummy.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.rearrangeFont);

        filterStrengthBar = mView.findViewById(R.id.image_preview_filter_strength);
        filterStrengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This edits the filter parameters of the image at imgId in place. A filterCat
                // other than 0 or 1 changes nothing and shows 0.
                FrameModels.FrameModel.FilterParams filterParams = frameItem.filterImg.get(imgId);
                int mValue = 0;
                switch(filterCat) {
                    case 0: // 預設類別
                        filterParams.strength = progress;
                        // The preset strength is shown as a share of 256, so progress 128 reads 50
                        // and 255 reads 99.
                        mValue = progress * 100 / 256;
                        break;
                    case 1: // 基礎類別
                        // An unknown basicType leaves every field unchanged, but the number and
                        // the filter refresh still run.
                        switch(filterParams.basicType) {
                            case "Brightness":
                                filterParams.brightness = progress;
                                break;
                            case "Contrast":
                                filterParams.contrast = progress;
                                break;
                            case "Saturation":
                                filterParams.saturation = progress;
                                break;
                            case "Color":
                                filterParams.temperature = progress;
                                break;
                        }

                        // Basic-category values are centred on 128, so the shown number runs from
                        // -100 to 100. For example, progress 0 gives -100, 128 gives 0, 256 gives
                        // 100, and 64 gives -50. Integer division truncates toward zero, so 127
                        // shows 0 rather than -1.
                        mValue = (progress - 128) * 100 / 128;
                        break;
                }

                // Locale.US keeps the digits ASCII whatever the device locale is. The dummy text
                // gets the same value so both views stay in step.
                filterText.setText(String.format(Locale.US, "%d", mValue));
                filterTextDummy.setText(String.format(Locale.US, "%d", mValue));
                // The filter is refreshed on every step while dragging. The forced refresh on
                // release applies the final value.
                updateFilter();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                filterText.clearAnimation();
                filterText.startAnimation(AnimationModel.TextShow());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                filterText.clearAnimation();
                filterText.startAnimation(AnimationModel.TextHide());
                updateFilterForce();
            }
        });


        // 濾鏡分類清單
        filterWrapper = mView.findViewById(R.id.image_preview_filter_wrapper);
        filterWrapper.setVisibility(View.GONE);
    }

    /*
        初始化 文字輸入框
     */
    void initTextInput() {
        mTextWrapper = mView.findViewById(R.id.image_preview_text_wrapper);
        FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mTextWrapper.getLayoutParams();
        // The text input starts one page height below the top, off screen. The show slide moves it
        // up by exactly that much, so the end margin is 0.
        mParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        mTextWrapper.setLayoutParams(mParams);

        mTextWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTextInput();
            }
        });

        // show
        showTextInput = new TranslateAnimation(0, 0, 0, -DimensionInfo.layout.pageHeight);
        showTextInput.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        showTextInput.setInterpolator(new AccelerateInterpolator(1.0f));
        showTextInput.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextWrapper.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mTextWrapper.getLayoutParams();
                mParams.setMargins(0, 0, 0, 0);
                mTextWrapper.setLayoutParams(mParams);

                toggleTextSetting(false);

                // The input is found by the Integer tag 0. Focus is requested only after the
                // wrapper has reached its final place.
                EditText mEditText = mView.findViewWithTag(0);
                mEditText.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // hide
        hideTextInput = new TranslateAnimation(0, 0, 0, DimensionInfo.layout.pageHeight);
        hideTextInput.setDuration(getContext().getResources().getInteger(R.integer.animationShort));
        hideTextInput.setInterpolator(new AccelerateInterpolator(1.0f));
        hideTextInput.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextWrapper.startAnimation(fixFlicker);
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams)mTextWrapper.getLayoutParams();
                mParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mTextWrapper.setLayoutParams(mParams);

                // The keyboard is dismissed only after the wrapper is off screen.
                Util.dismissKeyboard();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        textInputVisible = false;
    }

    void initTextSetting() {
        // reset the setting form out of page
        mTextSetting = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_wrapper);
        FrameLayout.LayoutParams layoutParamsTextSetting = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
        // A top margin of pageHeight places the settings panel just below the visible page until
        // it is shown.
        layoutParamsTextSetting.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
        // set size for button
        LinearLayout.LayoutParams layoutParamsTextSettingButton = (LinearLayout.LayoutParams) ((LinearLayout) mView.findViewById(R.id.image_preview_text_setting_button)).getLayoutParams();
        // A 5% left margin plus 90% width centres the button row. On a 1080 px page this gives 54
        // and 972.
        layoutParamsTextSettingButton.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.05f), 0, 0, 0);
        layoutParamsTextSettingButton.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f);
        layoutParamsTextSettingButton.height = DimensionInfo.font.arrowFont;
        // set height for setting's content
        LinearLayout.LayoutParams layoutParamsTextSettingContent = (LinearLayout.LayoutParams) ((LinearLayout) mView.findViewById(R.id.image_preview_text_setting_content)).getLayoutParams();
        layoutParamsTextSettingContent.height = countElementSize * 4;
        // init button
        TextView mScrollUp = (TextView) mView.findViewById(R.id.scrollUp);
        FontManager.markAsIconContainer(mScrollUp);
        mScrollUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        mScrollUp.setPadding(DimensionInfo.font.titlePadding, 0, 0, 0);
        mScrollUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                // Scrolling between text inputs only makes sense with more than one text position.
                if (frameItem.layout.textPos.size() > 1) {
                    scrollTextInput(-1);
                }
            }
        });
        TextView mScrollDown = (TextView) mView.findViewById(R.id.scrollDown);
        FontManager.markAsIconContainer(mScrollDown);
        mScrollDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        mScrollDown.setPadding(DimensionInfo.font.titlePadding, 0, 0, 0);
        mScrollDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                if (frameItem.layout.textPos.size() > 1) {
                    scrollTextInput(1);
                }
            }
        });
        TextView mGear = (TextView) mView.findViewById(R.id.gear);
        FontManager.markAsIconContainer(mGear);
        mGear.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        mGear.setPadding(0, 0, DimensionInfo.font.titlePadding, 0);
        mGear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());

                renderTextSetting();
                // The settings are always re-rendered, but the show animation runs only when the
                // panel is hidden, so it never slides up twice.
                if (!textSettingVisible) {
                    toggleTextSetting(true);
                }
            }
        });
        TextView mClose = (TextView) mView.findViewById(R.id.close);
        FontManager.markAsIconContainer(mClose);
        mClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        mClose.setPadding(0, 0, DimensionInfo.font.titlePadding, 0);
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                closeTextInput();
            }
        });

        TextView mTextSettingTitle = (TextView) mView.findViewById(R.id.image_preview_text_setting_title);
        mTextSettingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
        // color picker
        LinearLayout mLayout = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_color);
        mColorPickerItem = new ArrayList<>();
        Collections.addAll(mColorPickerItem, AppInfo.fontColor);
        mColorPicker = new Picker(getContext(), mColorPickerItem, getString(R.string.image_preview_textSettingColor), "color", Math.round(DimensionInfo.layout.pageWidth * 0.25f), Math.round(countElementSize * 0.4f));
        mLayout.addView(mColorPicker);
        mColorPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int pos) {
                frameItem.contentTxt.get(txtId).color = AppInfo.fontColor[pos];
                updateText();
            }
        });
        // size picker
        mLayout = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_size);
        mSizePickerItem = new ArrayList<>();
        for (int i=0;i<1;i++) {
            mSizePickerItem.add(Integer.toString(i));
        }
        mSizePicker = new Picker(getContext(), mSizePickerItem, getString(R.string.image_preview_textSettingSize), "text", Math.round(DimensionInfo.layout.pageWidth * 0.25f), Math.round(countElementSize * 0.4f));
        mLayout.addView(mSizePicker);
        mSizePicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int pos) {
                // pos indexes the size array of the current text position, so it must stay inside
                // that array's length.
                frameItem.contentTxt.get(txtId).size = frameItem.layout.textPos.get(txtId).size[pos];
                updateText();
            }
        });
        // font picker
        mLayout = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_font);
        mFontPickerItem = new ArrayList<>();
        Collections.addAll(mFontPickerItem, AppInfo.fontName);
        mFontPicker = new Picker(getContext(), mFontPickerItem, getString(R.string.image_preview_textSettingFont), "font", Math.round(DimensionInfo.layout.pageWidth * 0.25f), Math.round(countElementSize * 0.4f));
        mLayout.addView(mFontPicker);
        mFontPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int pos) {
                // Picker items come from fontName while the stored value comes from fontFile. Both
                // arrays must share length and order.
                frameItem.contentTxt.get(txtId).font = AppInfo.fontFile[pos];
                updateText();
            }
        });
        // align picker
        mLayout = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_align);
        mAlignPickerItem = new ArrayList<>();
        Collections.addAll(mAlignPickerItem, AppInfo.alignName);
        mAlignPicker = new Picker(getContext(), mAlignPickerItem, getString(R.string.image_preview_textSettingAlign), "text", Math.round(DimensionInfo.layout.pageWidth * 0.25f), Math.round(countElementSize * 0.4f));
        mLayout.addView(mAlignPicker);
        mAlignPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int pos) {
                // The alignment is stored as the picker index in string form, so it follows the
                // order of alignName.
                frameItem.contentTxt.get(txtId).align = Integer.toString(pos);
                updateText();
            }
        });
        // apply all text
        mLayout = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_applySetting);
        Button btnApplySettingAll = new Button(getContext(), R.string.image_preview_textSettingApplyAll);
        mLayout.addView(btnApplySettingAll);
        btnApplySettingAll.setButtonTextStyle(DimensionInfo.font.pickerFont, R.color.colorMain);
        btnApplySettingAll.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                new Alert("confirm").setMsgId(R.string.image_preview_textSettingApplyAllMsg).setLeftButton(R.string.alert_cancel).setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        textSettingApplyAll();
                    }
                }).show();
            }
        });
        mLayout = (LinearLayout) mView.findViewById(R.id.image_preview_text_setting_applyText);
        // Only GROUP_PHOTO shows the second "apply text" button. When the apply-setting button
        // stands alone it gets wider side padding (1.5×), e.g. pickerFont 40 gives 60 px sides and
        // 20 px top and bottom.
        if (productGroup.equals("GROUP_PHOTO")) {
            btnApplySettingAll.setButtonPadding(DimensionInfo.font.pickerFont, DimensionInfo.font.pickerFont / 2, DimensionInfo.font.pickerFont, DimensionInfo.font.pickerFont / 2);
            mLayout.setVisibility(View.VISIBLE);
            Button btnApplyTextAll = new Button(getContext(), R.string.image_preview_textSettingApplyAllText);
            mLayout.addView(btnApplyTextAll);
            btnApplyTextAll.setButtonTextStyle(DimensionInfo.font.pickerFont, R.color.colorMain);
            btnApplyTextAll.setButtonPadding(DimensionInfo.font.pickerFont, DimensionInfo.font.pickerFont / 2, DimensionInfo.font.pickerFont, DimensionInfo.font.pickerFont / 2);
            btnApplyTextAll.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    new Alert("confirm").setMsgId(R.string.image_preview_textSettingApplyAllTextMsg).setLeftButton(R.string.alert_cancel).setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            textApplyAll();
                        }
                    }).show();
                }
            });
        }
        else {
            btnApplySettingAll.setButtonPadding(DimensionInfo.font.pickerFont * 3 / 2, DimensionInfo.font.pickerFont / 2, DimensionInfo.font.pickerFont * 3 / 2, DimensionInfo.font.pickerFont / 2);
            mLayout.setVisibility(View.GONE);
        }
        // animation
        textSettingVisible = false;
        // The slide distance equals the content height set earlier (countElementSize * 4). For
        // example, 120 slides the panel 480 px up.
        showTextSetting = new TranslateAnimation(0, 0, 0, countElementSize * -4);
        showTextSetting.setDuration(150);
        showTextSetting.setInterpolator(new AccelerateInterpolator(1.0f));
        showTextSetting.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A translate animation does not move the view itself. The top margin is therefore
                // set to the slid-to position when the animation ends, with fixFlicker started
                // first.
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams layoutParams =(FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                layoutParams.setMargins(0, DimensionInfo.layout.pageHeight - countElementSize * 4, 0, 0);
                mTextSetting.setLayoutParams(layoutParams);
                // The keyboard is dismissed once the panel has finished sliding into view.
                Util.dismissKeyboard();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The panel slides back down by the same four element heights, and its margin returns to
        // pageHeight so it sits just below the page.
        hideTextSetting = new TranslateAnimation(0, 0, 0, countElementSize * 4);
        hideTextSetting.setDuration(150);
        hideTextSetting.setInterpolator(new AccelerateInterpolator(1.0f));
        hideTextSetting.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams layoutParams =(FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                layoutParams.setMargins(0, DimensionInfo.layout.pageHeight, 0, 0);
                mTextSetting.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    void initCanvas() {
        LinearLayout mCanvasWrapper = ((LinearLayout)mView.findViewById(R.id.image_preview_canvas));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCanvasWrapper.getLayoutParams();

        layoutParams.width = canvasParam.maxWidthPreview;
        layoutParams.height = canvasParam.maxHeightPreview;
        // The canvas is centred with integer halves of the spare space. For example, 1080 - 900
        // gives a left margin of 90.
        layoutParams.setMargins((DimensionInfo.layout.pageWidth - canvasParam.maxWidthPreview) / 2, (canvasWrapperHeight - canvasParam.maxHeightPreview) / 2, 0, 0);
        mCanvas = new CanvasView(getContext());
        mCanvasWrapper.addView(mCanvas);
    }

    void initFrame() {
        ArrayList<BorderColorInfo.BorderColor> borderSetAvail = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        // defaultBorder indexes the border sets of the current product and picks both the border
        // set and the odd and even layout sets.
        String[] borderSet = borderSetAvail.get(defaultBorder).set;
        curLayoutSetOdd = (borderSetAvail.get(defaultBorder)).layoutSetOdd;
        curLayoutSetEven = (borderSetAvail.get(defaultBorder)).layoutSetEven;

        // This only runs for books that already have frames but fewer than pageNumMax. The missing
        // pages are appended, with the third-to-last argument picked from the product id.
        if (productGroup.equals("GROUP_BOOK") && frameList.size() > 0 && frameList.size() < pageNumMax) {
            int allocateSide;
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8)
                allocateSide = 3;
            else if (ProductInfo.curProduct.productId == 6)
                allocateSide = 1;
            else
                allocateSide = 2;
            emptyFrame.clear();
            Util.updateLog("Add book page to " + pageNumMax + " due to selecting more images");
            allocateImage(frameList.lastId, frameList.size(), false, false, null, -1, allocateSide);
            // pageNum is kept equal to the frame count after padding.
            ProductInfo.curProduct.pageNum = frameList.size();
            // reallocate empty frame
            emptyFrame = frameList.filter(new FrameModels.modelCallbackBoolean() {
                @Override
                public boolean callback(FrameModels.FrameModel item) {
                    // Only the first imgAreas.size() slots count as image slots, and any -1 among
                    // them marks the frame as empty. contentImg must hold at least that many
                    // entries or subList throws.
                    ArrayList<Integer> subContentImg = new ArrayList<Integer>(item.contentImg.subList(0, item.imgAreas.size()));
                    return subContentImg.indexOf(-1) != -1;
                }
            });
        }

        // A null replaceIdSet means a normal allocation pass. A non-null set means only the listed
        // images are replaced.
        if (replaceIdSet == null) {
            if ((productGroup.equals("GROUP_PHOTO") || productGroup.equals("GROUP_BOOK")) && AppInfo.changeLayout && AppInfo.reAllocateBorder) {
                // reset layout of every frame
                if (productGroup.equals("GROUP_BOOK")) emptyFrame.clear();
                for (int a=0; a<frameList.size(); a++) {
                    // frameItem is pointed at frame a before each call that passes true as the
                    // third argument, the same pattern used in the keychain and replace paths.
                    frameItem = frameList.get(a);
                    allocateImage(0, a, true, false, null,-1, 0);
                }
            }

            // reallocate [allocate image to empty page]
            if (productName.equals("canvas6")) {
                if (frameList.size() == 0)
                    allocateImage(frameList.lastId, frameList.size(), false, false, null,0, 0);
                else {
                    // For canvas6, new frames copy the first frame's border and layout so every
                    // frame matches. With no frames, layout 0 is used.
                    FrameModels.FrameModel firstFrame = frameList.get(0);
                    if (firstFrame != null) {
                        int firstFrameBorderId = firstFrame.borderId;
                        int firstFrameLayoutId = firstFrame.layoutId;
                        allocateImage(frameList.lastId, frameList.size(), false, false, new BorderSet(new ArrayList<Integer>(Arrays.asList(firstFrameBorderId)),1),firstFrameLayoutId, 0);
                    }
                    else allocateImage(frameList.lastId, frameList.size(), false, false, null,0, 0);
                }
            }
            else allocateImage(frameList.lastId, frameList.size(), false, false, null,-1, 0);

            if (productGroup.equals("GROUP_KEYCHAIN")) {
                // Frames are handled in pairs (0,1), (2,3) and so on. Each odd frame whose border
                // differs from the frame before it is re-allocated with that frame's border, so
                // both halves of a pair match.
                for (int i=1; i<frameList.size(); i+=2) {
                    if (frameList.get(i).borderId != frameList.get(i - 1).borderId) {
                        frameItem = frameList.get(i);
                        allocateImage(0, i, true, false, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameList.get(i - 1).borderId)),1),-1, 0);
                    }
                }
            }
        }
        else {
            // reallocate [replace image]
            emptyFrame.clear();
            updateImageInFrame();
        }
        // preset last id
        frameList.lastId = imageList.last().id + 1;
        // remove replace set
        ImageModels.setReplaceIdSet(null);
        // mark as changed if needed
        if (AppInfo.changeLayout)
            frameList.forEach(new FrameModels.modelCallback() {
                @Override
                public void callback(FrameModels.FrameModel item) {
                    item.uploaded = false;
                    item.checked = false;
                }
            });
        // This is reset only after every frame has been marked not uploaded and not checked, so
        // the relayout and re-marking happen once per change.
        AppInfo.changeLayout = false;
        // When goRearrangeFirst is set, the first view is not triggered here.
        if (goRearrangeFirst) goRearrange();
        else {
            // trigger first view
            if (switchToCover) curFrameOrder = 0;
            else {
                int curFrameOrderTmp = Main.localStorage.getInt(productName + "LatestFrame", -1);
                // The stored order is used only when it lies in 0..size-1. Otherwise curFrameOrder
                // keeps its current value.
                if (curFrameOrderTmp >= 0 && curFrameOrderTmp < frameList.size()) curFrameOrder = curFrameOrderTmp;
            }
            switchFrame(true);
        }
    }

    /*
    *   [replace] For image
    * */
    void updateImageInFrame() {
        for (int i=0; i<replaceIdSet.length; i++) {
            final int replaceId = replaceIdSet[i];
            // curFrameOrder becomes the first frame whose contentImg contains replaceId, and that
            // frame is re-allocated with its own border kept.
            curFrameOrder = frameList.findIndex(new FrameModels.modelCallbackBoolean() {
                @Override
                public boolean callback(FrameModels.FrameModel item) {
                    return item.contentImg.indexOf(replaceId) != -1;
                }
            });

            frameItem = frameList.get(curFrameOrder);

            ImageModels.ImageModel imageItem;
            // -999 stands for the last image
            if (replaceId == -999)
                imageItem = imageList.last();
            else imageItem = imageList.getById(replaceId);

            ArrayList<FrameModels.FrameModel.TransformImg> transformImg = frameItem.transformImg;

            // Every id in replaceIdSet is expected to sit in some frame's contentImg. The index
            // found here drives every set() on the per-image lists that follow.
            int contentImgIndex = frameItem.contentImg.indexOf(replaceId);
            frameItem.uploaded = false;
            frameItem.rotateImg.set(contentImgIndex, 0);
            frameItem.image_ISO.set(contentImgIndex, imageItem.image_ISO);
            frameItem.model_name.set(contentImgIndex, imageItem.model_name);
            frameItem.original_width.set(contentImgIndex, imageItem.original_width);
            frameItem.original_height.set(contentImgIndex, imageItem.original_height);
            frameItem.date_time.set(contentImgIndex, imageItem.text);
            // reset image transformation info
            for (int a=0; a<=contentImgIndex; a++) {
                if (transformImg.size() <= contentImgIndex) transformImg.add(null);
            }
            transformImg.set(contentImgIndex, null);
            // save new contentImg to frameItem
            if (replaceId == -999)
                frameItem.contentImg.set(contentImgIndex, imageItem.id);

            // re-allocate this frame, keep original border
            if (productName.equals("canvas6"))
                allocateImage(0, curFrameOrder, true, true, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameItem.borderId)),1), frameItem.layoutId, 0);
            else
                allocateImage(0, curFrameOrder, true, true, new BorderSet(new ArrayList<Integer>(Arrays.asList(frameItem.borderId)),1), -1, 0);
        }
    }

    public interface listCallback
    {
        //process and return true if the item is valid; otherwise return false
        boolean callback(FrameModels.FrameModel item);
    }

    /** Callback methods */
    /**
     * Scoring function for minBy: it maps a candidate value to a score, and textSettingApplyAll
     * uses it to pick the allowed size nearest a target.
     */
    public interface listCallbackInt
    {
        //process and return a integer value
        int callback(int v);
    }

    /**
     * A value of -1 in fitId or userFitId means no fit or no user choice, and lastId is the
     * fallback layout.
     */
    class FitResult
    {
        int fitId;
        int userFitId;
        int lastId;

        FitResult(int fitId, int userFitId, int lastId)
        {
            this.fitId = fitId;
            this.userFitId = userFitId;
            this.lastId = lastId;
        }
    }

    /**
     * Places images, starting from the first one whose id is at least startId, into frames. It can
     * refill pending empty frames, re-lay out pending update frames, or in local mode rebuild only
     * the current frame. Afterwards it resets the current page and redraws the canvas.
     */
    void allocateImage(final int startId, int curFrameOrderNew, boolean localMode, boolean changedLayout, BorderSet borderSet,
                                 int curLayoutRatio, final int insertId)
    {
        int savedFrameOrder = curFrameOrder;
        if (savedFrameOrder < 0) savedFrameOrder = 0;
        this.curFrameOrder = curFrameOrderNew;

        int startIndex = imageList.findIndex(new ImageModels.modelCallback() {
            @Override
            public boolean callback(ImageModels.ImageModel item) {
                return (item.id >= startId);
            }
        });

        if (startIndex == -1) {
            startIndex = imageList.size();
        }

        int picCount = imageList.size();

        // A local rebuild with no given border set. For books, this also lets the fixed page
        // border be chosen and allows extra pages.
        boolean bookUpdateFrame = localMode && borderSet == null;
        String curBookLayout = null;
        // Calendars and books keep creating pages past the last image while pages remain. The
        // 99999 cap lets the loop run until frameList reaches pageNumMax, and the extra pages get
        // empty cells.
        if ((productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK"))
                && (frameList.size() < pageNumMax || bookUpdateFrame)) {
            curBookLayout = bookLayout;
            picCount = 99999;
        }

        // When no images are left to place, the selection afterwards goes to the first page.
        if (startIndex == picCount) curFrameOrderNew = 0;

        int curFrameId = 0;
        if (localMode) {
            // Local mode rebuilds the frame at curFrameOrderNew, which must be a valid index in
            // frameList.
            curFrameId = frameList.get(curFrameOrderNew).id;
        }
        else {
            if (frameList.size() > 0) {
                // New frame ids continue after the largest existing id. For example, ids {0,3,5}
                // give 6, and an empty list gives 0.
                curFrameId = frameList.maxBy(new FrameModels.modelCallbackInt() {
                    @Override
                    public int callback(FrameModels.FrameModel item) {
                        return item.id;
                    }
                }) + 1;
            } else {
                curFrameId = 0;
            }
        }

        int step = 1;
        // false when pending frames are only being updated, not filled with new images
        boolean allocating = true;

        // Pending update frames take priority. While allocating is false, the loop only drains
        // updateFrame and places no new images.
        if (updateFrame.size() > 0) {
            this.curFrameOrder = frameList.indexOf(updateFrame.get(0));
            allocating = false;
        }
        else if (emptyFrame.size() > 0) {
            this.curFrameOrder = frameList.indexOf(emptyFrame.get(0));
            curFrameOrderNew = this.curFrameOrder;
        }

        BorderSet set = borderSet;

        while ((startIndex < picCount && (frameList.size() < pageNumMax || emptyFrame.size() > 0 || localMode) && allocating)
                || updateFrame.size() > 0) {
            FrameModels.FrameModel emptyTmp = null;
            if (emptyFrame.size() > 0) {
                FrameModels.FrameModel empty = findFrame(emptyFrame, new listCallback() {
                    @Override
                    public boolean callback(FrameModels.FrameModel item) {
                        // A pending frame has room when one of its first imgAreas.size() cells is
                        // -1. contentImg must therefore hold at least that many entries.
                        boolean validImage = item.contentImg.subList(0, item.imgAreas.size()).indexOf(Integer.valueOf(-1)) != -1;
                        return validImage;
                    }
                });

                if (empty != null) {
                    curFrameId = empty.id;
                    this.curFrameOrder = frameList.indexOf(empty);
                    emptyTmp = empty;
                }
                else if (frameList.size() < pageNumMax) {
                    emptyFrame.clear();
                    emptyTmp = null;
                    this.curFrameOrder = frameList.size();
                    curFrameId = frameList.maxBy(new FrameModels.modelCallbackInt() {
                        @Override
                        public int callback(FrameModels.FrameModel frame) {
                            return frame.id;
                        }
                    }) + 1;
                }
                else break;
            }

            FrameModels.FrameModel updateTmp = null;
            if (updateFrame.size() > 0) {
                FrameModels.FrameModel updateFrameTmp = updateFrame.get(0);
                updateFrame.remove(0);
                updateTmp = updateFrameTmp;
                curFrameId = updateFrameTmp.id;
                this.curFrameOrder = frameList.indexOf(updateFrameTmp);
                frameItem = updateFrameTmp;
            }

            // An inserted page sits insertId - 1 places from the end. For example, 10 frames and
            // insertId 3 give page 8, the same index used when the frame is added below.
            int curPage = (insertId == 0) ? this.curFrameOrder : (frameList.size() - insertId + 1);
            updateBorderPreset(curPage, false, false);

            // calendar/book pages use a fixed border chosen by page position
            if (curBookLayout != null && !curBookLayout.equals("photo") && curPage != 0 && curPage != pageNumMax - 1) {
                String itemZZ = null;

                // Page 1 holds the year calendar and pages 2 to 13 hold one month each from the
                // start month. For example, start month 11 on page 5 gives month 14, which wraps
                // to 2 of the next year and is formatted as a four-digit year followed by "02".
                if (curPage == 1) itemZZ = "yearcal";
                else if (curPage >= 2 && curPage <= 13) {
                    int year = AppInfo.calendarInfo.startYear;
                    int month = AppInfo.calendarInfo.startMonth + curPage - 2;
                    while (month > 12) {
                        month -= 12;
                        year ++;
                    }
                    itemZZ = String.format("%04d", year) + String.format("%02d", month);
                }
                else if (curPage >= 14 && curPage <= 34) itemZZ = "weekcal";
                else if (curPage == pageNumMax - 2) itemZZ = "book5-icon-00";
                else itemZZ = "icon-book5-small";

                // A set is created here only when rebuilding a book page with no given set. Entry
                // 0 is then replaced by the index of the border whose imagePure matches; if none
                // matches, the previous entry stays.
                if (set == null && bookUpdateFrame) {
                    set = new BorderSet();
                    set.set = new ArrayList<>();
                    set.set.add(0);
                    set.setNum = 1;
                }
                for (int i = 0; i < curBorderInfo.size(); i++) {
                    if (curBorderInfo.get(i).imagePure.equals(itemZZ)) {
                        set.set.set(0, i);
                        break;
                    }
                }

                // Only entry 0 is used for the page border, and any further entries serve only as
                // fallbacks.
                set.setNum = 1;
            }
            else if (!((localMode || productName.equals("canvas6")) && set != null)) set = curBorderSet;

            // The stored border index may exceed the current border list, so it is clamped to the
            // last border.
            if (frameItem != null && frameItem.borderId >= curBorderInfo.size()) {
                frameItem.borderId = curBorderInfo.size() - 1;
            }

            if (updateTmp != null) {
                set = new BorderSet();
                set.set = new ArrayList<>(Arrays.asList(frameItem.borderId));
                set.setNum = 1;
            }

            // Pages cycle through the first setNum entries. With setNum 2, even pages use entry 0
            // and odd pages use entry 1, and -1 falls back to entry 0.
            int curBorderId = set.set.get(curPage % set.setNum);
            if (curBorderId == -1) curBorderId = set.set.get(0);

            String orientations = "";
            ArrayList<Float> ratios = new ArrayList<>();
            ArrayList<Integer> contentImg = new ArrayList<>();
            ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = new ArrayList<>();
            ArrayList<FrameModels.FrameModel.FilterParams> filterImg = new ArrayList<>();
            ArrayList<Integer> rotateImg = new ArrayList<>();
            ArrayList<FrameModels.FrameModel.TransformImg> transformImg = new ArrayList<>();
            int count = 0;
            ArrayList<Integer> imageIso = new ArrayList<>();
            ArrayList<String> modelName = new ArrayList<>();
            ArrayList<Integer> originalWidth = new ArrayList<>();
            ArrayList<Integer> originalHeight = new ArrayList<>();
            ArrayList<String> dateTime = new ArrayList<>();

            if (!localMode && updateTmp == null) {
                if (startIndex + step > picCount) step = picCount - startIndex;
                if (emptyTmp != null) {
                    frameItem = emptyTmp;
                    curBorderId = frameItem.borderId;
                    // The reused frame keeps its own border. Widening setNum to the whole set
                    // skips the border fallback loop below, and because set may be curBorderSet
                    // itself, the change persists.
                    set.setNum = set.set.size();
                    contentImg = frameItem.contentImg;
                    contentTxt = frameItem.contentTxt;
                    filterImg = frameItem.filterImg;
                    rotateImg = frameItem.rotateImg;
                    transformImg = frameItem.transformImg;
                    count = frameItem.count;
                    imageIso = frameItem.image_ISO;
                    modelName = frameItem.model_name;
                    originalWidth = frameItem.original_width;
                    originalHeight = frameItem.original_height;
                    dateTime = frameItem.date_time;

                    for (int i = 0; i < frameItem.imgAreas.size(); i++) {
                        ImageModels.ImageModel img = (contentImg.get(i) != -1) ?
                                imageList.getById(contentImg.get(i)) : emptyImage;

                        String orien = img.orientation;
                        // The 0.001 keeps a zero height from dividing by zero. For example,
                        // 400x300 gives about 1.333.
                        float ratio = img.width / (img.height + 0.001f);

                        int rotate = rotateImg.get(i);
                        // A rotation of 1 or 3 swaps P and L and inverts the ratio, while "S"
                        // keeps its orientation.
                        if (!orien.equals("S") && (rotate == 1 || rotate == 3)) {
                            orien = (orien.equals("P")) ? "L" : "P";
                        }
                        if (rotate == 1 || rotate == 3) {
                            ratio = 1.0f / ratio;
                        }
                        orientations += orien;
                        ratios.add(ratio);
                    }

                    // fill the first empty cell with the next image
                    char[] tmp = orientations.toCharArray();
                    // Each step fills the first -1 cell. If the images run out, the cell stays -1
                    // and takes the empty image's metadata.
                    for (int i = 0; i < step; i++) {
                        int index = contentImg.indexOf(-1);
                        ImageModels.ImageModel img = (startIndex + i >= imageList.size()) ? null : imageList.get(startIndex + i);

                        if (img == null) {
                            img = emptyImage;
                            contentImg.set(index, -1);
                        }
                        else {
                            contentImg.set(index, img.id);
                        }

                        tmp[index] = img.orientation.charAt(0);
                        ratios.set(index, img.width / (img.height + 0.001f));

                        imageIso.set(index, img.image_ISO);
                        modelName.set(index, img.model_name);
                        originalWidth.set(index, img.original_width);
                        originalHeight.set(index, img.original_height);
                        dateTime.set(index, img.text);
                        // filterImg and transformImg may be shorter than contentImg, so they are
                        // padded up to index before the cell is written. The cell's rotation
                        // resets to 0.
                        for (int n = filterImg.size() ; n <= index; n ++) filterImg.add(new FrameModels.FrameModel.FilterParams());
                        filterImg.set(index, new FrameModels.FrameModel.FilterParams());
                        rotateImg.set(index, 0);
                        for (int n = 0; n <= index; n ++) {
                            if (transformImg.size() - 1 < n) transformImg.add(null);
                        }
                    }
                    orientations = new String(tmp);
                }
                else {
                    frameItem = new FrameModels.FrameModel();
                    for (int i = 0; i < step; i++) {
                        ImageModels.ImageModel img = (startIndex + i >= imageList.size()) ? null : imageList.get(startIndex + i);

                        // An inserted page gets only empty cells, but startIndex still advances by
                        // step after the frame is added.
                        if (img == null || insertId > 0) {
                            img = emptyImage;
                            contentImg.add(-1);
                        }
                        else {
                            contentImg.add(img.id);
                        }

                        orientations = orientations + img.orientation;
                        ratios.add(img.width / (img.height + 0.001f));
                        imageIso.add(img.image_ISO);
                        modelName.add(img.model_name);
                        originalWidth.add(img.original_width);
                        originalHeight.add(img.original_height);
                        dateTime.add(img.text);
                        filterImg.add(new FrameModels.FrameModel.FilterParams());

                        rotateImg.add(0);
                    }
                    count = 1;
                }
            }
            else {
                contentImg = frameItem.contentImg;
                contentTxt = frameItem.contentTxt;
                filterImg = frameItem.filterImg;
                rotateImg = frameItem.rotateImg;
                transformImg = frameItem.transformImg;
                count = frameItem.count;
                imageIso = frameItem.image_ISO;
                modelName = frameItem.model_name;
                originalWidth = frameItem.original_width;
                originalHeight = frameItem.original_height;
                dateTime = frameItem.date_time;

                FrameModels.Layout layoutItem;
                if (curLayoutRatio != -1) {
                    int layoutCount = curBorderInfo.get(curBorderId).layouts.size();
                    // Layout index wraps around. For example, 5 with 3 layouts picks layout 2, and
                    // -1 means layout 0.
                    if (curLayoutRatio >= layoutCount) curLayoutRatio %= layoutCount;
                    layoutItem = curBorderInfo.get(curBorderId).layouts.get(curLayoutRatio);
                }
                else layoutItem = curBorderInfo.get(curBorderId).layouts.get(0);
                int layoutImgCount = layoutItem.imgPos.size();

                // The per-cell lists only grow to match the new layout, using placeholder metadata
                // with 100x100 original size. Entries beyond a smaller layout are kept.
                if (layoutImgCount != contentImg.size() && layoutImgCount > contentImg.size()) {
                    for (int i = contentImg.size(); i < layoutImgCount; i++) {
                        contentImg.add(-1);
                        filterImg.add(new FrameModels.FrameModel.FilterParams());
                        rotateImg.add(0);
                        transformImg.add(null);
                        imageIso.add(0);
                        modelName.add("");
                        originalWidth.add(100);
                        originalHeight.add(100);
                        dateTime.add("");
                    }
                }

                int layoutImgCount2 = frameItem.layout.imgPos.size();
                for (int i = (layoutImgCount > layoutImgCount2) ? layoutImgCount2 : layoutImgCount;
                     i < ((layoutImgCount > layoutImgCount2) ? layoutImgCount : layoutImgCount2); i++) {
                    if (contentImg.get(i) != -1) {
                        imageList.getById(contentImg.get(i));
                    }
                }

                ArrayList<FrameModels.Layout.TextPos> layoutTextPos = layoutItem.textPos;
                int layoutTextCount = layoutTextPos.size();

                if (layoutTextCount > contentTxt.size()) {
                    FontInfo applyFontTmp = new FontInfo();
                    for (int i = contentTxt.size(); i < layoutTextCount; i++) {
                        final int[] fontSize = layoutItem.textPos.get(i).size;
                        // Text orientation 0 aligns "0" and anything else "1". A book5 back page
                        // uses "1" and its inner pages "2", and photosticker always uses "2".
                        String fontAlign = (layoutItem.textPos.get(i).orientation == 0) ? "0" : "1";

                        if (productName.equals("book5")) {
                            if (curPage == frameList.size() - 1) fontAlign = "1";
                            else if (curPage > 0 && curPage < frameList.size() - 1) fontAlign = "2";
                        }

                        if (productName.equals("photosticker")) fontAlign = "2";

                        final FontInfo defaultFontInfo = (applyFont != null) ? applyFont : applyFontTmp;
                        if (applyFont == null) {
                            // Without an applied font, the default size is the middle entry of the
                            // layout's size list. For example, {10,12,14,16} gives index 2 and
                            // size 14; minBy then picks the allowed size closest to it.
                            defaultFontInfo.size = fontSize[(int) Math.floor(fontSize.length / 2.0f)];
                            defaultFontInfo.font = defaultFont;
                            defaultFontInfo.color = "";
                            defaultFontInfo.align = fontAlign;
                        }

                        //set default font settings
                        contentTxt.add(new FrameModels.FrameModel.ContentTxt(applyText, defaultFontInfo.font, minBy(layoutTextPos.get(i).size,
                        new listCallbackInt() {
                            @Override
                            public int callback(int v) {
                                return (Math.abs(v - defaultFontInfo.size));
                            }
                        }), defaultFontInfo.color, defaultFontInfo.align));
                    }
                }

                orientations = "";
                for (int i = 0; i < layoutImgCount; i++) {
                    ImageModels.ImageModel img = (contentImg.get(i) != -1)
                            ? imageList.getById(contentImg.get(i)) : emptyImage;
                    String orien = img.orientation;
                    float ratio = img.width / (img.height + 0.001f);

                    int rotate = rotateImg.get(i);
                    if (!orien.equals("S") && (rotate == 1 || rotate == 3)) {
                        orien = (orien.equals("P")) ? "L" : "P";
                    }
                    if (rotate == 1 || rotate == 3) {
                        ratio = 1.0f / ratio;
                    }
                    orientations += orien;
                    ratios.add(ratio);
                }
            }

            FitResult result = findFitLayout(curBorderInfo.get(curBorderId), orientations, localMode, changedLayout,
                    curLayoutRatio, curPage, ratios);
            int fitId = result.fitId;
            int finalFitId = result.userFitId;

            int lastFitId = result.lastId;
            // No layout fits. Unless in plain local mode, the border entries after setNum are
            // tried in order. When none fits, the last tried border is kept with its lastId.
            if (fitId == -1) {
                // try the remaining borders of the set
                if ((!localMode || bookUpdateFrame) && set.setNum < set.set.size()) {
                    for (int i = set.setNum; i < set.set.size(); i ++) {
                        curBorderId = set.set.get(i);
                        result = findFitLayout(curBorderInfo.get(curBorderId), orientations,localMode, changedLayout,
                                curLayoutRatio, curPage, ratios);
                        fitId = result.fitId;
                        finalFitId = result.userFitId;
                        if (fitId != -1) break;
                        fitId = result.lastId;
                    }
                }
                else fitId = lastFitId;
            }

            boolean bestFit = bestFitBorder(curBorderInfo.get(curBorderId).imagePure);
            // The user's chosen layout wins and keeps its transforms. Otherwise transforms are
            // dropped when the layout type changes, the frame is being updated, or the border is
            // best-fit.
            if (finalFitId != -1) fitId = finalFitId; //totally trust the user's decision
            else if (!frameItem.layout.type.equals(curBorderInfo.get(curBorderId).layouts.get(fitId).type) || updateTmp != null
                    || bestFit) {
                transformImg.clear();
            }

            FrameModels.Layout layoutNew = curBorderInfo.get(curBorderId).layouts.get(fitId);
            // The best-fit branch below rewrites size, image, outline and positions, so it works
            // on a copy. Without the copy, the shared layout in curBorderInfo would change for
            // every later frame.
            if (bestFit) layoutNew = layoutNew.deepCopy();

            layoutNew.borderName = curBorderInfo.get(curBorderId).imagePure;


            if (bestFit) {
                ImageModels.ImageModel preview = imageList.getById(contentImg.get(0));
                if (preview != null) {
                    boolean preRotate = rotateImg.get(0) == 1 || rotateImg.get(0) == 3;
                    int imgW = preview.width, imgH = preview.height;
                    if (preRotate) {
                        imgW = preview.height;
                        imgH = preview.width;
                    }
                    String orien = (preRotate && !preview.orientation.equals("S"))
                            ? ((preview.orientation.equals("L")) ? "P" : "L") : preview.orientation;

                    int oriImgW = layoutNew.size.width, oriImgH = layoutNew.size.height;
                    if (orien.equals("L")) {
                        if (ProductInfo.curProduct.productId == 35) {
                            layoutNew.outlineName = "minicard/minicard_mask_land_0.png";
                            layoutNew.outlineImg = OutlineInfo.photoM.outlineImgL;
                        }
                        else {
                            layoutNew.outlineName = "photo4x6/IP5mask_land_0.png";
                            layoutNew.outlineImg = OutlineInfo.photo.outlineImgL;
                            layoutNew.sid = 1;
                        }
                        // The layout image field holds two names separated by "|": entry 0 is used
                        // for landscape and entry 1 for portrait.
                        layoutNew.image = layoutNew.image.split("\\|")[0];
                        layoutNew.size.width = oriImgW;
                        layoutNew.size.height = oriImgH;
                    }
                    else {
                        if (ProductInfo.curProduct.productId == 35) {
                            layoutNew.outlineName = "minicard/minicard_mask_port_0.png";
                            layoutNew.outlineImg = OutlineInfo.photoM.outlineImgP;
                        }
                        else {
                            layoutNew.outlineName = "photo4x6/IP5mask_port_0.png";
                            layoutNew.outlineImg = OutlineInfo.photo.outlineImgP;
                            layoutNew.sid = 0;
                        }
                        layoutNew.image = layoutNew.image.split("\\|")[1];
                        // Portrait swaps the layout's width and height, so a landscape-sized
                        // template is used upright.
                        layoutNew.size.width = oriImgH;
                        layoutNew.size.height = oriImgW;
                    }
                    layoutNew.type = "ZZ";

                    float w = layoutNew.size.width, ww = (float) imgW;
                    float h = layoutNew.size.height, hh = (float) imgH;

                    // Scale that fits the whole image inside the layout. For example, a 1800x1200
                    // layout and a 4000x3000 image give min(0.45, 0.4) = 0.4, so the area is
                    // 1600x1200, centred at x = 100, y = 0.
                    float ratioTmp = (w / ww < h / hh) ? (w / ww) : (h / hh);
                    layoutNew.imgPos.get(0).w = ww * ratioTmp; if (layoutNew.imgPos.get(0).w > layoutNew.size.width) layoutNew.imgPos.get(0).w = layoutNew.size.width;
                    layoutNew.imgPos.get(0).h = hh * ratioTmp; if (layoutNew.imgPos.get(0).h > layoutNew.size.height) layoutNew.imgPos.get(0).h = layoutNew.size.height;
                    layoutNew.imgPos.get(0).x = (layoutNew.size.width - layoutNew.imgPos.get(0).w)  * 0.5f;
                    layoutNew.imgPos.get(0).y = (layoutNew.size.height - layoutNew.imgPos.get(0).h)  * 0.5f;

                    // Layout 0 pins the image to the top-left corner, and layout 1 doubles the
                    // centring offset to push it against the right or bottom edge (x 100 becomes
                    // 200, ending at 1800). Any other layout stays centred.
                    if (fitId == 0) {
                        if (layoutNew.imgPos.get(0).x > 0) layoutNew.imgPos.get(0).x = 0;
                        if (layoutNew.imgPos.get(0).y > 0) layoutNew.imgPos.get(0).y = 0;
                    }
                    else if (fitId == 1) {
                        if (layoutNew.imgPos.get(0).x > 0) layoutNew.imgPos.get(0).x *= 2;
                        if (layoutNew.imgPos.get(0).y > 0) layoutNew.imgPos.get(0).y *= 2;
                    }

                    layoutNew.textPos.get(0).x = (int) layoutNew.imgPos.get(0).x + AppInfo.bestFitTextMarginX;
                    layoutNew.textPos.get(0).y = (int) (layoutNew.imgPos.get(0).y + layoutNew.imgPos.get(0).h) - AppInfo.bestFitTextMarginY - 1;
                    layoutNew.textPos.get(0).w = (int) layoutNew.imgPos.get(0).w - AppInfo.bestFitTextMarginX * 2;
                    layoutNew.textPos.get(0).h = 1;
                }
            }

            borderToOutline(layoutNew, curPage);

            float outlineRatio = canvasParam.outlineRatio;
            float borderRatio = canvasParam.borderRatio;

            int oriMaskBmpW = layoutNew.size.width;
            int oriMaskBmpH = layoutNew.size.height;

            ArrayList<FrameModels.FrameModel.ImgArea> imgAreas = new ArrayList<>();

            // image areas clipped to the layout's clip margins
            for (int i = 0; i < layoutNew.imgPos.size(); i ++) {
                float newAreaX = 0, newAreaW = 0.0f;
                float newAreaY = 0, newAreaH = 0.0f;
                if (layoutNew.imgPos.get(i).x > layoutNew.clip[0]) {
                    newAreaX = (layoutNew.imgPos.get(i).x - layoutNew.clip[0]);
                }
                else {
                    newAreaX = 0;
                    newAreaW = (layoutNew.clip[0] - layoutNew.imgPos.get(i).x);
                }
                if (layoutNew.imgPos.get(i).y > layoutNew.clip[2]) {
                    newAreaY = (layoutNew.imgPos.get(i).y - layoutNew.clip[2]);
                }
                else {
                    newAreaY = 0;
                    newAreaH = (layoutNew.clip[2] - layoutNew.imgPos.get(i).y);
                }

                float cutRight = ((float) oriMaskBmpW - layoutNew.clip[1] > layoutNew.imgPos.get(i).w + layoutNew.imgPos.get(i).x) ? 0.0f
                        : layoutNew.imgPos.get(i).w + layoutNew.imgPos.get(i).x - (float) oriMaskBmpW + layoutNew.clip[1];
                float cutBottom = ((float) oriMaskBmpH - layoutNew.clip[3] > layoutNew.imgPos.get(i).h + layoutNew.imgPos.get(i).y) ? 0.0f
                        : layoutNew.clip[3] + (layoutNew.imgPos.get(i).h + layoutNew.imgPos.get(i).y - (float) oriMaskBmpH);

                imgAreas.add(new FrameModels.FrameModel.ImgArea(
                        outlineInfo[0] * outlineRatio + newAreaX * borderRatio,
                        outlineInfo[1] * outlineRatio + newAreaY * borderRatio,
                        (layoutNew.imgPos.get(i).w - newAreaW - cutRight) * borderRatio,
                        (layoutNew.imgPos.get(i).h - newAreaH - cutBottom) * borderRatio
                ));
            }


            // Every field is overwritten and the status flags are reset, so a reused frame is
            // treated like a fresh one.
            frameItem.id = curFrameId;
            frameItem.width = oriMaskBmpW;
            frameItem.height = oriMaskBmpH;
            frameItem.borderImg = new FrameModels.FrameModel.BorderImg(false, "");
            frameItem.addOnImg = "";
            frameItem.thumbURL = null;
            frameItem.borderId = curBorderId;
            frameItem.layout = layoutNew;
            frameItem.layoutId = fitId;
            frameItem.contentImg = contentImg;
            frameItem.filterImg = filterImg;
            frameItem.rotateImg = rotateImg;
            frameItem.transformImg = transformImg;
            frameItem.contentTxt = contentTxt;
            frameItem.imgAreas = imgAreas;
            frameItem.count = count;
            frameItem.image_ISO = imageIso;
            frameItem.model_name = modelName;
            frameItem.original_width = originalWidth;
            frameItem.original_height = originalHeight;
            frameItem.date_time = dateTime;
            frameItem.checked = false;
            frameItem.uploaded = false;
            frameItem.lowRes = false;
            frameItem.needUpdate = false;

            // Local mode rebuilds exactly one frame and never adds it to frameList.
            if (localMode) break;

            // Frames from updateFrame are already listed and are not added again. The others go to
            // the end or to the insert position.
            if (updateTmp == null) {
                if (insertId == 0) frameList.add(frameItem);
                else frameList.add(frameList.size() - insertId + 1, frameItem);
                frameItem = null;
                startIndex += step;
                curFrameId++;
                this.curFrameOrder ++;
            }
        }

        insertDelta = 0;

        emptyFrame.clear();

        // If all pages are filled while images remain, the selection returns to where it was
        // before. Otherwise it moves to the new order, shifted for inserts, and is then clamped to
        // the list.
        if (this.curFrameOrder == pageNumMax && startIndex < imageList.size()) this.curFrameOrder = savedFrameOrder;
        else this.curFrameOrder = (insertId == 0) ? curFrameOrderNew : (curFrameOrderNew - insertId + 1);

        if (this.curFrameOrder < 0) this.curFrameOrder = 0;
        if (this.curFrameOrder >= frameList.size()) this.curFrameOrder = frameList.size() - 1;

        updateBorderPreset(this.curFrameOrder, false, false);
        frameItem = frameList.get(this.curFrameOrder);

        updateFrameInCanvas();
    }

    void updateFrameInCanvas() {
        frameInCanvas.clear();
        int frameNum = frameList.size();
        if (frameNum > 0) {
            // Each frame gets its own canvas. An empty list leaves canvasNum unchanged.
            canvasNum = frameNum;
            for (int i = 0; i < canvasNum; i++) {
                frameInCanvas.add(new Integer[] {i});
            }
        }
        genPageNameList();
    }


    // curFrameOrder == -1: use the current frame order
    void borderToOutline(FrameModels.Layout layoutItem, int curFrameOrder) {
        int[] curOutlineUrlSet;
        if (curFrameOrder == -1) curFrameOrder = this.curFrameOrder;

        if (productGroup.equals("GROUP_BOOK")) {
            if (layoutItem.outlineNameL.length() > 0 &&
                layoutItem.outlineNameR.length() > 0) {
                if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8) {
                    // Products 3 and 8 put odd pages on the right, products 2 and 4 on the left;
                    // product 6 is always right.
                    if (curFrameOrder % 2 == 1) {
                        clipInfo = ClipInfo.book3.right;
                    } else {
                        clipInfo = ClipInfo.book3.left;
                    }
                } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4) {
                    if (curFrameOrder % 2 == 1) {
                        clipInfo = ClipInfo.book2.left;
                    } else {
                        clipInfo = ClipInfo.book2.right;
                    }
                } else if (ProductInfo.curProduct.productId == 6) {
                    clipInfo = ClipInfo.book6.right;
                }

                // noframe or product 5 overrides any clip chosen above with zero clipping.
                if (frameItem.layout.borderName.equals("noframe") ||
                    ProductInfo.curProduct.productId == 5) {
                    clipInfo = new int[] {0, 0, 0, 0};
                }
            } else {
                if (curFrameOrder == 0) {
                    if (ProductInfo.curProduct.productId == 6) {
                        clipInfo = new int[] {112, 0, 0, 0};
                    } else {
                        clipInfo = new int[] {0, 0, 0, 0};
                    }
                } else {
                    if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8) {
                        clipInfo = ClipInfo.book3.left;
                    } else if (ProductInfo.curProduct.productId == 2 || ProductInfo.curProduct.productId == 4) {
                        clipInfo = ClipInfo.book2.left;
                    }
                }
            }
        }

        // This writes clip on the shared layout object. A negative first clip value on either side
        // leaves clip as it was.
        if (productGroup.equals("GROUP_BOOK") && layoutItem.clipL[0] >= 0 && layoutItem.clipR[0] >= 0) {
            if (ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8) {
                if (curFrameOrder % 2 == 1) {
                    layoutItem.clip = layoutItem.clipR;
                    curOutlineUrlSet = layoutItem.outlineImgR;
                } else {
                    layoutItem.clip = layoutItem.clipL;
                    curOutlineUrlSet = layoutItem.outlineImgL;
                }
            } else if (ProductInfo.curProduct.productId == 6) {
                layoutItem.clip = layoutItem.clipR;
                curOutlineUrlSet = layoutItem.outlineImgR;
            } else {
                if (curFrameOrder % 2 == 1) {
                    layoutItem.clip = layoutItem.clipL;
                    curOutlineUrlSet = layoutItem.outlineImgL;
                } else {
                    layoutItem.clip = layoutItem.clipR;
                    curOutlineUrlSet = layoutItem.outlineImgR;
                }
            }
        } else if (ProductInfo.curProduct.productName.equals("book5")) {
            if (curFrameOrder % 2 == 1) {
                curOutlineUrlSet = layoutItem.outlineImgL;
            } else {
                curOutlineUrlSet = layoutItem.outlineImgR;
            }
        } else if (productName.equals("note1") && layoutItem.outlineImgL != null && layoutItem.outlineImgR != null) {
            // note1 takes the left outline only for order 1, not for every odd order.
            if (curFrameOrder == 1) {
                curOutlineUrlSet = layoutItem.outlineImgL;
            } else {
                curOutlineUrlSet = layoutItem.outlineImgR;
            }
        } else {
            curOutlineUrlSet = layoutItem.outlineImg;
        }

        float ratio =canvasParam.outlineRatio;
        // Element 2 of the outline scales against the clipped width and element 3 against the
        // clipped height. Width 1200 with clips 100 and 100 leaves 1000, so an outline width of
        // 1000 at ratio 0.5 gives rw 0.5.
        float ratio1 = (layoutItem.size.width - layoutItem.clip[0] - layoutItem.clip[1]);
        float ratio2 = (layoutItem.size.height - layoutItem.clip[2] - layoutItem.clip[3]);
        float rw = curOutlineUrlSet[2] * ratio / ratio1;
        float rh = curOutlineUrlSet[3] * ratio / ratio2;
        float borderRatio;
	    // The smaller scale is kept so one factor serves both dimensions.
	    if (rw < rh) {
	        borderRatio = rw;
        } else {
	        borderRatio = rh;
        }
        canvasParam.borderRatio = borderRatio;
        outlineInfo = curOutlineUrlSet;
    }

    boolean bestFitBorder(String pngName) {
        return pngName.equals("bestfit");
    }

    FitResult findFitLayout(BorderInfo borderSet, String imgComb, boolean force, boolean keepLayout, int curLayoutId, int orderOffset, ArrayList<Float> imgPhotoFit) {
        int layoutNum = borderSet.layouts.size();

	    FrameModels.Layout curLayout = frameItem.layout;

        ArrayList<Integer> index1 = new ArrayList<>();  // matching using imgComb
	    ArrayList<Integer> index2 = new ArrayList<>();
	    ArrayList<Integer> index3 = new ArrayList<>();
        ArrayList<Float> diffArr = new ArrayList<>();
        ArrayList<Integer> iterLayout = new ArrayList<>();
        if (curLayoutId == -1) {
            if (productGroup.equals("GROUP_CALENDAR")) {
                // Offset 0, or a first layout with several photos, searches all layouts. Odd
                // offsets use the odd set, except calendar4, which uses the even set.
                if (orderOffset == 0 || borderSet.layouts.get(0).imgPos.size() > 1) {
                    iterLayout.clear();
                    for (int i = 0; i < layoutNum; i++) {
                        iterLayout.add(i);
                    }
                } else if (orderOffset % 2 == 1) {
                    iterLayout.clear();
                    if (productName.equals("calendar4")) {
                        for (int layoutId: curLayoutSetEven) {
                            iterLayout.add(layoutId);
                        }
                    } else {
                        for (int layoutId: curLayoutSetOdd) {
                            iterLayout.add(layoutId);
                        }
                    }
                } else {
                    iterLayout.clear();
                    for (int layoutId: curLayoutSetEven) {
                        iterLayout.add(layoutId);
                    }
                }
                layoutNum = iterLayout.size();
            } else {
                iterLayout.clear();
                for (int i = 0; i < layoutNum; i++) {
                    iterLayout.add(i);
                }
            }
        } else {
	        if (curLayoutId >= layoutNum) {
	        	// An out-of-range id wraps, so 7 with 5 layouts becomes 2.
	        	curLayoutId = curLayoutId % layoutNum;
	        }
	        iterLayout.clear();
	        iterLayout.add(curLayoutId);
            layoutNum = 1;
        }

	    // A multi-photo current layout overrides both the requested id and the calendar sets.
	    if (keepLayout && curLayout.imgPos.size() > 1) {
		    iterLayout.clear();
		    iterLayout.add(frameItem.layoutId);
		    layoutNum = 1;
	    }

        int idx = -1;
        boolean foundSameLayout = false;
        for (int index = 0; index < layoutNum; index++) {
            idx = iterLayout.get(index);
            String imgCombCompare = "";
            // Only the characters at even positions of the type string are compared, so a type of
            // length 5 yields a 3-letter key from positions 0, 2 and 4.
            for (int i = 0; i < borderSet.layouts.get(idx).type.length(); i+=2) {
                imgCombCompare += borderSet.layouts.get(idx).type.charAt(i);
            }

            float layoutDiff = 0;   // get most similar layout
            for (int i = 0; i < borderSet.layouts.get(idx).imgPos.size(); i++) {
                if (i >= imgPhotoFit.size()) continue;
                // The 1e-3 keeps a zero height from dividing by zero; a 300x200 slot gives about
                // 1.5. Slots beyond the photos supplied are skipped, not penalised.
                float wh = borderSet.layouts.get(idx).imgPos.get(i).w / (borderSet.layouts.get(idx).imgPos.get(i).h + 1e-3f);
                layoutDiff += Math.abs(imgPhotoFit.get(i) - wh);
            }

            diffArr.add(layoutDiff);

            if (imgComb.equals(imgCombCompare)) index1.add(idx);
            if (imgCombCompare.contains("S")) index3.add(idx);

            if (keepLayout) continue;

            if (force) {
                if (curLayout.type.equals(borderSet.layouts.get(idx).type)) {
                    foundSameLayout = true;
                    break;
                }
            }
        }

        // the user's layout only counts when the same layout type was found
        if (!foundSameLayout) {
            // The user's layout is reported only when force found a layout of the same type;
            // keepLayout always leaves it at -1.
            idx = -1;
        }

	    // This throws if diffArr is empty, so at least one layout must be examined.
	    float minDiff = Collections.min(diffArr);
        for (int i = 0; i < diffArr.size(); i++) {
            if (Math.abs(diffArr.get(i) - minDiff) <= AppInfo.aspectFitEps) {
                index2.add(i);
            }
        }
        // find common
        index1.retainAll(index2);

        int fitId = -1;
        if (index1.size() > 0) {
            // orderOffset cycles through equal candidates: with 3 matches and offset 4, the second
            // match is used. orderOffset must not be negative.
            fitId = index1.get(orderOffset % index1.size());
        }

        int lastId;
        if (index3.size() > 0) {
            lastId = index3.get(orderOffset % index3.size());
        } else {
            // With no layout whose key contains "S", the last layout examined is used.
            lastId = iterLayout.get(layoutNum-1);
        }

        // A "bestfit" border reports no fit and no user layout, only lastId.
        if (bestFitBorder(borderSet.imagePure)) {
        	fitId = -1;
        	idx = -1;
        }

        return new FitResult(fitId, idx, lastId);
    }

    void updateBorderPreset(int curFrameOrder, boolean extend, boolean first) {
    	// border preset for cover, back
	    if (curFrameOrder  <= 0) {
	    	if (curBorderInfoCover.size() > 0 && !curBorderInfo.equals(curBorderInfoCover)) {
			    curBorderInfo = curBorderInfoCover;
			    updateBorder = true;
		    }
	    } else if (curFrameOrder+1 == pageNumMax) {
	    	if (curBorderInfoBack.size() > 0 && !curBorderInfo.equals(curBorderInfoBack)) {
	    		curBorderInfo = curBorderInfoBack;
	    		updateBorder = true;
		    }
	    } else {
		    if (curBorderInfoPage.size() > 0 && !curBorderInfo.equals(curBorderInfoPage)) {
			    curBorderInfo = curBorderInfoPage;
			    updateBorder = true;
		    }
	    }

	    if (updateBorder) {
            updateBorderSet();
            if (mAdapter != null) {
                // RecyclerView adapters must be notified on the UI thread.
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
	        }
	        if (upload && extend && forceKeepBorderUI) {
	            if (first) prepareFrameCallback();
	        } else {
                if (first) prepareFrameCallback();
	        }
	    } else {
		    if (first) prepareFrameCallback();
	    }
    }

	void updateBorderSet() {
		// get default set
		String[] defaultSet;

		int defaultNum;

		ArrayList<BorderColorInfo.BorderColor> bset = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        defaultSet = bset.get(defaultBorder).set;
		// A setNum of -1 means the whole default set counts.
		if (bset.get(defaultBorder).setNum == -1) {
            defaultNum = defaultSet.length;
        } else {
		    defaultNum = bset.get(defaultBorder).setNum;
        }

		if (curBorderInfo.equals(curBorderInfoPage)) {  // use page set
			// An empty page set keeps the default set.
			if (bset.get(defaultBorder).pageSet.length != 0) {
				defaultSet = bset.get(defaultBorder).pageSet;

				if (bset.get(defaultBorder).pageSetNum == -1) {
					defaultNum = defaultSet.length;
				} else {
					defaultNum = bset.get(defaultBorder).pageSetNum;
				}
			}
		}

		curBorderSet = new BorderSet();
		ArrayList<Integer> set = new ArrayList<>();

		// The default set's order is kept, and only the first border with each name is used.
		// Unknown names are skipped.
		for (int i = 0; i < defaultSet.length; i++) {
			// add default set
			for (int j = 0; j < curBorderInfo.size(); j++) {
				if (curBorderInfo.get(j).imagePure.equals(defaultSet[i])) {
					set.add(j);
					break;
				}
			}
		}

		// Falling back to index 0 assumes curBorderInfo has at least one entry.
		if (set.size() == 0) {    // no default, use first
			set.clear();
			set.add(0);
		}

		curBorderSet.set = set;
		curBorderSet.setNum = defaultNum;
	}

	void switchFrame(boolean toSelect) {
		// drawing blocks re-entry until the frame is drawn; it is set before prepareFrame.
		if (drawing) return;

		if (!upload) {
	        // The spinner starts only on the first switch or once switchDiff reaches the
	        // threshold.
	        if (switchStart == 0 || switchDiff >= AppInfo.spinnerThreshold) {
                Main.mSpinner.start();
	        }
			switchStart = System.currentTimeMillis();
		}

		if (toSelect) {
			focusFrame = curFrameOrder;
			for (int i = 0; i < canvasNum; i++) {
				// If no canvas holds curFrameOrder, curCanvas keeps its previous value.
				List<Integer> candidates = Arrays.asList(frameInCanvas.get(i));
				if (candidates.indexOf(curFrameOrder) != -1) {
					curCanvas = i;
					break;
				}
			}

			frameSet = frameInCanvas.get(curCanvas);
		} else {
			frameSet = frameInCanvas.get(curCanvas);
			// Without a selection, focus goes to the last frame of the canvas.
			focusFrame = frameSet[frameSet.length-1];
		}

		drawing = true;
		updateAllFrames = true;
		frameSetIndex = 0;
		// Drawing always begins at the first frame of the canvas.
		curFrameOrder = frameSet[frameSetIndex];
		Main.localStorageW.putInt(productName + "LatestFrame", curFrameOrder);
		prepareFrame(false);    // Decide if this frame need to reset border RecyclerView
	}

	void prepareFrame(boolean forceUI) {
		// next or switch frame or prepare page with new border, preview
		if (frameSetIndex != frameSet.length-1 && !forceUI) {
			updateBorderPreset(curFrameOrder, false, true);
		} else {
            updateBorderPreset(curFrameOrder, true, true);
		}
	}


	void prepareFrameCallback() {
		// frameItem must be refreshed before drawFrame reads it.
		frameItem = frameList.get(curFrameOrder);
		drawFrame(false);
	}

    /** Draws the border of the current frame and prepares its texts and add-on image */
    void drawFrame(boolean keepFocus) {
        txtId = 0;

        // Extend ratios of canvas products by layout
        if (canvasCrop) {
            // The crop ratios depend on layout sid, and unlisted sids keep the previous values.
            // Index 0 is the kept share of the image and index 1 scales the vertical margin into
            // the horizontal one. A non-zero index 2 swaps which axis gets which margin. For
            // example, with a base ratio of 0.8 the formula below gives 2.4 / 2.6 ≈ 0.923.
            switch (frameItem.layout.sid) {
                case 8020:
                case 8022:
                case 8023:
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_S;
                    canvasExtendRatio[1] = 1.0f;
                    canvasExtendRatio[2] = 0.0f;
                    break;
                case 8021:
                case 8024:
                case 8025:
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_S * 3.0f / (AppInfo.canvas2_ratio_S * 2.0f + 1.0f);
                    canvasExtendRatio[1] = 1.0f;
                    canvasExtendRatio[2] = 0.0f;
                    break;
                case 8040:
                case 8044:
                case 8046:
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_L;
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 1.0f;
                    break;
                case 8041:
                case 8045:
                case 8047:
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_L;
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 0.0f;
                    break;
                case 8043:
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_L * 3.0f / (AppInfo.canvas2_ratio_L * 2.0f + 1.0f);
                    canvasExtendRatio[1] = 0.9817f;
                    canvasExtendRatio[2] = 0.0f;
                    break;
                case 8042:
                case 8050:
                case 8051:
                    canvasExtendRatio[0] = AppInfo.canvas2_ratio_S * 3.0f / (AppInfo.canvas2_ratio_S * 2.0f + 1.0f);
                    canvasExtendRatio[1] = 1.0186f;
                    canvasExtendRatio[2] = 0.0f;
                    break;
                default:
                    break;
            }
        }

        // Without keepFocus the last image box gets focus, which is -1 if the frame has no image
        // areas.
        focusImage = keepFocus ? imgId : frameItem.imgAreas.size() - 1;

        FrameModels.Layout layout = frameItem.layout;
        borderToOutline(layout, -1);

        // Text is only prepared for the frame that has focus. The scroll range is one unit height
        // per text entry.
        if (focusFrame == curFrameOrder) {
            prepareText();
            textScroll = new int[]{0, textContentUnitHeight * frameItem.contentTxt.size()};
        }
        frameItem.checked = true;
        // -1 means no image is on the canvas yet.
        curCtxIndex = -1;

        // Find the border used by this layout
        int borderId = 0;
        boolean found = false;
        // The first match wins. When the layout has no borderName, it is matched by its image
        // against each border's layouts. The inner break only leaves the inner loop, so the found
        // check stops the outer one.
        for (int b = 0; b < curBorderInfo.size(); b++) {
            if (layout.borderName.length() == 0) {
                ArrayList<FrameModels.Layout> layouts = curBorderInfo.get(b).layouts;
                for (int l = 0; l < layouts.size(); l++) {
                    if (layout.image.equals(layouts.get(l).image)) {
                        borderId = b;
                        found = true;
                        break;
                    }
                }
            } else if (layout.borderName.equals(curBorderInfo.get(b).imagePure)) {
                borderId = b;
                found = true;
                break;
            }
            if (found) {
                break;
            }
        }

        // This reads index 0 when nothing matched, so curBorderInfo must not be empty.
        boolean useNet = curBorderInfo.get(borderId).net == 1;
        if (!found) {
            // canvas8 does not show an alert. It clears drawing, switches to border 0 and returns
            // before anything is loaded.
            if (productName.equals("canvas8")) {
                drawing = false;
                switchBorder(0);
                return;
            }
            new Alert("alert").setMsgId(R.string.image_preview_net_border_not_found).show();
            // Unmatched borders fall back to a network border using border 0's entry.
            useNet = true;
        }

        frameItem.borderId = borderId;
        frameItem.borderImg = new FrameModels.FrameModel.BorderImg(useNet, getBorderName(useNet, layout.image));

        String imagePure = curBorderInfo.get(borderId).imagePure;
        // && binds tighter than ||, so this reads (calendar group and not the first frame) or a
        // calendar border or a "yearcal" border.
        boolean useAddOn = productGroup.equals("GROUP_CALENDAR") && curFrameOrder > 0
                || curBorderInfo.get(borderId).useCalendar == 1 || imagePure.contains("yearcal");

        String addOnName = "";
        if (useAddOn) {
            int year;
            int month;
            String lunarFlag;
            String prefix;

            if (productGroup.equals("GROUP_CALENDAR")) {
                year = AppInfo.calendarInfo.startYear;
                if (!productName.equals("calendar3") && !productName.equals("calendar4")) {
                    // Here two frames share one month because Math.round rounds halves up. Frame
                    // order 1 and 2 both give startMonth, and order 3 gives startMonth + 1. For
                    // calendar3 and calendar4 each frame is its own month.
                    month = AppInfo.calendarInfo.startMonth + Math.round(curFrameOrder / 2.0f) - 1;
                } else {
                    month = AppInfo.calendarInfo.startMonth + curFrameOrder - 1;
                }

                int typeIndex;
                // Layout images that start with "valreto" carry their type code at characters 18
                // to 22, and other images at 10 to 12. substring throws if the name is shorter.
                // Old types past index 3 are clamped to 3, and unknown codes fall back to 0.
                if (layout.image.substring(0, 7).equals("valreto")) {
                    typeIndex = Arrays.asList(AppInfo.calendarInfo.typeNameOld).indexOf(layout.image.substring(18, 22));
                    if (typeIndex > 3) {
                        typeIndex = 3;
                    }
                } else {
                    typeIndex = Arrays.asList(AppInfo.calendarInfo.typeName).indexOf(layout.image.substring(10, 12));
                }
                if (typeIndex == -1) {
                    typeIndex = 0;
                }

                prefix = AppInfo.calendarInfo.prefix[typeIndex];
                addOnInfo = new float[]{AppInfo.calendarInfo.xPos[typeIndex], AppInfo.calendarInfo.yPos[typeIndex], 1.0f};
                lunarFlag = AppInfo.calendarInfo.useLunar ? "C" : "D";

                // Months past 12 roll into the next year. For example, startMonth 11 on frame
                // offset 3 gives 14, which becomes month 2 of year + 1. Only this calendar-group
                // branch wraps.
                while (month > 12) {
                    month -= 12;
                    year++;
                }
            } else if (curBorderInfo.get(borderId).useCalendar == 1) {
                // The border's imagePure must start with six digits, a year then a month.
                // Otherwise parseInt throws NumberFormatException.
                year = Integer.parseInt(imagePure.substring(0, 4));
                month = Integer.parseInt(imagePure.substring(4, 6));

                int calType = -1;
                switch (layout.image.substring(4, 8)) {
                    case "9261": calType = 0; break;
                    case "9262": calType = 1; break;
                    case "9263": calType = 2; break;
                    case "9264": calType = 3; break;
                    case "9265": calType = 4; break;
                    default: break;
                }

                if (calType == 0 || calType == 1 || calType == 2) {
                    addOnInfo = new float[]{0.0f, -12.0f, 0.84f};
                    prefix = "Back";
                } else if (calType == 3) {
                    addOnInfo = new float[]{97.0f, 1902.0f, 0.84f};
                    prefix = "Square";
                } else if (calType == 4) {
                    addOnInfo = new float[]{77.0f, 1270.0f, 0.84f};
                    prefix = "Landscape";
                } else {
                    prefix = "";
                }
                lunarFlag = "C";
            } else {
                // Year and month are zero-padded to 4 and 2 digits, so year 7 and month 3 give
                // "cal_000703.png".
                addOnName = "cal_" + String.format("%04d", AppInfo.calendarInfo.startYear)
                        + String.format("%02d", AppInfo.calendarInfo.startMonth) + ".png";
                addOnInfo = new float[]{31.0f, 66.0f, 1.0f};
                lunarFlag = "";
                year = 0;
                month = 0;
                prefix = "";
            }

            // "Back" gives "Back_<year><MM>.png". Other prefixes give
            // "<prefix>_<year>_<MM>_<flag>_text.png", and Square always uses flag "D".
            if (addOnName.length() == 0) {
                String baseName = prefix + "_" + year;
                if (prefix.equals("Back")) {
                    addOnName = baseName + String.format("%02d", month) + ".png";
                } else {
                    String textFlag = prefix.equals("Square") ? "D" : lunarFlag;
                    addOnName = baseName + "_" + String.format("%02d", month) + "_" + textFlag + "_text.png";
                }
            }
            frameItem.addOnImg = "addOn/" + addOnName;
        } else {
            frameItem.addOnImg = "";
        }

        // The border loads off the calling thread. frameItem's fields are read when the thread
        // runs, not when it starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCanvas.loadBorder(frameItem.borderImg.net, frameItem.borderImg.name, frameItem.addOnImg);
            }
        }).start();
    }

    /** Called once the border is loaded; starts loading the images of the frame */
    void loadBorderDone() {
        imgId = 0;
        // This takes the first imgAreas.size() entries of contentImg, so contentImg must be at
        // least that long. -1 marks an empty box.
        imageSet = new int[frameItem.imgAreas.size()];

        for (int fix = 0; fix < imageSet.length; fix++)
            imageSet[fix] = frameItem.contentImg.get(fix);

        // loadImages, prepareImage and drawImage call each other once per image box, then
        // loadOutline runs after the last box. With no boxes, imageSet[0] throws.
        lastIdInFrame = frameItem.imgAreas.size() - 1;

        loadImages();
    }

    /** Get full border name */
    String getBorderName(boolean useNet, String imgUrl) {
        String rtnImgUrl = "";
        if (productName.equals("note1")) {
            switch (curFrameOrder) {
                // replace changes every "fold" in the name, not only the first.
                case 1: imgUrl = imgUrl.replace("fold", "foldc"); break;
                case 2: imgUrl = imgUrl.replace("fold", "foldb"); break;
            }
        }

        // Network borders live under borderPath, and local ones under "border/".
        rtnImgUrl = useNet ? borderPath + "/" + (imgUrl) : "border/" + imgUrl;

        return rtnImgUrl;
    }

    /** Prepositions for looping to set all photos on current frame */
    void loadImages() {
        int curId = imageSet[imgId];

        Util.updateLog("Load image #" + curId + " on frame #" + curFrameOrder + " image box #" + imgId);

        // If curId is -1, get image data from emptyImg
        // Otherwise get the corresponding image data from orig imgList
        if (curId != -1)
            imageItem = imageList.getById(imageSet[imgId]);
        else
            imageItem = emptyImage;

        mCanvas.loadImage(imageItem.URL);

        prepareImage();
    }

    /**
     * Prepare connected process to focus on current image
     * i.e. outlineBox, imageBox, and textBox
     */
    void prepareImage() {
        FrameModels.Layout layout = frameItem.layout;

        rotateImage(frameItem.rotateImg.get(imgId));
        drawImage(layout, 0, true);
    }

    /**
     * Load the image to do the imageBox calibration on canvas
     * 1. Fix orientation
     */
    void rotateImage(int fixId) {
        // Codes 1 and 3 are quarter turns, so width and height swap.
        if (fixId == 1 || fixId == 3) { // If image oirentation flip by 90 or 270 degrees...
            canvasParam.widthRot = imageItem.height;
            canvasParam.heightRot = imageItem.width;
        } else {
            canvasParam.widthRot = imageItem.width;
            canvasParam.heightRot = imageItem.height;
        }
        curCtxIndex = imgId;

        mCanvas.rotateImage(imageItem.exifOrientation, frameItem.rotateImg.get(curCtxIndex));

        // If this product is customized canvas...
        if (canvasCrop) {
            FrameModels.Layout.ImgPos imgPos = frameItem.layout.imgPos.get(imgId);
            // Taking the larger ratio makes the box cover the image. For example, a 100×50 box on
            // a 400×400 image gives 0.25 and 0.125, so 0.25 is used and the visible area is
            // 400×200.
            float ratio = imgPos.w / canvasParam.widthRot; // Init with width fitting

            // Determine if using original wdith fitting or height fitting
            ratio = ratio > imgPos.h / canvasParam.heightRot ?
                    ratio : imgPos.h / canvasParam.heightRot;

            float imgWidth = imgPos.w / ratio;
            float imgHeight = imgPos.h / ratio;

            // Use the larger side
            imgWidth = imgWidth < imgHeight ? imgHeight : imgWidth;
            // The crop is squared on its larger side, 400×400 in that example.
            imgHeight = imgWidth;

            // Extend
            float vertical = imgHeight * (1 - canvasExtendRatio[0]) / 2;
            float horizontal = vertical * canvasExtendRatio[1];

            if (canvasExtendRatio[2] == 0) {
                canvasExtend[0] = (int) Math.ceil(vertical);
                canvasExtend[1] = (int) Math.ceil(horizontal);
            } else {
                canvasExtend[0] = (int) Math.ceil(horizontal);
                canvasExtend[1] = (int) Math.ceil(vertical);
            }
        }
    }

    void drawImage(FrameModels.Layout layout, int fixImgPos, boolean fixAccess) {
        boolean outOfBounds = false;
        int wi, hi;
        float wm, hm;

        if (curCtxIndex != imgId) {
            rotateImage(frameItem.rotateImg.get(imgId));
        }

        // The usable area leaves out the margin on both sides of each axis.
        wi = canvasParam.widthRot - canvasExtend[0] * 2;
        hi = canvasParam.heightRot - canvasExtend[1] * 2;

        wm = layout.imgPos.get(imgId).w;
        hm = layout.imgPos.get(imgId).h;

        // When ratio > ratio2 the box is relatively wider, so the crop takes the full width and
        // trims the height. For example, with wi = hi = 400 and a 200×100 box, y = 100 and hf =
        // 200, which keeps the box's 2:1 shape.
        float ratio = wm / wi;
        float ratio2 = hm / hi;

        ArrayList<FrameModels.FrameModel.TransformImg> transImgList = frameItem.transformImg;
        // The list is padded with nulls up to imgId so that get and set at imgId are in range.
        for (int k = 0; k <= imgId; k++) {
            if (k > transImgList.size() - 1) {
                transImgList.add(null);
            }
        }

        // Recalculate the fitted size for canvas products with an existing transform
        if (productName.equals("canvas2") || productName.equals("canvas4") ||
                productName.equals("canvas8")) {
            if (transImgList.get(imgId) != null) {

                FrameModels.FrameModel.TransformImg tmpTransImg = transImgList.get(imgId);

                if (ratio > ratio2) {
                    tmpTransImg.wf = wi;
                    tmpTransImg.hf = hi - Math.round((hi - hm / ratio) / 2) * 2;
                } else {
                    tmpTransImg.wf = wi - Math.round((wi - wm / ratio2) / 2) * 2;
                    tmpTransImg.hf = hi;
                }

                // r scales the stored crop width to the newly fitted width.
                tmpTransImg.r = tmpTransImg.wf / tmpTransImg.w;

                transImgList.set(imgId, tmpTransImg);
                frameItem.transformImg = transImgList;

                // If transformed image invalid, forced recalculation
                if (tmpTransImg.x < canvasExtend[0] || tmpTransImg.x + tmpTransImg.w > tmpTransImg.wo - canvasExtend[0] ||
                        tmpTransImg.y < canvasExtend[1] || tmpTransImg.y + tmpTransImg.h > tmpTransImg.ho - canvasExtend[1]) {
                    outOfBounds = true;
                }
            }
        }

        // Reset the transform when forced, missing, or out of bounds
        if (fixImgPos == 2 || (fixImgPos == 0 && transImgList.get(imgId) == null) || outOfBounds) {
            FrameModels.FrameModel.TransformImg transImg = new FrameModels.FrameModel.TransformImg(0, 0, 0, 0, 0, 0, 0, 0, 1);

            if (ratio > ratio2) {
                transImg.x = 0;
                transImg.y = Math.round((hi - hm / ratio) / 2);
                transImg.wf = wi;
                transImg.hf = hi - transImg.y * 2;
            } else {
                transImg.x = Math.round((wi - wm / ratio2) / 2);
                transImg.y = 0;
                transImg.wf = wi - transImg.x * 2;
                transImg.hf = hi;
            }
            transImg.wo = canvasParam.widthRot;
            transImg.ho = canvasParam.heightRot;
            transImg.w = transImg.wf;
            transImg.h = transImg.hf;
            transImg.r = 1;

            // The offsets are measured inside the margins, so they are shifted into full-image
            // coordinates.
            transImg.x += canvasExtend[0];
            transImg.y += canvasExtend[1];

            transImgList.set(imgId, transImg);
            frameItem.transformImg = transImgList;
        }

        FrameModels.FrameModel.TransformImg trans = transImgList.get(imgId);

        FrameModels.Layout.ImgPos pos = layout.imgPos.get(imgId);

        // Draw image
        mCanvas.drawImage(new float[]{trans.x, trans.y, trans.x + trans.w, trans.y + trans.h},
                new float[]{pos.x, pos.y, pos.x + pos.w, pos.y + pos.h});

        if (fixAccess) {
            if (imgId == lastIdInFrame) { // Reset imgId to the focused image
                imgId = focusImage;
                loadOutline();
            } else { // If there's still something left on this frame...
                imgId++;
                loadImages();
            }
        }
    }

    /**
     * Fills missing text entries and default colors of the current frame
     */
    void prepareText() {
        FrameModels.Layout layout = frameItem.layout;

        ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt;
        ArrayList<FrameModels.Layout.TextPos> txtPos = layout.textPos;

        contentTxt = frameItem.contentTxt;

        // Special case:
        //  no text yet on a frame with a single image and a single text box
        if ((contentTxt.size() == 0) && (layout.imgPos.size() == 1) && (txtPos.size() == 1)) {
            String txtAlign = txtPos.get(0).orientation != 0 ? "1" : "0";

            if (productName.equals("book5")) {
                // For book5 the last frame gets "2"... correction: the last frame gets "1", middle
                // frames get "2", and the first frame keeps its orientation-based value.
                txtAlign = curFrameOrder == frameList.size() - 1 ? "1" : curFrameOrder > 0 && curFrameOrder < frameList.size() - 1 ? "2" : txtAlign;
            }

            if(productName.equals("photosticker")) {
                txtAlign = "2";
            }

            int size[] = txtPos.get(0).size;
            // A non-null applyFont is used as is. Otherwise the middle size is chosen, index 1 of
            // 3 sizes or index 2 of 4.
            final FontInfo applyfont = applyFont == null ? new FontInfo() : applyFont;

            if (applyFont == null) {
                applyfont.size = size[(int) Math.floor(size.length / 2f)];
                applyfont.font = ImagePreview.this.defaultFont;
                applyfont.color = "";
                applyfont.align = txtAlign;
            }

            ImageModels.ImageModel imgItem = frameItem.contentImg.get(0) == -1 ? emptyImage :
                    imageList.getById(frameItem.contentImg.get(0));
            String defaultText = "";
            defaultText = useDate ? imgItem.text + " " : "";
            // A non-empty applyText overrides the date text, and applyText must not be null.
            defaultText = applyText.length() > 0 ? applyText : defaultText;

            // Set new content text
            contentTxt = new ArrayList<>();
            // minBy gets the distance from the wanted size, so it picks the allowed size closest
            // to it.
            contentTxt.add(new FrameModels.FrameModel.ContentTxt(defaultText, applyfont.font, minBy(txtPos.get(0).size, new listCallbackInt() {
                @Override
                public int callback(int obj) { return Math.abs(obj - applyfont.size); }
            }), applyfont.color, applyfont.align));

            frameItem.contentTxt = contentTxt;
        } else {
            // Padded lines use applyText and never the date text.
            if (contentTxt.size() < txtPos.size()) { // Pad missing text lines
                for (int i = contentTxt.size(); i < txtPos.size(); i++) {
                    String txtAlign = txtPos.get(i).orientation == 0 ? "0" : "1";

                    if (productName.equals("book5")) {
                        txtAlign = curFrameOrder == frameList.size() - 1 ? "1" : curFrameOrder > 0 && curFrameOrder < frameList.size() - 1 ? "2" : txtAlign;
                    }

                    if (productName.equals("photosticker")) {
                        txtAlign = "2";
                    }

                    int size[] = txtPos.get(i).size;
                    final FontInfo applyfont = applyFont == null ? new FontInfo() : applyFont;

                    if (applyFont == null) {
                        applyfont.size = size[(int) Math.floor(size.length / 2f)];
                        applyfont.font = ImagePreview.this.defaultFont;
                        applyfont.color = "";
                        applyfont.align = txtAlign;
                    }

                    contentTxt.add(new FrameModels.FrameModel.ContentTxt(applyText, applyfont.font, minBy(txtPos.get(i).size, new listCallbackInt() {
                        @Override
                        public int callback(int obj) { return Math.abs(obj - applyfont.size); }
                    }), applyfont.color, applyfont.align));
                }
                // This is the same list the lines were added to.
                contentTxt = frameItem.contentTxt;
            }
        }

        // filling text with image text while text on frame is empty...
        if (layout.imgPos.size() == 1 && txtPos.size() == 1 && useDate &&
                frameItem.contentTxt.size() > 0 && frameItem.contentTxt.get(0).text.length() == 0 &&
                !frameItem.textEdited) {
            ImageModels.ImageModel imgItem = frameItem.contentImg.get(0) == -1 ? emptyImage :
                    imageList.getById(frameItem.contentImg.get(0));

            frameItem.contentTxt.get(0).text = imgItem.text + " ";
            frameItem.uploaded = false;
        }

        // Set font color
        for (int i = 0; i < txtPos.size(); i++) {
            // This equals h < 0, because a negative height marks vertical text.
            boolean isVertical = true ? txtPos.get(i).h < 0 : false;
            // contentTxt must have at least txtPos.size() entries, which the padding above
            // ensures.
            String myColor = contentTxt.get(i).color;

            // Only empty colors are filled in. Vertical text outside the photo sticker group gets
            // fontColor[8], and everything else gets fontColor[0].
            if (myColor.length() == 0) {
                if (isVertical && !productGroup.equals("GROUP_PHOTOSTICKER")) {
                    contentTxt.get(i).color = AppInfo.fontColor[8];
                } else {
                    contentTxt.get(i).color = AppInfo.fontColor[0];
                }
            }
        }
    }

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
        if (badFile && outputSize <= fileSizeLimit && !Main.localStorage.getBoolean("AppReseted", false)) {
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
                                        // to switchFrameWhenReady (drawing is released 10 ms after
                                        // the draw). frameSet is Integer[] so that
                                        // Arrays.asList yields a list of the values and indexOf
                                        // compares them.
                                        frameSetIndex++;
                                        if ((frameSetIndex < frameSet.length) && Arrays.asList(frameSet).indexOf(uploadFrameOrder) != -1) {
                                            curFrameOrder = frameSet[frameSetIndex];
                                            focusFrame = curFrameOrder;
                                            prepareFrame(true);
                                        } else {
                                            switchFrameWhenReady();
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
            model_name    += frameList.get(i).model_name.get(0);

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
            date_time       += (productName.equals("canvas7")) ? (Main.localStorage.getString(productName + "lightSource", "white").equals("white") ? 0 : 1) : frameList.get(i).date_time.get(0);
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
                        caption         += String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f,%.6f", tCoord.x / advRatio, tCoord.y / advRatio, adjW, adjH, (imgRotate * Math.PI / 2));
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
                        caption          += String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f,%.6f,%d,%d,%d,%d,%s,%d", tCoord.x / advRatio, tCoord.y / advRatio, adjW, adjH, (imgRotate * Math.PI / 2), fCoord.brightness, fCoord.contrast, fCoord.saturation, fCoord.temperature, fCoord.type, fCoord.strength);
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

    void initFooterPicker () {
        LinearLayout footer = mView.findViewById(R.id.image_preview_footerLeft);
        TextView tv = mView.findViewById(R.id.image_preview_footerLeftText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        // Calendars and books get no count picker. initFooter gives their footer a rearrange
        // action instead.
        if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) {
            return;
        }

        final ArrayList<String> countPickerItem = new ArrayList<>();

        // Item i holds the value i + 1, so the choices run from 1 to pageNumMax - 1. When
        // pageNumMax is 1 or less, the list is empty.
        for (int i = 1; i < pageNumMax; i++) {
            countPickerItem.add(Integer.toString(i));
        }

        // The starting index is count - 1 because item 0 holds the value 1.
        mCountPicker = new Picker(getContext(), countPickerItem, getString(R.string.image_preview_countPickerTitle), frameItem.count - 1);
        String makeType, makeUnit;

        switch (productGroup) {
            case "GROUP_PHOTO":
                makeType = getString(R.string.image_preview_makeTypePhoto);
                makeUnit = getString(R.string.image_preview_makeUnitPhoto);
                break;
            case "GROUP_MAGNET":
                makeType = getString(R.string.image_preview_makeTypeOther);
                makeUnit = getString(R.string.image_preview_makeUnitMagnet);
                break;
            case "GROUP_PHOTOSTICKER":
                makeType = getString(R.string.image_preview_makeTypeOther);
                makeUnit = getString(R.string.image_preview_makeUnitSticker);
                break;
            default:
                //other
                makeType = getString(R.string.image_preview_makeTypeOther);
                makeUnit = getString(R.string.image_preview_makeUnitMagnet);
        }

        // initFooter writes the same label, so both places must stay in step.
        tv.setText(makeType + " " + countNum + " " + makeUnit);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                mCountPicker.mPicker.performClick();
            }
        });

        final String finalMakeType = makeType;
        final String finalMakeUnit = makeUnit;
        mCountPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int position) {
                // Selections are ignored while drawing is set, for example after a switch-image
                // confirm has started leaving the page.
                if (!drawing) {
                    countNum = Integer.parseInt(countPickerItem.get(position));
                    int c = frameItem.count;
                    // The new count is written before checkStock because that check sums counts
                    // from frameList. The old value c is put back when the check fails.
                    frameItem.count = countNum;

                    Util.updateLog("User change count to " + countNum + " for frame #" + curFrameOrder);
                    Util.NewLog("ImagePreview", "frame: " + curFrameOrder + "/num: " + countNum);

                    boolean updateOk = true;
                    // Only magnets are limited by stock. All other groups accept any picked count.
                    if (productGroup.equals("GROUP_MAGNET")) {
                        updateOk = checkStock();
                    }

                    if (updateOk) {
                        if (productGroup.equals("GROUP_KEYCHAIN")) {
                            // Keychain frames come in pairs: an even index pairs with the next one
                            // and an odd index with the one before. Both halves must carry the
                            // same count, so an even curCanvas needs frameList to hold curCanvas +
                            // 1.
                            if (curCanvas % 2 == 0) {
                                frameList.get(curCanvas + 1).count = frameItem.count;
                            } else {
                                frameList.get(curCanvas - 1).count = frameItem.count;
                            }
                        }
                        tv.setText(finalMakeType + " " + countNum + " " + finalMakeUnit);
                        renderHeader();
                    } else {
                        frameItem.count = c;
                    }
                }
            }
        });

        footer.addView(mCountPicker);
        // The picker is sized to nothing so it stays invisible. Taps on the footer open it through
        // performClick.
        mCountPicker.setPickerSize(0, 0);
    }

    boolean checkStock () {
        // There are four buckets, one per magnet border. Every borderId must be in 0..3 and
        // AppInfo.magnetStock must hold at least four entries, or the indexing throws.
        int[] mcount = new int[]{0, 0, 0, 0};
       FrameModels.FrameModel f;

        for (int i = 0; i < frameList.size(); i++) {
            f = frameList.get(i);
            int n = f.count;
            mcount[f.borderId] += n;
        }

        boolean stockOk = true;
        for (int i = 0; i < 4; i++) {
            if (mcount[i] > AppInfo.magnetStock[i]) {
                stockOk = false;
                Util.updateLog("Magnet #" + i + " number exceed available value");
                new Alert("alert")
                        .setMsgId(R.string.image_preview_magnet_stock_overflow)
                        .show();
                // Stops at the first border over stock, so only one alert is shown.
                break;
            }
        }

        return stockOk;
    }

    /**
     * Same check as checkStock, but the frame at curFrameOrder is counted under the proposed
     * borderId instead of its own. This tests a border change before it is applied. For example, a
     * frame with count 2 moving from border 1 to border 0 shifts 2 from bucket 1 to bucket 0.
     */
    boolean checkStockSingle (int borderId) {
        int[] mcount = new int[]{0, 0, 0, 0};
        FrameModels.FrameModel f;

        for (int i = 0; i < frameList.size(); i++) {
            f = frameList.get(i);
            int n = f.count;
            if (i == curFrameOrder) {
                mcount[borderId] += n;
            } else {
                mcount[f.borderId] += n;
            }
        }

        boolean stockOk = true;
        for (int i = 0; i < 4; i++) {
            if (mcount[i] > AppInfo.magnetStock[i]) {
                stockOk = false;
                Util.updateLog("Magnet #" + i + " number exceed available value");
                new Alert("alert")
                        .setMsgId(R.string.image_preview_magnet_stock_overflow)
                        .show();
                break;
            }
        }

        return stockOk;
    }

    void initRecyclerView () {
        mRecyclerView = mView.findViewById(R.id.image_preview_border_bar);
        mRecyclerView.setHasFixedSize(true);
        // One span in the default vertical orientation gives a single column. The filter bars
        // below use a single horizontal row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        mAdapter = new BorderBarAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // With no item animator, adapter updates redraw rows without the default change
        // animations.
        mRecyclerView.setItemAnimator(null);

        // Filter bars exist only when filters are enabled. Otherwise mAdapterF stays null, which
        // the filter tab checks before refreshing.
        if (AppInfo.filterEnable) {
            mRecyclerViewF = mView.findViewById(R.id.image_preview_filter_bar);
            mRecyclerViewF.setHasFixedSize(true);
            mRecyclerViewF.setLayoutManager(new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false));
            mAdapterF = new FilterBarAdapter();
            mRecyclerViewF.setAdapter(mAdapterF);
            mRecyclerViewF.setItemAnimator(null);

            mRecyclerViewC = mView.findViewById(R.id.image_preview_filter_cat);
            mRecyclerViewC.setHasFixedSize(true);
            mRecyclerViewC.setLayoutManager(new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false));
            mAdapterC = new FilterCatAdapter();
            mRecyclerViewC.setAdapter(mAdapterC);
            mRecyclerViewC.setItemAnimator(null);
        }
    }

    void toggleBorderBar () {
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The animation is chosen from the old state and the flag is flipped afterwards.
                // Because this runs posted to the UI thread, the caller may still read the old
                // flag right after calling.
                if (borderBarVisible) {
                    mBorderBar.startAnimation(hideBorderBar);
                } else {
                    mBorderBar.startAnimation(showBorderBar);
                }
                if (!borderBarVisible) {
                    borderBarVisible = true;
                } else {
                    borderBarVisible = false;
                }
            }

        });
    }

    void renderHeader () {
        Header h = mView.findViewById(R.id.image_preview_header);
        String prevText = "", currentPageText = "";
        int total = 0;
        for (int i=0; i<frameList.size(); i++) {
            total +=  frameList.get(i).count;
        }

        // Book and calendar headers show the number of images instead of the summed counts. If
        // pageNameList is empty, the title stays empty. A group not listed leaves prevText empty,
        // so the button text is empty.
        switch (productGroup) {
            case "GROUP_PHOTO":
                prevText = getString(R.string.image_preview_headerPrevA);

                if (pageNameList.length > 0) {
                    currentPageText = String.format(getString(R.string.image_preview_photoPage), pageNameList[curCanvas], canvasNum);
                }
                break;
            case "GROUP_BOOK":
                prevText = getString(R.string.image_preview_headerPrevB);
                total = imageList.size();
                if (pageNameList.length > 0) {
                    currentPageText = pageNameList[curCanvas];
                }
                break;
            case "GROUP_CALENDAR":
                prevText = getString(R.string.image_preview_headerPrevB);
                total = imageList.size();
                if (pageNameList.length > 0) {
                    currentPageText = pageNameList[curCanvas];
                }
                break;
            case "GROUP_PHOTOSTICKER":
                prevText = getString(R.string.image_preview_headerPrevD);

                if (pageNameList.length > 0) {
                    currentPageText = String.format(getString(R.string.image_preview_photoPage), pageNameList[curCanvas], canvasNum);
                }
                break;
            case "GROUP_CANVAS":
            case "GROUP_MAGNET":
                prevText = getString(R.string.image_preview_headerPrevC);

                if (pageNameList.length > 0) {
                    currentPageText = String.format(getString(R.string.image_preview_photoPage), pageNameList[curCanvas], canvasNum);
                }
                break;
            case "GROUP_KEYCHAIN":
                prevText = getString(R.string.image_preview_headerPrevC);
                // Keychain pairs are counted twice in the sum because both halves hold the same
                // count. For example, one pair at count 3 sums to 6, and the header shows 3.
                total = total / 2;

                if (pageNameList.length > 0) {
                    currentPageText = pageNameList[curCanvas];
                }
                break;
        }

        // prevText is a format string that takes the total as its argument.
        h.setPrevButton(String.format(prevText, total)).setTitle(currentPageText);
    }

    void initFooter () {
        boolean hasFilter = false;
        boolean hasImage = false;
        boolean hasLayout = false;
        int tabNum = 0;

        LinearLayout footer = mView.findViewById(R.id.image_preview_footer);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footer.getLayoutParams();
        lp.height = DimensionInfo.layout.footerHeight;

        final LinearLayout footerLeft = mView.findViewById(R.id.image_preview_footerLeft);
        lp = (LinearLayout.LayoutParams) footerLeft.getLayoutParams();

        int leftWidth;

        // The left part is narrower when filters are on, to leave room for the extra tab. For
        // example, a pageWidth of 1080 gives 270 with filters and 324 without.
        if (AppInfo.filterEnable) {
            leftWidth = Math.round(DimensionInfo.layout.pageWidth * 0.25f);
        } else {
            leftWidth = Math.round(DimensionInfo.layout.pageWidth * 0.3f);
        }

        lp.width = leftWidth;

        TextView tv = mView.findViewById(R.id.image_preview_footerLeftText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) {
            tv.setText(R.string.image_preview_rearrange);
            footerLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationModel.ButtonClick());
                    goRearrange();
                }
            });
        } else {
            String makeType, makeUnit;

            switch (productGroup) {
                case "GROUP_PHOTO":
                    makeType = getString(R.string.image_preview_makeTypePhoto);
                    makeUnit = getString(R.string.image_preview_makeUnitPhoto);
                    break;
                case "GROUP_MAGNET":
                    makeType = getString(R.string.image_preview_makeTypeOther);
                    makeUnit = getString(R.string.image_preview_makeUnitMagnet);
                    break;
                case "GROUP_PHOTOSTICKER":
                    makeType = getString(R.string.image_preview_makeTypeOther);
                    makeUnit = getString(R.string.image_preview_makeUnitSticker);
                    break;
                default:
                    //other
                    makeType = getString(R.string.image_preview_makeTypeOther);
                    makeUnit = getString(R.string.image_preview_makeUnitMagnet);
            }

            tv.setText(makeType + " " + countNum + " " + makeUnit);
        }


        // tabNum must equal the number of tab buttons added below, because each one gets an equal
        // share of the width. Border and rotation tabs are always added; filter, layout and image
        // tabs depend on these flags.
        switch (productGroup) {
            case "GROUP_PHOTO":
                tabNum = 5;
                hasFilter = true;
                hasImage = true;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_CALENDAR":
                tabNum = 5;
                hasFilter = true;
                hasImage = true;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_BOOK":
                tabNum = 5;
                hasFilter = true;
                hasImage = true;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_PHOTOSTICKER":
                tabNum = 5;
                hasFilter = true;
                hasImage = true;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_MAGNET":
                tabNum = 4;
                hasFilter = true;
                hasImage = false;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_CANVAS":
                tabNum = 4;
                hasFilter = true;
                hasImage = true;
                hasLayout = false;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_KEYCHAIN":
                tabNum = 3;
                hasFilter = true;
                hasImage = false;
                hasLayout = false;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            default:
                tabNum = 0;
                hasImage = true;
                hasLayout = true;
                break;
        }

        if (productGroup.equals("GROUP_CANVAS")) { // only canvas6 and canvas7 offer a layout selection
            if (productName.equals("canvas6") || productName.equals("canvas7")) {
                hasLayout = true;
                tabNum++;
            }
        }

        // For example, with a pageWidth of 1080, filters on and five tabs: (1080 - 270) / 5 = 162
        // px per tab.
        int tabLength = (DimensionInfo.layout.pageWidth - leftWidth) / tabNum;

        if (hasFilter) {
            final Button tabFilter = new Button(getContext(), R.string.image_preview_toggleFilterBar);
            tabFilter.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    if (imageItem.id == 99999) {
                        //default image does not need filter
                        Util.showToast(mView, getString(R.string.image_preview_empty_image_no_filter));
                        return;
                    }
                    // The first use of the filter tab is stored in local storage, which stops the
                    // animated label hint now and on later pages.
                    if (!Main.localStorage.getBoolean("filterUsed", false)) {
                        Main.localStorageW.putBoolean("filterUsed", true).apply();
                        tabFilter.setButtonTextAnimated(false);
                    }
                    // The border bar is closed before the filter bar is toggled, so the two are
                    // not open together.
                    if (borderBarVisible)
                        toggleBorderBar();
                    toggleFilterBar();
                    if (mAdapterF != null) {
                        Main.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapterF.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            footer.addView(tabFilter);
            tabFilter.setTag("tabFilter");
            tabFilter.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabFilter.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);

            // The animated label keeps drawing attention until the filter tab has been used once.
            if (!Main.localStorage.getBoolean("filterUsed", false)) {
                tabFilter.setButtonTextAnimated(true);
            }
        }

        Button tabBorderBar = new Button(getContext(), R.string.image_preview_toggleBorderBar);
        tabBorderBar.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                // With only one border there is nothing to choose, so the bar stays closed.
                if (curBorderInfo.size() > 1) {
                    toggleBorderBar();
                }
            }
        });
        footer.addView(tabBorderBar);
        tabBorderBar.setTag("tabBorderBar");
        tabBorderBar.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
        tabBorderBar.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);

        if (hasLayout) {
            Button tabLayout = new Button(getContext(), R.string.image_preview_switchLayout);
            tabLayout.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    // frameItem.borderId indexes curBorderInfo. Switching is offered only when
                    // that border has more than one layout.
                    if(curBorderInfo.get(frameItem.borderId).layouts.size() > 1) {
                        switchOrientation();
                    }
                }
            });
            footer.addView(tabLayout);
            tabLayout.setTag("tabLayout");
            tabLayout.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabLayout.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);
        }


        Button tabRotation = new Button(getContext(), R.string.image_preview_rotateImage);

        tabRotation.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                switchRotation();
            }
        });
        footer.addView(tabRotation);
        tabRotation.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
        tabRotation.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);

        if (hasImage) {
            Button tabImage;

            if (productGroup.equals("GROUP_CANVAS")) { // use different button text
                tabImage = new Button(getContext(), R.string.image_preview_switchImageFooter);
                // The canvas label uses unitFont scaled down, for example 40 px becomes 38 px.
                tabImage.setButtonTextStyle(Math.round(DimensionInfo.font.unitFont * 0.95f), R.color.white);
                tabImage.setListener(new Button.onClickListener() {
                    @Override
                    public void onClick() {
                        new Alert("confirm")
                                .setMsgId(R.string.image_preview_switchImage)
                                .setLeftButton(R.string.alert_cancel)
                                .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        Util.updateLog("User click switch image");
                                        // Setting drawing blocks count changes while leaving the
                                        // page. The first content image becomes the one to
                                        // replace.
                                        drawing = true;
                                        int replaceId = imageList.getById(frameItem.contentImg.get(0)).id;
                                        ImageModels.setReplaceIdSet(new int[]{replaceId});
                                        goPrev();
                                    }
                                }).show();
                    }
                });
            } else {
                tabImage = new Button(getContext(), R.string.image_preview_textInput);
                tabImage.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
                tabImage.setListener(new Button.onClickListener() {
                    @Override
                    public void onClick() {
                        // Text input opens only when the layout has text positions. Both
                        // visibility flags are reset first so the panel starts from a known state.
                        if (frameItem.layout.textPos.size() > 0) {
                            textSettingVisible = false;
                            textSettingAlreadyHidden = false;
                            toggleTextInput(true);
                        }
                    }
                });
            }
            footer.addView(tabImage);
            tabImage.setTag("tabText");
            tabImage.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);
        }

        // Set only after every tab has been added.
        footerInit = true;
    }

    /* toggle filter bar visible */
    void toggleFilterBar() {
        // All view work runs on the UI thread, and the flag also changes inside the runnable, so
        // two quick calls act in the order they were posted.
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(filterBarVisible) {
                    mFilterBar.startAnimation(hideFilterBar);
                    filterWrapper.setVisibility(View.GONE);
                    // Closing the bar clears the shared Picasso cache, so later loads through it
                    // miss the cache.
                    PicassoTool.clearCache(PicassoView.mPicasso);
                    if(mPageNumPicker != null) {
                        mPageNumPicker.setVisibility(View.VISIBLE);
                    }
                } else {
                    mFilterBar.startAnimation(showFilterBar);
                    filterWrapper.setVisibility(View.VISIBLE);
                    // The category is re-read from storage each time the bar opens, default 0.
                    // Only 0 (filters) and 1 (basic adjustments) refresh the bar.
                    filterCat = Main.localStorage.getInt("favoriteFilterCat",0);
                    if(mAdapterC != null) {  mAdapterC.notifyDataSetChanged();}
                    switch (filterCat) {
                        case 0:
                            updateFilterProgress(true);
                            break;
                        case 1:
                            updateBasicProgress(true);
                            break;
                    }
                    if(mPageNumPicker != null) {
                        mPageNumPicker.setVisibility(View.GONE);
                    }
                }
                // The flag flips only after the branch above has run, so the branch reads the
                // state from before this toggle: visible means hide, hidden means show.
                if(!filterBarVisible) {
                    filterBarVisible = true;
                } else {
                    filterBarVisible = false;
                }
            }
        });
    }

    /* update filterbar progress according to filter image model */
    void updateFilterProgress(boolean scroll) {
        FrameModels.FrameModel.FilterParams filterParams = frameItem.filterImg.get(imgId);
        // indexOf returns -1 if the stored name, default "Thumb", is not in filterType.
        int pos = java.util.Arrays.asList(AppInfo.filterType)
                .indexOf(Main.localStorage.getString("favoriteFilterF","Thumb"));
        // The first filterType entry means no filter. The strength wrapper is hidden, and the bar
        // keeps the stored favourite position.
        if(filterParams.type.equals(AppInfo.filterType[0])) {
            filterWrapper.setVisibility(View.GONE);
        } else {
            filterWrapper.setVisibility(View.VISIBLE);
            pos = java.util.Arrays.asList(AppInfo.filterType).indexOf(filterParams.type);
        }
        final int finalPosition = pos;
        // The bar is scrolled only when the list exists and the position is below the adapter's
        // item count.
        if(mRecyclerViewF != null && finalPosition < mAdapterF.getItemCount()) {
            if(scroll) {
                // Posting the scroll puts it behind work already queued on the list, so it runs
                // after pending layout.
                mRecyclerViewF.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.LayoutManager layoutManager = mRecyclerViewF.getLayoutManager();
                        layoutManager.scrollToPosition(finalPosition);
                    }
                });
            }
        }
        /* update progress */
        filterStrengthBar.setProgress(filterParams.strength);
        /* update progress text */
        filterText.clearAnimation();
        filterText.startAnimation(AnimationModel.TextHide());
    }

    /* update basic adjustment progress according to filter image model */
    void updateBasicProgress(boolean scroll) {
        FrameModels.FrameModel.FilterParams filterParams = frameItem.filterImg.get(imgId);
        int pos = java.util.Arrays.asList(AppInfo.basicType)
                .indexOf(Main.localStorage.getString("favoriteFilterB","Thumb"));
        if(filterParams.basicType.equals(AppInfo.basicType[0])) {
            filterWrapper.setVisibility(View.GONE);
        } else {
            filterWrapper.setVisibility(View.VISIBLE);
            pos = java.util.Arrays.asList(AppInfo.basicType).indexOf(filterParams.basicType);
        }
        final int finalPosition = pos;
        if(mRecyclerViewF != null && finalPosition < mAdapterF.getItemCount()) {
            if(scroll) {
                mRecyclerViewF.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.LayoutManager layoutManager = mRecyclerViewF.getLayoutManager();
                        layoutManager.scrollToPosition(finalPosition);
                    }
                });
            }
        }
        /* update progress */
        switch (filterParams.basicType) {
            case "Brightness":
                filterStrengthBar.setProgress(filterParams.brightness);
                break;
            case "Contrast":
                filterStrengthBar.setProgress(filterParams.contrast);
                break;
            case "Saturation":
                filterStrengthBar.setProgress(filterParams.saturation);
                break;
            case "Color":
                // "Color" is shown through the temperature field.
                filterStrengthBar.setProgress(filterParams.temperature);
                break;
        }
        /* update progress text */
        filterText.clearAnimation();
        filterText.startAnimation(AnimationModel.TextHide());
    }

    /* render and add canvasbox to wrapper */
    void renderBox() {
        FrameLayout wrapper = mView.findViewById(R.id.image_preview_box_wrapper);
        FrameLayout.LayoutParams wrapperParams = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        /* render wrapper width & height */
        wrapperParams.width = canvasParam.maxWidthPreview;
        wrapperParams.height = canvasParam.maxHeightPreview;
        // This centres the wrapper. For example, a pageWidth of 1080 and a preview width of 900
        // give a left margin of 90. The top margin works the same way with canvasWrapperHeight.
        int margin_left = (DimensionInfo.layout.pageWidth - canvasParam.maxWidthPreview) / 2;
        int margin_top = (canvasWrapperHeight - canvasParam.maxHeightPreview) / 2;
        wrapperParams.setMargins(margin_left, margin_top, 0, 0);
        /* clear frames */
        wrapper.removeAllViews();

        FrameModels.Layout layout = frameItem.layout;
        ArrayList<FrameModels.FrameModel.ImgArea> imgAreas = frameItem.imgAreas;
        ArrayList<Integer> contentImg = frameItem.contentImg;

        /* render boxcells according to canvas layout */
        for(int i = 0; i < imgAreas.size(); i++) {
            // Each area gets two views at the same rounded position and size: a BoxView with index
            // i, then a LinearLayout for icons and taps. The layout is added later, so it draws on
            // top.
            BoxView box = new BoxView(getContext(), i);
            wrapper.addView(box);
            if(i == 0) {
                // mBox keeps only the first cell's box.
                mBox = box;
            }
            FrameLayout.LayoutParams boxParams = (FrameLayout.LayoutParams) box.getLayoutParams();
            /* render boxcell position & dimension */
            boxParams.width = Math.round(imgAreas.get(i).width);
            boxParams.height = Math.round(imgAreas.get(i).height);
            boxParams.setMargins(Math.round(imgAreas.get(i).left),
                    Math.round(imgAreas.get(i).top), 0, 0);

            LinearLayout imageCell = new LinearLayout(getContext());
            imageCell.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(imageCell);
            FrameLayout.LayoutParams imageCellParams = (FrameLayout.LayoutParams) imageCell.getLayoutParams();
            /* render imageCell position & dimension */
            imageCellParams.width = Math.round(imgAreas.get(i).width);
            imageCellParams.height = Math.round(imgAreas.get(i).height);
            imageCellParams.setMargins(Math.round(imgAreas.get(i).left),
                    Math.round(imgAreas.get(i).top), 0, 0);

            final int cellIndex = i;
            // Calendars, books and keychains get an add or switch action for each cell. All other
            // groups get a delete icon.
            if (productGroup.equals("GROUP_CALENDAR") ||
                    productGroup.equals("GROUP_BOOK") || productGroup.equals("GROUP_KEYCHAIN")) {
                // A content id of -1 marks an empty cell. contentImg is read with the area index,
                // so it needs at least as many entries as imgAreas.
                if (contentImg.get(cellIndex) == -1) {
                    /* render image empty icon */
                    int iconSize = (int) (imgAreas.get(cellIndex).width < imgAreas.get(cellIndex).height ? imgAreas.get(cellIndex).width : imgAreas.get(cellIndex).height);
                    int iconSizeSmall = iconSize / 2;
                    int textSize = iconSize / 6;
                    int boxCellHeight = Math.round(imgAreas.get(i).height);
                    TextView icon = new TextView(getContext());
                    FontManager.markAsIconContainer(icon);
                    icon.setText(R.string.image);
                    icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconSizeSmall);
                    icon.setTextColor(getResources().getColor(R.color.lightGray));
                    // The top padding centres the icon and label together. With a 240 px cell, the
                    // icon is 120 and the label floor(40*0.9)=36, so the padding is (240-120-36)/2
                    // = 42.
                    icon.setPadding(0, (int) ((boxCellHeight - iconSizeSmall) - (float) Math.floor((textSize * 0.9f)) ) / 2, 0, 0);
                    icon.setGravity(Gravity.CENTER);
                    imageCell.addView(icon);
                    /* render empty image text */
                    TextView text = new TextView(getContext());
                    text.setText(R.string.image_preview_emptyImage);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (float) Math.floor((textSize * 0.9f)));
                    text.setTextColor(getResources().getColor(R.color.lightGray));
                    text.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                    imageCell.addView(text);
                    /* render empty image add onclick */
                    imageCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps on cell icons do nothing while the filter bar is open.
                            if (!filterBarVisible) {
                                Util.updateLog("User click empty image");
                                drawing = true;
                                v.startAnimation(AnimationModel.ButtonClick());
                                /* set replace id to -999 then go to the previous page */
                                frameItem.contentImg.set(cellIndex, -999);
                                ImageModels.setReplaceIdSet(new int[]{-999});
                                goPrev();
                            }
                        }
                    });
                } else {
                    /* render image change icon */
                    TextView svgImg = new TextView(getContext());
                    FontManager.markAsIconContainer(svgImg);
                    svgImg.setText(R.string.exchange);
                    svgImg.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.smallIcon);
                    svgImg.setTextColor(getResources().getColor(R.color.colorMain));
                    LinearLayout.LayoutParams suckParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    suckParams.gravity = (Gravity.RIGHT | Gravity.TOP);
                    svgImg.setLayoutParams(suckParams);
                    imageCell.addView(svgImg);

                    svgImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!filterBarVisible) {
                                v.startAnimation(AnimationModel.ButtonClick());
                                Alert myAlert = new Alert("confirm")
                                        .setMsgId(R.string.image_preview_switchImage)
                                        .setLeftButton(R.string.alert_cancel)
                                        .setRightButton(R.string.alert_ok,
                                                new Alert.AlertJListener() {
                                                    @Override
                                                    public void onClick() {
                                                        Util.updateLog("User click switch image");
                                                        drawing = true;
                                                        // The image now in this cell is looked up by its
                                                        // content id, and its id becomes the only entry in
                                                        // the replace set.
                                                        int replaceId = imageList.getById(frameItem.contentImg.get(cellIndex)).id;
                                                        ImageModels.setReplaceIdSet(new int[]{replaceId});
                                                        goPrev();
                                                    }
                                                });
                                myAlert.show();
                            }
                        }
                    });
                }
            } else {
                /* render image delete icon */
                TextView svgImg = new TextView(getContext());
                FontManager.markAsIconContainer(svgImg);
                svgImg.setText(R.string.timesCircle);
                svgImg.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.smallIcon);
                svgImg.setTextColor(getResources().getColor(R.color.colorMain));
                LinearLayout.LayoutParams suckParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                suckParams.gravity = (Gravity.RIGHT | Gravity.TOP);
                svgImg.setLayoutParams(suckParams);
                imageCell.addView(svgImg);

                svgImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!filterBarVisible) {
                            v.startAnimation(AnimationModel.ButtonClick());
                            Alert myAlert = new Alert("confirm")
                                    .setMsgId(R.string.image_preview_deleteImage)
                                    .setLeftButton(R.string.alert_cancel)
                                    .setRightButton(R.string.alert_ok,
                                            new Alert.AlertJListener() {
                                                @Override
                                                public void onClick() {
                                                    Util.updateLog("User click delete image");
                                                    // With one frame left, everything is cleared.
                                                    // Otherwise only this cell is cleared.
                                                    if (frameList.size() == 1) {
                                                        clearAll();
                                                    } else {
                                                        clearSingle(cellIndex);
                                                    }
                                                }
                                            });
                            myAlert.show();
                        }
                    }
                });
            }

            /* hide imagecell if upload is true */
            if (upload) {
                imageCell.clearAnimation();
                imageCell.setVisibility(View.INVISIBLE);
            } else {
                imageCell.clearAnimation();
                imageCell.setVisibility(View.VISIBLE);
            }

            /* add warning icon to imageCell */
            TextView warn = new TextView(getContext());
            FontManager.markAsIconContainer(warn);
            // Each warning icon gets a per-cell tag such as "warn0".
            warn.setTag("warn" + i);
            warn.setWidth(DimensionInfo.font.smallIcon);
            warn.setText(R.string.warning);
            warn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.smallIcon);
            warn.setTextColor(getResources().getColor(R.color.orange));
            LinearLayout.LayoutParams warnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The icon sits at the right edge, two icon heights above the bottom. A 300x240 area
            // with smallIcon 40 gives margins of 260 and 160.
            warnParams.setMargins(Math.round(imgAreas.get(i).width) - DimensionInfo.font.smallIcon,
                    Math.round(imgAreas.get(i).height) - (DimensionInfo.font.smallIcon *2), 0, 0);
            warn.setLayoutParams(warnParams);
            imageCell.addView(warn);
            /* warning icon is only shown for canvas products */
            if(!productGroup.equals("GROUP_CANVAS")) {
                warn.setVisibility(View.INVISIBLE);
            }
            // checkResize runs once per cell, and only when imgId is a valid index into
            // transformImg.
            if(imgId < frameItem.transformImg.size()) {
                checkResize();
            }
            /* render warning onclick */
            warn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationModel.ButtonClick());
                    Alert myAlert = new Alert("alert");
                    myAlert.setMsg(AppInfo.tx_reso_low +
                            getString(R.string.image_preview_lowResolution)).show();
                }
            });
        }
    }

    /* init dimension info */
    void initDimensionInfo() {
        mInfoText = mView.findViewById(R.id.image_preview_dimension_info);
        mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont * 0.8f);
        mInfoText.setHeight(quickNaviBarHeight);
        FrameLayout.LayoutParams infoLayoutParams = (FrameLayout.LayoutParams) mInfoText.getLayoutParams();
        // The text sits two navi bar heights above the footer. For example, 1920 - 150 - 150 -
        // 2*100 = 1420.
        infoLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight -
                DimensionInfo.layout.footerHeight - quickNaviBarHeight*2, 0, 0);
    }

    /* init price info */
    void initPriceInfo() {
        mPriceText = mView.findViewById(R.id.image_preview_price_info);
        mPriceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont * 0.8f);
        mPriceText.setHeight(quickNaviBarHeight);
        FrameLayout.LayoutParams priceLayoutParams = (FrameLayout.LayoutParams) mPriceText.getLayoutParams();
        // This uses the same offset as the dimension text, so both lines line up.
        priceLayoutParams.setMargins(0, DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight -
                DimensionInfo.layout.footerHeight - quickNaviBarHeight*2, 0, 0);
    }

    /* init navigation bar dimensions */
    void initNaviBar() {
        LinearLayout wrapper = mView.findViewById(R.id.image_preview_navibar_wrapper);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        // The navi bar is half the page width.
        params.width = DimensionInfo.layout.pageWidth / 2;
        params.height = quickNaviBarHeight;

        TextView prev = mView.findViewById(R.id.image_preview_naviPre);
        FontManager.markAsIconContainer(prev);
        prev.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                navigatePrev();
            }
        });

        TextView quick = mView.findViewById(R.id.image_preview_naviQuick);
        quick.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);

        TextView next = mView.findViewById(R.id.image_preview_naviNext);
        FontManager.markAsIconContainer(next);
        next.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.arrowFont);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                navigateNext();
            }
        });
    }

    /* init navigation bar picker */
    void initNaviBarPicker() {
        LinearLayout wrapper = mView.findViewById(R.id.image_preview_navibar_wrapper);
        /* add page picker to navi bar wrapper */
        mPagePickerItem = new ArrayList<>();

        for (int i = 0; i < pageNameList.length; i++) {
            // Newlines in page names become spaces, so each picker row stays on one line.
            mPagePickerItem.add(pageNameList[i].replace("\n", " "));
        }
        // Only calendars and books use the other title; keychains use the photo title here.
        int titleId = (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK"))?
                R.string.image_preview_pagePickerOtherTitle : R.string.image_preview_pagePickerPhotoTitle;
        mPagePicker = new Picker(getContext(), mPagePickerItem,
                getString(titleId), curCanvas);
        TextView quick = mView.findViewById(R.id.image_preview_naviQuick);
        quick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                mPagePicker.mPicker.performClick();
            }
        });
        mPagePicker.setListener(
                new Picker.onItemSelectdListener() {
                    @Override
                    public void onItemSelected(int position) {
                        // Choosing the current page again does not navigate.
                        if(curCanvas != position) {
                            curCanvas = position;
                            navigateCur();
                        }
                    }
                });
        wrapper.addView(mPagePicker);
        // The picker is added at zero size. It opens when the quick label forwards its tap to
        // mPicker.
        mPagePicker.setPickerSize(0, 0);
    }

    /* init trim switch button */
    void initTrimSwitcher() {
        LinearLayout trimWrapper = mView.findViewById(R.id.trimWrapper);
        Button trim = new Button(getContext(), R.string.image_preview_hideTrim);
        trim.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.colorMain);
        trim.setButtonTextWH(DimensionInfo.font.footerFont * 3,
                DimensionInfo.font.footerFont * 3);
        trim.setButtonPaddingAll(0);
        trimWrapper.addView(trim);
        trim.setButtonMarginAll(DimensionInfo.font.footerFont / 4);
        trim.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                // The toast appears only when the lines are about to be turned on.
                if(!drawTrimLine) {
                    Util.showToast(mView, getString(R.string.image_preview_trimWarn));
                }
                if(!drawTrimLine) {
                    drawTrimLine = true;
                } else {
                    drawTrimLine = false;
                }
                if(drawTrimLine) {
                    trim.setButtonText(R.string.image_preview_hideTrim);
                } else {
                    trim.setButtonText(R.string.image_preview_showTrim);
                }
                // The frame is redrawn after each toggle, so the new drawTrimLine value takes
                // effect.
                switchFrame(false);
            }
        });
    }

    /* init page indicator */
    void initPageIndicator() {
        LinearLayout indicator = mView.findViewById(R.id.pageIndicatorWrapper);
        FrameLayout.LayoutParams indicatorParams = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        indicatorParams.height = borderIconSize;
        // book5 and note1 use 5% of the page height as the top margin, and other products use 10%.
        // A 1920 px page gives 96 or 192.
        float scale = (productName.equals("book5") || productName.equals("note1"))? 0.05f : 0.1f;
        indicatorParams.setMargins(0, Math.round((DimensionInfo.layout.pageHeight) * scale), 0, 0);
        PicassoView img = mView.findViewById(R.id.pageIndicatorIcon);
        img.setSize(borderIconSize, borderIconSize);
        img.setSource("/android_asset/misc/book_right.png");
        // The indicator image is set up but left hidden here.
        img.setVisibility(View.INVISIBLE);
    }

    /**
     * Functions
     */

    void initPageNumPicker() {
        LinearLayout pageNumWrapper = (LinearLayout) mView.findViewById(R.id.pageNumPickerWrapper);
        FrameLayout.LayoutParams pageNumParams = (FrameLayout.LayoutParams) pageNumWrapper.getLayoutParams();
        pageNumParams.height = Math.round(DimensionInfo.layout.pageHeight * 0.1f);

        mPageNumPickerItem = new ArrayList<>();

        // The picker labels hide 2 pages except for book6, but the preselection compares the raw
        // count j against pageNumMax. If no step matches, the first item stays selected.
        int curSelectPageNum = pageNumMax;
        int selectIndex = 0;
        for (int i = 0, j = ProductInfo.curProduct.limit.min; j <= ProductInfo.curProduct.limit.max; i++, j += ProductInfo.curProduct.price.addNum) {
            // Every product but book6 shows two fewer pages than it counts, e.g. j = 24 is
            // labelled 22.
            int curPageNum = productName.equals("book6") ? j : j - 2;
            mPageNumPickerItem.add(curPageNum +  getString(R.string.image_preview_pageUnit));

            if (curSelectPageNum == j) {
                selectIndex = i;
            }
        }

        mPageNumPicker = new Picker(getContext(), mPageNumPickerItem, getString(R.string.image_preview_pageNumPickerTitle), "text", Math.round(DimensionInfo.layout.pageWidth * 0.25f), Math.round(countElementSize * 0.4f));
        pageNumWrapper.addView(mPageNumPicker);
        mPageNumPicker.setPickerPosition(selectIndex);
        mPageNumPicker.setListener(new Picker.onItemSelectdListener() {

            @Override
            public void onItemSelected(int position) {
                // Parses the number back out of a label by cutting it at the unit suffix, so
                // labels must keep the "<number><unit>" form built above.
                String pageNum = mPageNumPickerItem.get(position).substring(0, mPageNumPickerItem.get(position).indexOf(getString(R.string.image_preview_pageUnit)));

                // Undoes the label offset so changePageNum gets the same raw count that pageNumMax
                // holds.
                int adjust = productName.equals("book6") ? 0 : 2;

                // Picking the count already in use does nothing, which avoids a rebuild and
                // resetting uploaded flags.
                if (Integer.parseInt(pageNum) + adjust == pageNumMax) return;
                changePageNum(Integer.parseInt(pageNum) + adjust);
            }
        });
    }

    /**
     * Render text input view
     */
    void renderTextInput() {
        LinearLayout textFrame = (LinearLayout) mView.findViewById(R.id.image_preview_text_input_content);

        LinearLayout.LayoutParams textFrameParams = (LinearLayout.LayoutParams) textFrame.getLayoutParams();
        textFrameParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f);
        // The frame is a quarter taller when a frame has more than one text slot.
        textFrameParams.height =  frameItem.layout.textPos.size() > 1 ? Math.round(textInputUnitHeight * 1.25f) : textInputUnitHeight;
        textFrameParams.setMargins(Math.round(DimensionInfo.layout.pageWidth * 0.05f), Math.round(DimensionInfo.layout.pageHeight * 0.1f), 0, 0);

        textFrame.setPadding(DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding, DimensionInfo.font.titlePadding);

        LinearLayout textInputWrapper = (LinearLayout) mView.findViewById(R.id.image_preview_text_input);
        textInputWrapper.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int textCount = frameItem.layout.textPos.size();

        // On book6 the front frame (order 0) shows one input fewer than it has text slots, so its
        // last slot gets no input here.
        if (productName.equals("book6")) {
            if (curFrameOrder == 0) {
                textCount -= 1;
            }
        }

        if (textCount > 0) {
            for (int i = 0; i < textCount; i++) {
                View inputItem = inflater.inflate(R.layout.image_preview_text_input_item, textFrame, false);

                final int itemIndex = i;

                textInputWrapper.addView(inputItem);

                TextView title = (TextView) inputItem.findViewById(R.id.textinput_title);
                LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
                titleParams.height = DimensionInfo.font.titlePadding * 5;
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.titleFont);
                title.setTextColor(getResources().getColor(R.color.black));
                title.setPadding(0, DimensionInfo.font.titlePadding, 0, DimensionInfo.font.titlePadding);
                if (textCount == 1) {
                    title.setText(R.string.image_preview_textInputTitleSingle);
                } else {
                    switch (i) {
                        case 0:
                            title.setText(R.string.image_preview_textInputTitleMulti1);
                            break;
                        case 1:
                            if (!productName.equals("note1")) {
                                title.setText(R.string.image_preview_textInputTitleMulti2);
                            } else {
                                title.setText(R.string.image_preview_textInputTitleMulti3);
                            }
                            break;
                        case 2:
                            title.setText(R.string.image_preview_textInputTitleMulti3);
                            break;
                    }
                }

                final EditText textInput = (EditText) inputItem.findViewById(R.id.textinput_content);
                // The tag is the slot index. scrollTextInput uses findViewWithTag(txtId) to locate
                // the input to focus.
                textInput.setTag(i);
                textInput.setText(frameItem.contentTxt.get(i).text);
                textInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
                textInput.setPadding(DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding, DimensionInfo.font.footerPadding);
                LinearLayout.LayoutParams textInputParams = (LinearLayout.LayoutParams) textInput.getLayoutParams();
                textInputParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.9f - (DimensionInfo.font.titlePadding * 2));
                textInputParams.height = textInputHeight;

                textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            EditText edit = (EditText) v;
                            edit.setSelection(edit.getText().length());
                            // txtId follows the focused input. renderTextSetting and the spine
                            // check in afterTextChanged read it.
                            txtId = itemIndex;
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, 0);
                        }
                    }
                });

                // The watcher is attached after setText above, so filling in the saved text does
                // not mark the frame as edited.
                textInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // skip if there is no text content for this item
                        if (frameItem.contentTxt.size() <= itemIndex) return;

                        frameItem.textEdited = true;

                        frameItem.contentTxt.get(itemIndex).text = textInput.getText().toString();

                        if (productGroup.equals("GROUP_BOOK")) {
                            // Records once per product, on the front frame of book-group products,
                            // that the text slot in focus was edited: slot 1 for note1, slot 2 for
                            // other products, and never for book5.
                            if (curFrameOrder == 0 && !Main.localStorage.getBoolean(productName + "SpineEdited", false)) {
                                if (productName.equals("note1")) {
                                    if (txtId == 1) {
                                        Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                                    }
                                } else {
                                    if (!productName.equals("book5")) {
                                        if (txtId == 2) {
                                            Main.localStorageW.putBoolean(productName + "SpineEdited", true).apply();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Render text setting button
     */
    void renderTextSettingButton() {
        TextView scrollUp = (TextView) mView.findViewById(R.id.scrollUp);
        TextView scrollDown = (TextView) mView.findViewById(R.id.scrollDown);

        scrollUp.clearAnimation();
        scrollDown.clearAnimation();

        if (frameItem.layout.textPos.size() > 1) {
            scrollUp.setVisibility(View.VISIBLE);
            scrollDown.setVisibility(View.VISIBLE);
        } else {
            scrollUp.setVisibility(View.INVISIBLE);
            scrollDown.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Render text setting view
     */
    void renderTextSetting() {
        mSizePickerItem = new ArrayList<>();
        // The size choices come from the focused slot's layout. updatePicker must run before the
        // positions below so that the size index refers to the new items.
        int[] availableSize = frameItem.layout.textPos.get(txtId).size;
        for (int i = 0; i < availableSize.length; i++) {
            mSizePickerItem.add(Integer.toString(availableSize[i]));
        }

        mSizePicker.updatePicker(mSizePickerItem);

        FrameModels.FrameModel.ContentTxt curText = frameItem.contentTxt.get(txtId);
        // indexOf gives -1 when the stored value is not among the items.
        mColorPicker.setPickerPosition(mColorPickerItem.indexOf(curText.color));
        mSizePicker.setPickerPosition(mSizePickerItem.indexOf(Integer.toString(curText.size)));
        mFontPicker.setPickerPosition(Arrays.asList(AppInfo.fontFile).indexOf(curText.font));
        // align is stored as an index string into mAlignPickerItem, and that name is then looked
        // up in AppInfo.alignName.
        mAlignPicker.setPickerPosition(Arrays.asList(AppInfo.alignName).indexOf(mAlignPickerItem.get(Integer.parseInt(curText.align))));

        TextView title = (TextView) mView.findViewById(R.id.image_preview_text_setting_title);
        if (frameItem.layout.textPos.size() == 1) {
            title.setText(getString(R.string.image_preview_textInputTitleSingle) + getString(R.string.image_preview_textSettingTitle));
        } else {
            switch (txtId) {
                case 0:
                    title.setText(getString(R.string.image_preview_textInputTitleMulti1) + getString(R.string.image_preview_textSettingTitle));
                    break;
                case 1:
                    title.setText(getString(R.string.image_preview_textInputTitleMulti2) + getString(R.string.image_preview_textSettingTitle));
                    break;
                case 2:
                    title.setText(getString(R.string.image_preview_textInputTitleMulti3) + getString(R.string.image_preview_textSettingTitle));
                    break;
            }
        }
    }

    /**
     * Close text input view
     */
    void closeTextInput() {
        // Text is committed before the panels animate away.
        updateText();

        toggleTextSetting(false);
        toggleTextInput(false);
    }

    /**
     * Toggle text input view
     */
    void toggleTextInput(boolean status) {
        textInputVisible = status;
        mTextWrapper.setClickable(status);

        if (status) {
            // The settings panel is built lazily, on the first opening of the input only.
            if (mTextSetting == null) {
                initTextSetting();
            }
            renderTextInput();
            renderTextSettingButton();
            mTextWrapper.startAnimation(showTextInput);
        } else {
            mTextWrapper.startAnimation(hideTextInput);
        }
    }

    /**
     * Toggle text setting view
     */
    void toggleTextSetting(boolean status) {
        textSettingVisible = status;

        // Does nothing until the settings panel has been built.
        if (mTextSetting != null) {
            if (status) {
                mTextSetting.startAnimation(showTextSetting);
            } else {
                mTextSetting.startAnimation(hideTextSetting);
            }
        }
    }

    /**
     * Slides the settings panel by offset pixels over 50 ms. A TranslateAnimation moves only the
     * drawing, so at the end the top margin is shifted by the same offset to keep the panel there.
     * The margin adds up across runs.
     */
    Animation initTextSettingAnimation(final int offset, final String type) {
        Animation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, offset);
        animation.setDuration(50);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTextSetting.startAnimation(fixFlicker);
                FrameLayout.LayoutParams textSettingParams = (FrameLayout.LayoutParams) mTextSetting.getLayoutParams();
                textSettingParams.setMargins(0, textSettingParams.topMargin + offset, 0, 0);
                mTextSetting.setLayoutParams(textSettingParams);

                // Only these two type codes close the keyboard when the slide ends.
                if (type.equals("SSKS") || type.equals("HSKH")) {
                    Util.dismissKeyboard();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        return animation;
    }

    /**
     * Scroll text input view
     */
    void scrollTextInput(int direction) {
        ScrollView scrollView = (ScrollView) mView.findViewById(R.id.image_preview_text_scroll);
        // Each step of direction scrolls one input unit height. Past either end, ScrollView limits
        // the position on its own.
        scrollView.scrollTo(0, scrollView.getScrollY() + (direction * textInputUnitHeight));

        // txtId stays within the frame's text slots. On the book6 front frame the last slot has no
        // input, so the lookup below can return null.
        if (txtId + direction >= 0 && txtId + direction < frameItem.layout.textPos.size()) {
            txtId += direction;
        }

        EditText text = (EditText)mView.findViewWithTag(txtId);
        if (text != null) {
            text.requestFocus();
        }
    }

    /**
     * Change book page number
     */
    void changePageNum(int pageNum) {
        // pageNumMax and pageNumMin are both set to the new count, which fixes the count rather
        // than setting a range.
        boolean adding = pageNumMax < pageNum;
        // Frames added or removed per step: 3 for product ids 3 and 8, 1 for id 6, 2 otherwise.
        int num = ProductInfo.curProduct.productId == 3 || ProductInfo.curProduct.productId == 8 ? 3 : (ProductInfo.curProduct.productId == 6 ? 1 : 2);

        /* Set all frame to not sync status */
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
            }
        });

        pageNumMax = pageNum;
        pageNumMin = pageNum;

        if (adding) {
            Util.updateLog("Add book page to " + pageNum);

            // add frame
            allocateImage(frameList.lastId, frameList.size(), false, false, null, -1, num);
        } else {
            Util.updateLog("Reduce book page to " + pageNum);

            // remove all content frame and page exceed number page
            while (frameList.size() > pageNum) {
                // Removes the frame num positions from the end, so the last num - 1 frames
                // survive. For example, with size 24, pageNum 20 and num 2, indexes 22, 21, 20 and
                // 19 go and the final frame stays.
                int removeId = frameList.size() - num;

                FrameModels.FrameModel _removeItem = frameList.get(removeId);
                for (int i = 0; i < _removeItem.imgAreas.size(); i++) {
                    final int imageIndex = _removeItem.contentImg.get(i);
                    // -1 marks an image area with no image.
                    if (imageIndex == -1) {
                        continue;
                    }

                    /* Remove image */
                    imageList.remove(new ImageModels.modelCallback() {
                        @Override
                        public boolean callback(ImageModels.ImageModel item) {
                            return item.id == imageIndex;
                        }
                    });
                }

                /* Remove frame */
                frameList.remove(removeId);
            }

            frameList.lastId = imageList.last().id + 1;

            /* Refresh front frame */
            curFrameOrder = 0;
            frameItem = frameList.get(curFrameOrder);

            updateFrameInCanvas();
        }

        ProductInfo.curProduct.pageNum = frameList.size();

        // initial page picker items
        mPagePickerItem = new ArrayList<>();
        for (int i = 0; i < pageNameList.length; i++) {
            mPagePickerItem.add(pageNameList[i].replace("\n", " "));
        }

        // update page picker
        if (mPagePicker != null) {
            mPagePicker.updatePicker(mPagePickerItem);
        }

        // render content
        switchFrame(true);
    }

    void textSettingApplyAll() {

        toggleTextInput(false);

        // The style is read before the loop because the loop reassigns frameItem. frameItem ends
        // on the last frame.
        final int sizeAll = frameItem.contentTxt.get(txtId).size;
        final String font = frameItem.contentTxt.get(txtId).font;
        final String color = frameItem.contentTxt.get(txtId).color;
        final String align = frameItem.contentTxt.get(txtId).align;

        applyFont = new FontInfo();
        applyFont.size = sizeAll;
        applyFont.font = font;
        applyFont.color = color;
        applyFont.align = align;

        for (int i = 0; i < frameList.size(); i++) {
            frameItem = frameList.get(i);
            final ArrayList<FrameModels.Layout.TextPos> textPos = frameItem.layout.textPos;
            final ArrayList<FrameModels.FrameModel.ContentTxt> textContent = frameItem.contentTxt;

            // loop content text
            for (int j = 0; j < textPos.size(); j++) {
                // Slots without stored content are skipped.
                if (j <= textContent.size() - 1) {
                    // Each slot gets the allowed size nearest the source size. For example, with
                    // allowed sizes {24, 36, 48} and a source size of 40, the slot gets 36.
                    int textSize = minBy(textPos.get(j).size, new listCallbackInt() {
                        @Override
                        public int callback(int m) {
                            return Math.abs(m - sizeAll);
                        }
                    });

                    textContent.get(j).size = textSize;
                    textContent.get(j).font = font;
                    textContent.get(j).color = color;
                    textContent.get(j).align = align;
                }
            }

            frameItem.contentTxt = textContent;
        }

        /* Reset uploaded and checked status */
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
                item.checked = false;
            }
        });

        saveList();
        switchFrame(true);
    }

    void textApplyAll() {

        toggleTextInput(false);

        // Read before the loop, which reassigns frameItem.
        final String text = frameItem.contentTxt.get(txtId).text;

        applyText = text;

        for (int i = 0; i < frameList.size(); i++) {
            frameItem = frameList.get(i);
            final ArrayList<FrameModels.Layout.TextPos> textPos = frameItem.layout.textPos;
            final ArrayList<FrameModels.FrameModel.ContentTxt> textContent = frameItem.contentTxt;

            // loop content text
            for (int j = 0; j < textPos.size(); j++) {
                if (j <= textContent.size() - 1) {
                    textContent.get(j).text = text;
                }
            }

            frameItem.contentTxt = textContent;
        }

        /* Reset uploaded and checked status */
        frameList.forEach(new FrameModels.modelCallback() {
            @Override
            public void callback(FrameModels.FrameModel item) {
                item.uploaded = false;
                item.checked = false;
            }
        });

        saveList();
        switchFrame(true);
    }

    void onKeyboardShown(int keyboardHeight) {
        isKeyboardShow = true;
        mKeyboardHeight = keyboardHeight;

        // The settings panel is hidden while the keyboard is up.
        if (textSettingVisible) {
            toggleTextSetting(false);
        }
    }

    void onKeyboardHidden() {
        isKeyboardShow = false;

        // The input panel is hidden again once the keyboard is gone, if it was already closed.
        if (!textInputVisible) {
            mTextWrapper.startAnimation(hideTextInput);
        }
    }

    /**
     * Resize Check
     */
    void checkResize() {
        final FrameModels.FrameModel.TransformImg img = frameItem.transformImg.get(imgId);
        final View warnView = mView.findViewWithTag("warn" + imgId);

        // Only canvas products with a warning view on screen are checked.
        if (!productGroup.equals("GROUP_CANVAS") || warnView == null) return;

        // Layout sids not listed keep a base size of 1.
        int warnSize = 1;

        // base size used for the low resolution warning, by layout sid
        switch (frameItem.layout.sid) {
            case 8020:
            case 8040:
            case 8074:
            case 8900:
            case 8901:
            case 8902:
                warnSize = 2400;
                break;

            case 8022:
            case 8041:
            case 8044:
                warnSize = 3600;
                break;

            case 8023:
            case 8046:
                warnSize = 4800;
                break;

            case 8045:
                warnSize = 5400;
                break;

            case 8021:
            case 8042:
            case 8047:
                warnSize = 7200;
                break;

            case 8024:
            case 8043:
            case 8050:
                warnSize = 10800;
                break;

            case 8025:
            case 8051:
                warnSize = 14400;
                break;

            case 8058:
            case 8060:
            case 8062:
            case 8064:
            case 8066:
            case 8068:
            case 8070:
            case 8072:
                warnSize = 1906;
                break;

            case 8059:
            case 8061:
            case 8063:
            case 8065:
            case 8067:
            case 8069:
            case 8071:
            case 8073:
                warnSize = 1690;
                break;

            default:
                break;
        }

        // Warns when the base size divided by the image's shown width, corrected by ratio and
        // scaled by ratioLimitMargin, exceeds ratioLimit. For example, warnSize 2400 with w 1200
        // and ratio 1 gives 2 before the margin.
        if (warnSize / (img.w / imageItem.ratio) * AppInfo.ratioLimitMargin > AppInfo.ratioLimit) {
            // View changes and the lowRes flag are posted to the UI thread, so this check can run
            // from another thread.
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    warnView.clearAnimation();
                    warnView.setVisibility(View.VISIBLE);
                    frameItem.lowRes = true;
                }
            });
        } else {
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    warnView.clearAnimation();
                    warnView.setVisibility(View.INVISIBLE);
                    frameItem.lowRes = false;
                }
            });
        }
    }
    // returns the first frame accepted by the callback, or null
    FrameModels.FrameModel findFrame(ArrayList<FrameModels.FrameModel> list, listCallback callback) {
        for(int i = 0; i < list.size(); i++) {
            if(callback.callback(list.get(i))) {
                return list.get(i);
            }
        }
        return null;
    }
    /**
     * Returns the element whose callback value is smallest, and on a tie the earliest one. For
     * example, {4, 7, 10} with |n - 6| gives 7. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    int minBy(int[] source, listCallbackInt callback) {
        int tmp = source[0];
        int tmpVal = callback.callback(source[0]);
        for(int i = 1; i < source.length; i++) {
            int tmpVal2 = callback.callback(source[i]);
            if(tmpVal2 < tmpVal) {
                tmpVal = tmpVal2;
                tmp = source[i];
            }
        }
        return tmp;
    }
    /**
     * The constructor fills width and height with the maximum canvas size and zeroes the rotated
     * sizes. widthJS, heightJS and borderRatio are not set there.
     */
    class CanvasParam {
        public int width;
        public int height;
        public int maxWidthPreview;
        public int maxHeightPreview;
        public int widthJS;
        public int heightJS;
        /**
         * Image size after the rotation swap: width and height trade places for rotation values 1
         * and 3.
         */
        public int widthRot;
        public int heightRot;
        public float borderRatio;
        public float outlineRatio;
    }

    @Override
    public void onBackPressed(){
        // Back closes the filter bar first and only leaves for the album when the bar is already
        // closed.
        if(filterBarVisible) {
            toggleFilterBar();
        }
        else{
            goAlbum();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        Util.updateLog("ImagePreview onPause");
        // The list is not saved once the order has finished.
        if(!AppInfo.orderFinish) {
            saveList();
        }
    }

    public class BoxView extends View  {
        private FrameModels.FrameModel.TransformImg mTransform;
        private int mBoxWidth;
        private int mBoxHeight;
        private int boxId;

        private ScaleGestureDetector mScaleDetector;
        private GestureDetector mGestureDetector;
        private boolean isDrawing = false;
        private float touchX, touchY;
        private int touchNum;

        public BoxView(Context context, int _boxId) {
            super(context);
            // ScaleGestureDetector inicialization
            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mGestureDetector = new GestureDetector(context, new GestureListener());
            touchNum = 0;
            boxId = _boxId;
            // mTransform stays null when boxId is beyond transformImg. The transform methods and
            // onScale dereference it without checking.
            if(frameItem.transformImg.size() > boxId) {
                mTransform = frameItem.transformImg.get(boxId);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The size is only cached here for the hit test in ACTION_MOVE. Until the first draw
            // it stays 0, so with several image areas every move is ignored.
            mBoxWidth = getWidth();
            mBoxHeight = getHeight();
        }

        /**
         * Width and height come from the full size divided by r, and x and y shift by half the
         * change to keep the centre in place. For example, wf=400 with r going from 1 to 2 changes
         * w from 400 to 200 and adds 100 to x.
         */
        void transformScale() {
            float w = mTransform.w;
            float h = mTransform.h;
            mTransform.w = Math.round(mTransform.wf / mTransform.r);
            mTransform.h = Math.round(mTransform.hf / mTransform.r);
            mTransform.x += Math.round((w - mTransform.w) / 2f);
            mTransform.y += Math.round((h - mTransform.h) / 2f);

            checkResize();
            transformUpdate();
        }

        void transformMove(float dx, float dy) {
            // Turns a screen-pixel delta into image units. For example, borderRatio 0.5, layout
            // width 300 and transform width 600 give ratio 0.25, so a 10px drag moves x by 40.
            float layoutRatio = frameItem.layout.imgPos.get(boxId).w / mTransform.w;
            float ratio = canvasParam.borderRatio * layoutRatio;
            dx /= ratio;
            dy /= ratio;
            // Moves below the threshold are dropped rather than saved up, because moveTouch has
            // already advanced touchX and touchY.
            if(Math.abs(dx) + Math.abs(dy) >= AppInfo.moveThreshold) {
                mTransform.x = Math.round(mTransform.x + dx);
                mTransform.y = Math.round(mTransform.y + dy);
                transformUpdate();
            }
            else {
                isDrawing = false;
                return;
            }
        }

        /**
         * Clamps the box inside wo × ho minus a margin of canvasExtend on each side. For example,
         * wo=1000, w=800 and extend=50 let x run from 50 to 150. The upper clamp runs last, so if
         * w is wider than wo minus twice the margin, x ends up below canvasExtend.
         */
        void transformUpdate() {
            mTransform.x = mTransform.x < canvasExtend[0] ? canvasExtend[0] : mTransform.x;
            mTransform.y = mTransform.y < canvasExtend[1] ? canvasExtend[1] : mTransform.y;
            if (mTransform.x + mTransform.w > mTransform.wo - canvasExtend[0]) {
                mTransform.x = mTransform.wo - mTransform.w - canvasExtend[0];
            }
            if (mTransform.y + mTransform.h > mTransform.ho - canvasExtend[1]) {
                mTransform.y = mTransform.ho - mTransform.h - canvasExtend[1];
            }
            mCanvas.updateRect(mTransform.x, mTransform.y, mTransform.x + mTransform.w, mTransform.y + mTransform.h);

            // Layering depends on the border. When bestFitBorder is true, the border is drawn
            // first and the photo goes over it; otherwise the photo is drawn first and the border
            // covers it. Text and the preview always come last.
            if(!bestFitBorder(frameItem.layout.borderName)) {
                mCanvas.drawPhoto();
                mCanvas.drawBorder();
            }
            else {
                mCanvas.drawBorder();
                mCanvas.drawPhoto();
            }

            mCanvas.drawText();
            mCanvas.drawPreview();

            // Marks the frame as changed so it is not treated as already uploaded.
            frameItem.uploaded = false;
            // invalidate is posted through runOnUiThread so the view is only touched on the UI
            // thread whatever thread this runs on.
            Main.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCanvas.invalidate();
                }
            });
        }

        private void startTouch(float x, float y) {
            touchX = x;
            touchY = y;
            isDrawing = false;
        }

        private void moveTouch(float x, float y) {
            // The delta is the previous point minus the current one, so dragging right makes x
            // smaller.
            float dx = touchX - x;
            float dy = touchY - y;

            touchX = x;
            touchY = y;

            transformMove(dx, dy);
        }

        /**
         * Ends a press. It drops the original view, marks the frame changed, and redraws the full
         * composite only when the filter bar is open; otherwise only the preview is refreshed.
         */
        private void upTouch() {
            showOrigin = false;
            isDrawing = false;
            frameItem.uploaded = false;

            if(filterBarVisible){
                if(filterCat == 1) {
                    if (imageSet[0] != -1) {
                        imageItem = imageList.getById(imageSet[imgId]);
                    }
                    else {
                        imageItem = emptyImage;
                    }
                    mCanvas.loadImage(imageItem.URL);

                    int rotateVal = frameItem.rotateImg.get(0);
                    if(rotateVal == 1 || rotateVal == 3) {
                        canvasParam.widthRot = imageItem.height;
                        canvasParam.heightRot = imageItem.width;
                    }else{
                        canvasParam.widthRot = imageItem.width;
                        canvasParam.heightRot = imageItem.height;
                    }
                    curCtxIndex = imgId;

                    mCanvas.rotateImage(imageItem.exifOrientation, frameItem.rotateImg.get(imgId));
                }

                if(!bestFitBorder(frameItem.layout.borderName)) {
                    mCanvas.drawPhoto();
                    mCanvas.drawBorder();
                }
                else {
                    mCanvas.drawBorder();
                    mCanvas.drawPhoto();
                }

                mCanvas.drawText();
                mCanvas.drawPreview();

                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCanvas.invalidate();
                    }
                });
            }else {
                mCanvas.drawPreview();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Re-entry guard. The event is consumed with no effect while this box or the page is
            // drawing. isDrawing is set back to false at the end of this method.
            if(isDrawing || drawing) {
                return true;
            }

            isDrawing = true;
            switch (ev.getPointerCount()) {
                case 1 :
                    mGestureDetector.onTouchEvent(ev);
                    final float x1 = ev.getX();
                    final float y1 = ev.getY();

                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            if(filterBarVisible) {
                                // While the filter bar is open, the original image is shown once
                                // per press. showOrigin blocks repeats until upTouch clears it.
                                if(!showOrigin) {
                                    showOrigin = true;

                                    if(filterCat == 1) {
                                        // When imageSet[0] is -1 there is no picture, so
                                        // emptyImage is used instead of a lookup.
                                        if (imageSet[0] != -1) {
                                            imageItem = imageList.getById(imageSet[imgId]);
                                        }
                                        else {
                                            imageItem = emptyImage;
                                        }
                                        mCanvas.loadImage(imageItem.URL);

                                        int rotateVal = frameItem.rotateImg.get(0);
                                        // Rotation values 1 and 3 swap width and height; all other
                                        // values keep them as they are.
                                        if(rotateVal == 1 || rotateVal == 3) {
                                            canvasParam.widthRot = imageItem.height;
                                            canvasParam.heightRot = imageItem.width;
                                        }else{
                                            canvasParam.widthRot = imageItem.width;
                                            canvasParam.heightRot = imageItem.height;
                                        }
                                        curCtxIndex = imgId;

                                        mCanvas.rotateImage(imageItem.exifOrientation, frameItem.rotateImg.get(imgId));
                                    }

                                    if(!bestFitBorder(frameItem.layout.borderName)) {
                                        mCanvas.drawPhoto();
                                        mCanvas.drawBorder();
                                    }
                                    else {
                                        mCanvas.drawBorder();
                                        mCanvas.drawPhoto();
                                    }

                                    mCanvas.drawText();
                                    mCanvas.drawPreview();

                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCanvas.invalidate();
                                        }
                                    });
                                }
                            }
                            else {
                                startTouch(x1, y1);
                            }
                            break;
                        }

                        case MotionEvent.ACTION_UP: {
                            touchNum = 0;
                            upTouch();
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            if(filterBarVisible) {
                                if(!showOrigin) {
                                    showOrigin = true;
                                    if(filterCat == 1) {
                                        if (imageSet[0] != -1) {
                                            imageItem = imageList.getById(imageSet[imgId]);
                                        }
                                        else {
                                            imageItem = emptyImage;
                                        }
                                        mCanvas.loadImage(imageItem.URL);

                                        int rotateVal = frameItem.rotateImg.get(0);
                                        if(rotateVal == 1 || rotateVal == 3) {
                                            canvasParam.widthRot = imageItem.height;
                                            canvasParam.heightRot = imageItem.width;
                                        }else{
                                            canvasParam.widthRot = imageItem.width;
                                            canvasParam.heightRot = imageItem.height;
                                        }
                                        curCtxIndex = imgId;

                                        mCanvas.rotateImage(imageItem.exifOrientation, frameItem.rotateImg.get(imgId));
                                    }

                                    if(!bestFitBorder(frameItem.layout.borderName)) {
                                        mCanvas.drawPhoto();
                                        mCanvas.drawBorder();
                                    }
                                    else {
                                        mCanvas.drawBorder();
                                        mCanvas.drawPhoto();
                                    }

                                    mCanvas.drawText();
                                    mCanvas.drawPreview();

                                    Main.mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCanvas.invalidate();
                                        }
                                    });
                                }
                            }
                            else {
                                // with more than one image area, moves outside this box are ignored
                                boolean ignore = (frameItem.imgAreas.size() != 1 &&
                                    !(x1 >= 0 && x1 < mBoxWidth && y1 >= 0 && y1 < mBoxHeight));
                                if (ignore) {
                                    break;
                                }

                                // After a pinch (touchNum 2), the first single-finger move only
                                // resets the anchor, so a stale touchX or touchY cannot make the
                                // image jump.
                                if (touchNum <= 1) {
                                    touchNum = 1;
                                    moveTouch(x1, y1);
                                } else {
                                    touchNum = 1;
                                    startTouch(x1, y1);
                                }
                            }

                            break;
                        }

                        // Any other action, such as ACTION_CANCEL, ends the touch like ACTION_UP
                        // but leaves touchNum unchanged.
                        default:  upTouch(); break;
                    }
                    break;

                // With two or more pointers only scaling happens, and never while the filter bar
                // is open. touchNum is set to 2 so the next single-finger move restarts the drag.
                default :  touchNum = 2;
                    if(!filterBarVisible) {
                        mScaleDetector.onTouchEvent(ev);
                    }
                    break;
            }
            isDrawing = false;
            return true;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                float scaleFactor = detector.getScaleFactor();
                float resize =  mTransform.r * scaleFactor;
                // r stays between 1 and resizeMax. For example, r=1.5 with a scale factor of 0.5
                // gives 0.75, which is raised to 1.
                mTransform.r = Math.max(1f, Math.min(resize, AppInfo.resizeMax));

                transformScale();

                return true;
            }
        }
    }

    public class FilterCatAdapter extends RecyclerView.Adapter<FilterCatViewHolder> {

        @Override
        public FilterCatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.filter_cat_item, parent, false);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Each category item takes half the page width, so two items fill one screen.
            layoutParams.width = Math.round(DimensionInfo.layout.pageWidth * 0.5f);
            layoutParams.height = DimensionInfo.layout.footerHeight;
            view.setLayoutParams(layoutParams);
            PicassoView picassoView = view.findViewById(R.id.filter_bar_icon);
            picassoView.setSize(DimensionInfo.layout.footerHeight,DimensionInfo.layout.footerHeight);
            picassoView.setPadding(
                    DimensionInfo.font.buttonPadding,
                    DimensionInfo.font.buttonPadding,
                    DimensionInfo.font.buttonPadding,
                    DimensionInfo.font.buttonPadding
            );
            return new FilterCatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FilterCatViewHolder holder, final int position) {
            holder.setData(position);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.clearAnimation();
                    view.startAnimation(AnimationModel.filterCatClick());
                    // position is final, so each listener keeps the category it was bound to. The
                    // choice is also stored as the preferred category.
                    filterCat = position;
                    Main.localStorageW.putInt("favoriteFilterCat", position).apply();
                    if(mAdapterF != null) {
                        Main.mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapterF.notifyDataSetChanged();
                                // Category 0 refreshes filter progress and category 1 refreshes
                                // basic progress; other values only rebind the filter bar.
                                switch (filterCat) {
                                    case 0 : {
                                        updateFilterProgress(true);
                                        break;
                                    }
                                    case 1 : {
                                        updateBasicProgress(true);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                    //set Item
                    for(int i = 0; i < AppInfo.filterCat.length; i++) {
                        FilterCatViewHolder holder = ((FilterCatViewHolder) mRecyclerViewC.findViewHolderForAdapterPosition(i));
                        if(holder != null) {
                            if(i == position) {
                                holder.icon.setSource(AppInfo.filterCatOn[i]);
                            }
                            else {
                                holder.icon.setSource(AppInfo.filterCat[i]);
                            }
                        }
                    }
                }
            });
        }


        @Override
        public void onViewRecycled(FilterCatViewHolder holder){
            // Clears the listener so a recycled holder cannot fire a click bound to its old
            // position.
            holder.root.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return AppInfo.filterCat.length;
        }
    }

    class FilterCatViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private PicassoView icon;
        private View root;

        private FilterCatViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            icon = itemView.findViewById(R.id.filter_bar_icon);
        }

        private void setData(int position) {
            // The selected category uses the filterCatOn icon and all others use filterCat. Both
            // arrays are indexed by adapter position.
            if(position == filterCat) {
                icon.setSource(AppInfo.filterCatOn[position]);
            }
            else {
                icon.setSource(AppInfo.filterCat[position]);
            }
        }
    }

    native void basicFilter(Bitmap pixelArr, int bright, int contrast, int sat, int temperature, Context mContext);
    native byte[] specialFilter(Bitmap pixelArr, String filterType, int strength, int x, int y, int width, int height, byte[] filterMap, Context mContext);

	//繪圖View
	/**
	 * Holds the decoded layers of the preview. The loaders overwrite a layer field without
	 * recycling its old bitmap, so call the matching free method before reloading a layer.
	 */
	public class CanvasView extends View {
		public CanvasView(Context context) {
			super(context);
			assetManager = context.getAssets();
			canvasConfig = Bitmap.Config.ARGB_8888;//Bitmap.Config.ARGB_8888 for quality, Bitmap.Config.RGB_565 for speed
			fullDecode = new BitmapFactory.Options();
			fullDecode.inPreferredConfig = Bitmap.Config.ARGB_8888;
			fullDecode.inPurgeable = true;//if true, allow reclaiming memory (only affect Android < API21)
			fullDecode.inInputShareable = true;
			fullDecode.inDither = false;
			outlineDecode = new BitmapFactory.Options();
			outlineDecode.inPreferredConfig = Bitmap.Config.ARGB_8888;
			outlineDecode.inPurgeable = true;
			outlineDecode.inInputShareable = true;
			freeCanvas();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL);
			pPaint = new Paint();
			pPaint.setStyle(Paint.Style.FILL);
			tPaint = new Paint();
			tPaint.setStyle(Paint.Style.STROKE);
			tPaint.setARGB(255, 250, 73, 160);
			tPaint.setStrokeWidth(2f);
			// canvasParam and productGroup must be set before this view is built, or these reads
			// throw.
			previewWidth = canvasParam.maxWidthPreview;
			previewHeight = canvasParam.maxHeightPreview;
			jpegIQ = AppInfo.jpegIQ;
			mPaint.setAntiAlias(AppInfo.antialias);
			mPaint.setFilterBitmap(AppInfo.filter);
			mPaint.setDither(AppInfo.dither);
			pPaint.setAntiAlias(AppInfo.antialias);
			pPaint.setFilterBitmap(AppInfo.filter);
			pPaint.setDither(AppInfo.dither);
			tPaint.setAntiAlias(AppInfo.antialias);
			tPaint.setFilterBitmap(AppInfo.filter);
			tPaint.setDither(AppInfo.dither);
			verticalAlignCenter = productGroup.equals("GROUP_PHOTOSTICKER");
			fullDecode.inPreferQualityOverSpeed = AppInfo.decodeHQ;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Drawing is skipped until a live preview bitmap and both rects exist, so early or
			// recycled states draw nothing.
			if (!(previewBitmap == null || previewBitmap.isRecycled() || rectPreview == null || rectDisplay == null)) {
				canvas.drawBitmap(previewBitmap, rectPreview, rectDisplay, mPaint);
			}
		}

		void loadBorder(boolean net, String borderName, String addOnName) {
			freeBorderBitmap();
			System.gc();
			pPreviewRatio = 1f/canvasParam.borderRatio;
			// The ratio snaps to 1 or 2. For example, borderRatio 0.6 gives 1/0.6 = 1.67, which
			// rounds to 2, so the ratio is 2. borderRatio 0.8 gives 1.25, which rounds to 1, so
			// the ratio is 1.
			pPreviewRatio = Math.round(pPreviewRatio)>=2 ? 2f : 1f;
			// Pads filterImg so that get(imgId) below cannot go out of range.
			while (frameItem.filterImg.size()<=imgId) {
				frameItem.filterImg.add(new FrameModel.FilterParams());
			}
			FrameModel.FilterParams curFilterImg = frameItem.filterImg.get(imgId);
			// The ratio doubles unless the type is "Thumb" and all four basic values sit at 128.
			// So pPreviewRatio, and the inSampleSize taken from it, ends up as 1, 2 or 4.
			if (AppInfo.filterEnable && (!curFilterImg.type.equals("Thumb") || curFilterImg.brightness != 128 || curFilterImg.contrast != 128 || curFilterImg.saturation != 128 || curFilterImg.temperature != 128)) {
				pPreviewRatio *= 2f;
			}
			// While uploading a frame that is not yet uploaded, the decode runs at full size.
			// pPreviewRatio is still kept for later use.
			if (upload && !frameList.get(uploadFrameOrder).uploaded) {
				mPreviewRatio = 1f;
			} else {
				mPreviewRatio = pPreviewRatio;
			}
			// The cast is exact because mPreviewRatio only ever holds 1, 2 or 4 here.
			fullDecode.inSampleSize = (int)mPreviewRatio;
			// replace() changes every ".png" in the name, not only the extension.
			if (uploadC) borderName = borderName.replace(".png", "c.png");
			if (net) {
				// This takes the text between the last '/' and the last '.'. borderName must have
				// a '.' after its last '/', or substring throws.
				String name = borderName.substring(borderName.lastIndexOf("/")+1, borderName.lastIndexOf("."));
				final String filePath = AppInfo.appPath + "/borderDB/" + name + ".png";
				File file = new File(filePath);
				// A border already in borderDB is loaded from disk. Only a missing one goes
				// through loadNetBorder.
				if (!file.exists()) {
					final String borderNameF = borderName, addOnNameF=addOnName;
					loadNetBorder(borderNameF, filePath, addOnNameF);
				} else {
					final String borderNameF=borderName, filePathF=filePath, addOnNameF=addOnName;
					loadNetBorderDone(borderNameF, filePathF, addOnNameF);
				}
			} else {
				loadFromAsset(borderName, "border");
				updateBorderParameter(addOnName);
			}
		}

		//繪圖區域
		private Rect rectBuffer;
		//畫布像素格式
		private Bitmap.Config canvasConfig;//Bitmap.Config.ARGB_8888 for quality, Bitmap.Config.RGB_565 for speed
		//寬高
		// Upload image
		private int canvasWidth, canvasHeight, displayWidth, displayHeight, jpegIQ, previewWidth, previewHeight;
		//圖片區
		//邊框區
		//裝飾區
		// Preview image
		private Bitmap imageBitmap, canvasBitmap, bufferBitmap, previewBitmap, rotateBitmap, borderBitmap, addOnBitmap, outlineBitmap;
		private Rect rectImage, rectDisplay, rectImageClip, rectBorderClip, rectBorderSource, rectBorderTarget, rectAddOnSource, rectAddOnTarget, rectPreview, rectPreviewClip;
		//預覽圖比例
		private float mPreviewRatio, pPreviewRatio;
		private float[] rectTrim = new float[8];
		//繪圖區
		private Canvas mCanvas, pCanvas, bCanvas;
		private AssetManager assetManager;
		private BitmapFactory.Options fullDecode, outlineDecode;
		//畫筆
		// Draw canvas
		// Draw preview
		// Draw trim (crop marks)
		private Paint mPaint, pPaint, tPaint;
		// Text position
		private boolean verticalAlignCenter, updateCanvas;

        //讀取網路邊框
        void loadNetBorder(final String borderURL, final String fullPath, final String addOnPath) {
            // On Honeycomb and later, plain execute() runs tasks one at a time, so the thread pool
            // lets this download run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Do something for Honeycomb+
                new Util.getBitmapFromURL(new Util.getBitmapFromURL.AsyncResponse() {
                    public void processFinish(boolean success) {
                        // While uploadC is true, the spinner is left to the upload.
                        if (!uploadC) {
                            Main.mSpinner.stop();
                        }
                        loadNetBorderDone(borderURL, fullPath, addOnPath);
                    }

                    public void processOnProgress(int progress) {
                        if (!uploadC) {
                            Main.mSpinner.update(progress, R.string.image_preview_downloadBorder, true);
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.downloadParam(borderURL, fullPath));
            } else {
                // Do something for older than Honeycomb
                new Util.getBitmapFromURL(new Util.getBitmapFromURL.AsyncResponse() {
                    public void processFinish(boolean success) {
                        if (!uploadC) {
                            Main.mSpinner.stop();
                        }
                        loadNetBorderDone(borderURL, fullPath, addOnPath);
                    }

                    public void processOnProgress(int progress) {
                        if (!uploadC) {
                            Main.mSpinner.update(progress, R.string.image_preview_downloadBorder, true);
                        }
                    }
                }).execute(new Util.downloadParam(borderURL, fullPath));
            }
        }

        void loadNetBorderDone(final String borderURL, final String fullPath, final String addOnPath) {
            loadFromFile(fullPath, "border");
            // A null bitmap skips the PNG check. Either failure offers a retry that downloads to
            // the same fullPath again.
            if (borderBitmap == null ? true : !Util.checkPNGIntact(fullPath)) {
                // The alert is posted to the UI thread whatever thread this completion runs on.
                Main.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        new Alert("alert").setMsgId(R.string.image_preview_net_border_retry)
                                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                    public void onClick() {
                                        loadNetBorder(borderURL, fullPath, addOnPath);
                                    }
                                }).show();
                    }
                });
            } else {
                updateBorderParameter(addOnPath);
            }
        }

        //配合多邊框更新解析度參數
        void updateBorderParameter(String addOnPath) {
            //更新參數
            if (borderBitmap != null && frameItem != null && frameItem.layout != null) {
                // clipInfo holds left, right, top and bottom margins in layout units, and dividing
                // by mPreviewRatio converts them to bitmap pixels. For example, a border 1000 wide
                // with clips 20 and 30 at ratio 2 gives 1000 - 25 = 975.
                canvasWidth = borderBitmap.getWidth() - Math.round((clipInfo[0] + clipInfo[1]) / mPreviewRatio);
                canvasHeight = borderBitmap.getHeight() - Math.round((clipInfo[2] + clipInfo[3]) / mPreviewRatio);
                // Width and height are already read, so freeing the border here does not change
                // the canvas size.
                if (productGroup.equals("GROUP_CANVAS") && !productName.equals("canvas6") && !productName.equals("canvas7")) {
                    freeBorderBitmap();
                }
                freeCanvasBitmap();
                freePreviewBitmap();
                // Old bitmaps are released before two full-size ones are allocated, to lower peak
                // memory.
                System.gc();
                canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, canvasConfig);
                // outlineInfo[4] and [5] are the full preview size. createBitmap throws if either
                // is zero or negative.
                previewBitmap = Bitmap.createBitmap(outlineInfo[4], outlineInfo[5], canvasConfig);
                mCanvas = new Canvas(canvasBitmap);
                pCanvas = new Canvas(previewBitmap);

                // Takes the smaller scale so the preview fits inside the view. For example, view
                // 1080x1500 and outline 540x1000 give min(2, 1.5) = 1.5, so the display is
                // 810x1500.
                float mRatio = previewWidth / (float) outlineInfo[4] < previewHeight / (float) outlineInfo[5] ? (float) previewWidth / (float) outlineInfo[4] : (float) previewHeight / (float) outlineInfo[5];

                displayWidth = Math.round(outlineInfo[4] * mRatio);
                displayHeight = Math.round(outlineInfo[5] * mRatio);

                // This centres the display. Integer division drops an odd leftover pixel, so in
                // the example above padX is 135 and padY is 0.
                int bufferPadX = (previewWidth - displayWidth) / 2;
                int bufferPadY = (previewHeight - displayHeight) / 2;

                //畫方塊
                rectBorderSource = new Rect(Math.round(clipInfo[0] / mPreviewRatio),
                        Math.round(clipInfo[2] / mPreviewRatio),
                        Math.round(canvasWidth + clipInfo[0] / mPreviewRatio),
                        Math.round(canvasHeight + clipInfo[2] / mPreviewRatio));
                rectBorderTarget = new Rect(0, 0, canvasWidth, canvasHeight);
                // The layout clip minus clipInfo gives the inner area relative to the canvas, in
                // bitmap pixels.
                rectBorderClip = new Rect(Math.round((frameItem.layout.clip[0] - clipInfo[0]) / mPreviewRatio),
                        Math.round((frameItem.layout.clip[2] - clipInfo[2]) / mPreviewRatio),
                        Math.round(canvasWidth - (frameItem.layout.clip[1] - clipInfo[1]) / mPreviewRatio),
                        Math.round(canvasHeight - (frameItem.layout.clip[3] - clipInfo[3]) / mPreviewRatio));
                //預覽圖畫圖區塊
                rectPreview = new Rect(0, 0, outlineInfo[4], outlineInfo[5]);
                //畫裁切線
                float lineWidth = outlineInfo[2] * AppInfo.trimLineRatio > outlineInfo[3] * AppInfo.trimLineRatio ? outlineInfo[2] * AppInfo.trimLineRatio : outlineInfo[3] * AppInfo.trimLineRatio;
                // note1 uses only the trim height. GROUP_CANVAS is checked after it and uses the
                // smaller side, so it wins if both apply.
                if (productName.equals("note1")) {
                    lineWidth = outlineInfo[3] * AppInfo.trimLineRatioNote;
                }
                if (productGroup.equals("GROUP_CANVAS")) {
                    lineWidth = outlineInfo[2] < outlineInfo[3] ? outlineInfo[2] * AppInfo.trimLineRatioNote : outlineInfo[3] * AppInfo.trimLineRatioNote;
                }
                //上下左右裁切線
                rectTrim[0] = outlineInfo[0] + lineWidth;
                rectTrim[1] = outlineInfo[0] + outlineInfo[2] - lineWidth;
                rectTrim[2] = outlineInfo[1] + lineWidth;
                rectTrim[3] = outlineInfo[1] + outlineInfo[3] - lineWidth;
                // Entries 0 to 3 are the trim edges moved inward by lineWidth. Entries 4 to 7
                // reach 2*lineWidth outward and are clamped to the preview. For example, x 10,
                // width 200 and lineWidth 8 give 18, 202, 0 and min(outline width, 226).
                rectTrim[4] = outlineInfo[0] - lineWidth * 2 < 0 ? 0 : outlineInfo[0] - lineWidth * 2;
                rectTrim[5] = outlineInfo[0] + outlineInfo[2] + lineWidth * 2 > outlineInfo[4] ? outlineInfo[4] : outlineInfo[0] + outlineInfo[2] + lineWidth * 2;
                rectTrim[6] = outlineInfo[1] - lineWidth * 2 < 0 ? 0 : outlineInfo[1] - lineWidth * 2;
                rectTrim[7] = outlineInfo[1] + outlineInfo[3] + lineWidth * 2 > outlineInfo[5] ? outlineInfo[5] : outlineInfo[1] + outlineInfo[3] + lineWidth * 2;

                rectPreviewClip = new Rect(outlineInfo[0],
                        outlineInfo[1],
                        outlineInfo[0] + outlineInfo[2],
                        outlineInfo[1] + outlineInfo[3]);
                rectBuffer = new Rect(0,
                        0,
                        displayWidth,
                        displayHeight);
                rectDisplay = new Rect(bufferPadX,
                        bufferPadY,
                        bufferPadX + displayWidth,
                        bufferPadY + displayHeight);
                //加載裝飾圖片
                freeAddOnBitmap();
                System.gc();
                // An empty addOnPath means there is no add-on, and it must not be null.
                if (addOnPath.length() > 0) {
                    loadFromAsset(addOnPath, "addon");
                    if (addOnBitmap != null) {
                        rectAddOnSource = new Rect(0, 0, addOnBitmap.getWidth(), addOnBitmap.getHeight());
                        // The position is offset by the clip and scaled by the ratio, but the size
                        // is the bitmap size times addOnInfo[2]. For example, {120, 60, 0.5} with
                        // clips 20 and 10, ratio 2 and a 200x100 bitmap give 50, 25, 150, 75.
                        rectAddOnTarget = new Rect(Math.round((addOnInfo[0] - clipInfo[0]) / mPreviewRatio),
                                Math.round((addOnInfo[1] - clipInfo[2]) / mPreviewRatio),
                                Math.round((addOnInfo[0] - clipInfo[0]) / mPreviewRatio + addOnBitmap.getWidth() * addOnInfo[2]),
                                Math.round((addOnInfo[1] - clipInfo[2]) / mPreviewRatio + addOnBitmap.getHeight() * addOnInfo[2]));
                        loadBorderDone();
                    } else {
                        //找尋沒有的裝飾圖片下載
                        String previewImageName = addOnPath.substring(addOnPath.lastIndexOf("/") + 1);
                        int ver = Main.localStorage.getInt(previewImageName, -1);
                        // The "_ver_N" suffix is added only when a version is stored, so each
                        // known version gets its own file. The URL always carries ver, even when
                        // it is -1.
                        String subPath = ver == -1 ? "" : "_ver_" + ver;
                        final String fullPath = AppInfo.appPath + "/borderDB/" + previewImageName + subPath;
                        final String addOnURL = AppInfo.calendarInfo.addOnPath + addOnPath.substring(addOnPath.lastIndexOf("/")) + "?ver=" + ver;
                        File file = new File(fullPath);
                        // A file already on disk is used without downloading. If it fails to
                        // decode, the retry alert downloads it again.
                        if (!file.exists()) {
                            loadNetAddOn(addOnURL, fullPath);
                        } else {
                            loadNetAddOnDone(addOnURL, fullPath);
                        }
                    }
                } else {
                    loadBorderDone();
                }
            }
        }

        //讀取網路裝飾圖
        void loadNetAddOn(final String addOnURL, final String fullPath) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Do something for Honeycomb+
                    new Util.getBitmapFromURL(new Util.getBitmapFromURL.AsyncResponse() {
                        public void processFinish(boolean success) {
                            Main.mSpinner.stop();
                            loadNetAddOnDone(addOnURL, fullPath);
                        }

                        public void processOnProgress(int progress) {
                            Main.mSpinner.update(progress, R.string.image_preview_downloadBorder, true);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Util.downloadParam(addOnURL, fullPath));
            } else {
                // Do something for older than Honeycomb
                new Util.getBitmapFromURL(new Util.getBitmapFromURL.AsyncResponse() {
                    public void processFinish(boolean success) {
                        Main.mSpinner.stop();
                        loadNetAddOnDone(addOnURL, fullPath);
                    }

                    public void processOnProgress(int progress) {
                        Main.mSpinner.update(progress, R.string.image_preview_downloadBorder, true);
                    }
                }).execute(new Util.downloadParam(addOnURL, fullPath));
            }
        }

        void loadNetAddOnDone(final String addOnURL, final String fullPath) {
            loadFromFile(fullPath, "addon");
            // Each retry waits for the user to tap OK and then downloads to the same path.
            if(addOnBitmap == null) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        new Alert("alert").setMsgId(R.string.image_preview_net_border_retry)
                                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                    public void onClick() {
                                        loadNetAddOn(addOnURL, fullPath);
                                    }
                                }).show();
                    }
                });
            }else{
                //重設矩形
                rectAddOnSource = new Rect(0, 0, addOnBitmap.getWidth(), addOnBitmap.getHeight());
                rectAddOnTarget = new Rect(Math.round((addOnInfo[0] - clipInfo[0]) / mPreviewRatio),
                        Math.round((addOnInfo[1] - clipInfo[2]) / mPreviewRatio),
                        Math.round((addOnInfo[0] - clipInfo[0]) / mPreviewRatio + addOnBitmap.getWidth() * addOnInfo[2]),
                        Math.round((addOnInfo[1] - clipInfo[2]) / mPreviewRatio + addOnBitmap.getHeight() * addOnInfo[2]));
                loadBorderDone();
            }
        }

        //讀取圖片
        void loadImage(String imagePath) {
            freeImageBitmap();
            System.gc();
            // The bundled placeholder comes from assets, and every other path is read as a file.
            if (imagePath.equals("misc/empty.png")) {
                loadFromAsset(imagePath, "image");
            } else {
                loadFromFile(imagePath, "image");
            }
            //初始化濾鏡
            if (AppInfo.filterEnable && imageItem.id != 99999) {
                // A new image starts with an empty cMap, so drawPhoto does not pass in the map
                // built for the previous image.
                cMap = new byte[0];
                filterImage();
            }
        }

        //濾鏡圖片
        void filterImage() {
            if (imageBitmap != null) {
                // basicFilter is given imageBitmap, so this makes imageBitmap a mutable ARGB_8888
                // copy.
                Bitmap tmpImageBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);
                freeImageBitmap();
                if (tmpImageBitmap != null) {
                    imageBitmap = tmpImageBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if (tmpImageBitmap != null && !tmpImageBitmap.isRecycled()) {
                        tmpImageBitmap.recycle();
                    }
                    //加入濾鏡
                    //判斷size
                    if (frameItem.filterImg.size() <= imgId) {
                        for (int count = frameItem.filterImg.size(); count <= imgId; ++count) {
                            FrameModels.FrameModel.FilterParams thisFilterParam = new FrameModels.FrameModel.FilterParams();
                            frameItem.filterImg.add(thisFilterParam);
                        }
                    }

                    FrameModels.FrameModel.FilterParams thisFilterParam = frameItem.filterImg.get(imgId);

                    if (!showOrigin) {
                        if (Main.mContext != null) {
                            // basicFilter is skipped entirely when all four values are 128.
                            if (thisFilterParam.brightness != 128 ||
                                    thisFilterParam.contrast != 128 ||
                                    thisFilterParam.saturation != 128 ||
                                    thisFilterParam.temperature != 128) {
                                basicFilter(imageBitmap,
                                        thisFilterParam.brightness,
                                        thisFilterParam.contrast,
                                        thisFilterParam.saturation,
                                        thisFilterParam.temperature,
                                        Main.mContext);
                            }
                        }
                    }
                }
            }
        }

        void rotateImage(int tapCount, int rotateCount) {
            // createBitmap may hand back imageBitmap itself when the matrix changes nothing, so
            // rotateBitmap is only freed when it is a separate bitmap; otherwise freeing it would
            // recycle the source image too.
            if (rotateBitmap != imageBitmap) {
                freeRotateBitmap();
            }
            System.gc();
            // tapCount - 1 的位元：bit2 = 轉90度, bit1 = 轉180度, bit0 = 鏡像旗標
            tapCount = tapCount - 1;
            // Only values 4 to 7 after the decrement set orientation. A tapCount of 1 gives 0,
            // which means no rotation and no flip.
            boolean orientation = (tapCount >> 2) == 1;
            boolean rot180 = ((tapCount >> 1) & 1) == 1;
            boolean positive = ((tapCount >> 0) & 1) == 1;
            if (imageBitmap != null) {
                int width = imageBitmap.getWidth();
                int height = imageBitmap.getHeight();

                //Setting pos/neg & orientation & rot(180deg) condition
                final float rotateDegree = ((rot180) ? 180 : 0) + ((orientation) ? 90 : 0);
                //pos:1 neg:-1
                final float negPosFactor = ((!positive & orientation) | (orientation ^ positive)) ? -1 : 1;

                Matrix matrix = new Matrix();
                // createBitmap shifts the transformed bounds back to the origin, so the scale and
                // rotate steps about (0,0) still give a bitmap starting at 0,0. For example,
                // 400x300 with an odd total of quarter turns comes out 300x400.
                matrix.setRotate(rotateDegree, width / 2, height / 2);
                matrix.postScale(negPosFactor, 1);
                matrix.postRotate(rotateCount * 90);
                rotateBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, width, height, matrix, false);
            }
        }

        //繪製圖片
        void drawImage(float dRect[], float cRect[]) {
            float dx = dRect[0];
            float dy = dRect[1];
            float dw = dRect[2] - dRect[0];
            float dh = dRect[3] - dRect[1];
            rectImage = new Rect(Math.round(dx / mPreviewRatio),
                    Math.round(dy / mPreviewRatio),
                    Math.round((dx + dw) / mPreviewRatio),
                    Math.round((dy + dh) / mPreviewRatio));
            //圖片裁切區塊
            rectImageClip = new Rect((int) Math.floor((cRect[0] - clipInfo[0]) / mPreviewRatio),
                    (int) Math.floor((cRect[1] - clipInfo[2]) / mPreviewRatio),
                    (int) Math.ceil((cRect[2] - clipInfo[0]) / mPreviewRatio),
                    (int) Math.ceil((cRect[3] - clipInfo[2]) / mPreviewRatio));
            if (!bestFitBorder(frameItem.layout.borderName)) {
                drawPhoto();
            }
        }

        void drawPhoto() {
            //畫照片
            if (rotateBitmap != null && !rotateBitmap.isRecycled()) {
                //判斷圖片邊界合理
                rectImage.left = rectImage.left < 0 ? 0 :rectImage.left;
                rectImage.top = rectImage.top < 0 ? 0 :rectImage.top;
                // Right and bottom are clamped to size-1 because specialFilter takes an inclusive
                // width. For example, width 800 with right 900 becomes 799, and left 0 then gives
                // 799-0+1 = 800, never past the bitmap.
                rectImage.right = rectImage.right >= rotateBitmap.getWidth() ? rotateBitmap.getWidth() - 1 :rectImage.right;
                rectImage.bottom = rectImage.bottom >= rotateBitmap.getHeight() ? rotateBitmap.getHeight() - 1 :rectImage.bottom;
                //圖片濾鏡開啟
                if (AppInfo.filterEnable && (!showOrigin || filterCat == 1) && imageItem.id != 99999) {
                    // The filter writes into this copy, so rotateBitmap stays unfiltered for the
                    // next redraw. The copy is recycled right after drawing.
                    Bitmap useRotateBitmap = rotateBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    FrameModels.FrameModel.FilterParams thisFilterParam;
                    if (frameItem.filterImg.size() <= imgId) {
                        for (int count = frameItem.filterImg.size(); count <= imgId; ++count) {
                            FrameModels.FrameModel.FilterParams moreFilterParam = new FrameModels.FrameModel.FilterParams();
                            frameItem.filterImg.add(moreFilterParam);
                        }
                    }
                    thisFilterParam = frameItem.filterImg.get(imgId);
                    // filterType[0] skips the special filter.
                    if (!thisFilterParam.type.equals(AppInfo.filterType[0])) {
                        if (Main.mContext != null) {
                            cMap = specialFilter(useRotateBitmap,
                                    thisFilterParam.type,
                                    thisFilterParam.strength,
                                    rectImage.left,
                                    rectImage.top,
                                    rectImage.right - rectImage.left + 1,
                                    rectImage.bottom - rectImage.top + 1,
                                    cMap,
                                    Main.mContext);
                        }
                    }
                    mCanvas.drawBitmap(useRotateBitmap,
                            rectImage,
                            rectImageClip,
                            mPaint);
                    if (useRotateBitmap != null && !useRotateBitmap.isRecycled()) {
                        useRotateBitmap.recycle();
                    }
                } else {
                    //圖片濾鏡不開啟
                    mCanvas.drawBitmap(rotateBitmap,
                            rectImage,
                            rectImageClip,
                            mPaint);
                }
            }
        }

        void loadOutline(String outlineURL) {
            // An empty URL keeps the current outline.
            if (outlineURL.length() > 0) {
                freeOutlineBitmap();
                System.gc();
                loadFromAsset(outlineURL, "outline");
            }
        }

		long drawCanvas() {

			// Draw border
			drawBorder();

			// Draw photo and text
			if (bestFitBorder(frameItem.layout.borderName)) {
				drawPhoto();
			}
			drawText();

			// Draw preview image
			drawPreview();

			// Create upload image
			long uploadSize = 0;
			if (upload) {
				if (!frameList.get(uploadFrameOrder).uploaded) {
					// Source bitmaps are released before compressing to reduce memory use. A frame
					// already marked uploaded returns 0.
					freeImageBitmap();
					freeRotateBitmap();
					freeBorderBitmap();
					freeAddOnBitmap();
					uploadSize = createUploadImage();
				}
			}

			// update UI
			if (!uploadC) {
				// invalidate must run on the UI thread.
				Main.mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidate();
					}
				});
			}

			return uploadSize;
		}

		void updateRect(float x, float y, float x2, float y2) {
			float w = x2 - x;
			float h = y2 - y;
			// Converts preview coordinates to canvas coordinates. For example, x 50 with
			// mPreviewRatio 0.5 gives 100.
			rectImage.set(Math.round(x / mPreviewRatio), Math.round(y / mPreviewRatio), Math.round((x + w) / mPreviewRatio), Math.round((y + h) / mPreviewRatio));
		}

		void drawBorder() {

			// for background
			if (borderBitmap != null) {
				// Drawing a recycled bitmap throws, so recycled bitmaps are skipped.
				if (!borderBitmap.isRecycled()) {
					mCanvas.drawBitmap(borderBitmap, rectBorderSource, rectBorderTarget, mPaint);
				}
			}

			// for image mask
			if (addOnBitmap != null) {
				if (!addOnBitmap.isRecycled()) {
					mCanvas.drawBitmap(addOnBitmap, rectAddOnSource, rectAddOnTarget, mPaint);
				}
			}
		}

		void drawText() {

			// Text
			ArrayList<FrameModels.FrameModel.ContentTxt> contentTxt = frameItem.contentTxt;
			ArrayList<FrameModels.Layout.TextPos> textPos = frameItem.layout.textPos;
			ArrayList<FrameModels.Layout.ImgPos> imgPos = frameItem.layout.imgPos;
			// Text is measured with pPaint at preview scale and multiplied by rate to get
			// canvas-scale widths. For example, size 60, mPreviewRatio 2 and pPreviewRatio 4 give
			// mPaint 30 and pPaint 15, so a width of 100 measured at 15 becomes 200.
			float rate = pPreviewRatio / mPreviewRatio;

			for (int i = 0; i < textPos.size(); i++) {

				if (contentTxt.size() > i) {

					// Text Setting
					String text = contentTxt.get(i).text;
					String font = contentTxt.get(i).font;
					float size = contentTxt.get(i).size / mPreviewRatio;
					String rgb = contentTxt.get(i).color;
					String align = contentTxt.get(i).align;

					// Text Position (fix pos 0, 0)
					float xPos = rectBorderSource.left;
					float yPos = rectBorderSource.top;
					float x = textPos.get(i).x / mPreviewRatio - xPos;
					float y = textPos.get(i).y / mPreviewRatio - yPos;
					float w = textPos.get(i).w / mPreviewRatio;
					float h = textPos.get(i).h / mPreviewRatio;
					float gap = 0;

					if (i < imgPos.size()) {
						// gap is the lowest yPosition allowed when auto-adjust moves a text block
						// upward.
						gap = (imgPos.get(i).y * 2 + imgPos.get(i).h) / mPreviewRatio - (Math.abs(h) + y);
					}

					int singleLine = textPos.get(i).singleLine;
					int orientation = textPos.get(i).orientation;

					if (font.length() > 0) {
						if (font.equals("bold")) {
							mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
							pPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
						} else {
							mPaint.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + font + ".ttf"));
							pPaint.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + font + ".ttf"));
						}
					} else {
						mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
						pPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
					}

					mPaint.setTextSize(size);
					pPaint.setTextSize(contentTxt.get(i).size / pPreviewRatio);

					// The color must be in "#RRGGBB" form; any other form makes substring or
					// parseInt throw.
					int R = Integer.parseInt(rgb.substring(1, 3), 16);
					int G = Integer.parseInt(rgb.substring(3, 5), 16);
					int B = Integer.parseInt(rgb.substring(5), 16);
					mPaint.setARGB(0xFF, R, G, B);
					pPaint.setARGB(0xFF, R, G, B);

					// Any align value other than "0", "1" or "2" leaves textOffsetX at 0 and keeps
					// the alignment set for the previous text.
					int textAlign = -1;
					switch (align) {
					case "0":
						textAlign = 0;
						break;
					case "1":
						textAlign = 1;
						break;
					case "2":
						textAlign = 2;
						break;
					}

					float textOffsetX = 0;

					switch (textAlign) {
					case 0:
						mPaint.setTextAlign(Paint.Align.LEFT);
						pPaint.setTextAlign(Paint.Align.LEFT);
						textOffsetX = x;
						break;
					case 1:
						mPaint.setTextAlign(Paint.Align.CENTER);
						pPaint.setTextAlign(Paint.Align.CENTER);
						textOffsetX = x + w / 2;
						break;
					case 2:
						mPaint.setTextAlign(Paint.Align.RIGHT);
						pPaint.setTextAlign(Paint.Align.RIGHT);
						textOffsetX = x + w;
						break;
					}

					float yMax = Math.abs(h) + y;
					ArrayList<String> myLines = new ArrayList<String>();

					if (orientation == 0) {

						// Text Horizontal
						float yPosition = y;
						float textOffsetY = y;
						int textCount = 0;
						boolean isBroken = false;

						for (int textLen = 0; textLen < text.length(); textLen++) {
							// A line ends at '\n' or at the last character, and only the last
							// character is kept in the line. Empty text produces no lines.
							if (text.charAt(textLen) == '\n' || textLen == (text.length() - 1)) // 斷行
							{
								String delim = "";
								if (text.charAt(textLen) == '\n') {
									delim = text.substring(textCount, textLen);
								} else {
									delim = text.substring(textCount, textLen + 1);
								}

								String[] subText = delim.split(" ");
								textCount = textLen + 1;

								// 超過行數，則跳過
								textOffsetY = textOffsetY + size;
								// On overflow with auto-adjust, the whole block moves up one line
								// instead of stopping, until it would pass gap.
								if (textOffsetY > yMax) {
									if ((productName.equals("photo") && autoAdjustText(frameItem.layout.image)) || frameItem.layout.autoAdjustText) {
										yPosition -= size;
										if (yPosition < gap) {
											yPosition += size;
											break;
										}
										textOffsetY -= size;
									} else {
										break;
									}
								}

								float wdth = pPaint.measureText(delim) * rate;
								if (wdth > w) {
									do {
										String str = subText[0];

										wdth = pPaint.measureText(str) * rate;
										if (wdth > w) {

											// 初始字串
											int maxLen = (int) Math.floor(w / (wdth / str.length()));
											float maxWdth;
											int textLength;
											String sbstr;

											do {
												if (maxLen > str.length()) {
													maxLen = str.length();
												}

												sbstr = str.substring(0, maxLen);
												textLength = maxLen;

												// 顯示字串長度超出
												maxWdth = pPaint.measureText(sbstr) * rate;
												// Shrinks and then grows the prefix, stepping back
												// one, so sbstr ends up as the longest prefix of str
												// that fits within w.
												while (maxWdth > w) {
													textLength--;
													sbstr = str.substring(0, textLength);
													maxWdth = pPaint.measureText(sbstr) * rate;
												}

												// 顯示字串未超出
												while (maxWdth <= w) {
													textLength++;
													sbstr = str.substring(0, textLength);
													maxWdth = pPaint.measureText(sbstr) * rate;
												}
												textLength--;
												sbstr = str.substring(0, textLength);
												str = str.substring(textLength);

												// 斷行
												myLines.add(sbstr);
												textOffsetY = textOffsetY + size;
												if (textOffsetY > yMax && ((productName.equals("photo") && autoAdjustText(frameItem.layout.image)) || frameItem.layout.autoAdjustText)) {
													yPosition -= size;
													if (yPosition < gap) {
														yPosition += size;
													} else {
														textOffsetY -= size;
													}
												}
											} while (pPaint.measureText(str) * rate > w && textOffsetY <= yMax);

											if (textOffsetY <= yMax) {
												subText[0] = str;
											} else {
												isBroken = true;
											}
										} else {
											int index = 1;
											// Adds words until the joined string reaches w or the
											// words run out.
											while (pPaint.measureText(str) * rate < w && index < subText.length) {
												index++;
												str = TextUtils.join(" ", Arrays.copyOfRange(subText, 0, index));
											}

											boolean nonEASCII = false;
											wdth = pPaint.measureText(str) * rate;
											// Drops the word that overflowed. A word outside the
											// EASCII range (such as unspaced CJK text) may be
											// split character by character to fill the line.
											if (wdth > w) {
												index--;
												nonEASCII = !isEASCII(subText[index]);
											}

											String s1 = TextUtils.join(" ", Arrays.copyOfRange(subText, 0, index));

											if (nonEASCII && pPaint.measureText(s1 + " ") * rate < w) {
												s1 += " ";
												str = subText[index];
												int charLen = 0;
												String s2 = s1;
												// Adds characters of the split word while the line
												// still fits, then removes the last one that
												// overflowed.
												while (pPaint.measureText(s2) * rate <= w && charLen < str.length()) {
													charLen++;
													s2 = s1 + str.substring(0, charLen);
												}

												charLen--;
												s1 = s1 + str.substring(0, charLen);
												myLines.add(s1);

												subText = Arrays.copyOfRange(subText, index, subText.length);
												subText[0] = str.substring(charLen);
											} else {
												myLines.add(s1);
												subText = Arrays.copyOfRange(subText, index, subText.length);
											}

											// 斷行
											textOffsetY = textOffsetY + size;
											if (textOffsetY > yMax && ((productName.equals("photo") && autoAdjustText(frameItem.layout.image)) || frameItem.layout.autoAdjustText)) {
												yPosition -= size;
												if (yPosition < gap) {
													yPosition += size;
												} else {
													textOffsetY -= size;
												}
											}
										}
									} while (pPaint.measureText(TextUtils.join(" ", subText)) * rate > w && textOffsetY <= yMax && !isBroken);

									if (textOffsetY <= yMax) {
										myLines.add(TextUtils.join(" ", subText));
									} else {
										isBroken = true;
									}
								} else {
									myLines.add(delim);
								}
							}
						}

						// drawText takes a baseline, so the first line sits one size below
						// yPosition, which auto-adjust may have moved up.
						textOffsetY = yPosition + size;

						// 垂直置中
						int lineCount = myLines.size();
						if (verticalAlignCenter) {
							// Centers the lines in the box. For example, h 100 with two lines of
							// size 30 shifts them down by 20.
							float yShift = Math.abs(h) - lineCount * size;
							textOffsetY = textOffsetY + yShift / 2;
						}

						for (int i2 = 0; i2 < lineCount; i2++) {
							// Draw text
							mCanvas.drawText(myLines.get(i2), textOffsetX, i2 * size + textOffsetY, mPaint);
						}
					} else {

						mPaint.setTextAlign(Paint.Align.LEFT);
						pPaint.setTextAlign(Paint.Align.LEFT);
						float textOffsetY = y;
						textOffsetX = x;
						float xMax = x + w;

						for (int textLen = 0; textLen < text.length(); textLen++) {

							// 採直排印刷, 非單字情況
							boolean isEASCII = false;
							boolean isBroken = false;
							// At the start of each word, an EASCII word that would overrun the
							// current column starts a new column if this column already has text.
							if ((textLen > 0 && text.charAt(textLen - 1) == ' ') || textLen == 0) {
								int idx = text.indexOf(" ", textLen);
								if (idx == -1) {
									idx = text.length();
								}

								String str = text.substring(textLen, idx);
								isEASCII = isEASCII(str);
								if (str.length() * size + textOffsetY > yMax && textOffsetY != y) {
									isBroken = true;
								}
							}

							// Text Single Line, Break Page
							if (isEASCII && isBroken) {
								textOffsetX += size;
								textOffsetY = y;
							}

							// These characters are drawn rotated and advance by their own measured
							// width; all other characters advance by size.
							float gapY = 0;
							if (text.charAt(textLen) == '-' || text.charAt(textLen) == '~' || text.charAt(textLen) == '—'
									|| text.charAt(textLen) == '～' || text.charAt(textLen) == ' ') // 轉向顯示半形(注意：全形'-', '～'跟半形的'~', '-'是不一樣!!
							{
								gapY = pPaint.measureText(text.substring(textLen, textLen + 1)) * rate;
							} else {
								textOffsetY += size;
							}

							// Text single line
							if ((textOffsetY + gapY > yMax || textOffsetX != x) && singleLine == 1) {
								break;
							}

							// 超過欄數, 則斷頁
							float nextX = textOffsetX + size;
							if (nextX > xMax) {
								break;
							}

							// 換行
							if (text.charAt(textLen) != '\n' && textOffsetY + gapY > yMax) {
								if (text.charAt(textLen) == '-' || text.charAt(textLen) == '~' || text.charAt(textLen) == '—'
										|| text.charAt(textLen) == '～' || text.charAt(textLen) == ' ') {
									gapY = pPaint.measureText(text.substring(textLen, textLen + 1)) * rate;
									textOffsetY = y;
								} else {
									textOffsetY = y + size;
									gapY = 0;
								}

								if ((textOffsetY + gapY > yMax || nextX != x) && singleLine == 1 || nextX + size > xMax) {
									break;
								}
								textOffsetX = nextX;
							}

							if (text.charAt(textLen) == '\n') {
								textOffsetY = y;
								textOffsetX += size;
								gapY = 0;

							} else {
								// Draw Vertical
								String displayChar = text.substring(textLen, textLen + 1);
								float width = pPaint.measureText(displayChar) * rate;
								// Centers the glyph across the column: w wide for a single line,
								// size wide otherwise.
								float xx = textOffsetX + Math.round((singleLine == 1 ? w - width : size - width) / 2.0f);

								// 採直排印刷
								if (text.charAt(textLen) == '-' || text.charAt(textLen) == '~' || text.charAt(textLen) == '—'
										|| text.charAt(textLen) == '～' || text.charAt(textLen) == ' ') // 轉向顯示半形
								{
									float shift = 0;

									// key-in 特殊標點符號轉向
									if (font.equals("SetoFont")) {
										if (text.charAt(textLen) == '-') {
											shift = (size - width) * (0.35f);
										} else if (text.charAt(textLen) == '~') {
											shift = (size - width) * (-0.40f);
										} else if (text.charAt(textLen) == '—') {
											width = pPaint.measureText("-") * rate;
											shift = (size - width) * (0.35f);
										} else if (text.charAt(textLen) == '～') {
											width = pPaint.measureText("-") * rate;
											shift = (size - width) * (0.20f);
										}
									} else {
										if (text.charAt(textLen) == '-') {
											shift = (size - width) * (0.30f);
										} else if (text.charAt(textLen) == '~') {
											shift = (size - width) * (0.45f);
										} else if (text.charAt(textLen) == '—') {
											width = pPaint.measureText("-") * rate;
											shift = (size - width) * (0.20f);
										} else if (text.charAt(textLen) == '～') {
											width = pPaint.measureText("-") * rate;
											shift = (size - width) * (0.15f);
										}
									}

									// Text single line
									if (singleLine == 1) {
										xx = textOffsetX + Math.round((w - size) / 2.0f) + shift;
									} else {
										xx = textOffsetX + shift;
									}

									// save and restore keep the rotation limited to this one
									// glyph.
									mCanvas.save();
									mCanvas.rotate(90, xx, textOffsetY);
									mCanvas.drawText(displayChar, xx, textOffsetY, mPaint);
									mCanvas.restore();
								} else {
									mCanvas.drawText(displayChar, xx, textOffsetY, mPaint);
								}
							}

							textOffsetY = textOffsetY + gapY;
						}
					}
				}
			}
		}

		// Masks that allow auto adjusting the text position
		boolean autoAdjustText(String image) {

			boolean autoAdjust = false;
			// Names must match exactly.
			if (image.equals("1800x1200_mask_port_0.png") ||
				image.equals("1800x1200_mask_land_0.png") ||
				image.equals("valreto_1800_mask_70.png") ||
				image.equals("valreto_1800_mask_71.png") ||
				image.equals("valreto_1800_mask_72.png") ||
				image.equals("valreto_1800_mask_73.png") ||
				image.equals("valreto_1800_mask_74.png") ||
				image.equals("valreto_1800_mask_75.png") ||
				image.equals("1800x1200_mask_land_full.png") || image.equals("1800x1200_mask_port_full.png")) {
				autoAdjust = true;
			}
			return autoAdjust;
		}

		// 判斷是否 EASCII
		boolean isEASCII(String str) {
			// Matches only characters U+0000 to U+00FE; an empty string matches.
			return str.matches("^[\0-\u00fe]*$");
		}

		void drawPreview() {

			// Draw background for preview
			pCanvas.drawARGB(0xFF, 0xF3, 0xF3, 0xF3);

			if (canvasBitmap != null) {
				if (!canvasBitmap.isRecycled()) {
					pCanvas.drawBitmap(canvasBitmap, rectBorderClip, rectPreviewClip, mPaint);
				}
			}

			// for second outline border
			if (outlineBitmap != null) {
				if (!outlineBitmap.isRecycled()) {
					pCanvas.drawBitmap(outlineBitmap, rectPreview, rectPreview, mPaint);
				}
			}

			// Draw trim
			if (drawTrimLine) {
				// Trim lines appear only on sides with a nonzero clip, on every side when all
				// clips round to 0, or always for book6.
				float total = frameItem.layout.clip[0] + frameItem.layout.clip[1] + frameItem.layout.clip[2] + frameItem.layout.clip[3];
				total = Math.round(total);

				boolean skipTrim = false;
				for (int i = 0; i < 4; i++) {

					// customized layout
					if (productName.equals("note1")) {
						switch (curFrameOrder) {
						case 0:
						case 3:
							skipTrim = i == 0 || i == 1;
							break;
						case 1:
							skipTrim = i == 0;
							break;
						case 2:
							skipTrim = i == 1;
							break;
						}
					}

					// 過濾裁切值非 0 輸出
					if ((frameItem.layout.clip[i] > 0 || total == 0 || productName.equals("book6")) && !skipTrim) {
						// rectTrim holds vertical-line x values in 0–1, horizontal-line y values
						// in 2–3, the x span in 4–5 and the y span in 6–7.
						if (i < 2) {

							// 垂直 (直式 | 橫式)
							pCanvas.drawLine(rectTrim[i], rectTrim[6], rectTrim[i], rectTrim[7], tPaint);
						} else {

							// 水平 _
							pCanvas.drawLine(rectTrim[4], rectTrim[i], rectTrim[5], rectTrim[i], tPaint);
						}
					}
				}
			}
		}

		// Create upload image
		long createUploadImage() {

			// For example, curFrameOrder 7 gives "007.jpg", or "c007.jpg" when uploadC is set.
			String filename = String.format(uploadC ? "c%03d.jpg" : "%03d.jpg", curFrameOrder);
			File dir = new File(AppInfo.appPath + "/upload");
			File file = new File(AppInfo.appPath + "/upload/" + filename);
			boolean status = true;
			if (!dir.exists()) {
				status = dir.mkdirs();
			}

			if (status) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					FileOutputStream fos = new FileOutputStream(file);
					LibJPEG.compress(canvasBitmap, jpegIQ, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Returns 0 if the file was never created.
			return file.length();
		}

		void freeCanvas() {
			freeCanvasBitmap();
			freePreviewBitmap();
			freeBufferBitmap();
			freeBorderBitmap();
			freeAddOnBitmap();
			freeImageBitmap();
			freeRotateBitmap();
			freeOutlineBitmap();
			// Requests a collection after all bitmaps are released.
			System.gc();
		}

        /**
         * Recycles the bitmap and clears the field. Calling it again, or when the field is null,
         * does nothing. Every free method below follows this pattern.
         */
        void freeCanvasBitmap(){
            if(canvasBitmap!=null&&!canvasBitmap.isRecycled()){
                canvasBitmap.recycle();
                canvasBitmap=null;
            }
        }
        void freePreviewBitmap(){
            if(previewBitmap!=null&&!previewBitmap.isRecycled()){
                previewBitmap.recycle();
                previewBitmap=null;
            }
        }
        void freeBufferBitmap(){
            if(bufferBitmap!=null&&!bufferBitmap.isRecycled()){
                bufferBitmap.recycle();
                bufferBitmap=null;
            }
        }
        void freeBorderBitmap(){
            if(borderBitmap!=null&&!borderBitmap.isRecycled()){
                borderBitmap.recycle();
                borderBitmap=null;
            }
        }
        void freeAddOnBitmap(){
            if(addOnBitmap!=null&&!addOnBitmap.isRecycled()){
                addOnBitmap.recycle();
                addOnBitmap=null;
            }
        }
        void freeImageBitmap(){
            if(imageBitmap!=null&&!imageBitmap.isRecycled()){
                imageBitmap.recycle();
                imageBitmap=null;
            }
        }
        void freeRotateBitmap(){
            if(rotateBitmap!=null&&!rotateBitmap.isRecycled()){
                rotateBitmap.recycle();
                rotateBitmap=null;
            }
        }
        void freeOutlineBitmap(){
            if(outlineBitmap!=null&&!outlineBitmap.isRecycled()){
                outlineBitmap.recycle();
                outlineBitmap=null;
            }
        }

        /**
         * Decodes an asset into the layer named by type. "outline" uses outlineDecode and the
         * other types use fullDecode. Any other type decodes nothing.
         */
        private void loadFromAsset(String path,String type){
            InputStream is;
            try {
                is=assetManager.open(path);
                switch (type) {
                    case "border":
                        borderBitmap = BitmapFactory.decodeStream(is,null,fullDecode);
                        break;
                    case "addon":
                        addOnBitmap = BitmapFactory.decodeStream(is,null,fullDecode);
                        break;
                    case "outline":outlineBitmap =  BitmapFactory.decodeStream(is,null,outlineDecode);
                        break;
                    case "image":imageBitmap = BitmapFactory.decodeStream(is,null,fullDecode);
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


        }
        /**
         * Reads the file through its descriptor. There is no "outline" case here, so that type
         * decodes nothing.
         */
        private void loadFromFile(String path,String type){
            try {
                File file = new File(path);
                FileInputStream imagefis=new FileInputStream(file);
                FileDescriptor fd = imagefis.getFD();
                switch (type) {
                    case "border":borderBitmap = BitmapFactory.decodeFileDescriptor(fd,null,fullDecode);
                        break;
                    case "addon":addOnBitmap = BitmapFactory.decodeFileDescriptor(fd,null,fullDecode);
                        break;
                    case "image":imageBitmap = BitmapFactory.decodeFileDescriptor(fd,null,fullDecode);
                        break;
                }
                imagefis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}

	class FilterBarViewHolder extends RecyclerView.ViewHolder {
		private TextView name;
		private PicassoView icon;
		private View root;

		private FilterBarViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			icon = (PicassoView) itemView.findViewById(R.id.filter_bar_icon);
			name = (TextView) itemView.findViewById(R.id.filter_bar_name);
		}

		private void setData(int position) {
			// An image with id 99999 shows its full-size file for every filter. No filtered
			// thumbnails are built for it.
			if (imageItem.id==99999) {
				icon.updatePicassoParam(imageItem.fullPath, imageItem.exifOrientation, imageItem.fullPath, imageItem.exifOrientation, "dynamic");
			} else {
				// Position 0's file is the base thumbnail. Every other filter thumbnail is built
				// from it once and then reused from disk.
				if (position>0) {
					File file = new File(imageItem.URL + "-" + AppInfo.filterType[position]);
					if (!file.exists()) {
						try {
							FileInputStream fullStream = new FileInputStream(new File(imageItem.URL + "-" + AppInfo.filterType[0]));
							FileDescriptor fullFileDescriptor = fullStream.getFD();
							BitmapFactory.Options rawDecode = new BitmapFactory.Options();
							rawDecode.inPreferredConfig = Bitmap.Config.ARGB_8888;
							rawDecode.inPurgeable = true;
							rawDecode.inInputShareable = true;
							rawDecode.inDither = false;
							rawDecode.inPreferQualityOverSpeed = AppInfo.decodeHQ;
							rawDecode.inMutable = true;//follows specialFilter
							Bitmap rawFile = BitmapFactory.decodeFileDescriptor(fullFileDescriptor , null, rawDecode);
							int bWidth = rawFile.getWidth(), bHeight = rawFile.getHeight();
							// This picks the centred square to filter. For 400x300, bSize = 300,
							// bX = (400-300)>>1 = 50 and bY = 0.
							int bX = 0, bY = 0, bSize = bWidth;
							if (bWidth > bHeight) {
								bSize = bHeight;
								bX = (bWidth - bHeight)>>1;
							} else {
								bY = (bHeight - bWidth)>>1;
							}
							// With no Main.mContext the filter is skipped, yet the file below is
							// still written. The unfiltered copy then stays cached under this
							// filter's name.
							if (Main.mContext!=null) specialFilter(rawFile, AppInfo.filterType[position], 256, bX, bY, bSize, bSize, cMap, Main.mContext);
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
							FileOutputStream outLaunch = new FileOutputStream(file);
							LibJPEG.compress(rawFile, AppInfo.thumbIQ, outLaunch);
							outLaunch.close();
							// Recycled only after compress has written it out.
							if (!(rawFile == null || rawFile.isRecycled())) rawFile.recycle();
							System.gc();
							fullStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				icon.updatePicassoParam(imageItem.URL + "-" + AppInfo.filterType[position], imageItem.exifOrientation, imageItem.URL + "-" + AppInfo.filterType[position], imageItem.exifOrientation, "dynamic");
			}
			name.setText(AppInfo.filterName[position]);
			if (frameItem.filterImg.get(imgId).type.equals(AppInfo.filterType[position])) {
				name.setTextColor(getResources().getColor(R.color.colorMain));
				name.setTypeface(null, Typeface.BOLD);
			} else {
				name.setTextColor(getResources().getColor(R.color.black));
				name.setTypeface(null, Typeface.NORMAL);
			}
		}

		private void setDataBasic(int position) {
			icon.updatePicassoParam(AppInfo.basicTypeIcon[position], 1, AppInfo.basicTypeIcon[position], 1, "dynamic");
			name.setText(AppInfo.basicName[position]);
			if (frameItem.filterImg.get(imgId).basicType.equals(AppInfo.basicType[position])) {
				name.setTextColor(getResources().getColor(R.color.colorMain));
				name.setTypeface(null, Typeface.BOLD);
			} else {
				name.setTextColor(getResources().getColor(R.color.black));
				name.setTypeface(null, Typeface.NORMAL);
			}
		}
	}

	public class FilterBarAdapter extends RecyclerView.Adapter<FilterBarViewHolder> {

		@Override
		public FilterBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_bar_item, parent, false);
			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			layoutParams.width = filterBarHeight;
			layoutParams.height = filterBarHeight;
			v.setLayoutParams(layoutParams);
			PicassoView icon = (PicassoView) v.findViewById(R.id.filter_bar_icon);
			icon.setSize(filterIconSize, filterIconSize);
			TextView name = (TextView) v.findViewById(R.id.filter_bar_name);
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.rearrangeFont);
			return new FilterBarViewHolder(v);
		}

		@Override
		public void onBindViewHolder(FilterBarViewHolder holder, final int position) {
			// Filter category 0 needs an image. Without one, the items are hidden rather than
			// bound.
			if ((filterCat==0 && imageItem!=null) || filterCat>0) {
				switch (filterCat) {
					case 0:
						holder.setData(position);
						break;
					case 1:
						holder.setDataBasic(position);
						break;
				}
				holder.root.setVisibility(View.VISIBLE);
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.clearAnimation();
						v.startAnimation(AnimationModel.filterClick());
						FrameModel.FilterParams curFilterImg = frameItem.filterImg.get(imgId);
						String currentItem = "";
						String[] currentArray = new String[0];
						switch (filterCat) {
							case 0:
								currentItem = curFilterImg.type;
								currentArray = AppInfo.filterType;
								break;
							case 1:
								currentItem = curFilterImg.basicType;
								currentArray = AppInfo.basicType;
								break;
						}
						int currentPos = 0;
						// If the current value is not in the array, currentPos stays 0, so item 0
						// loses its highlight.
						for (int i=0; i<currentArray.length; i++) {
							if (currentItem.equals(currentArray[i])) {
								currentPos = i;
								break;
							}
						}
						// Tapping the item that is already selected does nothing.
						if (!currentItem.equals(currentArray[position])) {
							updateIconText((FilterBarViewHolder) mRecyclerViewF.findViewHolderForAdapterPosition(currentPos), (FilterBarViewHolder) mRecyclerViewF.findViewHolderForAdapterPosition(position));
							switch (filterCat) {
								case 0:
									curFilterImg.type = AppInfo.filterType[position];
									// A new filter restarts at strength 256, and the old cMap is
									// dropped before the filter is redrawn.
									curFilterImg.strength = 256;
									Main.localStorageW.putString("favoriteFilterF", AppInfo.filterType[position]).apply();
									cMap = new byte[0];
									updateFilterProgress(false);
									updateFilter();
									break;
								case 1:
									curFilterImg.basicType = AppInfo.basicType[position];
									Main.localStorageW.putString("favoriteFilterB", AppInfo.basicType[position]).apply();
									// Only basic position 0 resets brightness, contrast,
									// saturation and temperature to 128 and redraws. Other
									// positions only update the progress control.
									if (position==0) {
										curFilterImg.brightness = 128;
										curFilterImg.contrast = 128;
										curFilterImg.saturation = 128;
										curFilterImg.temperature = 128;
										updateFilter();
									}
									updateBasicProgress(false);
									break;
							}
						}
					}
				});
			} else {
				holder.root.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onViewRecycled(FilterBarViewHolder holder) {
			// Clears the listener so a recycled holder does not keep a click handler bound to its
			// old position.
			holder.root.setOnClickListener(null);
		}

		@Override
		public void onViewAttachedToWindow(FilterBarViewHolder holder) {
			// Holders are restyled on attach because the selection may have changed while they
			// were off-screen, where findViewHolderForAdapterPosition could not reach them.
			int position = holder.getAdapterPosition();
			// Same padding as in loadBorder, because this can run before any border is loaded.
			if (frameItem.filterImg.size()<=imgId) {
				for (int i = frameItem.filterImg.size(); i <= imgId; i++) {
					frameItem.filterImg.add(new FrameModel.FilterParams());
				}
			}
			FrameModel.FilterParams curFilterImg = frameItem.filterImg.get(imgId);
			switch (filterCat) {
				case 0:
					if (curFilterImg.type.equals(AppInfo.filterType[position])) {
						holder.name.setTextColor(getResources().getColor(R.color.colorMain));
						holder.name.setTypeface(null, Typeface.BOLD);
					} else {
						holder.name.setTextColor(getResources().getColor(R.color.black));
						holder.name.setTypeface(null, Typeface.NORMAL);
					}
					break;
				// Any category other than 0 is styled from basicType. This matches getItemCount,
				// where any category other than 1 counts filterType.
				default:
					if (curFilterImg.basicType.equals(AppInfo.basicType[position])) {
						holder.name.setTextColor(getResources().getColor(R.color.colorMain));
						holder.name.setTypeface(null, Typeface.BOLD);
					} else {
						holder.name.setTextColor(getResources().getColor(R.color.black));
						holder.name.setTypeface(null, Typeface.NORMAL);
					}
					break;
			}
		}

		public void updateIconText(FilterBarViewHolder oldView, FilterBarViewHolder newView) {
			if (oldView!=null) {
				oldView.name.setTextColor(getResources().getColor(R.color.black));
				oldView.name.setTypeface(null, Typeface.NORMAL);
			}
			if (newView!=null) {
				newView.name.setTextColor(getResources().getColor(R.color.colorMain));
				newView.name.setTypeface(null, Typeface.BOLD);
			}
		}

		@Override
		public int getItemCount() {
			int size = 0;
			switch (filterCat) {
				case 0:
				default:
					size = AppInfo.filterType.length;
					break;
				case 1:
					size = AppInfo.basicType.length;
					break;
			}
			return size;
		}
	}

	class BorderBarViewHolder extends RecyclerView.ViewHolder {
		private PicassoView icon;
		private View root;

		private BorderBarViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			icon = (PicassoView) itemView.findViewById(R.id.border_bar_icon);
		}

		private void setData(int position) {
			String iconURL = curBorderInfo.get(position).image;
			if (frameItem.borderId==position) {
				root.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
				// The selected item shows the "B.png" variant of its icon when newBorderIcon is
				// set.
				if (newBorderIcon) iconURL = iconURL.replace(".png", "B.png");
			} else {
				root.setBackgroundDrawable(null);
			}
			icon.setSource(iconURL);
		}
	}

	public class BorderBarAdapter extends RecyclerView.Adapter<BorderBarViewHolder> {

		@Override
		public BorderBarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.border_bar_item, parent, false);
			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			layoutParams.width = borderBarWidth;
			layoutParams.height = borderBarWidth;
			v.setLayoutParams(layoutParams);
			PicassoView icon = (PicassoView) v.findViewById(R.id.border_bar_icon);
			icon.setSize(borderIconSize, borderIconSize);
			return new BorderBarViewHolder(v);
		}

		@Override
		public void onBindViewHolder(BorderBarViewHolder holder, final int position) {
			// With one border or none, the bar items are hidden, so there is nothing to pick.
			if (curBorderInfo.size()>1) {
				holder.setData(position);
				holder.root.setVisibility(View.VISIBLE);
				holder.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switchBorder(position);
					}
				});
			} else {
				holder.root.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onViewRecycled(BorderBarViewHolder holder) {
			holder.root.setOnClickListener(null);
		}

		@Override
		public void onViewAttachedToWindow(BorderBarViewHolder holder) {
			int position = holder.getAdapterPosition();
			String iconURL = curBorderInfo.get(position).image;
			if (frameItem.borderId==position) {
				holder.root.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
				if (newBorderIcon) iconURL = iconURL.replace(".png", "B.png");
			} else {
				holder.root.setBackgroundDrawable(null);
			}
			holder.icon.setSource(iconURL);
		}

		public void updateIconBackground(int oldId, int newId) {
			// Off-screen holders come back null and are skipped. onViewAttachedToWindow restyles
			// them when they reappear.
			BorderBarViewHolder oldView = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(oldId);
			if (oldView != null) oldView.root.setBackgroundDrawable(null);
			BorderBarViewHolder newView = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(newId);
			if (newView != null) {
				newView.root.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_background));
				// The old holder's icon is not switched back from its "B.png" variant here. Only
				// its background is cleared.
				if (newBorderIcon) {
					String iconURL = curBorderInfo.get(newId).image.replace(".png", "B.png");
					newView.icon.setSource(iconURL);
				}
			}
		}

		/**
		 * Rebinds every visible holder. Positions that are not laid out are left to
		 * onViewAttachedToWindow.
		 */
		public void updateIconBackgroundAll() {
			for (int i = 0; i<curBorderInfo.size(); i++) {
				BorderBarViewHolder iconHolder = (BorderBarViewHolder) mRecyclerView.findViewHolderForAdapterPosition(i);
				if (iconHolder != null) iconHolder.setData(i);
			}
		}

		@Override
		public int getItemCount() {
			return curBorderInfo.size();
		}
	}

}
