package omms.com.hamoride.view.widget;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

import omms.com.hamoride.utils.LogUtils;

/**
 * Controller for API 10 and earlier, where the TimePicker's minute wheel is the framework's
 * internal NumberPicker. It has no public API, so its setRange(int, int, String[]) is called by
 * reflection.
 */
public class GBNumberPickerController extends UITimePickerController {

	private static final String TAG = GBNumberPickerController.class.getSimpleName();

	@Override
	public void overrideTimePicker(UITimePicker timePicker, Calendar calendar) {
		View minuteView = findMinuteView(timePicker);
		if (minuteView != null) {
			String[] displayedValues = createDisplayedValues();
			try {
				Method setRange = minuteView.getClass().getMethod("setRange", int.class, int.class, String[].class);
				setRange.invoke(minuteView, 0, displayedValues.length - 1, displayedValues);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				LogUtils.printStackTrace(TAG, e);
			}
		} else {
			LogUtils.d(TAG, "minute picker not found");
		}
		setTime(timePicker, calendar);
	}
}
