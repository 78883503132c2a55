/*
 * Builds the screen shown when there is no reservation to change or cancel by inflating one layout
 * and filling its text view with a translated message. buildUserInterface must run before
 * setLabel, because setLabel writes to the text view that buildUserInterface looks up.
 */
package omms.com.hamoride.view.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import omms.com.hamoride.R;
import omms.com.hamoride.language.LanguageManager;

/**
 * 予約情報の取得失敗、または予約していないにもかかわらずフラグメントが開こうとされた場合に用いられる
 */
public class ChangeNoReservationViewHelper extends AbstractViewHelper implements AbstractViewHelper.IViewHelper {

	private TextView changeCancelInfo;

	/** 多言語化対応  */
	private LanguageManager languageManager;

	// ------------------------------------------------------
	// constructor
	// ------------------------------------------------------

	public ChangeNoReservationViewHelper(Activity activity) {

		// The activity is needed here because buildUserInterface uses it to reach the inflater and
		// the string resources.
		languageManager = LanguageManager.getInstance();
		this.activity = activity;
	}

	// ------------------------------------------------------
	// callback method
	// ------------------------------------------------------

	@Override
	public View buildUserInterface() {

		View regView = null;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		regView = inflater.inflate(R.layout.change, null, false);

		changeCancelInfo = (TextView) regView.findViewById(R.id.change_cancel_info);

		setLabel();

		return regView;
	}

	public void setLabel() {

		// The string resource is used as a key and passed to LanguageManager, which returns the
		// text in the current language.
		changeCancelInfo.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.change_cancel_info_01)));
	}
}
