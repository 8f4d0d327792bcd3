package tw.com.valreto.valreto.views.photo;

import java.util.ArrayList;
import java.util.Arrays;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.valreToPage;

/**
 * Preview page that draws images and texts onto product frames
 */
public class ImagePreview extends valreToPage {

    /** Callback methods */
    public interface listCallbackInt { int callback(int obj); }

    /** Product information of this session */
    String productGroup;
    String productName;

    /** Customized views */
    CanvasView mCanvas;

    /** The whole canvas param object */
    CanvasParam canvasParam;

    /** The list of images and frames */
    ImageModels imageList;
    FrameModels frameList;

    /** The frame and image selected currently that client chose */
    FrameModels.FrameModel frameItem;
    ImageModels.ImageModel imageItem;

    /** Placeholder image for empty image boxes */
    ImageModels.ImageModel emptyImage;

    /** Path of the network borders of this product */
    String borderPath;

    /** Indexes for looping current frame and current image */
    boolean drawing;
    int focusFrame;
    int curFrameOrder;

    // Indexes within the current frame
    int focusImage;
    int imgId; // Image ID in current frame
    int txtId; // Text ID in current frame
    int curCtxIndex; // Image ID has been loaded to canvas
    int lastIdInFrame;

    int[] imageSet;
    ArrayList<BorderInfo> curBorderInfo;
    boolean useDate;
    String defaultFont;
    int textContentUnitHeight;

    // Canvas crop params
    int[] canvasExtend;
    float[] canvasExtendRatio;
    boolean canvasCrop;
    float[] addOnInfo;

    /** textClick Param */
    String applyText;
    FontInfo applyFont;
    int[] textScroll;

    class FontInfo {
        String font;
        String color;
        String align;
        int size;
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
        float ratio = (float) wm / (float) wi;
        float ratio2 = (float) hm / (float) hi;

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
}
