package tw.com.valreto.valreto.views.photo;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Button;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.BorderColorInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    static View mView;

    FrameModels frameList;
    FrameModels.FrameModel frameItem;
    ArrayList<FrameModels.FrameModel> emptyFrame;

    ImageModels imageList;
    int defaultBorder, pageNumMax;
    int[] replaceIdSet;
    boolean goRearrangeFirst, switchToCover;

    CanvasParam canvasParam;
    CanvasView mCanvas;

    int canvasWrapperHeight, countElementSize;

    Picker mColorPicker, mSizePicker, mFontPicker, mAlignPicker;
    ArrayList<String> mColorPickerItem, mSizePickerItem, mFontPickerItem, mAlignPickerItem;
    LinearLayout mTextSetting;
    boolean textSettingVisible;
    Animation showTextSetting, hideTextSetting, fixFlicker;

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

    int[] curLayoutSetOdd, curLayoutSetEven;

    String productGroup, productName;

    int txtId, curFrameOrder;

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

}
