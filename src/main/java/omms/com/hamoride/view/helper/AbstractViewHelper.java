/*
 * Base for helpers that build a fragment's view, holding the activity and the current alert dialog
 * that subclasses set and share. The progress methods pass through to MainActivity only while an
 * activity is set and not destroyed. The dialog methods act on whichever dialog was last stored in
 * alertDialog.
 */
package omms.com.hamoride.view.helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import omms.com.hamoride.MainActivity;

/**
 * {@link AbstractFragment} の子クラスから 複雑な処理を切り出して実装するクラスが継承し、 <br>
 * Viewを返すメソッドを実装します.
 */
public abstract class AbstractViewHelper {

	/** アクティビティクラス */
	protected Activity activity;

	/** エラー画面の参照 */
	protected Dialog alertDialog;

	// ------------------------------------------------------
	// interface
	// ------------------------------------------------------

	/**
	 * Viewを構築する {@link #buildUserInterface()} メソッドを実装する必要があります.
	 */
	public interface IViewHelper {

		/**
		 * Inflates and returns the helper's root view, and in this document also looks up the
		 * child views that later calls depend on.
		 */
		View buildUserInterface();
	}

	public interface OnUseViewHelperListener {

		void onCompleteReserveRegistration();

	}

	/**
	 * 利用状態での処理の場合につかうリスナーインターフェイス
	 */
	public interface OnChangeReservationListener {

		void onBackMapFragment();


		void onChangeDestinationView();

		void onChangeReservationView();
	}

	// ------------------------------------------------------
	// Listener
	// ------------------------------------------------------

	protected View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Only the dialog currently stored is closed, and a null field makes the click do
			// nothing.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
		}
	};

	// ------------------------------------------------------
	// methods
	// ------------------------------------------------------

	protected void showProgress() {
		// The cast requires a MainActivity, and the isDestroyed check skips the call once the
		// activity is torn down.
		if (activity != null && !activity.isDestroyed()) {
			((MainActivity) activity).showProgress();
		}
	}

	protected void dismissProgress() {
		if (activity != null && !activity.isDestroyed()) {
			((MainActivity) activity).dismissProgress();
		}
	}

	protected boolean isProgressShowing() {
		// Stays false when no live activity is set.
		boolean ret = false;
		if (activity != null && !activity.isDestroyed()) {
			ret = ((MainActivity) activity).isProgressShowing();
		}
		return ret;
	}

	/**
	 * Wraps listener so that v, typically a button disabled on click, is enabled again before the
	 * wrapped action runs, and either argument may be null.
	 */
	protected View.OnClickListener getWrapOnClickListener(final View.OnClickListener listener, final View v) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (v != null) {
					v.setEnabled(true);
				}
				if (listener != null) {
					listener.onClick(view);
				}
			}
		};
	}


	/**
	 * Synchronized with isAlertShowing so the check and the dismiss see the same dialog, and the
	 * field is kept rather than cleared.
	 */
	protected synchronized void dismissAlertDialog() {
		if (isAlertShowing()) {
			alertDialog.dismiss();
		}
	}

	protected synchronized boolean isAlertShowing() {
		return alertDialog != null && alertDialog.isShowing();
	}
}
