/*
 * Receives FCM messages and shows the title and body of each one as a system notification that
 * opens SplashActivity when tapped. A notification appears only when the app may post
 * notifications and the message carries a notification payload; otherwise nothing appears. Each
 * notification gets an ID from the seconds elapsed since a fixed reference time, so messages in
 * different seconds appear as separate entries.
 */
package omms.com.hamoride.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import omms.com.hamoride.R;
import omms.com.hamoride.SplashActivity;
import omms.com.hamoride.utils.LogUtils;

/**
 * メッセージのプッシュ通知を行うクラス
 */
public class FirebaseMessageService extends FirebaseMessagingService {

    /**
     * ログ出力用のタグ属性
     */
    private static final String TAG = FirebaseMessageService.class.getSimpleName();

    /**
     * FCMメッセージ受信時の処理
     * @param remoteMessage FCMの通知
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        NotificationManagerCompat notifyMgrCompat = NotificationManagerCompat.from(getApplicationContext());
        // Checking the user's notification setting first means no notification is built for an app
        // whose notifications are turned off.
        boolean isEnabled = notifyMgrCompat.areNotificationsEnabled();

        if (isEnabled && remoteMessage.getNotification() != null) {
            LogUtils.d(TAG, "Notification Title: " + remoteMessage.getNotification().getTitle());
            LogUtils.d(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            LogUtils.d(TAG, "Notification Sound: " + remoteMessage.getNotification().getSound());

            setNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getSound());
        }
    }

    /**
     * 端末にメッセージを通知として表示する
     * @param messageTitle タイトル
     * @param messageBody 内容
     * @param messageSound サウンドの有無
     */
    private void setNotification(String messageTitle, String messageBody, String messageSound) {

        try {
            Intent intent = new Intent(this, SplashActivity.class);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings
            // an existing SplashActivity to the front instead of stacking another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Every notification uses request code 0, so they all share one PendingIntent, which
            // FLAG_UPDATE_CURRENT refreshes with this intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder notificationBuilder = new Notification.Builder(this);

            notificationBuilder.setSmallIcon(R.drawable.icon_app);
            notificationBuilder.setContentTitle(messageTitle);
            notificationBuilder.setContentText(messageBody);
            notificationBuilder.setAutoCancel(true);

            // Any sound value in the payload turns on the default sound and vibration. The named
            // sound itself is not used.
            if (messageSound != null) {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }

            // BigTextStyle lets a long body expand beyond the single line of content text.
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(messageBody);
            notificationBuilder.setStyle(bigTextStyle);

            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Posting with an ID already in use replaces that notification, so two messages
            // arriving in the same second show as one.
            notificationManager.notify(this.getNotificationID(), notificationBuilder.build());
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * 現在のエポック時間(秒)から基準時刻のエポック時間(秒)を引いた値を返す
     * @return int 通知ID
     */
    private int getNotificationID() {
        // 2017年01月01日00時00分00秒(JST)のエポック時間(秒)
        long settingEpochTime = 1483196400L;

        // 現在のエポック時間(秒)
        long currentEpochTime = System.currentTimeMillis() / 1000L;

        // 通知ID
        int id = 0;

        // Example: 100 seconds after the reference time gives ID 100. A difference above
        // Integer.MAX_VALUE leaves the ID at 0, and a clock set before the reference gives a
        // negative ID.
        long editEpochTime = (currentEpochTime - settingEpochTime);
        if (editEpochTime <= Integer.MAX_VALUE) {
            id = (int) editEpochTime;
        }

        LogUtils.d(TAG, "id: " + id);
        return id;
    }
}
