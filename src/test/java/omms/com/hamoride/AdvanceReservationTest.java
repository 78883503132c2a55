/*
 * End-to-end tests of advance reservations: each test resets the stub server, fixes its clock,
 * launches the app through AppDriver, drives the real screens and dialogs by their view ids, and
 * then checks both the server's stored state and what the app keeps in AppModel. Times are entered
 * and shown in the zone's time (Bangkok) but stored in server time (Tokyo), two hours ahead, so
 * several assertions convert between the two. The helpers must be called in order: server() before
 * AppDriver.launch(), and openPreserve before any form interaction.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import omms.com.hamoride.cnst.DivisionCnst;
import omms.com.hamoride.entity.PreserveInfo;
import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;
import stub.server.StubState;

/** Advance reservations ("preserve"): create, view, edit and delete. */
@RunWith(AppTestRunner.class)
public class AdvanceReservationTest {

    /** Tomorrow (server calendar); the server clock is fixed at 08:00 today in its zone (Asia/Tokyo). */
    private static final LocalDate DAY = LocalDate.now(ZoneId.of("Asia/Tokyo")).plusDays(1);

    private static StubApiServer server() {
        // AppDriver.server() starts the stub server and resets it to its seed state, so each test
        // starts from the same users, stations and bookings.
        StubApiServer server = AppDriver.server();
        // DAY minus one day at 08:00 is today at 08:00 Tokyo time, so DAY is always tomorrow to
        // the server and the seven-day booking window ends at a known moment.
        server.state().setNow(DAY.minusDays(1).atTime(8, 0));
        return server;
    }

    /** Logs in and opens "EV preserve" from the drawer; returns the screen that opened. */
    private static Fragment openPreserve(final MainActivity main, String user, final String tag) {
        // The seed passwords follow the user id: for "user01", substring(4) is "01", giving
        // "pass01".
        AppDriver.loginAs(main, user, "pass" + user.substring(4));
        // The dialogs that appear after login would otherwise cover the drawer item about to be
        // tapped.
        AppDriver.dismissDialogs();
        main.findViewById(R.id.option_menu_preserve).performClick();
        // The tag the caller expects also states which screen the drawer item opens:
        // PreserveFragment (the booking form) for a user with no booking, PreserveEditFragment for
        // one who has a booking.
        AppDriver.waitUntil(tag, () -> main.getFragmentManager().findFragmentByTag(tag) != null);
        AppDriver.settle();
        return main.getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the date field and picks the date in AlertManager's date dialog. */
    private static void pickDate(View field, LocalDate date) {
        field.performClick();
        AppDriver.settle();
        // The date dialog is the newest dialog; DatePicker months are zero-based, so the month
        // value is lowered by one before updateDate.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.start_date)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
    }

    /** Taps the time field and picks the time (quarter hours) in AlertManager's time dialog. */
    private static void pickTime(View field, int hour, int minute) {
        field.performClick();
        AppDriver.settle();
        // The minute wheel holds the index of a quarter-hour step, not minutes: 45 minutes is
        // index 45 / 15 = 3, and 0 stays 0.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.hour_picker)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.minute_picker)).setValue(minute / 15);
        dialog.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
    }

    /**
     * Null until the confirmation fragment exists and is resumed, so waitUntil keeps polling while
     * it is still being added.
     */
    private static View confirmScreen(MainActivity main) {
        Fragment f = main.getFragmentManager().findFragmentByTag(PreserveConfirmFragment.TAG);
        // The same fragment later shows the completion page, so tests read its view again after
        // each step.
        return f == null || !f.isResumed() ? null : f.getView();
    }

    @Test
    public void createsAnAdvanceReservation() throws Exception {
        StubApiServer server = server();
        final MainActivity main = AppDriver.launch();
        final View form = openPreserve(main, "user01", PreserveFragment.TAG).getView();
        final View confirm = form.findViewById(R.id.use_confirm_button);

        // Confirm stays disabled, with the notice text, until both stations, the date and the time are set.
        ((Spinner) form.findViewById(R.id.use_start_spinner)).setSelection(1); // 101 Siam Square
        ((Spinner) form.findViewById(R.id.use_end_spinner)).setSelection(4);   // 201 Asok
        AppDriver.settle();
        // Clickability, not isEnabled, tells whether the form's confirm button works here, and it
        // must stay off while the date and time are empty.
        assertFalse(confirm.isClickable());
        assertTrue(AppDriver.text(form, R.id.error_message).startsWith("Please fill in all fields."));
        pickDate(form.findViewById(R.id.start_date), DAY);
        assertFalse(confirm.isClickable());
        pickTime(form.findViewById(R.id.start_time), 10, 0);
        // The car-type area becomes visible only after the app has checked the stations and time
        // with the server, which is what turns confirm on.
        AppDriver.waitUntil("car types", () -> form.findViewById(R.id.avalable_car_area).getVisibility() == View.VISIBLE);
        assertTrue(confirm.isClickable());
        assertEquals("COMS", AppDriver.text(form, R.id.car_type));
        assertEquals(R.drawable.ps_ready_coms, carIcon(form));

        // The car-type dialog: choose T-COM.
        form.findViewById(R.id.avalable_car_area).performClick();
        AppDriver.settle();
        // Item 2 is the third entry of the car-type list, T-COM.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        AppDriver.settle();
        assertEquals("T-COM", AppDriver.text(form, R.id.car_type));
        assertEquals(R.drawable.ps_ready_tandem, carIcon(form));

        confirm.performClick();
        AppDriver.waitUntil("confirmation", () -> confirmScreen(main) != null);
        View page = confirmScreen(main);
        assertEquals("Siam Square", AppDriver.text(page, R.id.start_station));
        assertEquals("Asok", AppDriver.text(page, R.id.end_station));
        assertEquals(DAY.toString().replace('-', '/') + " 10:00", AppDriver.text(page, R.id.start_dt));

        // Use points: the second step of the point picker.
        page.findViewById(R.id.point_spinner_area).performClick();
        AppDriver.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(1);
        picker.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        // Picker value 1 is the second step, and each step is the minimum point division, so the
        // amount is twice that minimum.
        int points = DivisionCnst.getDivisionPointMin() * 2;

        page.findViewById(R.id.positive_button).performClick();
        // Completion needs both the saved booking in AppModel and the confirmation fragment
        // resumed again, because the same fragment shows the completion page.
        AppDriver.waitUntil("completion", () -> AppModel.getPreserveInfo(main) != null && confirmScreen(main) != null);

        // Stored on the server: 10:00 in the zone (Bangkok) is 12:00 server time (Tokyo).
        StubState.AdvanceReservation a = server.state().advanceReservation("user01");
        assertEquals("101", a.orgId);
        assertEquals("201", a.dstId);
        // The server stores the car type as a number; 3 is what choosing T-COM sends.
        assertEquals(3, a.carType);
        // 10:00 in Bangkok plus two hours is 12:00 Tokyo time on the same day.
        assertEquals(DAY.atTime(12, 0), a.planStart);
        // usePoint holds 1, while the amount spent goes in unit.
        assertEquals(1, a.usePoint);
        assertEquals(points, a.unit);
        // The seed user starts with 500 points; the booking takes exactly the points chosen.
        assertEquals(500 - points, server.state().user("user01").points);
        // ... and in the app, shown on the completion page in the zone's time.
        PreserveInfo info = AppModel.getPreserveInfo(main);
        assertEquals(a.reservedUid, info.reservedUID);
        page = confirmScreen(main);
        assertEquals("Advance reservation complete", AppDriver.text(page, R.id.title));
        assertEquals("T-COM", AppDriver.text(page, R.id.car_type));
        assertEquals(DAY.toString().replace('-', '/') + " 10:00", AppDriver.text(page, R.id.start_dt));
    }

    /** The resource of the icon beside the chosen car type. */
    private static int carIcon(View form) {
        // Index 0 of getCompoundDrawables is the left drawable, and the shadow gives the resource
        // it was loaded from.
        return shadowOf(((TextView) form.findViewById(R.id.car_type)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** The page of the edit screen's pager that holds a view with this id (and, if given, that one too). */
    private static View page(Fragment edit, int id, int andId) {
        // Pages are searched as children of the pager itself, including ones not on screen, so a
        // page is found by the ids it holds rather than by position.
        ViewGroup pager = (ViewGroup) edit.getView().findViewById(R.id.contents);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            // andId 0 means no second id is required; a second id tells apart pages that share the
            // first.
            if (p.findViewById(id) != null && (andId == 0 || p.findViewById(andId) != null)) return p;
        }
        // Reached when no page holds the ids.
        throw new AssertionError("no page");
    }

    private static String shown(LocalDateTime zoneTime) {
        // Turns "yyyy-MM-ddTHH:mm" into "yyyy/MM/dd HH:mm", the form the screens show;
        // substring(0, 16) drops any seconds.
        return zoneTime.toString().replace('-', '/').replace('T', ' ').substring(0, 16);
    }

    @Test
    public void viewsAndEditsTheAdvanceReservation() throws Exception {
        StubApiServer server = server();
        StubState.AdvanceReservation a = server.state().advanceReservation("user03");
        // 12:50 Tokyo is 10:50 in Bangkok, which is neither on a quarter hour nor shown as stored.
        a.planStart = DAY.atTime(12, 50);
        final MainActivity main = AppDriver.launch();
        Fragment edit = openPreserve(main, "user03", PreserveEditFragment.TAG);

        // The overview page: the booking as stored, its start in the zone's time (Tokyo − 2 h).
        View overview = page(edit, R.id.modify_button, 0);
        assertEquals("Siam Square", AppDriver.text(overview, R.id.start_station));
        assertEquals("Asok", AppDriver.text(overview, R.id.end_station));
        assertEquals("COMS", AppDriver.text(overview, R.id.car_type));
        // The overview shows the stored start less two hours, so 12:50 appears as 10:50.
        assertEquals(shown(a.planStart.minusHours(2)), AppDriver.text(overview, R.id.start_dt));

        // Edit: destination 102, 23:00 (Bangkok) the day after tomorrow.
        overview.findViewById(R.id.modify_button).performClick();
        AppDriver.settle();
        final View form = page(edit, R.id.button_dst_map, 0);
        final View confirm = form.findViewById(R.id.positive_button);
        // Edit confirm starts disabled and turns on only after the app's check of the changed
        // values.
        assertFalse(confirm.isEnabled());
        ((Spinner) form.findViewById(R.id.end_station)).setSelection(1);
        AppDriver.waitUntil("check", () -> confirm.isEnabled());
        // The stored 10:50 opens the time dialog at the next quarter hour, 11:00.
        form.findViewById(R.id.start_time).performClick();
        AppDriver.settle();
        Dialog times = ShadowDialog.getLatestDialog();
        // 10:50 rounds up to the next quarter, so the dialog opens at hour 11 with minute index 0.
        assertEquals(11, ((NumberPicker) times.findViewById(R.id.hour_picker)).getValue());
        assertEquals(0, ((NumberPicker) times.findViewById(R.id.minute_picker)).getValue());
        // Cancelling leaves the stored time unchanged; the real time is picked below.
        times.findViewById(R.id.negative_button).performClick();
        AppDriver.settle();
        pickDate(form.findViewById(R.id.start_dt), DAY.plusDays(1));
        pickTime(form.findViewById(R.id.start_time), 23, 0);
        AppDriver.waitUntil("check", () -> confirm.isEnabled());
        confirm.performClick();
        AppDriver.waitUntil("confirmation", () -> confirmScreen(main) != null);
        assertEquals("Chulalongkorn University", AppDriver.text(confirmScreen(main), R.id.end_station));
        confirmScreen(main).findViewById(R.id.positive_button).performClick();
        // Waiting for the new destination id makes sure AppModel holds the edited booking, not the
        // old one.
        AppDriver.waitUntil("completion", () -> AppModel.getPreserveInfo(main).stationIdDst == 102 && confirmScreen(main) != null);

        // The server moved it: 23:00 in Bangkok is 01:00 the next day in Tokyo.
        assertEquals("102", a.dstId);
        // 23:00 Bangkok on DAY plus one day, plus two hours, is 01:00 Tokyo on DAY plus two days.
        assertEquals(DAY.plusDays(2).atTime(1, 0), a.planStart);
        assertEquals("Reservation changed", AppDriver.text(confirmScreen(main), R.id.title));
        assertEquals(shown(DAY.plusDays(1).atTime(23, 0)), AppDriver.text(confirmScreen(main), R.id.start_dt));
        // planReservedDatetime uses a space between date and time, so it is made ISO with 'T'
        // before parsing.
        assertEquals(shown(DAY.plusDays(1).atTime(23, 0)), shown(LocalDateTime.parse(
                AppModel.getPreserveInfo(main).planReservedDatetime.replace(' ', 'T'))));
    }

    @Test
    public void deletesTheAdvanceReservation() throws Exception {
        StubApiServer server = server();
        final MainActivity main = AppDriver.launch();
        Fragment edit = openPreserve(main, "user03", PreserveEditFragment.TAG);
        // The delete button sits on the overview page beside modify_button.
        page(edit, R.id.modify_button, 0).findViewById(R.id.delete_button).performClick();
        AppDriver.settle();
        // The delete confirmation is the page holding both a header and a positive button, which
        // tells it apart from other pages with a positive button.
        page(edit, R.id.header, R.id.positive_button).findViewById(R.id.positive_button).performClick();
        AppDriver.dialog("Reservation deleted");
        assertNull(server.state().advanceReservation("user03"));
        // Deleting clears the booking on the server and in AppModel before the dialog is closed.
        assertNull(AppModel.getPreserveInfo(main));

        // Closing the dialog leaves the screen; "EV preserve" now opens the booking form.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        AppDriver.waitUntil("closed", () -> main.getFragmentManager().findFragmentByTag(PreserveEditFragment.TAG) == null);
        main.findViewById(R.id.option_menu_preserve).performClick();
        AppDriver.waitUntil("form", () -> main.getFragmentManager().findFragmentByTag(PreserveFragment.TAG) != null);
    }

    @Test
    public void bookingOutsideOpeningHoursIsRefused() throws Exception {
        StubApiServer server = server();
        // With favourites set, the form opens with this station pair already selected.
        server.state().user("user01").favoriteOrg = "101";
        server.state().user("user01").favoriteDst = "103";
        final MainActivity main = AppDriver.launch();
        final View form = openPreserve(main, "user01", PreserveFragment.TAG).getView();
        View confirm = form.findViewById(R.id.use_confirm_button);

        // The favourite pair is filled in: 101 Siam Square → 103 National Stadium.
        assertEquals(1, ((Spinner) form.findViewById(R.id.use_start_spinner)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) form.findViewById(R.id.use_end_spinner)).getSelectedItemPosition());
        // 20:00 in Bangkok is 22:00 in Tokyo; National Stadium is open 09:00-21:00 server time.
        pickDate(form.findViewById(R.id.start_date), DAY);
        // 20:00 Bangkok is 22:00 Tokyo, past National Stadium's 21:00 close.
        pickTime(form.findViewById(R.id.start_time), 20, 0);
        AppDriver.waitUntil("hours", () -> AppDriver.text(form, R.id.error_message).equals("National Stadium is outside its opening hours."));
        assertFalse(confirm.isClickable());

        // Thong Lo (204) is open but its service is stopped: the server refuses the insert (37).
        ((Spinner) form.findViewById(R.id.use_start_spinner)).setSelection(7);
        ((Spinner) form.findViewById(R.id.use_end_spinner)).setSelection(1);
        // Station 204's hours allow the time, so the form's check passes and only the server's
        // insert refuses it.
        AppDriver.waitUntil("car types", () -> form.findViewById(R.id.avalable_car_area).getVisibility() == View.VISIBLE);
        confirm.performClick();
        AppDriver.waitUntil("confirmation", () -> confirmScreen(main) != null);
        confirmScreen(main).findViewById(R.id.positive_button).performClick();
        // The refusal for code 37 appears in an "Error" dialog whose message names the station.
        assertTrue(AppDriver.text(AppDriver.dialog("Error").getWindow().getDecorView(), R.id.message).contains("Thong Lo is outside its opening hours."));
        // A refused insert leaves no booking on the server or in the app.
        assertNull(server.state().advanceReservation("user01"));
        assertNull(AppModel.getPreserveInfo(main));
    }

    @Test
    public void bookingRefusedWhenTheDestinationClosesBeforeOk() throws Exception {
        StubApiServer server = server();
        final MainActivity main = AppDriver.launch();
        final View form = openPreserve(main, "user01", PreserveFragment.TAG).getView();
        ((Spinner) form.findViewById(R.id.use_start_spinner)).setSelection(1); // 101 Siam Square
        ((Spinner) form.findViewById(R.id.use_end_spinner)).setSelection(4);   // 201 Asok
        pickDate(form.findViewById(R.id.start_date), DAY);
        pickTime(form.findViewById(R.id.start_time), 10, 0);
        AppDriver.waitUntil("car types", () -> form.findViewById(R.id.avalable_car_area).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.use_confirm_button).performClick();
        AppDriver.waitUntil("confirmation", () -> confirmScreen(main) != null);

        // Asok's hours change to 13:00-24:00 server time before OK: the insert is refused with 32.
        synchronized (server) {
            // Hours are pairs of minutes since midnight: 13 * 60 = 780 is 13:00 and 1440 is 24:00,
            // so 12:00 Tokyo (10:00 Bangkok) is now outside them.
            server.state().station("201").hours.set(0, new int[] {13 * 60, 1440});
        }
        confirmScreen(main).findViewById(R.id.positive_button).performClick();
        // The station's name in the dialog shows the refusal came from the insert after the form
        // had passed.
        AppDriver.dialog("Asok is outside its opening hours.");
        assertNull(server.state().advanceReservation("user01"));
        assertNull(AppModel.getPreserveInfo(main));
    }

    @Test
    public void editOutsideHoursOrTheBookingWindowIsRefused() throws Exception {
        StubApiServer server = server();
        final MainActivity main = AppDriver.launch();
        Fragment edit = openPreserve(main, "user03", PreserveEditFragment.TAG);
        page(edit, R.id.modify_button, 0).findViewById(R.id.modify_button).performClick();
        AppDriver.settle();
        final View form = page(edit, R.id.button_dst_map, 0);
        final View confirm = form.findViewById(R.id.positive_button);
        // Starting from the stored booking, only the time is changed first, and the check must
        // still pass.
        pickTime(form.findViewById(R.id.start_time), 20, 0);
        AppDriver.waitUntil("check", () -> confirm.isEnabled());
        ((Spinner) form.findViewById(R.id.end_station)).setSelection(2); // 103: 09:00-21:00 Tokyo, i.e. 07:00-19:00 Bangkok
        // 20:00 Bangkok is 22:00 Tokyo, after station 103 closes at 21:00.
        AppDriver.waitUntil("closed", () -> !confirm.isEnabled());
        AppDriver.settle();
        // The form converts the opening hour to the zone's time: 09:00 Tokyo is shown as 07:00.
        assertEquals("National Stadium is closed at that time. It opens at 07:00.", AppDriver.text(form, R.id.error_message));

        // Beyond the booking window (7 days): refused with code 38 and its limits, in the zone time (08:00 Tokyo = 06:00).
        ((Spinner) form.findViewById(R.id.end_station)).setSelection(1);
        AppDriver.waitUntil("check", () -> confirm.isEnabled());
        // DAY plus eight days is nine days after today's 08:00, beyond the seven-day window, yet
        // the form's check still passes.
        pickDate(form.findViewById(R.id.start_dt), DAY.plusDays(8));
        AppDriver.waitUntil("check", () -> confirm.isEnabled());
        confirm.performClick();
        AppDriver.waitUntil("confirmation", () -> confirmScreen(main) != null);
        confirmScreen(main).findViewById(R.id.positive_button).performClick();
        String refused = AppDriver.text(AppDriver.dialog("Warning").getWindow().getDecorView(), R.id.message);
        assertTrue(refused, refused.contains("30 minutes"));
        // The window ends seven days after today's 08:00 Tokyo, which is DAY plus six days at
        // 08:00 Tokyo, shown as 06:00 in Bangkok.
        assertTrue(refused, refused.contains("until 06:00 on " + DAY.plusDays(6).toString().replace('-', '/')));
        // The refused edit leaves the stored destination at 201 and the app's copy at Asok.
        assertEquals("201", server.state().advanceReservation("user03").dstId);
        assertEquals("Asok", AppModel.getPreserveInfo(main).stationNameDst);
    }
}
