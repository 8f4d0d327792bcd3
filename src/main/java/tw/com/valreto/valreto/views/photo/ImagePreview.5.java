package tw.com.valreto.valreto.views.photo;
import java.util.ArrayList;
import java.util.Arrays;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.OutlineInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage
{
    String productName;
    String productGroup;
    String bookLayout;

    String defaultFont;
    int pageNumMax;

    ArrayList<BorderInfo> curBorderInfo;
    int curFrameOrder;
    BorderSet curBorderSet;

    ArrayList<FrameModels.FrameModel> updateFrame;
    ArrayList<FrameModels.FrameModel> emptyFrame;
    ImageModels.ImageModel emptyImage;
    int insertDelta;

    int outlineInfo[];

    FrameModels.FrameModel frameItem;
    CanvasParam canvasParam;

    FontInfo applyFont;
    String applyText;

    ImageModels imageList; //all image models
    FrameModels frameList;

    public interface listCallback
    {
        //process and return true if the item is valid; otherwise return false
        boolean callback(FrameModels.FrameModel item);
    }

    public interface listCallbackInt
    {
        //process and return a integer value
        int callback(int v);
    }

    /**
     * Border indexes for pages. The first setNum entries cycle by page, and the entries after them
     * are fallbacks when no layout fits.
     */
    class BorderSet
    {
        ArrayList<Integer> set;
        int setNum;

        BorderSet() {}
        BorderSet(ArrayList<Integer> set, int setNum) {
            this.set = set;
            this.setNum = setNum;
        }
    }

    class FontInfo
    {
        String font;
        int size;
        String color;
        String align;
    }

    class BorderInfo
    {
        String image;
        String imagePure;
        ArrayList<FrameModels.Layout> layouts;
        int useCalendar;
        int net;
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
                    layoutNew.imgPos.get(0).w = (float) (ww * ratioTmp); if (layoutNew.imgPos.get(0).w > layoutNew.size.width) layoutNew.imgPos.get(0).w = layoutNew.size.width;
                    layoutNew.imgPos.get(0).h = (float) (hh * ratioTmp); if (layoutNew.imgPos.get(0).h > layoutNew.size.height) layoutNew.imgPos.get(0).h = layoutNew.size.height;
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
                        ((float) layoutNew.imgPos.get(i).w - newAreaW - cutRight) * borderRatio,
                        ((float) layoutNew.imgPos.get(i).h - newAreaH - cutBottom) * borderRatio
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
}
