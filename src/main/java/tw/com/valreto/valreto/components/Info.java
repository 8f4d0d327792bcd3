/*
 * Shows one or two lines of descriptive text in a row. The layout is inflated at once, but the
 * text views are only looked up, sized and filled on the first global layout pass. That listener
 * then removes itself and sets layoutSet. The setters always store the text, but push it to the
 * views only after that pass, so text set earlier appears when layout first runs.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.DimensionInfo;

/**
 * INFO: 텍스트가 들어간 해당 블록 설명 뷰
 */
public class Info extends LinearLayout {

	TextView info;
	TextView info2;

	String infoText = "";
	String infoText2 = "";
	/**
	 * Stays false until the first layout pass has assigned info and info2; until then both are
	 * null, so updateText must check it before touching them.
	 */
	boolean layoutSet = false;

	public Info(final Context context) {
		super(context);
		initInfo(context);
	}

	public Info(final Context context, int nameInfo) {
		super(context);
		this.infoText = getContext().getString(nameInfo);
		initInfo(context);
	}

	public Info(final Context context, String nameInfo) {
		super(context);
		this.infoText = nameInfo;
		initInfo(context);
	}

	public Info(final Context context, String nameInfo, String nameInfo2) {
		super(context);
		this.infoText = nameInfo;
		this.infoText2 = nameInfo2;
		initInfo(context);
	}

	void initInfo(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.info, this, true);

		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				info = (TextView) findViewById(R.id.infoText);
				info.setPadding(DimensionInfo.font.unitFont, DimensionInfo.font.unitFont, DimensionInfo.font.unitFont, DimensionInfo.font.unitFont);
				info.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
				info.setText(infoText);

				info2 = (TextView) findViewById(R.id.infoText2);
				info2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.headerFont);
				info2.setText(infoText2);

				// The 60/40 split applies only if the second text was non-empty at first layout,
				// e.g. a pageWidth of 1000 gives widths of 600 and 400 px; setting infoText2 later
				// does not redo the split.
				if(infoText2.length()>0) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) info.getLayoutParams();
					lp.width = Math.round(DimensionInfo.layout.pageWidth * 0.6f);
					lp = (LinearLayout.LayoutParams) info2.getLayoutParams();
					lp.width = Math.round(DimensionInfo.layout.pageWidth * 0.4f);
				}

				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				layoutSet = true;
			}
		});
	}

	/**
	 * 텍스트 설정
	 * @param text 텍스트
	 */
	public void setInfoText(int text) {
		infoText = getContext().getString(text);

		updateText();
	}

	/**
	 * 텍스트 설정
	 * @param text 텍스트
	 */
	public void setInfoText(String text) {
		infoText = text;

		updateText();
	}

	public void setInfoText2(String text) {
		infoText2 = text;

		updateText();
	}

	/**
	 * Rewrites both views whichever text changed, so each setter can share this one path.
	 */
	void updateText() {
		if(layoutSet) {
			info.setText(infoText);
			info2.setText(infoText2);
		}
	}
}
