package tw.com.valreto.valreto.views.photo;

import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.OutlineInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    static View mView;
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
    Animation fixFlicker;
    boolean footerInit;
    FrameModels.FrameModel frameItem;
    Integer[] frameSet;
    GestureDetector gestureDetector;
    Animation hideBorderBar;
    Animation hideFilterBar;
    Animation hideTextInput;
    Animation hideTextSetting;
    ImageModels.ImageModel imageItem;
    int[] imageSet;
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    BorderBarAdapter mAdapter;
    FilterCatAdapter mAdapterC;
    FilterBarAdapter mAdapterF;
    Picker mAlignPicker;
    ArrayList<String> mAlignPickerItem;
    LinearLayout mBorderBar;
    BoxView mBox;
    CanvasView mCanvas;
    Picker mColorPicker;
    ArrayList<String> mColorPickerItem;
    Picker mCountPicker;
    LinearLayout mFilterBar;
    Picker mFontPicker;
    ArrayList<String> mFontPickerItem;
    TextView mInfoText;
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
    FrameLayout mTextWrapper;
    int[] outlineInfo;
    String[] pageNameList;
    String parseError;
    Animation showBorderBar;
    Animation showFilterBar;
    Animation showTextInput;
    Animation showTextSetting;
    final int MIN_KEYBOARD_HEIGHT_PX = 150;
    Gson gson = new Gson();
    int filterCat = Main.localStorage.getInt("favoriteFilterCat", 0);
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
    String productGroup;
    String productName;
    int defaultBorder;
    boolean useDate;
    String defaultFont;
    String bookLayout;
    boolean userLogin;
    long outputSize;
    int previousBorderId;
    ImageModels.ImageModel emptyImage;
    int lastTap;
    boolean borderBarVisible;
    boolean filterBarVisible;
    int[] textScroll;
    boolean isKeyboardShow;
    boolean drawTrimLineInit;
    boolean drawTrimLine;
    ArrayList<FrameModels.FrameModel> emptyFrame;
    ArrayList<FrameModels.FrameModel> updateFrame;
    long switchStart;
    long switchDiff;
    boolean goRearrangeFirst;
    boolean switchToCover;
    int curFrameOrder;
    int preFrameOrder;
    int imgId;
    int txtId;
    int lastIdInFrame;
    int curCtxIndex;
    String dataName;
    int imageNum;
    boolean changePage;
    public boolean upload;
    public boolean uploadC;
    String uploadPath;
    String borderPath;
    String outlineImg;
    boolean drawing;
    boolean drawingUI;
    int pageNumMax;
    int pageNumMin;
    int canvasNum;
    ArrayList<Integer[]> frameInCanvas;
    int curCanvas;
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
    int focusImage;
    boolean updateBorder;
    float[] addOnInfo;
    FontInfo applyFont;
    String applyText;
    boolean forceKeepBorderUI;
    int countNum;
    boolean textInputVisible;
    boolean textSettingVisible;
    boolean textSettingAlreadyHidden;
    boolean showOrigin;
    boolean canvasCrop;
    float[] canvasExtendRatio;
    int[] canvasExtend;
    boolean addToCart;
    int fileSizeLimit;
    float canvasMargin;
    int canvasWidthMax;
    int[] replaceIdSet;
    ImageModels imageList;
    FrameModels frameList;
    boolean newBorderIcon;
    OrderModel order;
    int[] curOutlineInfo;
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
                frameList.forEach(m -> m.uploaded = false);
            }
            emptyFrame.clear();
        }
        updateFrame = frameList.filter(m -> m.needUpdate);
        // A single frame needing an update marks every frame not uploaded and drops the
        // empty-frame list.
        if (updateFrame.size() > 0) {
            frameList.forEach(m -> m.uploaded = false);
            emptyFrame.clear();
        }
    }

    class FontInfo {
        String font;
        String color;
        int size;
        String align;
    }

    /**
     * imagePure is the name matched against the cover/back groups in border info.
     */
    class BorderInfo {
        String image;
        String imagePure;
        int useCalendar;
        int net;
        ArrayList<FrameModels.Layout> layouts;
    }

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
     * The constructor fills width and height with the maximum canvas size and zeroes the rotated
     * sizes. widthJS, heightJS and borderRatio are not set there.
     */
    class CanvasParam {
        public int width;
        public int height;
        public int widthJS;
        public int heightJS;
        public int widthRot;
        public int heightRot;
        public int maxWidthPreview;
        public int maxHeightPreview;
        public float outlineRatio;
        public float borderRatio;
    }

}
