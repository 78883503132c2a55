package omms.com.hamoride.view.widget;

import android.view.View;
import android.widget.NumberPicker;

import java.util.Calendar;

import omms.com.hamoride.utils.LogUtils;

/**
 * Controller for API 11 and later, where the TimePicker's minute wheel is an
 * android.widget.NumberPicker.
 */
public class ICSNumberPickerController extends UITimePickerController {

	private static final String TAG = ICSNumberPickerController.class.getSimpleName();

	@Override
	public void overrideTimePicker(UITimePicker timePicker, Calendar calendar) {
		View minuteView = findMinuteView(timePicker);
		if (minuteView instanceof NumberPicker) {
			NumberPicker minuteSpinner = (NumberPicker) minuteView;
			String[] displayedValues = createDisplayedValues();
			// The old displayed values are cleared before the range shrinks, and the new ones set
			// after, so the values never outnumber the range.
			minuteSpinner.setDisplayedValues(null);
			minuteSpinner.setMinValue(0);
			minuteSpinner.setMaxValue(displayedValues.length - 1);
			minuteSpinner.setDisplayedValues(displayedValues);
		} else {
			LogUtils.d(TAG, "minute NumberPicker not found");
		}
		setTime(timePicker, calendar);
	}
}
