/*
 * Shows the change and cancel screen for the EV reservation held in AppModel and runs the cancel
 * request against the server. buildUserInterface inflates the layout and setReservation fills it.
 * The change button is passed on to mListener, while the cancel button opens a ReserveInfoFragment
 * confirmation whose positive button starts a ServiceTask calling /reserve/delete. That result
 * handler clears the stored reservation and shows a completion dialog, or reacts to result codes
 * with alerts, a login prompt or a /reserve/select refresh. alertDialog and mReserveInfoFragment
 * are shared across these listeners, and both listener setters must be called before any click or
 * response arrives.
 */
package omms.com.hamoride.view.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import omms.com.hamoride.BaseApplication;
import omms.com.hamoride.ChangeContainerFragment;
import omms.com.hamoride.LoginFragment;
import omms.com.hamoride.MainActivity;
import omms.com.hamoride.R;
import omms.com.hamoride.ReserveInfoFragment;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.DateUtils;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.ReserveInfoView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeRegisteredEvViewHelper extends AbstractViewHelper implements AbstractViewHelper.IViewHelper, View.OnClickListener {

	public static final String TAG = ChangeRegisteredEvViewHelper.class.getSimpleName();

	private Button cancelButton;
	private Button changeButton;
	private ReserveInfoView reserveInfo;
	private TextView startDate;
	private LinearLayout infoRegion;

	/**
	 * Receives the change-button click and the success path of the reservation refresh, and is set
	 * through setOnChangeRegisteredViewListener.
	 */
	private OnChangeRegisteredEvViewListener mListener;
	/**
	 * Receives navigation after a cancel completes, after result code 5, and when
	 * AppModel.setEvReserveInfo returns false during a refresh.
	 */
	private OnChangeReservationListener mOnChangeReservationListener;
	/** 予約確認ダイアログ */
	private ReserveInfoFragment mReserveInfoFragment;

	/** 多言語化対応  */
	private LanguageManager languageManager;

	// ------------------------------------------------------
	// constructor
	// ------------------------------------------------------

	public ChangeRegisteredEvViewHelper(Activity activity) {

		// Only the activity is set here, so views exist only after buildUserInterface and the
		// listeners must be set separately.
		languageManager = LanguageManager.getInstance();

		this.activity = activity;
	}

	// ------------------------------------------------------
	// Listener
	// ------------------------------------------------------

	protected View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Declared again in this class, this field hides the base listener of the same name,
			// so uses here, including the cancel dialog's negative button, also close the
			// reservation dialog.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			// 予約情報表示, 予約キャンセル処理終了用ダイアログのクローズ処理
			mReserveInfoFragment = (ReserveInfoFragment) activity.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			// The dialog is looked up by tag so that the one attached to the fragment manager is
			// closed even when the field holds an older or null reference, and nothing happens
			// when none is attached.
			if (mReserveInfoFragment != null) {
				mReserveInfoFragment.dismiss();
			}
		}
	};

	/**
	 * セッション失効時のダイアログにおけるボタン押下時のアクション
	 */
	private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			dismissAlertDialog();

			// A failure to save the login history is only logged, so the login screen is still
			// shown.
			try {
				// ログインに進むのでログイン履歴を更新
				AppModel.saveLoginHistory(activity.getApplicationContext());
			} catch (Exception e) {
				LogUtils.printStackTrace(ChangeRegisteredEvViewHelper.TAG, e);
			}

			// ログイン画面を表示
			FragmentManager fm = activity.getFragmentManager();
			// Avoids opening a second login dialog when one is already attached under
			// LoginFragment.TAG.
			if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
				LogUtils.d(TAG, "ログイン画面は既に表示中");
			} else {
				// The login result comes back through loginListener, and the general fragment
				// listener is cleared.
				LoginFragment fragment = LoginFragment.newInstance(true);
				fragment.setLoginFragmentListener(loginListener);
				fragment.setOmmsFragmentListener(null);
				fragment.show(activity);
			}
		}
	};

	/**
	 * ログインリスナー
	 */
	private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {

		@Override
		public void onSuccessLogin(Bundle data) {
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");
			// 予約情報表示, 予約キャンセル処理終了用ダイアログのクローズ処理
			mReserveInfoFragment = (ReserveInfoFragment) activity.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if (mReserveInfoFragment != null) {
				mReserveInfoFragment.dismiss();
			}
			// 変更・取消画面で状態の再チェック
			ChangeContainerFragment changeContainerFragment = (ChangeContainerFragment) activity.getFragmentManager().
					findFragmentByTag("changeContainerFragment");
			// Asks the container found by tag to check the reservation state again, and skips this
			// when the container is not attached.
			if (changeContainerFragment != null) {
				changeContainerFragment.invalidateReservation();
			}
		}

		@Override
		public void onCancelLogin(Bundle data) {
			// Cancelling login sends the app back to the logged-out home through MainActivity.
			LogUtils.d(TAG, "loginListener.onCancelLogin()");
			((MainActivity) activity).changeLogoutHome();
		}
	};

	/**
	 * Closes the alert and does nothing more, and is used for errors that need no follow-up.
	 */
	private View.OnClickListener clickDismissDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
		}
	};

	/**
	 * Reloads reservation data from /reserve/select and is started when the dialog for result code
	 * 8 is closed.
	 */
	private ServiceTask.ServiceTaskListener refreshReserveDataListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public ServiceResponse doInBackground(String... strings) {

			return ServiceManager.send(activity, "/reserve/select");
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			// The alert and the progress shown before the request are cleared first, so each
			// outcome below starts with no dialog open.
			dismissAlertDialog();
			dismissProgress();

			try {
				// json is read before check(), and the failure branches below guard against a null
				// json before reading the result code.
				JSONObject json = result.json;
				// 通信成功判定
				if (result.check()) {
					// 予約情報を設定

					AppModel.setPreserveInfo(activity, json);

					// 利用可能ポイントを更新
					AppModel.setUserPoint(activity, json);

					// お知らせが存在するか
					AppModel.setNewsExist(activity, json);
					((MainActivity) activity).setBadgeForNews();

					// 予約アラートの更新
					if (json.has("EV_advance_reserve_notice_message_key")) {
						// A missing notice key clears the stored notice instead of keeping the
						// earlier one.
						AppModel.setPreserveNoticeMessage(activity, json.getString("EV_advance_reserve_notice_message_key"));
					} else {
						AppModel.setPreserveNoticeMessage(activity, null);
					}

					//EVサービス エリアデータ
					if (json.has("zone_configuration")) {
						// Zone data is replaced only when present, and otherwise the earlier value
						// stays.
						AppModel.setZoneConfigurationData(activity, json.getJSONObject("zone_configuration"));
					}

					/** EV RESERVE INFO 設定 */
					if(AppModel.setEvReserveInfo(activity, json)) {
						// When AppModel accepts the EV reservation the screen moves to the
						// reservation view through mListener, and otherwise it returns to the map
						// through mOnChangeReservationListener.
						mListener.onChangeReservationView();
					} else {
						mOnChangeReservationListener.onBackMapFragment();
					}

				} else {
					// エラーチェック
					if (json != null && AppModel.getResultCode(json) == 98) {
						// Result code 98 shows a translated alert whose close button leads to
						// login through clickSessionLostDialog.
						alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(activity.getApplicationContext(),
								activity.getString(R.string.error_title)),
								languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.error_98)),
								languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.lable_close)),
								clickSessionLostDialog, null, null, null, null);
					} else if (json != null && AppModel.getResultCode(json) == 90) {
						// Code 90 shows a guidance dialog whose button is this class's
						// negativeButtonClickListener, which also closes the reservation dialog.
						alertDialog = AlertManager.showGuidanceDialog(activity, negativeButtonClickListener);
					} else {
						// エラーが生じたら表示
						alertDialog = AlertManager.showErrorDialog(activity, result, clickDismissDialogListener);
					}
				}
			} catch (JSONException e) {
				// A JSON failure is stored on the response before that response is passed to
				// showErrorDialog.
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result, clickDismissDialogListener);
			} finally {
				// In the background, any dialog just opened above is closed again at once.
				if (((BaseApplication) activity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};

	private View.OnClickListener clickCloseErrorDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// ダイアログ削除
			dismissAlertDialog();

			// 予約情報を取得し直す。結果はrefreshReserveDataListenerでハンドリング
			showProgress();
			// Progress is shown just before the task starts and is dismissed in
			// refreshReserveDataListener.onPostExecute.
			ServiceTask task = new ServiceTask(refreshReserveDataListener, activity);
			task.execute();
		}
	};

	/**
	 * 予約キャンセル処理終了用ダイアログ close processing
	 */
	private View.OnClickListener deleteCompleteFragmentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Relies on mReserveInfoFragment still holding the completion dialog created in
			// serviceTaskListener, and the container is then told to show the reservation view.
			mReserveInfoFragment.dismiss();
			mOnChangeReservationListener.onChangeReservationView();
		}
	};

	/**
	 * Sends the reservation delete request and turns its response into the next dialog or screen.
	 */
	private ServiceTask.ServiceTaskListener serviceTaskListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public ServiceResponse doInBackground(String... strings) {

			return ServiceManager.send(activity, "/reserve/delete", null);
		}

		@Override
		public void onPostExecute(ServiceResponse response) {
			dismissAlertDialog();

			try {
				// Progress is dismissed inside the try, so an exception here also reaches the
				// catch and shows an error dialog.
				dismissProgress();

				JSONObject json = response.json;
				// The result code is read before json is checked for null, and any exception from
				// reading it falls into the catch below.
				int resultCode = AppModel.getResultCode(json);

				// 通信成功判定
				if (response.check()) {

					// The reservation is read before it is cleared below, so the completion dialog
					// still shows the cancelled booking.
					Reservation rsv = AppModel.getEvReserveInfo(activity);
					mReserveInfoFragment = ReserveInfoFragment.showReserveInfo(activity
							, R.drawable.ic_action_arrow_back
							, activity.getString(R.string.change_cancel_confirm_title)
							, languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.change_cancel_confirm_message))
							, rsv
							, deleteCompleteFragmentListener
					);

					mReserveInfoFragment.show(activity);

					// 予約情報をnullセット
					AppModel.setEvReserveInfo(activity, null);

				} else if (json != null && resultCode == 5) {
					// エラー表示＆画面戻し
					AppModel.setEvReserveInfo(activity, null);

					// Code 5 clears the stored reservation, shows the error and returns to the map
					// at once, without waiting for the dialog to close.
					alertDialog = AlertManager.showErrorDialog(activity, response, clickDismissDialogListener);

					mOnChangeReservationListener.onBackMapFragment();
				} else if (json != null && resultCode == 8) {
					// Code 8's dialog closes through clickCloseErrorDialogListener, which reloads
					// the reservation data.
					alertDialog = AlertManager.showErrorDialog(activity, response, clickCloseErrorDialogListener);
				} else if (json != null && resultCode == 98) {
					// Code 98 opens the same session-lost alert as the refresh handler.
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(activity.getApplicationContext(),
							activity.getString(R.string.error_title)), languageManager.getWord(activity.getApplicationContext(),
							activity.getString(R.string.error_98)), languageManager.getWord(activity.getApplicationContext(),
							activity.getString(R.string.lable_close)), clickSessionLostDialog, null, null, null, null);
				} else {
					alertDialog = AlertManager.showErrorDialog(activity, response, clickDismissDialogListener);

				}

			} catch (Exception e) {
				// Any exception is logged, stored on the response and shown as an error dialog.
				LogUtils.printStackTrace(ChangeRegisteredEvViewHelper.TAG, e);
				response.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, response, clickDismissDialogListener);
			} finally {
				// Uses the same background-state check as refreshReserveDataListener.
				if (((BaseApplication) activity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};

	private View.OnClickListener changeCancelDialogPositiveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Both the alert and any reservation dialog found by tag are closed before the delete
			// request starts.
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
			// 予約情報表示, 予約キャンセル処理終了用ダイアログのクローズ処理
			mReserveInfoFragment = (ReserveInfoFragment) activity.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if (mReserveInfoFragment != null) {
				mReserveInfoFragment.dismiss();
			}

			// Progress stays on screen until serviceTaskListener.onPostExecute dismisses it.
			showProgress();
			ServiceTask task = new ServiceTask(serviceTaskListener, activity);
			task.execute();
		}
	};

	// ------------------------------------------------------
	// callback method
	// ------------------------------------------------------

	@Override
	public View buildUserInterface() {

		View regView = null;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the caller attaches the returned view.
		regView = inflater.inflate(R.layout.change_registered, null, false);

		cancelButton = (Button) regView.findViewById(R.id.change_cancel_button);
		cancelButton.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.change_label_cancel)));
		// Both buttons use this class's onClick, which tells them apart by reference.
		cancelButton.setOnClickListener(this);
		changeButton = (Button) regView.findViewById(R.id.change_change_button);
		changeButton.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.change_label_change)));
		changeButton.setOnClickListener(this);
		reserveInfo = (ReserveInfoView) regView.findViewById(R.id.reserve_info);
		startDate  = (TextView) regView.findViewById(R.id.start_dt);
		infoRegion = (LinearLayout) regView.findViewById(R.id.info_region);

		// setReservation does nothing when AppModel holds no reservation, which leaves the
		// layout's defaults in place.
		setReservation();

		return regView;
	}

	/**
	 * Applies the translated button labels again and, when a reservation is stored, refills the
	 * details. It must follow buildUserInterface because it uses the buttons directly.
	 */
	public void resetLabel() {

		cancelButton.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.change_label_cancel)));
		changeButton.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.change_label_change)));

		// 予約情報を再取得
		if (AppModel.getEvReserveInfo(activity) != null) {
			// 予約情報が存在する
			setReservation();
		}
	}

	// ------------------------------------------------------
	// methods
	// ------------------------------------------------------

	/**
	 * 変更・取消画面を呼び出したxFragment側で、変更、取消以外の操作をしたときに
	 * それに対応するリスナーをセットする
	 * @param xFragment 変更・取消画面を呼び出したクラスインスタンスであるxFragment
	 */
	public void setOnChangeRegisteredViewListener(OnChangeRegisteredEvViewListener xFragment) {
		mListener = xFragment;
	}

	public void setOnChangeReservationListener(OnChangeReservationListener xFragment) {
		mOnChangeReservationListener = xFragment;
	}

	/**
	 * 予約情報を設定する
	 */
	public void setReservation() {

		Reservation reservation = AppModel.getEvReserveInfo(activity);
		// All three must be present, and otherwise the screen, including the button states, is
		// left unchanged.
		if (reserveInfo != null && startDate != null && reservation != null) {
			reserveInfo.setReservation();
			// A started reservation shows the elapsed minutes by replacing {%s1} in the translated
			// template, so a template "{%s1} min" with usingMinutes "12" becomes "12 min".
			if (reservation.status == Reservation.STATUS_STARTED) {
				String passedTime = languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.change_passed_time));
				passedTime = passedTime.replace("{%s1}", reservation.usingMinutes);
				startDate.setText(passedTime);
				infoRegion.setVisibility(View.VISIBLE);
			} else {
				// For any other status, an expiry label from DateUtils is shown with {%s2}
				// replaced by the zone's translated car-start message, and an empty label hides
				// the info region.
				String message = DateUtils.getEvExpiredDateLabel(activity);
				if (!TextUtils.isEmpty(message)) {
					ZoneConfiguration zone = AppModel.getZoneConfigurationData(activity);
					message = message.replace("{%s2}", languageManager.getWord(activity.getApplication(), zone.uiComponentStrings.carStartMessage));
					infoRegion.setVisibility(View.VISIBLE);
					startDate.setText(message);
				} else {
					infoRegion.setVisibility(View.GONE);
					startDate.setText("");
				}
			}

			// The argument is true here, so the change button is visible whenever a reservation is
			// shown.
			showChangeButton(true);

			changeCancelButtonClickable(reservation.status);
		}
	}

	/**
	 * 取消ボタンの押下可能・不可能を制御する
	 */
	private void changeCancelButtonClickable(int status) {
		// For a started reservation the cancel button is made unclickable and grey, and any other
		// status makes it clickable with black text.
		if (status == Reservation.STATUS_STARTED) {
			cancelButton.setClickable(false);
			cancelButton.setTextColor(activity.getResources().getColor(R.color.a_graybbb));
			cancelButton.setBackgroundResource(R.drawable.disable_button_stateful);
		} else {
			cancelButton.setClickable(true);
			cancelButton.setTextColor(Color.BLACK);
			cancelButton.setBackgroundResource(R.drawable.orange_button_stateful);
		}
	}

	/**
	 * 変更ボタンの表示を切り替えます
	 */
	private void showChangeButton(boolean isReserved) {
		if (isReserved) {
			changeButton.setVisibility(View.VISIBLE);
		} else {
			changeButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Compared by reference with the buttons found in buildUserInterface.
		if (v == changeButton) {
			// 変更画面へ遷移
			mListener.onChangeDestinationView();
		} else if (v == cancelButton) {
			// The button is disabled against repeated taps and enabled again after 100 ms by
			// activateButton, and again by the wrapped dialog listeners when either confirmation
			// button is pressed.
			cancelButton.setEnabled(false);
			activateButton(100, cancelButton);

			// Requires a stored reservation whose origin and destination stations are set, since
			// they are read without null checks.
			Reservation rsv = AppModel.getEvReserveInfo(activity);
			mReserveInfoFragment = ReserveInfoFragment.showCancelEvInfo(activity
					, R.drawable.ic_action_arrow_back
					, activity.getString(R.string.change_cancel_dialog_title)
					, languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.change_cancel_dialog_info_01))
					, rsv.sharingUid
					, rsv.carCode
					, rsv.startSoc
					, rsv.distance
					, rsv.stationOrg.stationName
					, rsv.stationDst.stationName
					, null
					, getWrapOnClickListener(changeCancelDialogPositiveListener, cancelButton)
					, getWrapOnClickListener(negativeButtonClickListener, cancelButton)
			);
			mReserveInfoFragment.show(activity);
		}
	}

	private void activateButton(long time, final View v) {
		// The Handler binds to the looper of the thread calling onClick, so the delayed enable
		// runs on that UI thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (v != null) {
					v.setEnabled(true);
				}
			}
		}, time);
	}

	/**
	 * Lets the owner inspect the alert this helper showed last, and clearAlartDialog drops the
	 * reference without dismissing the dialog.
	 */
	public Dialog getAlertDialog() {
		return alertDialog;
	}

	public void clearAlartDialog() {
		alertDialog = null;
	}

	// ------------------------------------------------------
	// inner class
	// ------------------------------------------------------

	/**
	 * 変更画面・予約画面への遷移を呼び出し側へ通知するリスナー
	 */
	public interface OnChangeRegisteredEvViewListener {

		/**
		 * Implemented by the hosting fragment: onChangeDestinationView follows the change button,
		 * and onChangeReservationView follows a successful refresh.
		 */
		void onChangeDestinationView();
		void onChangeReservationView();
	}

}
