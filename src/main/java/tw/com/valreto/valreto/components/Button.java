/*
 * Inflates R.layout.button into this LinearLayout and drives the TextView with id button inside
 * it. Every constructor funnels into initButton, which sizes text and padding from
 * DimensionInfo.font and sets this layout's gravity. A click on the inner TextView plays
 * AnimationModel.filterClick and then calls the one listener stored by setListener. Each setter
 * looks the TextView up again by id, so the setters work only after initButton has inflated the
 * layout.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.DimensionInfo;

public class Button extends LinearLayout {
	/**
	 * Single callback slot; while it is null, clicks only animate. setListener replaces any
	 * earlier listener.
	 */
	Button.onClickListener listener = null;

	public Button(Context context) {
		super(context);
		initButton(context, "no text", Gravity.CENTER);
	}

	public Button(Context context, int textId) {
		super(context);
		initButton(context, this.getContext().getString(textId), Gravity.CENTER);
	}

	public Button(Context context, int textId, int g) {
		super(context);
		initButton(context, this.getContext().getString(textId), g);
	}

	public Button(Context context, String str) {
		super(context);
		initButton(context, str, Gravity.CENTER);
	}

	public Button(Context context, String str, int g) {
		super(context);
		initButton(context, str, g);
	}

	void initButton(Context context, String str, int g) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.button, this, true);
		TextView button = (TextView) findViewById(R.id.button);
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so sizes here are raw pixels, not sp.
		button.setTextSize(0, DimensionInfo.font.unitFont);
		button.setPadding(DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding, DimensionInfo.font.unitPadding);
		button.setText(str);
		// Text is always centred inside the TextView; g from the constructor only places the
		// TextView within this layout.
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationModel.filterClick());
				if (listener != null) listener.onClick();
			}
		});
		setGravity(g);
	}

	public void setButtonTextStyle(int textSize, int color) {
		TextView button = (TextView) findViewById(R.id.button);
		button.setTextSize(0, textSize);
		// Padding is half the text size on every side, e.g. 40px text gives 20px of padding.
		button.setPadding(textSize / 2, textSize / 2, textSize / 2, textSize / 2);
		// color is a color resource id, resolved through getResources, not an ARGB value.
		button.setTextColor(getResources().getColor(color));
	}

	public void setButtonTextColor(int color) {
		TextView button = (TextView) findViewById(R.id.button);
		button.setTextColor(getResources().getColor(color));
	}

	public void setButtonSize(int w, int h) {
		// Changes the existing params in place, so this view must already be added to a
		// LinearLayout parent; otherwise getLayoutParams is null or of another type.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) getLayoutParams();
		p.width = w;
		p.height = h;
	}

	public void setButtonTextAnimated(boolean b) {
		TextView button = (TextView) findViewById(R.id.button);
		if (b) {
			button.startAnimation(AnimationModel.tapHint());
		} else {
			button.clearAnimation();
		}
	}

	public void setButtonText(int textId) {
		TextView button = (TextView) findViewById(R.id.button);
		button.setText(textId);
	}

	public void setButtonPaddingAll(int pad) {
		TextView button = (TextView) findViewById(R.id.button);
		button.setPadding(pad, pad, pad, pad);
	}

	public void setButtonPadding(int left, int top, int right, int bottom) {
		TextView button = (TextView) findViewById(R.id.button);
		button.setPadding(left, top, right, bottom);
	}

	public void setButtonMarginAll(int margin) {
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) getLayoutParams();
		p.setMargins(margin, margin, margin, margin);
	}

	public void setButtonTextWH(int w, int h) {
		TextView button = (TextView) findViewById(R.id.button);
		button.setWidth(w);
		button.setHeight(h);
	}

	public void setButtonWidth(int w) {
		TextView button = (TextView) findViewById(R.id.button);
		button.setWidth(w);
	}

	public void setListener(Button.onClickListener l) {
		listener = l;
	}

	public interface onClickListener {
		void onClick();
	}
}
