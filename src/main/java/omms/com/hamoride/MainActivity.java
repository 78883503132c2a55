/*
 * Hosts the app's main screen: a map fragment that is always present, plus use and change
 * fragments that exist only while a user is logged in, switched by a three-tab TabLayout and a
 * left drawer menu. buildMainActivity rebuilds the action bar, drawer menu, tabs and beacon status
 * strip from the login state, and it runs from onCreate, onStart, login success or cancel, and
 * logout. Server work goes through ServiceTask listeners: doInBackground builds key-value
 * parameters for a service path, and onPostExecute reports the result through the one shared
 * alertDialog. Beacon broadcast messages recolour the station and car status views and pass car
 * touches to the use fragment. Each return to the foreground makes onResume start a chain: a
 * global config fetch, then a language file download, then a reservation refresh.
 */
package omms.com.hamoride;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.abidarma.android.ble.beacon.BeaconRegion;

import omms.com.hamoride.adapter.SpinnerAdapter;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.beacon.BackgroundBeaconService;
import omms.com.hamoride.beacon.BeaconApplication;
import omms.com.hamoride.beacon.BeaconBroadcastReceiver;
import omms.com.hamoride.beacon.BeaconIntentService;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.entity.BeaconInfo;
import omms.com.hamoride.entity.Favorite;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.UrgentMessage;
import omms.com.hamoride.entity.Zone;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.DispLanguage;
import omms.com.hamoride.language.LanguageDownloadTask;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.language.LanguageUtil;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceManager.KeyValuePair;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.service.ServiceTask.ServiceTaskListener;
import omms.com.hamoride.utils.DateFormatDataUtil;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * alertDialog, the progress helpers, isAlertShowing, dismissAlertDialog and
 * negativeButtonClickListener are inherited, and every dialog opened here is stored in that single
 * alertDialog reference. A listener that dismisses alertDialog therefore closes whichever dialog
 * was opened last.
 */
public class MainActivity extends BaseActivity {

	public final static String TAG = MainActivity.class.getSimpleName();

	// Bluetoothの設定画面表示確認後のActivity戻り受け取り時の判別用 
	private static final int BLUETOOTH_SETTINGS = 99;

	// タブインデックス
	public static final int TAB_HOME = 0;
	/**
	 * These indexes follow the order in which addTabActionBar creates tabs, so index 1 carries the
	 * tag useContainerFragment and index 2 the tag changeContainerFragment.
	 */
	public static final int TAB_USE = 1;
	public static final int TAB_CHANGE = 2;

	/**
	 * The anonymous listeners below pass self where the activity is needed, because inside them
	 * this refers to the listener object.
	 */
	private final MainActivity self = this;

	// 画面
	private MapViewerFragment mMapViewerFragment = null;
	/**
	 * Several callbacks look this up again by the tag useContainerFragment. After a logged-out
	 * build it can still refer to an instance that setupFragments removed.
	 */
	private UseContainerFragment useContainerFragment;
	private ChangeContainerFragment changeContainerFragment;

	// 表示中フラグメント
	private Fragment mVisible = null;

	// アクセストークン確認結果
	private JSONObject tokenJson = null;

	/**
	 * Sent as confirm_access_token_flag when the reservation menu item calls refreshPreserve.
	 * refreshPreserveTaskListener then checks the response's confirm_access_token_info if it is
	 * present.
	 */
	private static final String CONFIRM_ACCESS_TOKEN_EXECUTE = "1";

	// タブ
	private boolean showTabLayout = false;
	/**
	 * buildMainActivity fills this from the tab_menu_label array and then overwrites the TAB_HOME,
	 * TAB_USE and TAB_CHANGE entries with translated words. Its length decides how many tabs
	 * addTabActionBar creates, and reloadLabel rewrites the same three entries.
	 */
	public String[] tabMenuLabels;

	/**
	 * Counts tab selections made in code through showFragmentTab. Each of the getActionName
	 * helpers consumes one count and returns an empty name, so analytics events fire only for real
	 * taps. Example: showFragmentTab(TAB_USE) raises it to 1; the delayed select reaches
	 * onTabSelected; getActionNameReservation lowers it to 0 and no event is sent.
	 */
	private int mTabSelectedCnt = 0;

	// 表示状態
	private boolean mActivityEnable = false;

	private TabLayout mTabLayout;

	/* 多言語対応用 */
	private LanguageManager languageManager = LanguageManager.getInstance();

	// GoogleAnalytics用
	private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

	/**
	 * Set only on the path of initialLanguageInfo that needs no download.
	 * refreshReserveTaskListener then sends one Home screen hit, if the user is logged in without
	 * a reservation, and clears the flag.
	 */
	public boolean sendHomeScreentrackingFlag = false;

	/**
	 * Set to true when the use tab is selected and to false when it is reselected. It is public so
	 * that code outside this class can read it.
	 */
	public boolean sendVehicleReservationScreenTrackingFrag = false;

	/**
	 * エラーダイアログボタンクリック時リスナ
	 */
	private View.OnClickListener errorDialogClickListener = new View.OnClickListener() {
		// Shared close action for error dialogs. It closes the dialog, then sends the screen hit
		// for the visible tab again so analytics go back to the screen underneath.
		@Override
		public void onClick(View v) {
			// エラーダイアログ閉じる
			if (isAlertShowing()) {
				alertDialog.dismiss();
			}
			self.sendScreenTracking();
		}
	};

	/**
	 * セッション切れ時リスナ
	 */
	private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {
		// Used for result code 98. The login history is saved before the login screen opens; if
		// saving throws, the exception is only logged and login still opens.
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
			try {
				// ログイン履歴保存
				AppModel.saveLoginHistory(self);
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
			showLoginFragment(true);
		}
	};

	/**
	 * アクセストークン確認でのセッション切れ時リスナ
	 */
	private View.OnClickListener clickAccessTokenSessionLostDialog = new View.OnClickListener() {
		// Variant for a session loss found during the access-token check. It also removes all
		// cookies, and it opens login through showLoginFragmentAccessToken, which first pops
		// overlay fragments and closes the drawer.
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
			try {
				// ログイン履歴保存
				AppModel.saveLoginHistory(self);
				ServiceManager.removeAllCookie(getApplicationContext());
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
			showLoginFragmentAccessToken(true);
		}
	};

	/**
	 * アクセストークン警告時リスナ（ホーム画面表示）
	 */
	private View.OnClickListener clickAccessTokenWarningDialog = new View.OnClickListener() {
		// Handles access-token result codes 200 to 299. Once the warning is acknowledged, the user
		// is sent to the Home tab and a Home screen hit is sent.
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
			showFragmentTab(MainActivity.TAB_HOME);
			googleAnalyticsManager.sendScreenTracking(self,
					GoogleAnalyticsCnst.getScreenName("Home"), null);
		}
	};

	/**
	 * アクセストークンエラー時ログアウトリスナ
	 */
	private View.OnClickListener clickAccessTokenLogOutDialog = new View.OnClickListener() {
		// Handles access-token result codes 300 to 399. The user is logged out through the same
		// logout task as the menu item, and logoutTaskListener closes the progress shown here.
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
			showProgress();
			// ログアウト実行
			ServiceTask task = new ServiceTask(logoutTaskListener, self);
			task.execute();
		}
	};

	/**
	 * ログアウト時キャンセルボタンクリックリスナ
	 */
	private View.OnClickListener clickLogOutCancelButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ダイアログを閉じる
			if (isAlertShowing()) {
				alertDialog.dismiss();
			}
			self.sendScreenTracking();
		}
	};

	/**
	 * お問合せΧボタンクリック時リスナ
	 */
	private View.OnClickListener clickContactCloseButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// アラートダイアログを閉じる
			if (isAlertShowing()) {
				alertDialog.dismiss();
			}
			self.sendScreenTracking();
		}
	};

	/**
	 * ご意見・ご要望画面タッチリスナ（キーボードクローズ用）
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		// Hides the soft keyboard when the feedback form background is touched. Returning false
		// leaves the event unconsumed, so the views inside still receive it.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			return false;
		}
	};

	/**
	 * ご意見・ご要望入力後の戻るボタン用クリックリスナー
	 */
	private View.OnClickListener backButtonClickListener = new View.OnClickListener() {
		// Back button of the feedback confirmation. It reopens the form with isNew false, so
		// feedbackDialog copies the text from the fields still held in feedbackTitleEdit and
		// feedbackMessageEdit.
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
			feedbackDialog(false);
		}
	};

	/**
	 * ご意見・ご要望送信サービス通信リスナー
	 */
	private ServiceTaskListener feedbackTaskListener = new ServiceTaskListener() {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// params must arrive as title, content and agent type, which is the order in which
			// feedbackDialogConfirmListener passes them.
			List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
			// タイトル
			nameValuePair.add(new KeyValuePair("title", params[0]));
			// 内容
			nameValuePair.add(new KeyValuePair("content", params[1]));
			// エージェント種別
			nameValuePair.add(new KeyValuePair("agent_type", params[2]));
			return ServiceManager.send(self, "/service/feedback", nameValuePair);
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			// The old dialog and the progress are both closed before any outcome, so only the
			// dialog opened below remains.
			dismissAlertDialog();
			dismissProgress();

			JSONObject json = result.json;
			// 通信エラー時
			if (result.exception instanceof ConnectException) {
				// A connection failure goes straight to the generic error dialog without reading
				// the JSON.
				alertDialog = AlertManager.showErrorDialog(self, result, errorDialogClickListener);
			} else {
				try {
					if (result.check()) {
						// 送信完了
						// テンプレート取得
						View layout = LayoutInflater.from(self).inflate(R.layout.feedback_confirm, null);

						((TextView)layout.findViewById(R.id.title_label)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_complete_title)));
						((TextView)layout.findViewById(R.id.header)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_complete_message)));
						((TextView)layout.findViewById(R.id.feedback_title_label)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_confirm_title_label)));
						((TextView)layout.findViewById(R.id.feedback_message_label)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_confirm_message_label)));
						// タイトル
						TextView titleText = (TextView) layout.findViewById(R.id.feedback_title);
						// The completion view copies the text from the live input fields before
						// those fields are cleared below.
						titleText.setText(feedbackTitleEdit.getText());
						// メッセージ
						TextView messageText = (TextView) layout.findViewById(R.id.feedback_message);
						messageText.setText(feedbackMessageEdit.getText());
						// 閉じるボタンのみ表示
						layout.findViewById(R.id.negative_button).setVisibility(View.GONE);
						((Button)layout.findViewById(R.id.positive_button)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)));

						// 入力欄の参照をクリア
						feedbackTitleEdit = null;
						// Clearing these after a successful send makes a later
						// feedbackDialog(false) start with empty fields instead of the text just
						// sent.
						feedbackMessageEdit = null;
						// アラートダイアログ表示
						alertDialog = AlertManager.showCustomDialog(self, layout, feedbackCompleteButtonClickListener, null);
					} else {
						// サービスエラー
						int resultCode = AppModel.getResultCode(json);

						// Result code 98 opens the session-lost dialog, which leads to login.
						// Every other failure code gets the generic error dialog.
						switch (resultCode) {
							// セッション切れの場合
							case 98:
								alertDialog = AlertManager.show(self, R.drawable.dg_alert,
										languageManager.getWord(getApplicationContext(), getString(R.string.error_title)),
										languageManager.getWord(getApplicationContext(), getString(R.string.error_98)),
										languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)),
										clickSessionLostDialog, null, null, null, null);
								break;
							default:
								alertDialog = AlertManager.showErrorDialog(self, result, errorDialogClickListener);
								break;
						}
					}
				} catch (JSONException e) {
					// Parse errors and missing fields end in the generic error dialog instead of
					// escaping the callback.
					LogUtils.printStackTrace(TAG, e);
					alertDialog = AlertManager.showErrorDialog(self, result, errorDialogClickListener);
				} catch (NullPointerException e) {
					LogUtils.printStackTrace(TAG, e);
					alertDialog = AlertManager.showErrorDialog(self, result, errorDialogClickListener);
				} finally {
					// アプリバックグラウンド状態か判定
					if (((BaseApplication)getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
						// Runs after every outcome. If the app moved to the background while the
						// request ran, the dialog just shown is closed again.
						dismissAlertDialog();
					}
				}
			}
		}

	};

	/**
	 * ご意見・ご要望キャンセルボタン押下時リスナー
	 */
	private View.OnClickListener feedbackNegativeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// ダイアログを閉じる
			if (isAlertShowing()) {
				alertDialog.dismiss();
			}
			self.sendScreenTracking();
		}
	};

	/**
	 * ご意見・ご要望完了ボタン押下時リスナー
	 */
	private View.OnClickListener feedbackCompleteButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// ダイアログを閉じる
			if (isAlertShowing()) {
				alertDialog.dismiss();
			}
			self.sendScreenTracking();
		}
	};

	/**
	 * ご意見・ご要望サービス通信起動ボタン押下時リスナー
	 */
	private View.OnClickListener feedbackDialogConfirmListener = new View.OnClickListener() {
		// Sends the values still held by the form's fields, because feedbackDialog keeps those
		// references after its dialog closes. The third argument is the fixed agent type.
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
			// 入力済みの値を送信
			showProgress();
			ServiceTask task = new ServiceTask(feedbackTaskListener, self);
			task.execute(feedbackTitleEdit.getText().toString(),
					feedbackMessageEdit.getText().toString(),
					"sp");
		}
	};

	/**
	 * ご意見・ご要望送信ボタン押下時リスナー
	 */
	private View.OnClickListener feedbackClickListener = new View.OnClickListener() {
		// Send button of the feedback form. An empty title or message shows a centred toast and
		// leaves the form open. Otherwise a confirmation shows both texts; OK leads to
		// feedbackDialogConfirmListener and Cancel leads back to the form.
		@Override
		public void onClick(View view) {
			// 確認画面呼び出し
			// テンプレート取得
			View layout = LayoutInflater.from(self).inflate(R.layout.feedback_confirm, null);
			((TextView)layout.findViewById(R.id.title_label)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_confirm_title)));
			((TextView)layout.findViewById(R.id.header)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_confirm_info)));
			((TextView)layout.findViewById(R.id.feedback_title_label)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_confirm_title_label)));
			((TextView)layout.findViewById(R.id.feedback_message_label)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_confirm_message_label)));

			// getText().toString() gives a string here, so the equals checks below are what decide
			// the empty case.
			String title = feedbackTitleEdit.getText().toString();
			String message = feedbackMessageEdit.getText().toString();

			// 入力必須チェック
			if (title == null || title.equals("") || message == null || message.equals("")) {
				Toast toast = Toast.makeText(self, languageManager.getWord(getApplicationContext(), getString(R.string.toast_label)), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 50);
				toast.show();
				// The confirm button is re-enabled so it can be pressed again after the toast.
				feedbackConfirmBtn.setEnabled(true);
				return;
			}

			// タイトル
			TextView titleText = (TextView) layout.findViewById(R.id.feedback_title);
			titleText.setText(feedbackTitleEdit.getText());
			// メッセージ
			TextView messageText = (TextView) layout.findViewById(R.id.feedback_message);
			messageText.setText(feedbackMessageEdit.getText());
			// キャンセル・OKラベル設定
			((Button)layout.findViewById(R.id.negative_button)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_cancel)));
			((Button)layout.findViewById(R.id.positive_button)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_OK)));

			// The form dialog is closed before alertDialog is replaced. Its fields stay referenced
			// so they can still be sent or restored by going back.
			dismissAlertDialog();
			// アラートダイアログ表示
			alertDialog = AlertManager.showCustomDialog(self, layout, feedbackDialogConfirmListener, backButtonClickListener);
		}
	};

	private ServiceTaskListener getPasscodeTaskListener = new ServiceTaskListener() {
		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// Sends omms_id and device_id in the order hamoPoint passes them. onPostExecute turns
			// the returned temporary passcode into a point-page URL.
			List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
			// ユーザID
			nameValuePair.add(new KeyValuePair("omms_id", params[0]));
			// 端末ID
			nameValuePair.add(new KeyValuePair("device_id", params[1]));
			return ServiceManager.passcode(self, "/point/passcode/issue", nameValuePair);
		}

		@Override
		public void onPostExecute(ServiceResponse response) {

			dismissAlertDialog();
			dismissProgress();
			try {
				JSONObject json = response.json;
				if (response.check()) {
					// 成功時
					// temp_passcodeを取得し、ポイント画面のURLに連携する
					ZoneConfiguration zone = AppModel.getZoneConfigurationData(getApplicationContext());
					// Fallback prefix used when the zone configuration has no point URL. The
					// passcode is appended as-is, so a configured URL must also end where the
					// passcode value belongs.
					String hostUrl = "https://points.example/point/exchangemenu/reqscreen?temp_passcode=";
					
					// If the zone configuration, its menuSettings or its point entry is null, this
					// throws, and the catch below turns that into the point error dialog.
					if (!TextUtils.isEmpty(zone.menuSettings.point.url)) {
						hostUrl = zone.menuSettings.point.url;
					}
					String url = hostUrl + AppModel.getTempPasscode(json);

					// The language parameter is added to the full URL before it is opened; the log
					// line below shows only the host part.
					String urlStrLang = LanguageUtil.addURLLanguageParameter(getApplicationContext(), url);
					LogUtils.d(TAG, "hamoPointUrl:" + hostUrl);
					Intent intent;
					// Only API level 19 uses XWalkViewActivity; every other level uses
					// WebViewActivity. Each web page the menu opens repeats this same choice.
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						// KITKAT対応
						intent = new Intent(getApplicationContext(), XWalkViewActivity.class);
					} else {
						intent = new Intent(getApplicationContext(), WebViewActivity.class);
					}
					// The target activity reads the page address from the URL extra.
					intent.putExtra("URL", urlStrLang);
					startActivity(intent);

				} else {
					// 失敗時
					alertDialog = AlertManager.showHamoPointErrorDialog(self);
				}
			} catch (Exception e) {
				// どのエラーも共通エラーダイアログ
				alertDialog = AlertManager.showHamoPointErrorDialog(self);
			}
		}
	};

	/**
	 * お問合せ電話クリックリスナー：
	 */
	private View.OnClickListener onTelAreaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The nested checks mean a tap does nothing unless a non-empty support phone is
			// configured.
			ZoneConfiguration config = AppModel.getZoneConfigurationData(getApplicationContext());
			if (config != null) {
				if (config.support != null) {
					if (config.support.phone != null && !config.support.phone.isEmpty()) {
						// The number goes through languageManager.getWord, the same lookup
						// contactDialog uses for the displayed text, so the dialer receives what
						// the user saw. ACTION_DIAL only opens the dialer and does not place the
						// call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + languageManager.getWord(getApplicationContext(), config.support.phone)));
						startActivity(intent);
					}
				}
			}
		}
	};

	/**
	 * お問合せEmailクリックリスナー：
	 */
	private View.OnClickListener onEmailAreaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ZoneConfiguration config = AppModel.getZoneConfigurationData(getApplicationContext());
			if (config != null) {
				if (config.support != null) {
					if (config.support.mail != null && !config.support.mail.isEmpty()) {
						// Builds a mailto intent. The subject and body extras are each added only
						// when their configured value is non-empty.
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("mailto:" + languageManager.getWord(getApplicationContext(), config.support.mail)));
						if (config.support.mailTitle != null && !config.support.mailTitle.isEmpty()) {
							intent.putExtra(Intent.EXTRA_SUBJECT, languageManager.getWord(getApplicationContext(), config.support.mailTitle));
						}
						if (config.support.mailMessage != null && !config.support.mailMessage.isEmpty()) {
							intent.putExtra(Intent.EXTRA_TEXT, languageManager.getWord(getApplicationContext(), config.support.mailMessage));
						}
						startActivity(intent);
					}
				}
			}
		}
	};

	/**
	 * ＥＶお気に入り登録サービス通信完了後リスナ
	 */
	private ServiceTaskListener insertFavoriteEvTaskListener = new ServiceTaskListener() {

		@Override
		public void onPreExecute() {
		}

		/**
		 * メインスレッドとは別スレッドで実行されるメソッド
		 * 重たい処理をここで行う
		 */
		@Override
		public ServiceResponse doInBackground(String... params) {
			// Parameter order is origin station, destination station, zone id, matching
			// favoriteConfirmCore. A null entry, as produced by an unchosen spinner, leaves that
			// key out of the request.
			List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
			if (params[0] != null) {
				nameValuePair.add(new KeyValuePair("station_id_org", params[0]));
			}
			if (params[1] != null) {
				nameValuePair.add(new KeyValuePair("station_id_dst", params[1]));
			}
			if (params[2] != null) {
				nameValuePair.add(new KeyValuePair("zone_id", params[2]));
			}
			return ServiceManager.send(self, "/favorite/update", nameValuePair);
		}

		/**
		 * doInBackgroundが終了後に実行されるメソッド。
		 * 画面表示の更新など、再びメインスレッドで実行する処理のために使う。
		 *
		 * @param    response
		 */
		@Override
		public void onPostExecute(ServiceResponse response) {
			dismissAlertDialog();

			try {
				// ダイアログを閉じる
				dismissProgress();
				// テンプレート 取得
				View layout = LayoutInflater.from(self).inflate(R.layout.favorite_confirm, null);

				// 登録成功時
				if (response.check()) {
					// ダイアログタイトル設定
					((TextView)layout.findViewById(R.id.title)).
							setText(languageManager.getWord(getApplicationContext(), getString(R.string.favorite_complete_title)));

					// ダイアログメッセージ設定
					((TextView)layout.findViewById(R.id.header)).
							setText(languageManager.getWord(getApplicationContext(), getString(R.string.favorite_complete_message)));

					// When an existing favorite was edited, the completion title and message are
					// replaced with their change variants.
					if (mFavoriteChangeMode) {
						// ダイアログタイトル設定
						((TextView)layout.findViewById(R.id.title)).
								setText(languageManager.getWord(getApplicationContext(), getString(R.string.favorite_complete_title2)));

						// ダイアログメッセージ設定
						((TextView)layout.findViewById(R.id.header)).
								setText(languageManager.getWord(getApplicationContext(), getString(R.string.favorite_complete_message2)));
					}

					((TextView)layout.findViewById(R.id.label_tv_start)).
							setText(languageManager.getWord(getApplicationContext(), getString(R.string.sub_title_start)));

					((TextView)layout.findViewById(R.id.label_tv_dst)).
							setText(languageManager.getWord(getApplicationContext(), getString(R.string.sub_title_end)));

					// キャンセルボタンは非表示
					layout.findViewById(R.id.negative_button).setVisibility(View.GONE);

					// 閉じるボタンのラベル
					((Button)layout.findViewById(R.id.positive_button)).
							setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_OK)));

					// 出発地ステーション名をセット
					TextView stationNameOrgTxt = (TextView) layout.findViewById(R.id.station_name_org);
					// The station names come from the favorite dialog's spinners, which stay
					// referenced after that dialog has closed.
					stationNameOrgTxt.setText((String) favoriteSpinnerOrg.getSelectedItem());

					// 目的地ステーション名をセット
					TextView stationNameDstTxt = (TextView) layout.findViewById(R.id.station_name_dst);
					stationNameDstTxt.setText((String) favoriteSpinnerDst.getSelectedItem());

					dismissAlertDialog();
					// アラートダイアログ表示
					alertDialog = AlertManager.showCustomDialog(self, layout, favoriteCompleteButtonClickListener, null);

					useContainerFragment.invalidateReservation();
				} else {
					// サービスエラー
					int resultCode = AppModel.getResultCode(response.json);

					// Same handling of code 98 as the feedback request; other codes get the
					// generic error dialog.
					switch (resultCode) {
						// セッション切れの場合
						case 98:
							alertDialog = AlertManager.show(self, R.drawable.dg_alert,
									languageManager.getWord(getApplicationContext(), getString(R.string.error_title)),
									languageManager.getWord(getApplicationContext(), getString(R.string.error_98)),
									languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)),
									clickSessionLostDialog, null, null, null, null);
							break;
						default:
							alertDialog = AlertManager.showErrorDialog(self, response, errorDialogClickListener);
							break;
					}
				}
			} catch (Exception e) {
				// Any exception, including a null spinner or fragment, is stored on the response
				// so the generic error dialog can report it.
				response.exception = e;
				alertDialog = AlertManager.showErrorDialog(self, response, errorDialogClickListener);
			} finally {
				// アプリバックグラウンド状態か判定
				if (((BaseApplication)getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};

	/**
	 * お気に入り確認ダイアログＯＫボタンクリック時リスナ
	 */
	private OnClickListener favoriteEvDialogConfirmListener = new OnClickListener() {
		// OK button of the confirmation built by favoriteEvDialogListener; favoriteConfirmCore
		// does the saving and sending.
		@Override
		public void onClick(View view) {
			favoriteConfirmCore();
		}
	};

	/**
	 * お気に入りダイアログキャンセルボタンクリック時リスナ
	 */
	private OnClickListener favoriteNegativeButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// ダイアログを閉じる
			if (isAlertShowing()) {
				alertDialog.dismiss();
			}
			self.sendScreenTracking();
		}
	};

	/**
	 * お気に入りダイアログcompleteボタンクリック時リスナ
	 */
	private OnClickListener favoriteCompleteButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// ダイアログを閉じる
			if (isAlertShowing()) {
				alertDialog.dismiss();
			}
			self.sendScreenTracking();
		}
	};

	/**
	 * ＥＶお気に入り出発地、目的地確認ダイアログ表示リスナ
	 */
	private OnClickListener favoriteEvDialogListener = new OnClickListener() {
		// Confirm button of the favorite input dialog. It builds a confirmation that repeats both
		// chosen station names, worded according to mFavoriteChangeMode; OK leads to
		// favoriteConfirmCore and Cancel closes it.
		@Override
		public void onClick(View view) {
			// テンプレート 取得
			View layout = LayoutInflater.from(self).inflate(R.layout.favorite_confirm, null);

			LogUtils.d(TAG, "mFavoriteChangeMode:" + mFavoriteChangeMode);
			if (mFavoriteChangeMode) {
				// ダイアログタイトル設定
				((TextView)layout.findViewById(R.id.title)).
						setText(languageManager.getWord(getApplicationContext(), getString(R.string.favorite_confirm_title2)));

				// ダイアログメッセージ設定
				((TextView)layout.findViewById(R.id.header)).
						setText(languageManager.getWord(getApplicationContext(), getString(R.string.favorite_confirm_info2)));
			} else {
				// ダイアログタイトル設定
				((TextView)layout.findViewById(R.id.title)).
						setText(languageManager.getWord(getApplicationContext(), getString(R.string.favorite_confirm_title)));

				// ダイアログメッセージ設定
				((TextView)layout.findViewById(R.id.header)).
						setText(languageManager.getWord(getApplicationContext(), getString(R.string.favorite_confirm_info)));
			}

			((TextView)layout.findViewById(R.id.label_tv_start)).
					setText(languageManager.getWord(getApplicationContext(), getString(R.string.sub_title_start)));

			((TextView)layout.findViewById(R.id.label_tv_dst)).
					setText(languageManager.getWord(getApplicationContext(), getString(R.string.sub_title_end)));

			// キャンセル・OKボタンのラベル
			((Button)layout.findViewById(R.id.negative_button)).
					setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_cancel)));
			((Button)layout.findViewById(R.id.positive_button)).
					setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_OK)));

			// 出発地ステーション名をセット
			TextView stationNameOrgTxt = (TextView) layout.findViewById(R.id.station_name_org);
			stationNameOrgTxt.setText((String) favoriteSpinnerOrg.getSelectedItem());

			// 目的地ステーション名をセット
			TextView stationNameDstTxt = (TextView) layout.findViewById(R.id.station_name_dst);
			stationNameDstTxt.setText((String) favoriteSpinnerDst.getSelectedItem());

			// Closing the input dialog does not clear favoriteSpinnerOrg and favoriteSpinnerDst.
			// favoriteConfirmCore still reads their positions.
			dismissAlertDialog();
			// アラートダイアログ表示
			alertDialog = AlertManager.showCustomDialog(self, layout, favoriteEvDialogConfirmListener, favoriteNegativeButtonClickListener);
		}
	};

	/**
	 * 各Fragmentからイベントがあった際に呼び出される
	 */
	public interface OmmsFragmentListener {
		void onMoveHomeMap();
		void onMoveHomeMapAccessToken();
		void onMoveUseFragment(Bundle bundle);
		void onCompleteModifyDst();
		void onCompleteRegistration();
	}

	/**
	 * One listener instance is given to the map, use, change and login fragments. These callbacks
	 * are how those fragments ask the activity to switch screens.
	 */
	private OmmsFragmentListener ommsFragmentListener = new OmmsFragmentListener() {
		/**
		 * Homeタブ画面表示呼び出しリスナ
		 */
		@Override
		public void onMoveHomeMap() {
			LogUtils.d(TAG, "onMoveHomeMap()");
			// When logged in, Home is reached by selecting its tab. When logged out there are no
			// tabs, so the map is found by tag and shown directly.
			if (AppModel.isLogin(MainActivity.this)) {
				showFragmentTab(TAB_HOME);
				googleAnalyticsManager.sendScreenTracking(MainActivity.this,
						GoogleAnalyticsCnst.getScreenName("Home"), null);
			} else {
				mMapViewerFragment = (MapViewerFragment) getFragmentManager().findFragmentByTag(MapViewerFragment.TAG);
				showFragment(mMapViewerFragment);
			}
			// Either branch has set mMapViewerFragment by this point: setupFragments in the
			// logged-in case, the tag lookup otherwise.
			mMapViewerFragment.setRegistered(true);

			// ユーザステータスが3以外の場合のみ
			int userStatus = AppModel.getUserStatus(getApplicationContext());
			// Users with the pre-member status skip the reservation reload.
			if (userStatus != OmmsCnst.USER_STATUS_PREMEMBER) {
				useContainerFragment = (UseContainerFragment) getFragmentManager().findFragmentByTag("useContainerFragment");
				if (useContainerFragment != null) {
					useContainerFragment.invalidateReservation();
				}
			}
		}

		/**
		 * 利用画面表示呼び出しリスナ
		 */
		@Override
		public void onMoveUseFragment(Bundle bundle) {
			LogUtils.d(TAG, "onMoveUseFragment()");

			// This can be called right after login, before tabs exist, so the tabs and the use
			// fragment are built first.
			if (!showTabLayout) {
				// タブ未表示のため作成
				buildMainActivity();
			}

			if (bundle != null) {
				useContainerFragment = (UseContainerFragment) getFragmentManager().findFragmentByTag("useContainerFragment");
				String stationIdOrg = bundle.getString("station_org");
				String stationIdDst = bundle.getString("station_dst");
				// Missing or empty ids leave the use fragment's current stations unchanged.
				if (!TextUtils.isEmpty(stationIdOrg)) {
					useContainerFragment.setStationIdOrg(stationIdOrg);
				}
				if (!TextUtils.isEmpty(stationIdDst)) {
					useContainerFragment.setStationIdDst(stationIdDst);
				}
			}

			showFragmentTab(TAB_USE);
		}

		/**
		 * 予約完了リスナ
		 */
		@Override
		public void onCompleteRegistration() {
			LogUtils.d(TAG, "onCompleteRegistration()");
			// Both completion callbacks flag the map with setRegistered(true). The registration
			// callback then reloads the change fragment, and the destination callback reloads the
			// use fragment.
			mMapViewerFragment.setRegistered(true);
			changeContainerFragment.invalidateReservation();
		}

		/**
		 * 目的地変更完了リスナ
		 */
		@Override
		public void onCompleteModifyDst() {
			LogUtils.d(TAG, "onCompleteModifyDst()");
			mMapViewerFragment.setRegistered(true);
			useContainerFragment.invalidateReservation();
		}

		/**
		 * ホーム画面表示呼び出しリスナ
		 */
		@Override
		public void onMoveHomeMapAccessToken() {
			// Same routing as onMoveHomeMap, without the reservation reload for the use fragment.
			if (AppModel.isLogin(MainActivity.this)) {
				// ログイン時はタブ有効化
				showFragmentTab(TAB_HOME);
				googleAnalyticsManager.sendScreenTracking(MainActivity.this,
						GoogleAnalyticsCnst.getScreenName("Home"), null);
			} else {
				// 非ログイン時はsetupFragmentsで作成した
				// MapViewerFragmentのインスタンスを取得
				mMapViewerFragment = (MapViewerFragment) getFragmentManager().findFragmentByTag(MapViewerFragment.TAG);
				showFragment(mMapViewerFragment);
			}
			mMapViewerFragment.setRegistered(true);
		}
	};

	/**
	 * Cancel returns to the logged-out home. Success builds the logged-in screen and starts beacon
	 * handling, then opens the Use tab when a reservation exists or otherwise sends a Home screen
	 * hit.
	 */
	private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {

		@Override
		public void onCancelLogin(Bundle bundle) {
			LogUtils.d(TAG, "loginListener.onCancelLogin()");
			changeLogoutHome();
		}

		@Override
		public void onSuccessLogin(Bundle bundle) {
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");

			buildMainActivity();
			if (mMapViewerFragment != null) {
				mMapViewerFragment.setRegistered(false);
			}

			// Beacon setup runs after buildMainActivity, so the status views and
			// useContainerFragment, which startMonitorCar reads, are already in place.
			beaconStartOrSetting();

			Boolean hasEvReserve = AppModel.hasEvReservation(getApplicationContext());
			// hasEvReserve is unboxed here. A reservation found at login routes to the Use tab,
			// and selecting that tab handles its own analytics.
			if (hasEvReserve) {
				// 予約中の場合、利用登録タブ表示
				showFragmentTab(TAB_USE);
			} else {
				// 未予約の場合、ホームタブをGAカウント
				googleAnalyticsManager.sendScreenTracking(MainActivity.this,
						GoogleAnalyticsCnst.getScreenName("Home"), null);
			}
		}
	};

	/**
	 * Same steps as loginListener. This copy is the one attached by showLoginFragmentAccessToken.
	 */
	private LoginFragment.LoginDialogListener accessTokenLoginListener = new LoginFragment.LoginDialogListener() {

		@Override
		public void onCancelLogin(Bundle bundle) {
			LogUtils.d(TAG, "loginListener.onCancelLogin()");
			changeLogoutHome();
		}

		@Override
		public void onSuccessLogin(Bundle bundle) {
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");

			buildMainActivity();
			if (mMapViewerFragment != null) {
				mMapViewerFragment.setRegistered(false);
			}

			beaconStartOrSetting();

			Boolean hasEvReserve = AppModel.hasEvReservation(getApplicationContext());
			if (hasEvReserve) {
				// 予約中の場合、利用登録タブ表示
				showFragmentTab(TAB_USE);
			} else {
				// 未予約の場合、ホームタブをGAカウント
				googleAnalyticsManager.sendScreenTracking(MainActivity.this,
						GoogleAnalyticsCnst.getScreenName("Home"), null);
			}
		}
	};

	public void showLoginFragment(boolean direct) {
		LogUtils.d(TAG, "showLoginFragment(" + direct + ")");

		// 多重表示防止
		FragmentManager fm = getFragmentManager();
		// Checking by tag stops a second login fragment from stacking when several session-loss
		// dialogs lead here.
		if(fm.findFragmentByTag(LoginFragment.TAG) != null) {
			// 表示中につき何もしない
			LogUtils.d(TAG, "ログイン画面は既に表示中");
		}else{
			LoginFragment fragment = LoginFragment.newInstance(direct);
			fragment.setLoginFragmentListener(loginListener);
			fragment.setOmmsFragmentListener(ommsFragmentListener);
			fragment.show(this);
		}
	}

	public void showLoginFragmentAccessToken(boolean direct) {
		LogUtils.d(TAG, "showLoginFragment(" + direct + ")");

		// 多重表示防止
		FragmentManager fm = getFragmentManager();
		if(fm.findFragmentByTag(LoginFragment.TAG) != null) {
			// 表示中につき何もしない
			LogUtils.d(TAG, "ログイン画面は既に表示中");
		} else {
			// Unlike showLoginFragment, this pops the overlay fragments and closes the drawer
			// before login opens.
			destroyIgnoreTabFragment();
			LoginFragment fragment = LoginFragment.newInstance(direct);
			fragment.setLoginFragmentListener(accessTokenLoginListener);
			fragment.setOmmsFragmentListener(ommsFragmentListener);
			fragment.show(this);
		}
	}

	/**
	 * Beacon monitoring stops before AppModel.clear drops the login. buildMainActivity then takes
	 * its logged-out branch, which removes the use and change fragments and hides the tabs, and
	 * the badge update hides the news badges because no user is logged in.
	 */
	public void changeLogoutHome(){
		LogUtils.d(TAG, "changeLogoutHome()");

		stopMonitorAll();

		AppModel.clear(this);
		destroyIgnoreTabFragment();
		buildMainActivity();

		// 画面表示
		showFragment(mMapViewerFragment);
		mMapViewerFragment.setRegistered(false);
		setBadgeForNews();
	}

	/**
	 * Both branches set up the fragments and the action bar the same way. Only the logged-in
	 * branch shows the tabs and the beacon strip and builds the favorite station adapter. Any
	 * exception, including one from menuVisibleControl, is logged and the activity finishes.
	 */
	private void buildMainActivity(){
		try {
			// ログイン状態で表示内容を切り分け
			if(AppModel.isLogin(this)){
				// ログイン後
				LogUtils.d(TAG, "buildMainActivity(ログイン)");
				// Fragments are created before the tabs, so the tab listener can find them when
				// Home is selected at the end of this branch.
				setupFragments();

				// タブラベル
				tabMenuLabels = getResources().getStringArray(R.array.tab_menu_label);
				// 多言語表示
				tabMenuLabels[TAB_HOME] = languageManager.getWord(getApplicationContext(), getString(R.string.tab_menu_home));
				tabMenuLabels[TAB_USE] = languageManager.getWord(getApplicationContext(), getString(R.string.tab_menu_use));
				tabMenuLabels[TAB_CHANGE] = languageManager.getWord(getApplicationContext(), getString(R.string.tab_menu_change));

				// 共通アクションバー設定
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setCustomView(getActionBarCustomView());
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.show();
				// オプションメニュー設定
				menuVisibleControl();

				// タブ表示あり
				showTabLayout = true;

				// アクションバー背景色設定
				Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				// A one-pixel white bitmap wrapped as a drawable gives the action bar a plain
				// white background.
				new Canvas(b).drawColor(Color.WHITE);
				BitmapDrawable d = new BitmapDrawable(getResources(),b);
				actionBar.setBackgroundDrawable(d);
				actionBar.setStackedBackgroundDrawable(OmmsAppUtils.getDrawable(this, R.drawable.gray));

				// ステータスバー表示
				mBeaconStatusLayout.setVisibility(View.VISIBLE);

				// タブ表示
				// 既存のタブをクリアしてから追加する
				mTabLayout = (TabLayout)findViewById(R.id.tablayout);
				// Tabs are cleared before being added because this method runs again on every
				// onStart and login; otherwise the tabs would be duplicated.
				mTabLayout.removeAllTabs();
				addTabActionBar(mTabLayout);
				mTabLayout.setVisibility(View.VISIBLE);

				// ステーション選択用アダプター生成
				evFavoriteAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item);
				// The adapter starts with the favorite_unchosen word, followed by the stations for
				// argument 3. getStationList is called with the same argument elsewhere, so
				// spinner position p matches list index p - 1.
				evFavoriteAdapter.setDropDownViewResource(
						android.R.layout.simple_list_item_single_choice);
				AppModel.setStationAdapterData(this, evFavoriteAdapter,
						languageManager.getWord(getApplicationContext(), getString(R.string.favorite_unchosen)), 3);
				// Home is selected through showFragmentTab, which counts this as a selection made
				// in code, so no analytics event fires.
				showFragmentTab(TAB_HOME);
			}else{
				// ログイン前
				LogUtils.d(TAG, "buildMainActivity(未ログイン)");
				// Logged-out branch: setupFragments removes any use and change fragments, so only
				// the map remains.
				setupFragments();
				// 共通アクションバー設定
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setCustomView(getActionBarCustomView());
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.show();
				// オプションメニュー設定
				menuVisibleControl();
				// タブ表示なし
				showTabLayout = false;

				// アクションバー背景色設定
				Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				new Canvas(b).drawColor(Color.WHITE);
				BitmapDrawable d = new BitmapDrawable(getResources(),b);
				actionBar.setBackgroundDrawable(d);
				actionBar.setStackedBackgroundDrawable(OmmsAppUtils.getDrawable(this, R.drawable.gray));

				// ステータスバー非表示
				mBeaconStatusLayout.setVisibility(View.GONE);

				// タブを削除
				mTabLayout = (TabLayout)findViewById(R.id.tablayout);
				mTabLayout.removeAllTabs();
				mTabLayout.setVisibility(View.GONE);

				// 画面表示
				showFragment(mMapViewerFragment);
			}
		} catch (Exception e) {
			// A failure anywhere while building the screen closes the activity instead of leaving
			// it half built.
			LogUtils.printStackTrace(TAG, e);
			finish();
		}
	}

	/**
	 * Created once in onCreate and released in onDestroy.
	 */
	private BeaconBroadcastReceiver beaconBroadcastReceiver;
	/**
	 * Messages are compared as whole strings and ignored while logged out. Station view: gray on
	 * exit; on enter, green at the destination, orange at the origin, yellow elsewhere. Enter
	 * events change the colour only when there is a reservation. Car view: gray on exit, orange on
	 * enter, green when ranging stops.
	 */
	private BeaconBroadcastReceiver.OnBeaconBroadcastReceiverListener beaconBroadcastReceiverListener = new BeaconBroadcastReceiver.OnBeaconBroadcastReceiverListener() {
		@Override
		public void onReceive(String message) {
			LogUtils.d(TAG, "onReceive()");
			LogUtils.d(TAG, "message=" + message);

			if(AppModel.isLogin(getApplicationContext())) {
				// ログイン時のみ対応とする

				String currentStationId = AppModel.getCurrentStationId(getApplicationContext());
				// ステーション退場イベント
				if (message != null &&
						message.equals("omms.com.hamoride.EVENT_EXIT_STATION")) {
					LogUtils.d(TAG, "ステーション退場");
					mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));
				}
				// ステーション進入イベント
				if (message != null &&
						message.equals("omms.com.hamoride.EVENT_ENTER_STATION")) {
					LogUtils.d(TAG, "ステーション入場");
					// 予約中の場合のみ対応する
					if (AppModel.hasEvReservation(getApplicationContext())) {
						Reservation reservation = AppModel.getEvReserveInfo(getApplicationContext());
						// The destination is checked before the origin, so a reservation whose two
						// stations are the same shows green. Example: origin S1, destination S2,
						// current station S1 gives orange.
						if (reservation.stationDst.stationId.equals(currentStationId)) {
							// 目的地のステーションに進入した場合
							mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_green));
						} else if (reservation.stationOrg.stationId.equals(currentStationId)) {
							// 出発地のステーションに進入した場合
							mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_orange));
						} else {
							// その他のステーションに進入した場合
							mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_yellow));
						}
					}
				}
				// 車両退場イベント
				if (message != null &&
						message.equals("omms.com.hamoride.EVENT_EXIT_CAR")) {
					LogUtils.d(TAG, "車両ビーコンEXIT");
					mBeaconStatusCarView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));

					// 読取リトライ中の場合はリトライを解除してプログレスを閉じる
					if (mActivityEnable &&
							useContainerFragment != null &&
							useContainerFragment.getReadRetry()) {
						// With the car beacon out of range a pending read retry cannot complete,
						// so the retry is cancelled and its progress closed.
						LogUtils.d(TAG, "「読取リトライ」ボタン押下時に車両ビーコンが未検出");
						useContainerFragment.setReadRetry(false);
						dismissProgress();
					}
				}
				// 車両進入イベント
				if (message != null &&
						message.equals("omms.com.hamoride.EVENT_ENTER_CAR")) {
					mBeaconStatusCarView.setBackgroundColor(getResources().getColor(R.color.beacon_orange));
				}
				// 車両レンジング停止イベント
				if (message != null &&
						message.equals("omms.com.hamoride.EVENT_STOP_RANGING_CAR")) {
					mBeaconStatusCarView.setBackgroundColor(getResources().getColor(R.color.beacon_green));
				}
				// 車両ビーコンタッチイベント
				if(message != null &&
						message.equals("omms.com.hamoride.EVENT_TOUCH_CAR")){
					// Touches count only between onStart and onStop, and only when no back-stack
					// fragment, dialog or open drawer covers the screen. While progress is showing
					// and no retry is pending, the touch is dropped.
					if (mActivityEnable) {
						LogUtils.d(TAG, "車両ビーコンタッチ検出：Activity有効");
						// バックスタック、アラートダイアログ、ドロワーの表示有無を判定する
						if (getFragmentManager().getBackStackEntryCount() == 0
								&& !isAlertShowing()
								&& !mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
							// 読取リトライ中でなくプログレス表示中の場合は処理しない
							if (!useContainerFragment.getReadRetry()
									&& isProgressShowing()) {
								LogUtils.d(TAG, "isProgressShowing=" + isProgressShowing());
							} else {
								// 読取リトライ中もしくはプログレス非表示時
								useContainerFragment.setReadRetry(false);
								useContainerFragment.notifyBeaconTouch();
							}
						} else {
							// なにか表示中のためタッチ検出処理は捨てる
							if (useContainerFragment.getReadRetry()) {
								// A touch that cannot be handled still ends a pending retry and
								// closes its progress. The loop only logs back-stack names, from
								// the top down.
								useContainerFragment.setReadRetry(false);
								dismissProgress();
							}

							int count = getFragmentManager().getBackStackEntryCount();
							for(int i = count - 1; i >= 0; i --) {
								FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(i);
								if (entry != null) {
									LogUtils.d(TAG, "[" + entry.getName() + "]" + "表示中、タッチイベントは捨てる");
								}
							}
							LogUtils.d(TAG, "isAlertShowing=" + isAlertShowing());
							LogUtils.d(TAG, "mDrawerLayout.isDrawerOpen=" + mDrawerLayout.isDrawerOpen(Gravity.LEFT));
						}
					} else {
						LogUtils.d(TAG, "車両ビーコンタッチ検出：Activity無効");
					}
				}
				// サービス状態ONイベント
				if (message != null &&
						message.equals("omms.com.hamoride.beacon.STATE_ON")) {
					// When the beacon service reports it is on, both kinds of monitoring start.
					// startMonitorCar still acts only while the use fragment is visible.
					startMonitorStations();
					startMonitorCar();
				}
				// ステーション再センシングイベント
				if (message != null &&
						message.equals("omms.com.hamoride.EVENT_RE_SENSING_STATION")) {
					useContainerFragment.endOrStopoverConfirmDialog();
				}
			}
		}
	};

	protected View.OnClickListener bluetoothErrorDialogButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ダイアログを閉じる
			if (isAlertShowing()) {
				dismissAlertDialog();
			}
		}
	};

	/**
	 * スプラッシュでの予約取得エラー時ダイアログのボタンクリックリスナ
	 */
	private View.OnClickListener clickPositiveGuidanceDialog = new View.OnClickListener() {
		// Closes the splash reservation-error dialog shown by onStart. It then does the beacon
		// setup that onStart skipped in that case, and opens the Use tab if a reservation exists.
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
			beaconStartOrSetting();

			boolean hasEvReserve = AppModel.hasEvReservation(MainActivity.this);
			if (hasEvReserve) {
				// 予約中の場合、利用登録タブ表示
				showFragmentTab(TAB_USE);
			}
		}
	};

	/**
	 * Acts only when logged in. The service is rebound if it is not running, then the adapter is
	 * checked in order: absent, no BLE feature, switched off, usable. Only the usable case starts
	 * monitoring. The other three cases gray both status views and show their dialog only while
	 * BluetoothSettingConfirmDisable is unset; the flag is set first, so later calls skip the
	 * dialog.
	 */
	private void beaconStartOrSetting() {
		LogUtils.d(TAG, "beaconStartOrSetting()");
		if(AppModel.isLogin(getApplicationContext())) {
			boolean isRunning = AppModel.isRunningBeaconService(getApplicationContext());
			LogUtils.d(TAG, "isRunning=" + isRunning);
			if (!isRunning) {
				// サービスが動いていない場合、サービスを再度立ち上げ
				((BeaconApplication) getApplication()).rebindBackgroundService();
			}

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			String message;

			// Bluetooth非対応、LE非サポート、Bluetooth OFFの場合で処理を切り分け
			if(bluetoothAdapter == null){
				// Bluetooth非対応時
				LogUtils.d(TAG, "Bluetooth非対応");

				// isRunning was read before the rebind, so monitoring is stopped only when the
				// service was already up.
				if(isRunning) {
					// ビーコン監視停止
					stopMonitorAll();
				}
				mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));
				mBeaconStatusCarView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));

				if(!AppModel.getBluetoothSettingConfirmDisable(getApplicationContext())) {
					// 表示済みとする
					AppModel.setBluetoothSettingConfirmDisable(getApplicationContext(), true);

					// 表示されたダイアログを破棄
					dismissAlertDialog();

					// アラートメッセージ表示
					message = languageManager.getWord(getApplicationContext(), getString(R.string.error_bluetooth_no_support));
					alertDialog = AlertManager.show(this, R.drawable.dg_alert,
							languageManager.getWord(getApplicationContext(), getString(R.string.warning_title)),
							message,
							languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)),
							bluetoothErrorDialogButtonClickListener,
							null, null, null, null);
				}
			}else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				// BLE非対応時
				LogUtils.d(TAG, "LE非サポート");

				if(isRunning) {
					// ビーコン監視停止
					stopMonitorAll();
				}
				mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));
				mBeaconStatusCarView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));

				if (!AppModel.getBluetoothSettingConfirmDisable(getApplicationContext())) {
					// 表示済みとする
					AppModel.setBluetoothSettingConfirmDisable(getApplicationContext(), true);

					// 表示されたダイアログを破棄
					dismissAlertDialog();

					// アラートメッセージ表示
					message = languageManager.getWord(getApplicationContext(), getString(R.string.error_bluetooth_le));
					alertDialog = AlertManager.show(this, R.drawable.dg_alert,
							languageManager.getWord(getApplicationContext(), getString(R.string.warning_title)),
							message,
							languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)),
							bluetoothErrorDialogButtonClickListener,
							null, null, null, null);
				}
			} else if (!bluetoothAdapter.isEnabled()) {
				// Bluetooth OFF時
				LogUtils.d(TAG, "Bluetooth OFF");

				mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));
				mBeaconStatusCarView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));
				if(!AppModel.getBluetoothSettingConfirmDisable(getApplicationContext())) {
					// 表示済みとする
					AppModel.setBluetoothSettingConfirmDisable(getApplicationContext(), true);

					// 表示されたダイアログを破棄
					dismissAlertDialog();

					// 確認ダイアログのOKボタン押下時リスナ
					OnClickListener positiveListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissAlertDialog();
							// Bluetoothの設定画面へ遷移
							Intent beaconSettinIntent = new Intent();
							// Opens the system Bluetooth settings. Coming back lands in
							// onActivityResult with the BLUETOOTH_SETTINGS request code.
							beaconSettinIntent.setAction("android.settings.BLUETOOTH_SETTINGS");
							startActivityForResult(beaconSettinIntent, BLUETOOTH_SETTINGS);
						}
					};

					// 確認ダイアログの閉じるボタン押下時リスナ
					OnClickListener negativeListener = new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissAlertDialog();
						}
					};
					// 確認ダイアログの表示
					message = languageManager.getWord(getApplicationContext(), getString(R.string.error_bluetooth_confirm));
					alertDialog = AlertManager.showWarningDialog(this, message, positiveListener, negativeListener);
					// Made non-cancelable so the user has to choose one of the two buttons.
					alertDialog.setCancelable(false);
				}
			} else {
				// LE、Bluetooth機能は利用可能
				LogUtils.d(TAG, "LEサポート");

				// ビーコン監視開始
				startMonitorStations();
				startMonitorCar();
			}
		}else{
			LogUtils.d(TAG, "未ログイン");
		}
	}

	/**
	 * The station colour is chosen the same way as for the enter-station broadcast. Regions come
	 * from the zone's beaconWildcards; with no regions, or no bound service, nothing starts and
	 * only a log line is written. When logged out the strip is hidden instead.
	 */
	public void startMonitorStations() {
		LogUtils.d(TAG, "startMonitorStations()");
		if (AppModel.isLogin(getApplicationContext())) {
			mBeaconStatusLayout.setVisibility(View.VISIBLE);

			// ステーション監視中ステータス変更
			String currentStationId = AppModel.getCurrentStationId(getApplicationContext());
			if (TextUtils.isEmpty(currentStationId)) {
				LogUtils.d(TAG, "ステーション退場");
				mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));
			} else {
				LogUtils.d(TAG, "ステーション入場");
				// Inside a station but without a reservation, the colour is left as it was.
				if (AppModel.hasEvReservation(getApplicationContext())) {
					// 予約中の場合のみ対応する
					Reservation reservation = AppModel.getEvReserveInfo(getApplicationContext());
					if (reservation.stationDst.stationId.equals(currentStationId)) {
						// 目的地のステーションに進入した場合
						mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_green));
					} else if (reservation.stationOrg.stationId.equals(currentStationId)) {
						// 出発地のステーションに進入した場合
						mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_orange));
					} else {
						// その他のステーションに進入した場合
						mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_yellow));
					}
				}
			}

			// ゾーンに登録されたビーコンの一覧を取得
			BackgroundBeaconService service = ((BeaconApplication) getApplication()).getBackgroundBeaconService();
			List<BeaconRegion> regions = new ArrayList<BeaconRegion>();
			Zone zone = AppModel.getZoneInfo(this);
			if (zone != null && zone.beaconWildcards != null) {
				for (BeaconInfo beaconInfo : zone.beaconWildcards) {
					// Each wildcard entry becomes one region built from its uuid, major and minor.
					BeaconRegion region = BeaconIntentService.createBeaconRegion(beaconInfo.uuid, beaconInfo.major, beaconInfo.minor);
					regions.add(region);
				}
			}

			if (regions.size() > 0) {
				// ステーション
				if (service != null) {
					LogUtils.d(TAG, "ステーション監視開始");
					service.startMonitorStations(regions);
				} else {
					LogUtils.d(TAG, "サービスが起動されていない");
				}
			} else {
				LogUtils.d(TAG, "監視ステーションなし");
			}
		} else {
			LogUtils.d(TAG, "未ログイン");
			mBeaconStatusLayout.setVisibility(View.GONE);
		}
	}

	public void stopMonitorStation() {
		LogUtils.d(TAG, "stopMonitorStation()");
		BackgroundBeaconService service = ((BeaconApplication)getApplication()).getBackgroundBeaconService();
		if(service != null) {
			service.stopMonitorStation();
			mBeaconStatusStationView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));
		}
	}

	/**
	 * Car monitoring needs the use fragment to be visible and a reservation that carries a car
	 * beacon; every other case only logs. useContainerFragment must already be set, which
	 * setupFragments does for a logged-in user.
	 */
	public void startMonitorCar() {
		LogUtils.d(TAG, "startMonitorCar()");

		// 利用登録画面表示中のみ車両ビーコンを監視する
		if (useContainerFragment.isVisible()) {
			// 予約中の場合のみ対応
			Reservation reservation = AppModel.getEvReserveInfo(this);
			if (reservation != null) {
				if (reservation.carBeacon != null) {
					BeaconRegion region = BeaconIntentService.createBeaconRegion(reservation.carBeacon.uuid, reservation.carBeacon.major, reservation.carBeacon.minor);
					BackgroundBeaconService service = ((BeaconApplication) getApplication()).getBackgroundBeaconService();
					if (service != null) {
						LogUtils.d(TAG, "車両ビーコン監視開始");
						service.startMonitorCar(region);
					} else {
						LogUtils.d(TAG, "サービスが起動されていない");
					}
				} else {
					LogUtils.d(TAG, "監視車両なし");
				}
			} else {
				LogUtils.d(TAG, "予約なし");
			}
		} else {
			LogUtils.d(TAG, "利用登録画面が非表示なので監視しない");
		}
	}

	/**
	 * The car view turns gray only when a service was bound and told to stop.
	 */
	public void stopMonitorCar() {
		LogUtils.d(TAG, "stopMonitorCar()");
		BackgroundBeaconService service = ((BeaconApplication) getApplication()).getBackgroundBeaconService();
		if (service != null) {
			service.stopMonitorCar();
			mBeaconStatusCarView.setBackgroundColor(getResources().getColor(R.color.beacon_gray));
		}
	}

	/**
	 * Both this and enableReSensingNotification just forward to the bound service and do nothing
	 * when none is bound.
	 */
	public void easeTouchCondition() {
		BackgroundBeaconService service = ((BeaconApplication) getApplication()).getBackgroundBeaconService();
		if (service != null) {
			service.enableEaseTouchCondition();
		}
	}

	public void enableReSensingNotification() {
		BackgroundBeaconService service = ((BeaconApplication) getApplication()).getBackgroundBeaconService();
		if (service != null) {
			service.setReSensingNotificationFlag();
		}
	}

	/**
	 * Unlike stopMonitorStation and stopMonitorCar, this leaves the status colours unchanged.
	 */
	public void stopMonitorAll() {
		LogUtils.d(TAG, "stopMonitorAll()");
		BackgroundBeaconService service = ((BeaconApplication)getApplication()).getBackgroundBeaconService();
		if(service != null) {
			service.stopMonitorStation();
			service.stopMonitorCar();
		}
	}

	/**
	 * Only returns with BLUETOOTH_SETTINGS are handled, and the stored Bluetooth status is
	 * compared with 0. While Bluetooth is unusable and the stored value is 0, the service is
	 * rebound and monitoring stopped. Once Bluetooth is usable and the value is non-zero, 0 is
	 * stored, the service is rebound and station monitoring restarts.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.d(TAG, "onActivityResult(requestCode=" + requestCode + " resultCode=" + resultCode + ")");

		// Bluetooth設定画面から戻ってきた場合
		if (requestCode == BLUETOOTH_SETTINGS) {
			int status = AppModel.getBluetoothStatus(getApplicationContext());
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				LogUtils.d(TAG, "This Device is Not Support Bluetooth");
				if(status == 0){
					// サービスを再バインドして監視を停止する
					((BeaconApplication)getApplication()).rebindBackgroundService();
					stopMonitorAll();
				}
			}else if (!bluetoothAdapter.isEnabled()) {
				LogUtils.d(TAG, "Bluetooth is disabled");
				if(status == 0) {
					// サービスを再バインドして監視を停止する
					((BeaconApplication) getApplication()).rebindBackgroundService();
					stopMonitorAll();
				}
			} else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				LogUtils.d(TAG, "This Device is not support Bluetooth LE");
				if(status == 0){
					// サービスを再バインドして監視を停止する
					((BeaconApplication)getApplication()).rebindBackgroundService();
					stopMonitorAll();
				}
			} else {
				if(status != 0){
					// 状態を更新し、サービスを再バインドして監視を開始する
					AppModel.setBluetoothStatus(getApplicationContext(), 0);
					((BeaconApplication)getApplication()).rebindBackgroundService();
					// Only station monitoring restarts here. Car monitoring waits for another
					// trigger, such as the beacon service's STATE_ON message.
					startMonitorStations();
				}
			}
		}
	}

	/**
	 * One adapter feeds both favorite spinners, so both show the same list. buildMainActivity and
	 * resetFavoriteAdapter replace it.
	 */
	private ArrayAdapter<String> evFavoriteAdapter;

	private Spinner favoriteSpinnerOrg;
	private Spinner favoriteSpinnerDst;

	/**
	 * Menu制御
	 */
	private LinearLayout mMenuLoginLayout;
	private LinearLayout mMenuLogoutLayout;

	/**
	 * Logged in: each optional menu area is shown only if its zone setting is non-null and marked
	 * visible, and only then gets a translated label. With no settings at all, every optional area
	 * is hidden and the logout and setting labels are left as they were. Logged out: only the
	 * login and setting buttons are shown. Exceptions go to the caller.
	 */
	private void menuVisibleControl() throws Exception{
		if (AppModel.isLogin(this)) {
			mMenuLoginLayout.setVisibility(View.VISIBLE);
			mMenuLogoutLayout.setVisibility(View.GONE);

			// ゾーン設定を取得し、設定のあるメニューは表示する
			ZoneConfiguration config = AppModel.getZoneConfigurationData(this);
			if (config != null && config.menuSettings != null) {
				if (config.menuSettings.prerequest != null && config.menuSettings.prerequest.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_preserve_area).setVisibility(View.VISIBLE);
					Button preserveButton = (Button)findViewById(R.id.option_menu_preserve);
					preserveButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_ev_preserve)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_preserve_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.evFavorite != null && config.menuSettings.evFavorite.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_favorite_ev_area).setVisibility(View.VISIBLE);
					Button favoriteButton = (Button)findViewById(R.id.option_menu_favorite_ev);
					favoriteButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_ev_favorite)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_favorite_ev_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.news != null && config.menuSettings.news.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_news_area).setVisibility(View.VISIBLE);
					Button newsButton = (Button)findViewById(R.id.option_menu_news);
					newsButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_news)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_news_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.usageHistory != null && config.menuSettings.usageHistory.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_history_area).setVisibility(View.VISIBLE);
					Button historyButton = (Button)findViewById(R.id.option_menu_history);
					historyButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_history)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_history_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.memberSite != null && config.menuSettings.memberSite.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_userinfo_area).setVisibility(View.VISIBLE);
					Button userInfoButton = (Button)findViewById(R.id.option_menu_userinfo);
					userInfoButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_userinfo)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_userinfo_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.point != null && config.menuSettings.point.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_hamopoint_area).setVisibility(View.VISIBLE);
					Button hamoPointButton = (Button)findViewById(R.id.option_menu_hamopoint);
					hamoPointButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_hamopoint)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_hamopoint_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.help != null && config.menuSettings.help.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_help_area).setVisibility(View.VISIBLE);
					Button helpButton = (Button)findViewById(R.id.option_menu_help);
					helpButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_help)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_help_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.information != null && config.menuSettings.information.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_contact_area).setVisibility(View.VISIBLE);
					Button contactButton = (Button)findViewById(R.id.option_menu_contact);
					contactButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_contact)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_contact_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.feedback != null && config.menuSettings.feedback.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_feedback_area).setVisibility(View.VISIBLE);
					Button feedbackButton = (Button)findViewById(R.id.option_menu_feedback);
					feedbackButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_feedback)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_feedback_area).setVisibility(View.GONE);
				}

				if (config.menuSettings.promotion != null && config.menuSettings.promotion.visible) {
					mMenuLoginLayout.findViewById(R.id.option_menu_promotion_area).setVisibility(View.VISIBLE);
					Button promotion = (Button)findViewById(R.id.option_menu_promotion);
					promotion.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_promotion)));
				} else {
					mMenuLoginLayout.findViewById(R.id.option_menu_promotion_area).setVisibility(View.GONE);
				}

				Button logoutButton = (Button)findViewById(R.id.option_menu_logout);
				logoutButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_logout)));

				Button settingButton = (Button)findViewById(R.id.option_menu_setting);
				settingButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_setting)));
			} else {
				// 設定がない場合は、設定に依存するメニューを非表示とする
				mMenuLoginLayout.findViewById(R.id.option_menu_preserve_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_favorite_ev_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_news_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_history_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_userinfo_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_hamopoint_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_help_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_contact_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_feedback_area).setVisibility(View.GONE);
				mMenuLoginLayout.findViewById(R.id.option_menu_promotion_area).setVisibility(View.GONE);
			}
		} else {
			mMenuLoginLayout.setVisibility(View.GONE);
			mMenuLogoutLayout.setVisibility(View.VISIBLE);

			Button loginButton = (Button)findViewById(R.id.option_menu_login);
			loginButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_login)));
			Button settingButton = (Button)findViewById(R.id.option_menu_setting_logout);
			settingButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_setting)));
		}
	}

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private LinearLayout mBeaconStatusLayout;
	private View mBeaconStatusStationView;
	private View mBeaconStatusCarView;

	/**
	 * All changes go into one transaction. The map is added once and found by tag afterwards. When
	 * logged in, the use and change fragments are added hidden, or told to reload if they already
	 * exist; when logged out they are removed. Listeners are set on every call, whether the
	 * fragment was found or created.
	 */
	private void setupFragments() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// ホームタブ設定
		mMapViewerFragment = (MapViewerFragment) getFragmentManager().findFragmentByTag(MapViewerFragment.TAG);
		if(mMapViewerFragment == null) {
			mMapViewerFragment = MapViewerFragment.newInstance("", "");
			ft.add(R.id.fragment_container, mMapViewerFragment, MapViewerFragment.TAG);
		}
		mMapViewerFragment.setMoveFragmentListener(ommsFragmentListener);

		// ログイン後
		if(AppModel.isLogin(this)){
			// 利用タブ設定
			useContainerFragment = (UseContainerFragment)getFragmentManager().findFragmentByTag("useContainerFragment");
			if(useContainerFragment == null){
				useContainerFragment = new UseContainerFragment();
				ft.add(R.id.fragment_container, useContainerFragment, "useContainerFragment");
			} else {
				// 既にあった場合、再度設定を読み込む
				useContainerFragment.invalidateReservation();
			}
			useContainerFragment.setOmmsFragmentListener(ommsFragmentListener);
			ft.hide(useContainerFragment);

			// 変更画面設定
			changeContainerFragment = (ChangeContainerFragment)getFragmentManager().findFragmentByTag("changeContainerFragment");
			if(changeContainerFragment == null){
				changeContainerFragment = new ChangeContainerFragment();
				ft.add(R.id.fragment_container, changeContainerFragment, "changeContainerFragment");
			} else {
				// 既にあった場合、再度設定を読み込む
				changeContainerFragment.invalidateReservation();
			}
			changeContainerFragment.setOmmsFragmentListener(ommsFragmentListener);
			ft.hide(changeContainerFragment);
		} else {
			// 未ログイン
			useContainerFragment = (UseContainerFragment)getFragmentManager().findFragmentByTag("useContainerFragment");
			if (useContainerFragment != null) {
				ft.remove(useContainerFragment);
			}

			changeContainerFragment = (ChangeContainerFragment)getFragmentManager().findFragmentByTag("changeContainerFragment");
			if (changeContainerFragment != null) {
				ft.remove(changeContainerFragment);
			}
		}
		// commit() queues the transaction, so a showFragment called right after runs its own
		// transaction after this one.
		ft.commit();
	}

	/**
	 * Hides the fragment recorded in mVisible and shows the new one in one transaction.
	 * commitAllowingStateLoss lets this run even after the activity state has been saved. mVisible
	 * changes only if the commit does not throw, and a null argument does nothing.
	 */
	public void showFragment(Fragment fragmentIn) {
		if(fragmentIn != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();

			// Fragment表示切替処理
			if (mVisible != null) {
				ft.hide(mVisible);
			}

			try {
				ft.show(fragmentIn).commitAllowingStateLoss();
				mVisible = fragmentIn;
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
		}
	}

	/**
	 * Acts only when logged in, because tabs exist only then. The count is raised before the
	 * delayed select, so the tab listener treats the selection as made in code. The select is
	 * posted 100 ms later through a Handler on the calling thread.
	 */
	public void showFragmentTab(final int index) {
		// タブを選択し、Fragmentを表示
		if (AppModel.isLogin(this)) {
			mTabSelectedCnt++;
			
			// 100ミリ秒遅らせてタブを選択する
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// If the tab is already selected, select() reaches onTabReselected instead,
					// which still consumes one count.
					mTabLayout.getTabAt(index).select();
				}
			}, 100);
		}
	}

	/**
	 * Each tab gets its fragment tag and is added unselected, so building the tabs fires no
	 * selection event. setOnTabSelectedListener replaces any earlier listener, so the listener set
	 * on the last pass is the one in effect, and its homeScreenTracking starts false.
	 */
	private void addTabActionBar(TabLayout tabLayout){
		// タブ追加
		for (int i = 0; i < tabMenuLabels.length; i++) {
			TabLayout.Tab tab = tabLayout.newTab();
			tab.setText(tabMenuLabels[i]);
			// Tagで表示するFragmentを判別する
			switch (i) {
			case 0:
				tab.setTag(MapViewerFragment.TAG);
				break;
			case 1:
				tab.setTag("useContainerFragment");
				break;
			case 2:
				tab.setTag("changeContainerFragment");
				break;
			}
			tabLayout.addTab(tab, false);
			tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				// getActionNameHome sets this for a tapped first selection of Home. That same
				// selection consumes it to send one Home screen hit.
				private boolean homeScreenTracking = false;

				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					LogUtils.d(TAG, "onTabSelected(" + tab.getTag().toString() + ")");
					String selectedTag = tab.getTag().toString();
					// タブ切り替え時のFragment表示
					if(selectedTag == MapViewerFragment.TAG) {
						// Home
						// Google Analyticsイベントカウント
						String actionName = getActionNameHome(false);
						if (actionName != null && !actionName.isEmpty()) {
							googleAnalyticsManager.sendEventTracking(self, actionName, null);
						}

						// スクリーントラッキング
						if (homeScreenTracking) {
							googleAnalyticsManager.sendScreenTracking(MainActivity.this,
									GoogleAnalyticsCnst.getScreenName("Home"), null);
							homeScreenTracking = false;
						}
						// 画面表示
						showFragment(mMapViewerFragment);

						// refreshPreserveTaskListener raises the remake flag after a zone update.
						// It is cleared here once the map has been flagged.
						if (AppModel.isRemakeMapView(getApplicationContext())) {
							// 地図の再作成が必要な場合
							mMapViewerFragment.setRegistered(true);
							AppModel.setRemakeMapViewStatus(getApplication(), false);
						}
					} else if (selectedTag == "useContainerFragment") {
						// 利用タブ
						// Google Analyticsイベントカウント
						String actionName = getActionNameReservation();
						if (actionName != null && !actionName.isEmpty()) {
							googleAnalyticsManager.sendEventTracking(self, actionName, null);
						}

						//スクリーントラッキング
						sendVehicleReservationScreenTrackingFrag = true;
						
						// 画面表示
						showFragment(useContainerFragment);
						useContainerFragment.invalidateReservation();
					} else {
						// 変更タブ
						// Google Analyticsイベントカウント
						String actionName = getActionNameChange();
						if (actionName != null && !actionName.isEmpty()) {
							googleAnalyticsManager.sendEventTracking(self, actionName, null);
						}

						// 画面表示
						showFragment(changeContainerFragment);
						changeContainerFragment.invalidateReservation();
					}
				}

				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					LogUtils.d(TAG, "onTabUnselected(" + tab.getTag().toString() + ")");
					String selectedTag = tab.getTag().toString();
					// Leaving Home turns off the map's static filter toggle.
					if(selectedTag == MapViewerFragment.TAG) {
						// フィルタをトグルオフ状態にする
						MapViewerFragment.filterToggleButton.setChecked(false);
					}
				}

				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					LogUtils.d(TAG, "onTabReselected(" + tab.getTag().toString() + ")");
					String selectedTag = tab.getTag().toString();
					if(selectedTag == MapViewerFragment.TAG) {
						// Home
						// Google Analytics再選択時イベントカウント
						String actionName = getActionNameHome(true);
						if (actionName != null && !actionName.isEmpty()) {
							googleAnalyticsManager.sendEventTracking(self, actionName, null);
						}
						homeScreenTracking = false;
					} else if (selectedTag == "useContainerFragment") {
						// 利用タブ
						// Google Analyticsイベントカウント
						String actionName = getActionNameReservation();
						if (actionName != null && !actionName.isEmpty()) {
							googleAnalyticsManager.sendEventTracking(self, actionName, null);
						}

						sendVehicleReservationScreenTrackingFrag = false;

						// 画面表示
						showFragment(useContainerFragment);
						useContainerFragment.invalidateReservation();
					} else {
						// 変更タブ
						// Google Analyticsイベントカウント
						String actionName = getActionNameChange();
						if (actionName != null && !actionName.isEmpty()) {
							googleAnalyticsManager.sendEventTracking(self, actionName, null);
						}
					}
				}

				// mVisible still holds the tab being left, because these helpers run before
				// showFragment. A tap that leaves Home, or leaves Use without a reservation,
				// yields MenuHome; leaving Change yields nothing. With a pending count, the count
				// drops by one and the name stays empty. Example: count 0, Home visible, Home
				// tapped again gives MenuHome and homeScreenTracking false.
				private String getActionNameHome(boolean reselected) {
					// Google Analytics用アクション名取得
					String actionName = "";
					if (mTabSelectedCnt > 0) {
						mTabSelectedCnt--;
						homeScreenTracking = false;
					} else {
						if (mVisible == mMapViewerFragment) {
							actionName = "MenuHome";
						} else if (mVisible == useContainerFragment) {
							if (!AppModel.hasEvReservation(MainActivity.this)) {
								actionName = "MenuHome";
							}
						}
						// Only a tapped first selection arms the Home screen hit; a reselection
						// never does.
						homeScreenTracking = (reselected) ? false : true;
					}
					return actionName;
				}

				// Same rule as getActionNameHome, producing MenuReservation, without touching
				// homeScreenTracking.
				private String getActionNameReservation() {
					// Google Analytics用アクション名取得
					String actionName = "";
					if (mTabSelectedCnt > 0) {
						mTabSelectedCnt--;
					} else {
						if (mVisible == mMapViewerFragment) {
							actionName = "MenuReservation";
						} else if (mVisible == useContainerFragment) {
							if (!AppModel.hasEvReservation(MainActivity.this)) {
								actionName = "MenuReservation";
							}
						}
					}
					return actionName;
				}

				// Same rule again, producing MenuChangeCancel.
				private String getActionNameChange() {
					// Google Analytics用アクション名作成
					String actionName = "";
					if (mTabSelectedCnt > 0) {
						mTabSelectedCnt--;
					} else {
						if (mVisible == mMapViewerFragment) {
							actionName = "MenuChangeCancel";
						} else if (mVisible == useContainerFragment) {
							if (!AppModel.hasEvReservation(MainActivity.this)) {
								actionName = "MenuChangeCancel";
							}
						}
					}
					return actionName;
				}
			});
		}
	}

	/**
	 * Without a language code the app restarts from the splash screen. super.onCreate(null)
	 * ignores saved state, so no fragments are restored into an activity that finishes at once.
	 * Otherwise the layout, drawer and receiver are set up, the screen is built, and the no-login
	 * dialog is shown when logged out.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreate(savedInstanceState=" + ((savedInstanceState == null) ? "なし" : "あり") + ")");

		// 言語コードが未設定の場合はスプラッシュ画面から起動し直す
		String languageCode = languageManager.getLanguageCode();
		if (languageCode == null || languageCode.isEmpty()) {
			super.onCreate(null);
			// 初期画面に戻る
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		mBeaconStatusLayout = (LinearLayout) findViewById(R.id.beacon_status_layout);
		mBeaconStatusStationView = findViewById(R.id.beacon_status_station_view);
		mBeaconStatusCarView = findViewById(R.id.beacon_status_car_view);

		mMenuLoginLayout = (LinearLayout) findViewById(R.id.option_menu_login_layout);
		mMenuLogoutLayout = (LinearLayout) findViewById(R.id.option_menu_logout_layout);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// For logged-in users, opening the drawer sends a MenuButtonClicked event under the
		// OptionMenu screen name. The previous screen name is then put back so later hits keep
		// their screen.
		mDrawerToggle = new ActionBarDrawerToggle(this,
				mDrawerLayout,
				toolbar,
				R.string.drawer_open,
				R.string.drawer_close){
			@Override
			public void onDrawerOpened(View drawerView) {
				if (AppModel.isLogin(getApplicationContext())) {
					String oldScreenName = GoogleAnalyticsCnst.getCurrentScreenName();
					BaseApplication baseApplication = (BaseApplication) getApplication();
					Tracker tracker = baseApplication.getDefaultTracker();
					tracker.setScreenName(GoogleAnalyticsCnst.getScreenName("OptionMenu", false));
					googleAnalyticsManager.sendEventTracking(self,
							"MenuButtonClicked", null);
					tracker.setScreenName(oldScreenName);
				}

			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// syncState matches the toolbar's drawer icon to the drawer's current state.
		mDrawerToggle.syncState();

		// Receiverを一度だけ生成
		if (beaconBroadcastReceiver == null) {
			beaconBroadcastReceiver = new BeaconBroadcastReceiver(this);
			beaconBroadcastReceiver.setOnBeaconBroadcastReceiverListener(beaconBroadcastReceiverListener);
		}

		// ログイン状態に応じてビューを構築
		buildMainActivity();

		// 未ログイン時ダイアログ
		noLoginDialog();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtils.d(TAG, "onStart()");

		// Beacon touches are handled from now until onStop.
		mActivityEnable = true;

		// ログイン状態に応じてビューを再構築
		buildMainActivity();
		// ログイン時
		if (AppModel.isLogin(getApplicationContext())) {
			// ラベルをリロード
			reloadFragmentLabels();
		}

		// スプラッシュで予約取得エラーの場合
		int splashErrorCode = AppModel.getSplashReserveSelectErrorStatus(getApplicationContext());
		// The splash error is read and reset together, so its dialog appears only once.
		AppModel.setSplashReserveSelectErrorStatus(getApplicationContext(), 0);

		// An error from the splash reservation lookup is shown only when no reservation is stored.
		// Code 90 gets the guidance dialog; other codes get a generic error built from an empty
		// response with status 0. Beacon setup and the tab choice then wait for
		// clickPositiveGuidanceDialog.
		if (splashErrorCode != 0 && !AppModel.hasEvReservation(this)) {
			dismissAlertDialog();
			if (90 == splashErrorCode) {
				alertDialog = AlertManager.showGuidanceDialog(this, clickPositiveGuidanceDialog);
			} else {
				ServiceResponse response = new ServiceResponse();
				response.statusCode = 0;
				alertDialog = AlertManager.showErrorDialog(this, response, clickPositiveGuidanceDialog);
			}
		} else {
			// ビーコンの状態をみて処理を切り分ける
			beaconStartOrSetting();

			// 表示中画面遷移
			if (mMapViewerFragment.isMapViewLock()) {
				// Home画面に遷移する
				showFragmentTab(TAB_HOME);
			} else if (AppModel.hasEvReservation(this)) {
				// 予約中の場合は、利用登録画面に遷移する
				showFragmentTab(TAB_USE);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtils.d(TAG, "onRestart()");
	}

	/**
	 * 未ログイン時のオプションメニュー
	 * メニュークリック時リスナ
	 */
	public void onNoLoginOptionsMenuSelected(View item) {
		// Logged-out drawer: Login closes the drawer before opening login; Settings opens with
		// this activity's TAG as the caller.
		switch (item.getId()) {
			// ログインボタン押下時
			case R.id.option_menu_login:
				mDrawerLayout.closeDrawers();
				showLoginFragment(false);
				break;
			// 設定画面
			case R.id.option_menu_setting_logout:
				// 設定画面フラグメント画面表示
				SettingFragment frag = SettingFragment.newInstance();
				frag.show(this, TAG);
				break;
			default:
				break;
		}
	}

	/**
	 * ログイン時のオプションメニュー
	 * メニュークリック時リスナ
	 */
	public void onOptionsMenuSelected(View item) {
		// The zone configuration is read once. The URL items below use it without a null check;
		// menuVisibleControl shows those items only when their settings exist.
		mDrawerLayout.closeDrawers();
		ZoneConfiguration config = AppModel.getZoneConfigurationData(this);
		switch (item.getId()) {
			// 予約確認
			case R.id.option_menu_preserve:
				refreshPreserve(CONFIRM_ACCESS_TOKEN_EXECUTE);
				break;
			// ＥＶお気に入り登録
			case R.id.option_menu_favorite_ev:
				// ＥＶお気に入り出発地、目的地設定
				favoriteEvDialog();
				break;
			// お知らせ
			case R.id.option_menu_news:
				// A missing URL only logs a warning. Otherwise the language parameter is added and
				// the page opens.
				String urlStr = config.menuSettings.news.url;
				if (TextUtils.isEmpty(urlStr)) {
					LogUtils.w(TAG, "お知らせのURLがない！");
				} else {
					String urlStrLang = LanguageUtil.addURLLanguageParameter(getApplicationContext(), urlStr);
					Intent intent;
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						// KITKAT対応
						intent = new Intent(this, XWalkViewActivity.class);
					} else {
						intent = new Intent(this, WebViewActivity.class);
					}
					intent.putExtra("URL", urlStrLang);
					startActivity(intent);
				}
				break;
			case R.id.option_menu_history:
				// 利用履歴
				urlStr = config.menuSettings.usageHistory.url;
				if (TextUtils.isEmpty(urlStr)) {
					LogUtils.w(TAG, "利用履歴のURLがない！");
				} else {
					String urlStrLang = LanguageUtil.addURLLanguageParameter(getApplicationContext(), urlStr);
					Intent intent;
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						// KITKAT対応
						intent = new Intent(this, XWalkViewActivity.class);
					} else {
						intent = new Intent(this, WebViewActivity.class);
					}
					intent.putExtra("URL", urlStrLang);
					startActivity(intent);
				}
				break;
			case R.id.option_menu_userinfo:
				// 会員情報
				urlStr = config.menuSettings.memberSite.url;
				if (TextUtils.isEmpty(urlStr)) {
					LogUtils.w(TAG, "会員情報のURLがない！");
				} else {
					String urlStrLang = LanguageUtil.addURLLanguageParameter(getApplicationContext(), urlStr);
					Intent intent;
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						// KITKAT対応
						intent = new Intent(this, XWalkViewActivity.class);
					} else {
						intent = new Intent(this, WebViewActivity.class);
					}
					intent.putExtra("URL", urlStrLang);
					startActivity(intent);
				}
				break;
			case R.id.option_menu_hamopoint:
				// ハモポ
				hamoPoint();
				break;
			case R.id.option_menu_help:
				// Help takes its URL from a word lookup instead of the zone configuration, and the
				// page opens without a language parameter.
				urlStr = languageManager.getWord(getApplicationContext(), "GL00006");
				if (TextUtils.isEmpty(urlStr)) {
					LogUtils.w(TAG, "ヘルプのURLがない！");
				} else {
					Intent intent;
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						// KITKAT対応
						intent = new Intent(this, XWalkViewActivity.class);
					} else {
						intent = new Intent(this, WebViewActivity.class);
					}
					intent.putExtra("URL", urlStr);
					startActivity(intent);
				}
				break;
			case R.id.option_menu_contact:
				// お問合せ
				contactDialog();
				break;
			case R.id.option_menu_feedback:
				// ご意見・ご要望
				feedbackDialog(true);
				break;
			case R.id.option_menu_promotion:
				// キャンペーン応募
				urlStr = config.menuSettings.promotion.url;
				if (TextUtils.isEmpty(urlStr)) {
					LogUtils.w(TAG, "キャンペーン応募のURLがない！");
				} else {
					String urlStrLang = LanguageUtil.addURLLanguageParameter(getApplicationContext(), urlStr);
					Intent intent;
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						// KITKAT対応
						intent = new Intent(this, XWalkViewActivity.class);
					} else {
						intent = new Intent(this, WebViewActivity.class);
					}
					intent.putExtra("URL", urlStrLang);
					startActivity(intent);
				}
				break;
			case R.id.option_menu_logout:
				// OK sends a LogoutButtonClicked event under the Logout screen name, shows
				// progress and runs the logout task. Cancel closes the dialog and sends the screen
				// hit again.
				alertDialog = AlertManager.show(this, R.drawable.mn_logout_s,
						languageManager.getWord(getApplicationContext(), getString(R.string.logout_confirm_dialog_title)),
						languageManager.getWord(getApplicationContext(), getString(R.string.logout_confirm_dialog_message)),
						new OnClickListener() {
					@Override
					public void onClick(View view) {
						BaseApplication baseApplication = (BaseApplication) getApplication();
						Tracker tracker = baseApplication.getDefaultTracker();
						tracker.setScreenName(GoogleAnalyticsCnst.getScreenName("Logout"));
						googleAnalyticsManager.sendEventTracking(self,
								"LogoutButtonClicked", null);
						showProgress();
						if (alertDialog != null) {
							alertDialog.dismiss();
						}
						ServiceTask task = new ServiceTask(logoutTaskListener, self);
						task.execute();
					}
				}, clickLogOutCancelButton);
				break;
			// 設定画面
			case R.id.option_menu_setting:
				// 設定画面フラグメント画面表示
				SettingFragment frag = SettingFragment.newInstance();
				// Settings receives the tag of the visible tab fragment, or TAG when neither tab
				// fragment is visible.
				if(mVisible == useContainerFragment){
					frag.show(self, "useContainerFragment");
				} else if(mVisible == mMapViewerFragment) {
					frag.show(self, MapViewerFragment.TAG);
				} else {
					frag.show(self, TAG);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Refresh for the reservation menu item. On success it stores the reservation,
	 * pre-reservation, points, news, notice message and zone configuration. A stored
	 * pre-reservation opens PreserveEditFragment; otherwise the access-token result is checked
	 * and, when there is no error, PreserveFragment opens.
	 */
	private ServiceTaskListener refreshPreserveTaskListener = new ServiceTaskListener() {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
			// params[0] is the flag passed to refreshPreserve.
			nameValuePair.add(new KeyValuePair("confirm_access_token_flag", params[0]));
			return ServiceManager.send(self, "/reserve/select", nameValuePair);
		}

		@Override
		public void onPostExecute(ServiceResponse result) {

			dismissProgress();
			dismissAlertDialog();

			JSONObject json = result.json;
			try {
				if (result.check()) {
					// 取得結果を保存
					AppModel.setEvReserveInfo(getApplicationContext(), json);
					AppModel.setPreserveInfo(getApplicationContext(), json);
					AppModel.setUserPoint(getApplicationContext(), json);
					AppModel.setNewsExist(getApplicationContext(), json);
					setBadgeForNews();
					// A missing notice key clears the stored message instead of keeping an older
					// one.
					if (json.has("EV_advance_reserve_notice_message_key")) {
						AppModel.setPreserveNoticeMessage(getApplicationContext(), json.getString("EV_advance_reserve_notice_message_key"));
					} else {
						AppModel.setPreserveNoticeMessage(getApplicationContext(), null);
					}

					if (json.has("zone_configuration")) {
						AppModel.setZoneConfigurationData(
								getApplicationContext(),
								json.getJSONObject("zone_configuration")
						);
					}

					if (json.has("confirm_access_token_info")) {
						// tokenJson is a field that is overwritten only when the key is present,
						// so a response without the key reuses the last value received.
						tokenJson = json.getJSONObject("confirm_access_token_info");
					}

					if (AppModel.hasPreserveInfo(getApplicationContext())) {
						// 事前予約情報がある場合
						PreserveEditFragment frag = PreserveEditFragment.newInstance();
						frag.show(self);
					} else {
						// 無い場合
						Boolean accessTokenError = false;
						// アクセストークン確認結果がある場合はエラー判定
						if (!AppModel.hasPreserveInfo(getApplicationContext()) && tokenJson != null) {
							int tokenResultCode = AppModel.getAccessTokenResultCode(tokenJson);

							// Code 98 takes the session-lost path; 200 to 299 is a warning leading
							// to Home; 300 to 399 forces logout; any other non-zero code gets the
							// generic error_99 text. Example: for code 250, if the looked-up
							// message comes back null or empty, the default access-token message
							// is shown with clickAccessTokenWarningDialog.
							if (tokenResultCode != 0) { // result_codeが0以外
								accessTokenError = true;

								HashMap<Integer, String> messages = AppModel.getAccessTokenErrorMessages(tokenJson);

								String message = languageManager.getWord(getApplicationContext(), messages.get(tokenResultCode));
								if (tokenResultCode == 98) {
									// セッション切れの場合
									alertDialog = AlertManager.show(self, R.drawable.dg_alert,
											languageManager.getWord(getApplicationContext(), getString(R.string.error_title)),
											languageManager.getWord(getApplicationContext(), getString(R.string.error_98)),
											languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)),
											clickAccessTokenSessionLostDialog, null, null, null, null);
								} else {
									if (tokenResultCode >= 200 && tokenResultCode < 300) { // Warning
										if (message == null || message.isEmpty()) {
											// メッセージ未設定の場合は、デフォルトを表示
											message = languageManager.getWord(getApplicationContext(), getString(R.string.access_token_default_message));
										}
										accessTokenDialogClickListener = clickAccessTokenWarningDialog;
									} else if (tokenResultCode >= 300 && tokenResultCode < 400) { // Logout
										if (message == null || message.isEmpty()) {
											// メッセージ未設定の場合は、デフォルトを表示
											message = languageManager.getWord(getApplicationContext(), getString(R.string.access_token_default_message));
										}
										accessTokenDialogClickListener = clickAccessTokenLogOutDialog;
									} else { // 未定義のresult_code
										message = languageManager.getWord(getApplicationContext(), getString(R.string.error_99));
										accessTokenDialogClickListener = negativeButtonClickListener;
									}

									// エラーダイアログ表示
									alertDialog = AlertManager.showErrorDialog(self, message, accessTokenDialogClickListener);
								}
							} else {
								// result_codeが0の場合はユーザステータスを確認
								int userStatus = AppModel.getUserStatus(getApplicationContext());
								// A zero code still fails for pre-member users. They get a
								// confirmation message and are sent to login.
								if (userStatus == OmmsCnst.USER_STATUS_PREMEMBER) {
									// ユーザステータスが3の場合
									accessTokenError = true;
									String message =  languageManager.getWord(getApplicationContext(), getString(R.string.access_token_user_confirm_message));

									// エラーダイアログ表示
									alertDialog = AlertManager.showErrorDialog(self, message, clickAccessTokenSessionLostDialog);
								}
							}
						}

						if (!accessTokenError) {
							// エラーの場合以外
							// 予約なしの場合、ゾーン取得結果も確認する
							if (!AppModel.hasEvReservation(getApplicationContext()) && AppModel.hasZoneInfo(json)) {
								// ゾーン情報を更新する
								LogUtils.d(TAG, "予約なし、ゾーンありなのでゾーン更新");
								// Monitoring stops before the zone changes and restarts
								// afterwards, so the new zone's beacon regions take effect. The
								// remake flag makes the next Home selection flag the map.
								stopMonitorAll();
								AppModel.setZoneInfo(getApplicationContext(), json);
								startMonitorStations();
								// ホーム再作成フラグ
								AppModel.setRemakeMapViewStatus(getApplicationContext(), true);
							}

							// 予約一覧フラグメント画面表示
							PreserveFragment frag = PreserveFragment.newInstance();
							frag.show(self);
						}
					}
				} else {

					int resultCode = AppModel.getResultCode(json);

					// Code 90 shows guidance and code 98 the session-lost dialog; any other code
					// shows the generic error. Only the 98 case does not use the inherited
					// negative listener.
					switch (resultCode) {
					case 90:
						// ガイダンスダイアログ
						alertDialog = AlertManager.showGuidanceDialog(self, negativeButtonClickListener);
						break;
					case 98:
						// セッション切れの場合
						alertDialog = AlertManager.show(self, R.drawable.dg_alert,
								languageManager.getWord(getApplicationContext(), getString(R.string.error_title)),
								languageManager.getWord(getApplicationContext(), getString(R.string.error_98)),
								languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)),
								clickSessionLostDialog, null, null, null, null);
						break;
					default:
						alertDialog = AlertManager.showErrorDialog(self, result, negativeButtonClickListener);
						break;
					}
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(TAG, e);
				// The exception is attached to the response so the error dialog can describe it.
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(self, result, negativeButtonClickListener);
			} catch (NullPointerException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(self, result, negativeButtonClickListener);
			} finally {
				// アプリバックグラウンド状態か判定
				if (((BaseApplication)getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};

	/**
	 * 事前予約情報更新
	 */
	private void refreshPreserve(String confirmAccessTokenExecuteType) {
		// The progress shown here is closed at the start of refreshPreserveTaskListener's
		// onPostExecute.
		showProgress();
		ServiceTask task = new ServiceTask(refreshPreserveTaskListener, this);
		task.execute(confirmAccessTokenExecuteType);
	}

	/**
	 * Plain reservation refresh that ends the language setup. Besides storing the same data as
	 * refreshPreserveTaskListener, it updates the zone when there is no reservation or the app was
	 * updated, and it stores urgent messages and shows them again.
	 */
	private ServiceTaskListener refreshReserveTaskListener = new ServiceTaskListener() {
		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			return ServiceManager.send(self, "/reserve/select");
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			mDrawerLayout.closeDrawers();

			JSONObject json = result.json;
			try {
				// The pending Home hit is sent before the result is checked, so it goes out even
				// when the refresh fails.
				if (sendHomeScreentrackingFlag) {
					if (AppModel.isLogin(getApplicationContext())) {
						if (!AppModel.hasEvReservation(self)) {
							googleAnalyticsManager.sendScreenTracking(MainActivity.this,
									GoogleAnalyticsCnst.getScreenName("Home"), null);
						}
					}
					sendHomeScreentrackingFlag = false;
				}
				if (result.check()) {
					AppModel.setEvReserveInfo(getApplicationContext(), json);
					AppModel.setPreserveInfo(getApplicationContext(), json);
					AppModel.setUserPoint(getApplicationContext(), json);
					AppModel.setNewsExist(getApplicationContext(), json);
					setBadgeForNews();

					// 予約なし、またはアプリ更新後の場合
					if (!AppModel.hasEvReservation(self) ||
							AppModel.getAppUpdateFlag(self)) {
						// ゾーン情報がある場合は更新する
						if (AppModel.hasZoneInfo(json)) {
							LogUtils.d(TAG,
									"予約なし、ゾーンありなのでゾーン更新");
							// Zone swap as in refreshPreserveTaskListener. The app-update flag is
							// cleared only when zone info came with the response.
							stopMonitorAll();
							AppModel.setZoneInfo(self, json);
							startMonitorStations();
							AppModel.setAppUpdateFlag(self, false);

							// 予約なしの場合は画面を更新する
							if (!AppModel.hasEvReservation(self)) {
								// onCompleteRegistration is reused to flag the map and reload the
								// change fragment.
								ommsFragmentListener.onCompleteRegistration();
							}
						}
					}

					// 重要通知メッセージ格納
					AppModel.setUrgentMessages(getApplicationContext(), json);
					if (json.has("EV_advance_reserve_notice_message_key")) {
						AppModel.setPreserveNoticeMessage(getApplicationContext(), json.getString("EV_advance_reserve_notice_message_key"));
					} else {
						AppModel.setPreserveNoticeMessage(getApplicationContext(), null);
					}

					if (json.has("zone_configuration")) {
						AppModel.setZoneConfigurationData(
								getApplicationContext(),
								json.getJSONObject("zone_configuration")
						);
					}
					// The progress closes before the urgent-message screen opens, so it does not
					// cover that screen.
					dismissProgress();

					List<UrgentMessage> msg = AppModel.getUrgentMessages(getApplicationContext());
					if (msg != null && !msg.isEmpty()) {
						UrgentMessageFragment fragment =
								(UrgentMessageFragment)getFragmentManager().findFragmentByTag(UrgentMessageFragment.TAG);
						if(fragment != null){
							// Any urgent-message screen already open is closed and a new one is
							// shown, so it reflects the messages just stored.
							fragment.dismiss();
						}

						// 重要通知画面を表示し直す
						fragment = UrgentMessageFragment.newInstance("", "");
						fragment.show(self);
					}
				} else {
					dismissProgress();
					dismissAlertDialog();

					int resultCode = AppModel.getResultCode(json);

					switch (resultCode) {
					case 90:
						// ガイダンスダイアログ
						alertDialog = AlertManager.showGuidanceDialog(self, negativeButtonClickListener);
						break;
					case 98:
						// セッション切れの場合
						alertDialog = AlertManager.show(self, R.drawable.dg_alert,
								languageManager.getWord(getApplicationContext(), getString(R.string.error_title)),
								languageManager.getWord(getApplicationContext(), getString(R.string.error_98)),
								languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)),
								clickSessionLostDialog, null, null, null, null);
						break;
					default:
						alertDialog = AlertManager.showErrorDialog(self, result, negativeButtonClickListener);
						break;
					}
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				dismissProgress();
				dismissAlertDialog();
				alertDialog = AlertManager.showErrorDialog(self, result, negativeButtonClickListener);
			} catch (NullPointerException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				dismissProgress();
				dismissAlertDialog();
				alertDialog = AlertManager.showErrorDialog(self, result, negativeButtonClickListener);
			} finally {
				// アプリバックグラウンド状態か判定
				if (((BaseApplication)getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};

	/**
	 * お気に入りダイアログからの地図でのステーション選択リスナ
	 */
	private MapSelectFragment.MapSelectStationListener mapSelectStationListener = new MapSelectFragment.MapSelectStationListener() {
		// The station list for argument 3 is the one behind the spinners, so a match at index i
		// becomes spinner position i + 1. Example: list A, B, C and id B give position 2. A null
		// or unknown id leaves the selection as it was. Every path shows again the dialog that the
		// map button hid.
		@Override
		public void onSelectMapOrgStation(String stationId) {
			// 出発地
			List<Station> stations = AppModel.getStationList(getApplicationContext(), 3);

			if (stationId != null) {
				for(int i = 0; i < stations.size(); i++) {
					Station station = stations.get(i);
					if(station.stationId.equals(stationId)) {
						// Spinnerの先頭は未選択項目のため+1する
						favoriteSpinnerOrg.setSelection(i + 1);
						break;
					}
				}
			}

			// ダイアログ再表示
			alertDialog.show();
		}

		@Override
		public void onSelectMapDstStation(String stationId) {
			// 目的地
			List<Station> stations = AppModel.getStationList(getApplicationContext(), 3);

			if (stationId != null) {
				for(int i = 0; i < stations.size(); i++) {
					Station station = stations.get(i);
					if(station.stationId.equals(stationId)) {
						// Spinnerの先頭は未選択項目のため+1する
						favoriteSpinnerDst.setSelection(i + 1);
						break;
					}
				}
			}

			// ダイアログ再表示
			alertDialog.show();
		}

		@Override
		public void onSelectMapCancel() {
			// ダイアログ再表示
			alertDialog.show();
		}
	};

	/**
	 * true hides the beacon strip, locks the drawer closed, and hides the action bar and, when
	 * tabs are in use, the tabs. false undoes this, but shows the strip only to logged-in users.
	 * Badges are updated last because setBadgeForNews depends on whether the action bar is
	 * showing.
	 */
	public void hideActionBar(boolean hide) {
		LogUtils.d(TAG, "hideActionBar(" + hide + ")");

		if (hide) {
			mBeaconStatusLayout.setVisibility(View.GONE);
			if(mDrawerLayout != null) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
			if (showTabLayout && mTabLayout != null) {
				mTabLayout.setVisibility(View.GONE);
			}
		} else {
			if(AppModel.isLogin(getApplicationContext())) {
				mBeaconStatusLayout.setVisibility(View.VISIBLE);
			}
			if(mDrawerLayout != null) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
			ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                actionBar.show();
            }

			if (showTabLayout && mTabLayout != null) {
				mTabLayout.setVisibility(View.VISIBLE);
			}
		}
		setBadgeForNews();
	}

	/**
	 * True when any overlay fragment is attached. The tag list matches the tags
	 * destroyIgnoreTabFragment pops.
	 */
	private boolean checkActionBarHideFragment(){
		FragmentManager fm = getFragmentManager();
		// アクションバーを隠すフラグメントが表示中か判定
      return (fm.findFragmentByTag(LoginFragment.TAG) != null
              || fm.findFragmentByTag(UrgentMessageFragment.TAG) != null
              || fm.findFragmentByTag(PreserveConfirmFragment.TAG) != null 
              || fm.findFragmentByTag(PreserveEditFragment.TAG) != null
              || fm.findFragmentByTag(PreserveFragment.TAG) != null 
              || fm.findFragmentByTag(ReserveInfoFragment.TAG) != null
              || fm.findFragmentByTag("StopUseFragment") != null
              || fm.findFragmentByTag("SettingLicenceFragment") != null
              || fm.findFragmentByTag("SettingFragment") != null
              || fm.findFragmentByTag(MapSelectFragment.TAG) != null
              || fm.findFragmentByTag("StartUseFragment") != null 
              || fm.findFragmentByTag(XWalkViewFragment.TAG) != null
              || fm.findFragmentByTag("WebViewActivity") != null
              || fm.findFragmentByTag(PDFViewFragment.TAG) != null 
              || fm.findFragmentByTag(SettingLanguageFragment.TAG) != null);
	}

	/**
	 * 未ログイン時ダイアログ表示
	 */
	private void noLoginDialog() {
		// Shown only when logged out and no login fragment is up; an open dialog is closed first.
		// The body is the global configuration's guide message. The underlined link opens the URL
		// from a word lookup, but only when that lookup is non-empty.
		if (!AppModel.isLogin(MainActivity.this)) {
			// ログインフラグメント表示中以外
			FragmentManager fm = getFragmentManager();
			if(fm.findFragmentByTag(LoginFragment.TAG) == null){
				// 既に表示された場合閉じる
				if (isAlertShowing()) {
					alertDialog.dismiss();
				}
				// テンプレート取得
				View layout = LayoutInflater.from(this).inflate(R.layout.nologin_dialog, null);
				// 多言語化
				((TextView)layout.findViewById(R.id.title_text)).setText(languageManager.getWord(getApplicationContext(),
						getString(R.string.nologin_dialog_title)));

				((Button)layout.findViewById(R.id.positive_button)).setText(languageManager.getWord(getApplicationContext(),
						getString(R.string.lable_close)));

				// リンクに下線を付ける
				TextView linkText = (TextView)layout.findViewById(R.id.link_text);
				// OR keeps the existing paint flags of the TextView and adds the underline.
				linkText.setPaintFlags(linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				linkText.setText(languageManager.getWord(getApplicationContext(),
						getString(R.string.nologin_dialog_link)));

				GlobalConfiguration config = AppModel.getGlobalConfiguration(MainActivity.this);
				((TextView)layout.findViewById(R.id.header)).setText(languageManager.getWord(getApplicationContext(),
						config.divisionSettings.guideMessage));
				((TextView)layout.findViewById(R.id.link_text)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = languageManager.getWord(getApplicationContext(), "GL000030");
						if (url != null && !url.isEmpty()) {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW,uri);
							startActivity(intent);
						}
					}
				});

				// Only the close button is wired, using the inherited negative listener.
				alertDialog = AlertManager.showCustomDialog(this, layout, negativeButtonClickListener, null);
			}
		}
	}

	/**
	 * Contact sections follow the zone's support settings. The phone and mail areas show only when
	 * set; the phone icon and the number both open the dialer, and the address opens a mail
	 * composer. Without support settings, default texts fill the fields. Without any zone
	 * configuration, only the fixed labels are set.
	 */
	private void contactDialog() {
		// テンプレート取得
		View layout = LayoutInflater.from(this).inflate(R.layout.contact_dialog, null);
		// 多言語設定
		((TextView)layout.findViewById(R.id.title)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.contact_dialog_title)));
		((TextView)layout.findViewById(R.id.contact_dialog_info_email)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.contact_dialog_info_email)));
		((Button)layout.findViewById(R.id.positive_button)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_close)));

		// ゾーン設定からお問い合わせ項目の設定を行う
		ZoneConfiguration config = AppModel.getZoneConfigurationData(this);
		if (config != null) {
			((TextView)layout.findViewById(R.id.contact_dialog_sub_title)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.contact_dialog_sub_title)));
			if (config.support != null) {
				// 電話番号
				if (config.support.phone != null && !config.support.phone.isEmpty()) {
					layout.findViewById(R.id.tel_area).setVisibility(View.VISIBLE);
					ImageView telImage = (ImageView)layout.findViewById(R.id.tel_image);
					telImage.setOnClickListener(onTelAreaClickListener);
					TextView phoneText = (TextView)layout.findViewById(R.id.support_telephone_text);
					phoneText.setText(languageManager.getWord(getApplicationContext(), config.support.phone));
					phoneText.setOnClickListener(onTelAreaClickListener);
					// オペレータ名
					if (!config.support.name.isEmpty()) {
						((TextView) layout.findViewById(R.id.support_name_text)).setText(languageManager.getWord(getApplicationContext(), config.support.name));
					}
					// 受付時間
					if (!config.support.businessHours.isEmpty()) {
						((TextView)layout.findViewById(R.id.support_business_hours_text)).setText(languageManager.getWord(getApplicationContext(), config.support.businessHours));
					}
					// 受付時間補足
					if (!config.support.businessHoursNote.isEmpty()) {
						((TextView)layout.findViewById(R.id.support_business_hours_note_text)).setText(languageManager.getWord(getApplicationContext(), config.support.businessHoursNote));
					}
				} else {
					// 電話番号設定されていない場合電話欄非表示
					layout.findViewById(R.id.tel_area).setVisibility(View.GONE);
				}

				// メールアドレス
				if (config.support.mail != null && !config.support.mail.isEmpty()) {
					layout.findViewById(R.id.email_area).setVisibility(View.VISIBLE);
					TextView emailText = (TextView)layout.findViewById(R.id.support_email_text);
					emailText.setText(languageManager.getWord(getApplicationContext(), config.support.mail));
					emailText.setOnClickListener(onEmailAreaClickListener);
				} else {
					// EMail設定されていない場合メール欄非表示
					layout.findViewById(R.id.email_area).setVisibility(View.GONE);
				}
			} else {
				// 連絡先情報がセットされていない場合、デフォルトのお問合せを表示
				((TextView)layout.findViewById(R.id.support_name_text)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.contact_dialog_info_title)));
				((TextView)layout.findViewById(R.id.support_telephone_text)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.contact_dialog_label)));
				((TextView)layout.findViewById(R.id.support_business_hours_text)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.contact_dialog_info)));
				((TextView)layout.findViewById(R.id.support_business_hours_note_text)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.contact_dialog_info_detail)));
			}
		}

		// ダイアログ表示
		alertDialog = AlertManager.showCustomDialog(this, layout, clickContactCloseButton, null);
	}

	/**
	 * ご意見・ご要望画面の入力欄
	 */
	private EditText feedbackTitleEdit;
	/**
	 * These fields always refer to the latest form's views. They outlive its dialog so the
	 * confirm, send and back actions can read them, and they are set to null after a successful
	 * send.
	 */
	private EditText feedbackMessageEdit;
	private Button feedbackConfirmBtn;

	/**
	 * With isNew false, the typed text is copied from the previous form's fields before they are
	 * replaced, so going back from the confirmation keeps the input. Example: the user types title
	 * A, presses Back, and the new form shows A.
	 */
	private void feedbackDialog(boolean isNew) {
		// テンプレート取得
		View layout = LayoutInflater.from(this).inflate(R.layout.feedback_dialog, null);
		// 画面のタッチイベントを取得するようにリスナ設定
		layout.setOnTouchListener(touchListener);

		// 多言語設定
		((TextView)layout.findViewById(R.id.title)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_dialog_title)));
		((TextView)layout.findViewById(R.id.feedback_dialog_message)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_dialog_message)));
		((TextView)layout.findViewById(R.id.feedback_title_label)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_title_label)));
		((TextView)layout.findViewById(R.id.feedback_message_label)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.feedback_message_label)));
		((TextView)layout.findViewById(R.id.negative_button)).setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_back)));

		String title = null;
		String message = null;
		// 確認画面から戻る場合は入力値を引き継ぐ
		if (!isNew) {
			if (feedbackTitleEdit != null) {
				title = feedbackTitleEdit.getText().toString();
			}
			if (feedbackMessageEdit != null) {
				message = feedbackMessageEdit.getText().toString();
			}
		}

		// 入力欄インスタンス取得
		feedbackTitleEdit = (EditText)layout.findViewById(R.id.feedback_title);
		feedbackMessageEdit = (EditText)layout.findViewById(R.id.feedback_message);

		// 送信ボタンインスタンス取得
		feedbackConfirmBtn = (Button) layout.findViewById(R.id.positive_button);
		// ラベル設定
		feedbackConfirmBtn.setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_confirm)));

		// A null value here means either a new form or no previous field to copy from.
		if (title != null) {
			// テキスト設定
			feedbackTitleEdit.setText(title);
		}
		if (message != null) {
			// テキスト設定
			feedbackMessageEdit.setText(message);
		}

		// ダイアログ表示
		alertDialog = AlertManager.showCustomDialog(this, layout, feedbackClickListener, feedbackNegativeButtonClickListener);
	}

	/**
	 * The user id and device UUID are passed, in that order, to getPasscodeTaskListener. The
	 * progress stays until its onPostExecute runs.
	 */
	private void hamoPoint() {
		// ユーザIDと端末IDを渡す
		showProgress();
		String userId = AppModel.getUserId(this);
		String deviceId = AppModel.getUUID(this);
		ServiceTask task = new ServiceTask(getPasscodeTaskListener, this);
		task.execute(userId, deviceId);
	}

	/**
	 * ＥＶお気に入り出発地、目的地設定ダイアログ
	 */
	private void favoriteEvDialog() {
		// テンプレート 取得
		View layout = LayoutInflater.from(this).inflate(R.layout.favorite_dialog, null);

		// ダイアログタイトル設定
		((TextView)layout.findViewById(R.id.title)).
				setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_favorite)));

		// 出発地ラベル設定
		((TextView)layout.findViewById(R.id.text_org)).
				setText(languageManager.getWord(getApplicationContext(), getString(R.string.station_org)));

		// 目的地ラベル設定
		((TextView)layout.findViewById(R.id.text_dst)).
				setText(languageManager.getWord(getApplicationContext(), getString(R.string.station_dst)));

		// 戻る・確認ボタンのラベル
		((Button)layout.findViewById(R.id.negative_button)).
				setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_back)));
		((Button)layout.findViewById(R.id.positive_button)).
				setText(languageManager.getWord(getApplicationContext(), getString(R.string.lable_confirm)));

		((ImageView)layout.findViewById(R.id.favorite_icon)).setImageResource(R.drawable.menu_icon_favorite_ev_s);

		// Both spinners share evFavoriteAdapter.
		favoriteSpinnerOrg = (Spinner)layout.findViewById(R.id.spinnerOrg);
		favoriteSpinnerOrg.setAdapter(evFavoriteAdapter);

		favoriteSpinnerDst = (Spinner)layout.findViewById(R.id.spinnerDst);
		favoriteSpinnerDst.setAdapter(evFavoriteAdapter);

		// Change mode is on when the saved favorite has either station set. It switches the
		// wording of the confirmation and completion dialogs.
		mFavoriteChangeMode = false;
		// お気に入り情報取得し、設定がある場合は選択済みとする
		Favorite favorite = AppModel.getFavoriteEvInfo(this);
		if (favorite != null) {
			if (favorite.stationIdOrg != null ||
					favorite.stationIdDst != null) {
				mFavoriteChangeMode = true;
			}
			// Favorite turns the saved station ids into spinner positions, using the same argument
			// 3.
			favoriteSpinnerOrg.setSelection(favorite.getStationIdOrgIndex(this, 3));
			favoriteSpinnerDst.setSelection(favorite.getStationIdDstIndex(this, 3));
		}

		// 出発地の「地図選択」ボタン押下時の処理
		Button buttonOrgMap = (Button)layout.findViewById(R.id.button_org_map);
		buttonOrgMap.setText(languageManager.getWord(getApplicationContext(), getString(R.string.label_map_select)));
		buttonOrgMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// MapSelectFragmentを表示するため一度ダイアログを隠す
				// 隠したダイアログはMapSelectFragmentで選択されたタイミングで再表示する
				LogUtils.d(TAG, "出発地ステーション選択画面へ遷移");
				// hide, not dismiss, keeps the dialog and its spinners alive.
				// mapSelectStationListener shows it again after any outcome.
				alertDialog.hide();
				// The map picker receives this activity's TAG and the origin mode string; the
				// destination button passes its own mode string.
				MapSelectFragment mapSelectFragment = MapSelectFragment.newInstance(TAG, "ORGALL", "", null);
				mapSelectFragment.setMapSelectStationListener(mapSelectStationListener);
				mapSelectFragment.show(MainActivity.this);
			}
		});

		// 目的地の「地図選択」ボタン押下時の処理
		Button buttonDstMap = (Button)layout.findViewById(R.id.button_dst_map);
		buttonDstMap.setText(languageManager.getWord(getApplicationContext(), getString(R.string.label_map_select)));
		buttonDstMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// MapSelectFragmentを表示するため一度ダイアログを隠す
				// 隠したダイアログはMapSelectFragmentで選択されたタイミングで再表示する
				LogUtils.d(TAG, "目的地ステーション選択画面へ遷移");
				alertDialog.hide();
				MapSelectFragment mapSelectFragment = MapSelectFragment.newInstance(TAG, "DSTALL", "", null);
				mapSelectFragment.setMapSelectStationListener(mapSelectStationListener);
				mapSelectFragment.show(MainActivity.this);
			}
		});

		// OK leads to the confirmation built by favoriteEvDialogListener; Back closes the dialog.
		alertDialog = AlertManager.showCustomDialog(this, layout, favoriteEvDialogListener, favoriteNegativeButtonClickListener);
	}

	/**
	 * お気に入り確認ダイアログＯＫボタンクリック時コア処理
	 */
	private void favoriteConfirmCore() {
		// 多重クリック防止のため、ダイアログを閉じる
		if (alertDialog != null) {
			// Closing the dialog first stops a second tap from sending the request twice.
			alertDialog.dismiss();
		}

		// 出発地
		List<Station> stations = AppModel.getStationList(this, 3);
		int selectedIndexOrg = favoriteSpinnerOrg.getSelectedItemPosition();
		String stationIdOrg;
		// Position 0 is the unchosen entry and becomes null. Any other position p maps to
		// stations.get(p - 1); for example, position 3 gives the third station.
		if (selectedIndexOrg != 0) {
			stationIdOrg = stations.get(selectedIndexOrg - 1).stationId;
		} else {
			stationIdOrg = null;
		}
		// 目的地
		int selectedIndexDst = favoriteSpinnerDst.getSelectedItemPosition();
		String stationIdDst;
		if (selectedIndexDst != 0) {
			stationIdDst = stations.get(selectedIndexDst - 1).stationId;
		} else {
			stationIdDst = null;
		}

		// 端末に保存
		AppModel.setFavoriteEvInfo(this, stationIdOrg, stationIdDst);

		// The favorite is saved on the device first, then sent with the zone id. Null stations are
		// left out of the request.
		String zoneId = AppModel.getZoneId(this);
		// ＥＶお気に入り登録リクエスト
		showProgress();
		ServiceTask task = new ServiceTask(insertFavoriteEvTaskListener, this);
		task.execute(stationIdOrg, stationIdDst, zoneId);
	}

	/**
	 * Refreshes the menu and badges and resumes sounds. When the app returns from the background,
	 * as flagged in onStop, the language codes are reset and the global config fetch starts the
	 * config, language and reservation chain. Otherwise a logged-in user without a reservation
	 * gets a Home screen hit. Exceptions are only logged.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(TAG, "onResume()");
		try{
			// オプションメニュー設定
			menuVisibleControl();
			// バッジ処理
			setBadgeForNews();

			BeaconApplication beaconApplication = (BeaconApplication)getApplication();
			beaconApplication.getSoundManager().resume();
			
			// フォアグラウンド復帰時にグローバルコンフィグを取得する
			BaseApplication baseApplication = (BaseApplication) getApplication();
			// The flag is cleared before the request, so one return to the foreground starts one
			// chain.
			if (baseApplication.getReturnForegroundFlag()) {
				baseApplication.setReturnForegroundFlag(false);
				LanguageUtil.setDivisionInitialLanguageCode(getApplicationContext());
				LanguageUtil.settingGlobalConfigLanguageCode(getApplicationContext());
				showProgress();
				ServiceTask task = new ServiceTask(getGlobalConfigTaskListener, this);
				task.execute();
			} else if (AppModel.isLogin(getApplicationContext())) {
				if (!AppModel.hasEvReservation(self)) {
					googleAnalyticsManager.sendScreenTracking(MainActivity.this,
							GoogleAnalyticsCnst.getScreenName("Home"), null);
				}
			}

		}catch(Exception e){
			LogUtils.printStackTrace(TAG, e);
		}
	}

	/**
	 * Both news badges show only when the action bar is showing, a user is logged in and the news
	 * flag is set; every other case hides them. Missing badge views are skipped.
	 */
	public void setBadgeForNews() {
		LogUtils.d(TAG, "setBadgeForNews()");
		ImageView badge_ham = (ImageView) findViewById(R.id.badge_burger_image);
		ImageView badge_menu = (ImageView) findViewById(R.id.badge_news_image);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar.isShowing()) {
			if (AppModel.isLogin(getApplicationContext())) {
				boolean newsFlag = AppModel.getNewsExist(getApplicationContext());
				LogUtils.d(TAG, "newsFlag=" + newsFlag);
				if (newsFlag) {
					if (badge_ham != null) badge_ham.setVisibility(View.VISIBLE);
					if (badge_menu != null) badge_menu.setVisibility(View.VISIBLE);
				} else {
					if (badge_ham != null) badge_ham.setVisibility(View.GONE);
					if (badge_menu != null) badge_menu.setVisibility(View.GONE);
				}
			} else {
				if (badge_ham != null) badge_ham.setVisibility(View.GONE);
				if (badge_menu != null) badge_menu.setVisibility(View.GONE);
			}
		}else{
			if (badge_ham != null) badge_ham.setVisibility(View.GONE);
			if (badge_menu != null) badge_menu.setVisibility(View.GONE);
		}
	}

	/**
	 * タブ以外の表示中フラグメントをバックスタックから破棄し、ドロワーを閉じる
	 */
	private void destroyIgnoreTabFragment() {
		// For each overlay tag found, one back-stack entry is popped. The login fragment is popped
		// only if it reports that it can be destroyed. The drawer is closed last.
		LogUtils.d(TAG, "destroyIgnoreTabFragment()");

		FragmentManager fm = getFragmentManager();
		// ログインフラグメント
		if(fm.findFragmentByTag(LoginFragment.TAG) != null){
			LoginFragment f = (LoginFragment) fm.findFragmentByTag(LoginFragment.TAG);
			if (f.canDestroy()) {
				fm.popBackStack();
			}
		}
		// 重要通知
		if(fm.findFragmentByTag(UrgentMessageFragment.TAG) != null){
			fm.popBackStack();
		}
		if(fm.findFragmentByTag(PreserveConfirmFragment.TAG) != null){
			fm.popBackStack();
		}
		if(fm.findFragmentByTag(PreserveEditFragment.TAG) != null){
			fm.popBackStack();
		}
		// 予約一覧
		if(fm.findFragmentByTag(PreserveFragment.TAG) != null){
			fm.popBackStack();
		}

		// 予約詳細
		if(fm.findFragmentByTag(ReserveInfoFragment.TAG) != null){
			fm.popBackStack();
		}
		if(fm.findFragmentByTag("StopUseFragment") != null){
			fm.popBackStack();
		}

		if (fm.findFragmentByTag("SettingLicenceFragment") != null) {
			fm.popBackStack();
		}

		// 設定
		if (fm.findFragmentByTag("SettingFragment") != null) {
			fm.popBackStack();
		}

		// マップ選択
		if (fm.findFragmentByTag(MapSelectFragment.TAG) != null) {
			fm.popBackStack();
		}

		if(fm.findFragmentByTag("StartUseFragment") != null){
			fm.popBackStack();
		}
		// WebView
		if (fm.findFragmentByTag(XWalkViewFragment.TAG) != null) {
			fm.popBackStack();
		}
		if (fm.findFragmentByTag("WebViewActivity") != null) {
			fm.popBackStack();
		}

		// PDF画面
		if (fm.findFragmentByTag(PDFViewFragment.TAG) != null) {
			fm.popBackStack();
		}

		// 言語設定
		if (fm.findFragmentByTag(SettingLanguageFragment.TAG) != null) {
			fm.popBackStack();
		}

		mDrawerLayout.closeDrawers();
	}
	
	/**
	 * Overlays are cleared before super.onPause, so after a pause the tab screens are on top.
	 */
	@Override
	public void onPause() {
		LogUtils.d(TAG, "onPause()");

		BeaconApplication beaconApplication = (BeaconApplication)getApplication();
		beaconApplication.getSoundManager().pause();

		destroyIgnoreTabFragment();

		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtils.d(TAG, "onStop()");

		// Beacon touches are ignored from now until the next onStart.
		mActivityEnable = false;

		BaseApplication baseApplication = (BaseApplication) getApplication();
		// Makes the next onResume fetch the global configuration and language again.
		baseApplication.setReturnForegroundFlag(true);

		super.onStop();
	}

	@Override
	public void onDestroy() {
		LogUtils.d(TAG, "onDestroy()");

		// Monitoring is stopped before the broadcast receiver is released.
		stopMonitorAll();

		if(beaconBroadcastReceiver != null) beaconBroadcastReceiver.destroy();
		super.onDestroy();
	}

	/**
	 * Back closes the drawer first. Otherwise the topmost known overlay gets its own handling,
	 * checked in a fixed order; then an active map filter is turned off; only when nothing is left
	 * is the exit confirmation shown. Start-use and web overlays swallow the back press. Menu
	 * toggles the drawer, opening it only while the action bar is showing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtils.d(TAG, "onKeyDown()");

		// バック時
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				// オプションメニューが開いている場合閉じる
				mDrawerLayout.closeDrawers();
				return false;
			}else {
				FragmentManager fm = getFragmentManager();
				// 重要通知の場合
				if (fm.findFragmentByTag(UrgentMessageFragment.TAG) != null) {
					// 次の重要通知を呼び出す
					((UrgentMessageFragment) fm.findFragmentByTag(UrgentMessageFragment.TAG)).changeUrgentMessage();
				} else if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
					// ログインキャンセル
					((LoginFragment) fm.findFragmentByTag(LoginFragment.TAG)).cancelLogin();
				} else if (fm.findFragmentByTag(MapSelectFragment.TAG) != null) {
					// マップ選択フラグメント
					((MapSelectFragment) fm.findFragmentByTag(MapSelectFragment.TAG)).dismiss();
				} else if (fm.findFragmentByTag(PreserveConfirmFragment.TAG) != null) {
					((PreserveConfirmFragment) fm.findFragmentByTag(PreserveConfirmFragment.TAG)).dismiss();
				} else if (fm.findFragmentByTag(PreserveEditFragment.TAG) != null) {
					((PreserveEditFragment) fm.findFragmentByTag(PreserveEditFragment.TAG)).dismiss();
				} else if (fm.findFragmentByTag(PreserveFragment.TAG) != null) {
					// 予約一覧フラグメント
					((PreserveFragment) fm.findFragmentByTag(PreserveFragment.TAG)).dismiss();
					// After leaving the reservation list, the screen hit for the tab underneath is
					// sent again.
					sendScreenTracking();
				} else if (fm.findFragmentByTag(ReserveInfoFragment.TAG) != null) {
					// 予約詳細フラグメント
					((ReserveInfoFragment) fm.findFragmentByTag(ReserveInfoFragment.TAG)).sendOnBackKeyEventTracking();
					((ReserveInfoFragment) fm.findFragmentByTag(ReserveInfoFragment.TAG)).dismiss();
					// Leaving the reservation details reloads the use fragment.
					if (useContainerFragment != null) {
						useContainerFragment.invalidateReservation();
					}
				} else if (fm.findFragmentByTag("StartUseFragment") != null) {
					// 利用開始画面ではバックボタンは無視する
				} else if (fm.findFragmentByTag("StopUseFragment") != null) {
					((StopUseFragment) fm.findFragmentByTag("StopUseFragment")).dismiss();
				} else if (fm.findFragmentByTag("SettingLicenceFragment") != null) {
					((SettingLicenceFragment) fm.findFragmentByTag("SettingLicenceFragment")).dismiss();
				} else if (fm.findFragmentByTag("SettingFragment") != null) {
					// 設定
					((SettingFragment) fm.findFragmentByTag("SettingFragment")).dismiss();
				} else if (fm.findFragmentByTag(XWalkViewFragment.TAG) != null) {
					// Web表示の場合はバックボタンは無視する
				} else if (fm.findFragmentByTag("WebViewActivity") != null) {
					// Web表示の場合はバックボタンは無視する
				} else if (fm.findFragmentByTag(PDFViewFragment.TAG) != null) {
					// PDF画面
					((PDFViewFragment) fm.findFragmentByTag(PDFViewFragment.TAG)).dismiss();
				} else if (fm.findFragmentByTag(SettingLanguageFragment.TAG) != null) {
					// 言語変更
					((SettingLanguageFragment) fm.findFragmentByTag(SettingLanguageFragment.TAG)).dismiss();
				}else if(MapViewerFragment.filterToggleButton.isChecked()) {
					// フィルタ機能をオフにする
					MapViewerFragment.filterToggleButton.setChecked(false);
				} else {
					// Positive leads to positiveButtonClickListener, which finishes the activity;
					// negative uses the inherited listener.
					alertDialog = AlertManager.show(this, R.drawable.dg_confirm,
							languageManager.getWord(getApplicationContext(), getString(R.string.title_shutdown)),
							languageManager.getWord(getApplicationContext(), getString(R.string.label_shutdown)),
							positiveButtonClickListener,
							negativeButtonClickListener);
				}
				return false;
			}
		}

		// メニュー時
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
				// オプションメニューが開いている場合閉じる
				mDrawerLayout.closeDrawers();
			} else if (getSupportActionBar().isShowing()) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
			// The menu key is reported as handled whether or not the drawer changed.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The Exit event is sent only from Home, or from Use without a reservation. The map filter
	 * setting is cleared before the activity finishes.
	 */
	private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppModel.isLogin(self)) {
				if (mVisible == useContainerFragment) {
					if (!AppModel.hasEvReservation(MainActivity.this)) {
						googleAnalyticsManager.sendEventTracking(self,
								"Exit", null);
					}
				} else if (mVisible == mMapViewerFragment) {
					googleAnalyticsManager.sendEventTracking(self,
							"Exit", null);
				}
			}

			AppModel.setFiltered(MainActivity.this, false);
			dismissAlertDialog();
			finish();
		}
	};

	// アクションバーカスタムビューを作成
	public View getActionBarCustomView() {
		// Builds a new action bar view on each call. The language name is shown, and opens the
		// language settings, only for a logged-in user whose zone supports more than one language.
		// The version text replaces {%s1} in the translated label; an empty version name leaves
		// the text blank.
		View view = LayoutInflater.from(this).inflate(R.layout.version_text_view, null);
		((ImageView)view.findViewById(R.id.action_bar_hamo_icon)).setImageResource(R.drawable.logo_hamo_h);

		// 言語名設定
		TextView languageName = (TextView) view.findViewById(R.id.action_bar_language);
		// ゾーン対応言語数チェック
		int zoneSupportLanguageCount = AppModel.getZoneSupportLanguageCount(self);
		if (AppModel.isLogin(self) && zoneSupportLanguageCount > 1) {
			languageName.setVisibility(View.VISIBLE);
			languageName.setOnClickListener(languageNameClickListener);
			languageName.setText(languageManager.getLanguageName());
		} else {
			languageName.setVisibility(View.GONE);
		}

		// バージョン情報設定
		String getVersion = OmmsAppUtils.getVersionNameCheckNull(this);
		TextView text = (TextView) view.findViewById(R.id.action_bar_version);
		if(!getVersion.isEmpty()){
			String language = languageManager.getWord(getApplicationContext(), getString(R.string.label_version))
					.replace("{%s1}", getVersion);
			text.setText(language);
		}else{
			text.setText("");
		}
		return view;
	}

	/**
	 * 言語定義ファイルダウンロード完了後リスナ
	 */
	private LanguageDownloadTask.LanguageDownloadTaskListener languageDownloadTaskListener = new LanguageDownloadTask.LanguageDownloadTaskListener() {
		/**
		 * doInBackgroundが終了後に実行されるメソッド。
		 * 画面表示の更新など、再びメインスレッドで実行する処理のために使う。
		 */
		@Override
		public void onPostExecute(String languageFile, String languageCode) {
			// A failure to save is only logged. The finally block still runs language
			// post-processing and the same next step as initialLanguageInfo, so the chain
			// continues after a failed download.
			try {
				boolean result = LanguageUtil.saveLanguageFile(
						getApplicationContext(), languageCode, languageFile);
				LogUtils.d(TAG, "言語定義ファイル保存：" +
						"result=" + result +
						"：languageFile=" + languageFile +
						"：languageCode=" + languageCode);
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			} finally {
				LogUtils.d(TAG, "initialLanguageInfo() finally");

				// 言語初期化処理
				LanguageManager languageManager = LanguageManager.getInstance();
				languageManager.postLanguageProcess(getApplicationContext());

				// When logged in, the reservation refresh follows and closes the progress. When
				// logged out, the screen is rebuilt here and the progress is closed directly.
				if (AppModel.isLogin(self)) {
					ServiceTask task = new ServiceTask(refreshReserveTaskListener, self);
					task.execute();
				} else {
					// 画面再構築
					buildMainActivity();
					// The action bar stays hidden while an overlay fragment is showing.
					hideActionBar(checkActionBarHideFragment());

					// 未ログイン時ダイアログ
					noLoginDialog();

					// プログレス非表示
					dismissProgress();
				}
			}
		}
	};

	/**
	 * 言語定義ファイルダウンロード処理サービス実行
	 */
	private void initialLanguageInfo() {
		// Chooses the display language for the zone, saves the default language file, and starts a
		// download only when judgeDownloadLanguageFile says so. In that case
		// languageDownloadTaskListener does the post-processing. In every other case, including an
		// exception, the finally block here does it.
		LogUtils.d(TAG, "initialLanguageInfo()");
		// Becomes false only after a download task has started.
		boolean isPost = true;
		Context context = getApplicationContext();
		try {
			String zoneId = null;
			if (AppModel.isLogin(context)) {
				Zone zone = AppModel.getZoneInfo(context);
				// If a logged-in user has no stored zone info, this throws and the finally block
				// runs with isPost still true.
				zoneId = String.valueOf(zone.zoneId);
			}

			if (zoneId != null && !zoneId.isEmpty()) {
				// Date formats are set up for the zone id, or for -1 when there is no zone.
				DateFormatDataUtil.getInstance().setUpFormat(context, Integer.parseInt(zoneId));
			} else {
				DateFormatDataUtil.getInstance().setUpFormat(context, -1);
			}

			// 表示言語取得
			DispLanguage dispLanguage = LanguageUtil.getDispLanguageCode(context, zoneId);

			// デフォルト言語定義ファイル保存
			LanguageUtil.saveDefaultLanguageFile(context);

			// 言語定義ファイルのダウンロード要否判定
			if (LanguageUtil.judgeDownloadLanguageFile(context, dispLanguage.code)) {
				LogUtils.d(TAG, "言語定義ファイルダウンロード");
				// 言語ファイルのダウンロード
				LanguageDownloadTask task = new LanguageDownloadTask(
						languageDownloadTaskListener, dispLanguage.code);
				task.execute();
				isPost = false;
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(TAG, e);
		} finally {
			LogUtils.d(TAG, "initialLanguageInfo() finally isPost:" + isPost);

			// ダウンロードしない場合はここで後処理
			if (isPost) {
				// 言語初期化処理
				LanguageManager languageManager = LanguageManager.getInstance();
				languageManager.postLanguageProcess(getApplicationContext());

				if (AppModel.isLogin(self)) {
					// The Home screen hit is requested only on this no-download path.
					sendHomeScreentrackingFlag = true;
					ServiceTask task = new ServiceTask(refreshReserveTaskListener, self);
					task.execute();
				} else {
					// 画面再構築
					buildMainActivity();
					hideActionBar(checkActionBarHideFragment());

					// 未ログイン時ダイアログ
					noLoginDialog();

					// プログレス非表示
					dismissProgress();
				}
			}
		}
	}

	/**
	 * グローバルコンフィグ取得サービス通信完了後リスナ
	 */
	private ServiceTaskListener getGlobalConfigTaskListener = new ServiceTaskListener() {
		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// The stored version is sent with the request.
			LogUtils.d(TAG, "getGlobalConfigTaskListener.doInBackground()");
			// 保存しているデータのバージョン取得
			String version = AppModel.getGlobalConfigVersion(getApplicationContext());
			// グローバルコンフィグ情報取得リクエスト
			return ServiceManager.getGlobalConfiguration(self, version);
		}

		@Override
		public void onPostExecute(ServiceResponse response) {
			try {
				LogUtils.d(TAG, "getGlobalConfigTaskListener.onPostExecute()");
				// A null JSON or a non-zero result code is only logged, and the stored
				// configuration stays as it was.
				if (response.json == null) {
					// 取得データがない場合
					LogUtils.d(TAG, "グローバルコンフィグ取得失敗(null)");
				} else {
					// 結果コードを判別し取得を続けるか判断
					if (response.json.getInt("result_code") != 0) {
						LogUtils.d(TAG, "グローバルコンフィグ取得失敗(result_code != 0)");
					} else {
						// global_configは前回取得時から変更がある場合のみ値が存在
						if (!response.json.has("global_config")) {
							// 値がなければ取得済みのものを使う
							LogUtils.d(TAG, "最新のグローバルコンフィグを取得済みのためダウンロードしない");
						} else {
							// global_config arrives as a string and is parsed into its own JSON
							// object before being saved.
							JSONObject json = new JSONObject(response.json.getString("global_config"));
							LogUtils.d(TAG, "json=" + json.toString());
							// データを保存
							AppModel.setGlobalConfiguration(getApplicationContext(), json);

							// Without global_version, the new data is stored but the stored
							// version is not updated.
							if (response.json.has("global_version")) {
								// 取得データのバージョンを保存
								String version = response.json.getString("global_version");
								AppModel.setGlobalConfigVersion(getApplicationContext(), version);
							} else {
								// global_versionが取れなかった場合
								LogUtils.e(TAG, "グローバルコンフィグバージョン取得失敗");
							}
						}
					}
				}

				GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();
				// Analytics send parameters are read again after any configuration change.
				googleAnalyticsManager.readSendParameter(getApplicationContext());

			} catch (Exception e) {
				// Exceptions are only logged. The finally block always starts initialLanguageInfo,
				// so the chain continues in every case.
				response.exception = e;
				// 例外はログ出力のみ
				LogUtils.printStackTrace(TAG, e);
			} finally {
				// 言語定義ファイルダウンロード処理サービス実行
				initialLanguageInfo();
			}
		}
	};

	/**
	 * ログアウトサービス通信実行後リスナ
	 */
	private ServiceTask.ServiceTaskListener logoutTaskListener = new ServiceTaskListener() {
		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// The logout request carries no parameters.
			return ServiceManager.send(self, "/logout", null);
		}

		@Override
		public void onPostExecute(ServiceResponse response) {
			dismissAlertDialog();
			dismissProgress();
			try {
				// ログイン履歴保存
				AppModel.saveLoginHistory(self);
				// The logout response is not checked, so the app returns to the logged-out home
				// whatever the server answered. An exception from that step is shown as an error
				// dialog.
				changeLogoutHome();
			} catch (Exception e) {
				response.exception = e;
				AlertManager.showErrorDialog(self, response);
			}
		}
	};

	/**
	 * アクセストークンエラーダイアログ用クリックリスナ
	 */
	private View.OnClickListener accessTokenDialogClickListener;

	/**
	 * Set by favoriteEvDialog and read by the favorite confirmation and completion dialogs.
	 */
	private boolean mFavoriteChangeMode;

	/**
	 * Rebuilds the action bar view and sets translated text on the tabs and the logged-in menu
	 * buttons. Any exception, such as a missing tab when tabs were never built, is logged, and the
	 * labels after that point stay unchanged.
	 */
	private void reloadLabel() {
		try {
			ActionBar actionBar = getSupportActionBar();
			// アクションバーのカスタムビュー更新
			actionBar.setCustomView(getActionBarCustomView());

			// 多言語対応
			tabMenuLabels[TAB_HOME] = languageManager.getWord(getApplicationContext(), getString(R.string.tab_menu_home));
			tabMenuLabels[TAB_USE] = languageManager.getWord(getApplicationContext(), getString(R.string.tab_menu_use));
			tabMenuLabels[TAB_CHANGE] = languageManager.getWord(getApplicationContext(), getString(R.string.tab_menu_change));

			// タブラベル更新
			for (int i = 0; i < tabMenuLabels.length; i++) {
				TabLayout.Tab tab = mTabLayout.getTabAt(i);
				tab.setText(tabMenuLabels[i]);
			}

			Button preserveButton = (Button)findViewById(R.id.option_menu_preserve);
			preserveButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_ev_preserve)));
			Button favoriteButton = (Button)findViewById(R.id.option_menu_favorite_ev);
			favoriteButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_ev_favorite)));
			Button newsButton = (Button)findViewById(R.id.option_menu_news);
			newsButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_news)));
			Button historyButton = (Button)findViewById(R.id.option_menu_history);
			historyButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_history)));

			Button userInfoButton = (Button)findViewById(R.id.option_menu_userinfo);
			userInfoButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_userinfo)));
			Button hamoPointButton = (Button)findViewById(R.id.option_menu_hamopoint);
			hamoPointButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_hamopoint)));
			Button helpButton = (Button)findViewById(R.id.option_menu_help);
			helpButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_help)));
			Button contactButton = (Button)findViewById(R.id.option_menu_contact);
			contactButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_contact)));
			Button feedbackButton = (Button)findViewById(R.id.option_menu_feedback);
			feedbackButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_feedback)));
			Button promotionButton = (Button)findViewById(R.id.option_menu_promotion);
			promotionButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_promotion)));
			Button logoutButton = (Button)findViewById(R.id.option_menu_logout);
			logoutButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_logout)));
			Button settingButton = (Button)findViewById(R.id.option_menu_setting);
			settingButton.setText(languageManager.getWord(getApplicationContext(), getString(R.string.option_menu_setting)));
		} catch (Exception e) {
			LogUtils.printStackTrace(TAG, e);
		}
	}

	/**
	 * Opens the language settings with the tag of the visible tab fragment, or TAG otherwise, as
	 * the settings menu does.
	 */
	private View.OnClickListener languageNameClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// 言語設定画面フラグメント画面表示
				SettingLanguageFragment frag = SettingLanguageFragment.newInstance();
				if(mVisible == useContainerFragment){
					frag.show(self, "useContainerFragment");
				} else if(mVisible == mMapViewerFragment) {
					frag.show(self, MapViewerFragment.TAG);
				} else {
					frag.show(self, TAG);
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
		}
	};

	/**
	 * Rebuilds the station adapter in the current language. Open spinners keep the old adapter
	 * until favoriteEvDialog attaches the new one.
	 */
	public void resetFavoriteAdapter() {
		// ステーション選択用アダプター生成
		evFavoriteAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item);
		evFavoriteAdapter.setDropDownViewResource(
				android.R.layout.simple_list_item_single_choice);
		AppModel.setStationAdapterData(this, evFavoriteAdapter,
				languageManager.getWord(getApplicationContext(), getString(R.string.favorite_unchosen)), 3);
	}

	/**
	 * Called from onStart for logged-in users. It refreshes the activity's labels and the station
	 * adapter, then the labels of each attached fragment; exceptions are only logged.
	 */
	public void reloadFragmentLabels() {
		try {
			// ラベル更新
			reloadLabel();

			resetFavoriteAdapter();

			FragmentManager fm = getFragmentManager();
			if(fm.findFragmentByTag("SettingFragment") != null){
				((SettingFragment) fm.findFragmentByTag("SettingFragment")).setLabel();
			}
			if(fm.findFragmentByTag(MapViewerFragment.TAG) != null){
				((MapViewerFragment) fm.findFragmentByTag(MapViewerFragment.TAG)).setLabel();
			}
			if(fm.findFragmentByTag("useContainerFragment") != null){
				((UseContainerFragment) fm.findFragmentByTag("useContainerFragment")).setLabel();
			}
			if(fm.findFragmentByTag("changeContainerFragment") != null){
				((ChangeContainerFragment) fm.findFragmentByTag("changeContainerFragment")).setLabel();
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(TAG, e);
		}
	}

	/**
	 * GoogleAnalytics用にスクリーントラッキングリクエストを送信する
	 */
	public void sendScreenTracking() {
		// Sends a Home hit when the map is visible and a VehicleReservation hit when the use
		// fragment is visible without a reservation. The change tab sends nothing.
		if (mVisible == useContainerFragment){
			if (!AppModel.hasEvReservation(this)) {
				googleAnalyticsManager.sendScreenTracking(this,
						GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
			}
		} else if (mVisible == mMapViewerFragment) {
			googleAnalyticsManager.sendScreenTracking(this,
					GoogleAnalyticsCnst.getScreenName("Home"), null);
		}
	}

	/**
	 * GoogleAnalytics用にイベントカウントリクエストを送信する
	 */
	public void sendEventTracking() {
		// Same visibility rule as sendScreenTracking, but sends the BackGround event.
		if (mVisible == useContainerFragment){
			if (!AppModel.hasEvReservation(this)) {
				googleAnalyticsManager.sendEventTracking(this,
						"BackGround", null);
			}
		} else if (mVisible == mMapViewerFragment) {
			googleAnalyticsManager.sendEventTracking(this,
					"BackGround", null);
		}
	}
}
