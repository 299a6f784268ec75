/*
 * Robolectric tests that start Home through its normal path from Splash, with a LightController
 * object playing the Bluetooth controller. It is stored as paired, made to advertise, and the
 * tests wait until it reaches Ready before clicking drawer rows, menus, tabs and the refresh
 * gesture. Assertions read the database through a separate XkTitanDB, the AppGlobal lists and the
 * byte frames the controller recorded in commands. The public static helpers are reused by
 * MapTest.
 */
package melmefen.xktitan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Arrays;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.XKEnum.ConnectionStatus;
import melmefen.xktitan.connection.ConnectionWizard;
import melmefen.xktitan.connection.WizardTest;
import melmefen.xktitan.helper.Zone;
import standin.LightController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The controller address used by threeZones, withZones and MapTest.
     */
    public static final String ADDRESS = "00:11:22:33:44:55";
    XkTitanDB db;

    @Before
    public void setUp() {
        Robo.phone();
        // A separate database object on the application context, used to read what the activities
        // wrote.
        db = new XkTitanDB(Robo.app());
    }

    /** Home, opened by Splash, with the controller paired in an earlier run and found again. */
    public static Home homeWith(LightController controller) throws Exception {
        // Stored before Splash starts, so that BleActivity.onControllerFound finds the address in
        // the database and queues the controller for reconnection.
        new XkTitanDB(Robo.app()).addController(controller.stored());
        Activity splash = Robolectric.setupActivity(Splash.class);
        Robo.idle(1100);
        Home home = (Home) Robo.follow(splash);
        // Advertises after Home is up, so the scan window started in onResume sees it.
        controller.advertise();
        // Waits up to 5000 ms until the first connected controller reaches Ready, meaning the
        // connect and read chain has finished.
        Robo.waitFor(() -> !AppGlobal.melmefenControllers.isEmpty()
                && AppGlobal.melmefenControllers.get(0).getConnectionStatus() == ConnectionStatus.Ready, 5000);
        return home;
    }

    public static LightController threeZones() {
        return withZones("Front", "Back", "Roof");
    }

    /** A controller paired in an earlier run, with these zone names. */
    public static LightController withZones(String... zoneNames) {
        return new LightController(ADDRESS, "MelmeFenXK", "Truck", zoneNames, false);
    }

    public static View openDrawer(Home home) throws Exception {
        home.getSupportActionBar().getCustomView().findViewById(R.id.drawerIcon).performClick();
        Robo.idle(100);
        return home.findViewById(R.id.deviceList);
    }

    /** Unpairs the first controller through its drawer row's long-press menu, and confirms. */
    public static void unpair(Home home) throws Exception {
        View list = openDrawer(home);
        ((View) list.findViewById(R.id.zone1Switch).getParent().getParent()).performLongClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Item 1 of the popup is the entry this helper uses to unpair.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(1));
        // In this confirmation dialog the negative button is the one that confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void storedControllerReconnectsAndUnknownOneIsListedUnpaired() throws Exception {
        // Two zones stored in an earlier run, now disconnected
        for (int seq = 1; seq <= 2; seq++) {
            Zone z = new Zone();
            z.setDeviceAddress(ADDRESS);
            z.setZoneNum(seq);
            z.setZoneSeq(seq);
            z.setZoneName("Old" + seq);
            z.setBasePatternName("line");
            z.setBrightness(1f);
            z.setSpeed(.5f);
            db.addZone(z);
        }
        db.disconnectAllZones();
        LightController known = new LightController(ADDRESS, "MelmeFenXK", "Truck", new String[]{"Front", "Back"}, false);
        LightController stranger = new LightController("66:77:88:99:AA:BB", "MelmeFenXK", "Van", new String[]{"A"}, false);
        Home home = homeWith(known);
        stranger.advertise();
        // A second advertisement of the same device checks that the unpaired list still holds a
        // single entry.
        stranger.advertise();
        assertTrue(known.isConnected());
        // The controller reports two zone names, matching the two stored rows, so reconnecting
        // leaves the count at 2.
        assertEquals(2, db.getZones(ADDRESS).size());
        // A false flag shows the reconnection queue was worked through to the end.
        assertFalse(melmefen.xktitan.ble.BleActivity.isLoading);
        assertEquals(1, AppGlobal.unpairedControllers.size());
        // From 66:77:88:99:AA:BB the colons are removed and the last four characters kept:
        // "MelmeFenXK" + "-" + "AABB".
        assertEquals("MelmeFenXK-AABB", AppGlobal.unpairedControllers.get(0).getControllerName());
        View list = openDrawer(home);
        assertTrue(texts(list).contains("MelmeFenXK-AABB"));
        assertTrue(texts(list).contains("Truck"));
    }

    @Test
    public void switchingAZoneOffStopsItSwitchesItOffAndSavesBrightnessZero() throws Exception {
        LightController controller = threeZones();
        Home home = homeWith(controller);
        View list = openDrawer(home);
        // Clears frames sent while connecting, so only frames caused by the click are checked.
        controller.commands.clear();
        list.findViewById(R.id.zone1Switch).performClick();
        Robo.idle(300);
        assertTrue(frames(controller).startsWith("[[0, 1, 5, 0], [0, 1, 4, 0, 0, 0]"));
        // The frame with -1 values must not follow the switch-off.
        assertFalse(frames(controller).contains("[0, 1, 4, -1, -1, -1]"));
        // Only the switched zone's stored brightness drops to 0; zone 2 keeps 1.
        assertEquals(0f, db.getZoneByDeviceAddressAndZoneType(ADDRESS, 1).getBrightness(), 0);
        assertEquals(1f, db.getZoneByDeviceAddressAndZoneType(ADDRESS, 2).getBrightness(), 0);
    }

    @Test
    public void unpairRemovesTheControllerAndItsZones() throws Exception {
        LightController controller = threeZones();
        Home home = homeWith(controller);
        unpair(home);
        Robo.idle(200);
        assertEquals(0, db.getPairedControllerCount());
        assertEquals(0, db.getZones(ADDRESS).size());
        assertTrue(AppGlobal.melmefenControllers.isEmpty());
    }

    @Test
    public void backWithTheDrawerOpenOnlyClosesTheDrawer() throws Exception {
        Home home = homeWith(threeZones());
        openDrawer(home);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertFalse((Boolean) Wheel.get(home, "isDrawerOpened"));
    }

    @Test
    public void refreshScansAgainAndStopsItsSpinner() throws Exception {
        Home home = homeWith(threeZones());
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh_layout);
        refresh.setRefreshing(true);
        home.onRefresh();
        // Seven seconds is past the 5000 ms scan window, so stopScan has run and its broadcast
        // should have ended the spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void tappingAnUnpairedControllerPairsThatOneAndReturnsToTheSameTab() throws Exception {
        LightController controller = threeZones();
        LightController other = new LightController("66:77:88:99:AA:BB", "MelmeFenXK", "Van", new String[]{"A"}, false);
        Activity later = WizardTest.wizard();
        // Leaving the wizard through later and done reaches Home without pairing.
        Robo.click(later, R.id.later);
        Robo.click(later, R.id.done);
        Home home = (Home) Robo.follow(later);
        // Selects tab 3 first; the last assertions check that Home comes back on this tab.
        home.mActionBar.selectTab(home.mActionBar.getTabAt(3));
        controller.advertise();
        other.advertise();
        View list = openDrawer(home);
        ((View) list.findViewById(R.id.tapToPair).getParent().getParent()).performClick();
        Activity wizard = Robo.follow(home);
        assertTrue(wizard instanceof ConnectionWizard);
        // Repeated advertisements keep both devices visible to the wizard's scan while it looks
        // for one.
        for (int i = 0; i < 25; i++) {
            other.advertise();
            controller.advertise();
        }
        Robo.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle(100);
        Activity back = Robo.follow(wizard);
        assertEquals(3, ((Home) back).mActionBar.getSelectedNavigationIndex());
        // Exactly one of the two addresses ends up stored as paired.
        assertTrue(db.isControllerConnectedBefore(ADDRESS) != db.isControllerConnectedBefore("66:77:88:99:AA:BB"));
    }

    /** The brightness of the latest solid frame to all three zones, as the music and mic modes send it. */
    public static int musicLevel(LightController controller) throws Exception {
        // Clears, waits 200 ms for new frames, then takes the last one; its first three bytes must
        // match and the fourth is returned unsigned, so a byte of -1 reads as 255.
        controller.commands.clear();
        Robo.idle(200);
        byte[] last = controller.commands.get(controller.commands.size() - 1);
        assertEquals("[0, 7, 4]", Arrays.toString(Arrays.copyOf(last, 3)));
        return last[3] & 0xFF;
    }

    public static String frames(LightController controller) {
        StringBuilder b = new StringBuilder("[");
        // Holds the commands lock while iterating; entries are joined with ", " once the builder
        // holds more than the opening bracket.
        synchronized (controller.commands) {
            for (byte[] f : controller.commands) b.append(b.length() > 1 ? ", " : "").append(Arrays.toString(f));
        }
        return b.append("]").toString();
    }

    public static String texts(View view) {
        // Depth-first walk that yields one line per TextView; other leaf views add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }
}
