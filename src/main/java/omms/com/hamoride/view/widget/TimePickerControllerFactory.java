/*
 * Returns ICSNumberPickerController for API levels above 10 and GBNumberPickerController
 * otherwise, as a fresh instance per call.
 */
package omms.com.hamoride.view.widget;

import android.os.Build;

public class TimePickerControllerFactory {

	public UITimePickerController getTimePickerController() {
		return Build.VERSION.SDK_INT > 10 ? new ICSNumberPickerController()
				: new GBNumberPickerController();
	}

}
