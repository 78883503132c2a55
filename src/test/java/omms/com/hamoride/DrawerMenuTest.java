/*
 * Checks the drawer of a logged-in user against the StubApiServer: which activity each entry
 * starts and with which URL, the contact and feedback dialogs, and the passcode for the points
 * page. Started activities are read from Robolectric's record of intents. tap clears the
 * application's queue first, so the intent it returns comes from that tap, and url checks that the
 * target is WebViewActivity before reading its URL extra. Server state is also set and read
 * directly to cover the news badge, the stored feedback and the issued passcodes.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubApiServer;
import stub.server.StubState;

/** The drawer's web pages, help, contact, feedback and point exchange. */
@RunWith(AppTestRunner.class)
public class DrawerMenuTest {

    /**
     * The dialogs left after login are dismissed so the drawer items can be clicked.
     */
    private static MainActivity loggedIn(String id, String password) {
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, id, password);
        AppDriver.dismissDialogs();
        return main;
    }

    /** Taps a drawer item and returns the activity the app asked for (null when none). */
    private static Intent tap(MainActivity main, int id) {
        // Clearing first drops intents from earlier steps, so a null result means this tap started
        // no activity.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.findViewById(id).performClick();
        AppDriver.settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String url(Intent intent) {
        // Fails when the tap opened any activity other than WebViewActivity; the page address
        // travels in the "URL" extra.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("URL");
    }

    @Test
    public void drawerPagesOpenTheConfiguredUrlsWithTheLanguageAndTheNewsBadgeFollowsTheServer() {
        StubApiServer server = AppDriver.server();
        // The flag is set before login, so the app's first fetch after login already sees unread
        // news.
        server.state().user("user01").newsExist = true;
        MainActivity main = loggedIn("user01", "pass01");
        assertEquals(View.VISIBLE, main.findViewById(R.id.badge_news_image).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.badge_burger_image).getVisibility());
        assertEquals("News", ((TextView) main.findViewById(R.id.option_menu_news)).getText().toString());

        // Each server page gets lang=en from the app. The promotion page keeps its own campaign
        // query, and lang is appended after it.
        assertEquals("https://api.example/omsp/web/news?lang=en", url(tap(main, R.id.option_menu_news)));
        assertEquals("https://api.example/omsp/web/usage_history?lang=en", url(tap(main, R.id.option_menu_history)));
        assertEquals("https://api.example/omsp/web/member?lang=en", url(tap(main, R.id.option_menu_userinfo)));
        Intent promotion = tap(main, R.id.option_menu_promotion);
        assertEquals("https://api.example/omsp/web/promotion?campaign=2017&lang=en", url(promotion));

        // The page: loaded, back goes through its history, tel: links dial, downloads are handed on.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, promotion).setup().get();
        WebView web = (WebView) page.findViewById(R.id.web_view);
        assertEquals("https://api.example/omsp/web/promotion?campaign=2017&lang=en", shadowOf(web).getLastLoadedUrl());
        // Two history entries let the WebView go back, so the back key calls goBack instead of
        // finishing the activity.
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://api.example/omsp/web/promotion/entry");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        // true means the app handled the tel: link itself by starting a dial intent, which is
        // recorded on the page's shadow.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0200000000"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0200000000", dial.getDataString());
        // The arguments are url, user agent, content disposition, mime type and length, and the
        // app passes the url on in an ACTION_VIEW intent.
        shadowOf(web).getDownloadListener().onDownloadStart("https://api.example/omsp/web/terms.pdf", "", "", "application/pdf", 10);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://api.example/omsp/web/terms.pdf", view.getDataString());
    }

    @Test
    public void helpOpensTheZoneHelpPageWithoutLanguage() {
        AppDriver.server();
        MainActivity main = loggedIn("user01", "pass01");
        // Help is a bundled asset and carries no lang parameter, unlike the server pages.
        assertEquals("file:///android_asset/help.html", url(tap(main, R.id.option_menu_help)));
    }

    @Test
    public void contactDialsAndMailsTheZoneSupport() {
        AppDriver.server();
        MainActivity main = loggedIn("user01", "pass01");
        // Contact starts no activity; it opens the support dialog instead.
        assertNull(tap(main, R.id.option_menu_contact));
        View contact = AppDriver.dialog("Contact us").getWindow().getDecorView();
        assertEquals("Customer Support Center", AppDriver.text(contact, R.id.support_name_text));
        assertEquals("02-000-0000", AppDriver.text(contact, R.id.support_telephone_text));
        assertEquals("9:00 - 18:00 every day", AppDriver.text(contact, R.id.support_business_hours_text));

        // Tapping the phone text dials the displayed number with a tel: prefix.
        contact.findViewById(R.id.support_telephone_text).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02-000-0000", dial.getDataString());

        contact.findViewById(R.id.support_email_text).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app-host.example", mail.getDataString());
        assertEquals("Inquiry about the car-sharing service", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please write your inquiry here.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackIsCheckedConfirmedAndStoredByTheServer() {
        StubApiServer server = AppDriver.server();
        MainActivity main = loggedIn("user01", "pass01");
        tap(main, R.id.option_menu_feedback);
        Dialog input = AppDriver.dialog("Feedback");
        ((EditText) input.findViewById(R.id.feedback_title)).setText("Dirty car");
        input.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        assertEquals("Please enter both a subject and a message.", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());

        ((EditText) input.findViewById(R.id.feedback_message)).setText("Car 1001 needs a wash.");
        input.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        View confirm = AppDriver.dialog("Confirm feedback").getWindow().getDecorView();
        assertEquals("Dirty car", AppDriver.text(confirm, R.id.feedback_title));
        assertEquals("Car 1001 needs a wash.", AppDriver.text(confirm, R.id.feedback_message));
        // The negative button goes back to the input dialog with both texts kept, and nothing is
        // sent to the server yet.
        confirm.findViewById(R.id.negative_button).performClick();
        AppDriver.settle();
        View back = AppDriver.dialog("Feedback").getWindow().getDecorView();
        assertEquals("Dirty car", AppDriver.text(back, R.id.feedback_title));
        assertEquals("Car 1001 needs a wash.", AppDriver.text(back, R.id.feedback_message));
        assertTrue(server.state().feedbacks().isEmpty());

        back.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        // Only the confirm dialog's positive button sends the feedback, and the thank-you dialog
        // waits for the server's answer.
        AppDriver.dialog("Confirm feedback").findViewById(R.id.positive_button).performClick();
        AppDriver.dialog("Thank you. Your feedback has been sent.");
        assertEquals(1, server.state().feedbacks().size());
        StubState.Feedback sent = server.state().feedbacks().get(0);
        assertEquals("user01", sent.userId);
        assertEquals("Dirty car", sent.title);
        assertEquals("Car 1001 needs a wash.", sent.content);
        assertEquals("sp", sent.agentType);
    }

    @Test
    public void pointPageCarriesThePasscodeTheServerIssuedAndAFailureShowsThePointError() {
        StubApiServer server = AppDriver.server();
        MainActivity main = loggedIn("user01", "pass01");
        // The click is done directly instead of through tap, because the page opens only after the
        // passcode request returns; waitUntil polls for the started intent.
        main.findViewById(R.id.option_menu_hamopoint).performClick();
        final Intent[] page = new Intent[1];
        AppDriver.waitUntil("point page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                page[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return page[0] != null;
            }
        });
        assertEquals(1, server.state().passcodes().size());
        // The passcodes map goes from each issued passcode to its user, and its only key must be
        // the value in the page URL.
        String passcode = server.state().passcodes().keySet().iterator().next();
        assertEquals("user01", server.state().passcodes().get(passcode));
        assertEquals("https://points.example/point/exchangemenu/reqscreen?temp_passcode=" + passcode + "&lang=en", url(page[0]));

        // The session has expired on the server: no passcode, the point error instead of a page.
        server.state().sessions().clear();
        assertNull(tap(main, R.id.option_menu_hamopoint));
        AppDriver.dialog("A points error occurred. Please try again later.");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, server.state().passcodes().size());
    }
}
