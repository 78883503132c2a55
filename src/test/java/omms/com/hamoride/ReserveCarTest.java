/*
 * Reserving a car from the Use tab is driven through the UI and checked against the stub server's
 * StubState. Helpers form a chain: useTab selects tab 1 and returns the reserve form, choose picks
 * a station in a spinner, and trip does both and waits until confirm is enabled. screen waits for
 * the ReserveInfoFragment that carries a given title, since the confirmation and completion
 * screens share one tag. reservedView then requires the ViewFlipper to show child 0. Tests change
 * server state (clock, points, reservations, station list) between UI steps, so the order of those
 * changes decides which server reply the app receives.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;
import stub.server.StubState;

/** Reserving a car now from the Use tab, and the reserved-state view. */
@RunWith(AppTestRunner.class)
public class ReserveCarTest {

    /**
     * Set as station 101's page URL; the WebView fragment opened from a recommendation card must
     * load exactly this URL.
     */
    private static final String GUIDE_URL = "https://app-host.example/omsp/web/station/101.html";

    /** Two stations → the server's cars → confirm → points → reserved → complete dialog → reserved view. */
    @Test
    public void reservesACarWithPointsAndShowsTheReservedView() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        View use = useTab(main);
        View confirm = use.findViewById(R.id.use_confirm_button);
        // Confirm is off while no stations are chosen.
        assertFalse(confirm.isEnabled());
        choose(use, R.id.use_start_spinner, "Siam Square");
        choose(use, R.id.use_end_spinner, "Asok");
        // Confirm turns on only once the car card is filled, so the test waits for it instead of
        // asserting at once.
        AppDriver.waitUntil("car card", () -> confirm.isEnabled());
        assertEquals("BKK-C01", AppDriver.text(use, R.id.car_code));
        assertEquals("Range: 45 km", AppDriver.text(use, R.id.trip));

        confirm.performClick();
        View info = screen(main, "Confirm reservation");
        assertEquals("Available points: 500", AppDriver.text(info, R.id.point_header));
        info.findViewById(R.id.point_spinner_area).performClick();
        AppDriver.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(29);
        picker.findViewById(R.id.positive_button).performClick();
        assertEquals("30 pt", AppDriver.text(info, R.id.using_point));
        info.findViewById(R.id.positive_button).performClick();

        View done = screen(main, "Reservation complete");
        StubState.Reservation stored = server.state().reservation("user01");
        assertEquals("1001", stored.carId);
        assertEquals("201", stored.dstId);
        assertEquals(1, stored.usePoint);
        assertEquals(30, stored.unit);
        // 500 available points minus the 30 used leaves 470 on the server.
        assertEquals(470, server.state().user("user01").points);
        assertEquals(stored.sharingUid, AppDriver.text(done, R.id.sharing_uid));
        assertEquals("Use 30 points", AppDriver.text(done, R.id.total_point));
        done.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();

        // Pressing OK on the completion screen must remove the reserve-info fragment before the
        // reserved view is checked.
        assertNull(main.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG));
        View reserved = reservedView(main);
        assertEquals(stored.sharingUid, AppDriver.text(reserved, R.id.sharing_uid));
        assertEquals("Siam Square", AppDriver.text(reserved, R.id.station_name_org));
        assertEquals("Asok", AppDriver.text(reserved, R.id.station_name_dst));
        assertEquals("Reserved. Please start using the car.", AppDriver.text(reserved, R.id.use_status));
        // The server stores expiry as a LocalDateTime in its sysZone. Converting it to
        // Asia/Bangkok and formatting HH:mm builds the text the app must show.
        String expiry = stored.expired.atZone(server.state().sysZone()).withZoneSameInstant(ZoneId.of("Asia/Bangkok"))
                .format(DateTimeFormatter.ofPattern("HH:mm"));
        assertEquals("Please start using the car by " + expiry + ". Touch your member card on the card reader to unlock the car.",
                AppDriver.text(reserved, R.id.use_beacon_guidance_text));
        // The navigation button is hidden while the car is only reserved and not yet in use.
        assertEquals(View.GONE, reserved.findViewById(R.id.start_navi_button).getVisibility());
    }

    /** A reservation in use shows "in use"; start navi offers the store, then launches the installed navi app. */
    @Test
    public void reservedViewInUseLaunchesTheNavigationApp() {
        StubApiServer server = AppDriver.server();
        StubState.Reservation res = server.state().reservation("user02");
        // Sets user02's stored reservation to the status values the app shows as "In use", started
        // five minutes before the server clock.
        res.status = 12;
        res.runningStatus = 20;
        res.started = server.state().now().minusMinutes(5);
        // Records agreement value 1 for every urgent message for user02 before that user logs in.
        for (StubState.UrgentMessage m : server.state().urgentMessages()) server.state().user("user02").agreements.put(m.id, 1);
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user02", "pass02");
        useTab(main);
        View reserved = reservedView(main);
        assertEquals("In use", AppDriver.text(reserved, R.id.use_status));
        // started is five minutes before server now, so the guidance text starts with the elapsed
        // minutes.
        assertTrue(AppDriver.text(reserved, R.id.use_beacon_guidance_text).startsWith("5 minutes elapsed"));

        View navi = reserved.findViewById(R.id.start_navi_button);
        navi.performClick();
        AppDriver.settle();
        // With no navigation package installed, the first tap offers the store instead of starting
        // an activity.
        AppDriver.dialog("The navigation app is not installed. Do you want to open the store?");
        AppDriver.dismissDialogs();

        PackageInfo app = new PackageInfo();
        app.packageName = "jp.co.toyota_ms.HamoSpNaviThai";
        app.versionCode = 1;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = app.packageName;
        activity.name = app.packageName + ".MainActivity";
        app.activities = new ActivityInfo[] {activity};
        // Registers a package under that name with one activity, so the second tap can resolve and
        // start the navigation app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        navi.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.name, intent.getComponent().getClassName());
        assertEquals(13.7370, intent.getDoubleExtra("slat", 0), 1e-9);   // Asok
        assertEquals(100.5603, intent.getDoubleExtra("slon", 0), 1e-9);
        assertEquals(13.7451, intent.getDoubleExtra("dlat", 0), 1e-9);   // Siam Square
        assertEquals(100.5340, intent.getDoubleExtra("dlon", 0), 1e-9);
    }

    /**
     * No car at the origin: code 3 with the server's recommended stations, confirm stays off; a
     * recommendation fills the origin and lists cars; the placeholder again shows unset_station.
     */
    @Test
    public void noCarAtOriginShowsRecommendationsAndThePlaceholderResetsTheCard() {
        StubApiServer server = AppDriver.server();
        // The server clock is moved to noon in its own zone before the stations are chosen.
        server.state().setNow(LocalDateTime.now(server.state().sysZone()).withHour(12));
        server.state().station("101").url = GUIDE_URL;
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        View use = useTab(main);
        choose(use, R.id.use_start_spinner, "Chulalongkorn University");
        choose(use, R.id.use_end_spinner, "Asok");
        // The recommendation area becomes visible when the server answers with code 3.
        AppDriver.waitUntil("code 3", () -> use.findViewById(R.id.recommend_area).getVisibility() == View.VISIBLE);
        assertEquals("No car is available at the departure station.", AppDriver.text(use, R.id.error_message));
        assertFalse(use.findViewById(R.id.use_confirm_button).isEnabled());
        assertEquals(View.GONE, use.findViewById(R.id.avalable_car_area).getVisibility());
        List<TextView> cards = AppDriver.textViews(use.findViewById(R.id.recommend_horizontal_scroll_view));
        // Each card holds several text views; only the station-name views are kept, in display
        // order.
        cards.removeIf(card -> card.getId() != R.id.recommend_station_name);
        List<String> names = new ArrayList<>();
        for (TextView card : cards) names.add(card.getText().toString());
        // The cards must appear in the order the server gave the recommendations.
        assertEquals(Arrays.asList("Siam Square", "National Stadium", "Asok", "Phrom Phong"), names);

        // The card's guide link shows the station's page in the WebView fragment; its icon closes it.
        ((View) cards.get(0).getParent()).findViewById(R.id.recommend_station_link_button).performClick();
        // The fragment is found by its tag and its view is read; the icon click must remove the
        // fragment again.
        AppDriver.settle();
        View guide = main.getFragmentManager().findFragmentByTag(WebViewFragment.TAG).getView();
        assertEquals("Siam Square", AppDriver.text(guide, R.id.title));
        assertEquals(GUIDE_URL, shadowOf((WebView) guide.findViewById(R.id.web_view)).getLastLoadedUrl());
        guide.findViewById(R.id.icon).performClick();
        AppDriver.settle();
        assertNull(main.getFragmentManager().findFragmentByTag(WebViewFragment.TAG));

        // Tapping a recommendation asks for confirmation; the positive button sets it as the
        // origin and the car lookup runs again.
        cards.get(0).performClick();
        AppDriver.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        AppDriver.waitUntil("car card", () -> use.findViewById(R.id.use_confirm_button).isEnabled());
        assertEquals("Siam Square", ((Spinner) use.findViewById(R.id.use_start_spinner)).getSelectedItem());
        assertEquals("BKK-C01", AppDriver.text(use, R.id.car_code));

        ((Spinner) use.findViewById(R.id.use_end_spinner)).setSelection(0);
        // Position 0 of the destination spinner is the placeholder, so the card is cleared and
        // confirm turns off again.
        AppDriver.settle();
        assertEquals("Please select the departure and destination stations.", AppDriver.text(use, R.id.error_message));
        assertFalse(use.findViewById(R.id.use_confirm_button).isEnabled());
        assertEquals(View.GONE, use.findViewById(R.id.avalable_car_area).getVisibility());
    }

    /**
     * Closing notices from /station/confirmation: flag 2 (closed by now) blocks with an alert; flag 1
     * (closing soon) is the footer of the confirmation and of the complete dialog. Times are the
     * server's (Asia/Tokyo) shown in the zone's time zone (Asia/Bangkok).
     */
    @Test
    public void closingNoticesBlockOrWarn() {
        StubApiServer server = AppDriver.server();
        // Seconds and nanos are zeroed so the clock is set to exact minutes, away from the 21:00
        // boundary.
        LocalDateTime today = LocalDateTime.now(server.state().sysZone()).withSecond(0).withNano(0);
        // 20:45 server time: the station is still open when the car card is loaded.
        server.state().setNow(today.withHour(20).withMinute(45));
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        View use = trip(main, "National Stadium", "Asok");
        View confirm = use.findViewById(R.id.use_confirm_button);
        assertEquals("BKK-C04", AppDriver.text(use, R.id.car_code));

        // At 21:05 the station is closed by now (flag 2), so confirm shows a blocking alert and no
        // confirmation screen. Tokyo 21:00 is Bangkok 19:00, and the 09:00 opening shows as 07:00.
        server.state().setNow(today.withHour(21).withMinute(5));
        confirm.performClick();
        AppDriver.dialog("National Stadium is closed at that time. It opens at 07:00.");
        assertNull(main.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        // Closing the alert leaves confirm enabled, so the user can retry.
        assertTrue(confirm.isEnabled());

        // Back at 20:45 the station is only closing soon (flag 1), so the notice becomes a footer
        // instead of a block.
        server.state().setNow(today.withHour(20).withMinute(45));
        confirm.performClick();
        View info = screen(main, "Confirm reservation");
        assertEquals("National Stadium closes at 19:00.", AppDriver.text(info, R.id.footer));
        info.findViewById(R.id.positive_button).performClick();
        View done = screen(main, "Reservation complete");
        assertEquals("National Stadium closes at 19:00.", AppDriver.text(done, R.id.footer));
        // The booked car is 1007, the car behind the BKK-C04 card shown before.
        assertEquals("1007", server.state().reservation("user01").carId);
    }

    /** A code without its own handling shows the server error; confirm stays off, as no car is listed. */
    @Test
    public void unhandledCarCodeKeepsConfirmOff() {
        StubApiServer server = AppDriver.server();
        server.state().setNow(LocalDateTime.now(server.state().sysZone()).withHour(12));
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        View use = trip(main, "Siam Square", "Asok");
        server.state().stations().remove("202");   // Phrom Phong, unknown to the server: code 99
        choose(use, R.id.use_end_spinner, "Phrom Phong");
        // AppDriver.dialog returns the dialog showing that message, so its OK button is pressed
        // right away.
        AppDriver.dialog("A server error occurred. Please try again later.").findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        assertFalse(use.findViewById(R.id.use_confirm_button).isEnabled());
    }

    /** Code 20: the server has fewer points than the app showed; nothing is booked and confirm is usable again. */
    @Test
    public void notEnoughPointsAtTheServerBooksNothing() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        // The same station as origin and destination is accepted and still lists a car.
        View use = trip(main, "Siam Square", "Siam Square");
        View confirm = use.findViewById(R.id.use_confirm_button);
        // Points are lowered after login, so the app still shows 500 while the server, holding
        // only 10, refuses the reservation.
        server.state().user("user01").points = 10;
        confirm.performClick();
        View info = screen(main, "Confirm reservation");
        info.findViewById(R.id.point_spinner_area).performClick();
        AppDriver.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(29);
        picker.findViewById(R.id.positive_button).performClick();
        info.findViewById(R.id.positive_button).performClick();
        // The message quotes the points the app showed (500), not the server's 10.
        AppDriver.dialog("You do not have enough points. Available points: 500");
        assertNull(server.state().reservation("user01"));
        // A refused reservation leaves the server's points unchanged.
        assertEquals(10, server.state().user("user01").points);

        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        assertNull(main.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG));
        assertTrue(confirm.isEnabled());
        // After the refusal the app must not have stored a reservation locally.
        assertFalse(AppModel.hasEvReservation(main));
    }

    /** Code 6: a reservation made elsewhere meanwhile is stored, "in use" is shown, and OK shows it on the Use tab. */
    @Test
    public void alreadyReservedStoresTheServersReservation() {
        StubApiServer server = AppDriver.server();
        StubState st = server.state();
        // user02's reservation is removed and its car freed, so the app sees no reservation at
        // login and offers a car.
        StubState.Reservation elsewhere = st.reservations().remove("user02");
        st.car(elsewhere.carId).heldBy = null;
        for (StubState.UrgentMessage m : st.urgentMessages()) st.user("user02").agreements.put(m.id, 1);
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user02", "pass02");
        View use = trip(main, "Siam Square", "Siam Square");
        View confirm = use.findViewById(R.id.use_confirm_button);
        confirm.performClick();
        View info = screen(main, "Confirm reservation");
        // The reservation is put back only after the confirmation screen is open, so the submit
        // meets an existing reservation (code 6).
        st.reservations().put("user02", elsewhere);
        st.car(elsewhere.carId).heldBy = elsewhere.sharingUid;
        info.findViewById(R.id.positive_button).performClick();

        AppDriver.dialog("You already have a reservation or a car in use.");
        assertEquals(elsewhere.sharingUid, AppModel.getEvReserveInfo(main).sharingUid);
        // The car offered on the form, 1001, stays unheld because the server booked nothing for
        // it.
        assertNull(st.cars().get("1001").heldBy);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        View reserved = reservedView(main);
        assertEquals(elsewhere.sharingUid, AppDriver.text(reserved, R.id.sharing_uid));
        // The reserved view shows the car of the restored reservation, not the one chosen on the
        // form.
        assertEquals("BKK-C03", AppDriver.text(reserved, R.id.car_code));
    }

    /** Mended slip: a car whose range the server does not know shows "Range: unknown", not an error. */
    @Test
    public void carWithoutRangeShowsUnknownRange() {
        StubApiServer server = AppDriver.server();
        server.state().car("1001").rangeKm = null;
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        View use = trip(main, "Siam Square", "Asok");
        assertEquals("BKK-C01", AppDriver.text(use, R.id.car_code));
        assertEquals("Range: unknown", AppDriver.text(use, R.id.trip));
        // A car without a range must not leave any dialog showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    /** Taps the Use tab, waits for its reservation refresh and returns the reserve form. */
    private static View useTab(MainActivity main) {
        // Dismisses dialogs left from login, which would otherwise cover the tab.
        AppDriver.dismissDialogs();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        // The Use tab is ready once its ViewFlipper exists and the progress indicator is gone.
        AppDriver.waitUntil("Use tab", () -> main.findViewById(R.id.use_vf) != null && !main.isProgressShowing());
        AppDriver.settle();
        return main.findViewById(R.id.use_ev);
    }

    private static View reservedView(MainActivity main) {
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.use_vf);
        // Child 0 is the reserved-state view; asserting this catches the case where the form is
        // still shown.
        assertEquals(0, flipper.getDisplayedChild());
        return flipper.getCurrentView();
    }

    /** Chooses the two stations on the Use tab and waits for the car card; returns the reserve form. */
    private static View trip(MainActivity main, String from, String to) {
        View use = useTab(main);
        choose(use, R.id.use_start_spinner, from);
        choose(use, R.id.use_end_spinner, to);
        AppDriver.waitUntil("car card", () -> use.findViewById(R.id.use_confirm_button).isEnabled());
        return use;
    }

    private static void choose(View use, int spinnerId, String station) {
        Spinner spinner = (Spinner) use.findViewById(spinnerId);
        // Linear search comparing each spinner item with the station name by equals.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (station.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Settles after the selection so its listeners and any server call run before the
                // caller goes on.
                AppDriver.settle();
                return;
            }
        }
        // A name missing from the spinner fails the test here instead of leaving the old selection
        // in place.
        throw new AssertionError("no station " + station);
    }

    /** Waits for the ReserveInfoFragment with the given title and returns its view. */
    private static View screen(MainActivity main, String title) {
        // The title check tells the confirmation screen from the completion screen, which use the
        // same fragment tag. It also waits for the progress indicator to go so that buttons
        // respond.
        AppDriver.waitUntil(title, () -> {
            ReserveInfoFragment f = (ReserveInfoFragment) main.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
            return f != null && f.getView() != null && title.equals(AppDriver.text(f.getView(), R.id.title)) && !main.isProgressShowing();
        });
        return main.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG).getView();
    }


}
