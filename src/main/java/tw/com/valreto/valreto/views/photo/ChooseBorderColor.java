/*
 * Builds the option page where the user picks a border layout for the current product and,
 * depending on the product, a calendar start period, a lunar switch, a book layout, a light box, a
 * light source, a date switch and a font. onCreateView loads the saved choices from
 * Main.localStorage into fields and pulls out-of-range values back into range. renderHeader and
 * renderOptions then add tagged rows to rootLayout, and the update...Check methods show or hide
 * each row's check mark by comparing its tag with a field. Click, picker and switch listeners only
 * change fields, and for canvas5, canvas6 and canvas7 also AppInfo.productModel. Nothing is stored
 * until savePrefs runs from a header button or back press: it writes the fields, sets
 * AppInfo.changeLayout when the border, time span or book layout differs from the stored value,
 * and copies the chosen calendar start into AppInfo.calendarInfo before navigating.
 */
package tw.com.valreto.valreto.views.photo;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.CustomSwitch;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.Info;
import tw.com.valreto.valreto.components.Option;
import tw.com.valreto.valreto.components.OptionText;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.BorderColorInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.valreToPage;

public class ChooseBorderColor extends valreToPage {

    /**
     * Index into BorderColorInfo.border for the current product id; for canvas5, canvas6 and
     * canvas7 the same number also becomes AppInfo.productModel.
     */
    int borderIndex;
    /**
     * Index shared by the parallel arrays AppInfo.fontName and AppInfo.fontFile.
     */
    int fontIndex;
    boolean useDate;
    String productName;
    String productGroup;
    LayoutInflater inflater;
    LinearLayout rootLayout;
    View mView;
    /**
     * Lunar switch state; savePrefs stores it only for GROUP_CALENDAR products.
     */
    boolean useLunar;
    /**
     * One index into timeSpan, pickerListYear and pickerListMonth, which genMonthList fills in
     * step, so the same index gives the label, start year and start month of a period.
     */
    int timeSpanIndex;
    ArrayAdapter<String> calendarPickerItem;
    ArrayList<String> timeSpan;
    ArrayList<Integer> pickerListYear;
    ArrayList<Integer> pickerListMonth;
    /**
     * Either "photo" or "memo" for book5; the values equal the tags of the two check marks, which
     * lets updateBook5Check find them.
     */
    String bookLayout;
    boolean withBox;
    /**
     * Holds one of the AppInfo.lightSourceName values, matched by equals rather than by index.
     */
    String lightSource;
    OrderModel order;

    // Init
    public ChooseBorderColor() {
        // If there is no current product, the read below throws before productName and
        // productGroup are set; onCreateView finds them null and restarts the app.
        try {
            mPageLayoutId = R.layout.choose_border_color;
            mContentLayoutId = R.id.choose_border_color_content;

            // Header only, no footer
            withHeader = true;
            withFooter = false;
            showNaviBar = false;

            productName = ProductInfo.curProduct.productName;
            productGroup = ProductInfo.curProduct.group;

            order = OrderModel.getInstance();
            // Each new instance of this page clears the image path held by the shared OrderModel
            // instance.
            order.image_path = "";
        } catch (Exception ex) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }

    }

    /**
     * Stores every choice under keys prefixed with productName and decides AppInfo.changeLayout by
     * reading each old stored value before the matching put replaces it. Example: stored
     * DefaultBorder 0 and borderIndex 2 gives changeLayout true; equal values give false.
     */
    void savePrefs() {
        // With no border stored, the default 0 is compared, so a first save with borderIndex 0
        // does not count as a change.
        AppInfo.changeLayout = Main.localStorage.getInt(productName + "DefaultBorder", 0) != borderIndex;
        Main.localStorageW.putInt(productName + "DefaultBorder", borderIndex);
        Main.localStorageW.putBoolean(productName + "UseDate", useDate);
        Main.localStorageW.putInt(productName + "DefaultFont", fontIndex);

        // Calendar products copy the chosen period's first year and month into
        // AppInfo.calendarInfo, where other code reads them.
        if (productGroup.equals("GROUP_CALENDAR")) {
            AppInfo.calendarInfo.startYear = pickerListYear.get(timeSpanIndex);
            AppInfo.calendarInfo.startMonth = pickerListMonth.get(timeSpanIndex);
            AppInfo.calendarInfo.useLunar = useLunar;

            // The OR keeps a true already set by the border check; a different time span index
            // also counts as a layout change.
            AppInfo.changeLayout = AppInfo.changeLayout || (Main.localStorage.getInt(productName + "TimeSpanIndex", 0) != timeSpanIndex);
            Main.localStorageW.putInt(productName + "TimeSpanIndex", timeSpanIndex);
            // The label itself is stored too, because onCreateView restores the period by finding
            // this text with indexOf rather than by trusting the stored index.
            Main.localStorageW.putString(productName + "TimeSpan", timeSpan.get(timeSpanIndex));
            Main.localStorageW.putBoolean(productName + "UseLunar", useLunar);

        } else if (productName.equals("book5")) {
            // book5 shares the calendar start fields but has no lunar switch, so useLunar is not
            // stored here.
            AppInfo.calendarInfo.startYear = pickerListYear.get(timeSpanIndex);
            AppInfo.calendarInfo.startMonth = pickerListMonth.get(timeSpanIndex);

            AppInfo.changeLayout = AppInfo.changeLayout || (Main.localStorage.getInt(productName + "TimeSpanIndex", 0) != timeSpanIndex);
            Main.localStorageW.putInt(productName + "TimeSpanIndex", timeSpanIndex);
            Main.localStorageW.putString(productName + "TimeSpan", timeSpan.get(timeSpanIndex));

            // Only a previously stored, non-empty layout that differs counts as a change; on the
            // first save the stored string is empty and changeLayout stays as it was.
            AppInfo.changeLayout = AppInfo.changeLayout ||
                    Main.localStorage.getString(productName + "BookLayout", "").length() > 0 && !Main.localStorage.getString(productName + "BookLayout", "").equals(bookLayout);
            Main.localStorageW.putString(productName + "BookLayout", bookLayout);
        } else if (productName.equals("canvas7")) {
            // canvas7 stores its box and light source choices without touching changeLayout.
            Main.localStorageW.putBoolean(productName + "withBox", withBox);
            Main.localStorageW.putString(productName + "lightSource", lightSource);
        }

        // A single apply commits all the puts above together.
        Main.localStorageW.apply();
    }

    // Go prev page
    void goPrev() {
        Main.navigate("ChoosePhoto", -1);
    }

    // Go next page
    void goNext() {
        // The Manual page is shown only when the product has manual images and its StopShowManual
        // flag is not set; otherwise the flow goes straight to ImagePreview.
        boolean goManual = (ProductInfo.curProduct.manual.image.length != 0 && !Main.localStorage.getBoolean(productName + "StopShowManual", false));

        String targetPage = goManual ? "Manual" : "ImagePreview";
        Main.navigate(targetPage, 1);
    }

    // On Create and Render this page
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the page layout; mView is kept for renderHeader and
        // renderOptions and is returned even when building fails.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // Builds the page only while it is the current page. If the constructor failed, the
            // product fields stay null and the app is restarted below.
            if (productGroup == null || productName == null) {
                throw new IllegalStateException("Current product is not available");
            }
            // When another page is current, no fields are loaded and no rows are added.
            if (Main.curPage.equals("ChooseBorderColor")) {

                int _cur_timeSpanIndex = 0;

                // Only GROUP_CALENDAR products and book5 have a time span picker; genMonthList
                // builds its lists and returns the index of the configured default period.
                if (productGroup.equals("GROUP_CALENDAR") || productName.equals("book5")) {
                    _cur_timeSpanIndex = genMonthList();
                    String storedSavedTimeSpanIndex = Main.localStorage.getString(productName + "TimeSpan", "");
                    // An empty stored label means nothing was saved yet and the default is used.
                    // Example: a stored label at position 3 of timeSpan gives 3; a label no longer
                    // in the list gives -1, which the next step turns back into the default.
                    timeSpanIndex = storedSavedTimeSpanIndex.equals("") ? _cur_timeSpanIndex : timeSpan.indexOf(storedSavedTimeSpanIndex);
                    timeSpanIndex = timeSpanIndex < 0 ? _cur_timeSpanIndex : timeSpanIndex;

                    // force update
                    int product_idx = -1;
                    // product_idx stays -1 for any other name, so for other calendar products none
                    // of the cases below runs.
                    switch (productName) {
                        case "calendar1":   product_idx = 0;        break;
                        case "calendar4":   product_idx = 1;        break;
                        case "calendar3":   product_idx = 2;        break;
                        case "book5":       product_idx = 3;        break;
                    }

                    switch (product_idx) {
                        case 0:     // calendar 1
                        case 1:     // calendar 4
                            if (Main.localStorage.getBoolean("init_calendar1_stmonth_force_update", false)) {
                                timeSpanIndex = _cur_timeSpanIndex;
                            }
                            Main.localStorageW.putBoolean("init_calendar1_stmonth_force_update", false).apply();
                            break;

                        case 2:     // calendar 3
                            if (Main.localStorage.getBoolean("init_calendar3_stmonth_force_update", false)) {
                                timeSpanIndex = _cur_timeSpanIndex;
                            }
                            Main.localStorageW.putBoolean("init_calendar3_stmonth_force_update", false).apply();
                            break;

                        case 3:     // book5
                            if (Main.localStorage.getBoolean("init_book5_stmonth_force_update", false)) {
                                timeSpanIndex = _cur_timeSpanIndex;
                            }
                            Main.localStorageW.putBoolean("init_book5_stmonth_force_update", false).apply();
                            break;
                    }
                }

                // The default -1 tells an absent key apart from a stored 0; with nothing stored,
                // note1 starts at border 4, photoM at 1 and every other product at 0.
                if (Main.localStorage.getInt(productName + "DefaultBorder", -1) < 0) {
                    switch (productName) {
                        case "note1":
                            borderIndex = 4;
                            break;
                        case "photoM":
                            borderIndex = 1;
                            break;
                        default:
                            borderIndex = 0;
                            break;
                    }
                } else {
                    borderIndex = Main.localStorage.getInt(productName + "DefaultBorder", 0);
                }
                // Plain canvas products show only AppInfo.canvas_padd_num layout rows, so an index
                // at or past that count is reset to 0.
                if (productGroup.equals("GROUP_CANVAS") && !productName.equals("canvas5") && !productName.equals("canvas6")) {
                    if (borderIndex >= AppInfo.canvas_padd_num) {
                        borderIndex = 0;
                    }
                }
                // Final bound check against the product's border list: a stored 5 with a list of 3
                // entries becomes 0.
                if (borderIndex >= BorderColorInfo.border.get(ProductInfo.curProduct.id).size()) {
                    borderIndex = 0;
                }
                // For these three canvas products the border index, as a string, is the product
                // model.
                if (productName.equals("canvas5") || productName.equals("canvas6") || productName.equals("canvas7")) {
                    AppInfo.productModel = String.valueOf(borderIndex);
                }
                useDate = Main.localStorage.getBoolean(productName + "UseDate", false);
                fontIndex = Main.localStorage.getInt(productName + "DefaultFont", 0);
                useLunar = Main.localStorage.getBoolean(productName + "UseLunar", false);
                bookLayout = Main.localStorage.getString(productName + "BookLayout", "photo");
                withBox = Main.localStorage.getBoolean(productName + "withBox", true);
                // With nothing stored, the light source is the first entry of
                // AppInfo.lightSourceName.
                lightSource = Main.localStorage.getString(productName + "lightSource", AppInfo.lightSourceName[0]);
                //canvas7 without box set productModel == 20
                if (!withBox && productName.equals("canvas7")) {
                    AppInfo.productModel = String.valueOf(20);
                }

                // The header comes first; renderOptions relies on every field loaded above, since
                // each row's initial check mark is taken from them.
                renderHeader();
                renderOptions();
            }
        } catch (Exception ex) {
            // Any failure while loading or building restarts the app, but only when the fragment
            // is attached to an activity.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Util.restartApp(activity);
            }
        }
        return mView;
    }

    /**
     * Fills timeSpan, pickerListYear and pickerListMonth with one entry per allowed start month,
     * from the first to the last start month inclusive. It returns the index of the entry whose
     * label equals the configured default label, or 0 when no label matches.
     */
    int genMonthList() {
        AppInfo.CalendarInfo calendarInfo = AppInfo.calendarInfo;
        int period;
        String init_calendar_stmonth;
        int iniYear, iniMon, endYear, endMon;
        int ind_timeSpan = 0;
        if (productGroup.equals("GROUP_CALENDAR")) {
            // calendar3 uses period2 and its own default label; the other calendar products use
            // period, and book5 uses its own book5 fields in the else branch.
            period = productName.equals("calendar3") ? calendarInfo.period2 : calendarInfo.period;
            init_calendar_stmonth = productName.equals("calendar3") ? AppInfo.init_calendar3_stmonth : AppInfo.init_calendar1_stmonth;
            iniYear = calendarInfo.firstYear;
            iniMon = calendarInfo.firstMonth;
            endYear = calendarInfo.lastYear;
            endMon = calendarInfo.lastMonth;
        } else {
            period = calendarInfo.book5Period;
            init_calendar_stmonth = AppInfo.init_book5_stmonth;
            iniYear = calendarInfo.book5FirstYear;
            iniMon = calendarInfo.book5FirstMonth;
            endYear = calendarInfo.book5LastYear;
            endMon = calendarInfo.book5LastMonth;
        }

        boolean done = false;
        timeSpan = new ArrayList<>();
        pickerListYear = new ArrayList<>();
        pickerListMonth = new ArrayList<>();
        int countList = 0;
        // The last-month test runs after the entry is added and before the month advances, so the
        // last start month is itself in the list.
        while (!done) {

            // The period's end month is its start plus period minus 1. Example: start month 11
            // with period 12 gives 22, which the inner loop turns into month 10 of the next year.
            int end_month = iniMon + period - 1;
            int end_year = iniYear;
            while (end_month > 12) {
                end_month -= 12;
                end_year += 1;
            }

            // The label is the resource format filled with start year, start month, end year and
            // end month; the default is found by exact text match, so the resource format and the
            // AppInfo default labels must produce the same text.
            String optionText = String.format(getString(R.string.choose_border_color_date), iniYear, iniMon, end_year, end_month);
            if (init_calendar_stmonth.equals(optionText)) {
                ind_timeSpan = countList;
            }
            timeSpan.add(optionText);
            pickerListYear.add(iniYear);
            pickerListMonth.add(iniMon);
            countList++;
            if (iniMon == endMon && iniYear == endYear) {
                done = true;
            }
            // Steps to the next start month, wrapping month 13 to month 1 of the next year.
            iniMon += 1;
            if (iniMon > 12) {
                iniMon -= 12;
                iniYear += 1;
            }
        }
        return ind_timeSpan;
    }

    // Render header
    void renderHeader() {
        Header header = mView.findViewById(R.id.choose_border_color_header);
        header.setPrevButton(R.string.choose_border_color_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                // Both header buttons save before navigating, so choices made on this page are
                // stored before leaving it.
                savePrefs();
                goPrev();
            }
        }).setNextButton(R.string.choose_border_color_headerNext, new Header.HeaderListener() {
            @Override
            public void onClick() {
                savePrefs();
                goNext();
            }
        });
    }

    // Render all the options
    void renderOptions() {

        // Every section adds its rows to rootLayout, and all later tag lookups search this layout.
        rootLayout = mView.findViewById(R.id.choose_border_color_content_item);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Sections are added in order: calendar, then book5 or the canvas7 light box, then the
        // layout section, then the canvas7 light source.
        if (productGroup.equals("GROUP_CALENDAR")) {
            renderCalendarSection();
        }

        if (productName.equals("book5")) {
            renderBook5Section();
        } else if (productName.equals("canvas7")) {
            renderLightBoxSection();
        }

        renderLayoutSection();
        if (productName.equals("canvas7")) {
            renderLightSourceSection();
            // updateView has to run after both the layout and the light source sections, because
            // it looks up their rows by tag and would find none before they exist.
            updateView();
        }
    }

    void renderCalendarSection() {

        // Info
        int _period = productName.equals("calendar3") ? AppInfo.calendarInfo.period2 : AppInfo.calendarInfo.period;
        Info info = new Info(getContext(), String.format(getString(R.string.choose_border_color_calendarInfo), _period));
        rootLayout.addView(info);

        // TimeSpan Picker
        View optionView = inflater.inflate(R.layout.option_item, null);
        FrameLayout option = optionView.findViewById(R.id.option_content);
        option.addView(new OptionText(getContext(), R.string.choose_border_color_calendarPicker));

        // The picker shows every label built by genMonthList and starts at the restored index; its
        // listener only updates timeSpanIndex, which savePrefs reads later.
        Picker picker = new Picker(getContext(), timeSpan, getString(R.string.choose_border_color_calendarPicker), timeSpanIndex, 5);
        picker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int item) {
                timeSpanIndex = item;
            }
        });
        option.addView(picker);

        rootLayout.addView(optionView);

        // Use Lunar Switch
        View customSwitchView = inflater.inflate(R.layout.option_item, null);
        FrameLayout customSwitch = customSwitchView.findViewById(R.id.option_content);
        customSwitch.setBackgroundDrawable(null);
        customSwitch.addView(new OptionText(getContext(), R.string.choose_border_color_calendarSwitch));

        // The switch starts from the stored useLunar value, and its listener writes changes back
        // to that field.
        CustomSwitch custom_switch_item = new CustomSwitch(getContext(), useLunar, 5);
        custom_switch_item.setListener(new CustomSwitch.onCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean item) {
                useLunar = item;
            }
        });
        customSwitch.addView(custom_switch_item);

        rootLayout.addView(customSwitchView);


    }

    /**
     * Adds an info text, two tapped rows for the photo and memo layouts with tagged check marks,
     * and then a time span picker built from the list filled by genMonthList.
     */
    void renderBook5Section() {

        // Info
        Info info = new Info(getContext(), R.string.choose_border_color_book5Info);
        rootLayout.addView(info);

        // Photo Layout
        View optionView = inflater.inflate(R.layout.option_item, null);
        FrameLayout option = optionView.findViewById(R.id.option_content);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookLayout = "photo";
                updateBook5Check();
            }
        });
        option.addView(new OptionText(getContext(), R.string.choose_border_color_book5PhotoLayout));

        OptionText check = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        check.setTag("photo");
        check.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(check);
        option.addView(check);

        rootLayout.addView(optionView);

        // Memo Layout
        View optionView2 = inflater.inflate(R.layout.option_item, null);
        FrameLayout option2 = optionView2.findViewById(R.id.option_content);
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookLayout = "memo";
                updateBook5Check();
            }
        });
        option2.addView(new OptionText(getContext(), R.string.choose_border_color_book5MemoLayout));

        OptionText check2 = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        check2.setTag("memo");
        check2.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(check2);
        option2.addView(check2);

        rootLayout.addView(optionView2);

        // Runs once both marks exist, so the stored bookLayout has its mark shown from the start.
        updateBook5Check();

        // TimeSpan Picker
        View customSwitchView = inflater.inflate(R.layout.option_item, null);
        FrameLayout customSwitch = customSwitchView.findViewById(R.id.option_content);
        customSwitch.setBackgroundDrawable(null);
        customSwitch.addView(new OptionText(getContext(), R.string.choose_border_color_book5Picker));

        // Same picker as the calendar section, sharing timeSpanIndex and the lists filled by
        // genMonthList.
        Picker picker = new Picker(getContext(), timeSpan, getString(R.string.choose_border_color_book5Picker), timeSpanIndex, 5);
        picker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int item) {
                timeSpanIndex = item;
            }
        });
        customSwitch.addView(picker);

        rootLayout.addView(customSwitchView);
    }

    void updateBook5Check() {
        // Any value other than "photo" shows the memo mark.
        boolean isPhoto = bookLayout.equals("photo");
        rootLayout.findViewWithTag("photo").setVisibility(isPhoto ? View.VISIBLE : View.INVISIBLE);
        rootLayout.findViewWithTag("memo").setVisibility(isPhoto ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Adds the with-box and without-box rows for canvas7, each with a price text from
     * AppInfo.lightBoxPrice and a tagged check mark.
     */
    void renderLightBoxSection() {
        Info info = new Info(getContext(), R.string.choose_border_color_canvas7boxInfo);
        rootLayout.addView(info);

        // With Box
        View withBoxView = inflater.inflate(R.layout.option_item, null);
        FrameLayout withBoxF = withBoxView.findViewById(R.id.option_content);
        withBoxF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the box restores the border index as the product model and shows the
                // layout and light source rows again through updateView.
                withBox = true;
                updateLightBoxCheck();
                AppInfo.productModel = String.valueOf(borderIndex);
                updateView();
            }
        });
        withBoxF.addView(new OptionText(getContext(), R.string.choose_border_color_canvas7withBox));

        OptionText check = new OptionText(getContext(), AppInfo.lightBoxPrice[0], Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The right padding of twice the footer font size keeps the price clear of the check mark,
        // which sits right-aligned in the same frame.
        check.setPadding(0, 0, DimensionInfo.font.footerFont * 2, 0);
        withBoxF.addView(check);

        OptionText check2 = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        check2.setTag("withBox");
        check2.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(check2);
        withBoxF.addView(check2);

        rootLayout.addView(withBoxView);

        // Without Box
        View withoutBoxView = inflater.inflate(R.layout.option_item, null);
        FrameLayout withoutBoxF = withoutBoxView.findViewById(R.id.option_content);
        withoutBoxF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withBox = false;
                updateLightBoxCheck();
                // Without a box the product model is 20, and updateView hides the layout and light
                // source rows.
                AppInfo.productModel = String.valueOf(20);
                updateView();
            }
        });
        withoutBoxF.addView(new OptionText(getContext(), R.string.choose_border_color_canvas7withoutBox));

        OptionText check3 = new OptionText(getContext(), AppInfo.lightBoxPrice[1], Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        check3.setPadding(0, 0, DimensionInfo.font.footerFont * 2, 0);
        withoutBoxF.addView(check3);

        OptionText check4 = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        check4.setTag("withoutBox");
        check4.setTextColor(getContext().getResources().getColor(R.color.colorMain));
        FontManager.markAsIconContainer(check4);
        withoutBoxF.addView(check4);

        rootLayout.addView(withoutBoxView);

        updateLightBoxCheck();
    }

    void updateLightBoxCheck() {
        // The boolean shows exactly one of the two marks.
        rootLayout.findViewWithTag("withBox").setVisibility(withBox ? View.VISIBLE : View.INVISIBLE);
        rootLayout.findViewWithTag("withoutBox").setVisibility(withBox ? View.INVISIBLE : View.VISIBLE);
    }

    // Layout Section
    void renderLayoutSection() {

        // Border entries for the current product id; each entry gives an asset image name and a
        // label.
        ArrayList<BorderColorInfo.BorderColor> ImageArray = BorderColorInfo.border.get(ProductInfo.curProduct.id);

        // Info
        String text = "";
        // sanrio and sanrioS get their own info text and no layout rows; their border index is
        // forced to 0 further down.
        if (productName.equals("sanrio") || productName.equals("sanrioS")) {
            text = getContext().getString(R.string.choose_border_color_layoutInfo_sanrio);
        } else if (productGroup.equals("GROUP_CANVAS")) {
            if (productName.equals("canvas5") || productName.equals("canvas6")) {
                text = String.format(getContext().getString(R.string.choose_border_color_canvas5layoutInfo), ProductInfo.curProduct.productNameS);
            } else if (productName.equals("canvas7")) {
                text = getContext().getString(R.string.choose_border_color_canvas7layoutInfo);
            } else {
                text = String.format(getContext().getString(R.string.choose_border_color_canvaslayoutInfo), ProductInfo.curProduct.productNameS);
            }
        } else {
            text = String.format(getContext().getString(R.string.choose_border_color_layoutInfo), ProductInfo.curProduct.productNameS);
        }
        Info info = new Info(getContext(), text);

        info.setTag("layoutInfoView");

        rootLayout.addView(info);

        if (!productName.equals("sanrio") && !productName.equals("sanrioS")) {
            int heightMultiplier = 1;
            // Canvas rows are twice the normal option height so their preview image is larger.
            if (productGroup.equals("GROUP_CANVAS")) {
                heightMultiplier = 2;
            }
            int imageHeight = DimensionInfo.layout.optionHeight * heightMultiplier;

            int layoutSize = ImageArray.size();
            // Plain canvas products list only the first AppInfo.canvas_padd_num entries; the same
            // rule is applied in updateLayoutCheck and when onCreateView bounds borderIndex.
            if (productGroup.equals("GROUP_CANVAS") && !productName.equals("canvas5") && !productName.equals("canvas6") && !productName.equals("canvas7")) {
                layoutSize = AppInfo.canvas_padd_num;
            }

            for (int i = 0; i < layoutSize; i++) {
                final String image = ImageArray.get(i).image;

                View optionView = inflater.inflate(R.layout.option_item, null);

                // updateView uses this row tag to hide or show whole rows for canvas7.
                optionView.setTag("layoutOption" + i);

                FrameLayout option = optionView.findViewById(R.id.option_content);
                // The row for the last entry of ImageArray has its background removed.
                if (i == ImageArray.size() - 1) {
                    option.setBackgroundDrawable(null);
                }

                if (productGroup.equals("GROUP_CANVAS")) {
                    Option optionC = optionView.findViewById(R.id.option);
                    optionC.setHeight(imageHeight);
                }
                final int finalI = i;
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap only moves the selection; the choice is stored later by savePrefs.
                        borderIndex = finalI;
                        if (productName.equals("canvas5") || productName.equals("canvas6") || productName.equals("canvas7")) {
                            AppInfo.productModel = String.valueOf(borderIndex);
                        }
                        updateLayoutCheck();
                    }
                });

                PicassoView PV = new PicassoView(getContext());
                option.addView(PV);

                OptionText optionText = new OptionText(getContext(), ImageArray.get(i).text, Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // The text starts after the square image plus half an option height. Example:
                // optionHeight 50 on a canvas gives an image of 100 and a left padding of 125;
                // elsewhere the image is 50 and the padding 75.
                optionText.setPadding(Math.round(imageHeight + DimensionInfo.layout.optionHeight * 0.5f), 0, 0, 0);
                option.addView(optionText);

                OptionText check = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                check.setTag("layout" + (i));
                check.setTextColor(getContext().getResources().getColor(R.color.colorMain));
                FontManager.markAsIconContainer(check);
                option.addView(check);

                rootLayout.addView(optionView);
                // The image is loaded from the app's borderColor assets after the row is added, at
                // a square size of imageHeight.
                PV.setSource("/android_asset/borderColor/" + image);
                PV.setSize(imageHeight, imageHeight);
            }
            updateLayoutCheck();
        } else {
            // With no rows to choose from, sanrio products always save border 0.
            borderIndex = 0;
        }

        // Only products outside GROUP_CANVAS get the date switch and the font list.
        if (!productGroup.equals("GROUP_CANVAS")) {

            // Warn Info
            if (!productName.equals("sanrio") && !productName.equals("sanrioS")) {
                Info warn = new Info(getContext(), R.string.choose_border_color_warnInfo);
                rootLayout.addView(warn);
            }
            // Use Date Switch
            View customSwitchView = inflater.inflate(R.layout.option_item, null);
            FrameLayout customSwitch = customSwitchView.findViewById(R.id.option_content);
            customSwitch.setBackgroundDrawable(null);
            customSwitch.addView(new OptionText(getContext(), R.string.choose_border_color_useDate));

            CustomSwitch custom_switch_item = new CustomSwitch(getContext(), useDate, 5);
            custom_switch_item.setListener(new CustomSwitch.onCheckedChangedListener() {
                @Override
                public void onCheckedChanged(boolean item) {
                    useDate = item;
                }
            });
            customSwitch.addView(custom_switch_item);

            rootLayout.addView(customSwitchView);

            // Info
            Info infoF = new Info(getContext(), R.string.choose_border_color_fontInfo);
            rootLayout.addView(infoF);

            // Font List
            for (int i = 0; i < AppInfo.fontName.length; i++) {
                final String font = AppInfo.fontName[i];
                final String file = AppInfo.fontFile[i];

                View optionView = inflater.inflate(R.layout.option_item, null);
                FrameLayout option = optionView.findViewById(R.id.option_content);
                final int finalI = i;
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fontIndex = finalI;
                        updateFontCheck();
                    }
                });

                OptionText font_item = new OptionText(getContext(), font);

                // Font
                if (file.equals("bold")) {
                    font_item.setTypeface(Typeface.DEFAULT_BOLD);
                } else if (file.length() > 0) {
                    font_item.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + file + ".ttf"));
                }

                option.addView(font_item);

                OptionText check = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                check.setTag("font" + (i));
                check.setTextColor(getContext().getResources().getColor(R.color.colorMain));
                FontManager.markAsIconContainer(check);
                option.addView(check);

                rootLayout.addView(optionView);
            }
            // Runs after every font row exists, so the stored fontIndex has its mark shown.
            updateFontCheck();

        }
    }


    // Layout Check
    void updateLayoutCheck() {
        // Counts rows by the same rule as renderLayoutSection, so each "layout" tag looked up here
        // matches a row built there.
        ArrayList<BorderColorInfo.BorderColor> ImageArray = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        int ImageLength = ImageArray.size();
        if (productGroup.equals("GROUP_CANVAS") && !productName.equals("canvas5") && !productName.equals("canvas6") && !productName.equals("canvas7")) {
            ImageLength = AppInfo.canvas_padd_num;
        }

        for (int i = 0; i < ImageLength; i++) {
            if (borderIndex == i) {
                rootLayout.findViewWithTag("layout" + (i)).setVisibility(View.VISIBLE);
            } else {
                rootLayout.findViewWithTag("layout" + (i)).setVisibility(View.INVISIBLE);
            }
        }
    }

    //
    //  Light source section (canvas7)
    //

    void renderLightSourceSection() {

        Info info = new Info(getContext(), R.string.choose_border_color_canvas7lightInfo);
        info.setTag("sourceInfoView");
        rootLayout.addView(info);

        // Exactly two light source rows at double height; the arrays lightSourceImage,
        // lightSourceName and lightSourceText are read at indexes 0 and 1.
        int heightMultiplier = 2;

        int imageHeight = DimensionInfo.layout.optionHeight * heightMultiplier;

        int layoutSize = 2;

        for (int i = 0; i < layoutSize; i++) {
            final String image = AppInfo.lightSourceImage[i];

            View optionView = inflater.inflate(R.layout.option_item, null);

            optionView.setTag("sourceOption" + i);

            FrameLayout option = optionView.findViewById(R.id.option_content);
            // The second row, the last of the section, has its background removed.
            if (i == layoutSize - 1) {
                option.setBackgroundDrawable(null);
            }

            Option optionC = optionView.findViewById(R.id.option);
            optionC.setHeight(imageHeight);

            final int finalI = i;
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the source name rather than the index; updateLightSourceCheck and
                    // savePrefs both work with the name.
                    lightSource = AppInfo.lightSourceName[finalI];
                    updateLightSourceCheck();
                }
            });

            PicassoView PV = new PicassoView(getContext());
            option.addView(PV);

            OptionText optionText = new OptionText(getContext(), AppInfo.lightSourceText[i], Gravity.LEFT | Gravity.CENTER_VERTICAL);
            optionText.setPadding(Math.round(imageHeight + DimensionInfo.layout.optionHeight * 0.5f), 0, 0, 0);
            option.addView(optionText);

            OptionText check = new OptionText(getContext(), R.string.check, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            check.setTag("source" + (i));
            check.setTextColor(getContext().getResources().getColor(R.color.colorMain));
            FontManager.markAsIconContainer(check);
            option.addView(check);

            rootLayout.addView(optionView);
            PV.setSource("/android_asset/borderColor/" + image);
            PV.setSize(imageHeight, imageHeight);
        }

        updateLightSourceCheck();
    }

    void updateLightSourceCheck() {
        // When lightSource equals neither name, both marks stay hidden.
        for (int i = 0; i < 2; i++) {
            if (lightSource.equals(AppInfo.lightSourceName[i])) {
                rootLayout.findViewWithTag("source" + i).setVisibility(View.VISIBLE);
            } else {
                rootLayout.findViewWithTag("source" + i).setVisibility(View.INVISIBLE);
            }
        }
    }

    void updateView() {
        // GONE, unlike INVISIBLE, takes the rows out of the layout, so hiding them leaves no empty
        // space. The loop uses the full ImageArray size because canvas7 builds one row per entry.
        int visibility = withBox ? View.VISIBLE : View.GONE;
        rootLayout.findViewWithTag("layoutInfoView").setVisibility(visibility);
        ArrayList<BorderColorInfo.BorderColor> ImageArray = BorderColorInfo.border.get(ProductInfo.curProduct.id);
        for (int i = 0; i < ImageArray.size(); i++) {
            rootLayout.findViewWithTag("layoutOption" + i).setVisibility(visibility);
        }
        rootLayout.findViewWithTag("sourceInfoView").setVisibility(visibility);
        for (int i = 0; i < 2; i++) {
            rootLayout.findViewWithTag("sourceOption" + i).setVisibility(visibility);
        }

    }


    // Font Check
    void updateFontCheck() {
        for (int i = 0; i < AppInfo.fontName.length; i++) {
            // Shows only the mark whose index equals fontIndex; an index outside the list leaves
            // every mark hidden.
            if (fontIndex == i) {
                rootLayout.findViewWithTag("font" + (i)).setVisibility(View.VISIBLE);
            } else {
                rootLayout.findViewWithTag("font" + (i)).setVisibility(View.INVISIBLE);
            }
        }
    }

    // backPressed
    @Override
    public void onBackPressed() {
        // Back press does the same as the header's previous button: save, then return to
        // ChoosePhoto.
        savePrefs();
        goPrev();
    }
}
