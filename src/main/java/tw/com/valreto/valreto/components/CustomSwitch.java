/*
 * Inflates R.layout.custom_switch and configures its SwitchCompat with an initial checked state, a
 * minimum width of twice DimensionInfo.font.footerFont, and this layout's gravity, which is right
 * by default. Checked changes are passed on as a boolean to the listener set through setListener.
 */
package tw.com.valreto.valreto.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.DimensionInfo;

public class CustomSwitch extends LinearLayout {
	onCheckedChangedListener listener = null;

	public CustomSwitch(Context context) {
		super(context);
		initSwitch(context, false, Gravity.RIGHT);
	}

	public CustomSwitch(Context context, boolean checked) {
		super(context);
		initSwitch(context, checked, Gravity.RIGHT);
	}

	public CustomSwitch(Context context, boolean checked, int gravity) {
		super(context);
		initSwitch(context, checked, gravity);
	}

	void initSwitch(Context context, boolean checked, int gravity) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_switch, this, true);
		SwitchCompat customSwitch = (SwitchCompat) findViewById(R.id.custom_switch);
		// Set before the change listener is attached, so the initial state never reaches the
		// listener.
		customSwitch.setChecked(checked);
		customSwitch.setSwitchMinWidth(DimensionInfo.font.footerFont * 2);

		setGravity(gravity);

		customSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (listener != null) listener.onCheckedChanged(b);
			}
		});
	}

	public void setListener(onCheckedChangedListener l) {
		listener = l;
	}

	/**
	 * Unlike the constructor, this runs with the listener attached, so a real state change here is
	 * reported to it.
	 */
	public void setChecked(boolean b) {
		SwitchCompat customSwitch = (SwitchCompat) findViewById(R.id.custom_switch);
		customSwitch.setChecked(b);
	}

	public interface onCheckedChangedListener {
		void onCheckedChanged(boolean b);
	}
}
