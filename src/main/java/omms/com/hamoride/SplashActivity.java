/*
 * Runs the app's startup sequence behind the splash layout and ends by opening MainActivity.
 * Control passes through chained callbacks: the Google Play Services check (directly or through
 * onActivityResult) leads to defaultProcess, which starts the global-config task; its listener
 * calls initialLanguageInfo, which either continues at once or hands off to the language download
 * listener. Both paths then either run the "/reserve/select" refresh for logged-in users or go
 * straight to changeActivityToMain. State is shared through AppModel, the language manager and the
 * inherited alertDialog. A socket timeout while the activity is finishing or destroyed stops the
 * chain.
 */
package omms.com.hamoride;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.net.SocketTimeoutException;

import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.beacon.BackgroundBeaconService;
import omms.com.hamoride.beacon.BeaconApplication;
import omms.com.hamoride.language.DispLanguage;
import omms.com.hamoride.language.LanguageDownloadTask;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.language.LanguageUtil;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.DateFormatDataUtil;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * スプラッシュ画面アクティビティクラス.
 *
 */
public class SplashActivity extends BaseActivity {
    /** ログ用TAG */
    private static final String TAG = SplashActivity.class.getSimpleName();

    /** 自クラス */
    private final SplashActivity self = this;

    /** 言語定義マネージャ */
    private LanguageManager languageManager = LanguageManager.getInstance();


    /** 初回起動タスクリスナー */
    private ServiceTask.ServiceTaskListener initialLoadTaskListener = new ServiceTask.ServiceTaskListener() {
        @Override
        public ServiceResponse doInBackground(final String... params) {
            // Runs through ServiceTask; the stored global-config version is sent so that
            // onPostExecute can treat a reply without global_config as "nothing to store".
            LogUtils.d(TAG, "initialLoadTaskListener.doInBackground()");

            String version = AppModel.getGlobalConfigVersion(getApplicationContext());
            return ServiceManager.getGlobalConfiguration(self, version);
        }

        @Override
        public void onPreExecute() {
        }

        // Every failure here is only logged, and startup still continues in the finally block with
        // whatever configuration is already stored.
        @Override
        public void onPostExecute(final ServiceResponse response) {
            try {
                LogUtils.d(TAG, "initialLoadTaskListener.onPostExecute()");

                if (response.json == null) {
                    LogUtils.d(TAG, "グローバルコンフィグ取得失敗(null)");
                } else {
                    // 結果コード
                    if (response.json.getInt("result_code") != 0) {
                        LogUtils.d(TAG, "グローバルコンフィグ取得失敗(result_code != 0)");
                    } else if (!response.json.has("global_config")) {
                        LogUtils.d(TAG, "最新のグローバルコンフィグを取得済みのためダウンロードしない");
                    } else {
                        // global_config is a JSON string rather than a nested object, so it is
                        // parsed again; a malformed string throws before the version is saved,
                        // which leaves the stored version as it was.
                        JSONObject json = new JSONObject(response.json.getString("global_config"));

                        LogUtils.d(TAG, "json=" + json.toString());
                        AppModel.setGlobalConfiguration(getApplicationContext(), json);

                        // バージョンが登録されている場合は取得する
                        if (response.json.has("global_version")) {
                            String version = "";
                            version = response.json.getString("global_version");
                            AppModel.setGlobalConfigVersion(getApplicationContext(), version);
                        } else {
                            LogUtils.e(TAG, "グローバルコンフィグバージョン取得失敗");
                        }
                    }
                }

            } catch (Exception e) {
                // The exception is put on the response so the finally block can check it for a
                // socket timeout.
                response.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } finally {
                // Only a SocketTimeoutException on an activity that is finishing or destroyed ends
                // the chain; any other outcome, including other exceptions, goes on to analytics
                // and language setup.
                boolean isContinue = true;
                // 例外処理
                if (response.exception instanceof SocketTimeoutException) {
                    LogUtils.w(TAG, "タイムアウト");
                    if (isFinishing() || isDestroyed()) {
                        LogUtils.d(TAG, "Activityが有効ではないので捨てる");
                        isContinue = false;
                    }
                }

                if (isContinue) {
                    // GoogleAnalytics準備パラメータ読込み
                    GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();
                    // Read here, before initialLanguageInfo, which sends the Launch event for
                    // logged-in users.
                    googleAnalyticsManager.readSendParameter(getApplicationContext());

                    // ユーザーの国設定と地域の特定から初期表示言語を決定して言語定義ファイル取得
                    initialLanguageInfo();
                }
            }
        }
    };


    /** 事前確保選択ステータスチェック＋リフレッシュ */
    private ServiceTask.ServiceTaskListener refreshPreserveTaskListener = new ServiceTask.ServiceTaskListener() {
        @Override
        public ServiceResponse doInBackground(final String... params) {
            return ServiceManager.send(self, "/reserve/select");
        }

        @Override
        public void onPreExecute() {
        }

        // Handles the reservation refresh; the error code passed on is 0 unless the server answers
        // 90 or 99.
        @Override
        public void onPostExecute(final ServiceResponse result) {
            dismissAlertDialog();
            JSONObject json = result.json;
            int activityErrorCode = 0;

            try {
                if (result.check()) {
                    AppModel.setEvReserveInfo(self, json);
                    AppModel.setPreserveInfo(self, json);
                    AppModel.setUserPoint(self, json);
                    AppModel.setNewsExist(self, json);

                    // The notice message is set to null when the key is absent, so a message from
                    // an earlier refresh does not remain.
                    if (json.has("EV_advance_reserve_notice_message_key")) {
                        AppModel.setPreserveNoticeMessage(self, json.getString("EV_advance_reserve_notice_message_key"));
                    } else {
                        AppModel.setPreserveNoticeMessage(self, null);
                    }

                    // ゾーン設定
                    if (json.has("zone_configuration")) {
                        AppModel.setZoneConfigurationData(self, json.getJSONObject("zone_configuration"));
                    }

                    // Zones are replaced when there is no reservation or the app-update flag is
                    // set; for example, reserved with the flag set replaces the zones but leaves
                    // the map-remake flag alone, while reserved with the flag clear keeps the
                    // zones.
                    if (!AppModel.hasEvReservation(self) || AppModel.getAppUpdateFlag(self)) {
                        // 予約中でないか、アプリバージョンアップしたならゾーン更新
                        if(AppModel.hasZoneInfo(json)) {
                            LogUtils.d(TAG, "予約なし、ゾーンありなのでゾーン更新");
                            // Beacon monitoring of stations and cars is stopped before the zone
                            // data is replaced.
                            stopMonitorAll();

                            AppModel.setZoneInfo(self, json);
                            // The update flag is cleared only when zone info was present, so a
                            // reply without zone info leaves it set for a later launch.
                            AppModel.setAppUpdateFlag(self, false);

                            // 予約中でない場合のみマップ再作成フラグを立てる
                            if(!AppModel.hasEvReservation(self)) {
                                AppModel.setRemakeMapViewStatus(self, true);
                            }
                        }
                    }

                } else {
                    int resultCode = AppModel.getResultCode(json);
                    LogUtils.d(TAG, "refreshPreserveTaskListener.resultCode=" + resultCode);

                    // Codes 90 and 99 keep the stored data and are passed on to MainActivity; any
                    // other failure code, for example 1, stops monitoring and clears AppModel,
                    // with the passed code staying 0.
                    if (resultCode == 90 || resultCode == 99) {
                        activityErrorCode = resultCode;
                    } else {
                        stopMonitorAll();
                        AppModel.clear(getApplicationContext());
                    }
                }

            } catch (JSONException e) {
                result.exception = e;
                LogUtils.printStackTrace(TAG, e);
                stopMonitorAll();
                AppModel.clear(getApplicationContext());
            } catch (NullPointerException e) {
                result.exception = e;
                LogUtils.printStackTrace(TAG, e);
                stopMonitorAll();
                AppModel.clear(getApplicationContext());
            } finally {
                // Same timeout rule as the global-config listener: a timeout on a finishing or
                // destroyed activity drops the move to MainActivity.
                boolean isContinue = true;
                // 例外処理
                if (result.exception instanceof SocketTimeoutException) {
                    LogUtils.w(TAG, "タイムアウト");
                    if (isFinishing() || isDestroyed()) {
                        LogUtils.d(TAG, "Activityが有効ではないので捨てる");
                        isContinue = false;
                    }
                }
                if (isContinue) {
                    changeActivityToMain(activityErrorCode);
                }
            }
        }
    };

    /**
     * メインアクティビティへ遷移.
     * @param errorCode エラーコード
     */
    private void changeActivityToMain(final int errorCode) {
        // The code is stored through AppModel rather than in the intent, and finish() keeps the
        // splash screen out of the back stack.
        LogUtils.d(TAG, "changeActivityToMain(" + errorCode + ")");

        AppModel.setSplashReserveSelectErrorStatus(getApplicationContext(), errorCode);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /** 事前確保選択エラーダイアログの「OK」ボタンイベントリスナー */
    private View.OnClickListener preserveSelectErrorDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Cookies are removed before the dialog is closed.
            ServiceManager.removeAllCookie(getApplicationContext());
            dismissAlertDialog();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole startup sequence starts from this check.
        setContentView(R.layout.activity_splash);

        // Google Play Services の可用性をチェックする
        checkGooglePlayServices();
    }

    /**
     * チェック後のアクティビティの戻りを処理
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogUtils.d(TAG, "onActivityResult(requestCode=" + requestCode + " resultCode=" + resultCode + ")");
        // Request code 1 matches the one given to getErrorDialog in checkGooglePlayServices;
        // availability is checked again after the user returns.
        switch (requestCode) {
        case 1:
            // Google Play Services のエラーダイアログからの戻り
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                // 初回起動処理
                defaultProcess();
            } else {
                finishDialog();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogUtils.d(TAG, "onStart()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        LogUtils.d(TAG, "onRestart()");
    }

    @Override
    public void onStop() {
        super.onStop();

        LogUtils.d(TAG, "onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.d(TAG, "onResume()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.d(TAG, "onDestroy()");
    }

    private void defaultProcess() {
        LogUtils.d(TAG, "defaultProcess()");

        // When isFirstExecuted is true, all stored data is cleared and then setFirstExecuted is
        // called.
        if (AppModel.isFirstExecuted(getApplicationContext())) {
            AppModel.clearAll(getApplicationContext());
            AppModel.setFirstExecuted(getApplicationContext());
        }

        // アプリを一旦消すフラグを戻す
        BaseApplication application = (BaseApplication) getApplication();
        application.setReturnForegroundFlag(false);

        // 地域名から言語コードを決める処理
        LanguageUtil.setDivisionInitialLanguageCode(getApplicationContext());
        // ユーザーの国設定と地域の特定から初期表示言語を決定して言語定義ファイル取得
        LanguageUtil.settingGlobalConfigLanguageCode(getApplicationContext());

        // WebService 呼び出し：グローバルコンフィグ情報取得
        // 通信タスク起動(初回起動処理)
        ServiceTask task = new ServiceTask(initialLoadTaskListener, this);
        // The result arrives in initialLoadTaskListener, which continues the sequence.
        task.execute();
    }

    /**
     * Google Play Services の可用性をチェックする
     */
    public void checkGooglePlayServices() {
        int retCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (retCode == ConnectionResult.SUCCESS) {
            // 初回起動処理
            defaultProcess();
        } else {
            // 復帰可能なエラーの場合、ダイアログを表示
            if (GooglePlayServicesUtil.isUserRecoverableError(retCode)) {
                // Request code 1 returns through onActivityResult; cancelling the dialog shows the
                // shutdown dialog instead.
                GooglePlayServicesUtil.getErrorDialog(retCode,
                        this,
                        1,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            finishDialog();
                            }
                        }).show();
            } else {
                // 復帰不能の場合、メッセージを表示してｱﾌﾟﾘ終了
                finishDialog();
            }
        }
    }

    /**
     * 強制終了ダイアログを表示
     */
    private void finishDialog() {
        // The OK button only dismisses the dialog and finishes the activity; no retry is offered.
        alertDialog = AlertManager.show(this,
                R.drawable.dg_confirm,
                languageManager.getWord(getApplicationContext(), getString(R.string.title_shutdown)),
                languageManager.getWord(getApplicationContext(), getString(R.string.label_forced_shutdown)),
                new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAlertDialog();
                    finish();
                }
            },
            null);
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving through Home or the app switcher finishes the splash screen, so the next launch
        // runs the sequence again from onCreate.
        LogUtils.d(TAG, "ホームボタン押下");
        // ホームやアプリ切り替えで消える
        finish();

        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyDown()");

        // Back returns false without reaching super, so the default back handling that starts in
        // onKeyDown is skipped and the startup sequence is not interrupted.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初期インストール後の初回起動時の言語情報設定.<br>
     * 地域から初期値の言語を設定.
     */
    private void initialLanguageInfo() {
        LogUtils.d(TAG, "initialLanguageInfo()");

        // The screen name and Launch event are sent only for logged-in users.
        if (AppModel.isLogin(getApplicationContext())) {
            // Get tracker.
            BaseApplication application = (BaseApplication) getApplication();
            Tracker tracker = application.getDefaultTracker();
            tracker.setScreenName(GoogleAnalyticsCnst.getScreenName("Splash"));

            // Launchのイベントトラックを送信(ログインしている場合のみ)
            GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();
            googleAnalyticsManager.sendEventTracking(SplashActivity.this, "Launch", null);
        }

        // isPost tells the finally block whether to continue the chain now; it becomes false only
        // once a language download has started, whose listener continues instead.
        boolean isPost = true;

        Context context = getApplicationContext();

        try {
            String zoneId = null;
            if (AppModel.isLogin(context)) {
                // Only logged-in users get a zone ID; for example, zone 12 gives
                // setUpFormat(context, 12), while a user who is not logged in gets -1.
                zoneId = String.valueOf(AppModel.getZoneInfo(context).zoneId);
            }

            if (zoneId != null && !zoneId.isEmpty()) {
                // 日時情報取得
                DateFormatDataUtil util = DateFormatDataUtil.getInstance();
                // A non-numeric zone ID throws here; the catch below skips language selection, but
                // the finally block still continues startup.
                util.setUpFormat(context, Integer.parseInt(zoneId));
            } else {
                // 日時情報取得(ゾーン指定なし)
                DateFormatDataUtil util = DateFormatDataUtil.getInstance();
                util.setUpFormat(context, -1);
            }

            // 表示言語を取得
            DispLanguage dispLanguage = LanguageUtil.getDispLanguageCode(context, zoneId);

            // 言語を決めたタイミングでダウンロード済みの言語定義ファイルを保存
            LanguageUtil.saveDefaultLanguageFile(context);

            // 言語定義を変更するか判定
            if (LanguageUtil.judgeDownloadLanguageFile(context, dispLanguage.code)) {
                LogUtils.d(TAG, "言語定義ファイルダウンロード");

                // 言語定義ファイル取得WebService起動
                LanguageDownloadTask languageDownloadTask =
                    new LanguageDownloadTask(languageDownloadTaskListener, dispLanguage.code);
                languageDownloadTask.execute();

                // Set after execute(), so if starting the task throws, isPost stays true and the
                // finally block still moves on.
                isPost = false;
            }

        } catch (Exception e) {
            // Any failure is only logged, and startup carries on.
            LogUtils.printStackTrace(TAG, e);
        } finally {
            // 言語定義ファイルダウンロード中でない場合だけ
            LogUtils.d(TAG, "initialLanguageInfo() finally isPost:" + isPost);
            // Same continuation as in languageDownloadTaskListener; the two must be changed
            // together.
            if (isPost) {
                languageManager.postLanguageProcess(getApplicationContext());

                // 事前確保選択API
                if (AppModel.isLogin(self)) {
                    ServiceTask task = new ServiceTask(refreshPreserveTaskListener, this);
                    task.execute();
                } else {
                    changeActivityToMain(0);
                }
            }
        }
    }

    /** 言語定義ファイル取得WebService後の処理リスナー */
    private LanguageDownloadTask.LanguageDownloadTaskListener languageDownloadTaskListener = new LanguageDownloadTask.LanguageDownloadTaskListener() {
        // Runs after the language download; a failed save is only logged, and the sequence
        // continues in the finally block either way.
        @Override
        public void onPostExecute(final String languageFile, final String languageCode) {
            try {
                // The save result is only written to the log and does not change the flow.
                boolean result = LanguageUtil.saveLanguageFile(getApplicationContext(), languageCode, languageFile);

                // ログ用デバッグ
                LogUtils.d(TAG, "言語定義ファイル保存：result=" + result + "：languageFile=" + languageFile + "：languageCode=" + languageCode);

            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            } finally {
                LogUtils.d(TAG, "initialLanguageInfo() finally");
                // The post-language step runs here because initialLanguageInfo skipped it while
                // the download was pending.
                languageManager.postLanguageProcess(getApplicationContext());

                // 事前確保選択API
                if (AppModel.isLogin(self)) {
                    ServiceTask task = new ServiceTask(refreshPreserveTaskListener, SplashActivity.this);
                    task.execute();
                } else {
                    changeActivityToMain(0);
                }
            }
        }

    };

    /**
     * 全ゾーンの監視を停止.
     */
    private void stopMonitorAll() {
        LogUtils.d(TAG, "stopMonitorAll()");
        // The service may be null, and then nothing is stopped.
        BackgroundBeaconService beaconService = ((BeaconApplication) getApplication()).getBackgroundBeaconService();

        if (beaconService != null) {
            beaconService.stopMonitorStation();
            beaconService.stopMonitorCar();
        }
    }
}
