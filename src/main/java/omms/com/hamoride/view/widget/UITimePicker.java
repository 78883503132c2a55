/*
 * Wraps TimePicker so minutes move in steps of a configurable unit: the minute wheel holds step
 * indices, and the overrides convert between those indices and real minutes through the controller
 * chosen by TimePickerControllerFactory.
 */
package omms.com.hamoride.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

import omms.com.hamoride.R;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.exception.IllegalNumberException;

public class UITimePicker extends TimePicker {

	public static final String TAG = "UITimePicker";

	private TimePickerControllerFactory factory = new TimePickerControllerFactory();

	private UITimePickerController timePickerController;

	public UITimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		timePickerController = factory.getTimePickerController();

		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs,
					R.styleable.UITimePicker);

			// Reads the first UITimePicker styleable attribute as the step, defaulting to 1; a
			// rejected value is only logged and construction goes on.
			int incrementUnit = ta.getInt(0, 1);

			try {
				timePickerController.setIncrementTimeUnit(incrementUnit);
			} catch (IllegalNumberException e) {
				LogUtils.printStackTrace(TAG, e);
			}

			ta.recycle();
		}
		timePickerController.overrideTimePicker(this, Calendar
				.getInstance(Locale.getDefault()));
	}

	public UITimePicker(Context context) {
		this(context, null);
	}

	public UITimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public Integer getCurrentMinute() {
		int selectIdx = super.getCurrentMinute();
		// The field is still null while the TimePicker constructor runs, as field initializers
		// follow super, so both overrides then use raw values. Index 2 with unit 15 returns 30.
		return timePickerController == null ? selectIdx
				: selectIdx * timePickerController.unit;
	}

	@Override
	public void setCurrentMinute(Integer currentMinute) {
		if (timePickerController != null) {
			// With unit 15 and 50 minutes, the index is 3 and the remainder 5, so it becomes 4, or
			// 0 of the next hour when there are 4 items.
			int selectIdx = currentMinute / timePickerController.unit;
			int odd = currentMinute % timePickerController.unit;
			// round up to the next step, wrapping around past the last item into the next hour
			if (odd > 0) {
				++selectIdx;
				if (timePickerController.getItemLength() == selectIdx) {
					selectIdx = 0;
					// Rolling 23 forward wraps to hour 0; exact multiples such as 45 with unit 15
					// skip this rounding and select index 3.
					setCurrentHour((getCurrentHour() + 1) % 24);
				}
			}
			super.setCurrentMinute(selectIdx);
		} else {
			super.setCurrentMinute(currentMinute);
		}
	}

}
