/*
 * Robolectric tests, with native graphics, of the accessory lists and the vehicle map reached from
 * Home's tab 3, built on HomeTest's paired three-zone controller. setUp only sets
 * AppGlobal.isMapInfoDisplayed and prepares the controller; each test opens Home with more(),
 * tests needing stored parking rows add them with parked() first, and map() opens XKGMap from the
 * find-my-vehicle button. Assertions read XKGMap.zoneList, the child views of the map fragment,
 * the database and the frames the controller recorded.
 */
package melmefen.xktitan;

import static melmefen.xktitan.HomeTest.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.helper.LastLocation;
import melmefen.xktitan.helper.MapZoneInfo;
import melmefen.xktitan.helper.Zone;
import standin.LightController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    LightController controller;
    Home home;
    XkTitanDB db;

    @Before
    public void setUp() throws Exception {
        Robo.phone();
        db = new XkTitanDB(Robo.app());
        AppGlobal.isMapInfoDisplayed = true;
        controller = HomeTest.threeZones();
    }

    void more() throws Exception {
        // Opens Home with the controller connected and switches to tab 3, where the accessory
        // lists and the map button live.
        home = HomeTest.homeWith(controller);
        home.mActionBar.selectTab(home.mActionBar.getTabAt(3));
        Robo.idle(300);
    }

    XKGMap map() throws Exception {
        home.findViewById(R.id.findMyVehicle).performClick();
        // Picks up the activity started by the click.
        XKGMap map = (XKGMap) Robo.follow(home);
        Robo.idle(200);
        return map;
    }

    void parked(String address, double lat, double lng) {
        // Timestamp 120000 ms, two minutes, before now.
        LastLocation ll = new LastLocation(System.currentTimeMillis() - 120000, new LatLng(lat, lng));
        ll.setDeviceAddress(address);
        ll.setDeviceName("Truck");
        ll.setEnableLocation(true);
        db.addLocation(ll);
    }

    /** The row's "view" link: the list gives it the row's index as its id. */
    static View link(View row) {
        // Child 1 of viewLayout is the link used in these tests.
        return ((ViewGroup) row.findViewById(R.id.viewLayout)).getChildAt(1);
    }

    static View pin(XKGMap map, int index) {
        // Pins are found as the children of the map fragment's view, in order.
        return ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(index);
    }

    @Test
    public void accessoriesListShowPricesAndOpenTheProductPage() throws Exception {
        more();
        LinearLayout bars = (LinearLayout) home.findViewById(R.id.linearLedList);
        // 12 entries in the bar list and 5 in the wire list.
        assertEquals(12, bars.getChildCount());
        assertEquals(5, ((LinearLayout) home.findViewById(R.id.linearLedWireList)).getChildCount());
        View first = bars.getChildAt(0);
        assertEquals("10in 50W Razor Series", ((TextView) first.findViewById(R.id.title)).getText());
        // The price is shown split at the decimal point: the digits keep the point ("139.") and
        // the remainder ("99") goes to points.
        assertEquals("139.", ((TextView) first.findViewById(R.id.digits)).getText());
        assertEquals("99", ((TextView) first.findViewById(R.id.points)).getText());
        first.performClick();
        // A tap on a row makes its viewLayout visible.
        assertEquals(View.VISIBLE, first.findViewById(R.id.viewLayout).getVisibility());
        link(first).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.shop.example/ProductDetails.asp?ProductCode=XK061051", page.getDataString());
    }

    @Test
    public void withoutANetworkTheProductPageIsNotOpened() throws Exception {
        more();
        // With no active network the link shows a toast and starts nothing.
        shadowOf((ConnectivityManager) Robo.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View first = ((LinearLayout) home.findViewById(R.id.linearLedWireList)).getChildAt(0);
        link(first).performClick();
        assertEquals("Internet connection not available", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aDisconnectKeepsWhereTheVehicleParkedAndTheMapShowsIt() throws Exception {
        more();
        // Disconnects first, then delivers a GPS fix; the single stored row must carry the
        // latitude of that fix and the controller's address.
        controller.disconnect();
        Robo.idle(200);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Robo.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Robo.idle(200);
        List<LastLocation> stored = db.getAllLocation();
        assertEquals(1, stored.size());
        assertEquals(48.2, stored.get(0).getLocation().latitude, 1e-9);
        assertEquals(ADDRESS, stored.get(0).getDeviceAddress());
        // The disconnect also empties the connected list, as BleActivity's disconnect branch does.
        assertTrue(AppGlobal.melmefenControllers.isEmpty());
        XKGMap map = map();
        MapZoneInfo marker = XKGMap.zoneList.get(0);
        assertFalse(marker.isConnected);
        assertTrue(marker.marker.getSnippet(), marker.marker.getSnippet().contains("ago"));
        // A disconnected controller is drawn with the parked pin.
        assertEquals(R.drawable.marker_pin_parked, shadowOf(((ImageView) pin(map, 0)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theInfoWindowOfAConnectedControllerSwitchesItsLightsOff() throws Exception {
        // A stored row for the connected address exists before Home opens, and the marker still
        // reports the controller as connected.
        parked(ADDRESS, 48.2, 16.37);
        more();
        XKGMap map = map();
        MapZoneInfo info = XKGMap.zoneList.get(0);
        assertTrue(info.isConnected);
        controller.commands.clear();
        info.marker.showInfoWindow();
        // After the info window opens, child 1 of the map view is clicked; afterwards every zone
        // must be stored at brightness 0.
        pin(map, 1).performClick();
        Robo.idle(300);
        for (Zone z : db.getZones(ADDRESS)) assertEquals(0f, z.getBrightness(), 0);
        String frames = HomeTest.frames(controller);
        assertTrue(frames, frames.contains("[0, 7, 5, 0]") && frames.contains(", 4, 0, 0, 0]"));
    }

    @Test
    public void erasingParkingLocationsEmptiesTheTableAndTheMap() throws Exception {
        // A row for a different address gives exactly one marker.
        parked("66:77:88:99:AA:BB", 47.0, 15.0);
        more();
        XKGMap map = map();
        assertEquals(1, XKGMap.zoneList.size());
        home.findViewById(R.id.eraseAllParkingLocations).performClick();
        // The negative button confirms the erase.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Robo.idle(200);
        assertTrue(db.getAllLocation().isEmpty());
        assertTrue(XKGMap.zoneList.isEmpty());
        // The map view has no pins left.
        assertEquals(0, ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildCount());
    }

    @Test
    public void withLocationOffTheMapShowsItsBannerAndAsksToTurnItOn() throws Exception {
        more();
        LocationManager lm = (LocationManager) Robo.app().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the map shows its banner and starts the location settings screen
        // for a result.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        XKGMap map = map();
        assertEquals(View.VISIBLE, map.findViewById(R.id.turnOnLocation).getVisibility());
        Intent ask = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ask.getAction());
    }
}
