/*
 * Shows a Google map of stations and areas, opens a station detail panel with reservation buttons,
 * filters stations by service type, and opens a station's linked page or downloads its PDF.
 * onCreate builds a location client, onCreateView inflates the layout and asks for the map
 * asynchronously, and onMapReady hands over to setRegistered, which loads stations from AppModel,
 * places station and area markers and resets the filter UI. onCameraChange swaps station markers
 * for area markers below zoom 12.5. A station-marker tap fetches detail through a ServiceTask
 * whose result fills the panel. The fields stations, stationMarkers, selected and selectedMarker
 * are shared by these paths; station markers are titled with their station id, and the handlers
 * use that title to look up the Station.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.Tracker;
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
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.entity.Area;
import omms.com.hamoride.entity.AvailableStation;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.StationDetail;
import omms.com.hamoride.entity.User;
import omms.com.hamoride.entity.Zone;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.marker.MarkerControler;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceManager.KeyValuePair;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.service.ServiceTask.ServiceTaskListener;
import omms.com.hamoride.utils.DateUtils;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * マップ表示画面
 *
 */
public class MapViewerFragment extends BaseFragment implements OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, RadioGroup.OnCheckedChangeListener, OnMapReadyCallback {
    /** デバグ用タグ */
    public static final String TAG = MapViewerFragment.class.getSimpleName();

    /**
     * Bundle keys written by newInstance and read back into mParam1 and mParam2 in onCreateView.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Fallback camera target, used by initMap and by the initial-location button when AppModel has
     * no zone.
     */
    private static final double DEFAULT_LAT = 35.081315;
    private static final double DEFAULT_LNG = 137.159106;
    /**
     * Zoom used for an area-marker tap when no area in the zone list has the tapped marker's name.
     */
    private static final float DEFAULT_ZOOM = 14.0f;
    /**
     * Zoom for the initial camera move in initMap, and for centering on the device location after
     * logout in setRegistered.
     */
    private static final float INIT_ZOOM = 12.0f;
    /**
     * Zoom threshold for the marker sets: below it area markers show and station markers hide, at
     * or above it the reverse. At 12.0 areas show; at 12.5 or 13.0 stations show. onMarkerClick
     * uses the same comparison to tell which kind of marker was tapped.
     */
    private static final float SWITCH_ZOOM_LEVEL = 12.5f;

    /**
     * Activity captured in onCreateView and passed to the analytics manager by the click and event
     * handlers.
     */
    private Activity activity;
    /**
     * Last camera update built, overwritten by initMap and by every cameraChange overload.
     */
    private CameraUpdate camUpdate;
    /**
     * Zoom of the last onCameraChange callback. Until the first callback it keeps its default of
     * 0, which counts as below SWITCH_ZOOM_LEVEL, so setMarkerZoomLevel would show area markers.
     */
    private double zoomLevel;
    /**
     * Map handed over by onMapReady; null before that and again after onDestroy. Marker placement
     * and camera moves need it set.
     */
    private GoogleMap googleMap;
    /**
     * Inflated root view; setLabel, setBanner and the camera shift in authStationDetailListener
     * read from it.
     */
    private View mViewLayout;
    /**
     * Current home position. It starts at the fallback coordinates, and the initial-location
     * button and setRegistered replace it with the zone center when a zone is stored.
     */
    private LatLng defaultLocation;
    /**
     * Pixels cut from the reservation button icons in setReserveButtonStatus. A 48x48 icon becomes
     * 28x28 on the car button and 28x38 on the parking button, whose height loses only half (10).
     */
    private int paddingMargin = 20;
    /**
     * True from a station-marker tap until authStationDetailListener finishes with a map present.
     * While it is true, onMarkerClick ignores every tap and still reports it as consumed.
     */
    private boolean inProcess = false;

    /** 言語情報取得マネージャ */
    private LanguageManager languageManager = LanguageManager.getInstance();

    /** Google Analytics マネージャ */
    private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

    /** ステーションマップ */
    private Map<String, Station> stations;
    /** ステーションマーカーマップ */
    private Map<String, Marker> stationMarkers;
    /** エリアマーカーマップ */
    private Map<String, Marker> areaMarkers;

    /**
     * Icon shared by all area markers. It is created once in onMapReady before setRegistered runs,
     * because setAreaMarker assigns it to each area marker.
     */
    private BitmapDescriptor marker_area;
    /**
     * Listener for the filter toggle, built in initView.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    /**
     * コンストラクタ
     */
    public MapViewerFragment() {
    }

    /**
     * Puts both strings in the argument bundle so they survive the fragment being recreated by the
     * framework.
     */
    public static MapViewerFragment newInstance(String param1, String param2) {
        MapViewerFragment fragment = new MapViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public static, so each call to initView overwrites them with the latest instance's views.
     */
    public static ToggleButton filterToggleButton;
    public static RadioGroup filterIconGroup;

    /**
     * Copied from the arguments in onCreateView when arguments exist.
     */
    private String mParam1;
    private String mParam2;
    /**
     * Station behind the last tapped station marker. Its isSelect flag is what MarkerControler
     * reads to draw the selected icon.
     */
    private Station selected;
    /**
     * Marker last tapped. Its title is a station id, which getSelectedStationId and
     * stationInfoClose use to reach the Station.
     */
    private Marker selectedMarker;

    // UI パーツ
    private View filterBg;
    /**
     * Banner WebView; reset to null at the start of setBanner and set again only when the banner
     * is shown.
     */
    private WebView bannerView;
    private LinearLayout filterMenu;
    private LinearLayout stationInfoLayout;
    private ImageButton closeButton;
    private ImageButton presentLocationButton;
    private ImageButton initialLocationButton;

    /**
     * Filter options, one per radio. Each radio shares the click listener closeFilterArea, and the
     * group routes checked changes to onCheckedChanged.
     */
    private RadioButton radioOff;
    private RadioButton radioPcom;
    private RadioButton radioTcom;
    private RadioButton radioIroad;
    private RadioButton radioParking;

    /**
     * currentFilterIcon shows the icon of the active filter; the other icons sit beside their
     * radios and are hidden with them by showPcom, showTcom and showIroad.
     */
    private ImageView currentFilterIcon;
    private ImageView filterIconOff;
    private ImageView filterIconPcom;
    private ImageView filterIconTcom;
    private ImageView filterIconIroad;
    private ImageView filterIconParking;

    /**
     * Option labels, filled with translated text by setLabel.
     */
    private TextView labelOff;
    private TextView labelPcom;
    private TextView labelTcom;
    private TextView labelIroad;
    private TextView labelParking;

    /**
     * Location client: created in onCreate, connected in onStart, disconnected in onStop and
     * dropped in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest device location, from getLastLocation in onConnected and then from onLocationChanged.
     * It stays null until a fix arrives, and the location buttons skip camera moves while it is
     * null.
     */
    private Location mLocation;
    /**
     * High-accuracy request built in onConnected.
     */
    private LocationRequest mLocationRequest;

    /**
     * Last value passed to setRegistered; onStart (when logged out) and onMapReady pass it back in
     * to redo the reset.
     */
    private boolean isRegistered;
    /**
     * Created lazily in setRegistered on a logged-in pass. Every icon redraw calls it, so those
     * paths rely on that pass having run.
     */
    private MarkerControler markerControler;
    /**
     * Taken from the stored EV reservation in setRegistered and passed to every getMarkerIcon
     * call, so marker icons depend on it.
     */
    private boolean isUsing;
    /**
     * Last station detail JSON. setLabel redraws the panel from it, and it is set back to null
     * when drawing it throws.
     */
    private JSONObject mJson;
    /**
     * Parameters of the last filter request. Choosing Off does not clear them.
     */
    private String mSearchType;
    private String mCarType;

    // Download 関連
    private DownloadManager mDownloadManager;
    /**
     * Id of the pending PDF download, or -1 when none is pending. While it is not -1,
     * startPdfDownload returns at once; the receiver sets it back to -1 when the matching
     * completion arrives.
     */
    private long mDownloadId = -1;
    /**
     * URL of the last PDF requested; the receiver opens it directly when the download fails.
     */
    private String mPdfUrl;

    /**
     * Set through setMoveFragmentListener; setReservationStationInfo calls it when logged in.
     */
    private MainActivity.OmmsFragmentListener mMoveFragmentListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtils.d(TAG, "onAttach()");
    }

    /**
     * Creates the client only; it is connected in onStart and receives its callbacks on this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Maps の初期化
        MapsInitializer.initialize(this.getActivity());

        // Google Play Services の初期化
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Start at the fallback position until a zone is known.
        defaultLocation = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
    }

    /**
     * Inflates the layout and starts the asynchronous map request. googleMap is still null while
     * initView runs, so the view setup must not touch it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // レイアウトを inflate する
        mViewLayout = inflater.inflate(R.layout.fragment_map, null, false);
        // The map fragment is looked up by id after inflation, and getMapAsync later calls
        // onMapReady.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // initView runs after mViewLayout is assigned, because setLabel, which it calls, reads
        // mViewLayout.
        initView(mViewLayout);

        return mViewLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.d(TAG, "onActivityCreated()");
    }

    /**
     * When logged out, setRegistered is replayed to reset the filter UI and hide the login-only
     * buttons. The client is then connected if it is not already.
     */
    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d(TAG, "onStart()");

        if (!AppModel.isLogin(getActivity())) {
            setRegistered(isRegistered);
        }

        // Connecting leads to onConnected, which starts location updates.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Disconnects before the superclass stops, which also ends location updates for the client.
     */
    @Override
    public void onStop() {
        LogUtils.d(TAG, "onStop()");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Closes the station panel and any alert on each resume, so a panel or dialog left open when
     * the fragment paused is gone on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        stationInfoClose();
        dismissAlertDialog();

        LogUtils.d(TAG, "onResume()");
    }

    /**
     * Drops the client and the map so later callbacks find them null.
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
            googleMap = null;
        }
        // The receiver is registered only by startPdfDownload and unregistered when its download
        // completes. In any other state unregisterReceiver throws IllegalArgumentException, which
        // is ignored here.
        try {
            getActivity().unregisterReceiver(mDownloadReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered; nothing to release.
        }
        super.onDestroy();
    }

    /**
     * When the fragment is shown again, marker icons are redrawn with the selection kept and the
     * zoom rule reapplied.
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
     * Google Maps の初期表示設定
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Runs once the map exists. initMap installs the listeners and moves the camera, the area
        // icon is prepared before setRegistered places area markers, and setRegistered then places
        // markers for the current login state.
        googleMap = map;
        initMap();
        // Created only once; repeated calls reuse the same descriptor.
        if (marker_area == null) {
            marker_area = BitmapDescriptorFactory.fromResource(R.drawable.st_m);
        }
        setBanner(mViewLayout);
        // Repeats the login-state reset now that googleMap exists, so the markers and zone camera
        // move can be applied.
        setRegistered(isRegistered);
    }

    /**
     * GoogleMapの初期設定を行う.
     */
    public void initMap() {
        // MAP設定
        googleMap.setOnCameraChangeListener(this);
        // Both listeners are this fragment: onCameraChange swaps marker sets and onMarkerClick
        // handles taps.
        googleMap.setOnMarkerClickListener(this);
        // 現在地表示を有効化
        googleMap.setMyLocationEnabled(true);
        // Compass, location button, zoom controls, rotation and tilt are all turned off; the
        // layout's own present-location and initial-location buttons drive the camera instead.
        UiSettings settings = googleMap.getUiSettings();
        //コンパス表示
        settings.setCompassEnabled(false);
        //現在地ボタンを表示
        settings.setMyLocationButtonEnabled(false);
        // ズームボタンの有効化
        settings.setZoomControlsEnabled(false);
        // 地図の回転
        settings.setRotateGesturesEnabled(false);
        // 地図の傾き
        settings.setTiltGesturesEnabled(false);

        // moveCamera jumps without animation, unlike the cameraChange helpers, which animate.
        camUpdate = CameraUpdateFactory.newLatLngZoom(defaultLocation, INIT_ZOOM);
        googleMap.moveCamera(camUpdate);
    }

    /**
     * 画面部品の初期化.
     */
    public void initView(View v) {

        // The close and both location buttons go to onClick, which switches on the view id.
        closeButton = (ImageButton) v.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        presentLocationButton = (ImageButton) v.findViewById(R.id.present_location);
        presentLocationButton.setOnClickListener(this);

        initialLocationButton = (ImageButton) v.findViewById(R.id.initial_location);
        initialLocationButton.setOnClickListener(this);

        // The panel also goes to onClick, where its id has no case, so a tap on it falls to the
        // default branch and does nothing.
        stationInfoLayout = (LinearLayout) v.findViewById(R.id.station_info);
        stationInfoLayout.setOnClickListener(this);

        // 注） 既にチェックされている状態からはイベントが発生しないので注意！！
        currentFilterIcon = (ImageView) v.findViewById(R.id.toggle_icon);

        //フィルタボタン
        filterToggleButton = (ToggleButton) v.findViewById(R.id.map_filter_toggle);
        // Closes the station panel, then slides the filter menu and fades the backdrop in when
        // checked, or out when unchecked. Only the open path sends an analytics event. The
        // NullPointerException catch covers calls made before filterMenu and filterBg are
        // assigned, as when setChecked runs a few lines below.
        onCheckedChangeListener =  new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeVisibleStationInfoLayout(false);
                try {
                    if (isChecked) {
                        // フィルタメニューを表示
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                        Animation animFade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_300);
                        filterMenu.setVisibility(View.VISIBLE);
                        filterMenu.startAnimation(anim);

                        filterBg.setVisibility(View.VISIBLE);
                        filterBg.startAnimation(animFade);

                        // GA
                        googleAnalyticsManager.sendEventTracking(activity, "FilterButtonClicked", null);

                    } else {
                        // フィルタメニューを非表示
                        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                        Animation animFade = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_300);

                        filterMenu.startAnimation(anim);
                        filterMenu.setVisibility(View.GONE);

                        filterBg.startAnimation(animFade);
                        filterBg.setVisibility(View.GONE);
                    }
                } catch (NullPointerException e) {
                    // NULL参照例外は無視する
                }
            }
        };
        // The saved filter flag restores the toggle, then the flag is cleared whatever it was;
        // onCheckedChanged sets it again when a filter other than Off is checked.
        filterToggleButton.setOnCheckedChangeListener(onCheckedChangeListener);
        // setChecked calls the listener only when the state actually changes.
        filterToggleButton.setChecked(AppModel.isFiltered(getActivity()));
        // 一旦無条件に解除
        AppModel.setFiltered(getActivity(), false);

        // The backdrop also goes to onClick, where its id has no case, so tapping it does nothing.
        filterMenu = (LinearLayout) v.findViewById(R.id.filter_menu);
        filterBg = v.findViewById(R.id.alpha_bg);
        filterBg.setOnClickListener(this);

        filterIconOff = (ImageView) v.findViewById(R.id.icon_filter_off);
        filterIconPcom = (ImageView) v.findViewById(R.id.icon_filter_pcom);
        filterIconTcom = (ImageView) v.findViewById(R.id.icon_filter_tcom);
        filterIconIroad = (ImageView) v.findViewById(R.id.icon_filter_iroad);
        filterIconParking = (ImageView) v.findViewById(R.id.icon_filter_parking);

        labelOff = (TextView) v.findViewById(R.id.label_off);
        labelPcom = (TextView) v.findViewById(R.id.label_pcom);
        labelTcom = (TextView) v.findViewById(R.id.label_tcom);
        labelIroad = (TextView) v.findViewById(R.id.label_iroad);
        labelParking = (TextView) v.findViewById(R.id.label_parking);

        // setLabel needs the label views above, and it also redraws the panel from mJson, which is
        // still null on a fresh view.
        setLabel();

        // Checking a new option calls onCheckedChanged, while the click listener attached below
        // runs on every tap, including a tap on the option already checked, so the menu closes
        // either way.
        filterIconGroup = (RadioGroup) v.findViewById(R.id.filter_icon_group);
        filterIconGroup.setOnCheckedChangeListener(this);
        // An empty click listener makes the view clickable, so while it is visible it takes taps
        // that would otherwise reach the views under it.
        final View dummyView = v.findViewById(R.id.dummy_view);
        dummyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //絞り込みエリアを閉じる
        final OnClickListener closeFilterArea = new OnClickListener() {
            // Sends the filter analytics event under the filter screen name, then restores the
            // screen name that was current before. It then unchecks the toggle, whose listener
            // hides the menu, and shows the dummy view for 400 ms.
            @Override
            public void onClick(View v) {
                String oldScreenName = null;
                // 現在のスクリーン名を保持しておく
                oldScreenName = GoogleAnalyticsCnst.getCurrentScreenName();
                // 各画面で設定されているトラッカーを取得
                BaseApplication baseApplication = (BaseApplication) getActivity().getApplication();
                Tracker tracker = baseApplication.getDefaultTracker();
                // イベントはステーションフィルタのスクリーン名を使用
                tracker.setScreenName(GoogleAnalyticsCnst.getScreenName(
                        "StationFilter", false));
                Map<Integer,String> customDimension = new HashMap<>();
                // Custom dimension 14 gets one code per option. The codes for PC ("1"), TC ("3")
                // and iRoad ("2") match the car type that onCheckedChanged sends for those
                // options; Off sends "0" and Parking "101". An id with no case adds no dimension.
                switch (v.getId()) {
                    case R.id.radio_off:
                        // GA
                        customDimension.put(14, "0");
                        break;
                    case R.id.radio_pcom:
                        // GA
                        customDimension.put(14, "1");
                        break;
                    case R.id.radio_tcom:
                        // GA
                        customDimension.put(14, "3");
                        break;
                    case R.id.radio_iroad:
                        // GA
                        customDimension.put(14, "2");
                        break;
                    case R.id.radio_parking:
                        // GA
                        customDimension.put(14, "101");
                        break;
                }
                // GA
                googleAnalyticsManager.sendEventTracking(activity, "FilterButtonClicked", customDimension);
                // Restores the screen name saved at the top so later events keep the screen they
                // belong to.
                tracker.setScreenName(oldScreenName);
                // toggle button をオフ
                filterToggleButton.setChecked(false);

                // フィルタボタン押下時の画面タップ誤爆を抑えるため、ダミーViewを描画
                dummyView.setVisibility(View.VISIBLE);

                // 400ms後にdummyViewを消す
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dummyView.setVisibility(View.GONE);
                    }
                }, 400);
            }
        };

        // Each radio shares the same click handler; the filtering itself happens in
        // onCheckedChanged.
        radioOff = (RadioButton) v.findViewById(R.id.radio_off);
        radioOff.setOnClickListener(closeFilterArea);

        radioPcom = (RadioButton) v.findViewById(R.id.radio_pcom);
        radioPcom.setOnClickListener(closeFilterArea);

        radioTcom = (RadioButton) v.findViewById(R.id.radio_tcom);
        radioTcom.setOnClickListener(closeFilterArea);

        radioIroad = (RadioButton) v.findViewById(R.id.radio_iroad);
        radioIroad.setOnClickListener(closeFilterArea);

        radioParking = (RadioButton) v.findViewById(R.id.radio_parking);
        radioParking.setOnClickListener(closeFilterArea);

        // The filter icon, toggle and initial-location button are only for logged-in users;
        // setRegistered applies the same rule again on every login-state reset.
        if (AppModel.isLogin(getActivity())) {
            currentFilterIcon.setVisibility(View.VISIBLE);
            filterToggleButton.setVisibility(View.VISIBLE);
            initialLocationButton.setVisibility(View.VISIBLE);
        } else {
            currentFilterIcon.setVisibility(View.GONE);
            filterToggleButton.setVisibility(View.GONE);
            initialLocationButton.setVisibility(View.GONE);
        }
    }


    /**
     * ラベルに翻訳を設定.
     *
     */
    public void setLabel() {
        // フィルタメニューのタイトル
        TextView filterInfo = (TextView) mViewLayout.findViewById(R.id.filter_info);
        // Each label text comes from languageManager.getWord with a string resource as key, so the
        // text follows the language the manager selects.
        filterInfo.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.filter_info)));

        //フィルタメニューのオプション
        labelOff.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_filter_off)));
        labelPcom.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_filter_pcom)));
        labelTcom.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_filter_tcom)));
        labelIroad.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_filter_iroad)));
        labelParking.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_filter_parking)));

        // ステーションの説明文
        setStationDetailInfo(mJson);
    }

    /*
     * ステーション情報取得・設定
     */
    /**
     * 現在のステーション情報の取得
     */
    public Map<String, Station> getStations() {
        LogUtils.d(TAG, "getStations");
        return stations;
    }

    /**
     * ステーション情報の設定
     *
     * @param beforeStations
     */
    public void setStations(Map<String, Station> beforeStations) {
        // Only replaces the map reference; markers are not rebuilt until setStationMarker or a
        // redraw runs.
        LogUtils.d(TAG, "setStations");
        stations = beforeStations;
    }

    /**
     * 予約フィルター実行後に利用可能なステーション情報（マップ）を設定する
     *
     * @param availableStations 利用可能なステーション
     */
    public void setAvailableStations(List<AvailableStation> availableStations) {
        // Reloads the full station map from AppModel and copies availableService onto each station
        // whose id appears in the list. Ids missing from the map are skipped.
        LogUtils.d(TAG, "setAvailableStations");
        stations = AppModel.getAllStationMap(getActivity(), 3);

        for (int i = 0; i < availableStations.size(); i++) {
            String stationId = availableStations.get(i).stationId;
            Station availableStation = stations.get(stationId);
            if (availableStation != null) {
                availableStation.available = availableStations.get(i).availableService;
            }
        }
    }

    /**
     * 地図操作時の選択済みマーカーの有効無効を確認する
     */
    public boolean checkStationDetail() {
        // Rebuilds all station markers while keeping the open panel's station selected. The id is
        // read before setStationMarker runs, because rebuilding replaces the marker objects that
        // getSelectedStationId reads.
        boolean isStationName = false;
        LogUtils.d(TAG, "checkStationDetail");

        // Null when the panel is not visible, in which case only the rebuild and the zoom rule
        // run.
        String selectedStationId = getSelectedStationId();
        setStationMarker();
        setMarkerZoomLevel();

        // Returns true only when both the station and a new marker with its id are found; in that
        // case the new marker gets the selected icon. Every other path returns false.
        if (selectedStationId != null) {
            for (Station station : stations.values()) {
                if (station.stationId.equals(selectedStationId)) {
                    selected = station;
                    selected.isSelect = true;

                    for (Marker marker : stationMarkers.values()) {
                        if (marker.getTitle().equals(selectedStationId)) {
                            selectedMarker = marker;
                            selectedMarker.setIcon(markerControler.getMarkerIcon(selected, isUsing));
                            return true;
                        }
                    }
                    // The station exists but has no marker, so the panel is hidden.
                    stationInfoLayout.setVisibility(View.INVISIBLE);
                    return isStationName;
                }
            }
            // No station has the id any more, so the panel is hidden.
            stationInfoLayout.setVisibility(View.INVISIBLE);
        }
        return isStationName;
    }

    /**
     * stationInfoLayoutが表示されているとき、stationIdを返す
     * 表示されていないときはnullを返す
     *
     * @return
     */
    public String getSelectedStationId() {
        // The panel is made visible only by setStationDetail after a marker tap has set
        // selectedMarker, so a visible panel means selectedMarker is set.
        if (stationInfoLayout.getVisibility() == View.VISIBLE) {
            return selectedMarker.getTitle();
        } else {
            return null;
        }

    }

    /**
     * Last filter search type, kept even after Off is chosen.
     */
    public String getSearchType() {
        return mSearchType;
    }

    public String getCarType() {
        return mCarType;
    }

    /**
     * ステーションの詳細情報の表示
     */
    public void setStationDetailInfo(JSONObject json) {
        // A null JSON leaves the panel as it is. Any exception while filling it is logged and
        // resets mJson to null, which setStationDetail checks afterwards to report the failure.
        if (json != null) {
            try {
                mJson = json;
                StationDetail station = AppModel.getStationDetail(json, getActivity().getApplicationContext());

                // The station list is read only to find the serviceFlag of the selected marker's
                // station.
                List<Station> stationList = AppModel.getStationList(getActivity().getApplicationContext(), 3);

                // ステーション名
                TextView stationName = (TextView) getActivity().findViewById(R.id.station_name);
                // The name comes from the selected Station, not from the detail response.
                stationName.setText(selected.stationName);

                // 利用可能車両
                int stationStatusFlag = station.openingFlagToday;

                // Stays 0 when no station in the list has the selected marker's id, which counts
                // as the value that allows reservation.
                int serviceFlag = 0;
                for (int i = 0; i < stationList.size(); i++) {
                    Station chackStation = stationList.get(i);
                    if (chackStation.stationId.equals(selectedMarker.getTitle())) {
                        serviceFlag = chackStation.serviceFlag;
                        break;
                    }
                }

                TextView stationOrgTv = (TextView) getActivity().findViewById(R.id.ev_station_org);
                stationOrgTv.setOnClickListener(clickReserveEvOrgButtonListener);
                // The car button is enabled only when availableCar > 0, openingFlagToday == 1, the
                // user has no EV reservation and serviceFlag == 0. For example availableCar 2,
                // flag 1, no reservation and serviceFlag 0 shows "2" and enables it; availableCar
                // 0 shows the translated hyphen and disables it.
                int availableCar = station.availableCar;
                if (availableCar > 0) {
                    stationOrgTv.setText(convertAvailableMessage(availableCar, getActivity().getApplicationContext()));
                    // The same conditions gate the parking button below.
                    if (stationStatusFlag == 1 && !AppModel.hasEvReservation(getActivity()) && serviceFlag == 0) {
                        setReserveButtonStatus(stationOrgTv, true);
                    } else {
                        setReserveButtonStatus(stationOrgTv, false);
                    }
                } else {
                    stationOrgTv.setText(convertAvailableMessage(0, getActivity().getApplicationContext()));
                    setReserveButtonStatus(stationOrgTv, false);
                }

                // 駐車場
                TextView stationDstTv = (TextView) getActivity().findViewById(R.id.ev_station_dst);
                stationDstTv.setOnClickListener(clickReserveEvDstButtonListener);
                // Same rule as the car button, applied to free parking spaces.
                int parkingSpaceFree = station.parkingSpaceFree;
                if (parkingSpaceFree > 0) {
                    stationDstTv.setText(convertAvailableMessage(parkingSpaceFree, getActivity().getApplicationContext()));
                    if (stationStatusFlag == 1 && !AppModel.hasEvReservation(getActivity()) && serviceFlag == 0) {
                        setReserveButtonStatus(stationDstTv, true);
                    } else {
                        setReserveButtonStatus(stationDstTv, false);
                    }
                } else {
                    stationDstTv.setText(convertAvailableMessage(0, getActivity().getApplicationContext()));
                    setReserveButtonStatus(stationDstTv, false);
                }

                // Both buttons become visible whether they are enabled or not.
                stationOrgTv.setVisibility(View.VISIBLE);
                stationDstTv.setVisibility(View.VISIBLE);

                // ステーションのメッセージ
                TextView stationDescriptionPrefix = (TextView) getActivity().findViewById(R.id.station_description_prefix);
                TextView stationDescription = (TextView) getActivity().findViewById(R.id.station_description);
                TextView stationDescription2 = (TextView) getActivity().findViewById(R.id.station_description2);
                TextView stationDescription3 = (TextView) getActivity().findViewById(R.id.station_description3);
                TextView stationDescription4 = (TextView) getActivity().findViewById(R.id.station_description4);

                // Translated prefix shown before the opening-time lines.
                String stationInfoPrefix = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.station_opening_time_header));

                // ステーションリンクボタン
                TextView stationLink = (TextView) getActivity().findViewById(R.id.station_link_button);
                stationLink.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_station_link)));

                // Template with its placeholders still in place; the else branch below shows it as
                // is.
                String openingMessage = languageManager.getWord(getActivity().getApplicationContext(), station.openingMessageInfo.messageKey);

                // The extra lines are hidden first, so only as many as there are time slots come
                // back; the first line is always kept.
                stationDescription2.setVisibility(View.GONE);
                stationDescription3.setVisibility(View.GONE);
                stationDescription4.setVisibility(View.GONE);

                // ステーションメッセージの組み立て
                // ステータスが1、2以外か、メッセージが0件取得された場合はデフォルトメッセージを表示
                stationDescriptionPrefix.setText(stationInfoPrefix);
                // For each time slot i, the template is filled with the formatted start and end
                // and written to the i-th of four lines. Slots past index 3 fill no line. With
                // slots 09:00-12:00 and 13:00-00:00, two lines show, the second ending in 24:00.
                if ((station.openingFlagToday == 1 || station.openingFlagToday == 2) && station.openingMessageInfo.openingStartData.size() > 0) {
                    for (int i = 0; i < station.openingMessageInfo.openingStartData.size(); i++) {

                        String openingStartTime = DateUtils.formatDateHHmmOS(getActivity().getApplicationContext(), station.openingMessageInfo.openingStartData.get(i));
                        String openingEndTime = DateUtils.formatDateHHmmOS(getActivity().getApplicationContext(), station.openingMessageInfo.openingEndData.get(i));
                        // The raw end value "00:00" is shown as "24:00" instead of its formatted
                        // form.
                        if (station.openingMessageInfo.openingEndData.get(i).equals("00:00")) {
                            openingEndTime = "24:00";
                        }
                        openingMessage = languageManager.getWord(getActivity().getApplicationContext(), station.openingMessageInfo.messageKey);
                        openingMessage = openingMessage.replace("{%s1}", openingStartTime);
                        openingMessage = openingMessage.replace("{%s2}", openingEndTime);

                        switch (i) {
                            case 0:
                                stationDescription.setText(openingMessage);
                                break;
                            case 1:
                                stationDescription2.setText(openingMessage);
                                stationDescription2.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                stationDescription3.setText(openingMessage);
                                stationDescription3.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                stationDescription4.setText(openingMessage);
                                stationDescription4.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                } else {
                    stationDescription.setText(openingMessage);
                }

                // ステーションリンクボタンにリンクを設定
                stationLink.setOnClickListener(null);
                // An empty URL or the text "null" leaves the button without a listener; the return
                // ends the method because nothing follows in the try.
                if (!TextUtils.isEmpty(station.url)) {
                    final String message = station.url;
                    //リンクがない場合はボタン押下無効
                    //空文字の時
                    if (TextUtils.isEmpty(message) || message.equals("null")) {
                        return;
                    }
                    stationLink.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;
                            // The MIME type is guessed from the URL's extension. A PDF is
                            // downloaded; anything else opens in a web view activity, and API
                            // level 19 uses XWalkViewActivity instead.
                            String mimeType = getMimeType(message);
                            LogUtils.d(TAG, "mimeType=" + mimeType);

                            if (mimeType != null && mimeType.equalsIgnoreCase("application/pdf")) {
                                startPdfDownload(message);
                            } else {
                                if(Build.VERSION.SDK_INT == 19){
                                    intent =  new Intent(getActivity(), XWalkViewActivity.class);
                                }else{
                                    intent = new Intent(getActivity(), WebViewActivity.class);
                                }
                                intent.putExtra("URL", message);
                                startActivity(intent);
                            }

                            // Custom dimension 7 carries the station id in each station-related
                            // event.
                            Map<Integer,String> customDimension = new HashMap<>();
                            customDimension.put(7, selected.stationId);
                            googleAnalyticsManager.sendEventTracking(activity, "StationInformationClicked", customDimension);
                        }
                    });
                }
            } catch (Exception e) {
                // Resetting mJson marks the draw as failed for setStationDetail.
                LogUtils.printStackTrace(TAG, e);
                mJson = null;
            }
        }
    }

    /**
     * メインでステーションデータを変更する場合、本画面にあるstations情報も変更する必要があるため、
     * このメソッド内でDBのデータを最新化する。
     */
    public void reloadSelectedStationData() {
        // Replaces the map with fresh Station objects. Existing markers keep their station ids as
        // titles, but selected still points at an object from the old map.
        stations = new HashMap<>();
        stations = AppModel.getAllStationMap(getActivity(), 3);
    }

    /**
     * バナーの表示.
     *
     * @param v
     */
    public void setBanner(View v) {
        // Holds the fallback banner address, used when the banner is enabled without its own URL.
        bannerView = null;
        boolean visible = false;
        String url = "http://www.banner-portal.example/portal/bnr2.html";

        // Logged-in users take the banner setting from the zone configuration; logged-out users
        // take it from the global configuration's division settings. A missing config or setting
        // hides the banner.
        if (AppModel.isLogin(getActivity())) {
            ZoneConfiguration config = AppModel.getZoneConfigurationData(getActivity());

            if (config != null && config.bannerSetting != null) {
                if (config.bannerSetting.visible) {
                    // バナー表示
                    if (config.bannerSetting.url != null && !config.bannerSetting.url.isEmpty()) {
                        url = config.bannerSetting.url;
                    }
                    visible = true;
                }
            }
        } else {
            // The null chain guards against a configuration that has not been stored yet.
            GlobalConfiguration config = AppModel.getGlobalConfiguration(getActivity());

            if (config == null || config.divisionSettings == null || config.divisionSettings.bannerSetting == null) {
                // DBが最初から空の時にNullPointer解消
                visible = false;
            } else if (config.divisionSettings.bannerSetting.visible) {
                // バナー表示
                if (config.divisionSettings.bannerSetting.url != null && !config.divisionSettings.bannerSetting.url.isEmpty()) {
                    url = config.divisionSettings.bannerSetting.url;
                }
                visible = true;
            }
        }

        // バナー領域を表示する
        if (visible) {
            // バナー領域のレイアウトを表示状態に変更
            v.findViewById(R.id.banner_area).setVisibility(View.VISIBLE);

            // バナーのWebViewの設定
            bannerView = (WebView) v.findViewById(R.id.banner);
            bannerView.getSettings().setJavaScriptEnabled(true);     // JavaScriptオンに変更
            bannerView.setVerticalScrollBarEnabled(false);           // 縦スクロールバーを消す
            bannerView.setHorizontalScrollBarEnabled(false);         // 横スクロールバーを消す
            bannerView.getSettings().setBuiltInZoomControls(false);  // ピンチ操作を無効にする
            bannerView.getSettings().setAppCacheEnabled(false);      // キャッシュを無効にする
            bannerView.setVerticalScrollbarOverlay(true);            // スクロールバーをコンテンツ上に重ねる

            // URLの読み込み
            bannerView.loadUrl(url);

            // バナー表示時のマップレイアウト対応
            ViewGroup.LayoutParams lp = v.findViewById(R.id.map).getLayoutParams();
            // Margins are set in pixels; the map's bottom margin becomes 50 so the banner does not
            // cover it.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, 50);
            v.findViewById(R.id.map).setLayoutParams(mlp);



        } else {
            // バナー領域を非表示に
            v.findViewById(R.id.banner_area).setVisibility(View.GONE);

            // マップレイアウトをもとに戻す
            ViewGroup.LayoutParams lp = v.findViewById(R.id.map).getLayoutParams();
            // Without a banner the bottom margin returns to 0.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, 0);
            v.findViewById(R.id.map).setLayoutParams(mlp);
        }
    }

    /**
     * ステーションマーカーの配置
     */
    public void setStationMarker() {
        // Does nothing when logged out. Otherwise it removes the old markers and adds one per
        // station, keyed and titled by station id, using the icon MarkerControler picks from the
        // Station and isUsing. It needs stations, markerControler and googleMap to be set.
        if (AppModel.isLogin(getActivity())) {
            removeStationMarker();

            // New markers start visible; callers run setMarkerZoomLevel or redrawMarker afterwards
            // to apply the zoom rule.
            stationMarkers = new HashMap<String, Marker>();

            Station station;
            Set<String> staIds = stations.keySet();
            for (String staId : staIds) {
                station = stations.get(staId);

                MarkerOptions markerOption = new MarkerOptions();
                // The title is the station id, which onMarkerClick, getSelectedStationId and
                // stationInfoClose use to look up the Station.
                markerOption.title(staId);
                markerOption.position(new LatLng(station.stationLat, station.stationLng));
                markerOption.icon(markerControler.getMarkerIcon(station, isUsing));

                stationMarkers.put(staId, googleMap.addMarker(markerOption));
            }
        }
    }

    private void removeStationMarker() {
        // Removes the markers from the map, then nulls the field, so later hide and show calls
        // skip it.
        removeMarker(stationMarkers);
        stationMarkers = null;
    }

    /**
     * エリアマーカーを配置
     */
    private void setAreaMarker() {
        // Does nothing when logged out. Otherwise it adds one marker per area of the stored zone,
        // keyed and titled by area name, with the shared area icon.
        if (AppModel.isLogin(getActivity())) {
            removeAreaMarker();

            areaMarkers = new HashMap<String, Marker>();

            Zone zone = AppModel.getZoneInfo(getActivity());
            // onMarkerClick finds the Area again by comparing its name with the marker title.
            List<Area> areaList = zone.areaList;
            for (Area area : areaList) {
                MarkerOptions markerOption = new MarkerOptions();
                markerOption.title(area.areaName);
                markerOption.position(new LatLng(area.areaLat, area.areaLng));
                markerOption.icon(marker_area);

                areaMarkers.put(area.areaName, googleMap.addMarker(markerOption));
            }
        }
    }

    private void removeAreaMarker() {
        removeMarker(areaMarkers);
        areaMarkers = null;
    }

    /*
     * 画面スイッチの際のイベント通知を受ける
     */
    public void setMoveFragmentListener(MainActivity.OmmsFragmentListener listener) {
        // Called by the hosting activity; setReservationStationInfo needs it set before a
        // reservation button is tapped.
        mMoveFragmentListener = listener;
    }

    /*
     * ボタンクリックリスナー
     */
    @Override
    public void onClick(View view) {
        // Handles the close and location buttons; the panel and backdrop ids fall to default.
        switch (view.getId()) {
            // Closing reverts the selected marker's icon, then logs the station with dimension 7.
            // selected is the station whose panel was open.
            case R.id.close_button:
                stationInfoClose();
                Map<Integer, String> customDimension = new HashMap<>();
                customDimension.put(7, selected.stationId);
                googleAnalyticsManager.sendEventTracking(activity,
                        "StationPopupClosed", customDimension);
                break;
            case R.id.present_location:
                //GPS利用設定
                if (mGoogleApiClient.isConnected()) {
                    // The camera moves only when the client is connected and a location has
                    // arrived; it keeps the current zoom. The analytics event below is sent only
                    // when logged in.
                    if(mLocation != null) {
                        cameraChange(googleMap, new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                    }
                }
                if (AppModel.isLogin(getActivity().getApplicationContext())) {
                    googleAnalyticsManager.sendEventTracking(activity, "CurrentPlace", null);
                }
                break;
            case R.id.initial_location:
                //ログイン済みの場合はゾーン情報を初期地点にする
                Zone zone = AppModel.getZoneInfo(getActivity());

                // With a stored zone, the camera goes to the zone center at the zone's map level;
                // without one it goes to the fallback position and keeps the current zoom.
                if (zone != null) {
                    defaultLocation = new LatLng(zone.zoneLat, zone.zoneLng);
                    cameraChange(googleMap, defaultLocation, Float.valueOf(zone.mapLevel));
                } else {
                    defaultLocation = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
                    cameraChange(googleMap, defaultLocation);
                }
                googleAnalyticsManager.sendEventTracking(activity, "HomePlace", null);
                break;
            default:
                break;
        }
    }

    /**
     * ズームレベルに応じてステーションマーカーとエリアマーカーを切り替える
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        // Stores the zoom so setMarkerZoomLevel and onMarkerClick can use it later. For example,
        // zoom 13.1 hides area markers and shows station markers; 11.0 does the reverse.
        zoomLevel = position.zoom;
        LogUtils.d("CameraZoom", String.valueOf(position.zoom));

        // showMarker keeps markers hidden when logged out, so logged-out users see neither set.
        if (position.zoom < SWITCH_ZOOM_LEVEL) {
            hideMarker(stationMarkers);
            showMarker(areaMarkers);
        } else {
            hideMarker(areaMarkers);
            showMarker(stationMarkers);
        }
    }

    /**
     * マーカーのクリックイベント
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Ignores taps while a detail request is running. At or above SWITCH_ZOOM_LEVEL only
        // station markers are visible, so a tap there is taken as a station tap; below it the tap
        // is taken as an area tap.
        if (!inProcess) {

            // From SWITCH_ZOOM_LEVEL up, where onCameraChange shows station markers, a tap is a
            // station-marker tap.
            if (SWITCH_ZOOM_LEVEL <= zoomLevel) {
                /*
                 * ステーションマーカーをクリック時
                 */

                inProcess = true;

                // Progress stays up until setStationDetail dismisses it.
                showProgress();

                // Treated as the same marker when nothing was selected before.
                boolean isSame = true;

                if (selectedMarker != null) {
                    isSame = selectedMarker.equals(marker);
                }

                // 0 is View.VISIBLE. When another marker's panel is open, that station is
                // deselected and its icon redrawn before the new one is marked.
                if (!isSame && stationInfoLayout.getVisibility() == 0) {
                    // 選択済みマーカーが有効の時は以前選択済みマーカーを非選択に
                    selected = stations.get(selectedMarker.getTitle());
                    selected.isSelect = false;
                    selectedMarker.setIcon(markerControler.getMarkerIcon(selected, isUsing));
                    selected = stations.get(marker.getTitle());
                    selected.isSelect = true;
                    marker.setIcon(markerControler.getMarkerIcon(selected, isUsing));
                } else {
                    // Same marker, or no panel open: only the tapped station is marked selected.
                    selected = stations.get(marker.getTitle());
                    selected.isSelect = true;
                    marker.setIcon(markerControler.getMarkerIcon(selected, isUsing));
                }

                // Set before the request, because the detail listener reads it for the camera
                // shift and the panel lookup.
                selectedMarker = marker;

                Map<Integer, String> customDimension = new HashMap<>();
                customDimension.put(7, selected.stationId);
                googleAnalyticsManager.sendEventTracking(activity,
                        "StationIconClicked", customDimension);
                // Station id and zone id arrive as param[0] and param[1] in
                // authStationDetailListener.doInBackground.
                ServiceTask task = new ServiceTask(authStationDetailListener, getActivity());
                task.execute(marker.getTitle(), AppModel.getZoneId(getActivity()));
            } else {
                /*
                 * エリアマーカーをクリック時
                 */
                float zoomLevel = DEFAULT_ZOOM;
                // The local zoomLevel is separate from the field. It takes the matching area's map
                // level, or DEFAULT_ZOOM when no name matches. For an area with map level 15 the
                // camera zooms to 15 on the marker, and onCameraChange then switches to station
                // markers.
                String areaMarkerTitle = marker.getTitle();
                Map<Integer, String> customDimension = new HashMap<>();

                // Custom dimension 6 gets the area id, and only when an area matches.
                Zone zone = AppModel.getZoneInfo(getActivity());
                List<Area> areaList = zone.areaList;
                for (Area area : areaList) {
                    if (area.areaName.equals(areaMarkerTitle)) {
                        zoomLevel = area.mapLevel;
                        customDimension.put(6, String.valueOf(area.areaId));
                        break;
                    }
                }

                // Animates to the tapped marker at the chosen zoom.
                cameraChange(googleMap, marker.getPosition(), zoomLevel);

                googleAnalyticsManager.sendEventTracking(activity, "AreaIconClicked", customDimension);
            }
        }

        // Returning true consumes the tap, so the map skips its default marker behaviour of
        // centering and showing an info window.
        return true;
    }

    /**
     * ラジオボタントリガ（カテゴリ変更トリガ）
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The radio is found through the activity's views, and nothing happens unless it is now
        // checked. Off clears the filter flag and redraws icons from the current Station data
        // without a request. Each other option sets the flag, swaps the current icon and requests
        // the filtered list with its search and car type.
        RadioButton radio = (RadioButton) getActivity().findViewById(checkedId);
        if (radio.isChecked()) {
            switch (checkedId) {
                case R.id.radio_off:
                    // フィルタを解除
                    AppModel.setFiltered(getActivity(), false);
                    currentFilterIcon.setImageResource(R.drawable.icon_filter_off);
                    // フィルタをかけないマーカーを再描画
                    clearMarker();
                    break;
                case R.id.radio_pcom:
                    // フィルタ中
                    AppModel.setFiltered(getActivity(), true);
                    currentFilterIcon.setImageResource(R.drawable.icon_filter_coms);
                    // searchType "1", carType "1"
                    drawFilteredMarker("1", "1");
                    break;
                case R.id.radio_tcom:
                    // フィルタ中
                    AppModel.setFiltered(getActivity(), true);
                    currentFilterIcon.setImageResource(R.drawable.icon_filter_tcom);
                    // searchType "1", carType "3"
                    drawFilteredMarker("1", "3");
                    break;
                case R.id.radio_iroad:
                    // フィルタ中
                    AppModel.setFiltered(getActivity(), true);
                    currentFilterIcon.setImageResource(R.drawable.icon_filter_iroad);
                    // searchType "1", carType "2"
                    drawFilteredMarker("1", "2");
                    break;
                case R.id.radio_parking:
                    // フィルタ中
                    AppModel.setFiltered(getActivity(), true);
                    currentFilterIcon.setImageResource(R.drawable.icon_filter_parking);
                    // searchType "0", carType "0"
                    drawFilteredMarker("0", "0");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * ステーションフィルター実行
     *
     * @param searchType
     * @param carType
     */
    private void drawFilteredMarker(String searchType, String carType) {
        // Progress is dismissed in filterStationsListener.onPostExecute. The selected station is
        // deselected first, so the later icon redraw shows no selection.
        showProgress();

        mSearchType = searchType;
        mCarType = carType;
        // The Station is found again through the selected marker's title rather than by reusing
        // selected.
        if (selected != null) {
            selected = stations.get(selectedMarker.getTitle());
            selected.isSelect = false;
        }

        // The two values become params[0] and params[1] in filterStationsListener.doInBackground.
        ServiceTask task = new ServiceTask(filterStationsListener, getActivity());
        // The parameters are search type, then car type, matching params[0] and params[1] in
        // filterStationsListener.
        task.execute(searchType, carType);
    }

    /**
     * マーカーのクリア
     */
    private void clearMarker() {
        // Redraws each station marker's icon from its Station as it stands now.
        Marker marker;
        Station station;
        Set<String> keys = stationMarkers.keySet();
        for (String key : keys) {
            marker = stationMarkers.get(key);
            station = stations.get(key);
            marker.setIcon(markerControler.getMarkerIcon(station, isUsing));
            // Putting an existing key back only replaces a value, which is not a structural
            // change, so iterating keySet at the same time is allowed.
            stationMarkers.put(key, marker);
        }
    }

    /**
     * Animates to the given zoom and keeps the current target.
     */
    public void cameraChange(GoogleMap gMap, float zoom) {
        camUpdate = CameraUpdateFactory.zoomTo(zoom);
        gMap.animateCamera(camUpdate);
    }

    /**
     * Animates to the given position and zoom together.
     */
    public void cameraChange(GoogleMap gMap, LatLng latLng, float zoom) {
        camUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        gMap.animateCamera(camUpdate);
    }

    /**
     * Animates to the given position and keeps the current zoom.
     */
    public void cameraChange(GoogleMap gMap, LatLng latLng) {
        camUpdate = CameraUpdateFactory.newLatLng(latLng);
        gMap.animateCamera(camUpdate);
    }

    /**
     * Hides and then removes each marker, ignoring IllegalArgumentException from markers that
     * cannot be removed, then empties the map. A null map is skipped.
     */
    private void removeMarker(Map<String, Marker> map) {
        if (map != null) {
            Set<String> keys = map.keySet();
            if (keys != null && !keys.isEmpty()) {
                for (String key : keys) {
                    if (key != null && map.get(key) != null) {
                        // Hiding first means a marker whose remove throws is still left invisible.
                        map.get(key).setVisible(false);
                        LogUtils.d(TAG, "removeMarker=" + map.get(key).getTitle() + ", " + map.get(key).isVisible());
                        try {
                            map.get(key).remove();
                        } catch (IllegalArgumentException e) {
                            // リサイクル済みのマーカーは削除できないため例外は無視する
                            LogUtils.w(TAG, "マーカーがリサイクルされているのでエラーは無視");
                        }
                    }
                }
            }
            // Callers null their field right after this call.
            map.clear();
        }
    }

    /**
     * Only hides; markers stay on the map and in the collection so showMarker can bring them back.
     */
    private void hideMarker(Map<String, Marker> map) {
        if (map != null) {
            Set<String> keys = map.keySet();
            if (keys != null && !keys.isEmpty()) {
                for (String key : keys) {
                    if (key != null && map.get(key) != null) {
                        map.get(key).setVisible(false);
                        LogUtils.d(TAG, "hideMaker=" + map.get(key).getTitle() + ", " + map.get(key).isVisible());
                    }
                }
            }
        }
    }

    /**
     * When logged in, the markers become visible; when logged out, the same call hides them
     * instead.
     */
    private void showMarker(Map<String, Marker> map) {
        if (AppModel.isLogin(getActivity())) {
            if (map != null) {
                Set<String> keys = map.keySet();
                if (keys != null && !keys.isEmpty()) {
                    for (String key : keys) {
                        if (key != null && map.get(key) != null) {
                            map.get(key).setVisible(true);
                            LogUtils.d(TAG, "showMarker=" + map.get(key).getTitle() + ", " + map.get(key).isVisible());
                        }
                    }
                }
            }
        } else {
            if (map != null) {
                Set<String> keys = map.keySet();
                if (keys != null && !keys.isEmpty()) {
                    for (String key : keys) {
                        if (key != null && map.get(key) != null) {
                            map.get(key).setVisible(false);
                            LogUtils.d(TAG, "showMarker=" + map.get(key).getTitle() + ", " + map.get(key).isVisible());
                        }
                    }
                }
            }
        }
    }

    /**
     * マーカーの色情報を再設定しつつ、現時点のズームレベルに応じてマーカーの表示/非表示を行う
     */
    private void redrawMarker(boolean initSelect) {
        // Does nothing when logged out. With initSelect true every station's isSelect is cleared
        // before its icon is redrawn (setRegistered); with false the selection is kept
        // (onHiddenChanged). The zoom rule runs afterwards.
        if (AppModel.isLogin(getActivity())) {

            // ステーションマーカー再描画
            if (stationMarkers != null) {
                Set<String> keys = stationMarkers.keySet();
                if (keys != null && !keys.isEmpty()) {
                    Marker marker;
                    Station station;
                    for (String key : keys) {
                        marker = stationMarkers.get(key);
                        station = stations.get(key);
                        // This needs a Station for every marker key, which holds while the markers
                        // were built from the current stations map.
                        if (initSelect) {
                            station.isSelect = false;
                        }
                        marker.setIcon(markerControler.getMarkerIcon(station, isUsing));
                        stationMarkers.put(key, marker);
                    }
                }
            }

            // 現時点のズームレベルに応じて、マーカーの表示/非表示を行う
            setMarkerZoomLevel();
        }
    }

    /**
     * 現時点のズームレベルに応じて、マーカーの表示/非表示を行う
     */
    private void setMarkerZoomLevel() {
        // Same rule as onCameraChange, but using the stored zoom rather than a fresh camera
        // position.
        LogUtils.d(TAG, "CameraZoom=" + zoomLevel);
        if (zoomLevel < SWITCH_ZOOM_LEVEL) {
            hideMarker(stationMarkers);
            showMarker(areaMarkers);
        } else {
            hideMarker(areaMarkers);
            showMarker(stationMarkers);
        }
    }

    /**
     * Closing also reverts the selected marker's icon; opening only changes visibility.
     */
    private void changeVisibleStationInfoLayout(boolean visible) {
        if (visible) {
            stationInfoLayout.setVisibility(View.VISIBLE);
        } else {
            stationInfoClose();
        }
    }

    /**
     * Zero becomes the translated hyphen word; any other count becomes its digits, so 3 gives "3".
     * Callers pass 0 for counts that are not positive.
     */
    private static String convertAvailableMessage(int available, Context context) {
        LanguageManager languageManager = LanguageManager.getInstance();
        String message;
        if (available == 0) {
            message = languageManager.getWord(context, context.getString(R.string.label_hyphen));
        } else {
            message = String.valueOf(available);
        }
        return message;
    }

    /**
     * 登録完了時のイベント通知を受け取るメソッド
     */
    public void setRegistered(boolean isRegistered) {
        // Resets the screen for the current login state. Any exception in the sequence is logged
        // and stops the remaining steps, including setBanner at the end.
        LogUtils.d(TAG, "setRegistered(" + isRegistered + ")");
        this.isRegistered = isRegistered;

         try {

            // The panel closes first so no station stays selected across the change.
            changeVisibleStationInfoLayout(false);

            // The toggle closes the menu, and checking Off calls onCheckedChanged, which redraws
            // icons over the existing station markers.
            filterToggleButton.setChecked(false);
            radioOff.setChecked(true);
            AppModel.setFiltered(getActivity(), false);
            currentFilterIcon.setImageResource(R.drawable.icon_filter_off);
            currentFilterIcon.setVisibility(View.VISIBLE);

            if (AppModel.isLogin(getActivity())) {

                // Fresh station data from AppModel, so the markers below reflect stored state.
                stations = new HashMap<String, Station>();
                stations = AppModel.getAllStationMap(getActivity(), 3);
                // Created once and reused on later calls.
                if (markerControler == null) {
                    markerControler = new MarkerControler(getActivity());
                }

                // Without a stored zone the camera stays where it is.
                Zone zone = AppModel.getZoneInfo(getActivity());
                if (zone != null) {
                    defaultLocation = new LatLng(zone.zoneLat, zone.zoneLng);
                    cameraChange(googleMap, defaultLocation, Float.valueOf(zone.mapLevel));
                }

                // Without a stored reservation, isUsing keeps its previous value.
                Reservation reservation = AppModel.getEvReserveInfo(getActivity());
                if (reservation != null) {
                    this.isUsing = reservation.isUsing;
                }

                // Station markers then area markers; redrawMarker at the end applies the zoom rule
                // to both.
                setStationMarker();
                setAreaMarker();

                currentFilterIcon.setVisibility(View.VISIBLE);
                filterToggleButton.setVisibility(View.VISIBLE);
                initialLocationButton.setVisibility(View.VISIBLE);

                User user = AppModel.getUserData(getActivity());

                // Each flag value 0 shows the matching filter option; any other value hides it.
                showPcom(user.pcomEnable);
                showTcom(user.tcomEnable);

                // For zone id "1", showIroad(1) hides the iRoad option whatever the user flag
                // says.
                if (AppModel.getZoneId(getActivity()).equals("1")) {
                    showIroad(1);
                } else {
                    showIroad(user.iroadEnable);
                }

                // true clears every station's selection flag before the redraw.
                redrawMarker(true);
            } else {
                // After logout no markers remain, and the selected marker is removed as well.
                removeStationMarker();
                removeAreaMarker();

                // The field is cleared so later icon reverts skip it.
                if (selectedMarker != null) {
                    selectedMarker.remove();
                    selectedMarker = null;
                }

                currentFilterIcon.setVisibility(View.GONE);
                filterToggleButton.setVisibility(View.GONE);
                initialLocationButton.setVisibility(View.GONE);

                // When logged out, the camera goes to the last known device location at INIT_ZOOM,
                // once a location and the map are available.
                if (mLocation != null && googleMap != null) {
                    cameraChange(googleMap, new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), INIT_ZOOM);
                }
            }
            // The banner rule depends on login state, so it is reapplied after each change.
            setBanner(mViewLayout);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * フィルターアイコン　アイロードの表示/非表示
     */
    private void showIroad(int enable) {
        // 0 shows the iRoad radio, icon and label together; any other value hides all three.
        // showTcom and showPcom below follow the same rule.
        LogUtils.d(TAG, "showIroad(" + enable + ")");
        if (enable == 0) {
            radioIroad.setVisibility(View.VISIBLE);
            filterIconIroad.setVisibility(View.VISIBLE);
            labelIroad.setVisibility(View.VISIBLE);
        } else {
            radioIroad.setVisibility(View.GONE);
            filterIconIroad.setVisibility(View.GONE);
            labelIroad.setVisibility(View.GONE);
        }
    }

    /**
     * フィルターアイコン　TCの表示/非表示
     */
    private void showTcom(int enable) {
        // Same rule as showIroad for the TC option.
        LogUtils.d(TAG, "showTcom(" + enable + ")");
        if (enable == 0) {
            radioTcom.setVisibility(View.VISIBLE);
            filterIconTcom.setVisibility(View.VISIBLE);
            labelTcom.setVisibility(View.VISIBLE);
        } else {
            radioTcom.setVisibility(View.GONE);
            filterIconTcom.setVisibility(View.GONE);
            labelTcom.setVisibility(View.GONE);
        }
    }

    /**
     * フィルターアイコン　PCの表示/非表示
     */
    private void showPcom(int enable) {
        // Same rule as showIroad for the PC option.
        LogUtils.d(TAG, "showPcom(" + enable + ")");
        if (enable == 0) {
            radioPcom.setVisibility(View.VISIBLE);
            filterIconPcom.setVisibility(View.VISIBLE);
            labelPcom.setVisibility(View.VISIBLE);
        } else {
            radioPcom.setVisibility(View.GONE);
            filterIconPcom.setVisibility(View.GONE);
            labelPcom.setVisibility(View.GONE);
        }
    }

    /**
     * ステーション選択状態解除
     */
    private void stationInfoClose() {
        // Uses INVISIBLE; getSelectedStationId and isMapViewLock treat anything other than VISIBLE
        // as closed. The last selected station is then deselected and its marker icon redrawn.
        stationInfoLayout.setVisibility(View.INVISIBLE);
        // selectedMarker stays set after closing, so a later close reverts the same marker again.
        if (selectedMarker != null) {
            selected = stations.get(selectedMarker.getTitle());
            selected.isSelect = false;
            selectedMarker.setIcon(markerControler.getMarkerIcon(selected, isUsing));
        }
    }


    /**
     * 地図がロックされているか
     *
     * @return true:ロック false:非ロック
     */
    public boolean isMapViewLock() {
        // True only while the station panel is visible; false before initView has found the panel.
        boolean ret = false;
        // ステーション詳細表示時
        if (stationInfoLayout != null) {
            switch (stationInfoLayout.getVisibility()) {
                case View.VISIBLE:
                    //操作ロック
                    ret = true;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }



    /**
     * pdfファイルを開く
     *
     * @param url
     */
    private void startPdfDownload(String url) {
        // Downloads one PDF at a time into the app's external Downloads folder and opens it when
        // the receiver hears of completion. If that folder cannot be made, the URL is handed
        // straight to a viewer instead. Any exception is logged and nothing else happens.
        LogUtils.d(TAG, "startPdfDownload()");
        // A download is already pending, so this tap is ignored.
        if (mDownloadId != -1) {
            LogUtils.d(TAG, "ダウンロード中");
            return;
        }
        try {
            mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            // The URL is kept for the receiver's failure path.
            Uri uri = Uri.parse(url);
            // PDFのURLを保持
            mPdfUrl = url;

            // ファイル名
            File tmp = new File(uri.getPath());
            // The file name is the last path segment; the path /docs/guide.pdf gives guide.pdf.
            String name = tmp.getName();

            // ダウンロード状態の検索条件
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterByStatus(DownloadManager.STATUS_FAILED);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

            // /Android/Data/<PackageName>/files/Download
            File dlDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // フォルダがない場合は作成
            if (!dlDir.exists()) {
                // A failed mkdirs is only logged; the exists check below then takes the
                // direct-open branch.
                if (!dlDir.mkdirs()) {
                    LogUtils.d(TAG, "フォルダ作成失敗[" + dlDir.getPath() + "]");
                }
            }

            // With the folder in place, the download goes there.
            if (dlDir.exists()) {
                // ダウンロードファイル（以前ダウンロードした場合は削除）
                File dlFile = new File(dlDir, name);
                // An earlier copy with the same name is deleted before the new download is
                // enqueued.
                if(dlFile.exists()){
                    dlFile.delete();
                }
                // リクエストを作成
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Saved under the same name in the app's Downloads folder, over Wi-Fi or mobile
                // data, with a visible notification.
                request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, name);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);

                // ダウンロード開始
                getActivity().registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                // The receiver is registered before enqueueing so it is listening when the
                // completion broadcast arrives.
                mDownloadId = mDownloadManager.enqueue(request);
                // Progress shows only for a real id; the receiver dismisses it.
                if (mDownloadId != -1) {
                    showProgress();
                }
            } else {
                // Without a folder, the URL is opened with its guessed type. If no app accepts
                // that, it is retried without a type, and only then is an error dialog shown.
                String mimeType = getMimeType(url);
                Intent intentPdf = new Intent(Intent.ACTION_VIEW);
                intentPdf.setDataAndType(uri, mimeType);
                try {
                    startActivity(intentPdf);
                } catch (ActivityNotFoundException e) {
                    // The untyped intent lets any app that handles the URL itself take it.
                    try {
                        Intent intentPdf1 = new Intent(Intent.ACTION_VIEW);
                        intentPdf1.setData(uri);
                        startActivity(intentPdf1);
                    } catch (ActivityNotFoundException e1) {
                        LogUtils.printStackTrace(TAG, e1);
                        alertDialog = AlertManager.showErrorDialog(getActivity(),
                                languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.error_app_pdf)),
                                negativeButtonClickListener);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }

    }

    /**
     * 拡張子からMimetypeを取得します。
     *
     * @param filePath
     * @return
     */
    public static String getMimeType(String filePath) {
        // Takes the text after the last dot when that dot is not at index 0 and maps it through
        // MimeTypeMap. For example, "a/b/guide.pdf" gives "pdf" and then "application/pdf". No
        // dot, or only a leading one, gives null.
        String extension = null;
        String mimeType = null;
        int index = filePath.lastIndexOf(".");

        // Everything after the dot counts, so a query string stays part of the extension.
        if (index > 0) {
            extension = filePath.substring(index + 1);
        }

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // A null extension returns null without a lookup.
        if (extension != null) {
            mimeType = mime.getMimeTypeFromExtension(extension);
        }

        return mimeType;
    }

    private void setReservationStationInfo(String stationId) {

        // Starts the use screen with the same station as origin and destination.
        Bundle bundle = new Bundle();

        // kind 100 is the value the use screen receives for a station chosen from the map.
        bundle.putInt("kind", 100);
        bundle.putString("station_org", stationId);
        bundle.putString("station_dst", stationId);

        // Logged-out users only get a log line.
        if (AppModel.isLogin(getActivity())) {
            mMoveFragmentListener.onMoveUseFragment(bundle);
        } else {
            LogUtils.d(TAG, "ログインに遷移したいけど未実装！！！");
        }
    }

    private void setReserveButtonStatus(TextView view, boolean enable) {
        // Disabled: not clickable, disabled background and greyed icon. Enabled: clickable,
        // stateful orange background and normal icon. The icon is picked by view id, so only the
        // two reservation buttons get one.
        if (!enable) {
            view.setClickable(false);
            view.setBackgroundResource(R.drawable.station_status_disable_tv);
            switch (view.getId()) {
                case R.id.ev_station_org:
                    Drawable left = OmmsAppUtils.getDrawable(getActivity(), R.drawable.icon_map_ev_disable);
                    // The car icon loses paddingMargin in both width and height.
                    left.setBounds(0, 0, left.getIntrinsicWidth() - paddingMargin, left.getIntrinsicHeight() - paddingMargin);
                    view.setCompoundDrawables(left, null, null, null);
                    break;
                case R.id.ev_station_dst:
                    Drawable left2 = OmmsAppUtils.getDrawable(getActivity(), R.drawable.icon_map_garage_disable);
                    // The parking icon loses paddingMargin in width but half of it in height; the
                    // integer division gives 10.
                    left2.setBounds(0, 0, left2.getIntrinsicWidth() - paddingMargin, left2.getIntrinsicHeight() - paddingMargin / 2);
                    view.setCompoundDrawables(left2, null, null, null);
                    break;
            }
        } else {
            // Enabled buttons call the reservation listeners set in setStationDetailInfo.
            view.setClickable(true);
            view.setBackgroundResource(R.drawable.orange_button_stateful);
            switch (view.getId()) {
                case R.id.ev_station_org:
                    Drawable left = OmmsAppUtils.getDrawable(getActivity(), R.drawable.icon_map_ev);
                    left.setBounds(0, 0, left.getIntrinsicWidth() - paddingMargin, left.getIntrinsicHeight() - paddingMargin);
                    view.setCompoundDrawables(left, null, null, null);
                    break;
                case R.id.ev_station_dst:
                    Drawable left2 = OmmsAppUtils.getDrawable(getActivity(), R.drawable.icon_map_garage);
                    left2.setBounds(0, 0, left2.getIntrinsicWidth() - paddingMargin, left2.getIntrinsicHeight() - paddingMargin / 2);
                    view.setCompoundDrawables(left2, null, null, null);

                    break;
            }
        }
    }

    /**
     * 予約ボタンOnClickListener ステーション
     */
    private OnClickListener clickReserveEvOrgButtonListener = new OnClickListener() {
        // Both buttons make the same reservation call with the selected station; only the
        // analytics event name differs.
        @Override
        public void onClick(View v) {
            setReservationStationInfo(selected.stationId);
            Map<Integer,String> customDimension = new HashMap<>();
            customDimension.put(7, selected.stationId);
            googleAnalyticsManager.sendEventTracking(activity,
                    "StationCarClicked", customDimension);
        }
    };

    /**
     * 予約ボタンOnClickListener 駐車場
     */
    private OnClickListener clickReserveEvDstButtonListener = new OnClickListener() {
        // Same call as the car button, logged as a parking click.
        @Override
        public void onClick(View v) {
            setReservationStationInfo(selected.stationId);
            Map<Integer,String> customDimension = new HashMap<>();
            customDimension.put(7, selected.stationId);
            googleAnalyticsManager.sendEventTracking(activity,
                    "StationParkingClicked", customDimension);
        }
    };

    /**
     * OnClickListener Error Dialog.
     */
    private OnClickListener dismissErrorDialogFilListener = new OnClickListener() {
        // Checking Off resets the filter through onCheckedChanged, which redraws icons without a
        // request.
        @Override
        public void onClick(View view) {
            // フィルタ解除
            radioOff.setChecked(true);
            dismissAlertDialog();
        }
    };

    /**
     * ステーションフィルター
     */
    private ServiceTaskListener filterStationsListener = new ServiceTaskListener() {

        @Override
        public void onPreExecute() {

        }

        // Runs off the main thread; params[0] is the search type and params[1] the car type set by
        // drawFilteredMarker.
        @Override
        public ServiceResponse doInBackground(String... params) {

            List<KeyValuePair> paramList = new ArrayList<KeyValuePair>();
            paramList.add(new KeyValuePair("search_type", params[0]));
            paramList.add(new KeyValuePair("car_type", params[1]));
            return ServiceManager.send(getActivity(), "/station/available/list", paramList);
        }

        // Nothing happens unless the request was sent and the fragment is still attached. On
        // success, availableService is copied onto matching stations. A parse error shows an error
        // dialog but still reaches the icon redraw. Result code 98 opens the session-lost dialog,
        // 99 the error dialog, and both still redraw. Any other code shows the error dialog and
        // returns before the redraw.
        @Override
        public void onPostExecute(ServiceResponse result) {

            dismissAlertDialog();
            dismissProgress();
            Activity activity = getActivity();
            // sendFlag false leaves the markers as they were; the dialog and progress are already
            // dismissed.
            if (result.sendFlag && activity != null) {
                // 正常にレスポンスが返ってきたので処理開始
                JSONObject root = result.json;

                if (result.check()) {
                    // 成功時処理
                    try {
                        // ステーション情報（ステーションのみ必要）
                        List<AvailableStation> availableStations;
                        // Ids missing from stations are skipped.
                        availableStations = AppModel.getAvailableStations(root);
                        for (int i = 0; i < availableStations.size(); i++) {
                            String stationId = availableStations.get(i).stationId;
                            Station availableStation = stations.get(stationId);
                            if (availableStation != null) {
                                availableStation.available = availableStations.get(i).availableService;
                            }
                        }
                    } catch (JSONException e) {
                        // The exception is stored on the result so AlertManager can build the
                        // dialog from it.
                        LogUtils.printStackTrace(TAG, e);
                        result.exception = e;
                        alertDialog = AlertManager.showErrorDialog(activity, result,
                                dismissErrorDialogFilListener);
                    } catch (NullPointerException e) {
                        LogUtils.printStackTrace(TAG, e);
                        result.exception = e;
                        alertDialog = AlertManager.showErrorDialog(activity, result,
                                dismissErrorDialogFilListener);
                    }

                } else {
                    // 失敗時処理
                    try {
                        // The result code decides the dialog; a parse failure here shows the error
                        // dialog and returns.
                        int resultCode = AppModel.getResultCode(root);

                        switch (resultCode) {
                            // 98 leads to the login dialog through
                            // clickSessionLostDialogForAvailableCarStation.
                            case 98:
                                alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
                                        languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
                                        languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_98)),
                                        languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.lable_close)),
                                        clickSessionLostDialogForAvailableCarStation, null, null, null, null);
                                break;
                            case 99:
                                // システムエラー
                                alertDialog = AlertManager.showErrorDialog(activity, result,
                                        dismissErrorDialogFilListener);
                                break;
                            default:
                                // 上記以外のエラーコードの場合
                                alertDialog = AlertManager.showErrorDialog(activity, result,
                                        dismissErrorDialogFilListener);
                                // Returns, so unlike the 98 and 99 cases the icons are not
                                // redrawn.
                                return;
                        }
                    } catch (JSONException e) {
                        LogUtils.printStackTrace(TAG, e);
                        result.exception = e;
                        alertDialog = AlertManager.showErrorDialog(activity, result,
                                dismissErrorDialogFilListener);
                        return;
                    } catch (NullPointerException e) {
                        LogUtils.printStackTrace(TAG, e);
                        result.exception = e;
                        alertDialog = AlertManager.showErrorDialog(activity, result,
                                dismissErrorDialogFilListener);
                        return;
                    }
                }

                // ステーションマーカー再描画
                Marker marker;
                // Icons are redrawn from the updated availability using MarkerControler.
                Station station;
                Set<String> keys = stationMarkers.keySet();
                for (String key : keys) {
                    marker = stationMarkers.get(key);
                    station = stations.get(key);
                    marker.setIcon(markerControler.getMarkerIcon(station, isUsing));
                    stationMarkers.put(key, marker);
                }
            }
        }
    };

    /**
     * クリックイベントリスナ セッション切れ用ダイアログ
     */
    private OnClickListener clickSessionLostDialogForAvailableCarStation = new OnClickListener() {

        // Closes the dialog, saves the login history, then opens a login dialog whose result goes
        // to loginForAvailableCarStationListener. If a login fragment is already shown, it stops
        // there.
        @Override
        public void onClick(View v) {
            // ダイアログを閉じる
            dismissAlertDialog();

            // セッションクリア
            try {
                // A failure here is logged and the login dialog still opens.
                AppModel.saveLoginHistory(getActivity());
            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }

            FragmentManager fm = getActivity().getFragmentManager();

            // The tag check stops a second login dialog from stacking on the first.
            if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
                LogUtils.d(TAG, "ログイン画面は既に表示中");
                return;
            }
            //ログインフラグメント生成
            LoginFragment fragment = LoginFragment.newInstance(true);
            fragment.setLoginFragmentListener(loginForAvailableCarStationListener);
            fragment.setOmmsFragmentListener(null);
            fragment.show(getActivity());
        }
    };

    /** ログインダイアログリスナー（ステーションフィルター用） */
    private LoginFragment.LoginDialogListener loginForAvailableCarStationListener = new LoginFragment.LoginDialogListener() {
        // After a new login the filter is reset to Off and a Home screen view is logged.
        @Override
        public void onSuccessLogin(Bundle bundle) {
            LogUtils.d(TAG, "loginListener.onSuccessLogin()");
            // フィルタ有効ならばリセット
            radioOff.setChecked(true);
            dismissAlertDialog();
            // 画面遷移時のGA
            googleAnalyticsManager.sendScreenTracking(activity,
                    GoogleAnalyticsCnst.getScreenName(
                            "Home"), null);
        }

        // Cancelling asks MainActivity to switch to the logged-out home.
        @Override
        public void onCancelLogin(Bundle bundle) {
            LogUtils.d(TAG, "loginListener.onCancelLogin()");
            ((MainActivity) getActivity()).changeLogoutHome();
        }
    };

    /**
     * Takes the last known location, centers the camera on it when logged out and the map exists,
     * then asks for continuous updates delivered to onLocationChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        LogUtils.d(TAG, "onConnected()");

        if (mGoogleApiClient != null) {
            // May be null when no fix exists yet; the camera move is then skipped.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLocation != null) {
                LogUtils.d(TAG, "location=" + mLocation.toString());
                // Logged-in users keep the zone view, so only logged-out users are moved; the move
                // keeps the current zoom.
                if (!AppModel.isLogin(getActivity()) && googleMap != null) {
                    cameraChange(googleMap, new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                }
            }

            // High accuracy, a 5000 ms interval and a 16 ms fastest interval, so updates from
            // other requesters can arrive much sooner than every 5 seconds.
            mLocationRequest = LocationRequest.create();
            // 位置情報の精度を設定
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // 位置情報の更新間隔を設定 5秒ごと
            mLocationRequest.setInterval(5000L);
            mLocationRequest.setFastestInterval(16L);

            // Updates continue until the client disconnects in onStop or onDestroy.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Only logs the cause; the client is not reconnected here.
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

    /**
     * Only logs the error code; mLocation stays as it was.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.d(TAG, "onConnectionFailed()");
        LogUtils.d(TAG, "Unknown connection issue. Code = " + connectionResult.getErrorCode());
    }

    private ServiceTask.ServiceTaskListener authStationDetailListener = new ServiceTask.ServiceTaskListener() {

        @Override
        public void onPreExecute() {
        }

        // param[0] is the station id and param[1] the zone id passed by onMarkerClick.
        @Override
        public ServiceResponse doInBackground(String... param) {
            List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
            nameValuePair.add(new KeyValuePair("station_id", param[0]));
            nameValuePair.add(new KeyValuePair("zone_id", param[1]));

            return ServiceManager.send(getActivity(), "/station/authenticate/detail", nameValuePair);
        }


        // Does nothing without a map, and inProcess then stays true. Otherwise it draws the
        // response, shifts the camera so the marker stays clear of the panel, and allows new taps
        // again.
        @Override
        public void onPostExecute(ServiceResponse response) {
            /* ステーション情報を取得 */
            if(googleMap != null) {
                // Fills the panel or shows an error dialog before the camera shift.
                setStationDetail(response);
                Projection projection = googleMap.getProjection();
                // selectedMarker is the marker tapped in onMarkerClick.
                LatLng makerPosition = selectedMarker.getPosition();

                // The marker's screen point is moved down by one eighth of the layout height and
                // turned back into a map position. With a 1600 px layout and the marker at (540,
                // 800), the target is (540, 1000), so the marker ends up 200 px above the center.
                Point makerPoint = projection.toScreenLocation(makerPosition);

                // マーカーが詳細表示に隠れないようカメラ位置をずらす
                Point targetPoint = new Point(makerPoint.x, makerPoint.y + mViewLayout.getHeight() / 8);
                // The camera animates to the shifted position and keeps its zoom.
                LatLng targetPosition = projection.fromScreenLocation(targetPoint);
                cameraChange(googleMap, targetPosition);

                // Cleared even when the detail failed, so taps work again.
                inProcess = false;
            }
        }

    };

    /**
     * Keeps the newest fix for the present-location button and the logout camera move.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    /**
     * ステーション詳細のレスポンスを処理し、詳細を表示する。
     * @param response ServiceManagerからのレスポンス本体
    */
    private void setStationDetail(ServiceResponse response){
        // Dismisses any alert and the progress. Then it shows the panel on success, a login or
        // error dialog on failure, and nothing when the request was not sent or the fragment is
        // detached.
        Activity activity = getActivity();
        // アラートを一度破棄する
        dismissAlertDialog();
        try {
            // Progress is dismissed before any result check, so it goes away on every path that
            // reaches here.
            dismissProgress();
            // A failed send or a detached fragment leaves everything closed with no dialog.
            if (response.sendFlag && activity != null) {

                if (response.check()) {
                    // 正常処理されたのでステーション情報表示
                    mJson = response.json;
                    // setStationDetailInfo sets mJson to null when drawing fails, and the check
                    // below turns that into an error dialog.
                    setStationDetailInfo(mJson);
                    // Throwing here skips showing the panel and lands in the catch, which shows
                    // the error dialog.
                    if (mJson == null) {
                        throw new JSONException("station detail");
                    }
                    // The panel is made visible only after its contents were drawn.
                    changeVisibleStationInfoLayout(true);
                } else {
                    // 異常処理
                    JSONObject json = response.json;
                    // 98 opens the session-lost dialog; any other code shows the error dialog,
                    // whose button also closes the panel.
                    int code = AppModel.getResultCode(json);
                    // セッション切れの場合
                    switch (code) {
                        case 98:
                            alertDialog = AlertManager.show(activity, R.drawable.dg_alert, languageManager.getWord(activity.getApplicationContext(),
                                            activity.getString(R.string.error_title)),
                                    languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_98)),
                                    languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.lable_close)),
                                    clickSessionLostDialog, null, null, null, null);
                            break;
                        default:
                            // dismissErrorDialogListener closes the panel and reverts the marker
                            // icon.
                            alertDialog = AlertManager.showErrorDialog(activity, response, dismissErrorDialogListener);
                            break;
                    }

                    LogUtils.d("ERROR", "正常終了してません");
                }
            }
        } catch (Exception e) {
            // The exception is attached so the dialog can describe it.
            response.exception = e;
            LogUtils.printStackTrace(TAG, e);
            alertDialog = AlertManager.showErrorDialog(activity, response, dismissErrorDialogListener);

            LogUtils.d("ERROR", "レスポンスエラー");
        }
    }

    /**
     * エラーダイアログにおける[OK]ボタン押下時処理.
     */
    private OnClickListener dismissErrorDialogListener = new OnClickListener() {
        // Closes the panel, reverting the selected marker's icon, then dismisses the dialog.
        @Override
        public void onClick(View view) {
            stationInfoClose();
            dismissAlertDialog();
        }
    };

    /**
     * セッション切れダイアログのクリックリスナー.
     * ダイアログを閉じてログイン画面に遷移する
     */
    private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {

        // Same flow as the filter's session-lost handler, but the login result goes to
        // loginListener.
        @Override
        public void onClick(View v) {
            // ダイアログを閉じる
            dismissAlertDialog();

            // セッションクリア
            try {
                // A failure here is logged and the login dialog still opens.
                AppModel.saveLoginHistory(getActivity());
            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }
            FragmentManager fm = getActivity().getFragmentManager();

            // Avoids stacking a second login dialog.
            if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
                LogUtils.d(TAG, "ログイン画面は既に表示中");
                return;
            }
            //ログインフラグメント生成
            LoginFragment fragment = LoginFragment.newInstance(true);
            fragment.setLoginFragmentListener(loginListener);
            fragment.setOmmsFragmentListener(null);
            fragment.show(getActivity());
        }
    };

    /** ログインダイアログリスナー */
    private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {
        // After a new login the panel is closed and a Home screen view is logged.
        @Override
        public void onSuccessLogin(Bundle bundle) {
            LogUtils.d(TAG, "loginListener.onSuccessLogin()");
            // ステーション選択状態解除
            stationInfoClose();
            dismissAlertDialog();
            // 画面遷移時のGA
            googleAnalyticsManager.sendScreenTracking(activity,
                    GoogleAnalyticsCnst.getScreenName(
                            "Home"), null);
        }

        // Cancelling asks MainActivity to switch to the logged-out home.
        @Override
        public void onCancelLogin(Bundle bundle) {
            LogUtils.d(TAG, "loginListener.onCancelLogin()");
            ((MainActivity) getActivity()).changeLogoutHome();
        }
    };

    /**
     * PDFダウンロード通知用
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

        /*
         * PDFダウンロード完了時の通知受信
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to download-complete broadcasts. Progress is dismissed for any
            // completion, even one for a different download, before the id check. Only the pending
            // id unregisters the receiver and opens a file.
            LogUtils.d(TAG, "mDownloadReceiver.onReceive()");
            String action = intent.getAction();

            // Other actions are ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Download 完了
                dismissProgress();
                // A missing id extra reads as -1 and ends the handling.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == -1) {
                    LogUtils.w(TAG, "ID Error: -1");
                    return;
                }

                // 別のダウンロードかもしれないので判断して終了
                if (id != mDownloadId) {
                    LogUtils.d(TAG, "しならないIDなので無視");
                    return;
                }

                // 受信停止
                getActivity().unregisterReceiver(mDownloadReceiver);
                // Unregistered and reset before the status check, so a new download can start
                // whatever the outcome.
                mDownloadId = -1;

                // ステータス確認
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);
                // An empty cursor opens nothing and is still closed at the end.
                Cursor c = mDownloadManager.query(query);
                if (c.moveToNext()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // On success the downloaded file is opened with the type DownloadManager
                    // records for it. If no app handles it, the untyped intent is tried, then the
                    // error dialog is shown.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // ダウンロード成功
                        // ダウンロード済みファイルのUriを取得
                        Uri uri = mDownloadManager.getUriForDownloadedFile(id);
                        // pdfファイルのMIMEで対応するアプリを起動
                        String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(id);
                        Intent intentPdf = new Intent(Intent.ACTION_VIEW);
                        intentPdf.setDataAndType(uri, mimeType);
                        try {
                            startActivity(intentPdf);
                        } catch (ActivityNotFoundException e) {
                            try {
                                Intent intentPdf1 = new Intent(Intent.ACTION_VIEW);
                                intentPdf1.setData(uri);
                                startActivity(intentPdf1);
                            } catch (ActivityNotFoundException e1) {
                                LogUtils.printStackTrace(TAG, e1);
                                alertDialog = AlertManager.showErrorDialog(getActivity(),
                                        languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.error_app_pdf)),
                                        negativeButtonClickListener);
                            }

                        }
                    } else {
                        // ダウンロード失敗
                        LogUtils.d(TAG, "ダウンロード失敗");
                        // 失敗した場合はPdfUrlでアプリを再選択させる
                        String mimeType = getMimeType(mPdfUrl);

                        // On failure the original URL is opened with the type guessed from its
                        // extension, using the same fallback chain as the success path.
                        Uri uri = Uri.parse(mPdfUrl);
                        Intent intentPdf = new Intent(Intent.ACTION_VIEW);
                        intentPdf.setDataAndType(uri, mimeType);
                        try {
                            startActivity(intentPdf);
                        } catch (ActivityNotFoundException e) {
                            try {
                                Intent intentPdf1 = new Intent(Intent.ACTION_VIEW);
                                intentPdf1.setData(uri);
                                startActivity(intentPdf1);
                            } catch (ActivityNotFoundException e1) {
                                LogUtils.printStackTrace(TAG, e1);
                                alertDialog = AlertManager.showErrorDialog(getActivity(),
                                        languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.error_app_pdf)),
                                        negativeButtonClickListener);
                            }

                        }

                    }
                }
                // Closed after either branch.
                c.close();
            }
        }
    };

}
