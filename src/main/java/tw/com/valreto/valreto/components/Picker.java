/*
 * Wraps one Spinner inflated from R.layout.picker and fills it through an inner ArrayAdapter that
 * draws rows as plain text, color swatches or font samples, depending on mType. The constructors
 * store size, hint and type options, then call initPicker, which attaches items through setPicker
 * when they are given. The XML constructor leaves the adapter unset, so methods that read mAdapter
 * need setPicker to run first. Selections reach an onItemSelectdListener, except the first
 * callback after one is registered. In hint mode the last item is a hint that the drop-down hides
 * and that setPickerPosition can select.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;

public class Picker extends LinearLayout {
    public Spinner              mPicker;
    /**
     * Chooses row rendering in both adapter views: "color", "text" or "font"; any other value
     * leaves the row text unset.
     */
    String                      mType = "text";
    Context                     mContext;

    public interface onItemSelectdListener {
        void onItemSelected(int position);
    }

    /**
     * pickerInit flips on the first selection callback received while a listener is set and is
     * never reset, not even when setPicker installs a new adapter.
     */
    onItemSelectdListener listener = null;
    boolean pickerInit = false, mWithHint = false;
    PickerAdapter   mAdapter;
    /**
     * pickerFontSize sizes only the closed spinner face; drop-down rows use
     * DimensionInfo.font.pickerFont. mPickerWidth and mPickerHeight apply only when both are
     * nonzero. pickerColor is a color resource and pickerBorderColor a resource loaded as the
     * spinner background drawable.
     */
    int             pickerFontSize = DimensionInfo.font.pickerFont, mPickerWidth, mPickerHeight, pickerColor = R.color.colorMain, pickerBorderColor = R.drawable.spinner_selector;

    public Picker(Context context, ArrayList<String> items) {
        super(context);
        initPicker(context, items, "", 0, Gravity.RIGHT);
    }

    public Picker(Context context, ArrayList<String> items, String prompt) {
        super(context);
        initPicker(context, items, prompt, 0, Gravity.RIGHT);
    }

    public Picker(Context context, ArrayList<String> items, String prompt, int selection) {
        super(context);
        initPicker(context, items, prompt, selection, Gravity.RIGHT);
    }

    public Picker(Context context, ArrayList<String> items, String prompt, int selection, int gravity) {
        super(context);
        initPicker(context, items, prompt, selection, gravity);
    }

    public Picker(Context context, ArrayList<String> items, String prompt, int selection, int w, int h) {
        super(context);
        mPickerWidth = w;
        mPickerHeight = h;
        initPicker(context, items, prompt, selection, Gravity.RIGHT);
    }

    /**
     * withHint makes the last item a hint: hidden in the drop-down and selectable past the range
     * check in setPickerPosition.
     */
    public Picker(Context context, ArrayList<String> items, String prompt, int selection, int w, int h, boolean withHint) {
        super(context);
        mPickerWidth = w;
        mPickerHeight = h;
        mWithHint = withHint;
        initPicker(context, items, prompt, selection, Gravity.RIGHT);
    }

    public Picker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPicker(context, null, "", 0, Gravity.RIGHT);
    }

    public Picker(Context context, ArrayList<String> items, String prompt, String type, int w, int h) {
        super(context);
        mType = type;
        mPickerWidth = w;
        mPickerHeight = h;
        initPicker(context, items, prompt, 0, Gravity.RIGHT);
    }

    void initPicker(Context context, ArrayList<String> items, String prompt, int selection, int gravity) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated layout becomes a child of this Picker and
        // findViewById can reach the spinner.
        inflater.inflate(R.layout.picker, this, true);

        mPicker = (Spinner) findViewById(R.id.picker);
        mContext = context;

        // An empty prompt keeps the spinner's own prompt.
        if (prompt.length() > 0)
            mPicker.setPrompt(prompt);
        if (items != null)
            setPicker(items, selection);

        setGravity(gravity);
    }

    public void setPicker(ArrayList<String> items, String prompt, int selection, int w, int h) {
        mPickerWidth = w;
        mPickerHeight = h;

        mPicker.setPrompt(prompt);
        setPicker(items, selection);
    }

    public void setPicker(ArrayList<String> items, int selection) {
        // Every call builds a new adapter, so rows always render with the current mType, size and
        // hint settings.
        mAdapter = new PickerAdapter(mContext, R.layout.spinner_item, items);
        mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mPicker.setAdapter(mAdapter);

        mPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // The first callback with a listener set only flips pickerInit and never reaches
                // the listener; with no listener, callbacks are dropped and pickerInit stays
                // false.
                if (listener != null) {
                    if (pickerInit)
                        listener.onItemSelected(position);
                    else
                        pickerInit = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Sets the starting row without animation; this selection can produce the callback that
        // the pickerInit check drops.
        mPicker.setSelection(selection, false);
    }

    public void setPickerStyle(int fontSize) {
        setPickerStyle(fontSize, R.color.colorMain);
    }

    /**
     * Both the text color and the border resource default to R.color.colorMain, which is then
     * loaded as the background drawable.
     */
    public void setPickerStyle(int fontSize, int color) {
        setPickerStyle(fontSize, color, R.color.colorMain);
    }

    public void setPickerStyle(int fontSize, int color, int borderColor) {
        pickerFontSize = fontSize;
        pickerColor = color;
        pickerBorderColor = borderColor;

        // The color and font size are read when rows are next drawn; only the background changes
        // at once.
        mPicker.setBackgroundDrawable(getResources().getDrawable(pickerBorderColor));
    }

    public void setPickerSize(int w, int h) {
        // Changes the existing layout params in place, so the view must already have them.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = w;
        lp.height = h;
    }

    public void setPickerPosition(int position) {
        // -1 selects the last item, e.g. 5 items give position 4, which in hint mode is the hint.
        // In hint mode any position goes straight to the spinner; otherwise positions at or past
        // the item count are ignored.
        if (position == -1)
            position = mAdapter.items.size() - 1;

        if (mWithHint)
            mPicker.setSelection(position, false);
        else if (position < mAdapter.items.size())
            mPicker.setSelection(position, false);
    }

    public void setPickerMargins(int left, int top, int right, int bottom) {
        // The cast requires FrameLayout params, so this works only while the parent is a
        // FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.setMargins(left, top, right, bottom);
    }

    /**
     * Needs an adapter, so setPicker must have run.
     */
    public int  getPickerCount() {
        return mAdapter.items.size();
    }

    public void updatePicker(ArrayList<String> colorGroup) {
        // The adapter is refilled from colorGroup, and items is then pointed at colorGroup so that
        // the adapter's position checks and getPickerCount use the new list.
        mAdapter.clear();
        for (int i = 0; i < colorGroup.size(); i++)
            mAdapter.add(colorGroup.get(i));
        mAdapter.items = colorGroup;

        mAdapter.notifyDataSetChanged();
    }

    public void setListener(onItemSelectdListener listener) {
        this.listener = listener;
    }

    public void setPickerEnable(boolean enable) {
        // getSelectedView must be non-null, so a selected row has to be laid out before this is
        // called, and it must be a TextView for the casts below.
        mPicker.getSelectedView().setEnabled(enable);
        mPicker.setEnabled(enable);
        // Enabled rows get pickerColor and disabled rows darkGray; the border drawable is reset
        // either way.
        if (enable) {
            ((TextView)mPicker.getSelectedView()).setTextColor(getResources().getColor(pickerColor));
            mPicker.setBackgroundDrawable(getResources().getDrawable(pickerBorderColor));
            mAdapter.notifyDataSetChanged();
        }
        else {
            ((TextView) mPicker.getSelectedView()).setTextColor(getResources().getColor(R.color.darkGray));
            mPicker.setBackgroundDrawable(getResources().getDrawable(pickerBorderColor));
        }
    }

    /**
     * Reads the enclosing Picker's mType, mWithHint, sizes and colors each time a row is drawn.
     */
    class PickerAdapter extends ArrayAdapter<String> {
        ArrayList<String> items;
        Context           context;

        PickerAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.items = items;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows keep their old text, typeface and background, so every branch
                // below sets them again.
                convertView = LayoutInflater.from(context).inflate(R.layout.spinner_dropdown_item, parent, false);
            }

            TextView v = (TextView) convertView.findViewById(android.R.id.text1);
            // Every row gets a bottom line except the last and, in hint mode, the second to last,
            // since the last is hidden; e.g. 4 items with a hint line rows 0 and 1 only. Row 0 is
            // checked last, so a one-item list keeps its line.
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));
            if (position == items.size() - 1)
                v.setBackgroundDrawable(null);
            if (position == items.size() - 2 && mWithHint)
                v.setBackgroundDrawable(null);
            if (position == 0)
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));

            // Reset to black before the type branch because a recycled row may carry a swatch
            // color.
            v.setTextColor(getResources().getColor(R.color.black));
            switch (mType) {
                case "color":
                    // Items are color strings for Color.parseColor, which throws on a string it
                    // cannot parse; "#ffffff" is drawn as the squareO glyph in black, and other
                    // colors as the square glyph in that color.
                    FontManager.markAsIconContainer(v);
                    if (items.get(position).equals("#ffffff")) {
                        v.setText(R.string.squareO);
                        v.setTextColor(getResources().getColor(R.color.black));
                    }
                    else {
                        v.setText(R.string.square);
                        v.setTextColor(Color.parseColor(items.get(position)));
                    }
                    break;
                case "text":
                    v.setText(items.get(position));
                    break;
                case "font":
                    // AppInfo.fontFile is indexed by row position, so it needs an entry for every
                    // row. "bold" gives the bold default face, a non-empty name loads
                    // fonts/<name>.ttf, and an empty name gives the default face.
                    String fontFile = AppInfo.fontFile[position];
                    if (fontFile.equals("bold"))
                        v.setTypeface(Typeface.DEFAULT_BOLD);
                    else if (fontFile.length() > 0)
                        v.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + fontFile + ".ttf"));
                    else
                        v.setTypeface(Typeface.DEFAULT);
                    v.setText(items.get(position));
                    break;
                default:
                    break;
            }
            // In hint mode the last row gets text size 0 and no padding, which hides it in the
            // drop-down.
            if (mWithHint && position == items.size() - 1)
                v.setTextSize(0);
            else
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFont);

            if (mWithHint && position == items.size() - 1)
                v.setPadding(0, 0, 0, 0);
            else
                v.setPadding(DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding);

            return convertView;
        }

        @Override
        public View  getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
            }

            TextView v = (TextView) convertView.findViewById(android.R.id.text1);
            v.setTextColor(getResources().getColor(pickerColor));
            v.setGravity(Gravity.CENTER);
            if (mPickerWidth != 0 && mPickerHeight != 0) {
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.width = mPickerWidth;
                lp.height = mPickerHeight;
            }
            switch (mType) {
                case "color":
                    FontManager.markAsIconContainer(v);
                    if (items.get(position).equals("#ffffff")) {
                        v.setText(R.string.squareO);
                        v.setTextColor(getResources().getColor(R.color.black));
                    }
                    else {
                        v.setText(R.string.square);
                        v.setTextColor(Color.parseColor(items.get(position)));
                    }
                    break;
                case "text":
                    v.setText(items.get(position));
                    break;
                case "font":
                    // As in the drop-down, an empty font name gives the default face.
                    String fontFile = AppInfo.fontFile[position];
                    if (fontFile.equals("bold"))
                        v.setTypeface(Typeface.DEFAULT_BOLD);
                    else if (fontFile.length() > 0)
                        v.setTypeface(FontManager.getTypeface(getContext(), "fonts/" + fontFile + ".ttf"));
                    else
                        v.setTypeface(Typeface.DEFAULT);
                    v.setText(items.get(position));
                    break;
                default:
                    break;
            }
            // Uses pickerFontSize in pixels, which setPickerStyle can change, unlike the drop-down
            // rows.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, pickerFontSize);

            return convertView;
        }
    }
}
