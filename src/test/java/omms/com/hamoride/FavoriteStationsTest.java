/*
 * Covers the map pick screen in two uses: choosing a favourite destination from the favourites
 * dialog, and choosing a departure station on the Use tab. Both tests start from
 * MapStationsTest.serverAtNoon and use its marker and icon helpers to find a station's marker by
 * id and read its pin drawable. mapSelect waits until the MapSelectFragment is added. pick hides
 * the station popup before it taps a marker, so waiting for the popup to become visible proves it
 * is the tapped station's popup.
 */
package omms.com.hamoride;

import static omms.com.hamoride.MapStationsTest.icon;
import static omms.com.hamoride.MapStationsTest.marker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubApiServer;
import stub.server.StubState;

/** Favourite stations, and picking a station on the map (MapSelectFragment) for the favourite and Use screens. */
@RunWith(AppTestRunner.class)
public class FavoriteStationsTest {

    /**
     * Picks an item by label, and throws instead of leaving the spinner on its current item when
     * the label is absent.
     */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }


    /** The map pick screen once it is shown, with its map. */
    private static Fragment mapSelect(final MainActivity main) {
        // The extra settle after the fragment appears lets its map and markers finish setting up
        // before callers use them.
        AppDriver.waitUntil("map select", () -> main.getFragmentManager().findFragmentByTag(MapSelectFragment.TAG) != null);
        AppDriver.settle();
        return main.getFragmentManager().findFragmentByTag(MapSelectFragment.TAG);
    }

    /** Taps a station on the map pick screen and waits for its popup. */
    private static View pick(GoogleMap map, final Fragment select, String id) {
        // Resetting the popup first keeps a popup already open from an earlier pick from ending
        // the wait below early.
        select.getView().findViewById(R.id.station_info).setVisibility(View.INVISIBLE);
        map.clickMarker(marker(map, id));
        AppDriver.waitUntil("popup", () -> select.getView().findViewById(R.id.station_info).getVisibility() == View.VISIBLE);
        return select.getView();
    }

    @Test
    public void favouritePickedOnTheMapIsSavedAndPrefillsTheUseTab() {
        StubApiServer server = MapStationsTest.serverAtNoon();
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        AppDriver.settle();

        main.findViewById(R.id.option_menu_favorite_ev).performClick();
        // The latest dialog is the favourites dialog just opened; its button to pick the
        // destination on the map hides it until the map pick ends.
        Dialog dialog = ShadowDialog.getLatestDialog();
        select((Spinner) dialog.findViewById(R.id.spinnerOrg), "Chulalongkorn University");
        dialog.findViewById(R.id.button_dst_map).performClick();
        assertFalse(dialog.isShowing());

        // The pick screen shows every station with the plain pin, closed ones too.
        Fragment select = mapSelect(main);
        GoogleMap map = AppDriver.map(main, R.id.map_select);
        // Here station 203 gets the plain st_d pin, unlike the Use tab pick, which shows
        // availability pins.
        assertEquals(R.drawable.st_d, icon(map, "203"));
        View popup = pick(map, select, "201");
        assertEquals("Asok", AppDriver.text(popup, R.id.station_name));
        // Accepting the pick removes the map fragment, shows the favourites dialog again and sets
        // Asok as its destination.
        popup.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        assertNull(main.getFragmentManager().findFragmentByTag(MapSelectFragment.TAG));
        assertTrue(dialog.isShowing());
        assertEquals("Asok", ((Spinner) dialog.findViewById(R.id.spinnerDst)).getSelectedItem());

        dialog.findViewById(R.id.positive_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Chulalongkorn University", AppDriver.text(confirm.getWindow().getDecorView(), R.id.station_name_org));
        assertEquals("Asok", AppDriver.text(confirm.getWindow().getDecorView(), R.id.station_name_dst));
        confirm.findViewById(R.id.positive_button).performClick();
        // getLatestDialog still returns confirm until the next dialog opens, so the wait needs a
        // different dialog that also has a title view.
        AppDriver.waitUntil("complete dialog", () -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        assertEquals("Favourites saved", AppDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));
        StubState.User user = server.state().user("user01");
        // The saved ids are 102 for Chulalongkorn University and 201 for Asok.
        assertEquals("102", user.favoriteOrg);
        assertEquals("201", user.favoriteDst);

        AppDriver.dismissDialogs();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        // The Use tab fills its spinners from the favourites; the wait is on the start spinner,
        // and the end spinner is then checked.
        AppDriver.waitUntil("Use tab", () -> "Chulalongkorn University".equals(((Spinner) main.findViewById(R.id.use_start_spinner)).getSelectedItem()));
        assertEquals("Asok", ((Spinner) main.findViewById(R.id.use_end_spinner)).getSelectedItem());
    }

    @Test
    public void useTabMapPickOffersOnlyStationsWithCarsAndHandsBackTheOrigin() {
        MapStationsTest.serverAtNoon();
        MainActivity main = AppDriver.launch();
        AppDriver.loginAs(main, "user01", "pass01");
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        AppDriver.settle();

        main.findViewById(R.id.button_org_map).performClick();
        Fragment select = mapSelect(main);
        GoogleMap map = AppDriver.map(main, R.id.map_select);
        // Availability from /station/available/list: 101 has free cars, 102 none.
        assertEquals(R.drawable.map_filter_car, icon(map, "101"));
        assertEquals(R.drawable.st_d, icon(map, "102"));

        // A station with no free cars shows only the positive button, which just hides the popup
        // and keeps the pick screen open.
        View popup = pick(map, select, "102");
        assertEquals("No car is available at this station.", AppDriver.text(popup, R.id.text_select_message));
        assertEquals(View.GONE, popup.findViewById(R.id.negative_button).getVisibility());
        popup.findViewById(R.id.positive_button).performClick();
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.station_info).getVisibility());

        // Station 101, Siam Square, has free cars, so accepting it closes the pick screen and sets
        // it as the Use tab's departure station.
        popup = pick(map, select, "101");
        assertEquals("Choose this station as your departure station?", AppDriver.text(popup, R.id.text_select_message));
        popup.findViewById(R.id.positive_button).performClick();
        AppDriver.settle();
        assertNull(main.getFragmentManager().findFragmentByTag(MapSelectFragment.TAG));
        assertEquals("Siam Square", ((Spinner) main.findViewById(R.id.use_start_spinner)).getSelectedItem());
    }
}
