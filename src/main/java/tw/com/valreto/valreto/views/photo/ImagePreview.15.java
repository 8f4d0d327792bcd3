package tw.com.valreto.valreto.views.photo;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

/**
 * Page screen for previewing a product's frames, editing their texts and text styles, changing a
 * book's page count and flagging low-resolution images.
 */
public class ImagePreview extends valreToPage {
    /**
     * Scoring function for minBy: it maps a candidate value to a score, and textSettingApplyAll
     * uses it to pick the allowed size nearest a target.
     */
    public interface listCallbackInt {
        int callback(int m);
    }

    /**
     * Snapshot of the text style last copied to all pages by textSettingApplyAll.
     */
    class FontInfo {
        int size;
        String font, color, align;
    }

    /**
     * Values and Components
     */

    static View mView;

    Picker mPageNumPicker, mPagePicker, mSizePicker, mColorPicker, mFontPicker, mAlignPicker;
    ArrayList<String> mPageNumPickerItem, mPagePickerItem, mSizePickerItem, mColorPickerItem, mAlignPickerItem;
    LinearLayout mTextSetting;
    FrameLayout mTextWrapper;
    Animation showTextInput, hideTextInput, showTextSetting, hideTextSetting;
    String[] pageNameList;
    int countElementSize;
    int textInputHeight, textInputUnitHeight;
    String productGroup, productName;

    /**
     * Models
     */

    ImageModels.ImageModel imageItem;
    ImageModels imageList;
    FrameModels frameList;
    FrameModels.FrameModel frameItem;

    /**
     * Variables
     */

    /* Basic */
    int imgId, txtId;
    int curFrameOrder;
    int pageNumMax, pageNumMin;

    /* Flags */
    boolean textSettingVisible, textInputVisible;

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
     * Fix flicker text setting element
     */
    Animation fixFlicker;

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

    /**
     * Apply font size and type to other content page
     */
    FontInfo applyFont;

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

    /**
     * Apply text content to other content page
     */
    String applyText;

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

    /**
     * Adjust text when keyboard shown
     */
    int mKeyboardHeight;

    void onKeyboardShown(int keyboardHeight) {
        isKeyboardShow = true;
        mKeyboardHeight = keyboardHeight;

        // The settings panel is hidden while the keyboard is up.
        if (textSettingVisible) {
            toggleTextSetting(false);
        }
    }

    /**
     * Disable text input and move text back to original position when keyboard got hidden
     */
    boolean isKeyboardShow;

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
}
