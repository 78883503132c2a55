/*
 * Shows the reservation-change screens in a ViewFlipper whose four pages are added in
 * onActivityCreated, in the order of the MODE_ constants. View helpers switch pages through the
 * listener fields. When the fragment becomes visible for a logged-in user, or the destination page
 * goes back, a ServiceTask fetches /reserve/select. The reply is stored in AppModel and
 * invalidateReservation then picks and rebuilds the page. A failed result opens one of three
 * dialogs: a guest-guidance dialog for code 90, a session-lost dialog that leads to re-login for
 * 98, and an error dialog for anything else.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.helper.AbstractViewHelper;
import omms.com.hamoride.view.helper.ChangeDestinationViewHelper;
import omms.com.hamoride.view.helper.ChangeNoReservationViewHelper;
import omms.com.hamoride.view.helper.ChangeRegisteredEvViewHelper;
import omms.com.hamoride.view.helper.DisableFunctionViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeContainerFragment extends BaseFragment {

	/** ログ用タグ */
	public static final String TAG = "changeContainerFragment";
	private LanguageManager languageManager = LanguageManager.getInstance();

	private ViewFlipper mViewFlipper;
	private View rootView;

	private ChangeDestinationViewHelper mChangeDestinationViewHelper;
	private ChangeNoReservationViewHelper mChangeEvViewHelper;
	private ChangeRegisteredEvViewHelper mChangeRegisteredEvViewHelper;
	private DisableFunctionViewHelper mDisableFunctionViewHelper;

	/**
	 * Must be set through setOmmsFragmentListener before onBackMapFragment or clickWarningDialog
	 * runs, because both call it without a null check.
	 */
	private MainActivity.OmmsFragmentListener ommsFragmentListener;

	/**
	 * These values are ViewFlipper child indexes; they are correct only while onActivityCreated
	 * adds the pages in this order: registered EV, no reservation, destination change, disabled
	 * function.
	 */
	private static final int MODE_RESERVED = 0;
	private static final int MODE_NON_RESERVE = 1;
	private static final int MODE_CHANGE_RESERVE = 2;
	private static final int MODE_INVALID = 3;

	// 行き先変更画面か登録済みEV画面を表示する
	private AbstractViewHelper.OnChangeReservationListener onChangeDestinationViewListener = new AbstractViewHelper.OnChangeReservationListener() {

		@Override
		public void onChangeDestinationView() {
			// 行き先変更画面の状態を初期化する
			mChangeDestinationViewHelper.invalidate();
			// This listener only resets the destination page; the registered-EV listener below
			// also calls init.
			mViewFlipper.setDisplayedChild(MODE_CHANGE_RESERVE);
		}

		@Override
		public void onChangeReservationView() {
			// With a stored reservation, the registered-EV page is refreshed and shown (index 0);
			// without one, the no-reservation page (index 1) is shown.
			if (AppModel.hasEvReservation(getActivity())) {
				mChangeRegisteredEvViewHelper.setReservation();
				mViewFlipper.setDisplayedChild(MODE_RESERVED);
			} else {
				mViewFlipper.setDisplayedChild(MODE_NON_RESERVE);
			}
		}

		@Override
		public void onBackMapFragment() {
			ommsFragmentListener.onMoveHomeMap();
		}
	};

	// 予約確認画面で行き先変更ボタンを押された場合の処理
	private ChangeRegisteredEvViewHelper.OnChangeRegisteredEvViewListener onChangeRegisteredEvViewListener = new ChangeRegisteredEvViewHelper.OnChangeRegisteredEvViewListener() {

		@Override
		public void onChangeDestinationView() {
			// 行き先変更画面の状態を初期化する
			mChangeDestinationViewHelper.invalidate();
			mChangeDestinationViewHelper.init();
			mViewFlipper.setDisplayedChild(MODE_CHANGE_RESERVE);
		}

		@Override
		public void onChangeReservationView() {
			if (AppModel.hasEvReservation(getActivity())) {
				mChangeRegisteredEvViewHelper.setReservation();
				mViewFlipper.setDisplayedChild(MODE_RESERVED);
			} else {
				mViewFlipper.setDisplayedChild(MODE_NON_RESERVE);
			}
		}
	};

	// セッション切れが起きた場合は、再ログインを促すダイアログを表示する
	private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			dismissAlertDialog();

			try {
				// A failure to save the login history is only logged, so the login screen still
				// opens.
				AppModel.saveLoginHistory(getActivity());
			}catch (Exception e){
				LogUtils.printStackTrace(TAG, e);
			}

			FragmentManager fm = getActivity().getFragmentManager();
			// A LoginFragment already attached under its tag means one is open, so a second one is
			// not stacked on top.
			if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
				// 既に表示されている時は何もしない
				LogUtils.d(TAG, "ログイン画面は既に表示中");
				return;
			}

			// ログイン中で無いのでログイン画面へ
			LoginFragment loginFragment = LoginFragment.newInstance(true);
			loginFragment.setLoginFragmentListener(loginListener);
			// No fragment listener is given; the login outcome comes back only through
			// loginListener.
			loginFragment.setOmmsFragmentListener(null);
			loginFragment.show(getActivity());
		}
	};

	private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {

		@Override
		public void onSuccessLogin(Bundle arg0) {
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");
			invalidateReservation();
		}

		@Override
		public void onCancelLogin(Bundle arg0) {
			LogUtils.d(TAG, "loginListener.onCancelLogin()");
			((MainActivity) getActivity()).changeLogoutHome();

		}
	};

	private ServiceTask.ServiceTaskListener refreshEvReservationListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// Sends the request with no extra parameters; params is ignored.
			return ServiceManager.send(getActivity(), "/reserve/select");
		}

		@Override
		public void onPostExecute(ServiceResponse result) {

			// Closes any open alert first, since alertDialog may be replaced by a new dialog
			// below.
			dismissAlertDialog();

			// 進捗ダイアログを閉じる
			dismissProgress();

			// 画面での動作不能対応
			Activity activity = getActivity();
			// An unsent request or a detached fragment ends here without any dialog.
			if (!result.sendFlag || activity == null) {
				return;
			}

			// 結果JSON
			JSONObject json = result.json;

			try {

				// 結果ステータスチェック
				if (result.check()) {
					// 取得した予約情報をModelに設定
					AppModel.setEvReserveInfo(activity, json);

					// 事前予約情報をModelに設定
					AppModel.setPreserveInfo(activity, json);

					// ユーザーポイント情報
					AppModel.setUserPoint(activity, json);

					// 新着お知らせの有無の保持
					AppModel.setNewsExist(activity, json);

					// 新着お知らせの有無の部分バッヂの付け外し
					((MainActivity) activity).setBadgeForNews();

					// 事前予約時の共通メッセージ
					if (json.has("EV_advance_reserve_notice_message_key")) {

						AppModel.setPreserveNoticeMessage(activity,
								json.getString("EV_advance_reserve_notice_message_key"));

					} else {

						// Stores null when the key is absent, so a notice from an earlier reply
						// does not stay.
						AppModel.setPreserveNoticeMessage(activity, null);
					}

					// ゾーン定義
					if (json.has("zone_configuration")) {

						// Zone configuration is updated only when present; otherwise the previous
						// value stays.
						AppModel.setZoneConfigurationData(activity,
								json.getJSONObject("zone_configuration"));
					}

					// Runs after the model has been updated, so the chosen page reflects the new
					// reservation state.
					invalidateReservation();

					// Zones are refreshed only when there is no reservation and the reply carries
					// zone info. All monitoring stops before the zone data is replaced and
					// restarts only after the new data is stored, and the map is flagged to be
					// rebuilt.
					if (!AppModel.hasEvReservation(activity) && AppModel.hasZoneInfo(json)) {
						// 予約ナシ、ゾーン情報アリの場合はゾーンを更新する
						LogUtils.d(TAG, "予約なし、ゾーンありなのでゾーン更新");
						// 全監視停止
						((MainActivity) activity).stopMonitorAll();
						// ゾーン情報をModelに設定
						AppModel.setZoneInfo(getActivity(), json);
						// ステーション監視開始
						((MainActivity) activity).startMonitorStations();
						// 地図画面を再生成する
						AppModel.setRemakeMapViewStatus(activity, true);
					}
				} else {

					int resultCode = AppModel.getResultCode(json);

					switch (resultCode) {

						case 90:
							// ゲスト権限ならゲストダイアログ表示
							alertDialog = AlertManager.showGuidanceDialog(activity,
									negativeButtonClickListener);
							break;

						case 98:

							// The close button of this dialog runs clickSessionLostDialog, which
							// leads to the login screen.
							alertDialog = AlertManager.show(activity,
									R.drawable.dg_alert,
									languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
									languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_98)),
									languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.lable_close)),
									clickSessionLostDialog,
									null, null, null, null);
							break;

						case 99:
						// Code 99 and every unrecognised code show the generic error dialog.
						default:
							alertDialog = AlertManager.showErrorDialog(activity, result,
									negativeButtonClickListener);
							break;
					}
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(TAG, e);
				// The exception is attached to the result so the error dialog receives it through
				// result.
				result.exception = e;

				alertDialog = AlertManager.showErrorDialog(activity, result,
						negativeButtonClickListener);
			} catch (NullPointerException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;

				alertDialog = AlertManager.showErrorDialog(activity, result,
						negativeButtonClickListener);
			}
		}
	};

	/* (非 Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle arg0) {

		super.onActivityCreated(arg0);

		// For a logged-out user it returns before any helper or page exists, so the flipper stays
		// empty; invalidateReservation's NullPointerException catch covers this case.
		LogUtils.d(TAG, "onActivityCreated()");
		// 予約有りレイアウトにログイン時、登録済みEV情報を設定する
		if (!AppModel.isLogin(getActivity())) {

			// 未ログインの場合は何もしない
			LogUtils.d(TAG, "未ログインなのでなにもしない");
			return;

		}

		mChangeEvViewHelper = new ChangeNoReservationViewHelper(getActivity());
		mChangeRegisteredEvViewHelper = new ChangeRegisteredEvViewHelper(getActivity());
		// The registered-EV helper gets both page listeners; the destination helper gets the
		// shared one and the back listener that triggers a refresh.
		mChangeRegisteredEvViewHelper.setOnChangeRegisteredViewListener(onChangeRegisteredEvViewListener);
		mChangeRegisteredEvViewHelper.setOnChangeReservationListener(onChangeDestinationViewListener);
		mChangeDestinationViewHelper = new ChangeDestinationViewHelper(getActivity());
		mChangeDestinationViewHelper.setOnChangeDestinationViewListener(onChangeDestinationViewListener);
		mChangeDestinationViewHelper.setOnBackChangeRegisteredListener(onBackChangeRegisteredListener);
		mDisableFunctionViewHelper = new DisableFunctionViewHelper(getActivity());

		// The order of these four addView calls sets the indexes used by MODE_RESERVED through
		// MODE_INVALID; reordering them would make setDisplayedChild show the wrong page.
		View changeEv = mChangeRegisteredEvViewHelper.buildUserInterface();
		changeEv.setId(R.id.cancel_ev);
		mViewFlipper.addView(changeEv);

		View noReservationEv = mChangeEvViewHelper.buildUserInterface();
		noReservationEv.setId(R.id.no_reserve_ev);
		mViewFlipper.addView(noReservationEv);

		View changeDestination = mChangeDestinationViewHelper.buildUserInterface();
		changeDestination.setId(R.id.change_dest_ev);
		mViewFlipper.addView(changeDestination);

		View disableFunction = mDisableFunctionViewHelper.buildUserInterface();
		disableFunction.setId(R.id.disable_function);
		mViewFlipper.addView(disableFunction);

	}

	public void setLabel() {
		mChangeEvViewHelper.setLabel();
		mChangeRegisteredEvViewHelper.resetLabel();
		mChangeDestinationViewHelper.resetLabel();
	}

	/**
	 * 行き先変更、予約後に呼ばれる
	 */
	public void invalidateReservation() {

		// Resets the destination page, then for a logged-in user shows either a freshly built
		// registered-EV page or the no-reservation page. A NullPointerException, for example when
		// the pages were never built, is silently ignored.
		try {
			// 行き先変更画面を初期化する
			mChangeDestinationViewHelper.init();

			if (AppModel.isLogin(getActivity())) {

				if (AppModel.hasEvReservation(getActivity())) {

					// 登録済みEVの表示を再構築する
					View changeEv = mChangeRegisteredEvViewHelper.buildUserInterface();
					changeEv.setId(R.id.cancel_ev);
					// Removing and re-adding at the same index keeps indexes 1 to 3 in place.
					mViewFlipper.removeViewAt(MODE_RESERVED);
					mViewFlipper.addView(changeEv, MODE_RESERVED);

					mViewFlipper.setDisplayedChild(MODE_RESERVED);

				} else {

					mViewFlipper.setDisplayedChild(MODE_NON_RESERVE);

				}
			}
		} catch (NullPointerException ne){
			// 画面未生成の場合は何もしない
		}

	}

	// ------------------------------------------------------------
	// LifeCycle
	// ------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.change_container, null);
		// The flipper is set here, before onActivityCreated adds its pages.
		mViewFlipper = (ViewFlipper) view.findViewById(R.id.change_vf);

		rootView = view;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setOmmsFragmentListener(MainActivity.OmmsFragmentListener listener) {
		this.ommsFragmentListener = listener;
	}

	@Override
	public void onPause() {
		// 行き先変更画面のダイアログ可否
		if (mChangeDestinationViewHelper != null && mChangeDestinationViewHelper.getAlertDialog() != null) {
			alertDialog = mChangeDestinationViewHelper.getAlertDialog();
			mChangeDestinationViewHelper.clearAlartDialog();
		}

		// 登録済みEV画面のダイアログ可否
		if (mChangeRegisteredEvViewHelper != null && mChangeRegisteredEvViewHelper.getAlertDialog() != null) {
			alertDialog = mChangeRegisteredEvViewHelper.getAlertDialog();
			mChangeRegisteredEvViewHelper.clearAlartDialog();
		}

		// Called last, so the dialog taken over above is the one the base class dismisses.
		super.onPause();
	}

	private ChangeDestinationViewHelper.OnBackChangeRegisteredListener
			onBackChangeRegisteredListener = new ChangeDestinationViewHelper.OnBackChangeRegisteredListener() {

		@Override
		public void backRegistered() {
			// リクエスト送信
			ServiceTask task = new ServiceTask(refreshEvReservationListener, getActivity());
			task.execute();
		}
	};

	private View.OnClickListener clickWarningDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes the dialog, then returns to the home map through the fragment listener.
			dismissAlertDialog();
			ommsFragmentListener.onMoveHomeMap();
		}
	};

	/**
	 * 予約情報を更新する
	 */
	private void refreshReservation() {
		// Shown before the task starts so that dismissProgress in onPostExecute balances it.
		showProgress();
		// リクエスト送信
		ServiceTask task = new ServiceTask(refreshEvReservationListener, getActivity());
		task.execute();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		LogUtils.d(TAG, "onHiddenChanged("+hidden+")");
		// 表示状態 かつ　ログイン中　かつ ダイアログ非表示
		if (getActivity() != null) {
			// Skipped while an alert is open, because onPostExecute dismisses alertDialog first
			// and would close it.
			if (AppModel.isLogin(getActivity()) && (!hidden && !isAlertShowing())) {
					refreshReservation();

			}
		}
	}
}
