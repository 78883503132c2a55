/*
 * Exercises beacon-driven car use end to end under Robolectric. Bluetooth changes are broadcast,
 * one BeaconLocationManager is fed region states and ranged beacons by hand, and the intents the
 * app queues for BeaconIntentService are replayed through a single service controller. Each test
 * logs user02 in, then checks dialogs, notifications, indicator colours and, in some tests, the
 * stub server's reservation and car records. The helpers build on each other in order: useTab,
 * then inUse, then stopOver. Each beacon report is followed by runServices, because the app reacts
 * through the queued service intents.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.UUID;

import jp.abidarma.android.ble.beacon.Beacon;
import jp.abidarma.android.ble.beacon.BeaconLocationManager;
import jp.abidarma.android.ble.beacon.BeaconRegion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import omms.com.hamoride.beacon.BeaconApplication;
import omms.com.hamoride.beacon.BeaconIntentService;
import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;

/** Bluetooth, beacon detection and using the seed reservation of user02 (car 1005, Asok 201 → Siam Square 101). */
@RunWith(AppTestRunner.class)
public class UseCarTest {
    private static final String STATION_UUID = "4A0F3F5E-6B1D-4C2A-9E3B-5D7C8A1B2C3D";
    private static final String CAR_UUID = "7E2B9C10-3F4D-4E5A-8B6C-1D2E3F4A5B6C";
    /** The identifier the app gives car 1005's region (UUID, major 1, minor 1005). */
    private static final String CAR = CAR_UUID + "11005";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first service intent and reused, so later intents in the same test reach the
     * same service instance.
     */
    private ServiceController<BeaconIntentService> intentService;

    @Before
    public void device() {
        // The host binds the app's own service (created from the manifest) as Android would.
        System.setProperty("robolectric.bindRealServices", "true");
        // A fresh process for each test: no receivers or beacon manager left from an earlier one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so getLastInstance() returns the manager created by this test's app, not one
        // left from an earlier test.
        ReflectionHelpers.setStaticField(BeaconLocationManager.class, "lastInstance", null);
        // BLE is reported as supported by default. The no-BLE test switches it off again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void host() {
        // Cleared so the property does not carry over into other test classes run in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void bluetoothOffPromptsOnceAndOnStartsMonitoring() {
        AppDriver.server();
        MainActivity main = AppDriver.launch();
        login(main);
        runServices();
        Dialog prompt = AppDriver.dialog("Bluetooth is off. Do you want to turn Bluetooth on?");
        // Until monitoring starts, the station indicator stays gray.
        assertEquals(color(main, R.color.beacon_gray), color(main.findViewById(R.id.beacon_status_station_view)));
        prompt.findViewById(R.id.positive_button).performClick();
        // The positive button opens the system Bluetooth settings for a result. The test switches
        // Bluetooth on and then returns RESULT_CANCELED, so monitoring here depends on the adapter
        // state, not on the result code.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.BLUETOOTH_SETTINGS", settings.getAction());
        bluetooth(true);
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppDriver.settle();
        BeaconLocationManager manager = BeaconLocationManager.getLastInstance();
        assertTrue(manager.getMonitoredRegions().contains(region(STATION_UUID)));
        assertTrue(manager.getMonitoredRegions().contains(region(CAR)));

        // Bluetooth off: the service is unbound and stops every region; the next start asks no more.
        manager.reportRegionState(BeaconRegion.RegionState.Inside, region(STATION_UUID));
        assertFalse(manager.getRangedRegions().isEmpty());
        bluetooth(false);
        assertTrue(manager.getMonitoredRegions().isEmpty());
        assertTrue(manager.getRangedRegions().isEmpty());
        // A full stop and restart cycle. The prompt must not come back, and the status stays gray.
        AppDriver.lastController.pause().stop().restart().start().resume();
        AppDriver.settle();
        assertNull(AppDriver.showingDialog("Bluetooth is off. Do you want to turn Bluetooth on?"));
        assertEquals(color(main, R.color.beacon_gray), color(main.findViewById(R.id.beacon_status_station_view)));
    }

    @Test
    public void withoutBleTheStatusIsGreyAndTheAlertShowsOnce() {
        AppDriver.server();
        bluetooth(true);
        // BLE is switched off after Bluetooth is on but before launch, so the app sees an enabled
        // adapter on a device without BLE.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = AppDriver.launch();
        login(main);
        runServices();
        AppDriver.dialog("This device does not support Bluetooth Low Energy.").findViewById(R.id.positive_button).performClick();
        assertEquals(color(main, R.color.beacon_gray), color(main.findViewById(R.id.beacon_status_station_view)));
        AppDriver.lastController.pause().stop().restart().start().resume();
        AppDriver.settle();
        assertNull(AppDriver.showingDialog("This device does not support Bluetooth Low Energy."));
    }

    @Test
    public void stationBeaconStoresTheStationAndNotifies() {
        MainActivity main = useTab();
        // Station beacons carry the station id as their major, so major 201 is stored as station
        // "201". Its name then appears in the notification text.
        stationInside(201, -60, Beacon.Proximity.Near);
        assertEquals("201", AppModel.getCurrentStationId(main));
        assertEquals(color(main, R.color.beacon_orange), color(main.findViewById(R.id.beacon_status_station_view)));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("You are at your departure station", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You are at Asok.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Entering the car region without ranging any car beacon is enough to turn the car
        // indicator orange.
        manager().reportRegionState(BeaconRegion.RegionState.Inside, region(CAR));
        runServices();
        assertEquals(color(main, R.color.beacon_orange), color(main.findViewById(R.id.beacon_status_car_view)));

        // Leaving the station region stores an empty string, not null, as the current station.
        manager().reportRegionState(BeaconRegion.RegionState.Outside, region(STATION_UUID));
        runServices();
        assertEquals("", AppModel.getCurrentStationId(main));
        assertEquals(color(main, R.color.beacon_gray), color(main.findViewById(R.id.beacon_status_station_view)));
    }

    @Test
    public void touchingTheReservedCarStartsUse() {
        StubApiServer server = AppDriver.server();
        MainActivity main = useTab();
        touchCar(Beacon.Proximity.Immediate);
        // The sound pool is read by reflection from the sound manager. The played resource and a
        // non-null vibration pattern show that the touch gave both feedbacks.
        Object sounds = ReflectionHelpers.getField(((BeaconApplication) app).getSoundManager(), "mSoundPool");
        assertTrue(shadowOf((SoundPool) sounds).wasResourcePlayed(R.raw.transmitting));
        assertNotNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        complete(main, "Start of use", "You can now start using the car.");
        assertEquals("In use", useStatus(main));
        synchronized (server) {
            // After start of use: status 12 and running status 20. The stop-over tests see the
            // running status move to 30 and back to 20.
            assertEquals(12, server.state().reservation("user02").status);
            assertEquals(20, server.state().reservation("user02").runningStatus);
        }
    }

    @Test
    public void stopsOverAndRidesAgain() {
        StubApiServer server = AppDriver.server();
        MainActivity main = inUse();
        stopOver(main);
        synchronized (server) {
            assertEquals(30, server.state().reservation("user02").runningStatus);
        }
        // A touch during a stop-over leads to "Ride again" rather than "Start of use".
        touchCar(Beacon.Proximity.Immediate);
        complete(main, "Ride again", "You can now start using the car.");
        assertEquals("In use", useStatus(main));
        synchronized (server) {
            assertEquals(20, server.state().reservation("user02").runningStatus);
        }
    }

    @Test
    public void touchAtTheDestinationEndsUse() {
        StubApiServer server = AppDriver.server();
        MainActivity main = inUse();
        touchCar(Beacon.Proximity.Immediate);
        // Station 101 is the reservation's destination, so the choice dialog offers to end or stop
        // over, and the positive button ends use.
        stationInside(101, -60, Beacon.Proximity.Near);
        Dialog choice = AppDriver.dialog("You are at Siam Square. Do you want to end your use or stop over?");
        choice.findViewById(R.id.positive_button).performClick();
        complete(main, "End of use", "Your use has ended. Thank you for using our service.");
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tablayout)).getSelectedTabPosition());
        synchronized (server) {
            assertNull(server.state().reservation("user02"));
            // An end by touch records endOperation 1, while the PIN route records 2. The car is
            // placed at station 101 and released.
            assertEquals(1, server.state().finishedReservations().get(0).endOperation);
            assertEquals("101", server.state().car("1005").stationId);
            assertNull(server.state().car("1005").heldBy);
        }
    }

    @Test
    public void touchAtAnotherStationChangesTheDestinationAndEnds() {
        StubApiServer server = AppDriver.server();
        MainActivity main = inUse();
        touchCar(Beacon.Proximity.Immediate);
        // Station 102 is not the destination, so a second dialog asks to change it. After
        // confirming, both the finished reservation and the car point to 102.
        stationInside(102, -60, Beacon.Proximity.Immediate);
        AppDriver.dialog("You are at Chulalongkorn University. Do you want to end your use or stop over?")
                .findViewById(R.id.positive_button).performClick();
        AppDriver.dialog("Chulalongkorn University is not your destination. Do you want to change the destination and end your use here?")
                .findViewById(R.id.positive_button).performClick();
        complete(main, "End of use", "Your use has ended. Thank you for using our service.");
        synchronized (server) {
            assertNull(server.state().reservation("user02"));
            assertEquals("102", server.state().finishedReservations().get(0).dstId);
            assertEquals("102", server.state().car("1005").stationId);
        }
    }

    @Test
    public void pinAtTheStopButtonEndsUse() {
        StubApiServer server = AppDriver.server();
        MainActivity main = inUse();
        stopOver(main);
        use(main).findViewById(R.id.stop_confirm_button).performClick();
        AppDriver.settle();
        View pin = main.getFragmentManager().findFragmentByTag(StopUseFragment.TAG).getView();
        View ok = pin.findViewById(R.id.positive_button);
        // OK stays disabled until every PIN field is filled.
        assertFalse(ok.isEnabled());
        typePin(pin, "ABC1012");
        ok.performClick();
        // After the wrong code is dismissed, running status 30 shows that the car is still stopped
        // over.
        AppDriver.dialog("The PIN code is incorrect.").dismiss();
        synchronized (server) {
            assertEquals(30, server.state().reservation("user02").runningStatus);
        }
        typePin(pin, "abc1011");
        assertTrue(ok.isEnabled());
        ok.performClick();
        complete(main, "End of use", "Your use has ended. Thank you for using our service.");
        synchronized (server) {
            assertNull(server.state().reservation("user02"));
            assertEquals(2, server.state().finishedReservations().get(0).endOperation);
        }
    }

    @Test
    public void nearestStationBeaconWins() {
        MainActivity main = useTab();
        manager().reportRegionState(BeaconRegion.RegionState.Inside, region(STATION_UUID));
        // Station 203 has the strongest signal (-40) but is Far. Station 201 at -60 is Immediate
        // and wins, so the choice here follows proximity rather than signal strength.
        manager().reportRangedBeacons(Arrays.asList(station(203, -40, Beacon.Proximity.Far),
                station(102, -80, Beacon.Proximity.Near), station(201, -60, Beacon.Proximity.Immediate)), region(STATION_UUID));
        runServices();
        assertEquals("201", AppModel.getCurrentStationId(main));
    }

    @Test
    public void nearCountsAsTouchOnlyAfterReadRetry() {
        MainActivity main = useTab();
        touchCar(Beacon.Proximity.Near);
        // On a first touch, Near does not open the start-of-use page.
        assertNull(main.getFragmentManager().findFragmentByTag(StartUseFragment.TAG));
        // "read retry": monitoring restarts, the device reports the car region Inside again, and Near now counts
        use(main).findViewById(R.id.re_ranging_button).performClick();
        carInside(Beacon.Proximity.Near);
        complete(main, "Start of use", "You can now start using the car.");
    }

    @Test
    public void stoppedCarMonitoringIsNotRestartedAfterATimeout() {
        MainActivity main = useTab();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(0).select();
        AppDriver.settle();
        assertFalse(manager().getMonitoredRegions().contains(region(CAR)));
        // A monitoring failure with code -3 on the station region brings station monitoring back
        // but must not add the stopped car region again.
        manager().reportMonitoringFailed(region(STATION_UUID), new BeaconLocationManager.Error(-3));
        assertTrue(manager().getMonitoredRegions().contains(region(STATION_UUID)));
        assertFalse(manager().getMonitoredRegions().contains(region(CAR)));
    }

    @Test
    public void carRegionStaysACarRegionAfterATimeout() {
        MainActivity main = useTab();
        // After the same failure while on the Use tab, a touch must still start use, so the car
        // region keeps its role.
        manager().reportMonitoringFailed(region(STATION_UUID), new BeaconLocationManager.Error(-3));
        touchCar(Beacon.Proximity.Immediate);
        complete(main, "Start of use", "You can now start using the car.");
    }

    // ---- helpers ----

    /** user02 logged in with Bluetooth on, on the Use tab with the car monitored. */
    private MainActivity useTab() {
        AppDriver.server();
        bluetooth(true);
        final MainActivity main = AppDriver.launch();
        login(main);
        runServices();
        AppDriver.dismissDialogs();
        // Waits for both the car region and the reserved status text, so callers start from a
        // state where a touch can begin use.
        AppDriver.waitUntil("car monitored", () -> manager().getMonitoredRegions().contains(region(CAR))
                && "Reserved. Please start using the car.".equals(useStatus(main)));
        return main;
    }

    /** The car started by a touch. */
    private MainActivity inUse() {
        MainActivity main = useTab();
        touchCar(Beacon.Proximity.Immediate);
        complete(main, "Start of use", "You can now start using the car.");
        return main;
    }

    /** In use: a touch, no station sensed, "Stop over". */
    private void stopOver(MainActivity main) {
        touchCar(Beacon.Proximity.Immediate);
        // Major 0 matches no station, so no station is sensed and the dialog offers a stop-over.
        // The negative button picks it.
        stationInside(0, -90, Beacon.Proximity.Far);
        Dialog choice = AppDriver.dialog("Stop over");
        choice.findViewById(R.id.negative_button).performClick();
        complete(main, "Stop over", "The car is locked. Touch your member card to ride again.");
        assertEquals("Stopped over", useStatus(main));
    }

    /** The user walks up to the car and touches the reader: the car region is entered, its beacon ranged. */
    private void touchCar(Beacon.Proximity proximity) {
        // Reporting Outside first makes the Inside that follows a new entry, even when an earlier
        // touch left the region inside.
        manager().reportRegionState(BeaconRegion.RegionState.Outside, region(CAR));
        carInside(proximity);
    }

    private void carInside(Beacon.Proximity proximity) {
        manager().reportRegionState(BeaconRegion.RegionState.Inside, region(CAR));
        manager().reportRangedBeacons(Arrays.asList(new Beacon(UUID.fromString(CAR_UUID), 1, 1005, -40, proximity)), region(CAR));
        runServices();
    }

    /** A station region is entered and one station beacon ranged (major 0: none of the stations'). */
    private void stationInside(int major, int rssi, Beacon.Proximity proximity) {
        manager().reportRegionState(BeaconRegion.RegionState.Inside, region(STATION_UUID));
        manager().reportRangedBeacons(Arrays.asList(station(major, rssi, proximity)), region(STATION_UUID));
        runServices();
    }

    private static Beacon station(int major, int rssi, Beacon.Proximity proximity) {
        // Minor is always 1. The station is told apart by major, for example station(201, ...)
        // gives major 201.
        return new Beacon(UUID.fromString(STATION_UUID), major, 1, rssi, proximity);
    }

    /** Waits for the completion page of the car operation, checks it and closes it. */
    private static void complete(final MainActivity main, String title, String message) {
        // A one-element array lets the lambda hand the found view out, since captured locals must
        // be effectively final.
        final View[] page = new View[1];
        AppDriver.waitUntil("completion of " + title, () -> {
            Fragment f = main.getFragmentManager().findFragmentByTag(StartUseFragment.TAG);
            page[0] = f == null ? null : f.getView();
            // The page counts as ready only once complete_button is shown, not merely when the
            // fragment exists.
            return page[0] != null && page[0].findViewById(R.id.complete_button).isShown();
        });
        assertEquals(title, ((TextView) page[0].findViewById(R.id.title)).getText().toString());
        assertEquals(message, ((TextView) page[0].findViewById(R.id.complete_message)).getText().toString());
        // Clicking and settling closes the page, so the next call waits for a fresh one.
        page[0].findViewById(R.id.complete_button).performClick();
        AppDriver.settle();
    }

    private static View use(MainActivity main) {
        return main.getFragmentManager().findFragmentByTag(UseContainerFragment.TAG).getView();
    }

    private static String useStatus(MainActivity main) {
        Fragment f = main.getFragmentManager().findFragmentByTag(UseContainerFragment.TAG);
        // Returns null when the fragment, its view or the status view is missing or hidden, so the
        // wait conditions can poll without throwing.
        View status = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.use_status);
        return status == null || !status.isShown() ? null : ((TextView) status).getText().toString();
    }

    private static void typePin(View pin, String code) {
        // Seven fields, with no fifth id. Character i goes into field i, so "abc1011" fills a, b,
        // c, 1, 0, 1, 1. A code shorter than seven characters throws
        // StringIndexOutOfBoundsException.
        int[] ids = {R.id.pin_code_edit_text1, R.id.pin_code_edit_text2, R.id.pin_code_edit_text3, R.id.pin_code_edit_text5,
                R.id.pin_code_edit_text6, R.id.pin_code_edit_text7, R.id.pin_code_edit_text8};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) pin.findViewById(ids[i])).setText(code.substring(i, i + 1));
        }
        AppDriver.settle();
    }

    private static BeaconLocationManager manager() {
        return BeaconLocationManager.getLastInstance();
    }

    /** Logs user02 in through the login form, agreeing to the urgent messages shown on the way. */
    private static void login(final MainActivity main) {
        // Skips entries with an empty zone id. With zones [empty, 1, 2] it picks index 1. If every
        // entry were empty, get() would throw.
        int zone = 0;
        while (AppModel.getGlobalConfigurationZone(main).get(zone).isZoneIdEmpty()) zone++;
        AppDriver.login(main, "user02", "pass02", zone);
        // Each poll clicks a visible, enabled OK on an urgent message inside the login fragment.
        // It returns true only once that fragment is gone and AppModel reports a login.
        AppDriver.waitUntil("logged-in main screen", () -> {
            Fragment login = main.getFragmentManager().findFragmentByTag(LoginFragment.TAG);
            if (login == null) return AppModel.isLogin(main);
            Fragment urgent = login.getChildFragmentManager().findFragmentByTag(UrgentMessageFragment.TAG);
            View ok = urgent == null || urgent.getView() == null ? null : urgent.getView().findViewById(R.id.positive_button);
            if (ok != null && ok.isShown() && ok.isEnabled()) {
                ok.performClick();
                AppDriver.settle();
            }
            return false;
        });
        AppDriver.settle();
    }

    /** Turns Bluetooth on or off as the user would in the settings; the system broadcasts the change. */
    private void bluetooth(boolean on) {
        // The adapter is switched before the broadcast, so receivers that query the adapter see
        // the new state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        AppDriver.settle();
    }

    /** Delivers the intents the app started for BeaconIntentService, as the host would, in order. */
    private void runServices() {
        Intent next;
        // Drains the whole started-service queue. Intents for other services are taken off the
        // queue and skipped.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (!BeaconIntentService.class.getName().equals(next.getComponent().getClassName())) continue;
            if (intentService == null) intentService = Robolectric.buildService(BeaconIntentService.class).create();
            intentService.withIntent(next).startCommand(0, 1);
        }
        AppDriver.settle();
    }

    private static BeaconRegion region(String identifier) {
        // The UUID is random, so the contains checks on monitored regions match only through the
        // identifier.
        return new BeaconRegion(UUID.randomUUID(), identifier);
    }

    private static int color(View v) {
        // Assumes the background is a ColorDrawable. Any other drawable throws ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static int color(Context c, int id) {
        // Resolves the resource colour so it can be compared with a view's actual background.
        return c.getResources().getColor(id);
    }
}
