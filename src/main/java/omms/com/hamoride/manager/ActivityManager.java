package omms.com.hamoride.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.utils.LogUtils;

/**
 * アクティビティの状態を管理・提供するクラス
 * Registered on the application, it keeps every live activity under an id (so background tasks can
 * hold the id instead of the activity), tracks whether the app is in the foreground by counting
 * started activities, and remembers whether an activity has saved its state since it was last
 * created, started or resumed.
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = ActivityManager.class.getSimpleName();

    /**
     * True from onSaveInstanceState until the next create, start or resume. Fragment transactions
     * must not be committed while it is set.
     */
    public boolean isOnSavedInstanceState = false;

    /** 生存中のアクティビティ（ID ⇒ アクティビティ）。破棄時に削除する */
    private final Map<String, Activity> activities = new HashMap<>();

    /** IDの採番用 */
    private long sequence = 0;

    /** 開始状態(onStart〜onStop)のアクティビティ数 */
    private int startedCount = 0;

    /** 最後に停止したアクティビティが構成変更（画面回転など）による再生成のために停止したか */
    private boolean isChangingConfigurations = false;

    /** アプリの状態（OmmsCnst.STATE_*）。表示中のアクティビティがない間はバックグラウンド */
    private int appState = OmmsCnst.STATE_BACKGROUND;

    /**
     * アクティビティのIDを取得する
     *
     * @param activity アクティビティ
     * @return ID。管理外（未生成・破棄済み）のアクティビティはnull
     */
    public synchronized String getActivityId(Activity activity) {
        for (Map.Entry<String, Activity> entry : activities.entrySet()) {
            if (entry.getValue() == activity) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * IDからアクティビティを取得する
     *
     * @param activityId ID
     * @return アクティビティ。破棄済みの場合はnull
     */
    public synchronized Activity getActivity(String activityId) {
        return activities.get(activityId);
    }

    /**
     * アプリの状態を取得する
     *
     * @return OmmsCnst.STATE_BACKGROUND(1): 表示中のアクティビティなし、
     * OmmsCnst.STATE_RETURNED_TO_FOREGROUND(2): バックグラウンドから前面表示に戻った、
     * OmmsCnst.STATE_FOREGROUND(3): 前面表示のまま
     */
    public int getAppState() {
        return appState;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        isOnSavedInstanceState = false;
        synchronized (this) {
            sequence++;
            String activityId = activity.getClass().getSimpleName() + "#" + sequence;
            activities.put(activityId, activity);
            LogUtils.d(TAG, "onActivityCreated() activityId:" + activityId);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        isOnSavedInstanceState = false;
        // The first start after every activity was stopped is a return to the foreground,
        // unless the last one was stopped only to be recreated for a configuration change.
        if (startedCount == 0 && !isChangingConfigurations) {
            appState = OmmsCnst.STATE_RETURNED_TO_FOREGROUND;
        } else {
            appState = OmmsCnst.STATE_FOREGROUND;
        }
        startedCount++;
        LogUtils.d(TAG, "onActivityStarted() appState:" + appState);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        isOnSavedInstanceState = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        isChangingConfigurations = activity.isChangingConfigurations();
        // No started activity is left and none is being recreated, so the app has gone to the background.
        if (startedCount == 0 && !isChangingConfigurations) {
            appState = OmmsCnst.STATE_BACKGROUND;
        }
        LogUtils.d(TAG, "onActivityStopped() appState:" + appState);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        isOnSavedInstanceState = true;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        synchronized (this) {
            String activityId = getActivityId(activity);
            activities.remove(activityId);
            LogUtils.d(TAG, "onActivityDestroyed() activityId:" + activityId);
        }
    }
}
