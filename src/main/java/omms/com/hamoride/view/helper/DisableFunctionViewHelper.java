/*
 * Inflates the disable_function layout and, when zone configuration data exists with a non-empty
 * notice, replaces the disable_message text with the word LanguageManager returns for that notice.
 */
package omms.com.hamoride.view.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.model.AppModel;

public class DisableFunctionViewHelper extends AbstractViewHelper implements
		AbstractViewHelper.IViewHelper {

	private View rootView;

	public DisableFunctionViewHelper(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View buildUserInterface() {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so each call builds a fresh detached view that the caller
		// must attach.
		rootView = inflater.inflate(R.layout.disable_function, null,
				false);

		ZoneConfiguration zoneConfiguration = AppModel
				.getZoneConfigurationData(activity);

		// With no configuration or an empty notice, the layout's own text is left untouched.
		if (zoneConfiguration != null) {
			TextView disableMessage = (TextView) rootView
					.findViewById(R.id.disable_message);
			if (!TextUtils.isEmpty(zoneConfiguration.notice)) {
				LanguageManager languageManager = LanguageManager.getInstance();
				disableMessage.setText(languageManager.getWord(activity
						.getApplicationContext(), zoneConfiguration.notice));
			}
		}

		return rootView;
	}
}
