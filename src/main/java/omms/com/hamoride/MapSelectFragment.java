/*
 * Shows a full-screen map on which the user picks a departure or arrival station, then reports the
 * choice to a MapSelectStationListener. A caller builds it with newInstance and adds it with show;
 * onCreateView reads the arguments and asks for the map, and onMapReady then calls setRegistered,
 * which loads stations and zone data from AppModel and draws one marker per station and per area.
 * Camera changes switch between area markers and station markers at zoom 12.5. Tapping an area
 * zooms into it. Tapping a station opens a popup, filled from a server request or directly, whose
 * OK button reports the station and pops the fragment. A GoogleApiClient connected in onStart and
 * disconnected in onStop keeps the last known location for the present-location button.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import omms.com.hamoride.adapter.ContentsAdapter;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.entity.Area;
import omms.com.hamoride.entity.AvailableStation;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.StationDetail;
import omms.com.hamoride.entity.Zone;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.marker.MarkerControler;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.helper.UseEvViewHelper;

import org.json.JSONObject;

/**
 * The fragment is its own listener for button clicks, location client callbacks, location updates,
 * camera moves, marker taps and map readiness, so all of these share the fields below.
 */
public class MapSelectFragment extends BaseFragment implements
		View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	/**
	 * Used as the fragment tag in show, as the back-stack entry name, and by dismissForce to check
	 * that the fragment is still in the manager before popping.
	 */
	public static final String TAG = MapSelectFragment.class.getSimpleName();

	private static final String ARG_FROM_TAG = "arg_from_tag_key";
	private static final String ARG_SELECT_MODE = "arg_select_mode_key";
	private static final String ARG_SELECTED_ORG_STATION_ID = "arg_selected_org_station_id_key";
	/**
	 * The value is a JSON string that setRegistered parses with AppModel.getAvailableStations.
	 */
	private static final String ARG_AVALABLE_STATIONS = "arg_avalable_stations";

	/**
	 * Only ORG and DST are handled by the server-backed popup in
	 * setStationDetail(ServiceResponse); the local setStationDetail() treats ORG_ALL like ORG and
	 * DST_ALL like DST.
	 */
	public static final String MAP_SELECT_MODE_ORG = "ORG";
	public static final String MAP_SELECT_MODE_DST = "DST";
	public static final String MAP_SELECT_MODE_ORG_ALL = "ORGALL";
	public static final String MAP_SELECT_MODE_DST_ALL = "DSTALL";

	/**
	 * The caller's tag. dismissForce, onMarkerClick and onDestroy call equals on it, so the
	 * fragment expects ARG_FROM_TAG to be set.
	 */
	private String mFromTag;
	private String mMapSelectMode;
	/**
	 * The departure station already chosen. It is passed to every marker icon lookup, and in DST
	 * mode a match with the tapped station counts as a return to the same station.
	 */
	private String mMapSelectedOrgStationId;
	/**
	 * Filled only when the argument was supplied; setRegistered uses null to skip the availability
	 * merge.
	 */
	private String availableStations;

	/**
	 * Static so dismissForce can send analytics. onDestroy clears it only when it still holds this
	 * fragment's own activity, so a newer instance's value is left in place.
	 */
	private static Activity activity;

	private GoogleMap googleMap;
	private Location mLocation;
	private GoogleApiClient mGoogleApiClient;
	private LatLng defaultLocation;
	private CameraUpdate camUpdate;
	private ImageButton closeButton;

	private ImageButton presentLocationButton;
	private ImageButton initialLocationButton;
	private ImageButton backButton;

	private LinearLayout stationInfoLayout;
	private LocationRequest mLocationRequest;

	/**
	 * The last tapped station marker. Its title is a station id, which is the key used to look its
	 * Station up in stations.
	 */
	private Marker selectedMarker;
	/**
	 * The Station behind selectedMarker. Its isSelect flag is what MarkerControler uses to pick
	 * the highlighted icon, and the OK listeners read its stationId.
	 */
	private Station selected;
	/**
	 * Station ids map to Station objects, stationMarkers uses the same ids as keys, and
	 * areaMarkers is keyed by area name.
	 */
	private Map<String, Station> stations;
	private Map<String, Marker> stationMarkers;
	private Map<String, Marker> areaMarkers;
	private BitmapDescriptor marker_area;
	private MarkerControler markerControler;
	/**
	 * The last zoom reported by onCameraChange. Until the first report it is 0, which is below
	 * SWITCH_ZOOM_LEVEL, so area markers are treated as the visible ones.
	 */
	private double zoomLevel;
	/**
	 * Copied from the stored reservation. It feeds icon choice and the DST rule that lets a
	 * station under a service stop be chosen while in use.
	 */
	private boolean isUsing;
	private boolean isRegistered;
	private boolean allBlueFlag;
	private View mViewLayout;

	private MapSelectStationListener mMapSelectStationListener;

	/**
	 * Fallback map centre, used before zone info is applied and by the initial-location button
	 * when no zone is stored.
	 */
	private final double DEFAULT_LAT = 35.081315;
	private final double DEFAULT_LNG = 137.159106;
	private final float DEFAULT_ZOOM = 14f;
	private final float INIT_ZOOM = 12f;
	/**
	 * Zoom below this value shows area markers and zoom at or above it shows station markers. For
	 * example, zoom 12.0 shows areas and 14.0 shows stations.
	 */
	private final float SWITCH_ZOOM_LEVEL = 12.5f;
	private int paddingMargin = 20;
	/**
	 * Set when a station tap starts loading its popup and cleared when the popup is shown. While
	 * it is set, onMarkerClick ignores further taps.
	 */
	private boolean inProcess = false;

	/**
	 * The host receives a departure id, an arrival id, or a cancel. After a selection,
	 * dismissForce also calls onSelectMapCancel, so a selection delivers two callbacks in that
	 * order.
	 */
	public interface MapSelectStationListener {
		public abstract void onSelectMapOrgStation(String stationid);

		public abstract void onSelectMapDstStation(String stationid);

		public abstract void onSelectMapCancel();
	}

	private LanguageManager languageManager = LanguageManager.getInstance();
	private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager
			.getInstance();

	/**
	 * Packs all four inputs as string arguments so they survive re-creation; onCreateView and
	 * setRegistered read them back from the Bundle.
	 */
	public static MapSelectFragment newInstance(String fromTAG, String selectMode,
			String stationId, String availableStations) {
		MapSelectFragment fragment = new MapSelectFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FROM_TAG, fromTAG);
		args.putString(ARG_SELECT_MODE, selectMode);
		args.putString(ARG_SELECTED_ORG_STATION_ID, stationId);
		args.putString(ARG_AVALABLE_STATIONS, availableStations);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Back handling in two stages: while the station popup is visible, one call only hides it and
	 * restores the marker icon, and the next call closes the fragment.
	 */
	public void dismiss() {
		LogUtils.d(TAG, "dismiss()");
		boolean isDismiss = true;
		// 1：ポップアップを閉じる
		if (this.stationInfoLayout != null
				&& this.stationInfoLayout.getVisibility() == View.VISIBLE) {
			isDismiss = false;
			changeVisibleStationInfoLayout(false);
		}
		if (isDismiss) {
			// 2：MapSelectFragmentを終了する
			dismissForce();
		}
	}

	/**
	 * Closes without checking the popup. It pops the back stack only if a fragment with TAG is
	 * still registered, then closes any alert and notifies onSelectMapCancel.
	 */
	public void dismissForce() {
		if (mFromTag.equals(UseEvViewHelper.TAG)) {
			googleAnalyticsManager.sendScreenTracking(activity,
					GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
		}

		// 自身の画面を削除
		if (getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
			getActivity().getFragmentManager().popBackStackImmediate();
		}
		dismissAlertDialog();

		if (mMapSelectStationListener != null) {
			mMapSelectStationListener.onSelectMapCancel();
		}
	}

	/**
	 * The analytics screen is sent only when opened from the UseEvViewHelper flow. The fragment
	 * goes into fragment_container under TAG and is added to the back stack so dismissForce can
	 * pop it.
	 */
	public void show(Activity activity) {
		String tagName = getArguments().getString(ARG_FROM_TAG);
		if ((UseEvViewHelper.TAG).equals(tagName)) {
			googleAnalyticsManager.sendScreenTracking(activity,
					GoogleAnalyticsCnst
							.getScreenName("VehicleReservationSelectFromMap"), null);
		}

		FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		ft.add(R.id.fragment_container, MapSelectFragment.this, TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(TAG);

		BaseApplication application = (BaseApplication) activity
				.getApplication();
		// The commit is skipped while the activity manager's isOnSavedInstanceState flag is set;
		// in that case the fragment is never added.
		if (!application.getActivityManager().isOnSavedInstanceState) {
			ft.commit();
		}
	}

	/**
	 * Rebuilds all map state for the current login state and is called again from onMapReady and
	 * onStart. It expects ARG_SELECTED_ORG_STATION_ID to be non-null, because isEmpty is called on
	 * it. Any exception is only logged, so steps already done stay applied.
	 */
	public void setRegistered(boolean isRegistered) {
		LogUtils.d(TAG, "setRegistered(" + isRegistered + ")");
		this.isRegistered = isRegistered;
		try {
			// 選択されているポップアップを非表示にする
			changeVisibleStationInfoLayout(false);

			// 出発ステーションまたは利用可能ステーションの指定があればフィルタ状態にする
			if (getArguments().getString(ARG_SELECTED_ORG_STATION_ID)
					.isEmpty() && getArguments().getString(ARG_AVALABLE_STATIONS) == null) {
				// 非フィルタ状態にする
				AppModel.setFiltered(getActivity(), false);

			} else {
				// フィルタ状態にする
				AppModel.setFiltered(getActivity(), true);

			}

			// When logged in, stations, zone camera, reservation state and availability are loaded
			// before markers are drawn, so the first icons already reflect them.
			if (AppModel.isLogin(getActivity())) {// ログイン状態
				stations = new HashMap<String, Station>();
				stations = AppModel.getAllStationMap(getActivity(), 3);// ステーション一覧取得
				if (markerControler == null) {
					markerControler = new MarkerControler(getActivity());
				}

				// エリアの情報をPreferenceから取得
				Zone zone = AppModel.getZoneInfo(getActivity());

				if (zone != null) {
					defaultLocation = new LatLng(zone.zoneLat, zone.zoneLng);
					cameraChange(googleMap, defaultLocation,
							Float.valueOf(zone.mapLevel));
				}

				// 予約中判定のため、予約情報をPreferenceから取得
				Reservation reservation = AppModel.getEvReserveInfo(getActivity());
				if (reservation != null) {
					isUsing = reservation.isUsing;
				}

				// setAvailableStations reloads the station map from AppModel, which replaces the
				// one loaded just above, and then marks availability on it.
				if (availableStations != null) {
					JSONObject mJSON = new JSONObject(availableStations);
					List<AvailableStation> availableStations;
					availableStations = AppModel.getAvailableStations(mJSON);
					setAvailableStations(availableStations);
				}

				// redrawMarker(true) clears every isSelect flag and applies area or station
				// visibility for the current zoom.
				setStationMarker();
				setAreaMarker();
				initialLocationButton.setVisibility(View.VISIBLE);
				AppModel.getUserData(getActivity());
				redrawMarker(true);
			} else {
				// When logged out, every marker and the selection are dropped, and the zone button
				// is hidden because there is no zone to return to.
				removeStationMarker();
				removeAreaMarker();
				if (selectedMarker != null) {
					selectedMarker.remove();
					selectedMarker = null;
				}
				initialLocationButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(TAG, e);
		}
	}

	/**
	 * Copies availableService onto the matching entries of a freshly loaded station map. For
	 * example, an entry for station "S1" updates stations.get("S1").available, while an id missing
	 * from the map is skipped.
	 */
	public void setAvailableStations(List<AvailableStation> availableStations) {
		LogUtils.d(TAG, "setAvailableStations");
		stations = AppModel.getAllStationMap(getActivity(), 3);
		for (int i = 0; i < availableStations.size(); i++) {
			String stationId = availableStations.get(i).stationId;
			Station availableStation = stations.get(stationId);
			if (availableStation != null) {
				availableStation.available = availableStations
						.get(i).availableService;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtils.d(TAG, "onAttach()");

	}

	/**
	 * MapsInitializer runs before any BitmapDescriptorFactory use in onMapReady. The location
	 * client is only built here; onStart connects it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainActivity) getActivity()).hideActionBar(true);
		MapsInitializer.initialize(getActivity());
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(
				LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		defaultLocation = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
	}

	/**
	 * Arguments are read before the layout is built. initView runs synchronously here, so the
	 * buttons exist before the getMapAsync callback reaches setRegistered.
	 */
	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView()");
		activity = getActivity();
		super.onCreateView(aInflater, container, savedInstanceState);
		if (getArguments() != null) {
			mFromTag = getArguments().getString(ARG_FROM_TAG);
			mMapSelectMode = getArguments().getString(ARG_SELECT_MODE);
			mMapSelectedOrgStationId = getArguments().getString(
					ARG_SELECTED_ORG_STATION_ID);
			if (getArguments().getString(ARG_AVALABLE_STATIONS) != null) {
				availableStations = getArguments().getString(
						ARG_AVALABLE_STATIONS);
			}
		}

		mViewLayout = aInflater.inflate(R.layout.fragment_map_select, null, false);

		((TextView) mViewLayout.findViewById(R.id.title))
				.setText(languageManager.getWord(getActivity()
								.getApplicationContext(),
						getString(R.string.label_map_select)));

		((MapFragment) getFragmentManager().findFragmentById(R.id.map_select))
				.getMapAsync(this);

		initView(mViewLayout);

		return mViewLayout;
	}

	/**
	 * Removes the nested map fragment through the same manager that found it, so the next
	 * inflation of fragment_map_select does not meet a map fragment with the same id still
	 * registered.
	 */
	@Override
	public void onDestroyView() {
		LogUtils.d(TAG, "onDestroyView()");
		MapFragment f = (MapFragment) getFragmentManager().findFragmentById(
				R.id.map_select);
		if (f != null) {
			getFragmentManager().beginTransaction().remove(f).commit();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(final Bundle arg0) {
		super.onActivityCreated(arg0);
		LogUtils.d(TAG, "onActivityCreated()");
	}

	/**
	 * When logged out, setRegistered is called again to clear markers, for example after a logout
	 * while the fragment was stopped. The location client is connected only when not already
	 * connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		LogUtils.d(TAG, "onStart()");
		if (!AppModel.isLogin(getActivity())) {
			setRegistered(isRegistered);
		}
		if (mGoogleApiClient != null) {
			if (!mGoogleApiClient.isConnected()) {
				mGoogleApiClient.connect();
			}
		}
	}

	@Override
	public void onPause() {
		LogUtils.d(TAG, "onPause()");
		super.onPause();
		dismissProgress();
	}

	/**
	 * Disconnecting here pairs with the connect in onStart.
	 */
	@Override
	public void onStop() {
		LogUtils.d(TAG, "onStop()");
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(TAG, "onResume()");
	}

	/**
	 * Releases the client and map and restores the action bar hidden in onCreate, except for
	 * callers tagged PreserveFragment or ContentsAdapter.
	 */
	@Override
	public void onDestroy() {
		LogUtils.d(TAG, "onDestroy()");
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
			mGoogleApiClient = null;
		}
		if (googleMap != null) {
			googleMap.clear();
		}
		googleMap = null;
		if (activity == getActivity()) {
			activity = null;
		}

		if (!mFromTag.equals(PreserveFragment.TAG)
		        && !mFromTag.equals(ContentsAdapter.TAG)){
			((MainActivity) getActivity()).hideActionBar(false);
		}
		super.onDestroy();

	}

	/**
	 * Reapplies icons and zoom-based visibility when the fragment becomes visible again, keeping
	 * the current selection flags.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
		super.onHiddenChanged(hidden);
		if (!hidden) {
			redrawMarker(false);
		}
	}

	/**
	 * マップの初期化処理
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		// The order matters: the map must be configured, and marker_area built, before
		// setRegistered draws area markers with that icon.
		googleMap = map;

		initMap();

		if (marker_area == null) {
			marker_area = BitmapDescriptorFactory
					.fromResource(R.drawable.st_m);
		}

		setRegistered(isRegistered);
	}

	/**
	 * 地図の初期化
	 */
	public void initMap() {

		// Markerクリック設定
		googleMap.setOnCameraChangeListener(this);
		googleMap.setOnMarkerClickListener(this);

		// 現在地表示設定
		googleMap.setMyLocationEnabled(true);

		// mapのUI設定
		UiSettings settings = googleMap.getUiSettings();
		settings.setCompassEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(false);
		settings.setRotateGesturesEnabled(false);
		settings.setTiltGesturesEnabled(false);

		camUpdate = CameraUpdateFactory
				.newLatLngZoom(defaultLocation, INIT_ZOOM);
		googleMap.moveCamera(camUpdate);

	}

	/**
	 * Viewの初期化
	 */
	public void initView(View v) {

		// 右上×ボタン
		closeButton = (ImageButton) v.findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		// 右上の現在地ボタン
		presentLocationButton = (ImageButton) v
				.findViewById(R.id.present_location);
		presentLocationButton.setOnClickListener(this);
		// 左下の地域選択ボタン
		initialLocationButton = (ImageButton) v
				.findViewById(R.id.initial_location);
		initialLocationButton.setOnClickListener(this);

		// マーカークリック時に現れる詳細設定
		stationInfoLayout = (LinearLayout) v.findViewById(R.id.station_info);
		stationInfoLayout.setOnClickListener(this);

		// 戻るボタン
		backButton = (ImageButton) v.findViewById(R.id.icon);
		backButton.setOnClickListener(this);

		// 非フィルタ状態にする
		AppModel.setFiltered(getActivity(), false);
	}

	/**
	 * ステーションのマーカーを表示する
	 */
	private void setStationMarker() {
		if (AppModel.isLogin(getActivity())) {
			removeStationMarker();// 既存のマーカーを削除
			stationMarkers = new HashMap<String, Marker>();
			Set<String> staIds = stations.keySet();

			for (String staId : staIds) {
				Station station = stations.get(staId);
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.title(staId);
				markerOption.position(new LatLng(station.stationLat,
						station.stationLng));
				markerOption.icon(markerControler.getMarkerIconSelect(station,
						isUsing, mMapSelectedOrgStationId, mMapSelectMode));

				stationMarkers.put(staId, googleMap.addMarker(markerOption));
			}
		}
	}

	/**
	 * ステーションのマーカー表示を削除する
	 */
	private void removeStationMarker() {
		removeMarker(stationMarkers);
		stationMarkers = null;
	}

	/**
	 * エリアのマーカーを表示する
	 */
	private void setAreaMarker() {
		if (AppModel.isLogin(getActivity())) {
			removeAreaMarker();
			areaMarkers = new HashMap<String, Marker>();

			List<Area> areaList = AppModel.getZoneInfo(getActivity()).areaList;
			for (Area area : areaList) {
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.title(area.areaName);
				markerOption
						.position(new LatLng(area.areaLat, area.areaLng));
				markerOption.icon(marker_area);
				areaMarkers.put(area.areaName,
						googleMap.addMarker(markerOption));
			}
		}
	}

	/**
	 * エリアのマーカーを削除する
	 */
	private void removeAreaMarker() {
		removeMarker(areaMarkers);
		areaMarkers = null;
	}

	/**
	 * Back from the header icon is ignored while the popup is open. The present-location button
	 * moves the camera, keeping the current zoom, only when the client is connected and a location
	 * is known.
	 */
	@Override
	public void onClick(View aView) {
		switch (aView.getId()) {

			case R.id.icon:
				if (this.stationInfoLayout == null
						|| this.stationInfoLayout.getVisibility() == View.VISIBLE) {
					// do nothing
				} else {
					dismissForce();
				}
				break;

			case R.id.close_button:// ポップアップメッセージを消すボタン
				stationInfoLayout.setVisibility(View.INVISIBLE);
				if (selectedMarker != null) {
					selected = stations
							.get(selectedMarker.getTitle());
					selected.isSelect = false;
					selectedMarker.setIcon(markerControler
							.getMarkerIconSelect(selected, isUsing,
									mMapSelectedOrgStationId, mMapSelectMode));
				}
				break;

			case R.id.present_location:// 右上ボタン
				if (mGoogleApiClient.isConnected() && mLocation != null) {
					cameraChange(
							googleMap,
							new LatLng(mLocation.getLatitude(), mLocation
									.getLongitude()));
				}
				break;

			// Returns to the zone centre at the zone's own zoom, or to the fixed default at the
			// current zoom when no zone is stored.
			case R.id.initial_location:// 左下ボタン(地域選択ボタン)
				Zone zone = AppModel.getZoneInfo(getActivity());

				if (zone != null) {
					defaultLocation = new LatLng(zone.zoneLat, zone.zoneLng);
					cameraChange(googleMap, defaultLocation,
							Float.valueOf(zone.mapLevel));
				} else {
					defaultLocation = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
					cameraChange(googleMap, defaultLocation);
				}

				break;

		}
	}

	/**
	 * Stores the zoom for onMarkerClick and redrawMarker and switches marker sets. For example,
	 * zooming out from 13.0 to 12.4 hides station markers and shows area markers.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		zoomLevel = position.zoom;
		LogUtils.d("CameraZoom", String.valueOf(position.zoom));
		if (position.zoom < SWITCH_ZOOM_LEVEL) {// 既定のレベル以下の場合
			hideMarker(stationMarkers);
			showMarker(areaMarkers);
		} else {
			hideMarker(areaMarkers);
			showMarker(stationMarkers);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		if (inProcess) {
			return true;
		}

		// From SWITCH_ZOOM_LEVEL up, the visible markers are station markers, whose title is a
		// station id. Below it they are area markers, whose title is an area name.
		if (SWITCH_ZOOM_LEVEL <= zoomLevel) {// ステーションマーカーが表示されるズームレベルの場合
			inProcess = true;
			showProgress();
			// マーカーが初めてタッチした場合、状態がイニシャルでポップアップは見えていないので変更しない
			boolean flag = true;
			if (selectedMarker != null) {
				flag = selectedMarker.equals(marker);
			}
			if (flag == false && stationInfoLayout.getVisibility() == View.VISIBLE) {
				// 他のマーカーが選択された場合、すでに選択されているマーカータッチした場合
				// ポップアップは表示されているので色の状態を変える
				selected = stations.get(selectedMarker.getTitle());
				selected.isSelect = false;
				selectedMarker.setIcon(markerControler
						.getMarkerIconSelect(selected, isUsing,
								mMapSelectedOrgStationId, mMapSelectMode));

				selected = stations.get(marker.getTitle());
				selected.isSelect = true;
				marker.setIcon(markerControler.getMarkerIconSelect(selected,
						isUsing, mMapSelectedOrgStationId, mMapSelectMode));

			} else {
				// マーカーが初めてタッチした場合、色の状態を変える
				selected = stations.get(marker.getTitle());
				selected.isSelect = true;
				marker.setIcon(markerControler.getMarkerIconSelect(selected,
						isUsing, mMapSelectedOrgStationId, mMapSelectMode));
			}

			selectedMarker = marker;

			// The UseEvViewHelper and ChangeDestinationViewHelper flows check the station with the
			// server before offering it, and other callers fill the popup at once. The progress
			// indicator and inProcess stay on until the popup code finishes.
			if (mFromTag.equals(UseEvViewHelper.TAG)
					|| mFromTag.equals("ChangeDestinationViewHelper")) {
				ServiceTask task = new ServiceTask(authStationDetailListener, getActivity());
				task.execute(marker.getTitle(), AppModel.getZoneId(getActivity()));
			} else {
				setStationDetail();
			}
		} else {
			// エリアをタッチした場合
			float zoomLevel = DEFAULT_ZOOM;
			List<Area> areaList = AppModel.getZoneInfo(getActivity()).areaList;
			String areaMarkerTitle = marker.getTitle();
			for (Area area : areaList) {
				if (area.areaName.equals(areaMarkerTitle)) {
					zoomLevel = area.mapLevel;
					break;
				}
			}
			cameraChange(googleMap, marker.getPosition(), zoomLevel);
		}

		return true;

	}

	/**
	 *
	 * 指定したズームで移動する
	 *
	 */
	public void cameraChange(GoogleMap gMap, float zoom) {
		camUpdate = CameraUpdateFactory.zoomTo(zoom);
		gMap.animateCamera(camUpdate);
	}

	/**
	 *
	 * 指定した地点、ズームで移動する
	 *
	 */
	public void cameraChange(GoogleMap gMap, LatLng latLng, float zoom) {
		camUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
		gMap.animateCamera(camUpdate);
	}

	/**
	 *
	 * 指定した地点で移動する
	 *
	 */

	public void cameraChange(GoogleMap gMap, LatLng latLng) {
		camUpdate = CameraUpdateFactory.newLatLng(latLng);
		gMap.animateCamera(camUpdate);
	}

	// マーカーの消去
	private void removeMarker(Map<String, Marker> map) {
		if (map != null) {
			Set<String> keys = map.keySet();
			for (String key : keys) {
				map.get(key).setVisible(false);
				LogUtils.d(TAG,
						"removeMarker=" + map.get(key).getTitle() + ", "
								+ map.get(key).isVisible());
				map.get(key).remove();
			}
			map.clear();
		}
	}

	/**
	 * マーカーを非表示にする
	 */
	private void hideMarker(Map<String, Marker> map) {
		if (map != null) {
			Set<String> keys = map.keySet();
			for (String key : keys) {
				map.get(key).setVisible(false);
				LogUtils.d(TAG,
						"hideMaker=" + map.get(key).getTitle() + ", "
								+ map.get(key).isVisible());
			}
		}
	}

	/**
	 * マーカーを表示する
	 */
	private void showMarker(Map<String, Marker> map) {
		if (AppModel.isLogin(getActivity())) {// ログイン状態
			if (map != null) {
				Set<String> keys = map.keySet();
				for (String key : keys) {
					map.get(key).setVisible(true);
					LogUtils.d(TAG,
							"showMarker=" + map.get(key).getTitle() + ", "
									+ map.get(key).isVisible());
				}
			}
		} else {// 未ログイン
			if (map != null) {
				Set<String> keys = map.keySet();
				for (String key : keys) {
					map.get(key).setVisible(false);
					LogUtils.d(TAG,
							"showMarker=" + map.get(key).getTitle() + ", "
									+ map.get(key).isVisible());
				}
			}
		}
	}

	/**
	 * Recomputes each station icon from its current state. With initSelect true every isSelect is
	 * cleared first. It reads stationMarkers without a null check, so setStationMarker must have
	 * run while logged in.
	 */
	private void redrawMarker(boolean initSelect) {
		if (AppModel.isLogin(getActivity())) {
			// ステーションマーカーの再表示
		    Set<String> keys = stationMarkers.keySet();
			for (String key : keys) {
				Marker m = stationMarkers.get(key);
				Station station = stations.get(key);
				if (initSelect) {
					station.isSelect = false;
				}
				m.setIcon(markerControler.getMarkerIconSelect(station, isUsing,
						mMapSelectedOrgStationId, mMapSelectMode));
				stationMarkers.put(key, m);
			}

			LogUtils.d(TAG, "CameraZoom=" + zoomLevel);
			if (zoomLevel < SWITCH_ZOOM_LEVEL) {// 既定のレベル以下の場合
				hideMarker(stationMarkers);
				showMarker(areaMarkers);
			} else {
				hideMarker(areaMarkers);
				showMarker(stationMarkers);
			}
		}
	}

	/**
	 * 選択されているstationのポップアップ表示の状態を変更する
	 */
	private void changeVisibleStationInfoLayout(boolean visible) {
		if (visible) {
			stationInfoLayout.setVisibility(View.VISIBLE);
		} else {
			stationInfoLayout.setVisibility(View.INVISIBLE);
			if (selectedMarker != null) {
				selected = stations.get(selectedMarker.getTitle());
				selected.isSelect = false;
				selectedMarker.setIcon(markerControler.getMarkerIconSelect(
						selected, isUsing, mMapSelectedOrgStationId,
						mMapSelectMode));
			}
		}
	}

	/**
	 * Reports the selected station as the departure and then closes via dismissForce, which also
	 * sends onSelectMapCancel.
	 */
	private View.OnClickListener clickReserveEvOrgButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mMapSelectStationListener != null) {
				LogUtils.d(TAG, "id: " + selected.stationId + ", name: "
						+ selected.stationName);
				mMapSelectStationListener
						.onSelectMapOrgStation(selected.stationId);
			}
			dismissForce();
		}
	};

	/**
	 * Same as the departure handler, but reports the station as the arrival.
	 */
	private View.OnClickListener clickReserveEvDstButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mMapSelectStationListener != null) {
				LogUtils.d(TAG, "id: " + selected.stationId + ", name: "
						+ selected.stationName);
				mMapSelectStationListener.onSelectMapDstStation(selected.stationId);
			}
			dismissForce();
		}
	};

	/**
	 * Closing the error dialog also hides the popup and restores the marker icon, so the map
	 * returns to a state with nothing selected.
	 */
	private View.OnClickListener dismissErrorDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stationInfoLayout.setVisibility(View.INVISIBLE);
			if (selectedMarker != null) {
				selected = stations.get(selectedMarker.getTitle());
				selected.isSelect = false;
				selectedMarker.setIcon(markerControler.getMarkerIconSelect(
						selected, isUsing, mMapSelectedOrgStationId,
						mMapSelectMode));
			}
			dismissAlertDialog();
		}
	};

	/**
	 * The background call posts station_id and zone_id to the station detail endpoint; params[0]
	 * and params[1] follow the order passed to execute in onMarkerClick. If the map has already
	 * been released, the response is dropped.
	 */
	private ServiceTask.ServiceTaskListener authStationDetailListener = new ServiceTask.ServiceTaskListener() {

		@Override
		public void onPreExecute() {
		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<ServiceManager.KeyValuePair>();

			// ステーションID
			nameValuePair.add(new ServiceManager.KeyValuePair("station_id", params[0]));
			// ゾーンID
			nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", params[1]));

			return ServiceManager.send(getActivity(),
					"/station/authenticate/detail",
					nameValuePair);
		}

		@Override
		public void onPostExecute(ServiceResponse response) {
			if (googleMap != null) {
				setStationDetail(response);
				cameraChange(googleMap, selectedMarker.getPosition());
				inProcess = false;
			}
		}
	};

	/**
	 * After a session-lost error, the login history is saved, then a login dialog opens whose
	 * result is handled by loginListener.
	 */
	private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissAlertDialog();

			try {
				AppModel.saveLoginHistory(getActivity());
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}

			LoginFragment dialog = LoginFragment.newInstance(true);
			dialog.setLoginFragmentListener(loginListener);
			dialog.setOmmsFragmentListener(null);
			dialog.show(getActivity());
		}
	};

	/**
	 * ステーションの情報をポップアップに表示する
	 */
	private void setStationDetail(ServiceResponse response) {
		Activity activity = getActivity();
		dismissAlertDialog();
		try {
			dismissProgress();
			if (response.sendFlag && activity != null) {
				if (response.check()) {
					JSONObject json = response.json;

					StationDetail station;
					station = AppModel.getStationDetail(json, activity.getApplicationContext());
					List<Station> stationList;
					stationList = AppModel.getStationList(activity.getApplicationContext(), 3);

					// キャンセルボタン
					Button cancelButton = (Button) mViewLayout
							.findViewById(R.id.negative_button);
					cancelButton.setText(languageManager.getWord(activity
									.getApplicationContext(),
							getString(R.string.lable_cancel)));

					// OKボタン
					Button okButton = (Button) mViewLayout
							.findViewById(R.id.positive_button);
					okButton.setText(languageManager.getWord(activity
									.getApplicationContext(),
							getString(R.string.lable_OK)));

					// ステーション名
					TextView stationName = (TextView) mViewLayout
							.findViewById(R.id.station_name);
					stationName.setText(selected.stationName);

					// ステーションステータスフラグ
					int stationStatusFlag = station.openingFlagToday;

					// 緊急停止ステーションフラグ（0：通常　1：緊急停止）
					int serviceFlag = 0;
					// The service flag comes from the stored station list, matched by the marker's
					// station id; it stays 0 when the station is not in the list.
					for (int i = 0; i < stationList.size(); i++) {
						Station station1 = stationList.get(i);
						if (station1.stationId.equals(selectedMarker
								.getTitle())) {
							serviceFlag = station1.serviceFlag;
							break;
						}
					}

					// メッセージとボタン設定
					TextView selectMessage;
					if (mMapSelectMode.equals(MAP_SELECT_MODE_ORG)) {
						selectMessage = (TextView) mViewLayout
								.findViewById(R.id.text_select_message);
						selectMessage.setText(languageManager.getWord(
								activity.getApplicationContext(),
								getString(R.string.map_select_station_org)));

						// 利用可能な車両の判定
						int availableCar = station.availableCar;
						// A negative count passes this test but fails availableCar > 0 below, so
						// it gets the same no-car message as 0.
						if (availableCar != 0) {
							if (stationStatusFlag == 1 && availableCar > 0
									&& !AppModel.hasEvReservation(activity)
									&& serviceFlag == 0) {
								cancelButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										changeVisibleStationInfoLayout(false);
									}
								});
								cancelButton.setVisibility(View.VISIBLE);

								okButton.setOnClickListener(clickReserveEvOrgButtonListener);
								okButton.setVisibility(View.VISIBLE);
							} else {
								selectMessage
										.setText(languageManager
												.getWord(
														activity.getApplicationContext(),
														getString(R.string.map_select_station_error_car)));
								okButton.setText(languageManager.getWord(
												activity.getApplicationContext(),
										getString(R.string.lable_close)));
								okButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										changeVisibleStationInfoLayout(false);
									}
								});
								cancelButton.setVisibility(View.GONE);
								okButton.setVisibility(View.VISIBLE);
							}
						} else {
							selectMessage
									.setText(languageManager
											.getWord(
													activity.getApplicationContext(),
													getString(R.string.map_select_station_error_car)));
							okButton.setText(languageManager.getWord(activity
											.getApplicationContext(),
									getString(R.string.lable_close)));
							okButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									changeVisibleStationInfoLayout(false);
								}
							});
							cancelButton.setVisibility(View.GONE);
							okButton.setVisibility(View.VISIBLE);
						}
					}
					if (mMapSelectMode.equals(MAP_SELECT_MODE_DST)) {
						selectMessage = (TextView) mViewLayout
								.findViewById(R.id.text_select_message);
						selectMessage.setText(languageManager.getWord(activity
										.getApplicationContext(),
								getString(R.string.map_select_station_dst)));

						// For example, with the departure station S1 chosen and S1 tapped again as
						// arrival, parkingJudge is true even when parkingSpaceFree is 0.
						boolean parkingJudge = false;
						if (!TextUtils.isEmpty(mMapSelectedOrgStationId)
								&& mMapSelectedOrgStationId.equals(selected.stationId)) {
							LogUtils.d(TAG,
									"ラウンド利用：ID=" + selected.stationId
											+ " Name=" + selected.stationName);
							parkingJudge = true;
						} else if (station.parkingSpaceFree > 0) {
							parkingJudge = true;
						}
						if (stationStatusFlag == 1 && parkingJudge
								&& serviceFlag == 0) { // 緊急抑止場合は編集不可
							cancelButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									changeVisibleStationInfoLayout(false);
								}
							});
							cancelButton.setVisibility(View.VISIBLE);

							okButton.setOnClickListener(clickReserveEvDstButtonListener);
							okButton.setVisibility(View.VISIBLE);
						} else if (stationStatusFlag == 1 && parkingJudge
								&& isUsing && serviceFlag == 1) { // 緊急抑止ステーションの場合は条件によって編集可能
							cancelButton.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									changeVisibleStationInfoLayout(false);
								}
							});
							cancelButton.setVisibility(View.VISIBLE);

							okButton.setOnClickListener(clickReserveEvDstButtonListener);
							okButton.setVisibility(View.VISIBLE);
						} else {
							selectMessage
									.setText(languageManager
											.getWord(
													activity.getApplicationContext(),
													getString(R.string.map_select_station_error_parking)));
							okButton.setText(languageManager.getWord(activity
											.getApplicationContext(),
									getString(R.string.lable_close)));
							okButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									changeVisibleStationInfoLayout(false);
								}
							});
							cancelButton.setVisibility(View.GONE);
							okButton.setVisibility(View.VISIBLE);
						}
					}

					changeVisibleStationInfoLayout(true);
				} else {// エラー
					JSONObject json = response.json;
					// Result code 98 opens the session-lost dialog, which leads to re-login. Any
					// other failure shows the generic error dialog, whose close also clears the
					// selection.
					switch (AppModel.getResultCode(json)) {
						case 98:
							alertDialog = AlertManager
									.show(activity,
											R.drawable.dg_alert,
											languageManager
													.getWord(
															activity.getApplicationContext(),
															activity.getString(R.string.error_title)),
											languageManager
													.getWord(
															activity.getApplicationContext(),
															activity.getString(R.string.error_98)),
											languageManager
													.getWord(
															activity.getApplicationContext(),
															activity.getString(R.string.lable_close)),
											clickSessionLostDialog, null, null, null, null);
							break;
						default:
							alertDialog = AlertManager
									.showErrorDialog(activity,
											response, dismissErrorDialogListener);
							break;
					}
					LogUtils.d("ERROR", "正常終了してません");
				}
			}
		} catch (Exception e) {// 例外
			// Any exception while building the popup is attached to the response so the error
			// dialog can present it.
			response.exception = e;
			LogUtils.printStackTrace(TAG, e);
			alertDialog = AlertManager.showErrorDialog(activity,
					response, dismissErrorDialogListener);
			LogUtils.d("ERROR", "レスポンスエラー");
		}
	}

	/**
	 * Local popup with no server check: OK is always offered, and the *_ALL modes share the ORG or
	 * DST handlers. The camera centres on the marker and inProcess is released, just as after a
	 * server reply.
	 */
	private void setStationDetail() {
		dismissAlertDialog();
		dismissProgress();

		// キャンセルボタン
		Button cancelButton = (Button) mViewLayout
				.findViewById(R.id.negative_button);
		cancelButton.setText(languageManager.getWord(getActivity()
						.getApplicationContext(),
				getString(R.string.lable_cancel)));

		// OKボタン
		Button okButton = (Button) mViewLayout
				.findViewById(R.id.positive_button);
		okButton.setText(languageManager.getWord(getActivity()
						.getApplicationContext(),
				getString(R.string.lable_OK)));

		// ステーション名
		TextView stationName = (TextView) mViewLayout
				.findViewById(R.id.station_name);
		stationName.setText(selected.stationName);

		// 予約選択
		if (mMapSelectMode.equals(MAP_SELECT_MODE_ORG)
				|| mMapSelectMode.equals(MAP_SELECT_MODE_ORG_ALL)) {
			TextView selectMessage = (TextView) mViewLayout
					.findViewById(R.id.text_select_message);
			selectMessage.setText(languageManager.getWord(getActivity()
							.getApplicationContext(),
					getString(R.string.map_select_station_org)));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeVisibleStationInfoLayout(false);
				}
			});
			cancelButton.setVisibility(View.VISIBLE);

			okButton.setOnClickListener(clickReserveEvOrgButtonListener);
			okButton.setVisibility(View.VISIBLE);

		}
		if (mMapSelectMode.equals(MAP_SELECT_MODE_DST)
				|| mMapSelectMode.equals(MAP_SELECT_MODE_DST_ALL)) {
			TextView selectMessage = (TextView) mViewLayout
					.findViewById(R.id.text_select_message);
			selectMessage.setText(languageManager.getWord(getActivity()
							.getApplicationContext(),
					getString(R.string.map_select_station_dst)));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeVisibleStationInfoLayout(false);
				}
			});
			cancelButton.setVisibility(View.VISIBLE);

			okButton.setOnClickListener(clickReserveEvDstButtonListener);
			okButton.setVisibility(View.VISIBLE);
		}
		changeVisibleStationInfoLayout(true);
		cameraChange(googleMap, selectedMarker.getPosition());
		inProcess = false;
	}

	/**
	 * The last known location moves the camera only when logged out, because logged-in users are
	 * centred on their zone. Updates are then requested at high accuracy every 5000 ms, accepted
	 * as often as every 16 ms, and each one only refreshes mLocation for the present-location
	 * button.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		LogUtils.d(TAG, "onConnected()");
		if (mGoogleApiClient != null) {
			mLocation = LocationServices.FusedLocationApi
					.getLastLocation(mGoogleApiClient);
			if (mLocation != null) {
				LogUtils.d(TAG, "location=" + mLocation.toString());
				if (!AppModel.isLogin(getActivity())) {
					cameraChange(
							googleMap,
							new LatLng(mLocation.getLatitude(), mLocation
									.getLongitude()));
				}
			}
			mLocationRequest = LocationRequest.create();
			mLocationRequest
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mLocationRequest.setInterval(5000);
			mLocationRequest.setFastestInterval(16);
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, this);
		}
	}

	/**
	 * Only logs the suspension cause; the client is not reconnected here.
	 */
	@Override
	public void onConnectionSuspended(int i) {
		LogUtils.d(TAG, "onConnectionSuspended(" + i + ")");
		if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
			LogUtils.d(TAG, "Connection lost.  Cause: Network Lost.");
		} else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
			LogUtils.d(TAG, "Connection lost.  Reason: Service Disconnected");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogUtils.d(TAG, "onConnectionFailed()");
		LogUtils.d(TAG,
				"Unknown connection issue. Code = " + result.getErrorCode());
	}

	/**
	 * Only stores the fix; the camera follows it only when the present-location button is pressed.
	 */
	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	}

	/**
	 * A successful re-login closes the dialog and popup and then the whole fragment. A cancel
	 * sends the main activity to its logged-out home.
	 */
	private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {
		@Override
		public void onSuccessLogin(Bundle b) {
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");
			dismissAlertDialog();
			changeVisibleStationInfoLayout(false);
			dismissForce();
		}

		@Override
		public void onCancelLogin(Bundle b) {
			LogUtils.d(TAG, "loginListener.onCancelLogin()");
			((MainActivity) getActivity()).changeLogoutHome();
		}
	};

	/**
	 * Without a listener, OK and cancel still close the fragment but report nothing.
	 */
	public void setMapSelectStationListener(
			MapSelectStationListener mapSelectStationListener) {
		this.mMapSelectStationListener = mapSelectStationListener;
	}

}
