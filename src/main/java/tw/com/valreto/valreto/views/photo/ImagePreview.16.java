package tw.com.valreto.valreto.views.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    ImageModels.ImageModel imageItem;
    public interface listCallback {
        boolean callback(FrameModels.FrameModel varItem);
    }
    static public interface listCallbackInt {
        int callback(int num);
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
    CanvasParam canvasParam;

    class FitResult {
        int fitId;
        int userFitId;
        int lastId;
        FitResult(int _fitId, int _userFitId, int _lastId) {
            this.fitId = _fitId;
            this.userFitId = _userFitId;
            this.lastId = _lastId;
        }
    }

    class BorderInfo {
        String image;
        String imagePure;
        int net;
        int useCalendar;
        ArrayList<FrameModels.Layout> layouts;
    }
    ArrayList<BorderInfo> curBorderInfo;

    class BorderSet{
        ArrayList<Integer> set;
        int setNum;

        BorderSet(){

        }

        BorderSet(ArrayList<Integer> _set, int _setNum){
            this.set = _set;
            this.setNum = _setNum;
        }
    }

    FrameModels.FrameModel frameItem;

    class FontInfo {
        String font;
        String color;
        String align;
        int size;
    }

    RecyclerView mRecyclerViewC;
    FilterBarAdapter mAdapterF;
    CanvasView mCanvas;

    //canvas info
    int filterCat;

    ImageModels.ImageModel emptyImage;
    boolean filterBarVisible;

    int imgId;
    int curCtxIndex;
    boolean drawing = false;
    boolean showOrigin = false;

    ImageModels imageList;

    int[] imageSet;
    int[] canvasExtend;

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


    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            if(curBorderInfo.size() > 1) {
                if(!filterBarVisible) {
                    toggleBorderBar();
                }
            }
            return true;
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
            float ratio = (float) canvasParam.borderRatio * layoutRatio;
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

    native void basicFilter(Bitmap pixelArr, int bright, int constrast, int sat, int temperat, Context mContext);
    native byte[] specialFilter(Bitmap pixelArr, String cat, int filterId, int bright, int constrast, int sat, int temperat, byte[] specialFilters, Context mContext);
}
