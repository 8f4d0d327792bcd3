/*
 * Wraps a NoDefaultSpinner in an inflated layout and feeds it a PickerAdapter built from a string
 * list. The adapter draws each row according to mType: as plain text, as a colour square, or as a
 * sample in a font chosen by position. Selection events go to an optional listener as positions.
 * The first event after a listener is set is swallowed, and the initial position is applied
 * without firing through an animated selection. updatePicker replaces the rows, and
 * setPickerEnable switches the spinner between enabled and greyed styles.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;

public class NDPicker extends LinearLayout {

	public interface onItemSelectdListener {
		void onItemSelected(int id);
	}

	public NoDefaultSpinner mPicker;
	PickerAdapter mAdapter;

	onItemSelectdListener listener = null;
	/**
	 * One of "color", "text" or "font"; any other value matches no case, so rows keep whatever
	 * text the inflated or recycled view already had.
	 */
	String mType = "text";
	/**
	 * Flipped only inside the listener branch, so with no listener set nothing is counted and the
	 * first event after setListener is the one dropped.
	 */
	boolean pickerInit = false;
	/**
	 * Zero means no fixed size; getView applies them only when both are non-zero.
	 */
	int mPickerWidth, mPickerHeight;

	public NDPicker(Context context, ArrayList<String> data) {
		super(context);
		initPicker(context, data, "", 0, Gravity.RIGHT);
	}

	public NDPicker(Context context, ArrayList<String> data, String prompt) {
		super(context);
		initPicker(context, data, prompt, 0, Gravity.RIGHT);
	}

	public NDPicker(Context context, ArrayList<String> data, String prompt, int id) {
		super(context);
		initPicker(context, data, prompt, id, Gravity.RIGHT);
	}

	public NDPicker(Context context, ArrayList<String> data, String prompt, int id, int gravity) {
		super(context);
		initPicker(context, data, prompt, id, gravity);
	}

	public NDPicker(Context context, ArrayList<String> data, String prompt, int id, int width, int height) {
		super(context);
		mPickerWidth = width;
		mPickerHeight = height;
		initPicker(context, data, prompt, id, Gravity.RIGHT);
	}

	public NDPicker(Context context, ArrayList<String> data, String prompt, String type, int width, int height) {
		super(context);
		mType = type;
		mPickerWidth = width;
		mPickerHeight = height;
		initPicker(context, data, prompt, 0, Gravity.RIGHT);
	}

	void initPicker(Context context, ArrayList<String> data, String prompt, int id, int gravity) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ndpicker, this, true);

		mPicker = (NoDefaultSpinner) findViewById(R.id.picker);

		// An empty prompt leaves the spinner's own prompt untouched.
		if(prompt.length()>0)
			mPicker.setPrompt(prompt);

		mAdapter = new PickerAdapter(context, R.layout.spinner_item, data);
		mAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		mPicker.setAdapter(mAdapter);

		mPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the first selection event comes from initialization and is skipped
				if(listener != null) {
					if(pickerInit)
						listener.onItemSelected(position);
					else
						pickerInit = true;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// The id argument is used as a row index; constructors without it start at row 0.
		mPicker.setSelection(id, false);

		setGravity(gravity);
	}

	/**
	 * Edits the current params object in place and needs this view to already hold
	 * LinearLayout.LayoutParams, or the cast throws.
	 */
	public void setPickerSize(int width, int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();

		lp.width = width;
		lp.height = height;
	}

	public void setPickerPosition(int position) {
		mPicker.setSelection(position, false);
	}

	public void setPickerMargins(int left, int top, int right, int bottom) {
		// Needs FrameLayout.LayoutParams, i.e. a FrameLayout parent; with any other params the
		// cast throws.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.setMargins(left, top, right, bottom);
	}

	/**
	 * Rebuilds the adapter's rows one by one, then points items at the new list so the render
	 * methods index the same entries the adapter reports.
	 */
	public void updatePicker(ArrayList<String> data) {
		mAdapter.clear();

		for(int i=0; i<data.size(); i++)
			mAdapter.add(data.get(i));

		mAdapter.items = data;
		mAdapter.notifyDataSetChanged();
	}

	public void setListener(onItemSelectdListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("deprecation")
	public void setPickerEnable(boolean enable) {
		// The selected view is changed directly because it is the row shown while the spinner is
		// closed. Enabling also rebinds the rows through notifyDataSetChanged.
		mPicker.getSelectedView().setEnabled(enable);
		mPicker.setEnabled(enable);
		if(enable) {
			((TextView)mPicker.getSelectedView()).setTextColor(getResources().getColor(R.color.colorMain));
			mPicker.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_selector));
			mAdapter.notifyDataSetChanged();
		}else {
			((TextView)mPicker.getSelectedView()).setTextColor(getResources().getColor(R.color.darkGray));
			mPicker.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_disabled));
		}
	}

	@SuppressWarnings("deprecation")
	class PickerAdapter extends ArrayAdapter<String> {

		/**
		 * Read by position in both render methods; must stay in step with the adapter's contents.
		 */
		ArrayList<String> items;
		Context context;

		PickerAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.spinner_dropdown_item, parent, false);
			}

			TextView tv = (TextView) v.findViewById(android.R.id.text1);

			if(position == items.size()-1)
				tv.setBackgroundDrawable(null);

			// Every row but the last gets a bottom line and the last row gets none. With a single
			// item the bottom line wins because it is set second.
			if(position == 0 || position < items.size()-1)
				tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line));

			// In "color" mode each item must be a string Color.parseColor accepts; "#ffffff" is
			// drawn as an outlined square in black so it shows on a light row.
			switch(mType) {
			case "color":
				FontManager.markAsIconContainer(tv);
				if(items.get(position).equals("#ffffff")) {
					tv.setText(R.string.squareO);
					tv.setTextColor(getResources().getColor(R.color.black));
				}else {
					tv.setText(R.string.square);
					tv.setTextColor(Color.parseColor(items.get(position)));
				}
				break;
			case "text":
				tv.setText(items.get(position));
				break;
			case "font":
				// fontFile is indexed by row, so it needs at least as many entries as items.
				// "bold" selects the default bold face, an empty name selects the default face,
				// and any other name loads fonts/<name>.ttf through FontManager.
				final String fontFile = AppInfo.fontFile[position];
				if(fontFile.equals("bold")) {
					tv.setTypeface(Typeface.DEFAULT_BOLD);
				}else if(fontFile.length() > 0) {
					Typeface myTypeface = FontManager.getTypeface(getContext(), "fonts/" + fontFile + ".ttf");
					tv.setTypeface(myTypeface);
				}else {
					tv.setTypeface(Typeface.DEFAULT);
				}

				tv.setText(items.get(position));
				break;

			}
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFont);
			// Runs on every dropdown row after the mode-specific text is set, and always gets the
			// raw item string; getView does not call it.
			Util.parseText(tv, items.get(position));
			tv.setPadding(DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding, DimensionInfo.font.pickerPadding);

			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				v = vi.inflate(R.layout.spinner_item, parent, false);
			}

			TextView tv = (TextView) v.findViewById(android.R.id.text1);

			// Draws the closed spinner's face: centred, sized only when both picker dimensions are
			// set, with no divider, padding or parseText.
			tv.setGravity(Gravity.CENTER);

			if(mPickerWidth != 0 && mPickerHeight != 0) {
				tv.setWidth(mPickerWidth);
				tv.setHeight(mPickerHeight);
			}

			switch(mType) {
			case "color":
				FontManager.markAsIconContainer(tv);
				if(items.get(position).equals("#ffffff")) {
					tv.setText(R.string.squareO);
					tv.setTextColor(getResources().getColor(R.color.black));
				}else {
					tv.setText(R.string.square);
					tv.setTextColor(Color.parseColor(items.get(position)));
				}
				break;
			case "text":
				tv.setText(items.get(position));
				break;
			case "font":
				final String fontFile = AppInfo.fontFile[position];
				if(fontFile.equals("bold")) {
					tv.setTypeface(Typeface.DEFAULT_BOLD);
				}else if(fontFile.length() > 0) {
					Typeface myTypeface = FontManager.getTypeface(getContext(), "fonts/" + fontFile + ".ttf");
					tv.setTypeface(myTypeface);
				}else {
					tv.setTypeface(Typeface.DEFAULT);
				}
				tv.setText(items.get(position));
				break;

			}
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFont);

			return v;
		}
	}
}
