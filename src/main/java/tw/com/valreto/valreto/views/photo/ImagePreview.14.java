package tw.com.valreto.valreto.views.photo;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.squareup.picasso.PicassoTool;
import java.util.ArrayList;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Button;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    static View mView;
    Picker mPagePicker;
    Picker mPageNumPicker;
    TextView mInfoText;
    TextView mPriceText;
    LinearLayout mFilterBar;
    LinearLayout filterWrapper;
    RecyclerView mRecyclerViewF;
    SeekBar filterStrengthBar;
    TextView filterText;
    Animation showFilterBar;
    Animation hideFilterBar;
    BoxView mBox;
    FilterCatAdapter mAdapterC;
    FilterBarAdapter mAdapterF;
    FrameModels.FrameModel frameItem;
    ImageModels imageList;
    FrameModels frameList;
    int imgId;
    int filterCat;
    String[] pageNameList;
    ArrayList<String> mPagePickerItem;
    boolean drawing;
    int curCanvas;
    public boolean upload;
    boolean drawTrimLine;
    String productName;
    String productGroup;
    int quickNaviBarHeight;
    int canvasWrapperHeight;
    int borderIconSize;
    boolean filterBarVisible;
    CanvasParam canvasParam;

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
}
