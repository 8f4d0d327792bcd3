/*
 * Shows the current product's frames as a three-column grid of thumbnails that the user can
 * long-press and drag into a new order. The new order is then written back into the shared frame
 * list, saved as JSON, and the app moves on to the image preview. The constructor sizes the cells
 * from the page dimensions. onCreateView builds the header, the instruction box and the gallery,
 * and renderGallery turns each frame's first content image into a SimpleFrame whose id is that
 * frame's original index. The adapter reorders simpleFrames in place while dragging, and goPreview
 * uses those ids to rebuild frameList; the back key and one header button both lead there.
 */
package tw.com.valreto.valreto.views.photo;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import java.util.ArrayList;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.Info;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class Rearrange extends valreToPage {

    public Rearrange(){
        super();
        mPageLayoutId = R.layout.rearrange;
        mContentLayoutId = R.id.rearrange_content;
        withHeader = true;
        withFooter = false;
        showNaviBar = false;

        // Padding starts at 1/32 of the page width. The next steps snap the gallery to a whole
        // number of equal cells and re-centre it. For a 1080 px page: padding 34, gallery 1012,
        // cell round(337.33)=337, gallery 1011, padding (1080-1011)/2=34.
        thumbPadding = Math.round(DimensionInfo.layout.pageWidth * 0.03125f);
        galleryWidth = DimensionInfo.layout.pageWidth - thumbPadding * 2;
        imagePerRow = 3;
        gridSize = Math.round(galleryWidth/(float)imagePerRow);
        galleryWidth = gridSize * imagePerRow;
        thumbPadding = (DimensionInfo.layout.pageWidth - galleryWidth) / 2;
        // The height left between header and footer, minus the padding above and below the grid.
        galleryHeight = DimensionInfo.layout.pageHeight - DimensionInfo.layout.headerHeight - DimensionInfo.layout.footerHeight - thumbPadding * 2;
        // Rows needed to fill that height, rounded up, plus two extra rows. For example, with a
        // 1920 px page, a 160 px header, a 120 px footer and 34 px padding, the height is 1572;
        // 1572/337 = 4.66, ceil gives 5, plus 2 is 7 rows, so imagePerPage is 21.
        rowPerPage = (int) Math.ceil(galleryHeight / (float)gridSize) + 2;
        imagePerPage = imagePerRow * rowPerPage;
        thumbRatio = 80;
        // The thumbnail is thumbRatio percent of the cell, so a 337 px cell gives round(269.6) =
        // 270 px, leaving a margin inside each cell.
        thumbSize = Math.round(gridSize * thumbRatio/100f);

        // Long-press time in milliseconds before a drag starts, passed to the drag manager in
        // renderGallery.
        longPressThreshold = 300;
        emptyImage = ImageModels.getEmptyImage();
        imageList = ImageModels.getInstance();
        frameList = FrameModels.getInstance();
        // Copied once at construction; it decides whether the header's next button or its previous
        // button is the one that calls goPreview.
        next = frameList.next;
    }

    RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    RecyclerView.Adapter mWrappedAdapter;
    RecyclerView mRecyclerView;
    DraggableGridAdapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    View mView;
    LinearLayout rootLayout;
    LayoutInflater inflater;
    /**
     * The working order of the grid: position i is the page slot, and each element's id is the
     * index that frame had in frameList when the gallery was built.
     */
    ArrayList<SimpleFrame> simpleFrames;
    int thumbPadding;
    int galleryWidth;
    int imagePerRow;
    int gridSize;
    int galleryHeight;
    int rowPerPage;
    int imagePerPage;
    int thumbRatio;
    int thumbSize;
    int longPressThreshold;
    ImageModels.ImageModel emptyImage;
    ImageModels imageList;
    FrameModels frameList;
    boolean next;

    /**
     * The minimum the thumbnail view needs for one frame, plus the frame's original index as id.
     */
    class SimpleFrame {
        int id;
        String thumbPath;
        int thumbOrientation;
        String fullPath;
        int fullOrientation;
        public SimpleFrame(
                int id,
                String thumbPath,
                int thumbOrientation,
                String fullPath,
                int fullOrientation
        ){
            this.id = id;
            this.thumbPath = thumbPath;
            this.thumbOrientation = thumbOrientation;
            this.fullPath = fullPath;
            this.fullOrientation = fullOrientation;
        }
    }

    /**
     * Adapter over simpleFrames that applies drag-and-drop moves directly to that list.
     */
    class DraggableGridAdapter
            extends RecyclerView.Adapter<DraggableGridAdapter.RearrangeViewHolder>
            implements DraggableItemAdapter<DraggableGridAdapter.RearrangeViewHolder> {

        private static final String TAG = "MyDraggableItemAdapter";
        /**
         * With 0, a move removes the item and reinserts it at the target; with any other value,
         * the list is left as is and only redrawn.
         */
        private int mItemMoveMode = 0;

        public class RearrangeViewHolder extends AbstractDraggableItemViewHolder {
            public FrameLayout mContainer;
            public PicassoView img;
            public TextView txt;

            public RearrangeViewHolder(View v) {
                super(v);
                mContainer = v.findViewById(R.id.container);
                img = v.findViewById(R.id.rearrange_img);
                txt = v.findViewById(R.id.rearrange_txt);
            }
        }

        public DraggableGridAdapter() {
            // DraggableItemAdapter required stable ID, and also
            // have to implement the getItemId() method appropriately.
            setHasStableIds(true);
        }

        public void setItemMoveMode(int itemMoveMode) {
            mItemMoveMode = itemMoveMode;
        }

        @Override
        public long getItemId(int position) {
            // The id is the original frame index, which renderGallery assigns as 0..n-1, so each
            // id is unique. This lets the drag manager follow an item across moves.
            return simpleFrames.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RearrangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each cell is forced to a gridSize square; the image is given thumbSize both as
            // layout params and through PicassoView.setSize, and the label size is set in pixels.
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rearrange_item, parent, false);
            final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.width = gridSize;
            layoutParams.height = gridSize;
            v.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams innerFrameParams = new LinearLayout.LayoutParams(
                    thumbSize,thumbSize);
            v.findViewById(R.id.rearrange_img).setLayoutParams(innerFrameParams);
            ((PicassoView) v.findViewById(R.id.rearrange_img)).setSize(
                    thumbSize, thumbSize
            );
            ((TextView) v.findViewById(R.id.rearrange_txt)).setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont
            );
            return new RearrangeViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RearrangeViewHolder holder, int position) {
            // Binding is skipped when the list, the frame models or their page names are not
            // available.
            if(simpleFrames == null || frameList == null || frameList.pageNameList == null){
                return;
            }
            SimpleFrame curFrame = simpleFrames.get(position);
            holder.img.updatePicassoParam(
                    curFrame.thumbPath, curFrame.thumbOrientation,
                    curFrame.fullPath, curFrame.fullOrientation,
                    "+static"
            );
            // The label comes from the slot's position and not from the moved frame, so page names
            // stay fixed while images move between them. Newlines are removed so the label stays
            // on one line.
            holder.txt.setText(frameList.pageNameList[position].replace("\n", ""));
        }

        @Override
        public int getItemCount() {
            return simpleFrames.size();
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            if (fromPosition == toPosition) {
                return;
            }

            // Remove, then insert at the target index. For example, [A,B,C,D] moved from 0 to 2:
            // removing A gives [B,C,D], and inserting at 2 gives [B,C,A,D], which matches what
            // notifyItemMoved tells the grid.
            if (mItemMoveMode == 0) {
                final SimpleFrame item = simpleFrames.remove(fromPosition);
                final SimpleFrame cloned = new SimpleFrame(
                        item.id,
                        item.thumbPath,
                        item.thumbOrientation,
                        item.fullPath,
                        item.fullOrientation
                );

                simpleFrames.add(toPosition, cloned);
                notifyItemMoved(fromPosition, toPosition);
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            // A full rebind after the drop refreshes every slot's label, since labels follow
            // position and the moved cells kept their old bindings.
            notifyDataSetChanged();
        }

        @Override
        public boolean onCheckCanStartDrag(RearrangeViewHolder holder, int position, int x, int y) {
            // Any cell can start a drag from any touch point.
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(RearrangeViewHolder holder, int position) {
            // no drag-sortable range specified
            return null;
        }

        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // Any cell may be dropped on any position.
            return true;
        }
    }

    void goPreview(){
        // Continues only when the grid holds one entry per frame. If renderGallery stopped early
        // on a missing image, or never ran, nothing is saved and no navigation happens.
        if(simpleFrames == null || simpleFrames.size() != frameList.size()){
            return;
        }
        // newFrames[i] is the frame that was originally at index simpleFrames[i].id. Border ids
        // are captured by slot before frameList is overwritten.
        ArrayList<FrameModels.FrameModel> newFrames = new ArrayList<FrameModels.FrameModel>();
        int[] borderId = new int[frameList.size()];
        for(int i=0; i<frameList.size(); i++){
            borderId[i] = frameList.get(i).borderId;
            newFrames.add(frameList.get(simpleFrames.get(i).id));
            // Only frames that ended up in a different slot are flagged for update.
            if(simpleFrames.get(i).id != i) {
                newFrames.get(i).needUpdate = true;
            }
        }
        // border ids stay with the page position, not with the moved frame
        for(int i=0; i<frameList.size(); i++) {
            frameList.set(i, newFrames.get(i));
            frameList.get(i).borderId = borderId[i];
        }
        // For this product, slot 0 expects a layout image containing "cover", slots 1 and 2
        // "fold", and slot 3 "back". Slots past 3 keep "back", because page_area is not reset. A
        // mismatch sets needUpdate, and a match never clears a flag already set.
        if(ProductInfo.curProduct.productName.equals("note1")){
            int final_slide = frameList.size();
            String page_area = "cover";
            for(int i=0; i<final_slide; i++){
                if(i == 0){ page_area = "cover"; }
                else if(i == 1 || i == 2){ page_area = "fold"; }
                else if(i == 3){ page_area = "back"; }
                boolean area_nMatch = !frameList.get(i).layout.image.contains(page_area);
                if(area_nMatch){
                    frameList.get(i).needUpdate = area_nMatch;
                }
            }
        }

        String productName = ProductInfo.curProduct.productName;
        // The JSON of frameList is followed directly by lastId with no separator, and stored under
        // the product name plus "FrameList".
        String frList = new Gson().toJson(frameList)+frameList.lastId;
        Main.localStorageW.putString(productName+"FrameList", frList).apply();
        Main.navigate("ImagePreview", 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mView = super.onCreateView(inflater, container, bundle);
        // Any exception while building the header, info box or gallery restarts the app, if the
        // fragment is still attached to an activity. The inflated view is returned either way.
        try {
            renderHeader();
            renderInfo();
            renderGallery();
        }
        catch (Exception e) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                Util.restartApp(activity);
            }
        }
        return mView;
    }

    void renderHeader(){
        Header header = mView.findViewById(R.id.rearrange_header);
        // Only one of the two header buttons gets a label, depending on next, and each listener
        // checks next again. As a result, only the labelled button calls goPreview.
        header.setPrevButton(next?"":getString(R.string.rearrange_headerPrev), new Header.HeaderListener() {
            @Override
            public void onClick() {
                if(!next){
                    goPreview();
                }
            }
        })
            .setTitle(R.string.rearrange_headerTitle)
            .setNextButton(next?getString(R.string.rearrange_headerNext):"", new Header.HeaderListener() {
                @Override
                public void onClick() {
                    if(next){
                        goPreview();
                    }
                }
            });
    }

    void renderInfo(){
        rootLayout = mView.findViewById(R.id.rearrange_info);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Adds the rearrange instruction box into the info container.
        Info info = new Info(getContext(), R.string.rearrange_instruction);
        rootLayout.addView(info);
    }

    void renderGallery(){
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.rearrange_gallery);
        // Equal padding on all sides centres the grid, whose width is exactly imagePerRow cells of
        // gridSize.
        mRecyclerView.setPadding(
                thumbPadding, thumbPadding,
                thumbPadding, thumbPadding
        );

        // The span of 3 matches imagePerRow, so three gridSize cells fill galleryWidth exactly.
        mLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // A drag begins only after a long press of longPressThreshold ms; moving a finger without
        // the long press scrolls instead.
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setLongPressTimeout(longPressThreshold);
        // setup dragging item effects
        mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(250);
        mRecyclerViewDragDropManager.setDraggingItemAlpha(0.8f);
        mRecyclerViewDragDropManager.setDraggingItemScale(1.2f);
        mRecyclerViewDragDropManager.setDraggingItemRotation(15.0f);

        simpleFrames = new ArrayList<SimpleFrame>();
        boolean errorDetected = false;
        for(int i=0; i<frameList.size(); i++){
            ImageModels.ImageModel curImage;
            // Only the first content image of each frame is shown; -1 marks an empty slot, which
            // shows the shared empty image.
            int curImgId = frameList.get(i).contentImg.get(0);
            if(curImgId == -1){
                curImage = emptyImage;
            }
            else{
                curImage = imageList.getById(curImgId);
            }

            // A frame points to an image id that is not found. The alert's OK button removes both
            // stored lists for the product and returns to album selection. The loop stops here, so
            // simpleFrames is left shorter than frameList and goPreview will not save.
            if(curImage == null){
                new Alert("alert")
                    .setMsgId(R.string.rearrange_resetList)
                    .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                        @Override
                        public void onClick() {
                            String productName = ProductInfo.curProduct.productName;
                            Main.localStorageW.remove(productName+"ImageList");
                            Main.localStorageW.remove(productName+"FrameList");
                            Main.localStorageW.apply();
                            Main.navigate("ChooseAlbum", -1);
                        }
                    })
                    .show();
                errorDetected = true;
                break;
            }

            // Web images build the thumbnail address from the URL, a dash and the first filter
            // type, and use the EXIF orientation for both the thumbnail and the full image.
            boolean web_img_exist = curImage.thumbPath.contains("http://") || curImage.thumbPath.contains("https://");
            if(web_img_exist){
                simpleFrames.add(new SimpleFrame(
                        i,
                        curImage.URL + "-" + AppInfo.filterType[0],
                        curImage.exifOrientation,
                        curImage.URL,
                        curImage.exifOrientation
                ));
            }
            else {
                simpleFrames.add(new SimpleFrame(
                        i,
                        curImage.thumbPath,
                        curImage.thumbOrientation,
                        curImage.fullPath,
                        curImage.exifOrientation
                ));
            }
        }
        // The adapter and drag manager are attached only when every frame resolved to an image;
        // otherwise the grid stays empty.
        if(!errorDetected){
            mAdapter = new DraggableGridAdapter();
            // The RecyclerView must get the wrapped adapter, not mAdapter, for the drag manager to
            // intercept moves.
            mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);      // wrap for dragging
            final DraggableItemAnimator animator = new DraggableItemAnimator();

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
            mRecyclerView.setItemAnimator(animator);

            mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
        }
    }

    @Override
    public void onPause() {
        // Cancels any drag in progress when the page is paused, so the list is not left mid-move.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Tear-down order: release the drag manager, detach the animator and adapter from the
        // view, release the wrapper chain, then drop the references so nothing holds views after
        // the view is destroyed.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
        }

        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mRecyclerView = null;
        mAdapter = null;
        mLayoutManager = null;
        super.onDestroyView();
    }

    private boolean supportsViewElevation() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void onBackPressed(){
        // The back key always saves the current order and goes to the preview, whatever the value
        // of next.
        goPreview();
    }
}
