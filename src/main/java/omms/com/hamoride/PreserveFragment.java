/*
 * Runs the advance-booking screen for a car. The user picks origin and destination stations,
 * either from two spinners or from a map, and then a start date and time. Each change to those
 * inputs asks the server for the car types that can be booked, fills a car picker and enables the
 * confirm button. Confirm first checks station notices and then shows a confirmation screen, whose
 * start button submits the booking and shows a completion screen. The steps share state in fields:
 * the station list, the available car list and its selected index, the current alert dialog and
 * the current confirmation fragment.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import omms.com.hamoride.adapter.CarTypeItemAdapter;
import omms.com.hamoride.adapter.SpinnerAdapter;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.entity.CarPreserve;
import omms.com.hamoride.entity.CarType;
import omms.com.hamoride.entity.Favorite;
import omms.com.hamoride.entity.NoticeMessageInfo;
import omms.com.hamoride.entity.PreserveInfo;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.StationConfirmation;
import omms.com.hamoride.entity.User;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.DateUtils;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreateView as the click handler for the back icon, swap icon, confirm and back
 * buttons, both map buttons and the car area; onClick tells them apart by comparing against the
 * stored views.
 */
public class PreserveFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = PreserveFragment.class.getSimpleName();
	/**
	 * Set in onCreateView and read by the screen-tracking callbacks and the refresh task. Because
	 * it is static, the activity from the most recently created view of any instance replaces it.
	 */
	private static Activity mActivity;

	// view
	private Drawable genericCarIcon;
	private Drawable comsIcon;
	private Drawable iroadIcon;
	private Drawable tcomIcon;
	private ImageButton iconButton;
	private ImageView changeButton;
	private Spinner spinnerOrg;
	private Spinner spinnerDst;
	private Button buttonOrgMap;
	private Button buttonDstMap;
	private LinearLayout availableCarArea;
	private LinearLayout errorArea;
	private TextView errorMessage;
	private TextView subTitleCar;
	private EditText startDate;
	private EditText startTime;
	private Button cancelButton;
	private Button confirmButton;
	/**
	 * These two adapters hold a first entry at position 0 followed by the stations, so spinner
	 * position p maps to station list index p - 1 throughout the file.
	 */
	private ArrayAdapter<String> adapterOrg;
	private ArrayAdapter<String> adapterDst;
	private ScrollView mScrollView;


	private CarTypeItemAdapter carTypeItemAdapter;
	/**
	 * Text of the last availability warning. Availability failures set it, a successful
	 * availability check clears it to "", and a successful booking overwrites it with the notice
	 * text for the completion screen.
	 */
	private String warningMessage;
	/**
	 * Index into availableCarTypeList. It is reset to 0 whenever a new list arrives, changed by
	 * the car choice dialog, and read when building the confirmation and completion screens.
	 */
	private int selectedCarTypeIndex = 0;


	// data
	private List<Station> stationList;
	/**
	 * Stays null until the first successful availability response; each later success replaces it
	 * with a new list.
	 */
	private List<CarType> availableCarTypeList;
	/**
	 * Holds the confirmation screen first and later the completion screen, so the listeners that
	 * dismiss it act on whichever screen was shown last.
	 */
	private PreserveConfirmFragment mFragment;

	// alert
	private Dialog alertDialog;

	/**
	 * Only closes the current alert. Unlike dismissAlertDialog, it does not re-enable the confirm
	 * button.
	 */
	protected View.OnClickListener alertCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (alertDialog != null) {
				alertDialog.dismiss();
			}
		}
	};


	private LanguageManager languageManager = LanguageManager.getInstance();
	GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();
	/**
	 * The raw date and time text as displayed. The confirmation screen shows this value, while the
	 * server receives a converted copy.
	 */
	private String reserveTime;
	/**
	 * Lets the refresh task, which has already sent screen tracking, stop
	 * dismissErrorDialogListener from sending it a second time. That listener then sets it back to
	 * true.
	 */
	private boolean sendScreenTrackingFlag = true;

	public static PreserveFragment newInstance() {
		PreserveFragment frag = new PreserveFragment();

		return frag;
	}

	/**
	 * dipをピクセルに変換
	 * @param context
	 * @param dip
	 * @return
	 */
	private static int getPixel(Context context, float dip) {
		// Pixels = dip × density, rounded to nearest by adding 0.5 before the int cast. Example:
		// 10 dip at density 1.75 gives 17.5 + 0.5 = 18 px, and at density 1.5 gives 15.5, which
		// truncates to 15 px.
		float scale = context.getResources().getDisplayMetrics().density; // 画面密度
		return (int) ((dip * scale) + 0.5f);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.d(TAG, "onActivityCreated()");

		((MainActivity) getActivity()).hideActionBar(true);
	}

	@Override
	public void onStart() {
		LogUtils.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onResume() {
		LogUtils.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public void onPause() {
		LogUtils.d(TAG, "onPause()");
		super.onPause();
		// Removes any progress indicator when the screen leaves the foreground. Tasks that finish
		// later call dismissProgress again in their own onPostExecute.
		dismissProgress();
	}

	@Override
	public void onStop() {
		LogUtils.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Reverses the hideActionBar(true) from onActivityCreated before the fragment is torn
		// down.
		LogUtils.d(TAG, "onDestroy()");
		((MainActivity) getActivity()).hideActionBar(false);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
		super.onHiddenChanged(hidden);

		if ((getActivity() != null && AppModel.isLogin(getActivity()))) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView()");
		// The activity is cached here in the static field, before any listener that reads it can
		// run.
		mActivity = getActivity();
		View view = inflater.inflate(R.layout.preserve, container, false);

		//画面の文言の多言語化
		((TextView)view.findViewById(R.id.title)).setText(
				languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.option_menu_ev_preserve)));
		((TextView)view.findViewById(R.id.text_org)).setText(
				languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.station_org)));
		((TextView)view.findViewById(R.id.text_dst)).setText(
				languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.station_dst)));
		((TextView)view.findViewById(R.id.start_datetime)).setText(
				languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.start_datetime)));

		mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);

		// アイコン（戻る）
		iconButton = (ImageButton) view.findViewById(R.id.icon);
		iconButton.setOnClickListener(this);

		// 出発地と目的地の入れ替え
		changeButton = (ImageView) view.findViewById(R.id.change);
		changeButton.setOnClickListener(this);

		// 確定
		confirmButton = (Button) view.findViewById(R.id.use_confirm_button);
		// 画面の文言の多言語化
		confirmButton.setText(languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.lable_confirm)));
		confirmButton.setOnClickListener(this);
		// 戻る
		cancelButton = (Button) view.findViewById(R.id.negative_button);
		// 画面の文言の多言語化
		cancelButton.setText(languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.lable_back)));
		cancelButton.setOnClickListener(this);

		//出発地スピナーのセット
		adapterOrg = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
		adapterOrg.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		// Loads the station names into the origin adapter behind a first label entry. The
		// destination adapter gets the same call with the same argument 3 that every
		// getStationList call uses, so spinner positions and list indexes stay aligned.
		AppModel.setStationAdapterData(getActivity(), adapterOrg , languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.favorite_select)) ,3);

		//スピナーのセット
		spinnerOrg = (Spinner) view.findViewById(R.id.use_start_spinner);
		spinnerOrg.setAdapter(adapterOrg);
		// Both spinners share one listener, so a change to either one restarts the availability
		// check.
		spinnerOrg.setOnItemSelectedListener(spinnerItemSelectedListener);

		//出発地　地図選択ボタン
		buttonOrgMap = (Button) view.findViewById(R.id.button_org_map);
		buttonOrgMap.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_map_select)));
		buttonOrgMap.setOnClickListener(this);

		//目的地スピナーのセット
		adapterDst = new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
		adapterDst.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		AppModel.setStationAdapterData(getActivity(), adapterDst , languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.favorite_select)) ,3);

		spinnerDst = (Spinner) view.findViewById(R.id.use_end_spinner);
		spinnerDst.setAdapter(adapterDst);
		spinnerDst.setOnItemSelectedListener(spinnerItemSelectedListener);

		// 目的地　地図選択ボタン
		buttonDstMap = (Button) view.findViewById(R.id.button_dst_map);
		buttonDstMap.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_map_select)));
		buttonDstMap.setOnClickListener(this);

		//車選択欄
		availableCarArea = (LinearLayout) view.findViewById(R.id.avalable_car_area);
		availableCarArea.setOnClickListener(this);

		//エラー表示欄
		errorArea = (LinearLayout) view.findViewById(R.id.error_area);
		errorMessage = (TextView) view.findViewById(R.id.error_message);

		subTitleCar = (TextView) view.findViewById(R.id.sub_title_car);
		subTitleCar.setText(languageManager.getWord(getActivity().getApplicationContext() , getString(R.string.sub_title_riyosyasyu)));

		//利用開始日時（日付）
		startDate = (EditText) view.findViewById(R.id.start_date);
		startDate.setHint(languageManager.getWord(getActivity().getApplicationContext(),getString(R.string.start_date)));
		// The date and time fields open picker dialogs on click rather than taking typed text. The
		// pickers feed back through setDatetimeDialogClickListener.
		startDate.setOnClickListener(inputDateClickListener);

		//利用開始時間（時間）
		startTime = (EditText) view.findViewById(R.id.start_time);
		startTime.setHint(languageManager.getWord(getActivity().getApplicationContext(),getString(R.string.start_time)));
		startTime.setOnClickListener(inputTimeClickListener);

		//車種アイコンを小さくする
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		// Icons are fixed at 48 dp, truncated to whole pixels. Example: density 2.625 gives 126
		// px. setBounds is needed because setCompoundDrawables uses each drawable's bounds as they
		// are.
		int size = (int) ( 48 * dm.density);

		genericCarIcon = OmmsAppUtils.getDrawable(getActivity(), R.drawable.ps_ready);
		genericCarIcon.setBounds(0, 0, size, size);
		comsIcon = OmmsAppUtils.getDrawable(getActivity(), R.drawable.ps_ready_coms);
		comsIcon.setBounds(0, 0, size, size);
		iroadIcon = OmmsAppUtils.getDrawable(getActivity(), R.drawable.ps_ready_iroad);
		iroadIcon.setBounds(0, 0, size, size);
		tcomIcon = OmmsAppUtils.getDrawable(getActivity(), R.drawable.ps_ready_tandem);
		tcomIcon.setBounds(0, 0, size, size);

		// Runs last because it sets selections on spinners that must already hold their adapters
		// and listener.
		setFavorite();
		return view;
	}

	/**
	 * Preselects stations from the saved favorite, if there is one. If a current station id exists
	 * and equals the favorite's origin, the favorite's own origin and destination positions are
	 * used. If a current station exists but differs, both spinners move to that station: for
	 * example, list index 4 becomes position 5 on both. If it is not in the list, both stay at 0.
	 * With no current station, the favorite positions are used. A null favorite leaves the
	 * spinners unchanged.
	 */
	public void setFavorite() {
		// ステーション
		Favorite favorite = AppModel.getFavoriteEvInfoIgnoreBeaconStation(getActivity());
		if (favorite != null) {
			int favOrgIndex = 0;
			int favDstIndex = 0;
			String currentStationId = AppModel.getCurrentStationId(getActivity());
			if (!TextUtils.isEmpty(currentStationId)) {
				if (!TextUtils.isEmpty(favorite.stationIdOrg) && favorite.stationIdOrg.equals(currentStationId)) {
					favOrgIndex = favorite.getStationIdOrgIndex(getActivity() , 3);
					favDstIndex = favorite.getStationIdDstIndex(getActivity() , 3);

				} else {
					List<Station> stations = AppModel.getStationList(getActivity() , 3);
					for (int i = 0; i < stations.size(); i++) {
						Station station = stations.get(i);
						if (station.stationId.equals(currentStationId)) {
							favOrgIndex = i + 1;
							favDstIndex = favOrgIndex;
							break;
						}
					}

				}
			} else {
				favOrgIndex = favorite.getStationIdOrgIndex(getActivity(),3);
				favDstIndex = favorite.getStationIdDstIndex(getActivity() , 3);
			}
			spinnerOrg.setSelection(favOrgIndex);
			spinnerDst.setSelection(favDstIndex);
		}
	}

	/**
	 * 電子プレザーブ画面の削除
	 */
	public void dismiss() {
		// Pops the back stack only while a fragment tagged TAG is registered. This removes the
		// entry that show added, and the check keeps a second call from popping some other screen.
		if (getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
			getActivity().getFragmentManager().popBackStack();
		}

	}

	/**
	 * 電子プレザーブを表示
	 * @param activity
	 */
	public void show(Activity activity) {
		// Adds this fragment on top of the current content under TAG and records a back-stack
		// entry with the same tag, which dismiss relies on.
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		//現在の画面の上に重ねる.
		ft.add(R.id.fragment_container, this, TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(TAG);
		// The commit is skipped once the activity has saved its state, because committing then
		// throws IllegalStateException. In that case the screen is simply not shown.
		if (!((BaseApplication) activity.getApplication()).getActivityManager().isOnSavedInstanceState) {
			ft.commit();
		}
	}

	@Override
	public void onClick(View view) {

		// Confirm flow: the button is disabled at once to block double taps and re-enabled 100 ms
		// later. The typed date and time are converted for the server, and the station
		// confirmation request starts. Its result is handled by checkOpenStationTaskListener.
		if (view == confirmButton) {
			confirmButton.setEnabled(false);
			activateButton(100 ,confirmButton);
			//サーバーに送る日付日付の整形
			String dateText = startDate.getText().toString();
			String timeText = startTime.getText().toString();
			reserveTime = dateText +" "+timeText;
			// Two steps: the displayed text is first reformatted into server form, then shifted
			// into the server's time zone while keeping the "yyyy-MM-dd HH:mm:ss" pattern.
			String reserveTimeText = DateUtils.formatDateTimeServer(getActivity().getApplicationContext(),reserveTime);
			//タイムゾーンに合わせ日付を書き換え
			reserveTimeText = DateUtils.changeTimeZoneServer(getActivity().getApplicationContext(),reserveTimeText,"yyyy-MM-dd HH:mm:ss");

			// Kept in the field because insertReserveTaskListener later builds its station timeout
			// messages from stationList.
			stationList = AppModel.getStationList(getActivity() , 3);
			// Subtracting 1 undoes the label entry at position 0. Position 3, for example, is
			// station list index 2.
			Station stationOrg = stationList.get(spinnerOrg.getSelectedItemPosition() - 1);
			Station stationDst = stationList.get(spinnerDst.getSelectedItemPosition() - 1);

			showProgress();
			ServiceTask task = new ServiceTask(checkOpenStationTaskListener , getActivity());
			// The argument order (origin id, destination id, start time, zone id) must match the
			// params indexes read in checkOpenStationTaskListener.doInBackground.
			task.execute(stationOrg.stationId, stationDst.stationId , reserveTimeText , AppModel.getZoneId(getActivity()));

		} else if (view == cancelButton || view == iconButton) {
			/** キャンセル:一つ前の画面に戻る */
			dismiss();
			((MainActivity) getActivity()).showFragmentTab(0);
			googleAnalyticsManager.sendScreenTracking(mActivity, GoogleAnalyticsCnst.getScreenName("Home"),null);

		} else if (view == availableCarArea) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

				// The single-choice list preselects the current car. A tap is handled by
				// selectCarListClickListener, which updates the index and closes the dialog.
				dialog.setSingleChoiceItems(carTypeItemAdapter, selectedCarTypeIndex, selectCarListClickListener);

				alertDialog = dialog.create();
				alertDialog.show();

		} else if(view == changeButton) {
			int orgPosition = spinnerOrg.getSelectedItemPosition();
			int dstPosition = spinnerDst.getSelectedItemPosition();
			// Swapping is skipped when both positions are equal, since it would change nothing.
			// Otherwise each setSelection call goes through the shared spinner listener.
			if (orgPosition != dstPosition) {
				spinnerOrg.setSelection(dstPosition);
				spinnerDst.setSelection(orgPosition);
			}
		} else if(view == buttonOrgMap) {	//地図ボタン押下（出発地）
			LogUtils.d(TAG, "出発地ステーション選択画面へ遷移");
			//マップ表示
			MapSelectFragment mapSelectFragment = MapSelectFragment.newInstance(PreserveFragment.TAG, "ORGALL", "", null);
			mapSelectFragment.setMapSelectStationListener(mapSelectStationListener);
			mapSelectFragment.show(getActivity());

		} else if(view == buttonDstMap) {			//地図ボタン押下（目的地）
			LogUtils.d(TAG, "目的地ステーション選択画面へ遷移");
			//マップ表示
			MapSelectFragment mapSelectFragment = MapSelectFragment.newInstance(PreserveFragment.TAG, "DSTALL", "",  null);
			mapSelectFragment.setMapSelectStationListener(mapSelectStationListener);
			mapSelectFragment.show(getActivity());

		}
	}

	/**
	 * Returns a listener that first re-enables the given view, if it is not null, and then
	 * forwards the click to the wrapped listener, if that is not null.
	 */
	protected View.OnClickListener getWrapOnClickListener(final View.OnClickListener listener, final View view) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (view != null) {
					view.setEnabled(true);
				}
				if (listener != null) {
					listener.onClick(v);
				}
			}
		};
	}
	/**
	 * 空き台状況をサーバから取得
	 */
	private void checkSelectedStatusAndStartServiceTask() {
		// The list is fetched before validation, and it is only indexed when both positions are
		// above 0, so position - 1 never goes negative here.
		List<Station> stations = AppModel.getStationList(getActivity() ,3);
		if (validateSelecItems()) {
			Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
			Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
			//サーバに送る日付の整形
			String dateText = startDate.getText().toString();
			String timeText = startTime.getText().toString();
			// Same two-step conversion as in onClick: display text to server format, then into the
			// server time zone.
			String datetime = DateUtils.formatDateTimeServer( getActivity().getApplicationContext() , dateText + " " + timeText);
			String dateTimeServer = DateUtils.changeTimeZoneServer(getActivity().getApplicationContext(), datetime  ,"yyyy-MM-dd HH:mm:ss") ;

			showProgress();
			ServiceTask task = new ServiceTask(selectCarTypeTaskListener , getActivity());
			// The request goes to "/car/advance_reserve", and the response is handled by
			// selectCarTypeTaskListener.onPostExecute.
			task.execute(stationOrg.stationId, stationDst.stationId , dateTimeServer
					, AppModel.getZoneId(getActivity()) );

		} else {
			//日時か駅が入力されていない場合
			String message = languageManager.getWord( getActivity()  , AppModel.getPreserveNoticeMessage(getActivity()));
			if(TextUtils.isEmpty(message)) {
				message = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.preserve_unset_params));
			}
			StringBuffer confirmMessage = new StringBuffer();
			confirmMessage.append(message);
			confirmMessage.append(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.preserve_charged_confirm)));
			errorMessage.setText(confirmMessage);

			subTitleCar.setVisibility(View.GONE);
			availableCarArea.setVisibility(View.GONE);
            errorArea.setVisibility(View.VISIBLE);
			// Scrolls after the error area is made visible so that the message ends up in view.
			scrollToEnd();
			initErrorArea(true);
			changeStatusConfirmButton(false);
		}
	}
	/**
	 * 利用可能な車種の選択. Listener
	 */
	private DialogInterface.OnClickListener selectCarListClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// `which` is the row position in carTypeItemAdapter, which was built from
			// availableCarTypeList, so it is a valid index into that list.
			selectedCarTypeIndex = which;
			setAvailableCarArea();
			dialog.dismiss();
			// Choosing a car marks the confirm button clickable even if an earlier warning had
			// greyed it out.
			changeStatusConfirmButton(true);
		}
	};
	/**
	 * 空き状況結果の待ち受け、待機中のローディング
	 */
	private ServiceTask.ServiceTaskListener selectCarTypeTaskListener = new ServiceTask.ServiceTaskListener() {
		@Override
		public void onPreExecute() {

		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// params must arrive as origin id, destination id, start time and zone id, the order
			// used by checkSelectedStatusAndStartServiceTask.
			List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<ServiceManager.KeyValuePair>();

			//station_id_org
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_org", params[0]));
			//station_id_dst
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_dst", params[1]));
			//plan_start_dt
			nameValuePair.add(new ServiceManager.KeyValuePair("plan_start_dt", params[2]));
			//ゾーンID
			nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", params[3]));

			return ServiceManager.send(getActivity(), "/car/advance_reserve", nameValuePair);
		}

		@Override
		public void onPostExecute(ServiceResponse response) {

			// Dialogs and progress are cleared before the early-return checks, so they are removed
			// even when the response is dropped.
			dismissAlertDialog();
			dismissProgress();

			// データを取得できなかったら、処理を中止する。
			Activity activity = getActivity();
			// Stops when the request was not sent or the fragment is no longer attached, because
			// everything below needs the activity and the views.
			if (!response.sendFlag || activity == null) {
				return;
			}

			JSONObject result = response.json;

			/** 車種ごと通信成功したときの処理 */
			if (response.check()) {
				try {
					//画面に表示するために取得
					List<Station> stations = AppModel.getStationList(getActivity() , 3);
					Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
					Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
					//戻り値からセット
					CarPreserve carPreserve = AppModel.getCarPreserve(result , 3 ,stationOrg.serviceType ,stationDst.serviceType);

					availableCarTypeList = carPreserve.availableCars;
					carTypeItemAdapter = new CarTypeItemAdapter(activity, availableCarTypeList);

					//初回選択する車種の位置を先頭にセット
					selectedCarTypeIndex = 0;

					//利用可能な車種が選択される
					setAvailableCarArea();
					availableCarArea.setVisibility(View.VISIBLE);
					subTitleCar.setVisibility(View.VISIBLE);
					// エラー領域を非表示
					errorArea.setVisibility(View.GONE);
					warningMessage = "";
					changeStatusConfirmButton(true);

				} catch (JSONException e) {
					LogUtils.printStackTrace(TAG, e);
					response.exception = e;
					alertDialog = AlertManager.showErrorDialog(activity, response, dismissAvailableCarsErrorDialogListener);
				}

			} else {
				try {
					//空きなしメッセージの表示
					int resCode = AppModel.getResultCode(result);

					//stationListがnullの場合、このタイミングで取得する
					if(stationList == null) {
						stationList = AppModel.getStationList(activity , 3);
					}
					// Codes 11 and 14 build the message from the origin position only, 12 from the
					// destination only and 13 from both. The value -1 leaves a side out. Each of
					// these cases shows the error area and greys out the confirm button.
					switch (resCode) {
						case 11:
							warningMessage = OmmsAppUtils.buildStationTimeoutMessage(activity ,spinnerOrg.getSelectedItemPosition() ,-1, stationList);
							initErrorArea(true);
							errorMessage.setText(warningMessage);
							changeStatusConfirmButton(false);
							break;
						case 12:
							warningMessage = OmmsAppUtils.buildStationTimeoutMessage(activity ,-1 ,spinnerDst.getSelectedItemPosition(), stationList);
							initErrorArea(true);
							errorMessage.setText(warningMessage);
							changeStatusConfirmButton(false);
							break;
						case 13:
							warningMessage = OmmsAppUtils.buildStationTimeoutMessage(activity ,spinnerOrg.getSelectedItemPosition() ,spinnerDst.getSelectedItemPosition() , stationList);
							initErrorArea(true);
							errorMessage.setText(warningMessage);
							changeStatusConfirmButton(false);
							break;
						case 14:
							warningMessage = OmmsAppUtils.buildStationTimeoutMessage(activity ,spinnerOrg.getSelectedItemPosition() ,-1, stationList);
							initErrorArea(true);
							errorMessage.setText(warningMessage);
							changeStatusConfirmButton(false);
							break;
						case 38:
							// The message key comes from the response. If the lookup is empty, the
							// built-in text for this code is used. The charged-confirmation text
							// is then appended, as in the missing-input path.
							warningMessage = languageManager.getWord(activity.getApplicationContext(), AppModel.getEvAdvanceReserveNoticeMessageKey(result));
							if(TextUtils.isEmpty(warningMessage)) {
                                warningMessage = languageManager.getWord(activity.getApplicationContext(), getString(R.string.error_38));
                            }

							StringBuffer confirmMessage = new StringBuffer();
							confirmMessage.append(warningMessage);
							confirmMessage.append(languageManager.getWord(activity.getApplicationContext(), getString(R.string.preserve_charged_confirm)));
							errorMessage.setText(confirmMessage);

							initErrorArea(true);
							changeStatusConfirmButton(false);

							break;
						default:
							// Any other code shows a generic error whose close button also pops
							// this screen through dismissAvailableCarsErrorDialogListener.
							alertDialog = AlertManager.showErrorDialog(activity, response, dismissAvailableCarsErrorDialogListener);
							break;
					}

					// Runs after every failure code, including the default, so the car picker
					// never shows a list from an earlier check.
					availableCarArea.setVisibility(View.GONE);
					subTitleCar.setVisibility(View.GONE);

				} catch (JSONException e) {
					LogUtils.printStackTrace(TAG, e);
					response.exception = e;
					alertDialog = AlertManager.showErrorDialog(activity, response, dismissAvailableCarsErrorDialogListener);
				} catch (NullPointerException e) {
					LogUtils.printStackTrace(TAG, e);
					response.exception = e;
					alertDialog = AlertManager.showErrorDialog(activity, response, dismissAvailableCarsErrorDialogListener);
				}
			}
		}
	};

	private AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			checkSelectedStatusAndStartServiceTask();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	/**
	 * 日時の入力時の処理
	 */
	private AlertManager.OnSetTimeListener setDatetimeDialogClickListener = new AlertManager.OnSetTimeListener() {
		@Override
		public void setTime(int hour, int min) {
			// The text is rebuilt from the picked hour and minute. The server is queried again
			// only when the text differs, so picking the same time sends no request.
			String text = DateUtils.getPreserveTime(hour, min);
			String beforeTxt = startTime.getText().toString();
			startTime.setText(text);
			//現在表示ないようと異なっていたら空き可確認をやり直し（サーバに送信）
			if(!beforeTxt.equals(text)) {
				checkSelectedStatusAndStartServiceTask();
			}

		}

		@Override
		public void setDate(int year, int month, int date) {
			// Same rule for the date: an unchanged result triggers no new availability check.
			String text = DateUtils.getPreserveDate(year, month, date, getActivity().getApplicationContext());
			String beforeTxt = startDate.getText().toString();
			startDate.setText(text);
			//現在表示ないようと異なっていたら空き可確認をやり直し（サーバに送信）
			if(!beforeTxt.equals(text)) {
				checkSelectedStatusAndStartServiceTask();
			}
		}
	};

	private View.OnClickListener inputDateClickListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			String date = startDate.getText().toString();
			Calendar cal = null;
			if ( date != null ) {
				// Starts the picker from the date already shown. If the text cannot be parsed into
				// a Calendar, for example when the field is empty, the current date is used.
				cal = DateUtils.convertStrToDate( date , getActivity().getApplication() );
			}
			if ( cal == null )
			{
				cal = Calendar.getInstance();
			}

			AlertManager.DatePickerDialog dialog = AlertManager.showDatePicker( cal, setDatetimeDialogClickListener);
			// A non-cancelable picker can only be closed through its own buttons.
			dialog.setCancelable( false );
			dialog.show( getFragmentManager() , "" );
		}
	};

	private View.OnClickListener inputTimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			String time = startTime.getText().toString();
			// Same fallback for time: unparseable text starts the picker at the current time.
			Calendar cal = DateUtils.convertStrToTime( time , getActivity().getApplicationContext() );
			if ( cal == null ) {
				cal = Calendar.getInstance();
			}

			AlertManager.TimePickerDialog dialog = AlertManager.showTimePicker( cal, setDatetimeDialogClickListener );
			dialog.setCancelable( false );
			dialog.show( getFragmentManager(), "" );
		}
	};

	/**
	 * 日時、出発地、目的地がセットされていることを確認する
	 * @return
	 */
	private boolean validateSelecItems() {
		// Position 0 is the label entry, so either spinner at 0, or an empty date or time field,
		// means the input is incomplete.
		if (spinnerOrg.getSelectedItemPosition() == 0
				||spinnerDst.getSelectedItemPosition() == 0
				||startDate.getText().length() <= 0
				||startTime.getText().length() <= 0){
			return false;
		}
		return true;
	}
	/**
	 * 車種選択エリアのセット
	 */
	private void setAvailableCarArea() {
		// Precondition: selectedCarTypeIndex lies within availableCarTypeList. Types 1 to 3 each
		// get their model icon, and type 0 has no icon but 10 dp padding. Any other value keeps the
		// previous icon and padding.
		if (availableCarTypeList != null) {
			// The car label is looked up inside availableCarArea on every call and made visible
			// before its icon and text are set.
			TextView carType = (TextView) availableCarArea.findViewById(R.id.car_type);
			carType.setVisibility(View.VISIBLE);
			CarType item = availableCarTypeList.get(selectedCarTypeIndex);
			int type = item.carType;
			if (type == 1) {
				carType.setCompoundDrawables(comsIcon, null, null, null);
				carType.setPadding(0,0,0,0);
			} else if (type == 2) {
				carType.setCompoundDrawables(iroadIcon, null, null, null);
				carType.setPadding(0,0,0,0);
			} else if (type == 3) {
				carType.setCompoundDrawables(tcomIcon, null, null, null);
				carType.setPadding(0,0,0,0);
			} else if (type == 0) {
				carType.setCompoundDrawables(null, null, null, null);
				//アイコンなしの場合はパディングを付ける
				int dp = getPixel(getActivity() , 10f );
				carType.setPadding(dp ,dp,dp,dp);
			}

			// The car name is set for every type, including types that leave the icon unchanged.
			carType.setText(item.carName);
		}
	}
	/**
	 * エラーメッセージ表示後に自動スクロール
	 */
	private void scrollToEnd () {
		if (mScrollView != null) {
			// The scroll is posted to the view's queue instead of running now, so it runs after
			// the visibility changes made just before it have been laid out, and FOCUS_DOWN
			// reaches the real bottom.
			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * エラー表示のセット
	 * @param enable
	 */
	private void initErrorArea(boolean enable) {
		// Background and top margin are reset on every call, whatever enable is. The 50 given to
		// setMargins is in pixels, not dp.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		errorArea.setBackgroundResource(R.color.background_blue_2);
		params.setMargins(0, 50, 0, 0);
		errorArea.setLayoutParams(params);
		if (enable) {
			errorArea.setVisibility(View.VISIBLE);
			errorMessage.setVisibility(View.VISIBLE);
		} else {
			errorArea.setVisibility(View.GONE);
			errorMessage.setVisibility(View.GONE);
		}
	}
	/**
	 * 確定ボタンの色を変える
	 * @param enable
	 */
	private void changeStatusConfirmButton(boolean enable) {
		// Only the clickable state and the colors change here. setEnabled is handled separately by
		// the double-tap guard and dismissAlertDialog, and a tap does nothing unless the button is
		// both enabled and clickable.
		if (enable) {
			confirmButton.setClickable(true);
			confirmButton.setBackgroundResource(R.drawable.orange_button_stateful);
			confirmButton.setTextColor(Color.BLACK);
		} else {
			confirmButton.setClickable(false);
			confirmButton.setBackgroundResource(R.drawable.gray_button_stateful);
			confirmButton.setTextColor(getResources().getColor(R.color.a_gray999));
		}
	}

	@Override
	protected void dismissAlertDialog() {
		// The confirm button is re-enabled only when a dialog was actually showing. This undoes
		// the setEnabled(false) from the confirm tap once its result dialog is closed.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			confirmButton.setEnabled(true);
		}
	}

	private View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
		}
	};
	/**
	 * Used for failures of the availability and station checks. It reports the screen, closes the
	 * dialog, pops this screen and leaves the confirm button grey.
	 */
	private View.OnClickListener dismissAvailableCarsErrorDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).sendScreenTracking();
			dismissAlertDialog();
			dismiss();
			changeStatusConfirmButton(false);
		}
	};
	/**
	 * Same closing steps, but the tracking call is skipped once right after the refresh task has
	 * already sent it, and then the flag is re-armed.
	 */
	private View.OnClickListener dismissErrorDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
			dismiss();
			if (sendScreenTrackingFlag) {
				((MainActivity) mActivity).sendScreenTracking();
			}
			sendScreenTrackingFlag = true;
			changeStatusConfirmButton(false);
		}
	};
	private View.OnClickListener dismissErrorDialogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
		}
	};
	/**
	 * セッションログアウトダイアログのクリックイベント.
	 * ログイン画面を表示する.
	 */
	private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {
		// Handles the session-lost dialog: it closes the dialog, saves the login history and opens
		// the login screen.
		@Override
		public void onClick(View v) {
			dismissAlertDialog();

			try {
				// ログイン履歴を保存
				AppModel.saveLoginHistory(getActivity());

			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}

			// ログインフラグメントを表示
			FragmentManager fm = getActivity().getFragmentManager();
			// The tag lookup stops a second login screen from being stacked when one is already
			// present.
			if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
				LogUtils.d(TAG, "ログイン画面は既に表示中");
			} else {
				LoginFragment fragment = LoginFragment.newInstance(true);
				fragment.setLoginFragmentListener(loginListener);
				fragment.setOmmsFragmentListener(null);
				fragment.show(getActivity());
			}
		}
	};

	private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {
		@Override
		public void onSuccessLogin(Bundle savedInstanceState) {
			// After login succeeds, the action bar is hidden again for this screen.
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");
			((MainActivity) getActivity()).hideActionBar(true);
		}
		@Override
		public void onCancelLogin(Bundle savedInstanceState) {
			// A cancelled login sends the app to the logged-out home.
			LogUtils.d(TAG, "loginListener.onCancelLogin()");
			((MainActivity) getActivity()).changeLogoutHome();
		}
	};

    private ServiceTask.ServiceTaskListener refreshPreserveTaskListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			// Called with no parameters. It fetches the latest reservation state and runs after a
			// booking fails with code 35 or 36.
			return ServiceManager.send(getActivity(), "/reserve/select");
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissProgress();
			dismissAlertDialog();

			// データを取得できなかったら、処理を中止する。
			Activity activity = getActivity();
            // After the common early return, the screen is closed and tracking is sent whatever
            // the result code. The flag then makes dismissErrorDialogListener skip its own
            // tracking call once.
            if (!result.sendFlag || activity == null) {
                return;
            }

			//画面を閉じる
			dismiss();
			//topにいくのでSCRの送信
			//(ステータスに関わらずここは共通)
			((MainActivity)mActivity).sendScreenTracking();
			sendScreenTrackingFlag = false;


			JSONObject json = result.json;
            try {

                /** 通信成功したときの処理 */
                if (result.check()) {
					//最新の予約状態を取得しstoreにセット
					AppModel.setEvReserveInfo(activity , json);
					//プリザーブ関連の情報も取得しstoreにセット
					AppModel.setPreserveInfo(activity , json);
					//ポイント情報の更新
					AppModel.setUserPoint(getActivity(), json);
					// 未読のお知らせがあるかをユーザ情報に保存
					AppModel.setNewsExist(getActivity(), json);
					// お知らせがあるかを表示
					((MainActivity) getActivity()).setBadgeForNews();
					// プリザーブのワーニング
					if (json.has("EV_advance_reserve_notice_message_key")) {
					    // Stores the notice key when the response has one and clears it with null
					    // otherwise, so an old key does not stay after a refresh.
					    AppModel.setPreserveNoticeMessage(getActivity(),json.getString("EV_advance_reserve_notice_message_key"));
					} else {
						AppModel.setPreserveNoticeMessage(getActivity(),null);
					}
					/** zone_configuration 保存*/
					if (json.has("zone_configuration")) {
						// The zone configuration is saved only when present. If it is missing, the
						// stored value is kept.
						AppModel.setZoneConfigurationData(getActivity(), json.getJSONObject("zone_configuration"));
					}

                } else {
                    int resultCode = AppModel.getResultCode(json);
                    switch (resultCode) {
                        case 90:
                            // negativeButtonClickListener is not declared in this class, so it
                            // comes from the inherited fragment.
                            alertDialog = AlertManager.showGuidanceDialog(activity, negativeButtonClickListener);
                            break;
						case 98:
							alertDialog = AlertManager.show (
									activity,			// context
									R.drawable.dg_alert,								// アイコン
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_title)),		// タイトル
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_98)),					// メッセージ
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close)),			// ボタン表示文字列
									clickSessionLostDialog,
									null,
									null,
									null,
									null);
							break;
                        default:
							alertDialog = AlertManager.showErrorDialog(activity, result, dismissErrorDialogListener);
                            break;
                    }
                }

            } catch (JSONException e) {
                LogUtils.printStackTrace(TAG, e);
                result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result, dismissErrorDialogListener);
            } catch ( NullPointerException e ) {
                LogUtils.printStackTrace(TAG, e);
                result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result, dismissErrorDialogListener);
            }

		}
	};
	/*
	 * ステーションの利用可否確認の結果を受け、プリザーブの確認画面を表示する.
	 * 確認画面の開始ボタンでプリザーブ登録処理を実行し、
	 * キャンセルボタンで確認画面を閉じる.
	 */
	private ServiceTask.ServiceTaskListener checkOpenStationTaskListener = new ServiceTask.ServiceTaskListener() {

		// These fields are filled in doInBackground from the request arguments and read afterwards
		// in onPostExecute and onPosListener. Every confirm tap uses this same listener object, so
		// each request overwrites them.
		private String stationIdOrg = "";
		private String stationIdDst = "";
		private CarType selectedCarType;
		private String strReserveTime = "";

		@Override
		public void onPreExecute() {

		}

		@Override
		public ServiceResponse doInBackground(String... params) {
            List<ServiceManager.KeyValuePair> paramList = new ArrayList<ServiceManager.KeyValuePair>();
			paramList.add(new ServiceManager.KeyValuePair("station_id_org", params[0]));
            stationIdOrg = params[0];
            paramList.add(new ServiceManager.KeyValuePair("station_id_dst", params[1]));
            stationIdDst = params[1];
			strReserveTime = params[2];
			paramList.add(new ServiceManager.KeyValuePair("plan_start_dt", strReserveTime));
			paramList.add(new ServiceManager.KeyValuePair("zone_id", params[3]));
			return ServiceManager.send(getActivity(), "/station/confirmation", paramList);
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			// ダイアログを消す.
			dismissAlertDialog();
			// Cleanup happens first, as in the other task listeners, so nothing stays on screen
			// when the response is dropped.
			dismissProgress();

			// データを取得できなかったら、処理を中止する。
			Activity activity = getActivity();
			if (!result.sendFlag || activity == null) {
				return;
			}

			JSONObject json = result.json;
			StationConfirmation confirmation;

			try {
				/** 通信成功したときの処理 */
				if (result.check()) {
					// Station names are resolved from the ids captured in doInBackground, so they
					// describe the stations actually sent.
					confirmation = AppModel.getStationConfirmation(activity.getApplicationContext(), json);
					String stationNameOrg = AppModel.getStationName(stationIdOrg, activity.getApplicationContext(),3);
					String stationNameDst = AppModel.getStationName(stationIdDst, activity.getApplicationContext(),3);

					/*
					 * 出発地・目的地のいずれかの通知フラグが 2 の場合はお知らせをエラーとして表示し、
					 * それ以外の場合はプリザーブ開始の確認画面を表示する。
					 *  {%s1}：駅名
					 *  {%s2}：お知らせの日時
					 */
					// お知らせ表示
					if(confirmation.noticeFlagOrg == 2 || confirmation.noticeFlagDst == 2) {
						// When either side has notice flag 2, the combined notices are shown as an
						// error and the confirmation screen is not opened.
						String strMessage = getAllNoticeMessage(activity ,confirmation, stationNameOrg, stationNameDst);
						alertDialog = AlertManager.show (
								activity,
								R.drawable.dg_alert,
								languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
								strMessage,
								dismissDialogClickListener,
								null
						);
					} else {
						//お知らせ文言を確認画面に表示（両方ある場合は改行して表示）
						String strMessage = getAllNoticeMessage(activity ,confirmation, stationNameOrg, stationNameDst);

						// The chosen car is captured here, so later changes to the picker do not
						// change the car type that onPosListener sends.
						selectedCarType = availableCarTypeList.get(selectedCarTypeIndex);
						mFragment = PreserveConfirmFragment.newInstance(
								getActivity(),
								languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.preserve_title)),
								languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.preserve_info_01)),
								selectedCarType.carName ,stationNameOrg, stationNameDst, reserveTime, null, strMessage,
											onPosListener, onNegListener);

						// The screen's start and cancel buttons call onPosListener and
						// onNegListener below.
						mFragment.show(getActivity());
					}

				} else {
					int resultCode = AppModel.getResultCode(json);
					switch (resultCode) {
						case 98:
							// ログインが必要です。の場合
							alertDialog =  AlertManager.show (
									activity,			// context
									R.drawable.dg_alert,								// アイコン
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_title)),		// タイトル
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_98)),					// メッセージ
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close)),			// ボタン表示文字列
									clickSessionLostDialog,
									null,
									null,
									null,
									null);
							alertDialog.show();
							break;
						// Codes 99 and default show the same dialog, and its close button also
						// pops this screen.
						case 99:
							alertDialog = AlertManager.showErrorDialog(activity, result, dismissAvailableCarsErrorDialogListener);
							alertDialog.show();
							break;
						default:
							alertDialog = AlertManager.showErrorDialog(activity, result, dismissAvailableCarsErrorDialogListener);
							alertDialog.show();
							break;
					}
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				// Parse or null failures use a dialog that only closes itself and leaves this
				// screen open.
				alertDialog = AlertManager.showErrorDialog(activity, result, dismissDialogClickListener);
				alertDialog.show();

			} catch ( NullPointerException e ) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result, dismissDialogClickListener);
				alertDialog.show();
			}
		}

		/**
		 * プリザーブ開始ボタン押下時.
		 */
		private View.OnClickListener onPosListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					//確認画面を消す
					if(mFragment != null) {
						// The confirmation screen is closed before the booking request starts.
						mFragment.dismiss();
					}
					//ユーザーポイント関連の情報の取得
					User user = AppModel.getUserData(getActivity());
					//ゾーンIDの取得
					String zoneId = AppModel.getZoneId(getActivity());
					String felicaIdm1 = user.felicaIdm1;
					String ommsId = user.ommsId;
					boolean enable = false;
					if (user.pointInfo != null) {
						enable = user.pointInfo.enable;
					}
					// Defaults are "2" and "0". When the user's point info is enabled, both come
					// from the stored preserve settings instead. insertReserveTaskListener sends
					// unit only when use_point is "1".
					String use_point = String.valueOf(2);
					String unit = "0";
					if (enable) {
						use_point = String.valueOf(AppModel.getPreserveUsePoint(getActivity()));
						unit = String.valueOf(AppModel.getPreserveUsePointUnit(getActivity()));
					}

					// 処理中表示
					showProgress();
					// サーバに送信
					ServiceTask task = new ServiceTask(insertReserveTaskListener, getActivity());
					// The nine arguments must keep this order, because
					// insertReserveTaskListener.doInBackground reads them by index 0 to 8.
					task.execute(stationIdOrg, stationIdDst, String.valueOf(selectedCarType.carType),
							strReserveTime,  felicaIdm1, ommsId, zoneId, use_point, unit);

				} catch (JSONException e) {
					LogUtils.printStackTrace(TAG, e);
					// A JSON failure while reading user data shows a generic error dialog, and no
					// request is sent.
					alertDialog = AlertManager.showErrorDialog(getActivity());
					alertDialog.show();
				}
			}
		};

		// Looks up the message for the key, replaces {%s1} with the station name and, when a time
		// is present, replaces {%s2} with the formatted time. Example: "{%s1} closes at {%s2}"
		// becomes the station name followed by the formatted time. Any exception yields "".
		private String getPartNoticeMessage(Activity activity ,NoticeMessageInfo noticeMessageInfo, String stationName) {
			String warningMessage;
			try {
				warningMessage = languageManager.getWord(activity.getApplicationContext() ,noticeMessageInfo.noticeMessageKey );
				warningMessage = warningMessage.replace("{%s1}",stationName);

				if(!TextUtils.isEmpty(noticeMessageInfo.noticeMessageTime)){
					//サーバから来た日付を変換
					String warningTime = DateUtils.formatDateHHmmOS(activity.getApplicationContext(),noticeMessageInfo.noticeMessageTime);
					warningMessage = warningMessage.replace("{%s2}",warningTime);
				}

			} catch (Exception e) {
				warningMessage = "";
				LogUtils.printStackTrace(TAG, e);
			}

			return warningMessage;
		}

		// Adds a station's message only when its flag is 1 or 2, and joins the origin and
		// destination messages with a newline. Examples: origin "A" and destination "B" give
		// "A\nB", and an empty origin gives just "B". When both names are equal, only the origin
		// is used. An exception yields "".
		private String getAllNoticeMessage(Activity activity ,StationConfirmation confirmation, String stationNameOrg, String stationNameDst) {
			String warningMessage = "";
			String partMessage;
			try {
				if(confirmation.noticeFlagOrg == 2 || confirmation.noticeFlagOrg == 1) {
					partMessage = getPartNoticeMessage(activity ,confirmation.noticeMessageOrgKey, stationNameOrg);
					if(!partMessage.isEmpty()) {
						warningMessage = partMessage;
					}
				}
				//出発地と目的地が同じ場合は目的地はスルーする
				if(stationNameOrg.equals(stationNameDst)) {
					return warningMessage;
				}

				if(confirmation.noticeFlagDst == 2 || confirmation.noticeFlagDst == 1){
					partMessage =getPartNoticeMessage(activity ,confirmation.noticeMessageDstKey, stationNameDst);
					if(!partMessage.isEmpty()) {
						if(!warningMessage.isEmpty()) {
							warningMessage += "\n";
						}
						warningMessage += partMessage;
					}
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
				warningMessage = "";
			}

			return warningMessage;
		}

		/**
		 * キャンセルボタン押下時.
		 */
		private View.OnClickListener onNegListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 確認画面を閉じる.
				mFragment.dismiss();
				// Cancel closes the confirmation screen and fully restores the confirm button:
				// clickable for the styling and enabled for the double-tap guard.
				changeStatusConfirmButton(true);
				confirmButton.setEnabled(true);
			}
		};
	};
	/**
	 * プリザーブを実行する際のサーバへの送信処理結果
	 */
	private ServiceTask.ServiceTaskListener insertReserveTaskListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<ServiceManager.KeyValuePair>();
			//station_id_org
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_org", params[0]));
			//station_id_dst
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_dst", params[1]));
			//車種の種類ID
			nameValuePair.add(new ServiceManager.KeyValuePair("car_type", params[2]));
			//plan_start_dt
			nameValuePair.add(new ServiceManager.KeyValuePair("plan_start_dt", params[3]));
			//FeliCaIDm
			nameValuePair.add(new ServiceManager.KeyValuePair("felica_idm_1", params[4]));
			//OMMSユーザID
			nameValuePair.add(new ServiceManager.KeyValuePair("omms_id", params[5]));
			//ゾーンID
			nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", params[6]));

			//ポイント関連（ポイント利用の真偽）
			nameValuePair.add(new ServiceManager.KeyValuePair("use_point", params[7]));
			// params[8] is read only in this case, because unit is sent only when use_point is
			// "1".
			if (params[7].equals("1")) {
				//ポイント利用ありの場合はunitも送る
				nameValuePair.add(new ServiceManager.KeyValuePair("unit", params[8]));
			}

			// The request goes to "/advance_reserve/insert", and the response is handled by
			// onPostExecute below.
			return ServiceManager.send(getActivity(), "/advance_reserve/insert", nameValuePair);
		}

		@Override
		public void onPostExecute(ServiceResponse response) {

			dismissAlertDialog();
			dismissProgress();

			// データを取得できなかったら、処理を中止する。
			Activity activity = getActivity();
			if (!response.sendFlag || activity == null) {
				return;
			}

			try {
				JSONObject json = response.json;

				/** プリザーブ登録が成功したときの処理 */
				if (response.check()) {
					// プリザーブ状態を保存.
					AppModel.setPreserveInfo(activity, json);
					// 保存した結果を取得し、表示する.
					PreserveInfo pi = AppModel.getPreserveInfo(activity);

                    /** お知らせ情報 */
					//通知フラグ
					int noticeFlag = AppModel.getNoticeFlag(json);
					//戻り値セット
					//お知らせ表記
					NoticeMessageInfo noticeMessageInfoOrg;
					NoticeMessageInfo noticeMessageInfoDst;
					StringBuilder sb = new StringBuilder();

					// Notice lines are built only when the flag is 1. The origin comes first and
					// the destination second, joined by a newline, and each is skipped when its
					// key is empty.
					if(noticeFlag == 1) {
							//出発地
							noticeMessageInfoOrg = AppModel.getNoticeMessageInfo(activity.getApplicationContext(), json, "notice_message_org");
							//目的地
							noticeMessageInfoDst = AppModel.getNoticeMessageInfo(activity.getApplicationContext(), json, "notice_message_dst");
							//出発地
							if (!TextUtils.isEmpty(noticeMessageInfoOrg.noticeMessageKey)) {
								//通知文言
								String warningMessageOrg = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfoOrg.noticeMessageKey);
								//サーバから来た日付を変換
								String warningTimeOrg = DateUtils.formatDateHHmmOS(activity.getApplicationContext(), noticeMessageInfoOrg.noticeMessageTime);

								warningMessageOrg = warningMessageOrg.replace("{%s1}", pi.stationNameOrg);
								warningMessageOrg = warningMessageOrg.replace("{%s2}", warningTimeOrg);
								sb.append(warningMessageOrg);
							}
							//目的地
							if (!TextUtils.isEmpty(noticeMessageInfoDst.noticeMessageKey)) {
								//通知文言
								String warningMessageDst = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfoDst.noticeMessageKey);
								//サーバから来た日付を変換
								String warningTimeDst = DateUtils.formatDateHHmmOS(activity.getApplicationContext(), noticeMessageInfoDst.noticeMessageTime);

								warningMessageDst = warningMessageDst.replace("{%s1}", pi.stationNameDst);
								warningMessageDst = warningMessageDst.replace("{%s2}", warningTimeDst);
								sb.append((sb.length() == 0 ? "" : "\n"));
								sb.append(warningMessageDst);
							}
						}

						// warningMessage is always overwritten here. It becomes "" whenever no
						// notice line was built.
						if(sb.length() > 0) {
							warningMessage = sb.toString();
						} else {
							warningMessage =  "";
						}

					// Reads the car at the current index, which is the value the confirmation
					// screen used unless the picker changed in the meantime.
					CarType selectedCarType = availableCarTypeList.get(selectedCarTypeIndex);
					if (pi != null) {
						String language  = languageManager.getWord(activity.getApplicationContext(), getString(R.string.preserve_complete_info_02));
						// The committed time is formatted for display and put into the {%s1} slot
						// of the completion text.
						language = language.replace("{%s1}", DateUtils.formatDateTimeOS(activity.getApplicationContext() ,pi.commitedDatetime));

						/** 完了画面を表示 */
						View.OnClickListener onPosListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Closing the completion screen also pops this booking screen and
								// reports the new screen to analytics.
								mFragment.dismiss();
								dismiss();
								((MainActivity) mActivity).sendScreenTracking();
							}
						};
						// 以前のインスタンスがあるなら、閉じる.
						if (mFragment  != null) {
							// The earlier confirmation screen is closed before mFragment is
							// replaced with the completion screen.
							mFragment.dismiss();
						}
						mFragment = PreserveConfirmFragment.newInstance(
		                        getActivity(),
								languageManager.getWord(activity.getApplicationContext(), getString(R.string.preserve_complete_title)),
								languageManager.getWord(activity.getApplicationContext(), getString(R.string.preserve_complete_info_01)),
								selectedCarType.carName, pi.stationNameOrg, pi.stationNameDst, DateUtils.formatDateTimeOS(activity.getApplicationContext() ,pi.planReservedDatetime),
								language, warningMessage, onPosListener,null);
						mFragment.show(activity);
					} else {
						// If no preserve info could be read back, a generic error is shown and its
						// close button pops this screen.
						alertDialog = AlertManager.show(
								getActivity(),
								R.drawable.dg_alert,
								languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.error_title)),
								languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.error_other)),
								dismissErrorDialogListener,
								null);
					}

				} else {
					int resultCode = AppModel.getResultCode(json);
					switch (resultCode) {
						//ポイント不足エラー
						case 20:
							//エラーメッセージ
							User user = AppModel.getUserData(activity);
							String message = languageManager.getWord(activity.getApplicationContext(),
									getString(R.string.error_20));
							// Code 20 fills the message with the user's current point value.
							message = message.replace("{%s1}",Integer.toString(user.pointInfo.value));
							String title = languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.error_title));
							alertDialog = AlertManager.show(
									activity,
									R.drawable.dg_alert,
									title,
                                    message,
									dismissDialogClickListener,
									null);
							alertDialog.show();
							break;
                        case 32:
                            StringBuffer sb;
                            // Codes 32, 33, 34 and 37 build station messages like the availability
                            // codes: 32 uses the destination only, 33 both sides, and 34 and 37
                            // the origin only. They rely on stationList, which the confirm tap
                            // filled in.
                            String preMessage = OmmsAppUtils.buildStationTimeoutMessage(activity,
                                    -1,spinnerDst.getSelectedItemPosition(),stationList);
							alertDialog = AlertManager.show(
									activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(), getActivity().getString(R.string.error_title)),
                                    preMessage,
                                    dismissDialogClickListener,
                                    null);
							alertDialog.show();
						    break;

                        case 33:
                            sb = new StringBuffer();
                            preMessage = OmmsAppUtils.buildStationTimeoutMessage(activity,
                                    spinnerOrg.getSelectedItemPosition(), spinnerDst.getSelectedItemPosition(), stationList);
							sb.append(preMessage);
							alertDialog = AlertManager.show(
									activity,
									R.drawable.dg_alert,
									languageManager.getWord(activity.getApplicationContext(), getActivity().getString(R.string.error_title)),
									sb.toString(),
									dismissDialogClickListener,
									null);
							alertDialog.show();
							break;

                        case 34:
                            sb = new StringBuffer();
                            preMessage = OmmsAppUtils.buildStationTimeoutMessage(activity,
                                    spinnerOrg.getSelectedItemPosition(), -1, stationList);
							sb.append(preMessage);
							alertDialog = AlertManager.show(
									activity,
									R.drawable.dg_alert,
									languageManager.getWord(activity.getApplicationContext(), getActivity().getString(R.string.error_title)),
									sb.toString(),
									dismissDialogClickListener,
									null);
							alertDialog.show();
							break;
						case 37:
							sb = new StringBuffer();
							preMessage = OmmsAppUtils.buildStationTimeoutMessage(getActivity(), spinnerOrg.getSelectedItemPosition(),-1, stationList);
							sb.append(preMessage);
							alertDialog = AlertManager.show(
									activity,
									R.drawable.dg_alert,
									languageManager.getWord(activity.getApplicationContext(), getActivity().getString(R.string.error_title)),
									sb.toString(),
									dismissDialogClickListener,
									null);
							alertDialog.show();
							break;
						case 98:
							// ログインが必要です。の場合
							alertDialog =  AlertManager.show (
									activity,			// context
									R.drawable.dg_alert,								// アイコン
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_title)),		// タイトル
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_98)),					// メッセージ
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close)),			// ボタン表示文字列
									clickSessionLostDialog,
									null,
									null,
									null,
									null);
							break;

						case 21:
							alertDialog = AlertManager.show(
									activity,
									R.drawable.dg_alert,
									languageManager.getWord(activity.getApplicationContext(), getActivity().getString(R.string.error_title)),
									languageManager.getWord(activity.getApplicationContext(), getString(R.string.error_21)),
									dismissDialogClickListener,
									null);
							alertDialog.show();
							break;
						// OKで予約状態を再取得する
						case 35:
						case 36:
							// Codes 35 and 36 share this listener. Its OK button closes the
							// dialog, shows progress and runs the refresh task, which then closes
							// this screen.
							View.OnClickListener pl = new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismissAlertDialog();
									showProgress();
									ServiceTask task = new ServiceTask(refreshPreserveTaskListener, mActivity);
									task.execute();
								}
							};
							alertDialog =  AlertManager.showErrorDialog(activity, response, pl);
							alertDialog.show();
							break;

						case 38:
                            // Code 38 shows a warning built from the error message key in the
                            // response, with a close button that only closes the dialog.
                            alertDialog = AlertManager.show(
                                    activity,
                                    R.drawable.dg_alert,
									languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.warning_title)),
									languageManager.getWord(activity.getApplicationContext(), AppModel.getErrorMessage( json )),
									languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close)),
									dismissDialogClickListener,
                                    null,
                                    null,
                                    null,
                                    null);
                            alertDialog.show();
							break;

						//その他エラー
                        default:
							// Unknown codes and parse failures use dismissErrorDialogListener,
							// which also pops this screen.
							alertDialog = AlertManager.showErrorDialog(activity, response, dismissErrorDialogListener);
                            break;
					}
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(TAG, e);
				response.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, response, dismissErrorDialogListener);

			} catch ( NullPointerException e ) {
				LogUtils.printStackTrace(TAG, e);
				response.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, response, dismissErrorDialogListener);
			}
		}
	};
	/**
	 * 連続クリック防止
	 */
	private void activateButton(long time, final View view) {
		// The Handler is created on the calling UI thread, so the view is re-enabled on that
		// thread after `time` milliseconds. Example: 100 re-enables the confirm button 0.1 s after
		// a tap.
		new Handler().postDelayed(
				new Runnable() {
					@Override
					public void run() {
						if(view != null){
							view.setEnabled(true);
						}
					}
				}, time
		);
	}


	/**
	 * 地図選択後に選択した地点を表示させる
	 */
	private MapSelectFragment.MapSelectStationListener mapSelectStationListener = new MapSelectFragment.MapSelectStationListener() {
		@Override
		public void onSelectMapOrgStation(String stationId) {
			//出発ステーションにセット
			List<Station> stations = AppModel.getStationList(getActivity() , 3);
			// A station id returned by the map is turned into a spinner position by its list index
			// + 1. A null or unknown id leaves the selection unchanged.
			if(stationId != null) {
				for (int i = 0; i < stations.size(); i++) {
					Station station = stations.get(i);
					if (station.stationId.equals(stationId)) {
						spinnerOrg.setSelection(i + 1);
						return;
					}
				}
			}
			return;
		}

		@Override
		public void onSelectMapDstStation(String stationId) {
			//到着ステーションにセット
			List<Station> stations = AppModel.getStationList(getActivity() , 3);
			if(stationId != null) {
				for (int i = 0; i < stations.size(); i++) {
					Station station = stations.get(i);
					if (station.stationId.equals(stationId)) {
						// Same mapping for the destination. Setting the selection goes through the
						// shared spinner listener like a manual pick.
						spinnerDst.setSelection(i + 1);
						return;
					}
				}
			}
		}
		// Cancelling the map keeps both current selections.
		@Override
		public void onSelectMapCancel() {

		}
	};

}
