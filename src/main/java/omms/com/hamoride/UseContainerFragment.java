/*
 * Shows the ride tab for a logged-in user as a ViewFlipper with three screens in fixed order: the
 * reserved-vehicle screen at index 0, the no-reservation vehicle picker at index 1 and the
 * disabled-function screen at index 2. It keeps that tab in step with the server. When the tab is
 * shown, and when the reserved screen reports completion or an error, refreshReservation sends
 * /reserve/select on a ServiceTask. The response handler passes the reservation, zone, point and
 * news data to AppModel setters, swaps the matching flipper child, restarts monitoring on
 * MainActivity and may raise an access-token, session or error dialog whose click listeners lead
 * to the home map, a logout request or a LoginFragment. mReserveSelectMode, mStationIdOrg,
 * mStationIdDst and tokenJson are shared between those callers and the handler, and the helpers
 * and flipper exist only after onActivityCreated has run while logged in.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.helper.AbstractViewHelper;
import omms.com.hamoride.view.helper.DisableFunctionViewHelper;
import omms.com.hamoride.view.helper.UseEvViewHelper;
import omms.com.hamoride.view.helper.UseRegisteredEvViewHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用タブコンテナフラグメント
 *
 */
public class UseContainerFragment extends BaseFragment {
    /** ログ出力用TAG */
    public static final String TAG = "useContainerFragment";
    /**
     * Passed as the select mode by onHiddenChanged; its value 0 equals MODE_RESERVE_SELECT_BEFORE,
     * so those responses take the before-tap branch of the response handler.
     */
    private static final int MODE_RESERVED = 0;//予約済み状態
    /**
     * Passed by the confirm listeners built in onActivityCreated; its value 1 equals
     * MODE_RESERVE_SELECT_AFTER, so those responses take the after-tap branch.
     */
    private static final int MODE_NON_RESERVE = 1;//未予約状態
    private static final int MODE_INVALID = 2;//パラメータ不正

    /**
     * Compared against mReserveSelectMode in the response handler, where this branch updates
     * zones, swaps the screen, runs the access-token checks and applies pending station IDs.
     */
    private static final int MODE_RESERVE_SELECT_BEFORE = 0;//使うをタップする前
    private static final int MODE_RESERVE_SELECT_AFTER = 1;//使うタップした後

    /**
     * Sent as the confirm_access_token_flag parameter of /reserve/select: "1" when the tab is
     * shown, "0" after the reserved screen reports completion or an error.
     */
    private static final String CONFIRM_ACCESS_TOKEN_EXECUTE    = "1";
    private static final String CONFIRM_ACCESS_TOKEN_NOT_EXECUTE = "0";

    /**FlipperView*/
    private ViewFlipper mViewFlipper;

    /**乗り捨てEVView*/
    private UseEvViewHelper mUseEvViewHelper;

    /**予約済みEVView*/
    private UseRegisteredEvViewHelper mUseRegisteredEvViewHelper;

    /**
     * Builds the screen added last to the flipper, at index 2; no code here selects that index.
     */
    private DisableFunctionViewHelper mDisableFunctionViewHelper;

    /**フラグメント通知リスナー*/
    private MainActivity.OmmsFragmentListener mOmmsFragmentListener;

    /**
     * Inflated layout kept from onCreateView so onActivityCreated can find the flipper inside it.
     */
    private View rootView;

    /**
     * Station IDs handed in while no reservation exists; the before-tap response handler applies
     * whichever is set, origin first, and then clears both.
     */
    private String mStationIdOrg = null;
    private String mStationIdDst = null;

    /** 予約情報取得モード（使うタップ前/後）. */
    private int mReserveSelectMode;

    /** アクセストークンDLG用. */
    private JSONObject tokenJson = null;

    /** アクセストークンDLGのボタン押下時処理. */
    private View.OnClickListener accessTokenDialogClickListener;

    /**
     * Translates resource strings and server message keys into the current language before they go
     * into dialogs.
     */
    private LanguageManager languageManager = LanguageManager.getInstance();

    /** Google Analytics */
    private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();
    /**
     * Set true when the re-ranging button restarts monitoring; other classes read and reset it
     * through the accessors below, as nothing here sets it back to false.
     */
    private Boolean isReadRetry=false;
    public Boolean getReadRetry() {
        return isReadRetry;
    }
    public void setReadRetry(Boolean readRetry) {
        isReadRetry = readRetry;
    }
    /**
     * Receives home-map, access-token and completion notifications; the completion paths check it
     * for null before calling it.
     */
    public void setOmmsFragmentListener(MainActivity.OmmsFragmentListener ommsFragmentListener){
        this.mOmmsFragmentListener = ommsFragmentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView()");
        // attachToRoot is false because the Fragment framework adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.use_container, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.d(TAG, "onActivityCreated()");
        boolean isLogin = AppModel.isLogin(getActivity());
        if (!isLogin) {
            //未ログインなのでなにもしない。
            LogUtils.d(TAG, "未ログインなのでなにもしない");
        } else {
            // The helpers and flipper are built only in this branch, so while logged out they stay
            // null; invalidateReservation catches the resulting NullPointerException and the other
            // guarded methods check for null.
            mUseEvViewHelper = new UseEvViewHelper(getActivity());
            mUseRegisteredEvViewHelper = new UseRegisteredEvViewHelper(getActivity());
            mDisableFunctionViewHelper = new DisableFunctionViewHelper(getActivity());
            mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.use_vf);
            //予約済み画面
            mViewFlipper.removeAllViews();
            View registeredEvCarView = mUseRegisteredEvViewHelper.buildUserInterface();
            // Completion and error both reload reservations in after-tap mode without the
            // access-token check, then immediately run the same completion path as a new
            // registration.
            mUseRegisteredEvViewHelper.setOnConfirmListener(new UseRegisteredEvViewHelper.ConfirmListener(){
                @Override
                public void onClickCompleteButton() {
                    LogUtils.d(TAG, "onClickCompleteButton");
                    refreshReservation(MODE_NON_RESERVE, CONFIRM_ACCESS_TOKEN_NOT_EXECUTE);
                    if (useEvViewChangeListener != null) {
                        useEvViewChangeListener.onCompleteReserveRegistration();
                    }
                }

                @Override
                public void onErrorProcess() {
                    LogUtils.d(TAG, "onErrorProcess");
                    refreshReservation(MODE_NON_RESERVE, CONFIRM_ACCESS_TOKEN_NOT_EXECUTE);
                    if (useEvViewChangeListener != null) {
                        useEvViewChangeListener.onCompleteReserveRegistration();
                    }
                }
            });

            // The fixed IDs and the add order give the child indexes 0, 1 and 2 that
            // invalidateReservation, setDisplayedChild and the response handler rely on.
            registeredEvCarView.setId(R.id.registered_ev);
            mViewFlipper.addView(registeredEvCarView);

            //未予約画面
            View noReserveEvView = mUseEvViewHelper.buildUserInterface();
            noReserveEvView.setId(R.id.use_ev);
            // Loads favourites into the picker before any station ID has been handed in.
            mUseEvViewHelper.setFavorite();
            // The picker reports its own completed registration through the same listener the
            // reserved screen's confirm callbacks use.
            mUseEvViewHelper.setOnUseViewHolderListener(useEvViewChangeListener);
            mViewFlipper.addView(noReserveEvView);

            //機能無効画面
            View disableFunctionView = mDisableFunctionViewHelper.buildUserInterface();
            disableFunctionView.setId(R.id.disable_function);
            mViewFlipper.addView(disableFunctionView);

            // Picks and shows the first screen from the stored reservation state, before any
            // server refresh has answered.
            invalidateReservation();
        }
    }

    /*
     * ラベルをセットする
     */
    public void setLabel() {
        // Both helpers are reset because either one may be the screen on display.
        mUseEvViewHelper.resetLabel();
        mUseRegisteredEvViewHelper.resetLabel();
    }

    /*
     * 車両情報をUseEvViewHelperに渡す
     */
    public void setCarInfo(JSONObject resultJson, int selectedGridId) {
        // Only the no-reservation picker takes vehicle data; selectedGridId is passed on
        // unchanged.
        mUseEvViewHelper.setCarInfo(resultJson, selectedGridId);
    }

    /*
     * UseEvViewHelperのresultCodeをリセットする
     */
    public void resetCarResultCode() {
        mUseEvViewHelper.resetResultCode();
    }

    /*
     * UseEvViewHelperのSelectedCarIdをセットする
     */
    public void setSelectedCarId() {
        mUseEvViewHelper.setSelectedCarId();
    }

    /*
     * ステーションID（借りる）を返す
     */
    public String getOrgStationId() {
        // Reads from the helper, not from mStationIdOrg, so it returns what the picker holds
        // rather than an ID still waiting to be applied.
        return mUseEvViewHelper.getOrgStationId();
    }

    /*
     * ステーションID（返す）を返す
     */
    public String getDstStationId() {
        return mUseEvViewHelper.getDstStationId();
    }

    /*
     * おすすめエリアの表示状態を返す
     */
    public boolean isRecommendAreaVisible() {
        return mUseEvViewHelper.isRecommendAreaVisible();
    }

    /*
     * アダプタをリセットする
     */
    public void resetAdapter() {
        mUseEvViewHelper.resetAdapter();
    }

    /**
     * Rebuilds only the screen that matches the stored reservation state and puts it back at its
     * fixed index. With a reservation, pending station IDs are dropped because they apply only to
     * the picker. While logged out nothing changes.
     */
    public void invalidateReservation() {
        LogUtils.d(TAG, "invalidateReservation()");
        try {
            // ログインしているか
            if (AppModel.isLogin(getActivity())) {
                // 予約があるか
                if (AppModel.hasEvReservation(getActivity())) {
                    View registeredEvCarView = mUseRegisteredEvViewHelper.buildUserInterface();
                    registeredEvCarView.setId(R.id.registered_ev);//ビューの入れ替え
                    // Removing before adding at the same index keeps exactly three children;
                    // adding first would shift the later screens by one and break the fixed
                    // indexes.
                    mViewFlipper.removeViewAt(0);
                    mViewFlipper.addView(registeredEvCarView, 0);
                    // Fills the freshly built view with the stored reservation before it is shown.
                    mUseRegisteredEvViewHelper.setReservation();
                    mViewFlipper.setDisplayedChild(0);

                    mStationIdOrg = null;
                    mStationIdDst = null;
                } else {
                    View noReserveEvView = mUseEvViewHelper.buildUserInterface();
                    noReserveEvView.setId(R.id.use_ev);//ビューの入れ替え
                    mViewFlipper.removeViewAt(1);
                    mViewFlipper.addView(noReserveEvView, 1);
                    mViewFlipper.setDisplayedChild(1);
                }
            }
        } catch (NullPointerException ex) {
            // ビュー未構築の場合は何もしない
        }
    }

    /**
     * With a reservation the ID is discarded and the reserved screen is shown instead; without one
     * it waits for the next before-tap response to apply it. The flipper must exist when a
     * reservation exists.
     */
    public void setStationIdOrg(String stationIdOrg) {
        LogUtils.d(TAG, "setStationIdOrg()");
        if (!AppModel.hasEvReservation(getActivity())) {
            mStationIdOrg = stationIdOrg;
        } else {
            mStationIdOrg = null;
            mViewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Same rule as setStationIdOrg, for the return station; origin still wins when both are set.
     */
    public void setStationIdDst(String stationIdDst) {
        LogUtils.d(TAG, "setStationIdDst()");
        if (!AppModel.hasEvReservation(getActivity())) {
            mStationIdDst = stationIdDst;
        } else {
            mStationIdDst = null;
            mViewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * タッチイベントを通知する
     */
    public void notifyBeaconTouch() {
        LogUtils.d(TAG, "notifyBeaconTouch()");
        // Null until onActivityCreated has run while logged in, hence the check.
        if (mUseRegisteredEvViewHelper != null) {
            mUseRegisteredEvViewHelper.notifyBeaconTouch();
        }
    }

    public void endOrStopoverConfirmDialog() {
        LogUtils.d(TAG, "endOrStopoverConfirmDialog()");
        if (mUseRegisteredEvViewHelper != null) {
            mUseRegisteredEvViewHelper.endOrStopoverConfirmDialog();
        }
    }

    /**
     * ReRangingボタンのOn/Offを行う
     *
     * @param isShow 表示する場合true
     */
    public void showReRangingButton(boolean isShow) {
        // Acts only when a reservation exists, so calls made after a response without one leave
        // the button as it is.
        if (mUseRegisteredEvViewHelper != null && AppModel.hasEvReservation(getActivity()) ) {
            LogUtils.d(TAG, "[D] ReRangingボタンの表示・非表示を切り替え");
            mUseRegisteredEvViewHelper.showReRangingButton(isShow, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    // The activity may be gone or destroyed by the time the button is tapped.
                    if (activity != null && !activity.isDestroyed()) {
                        boolean isShowing = ((MainActivity) activity).isProgressShowing();//進捗ダイアログ表示中
                        // Skipping while progress is showing keeps repeated taps from restarting
                        // monitoring more than once.
                        if (!isShowing) {
                            showProgress();
                            // Monitoring is stopped, the touch condition eased and monitoring
                            // started again, in that order, with isReadRetry marking this restart.
                            isReadRetry = true;
                            ((MainActivity) activity).stopMonitorCar();
                            ((MainActivity) activity).easeTouchCondition();
                            ((MainActivity) activity).startMonitorCar();
                            LogUtils.d(TAG, "[D] 車両監視を再起動します");
                        }
                    }
                }
            });
        }
    }


    /**
     * 予約情報を再取得します.
     * <li> 表示切替時        :MODE_RESERVE_SELECT_BEFORE/"1"
     * <li> 予約完了時        :MODE_RESERVE_SELECT_AFTER/"0"
     *
     */
    private void refreshReservation(int selectMode ,String confirmAccessTokenExecuteType) {
        //パラメータ設定
        mReserveSelectMode = selectMode;
        // mReserveSelectMode is set again to this call's mode just before its response is handled,
        // so each response is handled in the mode it was requested with. The progress shown here is
        // dismissed in the response handler's finally block.
        showProgress();
        // Wraps refreshPreserveTaskListener so the mode captured for this call is written back to
        // the shared field just before its response is handled; the other two callbacks pass
        // straight through.
        ServiceTask task = new ServiceTask(new ServiceTask.ServiceTaskListener() {
            @Override
            public void onPreExecute() {
                refreshPreserveTaskListener.onPreExecute();
            }

            @Override
            public ServiceResponse doInBackground(String... args) {
                return refreshPreserveTaskListener.doInBackground(args);
            }

            @Override
            public void onPostExecute(ServiceResponse response) {
                mReserveSelectMode = selectMode;
                refreshPreserveTaskListener.onPostExecute(response);
            }
        }, getActivity());
        // The flag becomes args[0] in doInBackground and is sent as confirm_access_token_flag.
        task.execute(confirmAccessTokenExecuteType);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        // Moves any open alert from the helpers into the alertDialog field and clears it in the
        // helper; if both have one, the registered-vehicle helper's dialog is kept because it is
        // assigned last.
        if(mUseEvViewHelper != null && mUseEvViewHelper.getAlartDialog() != null) {
            alertDialog = mUseEvViewHelper.getAlartDialog();
            mUseEvViewHelper.clearAlartDialog();
        }
        if(mUseRegisteredEvViewHelper != null && mUseRegisteredEvViewHelper.getAlartDialog() != null) {
            alertDialog = mUseRegisteredEvViewHelper.getAlartDialog();
            mUseRegisteredEvViewHelper.clearAlartDialog();
        }
        super.onPause();
        LogUtils.d(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy()");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
        if (getActivity() != null) {
            if (AppModel.isLogin(getActivity())) {       //ログイン済
                // Hiding the tab stops vehicle monitoring; showing it refreshes reservations with
                // the access-token check, but not while an alert is up, so that alert is not
                // covered by the new request's dialogs.
                if (hidden) {   //タブ切替時
                    //車両監視停止
                    ((MainActivity) getActivity()).stopMonitorCar();
                } else {        //表示時
                    if (! isAlertShowing()) {
                        refreshReservation(MODE_RESERVED, CONFIRM_ACCESS_TOKEN_EXECUTE);
                    }
                }
            }
        }
    }

    /**
     * Completion path used after registration, after re-login and by the after-tap response. With
     * a reservation it rebuilds the reserved screen at index 0, shows it, starts vehicle
     * monitoring and shows the re-ranging button. The fragment listener is told of completion
     * whether or not a reservation exists.
     */
    private AbstractViewHelper.OnUseViewHelperListener useEvViewChangeListener = new AbstractViewHelper.OnUseViewHelperListener() {
        @Override
        public void onCompleteReserveRegistration() {
            LogUtils.d(TAG, "onCompleteReserveRegistration()");
            if (AppModel.hasEvReservation(getActivity())) {
                mUseRegisteredEvViewHelper.setReservation();
                View registeredEvCarView = mUseRegisteredEvViewHelper.buildUserInterface();
                registeredEvCarView.setId(R.id.registered_ev);//ビューの入れ替え
                mViewFlipper.removeViewAt(0);
                mViewFlipper.addView(registeredEvCarView, 0);
                mViewFlipper.setDisplayedChild(0);
                //車両監視 (開始)
                ((MainActivity)getActivity()).startMonitorCar();
                //ReRangingボタン表示
                showReRangingButton(true);
            }
            if(mOmmsFragmentListener != null){
                mOmmsFragmentListener.onCompleteRegistration();
            }
        }
    };

    /**
     * Same as useEvViewChangeListener, used after re-login from an access-token session dialog;
     * without a reservation it also asks the fragment listener to move to the home map in
     * access-token mode before reporting completion.
     */
    private AbstractViewHelper.OnUseViewHelperListener useEvViewChangeAccessTokenListener = new AbstractViewHelper.OnUseViewHelperListener() {
        @Override
        public void onCompleteReserveRegistration() {
            LogUtils.d(TAG, "onCompleteReserveRegistration()");
            if (AppModel.hasEvReservation(getActivity())) {
                mUseRegisteredEvViewHelper.setReservation();
                View registeredEvCarView = mUseRegisteredEvViewHelper.buildUserInterface();
                registeredEvCarView.setId(R.id.registered_ev);//ビューの入れ替え
                mViewFlipper.removeViewAt(0);
                mViewFlipper.addView(registeredEvCarView, 0);
                mViewFlipper.setDisplayedChild(0);
                //車両監視 (開始)
                ((MainActivity)getActivity()).startMonitorCar();
                //ReRangingボタン表示
                showReRangingButton(true);
            }else{
                if(mOmmsFragmentListener != null){
                    mOmmsFragmentListener.onMoveHomeMapAccessToken();
                }
            }
            if(mOmmsFragmentListener != null){
                mOmmsFragmentListener.onCompleteRegistration();
            }
        }
    };

    /**
     * Sends /reserve/select and applies the answer; onPostExecute reads mReserveSelectMode,
     * mStationIdOrg, mStationIdDst and tokenJson, which other methods set.
     */
    private ServiceTask.ServiceTaskListener refreshPreserveTaskListener = new ServiceTask.ServiceTaskListener() {
        @Override
        public void onPreExecute() {

        }

        @Override
        public ServiceResponse doInBackground(String... args) {
            List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<ServiceManager.KeyValuePair>();

            // args[0] is the "1"/"0" flag passed by refreshReservation, so execute must be given
            // at least one argument.
            nameValuePair.add(new ServiceManager.KeyValuePair("confirm_access_token_flag", args[0]));


            return ServiceManager.send(getActivity(), "/reserve/select", nameValuePair);
        }

        @Override
        public void onPostExecute(ServiceResponse response) {
            //進捗DLG/AlertDLGを閉じる
            dismissAlertDialog();

            //画面への操作ができない場合は何も表示しない
            final Activity activity = getActivity();
            // When sendFlag is false or the fragment is detached, nothing below runs.
            if (!response.sendFlag || activity == null) {
                return;
            }



            // Whether a reservation existed before this response was stored; it stays false if the
            // API failed or threw before it was read, which affects the tracking in finally.
            boolean isRegisteredReservation = false;

            // インターネット接続時にサーバー側でエラーが発生しているか判断する
            JSONObject json = response.json;
            try {
                // On success the reservation flag is read before setEvReserveInfo stores the new
                // data, so later checks compare old state with new.
                if (response.check()) {//APIが成功した場合

                    // 予約があるかを調べる
                    isRegisteredReservation = AppModel.hasEvReservation(activity.getApplicationContext());

                    // 車両予約情報及び、EVステーション情報を保存する
                    AppModel.setEvReserveInfo(activity, json);
                    AppModel.setPreserveInfo(activity, json);
                    //ユーザーポイントを保存する
                    AppModel.setUserPoint(activity, json);
                    // NEWSフラグの設定
                    AppModel.setNewsExist(activity, json);
                    //NEWSのサイドバーに赤バッジを付ける
                    ((MainActivity)activity).setBadgeForNews();
                    // 事前予約案内メッセージ保存
                    if (json.has("EV_advance_reserve_notice_message_key")) {
                        // An absent key stores null instead of being skipped, unlike
                        // zone_configuration below, which is written only when present.
                        AppModel.setPreserveNoticeMessage(activity, json.getString("EV_advance_reserve_notice_message_key"));
                    } else {
                        AppModel.setPreserveNoticeMessage(activity, null);
                    }

                    // ゾーン情報のリビジョンを保存する
                    if(json.has("zone_configuration")){
                        AppModel.setZoneConfigurationData(activity, json.getJSONObject("zone_configuration"));
                    }

                    // tokenJson is only ever assigned here, so when the key is missing it keeps
                    // the block from an earlier response.
                    if(json.has("confirm_access_token_info")){
                        // アクセストークン確認
                        tokenJson = json.getJSONObject("confirm_access_token_info");
                    }

                    if (mReserveSelectMode == MODE_RESERVE_SELECT_BEFORE) {

                        // 予約なし、ゾーンありの場合ゾーン情報を保存する
                        if (!AppModel.hasEvReservation(activity) && AppModel.hasZoneInfo(json)) {
                            // Monitoring is stopped before the zone info changes and station
                            // monitoring restarted after it, and the map is flagged to be rebuilt.
                            LogUtils.d(TAG, "予約なし、ゾーンありなのでゾーン更新");
                            ((MainActivity)activity).stopMonitorAll();
                            AppModel.setZoneInfo(activity, json);
                            ((MainActivity)activity).startMonitorStations();
                            AppModel.setRemakeMapViewStatus(activity, true);
                        }

                        // 以前の予約有無、今の予約有無で画面切り替え判断
                        if (isRegisteredReservation == AppModel.hasEvReservation(activity.getApplicationContext())
                                && !AppModel.hasEvReservation(activity.getApplicationContext())) {
                            // Worked cases for the check above: no reservation before and after
                            // only resets the picker's labels; false to true, true to false and
                            // true to true all go through invalidateReservation to rebuild the
                            // matching screen.
                            mUseEvViewHelper.resetLabel();
                        } else {
                            invalidateReservation();
                        }
                        //アクセストークン状態確認処理
                        boolean checkAccessTokenFlg = false;
                        // Access-token checks run only without a reservation and once a
                        // confirm_access_token_info block has been received in this or an earlier
                        // response.
                        if (!AppModel.hasEvReservation(activity) && tokenJson != null) {

                            // アクセストークン確認 エラーコードを取得
                            int tokenResultCode = AppModel.getAccessTokenResultCode(tokenJson);

                            // Code 0 means only the user status is checked below. Any other code
                            // sets checkAccessTokenFlg, so the station and favourite setup further
                            // down is skipped for this response.
                            if (tokenResultCode != 0) {
                                checkAccessTokenFlg = true;
                                // エラーの場合、メッセージ取得
                                HashMap<Integer, String> map = AppModel.getAccessTokenErrorMessages(tokenJson);

                                // Text for this code from the server's message map; the 200 and
                                // 300 ranges fall back to the default message when it is null or
                                // empty, and other codes replace it.
                                String messages = languageManager.getWord(activity.getApplicationContext(),map.get(tokenResultCode));

                                // セッション切れ
                                if (tokenResultCode == 98) {
                                    // Code 98 uses the access-token session dialog, whose close
                                    // button clears cookies and opens login.
                                    alertDialog = AlertManager.show(
                                            activity, R.drawable.dg_alert,
                                            languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_title)),
                                            languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_98)),
                                            languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close))
                                            , clickAccessTokenSessionLostDialog
                                            , null, null, null, null);
                                } else {
                                    // 200番台は警告
                                    if (tokenResultCode >= 200 && tokenResultCode < 300) {
                                        // エラーメッセージ取得
                                        if (messages == null || messages.isEmpty()) {
                                            messages = languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.access_token_default_message));
                                        }
                                        accessTokenDialogClickListener = clickAccessTokenWarningDialog;
                                        // 約款同意
                                    } else if (tokenResultCode >= 300 && tokenResultCode < 400) {
                                        // エラーメッセージ取得
                                        if (messages == null || messages.isEmpty()) {
                                            messages = languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.access_token_default_message));
                                        }
                                        accessTokenDialogClickListener = clickAccessTokenLogOutDialog;
                                        // その他
                                    } else {
                                        messages = languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.error_99));
                                        // 閉じるのみ
                                        accessTokenDialogClickListener = clickOtherDialog;
                                    }
                                    // Worked ranges: code 250 shows the looked-up text and moves
                                    // to the home map on close, 310 logs out on close, and 120 or
                                    // 400 shows the error_99 text and only closes.
                                    alertDialog = AlertManager.showErrorDialog(activity, messages, accessTokenDialogClickListener);
                                }
                            } else {
                                // エラーがない場合、ステータスユーザー確認
                                int userStatus = AppModel.getUserStatus(activity);
                                // アカウント状態(user_status:3)の場合、メッセージ表示
                                if (userStatus == OmmsCnst.USER_STATUS_PREMEMBER) {
                                    // A pre-member user gets the confirmation message, and closing
                                    // it takes the same session-lost path as code 98.
                                    checkAccessTokenFlg = true;
                                    String messages = languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.access_token_user_confirm_message));
                                    alertDialog = AlertManager.showErrorDialog(activity, messages, clickAccessTokenSessionLostDialog);
                                }

                            }
                        }

                        // Origin takes priority over destination; whichever is used, both pending
                        // IDs are cleared so they apply once. With neither, favourites load. The
                        // picker at index 1 is then shown.
                        if (!checkAccessTokenFlg && !AppModel.hasEvReservation(activity)) {
                            if (!TextUtils.isEmpty(mStationIdOrg)) {
                                mUseEvViewHelper.setStationIdAll(mStationIdOrg);
                                mStationIdOrg = null;
                                mStationIdDst = null;
                            } else if (!TextUtils.isEmpty(mStationIdDst)) {
                                mUseEvViewHelper.setStationIdAll(mStationIdDst);
                                mStationIdOrg = null;
                                mStationIdDst = null;
                            } else {
                                mUseEvViewHelper.setFavorite();
                            }
                            mViewFlipper.setDisplayedChild(1);
                        }

                    }

                    // Without a reservation, the zone update and completion callback run only when
                    // the response carries zone info; with a reservation the reserved screen is
                    // rebuilt.
                    if (mReserveSelectMode == MODE_RESERVE_SELECT_AFTER) {

                        if (!AppModel.hasEvReservation(activity)) {//予約なしの場合
                            if (AppModel.hasZoneInfo(json)) {

                                LogUtils.d(TAG, "予約なし、ゾーンありなのでゾーン更新");
                                ((MainActivity)activity).stopMonitorAll();
                                AppModel.setZoneInfo(activity, json);

                                ((MainActivity)activity).startMonitorStations();

                                // Rebuilds the screen only when the reservation state changed with
                                // this response.
                                if (isRegisteredReservation != AppModel.hasEvReservation(activity.getApplicationContext())) {
                                    invalidateReservation();
                                }
                                // Favourites load when either station ID is empty, so they load
                                // unless both are set.
                                if (TextUtils.isEmpty(mStationIdOrg) || TextUtils.isEmpty(mStationIdDst)) {
                                    mUseEvViewHelper.setFavorite();

                                }

                                // Runs the completion path once the response is in; the reserved
                                // screen's confirm listener already ran it once when it started
                                // this request.
                                if (useEvViewChangeListener != null) {
                                    useEvViewChangeListener.onCompleteReserveRegistration();
                                }
                            }
                        }

                        else {
                            // After either mode, vehicle monitoring is started and the re-ranging
                            // button requested, which has effect only when a reservation exists.
                            invalidateReservation();
                        }
                    }

                    //車両監視 (開始)
                    ((MainActivity)activity).startMonitorCar();
                    //ReRangingボタン表示
                    showReRangingButton(true);

                } else {
                    // APIが成功しないとき
                    int resultCode = AppModel.getResultCode(json);
                    // Code 90 shows the guidance dialog, 98 the session-lost dialog leading to
                    // login, and 99 and any other code the generic error dialog that returns to
                    // the home map.
                    switch (resultCode) {
                        case 90:
                            // 存在しないユーザー
                            alertDialog = AlertManager.showGuidanceDialog(activity,
                                    negativeButtonClickListener);
                            break;
                        case 98:
                            // セッション切れ
                            alertDialog = AlertManager.show(
                                    activity, R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_title)),
                                    languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_98)),
                                    languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close))
                                    , clickSessionLostDialog
                                    , null, null, null, null);
                            break;
                        case 99:
                            alertDialog = AlertManager.showErrorDialog(activity, response,
                                    clickWarningDialog);
                            break;
                        default:
                            alertDialog = AlertManager.showErrorDialog(activity, response,
                                    clickWarningDialog);
                            break;
                    }
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(TAG, e);
                // The exception is attached to the response so the error dialog can report it;
                // here it comes from getString or getJSONObject on a malformed field.
                response.exception = e;
                alertDialog = AlertManager.showErrorDialog(activity, response,
                        clickWarningDialog);
            } catch (NullPointerException e) {
                // A NullPointerException raised anywhere in the handling is reported the same way.
                LogUtils.printStackTrace(TAG, e);
                response.exception = e;
                alertDialog = AlertManager.showErrorDialog(activity, response,
                        clickWarningDialog);
            } finally {
                // 予約がある場合 GA情報を送らない
                if (!AppModel.hasEvReservation(getActivity())) {

                    // 画面に戻ってきたとき送る
                    if (((MainActivity)activity).sendVehicleReservationScreenTrackingFrag) {
                        // 予約画面トラッキング
                        googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst
                                .getScreenName("VehicleReservation"), null);
                    // 以前は予約があった場合 GA情報を送る
                    } else if (isRegisteredReservation) {
                        // Tracking is sent only when no reservation exists now, either because
                        // MainActivity's flag asks for it or because a reservation existed before
                        // this response, i.e. it went from present to absent.
                        googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst
                                .getScreenName("VehicleReservation"), null);
                    }
                }

                // Any alert just shown is closed in the background. The progress opened by
                // refreshReservation is closed whenever this block runs.
                BaseApplication application = (BaseApplication) activity.getApplication();
                // Only STATE_BACKGROUND closes the alert shown above.
                int appState = application.getActivityManager().getAppState();

                if (appState == OmmsCnst.STATE_BACKGROUND) {
                    dismissAlertDialog();
                }
                dismissProgress();

            }
        }
    };

    /**
     * Closes the error dialog and sends the user to the home map through the fragment listener,
     * which must be set by then.
     */
    private View.OnClickListener clickWarningDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissAlertDialog();
            mOmmsFragmentListener.onMoveHomeMap();
        }
    };

    /**
     * Warning range 200 to 299: closes and moves to the home map in access-token mode.
     */
    private View.OnClickListener clickAccessTokenWarningDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissAlertDialog();
            mOmmsFragmentListener.onMoveHomeMapAccessToken();
        }
    };

    /**
     * Consent range 300 to 399: closes and sends /logout; the progress shown here is dismissed by
     * logoutTaskListener.
     */
    private View.OnClickListener clickAccessTokenLogOutDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissAlertDialog();
            showProgress();
            ServiceTask task = new ServiceTask(logoutTaskListener, getActivity());
            task.execute();
        }
    };

    /**
     * Codes outside the handled ranges only close the dialog.
     */
    private View.OnClickListener clickOtherDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissAlertDialog();
        }
    };

    /**
     * Saves login history, then opens LoginFragment with loginListener; a failure while saving is
     * logged and does not stop the login screen.
     */
    private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismissAlertDialog();
            try {
                // ログイン履歴保存（一時保存）
                AppModel.saveLoginHistory(getActivity());
            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            // The tag lookup keeps a second login dialog from opening when several session errors
            // arrive.
            Fragment loginFragment = fragmentManager.findFragmentByTag(LoginFragment.TAG);
            if (loginFragment != null) {
                LogUtils.d(TAG, "ログイン画面は既に表示中");
                return;
            }
            //ログイン画面表示
            LoginFragment dlg = LoginFragment.newInstance(true);
            dlg.setLoginFragmentListener(loginListener);
            dlg.setOmmsFragmentListener(null);
            dlg.show(getActivity());
        }
    };

    /**
     * Like clickSessionLostDialog but also removes all cookies and uses accessTokenLoginListener,
     * so a successful login takes the access-token completion path.
     */
    private View.OnClickListener clickAccessTokenSessionLostDialog = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismissAlertDialog();
            try {
                // ログイン履歴保存（一時保存）
                AppModel.saveLoginHistory(getActivity());

                // Cookie削除
                ServiceManager.removeAllCookie(getActivity());

            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            Fragment loginFragment = fragmentManager.findFragmentByTag(LoginFragment.TAG);
            if (loginFragment != null) {
                LogUtils.d(TAG, "ログイン画面は既に表示中");
                return;
            }
            //ログイン画面表示
            LoginFragment dlg = LoginFragment.newInstance(true);
            dlg.setLoginFragmentListener(accessTokenLoginListener);
            dlg.setOmmsFragmentListener(null);
            dlg.show(getActivity());
        }
    };


    /**
     * After re-login, runs the normal completion path and sends reservation-screen tracking only
     * when no reservation exists; cancelling switches MainActivity to the logged-out home.
     */
    private LoginFragment.LoginDialogListener  loginListener = new LoginFragment.LoginDialogListener() {

        @Override
        public void onSuccessLogin(Bundle data) {
            LogUtils.d(TAG, "loginListener.onSuccessLogin()");

            useEvViewChangeListener.onCompleteReserveRegistration();
            //予約がない場合のみ予約画面トラッキングを送信する
            if (!AppModel.hasEvReservation(getActivity())) {
                // 予約画面トラッキング
                googleAnalyticsManager.sendScreenTracking(getActivity(), GoogleAnalyticsCnst
                        .getScreenName("VehicleReservation"), null);
            }
        }

        @Override
        public void onCancelLogin(Bundle data) {
            LogUtils.d(TAG, "loginListener.onCancelLogin()");
            ((MainActivity)getActivity()).changeLogoutHome();
        }
    };

    /**
     * On success, runs the access-token completion path, which moves to the home map when no
     * reservation exists; cancel behaves as in loginListener.
     */
    private LoginFragment.LoginDialogListener  accessTokenLoginListener = new LoginFragment.LoginDialogListener() {

        @Override
        public void onSuccessLogin(Bundle data) {
            LogUtils.d(TAG, "loginListener.onSuccessLogin()");
            useEvViewChangeAccessTokenListener.onCompleteReserveRegistration();
        }

        @Override
        public void onCancelLogin(Bundle data) {
            LogUtils.d(TAG, "loginListener.onCancelLogin()");
            ((MainActivity)getActivity()).changeLogoutHome();
        }
    };

    /**
     * ログアウトを実行するための ServiceTaskListener
     *
     */
    private ServiceTask.ServiceTaskListener logoutTaskListener = new ServiceTask.ServiceTaskListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public ServiceResponse doInBackground(String... args) {
            // Sends /logout with no parameters.
            return ServiceManager.send(getActivity(), "/logout", null);
        }

        @Override
        public void onPostExecute(ServiceResponse response) {
            // Dialogs close before the sendFlag check, so a failed send still clears the progress
            // shown by clickAccessTokenLogOutDialog.
            dismissAlertDialog();
            dismissProgress();
            //画面への操作ができない場合は何も表示しない
            final Activity activity = getActivity();
            if (!response.sendFlag || activity == null) {
                return;
            }

            // Login history is saved before switching to the logged-out home; any exception is
            // shown in an error dialog with no click listener.
            try {
                // ログイン履歴保存（一時保存）
                AppModel.saveLoginHistory(activity);
                // ログイン画面に遷移
                ((MainActivity)activity).changeLogoutHome();
            } catch (Exception e) {
                // エラーダイアログ表示
                response.exception = e;
                AlertManager.showErrorDialog(activity, response);
            }
        }
    };
}
