/*
 * Checks the settings screen, changing the display language and the exit prompt through
 * MainActivity, using AppDriver, StubApiServer and Robolectric shadows. The helpers find fragments
 * by tag, populate list rows so their child views exist, and tap rows as a user would; languages()
 * goes drawer → Settings → language row and returns the language list. The language tests compare
 * LanguageManager, the stored language info and AppModel before and after a change. The failure
 * test queues the app's async tasks so it can expire the session between two of them. The @After
 * method clears the property the Bluetooth test sets, so later tests don't inherit it.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.language.LanguageUtil;
import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;

/** Settings, the display language and exit. */
@RunWith(AppTestRunner.class)
public class SettingsLanguageTest {

    @After
    public void host() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private static Fragment fragment(MainActivity main, String tag) {
        return main.getFragmentManager().findFragmentByTag(tag);
    }

    /** The rows the list shows. */
    private static ListView list(View root, int id) {
        ListView list = (ListView) root.findViewById(id);
        // populateItems creates the child views, so getChildAt below finds rows without a layout
        // pass.
        shadowOf(list).populateItems();
        return list;
    }


    private static void tapRow(ListView list, int position) {
        // Passes the populated child at the same index as the clicked view, with the adapter's id
        // for that position.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppDriver.settle();
    }

    /** Drawer → Settings → language row: the language screen. */
    private static ListView languages(MainActivity main) {
        main.findViewById(R.id.option_menu_setting).performClick();
        AppDriver.settle();
        View settings = fragment(main, SettingFragment.TAG).getView();
        ListView row = list(settings, R.id.setting_label_language_list);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Language", AppDriver.text(row.getChildAt(0), R.id.setting_label_title));
        // The status column names the current language, English at the start.
        assertEquals("English", AppDriver.text(row.getChildAt(0), R.id.setting_label_status));
        tapRow(row, 0);
        // Tapping the language row opens SettingLanguageFragment; its populated list is returned.
        return list(fragment(main, SettingLanguageFragment.TAG).getView(), R.id.setting_language_label_list);
    }

    private static String storedLanguage(MainActivity main) throws Exception {
        // The stored language info is JSON, and its language_code is the language in use.
        return new JSONObject(LanguageUtil.getLanguageInfoData(main)).getString("language_code");
    }

    @Test
    public void settingsShowLicenceBeaconStatusAndStoreTheBluetoothPromptSwitch() {
        AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.dismissDialogs();
        // Bluetooth (with LE) is switched on: the app binds its beacon service, as Android would.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The state broadcast lets the app react as it would when Bluetooth is turned on.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppDriver.settle();
        // While logged out the drawer reaches Settings through this item.
        main.findViewById(R.id.option_menu_setting_logout).performClick();
        AppDriver.settle();
        View settings = fragment(main, SettingFragment.TAG).getView();
        assertEquals("Settings", AppDriver.text(settings, R.id.title));

        ListView labels = list(settings, R.id.setting_label_list);
        assertEquals("Beacon", AppDriver.text(labels.getChildAt(1), R.id.setting_label_title));
        // Beacon shows ON after the Bluetooth broadcast above.
        assertEquals("ON", AppDriver.text(labels.getChildAt(1), R.id.setting_label_status));
        // Logged out: no language row.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_label_language_list).getVisibility());

        Switch prompt = (Switch) list(settings, R.id.setting_switch_list).getChildAt(0).findViewById(R.id.status_switch);
        // The switch starts at the stored flag, whatever its value.
        assertEquals(AppModel.getBluetoothSettingConfirmDisable(main), prompt.isChecked());
        boolean before = prompt.isChecked();
        prompt.performClick();
        assertEquals(!before, AppModel.getBluetoothSettingConfirmDisable(main));
        // The list binds the row again, as on a scroll or redraw: the stored choice stays.
        ListView switches = list(settings, R.id.setting_switch_list);
        // Rebinding passes the existing row as convertView; the stored value must not be
        // overwritten by it.
        switches.getAdapter().getView(0, switches.getChildAt(0), switches);
        assertEquals(!before, AppModel.getBluetoothSettingConfirmDisable(main));

        assertEquals("Licences", AppDriver.text(labels.getChildAt(0), R.id.setting_label_title));
        tapRow(labels, 0);
        WebView licence = (WebView) fragment(main, SettingLicenceFragment.TAG).getView().findViewById(R.id.licence_web_view);
        // The licence page is loaded from the app's assets.
        assertEquals("file:///android_asset/licence.html", shadowOf(licence).getLastLoadedUrl());
    }

    @Test
    public void changingToTheSecondaryLanguageDownloadsItsFileAndReloadsTextsAndData() throws Exception {
        StubApiServer server = AppDriver.server();
        final MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        AppDriver.dismissDialogs();
        assertEquals("Settings", ((TextView) main.findViewById(R.id.option_menu_setting)).getText().toString());

        ListView languages = languages(main);
        // The zone's languages that the global config offers: en and th (ja is not the zone's).
        assertEquals(2, languages.getCount());
        assertEquals("English", AppDriver.text(languages.getChildAt(0), R.id.title_text));
        assertEquals("ภาษาไทย", AppDriver.text(languages.getChildAt(1), R.id.title_text));
        // The status mark sits on the current language's row, English.
        assertEquals(View.VISIBLE, languages.getChildAt(0).findViewById(R.id.status).getVisibility());

        // Data changed on the server meanwhile: fetched again because the primary type changes.
        server.state().station("101").serviceFlag = 1;
        // Zone 101's serviceFlag is changed before the tap, so seeing 1 locally afterwards proves
        // the station data was fetched again.
        tapRow(languages, 1);
        AppDriver.waitUntil("language screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment(main, SettingLanguageFragment.TAG) == null;
            }
        });
        assertEquals("th", LanguageManager.getInstance().getLanguageCode());
        assertEquals("th", storedLanguage(main));
        // The downloaded Thai file is stored with version 1.00.
        assertEquals("1.00", new JSONObject(LanguageUtil.getLanguageData(main, "th")).getString("language_version"));
        assertEquals("การตั้งค่า", ((TextView) main.findViewById(R.id.option_menu_setting)).getText().toString());
        assertEquals("การตั้งค่า", AppDriver.text(fragment(main, SettingFragment.TAG).getView(), R.id.title));
        assertEquals(1, AppModel.getAllStationMap(main).get("101").serviceFlag);

        // Help follows the secondary language: the zone's url_sub.
        main.findViewById(R.id.option_menu_help).performClick();
        // Help is started from the application context, so the intent is read from the
        // application's shadow.
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("file:///android_asset/help.html#secondary", help.getStringExtra("URL"));
    }

    @Test
    public void aFailedLanguageChangeRestoresTheLanguageAndKeepsTheReservation() throws Exception {
        StubApiServer server = AppDriver.server();
        // Both notices are answered beforehand (0 and 10, the values the app stores), so no notice
        // blocks the login.
        server.state().user("user02").agreements.put("UM001", 0);
        server.state().user("user02").agreements.put("UM002", 10);
        final MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user02", "pass02");
        AppDriver.dismissDialogs();
        String sharingUid = server.state().reservation("user02").sharingUid;
        assertEquals(sharingUid, AppModel.getEvReserveInfo(main).sharingUid);
        // The reservation is held in EvReserveInfo, not in preserve info; both are checked again
        // after the failure.
        assertFalse(AppModel.hasPreserveInfo(main));
        ListView languages = languages(main);

        // The app's requests run one at a time, so the session can expire on the server right
        // after /reserve/select has answered (download, /reserve/select, then the next call).
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        // Async tasks are queued instead of run, so the test decides when each request runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        try {
            tapRow(languages, 1);
            // Runs exactly two tasks, the language download and /reserve/select, then expires the
            // session before the next one.
            for (int i = 0; i < 2; i++) {
                tasks.remove().run();
                AppDriver.settle();
            }
            server.state().sessions().clear();
            AppDriver.waitUntil("language error", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Drains the queue on each poll, since running one task can queue another.
                    while (!tasks.isEmpty()) {
                        tasks.remove().run();
                    }
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d != null && d.isShowing() && d.findViewById(R.id.message) != null
                            && ((TextView) d.findViewById(R.id.message)).getText().toString()
                            .equals("The language could not be changed. Please try again later.");
                }
            });
        } finally {
            // Restored in finally so other tests get normal task execution even if the wait fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The failed change rolls back both the active and the stored language to English.
        assertEquals("en", LanguageManager.getInstance().getLanguageCode());
        assertEquals("en", storedLanguage(main));
        // The reservation fetched before the change is kept, and no preserve info appeared.
        assertEquals(sharingUid, AppModel.getEvReserveInfo(main).sharingUid);
        assertFalse(AppModel.hasPreserveInfo(main));
    }

    @Test
    public void backOnHomeAsksAndFinishesTheApp() {
        AppDriver.server();
        MainActivity main = AppDriver.launch();
        AppDriver.dismissDialogs();
        // Back on the home screen opens an Exit confirmation instead of closing at once.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.settle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Exit", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        // The activity is not finishing until the positive button is pressed.
        assertFalse(main.isFinishing());
        confirm.findViewById(R.id.positive_button).performClick();
        assertTrue(main.isFinishing());
    }
}
