/*
 * A TextView for option labels with black text, the footer font size in pixels, and vertical
 * centering unless a gravity is given; every constructor funnels into initText.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.DimensionInfo;

public class OptionText extends TextView {

  public OptionText(final Context context) {
    super(context);
    // Placeholder text for when none is supplied.
    initText("no text", Gravity.CENTER_VERTICAL);
  }

  public OptionText(final Context context, int textID) {
    super(context);
    // Resource ids are resolved to strings through the view's context before initText.
    initText(getContext().getString(textID), Gravity.CENTER_VERTICAL);
  }

  public OptionText(final Context context, int textID, int gravity) {
    super(context);
    initText(getContext().getString(textID), gravity);
  }

  public OptionText(final Context context, String text) {
    super(context);
    initText(text, Gravity.CENTER_VERTICAL);
  }

  public OptionText(final Context context, String text, int gravity) {
    super(context);
    initText(text, gravity);
  }


  void initText(final String text, final int gravity) {
    setTextColor(getResources().getColor(R.color.black));
    // The size is in raw pixels, so it ignores the user's font scale.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.footerFont);
    setText(text);
    setGravity(gravity);
  }

}
