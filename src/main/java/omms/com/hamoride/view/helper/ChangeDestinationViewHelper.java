/*
 * Drives the screen for changing the destination station of the stored reservation, with a station
 * spinner, a map-select button, a confirm button and a notice area. Picking a spinner entry sends
 * /reserve/update/check, and the confirm button is enabled only when both stations come back
 * valid. Confirm sends /station/confirmation and, unless a station is off hours, opens a
 * confirmation dialog whose OK sends /reserve/update. Each server reply is handled in a
 * ServiceTask listener's onPostExecute, which closes the progress and alert dialogs and then shows
 * a result or an error dialog chosen by result code; code 98 leads to a login dialog.
 * buildUserInterface must run before invalidate, init or resetLabel, since those use the views it
 * binds, and invalidate needs a stored reservation.
 */
package omms.com.hamoride.view.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import omms.com.hamoride.BaseApplication;
import omms.com.hamoride.ChangeContainerFragment;
import omms.com.hamoride.LoginFragment;
import omms.com.hamoride.MainActivity;
import omms.com.hamoride.MapSelectFragment;
import omms.com.hamoride.R;
import omms.com.hamoride.ReserveInfoFragment;
import omms.com.hamoride.adapter.SpinnerAdapter;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.entity.AvailableStation;
import omms.com.hamoride.entity.NoticeMessageInfo;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.StationConfirmation;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.DateUtils;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;
import omms.com.hamoride.view.ReserveInfoView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 目的地の変更を行うためのヘルパークラスです。
 *
 */
public class ChangeDestinationViewHelper extends AbstractViewHelper implements
		AbstractViewHelper.IViewHelper, View.OnClickListener {

	/**
	 * タグ(ログ使用)
	 */
	public static final String TAG = "ChangeDestinationViewHelper";

	/**
	 * 注意メッセージ
	 */
	private String noticeMessage = "";

	/**
	 * ステーションスピナー
	 */
	private Spinner stationSpinner;

	/**
	 * Notice area. setNoticeMessage shows it with red text when there is a message and hides it
	 * otherwise. It starts hidden after buildUserInterface.
	 */
	private TextView errorMessageView;
	private LinearLayout errorArea;

	/**
	 * 戻るボタン
	 */
	private Button backButton;

	/**
	 * 地図選択ボタン
	 */
	private Button buttonDstMap;

	/**
	 * 確定ボタン
	 */
	private Button confirmButton;

	/**
	 * 予約内容
	 */
	private ReserveInfoView reserveInfo;

	/**
	 * 除外ステーションID
	 */
	private String exceptStationId;

	/**
	 * スピナーアダプター
	 */
	private ArrayAdapter<String> adapter;

	/**
	 * イベントリスナー位置切替画面リスナー
	 */
	private OnChangeReservationListener mListener;

	/**
	 * 変更後のステーションリスト
	 */
	private List<Station> mStations;

	/**
	 * 車種
	 */
	private int serviceType = 3;

	/** ラベル・ワードパック **/
	private LanguageManager languageManager = LanguageManager.getInstance();

	/**
	 * 位置切替ラベル
	 */
	private TextView changeLabel;

	/**
	 * Scrolled to the bottom by scrollToEnd whenever a notice is shown, so the notice area comes
	 * into view.
	 */
	private ScrollView mScrollView;

	/**
	 * Last response body from /reserve/update/check. resetNoticeMessage rebuilds the notice text
	 * from it after a relabel without calling the server again. It is overwritten even when the
	 * check fails.
	 */
	private JSONObject json;

	/**
	 * コンストラクタです。
	 */
	public ChangeDestinationViewHelper(Activity activity) {
		// Only stores the activity. No views exist until buildUserInterface runs, so every method
		// that touches the spinner, buttons or notice area must be called after it.
		this.activity = activity;
	}

	/**
	 * 「却下」ボタンが押されたときに呼び出されます。
	 */
	protected View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {

		// Cancels the change confirmation: closes any alert first, then the reservation dialog
		// found by its tag, if one is open.
		@Override
		public void onClick(View v) {
			// アラートダイアログを閉じる
			if(alertDialog != null) {
				alertDialog.dismiss();
			}

			// 予約情報表示画面を閉じる
			ReserveInfoFragment reserveInfoFragment = (ReserveInfoFragment) activity
					.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if(reserveInfoFragment != null)
				reserveInfoFragment.dismiss();
		}
	};

	/**
	 * アラートダイアログ 終了ボタン押下リスナーです。
	 */
	private View.OnClickListener clickAlertDialogFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ends the whole activity, not just the dialog.
			activity.finish();
		}
	};

	/**
	 * アラートダイアログ 閉じるボタンが押されたときに呼び出されます。
	 */
	private View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissAlertDialog();
		}
	};

	/**
	 * ステーション変更確認のエラー表示ダイアログを閉じる場合のクリックリスナーです。
	 */
	private View.OnClickListener dismissErrorDialogListener = new View.OnClickListener() {

		// Used for check errors that leave the chosen destination unusable, so the confirm button
		// is turned off before the dialog closes.
		@Override
		public void onClick(View v) {
			// 確定ボタンを無効にする
			setStatusConfirmButton(false);
			// ダイアログを閉じる
			dismissAlertDialog();
		}
	};

	/**
	 * セッションが切れている場合のダイアログ表示用クリックリスナーです。
	 */
	private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {
		// Reached after result code 98 from the check, confirmation or update call. A failure
		// while saving the login history is only logged, so the login dialog still opens. The tag
		// lookup keeps a second login dialog from stacking over one already shown.
		@Override
		public void onClick(View v) {
			// ダイアログを閉じる
			dismissAlertDialog();
			// ログイン履歴を保存
			try {
				AppModel.saveLoginHistory(activity.getApplicationContext());
			}catch(Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
			// ログイン画面を表示する
			FragmentManager fm = activity.getFragmentManager();
			if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
				LogUtils.d(TAG,"ログイン画面は既に表示中");
			} else {
				LoginFragment loginFragment = LoginFragment.newInstance(true);
				// Fragmentのリスナーを設定
				loginFragment.setLoginFragmentListener(loginListener);
				loginFragment.setOmmsFragmentListener(null);
				loginFragment.show(activity);
			}
		}
	};

	/**
	 * ログイン画面からの戻り処理を記述したリスナーです。
	 */
	private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {

		@Override
		public void onSuccessLogin(Bundle bundle) {
			// After re-login, the open reservation dialog is dropped and the container fragment
			// tagged changeContainerFragment is asked to invalidate its reservation, so the change
			// screen is rebuilt from fresh data.
			LogUtils.d(TAG,"loginListener.onSuccessLogin()");
			// ログイン画面からOKが戻された場合
			// 予約内容のダイアログを消す
			ReserveInfoFragment reserveInfoFragment = (ReserveInfoFragment) activity
					.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if(reserveInfoFragment != null) {
				reserveInfoFragment.dismiss();
			}

			// 画面の再初期化
			ChangeContainerFragment changeFragment = (ChangeContainerFragment) activity
					.getFragmentManager().findFragmentByTag("changeContainerFragment");
			if(changeFragment != null) {
				changeFragment.invalidateReservation();
			}
		}

		@Override
		public void onCancelLogin(Bundle bundle) {
			// Cancelling login sends the user to the logged-out home. The cast requires the
			// hosting activity to be a MainActivity.
			LogUtils.d(TAG,"loginListener.onCancelLogin()");
			// ログイン画面からキャンセルされた場合
			((MainActivity) activity).changeLogoutHome();
		}

	};

	/**
	 * 他のダイアログを閉じて選択したスピナーに紐づく目的地が選択可能かどうかをサーバに問い合わせるタスクのリスナーです。
	 */
	private ServiceTask.ServiceTaskListener checkDestValidationListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {
			// 処理なし
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// params must be reservation uid, destination station id and zone id, in that order,
			// matching the execute call in the spinner listener.
			List<ServiceManager.KeyValuePair> param = new ArrayList<ServiceManager.KeyValuePair>();
			param.add(new ServiceManager.KeyValuePair("reservation_id", params[0]));
			param.add(new ServiceManager.KeyValuePair("station_id_dst", params[1]));
			param.add(new ServiceManager.KeyValuePair("zone_id", params[2]));
			return ServiceManager.send(activity, "/reserve/update/check", param);
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			// Both the alert and the progress dialog are closed first, so only the outcome of this
			// check stays on screen.
			dismissAlertDialog();
			dismissProgress();
			// Stored in the field before branching, so resetNoticeMessage later reads this same
			// response.
			json = result.json;
			if(result.check()) {
				StringBuffer sb = new StringBuffer();
				Reservation rsv = AppModel.getEvReserveInfo(activity);
				String stationNameOrg = rsv.stationOrg.stationName;
				StationStatus orgStatus = getStationStatus(json, "station_org", stationNameOrg);
				// Origin notice text is collected only while the reservation has not started; a
				// started reservation contributes only the destination part.
				if(rsv.status != Reservation.STATUS_STARTED) {
					if(!TextUtils.isEmpty(orgStatus.noticeMessage)) {
						sb.append(orgStatus.noticeMessage);
					}
				}
				String stationNameDst = (String) stationSpinner.getSelectedItem();
				StationStatus dstStatus = getStationStatus(json, "station_dst", stationNameDst);
				// Example: origin A, spinner A, not started: only the origin notice is added. Once
				// started, the destination notice is added even when the destination is A.
				if(!stationNameOrg.equals(stationNameDst) || rsv.status == Reservation.STATUS_STARTED) {
					if(!TextUtils.isEmpty(dstStatus.noticeMessage)) {
						if(sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(dstStatus.noticeMessage);
					}
				}
				// getStationStatus marks flags 2 and 3 as invalid, so either station reporting one
				// of those keeps confirm disabled. The collected notice text is shown in both
				// branches, so a disabled button still shows the reason text.
				if(dstStatus != null && dstStatus.valid == true
						&& (orgStatus == null || (orgStatus != null && orgStatus.valid == true))) {
					setStatusConfirmButton(true);
					setNoticeMessage(sb.toString());
				} else {
					setStatusConfirmButton(false);
					setNoticeMessage(sb.toString());
				}
			} else {
				// エラー処理
				// エラーが発生した場合は、確定ボタンを押せないようにする
				try {
					int statusCode = AppModel.getResultCode(json);

					switch (statusCode) {
					// Code 30 clears the stored reservation. The dialog button returns to the
					// registration screen through onBackChangeRegisteredListener; if that listener
					// is unset, the button does nothing and the dialog stays open.
					case 30:
						AppModel.setEvReserveInfo(activity, null);
						View.OnClickListener pl = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(onBackChangeRegisteredListener != null) {
									dismissAlertDialog();
									onBackChangeRegisteredListener.backRegistered();
								}
							}
						};
						alertDialog = AlertManager.showErrorDialog(activity, result, pl);
						break;
					// Code 31 behaves like 30 but keeps the stored reservation.
					case 31:
						pl = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(onBackChangeRegisteredListener != null) {
									dismissAlertDialog();
									onBackChangeRegisteredListener.backRegistered();
								}
							}
						};
						alertDialog = AlertManager.showErrorDialog(activity,result,pl);
						break;
					// Code 43 shows the localized error_43 text instead of the server's message.
					// It closes through dismissErrorDialogListener, which turns confirm off.
					case 43:
						// 確定ボタンを押せないようにする
						alertDialog = AlertManager.show(
								activity,
								R.drawable.dg_alert,
								languageManager.getWord(
										activity.getApplicationContext(),
										activity.getString(R.string.error_title)),
								languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.error_43)),
								languageManager.getWord(
										activity.getApplicationContext(),
										activity.getString(R.string.lable_close)),
										dismissErrorDialogListener, null, null, null, null);
						break;
					case 98: // セッションタイムアウトエラー
						alertDialog = AlertManager.show(
								activity,
								R.drawable.dg_alert,
								languageManager.getWord(
										activity.getApplicationContext(),
										activity.getString(R.string.error_title)),
								languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.error_98)),
								languageManager.getWord(
										activity.getApplicationContext(),
										activity.getString(R.string.lable_close)),
										clickSessionLostDialog, null, null, null, null);
						break;
					// Code 99 and every other code use the generic error dialog built from the
					// response, and closing it also turns confirm off.
					case 99:
						// 確定ボタンを押せないようにする
						alertDialog = AlertManager.showErrorDialog(
								activity,
								result, dismissErrorDialogListener);
						break;
					default:
						// 確定ボタンを押せないようにする
						alertDialog = AlertManager.showErrorDialog(
								activity,
								result, dismissErrorDialogListener);
						break;
					}
				} catch (JSONException e) {
					// A body that cannot be read, whether through a JSON error or a null, has its
					// exception attached to the response before the generic error dialog is built
					// from it.
					LogUtils.printStackTrace(TAG, e);
					result.exception = e;
					// 確定ボタンを押せないようにする
					alertDialog = AlertManager.showErrorDialog(
							activity,
							result, dismissErrorDialogListener);

				} catch (NullPointerException e) {
					LogUtils.printStackTrace(TAG, e);
					result.exception = e;
					// 確定ボタンを押せないようにする
					alertDialog = AlertManager.showErrorDialog(
							activity,
							result, dismissErrorDialogListener);
				} finally {
					// If the app went to the background while the request ran, the dialog just
					// shown is closed again at once.
					if (((BaseApplication) activity.getApplication())
							.getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
						dismissAlertDialog();
					}
				}
			}
		}
	};

	/**
	 * 利用可能ステーションを取得して地図選択画面を表示するためのリスナーです。
	 */
	private ServiceTask.ServiceTaskListener filterstationListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {
			// 処理なし
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// 送信パラメーター設定
			List<ServiceManager.KeyValuePair> paramList = new ArrayList<ServiceManager.KeyValuePair>();
			// params are search_type and car_type. The map button sends "0" for both.
			paramList.add(new ServiceManager.KeyValuePair("search_type", params[0]));
			paramList.add(new ServiceManager.KeyValuePair("car_type", params[1]));
			return ServiceManager.send(activity, "/station/available/list", paramList);
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissAlertDialog();
			dismissProgress();
			JSONObject root = result.json;
			try {
				// リスポンスチェック
				if (result.check()) {
					// Copies each available entry's availableService onto the matching Station in
					// the map from getAllStationMap for service type 3. Ids missing from that map
					// are skipped.
					List<AvailableStation> availableStations = AppModel.getAvailableStations(root);
					HashMap<String, Station> stations = AppModel.getAllStationMap(activity, 3);
					for (int i = 0; i < availableStations.size(); i++) {
						// ステーションを利用可能駅リストから取得
						String stationId = availableStations.get(i).stationId;
						Station availableStation = stations.get(stationId);
						if (availableStation != null) {
							availableStation.available =availableStations.get(i).availableService;
						}
					}

					Reservation rsv = AppModel.getEvReserveInfo(activity);
					String stationOrgId = rsv.stationOrg.stationId;

					String station = root.toString();
					// The map screen receives the whole response body as a string, the origin
					// station id and the "DST" mode. It reports the choice back through
					// mapSelectStationListener.
					MapSelectFragment mapSelectFragment = MapSelectFragment.newInstance(TAG, "DST", stationOrgId, station);
					mapSelectFragment.setMapSelectStationListener(mapSelectStationListener);
					mapSelectFragment.show(activity);

				} else {
					// Error handling mirrors the check listener. The difference is that
					// dismissErrorDialogFilListener only closes the dialog and leaves the confirm
					// button untouched, and a timeout uses a login listener that just closes the
					// alert on success.
					int resultCode = AppModel.getResultCode(root);
					switch (resultCode) {
					case 98: // セッションタイムアウトエラー
							// ワーディングの取得
						alertDialog =  AlertManager.show(
								activity,
								R.drawable.dg_alert,
								languageManager.getWord(
										activity.getApplicationContext(),
										activity.getString(R.string.error_title)),
								languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.error_98)),
								languageManager.getWord(
										activity.getApplicationContext(),
										activity.getString(R.string.lable_close)),
								clickSessionLostDialogForAvailableCarStation, null, null, null, null);
						break;
					case 99:
						alertDialog = AlertManager.showErrorDialog(
								activity, result,
							dismissErrorDialogFilListener);
						break;
						// その他のエラー
					default:
						alertDialog = AlertManager.showErrorDialog(
								activity,
								result, dismissErrorDialogFilListener);
						break;
					}
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result,
						dismissErrorDialogFilListener);
			} catch (NullPointerException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result,
						dismissErrorDialogFilListener);
			} finally {
				if (((BaseApplication) activity.getApplication())
						.getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};

	/**
	 * ステーションフィルター画面を表示させる場合にセッションが切れている場合のダイアログ表示用クリックリスナーです。
	 */
	private View.OnClickListener clickSessionLostDialogForAvailableCarStation = new View.OnClickListener() {
		// Same flow as clickSessionLostDialog, but it uses loginForAvailableCarStationListener,
		// which on success only closes the alert instead of rebuilding the change screen.
		@Override
		public void onClick(View v) {
			// ダイアログを閉じる
			dismissAlertDialog();
			// ログイン履歴を保存
			try {
				AppModel.saveLoginHistory(activity);
			}catch(Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}

			FragmentManager fm = activity.getFragmentManager();
			if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
				LogUtils.d(TAG,"ログイン画面は既に表示中");
			} else {
				LoginFragment loginFragment = LoginFragment.newInstance(true);
				// Fragmentのリスナーを設定
				loginFragment.setLoginFragmentListener(loginForAvailableCarStationListener);
				loginFragment.setOmmsFragmentListener(null);
				loginFragment.show(activity);
			}
		}
	};

	/**
	 * 利用可能車両所在地でのログイン画面からの戻り処理を記述したリスナーです。
	 */
	private LoginFragment.LoginDialogListener loginForAvailableCarStationListener = new LoginFragment.LoginDialogListener() {

		@Override
		public void onSuccessLogin(Bundle bundle) {
			LogUtils.d(TAG,"loginListener.onSuccessLogin()");
			dismissAlertDialog();
		}

		@Override
		public void onCancelLogin(Bundle bundle) {
			LogUtils.d(TAG,"loginListener.onCancelLogin()");
			((MainActivity) activity).changeLogoutHome();
		}

	};

	/**
	 * ステーションフィルター画面を表示時にエラー表示ダイアログを閉じる場合のクリックリスナーです。
	 */
	private View.OnClickListener dismissErrorDialogFilListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissAlertDialog();
		}
	};

	/**
	 * 地図選択画面でステーションが選択されたときのリスナーです。
	 */
	private MapSelectFragment.MapSelectStationListener mapSelectStationListener = new MapSelectFragment.MapSelectStationListener() {
		@Override
		public void onSelectMapOrgStation(String stationId) {

		}
		@Override
		public void onSelectMapDstStation(String stationId) {

			// Maps the chosen id to a spinner entry in two steps: id to name through the station
			// list for the current serviceType, then name to adapter position. Example: id S5
			// named Foo sitting at adapter position 4 selects 4. An id or a name that is not found
			// falls back to the placeholder at 0. A null id leaves the spinner unchanged.
			List<Station> stations = AppModel.getStationList(activity, serviceType);
			if(stationId != null){
				boolean selectFlag = false;
				for(int i = 0; i < stations.size(); i++){
					Station station = stations.get(i);
					if(station.stationId.equals(stationId)){
						for(int j = 0; j < adapter.getCount(); j++){
							if(adapter.getItem(j).equals(station.stationName)){
								selectFlag = true;
								stationSpinner.setSelection(j);
								// 目的地を選ぶ
								break;
							}
						}
						// The outer loop stops at the first id match, whether or not a spinner
						// entry with that name was found.
						break;
					}
				}
				if(!selectFlag){
					stationSpinner.setSelection(0);
				}
			}

		}

		@Override
		public void onSelectMapCancel() {

		}
	};

	/**
	 * スピナーの選択イベントに応じた処理を定義します。
	 */
	private AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

		// Position 0 is the placeholder and only disables confirm. Any other position shows
		// progress and starts /reserve/update/check; that progress dialog is closed in
		// checkDestValidationListener.onPostExecute.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {

			// 「目的地変更」
			if (position != 0) { //先頭の項目はプレースフォルダを示す。
				showProgress();
				List<Station> stations = AppModel.getStationList(activity, serviceType);
				// Refreshes mStations, the destination list without the current destination.
				// resetLabel reads it as mStations.get(position - 1), relying on it following the
				// spinner order after the placeholder.
				mStations = AppModel.getDestinationStationList(activity, serviceType, exceptStationId);

				String selectedItemName = (String) stationSpinner
						.getSelectedItem();

				// The spinner holds names only, so the id is recovered by matching the name in the
				// full station list. If no name matches, null is sent as the destination id.
				String selectedStationId = null;
				for (Station station : stations) {
					if (selectedItemName.equals(station.stationName)) {
						selectedStationId = station.stationId;
						break;
					}
				}
				// サーバに選択したスピナーの駅に紐づく場所に目的地変更が可能かどうかを問い合わせる

				Reservation rsv = AppModel.getEvReserveInfo(activity);
				ServiceTask checkDstTask = new ServiceTask(
						checkDestValidationListener, activity);
				// Argument order must match doInBackground: reservation uid, destination id, zone
				// id.
				checkDstTask.execute(rsv.sharingUid, selectedStationId, AppModel.getZoneId(activity));
			} else { // スピナーがプレースフォルダのまま
				setStatusConfirmButton(false);
			}
		}
	};

	/**
	 * OKボタン押下後の処理
	 */
	private View.OnClickListener clickCompleteButtonListener = new View.OnClickListener() {

		// Closes the completion dialog and any alert, then hands control to the owner through
		// onChangeReservationView. mListener must already have been set by
		// setOnChangeDestinationViewListener.
		@Override
		public void onClick(View v) {
			// 予約情報を表示しているダイアログを閉じる
			ReserveInfoFragment reserveInfoFragment = (ReserveInfoFragment) activity
					.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if(reserveInfoFragment != null)
				reserveInfoFragment.dismiss();

			// エラーダイアログを閉じる
			dismissAlertDialog();

			// 位置変更表示画面の表示処理
			mListener.onChangeReservationView();
		}

	};

	/**
	 * サーバに問い合わせ、変更できたかを判定する変更リスナーです。
	 */
	private ServiceTask.ServiceTaskListener changeDestinationListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {
			// 処理なし
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// 送信パラメーター設定
			List<ServiceManager.KeyValuePair> paramList = new ArrayList<ServiceManager.KeyValuePair>();
			// Unlike the check call, the order here is destination id, zone id, reservation uid,
			// matching the execute call in positiveButtonListener.
			paramList.add(new ServiceManager.KeyValuePair("station_id_dst", params[0]));
			paramList.add(new ServiceManager.KeyValuePair("zone_id", params[1]));
			paramList.add(new ServiceManager.KeyValuePair("reservation_id", params[2]));

			return ServiceManager.send(activity, "/reserve/update", paramList);
		}

		@Override
		public void onPostExecute(ServiceResponse response) {
			dismissAlertDialog();
			try {
				dismissProgress();
				JSONObject json = response.json;
				// エラーコードを抽出
				int resultCode = AppModel.getResultCode(json);

				// Spinner position captured before any dialog opens. It is passed to the off-hours
				// and service-stop message builders for the destination side.
				int stationIdx = stationSpinner.getSelectedItemPosition();
				if (response.check()) {
					// 予約を取得し、予約状態を書きかえる
					AppModel.setEvReserveInfo(activity, json);
					// The success body is saved as the new stored reservation first and then read
					// back, so rsv already carries the changed destination.
					Reservation rsv = AppModel.getEvReserveInfo(activity);
					// 予約情報表示画面を表示
					ReserveInfoFragment reserveInfoFragment;
					int noticeFlag = AppModel.getNoticeFlag(json);
					StringBuilder stringBuilder = new StringBuilder();
					// Notices appear only when the response's notice flag is 1. The origin part
					// follows the same started and same-name rules as the check callback. Parts
					// are joined with a newline only when both exist: origin plus destination
					// notices give two lines, a destination notice alone gives one.
					if(noticeFlag == 1) {
						NoticeMessageInfo noticeMessageInfoOrg = AppModel.getNoticeMessageInfo(activity.getApplicationContext(),json, "notice_message_org");
						NoticeMessageInfo noticeMessageInfoDst = AppModel.getNoticeMessageInfo(activity.getApplicationContext(), json, "notice_message_dst");
						if (rsv.status != Reservation.STATUS_STARTED && !TextUtils.isEmpty(noticeMessageInfoOrg.noticeMessageKey)) {
							String warningMessageOrg = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfoOrg.noticeMessageKey);
							String warningTimeOrg = DateUtils.formatDateHHmmOS(activity.getApplicationContext(), noticeMessageInfoOrg.noticeMessageTime);
							// {%s1} becomes the station name and {%s2} the notice time formatted
							// by DateUtils.
							warningMessageOrg = warningMessageOrg.replace("{%s1}", rsv.stationOrg.stationName);
							warningMessageOrg = warningMessageOrg.replace("{%s2}", warningTimeOrg);
							stringBuilder.append(warningMessageOrg);
						}
						if((!rsv.stationOrg.stationName.equals(rsv.stationDst.stationName) || rsv.status == Reservation.STATUS_STARTED) && !TextUtils.isEmpty(noticeMessageInfoDst.noticeMessageKey)) {
							String warningMessageDst = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfoDst.noticeMessageKey);
							String warningTimeDst = DateUtils.formatDateHHmmOS(activity.getApplicationContext(), noticeMessageInfoDst.noticeMessageTime);
							warningMessageDst = warningMessageDst.replace("{%s1}", rsv.stationDst.stationName);
							warningMessageDst = warningMessageDst.replace("{%s2}", warningTimeDst);
							stringBuilder.append(stringBuilder.length() == 0? "": "\n");
							stringBuilder.append(warningMessageDst);
						}
					}
					String changeDstNoticeMessage = stringBuilder.toString();
					// Any earlier reservation dialog is closed before the completion dialog is
					// created, so only one is on screen.
					reserveInfoFragment = (ReserveInfoFragment) activity
							.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
					if(reserveInfoFragment != null)
						reserveInfoFragment.dismiss();

					// There are four dialog variants. A started reservation uses
					// showReserveUseEvInfo, otherwise showReserveChangeCompleteEvInfo is used,
					// each with or without the notice argument. All of them close through
					// clickCompleteButtonListener.
					if (rsv.status == Reservation.STATUS_STARTED) {
						if(!TextUtils.isEmpty(changeDstNoticeMessage)) {
							reserveInfoFragment = ReserveInfoFragment.showReserveUseEvInfo(activity,
									R.drawable.ic_action_arrow_back, activity
									.getString(R.string.change_confirm_dialog_title),
									languageManager
									.getWord(activity.getApplicationContext(),
											activity.getString(R.string.change_confirm_dialog_info_01)),
											rsv.sharingUid,
											rsv.carCode,
											rsv.startSoc,
											rsv.distance,
											rsv.stationOrg.stationName,
											rsv.stationDst.stationName,
											changeDstNoticeMessage,
											languageManager.getWord(activity
													.getApplicationContext(),
													activity.getString(R.string.lable_close)), clickCompleteButtonListener,
													null);
						}
						else {
							reserveInfoFragment = ReserveInfoFragment.showReserveUseEvInfo(activity,
									R.drawable.ic_action_arrow_back, activity
									.getString(R.string.change_confirm_dialog_title),
									languageManager
									.getWord(activity.getApplicationContext(),
											activity.getString(R.string.change_confirm_dialog_info_01)),
											rsv.sharingUid,
											rsv.carCode,
											rsv.startSoc,
											rsv.distance,
											rsv.stationOrg.stationName,
											rsv.stationDst.stationName,
											languageManager.getWord(activity
													.getApplicationContext(),
													activity.getString(R.string.lable_close)), clickCompleteButtonListener,
													null);
						}
					} else {
						if(!TextUtils.isEmpty(changeDstNoticeMessage)) {
							reserveInfoFragment = ReserveInfoFragment.showReserveChangeCompleteEvInfo(activity,
									R.drawable.ic_action_arrow_back, activity
									.getString(R.string.change_confirm_dialog_title),
									languageManager
									.getWord(activity.getApplicationContext(),
											activity.getString(R.string.change_confirm_dialog_info_01)),
											rsv.sharingUid,
											rsv.carCode,
											rsv.startSoc,
											rsv.distance,
											rsv.stationOrg.stationName,
											rsv.stationDst.stationName,
											changeDstNoticeMessage,
											true,
											languageManager.getWord(activity
													.getApplicationContext(),
													activity.getString(R.string.lable_close)), clickCompleteButtonListener,
													null);
						}
						else {
							reserveInfoFragment = ReserveInfoFragment.showReserveChangeCompleteEvInfo(activity,
									R.drawable.ic_action_arrow_back, activity
									.getString(R.string.change_confirm_dialog_title),
									languageManager
									.getWord(activity.getApplicationContext(),
											activity.getString(R.string.change_confirm_dialog_info_01)),
											rsv.sharingUid,
											rsv.carCode,
											rsv.startSoc,
											rsv.distance,
											rsv.stationOrg.stationName,
											rsv.stationDst.stationName,
											true,
											languageManager.getWord(activity
													.getApplicationContext(),
													activity.getString(R.string.lable_close)), clickCompleteButtonListener,
													null);
						}
					}
					// show is called once, for whichever variant was built above.
					reserveInfoFragment.show(activity);

				} else if (json != null && resultCode == 3) {
					// エラーダイアログ表示
					alertDialog = AlertManager
							.showErrorDialog(activity, response,
									dismissDialogClickListener);
				} else if (json != null && resultCode == 4) {
					// エラーダイアログ表示
					alertDialog = AlertManager
							.showErrorDialog(activity, response,
									dismissDialogClickListener);
				} else if (json != null && resultCode == 5) {
					// 前画面に戻る
					AppModel.setEvReserveInfo(activity, null);
					// エラーダイアログ表示
					alertDialog = AlertManager
							.showErrorDialog(activity, response,
									dismissDialogClickListener);
					// Code 5 clears the stored reservation and sends the owner back to the map
					// fragment right away, while the error dialog is still open.
					mListener.onBackMapFragment();
				} else if (json != null
						&& resultCode == 11) {
					// 配車ステーションが営業時間外です。
					Reservation rsv = AppModel.getEvReserveInfo(activity);
					// The off-hours and service-stop builders take the origin station id and the
					// spinner position, with -1 in the slot of the station not involved. Codes 11
					// and 15 name the origin; 12, 14, 16 and 41 name the destination; 13 and 17
					// name both.
					String message = OmmsAppUtils.buildStationTimeoutMessage(activity, rsv.stationOrg.stationId, -1, AppModel.getStationListExceptStation(activity,exceptStationId, serviceType));
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
							message,
							dismissDialogClickListener, null);
				} else if(json != null && resultCode == 12) {
					// 目的地ステーションが営業時間外です。
					String message = OmmsAppUtils.buildStationTimeoutMessage(activity, -1, stationIdx, AppModel.getStationListExceptStation(activity,exceptStationId, serviceType));
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
							message,
							dismissDialogClickListener, null);
				} else if(json != null && resultCode == 13) {
					// 配車ステーション・目的地ステーションが営業時間外です。
					Reservation rsv = AppModel.getEvReserveInfo(activity);
					String message = OmmsAppUtils.buildStationTimeoutMessage(activity, rsv.stationOrg.stationId, stationIdx, AppModel.getStationListExceptStation(activity,exceptStationId, serviceType));
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
							message,
							dismissDialogClickListener, null);
				} else if(json != null && resultCode == 14) {
					// 目的地ステーションが営業時間外です。
					String message = OmmsAppUtils.buildStationTimeoutMessage(activity, -1, stationSpinner.getSelectedItemPosition(), AppModel.getStationListExceptStation(activity,exceptStationId, serviceType));
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
							message,
							dismissDialogClickListener, null);
				} else if (json != null
						&& resultCode == 15) {
					// 配車ステーションがサービス停止中です。
					Reservation rsv = AppModel.getEvReserveInfo(activity);
					String message = OmmsAppUtils.buildStationServiceStopMessage(activity, rsv.stationOrg.stationId, -1, AppModel.getStationListExceptStation(activity,exceptStationId, serviceType));
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
							message,
							dismissDialogClickListener, null);
				} else if(json != null && resultCode == 16) {
					// 目的地ステーションがサービス停止中です。
					String message = OmmsAppUtils.buildStationServiceStopMessage(activity, -1, stationIdx, AppModel.getStationListExceptStation(activity,exceptStationId, serviceType));
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
							message,
							dismissDialogClickListener, null);
				} else if(json != null && resultCode == 17) {
					// 配車ステーション・目的地ステーションがサービス停止中です。
					Reservation rsv = AppModel.getEvReserveInfo(activity);
					String message = OmmsAppUtils.buildStationServiceStopMessage(activity, rsv.stationOrg.stationId, stationIdx, AppModel.getStationListExceptStation(activity,exceptStationId, serviceType));
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
							message,
							dismissDialogClickListener, null);
				}
				else if(json != null && resultCode == 41) {
					// ステーションが貸し出し準備中の旨を表示
					String message = OmmsAppUtils.buildStationInPreparationMessage(activity, -1, stationIdx, AppModel.getStationListExceptStation(activity,exceptStationId, serviceType));
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
							message,
							dismissDialogClickListener, null);
				} else if (json != null && resultCode == 98) {
					alertDialog = AlertManager.show(
							activity,
							R.drawable.dg_alert,
							languageManager.getWord(
									activity.getApplicationContext(),
									activity.getString(R.string.error_title)),
							languageManager.getWord(
									activity.getApplicationContext(),
									activity.getString(R.string.error_98)),
							languageManager.getWord(
									activity.getApplicationContext(),
									activity.getString(R.string.lable_close)),
							clickSessionLostDialog, null, null, null, null);
				} else {
					// その他のエラー
					// エラーダイアログ表示
					alertDialog = AlertManager
							.showErrorDialog(activity, response,
									dismissDialogClickListener);
				}
			} catch (Exception e) {
				// Any exception thrown while handling the reply ends in the generic error dialog,
				// with the exception attached to the response.
				response.exception = e;
				// エラーダイアログ表示
				alertDialog = AlertManager
						.showErrorDialog(activity, response,
								dismissDialogClickListener);

			} finally {
				// Same background check as the other listeners: a dialog raised while the app is
				// in the background is closed immediately.
				if (((BaseApplication) activity.getApplication())
						.getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};

	/**
	 * 確認ダイアログOKボタン押下時のイベントに応じた処理です。
	 */
	private View.OnClickListener positiveButtonListener = new View.OnClickListener() {

		// OK ボタン押下処理
		@Override
		public void onClick(View v) {

			// OK on the confirmation dialog closes it and any alert, resolves the selected name to
			// an id as the spinner listener does, then sends /reserve/update. The progress shown
			// here is closed in changeDestinationListener.
			dismissAlertDialog();

			ReserveInfoFragment reserveInfoFragment = (ReserveInfoFragment) activity
					.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if(reserveInfoFragment != null)
				reserveInfoFragment.dismiss();

			showProgress();
			List<Station> stations = AppModel.getStationList(activity, serviceType);

			String selectedItemName = (String) stationSpinner.getSelectedItem();

			String selectedStationId = null;
			for (Station station : stations) {
				if (selectedItemName.equals(station.stationName)) {
					selectedStationId = station.stationId;
					break;
				}
			}

			Reservation rsv = AppModel.getEvReserveInfo(activity);

			ServiceTask changeDstConfirmTask = new ServiceTask(
					changeDestinationListener, activity);
			changeDstConfirmTask.execute(selectedStationId, AppModel.getZoneId(activity), rsv.sharingUid);
		}
	};

	/**
	 * ステーションの営業時間内の変更を行うための事前確認のリスナーです。
	 */
	private ServiceTask.ServiceTaskListener checkOpenStationTaskListener = new ServiceTask.ServiceTaskListener() {

		// Ids sent with the last request, saved in doInBackground so that onPostExecute can look
		// up the station names for its messages.
		private String stationIdOrg = "";
		private String stationIdDst = "";

		@Override
		public void onPreExecute() {
			// 処理なし
		}

		@Override
		public ServiceResponse doInBackground(String... params) {

			// 送信パラメーター設定
			List<ServiceManager.KeyValuePair> paramList = new ArrayList<ServiceManager.KeyValuePair>();
			paramList.add(new ServiceManager.KeyValuePair("station_id_org", params[0]));stationIdOrg = params[0];
			paramList.add(new ServiceManager.KeyValuePair("station_id_dst", params[1]));stationIdDst = params[1];
			paramList.add(new ServiceManager.KeyValuePair("zone_id", params[2]));
			return ServiceManager.send(activity, "/station/confirmation", paramList);
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissAlertDialog();
			dismissProgress();
			// A null response shows nothing further; the progress and alert dialogs have already
			// been closed just above.
			if (result != null) {
				JSONObject json = result.json;
				try {
					if (result.check()) {
						StationConfirmation confirmation = AppModel.getStationConfirmation(activity.getApplicationContext(), json);
						// Names are looked up with service type 3, whatever the reservation's
						// serviceType is.
						String stationNameOrg = AppModel.getStationName(stationIdOrg, activity.getApplicationContext(), 3);
						String stationNameDst = AppModel.getStationName(stationIdDst, activity.getApplicationContext(), 3);
						// Flag 2 on either station blocks the change with an error dialog.
						// Otherwise any flag 1 notices become a warning inside the confirmation
						// dialog, and the user decides with OK or back.
						if (confirmation.noticeFlagOrg == 2 || confirmation.noticeFlagDst == 2) {
							String errorMessage = getOffHoursErrorMessage(activity, confirmation, stationNameOrg, stationNameDst);
							alertDialog = AlertManager.show(
									activity,
									R.drawable.dg_alert,
									languageManager.getWord(
											activity.getApplicationContext(),
											activity.getString(R.string.error_title)),
									errorMessage,
									dismissDialogClickListener, null);
						}
						else {
							Reservation rsv = AppModel.getEvReserveInfo(activity);
							// isStarted suppresses the origin warning and lets the destination
							// warning through even when both names match.
							Boolean isStarted = (rsv.status == Reservation.STATUS_STARTED);
							String warningMessage = getJustBeforeCloseWarningMessage(activity, confirmation, stationNameOrg, stationNameDst, isStarted);
							// The destination shown is the spinner's current name. The OK and back
							// listeners are passed through getWrapOnClickListener together with
							// confirmButton.
							ReserveInfoFragment fragment = ReserveInfoFragment.showReserveInfo(activity,
									R.drawable.ic_action_arrow_back,
									activity.getString(R.string.change_dialog_title),
									languageManager
									.getWord(activity.getApplicationContext(),
											activity.getString(R.string.change_dialog_info_01)),
											rsv.sharingUid,
											rsv.carCode,
											rsv.startSoc,
											rsv.distance,
											rsv.stationOrg.stationName,
											(String) stationSpinner.getSelectedItem(),
											warningMessage,
											false,
											getWrapOnClickListener(positiveButtonListener,
													confirmButton), getWrapOnClickListener(negativeButtonClickListener,
															confirmButton));
							fragment.show(activity);
						}

					} else {
						// エラーの場合
						int resultCode = AppModel.getResultCode(json);
						switch (resultCode) {
						case 98: // セッションタイムアウトエラー
							// ワーディングの取得
							alertDialog = AlertManager.show(
									activity,
									R.drawable.dg_alert,
									languageManager.getWord(
											activity.getApplicationContext(),
											activity.getString(R.string.error_title)),
									languageManager.getWord(activity.getApplicationContext(),
											activity.getString(R.string.error_98)),
									languageManager.getWord(
											activity.getApplicationContext(),
											activity.getString(R.string.lable_close)),
											clickSessionLostDialog, null, null, null, null);
							// These dialogs are also shown explicitly after AlertManager returns
							// them.
							alertDialog.show();
							break;

						case 99:
							alertDialog = AlertManager.showErrorDialog(
									activity, result,
									dismissDialogClickListener);
							alertDialog.show();
							break;

							// その他のエラー
						default:
							alertDialog = AlertManager.showErrorDialog(
									activity, result,
									dismissDialogClickListener);
							alertDialog.show();
							break;
						}
					}

				} catch (JSONException e) {
					LogUtils.printStackTrace(TAG, e);
					result.exception = e;
					alertDialog = AlertManager.showErrorDialog(activity, result,
							dismissDialogClickListener);
					alertDialog.show();
				} catch (NullPointerException e) {
					LogUtils.printStackTrace(TAG, e);
					result.exception = e;
					alertDialog = AlertManager.showErrorDialog(activity, result,
							dismissDialogClickListener);
					alertDialog.show();
				}
			}
		}

		// Joins flag 2 messages: the origin's first, then the destination's when its name differs
		// from the origin's. Example: both flag 2 with different names gives "org\ndst", and the
		// same name gives only the origin part. Returns "" when nothing applies or anything
		// throws.
		private String getOffHoursErrorMessage(
				Activity activity, StationConfirmation confirmation,
				String stationNameOrg, String stationNameDst) {
			String message = "";
			try {
				if (confirmation.noticeFlagOrg == 2) {
					String tmp = getPartNoticeMessage(activity, confirmation.noticeMessageOrgKey, stationNameOrg);
					if (!tmp.isEmpty()) {
						message = tmp;
					}
				}
				if (!stationNameOrg.equals(stationNameDst)
						&& confirmation.noticeFlagDst == 2) {
					String tmp = getPartNoticeMessage(activity, confirmation.noticeMessageDstKey, stationNameDst);
					if (!tmp.isEmpty()) {
						if (!message.isEmpty()) {
							message += "\n";
						}
						message += tmp;
					}
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
				message = "";
			}
			return message;
		}

		// Joins flag 1 warnings. The origin part is added only when not started. The destination
		// part is added when started, or when not started and the names differ. Returns null, not
		// "", when nothing was added or on an exception, and that null is what the confirmation
		// dialog receives.
		private String getJustBeforeCloseWarningMessage(
				Activity activity, StationConfirmation confirmation,
				String stationNameOrg, String stationNameDst, boolean isStarted) {
			String message = null;
			try {
				if (confirmation.noticeFlagOrg == 1 && !isStarted) {
					String tmp = getPartNoticeMessage(activity, confirmation.noticeMessageOrgKey, stationNameOrg);
					if (!tmp.isEmpty()) {
						message = tmp;
					}
				}
				// Example: started, same names, destination flag 1: the destination warning is
				// added. Not started, same names: it is skipped.
				if (((!isStarted && !stationNameOrg.equals(stationNameDst)  && confirmation.noticeFlagDst == 1)) || (isStarted && confirmation.noticeFlagDst == 1)) {
					String tmp = getPartNoticeMessage(activity, confirmation.noticeMessageDstKey, stationNameDst);
					if (!tmp.isEmpty()) {
						// A null message means there is no origin part, so no separator is written
						// before the destination part.
						if (message != null) {
							message += "\n";
						} else {
							message = "";
						}
						message += tmp;
					}
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
				return null;
			}
			return message;
		}

		// Looks up the localized text for the key and fills {%s1} with the station name. {%s2} is
		// filled only when a time is present; otherwise the placeholder stays in the text. Any
		// failure returns "", which callers treat as no message.
		private String getPartNoticeMessage(Activity activity, NoticeMessageInfo noticeMessageInfo, String stationName) {
			String message = "";
			try {
				message = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfo.noticeMessageKey);
				message = message.replace("{%s1}", stationName);
				if (!TextUtils.isEmpty(noticeMessageInfo.noticeMessageTime)) {
					String warningTime = DateUtils.formatDateHHmmOS(activity.getApplicationContext(), noticeMessageInfo.noticeMessageTime);
					message = message.replace("{%s2}", warningTime);
				}
			} catch(Exception e) {
				LogUtils.printStackTrace(TAG, e);
				return "";
			}
			return message;
		}

	};

	/**
	 * 変更登録画面へ戻るためのリスナーです。
	 */
	private OnBackChangeRegisteredListener onBackChangeRegisteredListener;

	/**
	 * onBackChangeRegisteredListenerを外部から設定します。
	 */
	public void setOnBackChangeRegisteredListener(OnBackChangeRegisteredListener listener) {
		// Needed for result codes 30 and 31 of the check; without it, their dialog buttons do
		// nothing.
		this.onBackChangeRegisteredListener = listener;
	}

	@Override
	public View buildUserInterface() {
		// Inflates the layout, labels the views through LanguageManager and wires the listeners.
		// Confirm starts disabled and the notice area hidden. The spinner adapter stays empty
		// until invalidate fills it.
		LogUtils.d(TAG,"builduser");

		// Viewの設定
		View view = this.activity.getLayoutInflater().inflate(
				R.layout.change_destination, null);

		mScrollView = (ScrollView)view.findViewById(R.id.scroll_view);

		// 戻るボタン
		backButton = (Button) view.findViewById(R.id.change_back_button);
		backButton.setText(languageManager.getWord(
				activity.getApplicationContext(),
				activity.getString(R.string.lable_back)));

		// 目的地を変更するボタン
		confirmButton = (Button) view.findViewById(R.id.change_confirm_button);
		confirmButton.setText(languageManager.getWord(
				activity.getApplicationContext(),
				activity.getString(R.string.lable_confirm)));
		stationSpinner = (Spinner) view.findViewById(R.id.station_spinner);

		// This helper handles the back, confirm and map clicks itself, in onClick, by comparing
		// the clicked view.
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		// 初期状態では無効
		setStatusConfirmButton(false);

		changeLabel = (TextView) view.findViewById(R.id.change_label_change);
		changeLabel.setText(languageManager.getWord(
				activity.getApplicationContext(),
				activity.getString(R.string.change_label_change)));

		adapter = new SpinnerAdapter(activity,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		stationSpinner.setAdapter(adapter);
		stationSpinner.setOnItemSelectedListener(spinnerItemSelectedListener);

		// 位置変更内容を表示する領域
		reserveInfo = (ReserveInfoView) view.findViewById(R.id.reserve_info);

		errorArea = (LinearLayout) view.findViewById(R.id.error_area);
		errorArea.setVisibility(View.GONE);
		errorMessageView = (TextView) view.findViewById(R.id.error_message);

		// 目的地地図選択ボタン
		buttonDstMap = (Button)view.findViewById(R.id.button_dst_map);
		buttonDstMap.setText(languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.label_map_select)));
		buttonDstMap.setOnClickListener(this);

		return view;
	}

	/**
	 * 位置変更ラベルのリセット
	 */
	public void resetLabel() {
		// Reapplies the localized labels, then rebuilds the spinner through invalidate and tries
		// to keep the previously chosen destination.
		backButton.setText(languageManager.getWord(
				activity.getApplicationContext(),
				activity.getString(R.string.lable_back)));

		confirmButton.setText(languageManager.getWord(
				activity.getApplicationContext(),
				activity.getString(R.string.lable_confirm)));

		buttonDstMap.setText(languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.label_map_select)));

		changeLabel.setText(languageManager.getWord(
				activity.getApplicationContext(),
				activity.getString(R.string.change_label_change)));

		Reservation rsv = AppModel.getEvReserveInfo(activity);
		if(rsv != null) {
			// Position read before invalidate refills the adapter, because the refill can change
			// which station sits at each position.
			int stationIndex = stationSpinner.getSelectedItemPosition();
			// 車種を決める
			invalidate();
			// スピナーをプレースホルダに設定
			stationSpinner.setSelection(0, false);
			Boolean isStationDstSelected = false;
			// Example: previous position 3 maps to mStations.get(2). If that id is at index 5 in
			// the fresh destination list, position 6 is selected, one past the placeholder. If it
			// is not found, the placeholder stays and only the origin notice is rebuilt. When
			// mStations is null or the position was 0, the notice is left as it was.
			if(mStations != null && stationIndex > 0) {
				List<Station> stations = AppModel.getDestinationStationList(activity, serviceType, exceptStationId);
				for(int i = 0; i < stations.size(); i++) {
					if(mStations.get(stationIndex - 1).stationId.equals(stations.get(i).stationId)) {
						stationSpinner.setSelection(i + 1, false);
						isStationDstSelected = true;
						break;
					}
				}
				resetNoticeMessage(isStationDstSelected);
			}
		}
	}

	/**
	 * Rebuilds the notice area from the cached check response. As in the check callback, the
	 * origin notice is not added once the reservation has started (status 12). The destination
	 * notice is added only when a destination is still selected.
	 */
	public void resetNoticeMessage(Boolean isStationDstSelected) {
		StringBuffer sb = new StringBuffer();
		Reservation rsv = AppModel.getEvReserveInfo(activity);
		String stationNameOrg = rsv.stationOrg.stationName;
		StationStatus orgStatus = getStationStatus(json, "station_org", stationNameOrg);
		if(rsv.status != Reservation.STATUS_STARTED && !TextUtils.isEmpty(orgStatus.noticeMessage)) {
			sb.append(orgStatus.noticeMessage);
		}
		if(isStationDstSelected) {
			String stationNameDst = (String) stationSpinner.getSelectedItem();
			StationStatus dstStatus = getStationStatus(json, "station_dst", stationNameDst);
			// Unlike the check callback, the destination notice here is not skipped when its name
			// equals the origin's.
			if(!TextUtils.isEmpty(dstStatus.noticeMessage)) {
				if(sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(dstStatus.noticeMessage);
			}
		}
		setNoticeMessage(sb.toString());
	}

	/**
	 * リスナーを設定します。
	 */
	public void setOnChangeDestinationViewListener(
			AbstractViewHelper.OnChangeReservationListener listener) {
		// Required before back, completion or code 5 handling, which all call it without a null
		// check.
		mListener = listener;
	}

	/**
	 * ビューの初期化処理です。
	 */
	public void init() {
		// スピナーをプレースホルダに戻す
		stationSpinner.setSelection(0);

		// エラー表示エリアをクリアする
		if(errorArea != null) {
			errorArea.setVisibility(View.GONE);
		}
	}

	/**
	 * 予約内容に応じて表示を更新します。
	 */
	public void invalidate() {
		// 自分の予約に対しての車の種類情報を取得しアダプターを再設定
		serviceType = 3;
		// serviceType starts at 3 and becomes 2 only for carType 2. It selects which station list
		// fills the spinner and which lists the selection, map and message code read. A stored
		// reservation is required here.
		Reservation rsv = AppModel.getEvReserveInfo(activity);
		if (rsv.carType == 2) {
			serviceType = 2;
		}

		// スピナーにステーションリストをセットする
		AppModel.setEvChangeStationAdapterData(activity, adapter,languageManager
				.getWord(activity.getApplicationContext(),
						activity.getString(R.string.favorite_select)), serviceType);

		// 説明書きを表示
		reserveInfo.setReservation();

		// The current destination id is recorded after the adapter is filled. The spinner listener
		// leaves it out of mStations, and the error message builders leave it out of their lists.
		exceptStationId = rsv.stationDst.stationId;
	}

	// 変更確定ボタンの有効・無効を切り替える
	private void setStatusConfirmButton(boolean enable) {

		// Uses clickable and the background rather than enabled, so it does not clash with the
		// brief enabled-off state set in onClick.
		if ( enable) {
			confirmButton.setClickable(true);
			confirmButton.setBackgroundResource(R.drawable.orange_button_stateful);
		} else {
			confirmButton.setClickable(false);
			confirmButton.setBackgroundResource(R.drawable.disable_button_stateful);
		}
	}

	@Override
	public void onClick(View v) {
		ServiceTask task;
		if (v.equals(confirmButton)) {
			// 2重押下抑止のため一時的にボタンを無効化
			confirmButton.setEnabled(false);
			// Confirm is disabled for 100 ms against double taps. Re-enabling only sets enabled,
			// leaving clickable as setStatusConfirmButton last set it.
			activateButton(100, confirmButton); //再有効化
			Reservation rsv = AppModel.getEvReserveInfo(activity);
			ReserveInfoFragment reserveInfoFragment = (ReserveInfoFragment) activity
					.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if(reserveInfoFragment != null)
				reserveInfoFragment.dismiss();

			List<Station> stations = AppModel.getStationList(activity, serviceType);
			String selectedItemName = (String) stationSpinner
					.getSelectedItem();

			String selectedStationId = null;
			for (Station station : stations) {
				if (selectedItemName.equals(station.stationName)) {
					selectedStationId = station.stationId;
					break;
				}
			}

			showProgress();
			task = new ServiceTask(checkOpenStationTaskListener, activity);
			// Sends origin id, destination id and zone id to /station/confirmation. The progress
			// shown just above is closed in checkOpenStationTaskListener.
			task.execute(rsv.stationOrg.stationId,selectedStationId, AppModel.getZoneId(activity));

		} else if (v.equals(backButton)) {

			// Back hands control to the owner without any server call.
			mListener.onChangeReservationView();

		} else if (v.equals(buttonDstMap)){
			LogUtils.d(TAG,"目的地ステーション選択画面へ遷移");
			showProgress();
			// Map selection first fetches the available stations, and the map screen opens only
			// after that reply arrives.
			task = new ServiceTask(filterstationListener, activity);
			// 実行
			task.execute("0", "0");
		}
	}

	/**
	 * 画面を最後までスクロールさせるルーチンです。
	 */
	private void scrollToEnd() {
		if (mScrollView != null) {
			// Posted so the scroll runs after the newly shown notice has been laid out; scrolling
			// at once would use the old content height.
			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Turns one station block of the check response into validity plus text. Flag 1 is valid, with
	 * name and formatted time filled in. Flag 2 or 3 is invalid, with only the name filled in. Any
	 * other flag is valid with an empty message. A JSONException leaves the defaults: invalid with
	 * a null message, which TextUtils.isEmpty treats as no text.
	 */
	private StationStatus getStationStatus(JSONObject json, String jsonKey, String stationName) {
		StationStatus status = new StationStatus();
		try {
			int flag = AppModel.getNoticeFlag(json, jsonKey);
			NoticeMessageInfo noticeMessageInfo = getNoticeMessageInfo(json, jsonKey);
			if (flag == 1) {
				String warningMessage = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfo.noticeMessageKey);
				String warningTimeOrg = DateUtils.formatDateHHmmOS(activity.getApplicationContext(), noticeMessageInfo.noticeMessageTime);
				warningMessage = warningMessage.replace("{%s1}", stationName);
				warningMessage = warningMessage.replace("{%s2}", warningTimeOrg);
				status.valid = true;
				status.noticeMessage = warningMessage;
			} else if (flag != 2 && flag != 3) {
				status.valid = true;
				status.noticeMessage = "";
			} else {
				String warningMessage = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfo.noticeMessageKey);
				warningMessage = warningMessage.replace("{%s1}", stationName);
				status.valid = false;
				status.noticeMessage = warningMessage;
			}
		} catch (JSONException e) {
			LogUtils.printStackTrace(TAG, e);
		}
		return status;
	}

	/**
	 * Returns an empty NoticeMessageInfo when the body is null, lacks the key or cannot be read,
	 * so callers always receive an object.
	 */
	private NoticeMessageInfo getNoticeMessageInfo(JSONObject json, String jsonKey) {
		NoticeMessageInfo noticeMessageInfo = new NoticeMessageInfo();
		try {
			if(json != null && json.has(jsonKey)) {
				JSONObject noticeMessageInfoJson = json.getJSONObject(jsonKey);
				noticeMessageInfo = AppModel.getNoticeMessageInfo(activity.getApplicationContext(), noticeMessageInfoJson, "notice_message_key");
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(TAG, e);
		}
		return noticeMessageInfo;
	}

	/**
	 * A null or empty message hides the area. Otherwise the message is shown in red on a blue
	 * background and scrolled into view.
	 */
	private void setNoticeMessage(String message) {
		if(!TextUtils.isEmpty(message)) {
			errorArea.setVisibility(View.VISIBLE);
			errorMessageView.setVisibility(View.VISIBLE);
			errorMessageView.setText(message);
			errorMessageView.setTextColor(activity.getResources().getColor(R.color.text_red));
			errorArea.setBackgroundResource(R.color.background_blue_2);
			scrollToEnd();
		} else {
			errorArea.setVisibility(View.GONE);
			errorMessageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 一定時間後にボタンを再度有効化するメソッドです。
	 */
	private void activateButton(long time, final View view) {
		// The Handler binds to the calling thread's looper, here the UI thread from onClick, so
		// the re-enable runs on that thread after time milliseconds.
		Handler h1 = new Handler();
		h1.postDelayed(new Runnable() {
			public void run() {
				if(view != null)
					view.setEnabled(true);
			}
		}, time);
	}

	/**
	 * エラーエリアの初期表示パラメータの設定です。
	 */
	private void initErrorArea() {
		// Full width and content height, with a 50 pixel top margin; setMargins takes pixels, not
		// density units.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		errorArea.setBackgroundResource(R.color.background_blue_2);
		params.setMargins(0, 50, 0, 0);
		errorArea.setLayoutParams(params);
	}

	/**
	 * Gives the owner the dialog this helper last stored. clearAlartDialog drops the reference
	 * without dismissing the dialog.
	 */
	public Dialog getAlertDialog() {
		return alertDialog;
	}

	public void clearAlartDialog() {
		this.alertDialog  = null;
	}

	class StationStatus {
		/**
		 * Defaults are invalid with no message, which is what getStationStatus returns when
		 * reading the flag fails.
		 */
		public StationStatus() {
			noticeMessage = null;
			valid = false;
		}
		public String noticeMessage;
		public boolean valid;
	}

	/**
	 * 変更登録画面へ戻る際に呼び出されるリスナーです。
	 *
	 */
	public interface OnBackChangeRegisteredListener {
		/**
		 * Called from the button of the code 30 and 31 dialogs of the destination check.
		 */
		void backRegistered();
	}
}
