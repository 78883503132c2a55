/*
 * Tests push handling in two ways: they call FirebaseMessageService.onMessageReceived directly and
 * inspect Robolectric's shadow NotificationManager, or they log in through the UI and check where
 * the push token ends up. Token checks compare two places: the app's stored Firebase info JSON,
 * read under zone key "1", and the stub server's device-token list for the user. Every test first
 * gets the stub server from AppDriver.server(). The token tests go through loginAndSync, which
 * clears the process-wide FirebaseManager.isFirebaseTask flag before launching and then polls
 * until the sync has finished and a token is stored.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import omms.com.hamoride.firebase.FirebaseManager;
import omms.com.hamoride.firebase.FirebaseMessageService;
import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;

/** Push notifications and push-token registration after login. */
@RunWith(AppTestRunner.class)
public class PushTest {

    /**
     * Sender id expected in the stored zone entry after login; the refused-user test also writes
     * it into the info it seeds.
     */
    private static final String SENDER = "100000000001";

    @Test
    public void deliveredMessageShowsNotificationThatOpensSplash() {
        AppDriver.server();
        // The payload has a title, a body and a third value of "default"; the assertions below
        // check the first two in the notification's extras.
        deliver(new RemoteMessage.Notification("Car ready", "Your COMS is waiting at Asok", "default"));

        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Car ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your COMS is waiting at Asok", n.extras.getString(Notification.EXTRA_TEXT));
        // Compared with equals, so the defaults must be exactly sound plus vibrate; any extra
        // default flag makes the test fail.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        // getSavedIntent unwraps the PendingIntent, so the check is on the Intent the notification
        // will start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // The flags are masked so that only NEW_TASK and CLEAR_TOP must be present; any other
        // flags on the intent are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                open.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Test
    public void noNotificationWithoutPayloadOrWhileNotificationsAreOff() {
        AppDriver.server();
        deliver(null);
        assertEquals(0, notifications().getAllNotifications().size());

        // Notifications stay disabled for the rest of this test, so the second delivery must also
        // post nothing.
        notifications().setNotificationsEnabled(false);
        deliver(new RemoteMessage.Notification("Muted", "Not shown", null));
        assertEquals(0, notifications().getAllNotifications().size());
    }

    @Test
    public void loginRegistersTheInstallsTokenWithTheServer() throws Exception {
        StubApiServer server = AppDriver.server();
        MainActivity main = loginAndSync("user01", "pass01");

        JSONObject zone = stored(main);
        String token = zone.getString("token");
        assertEquals(SENDER, zone.getString("sender_id"));
        assertEquals("1:100000000001:android:0000000000000001", zone.getString("application_id"));
        assertEquals("stub-fcm-server-key", zone.getString("server_key"));
        assertEquals("[\"user01\"]", zone.getJSONArray("user_id").toString());
        // On a first registration there is no earlier token, so token_pre holds the empty string.
        assertEquals("", zone.getString("token_pre"));
        // List.of requires the server to hold exactly one token for user01, and that it is the
        // stored one; a duplicate registration would fail here.
        assertEquals(List.of(token), tokens(server, "user01"));
    }

    @Test
    public void tokenTheServerNoLongerKnowsIsReplacedAtNextLogin() throws Exception {
        AppDriver.server();
        MainActivity main = loginAndSync("user01", "pass01");
        String first = stored(main).getString("token");

        // The server loses the registration (and the session); the app is started again.
        StubApiServer server = AppDriver.server();
        main = loginAndSync("user01", "pass01");

        JSONObject zone = stored(main);
        String second = zone.getString("token");
        assertNotEquals(first, second);
        // After the second sync the replaced token is kept as token_pre and the new one becomes
        // token.
        assertEquals(first, zone.getString("token_pre"));
        assertEquals("[\"user01\"]", zone.getJSONArray("user_id").toString());
        assertEquals(List.of(second), tokens(server, "user01"));
    }

    @Test
    public void userTheServerRefusesIsDroppedFromTheZone() throws Exception {
        StubApiServer server = AppDriver.server();
        // An earlier user of this install whose account the server no longer has.
        Context app = RuntimeEnvironment.getApplication();
        // Seeds stored info for zone "1" with every Firebase field but no token, listing only the
        // user "gone99".
        AppModel.setFirebaseInfoString(app, new JSONObject().put("1", new JSONObject()
                .put("api_key", "stub-firebase-api-key").put("application_id", "1:100000000001:android:0000000000000001")
                .put("database_url", "https://stub-project.firebaseio.example").put("sender_id", SENDER)
                .put("storage_bucket", "stub-project.appspot.example").put("server_key", "stub-fcm-server-key")
                .put("user_id", new org.json.JSONArray().put("gone99"))).toString());

        MainActivity main = loginAndSync("user01", "pass01");

        JSONObject zone = stored(main);
        // After the sync the user list holds only user01, so "gone99" is dropped rather than kept
        // beside it.
        assertEquals("[\"user01\"]", zone.getJSONArray("user_id").toString());
        assertEquals(List.of(zone.getString("token")), tokens(server, "user01"));
    }

    private static void deliver(RemoteMessage.Notification notification) {
        // create() runs the service's onCreate before the message is handed to it.
        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage(notification));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Launches, logs in and waits until the app's token sync has ended with a token stored. */
    private static MainActivity loginAndSync(String id, String password) {
        // A new app process starts with no sync running; this flag is process-wide static state.
        FirebaseManager.isFirebaseTask = false;
        final MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, id, password);
        // Polls until both conditions hold: the sync flag is back to false and the stored zone
        // entry has a token.
        AppDriver.waitUntil("push-token sync", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !FirebaseManager.isFirebaseTask && stored(main).has("token");
            }
        });
        return main;
    }

    private static JSONObject stored(Context context) throws Exception {
        String info = AppModel.getFirebaseInfoString(context);
        // An empty info string gives an empty object, so has("token") is false and the wait keeps
        // polling. Otherwise getJSONObject throws if the "1" entry is missing.
        return info.isEmpty() ? new JSONObject() : new JSONObject(info).getJSONObject("1");
    }

    private static List<String> tokens(StubApiServer server, String user) {
        // Copies the token list while holding the server object's lock, so the caller compares a
        // snapshot rather than the live list.
        synchronized (server) {
            return new ArrayList<>(server.state().user(user).deviceTokens);
        }
    }
}
