/*
 * Drives the app under Robolectric through AppDriver and then checks what start-up left behind:
 * the dialog on screen, values in AppModel, entries in the "r3_auth_key" preferences and the
 * stored English language file. Every test calls AppDriver.server() before its first launch. Tests
 * that launch more than once rely on the preferences written by the earlier launch, which is how
 * the first-run wipe, the language version check and the kept login are observed.
 */
package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import omms.com.hamoride.beacon.BeaconApplication;
import omms.com.hamoride.cnst.UrlConst;
import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.language.LanguageUtil;
import omms.com.hamoride.model.AppModel;
import stub.server.StubApiServer;

/** Start-up from the launcher to the main screen, and the return to the foreground. */
@RunWith(AppTestRunner.class)
public class StartupTest {

    @Test
    public void startsToLoggedOutMainScreenWithGuideDialog() {
        // The manifest's launcher is SplashActivity, run in the app's own application class.
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent through the package manager checks the manifest's declared
        // entry point instead of starting an activity by hand.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(),
                context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        assertTrue(context instanceof BeaconApplication);

        AppDriver.server();
        AppDriver.launch();

        // getLatestDialog returns the most recently created dialog, so this relies on the login
        // guide being the last dialog built during launch.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The same text is the nologin_dialog_title entry that the language test reads back from
        // the stored file.
        assertEquals("Please log in", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Please log in to reserve and use a car.",
                ((TextView) dialog.findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void returnToForegroundRefreshesTheLoggedInState() throws Exception {
        StubApiServer server = AppDriver.server();
        final MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        // 500 is the stub server's starting value for user01. Only the server is changed below, so
        // the app can show 420 only by fetching again.
        assertEquals(500, AppModel.getUserData(main).pointInfo.value);

        server.state().user("user01").points = 420;
        // Pausing and stopping the same controller, then restarting and resuming it, mimics
        // leaving the app and returning to it. The refresh is not immediate, so the test waits
        // rather than asserting at once.
        AppDriver.lastController.pause().stop();
        AppDriver.lastController.restart().resume();
        AppDriver.waitUntil("points refreshed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppModel.getUserData(main).pointInfo.value == 420;
            }
        });
    }

    @Test
    public void firstRunWipesStoredDataAndLaterRunsKeepIt() throws Exception {
        AppDriver.server();
        Context context = RuntimeEnvironment.getApplication();
        // The "stale" key is written before the first launch. Its absence afterwards shows that
        // the first run cleared this preferences file.
        context.getSharedPreferences("r3_auth_key", Context.MODE_PRIVATE).edit().putString("stale", "x").commit();
        MainActivity main = AppDriver.launch();
        assertFalse(context.getSharedPreferences("r3_auth_key", Context.MODE_PRIVATE).contains("stale"));

        // The second launch follows a login, and both the login flag and the user id must survive
        // it, so the wipe is not repeated on later runs.
        AppDriver.loginAs(main, "user01", "pass01");
        AppDriver.launch();
        assertTrue(AppModel.isLogin(context));
        assertEquals("user01", AppModel.getUserId(context));
    }

    @Test
    public void globalConfigKeepsDisplayTargetZonesAndPicksTheirApiHost() throws Exception {
        AppDriver.server();
        Context context = RuntimeEnvironment.getApplication();
        AppDriver.launch();
        // The configuration fetched during launch is read back as JSON. The empty default makes
        // the JSONObject constructor throw if nothing was stored.
        JSONObject config = new JSONObject(context.getSharedPreferences("r3_auth_key", Context.MODE_PRIVATE)
                .getString("global_configuration", ""));
        // The first zone serves as a template. Each copy is rebuilt from its string form, so
        // changing one copy's id and sp_base_url leaves the others untouched.
        JSONObject zone = config.getJSONArray("zones").getJSONObject(0);
        // Only zones 1 and 2 are display targets. Zone 3 gets a URL but is left out.
        config.getJSONArray("division_settings").getJSONObject(0).put("display_target_zone", new JSONArray("[1, 2]"));
        config.put("zones", new JSONArray()
                .put(new JSONObject(zone.toString()).put("id", 3).put("sp_base_url", "https://other.example"))
                .put(new JSONObject(zone.toString()).put("id", 1).put("sp_base_url", "https://th.api.example"))
                .put(new JSONObject(zone.toString()).put("id", 2).put("sp_base_url", "")));
        AppModel.setGlobalConfiguration(context, config);

        // With zones stored as ids 3, 1, 2, the result is three entries: first an entry with an
        // empty zone id, then 1 and 2. Zone 3 is dropped.
        List<GlobalConfigurationZone> zones = AppModel.getGlobalConfigurationZone(context);
        assertEquals(3, zones.size());
        assertTrue(zones.get(0).isZoneIdEmpty());
        assertEquals(1, zones.get(1).id);
        assertEquals(2, zones.get(2).id);
        // Zone 1's sp_base_url gets "/omsp" appended. Zone 2, whose URL is empty, and zone 3,
        // which is not a display target, both fall back to HOST_DEFAULT_RELEASE.
        assertEquals("https://th.api.example/omsp", UrlConst.getApiHost(context, "1"));
        assertEquals(UrlConst.HOST_DEFAULT_RELEASE, UrlConst.getApiHost(context, "2"));
        assertEquals(UrlConst.HOST_DEFAULT_RELEASE, UrlConst.getApiHost(context, "3"));
    }

    @Test
    public void languageFileIsDownloadedOnlyWhenTheStoredOneIsOlder() throws Exception {
        AppDriver.server();
        Context context = RuntimeEnvironment.getApplication();
        AppDriver.launch();
        // compareTo is used rather than equals, so a stored "1.0" would match "1.00" as well.
        assertEquals(0, LanguageUtil.getLanguageFileVersion(context, "en").compareTo(new java.math.BigDecimal("1.00")));

        // A stored version equal to the server's 1.00 is not older, so the relaunch keeps the
        // "marked" text.
        storeMarkedLanguageFile(context, "1.00");
        AppDriver.launch();
        assertEquals("marked", new JSONObject(LanguageUtil.getLanguageData(context, "en"))
                .getJSONObject("language_file_data").getString("nologin_dialog_title"));

        // Version 0.50 is older, so the relaunch replaces the file and the original title returns.
        storeMarkedLanguageFile(context, "0.50");
        AppDriver.launch();
        assertEquals("Please log in", new JSONObject(LanguageUtil.getLanguageData(context, "en"))
                .getJSONObject("language_file_data").getString("nologin_dialog_title"));
    }

    /** Stores the English file with one text changed, under the given version. */
    private static void storeMarkedLanguageFile(Context context, String version) throws Exception {
        // Starts from the file the app stored, so every other field stays as the app wrote it.
        JSONObject stored = new JSONObject(LanguageUtil.getLanguageData(context, "en"));
        stored.getJSONObject("language_file_data").put("nologin_dialog_title", "marked");
        stored.put("language_version", version);
        // The "LANGUAGE_DATA_en" key in "language_auth_key" is where getLanguageData finds the
        // file, as the "marked" check after the next launch shows.
        context.getSharedPreferences("language_auth_key", Context.MODE_PRIVATE).edit()
                .putString("LANGUAGE_DATA_en", stored.toString()).commit();
    }
}
