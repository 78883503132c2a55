/*
 * Drives the Change tab against the StubApiServer for the seed user user02, whose reservation
 * holds car 1005. Each test logs in through changeTab, taps through the flipper pages and
 * reservation dialogs with page, dialog and click, then checks three places: the dialog texts, the
 * app's local reservation from AppModel.getEvReserveInfo, and the server state. Every read or edit
 * of server state in this class holds the server object's lock. Some tests change that state after
 * login, so the app still holds an outdated reservation when its next request reaches the server.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;
import stub.server.StubState;

/** Cancel the reservation and change its destination on the Change tab (seed user02: car 1005, Asok → Siam Square). */
@RunWith(AppTestRunner.class)
public class ChangeReservationTest {

    /** Cancel → confirm → /reserve/delete → the cancel-complete dialog; cleared here and on the server, the car free. */
    @Test
    public void cancelsTheReservation() {
        StubApiServer server = AppDriver.server();
        MainActivity main = changeTab(server);
        // page waits until cancel_ev is the flipper's current child before the button is clicked,
        // so a click never lands on a page that is still being switched.
        click(page(main, R.id.cancel_ev), R.id.change_cancel_button);
        View confirm = dialog(main, "Cancel reservation");
        assertEquals("Siam Square", AppDriver.text(confirm, R.id.station_name_dst));
        click(confirm, R.id.positive_button);
        // Confirming sends /reserve/delete, and the complete dialog opens only after that request
        // succeeds.
        View done = dialog(main, "Reservation cancelled");
        assertEquals("BKK-C03", AppDriver.text(done, R.id.car_code));
        assertNull(AppModel.getEvReserveInfo(main));
        // Both the reservation entry and the car's holder must be cleared on the server, so car
        // 1005 can be reserved again.
        synchronized (server) {
            assertNull(server.state().reservation("user02"));
            assertNull(server.state().car("1005").heldBy);
        }
        click(done, R.id.positive_button);
        // After the complete dialog closes, the flipper moves to the no-reservation page.
        page(main, R.id.no_reserve_ev);
    }

    /** Change → spinner → /reserve/update/check → Confirm → /station/confirmation → OK → /reserve/update. */
    @Test
    public void changesTheDestination() {
        StubApiServer server = AppDriver.server();
        MainActivity main = changeTab(server);
        click(page(main, R.id.cancel_ev), R.id.change_change_button);
        View page = page(main, R.id.change_dest_ev);
        Spinner spinner = (Spinner) page.findViewById(R.id.station_spinner);
        // The spinner's labels are collected once, and the indexes used for setSelection below
        // come from this list.
        List<String> items = items(spinner);
        // a COMS (car type 1): every station but the current destination
        assertFalse(items.contains("Siam Square"));
        assertTrue(items.contains("Phrom Phong"));
        final View confirmButton = page.findViewById(R.id.change_confirm_button);
        // Selecting a station sends /reserve/update/check. Confirm becomes clickable only after
        // that answer, so the next line waits instead of clicking at once.
        spinner.setSelection(items.indexOf("Chulalongkorn University"));
        AppDriver.waitUntil("destination checked", confirmButton::isClickable);
        confirmButton.performClick();
        View confirm = dialog(main, "Change destination");
        assertEquals("Chulalongkorn University", AppDriver.text(confirm, R.id.station_name_dst));
        click(confirm, R.id.positive_button);
        View done = dialog(main, "Destination changed");
        assertEquals("Chulalongkorn University", AppDriver.text(done, R.id.station_name_dst));
        synchronized (server) {
            // Station id 102 is Chulalongkorn University in the seed data;
            // refusesClosedOrFullDestinations shows 101 as Siam Square, the original destination.
            assertEquals("102", server.state().reservation("user02").dstId);
        }
        click(done, R.id.positive_button);
        assertEquals("Chulalongkorn University", AppDriver.text(page(main, R.id.cancel_ev), R.id.station_name_dst));
        // with the local copy dropped, coming back to the Change tab shows what /reserve/select returns
        selectTab(main, 0);
        AppModel.setEvReserveInfo(main, null);
        assertEquals("Chulalongkorn University", AppDriver.text(changeTabPage(main), R.id.station_name_dst));
    }

    /** Cancel, code 5: the reservation is gone on the server (cancelled elsewhere): error, cleared here, back to the map. */
    @Test
    public void cancellingAReservationTheServerNoLongerHasClearsIt() {
        StubApiServer server = AppDriver.server();
        final MainActivity main = changeTab(server);
        // The reservation is removed and the car freed after login, so the app still holds the old
        // reservation when it sends the delete.
        synchronized (server) {
            server.state().reservations().remove("user02");
            server.state().car("1005").heldBy = null;
        }
        click(page(main, R.id.cancel_ev), R.id.change_cancel_button);
        click(dialog(main, "Cancel reservation"), R.id.positive_button);
        // AppDriver.dialog waits for a dialog showing this exact message.
        AppDriver.dialog("The reservation was not found. It may already have ended or been cancelled.");
        assertNull(AppModel.getEvReserveInfo(main));
        AppDriver.waitUntil("home tab", () ->
                ((TabLayout) main.findViewById(R.id.tablayout)).getSelectedTabPosition() == MainActivity.TAB_HOME);
    }

    /** Cancel, code 8: the car was started meanwhile: error, then the refetched reservation shows as in use, cancel disabled. */
    @Test
    public void cancellingAStartedReservationRefetchesIt() {
        StubApiServer server = AppDriver.server();
        final MainActivity main = changeTab(server);
        synchronized (server) {
            // Together these three fields make the server treat the reservation as started, with a
            // start five minutes before the server clock. The status value 12 is what the later
            // assertions expect to see back.
            StubState.Reservation r = server.state().reservation("user02");
            r.status = 12;
            r.runningStatus = 20;
            r.started = server.state().now().minusMinutes(5);
        }
        final View reserved = page(main, R.id.cancel_ev);
        // The app still holds the copy from before the start, so cancel is clickable here. The
        // later switch to not clickable is therefore the sign that the refetch has arrived.
        assertTrue(reserved.findViewById(R.id.change_cancel_button).isClickable());
        click(reserved, R.id.change_cancel_button);
        click(dialog(main, "Cancel reservation"), R.id.positive_button);
        // The error dialog must be dismissed before the refetched reservation is shown.
        click(AppDriver.dialog("A system error occurred. Please try again later.").getWindow().getDecorView(), R.id.positive_button);
        AppDriver.waitUntil("refetched", () -> !reserved.findViewById(R.id.change_cancel_button).isClickable());
        assertEquals(12, AppModel.getEvReserveInfo(main).status);
        // The elapsed text comes from the server's start time: now minus 5 minutes gives "5
        // minutes elapsed".
        assertEquals("5 minutes elapsed", AppDriver.text(page(main, R.id.cancel_ev), R.id.start_dt));
        synchronized (server) {
            assertEquals(12, server.state().reservation("user02").status);
        }
    }

    /** A destination closed today cannot be confirmed; one without a free space gives error 4 and keeps the old one. */
    @Test
    public void refusesClosedOrFullDestinations() {
        StubApiServer server = AppDriver.server();
        synchronized (server) {
            StubState st = server.state();
            // Setting the clock to noon on the server's current date makes each station's open or
            // closed result independent of when the test runs.
            st.setNow(st.now().toLocalDate().atTime(12, 0)); // National Stadium opens 09:00-21:00
            StubState.Car car = st.car("1002"); // returned to National Stadium's last free space
            car.stationId = "103";
            // The car gets both a station and a parking space id, which fills the space. The check
            // request still accepts the station; only the update request returns error 4.
            car.parkingSpaceId = 1032;
        }
        MainActivity main = changeTab(server);
        click(page(main, R.id.cancel_ev), R.id.change_change_button);
        final View page = page(main, R.id.change_dest_ev);
        Spinner spinner = (Spinner) page.findViewById(R.id.station_spinner);
        final View confirmButton = page.findViewById(R.id.change_confirm_button);
        spinner.setSelection(items(spinner).indexOf("Ekkamai"));
        // A closed station shows the notice in the page's error area and leaves confirm disabled,
        // so no confirmation dialog can open.
        AppDriver.waitUntil("notice", () -> "Ekkamai is closed today.".equals(AppDriver.text(page, R.id.error_message))
                && page.findViewById(R.id.error_area).isShown());
        assertFalse(confirmButton.isClickable());
        spinner.setSelection(items(spinner).indexOf("National Stadium"));
        AppDriver.waitUntil("destination checked", confirmButton::isClickable);
        // A valid selection after a refused one hides the error area again.
        assertFalse(page.findViewById(R.id.error_area).isShown());
        confirmButton.performClick();
        click(dialog(main, "Change destination"), R.id.positive_button);
        AppDriver.dialog("No parking space is available at the destination station.");
        synchronized (server) {
            // After error 4 the server still has the old destination 101, and the local copy below
            // still has Siam Square.
            assertEquals("101", server.state().reservation("user02").dstId);
        }
        assertEquals("Siam Square", AppModel.getEvReserveInfo(main).stationDst.stationName);
    }

    // ---- helpers ----

    /** Logs user02 in (the seed notices already answered) and opens the Change tab. */
    private static MainActivity changeTab(StubApiServer server) {
        // Every urgent message id is stored as 1 in user02's agreements before the app starts, so
        // the notices count as answered when the user logs in.
        synchronized (server) {
            for (StubState.UrgentMessage m : server.state().urgentMessages()) server.state().user("user02").agreements.put(m.id, 1);
        }
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user02", "pass02");
        AppDriver.dismissDialogs();
        View reserved = changeTabPage(main);
        // Precondition shared by every test: the seed destination is Siam Square before any
        // action.
        assertEquals("Siam Square", AppDriver.text(reserved, R.id.station_name_dst));
        return main;
    }

    /**
     * Tab index 2 is the Change tab; the page helper waits until its flipper is ready.
     */
    private static View changeTabPage(final MainActivity main) {
        selectTab(main, 2);
        return page(main, R.id.cancel_ev);
    }

    private static void selectTab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(index).select();
        // settle lets the work queued by the tab selection run, such as fragment transactions,
        // before the caller looks up views.
        AppDriver.settle();
    }

    /** Waits until the Change tab shows the page with the given id. */
    private static View page(final MainActivity main, final int id) {
        // A one-element array carries the found view out of the lambda, because the lambda can
        // only capture effectively final locals.
        final View[] page = new View[1];
        AppDriver.waitUntil("change page " + main.getResources().getResourceEntryName(id), () -> {
            Fragment f = main.getFragmentManager().findFragmentByTag(ChangeContainerFragment.TAG);
            // The fragment or its view may not exist yet while the tab is being built; current is
            // then null and polling goes on.
            View current = f == null || f.getView() == null ? null
                    : ((ViewFlipper) f.getView().findViewById(R.id.change_vf)).getCurrentView();
            page[0] = current;
            // A hidden fragment still has its views, so isHidden is checked too, or the page of a
            // tab that is not shown would match.
            return current != null && current.getId() == id && !f.isHidden();
        });
        return page[0];
    }

    /** Waits for the reservation dialog (ReserveInfoFragment) with the given title. */
    private static View dialog(final MainActivity main, final String title) {
        final View[] view = new View[1];
        AppDriver.waitUntil("dialog " + title, () -> {
            // The same fragment tag is used for the confirm, complete and other reservation
            // dialogs, so only the title tells them apart.
            Fragment f = main.getFragmentManager().findFragmentByTag(ReserveInfoFragment.TAG);
            view[0] = f == null ? null : f.getView();
            return view[0] != null && title.equals(AppDriver.text(view[0], R.id.title));
        });
        return view[0];
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        // The cast assumes the adapter holds Strings; any other item type would throw
        // ClassCastException here.
        for (int i = 0; i < spinner.getCount(); i++) items.add((String) spinner.getItemAtPosition(i));
        return items;
    }


    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // settle after the click lets the work it queued run before the caller's next wait or
        // assertion.
        AppDriver.settle();
    }
}
