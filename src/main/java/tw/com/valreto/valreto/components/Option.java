/*
 * A FrameLayout that inflates the option layout into itself. On its first layout pass it sets the
 * inner wrapper's height to mHeight, narrows the content by the footer font size and pads it on
 * the right by the same amount. setHeight works before or after that pass: before, the pass picks
 * up the stored height; after, it resizes the wrapper at once.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.DimensionInfo;

public class Option extends FrameLayout {
  boolean layoutSet = false;
  /**
   * Defaults to the shared option height until setHeight changes it.
   */
  int mHeight = DimensionInfo.layout.optionHeight;

  public Option(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    // Inflate
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.option, this, true);

    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        FrameLayout.LayoutParams flayoutParams;

        // Wrapper
        final FrameLayout wrapper = (FrameLayout) findViewById(R.id.option_wrapper);
        flayoutParams = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
        flayoutParams.height = mHeight;
        wrapper.setLayoutParams(flayoutParams);

        // Content
        final FrameLayout content = (FrameLayout) findViewById(R.id.option_content);
        flayoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
        // E.g. a 1080 px page and a 40 px footer font give 1040 px of width plus 40 px of right
        // padding.
        flayoutParams.width = DimensionInfo.layout.pageWidth - DimensionInfo.font.footerFont;
        content.setPadding(0, 0, DimensionInfo.font.footerFont, 0);
        content.setLayoutParams(flayoutParams);

        // Remove global layout listener
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        // From here on, setHeight applies the height itself.
        layoutSet = true;
      }
    });
  }

  public void setHeight(int height) {
    mHeight = height;
    if (layoutSet) {
      FrameLayout.LayoutParams flayoutParams;
      final FrameLayout wrapper = (FrameLayout) findViewById(R.id.option_wrapper);
      flayoutParams = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
      flayoutParams.height = mHeight;
      wrapper.setLayoutParams(flayoutParams);
    }
  }
}
