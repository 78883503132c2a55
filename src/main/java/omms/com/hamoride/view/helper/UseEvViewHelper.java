/*
 * Runs the EV booking screen. Picking origin and destination in two spinners starts a /car
 * request; position p is station p-1 of AppModel.getStationList, and 0 means unset. That request's
 * listener shows the first available car, or an error with tappable recommended stations. Confirm
 * then chains /station/confirmation, a ReserveInfoFragment confirmation, /reserve/insert and a
 * completion fragment that notifies OnUseViewHelperListener, while map buttons fetch
 * /station/available/list and a MapSelectFragment writes the pick back into a spinner.
 * buildUserInterface must run before anything else, and doubleSelect plus the analytics flags
 * coordinate the spinner selection callbacks.
 */
package omms.com.hamoride.view.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import omms.com.hamoride.BaseApplication;
import omms.com.hamoride.LoginFragment;
import omms.com.hamoride.MainActivity;
import omms.com.hamoride.MapSelectFragment;
import omms.com.hamoride.PDFViewFragment;
import omms.com.hamoride.R;
import omms.com.hamoride.ReserveInfoFragment;
import omms.com.hamoride.UseContainerFragment;
import omms.com.hamoride.WebViewFragment;
import omms.com.hamoride.XWalkViewFragment;
import omms.com.hamoride.adapter.CarItemAdapter;
import omms.com.hamoride.adapter.SpinnerAdapter;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.entity.AvailableStation;
import omms.com.hamoride.entity.Car;
import omms.com.hamoride.entity.Favorite;
import omms.com.hamoride.entity.NoticeMessageInfo;
import omms.com.hamoride.entity.RecommendInfo;
import omms.com.hamoride.entity.RecommendStation;
import omms.com.hamoride.entity.Reservation;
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
import omms.com.hamoride.view.BatteryView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseEvViewHelper extends AbstractViewHelper implements View.OnClickListener, AbstractViewHelper.IViewHelper {

	/**
	 * Besides logging, it is set as the root view's tag and passed as the caller tag to
	 * MapSelectFragment.newInstance.
	 */
	public static final String TAG = UseEvViewHelper.class.getSimpleName(); // ログ用タグ

	/**
	 * Receives onCompleteReserveRegistration when OK is pressed on the completion screen. It must
	 * be set through setOnUseViewHolderListener before a booking finishes, because
	 * completeRegistrationDialogListener calls it directly.
	 */
	private OnUseViewHelperListener mListener;
	private ScrollView mScrollView; // 自動スクロール用スクロールビュー
	
	/**
	 * Card that shows the selected car; tapping it opens the single-choice car dialog. It is made
	 * visible by a successful /car response or by setCarInfo with code 0, and hidden in every
	 * error and unset state.
	 */
	private LinearLayout availableCarArea;
	/**
	 * Header above the car card; each branch that shows or hides availableCarArea does the same to
	 * this view.
	 */
	private LinearLayout subTitleCar;
	/**
	 * Swap control; onClick exchanges the two spinner positions.
	 */
	private ImageView changeButton;
	/**
	 * Its enabled state and colour are set together through changeStatusConfirmButton. Several
	 * error listeners only call setEnabled(true) on it, so a retry is possible after a failed
	 * step.
	 */
	private Button confirmButton;
	private Button buttonOrgMap; // 出発ステーションマップボタン
	private Button buttonDstMap; // 目的地ステーションマップボタン

	/**
	 * Caption texts for the car section, rewritten by setLabelCommon each time the labels are
	 * applied.
	 */
	private TextView subTitleCarLabel;
	private TextView subTitleCarType;
	/**
	 * Captions above the origin and destination spinners, also rewritten by setLabelCommon.
	 */
	private TextView textOrg;
	private TextView textDst;

	/**
	 * Both spinners share spinnerItemSelectedListener, which tells them apart by view id. Position
	 * 0 means no station; position p means station p-1 of AppModel.getStationList.
	 */
	private Spinner spinnerOrg;
	private Spinner spinnerDst;

	/**
	 * Rebuilt whenever availableCarList is replaced, so the car dialog opened from
	 * availableCarArea lists the current cars.
	 */
	protected CarItemAdapter carItemAdapter;

	/**
	 * Position 0 holds the entry built from favorite_select, and station entries follow.
	 * checkStStatusTaskListener reads the chosen names through getItem at the spinner positions
	 * for the confirmation screen.
	 */
	private ArrayAdapter<String> adapterOrg;
	private ArrayAdapter<String> adapterDst;

	/**
	 * Block holding the error text; initErrorArea restyles it and the result handlers toggle it
	 * opposite to the car card.
	 */
	private LinearLayout errorArea;
	/**
	 * Shown only by initRecommendArea when recommendInfo has stations; the unset-station and
	 * success paths hide it.
	 */
	private LinearLayout recommendArea;
	private TextView errorMessage;
	private TextView recommendTitleLabel;
	/**
	 * Holds a single horizontal row of recommendation cards, which initRecommendArea clears and
	 * refills each time.
	 */
	private HorizontalScrollView horizontalScrollView;

	// 選択したカーインデックス
	private int selectedCarIndex = 0;

	/**
	 * Car id saved by setSelectedCarId so that setCarInfo can reselect the same car after
	 * rebuilding the list; empty when nothing was saved or the list was empty.
	 */
	private String selectedCarId = "";

	/**
	 * Set before both spinners are changed in code, or before a recommendation card changes one.
	 * The next selection callback clears it and sends nothing.
	 */
	private boolean doubleSelect = false;

	private LanguageManager languageManager = LanguageManager.getInstance();
	
	private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

	/**
	 * Values of mMapSelectMode, also handed to MapSelectFragment.newInstance as its mode argument.
	 */
	public static final String MAP_SELECT_MODE_ORG = "ORG";
	public static final String MAP_SELECT_MODE_DST = "DST";

	/**
	 * Replaced by a new list on every /car response and every setCarInfo call. It stays null until
	 * the first of these, which setAvailableCarArea and the adapter rebuilds tolerate.
	 */
	private List<Car> availableCarList; // 利用可能な車両情報のリスト
	
	/**
	 * selectTaskListener sets this pair per result code. The three send...EventTracking methods
	 * send them as dimensions 10 and 11, and both keep their last value until the next handled
	 * /car response.
	 */
	private String vehicleExistence = "99"; // リコメンド画面のイベントトラッキング用 車の利用可能状況
	private String parkingExistence = "99"; // リコメンド画面のイベントトラッキング用 駐車場の空き状況
	private Boolean sendChangeButtonEventFlag = false; // リコメンド画面のイベントトラッキング送信フラグ(逆順ボタンクリック)
	private Boolean sendSelectOrgStationEventFlag = false; // リコメンド画面のイベント送信フラグ(出発地ステーション選択)
	private Boolean sendSelectDstStationEventFlag = false; // リコメンド画面のイベントトラッキング送信フラグ(目的地ステーション選択)
	private Boolean sendRecommendEventFlag = false; // リコメンド画面のイベントトラッキング送信フラグ(リコメンドステーション選択)
	private Boolean skipStationSelectEvent = false; // ステーション選択時のイベントトラッキング送信をスキップするか

	/**
	 * Result code of the latest /car response or setCarInfo call. resetErrorMessage chooses its
	 * text from it, and setLabel clears it to 0 so that the unset-station text appears.
	 */
	private int mResultCode;

	/**
	 * Station list that matches the current spinner contents. resetAdapter and the getters map a
	 * spinner position back to a station through it, so it must be filled by a selection callback
	 * or resetAdapter before those run.
	 */
	private List<Station> mStations;
	
	private DownloadManager mDownloadManager;
	/**
	 * -1 means no download is pending. startPdfDownload refuses to start another while an id is
	 * held, and mDownloadReceiver sets it back to -1 when that id completes.
	 */
	private long mDownloadId = -1;
	private String mPdfUrl;
	/**
	 * Target file path and title for the PDF viewer. The guide button creates it with the station
	 * name, startPdfDownload adds the path, and mDownloadReceiver reads both.
	 */
	private PDFData pdfData;

	/**
	 * Written by several paths: setStationIdAll and the map listener store picked ids here, and
	 * setFavorite clears both. insertTaskListener overwrites them with the sent ids so its result
	 * can look up station names for the notice.
	 */
	private String stationIdOrg;
	private String stationIdDst;

	/**
	 * The confirmation or completion fragment last shown. The cancel and error listeners dismiss
	 * it, while the completion and login listeners first look it up again by tag.
	 */
	private ReserveInfoFragment mReserveInfoFragment;

	/**
	 * Recommended stations from the last failed /car result or setCarInfo call. initRecommendArea
	 * draws one card per entry, and orgStationFlag decides whether a card changes the origin or
	 * the destination.
	 */
	private RecommendInfo recommendInfo;
	/**
	 * Set by the map buttons before the station list request and read by filterstationListener
	 * when the list arrives, so the two must stay in that order.
	 */
	private String mMapSelectMode;
	/**
	 * Set to 3 by buildUserInterface and passed to every AppModel station lookup and adapter fill;
	 * it is 0 before that call.
	 */
	private int userServiceType;
	
	/**
	 * Localised texts for the car's trip line. unknownDistance is used when trip is missing, and
	 * distanceEnable is used with {%s1} replaced by the trip.
	 */
	private String unknownDistance;
	private String distanceEnable;

	/**
	 * Only stores the activity and loads the two distance texts; every view field stays null until
	 * buildUserInterface runs.
	 */
	public UseEvViewHelper(Activity activity) {
		this.activity = activity;
		unknownDistance = languageManager.getWord(activity.getApplicationContext(),
				activity.getString(R.string.label_disable_drive_distance));
		distanceEnable = languageManager.getWord(activity.getApplicationContext(),
				activity.getString(R.string.label_enable_drive));
	}

	public void setOnUseViewHolderListener(OnUseViewHelperListener listener) {
		this.mListener = listener;
	}

	/**
	 * Inflates the use layout, wires the click and selection listeners and fills both spinner
	 * adapters, then applies labels through setLabel. The service type is set first because every
	 * adapter fill and station lookup below reads it.
	 */
	@Override
	public View buildUserInterface() {
		userServiceType = 3;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.use, null);

		mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);

		textOrg = (TextView) view.findViewById(R.id.text_org);
		textDst = (TextView) view.findViewById(R.id.text_dst);

		subTitleCarLabel = (TextView) view.findViewById(R.id.sub_title_car);
		subTitleCarType = (TextView) view.findViewById(R.id.sub_title_car_type);

		changeButton = (ImageView) view.findViewById(R.id.change);
		changeButton.setOnClickListener(this);

		confirmButton = (Button) view.findViewById(R.id.use_confirm_button);
		confirmButton.setOnClickListener(this);

		adapterOrg = new SpinnerAdapter(activity, android.R.layout.simple_spinner_item);

		// ドロップダウン リストのデザイン指定
		adapterOrg.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		// setLabel, called further down, calls AppModel.setEvChangeStationAdapterData on this same
		// adapter after this first fill.
		AppModel.setStationAdapterData(activity, adapterOrg,
				languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.favorite_select)),
				userServiceType);

		spinnerOrg = (Spinner) view.findViewById(R.id.use_start_spinner);

		spinnerOrg.setAdapter(adapterOrg);
		// Both spinners start unfocusable. spinnerItemSelectedListener reads that state to decide
		// whether a non-zero selection only makes a spinner focusable or starts a request.
		spinnerOrg.setFocusable(false);
		spinnerOrg.setOnItemSelectedListener(spinnerItemSelectedListener);
		
		buttonOrgMap = (Button) view.findViewById(R.id.button_org_map);
		buttonOrgMap.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.label_map_select)));
		buttonOrgMap.setOnClickListener(this);

		adapterDst = new SpinnerAdapter(activity, android.R.layout.simple_spinner_item);

		// ドロップダウン リストのデザイン指定
		adapterDst.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		AppModel.setStationAdapterData(activity, adapterDst,
				languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.favorite_select)),
				userServiceType);

		spinnerDst = (Spinner) view.findViewById(R.id.use_end_spinner);

		spinnerDst.setAdapter(adapterDst);
		spinnerDst.setFocusable(false);
		spinnerDst.setOnItemSelectedListener(spinnerItemSelectedListener);

		buttonDstMap = (Button) view.findViewById(R.id.button_dst_map);
		buttonDstMap.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.label_map_select)));
		buttonDstMap.setOnClickListener(this);
		
		// Runs after the texts and buttons it writes to exist, but before the error, car and
		// recommendation views are looked up. At that point resetErrorMessage, setAvailableCarArea
		// and the recommendArea check all find nothing to do.
		setLabel();

		availableCarArea = (LinearLayout) view.findViewById(R.id.avalable_car_area);
		availableCarArea.setOnClickListener(this);

		// エラーメッセージ部
		errorArea = (LinearLayout) view.findViewById(R.id.error_area);
		errorMessage = (TextView) view.findViewById(R.id.error_message);

		subTitleCar = (LinearLayout) view.findViewById(R.id.sub_title_region);

		recommendArea = (LinearLayout) view.findViewById(R.id.recommend_area);
		horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.recommend_horizontal_scroll_view);
		recommendTitleLabel = (TextView) view.findViewById(R.id.recommend_title);

		// The tag lets the caller find this root view by TAG.
		view.setTag(TAG);
		return view;
	}
	
	/**
	 * After this, the next resetErrorMessage falls through to the default unset-station text.
	 */
	public void resetResultCode() {
		mResultCode = 0;
	}

	/**
	 * Labelling used on the first build: clears the result code, sets all texts and refills the
	 * spinner adapters without restoring a selection. It redraws recommendations only if their
	 * area is already showing.
	 */
	private void setLabel() {
		mResultCode = 0;
		setLabelCommon();
		resetAdapterUnchosen();
		if (recommendArea != null && isRecommendAreaVisible()) {
			initRecommendArea();
		}
	}

	/**
	 * Unlike setLabel, it keeps mResultCode so the error text still matches the last response. It
	 * also rebuilds the adapters through resetAdapter, which keeps the chosen stations.
	 */
	public void resetLabel() {
		setLabelCommon();
		resetAdapter();
		if (recommendArea != null && isRecommendAreaVisible()) {
			initRecommendArea();
		}
	}

	/**
	 * Applies localised text to every caption and button, reloads the two distance texts and
	 * finally refreshes the error text from mResultCode.
	 */
	private void setLabelCommon() {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.use, null);

		textOrg.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.station_org)));
		textDst.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.station_dst)));

		subTitleCarLabel.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.sub_title_riyosyaryo)));
		subTitleCarType.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.sub_title_car_type_message)));

		confirmButton.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.lable_confirm)));
		buttonOrgMap.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.label_map_select)));
		buttonDstMap.setText(languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.label_map_select)));
		
		// Reloaded here as well as in the constructor, so a relabel also changes the distance
		// wording on the car card.
		unknownDistance = languageManager.getWord(activity.getApplicationContext(),
				activity.getString(R.string.label_disable_drive_distance));
		distanceEnable = languageManager.getWord(activity.getApplicationContext(),
				activity.getString(R.string.label_enable_drive));

		resetErrorMessage();
	}

	/**
	 * Chooses the error text from mResultCode. Codes 3 and 4 use fixed strings; codes 11 to 14
	 * pass the origin position (11, 14), the destination position (12) or both (13) to
	 * buildStationTimeoutMessage, with -1 for the side left out. Any other code shows
	 * unset_station, and nothing happens before the views exist.
	 */
	public void resetErrorMessage() {
		if (errorMessage != null) {
			switch (mResultCode) {
			case 3:
				errorMessage.setText(languageManager.getWord(activity.getApplicationContext(),
						activity.getString(R.string.error_3)));
				break;
			case 4:
				errorMessage.setText(languageManager.getWord(activity.getApplicationContext(),
						activity.getString(R.string.error_4)));
				break;
			case 11:
				String dstMessage11 = OmmsAppUtils.buildStationTimeoutMessage(this.activity,
						spinnerOrg.getSelectedItemPosition(),
						-1,
						AppModel.getStationList(this.activity, this.userServiceType));
				errorMessage.setText(dstMessage11);
				break;
			case 12:
				String dstMessage12 = OmmsAppUtils.buildStationTimeoutMessage(this.activity,
						-1,
						spinnerDst.getSelectedItemPosition(),
						AppModel.getStationList(this.activity, this.userServiceType));
				errorMessage.setText(dstMessage12);
				break;
			case 13:
				String dstMessage13 = OmmsAppUtils.buildStationTimeoutMessage(this.activity,
						spinnerOrg.getSelectedItemPosition(),
						spinnerDst.getSelectedItemPosition(),
						AppModel.getStationList(this.activity, this.userServiceType));
				errorMessage.setText(dstMessage13);
				break;
			case 14:
				String dstMessage14 = OmmsAppUtils.buildStationTimeoutMessage(this.activity,
						spinnerOrg.getSelectedItemPosition(),
						-1,
						AppModel.getStationList(this.activity, this.userServiceType));
				errorMessage.setText(dstMessage14);
				break;
			default:
				errorMessage.setText(languageManager.getWord(activity.getApplicationContext(),
						activity.getString(R.string.unset_station)));
				break;
			}
		}
	}

	/**
	 * Refills both adapters in place without changing selections and rebuilds the car adapter from
	 * the current list. setAvailableCarArea then redraws the car card only if the list is
	 * non-empty.
	 */
	public void resetAdapterUnchosen() {
		// ステーションスピナー
		AppModel.setEvChangeStationAdapterData(activity, adapterOrg,
				languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.favorite_select)),
				userServiceType);
		AppModel.setEvChangeStationAdapterData(activity, adapterDst,
				languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.favorite_select)),
				userServiceType);

		carItemAdapter = new CarItemAdapter(activity, android.R.layout.simple_list_item_single_choice, availableCarList);
		setAvailableCarArea();
	}

	/**
	 * Rebuilds both spinners with fresh adapters and keeps the chosen stations by id. It reads the
	 * old positions through mStations, finds each id in a fresh getStationList and reselects it at
	 * its index + 1, with the selection listeners detached while this happens.
	 */
	public void resetAdapter() {
		// ステーションスピナー
		int selectedOrg = spinnerOrg.getSelectedItemPosition();
		int selectedDst = spinnerDst.getSelectedItemPosition();
		spinnerOrg.setOnItemSelectedListener(null);
		spinnerDst.setOnItemSelectedListener(null);
		adapterOrg = new SpinnerAdapter(activity, android.R.layout.simple_spinner_item);
		// ドロップダウン リストのデザイン指定
		adapterOrg.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		AppModel.setStationAdapterData(activity, adapterOrg,
				languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.favorite_select)),
				userServiceType);
		spinnerOrg.setAdapter(adapterOrg);

		adapterDst = new SpinnerAdapter(activity, android.R.layout.simple_spinner_item);
		// ドロップダウン リストのデザイン指定
		adapterDst.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		AppModel.setStationAdapterData(activity, adapterDst,
				languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.favorite_select)),
				userServiceType);
		spinnerDst.setAdapter(adapterDst);

		List<Station> stations = AppModel.getStationList(activity, userServiceType);
		int i;
		// Example: origin at position 3 is mStations.get(2); if its id now sits at index 5 of the
		// fresh list, the spinner is set to 6. A null mStations, an unset spinner or an id not
		// found skips the restore for that side.
		if (selectedOrg > 0 && mStations != null) {
			Station stationOrg = mStations.get(selectedOrg - 1);
			for (i = 0; i < stations.size(); i++) {
				if (stations.get(i).stationId.equals(stationOrg.stationId)) {
					spinnerOrg.setSelection(i + 1, false);
					break;
				}
			}
		}
		if (selectedDst > 0 && mStations != null) {
			Station stationDst = mStations.get(selectedDst - 1);
			for (i = 0; i < stations.size(); i++) {
				if (stations.get(i).stationId.equals(stationDst.stationId)) {
					spinnerDst.setSelection(i + 1, false);
					break;
				}
			}
		}

		carItemAdapter = new CarItemAdapter(activity, android.R.layout.simple_list_item_single_choice, availableCarList);
		setAvailableCarArea();

		// If either side is still unset after the restore, the screen goes to the unset-station
		// state and confirm is disabled.
		if (spinnerOrg.getSelectedItemPosition() == 0 || spinnerDst.getSelectedItemPosition() == 0) {
			errorMessage.setText(languageManager.getWord(activity.getApplicationContext(),
					activity.getString(R.string.unset_station)));
			subTitleCar.setVisibility(View.GONE);
			availableCarArea.setVisibility(View.GONE);
			errorArea.setVisibility(View.VISIBLE);
			recommendArea.setVisibility(View.GONE);
			scrollToEnd();
			initErrorArea(false);
			changeStatusConfirmButton(false);
		}

		spinnerOrg.setOnItemSelectedListener(spinnerItemSelectedListener);
		spinnerDst.setOnItemSelectedListener(spinnerItemSelectedListener);

		// Stored last so that the next resetAdapter maps positions through the list these adapters
		// were built from.
		mStations = stations;
	}

	/**
	 * Saves the id of the car now shown, or an empty id when there is no list, so that setCarInfo
	 * can reselect it after rebuilding.
	 */
	public void setSelectedCarId() {
		selectedCarId = "";
		if (availableCarList != null && availableCarList.size() > 0) {
			selectedCarId = availableCarList.get(selectedCarIndex).availableCar.carId;
		}
	}

	/**
	 * Sets selectedCarIndex to the last position whose car id equals selectedCarId; with no match
	 * the index is left as it was. Example: ids a, b, c with b saved give 1.
	 */
	private void upadateSelectedCarIndex() {
		int i = 0;
		for (Car car : availableCarList) {
			if (car.availableCar.carId.equals(selectedCarId)) {
				selectedCarIndex = i;
			}
			i++;
		}
	}

	/**
	 * Applies a /car result handed in from outside with its code already decoded. Code 0 stores
	 * the cars, builds the list for the chosen pair and reselects the saved car, but only when
	 * both spinners are set. Any other code reads recommendations, disables confirm and shows the
	 * error text.
	 */
	public void setCarInfo(JSONObject json, int resultCode) {
		availableCarList = new ArrayList<Car>();
		selectedCarIndex = 0;
		mResultCode = resultCode;
		if (mResultCode == 0) {
			AppModel.setAvailableCars(activity, json);
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			int orgPos = spinnerOrg.getSelectedItemPosition();
			if (orgPos >= 1) {
				Station stationOrg = stations.get(orgPos - 1);
				int dstPos = spinnerDst.getSelectedItemPosition();
				if (dstPos >= 1) {
					Station stationDst = stations.get(dstPos - 1);
					availableCarList = AppModel.getAvailableCars(activity, userServiceType,
							stationOrg.serviceType, stationDst.serviceType);
					carItemAdapter = new CarItemAdapter(activity,
							android.R.layout.simple_list_item_single_choice, availableCarList);
					upadateSelectedCarIndex();
					setAvailableCarArea();
					availableCarArea.setVisibility(View.VISIBLE);
					changeStatusConfirmButton(true);
					subTitleCar.setVisibility(View.VISIBLE);

					errorArea.setVisibility(View.GONE);
					recommendArea.setVisibility(View.GONE);
				}
			}
		} else {
			// recommendInfoを取得
			recommendInfo = new RecommendInfo();
			try {
				if (json.has("org_recommend_stations")) {
					JSONArray orgObjects = json.getJSONArray("org_recommend_stations");
					if (orgObjects.length() > 0) {
						recommendInfo = AppModel.getOrgRecommendInfo(activity, json, userServiceType);
					}
				}
				if (json.has("dst_recommend_stations")) {
					JSONArray dstObjects = json.getJSONArray("dst_recommend_stations");
					if (dstObjects.length() > 0) {
						recommendInfo = AppModel.getDstRecommendInfo(activity, json, userServiceType);
					}
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
			changeStatusConfirmButton(false);
			availableCarArea.setVisibility(View.GONE);
			subTitleCar.setVisibility(View.GONE);
			errorArea.setVisibility(View.VISIBLE);
			initRecommendArea();
			resetErrorMessage();
		}
	}

	/**
	 * Called after every /car result, whether or not an event was sent, so stale flags cannot
	 * attach an event to a later request; doubleSelect is not touched.
	 */
	private void clearEventFlags() {
		sendChangeButtonEventFlag = false;
		sendSelectOrgStationEventFlag = false;
		sendSelectDstStationEventFlag = false;
		sendRecommendEventFlag = false;
		skipStationSelectEvent = false;
	}

	/**
	 * recommendArea is dereferenced directly, so buildUserInterface must have run.
	 */
	public boolean isRecommendAreaVisible() {
		return recommendArea.getVisibility() == View.VISIBLE;
	}

	/**
	 * Dispatches the five click targets by comparing view identity.
	 */
	@Override
	public void onClick(View view) {
		if (view == confirmButton) {
			// ステーション状態の確認
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
			Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
			// GoogleAnalytics送信
			Map<Integer, String> customDimension = new HashMap<Integer, String>();
			customDimension.put(8, stationOrg.stationId);
			customDimension.put(9, stationDst.stationId);
			googleAnalyticsManager.sendEventTracking(activity, "ConfirmButtonClicked", customDimension);
			
			// checkStStatusTaskListener closes the progress indicator and then shows either a
			// blocking notice or the confirmation fragment.
			showProgress();
			ServiceTask serviceTask = new ServiceTask(checkStStatusTaskListener, activity);
			serviceTask.execute(stationOrg.stationId, stationDst.stationId, AppModel.getZoneId(activity));

		} else if (view == availableCarArea) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The dialog opens on the current car, and a tap goes to selectAvailableCarsListener.
			// Back-cancel only sends analytics and keeps the previous car.
			builder.setSingleChoiceItems(carItemAdapter, selectedCarIndex, selectAvailableCarsListener);
			// 車種詳細選択でキャンセルキー押下時
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// GoogleAnalytics送信
					googleAnalyticsManager.sendEventTracking(activity, "BackButtonClicked", null);
					// スクリーントラッキング送信
					googleAnalyticsManager.sendScreenTracking(UseEvViewHelper.this.activity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
				}
			});

			alertDialog = builder.create();
			alertDialog.show();
			
			// 車両選択画面のスクリーントラッキング送信
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
			Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
			if (stationOrg != null && stationDst != null ) {	// ステーション情報がnullでないことを確認
				// GoogleAnalytics送信
				Map<Integer, String> customDimension = new HashMap<Integer, String>();
				customDimension.put(8, stationOrg.stationId);
				customDimension.put(9, stationDst.stationId);
				googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst.getScreenName("VehicleSelection"), customDimension);
			} else {	// ステーション情報がnullの場合
				LogUtils.e(TAG, "出発地か目的地が取得できないため、スクリーントラッキングを送信しない");
			}
			
		} else if (view == changeButton) {
			// Example: origin 2 and destination 5 become 5 and 2. doubleSelect swallows one of the
			// two selection callbacks, so only one /car request starts, and its result sends
			// ReverseDepartureArrival through sendChangeButtonEventFlag. With equal positions
			// nothing changes, so the event is sent immediately.
			sendChangeButtonEventFlag = true;
			int orgPosition = spinnerOrg.getSelectedItemPosition();
			int dstPosition = spinnerDst.getSelectedItemPosition();
			if (orgPosition == dstPosition) {
				sendChangeButtonEventTracking();
			} else {
				doubleSelect = true;
				spinnerOrg.setSelection(dstPosition);
				spinnerDst.setSelection(orgPosition);
			}
			
		} else if (view == buttonOrgMap) {
			LogUtils.d(TAG, "出発地ステーション選択画面へ遷移");
			
			// 選択モード:出発地
			mMapSelectMode = MAP_SELECT_MODE_ORG;

			// 選択中の出発地IDを取得
			String stationOrgId = "";
			if (spinnerOrg.getSelectedItemPosition() > 0) {
				List<Station> stations = AppModel.getStationList(activity, userServiceType);
				Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
				if(stationOrg != null){
					stationOrgId = stationOrg.stationId;
				}
			}
			
			if (!stationOrgId.isEmpty()) {
				// GoogleAnalytics送信
				Map<Integer, String> customDimension = new HashMap<Integer, String>();
				customDimension.put(8, stationOrgId);
				googleAnalyticsManager.sendEventTracking(activity, "DepartStationByMap", customDimension);
			}

			showProgress();

			ServiceTask task = new ServiceTask(filterstationListener, activity);
			// Both map buttons send the same two "0" arguments as search_type and car_type; which
			// end is picked travels in mMapSelectMode, not in the request.
			task.execute("0", "0");

		} else if (view == buttonDstMap) {
			LogUtils.d(TAG, "目的地ステーション選択画面へ遷移");
			
			// 選択モード:目的地
			mMapSelectMode = MAP_SELECT_MODE_DST;

			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			if (spinnerDst.getSelectedItemPosition() > 0) {
				Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
				if (stationDst != null) {
					String stationDstId = stationDst.stationId;
					// GoogleAnalytics送信
					Map<Integer, String> customDimension = new HashMap<Integer, String>();
					customDimension.put(9, stationDstId);
					googleAnalyticsManager.sendEventTracking(activity, "ArrivalStationByMap", customDimension);
				}
			}
			
			showProgress();

			ServiceTask task = new ServiceTask(filterstationListener, activity);
			task.execute("0", "0");
		}
	}

	/**
	 * Posted to the scroll view's queue so the scroll runs after the caller's visibility changes
	 * are laid out, reaching the newly shown error area.
	 */
	private void scrollToEnd() {
		if (mScrollView != null) {
			mScrollView.post(new Runnable() {
				@Override
				public void run() {
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Keeps the enabled flag and the colour in step: orange with enabled, grey with disabled.
	 */
	private void changeStatusConfirmButton(boolean canConfirm) {
		if (canConfirm) {
			confirmButton.setEnabled(true);
			confirmButton.setBackgroundResource(R.drawable.orange_button_stateful);
		} else {
			confirmButton.setEnabled(false);
			confirmButton.setBackgroundResource(R.drawable.gray_button_stateful);
		}
	}

	/**
	 * Selects one station as both origin and destination. It first resets both spinners to the
	 * unset state, then sets each to the station's index + 1. skipStationSelectEvent stops the
	 * selection events for the resulting /car result, and doubleSelect, set last, swallows the
	 * next callback. A null or unknown id leaves both at 0.
	 */
	public void setStationIdAll(String stationId) {
		resetStationSpinner();
		skipStationSelectEvent = true; // ステーション選択時のイベント送信をスキップ
		stationIdOrg = stationId;
		stationIdDst = stationId;

		List<Station> stations = AppModel.getStationList(activity, userServiceType);
		if (stationId != null) {
			int i;
			for (i = 0; i < stations.size(); i++) {
				Station station = stations.get(i);
				if (station.stationId.equals(stationIdOrg)) {
					spinnerOrg.setSelection(i + 1);
					break;
				}
			}

			for (i = 0; i < stations.size(); i++) {
				Station station = stations.get(i);
				if (station.stationId.equals(stationIdDst)) {
					spinnerDst.setSelection(i + 1);
					break;
				}
			}

		}
		doubleSelect = true;
	}

	/**
	 * Applies the stored favourite route. When a current station id exists and differs from the
	 * favourite origin, that station is used for both ends instead. Indexes are spinner positions,
	 * with 0 meaning unset, and the stationIdOrg and stationIdDst fields are cleared in every
	 * case.
	 */
	public void setFavorite() {
		Favorite favorite = AppModel.getFavoriteEvInfoIgnoreBeaconStation(activity);
		if (favorite == null) {
			// nullの場合は何もしない
		} else {
			String currentStationId = AppModel.getCurrentStationId(activity);
			int favOrgIndex = 0;
			int favDstIndex = 0;
			int spnOrgIndex = spinnerOrg.getSelectedItemPosition();
			int spnDstIndex = spinnerDst.getSelectedItemPosition();
			if (!TextUtils.isEmpty(currentStationId)) {
				if (!TextUtils.isEmpty(favorite.stationIdOrg) && favorite.stationIdOrg.equals(currentStationId)) {
					// お気に入りの出発地が現在の出発地ステーションと一致している場合
					favOrgIndex = favorite.getStationIdOrgIndex(activity, userServiceType);
					favDstIndex = favorite.getStationIdDstIndex(activity, userServiceType);
				} else {
					// 一致しない場合は現在のステーションを出発地・目的地にする
					List<Station> stations = AppModel.getStationList(activity, userServiceType);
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
				favOrgIndex = favorite.getStationIdOrgIndex(activity, userServiceType);
				favDstIndex = favorite.getStationIdDstIndex(activity, userServiceType);
			}
			
			// When only one side changes, a single callback arrives, and a set doubleSelect would
			// swallow the request it should start. So the flag is set only when both positions
			// differ.
			if (spnOrgIndex != favOrgIndex && spnDstIndex != favDstIndex) {
				doubleSelect = true;
			}
			
			spinnerOrg.setSelection(favOrgIndex);	// spinner設定しないもしくは同じ値を設定すると選択時の処理が呼ばれないので注意
			spinnerDst.setSelection(favDstIndex);

			if (favOrgIndex != 0 && favDstIndex != 0) {
				// ステーション選択時のイベント送信をスキップ(値設定時にステーション選択時のイベントを送信しない)
				skipStationSelectEvent = true;
			} else {
				// 未選択の場合はスキップしない
				skipStationSelectEvent = false;
			}
		}
		
		// ステーション情報を初期化
		stationIdOrg = null;
		stationIdDst = null;
	}

	// ステーションspinnerを初期化する
	public void resetStationSpinner() {
		// Besides clearing both selections, it puts the screen into the unset-station state at
		// once instead of waiting for the selection callbacks.
		if (spinnerOrg != null) {
			spinnerOrg.setSelection(0);
		}
		if(spinnerDst != null) {
			spinnerDst.setSelection(0);
		}
		subTitleCar.setVisibility(View.GONE);
		availableCarArea.setVisibility(View.GONE);
		errorArea.setVisibility(View.VISIBLE);
		scrollToEnd();
		initErrorArea(false);
		changeStatusConfirmButton(false);
	}

	/**
	 * 出発ステーションIDを返却する
	 */
	public String getOrgStationId() {
		// Maps the origin position through mStations and returns the id only if it also appears in
		// a fresh getStationList. Position 0 or an id that has since disappeared gives null;
		// mStations must already be filled when a station is selected.
		int selectedOrg = spinnerOrg.getSelectedItemPosition();
		if (selectedOrg > 0) {
			Station stationOrg = mStations.get(selectedOrg - 1);
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			for (int i = 0; i < stations.size(); i++) {
				if (stations.get(i).stationId.equals(stationOrg.stationId)) {
					return stations.get(i).stationId;
				}
			}
		}

		return null;
	}

	/**
	 * 目的ステーションIDを返却する
	 */
	public String getDstStationId() {
		// Same lookup as getOrgStationId for the destination spinner.
		int selectedDst = spinnerDst.getSelectedItemPosition();
		if (selectedDst > 0) {
			Station stationDst = mStations.get(selectedDst - 1);
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			for (int i = 0; i < stations.size(); i++) {
				if (stations.get(i).stationId.equals(stationDst.stationId)) {
					return stations.get(i).stationId;
				}
			}
		}
		return null;
	}

	/**
	 * Two styles for the error block: white with a 10 px top margin when shown under a car, blue
	 * with a 50 px margin otherwise. setMargins takes raw pixels, not dp.
	 */
	private void initErrorArea(boolean fromAvailableCar) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if (fromAvailableCar) {
			errorArea.setBackgroundResource(R.color.white);
			params.setMargins(0, 10, 0, 0);
		} else {
			errorArea.setBackgroundResource(R.color.background_blue_2);
			params.setMargins(0, 50, 0, 0);
		}
		errorArea.setLayoutParams(params);
	}

	/**
	 * Rebuilds the recommendation strip from recommendInfo. It scrolls back to the left and
	 * removes old cards, then hides the area when there is nothing to show. Otherwise it titles
	 * the area with the count and adds one inflated card per station into a single horizontal row.
	 */
	private void initRecommendArea() {
		horizontalScrollView.scrollTo(0, horizontalScrollView.getScrollY());
		horizontalScrollView.removeAllViews();
		if (recommendInfo == null || recommendInfo.recommendStationList == null || recommendInfo.recommendStationList.isEmpty()) {
			recommendArea.setVisibility(View.GONE);
		} else {
			recommendArea.setVisibility(View.VISIBLE);
			String titleLabel;
			if (recommendInfo.orgStationFlag) {
				titleLabel = languageManager.getWord(activity.getApplicationContext(),
						activity.getString(R.string.recommend_area_station_org_title));
			} else {
				titleLabel = languageManager.getWord(activity.getApplicationContext(),
						activity.getString(R.string.recommend_area_station_dst_title));
			}
			// Example: three recommended stations turn {%s1} in the title into 3.
			titleLabel = titleLabel.replace("{%s1}", String.valueOf(recommendInfo.recommendStationList.size()));
			recommendTitleLabel.setText(titleLabel);

			LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			TextView stationNameView;
			TextView stationGuideButton;
			for (RecommendStation recommendStation : recommendInfo.recommendStationList) {
				View view = inflater.inflate(R.layout.recommend_info, null);

				stationNameView = (TextView) view.findViewById(R.id.recommend_station_name);
				stationNameView.setText(recommendStation.stationName);
				final RecommendStation finalRecommendStation = recommendStation;
				// Runs when the user confirms a card. The card's station number becomes the
				// position of the flagged spinner, analytics is sent, and with both ends set this
				// listener starts /car itself. That is why doubleSelect is set when the position
				// actually changes, and why sendRecommendEventFlag stops a selection callback from
				// also flagging a station event.
				final View.OnClickListener checkDialogPositiveButtonListener = new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						// The returned number goes straight into setSelection, so it is treated as
						// a spinner position, not a list index.
						int no = AppModel.getAvailableStationNo(activity, recommendStation.stationId, userServiceType);
						// リコメンドイベントの送信フラグを立てる(ステーション選択イベントと重複送信させないため)
						sendRecommendEventFlag = true;
						List<Station> stations = AppModel.getStationList(activity, userServiceType);
						// GoogleAnalytics送信
						Map<Integer, String> customDimension = new HashMap<Integer, String>();
						if (recommendInfo.orgStationFlag) {

							// The card starts the /car request below, so the selection callback
							// for this change is swallowed.
							if (spinnerOrg.getSelectedItemPosition() != no) {
								doubleSelect = true;
							}
							spinnerOrg.setSelection(no);
							Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
							customDimension.put(8, stationOrg.stationId);
							// 送信
							googleAnalyticsManager.sendEventTracking(activity, "RecommendDepartStationSelected", customDimension);
						} else {
							if (spinnerDst.getSelectedItemPosition() != no) {
								doubleSelect = true;
							}
							spinnerDst.setSelection(no);
							Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
							Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
							customDimension.put(8, stationOrg.stationId);
							customDimension.put(9, stationDst.stationId);
							// 送信
							googleAnalyticsManager.sendEventTracking(activity, "RecommendArrivalStationSelected", customDimension);
						}
						if (spinnerOrg.getSelectedItemPosition() != 0 && spinnerDst.getSelectedItemPosition() != 0) {
							List<Station> stations2 = AppModel.getStationList(activity, userServiceType);
							Station stationOrg = stations2.get(spinnerOrg.getSelectedItemPosition() - 1);
							Station stationDst = stations2.get(spinnerDst.getSelectedItemPosition() - 1);

							showProgress();
							ServiceTask serviceTask = new ServiceTask(selectTaskListener, activity);
							serviceTask.execute(stationOrg.stationId, stationDst.stationId, AppModel.getZoneId(activity));
						}
						if (isAlertShowing()) {
							alertDialog.dismiss();
						}
					}
				};
				View.OnClickListener checkDialogNegativeButtonListener = new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						if (isAlertShowing()) {
							alertDialog.dismiss();
						}
					}
				};
				// Tapping a card's name only asks for confirmation, with {%s1} replaced by the
				// station name; the change itself happens in the positive listener above.
				View.OnClickListener stationNameViewClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						String message;
						if (recommendInfo.orgStationFlag) {
							message = languageManager.getWord(activity.getApplicationContext(),
									activity.getString(R.string.recommend_confirm_message_station_org));
						} else {
							message = languageManager.getWord(activity.getApplicationContext(),
									activity.getString(R.string.recommend_confirm_message_station_dst));
						}
						alertDialog = AlertManager.show(activity, R.drawable.dg_confirm,
								languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.recommend_dialog_title)),
								message.replace("{%s1}", finalRecommendStation.stationName),
								checkDialogPositiveButtonListener, checkDialogNegativeButtonListener);
					}
				};
				stationNameView.setOnClickListener(stationNameViewClickListener);

				stationGuideButton = (TextView) view.findViewById(R.id.recommend_station_link_button);
				stationGuideButton.setText(languageManager.getWord(activity.getApplicationContext(),
						activity.getString(R.string.label_station_link)));
				// A URL whose extension maps to application/pdf is downloaded and opened by
				// mDownloadReceiver. Other URLs open in XWalkViewFragment on API 19 and in
				// WebViewFragment on any other level. A null or empty URL is only logged.
				stationGuideButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						if (finalRecommendStation.url == null || finalRecommendStation.url.isEmpty()) {
							LogUtils.d(TAG, "無効なURLのため、ご案内表示をしない");
						} else {
							String mimeType = getMimeType(finalRecommendStation.url);
							LogUtils.d(TAG, "mimeType=" + mimeType);
							if (mimeType != null && mimeType.equalsIgnoreCase("application/pdf")) {
								// pdfData is created before startPdfDownload, which writes
								// filePath into it.
								pdfData = new PDFData();
								pdfData.stationName = finalRecommendStation.stationName;
								startPdfDownload(finalRecommendStation.url);
								
							} else if (Build.VERSION.SDK_INT == 19) {
								XWalkViewFragment frag = XWalkViewFragment.newInstance();
								frag.show(activity, finalRecommendStation.url, finalRecommendStation.stationName);
							} else {
								WebViewFragment frag = WebViewFragment.newInstance();
								frag.show(activity, finalRecommendStation.url, finalRecommendStation.stationName);
							}
						}
					}
				});

				linearLayout.addView(view);
			}
			horizontalScrollView.addView(linearLayout);
		}
	}

	/**
	 * Everything after the last dot counts as the extension, so a.pdf?x=1 is looked up as pdf?x=1.
	 * Example: guide.pdf gives application/pdf; a path with no dot, or only a leading dot, gives
	 * null.
	 */
	public static String getMimeType(String filePath) {
		String mimeType = null;
		String extension = null;
		int index = filePath.lastIndexOf(".");
		if (index > 0) {
			extension = filePath.substring(index + 1);
		}
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		if (extension != null) {
			mimeType = mime.getMimeTypeFromExtension(extension);
		}
		return mimeType;
	}

	/**
	 * Allows one download at a time, keyed by mDownloadId. It empties the app's Downloads/pdf
	 * folder, records the target path in pdfData, registers mDownloadReceiver and queues the
	 * request into that folder. The progress indicator stays up until the receiver runs, and any
	 * exception is only logged.
	 */
	private void startPdfDownload(String url) {
		LogUtils.d(TAG, "startPdfDownload()");
		if (mDownloadId != -1) {
			LogUtils.d(TAG, "ダウンロード中");
		} else {
			try {
				mDownloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri uri = Uri.parse(url);
				mPdfUrl = url;
				
				// The last segment of the URL path names both pdfData.filePath and the download
				// target, so the two refer to the same file.
				File tmp = new File(uri.getPath());
				String name = tmp.getName();
				
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterByStatus(DownloadManager.STATUS_FAILED);
				query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
				
				File dlDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				if (!dlDir.exists() && !dlDir.mkdirs()) {
					LogUtils.d(TAG, "フォルダ作成失敗[" + dlDir.getPath() + "]");
				}
				if (dlDir.exists()) {
					File dlPDFDir = new File(dlDir.getPath() + "/pdf");
					if (!dlPDFDir.exists() && !dlPDFDir.mkdirs()) {
						LogUtils.d(TAG, "フォルダ作成失敗[" + dlPDFDir.getPath() + "]");
						failedGuidancePDFDialog();
					}
					// フォルダ内のデータをすべて削除
					File[] pdfFiles = dlPDFDir.listFiles();
					if (pdfFiles != null) {
						for (File file : pdfFiles) {
							if (file.exists()) {
								file.delete();
							}
						}
					}
					pdfData.filePath = dlPDFDir.getPath() + "/" + name;
					
					DownloadManager.Request request = new DownloadManager.Request(uri);
					request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS + "/pdf", name);
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
					request.setVisibleInDownloadsUi(true);

					// The receiver is registered before enqueue so a quick completion is not
					// missed; it unregisters itself when its own id completes.
					activity.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					
					mDownloadId = mDownloadManager.enqueue(request);
					
					if (mDownloadId != -1) {
						showProgress();
					}
				} else {
					failedGuidancePDFDialog();
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
		}
	}
	
	/**
	 * Single-button alert used when the folder cannot be prepared or the download reports a failed
	 * status; the button only closes it.
	 */
	private void failedGuidancePDFDialog() {
		// ダウンロードフォルダ作成失敗またはダウンロードに失敗
		View.OnClickListener clickButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAlertShowing()) {
					alertDialog.dismiss();
				}
			}
		};
		alertDialog = AlertManager.show(
				activity,
				R.drawable.dg_alert,
				languageManager.getWord(activity.getApplicationContext(),
						activity.getString(R.string.error_title)),
				languageManager.getWord(activity.getApplicationContext(),
						activity.getString(R.string.recommend_station_failed_guidance_dialog)),
				clickButtonListener, null);
	}

	// ステーション取得タスク
	private ServiceTask.ServiceTaskListener filterstationListener = new ServiceTask.ServiceTaskListener() {
		@Override
		public void onPreExecute() {
		}

		// Sends param[0] as search_type and param[1] as car_type to /station/available/list.
		@Override
		public ServiceResponse doInBackground(String... param) {
			List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<ServiceManager.KeyValuePair>();
			nameValuePair.add(new ServiceManager.KeyValuePair("search_type", param[0]));
			nameValuePair.add(new ServiceManager.KeyValuePair("car_type", param[1]));
			return ServiceManager.send(activity, "/station/available/list", nameValuePair);
		}

		// On success, copies each returned station's availableService onto the matching Station
		// from getAllStationMap, skipping ids not in the map. It then opens MapSelectFragment with
		// the whole response JSON as its message, and in destination mode also passes the chosen
		// origin id, or an empty id when the origin is unset. Code 98 offers re-login, and every
		// other failure or caught exception shows the generic error.
		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissAlertDialog();
			dismissProgress();
			JSONObject root = result.json;
			try {
				if (result.check()) {
					String message;

					JSONObject availableStationJSON = root;

					// 利用可能ステーションの情報をステーション一覧に反映
					List<AvailableStation> availableStations = AppModel.getAvailableStations(root);
					// Uses 3 directly instead of userServiceType; the two agree once
					// buildUserInterface has run.
					HashMap<String, Station> stations = AppModel.getAllStationMap(activity, 3);
					for (int i = 0; i < availableStations.size(); i++) {
						String stationId = availableStations.get(i).stationId;
						Station availableStation = stations.get(stationId);
						if (availableStation != null) {
							// Writes availability into the Station objects held by the map, and
							// the response JSON itself is what the map screen receives.
							availableStation.available = availableStations.get(i).availableService;
						}
					}

					message = availableStationJSON.toString();

					// Both map buttons set mMapSelectMode before starting this task, so one of the
					// two branches below replaces this default fragment.
					MapSelectFragment mapSelectFragment = new MapSelectFragment();
					
					// マップ選択モードで変化
					// 出発地ステーション選択
					if (mMapSelectMode.equals(MAP_SELECT_MODE_ORG)) {
						mapSelectFragment = MapSelectFragment.newInstance(TAG, MAP_SELECT_MODE_ORG, "", message);
					}

					// 目的地ステーション選択
					if (mMapSelectMode.equals(MAP_SELECT_MODE_DST)) {
						List<Station> stations2 = AppModel.getStationList(activity, userServiceType);

						String stationOrgId = "";

						if(spinnerOrg.getSelectedItemPosition() > 0){
							Station stationOrg = stations2.get(spinnerOrg.getSelectedItemPosition() - 1);
							if (stationOrg != null) {
								stationOrgId = stationOrg.stationId;
								LogUtils.d(TAG, "stationOrgId:" + stationOrgId + " Name:" + stationOrg.stationName);
							}
						}

						mapSelectFragment = MapSelectFragment.newInstance(TAG, MAP_SELECT_MODE_DST, stationOrgId, message);
					}

					mapSelectFragment.setMapSelectStationListener(mapSelectStationListener);

					mapSelectFragment.show(activity);
				} else {
					int resultCode = AppModel.getResultCode(root);
					switch (resultCode) {
					case 98:
						alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
								activity.getApplicationContext(), activity.getString(R.string.error_title)), languageManager.getWord(
								activity.getApplicationContext(), activity.getString(R.string.error_98)), languageManager.getWord(
								activity.getApplicationContext(), activity.getString(R.string.lable_close)),
								clickSessionLostDialogForAvailableCarStation, null, null, null, null);
						break;

					// Code 99 and every other code take the same generic error dialog.
					case 99:
						alertDialog = AlertManager.showErrorDialog(activity, result, dismissErrorDialogFilListener);
						break;

					default:
						alertDialog = AlertManager.showErrorDialog(activity, result, dismissErrorDialogFilListener);
						break;
					}
				}

			} catch (JSONException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result, dismissErrorDialogFilListener);
			} catch (NullPointerException e) {
				LogUtils.printStackTrace(TAG, e);
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result, dismissErrorDialogFilListener);
			} finally {
				// Any dialog shown above is dismissed again while the activity reports a saved
				// instance state.
				if (((BaseApplication) activity.getApplication()).getActivityManager().isOnSavedInstanceState) {
					dismissAlertDialog();
				}
			}
		}
	};

	/**
	 * Session-lost path from the map flow: it saves the login history, where a failure is only
	 * logged, and opens LoginFragment unless one is already shown, using
	 * loginForAvailableCarStationListener.
	 */
	private View.OnClickListener clickSessionLostDialogForAvailableCarStation = new View.OnClickListener() {
		public void onClick(View v) {	
			dismissAlertDialog();
			// ログイン画面
			try {
				AppModel.saveLoginHistory(activity);
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
			FragmentManager fm = activity.getFragmentManager();
			if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
				LogUtils.d(TAG, "ログイン画面は既に表示中");
			} else {
				LoginFragment fragment = LoginFragment.newInstance(true);
				fragment.setLoginFragmentListener(loginForAvailableCarStationListener);
				fragment.setOmmsFragmentListener(null);
				fragment.show(activity);
			}
		}
	};

	/**
	 * Success closes the alert and tracks the Home screen; cancel sends MainActivity back to its
	 * logged-out home.
	 */
	private LoginFragment.LoginDialogListener loginForAvailableCarStationListener = new LoginFragment.LoginDialogListener() {
		@Override
		public void onSuccessLogin(Bundle data) {
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");
			// ログインに成功した場合
			dismissAlertDialog();
			
			// スクリーントラッキング送信
			googleAnalyticsManager.sendScreenTracking(UseEvViewHelper.this.activity, GoogleAnalyticsCnst.getScreenName("Home"), null);
		}

		@Override
		public void onCancelLogin(Bundle data) {
			LogUtils.d(TAG, "loginListener.onCancelLogin()");
			// ログインに失敗して、キャンセルした場合は、未ログイン画面に戻す
			((MainActivity) activity).changeLogoutHome();
		}
	};

	private View.OnClickListener dismissErrorDialogFilListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissAlertDialog();
		}
	};

	// 車情報取得
	private ServiceTask.ServiceTaskListener selectTaskListener = new ServiceTask.ServiceTaskListener() {
		@Override
		public void onPreExecute() {
		}

		// Posts origin, destination and zone ids to /car. The spinner listener and the
		// recommendation cards both start this task with the same three arguments.
		@Override
		public ServiceResponse doInBackground(String... param) {
			List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<ServiceManager.KeyValuePair>();

			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_org", param[0]));
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_dst", param[1]));
			nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", param[2]));

			return ServiceManager.send(activity, "/car", nameValuePair);
		}

		// Rebuilds availableCarList and recommendInfo from scratch. Then it either shows the first
		// car and enables confirm, or shows code-specific error text and recommendations with
		// confirm disabled. Once a handled outcome arrives, a pending swap or selection event is
		// sent unless skipStationSelectEvent is set, and all event flags are cleared at the end.
		@Override
		public void onPostExecute(ServiceResponse response) {
			boolean eventTrackingResultCode = false;
			dismissAlertDialog();

			try {
				dismissProgress();

				// 成功時の処理
				JSONObject json = response.json;
				// Stored before branching so that resetErrorMessage can redraw the same error
				// after a relabel.
				mResultCode = AppModel.getResultCode(json);
				availableCarList = new ArrayList<Car>();
				recommendInfo = new RecommendInfo();
				if (response.check()) {
					vehicleExistence = "1";
					parkingExistence = "1";
					AppModel.setAvailableCars(activity, json);
					List<Station> stations = AppModel.getStationList(activity, userServiceType);
					int orgPos = spinnerOrg.getSelectedItemPosition();
					// A spinner may have been cleared while the request ran. Then the cars are
					// stored in AppModel but the screen is left as it is.
					if (orgPos < 1) {
						clearEventFlags();
						return;
					}
					Station stationOrg = stations.get(orgPos - 1);
					int dstPos = spinnerDst.getSelectedItemPosition();
					if (dstPos < 1) {
						clearEventFlags();
						return;
					}
					Station stationDst = stations.get(dstPos - 1);

					availableCarList = AppModel.getAvailableCars(activity, userServiceType,
							stationOrg.serviceType, stationDst.serviceType);
					carItemAdapter = new CarItemAdapter(activity, android.R.layout.simple_list_item_single_choice, availableCarList);
					// A list from /car starts at its first car, unlike setCarInfo, which restores
					// the saved id.
					selectedCarIndex = 0;
					setAvailableCarArea();
					availableCarArea.setVisibility(View.VISIBLE);
					changeStatusConfirmButton(true);
					subTitleCar.setVisibility(View.VISIBLE);

					errorArea.setVisibility(View.GONE);
					recommendArea.setVisibility(View.GONE);

					eventTrackingResultCode = true;
					
				} else {
					// 失敗時の処理
					if (json != null && mResultCode == 3) {
						vehicleExistence = "0";
						parkingExistence = "99";
						errorMessage.setText(languageManager.getWord(activity.getApplicationContext(),
								activity.getString(R.string.error_3)));
						availableCarArea.setVisibility(View.GONE);
						subTitleCar.setVisibility(View.GONE);
						changeStatusConfirmButton(false);
						errorArea.setVisibility(View.VISIBLE);

						recommendInfo = AppModel.getOrgRecommendInfo(activity, json, userServiceType);
						initRecommendArea();

						// 最下部までスクロール
						scrollToEnd();
						initErrorArea(false);

						eventTrackingResultCode = true;

					} else if (json != null && mResultCode == 4) {
						vehicleExistence = "99";
						parkingExistence = "0";
						errorMessage.setText(languageManager.getWord(activity.getApplicationContext(),
								activity.getString(R.string.error_4)));
						subTitleCar.setVisibility(View.GONE);
						availableCarArea.setVisibility(View.GONE);
						changeStatusConfirmButton(false);
						errorArea.setVisibility(View.VISIBLE);

						recommendInfo = AppModel.getDstRecommendInfo(activity, json, userServiceType);
						initRecommendArea();

						scrollToEnd();
						initErrorArea(false);

						eventTrackingResultCode = true;

					} else if (json != null && mResultCode == 11) {
						vehicleExistence = "10";
						parkingExistence = "99";
						String message = OmmsAppUtils.buildStationTimeoutMessageNoNewLine(activity,
								spinnerOrg.getSelectedItemPosition(),
								-1,
								AppModel.getStationList(activity, userServiceType));
						errorMessage.setText(message);
						subTitleCar.setVisibility(View.GONE);
						availableCarArea.setVisibility(View.GONE);
						changeStatusConfirmButton(false);
						errorArea.setVisibility(View.VISIBLE);
						
						recommendInfo = AppModel.getOrgRecommendInfo(activity, json, userServiceType);
						initRecommendArea();
						
						scrollToEnd();
						initErrorArea(false);
						
						eventTrackingResultCode = true;
						
					} else if (json != null && mResultCode == 12) {
						vehicleExistence = "99";
						parkingExistence = "10";
						String message = OmmsAppUtils.buildStationTimeoutMessageNoNewLine(activity,
								-1,
								spinnerDst.getSelectedItemPosition(),
								AppModel.getStationList(activity, userServiceType));
						errorMessage.setText(message);
						subTitleCar.setVisibility(View.GONE);
						availableCarArea.setVisibility(View.GONE);
						changeStatusConfirmButton(false);
						errorArea.setVisibility(View.VISIBLE);

						recommendInfo = AppModel.getDstRecommendInfo(activity, json, userServiceType);
						initRecommendArea();

						scrollToEnd();
						initErrorArea(false);

						eventTrackingResultCode = true;
						
					} else if (json != null && mResultCode == 13) {
						vehicleExistence = "10";
						parkingExistence = "10";
						String message = OmmsAppUtils.buildStationTimeoutMessageNoNewLine(activity,
								spinnerOrg.getSelectedItemPosition(),
								spinnerDst.getSelectedItemPosition(),
								AppModel.getStationList(activity, userServiceType));
						errorMessage.setText(message);
						subTitleCar.setVisibility(View.GONE);
						availableCarArea.setVisibility(View.GONE);
						changeStatusConfirmButton(false);
						errorArea.setVisibility(View.VISIBLE);
						
						recommendInfo = AppModel.getOrgRecommendInfo(activity, json, userServiceType);
						initRecommendArea();
						
						scrollToEnd();
						initErrorArea(false);
						
						eventTrackingResultCode = true;
						
					} else if (json != null && mResultCode == 14) {
						vehicleExistence = "10";
						parkingExistence = "10";
						String message = OmmsAppUtils.buildStationTimeoutMessageNoNewLine(activity,
								spinnerOrg.getSelectedItemPosition(),
								-1,
								AppModel.getStationList(activity, userServiceType));
						errorMessage.setText(message);
						subTitleCar.setVisibility(View.GONE);
						availableCarArea.setVisibility(View.GONE);
						changeStatusConfirmButton(false);
						errorArea.setVisibility(View.VISIBLE);
						
						recommendInfo = AppModel.getOrgRecommendInfo(activity, json, userServiceType);
						initRecommendArea();
						
						scrollToEnd();
						initErrorArea(false);
						
						eventTrackingResultCode = true;
						
					} else if (json != null && mResultCode == 98) {
						// A session-lost dialog is not stacked on an alert that is already
						// showing.
						if (isAlertShowing()) {
							LogUtils.d(TAG, "セッション切れダイアログは表示中");
						} else {
							alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
									activity.getApplicationContext(), activity.getString(R.string.error_title)), languageManager.getWord(
									activity.getApplicationContext(), activity.getString(R.string.error_98)), languageManager.getWord(
									activity.getApplicationContext(), activity.getString(R.string.lable_close)), clickSessionLostDialog,
									null, null, null, null);
						}

					} else {
						// Any other code shows the generic error; the confirm button stays
						// disabled, since the car list is empty.
						changeStatusConfirmButton(false);
						alertDialog = AlertManager.showErrorDialog(activity, response, dismissErrorDialogFilListener);
					}
				}

			} catch (Exception e) {
				// Any exception from the branches above shows the generic error with
				// clickPositiveErrorLogoutDialog, which re-enables confirm.
				response.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, response, clickPositiveErrorLogoutDialog);
			} finally {
				// While the app is in the background, the dialog just shown is closed at once.
				if (((BaseApplication) activity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}

			// Only success or codes 3, 4 and 11 to 14 with a good status send the pending event.
			// The swap flag takes precedence over the origin flag, which takes precedence over the
			// destination flag.
			if (response.checkStatusCode() && eventTrackingResultCode) {	// ステータスコード正常＆イベントトラッキングを送信する場合
				if (skipStationSelectEvent) {	// ステーション選択時のイベント送信をスキップするかチェック
					// スキップする場合

				} else {
					// スキップしない場合
					if (sendChangeButtonEventFlag) {
						sendChangeButtonEventTracking();
					} else if (sendSelectOrgStationEventFlag) {
						sendSelectOrgStationEventTracking();
					} else if (sendSelectDstStationEventFlag) {
						sendSelectDstStationEventTracking();
					}
				}
			}

			// イベント送信フラグ初期化
			clearEventFlags();
		}
	};

	private AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		// While spinnerDst is unfocusable, the first non-zero callback from either spinner only
		// makes it focusable, and then the same happens for spinnerOrg. A position-0 callback goes
		// to the main branch, which shows the unset state and makes both focusable. After that,
		// each callback flags its selection event and starts /car for a complete pair, unless
		// doubleSelect swallows it.
		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			if (!spinnerDst.isFocusable() && position != 0) {
				spinnerDst.setFocusable(true);
			} else if (!spinnerOrg.isFocusable() && position != 0) {
				spinnerOrg.setFocusable(true);
			} else {

				List<Station> stations = AppModel.getStationList(activity, userServiceType);
				// Refreshed even for a swallowed callback, so later position lookups use the list
				// current at the last selection.
				mStations = stations;
				// Swallows exactly one selection callback after both spinners were changed in code
				// (swap, favourite, setStationIdAll), so only the second callback starts a /car
				// request instead of two overlapping ones, or after a recommendation card, which
				// starts its own request, changed one spinner. The flag stays set until the next
				// callback arrives, whichever spinner that comes from.
				if (doubleSelect) {
					doubleSelect = false;
				} else {
					if(adapter != null) {
						switch (adapter.getId()) {
							case R.id.use_start_spinner:
								// リコメンドイベントの送信フラグが立っていない場合
								if (!sendRecommendEventFlag) {
									sendSelectOrgStationEventFlag = true;	// 出発地イベント送信フラグ
								}
								break;
							case R.id.use_end_spinner:
								// リコメンドイベントの送信フラグが立っていない場合
								if (!sendRecommendEventFlag) {
									sendSelectDstStationEventFlag = true;	// 目的地イベント送信フラグ
								}
								break;
						}
					}

					// Example: origin 2 and destination 5 send the ids of stations 1 and 4 of the
					// list; selectTaskListener handles the answer.
					if (spinnerOrg.getSelectedItemPosition() != 0 && spinnerDst.getSelectedItemPosition() != 0) {
						Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
						Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
						showProgress();
						ServiceTask serviceTask = new ServiceTask(selectTaskListener, activity);
						serviceTask.execute(stationOrg.stationId, stationDst.stationId, AppModel.getZoneId(activity));
					} else {
						errorMessage.setText(languageManager.getWord(activity.getApplicationContext(),
								activity.getString(R.string.unset_station)));
						subTitleCar.setVisibility(View.GONE);
						availableCarArea.setVisibility(View.GONE);
						errorArea.setVisibility(View.VISIBLE);
						recommendArea.setVisibility(View.GONE);
						scrollToEnd();
						initErrorArea(false);
						changeStatusConfirmButton(false);
						// Making both focusable here ends the warm-up handling above, so later
						// non-zero selections go straight to the main branch.
						spinnerDst.setFocusable(true);
						spinnerOrg.setFocusable(true);

						// イベント送信フラグ初期化
						sendChangeButtonEventFlag = false;
						sendSelectOrgStationEventFlag = false;
						sendSelectDstStationEventFlag = false;
						sendRecommendEventFlag = false;
					}
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}
	};

	/**
	 * Filled by the guide button (stationName) and by startPdfDownload (filePath), and read when
	 * the download completes.
	 */
	private class PDFData {
		public String filePath;
		public String stationName;
	}

	/**
	 * Closes progress on any completion broadcast and ignores ids other than mDownloadId. For its
	 * own id it unregisters, frees the slot and queries the status. Success shows PDFViewFragment
	 * on API 21 and above, or otherwise hands the file to another app through ACTION_VIEW,
	 * retrying without a MIME type before showing error_app_pdf. Any other status shows the
	 * failure dialog.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.d(TAG, "mDownloadReceiver.onReceive()");
			String action = intent.getAction(); 		
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				dismissProgress();
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (id == -1) {
					LogUtils.w(TAG, "ID Error: -1");
				} 	else if(id != mDownloadId){
					LogUtils.d(TAG, "しならないIDなので無視");
				} else {
					activity.unregisterReceiver(mDownloadReceiver);
					mDownloadId = -1;
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(id);
					Cursor c = mDownloadManager.query(query);

					// An empty cursor shows nothing; the cursor is closed either way.
					if (c.moveToNext()) {
						int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							if (Build.VERSION.SDK_INT >= 21) {
								PDFViewFragment frag = PDFViewFragment.newInstance();
								frag.show(activity, pdfData.filePath, pdfData.stationName);
							} else {
								Uri uri = mDownloadManager.getUriForDownloadedFile(id);
								String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(id);

								// PDFアプリ呼び出し
								Intent intentPdf = new Intent(Intent.ACTION_VIEW); 
								intentPdf.setDataAndType(uri, mimeType); 
								try { 
									activity.startActivity(intentPdf); 
								} catch (ActivityNotFoundException e) { 
									try { 
										intentPdf = new Intent(Intent.ACTION_VIEW); 
										intentPdf.setData(uri); 
										activity.startActivity(intentPdf); 
									} catch (ActivityNotFoundException e1) { 
										LogUtils.printStackTrace(TAG, e1);
										alertDialog = AlertManager.showErrorDialog(
												activity,
												languageManager.getWord(activity.getApplicationContext(),
														activity.getString(R.string.error_app_pdf)),
												negativeButtonClickListener);
									}
								}
							}
						} else {
							LogUtils.d(TAG, "ダウンロード失敗");
							failedGuidancePDFDialog();
						}
					}
					c.close();
				}
			}
		}
	};

	/**
	 * Shows the car at selectedCarIndex and does nothing for a null or empty list. A null trip (or
	 * the text "null") shows the unknown-distance label; otherwise the trip fills {%s1}, so a trip
	 * of 120 puts 120 into the enabled-distance label. soc must be an integer string.
	 */
	public void setAvailableCarArea() {
		if ((availableCarList != null) 
		&& (availableCarList.size() != 0)) {

			Car item = availableCarList.get(selectedCarIndex);
			TextView carCode = (TextView) availableCarArea.findViewById(R.id.car_code);
			carCode.setText(item.availableCar.carCode);
			TextView trip = (TextView) availableCarArea.findViewById(R.id.trip);
			if(item.availableCar.trip == null || item.availableCar.trip.equals("null")) {
				trip.setText(unknownDistance);
			} else {
				trip.setText(distanceEnable.replace("{%s1}", item.availableCar.trip));
			}
			BatteryView soc = (BatteryView) availableCarArea.findViewById(R.id.battery_view);
			soc.setSoc(Integer.valueOf(item.availableCar.soc));

		}
	}

	/**
	 * Closes the blocking notice shown when a station cannot be booked and re-enables confirm so
	 * the user can try again.
	 */
	private View.OnClickListener positiveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			confirmButton.setEnabled(true);
			dismissAlertDialog();
		}
	};

	// 確認画面のOKボタン押下時のリスナー
	private View.OnClickListener useDialogPositiveListener = new View.OnClickListener() {
		// Runs on OK in the confirmation fragment. It gathers the stations, the chosen car, the
		// user's card and member ids and the zone, works out the point setting, sends analytics
		// and posts /reserve/insert. A JSON error while reading the user leaves those ids empty
		// and points off.
		public void onClick(View v) {
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
			Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
			Car item = availableCarList.get(selectedCarIndex);
			String carId = item.availableCar.carId;
			String felicaIdm1 = "";
			String ommsId = "";
			String zoneId = "";
			boolean enable = false;

			try {
				User user = AppModel.getUserData(activity);
				zoneId = AppModel.getZoneId(activity);
				felicaIdm1 = user.felicaIdm1;
				ommsId = user.ommsId;

				if (user.pointInfo != null) {
					enable = user.pointInfo.enable;
				}
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
			}
			// Without points enabled, use_point is "2" and unit is "0"; with points, both come
			// from AppModel. Analytics maps use_point 0 to "1", 1 to "2" and anything else to "0",
			// matching completeRegistrationDialogListener for 0, 1 and 2.
			String use_point = String.valueOf(2);
			String unit = String.valueOf(0);
			if (enable) {
				use_point = String.valueOf(AppModel.getReserveUsePoint(activity));
				unit = String.valueOf(AppModel.getReserveUsePointUnit(activity));
			}
			String insertPointUseName = "";
			if (use_point.equals(String.valueOf(0))) {
				insertPointUseName = "1";
			} else if (use_point.equals(String.valueOf(1))) {
				insertPointUseName = "2";
			} else {
				insertPointUseName = "0";
			}
			// GoogleAnalytics送信
			Map<Integer, String> customDimension = new HashMap<Integer, String>();
			customDimension.put(8, stationOrg.stationId);
			customDimension.put(9, stationDst.stationId);
			customDimension.put(12, carId);
			customDimension.put(13, insertPointUseName);
			// 送信
			googleAnalyticsManager.sendEventTracking(activity, "RegisterButtonClicked", customDimension);
			
			showProgress();
			
			ServiceTask serviceTask = new ServiceTask(insertTaskListener, activity);
			serviceTask.execute(stationOrg.stationId, stationDst.stationId, carId, felicaIdm1, ommsId, zoneId, use_point, unit);
		}
	};

	// キャンセルボタン押下時のリスナー
	private View.OnClickListener useDialogNegativeListener = new View.OnClickListener() {
		// Runs on Cancel in the confirmation fragment: it closes the fragment and sends the cancel
		// event with stations and car. Nothing happens if no fragment is recorded.
		public void onClick(View view) {
			if (mReserveInfoFragment != null) {
				// ReserveInfoFragmentを閉じる
				mReserveInfoFragment.dismiss();
				List<Station> stations = AppModel.getStationList(UseEvViewHelper.this.activity, UseEvViewHelper.this.userServiceType);
				Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
				Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
				String stationOrgId = "";
				if(stationOrg != null) {
					stationOrgId = stationOrg.stationId;
				}
				String stationDstId = "";
				if(stationDst != null) {
					stationDstId = stationDst.stationId;
				}
				Map<Integer, String> customDimensionList = new HashMap<Integer, String>();
				customDimensionList.put(8, stationOrgId);
				customDimensionList.put(9, stationDstId);
				customDimensionList.put(12, availableCarList.get(selectedCarIndex).availableCar.carId);
				// GoogleAnalytics送信
				googleAnalyticsManager.sendEventTracking(UseEvViewHelper.this.activity, "CancelButtonClicked", customDimensionList);
				// スクリーントラッキング送信
				googleAnalyticsManager.sendScreenTracking(UseEvViewHelper.this.activity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
			}
		}
	};
	
	// エラーダイアログをキャンセル押下されたケース
	private View.OnClickListener useErrorDialogNegativeListener = new View.OnClickListener() {
		// Also run by clickPositiveErrorDialog, so the error dialogs using that listener close the
		// confirmation fragment as well.
		public void onClick(View view) {
			if (mReserveInfoFragment != null) {
				// ReserveInfoFragmentを閉じる
				mReserveInfoFragment.dismiss();
			}
			
			// スクリーントラッキング送信
			googleAnalyticsManager.sendScreenTracking(UseEvViewHelper.this.activity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
		}
	};

	// 予約登録タスク
	private ServiceTask.ServiceTaskListener insertTaskListener = new ServiceTask.ServiceTaskListener() {
		@Override
		public void onPreExecute() {
		}

		// The two station ids go into the outer fields first, because onPostExecute reads
		// stationIdOrg and stationIdDst to name stations in the notice. unit is sent only when
		// use_point is "1".
		@Override
		public ServiceResponse doInBackground(String... param) {
			stationIdOrg = param[0];
			stationIdDst = param[1];

			List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<ServiceManager.KeyValuePair>();

			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_org", param[0]));
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_dst", param[1]));
			nameValuePair.add(new ServiceManager.KeyValuePair("car_id", param[2]));
			nameValuePair.add(new ServiceManager.KeyValuePair("felica_idm_1", param[3]));
			nameValuePair.add(new ServiceManager.KeyValuePair("omms_id", param[4]));
			nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", param[5]));
			nameValuePair.add(new ServiceManager.KeyValuePair("use_point", param[6]));
			if (param[6].equals("1")) {
				nameValuePair.add(new ServiceManager.KeyValuePair("unit", param[7]));
			}
			return ServiceManager.send(activity, "/reserve/insert", nameValuePair);
		}

		// On success, stores the reservation and opens the completion screen, adding a notice for
		// the origin when noticeFlag is 1 and, for a different station name, one for the
		// destination. Fixed failure codes get messages built from the spinner positions. Other
		// 2xx and 3xx codes look up a server-supplied message key, and 3xx codes lead to the
		// session-lost login flow.
		@Override
		public void onPostExecute(ServiceResponse response) {
			dismissAlertDialog();

			try {
				dismissProgress();
				// 成功時の処理
				JSONObject json = response.json;
				int resultCode = AppModel.getResultCode(json);
				if (response.check()) {
					AppModel.setEvReserveInfo(activity, json);

					// 注意喚起メッセージの有無を確認
					int noticeFlag = AppModel.getNoticeFlag(json);
					StringBuilder stringBuilder = new StringBuilder();
					if (noticeFlag == 1) {
						NoticeMessageInfo noticeMessageInfoOrg = AppModel.getNoticeMessageInfo(activity.getApplicationContext(), json,
								"notice_message_org");
						NoticeMessageInfo noticeMessageInfoDst = AppModel.getNoticeMessageInfo(activity.getApplicationContext(), json,
								"notice_message_dst");
						String stationNameOrg = AppModel.getStationName(stationIdOrg, activity.getApplicationContext(), userServiceType);
						String stationNameDst = AppModel.getStationName(stationIdDst, activity.getApplicationContext(), userServiceType);
						if (!TextUtils.isEmpty(noticeMessageInfoOrg.noticeMessageKey)) {
							// 出発地固有メッセージがある場合はメッセージに入れる
							String warningMessageOrg = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfoOrg.noticeMessageKey);
							String warningTimeOrg = DateUtils.formatDateHHmmOS(activity.getApplicationContext(), noticeMessageInfoOrg.noticeMessageTime);
							warningMessageOrg = warningMessageOrg.replace("{%s1}", stationNameOrg);
							warningMessageOrg = warningMessageOrg.replace("{%s2}", warningTimeOrg);
							stringBuilder.append(warningMessageOrg);
						}
						if (!stationNameOrg.equals(stationNameDst)
								&& !TextUtils.isEmpty(noticeMessageInfoDst.noticeMessageKey)) {
							// 目的地固有メッセージがある場合はメッセージに入れる
							String warningMessageDst = languageManager.getWord(activity.getApplicationContext(), noticeMessageInfoDst.noticeMessageKey);
							String warningTimeDst = DateUtils.formatDateHHmmOS(activity.getApplicationContext(), noticeMessageInfoDst.noticeMessageTime);
							warningMessageDst = warningMessageDst.replace("{%s1}", stationNameDst);
							warningMessageDst = warningMessageDst.replace("{%s2}", warningTimeDst);
							// A newline goes between the notices only when an origin notice was
							// added.
							stringBuilder.append(stringBuilder.length() == 0 ? "" : "\n");
							stringBuilder.append(warningMessageDst);
						}
					}
					String noticeMessage = stringBuilder.toString();
					if (TextUtils.isEmpty(noticeMessage)) {
						openUseCompleteDialog(null);
					} else {
						openUseCompleteDialog(noticeMessage);
					}

				} else if (json == null || resultCode == 0 || resultCode == 99) {
					alertDialog = AlertManager.showErrorDialog(activity, response, clickPositiveErrorDialog);
				} else if (resultCode == 3) {
					alertDialog = AlertManager.showErrorDialog(activity, response, clickPositiveErrorDialog);
				} else if (resultCode == 4) {
					alertDialog = AlertManager.showErrorDialog(activity, response, clickPositiveErrorDialog);
				} else if (resultCode == 6) {
					// Code 6 also stores the returned reservation; dismissing its dialog closes
					// the confirmation fragment and switches MainActivity to tab 1.
					AppModel.setEvReserveInfo(activity, json);
					alertDialog = AlertManager.showErrorDialog(activity, response, clickPositiveUsingNowErrorDialog);
				} else if (resultCode == 11) {
					String message = OmmsAppUtils.buildStationTimeoutMessage(activity,
							spinnerOrg.getSelectedItemPosition(),
							-1,
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_title)), message, clickPositiveErrorDialog, null);
				} else if (resultCode == 12) {
					String message = OmmsAppUtils.buildStationTimeoutMessage(activity,
							-1,
							spinnerDst.getSelectedItemPosition(),
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_title)), message, clickPositiveErrorDialog, null);
				} else if (resultCode == 13) {
					String message = OmmsAppUtils.buildStationTimeoutMessage(activity,
							spinnerOrg.getSelectedItemPosition(),
							spinnerDst.getSelectedItemPosition(),
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_title)), message, clickPositiveErrorDialog, null);
				} else if (resultCode == 14) {
					String message = OmmsAppUtils.buildStationTimeoutMessage(activity,
							spinnerOrg.getSelectedItemPosition(),
							-1,
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_title)), message, clickPositiveErrorDialog, null);
				} else if (resultCode == 15) {	// 出発地ステーションのサービス停止中
					String message = OmmsAppUtils.buildStationServiceStopMessage(activity,
							spinnerOrg.getSelectedItemPosition(),
							-1,
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_title)), message, clickPositiveErrorDialog, null);
				} else if (resultCode == 16) {	// 目的地ステーションのサービス停止中
					String message = OmmsAppUtils.buildStationServiceStopMessage(activity,
							-1,
							spinnerDst.getSelectedItemPosition(),
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_title)), message, clickPositiveErrorDialog, null);
				} else if (resultCode == 17) {	// 両方ステーションのサービス停止中
					String message = OmmsAppUtils.buildStationServiceStopMessage(activity,
							spinnerOrg.getSelectedItemPosition(),
							spinnerDst.getSelectedItemPosition(),
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_title)), message, clickPositiveErrorDialog, null);
				} else if (resultCode == 20) {
					User user = AppModel.getUserData(activity);
					String message2 = languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_20));
					message2 = message2.replace("{%s1}", Integer.toString(user.pointInfo.value));
					String title = languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, title, message2, clickPositiveErrorDialog, null);
				} else if (resultCode == 21) {
					String message2 = languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_21));
					String title = languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, title, message2, clickPositiveErrorDialog, null);
				} else if (resultCode == 40) {// 出発地ステーションの準備中
					String message = OmmsAppUtils.buildStationInPreparationMessage(activity,
							spinnerOrg.getSelectedItemPosition(), -1,
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)), message,
							clickPositiveErrorDialog, null);
				} else if (resultCode == 41) {// 目的地ステーションの準備中
					String message = OmmsAppUtils.buildStationInPreparationMessage(activity,
							-1, spinnerDst.getSelectedItemPosition(),
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)), message,
							clickPositiveErrorDialog, null);
				} else if (resultCode == 42) { // 両方ステーションの準備中
					String message = OmmsAppUtils.buildStationInPreparationMessage(activity,
							spinnerOrg.getSelectedItemPosition(),
							spinnerDst.getSelectedItemPosition(),
							AppModel.getStationList(activity, userServiceType));
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
							languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)), message,
							clickPositiveErrorDialog, null);
				} else if (resultCode == 98) {
					alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_title)), languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.error_98)), languageManager.getWord(
							activity.getApplicationContext(), activity.getString(R.string.lable_close)), clickSessionLostDialog, null, null, null, null);
				} else {
					// Example: 305 / 100 gives 3 and 250 / 100 gives 2. A missing message falls
					// back to error_98 for 3xx, shown with the session-lost dialog, or to error_99
					// for 2xx.
					if (resultCode / 100 == 2 || resultCode / 100 == 3) {
						HashMap<Integer, String> messages = AppModel.getErrorMessages(json);
						String message = messages.get(resultCode);
						boolean sessionErrorMessage = false;
						if (message == null) {
							if (resultCode / 100 == 3) {
								sessionErrorMessage = true;
								message = languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_98));
							} else {
								message = languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_99));
							}
						} else {
							message = languageManager.getWord(activity.getApplicationContext(), message);
						}
						if (resultCode / 100 == 3) {
							if (sessionErrorMessage) {
								alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.error_title)), message, languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.lable_close)), clickSessionLostDialog, null, null, null, null);
							} else {
								alertDialog = AlertManager.showErrorDialog(activity, message, clickSessionLostDialog);
							}
						} else {
							alertDialog = AlertManager.showErrorDialog(activity, message, clickPositiveErrorDialog);
						}
					} else {
						alertDialog = AlertManager.showErrorDialog(activity, response, clickPositiveErrorDialog);
					}
				}

			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
				response.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, response, clickPositiveErrorDialog);
			} finally {
				// While the app is in the background, the dialog just shown is closed at once.
				if (((BaseApplication) activity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};

	/**
	 * 予約完了画面を表示する
	 * The confirmation screen is closed first, then the stored EV reservation is shown under the
	 * completion title. OK and the icon both run completeRegistrationDialogListener.
	 *
	 * @param noticeMessage 注意喚起メッセージ（nullの場合はフッターを表示しない）
	 */
	private void openUseCompleteDialog(String noticeMessage) {
		// Reads the reservation that insertTaskListener stored through setEvReserveInfo just
		// before.
		Reservation rsv = AppModel.getEvReserveInfo(activity);

		// 確認画面(ReserveInfoFragment)を閉じる
		ReserveInfoFragment reserveInfoFragment = (ReserveInfoFragment) activity
				.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
		if (reserveInfoFragment != null) {
			reserveInfoFragment.dismiss();
		}

		// The header is left empty and the OK button keeps its default text. No negative listener is
		// given, so the icon forwards to the OK listener.
		mReserveInfoFragment = ReserveInfoFragment.showReserveUseEvInfo(activity,
				R.drawable.ic_action_arrow_back,
				activity.getString(R.string.use_confirm_title),
				null,
				rsv.sharingUid,
				rsv.carCode,
				rsv.startSoc,
				rsv.distance,
				rsv.stationOrg.stationName,
				rsv.stationDst.stationName,
				noticeMessage,
				null,
				completeRegistrationDialogListener,
				null);

		// google analyticsに送信するステーションIDをセット（画面表示前に設定する）
		mReserveInfoFragment.setGoogleAnalyticsStationId(rsv.stationOrg.stationId, rsv.stationDst.stationId, String.valueOf(rsv.carId));

		// 完了画面表示
		mReserveInfoFragment.show(activity);
	}

	/**
	 * Runs on OK in the completion screen. It sends the booking event from the stored reservation
	 * and closes the fragment found by tag, then re-enables confirm and hands control to
	 * mListener.
	 */
	private View.OnClickListener completeRegistrationDialogListener = new View.OnClickListener() {
		public void onClick(View v) {
			Reservation reservation = AppModel.getEvReserveInfo(activity);
			String pointName;
			if (reservation.usePoint == 2) {
				pointName = "0";
			} else if (reservation.usePoint == 1) {
				pointName = "2";
			} else {
				pointName = "1";
			}
			// GoogleAnalytics送信
			Map<Integer, String> customDimensionList = new HashMap<Integer, String>();
			customDimensionList.put(8, reservation.stationOrg.stationId);
			customDimensionList.put(9, reservation.stationDst.stationId);
			customDimensionList.put(12, String.valueOf(reservation.carId));
			customDimensionList.put(13, pointName);
			// 送信
			googleAnalyticsManager.sendEventTracking(activity, "OkButtonClicked", customDimensionList);
			
			mReserveInfoFragment = (ReserveInfoFragment) activity.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if (mReserveInfoFragment != null) {
				// ReserveInfoFragmentを閉じる
				mReserveInfoFragment.dismiss();
			}

			confirmButton.setEnabled(true);
			dismissAlertDialog();

			mListener.onCompleteReserveRegistration();
		}
	};

	// クリックイベント: エラーダイアログ
	private View.OnClickListener clickPositiveErrorDialog = new View.OnClickListener() {
		// Re-enables confirm, closes the alert, then runs the error-cancel path so that the
		// confirmation fragment closes too.
		public void onClick(View v) {
			confirmButton.setEnabled(true);
			dismissAlertDialog();
			
			// キャンセル押下時と同様の処理を行う
			useErrorDialogNegativeListener.onClick(v);
		}
	};

	// クリックイベント: エラーダイアログ
	private View.OnClickListener clickPositiveUsingNowErrorDialog = new View.OnClickListener() {
		// Closes the alert, then runs the in-use path, which switches the main tab.
		public void onClick(View v) {
			dismissAlertDialog();
			
			// 利用時の表示処理
			usingNowErrorDialogNegativeListener.onClick(v);
		}
	};
	
	// エラーダイアログの車両利用中ケース
	private View.OnClickListener usingNowErrorDialogNegativeListener = new View.OnClickListener() {
		// Closes the confirmation fragment, switches MainActivity to tab 1 and tracks the
		// reservation screen.
		public void onClick(View view) {
			if (mReserveInfoFragment != null) {
				// ReserveInfoFragmentを閉じる
				mReserveInfoFragment.dismiss();
			}
			
			((MainActivity) activity).showFragmentTab(1);

			// スクリーントラッキング送信
			googleAnalyticsManager.sendScreenTracking(UseEvViewHelper.this.activity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
		}
	};

	// クリックイベント: エラーダイアログ(logout時)
	private View.OnClickListener clickPositiveErrorLogoutDialog = new View.OnClickListener() {
		// Used for exceptions in the /car handler; it only re-enables confirm and closes the
		// alert.
		public void onClick(View v) {
			confirmButton.setEnabled(true);
			dismissAlertDialog();
		}
	};

	// セッション切れダイアログリスナー
	private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {
		// Same flow as clickSessionLostDialogForAvailableCarStation, except that it logs in with
		// loginListener, which also refreshes the reservation view.
		public void onClick(View v) {
			dismissAlertDialog();
			
			// ログイン履歴を保存
			try {
				AppModel.saveLoginHistory(activity.getApplicationContext());
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}

			FragmentManager fm = activity.getFragmentManager();
			if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
				LogUtils.d(TAG, "ログイン画面は既に表示中");
			} else {
				LoginFragment fragment = LoginFragment.newInstance(true);
				fragment.setLoginFragmentListener(loginListener);
				fragment.setOmmsFragmentListener(null);
				fragment.show(activity);
			}
		}
	};

	/**
	 * ログインダイアログ操作イベントリスナー
	 */
	private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {
		// After re-login, the confirmation fragment found by tag is closed and
		// useContainerFragment, if present, invalidates its reservation. The reservation screen is
		// tracked only when no EV reservation exists.
		@Override
		public void onSuccessLogin(Bundle data) {
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");
			// ログインに成功した場合

			// ReserveInfoFragment削除
			mReserveInfoFragment = (ReserveInfoFragment) activity.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
			if (mReserveInfoFragment != null) {
				// ReserveInfoFragmentを閉じる
				mReserveInfoFragment.dismiss();
			}
			final UseContainerFragment useContainerFragment = (UseContainerFragment) activity.getFragmentManager().findFragmentByTag(
					"useContainerFragment");
			if (useContainerFragment != null) {
				useContainerFragment.invalidateReservation();
			}

			if (!AppModel.hasEvReservation(activity)) {
				// スクリーントラッキング送信
				googleAnalyticsManager.sendScreenTracking(UseEvViewHelper.this.activity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
			}
		}

		@Override
		public void onCancelLogin(Bundle data) {
			LogUtils.d(TAG, "loginListener.onCancelLogin()");
			// ログインに失敗して、キャンセルした場合は、未ログイン画面に戻す
			((MainActivity) activity).changeLogoutHome();
		}
	};
	
	/**
	 * Handles the confirm button's /station/confirmation request. Its own stationIdOrg and
	 * stationIdDst fields shadow the outer ones and keep the sent ids, so the names can be looked
	 * up when the answer arrives.
	 */
	private ServiceTask.ServiceTaskListener checkStStatusTaskListener = new ServiceTask.ServiceTaskListener() {

		String stationIdOrg = "";
		String stationIdDst = "";

		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<ServiceManager.KeyValuePair>();
			stationIdOrg = params[0];
			stationIdDst = params[1];
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_org", stationIdOrg));
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id_dst", stationIdDst));
			nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", params[2]));
			return ServiceManager.send(activity, "/station/confirmation", nameValuePair);
		}

		// Builds warning text from the per-station notice flags and keys. Flag 2 on either side
		// shows an error alert that blocks booking. Otherwise the confirmation fragment opens with
		// the selected car, the adapter station names and the warnings as its footer.
		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissAlertDialog();
			dismissProgress();

			try {
				// 成功時の処理
				if (result.check()) {
					JSONObject json = result.json;
					StationConfirmation confirmation = AppModel.getStationConfirmation(activity.getApplicationContext(), json);
					StringBuilder sbWarningMessage = new StringBuilder();

					String stationNameOrg = AppModel.getStationName(stationIdOrg, activity.getApplicationContext(), 3);
					String stationNameDst = AppModel.getStationName(stationIdDst, activity.getApplicationContext(), 3);

					if (confirmation.noticeFlagOrg == 1
							|| confirmation.noticeFlagOrg == 2) {
						if (!TextUtils.isEmpty(confirmation.noticeMessageOrgKey.noticeMessageKey)) {
							// 出発地固有メッセージがある場合はメッセージに入れる
							String warningMessageOrg = languageManager.getWord(activity.getApplicationContext(),
									confirmation.noticeMessageOrgKey.noticeMessageKey);
							warningMessageOrg = warningMessageOrg.replace("{%s1}", stationNameOrg);

							// {%s2} is replaced only when a time is present; without one the
							// message keeps the placeholder.
							if (!TextUtils.isEmpty(confirmation.noticeMessageOrgKey.noticeMessageTime)) {
								String warningTimeOrg = DateUtils.formatDateHHmmOS(activity.getApplicationContext(),
										confirmation.noticeMessageOrgKey.noticeMessageTime);
								warningMessageOrg = warningMessageOrg.replace("{%s2}", warningTimeOrg);
							}
							sbWarningMessage.append(warningMessageOrg);
						}
					}
					// A destination notice with flag 1 is added only when its station name differs
					// from the origin's, while flag 2 adds it regardless.
					if ((!stationNameOrg.equals(stationNameDst) && confirmation.noticeFlagDst == 1)
							|| confirmation.noticeFlagDst == 2) {
						if (!TextUtils.isEmpty(confirmation.noticeMessageDstKey.noticeMessageKey)) {
							// 目的地固有メッセージがある場合はメッセージに入れる
							String warningMessageDst = languageManager.getWord(activity.getApplicationContext(),
									confirmation.noticeMessageDstKey.noticeMessageKey);
							warningMessageDst = warningMessageDst.replace("{%s1}", stationNameDst);
							if (!TextUtils.isEmpty(confirmation.noticeMessageDstKey.noticeMessageTime)) {
								String warningTimeDst = DateUtils.formatDateHHmmOS(activity.getApplicationContext(),
										confirmation.noticeMessageDstKey.noticeMessageTime);
								warningMessageDst = warningMessageDst.replace("{%s2}", warningTimeDst);
							}
							sbWarningMessage.append(sbWarningMessage.length() == 0 ? "" : "\n");
							sbWarningMessage.append(warningMessageDst);
						}
					}
					// ダイアログ表示
					if (confirmation.noticeFlagOrg == 2 || confirmation.noticeFlagDst == 2) {
						// 予約できない場合はエラーダイアログ
						alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
								languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)), sbWarningMessage.toString(), positiveClickListener, null);
					} else {
						// 通常の予約確定ダイアログ
						mReserveInfoFragment = ReserveInfoFragment.showReserveEvInfo(activity, 
								R.drawable.ic_action_arrow_back,
								activity.getString(R.string.registrate_title),
								languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.registrate_info_01)),
								null,
								availableCarList.get(selectedCarIndex).availableCar.carCode,
								Integer.parseInt(availableCarList.get(selectedCarIndex).availableCar.soc),
								availableCarList.get(selectedCarIndex).availableCar.trip,
								adapterOrg.getItem(spinnerOrg.getSelectedItemPosition()),
								adapterDst.getItem(spinnerDst.getSelectedItemPosition()),
								sbWarningMessage.toString(),
								useDialogPositiveListener,
								useDialogNegativeListener);
						
						// google analyticsに送信するステーションIDをセット
						List<Station> stations = AppModel.getStationList(activity, userServiceType);
						Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
						Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
						String stationOrgId = "";
						if(stationOrg != null) {
							stationOrgId = stationOrg.stationId;
						}
						String stationDstId = "";
						if(stationDst != null) {
							stationDstId = stationDst.stationId;
						}
						mReserveInfoFragment.setGoogleAnalyticsStationId(stationOrgId, stationDstId, availableCarList.get(selectedCarIndex).availableCar.carId);
						
						// 確認画面表示
						mReserveInfoFragment.show(activity);
					}
				} else {
					int resultCode = AppModel.getResultCode(result.json);
					if (resultCode == 98) {
						alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(
								activity.getApplicationContext(), activity.getString(R.string.error_title)), languageManager.getWord(
								activity.getApplicationContext(), activity.getString(R.string.error_98)), languageManager.getWord(
								activity.getApplicationContext(), activity.getString(R.string.lable_close)), clickSessionLostDialog, null, null, null, null);
					} else {
						// Failures other than 98 re-enable confirm so the user can try again.
						confirmButton.setEnabled(true);
						alertDialog = AlertManager.showErrorDialog(activity, result, clickPositiveErrorDialog);
					}
				}
			} catch (JSONException e) {
				result.exception = e;
				confirmButton.setEnabled(true);
				alertDialog = AlertManager.showErrorDialog(activity, result, clickPositiveErrorDialog);
			} finally {
				if (((BaseApplication) activity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
					dismissAlertDialog();
				}
			}
		}
	};
	
	/**
	 * Writes the station picked on the map into the matching spinner at index + 1, and the
	 * ordinary selection callback handles what follows. A null or unknown id leaves the spinner
	 * unchanged, and cancel does nothing.
	 */
	private MapSelectFragment.MapSelectStationListener mapSelectStationListener = new MapSelectFragment.MapSelectStationListener() {

		@Override
		public void onSelectMapOrgStation(String stationOrgId) {
			stationIdOrg = stationOrgId;
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			if (stationOrgId != null) {
				int i;
				for (i = 0; i < stations.size(); i++) {
					Station station = stations.get(i);
					if (station.stationId.equals(stationIdOrg)) {
						spinnerOrg.setSelection(i + 1);
						break;
					}
				}
			}
		}

		@Override
		public void onSelectMapDstStation(String stationDstId) {
			stationIdDst = stationDstId;
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			if (stationDstId != null) {
				int i;
				for (i = 0; i < stations.size(); i++) {
					Station station = stations.get(i);
					if (station.stationId.equals(stationIdDst)) {
						spinnerDst.setSelection(i + 1);
						break;
					}
				}
			}
		}

		@Override
		public void onSelectMapCancel() {

		}
	};

	/**
	 * リコメンド画面のイベントトラッキングを送信する(逆順ボタン)
	 */
	public void sendChangeButtonEventTracking() {
		// ステーション情報取得
		List<Station> stations = AppModel.getStationList(activity, userServiceType);
		
		// 出発地取得
		String stationOrgId = "";
		// The event is sent only when both ends resolve to a station, and the flag is cleared
		// either way.
		if (spinnerOrg.getSelectedItemPosition() > 0) {
			Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
			if(stationOrg != null) {
				stationOrgId = stationOrg.stationId;
			}
		}
		
		// 目的地取得
		String stationDstId = "";
		if (spinnerDst.getSelectedItemPosition() > 0) {
			Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
			if(stationDst != null) {
				stationDstId = stationDst.stationId;
			}
		}
		
		// 送信
		if (!stationOrgId.isEmpty() && !stationDstId.isEmpty()) {
			// GoogleAnalytics送信
			Map<Integer, String> customDimension = new HashMap<Integer, String>();
			customDimension.put(8, stationOrgId);
			customDimension.put(9, stationDstId);
			customDimension.put(10, vehicleExistence);
			customDimension.put(11, parkingExistence);
			// 送信
			googleAnalyticsManager.sendEventTracking(activity, "ReverseDepartureArrival", customDimension);
		}
				
		// フラグを落とす(イベント送信)
		sendChangeButtonEventFlag = false;
	}

	/**
	 * リコメンド画面のイベントトラッキングを送信する(出発地選択)
	 */
	public void sendSelectOrgStationEventTracking() {

		// ステーション情報取得
		List<Station> stations = AppModel.getStationList(activity, userServiceType);	
		
		// 出発地取得
		String stationOrgId = "";
		// Sent only for a set origin; the flag is cleared even when nothing is sent.
		if (spinnerOrg.getSelectedItemPosition() > 0) {
			Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
			if(stationOrg != null) {
				stationOrgId = stationOrg.stationId;
			}
		}
		
		// 送信
		if (!stationOrgId.isEmpty()) {
			// GoogleAnalytics送信
			Map<Integer, String> customDimension = new HashMap<Integer, String>();
			customDimension.put(8, stationOrgId);
			customDimension.put(10, vehicleExistence);
			customDimension.put(11, parkingExistence);
			// 送信
			googleAnalyticsManager.sendEventTracking(activity, "DepartStationSelected", customDimension);
		}
		
		// フラグを落とす(イベント送信)
		sendSelectOrgStationEventFlag = false;
	}

	/**
	 * リコメンド画面のイベントトラッキングを送信する(目的地選択)
	 */
	public void sendSelectDstStationEventTracking() {
			
		// ステーション情報取得
		List<Station> stations = AppModel.getStationList(activity, userServiceType);
		
		// 目的地取得
		String stationDstId = "";
		// Sent only for a set destination; the flag is cleared even when nothing is sent.
		if (spinnerDst.getSelectedItemPosition() > 0) {
			Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
			if(stationDst != null) {
				stationDstId = stationDst.stationId;
			}
		}
		
		// 送信
		if (!stationDstId.isEmpty()) {
			// GoogleAnalytics送信
			Map<Integer, String> customDimension = new HashMap<Integer, String>();
			customDimension.put(9, stationDstId);
			customDimension.put(10, vehicleExistence);
			customDimension.put(11, parkingExistence);
			// 送信
			googleAnalyticsManager.sendEventTracking(activity, "ArrivalStationSelected", customDimension);
		}
		
		// フラグを落とす(イベント送信)
		sendSelectDstStationEventFlag = false;
	}
	
	/**
	 * 車両選択ダイアログで車両を選択したときのリスナー
	 */
	private DialogInterface.OnClickListener selectAvailableCarsListener = new DialogInterface.OnClickListener() {
		// whichButton is the tapped row and becomes selectedCarIndex before the card is redrawn.
		// The dialog is dismissed here because a single-choice list does not close on its own.
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			selectedCarIndex = whichButton;
			setAvailableCarArea();
			dialog.dismiss();
			
			// ステーション情報取得
			List<Station> stations = AppModel.getStationList(activity, userServiceType);
			Station stationOrg = stations.get(spinnerOrg.getSelectedItemPosition() - 1);
			Station stationDst = stations.get(spinnerDst.getSelectedItemPosition() - 1);
			Car item = availableCarList.get(selectedCarIndex);
			String carId = item.availableCar.carId;
			
			if (stationOrg != null && stationDst != null) {
				// GoogleAnalytics送信
				Map<Integer, String> customDimension = new HashMap<Integer, String>();
				customDimension.put(8, stationOrg.stationId);
				customDimension.put(9, stationDst.stationId);
				customDimension.put(12, carId);
				// 送信
				googleAnalyticsManager.sendEventTracking(activity, "VehicleSelected", customDimension);
			} else {
				LogUtils.e(TAG, "出発地か目的地が取得できないため、イベントトラッキングを送信しない");
			}
			
			// スクリーントラッキング送信
			googleAnalyticsManager.sendScreenTracking(UseEvViewHelper.this.activity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
		}
	};

	/**
	 * @return the alartDialog
	 */
	public Dialog getAlartDialog() {
		// Returns whatever dialog was last assigned to alertDialog by the handlers here.
		return alertDialog;
	}
	
	/**
	 * Drops the reference without dismissing the dialog.
	 */
	public void clearAlartDialog() {
		alertDialog = null;
	}

}
