package tw.com.valreto.valreto.views.photo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import java.io.File;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {

    //=======商品資訊=======
    //商品分組資訊
    String productGroup;
    //商品類型資訊
    String productName;

    FrameModels.FrameModel frameItem;
    ImageModels.ImageModel imageItem;
    CanvasView mCanvas;
    float[] addOnInfo;
    int[] clipInfo;
    int[] outlineInfo;

    //=======其他========
    //圖片順序
    int imgId;
    //是否顯示原圖
    boolean showOrigin = false;
    //使用者濾鏡參數Map
    byte[] cMap;
    //做boolean判斷是否正在上傳中
    public boolean uploadC = false;
    //用來cache filter category
    int filterCat;

    //繪圖View
    public class CanvasView extends View {
        //寬高
        private int previewWidth;
        private int previewHeight;
        private int canvasWidth;
        private int canvasHeight;
        private int displayWidth;
        private int displayHeight;
        //預覽圖比例
        private float mPreviewRatio;
        //畫布像素格式
        private Bitmap.Config canvasConfig;
        //畫筆
        private Paint mPaint;
        //繪圖區域
        private Rect rectBuffer;
        private Rect rectImage;
        private Rect rectImageClip;
        private Rect rectBorderSource;
        private Rect rectBorderTarget;
        private Rect rectBorderClip;
        private Rect rectAddOnSource;
        private Rect rectAddOnTarget;
        private Rect rectDisplay;
        private Rect rectPreview;
        private float rectTrim[] = new float[8];
        private Rect rectPreviewClip;
        //繪圖區
        private Bitmap previewBitmap;
        private Bitmap canvasBitmap;
        private Canvas mCanvas;
        private Canvas pCanvas;
        //圖片區
        private Bitmap imageBitmap;
        private Bitmap rotateBitmap;
        //邊框區
        private Bitmap borderBitmap;
        //裝飾區
        private Bitmap addOnBitmap;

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
                canvasWidth = borderBitmap.getWidth() - (int) Math.round((clipInfo[0] + clipInfo[1]) / mPreviewRatio);
                canvasHeight = borderBitmap.getHeight() - (int) Math.round((clipInfo[2] + clipInfo[3]) / mPreviewRatio);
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
    }
}
