// Stand-in for Firebase's FirebaseMessagingService: a Service that is handed push messages in
// onMessageReceived. Nothing delivers messages here; a test calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Does nothing; subclasses handle the message. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
