/*
 * Drives MainActivity through AppDriver against StubApiServer to check logging in and out, urgent
 * notices, a lost session, access-token results and the login form's checks. Each test takes the
 * server, launches the activity, acts on views in the drawer and in LoginFragment, then checks the
 * screen, AppModel, the server's sessions and user agreements, and the login history database. The
 * private helpers hold the step order the tests share: openForm reaches the empty form through the
 * history list footer, waitLoggedIn and waitNotice poll until the screen reaches a state, and
 * checkReservations and tapLink act and then settle.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import omms.com.hamoride.database.LoginHistoryDBController;
import omms.com.hamoride.entity.LoginHistory;
import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;
import stub.server.StubState;

/** Log in, log out, urgent notices, session and account checks. */
@RunWith(AppTestRunner.class)
public class SessionTest {

    /** Enter on the password field logs in; tabs, logged-in drawer, server session and history row. */
    @Test
    public void logsInWithEnterAndKeepsHistory() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        View form = openForm(main);
        Spinner zones = (Spinner) form.findViewById(R.id.login_zone_spinner);
        // Three entries: the "Please select" placeholder at position 0 and two zones. Selecting
        // position 1 (Bangkok) is what later shows up as zone id "1" and zone name Bangkok in the
        // history row.
        assertEquals(3, zones.getCount());
        assertEquals("Please select", zones.getSelectedItem());
        assertEquals("Bangkok", zones.getItemAtPosition(1));
        zones.setSelection(1);
        ((EditText) form.findViewById(R.id.idEdit)).setText("user01");
        EditText password = (EditText) form.findViewById(R.id.passwdEdit);
        password.setText("pass01");
        // No button is clicked here, so this login starts from the Enter key on the password field
        // alone.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Returns only once the model is logged in, the tabs are visible and LoginFragment is
        // gone.
        waitLoggedIn(main);

        assertEquals(3, ((TabLayout) main.findViewById(R.id.tablayout)).getTabCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.option_menu_login_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.option_menu_logout_layout).getVisibility());
        // The server's sessions map holds user ids as values, so containsValue shows that user01
        // has a live session.
        assertTrue(server.state().sessions().containsValue("user01"));
        // Reads the database directly, so this checks what was stored rather than what the list
        // shows. It holds exactly one row after this first login.
        List<LoginHistory> history = new LoginHistoryDBController(main).loadAll();
        assertEquals(1, history.size());
        assertEquals("user01", history.get(0).getOmmsId());
        assertEquals("1", history.get(0).getZoneId());
        assertEquals("Bangkok", history.get(0).getZoneName());
    }

    /** Logout drops the session and local state, keeps the history; its row fills id and zone. */
    @Test
    public void logsOutKeepingHistory() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        main.findViewById(R.id.option_menu_logout).performClick();
        AppDriver.settle();
        // Logout waits on this confirmation; only the positive button goes on to drop the session.
        AppDriver.dialog("Do you want to log out?").findViewById(R.id.positive_button).performClick();
        // Both conditions are polled together, so the asserts below run only once the model and
        // the screen agree on logged out.
        AppDriver.waitUntil("logged-out screen", () -> !AppModel.isLogin(main)
                && main.findViewById(R.id.tablayout).getVisibility() != View.VISIBLE);
        assertTrue(server.state().sessions().isEmpty());
        assertNull(AppModel.getUserId(main));
        // The opposite of the logged-in drawer checked in the first test: the logout section is
        // shown now.
        assertEquals(View.VISIBLE, main.findViewById(R.id.option_menu_logout_layout).getVisibility());

        // Clears any dialog left open before the drawer is used again.
        AppDriver.dismissDialogs();
        main.findViewById(R.id.option_menu_login).performClick();
        AppDriver.settle();
        View login = loginView(main);
        ListView list = (ListView) login.findViewById(R.id.history_list);
        assertEquals(2, list.getCount()); // one row per user and zone, and the footer
        // Row 0 is built from the adapter rather than taken from the list's children, and that
        // view is the one passed to performItemClick.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("user01", ((TextView) row.findViewById(R.id.user_id_text)).getText().toString());
        assertEquals("Bangkok", ((TextView) row.findViewById(R.id.account_text)).getText().toString());
        // Clicking a history row opens the form filled from that entry, with id user01 and zone
        // Bangkok, and not the empty form.
        list.performItemClick(row, 0, 0);
        AppDriver.settle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        assertEquals("user01", ((EditText) login.findViewById(R.id.idEdit)).getText().toString());
        assertEquals("Bangkok", ((Spinner) login.findViewById(R.id.login_zone_spinner)).getSelectedItem());
    }

    /** After login each urgent notice is fetched and shown; its answer goes to /agreement, then the next. */
    @Test
    public void showsUrgentNoticesUntilAnswered() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        // This login is not followed by waitLoggedIn, because user02 has notices pending that
        // appear before the main screen.
        AppDriver.login(main, "user02", "pass02", 1);
        View notice = waitNotice(main, "Terms of use have changed.\nPlease read the new terms and tell us whether you agree.");
        assertEquals("Important notice", AppDriver.text(notice, R.id.title));
        assertEquals("Agree", AppDriver.text(notice, R.id.positive_button));
        assertEquals("Disagree", AppDriver.text(notice, R.id.negative_button));
        // The text is short enough that Disagree can be tapped at once; compare the long notice
        // test, where the button starts off.
        assertTrue(notice.findViewById(R.id.negative_button).isClickable());
        notice.findViewById(R.id.negative_button).performClick();

        notice = waitNotice(main, "Station Ekkamai is closed for maintenance today.");
        // Disagree on UM001 is stored as 1. In the other tests Agree on UM001 stores 0, and OK on
        // a notice with one button stores 10.
        assertEquals(Integer.valueOf(1), server.state().user("user02").agreements.get("UM001"));
        assertEquals("OK", AppDriver.text(notice, R.id.positive_button));
        // A notice with a single OK button hides the negative one.
        assertEquals(View.GONE, notice.findViewById(R.id.negative_button).getVisibility());
        notice.findViewById(R.id.positive_button).performClick();
        waitLoggedIn(main);
        assertEquals(Integer.valueOf(10), server.state().user("user02").agreements.get("UM002"));
        // user02 holds a reservation, so the Use tab is shown.
        AppDriver.waitUntil("Use tab", () -> ((TabLayout) main.findViewById(R.id.tablayout)).getSelectedTabPosition() == MainActivity.TAB_USE);
    }

    /** Notices closed unanswered come back with the refresh on return to the foreground. */
    @Test
    public void closedNoticesReturnAfterForegroundRefresh() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.login(main, "user02", "pass02", 1);
        // Tapping the icon closes a notice without any answer, so agreements stay empty (checked
        // below).
        waitNotice(main, "Terms of use have changed.\nPlease read the new terms and tell us whether you agree.")
                .findViewById(R.id.icon).performClick();
        waitNotice(main, "Station Ekkamai is closed for maintenance today.").findViewById(R.id.icon).performClick();
        waitLoggedIn(main);
        assertTrue(server.state().user("user02").agreements.isEmpty());

        // Pause, stop, restart, start and resume in that order act out a trip to the background
        // and back. That return refresh is what brings the unanswered notices back.
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        View notice = waitNotice(main, "Terms of use have changed.\nPlease read the new terms and tell us whether you agree.");
        // Agree on UM001 stores 0.
        notice.findViewById(R.id.positive_button).performClick();
        // UM002 was also left unanswered, so it comes back after UM001.
        waitNotice(main, "Station Ekkamai is closed for maintenance today.");
        assertEquals(Integer.valueOf(0), server.state().user("user02").agreements.get("UM001"));
    }

    /** A notice longer than its view keeps its button off until it is scrolled to the bottom. */
    @Test
    public void longNoticeNeedsScrollingToTheBottom() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.login(main, "user04", "pass04", 1);
        // The expected body is read from the server's English text for UM003, so the long text
        // isn't repeated in the test.
        String body = server.state().urgentMessages().stream().filter(m -> m.id.equals("UM003")).findFirst().get().text.get("en");
        View notice = waitNotice(main, body);
        // Settles so the notice is laid out and the scroll sizes are known before the button state
        // is checked.
        AppDriver.settle();
        View ok = notice.findViewById(R.id.positive_button);
        // The button stays off while the text runs past the bottom of the view.
        assertFalse(ok.isClickable());
        android.widget.ScrollView scroll = (android.widget.ScrollView) notice.findViewById(R.id.urgent_message_scroll);
        // Scrolls so the bottom of the content meets the bottom of the view: content 1000 px high
        // in a 400 px view gives scrollTo(0, 600).
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        assertTrue(ok.isClickable());
        ok.performClick();
        waitLoggedIn(main);
        assertEquals(Integer.valueOf(10), server.state().user("user04").agreements.get("UM003"));
    }

    /** A lost session (98) leads to the login form with the user id and zone locked. */
    @Test
    public void lostSessionLeadsToLockedRelogin() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        // The app still counts as logged in; the next request, from the reservation item, meets
        // the lost-session answer.
        server.state().sessions().clear();
        main.findViewById(R.id.option_menu_preserve).performClick();
        AppDriver.dialog("Your session has expired. Please log in again.").findViewById(R.id.positive_button).performClick();
        AppDriver.settle();

        View login = loginView(main);
        // The history list is hidden, so the re-login can't switch to another account.
        assertEquals(View.GONE, login.findViewById(R.id.history_layout).getVisibility());
        EditText id = (EditText) login.findViewById(R.id.idEdit);
        assertEquals("user01", id.getText().toString());
        // The id field is locked to the user whose session was lost.
        assertFalse(id.isEnabled());
        Spinner zones = (Spinner) login.findViewById(R.id.login_zone_spinner);
        assertEquals("Bangkok", zones.getSelectedItem());
        // The zone is locked the same way; only the password can be entered.
        assertFalse(zones.isEnabled());
        ((EditText) login.findViewById(R.id.passwdEdit)).setText("pass01");
        login.findViewById(R.id.login_button).performClick();
        waitLoggedIn(main);
        assertTrue(server.state().sessions().containsValue("user01"));
    }

    /** Access-token code 150 is an error, 200-299 warn and go Home, 300-399 log out; user status 3 asks to log in again. */
    @Test
    public void accessTokenChecksWarnLogOutOrAskToConfirm() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        // The same StubState.User object is changed between steps, and each checkReservations call
        // meets the code set just before it.
        StubState.User user = server.state().user("user01");
        AppDriver.loginAs(main, "user01", "pass01");
        String problem = "There is a problem with your account. Please check your account information.";

        // 150 is below the 200-399 ranges, so it is answered as a server error: the user stays
        // logged in and the reservation screen is not opened.
        user.accessTokenResultCode = 150;
        checkReservations(main, "A server error occurred. Please try again later.");
        assertTrue(AppModel.isLogin(main));
        assertNull(main.getFragmentManager().findFragmentByTag(PreserveFragment.TAG));

        // 250 falls in 200-299: the account warning is shown, the login is kept and the Home tab
        // is selected.
        user.accessTokenResultCode = 250;
        checkReservations(main, problem);
        assertTrue(AppModel.isLogin(main));
        assertEquals(MainActivity.TAB_HOME, ((TabLayout) main.findViewById(R.id.tablayout)).getSelectedTabPosition());

        // 350 falls in 300-399: the same warning is shown, then both the app and the server are
        // logged out.
        user.accessTokenResultCode = 350;
        checkReservations(main, problem);
        AppDriver.waitUntil("logout", () -> !AppModel.isLogin(main) && server.state().sessions().isEmpty());

        // The code goes back to 0 so the token check passes; status 3 alone now triggers the
        // confirm message and a logout to the locked login form.
        user.accessTokenResultCode = 0;
        user.status = 3;
        AppDriver.loginAs(main, "user01", "pass01");
        checkReservations(main, "Please confirm your account information. You will be logged out.");
        assertFalse(AppModel.isLogin(main));
        // The id field is disabled, as in the lost-session re-login.
        assertFalse(((EditText) loginView(main).findViewById(R.id.idEdit)).isEnabled());
    }

    /** The "select" zone, empty fields and a wrong password are refused. */
    @Test
    public void loginFormRefusesBadInput() {
        StubApiServer server = AppDriver.server();
        MainActivity main = AppDriver.launch();
        View form = openForm(main);
        ((EditText) form.findViewById(R.id.idEdit)).setText("user01");
        ((EditText) form.findViewById(R.id.passwdEdit)).setText("pass01");
        // The zone is still at its placeholder, so login, the lost-password link and the register
        // button each stop at a zone prompt.
        form.findViewById(R.id.login_button).performClick();
        AppDriver.dialog("Please select a zone.").findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        // The lost-password link is part of the text, so it is tapped with touch events instead of
        // performClick.
        tapLink((TextView) form.findViewById(R.id.lost_password_textview));
        AppDriver.dialog("Please select a zone.").findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        form.findViewById(R.id.registrate_button).performClick();
        AppDriver.dialog("Please select a zone before registering.").findViewById(R.id.positive_button).performClick();
        AppDriver.settle();

        // The ID takes at most 20 characters, wherever the cursor stands.
        EditText id = (EditText) form.findViewById(R.id.idEdit);
        // Already 20 characters, so inserting one more in the middle is refused and the text stays
        // as it was.
        id.setText("user01user01user01us");
        id.getText().insert(6, "x");
        assertEquals("user01user01user01us", id.getText().toString());
        id.setText("user01");

        ((Spinner) form.findViewById(R.id.login_zone_spinner)).setSelection(1);
        ((EditText) form.findViewById(R.id.passwdEdit)).setText("");
        // Zone is now chosen but the password is empty, so the missing-fields message comes first.
        form.findViewById(R.id.login_button).performClick();
        AppDriver.dialog("Please enter your login ID and password.").findViewById(R.id.positive_button).performClick();
        AppDriver.settle();

        ((EditText) form.findViewById(R.id.passwdEdit)).setText("wrong1");
        form.findViewById(R.id.login_button).performClick();
        // Only waits for the error dialog and leaves it open; the asserts show that no login and
        // no session followed.
        AppDriver.dialog("The login ID or password is incorrect.");
        assertFalse(AppModel.isLogin(main));
        assertTrue(server.state().sessions().isEmpty());
    }

    /** A zone's recovery link and registration button open the browser with the language. */
    @Test
    public void formLinksOpenTheBrowser() {
        AppDriver.server();
        MainActivity main = AppDriver.launch();
        View form = openForm(main);
        ((Spinner) form.findViewById(R.id.login_zone_spinner)).setSelection(2);
        // Settles after choosing zone 2 so the form shows that zone's link text before it is read
        // and tapped.
        AppDriver.settle();
        TextView lostPassword = (TextView) form.findViewById(R.id.lost_password_textview);
        assertEquals("Forgot your password? Reset password", lostPassword.getText().toString());
        tapLink(lostPassword);
        // The tap starts a view intent for the browser, read back here from the activity's shadow;
        // the address carries the English language parameter.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://members.example/password_recovery?lang=en", browser.getDataString());
        form.findViewById(R.id.registrate_button).performClick();
        // The register button opens the same site's register page, also with the language
        // parameter.
        assertEquals("https://members.example/register?lang=en", shadowOf(main).getNextStartedActivity().getDataString());
    }

    // ---- helpers ----

    private static View loginView(MainActivity main) {
        // getView is called on the result directly, so this throws if no LoginFragment is
        // attached.
        return main.getFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
    }

    /** Drawer → Login → the history list's "another account" footer → the empty form. */
    private static View openForm(MainActivity main) {
        AppDriver.dismissDialogs();
        main.findViewById(R.id.option_menu_login).performClick();
        AppDriver.settle();
        View login = loginView(main);
        ListView list = (ListView) login.findViewById(R.id.history_list);
        // The footer is the last item: with no history the count is 1 and the footer sits at 0;
        // after one login the count is 2 and the footer sits at 1.
        int footer = list.getCount() - 1;
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
        AppDriver.settle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_layout).getVisibility());
        return login;
    }

    private static void waitLoggedIn(MainActivity main) {
        AppDriver.waitUntil("logged-in main screen", () -> AppModel.isLogin(main)
                && main.findViewById(R.id.tablayout).getVisibility() == View.VISIBLE
                && main.getFragmentManager().findFragmentByTag(LoginFragment.TAG) == null);
    }

    /** The urgent notice on screen (child of the login form, or on its own), once it shows the text. */
    private static View waitNotice(MainActivity main, String body) {
        // A one-element array because the lambda can't assign a local variable; it keeps the last
        // notice view found by the poll.
        View[] shown = new View[1];
        AppDriver.waitUntil("urgent notice " + body, () -> {
            Fragment login = main.getFragmentManager().findFragmentByTag(LoginFragment.TAG);
            // While LoginFragment is attached the notice lives in its child fragment manager;
            // otherwise it is looked up at the activity level.
            Fragment f = login != null ? login.getChildFragmentManager().findFragmentByTag(UrgentMessageFragment.TAG)
                    : main.getFragmentManager().findFragmentByTag(UrgentMessageFragment.TAG);
            shown[0] = f == null ? null : f.getView();
            // The shown text is compared after trim, so leading or trailing whitespace around the
            // body doesn't matter.
            return shown[0] != null && body.equals(AppDriver.text(shown[0], R.id.urgent_message_text).trim());
        });
        return shown[0];
    }

    /** Drawer → reservation check (with the access-token check); closes the dialog with the message. */
    private static void checkReservations(MainActivity main, String message) {
        main.findViewById(R.id.option_menu_preserve).performClick();
        // Dismissing with the positive button lets whatever follows that dialog (logout, tab
        // change) run before settling.
        AppDriver.dialog(message).findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
    }

    /** Taps the link at the end of a text, as a finger would. */
    private static void tapLink(TextView view) {
        Layout layout = view.getLayout();
        int offset = view.getText().length() - 1;
        int line = layout.getLineForOffset(offset);
        // x is one pixel left of the last character's leading edge, so it lands on the character
        // before it, still inside a link that ends the text. The padding turns layout coordinates
        // into view coordinates.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() - 1;
        // y is the middle of the line holding that character.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap for the link's click handling.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.settle();
    }
}
