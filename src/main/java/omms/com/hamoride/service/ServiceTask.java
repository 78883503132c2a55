/*
 * Runs a listener's background work and result handling on an AsyncTask, optionally tied to an
 * Activity. Built with an Activity, the task records that activity's id from the application's
 * ActivityManager. doInBackground and onPostExecute then look the id up again and skip the
 * listener whenever the lookup returns null, so work for a screen that is gone is dropped. Without
 * an Activity, or with an empty id, every phase is forwarded unconditionally; onPreExecute is
 * always forwarded.
 */
package omms.com.hamoride.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import omms.com.hamoride.BaseApplication;
import omms.com.hamoride.manager.ActivityManager;
import omms.com.hamoride.utils.LogUtils;

public class ServiceTask extends AsyncTask<String, ServiceResponse, ServiceResponse> {

    public interface ServiceTaskListener{
        ServiceResponse doInBackground(String... params);
        void onPreExecute();
        void onPostExecute(ServiceResponse response);
    }

    public static final String TAG = ServiceTask.class.getSimpleName();

    private ServiceTaskListener listener;
    private ActivityManager activityManager;
    private String activityId;

    public ServiceTask(ServiceTaskListener listener){
        this(listener, null);
    }

    /**
     * The activity's application must be a BaseApplication, or the cast throws.
     */
    public ServiceTask(ServiceTaskListener listener, Activity activity){
        if (activity != null) {
            activityManager = ((BaseApplication)activity.getApplication()).getActivityManager();
            activityId = activityManager.getActivityId(activity);
        } else {
            activityManager = null;
            activityId = null;
        }
        this.listener = listener;
    }

    @Override
    protected ServiceResponse doInBackground(String... params) {
        // Stays null when the activity lookup fails, and that null is what onPostExecute later
        // receives.
        ServiceResponse response = null;

        if (TextUtils.isEmpty(activityId)) {
            response = listener.doInBackground(params);
        } else {

            Activity activity = activityManager.getActivity(activityId);
            if (activity != null) {

                LogUtils.d(TAG, "doInBackground() activityId:" + activityId);
                response = listener.doInBackground(params);
            } else {
                LogUtils.d(TAG, "doInBackground activityId:無しなので捨てる");
            }
        }

        return response;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected void onPostExecute(ServiceResponse result) {
        if (TextUtils.isEmpty(activityId)) {
            listener.onPostExecute(result);
        } else {
            // Checked again after the background work, because the activity may disappear while it
            // runs; the result is then discarded without reaching the listener.
            Activity activity = activityManager.getActivity(activityId);
            if (activity != null) {
                LogUtils.d(TAG, "onPostExecute() activityId:" + activityId);
                listener.onPostExecute(result);
            } else {
                LogUtils.d(TAG, "onPostExecute activityId:無しなので捨てる");
            }
        }
    }
}
