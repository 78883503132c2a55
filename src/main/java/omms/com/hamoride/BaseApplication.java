/*
 * Holds process-wide helpers. At startup it registers an ActivityManager for activity lifecycle
 * callbacks and creates the SoundManager. It unloads the sounds on termination and builds a single
 * analytics Tracker on first request. It also keeps a flag that other code sets and reads through
 * its getter and setter.
 */
package omms.com.hamoride;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import omms.com.hamoride.manager.ActivityManager;
import omms.com.hamoride.manager.SoundManager;

/**
 * Applicationのベースクラス
 */
public class BaseApplication extends Application {

	/** ログ用タグ */
	private static final String TAG = BaseApplication.class.getSimpleName();

	private final BaseApplication self = this;

	private SoundManager mSoundManager;

	// アクティビティの状態を管理・提供するクラス
	private ActivityManager activityManager = new ActivityManager();

	public ActivityManager getActivityManager() {
		return activityManager;
	}

	private Tracker tracker;
	private static final String TRACKING_ID = "UA-XXXXXXXX-X";

	/**
	 * Returns null until onCreate has created the manager.
	 */
	public SoundManager getSoundManager() {
		return mSoundManager;
	}

	/**
	 * Boxed Boolean: setReturnForegroundFlag accepts null, and getReturnForegroundFlag then
	 * returns null.
	 */
	private Boolean mReturnForegroundFlag = false;
	public Boolean getReturnForegroundFlag() {
		return mReturnForegroundFlag;
	}
	public void setReturnForegroundFlag(Boolean flag){
		this.mReturnForegroundFlag = flag;
	}

	/**
	 * Synchronized, so callers arriving at the same time on first use all get the same tracker.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(TRACKING_ID);
		}
		return tracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered in onCreate, so lifecycle events are tracked before any activity is created.
		registerActivityLifecycleCallbacks(activityManager);

		mSoundManager = new SoundManager(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (mSoundManager != null) {
			mSoundManager.unload();
		}
	}
}
