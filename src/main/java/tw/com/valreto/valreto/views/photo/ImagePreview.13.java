package tw.com.valreto.valreto.views.photo;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Button;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.FrameModels;
import tw.com.valreto.valreto.models.ImageModels;
import tw.com.valreto.valreto.valreToPage;

public class ImagePreview extends valreToPage {

    FilterBarAdapter mAdapterF;
    Animation showBorderBar;
    Animation hideBorderBar;
    Picker mCountPicker;
    FilterCatAdapter mAdapterC;
    RecyclerView mRecyclerView;
    RecyclerView mRecyclerViewF;
    RecyclerView mRecyclerViewC;
    BorderBarAdapter mAdapter;
    LinearLayout mBorderBar;
    /**
     * Static, so every instance shares whichever view was stored last.
     */
    static View mView;

    ArrayList<BorderInfo> curBorderInfo;

    ImageModels.ImageModel imageItem;
    FrameModels.FrameModel frameItem;
    ImageModels imageList;
    FrameModels frameList;

    String productName;
    String productGroup;
    int curFrameOrder;
    String[] pageNameList;
    int pageNumMax;
    boolean footerInit;

    int countNum;
    boolean textSettingVisible;
    boolean textSettingAlreadyHidden;

    int canvasNum;
    boolean drawing;
    int curCanvas;
    boolean borderBarVisible;

    void initFooterPicker () {
        LinearLayout footer = mView.findViewById(R.id.image_preview_footerLeft);
        TextView tv = mView.findViewById(R.id.image_preview_footerLeftText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        // Calendars and books get no count picker. initFooter gives their footer a rearrange
        // action instead.
        if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) {
            return;
        }

        final ArrayList<String> countPickerItem = new ArrayList<>();

        // Item i holds the value i + 1, so the choices run from 1 to pageNumMax - 1. When
        // pageNumMax is 1 or less, the list is empty.
        for (int i = 1; i < pageNumMax; i++) {
            countPickerItem.add(Integer.toString(i));
        }

        // The starting index is count - 1 because item 0 holds the value 1.
        mCountPicker = new Picker(getContext(), countPickerItem, getString(R.string.image_preview_countPickerTitle), frameItem.count - 1);
        String makeType, makeUnit;

        switch (productGroup) {
            case "GROUP_PHOTO":
                makeType = getString(R.string.image_preview_makeTypePhoto);
                makeUnit = getString(R.string.image_preview_makeUnitPhoto);
                break;
            case "GROUP_MAGNET":
                makeType = getString(R.string.image_preview_makeTypeOther);
                makeUnit = getString(R.string.image_preview_makeUnitMagnet);
                break;
            case "GROUP_PHOTOSTICKER":
                makeType = getString(R.string.image_preview_makeTypeOther);
                makeUnit = getString(R.string.image_preview_makeUnitSticker);
                break;
            default:
                //other
                makeType = getString(R.string.image_preview_makeTypeOther);
                makeUnit = getString(R.string.image_preview_makeUnitMagnet);
        }

        // initFooter writes the same label, so both places must stay in step.
        tv.setText(makeType + " " + countNum + " " + makeUnit);

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                mCountPicker.mPicker.performClick();
            }
        });

        final String finalMakeType = makeType;
        final String finalMakeUnit = makeUnit;
        mCountPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int position) {
                // Selections are ignored while drawing is set, for example after a switch-image
                // confirm has started leaving the page.
                if (!drawing) {
                    countNum = Integer.parseInt(countPickerItem.get(position));
                    int c = frameItem.count;
                    // The new count is written before checkStock because that check sums counts
                    // from frameList. The old value c is put back when the check fails.
                    frameItem.count = countNum;

                    Util.updateLog("User change count to " + countNum + " for frame #" + curFrameOrder);
                    Util.NewLog("ImagePreview", "frame: " + curFrameOrder + "/num: " + countNum);

                    boolean updateOk = true;
                    // Only magnets are limited by stock. All other groups accept any picked count.
                    if (productGroup.equals("GROUP_MAGNET")) {
                        updateOk = checkStock();
                    }

                    if (updateOk) {
                        if (productGroup.equals("GROUP_KEYCHAIN")) {
                            // Keychain frames come in pairs: an even index pairs with the next one
                            // and an odd index with the one before. Both halves must carry the
                            // same count, so an even curCanvas needs frameList to hold curCanvas +
                            // 1.
                            if (curCanvas % 2 == 0) {
                                frameList.get(curCanvas + 1).count = frameItem.count;
                            } else {
                                frameList.get(curCanvas - 1).count = frameItem.count;
                            }
                        }
                        tv.setText(finalMakeType + " " + countNum + " " + finalMakeUnit);
                        renderHeader();
                    } else {
                        frameItem.count = c;
                    }
                }
            }
        });

        footer.addView(mCountPicker);
        // The picker is sized to nothing so it stays invisible. Taps on the footer open it through
        // performClick.
        mCountPicker.setPickerSize(0, 0);
    }

    boolean checkStock () {
        // There are four buckets, one per magnet border. Every borderId must be in 0..3 and
        // AppInfo.magnetStock must hold at least four entries, or the indexing throws.
        int[] mcount = new int[]{0, 0, 0, 0};
       FrameModels.FrameModel f;

        for (int i = 0; i < frameList.size(); i++) {
            f = frameList.get(i);
            int n = f.count;
            mcount[f.borderId] += n;
        }

        boolean stockOk = true;
        for (int i = 0; i < 4; i++) {
            if (mcount[i] > AppInfo.magnetStock[i]) {
                stockOk = false;
                Util.updateLog("Magnet #" + i + " number exceed available value");
                new Alert("alert")
                        .setMsgId(R.string.image_preview_magnet_stock_overflow)
                        .show();
                // Stops at the first border over stock, so only one alert is shown.
                break;
            }
        }

        return stockOk;
    }

    /**
     * Same check as checkStock, but the frame at curFrameOrder is counted under the proposed
     * borderId instead of its own. This tests a border change before it is applied. For example, a
     * frame with count 2 moving from border 1 to border 0 shifts 2 from bucket 1 to bucket 0.
     */
    boolean checkStockSingle (int borderId) {
        int[] mcount = new int[]{0, 0, 0, 0};
        FrameModels.FrameModel f;

        for (int i = 0; i < frameList.size(); i++) {
            f = frameList.get(i);
            int n = f.count;
            if (i == curFrameOrder) {
                mcount[borderId] += n;
            } else {
                mcount[f.borderId] += n;
            }
        }

        boolean stockOk = true;
        for (int i = 0; i < 4; i++) {
            if (mcount[i] > AppInfo.magnetStock[i]) {
                stockOk = false;
                Util.updateLog("Magnet #" + i + " number exceed available value");
                new Alert("alert")
                        .setMsgId(R.string.image_preview_magnet_stock_overflow)
                        .show();
                break;
            }
        }

        return stockOk;
    }

    void initRecyclerView () {
        mRecyclerView = mView.findViewById(R.id.image_preview_border_bar);
        mRecyclerView.setHasFixedSize(true);
        // One span in the default vertical orientation gives a single column. The filter bars
        // below use a single horizontal row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        mAdapter = new BorderBarAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // With no item animator, adapter updates redraw rows without the default change
        // animations.
        mRecyclerView.setItemAnimator(null);

        // Filter bars exist only when filters are enabled. Otherwise mAdapterF stays null, which
        // the filter tab checks before refreshing.
        if (AppInfo.filterEnable) {
            mRecyclerViewF = mView.findViewById(R.id.image_preview_filter_bar);
            mRecyclerViewF.setHasFixedSize(true);
            mRecyclerViewF.setLayoutManager(new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false));
            mAdapterF = new FilterBarAdapter();
            mRecyclerViewF.setAdapter(mAdapterF);
            mRecyclerViewF.setItemAnimator(null);

            mRecyclerViewC = mView.findViewById(R.id.image_preview_filter_cat);
            mRecyclerViewC.setHasFixedSize(true);
            mRecyclerViewC.setLayoutManager(new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false));
            mAdapterC = new FilterCatAdapter();
            mRecyclerViewC.setAdapter(mAdapterC);
            mRecyclerViewC.setItemAnimator(null);
        }
    }

    void toggleBorderBar () {
        Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The animation is chosen from the old state and the flag is flipped afterwards.
                // Because this runs posted to the UI thread, the caller may still read the old
                // flag right after calling.
                if (borderBarVisible) {
                    mBorderBar.startAnimation(hideBorderBar);
                } else {
                    mBorderBar.startAnimation(showBorderBar);
                }
                if (!borderBarVisible) {
                    borderBarVisible = true;
                } else {
                    borderBarVisible = false;
                }
            }

        });
    }

    void renderHeader () {
        Header h = mView.findViewById(R.id.image_preview_header);
        String prevText = "", currentPageText = "";
        int total = 0;
        for (int i=0; i<frameList.size(); i++) {
            total +=  frameList.get(i).count;
        }

        // Book and calendar headers show the number of images instead of the summed counts. If
        // pageNameList is empty, the title stays empty. A group not listed leaves prevText empty,
        // so the button text is empty.
        switch (productGroup) {
            case "GROUP_PHOTO":
                prevText = getString(R.string.image_preview_headerPrevA);

                if (pageNameList.length > 0) {
                    currentPageText = String.format(getString(R.string.image_preview_photoPage), pageNameList[curCanvas], canvasNum);
                }
                break;
            case "GROUP_BOOK":
                prevText = getString(R.string.image_preview_headerPrevB);
                total = imageList.size();
                if (pageNameList.length > 0) {
                    currentPageText = pageNameList[curCanvas];
                }
                break;
            case "GROUP_CALENDAR":
                prevText = getString(R.string.image_preview_headerPrevB);
                total = imageList.size();
                if (pageNameList.length > 0) {
                    currentPageText = pageNameList[curCanvas];
                }
                break;
            case "GROUP_PHOTOSTICKER":
                prevText = getString(R.string.image_preview_headerPrevD);

                if (pageNameList.length > 0) {
                    currentPageText = String.format(getString(R.string.image_preview_photoPage), pageNameList[curCanvas], canvasNum);
                }
                break;
            case "GROUP_CANVAS":
            case "GROUP_MAGNET":
                prevText = getString(R.string.image_preview_headerPrevC);

                if (pageNameList.length > 0) {
                    currentPageText = String.format(getString(R.string.image_preview_photoPage), pageNameList[curCanvas], canvasNum);
                }
                break;
            case "GROUP_KEYCHAIN":
                prevText = getString(R.string.image_preview_headerPrevC);
                // Keychain pairs are counted twice in the sum because both halves hold the same
                // count. For example, one pair at count 3 sums to 6, and the header shows 3.
                total = total / 2;

                if (pageNameList.length > 0) {
                    currentPageText = pageNameList[curCanvas];
                }
                break;
        }

        // prevText is a format string that takes the total as its argument.
        h.setPrevButton(String.format(prevText, total)).setTitle(currentPageText);
    }

    void initFooter () {
        boolean hasFilter = false;
        boolean hasImage = false;
        boolean hasLayout = false;
        int tabNum = 0;

        LinearLayout footer = mView.findViewById(R.id.image_preview_footer);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footer.getLayoutParams();
        lp.height = DimensionInfo.layout.footerHeight;

        final LinearLayout footerLeft = mView.findViewById(R.id.image_preview_footerLeft);
        lp = (LinearLayout.LayoutParams) footerLeft.getLayoutParams();

        int leftWidth;

        // The left part is narrower when filters are on, to leave room for the extra tab. For
        // example, a pageWidth of 1080 gives 270 with filters and 324 without.
        if (AppInfo.filterEnable) {
            leftWidth = Math.round(DimensionInfo.layout.pageWidth * 0.25f);
        } else {
            leftWidth = Math.round(DimensionInfo.layout.pageWidth * 0.3f);
        }

        lp.width = leftWidth;

        TextView tv = mView.findViewById(R.id.image_preview_footerLeftText);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
        if (productGroup.equals("GROUP_CALENDAR") || productGroup.equals("GROUP_BOOK")) {
            tv.setText(R.string.image_preview_rearrange);
            footerLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(AnimationModel.ButtonClick());
                    goRearrange();
                }
            });
        } else {
            String makeType, makeUnit;

            switch (productGroup) {
                case "GROUP_PHOTO":
                    makeType = getString(R.string.image_preview_makeTypePhoto);
                    makeUnit = getString(R.string.image_preview_makeUnitPhoto);
                    break;
                case "GROUP_MAGNET":
                    makeType = getString(R.string.image_preview_makeTypeOther);
                    makeUnit = getString(R.string.image_preview_makeUnitMagnet);
                    break;
                case "GROUP_PHOTOSTICKER":
                    makeType = getString(R.string.image_preview_makeTypeOther);
                    makeUnit = getString(R.string.image_preview_makeUnitSticker);
                    break;
                default:
                    //other
                    makeType = getString(R.string.image_preview_makeTypeOther);
                    makeUnit = getString(R.string.image_preview_makeUnitMagnet);
            }

            tv.setText(makeType + " " + countNum + " " + makeUnit);
        }


        // tabNum must equal the number of tab buttons added below, because each one gets an equal
        // share of the width. Border and rotation tabs are always added; filter, layout and image
        // tabs depend on these flags.
        switch (productGroup) {
            case "GROUP_PHOTO":
                tabNum = 5;
                hasFilter = true;
                hasImage = true;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_CALENDAR":
                tabNum = 5;
                hasFilter = true;
                hasImage = true;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_BOOK":
                tabNum = 5;
                hasFilter = true;
                hasImage = true;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_PHOTOSTICKER":
                tabNum = 5;
                hasFilter = true;
                hasImage = true;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_MAGNET":
                tabNum = 4;
                hasFilter = true;
                hasImage = false;
                hasLayout = true;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_CANVAS":
                tabNum = 4;
                hasFilter = true;
                hasImage = true;
                hasLayout = false;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            case "GROUP_KEYCHAIN":
                tabNum = 3;
                hasFilter = true;
                hasImage = false;
                hasLayout = false;
                if (!AppInfo.filterEnable) {
                    tabNum--;
                    hasFilter = false;
                }
                break;
            default:
                tabNum = 0;
                hasImage = true;
                hasLayout = true;
                break;
        }

        if (productGroup.equals("GROUP_CANVAS")) { // only canvas6 and canvas7 offer a layout selection
            if (productName.equals("canvas6") || productName.equals("canvas7")) {
                hasLayout = true;
                tabNum++;
            }
        }

        // For example, with a pageWidth of 1080, filters on and five tabs: (1080 - 270) / 5 = 162
        // px per tab.
        int tabLength = (DimensionInfo.layout.pageWidth - leftWidth) / tabNum;

        if (hasFilter) {
            final Button tabFilter = new Button(getContext(), R.string.image_preview_toggleFilterBar);
            tabFilter.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    if (imageItem.id == 99999) {
                        //default image does not need filter
                        Util.showToast(mView, getString(R.string.image_preview_empty_image_no_filter));
                        return;
                    }
                    // The first use of the filter tab is stored in local storage, which stops the
                    // animated label hint now and on later pages.
                    if (!Main.localStorage.getBoolean("filterUsed", false)) {
                        Main.localStorageW.putBoolean("filterUsed", true).apply();
                        tabFilter.setButtonTextAnimated(false);
                    }
                    // The border bar is closed before the filter bar is toggled, so the two are
                    // not open together.
                    if (borderBarVisible)
                        toggleBorderBar();
                    toggleFilterBar();
                    if (mAdapterF != null) {
                        Main.mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mAdapterF.notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            footer.addView(tabFilter);
            tabFilter.setTag("tabFilter");
            tabFilter.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabFilter.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);

            // The animated label keeps drawing attention until the filter tab has been used once.
            if (!Main.localStorage.getBoolean("filterUsed", false)) {
                tabFilter.setButtonTextAnimated(true);
            }
        }

        Button tabBorderBar = new Button(getContext(), R.string.image_preview_toggleBorderBar);
        tabBorderBar.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                // With only one border there is nothing to choose, so the bar stays closed.
                if (curBorderInfo.size() > 1) {
                    toggleBorderBar();
                }
            }
        });
        footer.addView(tabBorderBar);
        tabBorderBar.setTag("tabBorderBar");
        tabBorderBar.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
        tabBorderBar.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);

        if (hasLayout) {
            Button tabLayout = new Button(getContext(), R.string.image_preview_switchLayout);
            tabLayout.setListener(new Button.onClickListener() {
                @Override
                public void onClick() {
                    // frameItem.borderId indexes curBorderInfo. Switching is offered only when
                    // that border has more than one layout.
                    if(curBorderInfo.get(frameItem.borderId).layouts.size() > 1) {
                        switchOrientation();
                    }
                }
            });
            footer.addView(tabLayout);
            tabLayout.setTag("tabLayout");
            tabLayout.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
            tabLayout.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);
        }


        Button tabRotation = new Button(getContext(), R.string.image_preview_rotateImage);

        tabRotation.setListener(new Button.onClickListener() {
            @Override
            public void onClick() {
                switchRotation();
            }
        });
        footer.addView(tabRotation);
        tabRotation.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
        tabRotation.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);

        if (hasImage) {
            Button tabImage;

            if (productGroup.equals("GROUP_CANVAS")) { // use different button text
                tabImage = new Button(getContext(), R.string.image_preview_switchImageFooter);
                // The canvas label uses unitFont scaled down, for example 40 px becomes 38 px.
                tabImage.setButtonTextStyle(Math.round(DimensionInfo.font.unitFont * 0.95f), R.color.white);
                tabImage.setListener(new Button.onClickListener() {
                    @Override
                    public void onClick() {
                        new Alert("confirm")
                                .setMsgId(R.string.image_preview_switchImage)
                                .setLeftButton(R.string.alert_cancel)
                                .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                                    @Override
                                    public void onClick() {
                                        Util.updateLog("User click switch image");
                                        // Setting drawing blocks count changes while leaving the
                                        // page. The first content image becomes the one to
                                        // replace.
                                        drawing = true;
                                        int replaceId = imageList.getById(frameItem.contentImg.get(0)).id;
                                        ImageModels.setReplaceIdSet(new int[]{replaceId});
                                        goPrev();
                                    }
                                }).show();
                    }
                });
            } else {
                tabImage = new Button(getContext(), R.string.image_preview_textInput);
                tabImage.setButtonTextStyle(DimensionInfo.font.footerFont, R.color.white);
                tabImage.setListener(new Button.onClickListener() {
                    @Override
                    public void onClick() {
                        // Text input opens only when the layout has text positions. Both
                        // visibility flags are reset first so the panel starts from a known state.
                        if (frameItem.layout.textPos.size() > 0) {
                            textSettingVisible = false;
                            textSettingAlreadyHidden = false;
                            toggleTextInput(true);
                        }
                    }
                });
            }
            footer.addView(tabImage);
            tabImage.setTag("tabText");
            tabImage.setButtonSize(tabLength, DimensionInfo.layout.footerHeight);
        }

        // Set only after every tab has been added.
        footerInit = true;
    }
}
