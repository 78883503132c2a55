/*
 * Gives subclass activities one full-screen progress dialog shared by nested callers, plus a slot
 * for an alert dialog. The progress dialog is built in onPostCreate, or lazily by showProgress if
 * that runs first. Each showProgress adds to progressEntryCount and each dismissProgress takes one
 * away, so only the outermost pair shows and hides it. While it is visible the window is kept
 * awake. Alerts stored in alertDialog are closed by the shared close-button listener and on every
 * pause, together with the dialog held by OmmsAppUtils.
 */
package omms.com.hamoride;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;
import omms.com.hamoride.view.ProgressView;

/**
 * Activityのベースクラス
 */
public class BaseActivity extends AppCompatActivity {

	/** ログ用タグ */
	private static final String TAG = BaseActivity.class.getSimpleName();
	
	/** 待ち受けダイアログ */
	private ProgressView progress;

	/** 進捗ダイアログの開始回数 */
	private int progressEntryCount;

	/**
	 * Set by subclasses to the alert they show. dismissAlertDialog, the close listener and onPause
	 * dismiss it, but none of them sets the reference back to null.
	 */
	protected Dialog alertDialog;

	/* (非 Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// If showProgress already created the dialog lazily, setup stops here, so its show count
		// is not reset to zero while the dialog is up.
		synchronized (this) {
			if (progress != null) {
				return;
			}
		}
		progress = new ProgressView(this);
		progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		// Clears FLAG_DIM_BEHIND so the activity behind the dialog is not darkened.
		progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		synchronized (this) {
			progressEntryCount = 0;
		}
	}

	/**
	 * Each call adds one to the count, but the dialog is shown and FLAG_KEEP_SCREEN_ON set only
	 * when it is not already visible; two calls in a row give a count of 2 and one visible dialog.
	 */
	public void showProgress() {
		synchronized (this) {
			if (progress != null) {
				if (!isProgressShowing()) {
					// Not cancelable, so the back key cannot close the dialog while the count
					// still says it is open.
					progress.setCancelable(false);
					progress.show();
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				progressEntryCount++;
			} else {
				// Lazy path when onPostCreate has not run yet; it repeats that setup and starts
				// the count at 1.
				progress = new ProgressView(this);
				progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT);
				progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progress.setCancelable(false);

				progress.show();
				progressEntryCount = 1;

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * Hides the dialog only when the count is at most 1, then decrements and clamps at 0; for
	 * example 2 becomes 1 with the dialog still up, then 1 becomes 0 and it closes, and a further
	 * call leaves it at 0.
	 */
	public void dismissProgress() {
		if (progress != null) {
			synchronized (this) {
				if (progressEntryCount <= 1) {
					if (isProgressShowing()) {
						try {
							progress.dismiss();
						} catch (Exception e) {
							// A failed dismiss is only logged, so the keep-screen-on flag below is
							// still cleared.
							LogUtils.printStackTrace(TAG, e);
						}
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
				progressEntryCount--;
				if (progressEntryCount < 0) {
					progressEntryCount = 0;
				}
			}
		}
	}

	/**
	 * ダイアログを表示中の場合、ダイアログをキャンセルする
	 */
	public synchronized void dismissAlertDialog() {
		if (isAlertShowing()) {
			alertDialog.dismiss();
		}
	}

	protected synchronized boolean isAlertShowing() {
		return (alertDialog != null && alertDialog.isShowing());
	}

	/**
	 * 進捗ダイアログを表示中か判定する
	 * @return true:表示中
	 */
	public synchronized boolean isProgressShowing() {
		return (progress != null && progress.isShowing());
	}

	/**
	 * ダイアログ閉じるボタン リスナー
	 */
	protected View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isAlertShowing()) {
				alertDialog.dismiss();
			}
		}
	};

	@Override
	public void onPause() {
		// Both this activity's alert and the one held by OmmsAppUtils are closed before the pause
		// goes on.
		dismissAlertDialog();
		OmmsAppUtils.dismissAlertDialog();
		super.onPause();
	}
}
