/*
 * Lets the user pick a display language from those the current zone supports and applies it. When
 * the switch changes the language manager's primary type, it also refetches reservation and
 * station data so other screens match. A tap either downloads the language file first or applies
 * it at once, and both paths record the previous code and primary type in mLanguageCode and
 * mPrimaryType before calling settingLanguage. The refresh is a chain of ServiceTask callbacks:
 * reservation select, then optionally the filtered availability list, then optionally station
 * detail, then optionally car info for useContainerFragment, each starting the next only on
 * success. Failures go through showErrorDialog, which restores the previous language and, when a
 * snapshot exists, the saved reservation data and stations. The caller tag and origin flag set in
 * show() decide which screen-tracking event dismiss() sends and whether onDestroy shows the action
 * bar again.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import omms.com.hamoride.adapter.SettingLanguageLabelAdapter;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.entity.AvailableStation;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.SupportLanguage;
import omms.com.hamoride.language.LanguageDownloadTask;
import omms.com.hamoride.language.LanguageDownloadTask.LanguageDownloadTaskListener;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.language.LanguageUtil;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceManager.KeyValuePair;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.service.ServiceTask.ServiceTaskListener;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共通設定画面 （言語選択）フラグメント
 */
public class SettingLanguageFragment extends BaseFragment {


    /**
     * 画面タグ
     */
    public static final String TAG = SettingLanguageFragment.class.getSimpleName();


    /**
     * 表示中のActivity
     */
    private Activity mActivity;


    /**
     * レイアウト要素
     */
    // ルートView
    private View rootView;


    /**
     * データ
     */
    private List<SupportLanguage> supportLanguageList;


    /**
     * オブジェクト
     */
    private LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Captured when the fragment instance is created; the item listener overwrites both with the
     * manager's values just before each switch, so they hold the language to restore and the
     * primary type to compare against.
     */
    private String mLanguageCode = languageManager.getLanguageCode();
    private int mPrimaryType = languageManager.getPrimaryType();




    // Google Analytics対応
    GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

    /**
     * 予約情報取得結果のJSON
     */
    private JSONObject mJson;

    /**
     * 変更前の予約情報JSON
     */
    private JSONObject mBeforeJson;

    /**
     * 満空ステーション情報
     */
    private List<AvailableStation> mAvailableStations;

    /**
     * ステーション情報を格納
     */
    private Map<String, Station> mBeforeStations;

    /**
     * 呼び出し元のFragmentタグ
     */
    private String tagFrom;

    /**
     * SettingFragmentから来たかを判別する変数
     */
    private Boolean isFromSettingFragment;


    /**
     * ファクトリーメソッド
     *
     * @return フラグメントインスタンス
     */
    public static SettingLanguageFragment newInstance() {
        SettingLanguageFragment fragment = new SettingLanguageFragment();
        // The arguments bundle is empty; the caller and origin flag are set through show() and kept
        // in the saved instance state.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * フラグメントイベント
     */
    // [ライフサイクル]: 2 - フラグメント生成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the caller tag and origin flag come back from the bundle written in
        // onSaveInstanceState, since show() is not called again; onDestroy, dismiss and
        // startCarInfoTask all read them.
        if (savedInstanceState != null) {
            tagFrom = savedInstanceState.getString("tagFrom");
            isFromSettingFragment = savedInstanceState.getBoolean("isFromSettingFragment");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys that onCreate reads back.
        outState.putString("tagFrom", tagFrom);
        outState.putBoolean("isFromSettingFragment", isFromSettingFragment);
    }

    // [ライフサイクル]: 4 - Activityとの連携確立
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hides the action bar while this screen is up; onDestroy decides whether it reappears.
        super.onActivityCreated(savedInstanceState);

        // ActionBarを消す
        // ヘッダ画像を非表示にする。
        ((MainActivity) getActivity()).hideActionBar(true);
    }

    // [ライフサイクル]: 1 - Activity紐付け
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    // [ライフサイクル]: 5 - ユーザの目に見える状態
    @Override
    public void onStart() {
        LogUtils.d(TAG, "onStart()");
        super.onStart();
    }

    // [ライフサイクル]: 6 - ユーザの操作を開始可能
    @Override
    public void onResume() {
        LogUtils.d(TAG, "onResume()");
        super.onResume();
    }

    // [ライフサイクル]: 7 - 部分的隠れ状態
    @Override
    public void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();

        // 処理中ダイアログを消す
        dismissProgress();
    }

    // [ライフサイクル]: 8 - ユーザの目に見えない状態
    @Override
    public void onStop() {
        LogUtils.d(TAG, "onStop()");
        super.onStop();

    }

    // [ライフサイクル]: 10 - フラグメント終了
    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        super.onDestroy();
        // The action bar comes back only when neither signal points to SettingFragment:
        // show(activity, MapViewerFragment.TAG) leaves the flag false and the tag different, so it
        // reappears; with the flag true, or the tag "SettingFragment", it stays hidden.
        if (!"SettingFragment".equals(tagFrom) && !isFromSettingFragment) {
            // ActionBarを出す
            ((MainActivity) getActivity()).hideActionBar(false);
        } else {
            // ActionBarを消す
            ((MainActivity) getActivity()).hideActionBar(true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
        super.onHiddenChanged(hidden);
    }

    /**
     * 画面解放
     */
    public void dismiss() {
        // Pops the back stack only if a fragment with this TAG is registered, then sends a
        // screen-tracking event for the screen being returned to; any exception is logged and not
        // rethrown.
        try {
            // バックスタックから自画面を取り除く
            if (getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
                // Removes the top back stack entry, which is this fragment's transaction when it
                // was added through show(); the pop itself runs asynchronously.
                getActivity().getFragmentManager().popBackStack();
            }
            // Google Analytics対応
            if (!isFromSettingFragment && tagFrom.equals(MapViewerFragment.TAG)) {
                // ホーム画面（マップビュアー）計測開始
                googleAnalyticsManager.sendScreenTracking(mActivity, GoogleAnalyticsCnst.getScreenName("Home"), null);
            } else if (!isFromSettingFragment && tagFrom.equals("useContainerFragment")) {
                // From useContainerFragment the vehicle reservation screen is tracked only when
                // the app holds no EV reservation; other callers, or isFromSettingFragment true,
                // send no event.
                if (!AppModel.hasEvReservation(getActivity().getApplicationContext())) {
                    // 車両予約画面（利用コンテナ）計測開始
                    googleAnalyticsManager.sendScreenTracking(mActivity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * 表示処理
     *
     * @param isFromSettingFragment 共通設定Fragmentから来たかを判別する変数
     */
    public void show(Activity activity, String tag, Boolean isFromSettingFragment) {
        // Records the caller tag and origin flag before committing, adds this fragment over
        // R.id.fragment_container under TAG and puts the transaction on the back stack, so
        // dismiss() can find and pop it.
        try {
            // 共通設定Fragmentから来たかを保持する
            this.isFromSettingFragment = isFromSettingFragment;
            // 呼び出し元のFragmentを保持する
            this.tagFrom = tag;
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, this, SettingLanguageFragment.TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(SettingLanguageFragment.TAG);
            ft.commit();
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * Same as the three-argument show() with the origin flag forced to false, so onDestroy
     * restores the action bar unless tag is "SettingFragment".
     */
    public void show(Activity activity, String tag) {
        try {
            // 呼び出し元のFragmentを保持する
            this.isFromSettingFragment = false;
            this.tagFrom = tag;
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, this, SettingLanguageFragment.TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(SettingLanguageFragment.TAG);
            ft.commit();
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView()");

        // Kept in a field for dismiss(), which passes it to screen tracking.
        mActivity = getActivity();

        // レイアウトをセットする
        rootView = inflater
                .inflate(R.layout.setting_language_fragment, container, false);

        // 閉じるボタンを初期化
        ImageButton close = (ImageButton) rootView.findViewById(R.id.icon);
        // The close button and the error dialogs' button share onClickButtonListener, so both end
        // by dismissing this screen.
        close.setOnClickListener(onClickButtonListener);

        // タイトルを初期化
        TextView title = (TextView) rootView.findViewById(R.id.title);
        // The title resource string is passed through languageManager.getWord rather than shown
        // directly, as the error dialogs below also do.
        title.setText(languageManager.getWord(getActivity().getApplicationContext(),
                getString(R.string.setting_language_label)));

        // サポート言語ラベルリストを作成
        List<GlobalConfigurationZone> zoneConfigList = AppModel
                .getGlobalConfigurationZone(getActivity());
        GlobalConfiguration globalConfiguration = AppModel
                .getGlobalConfiguration(getActivity());
        String zoneId = AppModel.getZoneId(getActivity());
        GlobalConfigurationZone globalConfigurationZone = new GlobalConfigurationZone();
        // Picks the zone whose id equals the stored zone id; if none matches, the freshly
        // constructed GlobalConfigurationZone from the line above is used as is. Integer.valueOf
        // throws NumberFormatException if the stored zone id is not numeric.
        for (GlobalConfigurationZone zoneConfig : zoneConfigList) {
            if (zoneConfig.id == Integer.valueOf(zoneId)) {
                globalConfigurationZone = zoneConfig;
                break;
            }
        }
        // Keeps the zone's language order and takes, for each code, the first global language
        // entry with that code; codes missing from the global list are skipped. For example zone
        // codes [ja, en, xx] with global languages [en, ja] give [ja, en].
        supportLanguageList = new ArrayList<SupportLanguage>();
        for (String label : globalConfigurationZone.zoneUserSupportLanguage) {
            for (SupportLanguage supportLanguage : globalConfiguration.languages) {
                if (label.equals(supportLanguage.code)) {
                    supportLanguageList.add(supportLanguage);
                    break;
                }
            }
        }

        // サポート言語リスト（カスタムアダプタ）を作成
        SettingLanguageLabelAdapter languageLabelAdapter = new SettingLanguageLabelAdapter(
                getActivity(), R.layout.setting_language_label_row,
                supportLanguageList, languageManager.getLanguageCode());

        // サポート言語リスト（リストビュー）
        ListView listView = (ListView) rootView
                .findViewById(R.id.setting_language_label_list);
        // The adapter also receives the current language code; rows map by position to
        // supportLanguageList, which the item listener indexes with the same position.
        listView.setAdapter(languageLabelAdapter);
        listView.setOnItemClickListener(mSettingLabelLanguageListListener);

        return rootView;
    }

    /**
     * リスナ
     */
    /**
     * ボタンクリックイベントを捕捉するリスナ
     */
    private View.OnClickListener onClickButtonListener = new View.OnClickListener() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View view) {
            // Closes any open alert first, then dismisses the screen; this listener is also the
            // button handler for both error dialogs.
            if (isAlertShowing()) {
                alertDialog.dismiss();
            }
            dismiss();
        }
    };


    /**
     * サポート言語選択イベントを捕捉するリスナ
     */
    private OnItemClickListener mSettingLabelLanguageListListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.d(TAG, "onItemClick(" + position + ")");

            // judgeDownloadLanguageFile decides whether the chosen code's file must be fetched
            // first; if so, the switch continues in languageDownloadTaskListener after the
            // download, otherwise it runs here at once. Both paths snapshot the manager's code and
            // primary type right before settingLanguage, so a failure can restore them.
            try {
                // 言語定義ファイルを取得
                boolean isDownload = LanguageUtil.judgeDownloadLanguageFile(getActivity(), supportLanguageList.get(position).code);
                if (isDownload) {
                    // サーバー通信中ダイアログを表示
                    showProgress();

                    // ファイル取得処理を開始
                    LanguageDownloadTask languageDownloadTask = new LanguageDownloadTask(languageDownloadTaskListener,
                            supportLanguageList.get(position).code);
                    // Runs asynchronously; the progress dialog shown above is closed in the
                    // listener's finally block whatever the outcome.
                    languageDownloadTask.execute();
                } else {
                    // ファイルを取得しない場合は、言語切り替え処理へ
                    mLanguageCode = languageManager.getLanguageCode();
                    mPrimaryType = languageManager.getPrimaryType();
                    settingLanguage(supportLanguageList.get(position).code);
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }
        }

    };


    /**
     * 言語定義ファイルの保存状況を捕捉するリスナ
     */
    private LanguageDownloadTaskListener languageDownloadTaskListener = new LanguageDownloadTaskListener() {
        // Holds the outcome of the latest save; reset at the start of each callback so an earlier
        // success cannot carry over into a failed save.
        private boolean result = false;

        @Override
        public void onPostExecute(String result, String code) {
            this.result = false;
            try {
                // The downloaded content arrives as result and is saved for code; a false return
                // or an exception both lead to the error alert below instead of a switch.
                this.result = LanguageUtil.saveLanguageFile(getActivity(), code, result);
                LogUtils.d(TAG, "言語定義ファイル保存：result=" + this.result + "：languageFile=" + result + "：languageCode=" + code);
            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            } finally {
                LogUtils.d(TAG, "finally");
                // Runs on every outcome before either continuing or alerting; settingLanguage may
                // show a new progress dialog through refreshReserve.
                dismissProgress();
                if (this.result) {
                    mLanguageCode = languageManager.getLanguageCode();
                    mPrimaryType = languageManager.getPrimaryType();
                    settingLanguage(code);
                } else {
                    // Unlike showErrorDialog, this alert restores nothing, because the language
                    // was never switched on this path.
                    alertDialog = AlertManager.show(getActivity(),
                            R.drawable.dg_alert,
                            languageManager.getWord(getActivity(), getString(R.string.error_title)),
                            languageManager.getWord(getActivity(), getString(R.string.setting_language_error_message)),
                            onClickButtonListener, null);
                }
            }
        }
    };


    /**
     * 言語設定処理
     *
     * @param languageCode 言語コード
     */
    private void settingLanguage(String languageCode) {
        // Applies the language, then lets refreshReserve compare the manager's new primary type
        // with mPrimaryType from before the switch; an exception in either step rolls the language
        // back through showErrorDialog.
        try {
            settingLanguageData(languageCode);

            // 予約情報を再取得
            refreshReserve(mPrimaryType);

        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            showErrorDialog();
        }
    }

    /**
     * 言語設定データ処理
     *
     * @param languageCode 言語コード
     */
    private void settingLanguageData(String languageCode) {
        // Writes the chosen code with an empty name and type 0 first, then calls
        // getDispLanguageCode for the current zone, and finally saves the manager's code, name and
        // primary type through setLanguageInfoData. Calling this with mLanguageCode is how
        // showErrorDialog reverts a switch.
        LanguageUtil.setLanguageInfoData(getActivity(), languageCode, "", 0);
        LanguageUtil.getDispLanguageCode(getActivity(),
                AppModel.getZoneId(getActivity()));
        LanguageUtil.setLanguageInfoData(getActivity(),
                languageManager.getLanguageCode(),
                languageManager.getLanguageName(),
                languageManager.getPrimaryType());
    }

    /**
     * エラーダイアログ表示
     */
    private void showErrorDialog() {
        // Reverts to mLanguageCode and reloads labels on every call; reservation data and stations
        // are restored only when mBeforeJson holds a snapshot, which the reserve refresh stores
        // after its check passes and clears on send failure or before checking.
        try {
            // 言語を元に戻す
            settingLanguageData(mLanguageCode);
            ((MainActivity) getActivity()).reloadFragmentLabels();

            if (mBeforeJson != null) {
                updatePref(mBeforeJson);
                MapViewerFragment mapViewerFragment = (MapViewerFragment) getFragmentManager().findFragmentByTag(MapViewerFragment.TAG);
                // Stations are put back only if they were saved; checkStationDetail is called
                // either way and its return value is not used here.
                if (mBeforeStations != null) mapViewerFragment.setStations(mBeforeStations);
                mapViewerFragment.checkStationDetail();
                ((MainActivity) getActivity()).reloadFragmentLabels();
            }

            // エラーダイアログ表示
            alertDialog = AlertManager.show(getActivity(),
                    R.drawable.dg_alert,
                    languageManager.getWord(getActivity(), getString(R.string.error_title)),
                    languageManager.getWord(getActivity(), getString(R.string.setting_language_error_message)),
                    onClickButtonListener, null);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }


    /**
     * 予約情報を再取得するリスナ
     */
    private ServiceTaskListener refreshReserveTaskListener = new ServiceTaskListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public ServiceResponse doInBackground(String... params) {
            // Runs off the main thread with no parameters, matching the bare task.execute() in
            // refreshReserve.
            return ServiceManager.send(getActivity(), "/reserve/select");
        }

        @Override
        public void onPostExecute(ServiceResponse response) {
            Activity activity = getActivity();
            // If sending failed, the progress dialog is dismissed and the error dialog shown. If the
            // fragment is no longer attached, the callback does nothing further.
            if (response.sendFlag && activity != null) {
                mJson = response.json;
                // Cleared before the check so that a failed check leaves no snapshot and
                // showErrorDialog does not restore reservation data.
                mBeforeJson = null;
                try {
                    if (response.check()) {
                        // 設定前の予約情報を退避
                        mBeforeJson = new JSONObject();
                        // The currently stored zone, preserve_info and EV_reserve values are saved
                        // under zone, EV_advance_reserve and EV_reserve; showErrorDialog passes
                        // this object to updatePref if a later step fails.
                        mBeforeJson.put("zone", AppModel.getJsonData(activity, "zone"));
                        mBeforeJson.put("EV_advance_reserve", AppModel.getJsonData(activity, "preserve_info"));
                        mBeforeJson.put("EV_reserve", AppModel.getJsonData(activity, "EV_reserve"));

                        // Stores the new reservation data, and the zone if present, before the map
                        // reloads its selected station data.
                        updatePref(mJson);

                        FragmentManager fragmentManager = getFragmentManager();
                        MapViewerFragment mapViewerFragment = (MapViewerFragment) fragmentManager
                                .findFragmentByTag(MapViewerFragment.TAG);

                        // 取得した最新データに差し替える
                        mapViewerFragment.reloadSelectedStationData();
                        // ステーション情報を退避
                        mBeforeStations = mapViewerFragment.getStations();

                        // With a map filter active, the filtered availability list is fetched
                        // first using the map's search and car types, and its listener continues
                        // to startStationDetailTask; otherwise that step starts at once.
                        if (AppModel.isFiltered(activity)) {
                            String searchType = mapViewerFragment.getSearchType();
                            String carType = mapViewerFragment.getCarType();
                            LogUtils.d(TAG, "ステーション満空情報処理を実施します");
                            ServiceTask task =
                                    new ServiceTask(filterStationListener, activity);
                            task.execute(searchType, carType);
                        } else {
                            startStationDetailTask();
                        }
                    } else {
                        // A failed check closes progress and reverts the language; mBeforeJson is
                        // still null here, so no reservation data is restored.
                        dismissProgress();
                        showErrorDialog();
                    }
                } catch (Exception e) {
                    LogUtils.printStackTrace(TAG, e);
                    // The exception is recorded on the response before reverting; mBeforeJson may
                    // already hold a snapshot at this point, in which case showErrorDialog
                    // restores it.
                    response.exception = e;
                    dismissProgress();
                    showErrorDialog();
                }
            } else if (activity != null) {
                // Send failure with the fragment still attached: the language is reverted with no
                // snapshot to restore.
                mBeforeJson = null;
                dismissProgress();
                showErrorDialog();
            }
        }

        // Nested in the reserve listener so it can call startStationDetailTask; params are
        // searchType then carType, in the order execute receives them.
        private ServiceTaskListener filterStationListener = new ServiceTaskListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public ServiceResponse doInBackground(String... params) {
                List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
                nameValuePair.add(new KeyValuePair("search_type", params[0]));
                nameValuePair.add(new KeyValuePair("car_type", params[1]));
                ServiceResponse response =
                        ServiceManager.send(getActivity(), "/station/available/list", nameValuePair);
                return response;
            }

            @Override
            public void onPostExecute(ServiceResponse response) {
                // Closes any alert first, then acts only when the send succeeded and the fragment
                // is still attached.
                dismissAlertDialog();
                Activity activity = getActivity();
                if (response.sendFlag && activity != null) {
                    JSONObject json = response.json;
                    if (response.check()) {
                        try {
                            // マップの再表示
                            MapViewerFragment mapViewerFragment = (MapViewerFragment) getFragmentManager()
                                    .findFragmentByTag(MapViewerFragment.TAG);
                            // Only a JSONException from parsing the availability list is caught
                            // here, closing progress and reverting the language.
                            mAvailableStations = AppModel.getAvailableStations(json);
                            mapViewerFragment.setAvailableStations(mAvailableStations);

                            startStationDetailTask();
                        } catch (JSONException e) {
                            dismissProgress();
                            showErrorDialog();
                        }
                    } else {
                        dismissProgress();
                        showErrorDialog();
                    }
                }
            }
        };

        /**
         * ステーション詳細情報取得開始
         */
        private void startStationDetailTask() {
            // checkStationDetail on the map decides whether station detail must be refetched; if
            // so, the selected station id and zone id go to /station/authenticate/detail,
            // otherwise the chain skips straight to car info.
            FragmentManager fragmentManager = getFragmentManager();
            MapViewerFragment mapViewerFragment = (MapViewerFragment) fragmentManager
                    .findFragmentByTag(MapViewerFragment.TAG);
            MapViewerFragment mapViewObj =
                    (MapViewerFragment) fragmentManager.findFragmentByTag(MapViewerFragment.TAG);

            // ステーション詳細が必要な場合は再取得し、
            // 不要な場合は次に車両情報を取得する。
            if (mapViewObj.checkStationDetail()) {
                LogUtils.d(TAG, "ステーション詳細取得処理を実施します");
                String stationId = mapViewerFragment.getSelectedStationId();
                ServiceTask task =
                        new ServiceTask(authStationDetailListener, getActivity());
                task.execute(stationId, AppModel.getZoneId(getActivity()));
            } else {
                startCarInfoTask();
            }
        }

        /**
         * ステーション情報取得処理
         */
        private ServiceTaskListener authStationDetailListener = new ServiceTaskListener() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public ServiceResponse doInBackground(String... params) {
                // params are station id then zone id, as startStationDetailTask passes them.
                List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
                nameValuePair.add(new KeyValuePair("station_id", params[0]));
                nameValuePair.add(new KeyValuePair("zone_id", params[1]));
                return ServiceManager.send(getActivity(), "/station/authenticate/detail",
                        nameValuePair);
            }

            @Override
            public void onPostExecute(ServiceResponse response) {
                Activity activity = getActivity();
                if (response.sendFlag && activity != null) {
                    try {
                        if (response.check()) {

                            FragmentManager fragmentManager = getFragmentManager();
                            // The detail is applied only if the map is still registered; the chain
                            // moves on to car info either way.
                            if (fragmentManager.findFragmentByTag(MapViewerFragment.TAG) != null) {
                                ((MapViewerFragment) fragmentManager
                                        .findFragmentByTag(MapViewerFragment.TAG))
                                        .setStationDetailInfo(response.json);
                            }

                            startCarInfoTask();

                        } else {
                            dismissProgress();
                            showErrorDialog();
                        }
                    } catch (Exception e) {
                        dismissProgress();
                        showErrorDialog();
                    }
                }
            }
        };

        /**
         * 車両情報取得開始
         */
        private void startCarInfoTask() {
            FragmentManager fragmentManager = getFragmentManager();
            // Car info is refetched only when the caller was useContainerFragment and both its
            // origin and destination station ids are set. Every other case ends the chain here by
            // closing progress, reloading labels and dismissing.
            if (tagFrom.equals("useContainerFragment")) {
                UseContainerFragment useContainerFragment = (UseContainerFragment) fragmentManager.findFragmentByTag("useContainerFragment");
                String orgStationId = useContainerFragment.getOrgStationId();
                String dstStationId = useContainerFragment.getDstStationId();
                if (orgStationId != null && dstStationId != null) {
                    ((UseContainerFragment) fragmentManager
                            .findFragmentByTag("useContainerFragment")).setSelectedCarId();
                    LogUtils.d(TAG, "車両情報取得処理を実施します");
                    // 車両情報の取得
                    ServiceTask task = new ServiceTask(carInfoTaskListener, getActivity());
                    // Arguments go in the order carInfoTaskListener reads them: origin station,
                    // destination station, zone id.
                    task.execute(orgStationId, dstStationId, AppModel.getZoneId(getActivity()));
                } else {
                    // 発着ステーションが揃っていない場合は車両結果コードをリセットして閉じる
                    ((UseContainerFragment) fragmentManager
                            .findFragmentByTag("useContainerFragment")).resetCarResultCode();
                    dismissProgress();
                    ((MainActivity) getActivity()).reloadFragmentLabels();
                    dismiss();
                }
            } else {
                // 利用コンテナ以外から呼ばれた場合は、ラベルを再読込して閉じる
                dismissProgress();
                ((MainActivity) getActivity()).reloadFragmentLabels();
                dismiss();
            }
        }

        /**
         * 車情報の取得
         */
        private ServiceTaskListener carInfoTaskListener = new ServiceTaskListener() {
            @Override
            public ServiceResponse doInBackground(String... params) {
                // サーバからデータを取得する
                List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
                // params follow startCarInfoTask: origin station, destination station, zone id.
                nameValuePair.add(new KeyValuePair("station_id_org", params[0]));
                nameValuePair.add(new KeyValuePair("station_id_dst", params[1]));
                nameValuePair.add(new KeyValuePair("zone_id", params[2]));
                return ServiceManager.send(getActivity(), "/car", nameValuePair);
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(ServiceResponse response) {
                Activity activity = getActivity();
                if (response.sendFlag && activity != null) {
                    // Progress is closed first, so the error paths below only need
                    // showErrorDialog.
                    try {
                        // サーバー通信中ダイアログを消す
                        dismissProgress();

                        JSONObject json = response.json;

                        int resultCode = AppModel.getResultCode(json);
                        // A null body goes to the error dialog, and so does result code 98; any
                        // other code is passed with the JSON to useContainerFragment, after which
                        // labels reload and the screen closes.
                        if (json != null) {
                            // 処理結果コードがエラー
                            if (resultCode == 98) {
                                showErrorDialog();
                            } else {
                                FragmentManager fragmentManager = getFragmentManager();
                                if (fragmentManager
                                        .findFragmentByTag("useContainerFragment") != null) {
                                    // 利用コンテナ画面に車両情報セット
                                    ((UseContainerFragment) fragmentManager
                                            .findFragmentByTag("useContainerFragment"))
                                            .setCarInfo(json, resultCode);
                                }
                                ((MainActivity) getActivity()).reloadFragmentLabels();
                                // Last step of a successful chain; dismiss() also sends screen
                                // tracking based on tagFrom.
                                dismiss();
                            }
                        } else {
                            showErrorDialog();
                        }
                    } catch (Exception e) {
                        showErrorDialog();
                    }
                }
            }

        };
    };

    /**
     * データ取得結果にゾーン情報が含まれる場合は
     * ゾーン情報を更新し、ステーション監視を再開する
     *
     * @param json 予約情報JSON
     */
    private void updateZone(JSONObject json) {
        try {
            // Only a response carrying zone info changes anything: monitoring is stopped before
            // the zone is stored and restarted afterwards, so it resumes with the new zone.
            if (AppModel.hasZoneInfo(json)) {
                LogUtils.d(TAG, "ゾーンを更新");
                // Location取得を中止する
                ((MainActivity) getActivity()).stopMonitorAll();
                AppModel.setZoneInfo(getActivity(), json);
                // Location取得を再開する
                ((MainActivity) getActivity()).startMonitorStations();
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }
    /**
     * 予約情報をゾーン情報とプリファレンスへ反映する
     *
     * @param json 予約情報JSON
     */
    private void updatePref(JSONObject json) {
        // Applies fresh reservation data and, from showErrorDialog, puts back the snapshot;
        // failures are logged, not rethrown, so callers carry on.
        try {
            // ゾーン更新
            updateZone(json);

            // プリファレンスへ保存
            AppModel.setPreserveInfo(getActivity(), json);
            AppModel.setEvReserveInfo(getActivity(), json);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * 予約情報を再取得する
     */
    private void refreshReserve(int beforePrimaryType) {
        // 正副が切り替わったのみを判別し、正副が元と違った場合に自動的に予約取得処理を実施
        if (beforePrimaryType != languageManager.getPrimaryType()) {
            // Only a change in the manager's primary type triggers the data refresh; switching
            // between two languages with the same primary type just reloads labels and closes the
            // screen.
            LogUtils.d(TAG, "正副が変更されたので予約情報の取得処理を実施します。");
            showProgress();
            ServiceTask task =
                    new ServiceTask(refreshReserveTaskListener, getActivity());
            // The progress shown above stays up through the chain until its last step or an error
            // closes it.
            task.execute();
        } else {
            ((MainActivity) getActivity()).reloadFragmentLabels();
            dismiss();
        }
    }

}
