/*
 * Base for fragments that own an alert dialog and pass progress requests to their host. Progress
 * calls cast the host to MainActivity, and they are skipped when the fragment has no activity or
 * the activity is destroyed. The alert in alertDialog is closed by the close-button listener or
 * when the fragment pauses.
 */
package omms.com.hamoride;

import android.app.Dialog;
import android.app.Fragment;
import android.view.View;

/**
 * Fragmentのベースクラス
 */
public class BaseFragment extends Fragment {

	protected Dialog alertDialog;

	/** ダイアログ閉じるボタン リスナー */
	protected View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismisses without checking isShowing, unlike dismissAlertDialog.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
		}
	};

	/**
	 * 進捗ダイアログを表示する
	 */
	protected void showProgress() {
		// Any other host activity type would make this cast throw ClassCastException.
		if (!(getActivity() == null || getActivity().isDestroyed())) {
			((MainActivity) getActivity()).showProgress();
		}
	}

	/**
	 * 進捗ダイアログを閉じる
	 */
	protected void dismissProgress() {
		if (!(getActivity() == null || getActivity().isDestroyed())) {
			((MainActivity) getActivity()).dismissProgress();
		}
	}

	/**
	 * ダイアログを表示中の場合、ダイアログをキャンセルする
	 */
	protected void dismissAlertDialog() {
		if (isAlertShowing()) {
			alertDialog.dismiss();
		}
	}

	protected boolean isAlertShowing() {
		return (alertDialog != null && alertDialog.isShowing());
	}

	@Override
	public void onPause() {
		// Closes the alert before the pause goes on; subclasses that hand over dialogs do so
		// before calling this.
		dismissAlertDialog();
		super.onPause();
	}
}
