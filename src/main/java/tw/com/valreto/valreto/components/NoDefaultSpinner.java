/*
 * A Spinner that also reports a repeat selection of the same position to its item-selected
 * listener, using prevPos to remember the last position passed to setSelection.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

public class NoDefaultSpinner extends android.widget.Spinner {

  int prevPos = 0;
  AdapterView.OnItemSelectedListener listener;

  public NoDefaultSpinner(Context context) {
    super(context);
  }

  public NoDefaultSpinner(Context context, AttributeSet attrs){
    super(context, attrs);
  }

  public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
  }

  @Override
  public void setSelection(int position){

    super.setSelection(position);
    // Re-selecting the same item still notifies the listener
    if(position == getSelectedItemPosition() && prevPos == position && getOnItemSelectedListener() != null) {
      // The manual call passes a null parent and view and an id of 0; e.g. two calls of
      // setSelection(2) fire it on the second call.
      getOnItemSelectedListener().onItemSelected(null, null, position, 0);
    }
    prevPos = position;
  }
}
