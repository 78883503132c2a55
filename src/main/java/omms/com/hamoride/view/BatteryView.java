/*
 * Shows a battery charge level. The first setSoc call inflates the battery layout into this view
 * and puts a new BatteryDrawable on its battery_charge image, and every call passes the value to
 * that drawable through setLevel.
 */
package omms.com.hamoride.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import omms.com.hamoride.R;
import omms.com.hamoride.drawable.BatteryDrawable;

public class BatteryView extends LinearLayout {
	private BatteryDrawable drawable;

	public BatteryView(Context context) {
		super(context);
	}
	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setSoc(int soc) {
		// Until setSoc is first called the view has no children.
		if (drawable == null) {
			LinearLayout layout = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.battery, this);
			drawable = new BatteryDrawable();
			ImageView batteryCharge = (ImageView) layout.findViewById(R.id.battery_charge);
			batteryCharge.setImageDrawable(drawable);
		}
		drawable.setLevel(soc);
	}
}
