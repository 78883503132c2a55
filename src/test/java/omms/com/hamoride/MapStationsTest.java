package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalDateTime;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.Zone;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.OmmsAppUtils;
import stub.server.StubApiServer;

/** Stations and areas on the Home map, station details, the availability filter, and their rules. */
@RunWith(AppTestRunner.class)
public class MapStationsTest {

    /** Server clock at noon (sys time zone): station 103 (09:00-21:00) is open, 203 has no hours today. */
    static StubApiServer serverAtNoon() {
        StubApiServer server = AppDriver.server();
        server.state().setNow(LocalDateTime.now().withHour(12).withMinute(0));
        return server;
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().equals(title)) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    static int icon(GoogleMap map, String title) {
        return marker(map, title).getIcon().getResourceId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a station marker and waits for its detail popup. */
    private static void tapStation(final MainActivity main, GoogleMap map, String id) {
        final String name = StubApiServer.start().state().station(id).name;
        map.clickMarker(marker(map, id));
        AppDriver.waitUntil("popup of " + id, () -> main.findViewById(R.id.station_info).getVisibility() == View.VISIBLE
                && name.equals(text(main, R.id.station_name)));
        AppDriver.settle();
    }

    private static void waitIcon(GoogleMap map, String id, int icon) {
        AppDriver.waitUntil("icon of " + id, () -> icon(map, id) == icon);
    }

    private static MainActivity homeAs(String user, String password) {
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, user, password);
        AppDriver.settle();
        return main;
    }

    @Test
    public void mapShowsStationAndAreaMarkersAndMovesTheCamera() {
        StubApiServer server = serverAtNoon();
        MainActivity main = AppDriver.launch();
        GoogleMap map = AppDriver.map(main, R.id.map);
        // Logged out: no station markers, no filter toggle.
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.map_filter_toggle).getVisibility());

        AppDriver.loginAs(main, "user01", "pass01");
        AppDriver.settle();
        TreeSet<String> titles = new TreeSet<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        TreeSet<String> expected = new TreeSet<>(server.state().stations().keySet());
        expected.add("Siam");
        expected.add("Sukhumvit");
        assertEquals(expected, titles);
        assertEquals(View.VISIBLE, main.findViewById(R.id.map_filter_toggle).getVisibility());
        // Camera on the zone centre at its map_level 13: station markers shown, area markers hidden.
        assertEquals(13f, map.getCameraPosition().zoom, 0);
        assertEquals(13.738, map.getCameraPosition().target.latitude, 1e-9);
        assertTrue(marker(map, "101").isVisible());
        assertFalse(marker(map, "Siam").isVisible());
        // Icons: closed today (203) and out of service (204) grey, the others the default pin.
        assertEquals(R.drawable.st_d, icon(map, "101"));
        assertEquals(R.drawable.icon_map_gray, icon(map, "203"));
        assertEquals(R.drawable.icon_map_gray, icon(map, "204"));

        // The user zooms out below 12.5: area markers replace station markers.
        map.moveCamera(CameraUpdateFactory.zoomTo(11f));
        AppDriver.settle();
        assertTrue(marker(map, "Sukhumvit").isVisible());
        assertFalse(marker(map, "101").isVisible());
        // Tapping an area zooms to it at the area's map_level (15).
        map.clickMarker(marker(map, "Sukhumvit"));
        AppDriver.settle();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(15f, camera.zoom, 0);
        assertEquals(100.573, camera.target.longitude, 1e-9);
        assertTrue(marker(map, "201").isVisible());
        // At exactly 12.5 station markers show, and a tap on one opens its popup.
        map.moveCamera(CameraUpdateFactory.zoomTo(12.5f));
        AppDriver.settle();
        assertTrue(marker(map, "201").isVisible());
        tapStation(main, map, "201");
        main.findViewById(R.id.close_button).performClick();

        // Present location goes to the device's GPS fix; the zone button back to the zone centre.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppDriver.settle();
        main.findViewById(R.id.present_location).performClick();
        assertEquals(100.5, map.getCameraPosition().target.longitude, 1e-9);
        main.findViewById(R.id.initial_location).performClick();
        AppDriver.settle();
        assertEquals(100.556, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(13f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void stationTapShowsServerCountsAndReserveHereOpensUseTab() {
        StubApiServer server = serverAtNoon();
        server.state().station("103").url = "https://app-host.example/station/103.html";
        server.state().station("101").url = "https://app-host.example/station/101.pdf";
        MainActivity main = homeAs("user01", "pass01");
        GoogleMap map = AppDriver.map(main, R.id.map);

        // A PDF link goes to the DownloadManager; when the download fails, a viewer gets the URL.
        tapStation(main, map, "101");
        main.findViewById(R.id.station_link_button).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://app-host.example/station/101.pdf", shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppDriver.settle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("https://app-host.example/station/101.pdf", view.getDataString());
        main.findViewById(R.id.close_button).performClick();

        // 102 has no link: its button does nothing, not open 101's link again.
        tapStation(main, map, "102");
        main.findViewById(R.id.station_link_button).performClick();
        AppDriver.settle();
        assertEquals(1, downloads.getRequestCount());
        main.findViewById(R.id.close_button).performClick();

        // 103: car 1007 parked in one of its two spaces.
        tapStation(main, map, "103");
        assertEquals("1", text(main, R.id.ev_station_org));
        assertEquals("1", text(main, R.id.ev_station_dst));
        // 09:00-21:00 in the server's time zone (Tokyo) shown in the zone's (Bangkok).
        assertEquals("07:00 - 19:00", text(main, R.id.station_description));
        assertEquals(R.drawable.st_s, icon(map, "103"));
        assertTrue(main.findViewById(R.id.ev_station_org).isClickable());
        // A page link opens in the web view screen.
        main.findViewById(R.id.station_link_button).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://app-host.example/station/103.html", page.getStringExtra("URL"));

        main.findViewById(R.id.ev_station_org).performClick();
        AppDriver.waitUntil("Use tab", () -> "National Stadium".equals(((Spinner) main.findViewById(R.id.use_start_spinner)).getSelectedItem()));
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tablayout)).getSelectedTabPosition());
        assertEquals("National Stadium", ((Spinner) main.findViewById(R.id.use_start_spinner)).getSelectedItem());
        assertEquals("National Stadium", ((Spinner) main.findViewById(R.id.use_end_spinner)).getSelectedItem());
    }

    @Test
    public void detailButtonsFollowOpeningServiceAndCounts() {
        StubApiServer server = serverAtNoon();
        MainActivity main = homeAs("user01", "pass01");
        GoogleMap map = AppDriver.map(main, R.id.map);

        // 101: three cars, and its last free space is held by user02's reservation returning there.
        tapStation(main, map, "101");
        assertEquals("3", text(main, R.id.ev_station_org));
        assertEquals("-", text(main, R.id.ev_station_dst));
        assertTrue(main.findViewById(R.id.ev_station_org).isClickable());
        assertFalse(main.findViewById(R.id.ev_station_dst).isClickable());
        assertEquals(R.drawable.st_s, icon(map, "101"));

        // 203: closed today, so free spaces do not enable parking.
        tapStation(main, map, "203");
        assertEquals("-", text(main, R.id.ev_station_org));
        assertEquals("2", text(main, R.id.ev_station_dst));
        assertFalse(main.findViewById(R.id.ev_station_dst).isClickable());
        assertEquals("Closed today", text(main, R.id.station_description));
        // The newly tapped station is the selected one.
        assertEquals(R.drawable.st_s, icon(map, "203"));
        assertEquals(R.drawable.st_d, icon(map, "101"));

        // 204: out of service (zone service_flag 1): a car and a space, both disabled.
        tapStation(main, map, "204");
        assertEquals("1", text(main, R.id.ev_station_org));
        assertFalse(main.findViewById(R.id.ev_station_org).isClickable());
        assertFalse(main.findViewById(R.id.ev_station_dst).isClickable());

        // A car parked at 102 on the server shows on the next tap.
        server.state().car("1001").stationId = "102";
        server.state().car("1001").parkingSpaceId = 1021;
        tapStation(main, map, "102");
        assertEquals("1", text(main, R.id.ev_station_org));
        assertEquals("2", text(main, R.id.ev_station_dst));
        assertTrue(main.findViewById(R.id.ev_station_org).isClickable());

        main.findViewById(R.id.close_button).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.station_info).getVisibility());
        assertEquals(R.drawable.st_d, icon(map, "102"));
    }

    @Test
    public void reservationMarksItsStationsAndDisablesReserveButtons() {
        StubApiServer server = serverAtNoon();
        for (stub.server.StubState.UrgentMessage m : server.state().urgentMessages()) {
            server.state().user("user02").agreements.put(m.id, 1);
        }
        MainActivity main = homeAs("user02", "pass02");
        GoogleMap map = AppDriver.map(main, R.id.map);
        // user02 holds car 1005 from 201 to 101.
        assertEquals(R.drawable.st_start_d, icon(map, "201"));
        assertEquals(R.drawable.st_goal_d, icon(map, "101"));

        tapStation(main, map, "103");
        assertEquals("1", text(main, R.id.ev_station_org));
        assertFalse(main.findViewById(R.id.ev_station_org).isClickable());
        assertFalse(main.findViewById(R.id.ev_station_dst).isClickable());
        tapStation(main, map, "201");
        assertEquals(R.drawable.map_departure_filter_car_selected, icon(map, "201"));
    }

    @Test
    public void filterSetsIconsFromAvailableStations() {
        serverAtNoon();
        MainActivity main = homeAs("user01", "pass01");
        GoogleMap map = AppDriver.map(main, R.id.map);

        main.findViewById(R.id.map_filter_toggle).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter_menu).getVisibility());
        main.findViewById(R.id.radio_pcom).performClick();
        waitIcon(map, "101", R.drawable.map_filter_car);
        assertEquals(View.GONE, main.findViewById(R.id.filter_menu).getVisibility());
        // Free P-com (type 1) cars stand at 101, 103 and 204 (out of service); 201's is held by
        // user02's reservation, 202 has only an i-ROAD.
        int car = R.drawable.map_filter_car;
        assertEquals(car, icon(map, "101"));
        assertEquals(car, icon(map, "103"));
        assertEquals(R.drawable.st_d, icon(map, "201"));
        assertEquals(R.drawable.st_d, icon(map, "202"));
        assertEquals(R.drawable.st_d, icon(map, "102"));
        assertEquals(R.drawable.icon_map_gray, icon(map, "204"));

        // T-com (type 3): only car 1003 at 101.
        main.findViewById(R.id.map_filter_toggle).performClick();
        main.findViewById(R.id.radio_tcom).performClick();
        waitIcon(map, "103", R.drawable.st_d);
        assertEquals(car, icon(map, "101"));
        assertEquals(R.drawable.st_d, icon(map, "103"));

        main.findViewById(R.id.map_filter_toggle).performClick();
        main.findViewById(R.id.radio_parking).performClick();
        waitIcon(map, "102", R.drawable.map_filter_car);
        // Free spaces: 102, 103, 201; none at 101 (held by user02's reservation) or 202.
        assertEquals(car, icon(map, "102"));
        assertEquals(car, icon(map, "201"));
        assertEquals(R.drawable.st_d, icon(map, "101"));
        assertEquals(R.drawable.st_d, icon(map, "202"));

        main.findViewById(R.id.map_filter_toggle).performClick();
        main.findViewById(R.id.radio_off).performClick();
        AppDriver.settle();
        assertEquals(R.drawable.st_d, icon(map, "102"));
        assertFalse(AppModel.isFiltered(main));
    }

    @Test
    public void areaWithoutMapLevelTakesTheDefaultLevel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The zone has map_level 13, the area none: the area gets the default 12, not 0.
        AppModel.setZoneInfo(context, new JSONObject("{\"zone\":{\"zone_id\":1,\"zone_name_key\":\"z\",\"zone_lat\":13.7,"
                + "\"zone_lng\":100.5,\"map_level\":13,\"areas\":[{\"area_id\":1,\"area_name\":\"Siam\",\"area_lat\":13.7,"
                + "\"area_lng\":100.5,\"area_map_lat\":13.7,\"area_map_lng\":100.5,\"stations\":[]}]}}"));
        Zone zone = AppModel.getZoneInfo(context);
        assertEquals(13, zone.mapLevel);
        assertEquals(12, zone.areaList.get(0).mapLevel);
    }

    @Test
    public void stationMessageSkipsAnOriginMissingFromTheList() {
        serverAtNoon();
        MainActivity main = AppDriver.launch();
        // Station messages by origin id: an origin missing from the list gives the destination line only.
        Station a = new Station();
        a.stationId = "101";
        a.stationName = "Siam Square";
        Station b = new Station();
        b.stationId = "102";
        b.stationName = "Chulalongkorn University";
        List<Station> list = java.util.Arrays.asList(a, b);
        assertEquals("Chulalongkorn University is outside its opening hours.",
                OmmsAppUtils.buildStationTimeoutMessage(main, "201", 2, list));
        assertEquals("The service at Chulalongkorn University is currently suspended.",
                OmmsAppUtils.buildStationServiceStopMessage(main, "201", 2, list));
        assertEquals("Siam Square is outside its opening hours.\nChulalongkorn University is outside its opening hours.",
                OmmsAppUtils.buildStationTimeoutMessage(main, "101", 2, list));
    }
}
