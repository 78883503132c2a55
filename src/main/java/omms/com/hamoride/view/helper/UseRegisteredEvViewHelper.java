/*
 * Builds and refreshes the in-use screen for a stored EV car-share reservation, and runs the
 * dialogs and server calls that follow a reader touch. buildUserInterface inflates the layout,
 * binds the widgets, wires the buttons and calls setReservation, which reads the reservation from
 * AppModel and picks the status text and which buttons to show. notifyBeaconTouch and
 * endOrStopoverConfirmDialog lead either to StartUseFragment or to a chain of confirm dialogs. The
 * end-with-destination-change path runs two ServiceTask calls in order, /reserve/update/check and
 * then /reserve/update, carrying the station, zone and reservation ids from the first to the
 * second. Every dialog is stored in the inherited alertDialog field, so each new dialog replaces
 * the reference to the previous one, and results reach the owner through the ConfirmListener set
 * by setOnConfirmListener.
 */
package omms.com.hamoride.view.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import omms.com.hamoride.BaseApplication;
import omms.com.hamoride.LoginFragment;
import omms.com.hamoride.MainActivity;
import omms.com.hamoride.R;
import omms.com.hamoride.StartUseFragment;
import omms.com.hamoride.StopUseFragment;
import omms.com.hamoride.UseContainerFragment;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.beacon.BeaconApplication;
import omms.com.hamoride.cnst.DivisionCnst;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.entity.NoticeMessageInfo;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.ZoneConfiguration;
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
 * 利用EV予約登録画面
 *
 */
public class UseRegisteredEvViewHelper extends AbstractViewHelper implements AbstractViewHelper.IViewHelper {

    /**
     * Used as the log tag for every LogUtils call here and set as the tag of the inflated root
     * view in buildUserInterface.
     */
    public static final String TAG = UseRegisteredEvViewHelper.class.getSimpleName();

    /**
     * Result of getStationStatus. flag is read from the response, and noticeMessage is null when
     * flag is 0 or 1, empty when the response lacks the key, and otherwise the localized notice
     * with the station name filled in.
     */
    class StationStatus {
        public int flag;
        public String noticeMessage = null;
    };

    /**
     * Owner callbacks. onClickCompleteButton fires when a StopUseFragment or StartUseFragment flow
     * completes, and onErrorProcess fires when one reports an error. Set it before any
     * StartUseFragment flow can start, because those callbacks call it without checking for null.
     */
    public interface ConfirmListener {
        void onClickCompleteButton();

        void onErrorProcess();
    }

    /**
     * Renders the reservation details itself; setReservation only tells it to refresh.
     */
    private ReserveInfoView reserveInfo;

    /**
     * Every branch of setReservation sets this area to GONE.
     */
    private LinearLayout useStartTimeArea;

    /**
     * setReservation checks both for null before it touches any view, which lets it return quietly
     * when buildUserInterface has not run yet.
     */
    private TextView useStatus;
    private TextView startDatetime;

    /**
     * Holds the multi-line guidance: the elapsed-time line plus the next-action message, or the
     * expiry label before use.
     */
    private TextView beaconGuidanceText;

    /**
     * Shown or hidden only through showReRangingButton; its click listener comes from the caller.
     */
    private Button reRangingButton;

    /**
     * Opens StopUseFragment. changeCancelButtonClickable shows it only in the getting-off state
     * when the zone allows the stop button.
     */
    private Button stopUseButton;

    /**
     * Launches an external navigation app. The listener it gets depends on the division code, and
     * its visibility on the division navi setting.
     */
    private Button startNaviButton;

    // LanguageManagerの取得
    private LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Used only to send the Home screen view after a successful end of use.
     */
    GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

    /**
     * Receives the outcome of the fragments and dialogs started here; null until
     * setOnConfirmListener is called.
     */
    private ConfirmListener mListener;

    /**
     * constructor
     * @param activity Activityコンテキスト
     */

    public UseRegisteredEvViewHelper(Activity activity) {
        // Only stores the activity in the inherited field. No views exist until buildUserInterface
        // runs, so an earlier setReservation returns at its null check.
        this.activity = activity;
    }

    /**
     * Inflates the screen, binds the views, sets the localized labels, wires the stop and
     * navigation buttons, and fills the texts from the stored reservation. Returns the unattached
     * root view.
     */
    @Override
    public View buildUserInterface() {

        LayoutInflater layoutInflater =
            (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is null, so the returned view is not attached to anything; the caller must
        // add it to a container.
        View view = layoutInflater.inflate(R.layout.use_registered, null);

        // The zone configuration supplies the localized key for the stop button label. Its
        // uiComponentStrings is read here without a null check, unlike in endConfirmListener.
        ZoneConfiguration zone = AppModel.getZoneConfigurationData(activity);

        reserveInfo = (ReserveInfoView) view.findViewById(R.id.reserve_info);
        useStartTimeArea = (LinearLayout) view.findViewById(R.id.use_start_time);
        useStatus = (TextView) view.findViewById(R.id.use_status);
        startDatetime = (TextView) view.findViewById(R.id.start_dt);
        beaconGuidanceText = (TextView) view.findViewById(R.id.use_beacon_guidance_text);
        reRangingButton = (Button) view.findViewById(R.id.re_ranging_button);
        // LanguageManager.getWord gets the resource string and returns the text to show.
        // resetLabel repeats these same three lookups.
        reRangingButton.setText(
            languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.button_beacon_retry_label)));
        // Its label comes from the zone's carStopMessage and not from a resource, so it can differ
        // from zone to zone.
        stopUseButton = (Button) view.findViewById(R.id.stop_confirm_button);
        stopUseButton.setText(
            languageManager.getWord(activity.getApplication(), zone.uiComponentStrings.carStopMessage)
        );

        // A tap opens StopUseFragment. Only its complete and error callbacks go on to the owner;
        // failure and cancel do nothing here.
        stopUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StopUseFragment fragment = StopUseFragment.newInstance();
                fragment.setOnConfirmListener(new StopUseFragment.ConfirmListener() {
                    @Override
                    public void onClickCompleteButton() {
                        // Null-checked, so tapping stop before setOnConfirmListener does not crash
                        // this callback.
                        if (mListener != null) {
                            mListener.onClickCompleteButton();
                        }
                    }

                    @Override
                    public void onFailedProcess() {
                    }

                    @Override
                    public void onCanceled() {
                    }

                    @Override
                    public void onErrorProcess() {
                        if (mListener != null) {
                            mListener.onErrorProcess();
                        }
                    }


                });

                // The fragment shows itself on the activity; this helper keeps no reference to it.
                fragment.show(activity);

            }
        });

        startNaviButton = (Button) view.findViewById(R.id.start_navi_button);
        startNaviButton.setText(
            languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.label_start_navi)));

        // Division code "001" gets the two-point list listener, and "002" gets the listener that
        // passes both origin and destination. With any other code the button has no click
        // listener.
        if (DivisionCnst.getDivisionCode().equals("001")) {
            startNaviButton.setOnClickListener(startNaviClickLstener);
        } else if (DivisionCnst.getDivisionCode().equals("002")) {
            startNaviButton.setOnClickListener(startNaviClickLstenerThai);
        }

        // Tags the root view with TAG so it can be found among other views by its tag.
        view.setTag(TAG);

        // Must come after every findViewById above, since setReservation does nothing while its
        // views are still null.
        setReservation();

        return view;
    }
    /**
     * ラベル・ボタンメッセージ再設定を行う。
     */
    public void resetLabel() {

        // Reads the zone configuration again so the stop button uses the current zone's
        // carStopMessage. It uses the buttons without null checks, so call it only after
        // buildUserInterface.
        ZoneConfiguration zone = AppModel.getZoneConfigurationData(activity);

        reRangingButton.setText(
            languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.button_beacon_retry_label)));
        stopUseButton.setText(languageManager.getWord(activity.getApplication(), zone.uiComponentStrings.carStopMessage));

        startNaviButton.setText(
            languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.label_start_navi)));

        // Refreshes the status and guidance texts as well, since they are also language-dependent.
        setReservation();
    }

    /**
     * Picks one of three displays from the stored reservation: started and running, started and
     * getting off, or anything else (before use). Each branch ends by updating button visibility
     * through changeCancelButtonClickable.
     */
    public void setReservation() {

        Reservation reservation = AppModel.getEvReserveInfo(activity);
        // Returns without changing anything when there is no stored reservation or the views are
        // not yet bound.
        if (reservation == null || useStatus == null
            || startDatetime == null || reserveInfo == null) {
            return;
        }

        // EV カーシェア 設定情報を取得
        ZoneConfiguration zone = AppModel.getZoneConfigurationData(activity);

        // The detail view refreshes itself first, whichever branch runs below.
        reserveInfo.setReservation();

        // Started and running: the status shows "in use" and the guidance shows the elapsed time
        // plus how to stop.
        if (reservation.status == Reservation.STATUS_STARTED &&
            reservation.runningStatus == Reservation.RUNNING_STATUS_RUN) {

            useStartTimeArea.setVisibility(View.GONE);
            useStatus.setText(languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.use_is_using)));
            // 経過時間
            String passedTime = languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.change_passed_time));
            // Every "{%s1}" in the elapsed-time template becomes usingMinutes; for example,
            // usingMinutes "25" puts "25" where the placeholder stood.
            passedTime = passedTime.replace("{%s1}", reservation.usingMinutes);
            String cardTouchMessage =
                languageManager.getWord(activity.getApplicationContext(),
                    zone.uiComponentStrings.carUsingMessage);
            // The stop template's "{%s1}" is filled with the localized carUsingMessage, so the
            // zone's wording is nested inside the shared sentence.
            String useStopMessage = languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.use_stop_message)).replace("{%s1}", cardTouchMessage);

            // The two sentences are joined with a newline into one TextView.
            beaconGuidanceText.setText(passedTime + "\n" + useStopMessage);
            // In the running state this hides the stop button and shows navigation only if the
            // division setting allows it.
            changeCancelButtonClickable(reservation.runningStatus, zone.uiComponentStrings.carStopButtonEnable);
        } else if (reservation.status == Reservation.STATUS_STARTED &&
            reservation.runningStatus == Reservation.RUNNING_STATUS_GETTING_OFF) {
            // Started and getting off: same elapsed-time line, but followed by the zone's re-ride
            // message.
            useStartTimeArea.setVisibility(View.GONE);
            // 降車中
            useStatus.setText(languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.use_registered_info_02)));

            // 経過時間
            String passedTime = languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.change_passed_time));
            // Same placeholder substitution as in the running branch.
            passedTime = passedTime.replace("{%s1}", reservation.usingMinutes);
            // 再乗車案内を表示
            beaconGuidanceText
                .setText(passedTime + "\n" + languageManager.getWord(activity.getApplication(), zone.uiComponentStrings.carReRideMessage));
            // In this state the stop button is shown if the zone's carStopButtonEnable is true.
            changeCancelButtonClickable(reservation.runningStatus, zone.uiComponentStrings.carStopButtonEnable);
        } else {
            // 利用開始を促す

            String message = DateUtils.getEvExpiredDateLabel(activity);
            // Before use: every "{%s2}" in the expiry label becomes the localized carStartMessage.
            // The label comes from DateUtils and must not be null, because replace is called on it
            // directly.
            message = message.replace("{%s2}", languageManager.getWord(activity.getApplication(),
                zone.uiComponentStrings.carStartMessage));

            // A non-empty label also sets the "not started" status. An empty label leaves
            // useStatus holding whatever text it had before.
            if (TextUtils.isEmpty(message) == false) {
                useStartTimeArea.setVisibility(View.GONE);
                useStatus.setText(languageManager.getWord(activity.getApplicationContext(),
                    activity.getString(R.string.use_registered_info_01)));
            } else {
                // The area is hidden in this case too, so the branch on the label changes only
                // useStatus.
                this.useStartTimeArea.setVisibility(View.GONE);
            }
            // Set even when empty, which clears any earlier guidance.
            beaconGuidanceText.setText(message);
            // For a waiting or in-procedure reservation this hides both buttons.
            changeCancelButtonClickable(reservation.runningStatus, zone.uiComponentStrings.carStopButtonEnable);
        }

    }

    /**
     * 移動開始ボタン・利用終了ボタンの表示・非表示を切り替える<br>
     *
     * @param runningStatus ステータス
     * @param stopButtonEnable 停止ボタン利用可否
     */
    private void changeCancelButtonClickable(int runningStatus, boolean stopButtonEnable) {
        // WAIT and PROCEDURE hide both buttons. For any other state, navigation follows the
        // division setting, and stop shows only when getting off with stopButtonEnable true.
        // Example: RUN with the navi setting on gives navigation visible and stop hidden;
        // GETTING_OFF with enable false gives stop hidden too.
        if (runningStatus == Reservation.RUNNING_STATUS_WAIT || runningStatus == Reservation.RUNNING_STATUS_PROCEDURE) {
            startNaviButton.setVisibility(View.GONE);
            stopUseButton.setVisibility(View.GONE);
        } else {
            // 移動開始ボタンの表示設定
            if (DivisionCnst.getDivisionNaviAppSetting()) {
                startNaviButton.setVisibility(View.VISIBLE);
            } else {
                startNaviButton.setVisibility(View.GONE);
            }

            // 利用終了ボタンの表示設定
            if (runningStatus == Reservation.RUNNING_STATUS_GETTING_OFF) {

                // EV カーシェア 設定情報より停止ボタン利用可否フラグを取得
                if (stopButtonEnable) {
                    stopUseButton.setVisibility(View.VISIBLE);
                } else {
                    stopUseButton.setVisibility(View.GONE);
                }
            } else {
                stopUseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 再検索ボタンの表示・非表示を制御する。
     *
     * @param visible 表示(TRUE)、非表示(FALSE)
     * @param listener 再検索リスナ
     */
    public void showReRangingButton(boolean visible, OnClickListener listener) {
        // The null check makes calls before buildUserInterface do nothing. Hiding also removes the
        // listener, so a hidden button holds no reference to the caller's listener.
        if (reRangingButton != null && visible) {
            reRangingButton.setOnClickListener(listener);
            reRangingButton.setVisibility(View.VISIBLE);
        } else if (reRangingButton != null && !visible) {
            reRangingButton.setOnClickListener(null);
            reRangingButton.setVisibility(View.GONE);
        }
    }

    /**
     * 配車機リーダータッチ通知
     */
    public void notifyBeaconTouch() {
        // Handles a reader touch according to the stored reservation. While running it restarts
        // station monitoring and keeps the progress shown. While getting off, or before use, it
        // plays the sound and opens StartUseFragment for stopover or start. With no reservation it
        // only plays the sound.
        LogUtils.d(TAG, "notifyBeaconTouch()");

        Reservation reservation = AppModel.getEvReserveInfo(activity);
        if (reservation != null) {
            if (reservation.status == Reservation.STATUS_STARTED &&
                reservation.runningStatus == Reservation.RUNNING_STATUS_RUN) {
                LogUtils.d(TAG, "利用中");
                // The progress is shown at most once; it is not dismissed in this branch, so later
                // code must close it.
                if (isProgressShowing() == false) {
                    showProgress();
                }

                ((MainActivity) activity).stopMonitorStation();
                ((MainActivity) activity).enableReSensingNotification();

                // The stored current station is cleared between stopping and restarting station
                // monitoring, so the restart does not begin with the old station id still stored.
                AppModel.setCurrentStationInfo(activity, "");
                ((MainActivity) activity).startMonitorStations();
                LogUtils.d(TAG, "ステーション再検知開始");
            } else if (reservation.status == Reservation.STATUS_STARTED &&
                reservation.runningStatus == Reservation.RUNNING_STATUS_GETTING_OFF) {
                LogUtils.d(TAG, "降車中");
                // The progress is dropped before the sound and fragment so the two are not shown
                // together.
                dismissProgress();
                ((BeaconApplication) activity.getApplication()).getSoundManager().play(1);

                // Stopover at a touch passes 0 as the second argument, as the pre-use branch below
                // does; the dialog-driven stopover and end paths pass 1.
                StartUseFragment startUseFragment = StartUseFragment.newInstance("/car/stopover", 0);
                startUseFragment.setConfirmUseStartStopListener(
                    new StartUseFragment.ConfirmUseStartStopListener() {
                        @Override
                        public void onClickCompleteButton() {
                            mListener.onClickCompleteButton();
                        }

                        @Override
                        public void onErrorProcess() {
                            mListener.onErrorProcess();
                        }
                    });

                // The outcome reaches the owner only through mListener in the callbacks set above.
                startUseFragment.show(activity);

            } else {
                LogUtils.d(TAG, "利用前");
                dismissProgress();
                ((BeaconApplication) activity.getApplication()).getSoundManager().play(1);

                // Any state that is not started-and-running or started-and-getting-off, including
                // not started at all, is treated as a start request.
                StartUseFragment startUseFragment = StartUseFragment.newInstance("/car/start", 0);
                startUseFragment.setConfirmUseStartStopListener(
                    new StartUseFragment.ConfirmUseStartStopListener() {
                        @Override
                        public void onClickCompleteButton() {
                            mListener.onClickCompleteButton();
                        }

                        @Override
                        public void onErrorProcess() {
                            mListener.onErrorProcess();
                        }
                    });

                startUseFragment.show(activity);
            }
        } else {
            // No reservation: there is nothing to start or stop, so this only clears the progress
            // and gives audible feedback.
            LogUtils.d(TAG, "予約なし");
            dismissProgress();
            ((BeaconApplication) activity.getApplication()).getSoundManager().play(1);
        }
    }

    public void endOrStopoverConfirmDialog() {

        // When a dialog is already up, this only drops the progress and returns, so a second call
        // does not stack another confirm dialog.
        if (isAlertShowing() == true) {
            dismissProgress();
            return;

        } else {
            // 音を鳴らす
            ((BeaconApplication) activity.getApplication()).getSoundManager().play(1);

            // Whether a current station id is stored decides which of the two dialog variants is
            // built below.
            String currentStationId = AppModel.getCurrentStationId(activity);

            View layout =
                LayoutInflater.from(activity).inflate(R.layout.end_or_stopover_confirm, null);

            TextView titleText = (TextView) layout.findViewById(R.id.title_text);
            titleText.setText(languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.end_or_stopover_confirm_title)));

            TextView text = (TextView) layout.findViewById(R.id.header);

            View titleBar = layout.findViewById(R.id.title_bar);
            // The title bar is hidden, so titleText, although set, is not shown in this layout.
            titleBar.setVisibility(View.GONE);

            Button pb = (Button) layout.findViewById(R.id.positive_button);

            Button nb = (Button) layout.findViewById(R.id.negative_button);

            // 現在のステーションが検知されていない場合
            if (TextUtils.isEmpty(currentStationId)) {
                // No detected station: the station line is hidden, and the buttons read end and
                // stopover.
                text.setVisibility(View.GONE);
                pb.setText(languageManager.getWord(activity.getApplicationContext(),
                    activity.getString(R.string.end_or_stopover_confirm_end)));
                nb.setText(languageManager.getWord(activity.getApplicationContext(),
                    activity.getString(R.string.end_or_stopover_confirm_stopover)));

                // Positive goes to endConfirmListener and negative goes to
                // stopOverContinueListener; both listeners dismiss alertDialog, which now
                // references this dialog.
                alertDialog =
                    AlertManager.showCustomDialog(activity, layout, endConfirmListener,
                        stopOverContinueListener);
                // The dialog can be cancelled with back, in which case neither listener runs.
                alertDialog.setCancelable(true);
                // ProgressDialog消す
                dismissProgress();

            } else {

                // 現在のステーション名を取得
                String stationName = "";
                // Linear search for the first station whose id equals the current id. stationName
                // stays "" if the list is null or holds no match, and that "" then replaces the
                // placeholder below.
                List<Station> stations = AppModel.getStationList(activity, 3);
                if (stations != null) {
                    for (Station station : stations) {
                        if (station.stationId.equals(currentStationId)) {
                            stationName = station.stationName;
                            break;
                        }
                    }
                }

                // For a detected station the line is shown with the station name put in for
                // "{%s1}"; for example, a station named "A" replaces every "{%s1}" with "A".
                text.setVisibility(View.VISIBLE);
                String language =
                    languageManager.getWord(activity.getApplicationContext(),
                        activity.getString(R.string.end_or_stopover_confirm_message1));
                language = language.replace("{%s1}", stationName);
                text.setText(language);

                // 駅名が存在しない場合
                if (TextUtils.isEmpty(stationName)) {
                    // An unmatched id still shows the dialog, just with an empty name, and logs a
                    // warning.
                    LogUtils.w(TAG, "currentStationId=" + currentStationId + "のステーションが見つからない！！");
                }

                pb.setText(languageManager.getWord(activity.getApplicationContext(),
                    activity.getString(R.string.end_or_stopover_confirm_end)));
                nb.setText(languageManager.getWord(activity.getApplicationContext(),
                    activity.getString(R.string.end_or_stopover_confirm_stopover)));

                // Positive goes to endListener, which checks the destination, and negative goes to
                // stopOverConfirmListener, which opens a second confirm dialog.
                alertDialog = AlertManager.showCustomDialog(activity, layout, endListener,
                    stopOverConfirmListener);
                alertDialog.setCancelable(true);
                // ProgressDialog消す
                dismissProgress();
            }
        }

    }

    /**
     * Reached from endListener when the current station is not the reserved destination. Positive
     * runs stopOverEndListener (check and change the destination, then end), and negative only
     * closes the dialog. Unlike endOrStopoverConfirmDialog it plays no sound and does not touch
     * the progress.
     */
    private void stopOverOrEndConfirmDialog() {
        String currentStationId = AppModel.getCurrentStationId(activity);

        //終了 または 降車

        View layout = LayoutInflater.from(activity).inflate(R.layout.end_or_stopover_confirm, null);

        TextView titleText = (TextView) layout.findViewById(R.id.title_text);
        titleText.setText(
            languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.end_or_stopover_confirm_title)));

        TextView text = (TextView) layout.findViewById(R.id.header);

        View titleBar = layout.findViewById(R.id.title_bar);
        titleBar.setVisibility(View.GONE);

        Button pb = (Button) layout.findViewById(R.id.positive_button);

        Button nb = (Button) layout.findViewById(R.id.negative_button);

        // 現在のステーション名を取得
        String stationName = "";
        // Same first-match lookup as in endOrStopoverConfirmDialog; stationName stays "" if
        // nothing matches.
        List<Station> stations = AppModel.getStationList(activity, 3);
        if (stations != null) {
            for (Station station : stations) {
                if (station.stationId.equals(currentStationId)) {
                    stationName = station.stationName;
                    break;
                }
            }
        }

        // Every "{%s1}" in message6 becomes the station name, which may be empty.
        String language = languageManager.getWord(activity.getApplicationContext(),
            activity.getString(R.string.end_or_stopover_confirm_message6));
        language = language.replace("{%s1}", stationName);
        text.setText(language);

        pb.setText(languageManager.getWord(activity.getApplicationContext(),
            activity.getString(R.string.end_or_stopover_confirm_end_dst_change)));
        nb.setText(languageManager.getWord(activity.getApplicationContext(),
            activity.getString(R.string.end_or_stopover_confirm_continue)));

        // ダイアログを閉じるだけ
        OnClickListener nl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field when tapped, so it closes the dialog assigned just below and not
                // one from before.
                alertDialog.dismiss();
            }
        };

        // The new dialog replaces the alertDialog reference, and the previous reference is
        // dropped.
        alertDialog = AlertManager.showCustomDialog(activity, layout, stopOverEndListener, nl);
        alertDialog.setCancelable(true);
    }

    // 予約変更時の駅利用可否状態からメッセージを取得する
    private StationStatus getStationStatus(JSONObject json, String jsonKey, String stationId) {
        // flag comes from getNoticeFlag. Above 1 with the key present, the nested object's notice
        // key is localized and its "{%s1}" replaced by the station name; above 1 with the key
        // missing gives ""; 0 or 1 gives null. For example, flag 2 for "station_dst" yields the
        // notice text with that station's name. On a JSONException the partly filled status is
        // returned, and flag stays 0 if getNoticeFlag itself threw.
        StationStatus status = new StationStatus();
        try {
            status.flag = AppModel.getNoticeFlag(json, jsonKey);

            // The caller treats flags 0 and 1 as allowed and anything higher as blocked, so only a
            // blocked station needs a message.
            if (1 < status.flag) {
                if (jsonKey != null && !jsonKey.isEmpty() && json.has(jsonKey)) {
                    JSONObject dstJson = json.getJSONObject(jsonKey);
                    NoticeMessageInfo noticeMessageInfo =
                        AppModel.getNoticeMessageInfo(activity.getApplicationContext(), dstJson, "notice_message_key");

                    status.noticeMessage = languageManager.getWord(activity.getApplicationContext(),
                        noticeMessageInfo.noticeMessageKey);

                    // {%s1}を駅名に置換
                    String stationName =
                            AppModel.getStationName(stationId, activity.getApplicationContext(), 3);
                    // The name comes from AppModel.getStationName for the given id, not from the
                    // list lookups used by the dialogs.
                    status.noticeMessage = status.noticeMessage.replace("{%s1}", stationName);

                } else {
                    status.noticeMessage = "";
                }
            } else {
                status.noticeMessage = null;
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return status;
    }

    //==========================================
    //
    //                  ListenerCallback
    //
    //==========================================

    /**
     * ウェイトをかけてボタンを再アクティブ化
     *
     * @param time ウェイト時間
     * @param view viewオブジェクト
     */
    private void activateButton(long time, final View view) {
        //ウェイトをかけてボタンをアクティベート状態に戻す
        new Handler().postDelayed(new Runnable() {

            // The Handler uses the calling thread's looper (the UI thread for the click listeners
            // that call this), so run executes there after time milliseconds.
            @Override
            public void run() {
                // Re-enables the view only if one was passed in; a null view is ignored.
                if (view != null) {
                    view.setEnabled(true);
                }
            }
        }, time);
    }

    /**移動開始ボタンListener*/
    private OnClickListener startNaviClickLstener = new OnClickListener() {

        // The button is disabled and re-enabled after 100 ms so a quick second tap is ignored.
        @Override
        public void onClick(View v) {
            // ボタン非アクティブ化
            startNaviButton.setEnabled(false);
            activateButton(100, startNaviButton);

            Reservation rsv = AppModel.getEvReserveInfo(activity);

            // ステーションリスト
            final List<Station> stations = Arrays.asList(null, null);

            // Arrays.asList gives a fixed-size list of two nulls, so set works here but add would
            // throw.
            HashMap<String, Station> allStations = AppModel.getAllStationMap(activity);

            // 出発ステーションと返却ステーションが異なる場合
            // 返却ステーションをステーションリストに設定
            if (!rsv.stationOrg.stationId.equals(rsv.stationDst.stationId)) {
                // Index 0 stays null. Index 1 gets the destination only when it differs from the
                // origin. Example: origin A and destination B gives [null, B]; origin and
                // destination both A gives [null, null].
                stations.set(1, allStations.get(rsv.stationDst.stationId));
            }

            // The two-slot list is handed to the navigation launcher as built above.
            OmmsAppUtils.openTCSpNavi(activity, stations);
        }
    };

    /*
     * アプリ連携移動開始ボタンイベント(Thai)
     */
    private OnClickListener startNaviClickLstenerThai = new OnClickListener() {

        // Same 100 ms double-tap guard as the other navigation listener. This one always passes
        // both origin and destination.
        @Override
        public void onClick(View v) {
            // ボタン非アクティブ化
            startNaviButton.setEnabled(false);
            activateButton(100, startNaviButton);


            Reservation rsv = AppModel.getEvReserveInfo(activity);

            HashMap<String, Station> allStations = AppModel.getAllStationMap(activity);

            // Origin first, then destination. An id missing from the station map adds a null entry
            // in its place.
            final List<Station> stations = new ArrayList<Station>();
            stations.add(allStations.get(rsv.stationOrg.stationId));
            stations.add(allStations.get(rsv.stationDst.stationId));

            //success
            if (OmmsAppUtils.openCUHamoNavi(activity, stations)) {

            } else {
                //ダイアログ表示判定
                if (isAlertShowing()) {

                } else {
                    // ナビアプリ起動失敗メッセージ
                    String message = languageManager.getWord(activity.getApplicationContext(),
                            activity.getString(R.string.thai_navi_fail_to_start));
                    // When the launcher returns false, the failure message is shown only if no
                    // other dialog is already up.
                    alertDialog = AlertManager.showErrorDialog(activity, message,
                            dismissErrorDialogListener);
                }
            }
        }
    };


    /**
     * そのまま途中降車するConfirmDialogリスナー。
     */
    private OnClickListener stopOverContinueListener = new OnClickListener() {

        // Used as the negative button of both confirm dialogs that offer stopover. It starts the
        // stopover flow with 1 as the second argument.
        @Override
        public void onClick(View v) {
            LogUtils.d(TAG, "確認：そのまま途中降車");
            // Dialogが消されてない場合があるので、ここで消しておく
            alertDialog.dismiss();

            //降車中
            StartUseFragment startUseFragment = StartUseFragment.newInstance("/car/stopover", 1);
            // Outcomes go straight to mListener, which must already be set.
            startUseFragment.setConfirmUseStartStopListener(
                new StartUseFragment.ConfirmUseStartStopListener() {
                    @Override
                    public void onClickCompleteButton() {
                        mListener.onClickCompleteButton();
                    }

                    @Override
                    public void onErrorProcess() {
                        mListener.onErrorProcess();
                    }
                });

            // The fragment shows itself; nothing here keeps a reference to it.
            startUseFragment.show(activity);
        }
    };

    /**
     * 目的地変更して利用終了 の確認 リスナー。
     * stopOverEndListener
     */
    private OnClickListener stopOverEndListener = new OnClickListener() {

        // Shows the progress, then runs /reserve/update/check for the current station. Every
        // outcome path in checkDestValidationListener, or in changeDestinationListener after it,
        // dismisses this progress.
        @Override
        public void onClick(View v) {
            LogUtils.d(TAG, "確認：目的地変更して利用終了");
            // Dialogが消されてない場合があるので、ここで消しておく
            alertDialog.dismiss();

            showProgress();

            // 現在のカーシェアステーション
            String selectedStationId = AppModel.getCurrentStationId(activity);
            Reservation rsv = AppModel.getEvReserveInfo(activity);

            // 目的地変更確認を行う
            ServiceTask checkDstTask = new ServiceTask(checkDestValidationListener, activity);
            // The argument order (reservation uid, station id, zone id) must match params[0..2] in
            // checkDestValidationListener.doInBackground. The reservation's sharingUid is what is
            // sent as reservation_id.
            checkDstTask.execute(
                rsv.sharingUid, selectedStationId, AppModel.getZoneId(activity));

        }
    };

    /**
     * 降車　または　利用終了 の確認 リスナー。
     * stopOverConfirmListener
     */
    private OnClickListener stopOverConfirmListener = new OnClickListener() {

        // Replaces the first confirm dialog with a second one built from message5. Positive goes
        // to endListener and negative to stopOverContinueListener.
        @Override
        public void onClick(View v) {
            // Dialogが消されてない場合があるので、ここで消しておく
            alertDialog.dismiss();

            // Read again at click time, so a station detected or cleared since the first dialog is
            // used here.
            String currentStationId = AppModel.getCurrentStationId(activity);

            View layout =
                LayoutInflater.from(activity).inflate(R.layout.end_or_stopover_confirm, null);

            TextView titleText = (TextView) layout.findViewById(R.id.title_text);
            titleText.setText(languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.end_or_stopover_confirm_title)));

            TextView text = (TextView) layout.findViewById(R.id.header);

            View titleBar = layout.findViewById(R.id.title_bar);
            titleBar.setVisibility(View.GONE);

            Button pb = (Button) layout.findViewById(R.id.positive_button);

            Button nb = (Button) layout.findViewById(R.id.negative_button);

            // 現在のステーション名を取得
            String stationName = "";
            // Same first-match lookup as in endOrStopoverConfirmDialog; a miss leaves "" and logs
            // a warning below.
            List<Station> stations = AppModel.getStationList(activity, 3);
            if (stations != null) {
                for (Station station : stations) {
                    if (station.stationId.equals(currentStationId)) {
                        stationName = station.stationName;
                        break;
                    }
                }
            }

            String language = languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.end_or_stopover_confirm_message5));
            language = language.replace("{%s1}", stationName);
            text.setText(language);

            // 駅名が存在しない場合
            if (TextUtils.isEmpty(stationName)) {
                LogUtils.w(TAG, "currentStationId=" + currentStationId + "のステーションが見つからない！！");
            }
            pb.setText(languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.end_or_stopover_confirm_end)));

            nb.setText(languageManager.getWord(activity.getApplicationContext(),
                activity.getString(R.string.end_or_stopover_confirm_stopover_no_station)));

            // The second dialog replaces the first in alertDialog, so later dismiss calls close
            // this one.
            alertDialog = AlertManager.showCustomDialog(activity, layout, endListener,
                stopOverContinueListener);
            alertDialog.setCancelable(true);
        }
    };

    /**
     * 利用終了の確認 リスナー。
     *
     * 現在のステーションが検知されていない場合
     */

    private OnClickListener endConfirmListener = new OnClickListener() {

        // Used when no station is detected. It shows a warning built from message2, and only when
        // that is closed does it offer the stop: StopUseFragment if the zone enables the stop
        // button, else the zone's carStopMessage as a warning if it is non-empty, else nothing
        // more.
        @Override
        public void onClick(View v) {
            // Dialogが消されてない場合があるので、ここで消しておく
            alertDialog.dismiss();

            // Runs when the message2 warning is closed and decides which stop path follows.
            OnClickListener nl = new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Dialogが消されてない場合があるので、ここで消しておく
                    alertDialog.dismiss();

                    // EV カーシェア 設定情報を取得
                    ZoneConfiguration zone = AppModel.getZoneConfigurationData(activity);
                    // With no uiComponentStrings, closing the warning ends the flow with no
                    // further dialog.
                    if (zone.uiComponentStrings != null) {
                        /*
                         * 利用終了ボタン表示設定のデータを取得し、
                         * trueの場合は、利用終了ボタンフラグメントを表示
                         */
                        if (zone.uiComponentStrings.carStopButtonEnable == true) {

                            // Same StopUseFragment wiring as the stop button, but failure and
                            // cancel are logged here.
                            StopUseFragment fragment = StopUseFragment.newInstance();
                            fragment.setOnConfirmListener(new StopUseFragment.ConfirmListener() {
                                @Override
                                public void onClickCompleteButton() {
                                    if(mListener != null) {
                                        UseRegisteredEvViewHelper.this.mListener.onClickCompleteButton();
                                    }
                                }

                                @Override
                                public void onFailedProcess() {
                                    LogUtils.w(TAG, "onFailedProcess()");
                                }

                                @Override
                                public void onCanceled() {
                                    LogUtils.w(TAG, "onCanceled()");
                                }

                                @Override
                                public void onErrorProcess() {
                                    if(mListener != null) {
                                        UseRegisteredEvViewHelper.this.mListener.onErrorProcess();
                                    }
                                }
                            });
                            fragment.show(activity);

                        } else {

                            // An empty carStopMessage means no second warning is shown.
                            if (TextUtils.isEmpty(zone.uiComponentStrings.carStopMessage) == false) {

                                //利用終了ボタンのメッセージを表示
                                OnClickListener nl = new OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        // Closes the carStopMessage warning, which replaced the
                                        // message2 warning in alertDialog.
                                        dismissAlertDialog();
                                    }
                                };

                                // Only the close button is supplied; the four trailing nulls leave
                                // the other button slots of AlertManager.show empty.
                                alertDialog = AlertManager.show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.warning_title)),
                                    languageManager.getWord(activity.getApplicationContext(), zone.uiComponentStrings.carStopMessage),
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.lable_close)),
                                    nl,
                                    null,
                                    null,
                                    null,
                                    null);
                            }
                        }
                    }
                }
            };

            // The first warning; its close button runs nl above.
            alertDialog =
                AlertManager.show(
                    activity,
                    R.drawable.dg_alert,
                    languageManager.getWord(activity.getApplicationContext(),
                        activity.getString(R.string.warning_title)),
                    languageManager.getWord(activity.getApplicationContext(),
                        activity.getString(R.string.end_or_stopover_confirm_message2)),
                    languageManager.getWord(activity.getApplicationContext(),
                        activity.getString(R.string.lable_close)),
                    nl,
                    null,
                    null,
                    null,
                    null);
        }
    };

    /**
     * 利用終了の確認 リスナー。
     *
     * 現在のステーションが検知されている場合
     */

    private OnClickListener endListener = new OnClickListener() {

        // Ends use only when the current station id is non-empty and equals the reserved
        // destination; otherwise it offers a destination change. Example: destination "S1" with
        // current "S1" starts /car/end; current "S2" or empty opens stopOverOrEndConfirmDialog.
        @Override
        public void onClick(View v) {
            LogUtils.d(TAG, "確認：利用終了");
            // Dialogが消されてない場合があるので、ここで消しておく
            alertDialog.dismiss();

            String currentStationId = AppModel.getCurrentStationId(activity);
            Reservation reservation = AppModel.getEvReserveInfo(activity);

            // An empty current id never matches, even if the destination id were empty too.
            boolean dstStationFlag = false;

            //現在のステーションIDと降車駅のステーションIDが一致の時のみ利用終了

            if ((TextUtils.isEmpty(currentStationId) == false) && reservation.stationDst.stationId.equals(currentStationId)) {
                //処理対象
                dstStationFlag = true;
            }

            if (dstStationFlag) {

                // End at the destination passes 1, like the other dialog-driven flows.
                StartUseFragment startUseFragment = StartUseFragment.newInstance("/car/end", 1);
                startUseFragment.setConfirmUseStartStopListener(
                    new StartUseFragment.ConfirmUseStartStopListener() {
                        @Override
                        public void onClickCompleteButton() {
                            // After completion the owner is told first, then tab 0 is shown, then
                            // the Home screen view is sent.
                            mListener.onClickCompleteButton();
                            //HOME画面へ遷移する
                            ((MainActivity) activity).showFragmentTab(0);
                            googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst.getScreenName("Home"), null);
                        }

                        @Override
                        public void onErrorProcess() {
                            mListener.onErrorProcess();
                        }
                    });
                // Shown with the single-argument show, unlike the end after a destination change,
                // which passes false.
                startUseFragment.show(activity);

            } else {
                //処理対象外

                //目的地変更の確認
                stopOverOrEndConfirmDialog();
            }

        }
    };

    /**
     * 目的地変更の確認
     */
    private ServiceTask.ServiceTaskListener checkDestValidationListener =
        new ServiceTask.ServiceTaskListener() {

            // Filled in doInBackground from the task arguments and read in onPostExecute to start
            // the change task with the same values.
            private String reservationId;
            private String stationIdDst;
            private String zoneId;

            @Override
            public void onPreExecute() {
            }

            @Override
            public ServiceResponse doInBackground(String... params) {
                // Sends reservation_id, station_id_dst and zone_id from params[0], [1] and [2], in
                // the order stopOverEndListener passes them.
                List<ServiceManager.KeyValuePair> param = new ArrayList<ServiceManager.KeyValuePair>();
                param.add(new ServiceManager.KeyValuePair("reservation_id", params[0]));
                reservationId = params[0];
                param.add(new ServiceManager.KeyValuePair("station_id_dst", params[1]));
                stationIdDst = params[1];
                param.add(new ServiceManager.KeyValuePair("zone_id", params[2]));
                zoneId = params[2];

                // Runs off the UI thread through ServiceTask; the response goes to onPostExecute.
                return ServiceManager.send(activity, "/reserve/update/check", param);
            }

            // Closes any open dialog, then either runs the destination change or shows a dialog
            // for the blocked station or the error code. The progress from stopOverEndListener is
            // dismissed in every path except the allowed one, where changeDestinationListener
            // dismisses it.
            @Override
            public void onPostExecute(ServiceResponse result) {
                // Dialogが消されてない場合があるので、ここで消しておく
                dismissAlertDialog();

                // 戻り値の文字列
                JSONObject json = result.json;
                // On success the decision rests on the flag for "station_dst" in the response.
                if (result.check()) {

                    // A flag of 0 or 1 means the change may go ahead; any higher value shows the
                    // station's notice message.
                    StationStatus dstStatus = getStationStatus(json, "station_dst", stationIdDst);

                    // Example: flag 1 starts /reserve/update with (stationIdDst, zoneId,
                    // reservationId), an order different from this task's arguments that matches
                    // changeDestinationListener's params. Flag 2 shows the notice instead.
                    switch (dstStatus.flag) {
                    case 0:
                    case 1:
                        // 利用可
                        ServiceTask changeDstConfirmTask =
                            new ServiceTask(changeDestinationListener, activity);
                        // 目的地変更処理を呼ぶ
                        changeDstConfirmTask.execute(stationIdDst, zoneId, reservationId);
                        break;
                    default:
                        OnClickListener pl = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mListener != null) {
                                    dismissAlertDialog();
                                }
                            }
                        };

                        // The progress is dropped before deciding whether to show the notice.
                        dismissProgress();
                        // The notice dialog is skipped when getAppState() returns 1. noticeMessage
                        // may be "" if the response lacked the key.
                        if (((BaseApplication)activity.getApplication()).getActivityManager().getAppState()
                                != 1) {
                            alertDialog = AlertManager.showErrorDialog(activity,
                                    dstStatus.noticeMessage, pl);
                        }
                        break;
                    }
                } else {
                    // プログレスダイアログを閉じる
                    dismissProgress();
                    try {
                        // getResultCode can throw JSONException, which the catch below turns into
                        // a generic error dialog.
                        int statusCode = AppModel.getResultCode(json);

                        switch (statusCode) {
                        // Code 43 shows the fixed error_43 message with a close button.
                        case 43:
                            // メンテナンス中判定
                            alertDialog =
                                AlertManager
                                    .show(activity,
                                        R.drawable.dg_alert,
                                        languageManager
                                            .getWord(activity.getApplicationContext(),
                                                activity.getString(R.string.error_title)),
                                        languageManager.getWord(activity.getApplicationContext(),
                                            activity.getString(R.string.error_43)), languageManager
                                            .getWord(activity.getApplicationContext(),
                                                activity.getString(R.string.lable_close)),
                                        dismissErrorDialogListener, null, null, null, null);
                            break;
                        // Code 98 shows error_98, and its OK button opens the login flow through
                        // clickSessionLostDialog.
                        case 98:
                            // セッション切れ
                            alertDialog =
                                AlertManager
                                    .show(activity,
                                        R.drawable.dg_alert,
                                        languageManager
                                            .getWord(activity.getApplicationContext(),
                                                activity.getString(R.string.error_title)),
                                        languageManager.getWord(activity.getApplicationContext(),
                                            activity.getString(R.string.error_98)), languageManager
                                            .getWord(activity.getApplicationContext(),
                                                activity.getString(R.string.lable_close)),
                                        clickSessionLostDialog, null, null, null, null);
                            break;
                        // Code 99 uses the generic error dialog built from the response.
                        case 99:
                            // 回線接続エラー
                            alertDialog =
                                AlertManager.showErrorDialog(activity, result,
                                    dismissErrorDialogListener);
                            break;
                        // Code 30 clears the stored reservation before showing the error, so the
                        // next setReservation returns early with no reservation.
                        case 30: {
                            AppModel.setEvReserveInfo(activity, null);

                            OnClickListener pl = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mListener != null) {
                                        dismissAlertDialog();
                                    }
                                }
                            };

                            alertDialog = AlertManager.showErrorDialog(activity, result, pl);
                            break;
                        }
                        // Code 31 shows the same kind of dialog as 30 but keeps the stored
                        // reservation.
                        case 31: {
                            OnClickListener pl = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mListener != null) {
                                        dismissAlertDialog();
                                    }
                                }
                            };

                            alertDialog = AlertManager.showErrorDialog(activity, result, pl);
                            break;
                        }
                        default:
                            // その他エラー
                            alertDialog =
                                AlertManager.showErrorDialog(activity, result,
                                    dismissErrorDialogListener);
                            break;
                        }
                    } catch (JSONException jse) {
                        // The exception is stored on the response before it is passed to
                        // showErrorDialog, so the dialog is built with it.
                        LogUtils.printStackTrace(TAG, jse);
                        result.exception = jse;
                        alertDialog =
                            AlertManager.showErrorDialog(activity, result,
                                dismissErrorDialogListener);
                    } catch (NullPointerException npe) {
                        // A null pointer in the code lookup is handled the same way as a JSON
                        // error.
                        LogUtils.printStackTrace(TAG, npe);
                        result.exception = npe;
                        alertDialog =
                            AlertManager.showErrorDialog(activity, result,
                                dismissErrorDialogListener);

                    } finally {
                        // This runs after whichever dialog the branch above showed. In the
                        // background, that dialog is closed again at once.
                        if(((BaseApplication)activity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
                            dismissAlertDialog();
                        }
                    }
                }
            }
        };

    /**
     * 目的地変更
     */
    private ServiceTask.ServiceTaskListener changeDestinationListener =
        new ServiceTask.ServiceTaskListener() {

            // Filled from the task arguments: destination station, zone and reservation, in that
            // order, as the check listener passes them.
            private String stationIdDst;
            private String zoneId;
            private String reservationId;


            @Override
            public void onPreExecute() {
            }

            @Override
            public ServiceResponse doInBackground(String... params) {
                // Sends station_id_dst, zone_id and reservation_id from params[0], [1] and [2].
                List<ServiceManager.KeyValuePair> paramList = new ArrayList<ServiceManager.KeyValuePair>();
                paramList.add(new ServiceManager.KeyValuePair("station_id_dst", params[0]));
                stationIdDst = params[0];
                paramList.add(new ServiceManager.KeyValuePair("zone_id", params[1]));
                zoneId = params[1];
                paramList.add(new ServiceManager.KeyValuePair("reservation_id", params[2]));
                reservationId = params[2];

                // Runs off the UI thread through ServiceTask; the response goes to onPostExecute.
                return ServiceManager.send(activity, "/reserve/update", paramList);
            }

            // On success it stores the returned reservation and starts the end flow. On failure it
            // shows a dialog for the result code, building station-specific messages for several
            // codes.
            @Override
            public void onPostExecute(ServiceResponse response) {
                // Dialogが消されてない場合があるので、ここで消しておく
                dismissAlertDialog();

                try {
                    // プログレスダイアログを閉じる
                    dismissProgress();

                    JSONObject json = response.json;

                    // Computed before check(), so an exception thrown here reaches the catch-all
                    // below, which shows a generic error dialog.
                    int resultCode = AppModel.getResultCode(json);
                    // The response JSON becomes the stored reservation before the end flow starts,
                    // so later reads see the new destination.
                    if (response.check()) {
                        // Sucess
                        // APIレスポンス設定
                        AppModel.setEvReserveInfo(activity, json);
                        // Dialogが消されてない場合があるので、ここで消しておく
                        dismissAlertDialog();


                        StartUseFragment startUseFragment =
                            StartUseFragment.newInstance("/car/end", 1);
                        startUseFragment.setConfirmUseStartStopListener(
                            new StartUseFragment.ConfirmUseStartStopListener() {
                                @Override
                                public void onClickCompleteButton() {

                                    mListener.onClickCompleteButton();

                                    //HOME画面へ遷移する
                                    ((MainActivity) activity).showFragmentTab(0);
                                    googleAnalyticsManager.sendScreenTracking(activity,
                                            GoogleAnalyticsCnst.getScreenName("Home"), null);
                                }

                                @Override
                                public void onErrorProcess() {
                                    mListener.onErrorProcess();
                                }
                            });

                        // The end flow is started with the two-argument show, passing false.
                        startUseFragment.show(activity,false);
                    } else if (json != null && resultCode == 3) {
                        // Codes 3 and 4 show the same generic error dialog as the final else
                        // branch.
                        alertDialog =
                            AlertManager.showErrorDialog(activity, response,
                                dismissErrorDialogListener);

                    } else if (json != null && resultCode == 4) {
                        alertDialog =
                            AlertManager.showErrorDialog(activity, response,
                                dismissErrorDialogListener);
                    } else if (json != null && resultCode == 5) {
                        // Code 5 also clears the stored reservation before the error is shown.
                        AppModel.setEvReserveInfo(activity, null);
                        alertDialog =
                            AlertManager.showErrorDialog(activity, response,
                                dismissErrorDialogListener);
                    } else if (json != null && resultCode == 11) {
                        // Codes 11, 13, 15 and 17 read the origin from the stored reservation; 11
                        // and 15 pass -1 in the destination slot, while 13 and 17 pass the new
                        // destination.
                        Reservation rsv = AppModel.getEvReserveInfo(activity);
                        String message =
                            OmmsAppUtils.buildStationTimeoutMessage(
                                activity,
                                rsv.stationOrg.stationId,
                                -1,
                                AppModel.getStationList(activity, 3));
                        // メッセージ表示
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    message,
                                    dismissErrorDialogListener, null);

                    } else if (json != null && resultCode == 12) {
                        // Code 12 passes no origin and only the new destination to the timeout
                        // message builder.
                        String message =
                            OmmsAppUtils.buildStationTimeoutMessage(activity, null, stationIdDst,
                                AppModel.getStationList(activity, 3));
                        // メッセージ表示
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    message,
                                    dismissErrorDialogListener, null);
                    } else if (json != null && resultCode == 13) {
                        // Code 13 names both the origin and the new destination in the timeout
                        // message.
                        Reservation rsv = AppModel.getEvReserveInfo(activity);
                        String message =
                            OmmsAppUtils.buildStationTimeoutMessage(
                                activity,
                                rsv.stationOrg.stationId,
                                stationIdDst,
                                AppModel.getStationList(activity, 3));
                        // メッセージ表示
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    message,
                                    dismissErrorDialogListener, null);

                    } else if (json != null && resultCode == 14) {
                        // Code 14 builds its message exactly as code 12 does.
                        String message =
                            OmmsAppUtils.buildStationTimeoutMessage(activity, null, stationIdDst,
                                AppModel.getStationList(activity, 3));
                        // メッセージ表示
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    message,
                                    dismissErrorDialogListener, null);

                    } else if (json != null && resultCode == 15) {
                        // Code 15 uses the service-stop builder with the origin and -1, the same
                        // arguments as code 11.
                        Reservation rsv = AppModel.getEvReserveInfo(activity);
                        String message =
                            OmmsAppUtils.buildStationServiceStopMessage(
                                activity,
                                rsv.stationOrg.stationId,
                                -1,
                                AppModel.getStationList(activity, 3));
                        // メッセージ表示
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    message,
                                    dismissErrorDialogListener, null);

                    } else if (json != null && resultCode == 16) {
                        // Code 16 uses the service-stop builder with only the new destination.
                        String message =
                            OmmsAppUtils.buildStationServiceStopMessage(activity, null,
                                stationIdDst, AppModel.getStationList(activity, 3));
                        // メッセージ表示
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    message,
                                    dismissErrorDialogListener, null);
                    } else if (json != null && resultCode == 17) {
                        // Code 17 names both the origin and the new destination in the
                        // service-stop message.
                        Reservation rsv = AppModel.getEvReserveInfo(activity);
                        String message =
                            OmmsAppUtils.buildStationServiceStopMessage(
                                activity,
                                rsv.stationOrg.stationId,
                                stationIdDst,
                                AppModel.getStationList(activity, 3));
                        // メッセージ表示
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    message,
                                    dismissErrorDialogListener, null);

                    } else if (json != null && resultCode == 41) {
                        // Code 41 uses the in-preparation builder with only the new destination.
                        String message =
                            OmmsAppUtils.buildStationInPreparationMessage(activity, null,
                                stationIdDst, AppModel.getStationList(activity, 3));
                        // メッセージ表示
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    message,
                                    dismissErrorDialogListener, null);
                    } else if (json != null && resultCode == 98) {
                        // Code 98 shows error_98, and its OK button opens the login flow through
                        // clickSessionLostDialog.
                        alertDialog =
                            AlertManager
                                .show(activity,
                                    R.drawable.dg_alert,
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_title)),
                                    languageManager.getWord(activity.getApplicationContext(),
                                        activity.getString(R.string.error_98)), languageManager
                                        .getWord(activity.getApplicationContext(),
                                            activity.getString(R.string.lable_close)),
                                    clickSessionLostDialog, null, null, null, null);
                    } else {
                        // エラーダイアログ表示
                        alertDialog =
                            AlertManager.showErrorDialog(activity, response,
                                dismissErrorDialogListener);
                    }
                } catch (Exception ex) {
                    // Any exception is stored on the response, and the generic error dialog is
                    // built from it.
                    response.exception = ex;
                    // エラーダイアログ表示
                    alertDialog =
                        AlertManager.showErrorDialog(activity, response, dismissErrorDialogListener);
                } finally {
                    // As in the check listener, in the background the dialog just shown is
                    // closed again.
                    if(((BaseApplication)activity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
                        dismissAlertDialog();
                    }
                }
            }
        };

    /**
     * Shared close handler for the error dialogs; it only dismisses the current alertDialog.
     */
    private OnClickListener dismissErrorDialogListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            dismissAlertDialog();
        }
    };

    // 「OK」ボタン押下時
    private OnClickListener clickSessionLostDialog = new OnClickListener() {

        // Closes the dialog, saves the login history (failures are only logged), then shows
        // LoginFragment unless a fragment with its tag is already present.
        @Override
        public void onClick(View v) {// OKボタン押下
            dismissAlertDialog();

            try {
                // ログイン履歴を保存
                AppModel.saveLoginHistory(activity.getApplicationContext());
            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }

            // ログイン画面が表示済みかをチェックし表示していれば表示しない
            FragmentManager fm = activity.getFragmentManager();
            // Checked by tag, so repeated session-lost dialogs open only one login screen.
            if(fm.findFragmentByTag(LoginFragment.TAG) != null) {
                LogUtils.d(TAG, "ログイン画面は既に表示中");
            } else {
                // ログイン画面を表示
                LoginFragment loginFragment = LoginFragment.newInstance(true);
                // Login results come back to loginListener, and the generic fragment listener is
                // set to null.
                loginFragment.setLoginFragmentListener(loginListener);
                loginFragment.setOmmsFragmentListener(null);
                loginFragment.show(activity);
            }
        }
    };

    // 「ログイン」「キャンセル」ボタンのListener
    private LoginFragment.LoginDialogListener loginListener =
        new LoginFragment.LoginDialogListener() {
            // After a successful login, any open StartUseFragment (found by its tag) is closed and
            // the use container is told to invalidate its reservation, if either is present.
            @Override
            public void onSuccessLogin(Bundle bundle) {
                LogUtils.d(TAG, "loginListener.onSuccessLogin()");
                // ログイン成功した場合
                StartUseFragment startUseFragment = (StartUseFragment) activity.getFragmentManager()
                    .findFragmentByTag("StartUseFragment");
                if (startUseFragment != null) {
                    startUseFragment.dismiss();
                }

                // 利用コンテナフラグメント表示中の場合
                UseContainerFragment useContainerFragment = (UseContainerFragment) activity.getFragmentManager()
                    .findFragmentByTag("useContainerFragment");
                if (useContainerFragment != null) {
                    // 予約をInvalidate
                    useContainerFragment.invalidateReservation();
                }
            }

            // Cancelling login goes back to the logged-out home through MainActivity.
            @Override
            public void onCancelLogin(Bundle bundle) {
                LogUtils.d(TAG, "loginListener.onCancelLogin()");
                ((MainActivity) activity).changeLogoutHome();
            }
        };

    /**
     * Call before any flow that reaches a StartUseFragment callback, since those call mListener
     * directly.
     */
    public void setOnConfirmListener(ConfirmListener listener){
        this.mListener = listener;
    }

    /**
     * Returns the dialog last assigned to alertDialog, which may already be dismissed, or null
     * after clearAlartDialog.
     */
    public Dialog getAlartDialog() {
        return alertDialog;
    }
    /**
     * Drops the reference without dismissing the dialog; the dialog stays on screen if it is still
     * showing.
     */
    public void clearAlartDialog(){
        alertDialog = null;
    }
}
