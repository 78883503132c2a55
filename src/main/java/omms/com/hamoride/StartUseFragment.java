/*
 * Shows a full-screen confirmation panel that sends a car start, end or stopover request to the
 * server. When the server accepts the request, the panel flips from a progress page to a
 * completion page. newInstance stores the endpoint path and operation value as arguments, and show
 * adds the fragment and records whether reservation data should be reloaded first. onCreateView
 * reads both values, builds the two pages and starts the first network task: either
 * "/reserve/select", whose result refreshes stored data and then calls executeCenterCall, or the
 * car request directly. Each task's result code chooses the completion page, a guidance or error
 * dialog, or the re-login flow, and the registered ConfirmUseStartStopListener hears either a
 * completion-button press or an error exit.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.User;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;
import omms.com.hamoride.view.ProgressReadyToStartView;

import org.json.JSONException;
import org.json.JSONObject;

public class StartUseFragment extends BaseFragment {
    /**
     * Argument key for the endpoint path that decides which title onCreateView sets and which car
     * request executeCenterCall sends.
     */
    private static final String ARG_API_MODE_KEY = "api_mode_key";
    /**
     * Argument key for the operation value, one of the OPERATION_ constants, which the end and
     * stopover requests pass to the server.
     */
    private static final String ARG_API_OPERATION_KEY = "api_operation_key";
    /**
     * Serves as the log tag and also as the fragment tag and back-stack name in show; dismiss and
     * the session-lost handler look the fragment up through it.
     */
    public final static String TAG = "StartUseFragment";
    private LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Holds two pages: child 0 is the progress page with its animation view, child 1 is the
     * completion page with the close button.
     */
    private ViewFlipper mViewFlipper;
    private View rootView;
    /**
     * Index of the flipper page on display; reset to 0 in onCreateView and set to 1 once a car
     * request succeeds.
     */
    private int mPageIndex = 0;
    private String mApiMode;
    /**
     * Stays 0, the OPERATION_STATUS_NONE value, when the arguments carry no operation.
     */
    private int mApiOperation;
    /**
     * Set by show before the transaction commits so that onCreateView can read it; true makes the
     * fragment reload reservation data before the car request.
     */
    private boolean mBeforeSelect;
    private ConfirmUseStartStopListener confirmUseStartStopListener;

    /**
     * Callback set for the start, completion and failure of a progress, the failure case receiving
     * the service response.
     */
    public interface ConfirmResultListener {
        void onStartProgress();
        void onCompleteProgress();
        void onFailedProgress(ServiceResponse response);
    }

    /**
     * onClickCompleteButton fires when the user closes the completion page; onErrorProcess fires
     * after a guidance or general error dialog is closed, or after a successful re-login.
     */
    public interface ConfirmUseStartStopListener {
        void onClickCompleteButton();
        void onErrorProcess();
    }

    // 状態：取得なし
    public static final int OPERATION_STATUS_NONE = 0;
    // 状態：ビーコン
    public static final int OPERATION_BEACON = 1;
    // 状態：PIN
    public static final int OPERATION_PINCODE = 2;

    // ステータス：再乗車
    public static final int STATUS_RE_RIDE = 0;
    // ステータス：途中停車
    public static final int STATUS_STOP_OVER = 1;

    /**
     * Puts the endpoint path and operation into the arguments, where onCreateView reads them back.
     * Example: newInstance("/car/end", OPERATION_BEACON) leads to an end request carrying
     * operation=1.
     */
    public static StartUseFragment newInstance(String apiMode, int operation) {
        StartUseFragment df = new StartUseFragment();
        Bundle args = new Bundle();
        args.putString(ARG_API_MODE_KEY, apiMode);
        args.putInt(ARG_API_OPERATION_KEY, operation);
        df.setArguments(args);
        return df;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }
    /**
     * Activityと完全に紐づいたらコールされる
     * Fragmentを持っているActivityが生成された後に呼び出される
     */
    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);
    }
    /**
     * FragmentがActivityに関連付けられる際に呼ばれる
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Activityが開始状態へ遷移する際に処理されるメソッド
     */
    @Override
    public void onStart() {
        LogUtils.d(TAG , "onStart()");
        super.onStart();
        // Hides the action bar and keeps the screen on while the panel exists; onDestroy undoes
        // both. The checks skip this when the activity is gone or closing.
        if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            ((MainActivity)getActivity()).hideActionBar(true);
            // スクリーンオフさせないように
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    /**
     * Activityが再開状態へ遷移する際に処理されるメソッド
     */
    @Override
    public void onResume() {
        LogUtils.d(TAG , "onResume()");
        super.onResume();
    }
    /**
     * 一時停止状態へ遷移する際に呼ばれる
     */
    @Override
    public void onPause() {
        LogUtils.d(TAG , "onPause()");
        super.onPause();
    }
    /**
     * 停止状態へ遷移する際に呼ばれる
     * 画面が切り替わったり、スリープ状態になったりする場合にコールされる
     */
    @Override
    public void onStop() {
        LogUtils.d(TAG , "onStop()");
        super.onStop();
    }
    /**
     * 破棄される際に呼ばれる
     */
    @Override
    public void onDestroy() {
        LogUtils.d(TAG , "onDestroy()");
        // Reverses what onStart set, again only while the activity is alive and not finishing.
        if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            ((MainActivity)getActivity()).hideActionBar(false);
            // スクリーンオフ抑止を解除
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroy();
    }
    /**
     * 表示・非表示が切り替わった際に呼ばれる
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        LogUtils.d(TAG , "onHiddenChanged(" + isHidden + ")");
        super.onHiddenChanged(isHidden);
        // Returns early when there is no activity or no logged-in user; in neither case does
        // anything else run on a visibility change.
        if (getActivity() == null || !AppModel.isLogin(getActivity())) {
            return;
        }
    }


    /**
     * Only one listener is held; a later call replaces the earlier one, and with null every
     * callback is skipped.
     */
    public void setConfirmUseStartStopListener(ConfirmUseStartStopListener listener) {
        this.confirmUseStartStopListener = listener;
    }

    public void dismiss() {
        // Pops the topmost back-stack entry when a fragment with this tag is still registered,
        // which undoes the entry show pushed when that entry is the latest; the pop runs
        // asynchronously.
        if(getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    public void show(Activity activity) {
        // Shows with reloading of reservation data turned on.
        show(activity, true);
    }


    public void show(Activity activity, boolean before) {
        // mBeforeSelect must be set here, before the commit, because onCreateView reads it when
        // the view is built.
        mBeforeSelect = before;
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, this, TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(TAG);
        // Committing after the activity has saved its state throws IllegalStateException, so in
        // that case the transaction is dropped and the fragment is not shown at all.
        if (!((BaseApplication) activity.getApplication()).getActivityManager().isOnSavedInstanceState) {
            ft.commit();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments are read here rather than in onCreate. Without arguments, mApiMode stays null,
        // so no title is set and no car request is ever sent.
        if(getArguments() != null) {
            mApiMode = getArguments().getString(ARG_API_MODE_KEY);
            mApiOperation = getArguments().getInt(ARG_API_OPERATION_KEY, 0);
        }

        LogUtils.d(TAG, "onCreateView()");
        rootView = inflater.inflate(R.layout.start_use_confirm_fragment, container, false);

        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.start_use_container);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.icon);
        imageView.setImageDrawable(OmmsAppUtils.getDrawable(getActivity(), R.drawable.icon_check));

        // 読み込み中View
        View progressView = inflater.inflate(R.layout.start_use_confirm_progress, null);
        TextView confirmInfo = (TextView)progressView.findViewById(R.id.start_confirm_info_01);
        confirmInfo.setText(languageManager.getWord(getActivity().getApplicationContext(),getString(R.string.start_confirm_info_01)));
        mViewFlipper.addView(progressView);

        // 完了View
        View completeView = inflater.inflate(R.layout.start_confirm_complete, null);
        Animation a = AnimationUtils.loadAnimation( getActivity(), R.anim.repeat_alpha_animation );
        // The repeating alpha animation is attached to the background before the page becomes
        // visible.
        completeView.findViewById(R.id.ev_background).setAnimation(a);

        Button completeButton = (Button) completeView.findViewById(R.id.complete_button);
        completeButton.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.lable_close)));
        // The close button reports through onClickButtonListener, which notifies the listener and
        // then dismisses.
        completeButton.setOnClickListener(onClickButtonListener);
        mViewFlipper.addView(completeView);

        // 開始ページを表示
        mPageIndex = 0;
        // Starts on the progress page so the request runs behind the animation.
        mViewFlipper.setDisplayedChild(mPageIndex);

        // The three mode checks are exclusive string comparisons; any other path keeps the
        // layout's default title and message.
        if (mApiMode != null &&  mApiMode.equals("/car/start") ) {
            TextView titleText = (TextView) rootView.findViewById(R.id.title);
            titleText.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_start_use)));
            TextView messageText = (TextView) rootView.findViewById(R.id.complete_message);
            messageText.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.start_confirm_info_02)));
        }

        if (mApiMode != null &&  mApiMode.equals("/car/end") ) {
            TextView titleText = (TextView) rootView.findViewById(R.id.title);
            titleText.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_end_use)));
            TextView messageText = (TextView) rootView.findViewById(R.id.complete_message);
            messageText.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.end_confirm_info_02)));
        }

        if (mApiMode != null &&  mApiMode.equals("/car/stopover") ) {
            TextView titleText = (TextView) rootView.findViewById(R.id.title);
            TextView messageText = (TextView) rootView.findViewById(R.id.complete_message);
            // The beacon operation shows the stopover title with a message taken from the stored
            // zone configuration. Any other value, such as OPERATION_PINCODE, shows the re-ride
            // title with the start completion message.
            if (mApiOperation == OPERATION_BEACON) {
                titleText.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_stop_over)));
                ZoneConfiguration zoneConfiguration = AppModel.getZoneConfigurationData(getActivity());
                messageText.setText(languageManager.getWord(getActivity().getApplicationContext(), zoneConfiguration.uiComponentStrings.carStopoverCompleteMessage));
            } else {
                titleText.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_re_ride)));
                messageText.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.start_confirm_info_02)));
            }
        }

        // With mBeforeSelect true, the "/reserve/select" task runs first and calls
        // executeCenterCall from its result; otherwise the car request starts right here.
        if (mBeforeSelect) {
            ServiceTask refreshPreserveTask = new ServiceTask(refreshPreserveTaskListener, getActivity());
            refreshPreserveTask.execute();

        } else {
            executeCenterCall();
        }

        return rootView;
    }

    /**
     * Center側への処理を実行する
     *
     */
    private void executeCenterCall() {

        // Each branch reads the stored reservation and user data and starts one ServiceTask, whose
        // listener reads the string parameters by position. Example for "/car/start": (sharingUid,
        // felicaIdm1, ommsId, zoneId) are sent as reservation_id, felica_idm, omms_id and zone_id.
        if (mApiMode != null && mApiMode.equals("/car/start")) {
            Reservation ev = AppModel.getEvReserveInfo(getActivity());

            String felicaIdm1 = "";
            String ommsId = "";
            String zoneId = "";

            // getUserData and getZoneId run before any assignment from the user. A JSONException
            // from either call leaves felicaIdm1 and ommsId as empty strings, and the request is
            // still sent with them.
            try {
                User user = AppModel.getUserData(getActivity());
                zoneId = AppModel.getZoneId(getActivity());
                felicaIdm1 = user.felicaIdm1;
                ommsId = user.ommsId;
            } catch (JSONException e) {
                LogUtils.printStackTrace(TAG, e);
            }

            ServiceTask startTask = new ServiceTask(startTaskListener, getActivity());
            startTask.execute(ev.sharingUid, felicaIdm1, ommsId, zoneId);
        }

        if (mApiMode != null && mApiMode.equals("/car/end")) {
            Reservation ev = AppModel.getEvReserveInfo(getActivity());

            String felicaIdm1 = "";
            String ommsId = "";
            String zoneId = "";

            try {
                User user = AppModel.getUserData(getActivity());
                zoneId = AppModel.getZoneId(getActivity());
                felicaIdm1 = user.felicaIdm1;
                ommsId = user.ommsId;
            } catch (JSONException e) {
                LogUtils.printStackTrace(TAG, e);
            }

            ServiceTask endTask = new ServiceTask(endTaskListener, getActivity());
            // The operation value goes last; for OPERATION_BEACON the request carries operation=1.
            endTask.execute(ev.sharingUid, felicaIdm1, ommsId, zoneId, String.valueOf(mApiOperation));
        }

        if (mApiMode != null && mApiMode.equals("/car/stopover")) {
            Reservation ev = AppModel.getEvReserveInfo(getActivity());

            String felicaIdm1 = "";
            String ommsId = "";
            String zoneId = "";

            try {
                User user = AppModel.getUserData(getActivity());
                zoneId = AppModel.getZoneId(getActivity());
                felicaIdm1 = user.felicaIdm1;
                ommsId = user.ommsId;
            } catch (JSONException e) {
                LogUtils.printStackTrace(TAG, e);
            }

            ServiceTask endTask = new ServiceTask(stopOverTaskListener, getActivity());
            // The order differs from the end request: the operation is second, matching the
            // stopover listener's params[1] sent as "state". Example: mApiOperation 2 gives
            // state=2, with the identifiers in params 2 to 4.
            endTask.execute(ev.sharingUid, String.valueOf(mApiOperation), felicaIdm1, ommsId, zoneId);
        }

    }

    // 再ロードする
    private ServiceTask.ServiceTaskListener refreshPreserveTaskListener = new ServiceTask.ServiceTaskListener() {

        @Override
        public void onPreExecute() {
        }

        @Override
        public ServiceResponse doInBackground(String... params) {
            // Takes no parameters, because refreshPreserveTask.execute() passes none.
            return ServiceManager.send(StartUseFragment.this.getActivity(), "/reserve/select");
        }

        @Override
        public void onPostExecute(ServiceResponse result) {
            dismissAlertDialog();
            Activity activity = getActivity();
            // When sending failed or the activity is gone, nothing else happens, so the progress
            // page stays on screen.
            if(result.sendFlag && activity != null) {
                JSONObject json = result.json;
                try {
                    if(result.check()) {
                        // The reservation is stored before hasEvReservation and executeCenterCall
                        // read the stored reservation back.
                        AppModel.setEvReserveInfo(activity, json);
                        AppModel.setPreserveInfo(activity, json);
                        AppModel.setUserPoint(activity, json);
                        // The news badge is refreshed right after the news flag is stored.
                        AppModel.setNewsExist(activity, json);
                        ((MainActivity)activity).setBadgeForNews();

                        // お知らせメッセージ
                        if (json.has("EV_advance_reserve_notice_message_key")) {
                            //ローカル保持
                            AppModel.setPreserveNoticeMessage(activity, json.getString("EV_advance_reserve_notice_message_key"));
                        } else {
                            // A missing notice key clears any earlier message. By contrast, a
                            // missing zone_configuration below leaves the stored configuration
                            // unchanged.
                            AppModel.setPreserveNoticeMessage(activity, null);
                        }

                        // ZONE設定
                        if (json.has("zone_configuration")) {
                            //ローカル保持
                            AppModel.setZoneConfigurationData(activity, json.getJSONObject("zone_configuration"));
                        }

                        // Without a reservation, no car request is sent; the error dialog's close
                        // button reports onErrorProcess and dismisses.
                        if (AppModel.hasEvReservation(activity)) {
                            // センター処理を実行
                            executeCenterCall();
                        } else {
                            alertDialog = AlertManager.showErrorDialog(activity,
                                    languageManager.getWord(activity.getApplicationContext(), StartUseFragment.this.getString(R.string.error_can_not_car_api)),  clickPositiveGuidanceDialog);
                        }

                    } else {
                        // Code 90 opens the guidance dialog, 98 opens the session-lost dialog that
                        // leads to login, and every other code, 99 included, opens the general
                        // error dialog.
                        int code = AppModel.getResultCode(json);
                        switch (code) {
                            case 90:
                                guidanceDialog();
                                break;
                            case 98:   // セッションロスト
                                alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
                                        languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_title)),
                                        languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.error_98)),
                                        languageManager.getWord(activity.getApplicationContext(), activity.getString(R.string.lable_close)),
                                        clickSessionLostDialog, null, null, null, null);
                                break;
                            case 99:
                                alertDialog = AlertManager.showErrorDialog(activity, result, clickPositiveGuidanceDialog);
                                break;
                            default:
                                alertDialog = AlertManager.showErrorDialog(activity, result, clickPositiveGuidanceDialog);
                                break;
                        }
                    }
                } catch(JSONException e) {
                    // JSON and null-value failures are attached to the result so that the error
                    // dialog can report them; the user leaves through clickPositiveGuidanceDialog.
                    LogUtils.printStackTrace(TAG, e);
                    result.exception = e;
                    alertDialog = AlertManager.showErrorDialog(activity, result, clickPositiveGuidanceDialog);
                } catch(NullPointerException e) {
                    LogUtils.printStackTrace(TAG, e);
                    result.exception = e;
                    alertDialog = AlertManager.showErrorDialog(activity, result, clickPositiveGuidanceDialog);
                }

            }
        }
    };

    // START
    private ServiceTask.ServiceTaskListener startTaskListener = new ServiceTask.ServiceTaskListener() {

        @Override
        public void onPreExecute() {
        }

        @Override
        public ServiceResponse doInBackground(String... params) {
            // Positions match the start branch of executeCenterCall: reservation, IDm, user ID,
            // zone.
            List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<>();
            // 予約番号
            nameValuePair.add(new ServiceManager.KeyValuePair("reservation_id", params[0]));
            // FeliCa IDm1
            nameValuePair.add(new ServiceManager.KeyValuePair("felica_idm", params[1]));
            // OMMS利用者ID
            nameValuePair.add(new ServiceManager.KeyValuePair("omms_id", params[2]));
            // ZONE ID
            nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", params[3]));

            return ServiceManager.send(StartUseFragment.this.getActivity(), "/car/start", nameValuePair);
        }

        @Override
        public void onPostExecute(ServiceResponse result) {
            Activity activity = StartUseFragment.this.getActivity();
            try {
                // Both dismiss calls run before the null-activity check, so they run even when the
                // activity is gone.
                dismissAlertDialog();
                dismissProgress();
                if (result.sendFlag && activity != null) {
                    JSONObject json = result.json;
                    // The code is read before check() but consulted only when check() fails.
                    int code = AppModel.getResultCode(json);

                    // On success the current child is still page 0. Its animation thread is
                    // stopped and the view hidden before page 1 is shown, so the animation does
                    // not keep running behind the completion page.
                    if(result.check()) {
                        mPageIndex = 1;

                        View childView = mViewFlipper.getCurrentView();
                        ProgressReadyToStartView view = (ProgressReadyToStartView) childView.findViewById(R.id.progress_animation_view);
                        view.stopThread();
                        view.setVisibility(View.GONE);
                        mViewFlipper.setDisplayedChild(mPageIndex);
                        mViewFlipper.invalidate();

                    } else if (code == 90){
                        guidanceDialog();
                    } else if (code == 98){
                        alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_title)),
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_98)),
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close)),
                                clickSessionLostDialog, null, null, null, null);
                    } else {
                        alertDialog = AlertManager.showErrorDialog(activity, result,  clickPositiveGuidanceDialog);
                    }
                }
            } catch(Exception e) {
                // Any exception, including a failed cast or lookup of the progress view, is
                // attached to the result and shown through the general error dialog.
                LogUtils.printStackTrace(TAG, e);
                result.exception = e;
                alertDialog = AlertManager.showErrorDialog(activity, result,  clickPositiveGuidanceDialog);

            }
        }
    };

    private ServiceTask.ServiceTaskListener endTaskListener = new ServiceTask.ServiceTaskListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public ServiceResponse doInBackground(String... params) {

            // params[4] carries the operation value that executeCenterCall appends last.
            List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<>();
            // 予約番号
            nameValuePair.add(new ServiceManager.KeyValuePair("reservation_id", params[0]));
            // FeliCa IDm1
            nameValuePair.add(new ServiceManager.KeyValuePair("felica_idm", params[1]));
            // OMMS利用者ID
            nameValuePair.add(new ServiceManager.KeyValuePair("omms_id", params[2]));
            // ZONE ID
            nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", params[3]));
            // 状態
            nameValuePair.add(new ServiceManager.KeyValuePair("operation", params[4]));

            return ServiceManager.send(StartUseFragment.this.getActivity(), "/car/end", nameValuePair);
        }

        @Override
        public void onPostExecute(ServiceResponse result) {
            Activity activity = StartUseFragment.this.getActivity();
            try {
                dismissAlertDialog();
                dismissProgress();

                if (result.sendFlag && activity != null) {

                    JSONObject json = result.json;
                    int code = AppModel.getResultCode(json);

                    if(result.check()) {
                        mPageIndex = 1;

                        // Same page switch as in the start handler: stop the page-0 animation,
                        // then show page 1.
                        View childView = mViewFlipper.getCurrentView();
                        ProgressReadyToStartView view = (ProgressReadyToStartView) childView.findViewById(R.id.progress_animation_view);
                        view.stopThread();
                        view.setVisibility(View.GONE);
                        mViewFlipper.setDisplayedChild(mPageIndex);
                        mViewFlipper.invalidate();
                    } else if (code == 80){ // 準備中
                        Reservation ev = AppModel.getEvReserveInfo(activity);
                        String tmpText = languageManager.getWord(activity.getApplicationContext(), getString(R.string.error_car_end_in_preparation));
                        tmpText = tmpText.replace("{%s1}", ev.stationDst.stationName);
                        alertDialog = AlertManager.show(
                                activity, R.drawable.dg_alert,
                                languageManager.getWord(activity.getApplicationContext(),getActivity().getString(R.string.error_title)),
                                tmpText,
                                clickInPreparationDialog, null
                        );
                    }else if (code == 90){
                        guidanceDialog();
                    } else if (code == 92) { // 範囲外チェック
                        alertDialog = AlertManager.showErrorDialog(activity, result,  clickOutOfRangeDialog);
                    } else if (code == 98){
                        // The close button of this dialog leads into the login flow in
                        // clickSessionLostDialog.
                        alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_title)),
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_98)),
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close)),
                                clickSessionLostDialog, null, null, null, null);
                    } else {
                        alertDialog = AlertManager.showErrorDialog(activity, result,  clickPositiveGuidanceDialog);
                    }
                }
            } catch(Exception e) {
                LogUtils.printStackTrace(TAG, e);
                result.exception = e;
                alertDialog = AlertManager.showErrorDialog(activity, result,  clickPositiveGuidanceDialog);
            }
        }
    };

    private ServiceTask.ServiceTaskListener stopOverTaskListener = new ServiceTask.ServiceTaskListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public ServiceResponse doInBackground(String... params) {

            // Positions follow the stopover branch of executeCenterCall, with the operation in
            // params[1] sent as state.
            List<ServiceManager.KeyValuePair> nameValuePair = new ArrayList<>();
            // 予約番号
            nameValuePair.add(new ServiceManager.KeyValuePair("reservation_id", params[0]));
            // 状態
            nameValuePair.add(new ServiceManager.KeyValuePair("state", params[1]));
            // FeliCa IDm1
            nameValuePair.add(new ServiceManager.KeyValuePair("felica_idm", params[2]));
            // OMMS利用者ID
            nameValuePair.add(new ServiceManager.KeyValuePair("omms_id", params[3]));
            // ZONE ID
            nameValuePair.add(new ServiceManager.KeyValuePair("zone_id", params[4]));

            return ServiceManager.send(StartUseFragment.this.getActivity(), "/car/stopover", nameValuePair);
        }

        @Override
        public void onPostExecute(ServiceResponse result) {
            Activity activity = StartUseFragment.this.getActivity();

            try {
                dismissAlertDialog();
                dismissProgress();

                if (result.sendFlag && activity != null) {
                    JSONObject json = result.json;
                    int code = AppModel.getResultCode(json);

                    if(result.check()) {
                        mPageIndex = 1;

                        View childView = mViewFlipper.getCurrentView();
                        ProgressReadyToStartView view = (ProgressReadyToStartView) childView.findViewById(R.id.progress_animation_view);
                        view.stopThread();
                        view.setVisibility(View.GONE);
                        mViewFlipper.setDisplayedChild(mPageIndex);
                        mViewFlipper.invalidate();
                    } else if (code == 90){
                        guidanceDialog();
                    } else if (code == 91) {  // 範囲外
                        alertDialog = AlertManager.showErrorDialog(activity, result,  clickOutOfRangeDialog);
                    } else if (code == 98){
                        alertDialog = AlertManager.show(activity, R.drawable.dg_alert,
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_title)),
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.error_98)),
                                languageManager.getWord(activity.getApplicationContext(),activity.getString(R.string.lable_close)),
                                clickSessionLostDialog, null, null, null, null);
                    } else {
                       alertDialog = AlertManager.showErrorDialog(activity, result,  clickPositiveGuidanceDialog);
                    }
                }
            } catch(Exception e) {
                LogUtils.printStackTrace(TAG, e);
                result.exception = e;
                alertDialog = AlertManager.showErrorDialog(activity, result,  clickPositiveGuidanceDialog);
            }
        }
    };

    /**
     * Exit path for guidance and general errors: the listener hears onErrorProcess before the
     * fragment is dismissed.
     */
    private View.OnClickListener clickPositiveGuidanceDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissAlertDialog();
            if (confirmUseStartStopListener != null) {
                confirmUseStartStopListener.onErrorProcess();
            }
            dismiss();
        }
    };

    // OutOfRange時のエラー
    private View.OnClickListener clickOutOfRangeDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the fragment without notifying the listener, unlike
            // clickPositiveGuidanceDialog.
            dismissAlertDialog();
            dismiss();
        }
    };

    // InPreparation時
    private View.OnClickListener clickInPreparationDialog = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same as the out-of-range handler: closes only, with no listener callback.
            dismissAlertDialog();
            dismiss();
        }
    };

    /**
     * The guidance dialog's close button runs clickPositiveGuidanceDialog.
     */
    private void guidanceDialog() {
        // 案内ダイアログ
        alertDialog = AlertManager.showGuidanceDialog(getActivity(), clickPositiveGuidanceDialog);
    }

    /**
     * Handles code 98. It records login history, stops the progress animation, hides this fragment
     * rather than removing it so it stays on the back stack, and opens the login screen unless one
     * is already shown.
     */
    private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            dismissAlertDialog();

            try {
                // A failure here is only logged, so the login screen still opens.
                AppModel.saveLoginHistory(getActivity());
            } catch(Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }

            // Code 98 always arrives before any switch to page 1, so the current child is the
            // progress page holding the animation view.
            View childView = mViewFlipper.getCurrentView();
            ProgressReadyToStartView progressView = (ProgressReadyToStartView) childView.findViewById(R.id.progress_animation_view);
            progressView.stopThread();
            progressView.setVisibility(View.GONE);

            FragmentTransaction ft = StartUseFragment.this.getActivity().getFragmentManager().beginTransaction();
            Fragment tmpFragment = StartUseFragment.this.getActivity().getFragmentManager().findFragmentByTag(TAG);
            if (tmpFragment != null) {
                // hide keeps the fragment and its back-stack entry, so loginListener can still
                // call dismiss on it later.
                ft.hide(tmpFragment).commit();
            }

            FragmentManager fm = StartUseFragment.this.getActivity().getFragmentManager();

            // すでにログイン画面起動済み
            if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
                LogUtils.d(TAG, "ログイン画面は既に表示中");
            } else {
                // Results of this login come back through loginListener; no OMMS listener is set.
                LoginFragment loginFragment = LoginFragment.newInstance(true);
                loginFragment.setLoginFragmentListener(StartUseFragment.this.loginListener);
                loginFragment.setOmmsFragmentListener(null);
                loginFragment.show(StartUseFragment.this.getActivity());
            }

        }

    };

    /**
     * Handles the login that follows a lost session: success reports onErrorProcess and calls
     * dismiss, while cancel hands control to MainActivity.changeLogoutHome.
     */
    private LoginFragment.LoginDialogListener loginListener =  new LoginFragment.LoginDialogListener() {

        @Override
        public void onSuccessLogin(Bundle extras) {
            LogUtils.d(TAG , "loginListener.onSuccessLogin()");
            if (confirmUseStartStopListener != null) {
                confirmUseStartStopListener.onErrorProcess();
            }
            dismiss();
        }

        @Override
        public void onCancelLogin(Bundle extras) {
            LogUtils.d(TAG , "loginListener.onCancelLogin()");
            ((MainActivity) getActivity()).changeLogoutHome();
        }
    };

    // 完了ボタン時
    private View.OnClickListener onClickButtonListener = new View.OnClickListener() {
        // Only the complete button is handled. It reports onClickCompleteButton and then
        // dismisses, even when no listener is set.
        public void onClick(View view) {
            LogUtils.d(TAG, "onClick()");
            switch (view.getId()) {
                // 完了ボタン
                case R.id.complete_button:
                    if (confirmUseStartStopListener != null) {
                        confirmUseStartStopListener.onClickCompleteButton();
                    }

                    dismiss();
                    break;
            }
        }
    };

}
