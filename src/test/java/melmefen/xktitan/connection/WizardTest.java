/*
 * Drives ConnectionWizard as Splash opens it: its steps, pairing against a LightController,
 * recreation, scanning across pause and resume, and Bluetooth being off. Both wizard() and
 * startedWizard() let Splash open the wizard. The first returns the live screen through
 * Robo.follow; the second wraps the same started intent in an ActivityController so a test can
 * pause, resume or recreate it. pair() is the shared path: two Next taps reach the pairing screen,
 * the controller advertises, the dialog's positive button is pressed, and Home is followed.
 */
package melmefen.xktitan.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.HomeTest;
import melmefen.xktitan.R;
import melmefen.xktitan.Robo;
import melmefen.xktitan.Splash;
import melmefen.xktitan.XKEnum.ConnectionStatus;
import melmefen.xktitan.helper.Zone;
import standin.LightController;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    @Before
    public void setUp() {
        Robo.phone();
    }

    /** Splash, then the wizard's first screen. */
    public static Activity wizard() throws Exception {
        Activity splash = Robolectric.setupActivity(Splash.class);
        // 1.1 s of real-time looper work lets Splash start the wizard before follow reads it.
        Robo.idle(1100);
        return Robo.follow(splash);
    }

    /** The wizard that Splash starts, under the test's control. */
    static ActivityController<ConnectionWizard> startedWizard() throws Exception {
        Activity splash = Robolectric.setupActivity(Splash.class);
        Robo.idle(1100);
        // Builds from the intent Splash actually started, keeping its extras, rather than from a
        // bare intent.
        return Robolectric.buildActivity(ConnectionWizard.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** Walks the wizard from its first screen to Home against the controller; returns Home. */
    public static Home pair(LightController controller) throws Exception {
        Activity wizard = wizard();
        // The first Next shows StepOne; the second shows the pairing screen, where the scan runs.
        Robo.click(wizard, R.id.next);
        Robo.click(wizard, R.id.next);
        // Sends 25 advertisements so the pairing screen's scan has reports to find the controller
        // in.
        for (int i = 0; i < 25; i++) controller.advertise();
        // Waits up to 10 s of real time, running the looper, for the dialog offering the found
        // controller; a timeout fails with "timed out".
        Robo.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        // The positive button confirms pairing, after which the wizard starts Home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle(100);
        // The cast throws ClassCastException if the wizard started anything other than Home.
        return (Home) Robo.follow(wizard);
    }

    @Test
    public void pairingStoresTheControllerAndItsZonesThenOpensHome() throws Exception {
        LightController controller = new LightController(HomeTest.ADDRESS, "MelmeFenXK", "Truck", new String[]{"Front", "Back", "Roof"}, true);
        Home home = pair(controller);
        assertTrue(home != null);
        XkTitanDB db = new XkTitanDB(Robo.app());
        assertEquals(1, db.getPairedControllerCount());
        List<Zone> zones = db.getZones(HomeTest.ADDRESS);
        assertEquals(3, zones.size());
        // Zone types the three named zones are stored under: Front 1, Back 2, Roof 4; the third
        // zone's type is 4, not 3.
        int[] seqs = {1, 2, 4};
        String[] names = {"Front", "Back", "Roof"};
        for (int i = 0; i < 3; i++) {
            Zone z = db.getZoneByDeviceAddressAndZoneType(HomeTest.ADDRESS, seqs[i]);
            assertEquals(names[i], z.getZoneName());
        }
        assertEquals(1, AppGlobal.melmefenControllers.size());
        // Pairing must leave the in-memory controller Ready, not just stored in the database.
        assertEquals(ConnectionStatus.Ready, AppGlobal.melmefenControllers.get(0).getConnectionStatus());
        assertEquals("Truck", AppGlobal.melmefenControllers.get(0).getControllerName());
    }

    @Test
    public void aControllerPairedBesideAOneZoneControllerGetsTheNextZoneNumbers() throws Exception {
        // A zone stored under another address before pairing, holding zone number 1.
        Zone van = new Zone();
        van.setDeviceAddress("66:77:88:99:AA:BB");
        van.setZoneNum(1);
        van.setZoneSeq(1);
        van.setZoneName("Van");
        van.setBasePatternName("line");
        van.setBrightness(1f);
        van.setSpeed(.5f);
        new XkTitanDB(Robo.app()).addZone(van);
        pair(new LightController(HomeTest.ADDRESS, "MelmeFenXK", "Truck", new String[]{"Front", "Back", "Roof"}, true));
        // With Van holding number 1, the new controller's type-1 zone is expected to get number 4.
        assertEquals(4, new XkTitanDB(Robo.app()).getZoneByDeviceAddressAndZoneType(HomeTest.ADDRESS, 1).getZoneNum());
    }

    @Test
    public void aRecreatedWizardStaysOnItsStep() throws Exception {
        ActivityController<ConnectionWizard> wizard = startedWizard();
        Robo.click(wizard.get(), R.id.next);
        // recreate destroys and rebuilds the activity; the fragment in the container must come
        // back as StepOne, not the wizard's first screen.
        wizard.recreate();
        assertTrue(wizard.get().getFragmentManager().findFragmentById(R.id.container) instanceof StepOne);
    }

    @Test
    public void laterLeadsToHomeWithoutPairing() throws Exception {
        Activity wizard = wizard();
        // Later skips pairing, and Done then leaves the wizard.
        Robo.click(wizard, R.id.later);
        Robo.click(wizard, R.id.done);
        assertTrue(Robo.follow(wizard) instanceof Home);
        // The wizard finishes itself, so Back from Home does not return to it.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void thePairingScreenScansOnlyWhileItShows() throws Exception {
        ActivityController<ConnectionWizard> wizard = startedWizard();
        Robo.click(wizard.get(), R.id.next);
        Robo.click(wizard.get(), R.id.next);
        ShadowBluetoothLeScanner scanner = shadowOf(((BluetoothManager) Robo.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
        // One scan runs while the pairing screen is resumed; pausing must stop it, and resuming
        // must start exactly one again.
        assertEquals(1, scanner.getActiveScans().size());
        wizard.pause();
        assertTrue(scanner.getActiveScans().isEmpty());
        wizard.resume();
        assertEquals(1, scanner.getActiveScans().size());
    }

    @Test
    public void bluetoothOffShowsTheNoticeAndDoesNotScan() throws Exception {
        // Bluetooth is off before Splash starts, so the wizard sees it off from its first step.
        shadowOf(((BluetoothManager) Robo.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        Activity wizard = wizard();
        Robo.click(wizard, R.id.next);
        Robo.click(wizard, R.id.next);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.turnOnBluetooth).getVisibility());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Robo.app().getString(R.string.turn_on_bluetooth), shadowOf(notice).getMessage().toString());
        // No registered LE scan callback and an empty pairing queue show that no scan ran.
        assertTrue(shadowOf(((BluetoothManager) Robo.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(AppGlobal.pairedControllerQueue.size() > 0);
    }
}
