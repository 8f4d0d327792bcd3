package tw.com.valreto.valreto.views.photo;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Locale;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {
    static View mView;
    View decorView;
    GestureDetector gestureDetector;
    FrameModels.FrameModel frameItem;
    BorderBarAdapter mAdapter;
    FilterCatAdapter mAdapterC;
    FilterBarAdapter mAdapterF;
    RecyclerView mRecyclerView;
    RecyclerView mRecyclerViewC;
    RecyclerView mRecyclerViewF;
    BoxView mBox;
    CanvasView mCanvas;
    int filterCat;
    int imgId;
    boolean drawTrimLineInit;
    boolean goRearrangeFirst;
    boolean drawing;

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

    /*
        偵測鍵盤出現或關閉
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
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

    int borderBarWidth;
    LinearLayout mBorderBar;
    Animation showBorderBar, hideBorderBar, fixFlicker;
    boolean borderBarVisible;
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

    // 控制器元件
    LinearLayout mFilterBar, filterWrapper;

    TextView filterText;
    TextView filterTextDummy;
    SeekBar filterStrengthBar;
    Animation showFilterBar, hideFilterBar;
    boolean filterBarVisible;

    int filterBarHeight;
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

    // 文字輸入框 Wrapper
    FrameLayout mTextWrapper;
    Animation showTextInput, hideTextInput;
    boolean textInputVisible;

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

    CanvasParam canvasParam;
    String productGroup, productName;
}
