/*
 * Exercises EditDevice, the screen opened from Home's drawer title, against a three-zone
 * LightController. It covers renaming, refused empty names, album and camera photos cropped
 * square, broadcasts for another controller, service binding across pause and resume, the auto
 * shut-down setting and preset sync. setUp builds Home with the controller, opens the drawer, taps
 * its title and follows to EditDevice, so each test starts on that screen. crop hands the
 * cropper's result back to EditDevice. savedZone1Photo saves, waits for the screen to finish, then
 * decodes the file stored for zone type 1. Native graphics mode gives bitmaps real pixels and
 * sizes, which the photo checks rely on.
 */
package melmefen.xktitan.device;

import static melmefen.xktitan.HomeTest.ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.HomeTest;
import melmefen.xktitan.R;
import melmefen.xktitan.Robo;
import melmefen.xktitan.Wheel;
import melmefen.xktitan.helper.MelmeFenController;
import standin.LightController;
import standin.MediaLibrary;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditDeviceTest {
    /**
     * The device the screen writes to; tests read names and settings back from it.
     */
    LightController controller;
    Home home;
    EditDevice edit;
    XkTitanDB db;

    @Before
    public void setUp() throws Exception {
        Robo.phone();
        // Storage read is granted up front so the album path is not stopped by a permission
        // request; the refusal test denies it again.
        shadowOf(Robo.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        db = new XkTitanDB(Robo.app());
        controller = HomeTest.threeZones();
        home = HomeTest.homeWith(controller);
        HomeTest.openDrawer(home).findViewById(R.id.title).performClick();
        edit = (EditDevice) Robo.follow(home);
        // Lets EditDevice's startup work run before a test touches its views.
        Robo.idle(100);
    }

    /**
     * Replaces the field's text in one step; no key events are sent.
     */
    void type(int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    void save() throws Exception {
        edit.findViewById(R.id.save).performClick();
        // Saving counts as done only once the screen finishes; up to 3 s of real time is allowed
        // before the test fails.
        Robo.waitFor(edit::isFinishing, 3000);
    }

    /** Runs the cropper EditDevice started and hands its result back. */
    void crop() throws Exception {
        // Peeks, leaving the started intent for follow to take; the peeked intent is what
        // receiveResult matches against the pending request.
        Intent cropRequest = shadowOf(edit).peekNextStartedActivityForResult().intent;
        Activity crop = Robo.follow(edit);
        // Returns the cropper's result code and data to EditDevice as if the cropper had finished.
        shadowOf(edit).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    Bitmap savedZone1Photo() throws Exception {
        save();
        // Reads the path stored on zone type 1 after saving, so the check is on the file written
        // to disk, not on the view.
        return BitmapFactory.decodeFile(db.getZoneByDeviceAddressAndZoneType(ADDRESS, 1).getZonePicPath());
    }

    @Test
    public void renamingWritesTheNamesToTheControllerAndTheDrawer() throws Exception {
        type(R.id.controllerName, "Jeep");
        type(R.id.zone1Name, "Light bar");
        save();
        assertEquals("Jeep", controller.text(LightController.NAME));
        assertEquals("Light bar", controller.text(LightController.ZONE_1));
        // Zone 2 was not edited and keeps its name.
        assertEquals("Back", controller.text(LightController.ZONE_2));
        assertEquals("Light bar", db.getZoneByDeviceAddressAndZoneType(ADDRESS, 1).getZoneName());
        // Gives Home time to refresh before the drawer is read again.
        Robo.idle(100);
        String drawer = HomeTest.texts(HomeTest.openDrawer(home));
        assertTrue(drawer, drawer.contains("Jeep") && drawer.contains("Light bar"));
    }

    @Test
    public void anEmptyZoneNameIsRefused() throws Exception {
        // clearZ2 empties zone 2's name field.
        edit.findViewById(R.id.clearZ2).performClick();
        edit.findViewById(R.id.save).performClick();
        Robo.idle(200);
        // Save is refused with a toast; the screen stays open and nothing is written to the
        // controller.
        assertEquals("Please enter zone 2 name", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("Back", controller.text(LightController.ZONE_2));
    }

    @Test
    public void anAlbumPhotoIsCroppedSquareAndSavedForTheZone() throws Exception {
        File picture = new File(Robo.app().getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300 by 200 picture, wider than it is tall.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        edit.findViewById(R.id.zone1Photo).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.album).performClick();
        // Robolectric does not answer a permission request by itself, so the grant for request
        // code 112 is delivered by hand; the pick then starts.
        edit.onRequestPermissionsResult(112, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop();
        // The photo view's private img field holds the cropped bitmap shown before saving.
        Bitmap shown = (Bitmap) Wheel.get(edit.findViewById(R.id.zone1Photo), "img");
        assertEquals(shown.getWidth(), shown.getHeight());
        Bitmap saved = savedZone1Photo();
        // The square keeps the shorter side: 300 by 200 becomes 200 by 200.
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void theAlbumAsksForStorageAgainAfterARefusal() throws Exception {
        shadowOf(Robo.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage denied and a rationale due, tapping Album must still ask again, with
        // request code 112.
        shadowOf(Robo.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        edit.findViewById(R.id.zone1Photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        assertEquals(112, shadowOf(edit).getLastRequestedPermission().requestCode);
    }

    @Test
    public void anotherControllersReadsLeaveThisOneAlone() throws Exception {
        // A second controller copied from the first but given another address.
        MelmeFenController other = new MelmeFenController(AppGlobal.melmefenControllers.get(0));
        other.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
        AppGlobal.melmefenControllers.add(other);
        // Data for the other address must neither close this screen nor change this controller's
        // zones.
        edit.sendBroadcast(new Intent("ACTION_DATA_AVAILABLE").putExtra("DEVICE_ADDRESS", "66:77:88:99:AA:BB")
                .putExtra("CHARACTERISTIC_UUID", "458A7133-000A-4E37-A4A4-5D8492586977").putExtra("EXTRA_DATA", "Van roof"));
        Robo.idle(100);
        assertFalse(edit.isFinishing());
        // This controller's zone type 4 keeps its name "Roof".
        assertEquals("Roof", db.getZoneByDeviceAddressAndZoneType(ADDRESS, 4).getZoneName());
    }

    @Test
    public void pausingAndResumingKeepsOneServiceBinding() throws Exception {
        // The binding count before the cycles must equal the count after, so no resume adds a
        // binding that the pause before it did not remove.
        int bound = shadowOf(Robo.app()).getBoundServiceConnections().size();
        for (int i = 0; i < 2; i++) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(edit);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(edit);
        }
        assertEquals(bound, shadowOf(Robo.app()).getBoundServiceConnections().size());
    }

    @Test
    public void aCameraPhotoIsCroppedSquareAndSavedForTheZone() throws Exception {
        // Installs MediaLibrary before the camera is chosen, and the capture's output URI is then
        // opened for writing.
        MediaLibrary.install();
        shadowOf(Robo.app()).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.zone1Photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = Robo.app().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data is passed, because the photo is read from the EXTRA_OUTPUT URI written
        // above.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        crop();
        Bitmap saved = savedZone1Photo();
        assertEquals(200, saved.getWidth());
        // 200 by 300 becomes 200 by 200, again the shorter side.
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void autoShutDownIsWrittenAsTheSevenByteSetting() throws Exception {
        edit.findViewById(R.id.switchAutoShutDown).performClick();
        save();
        // Turning auto shut-down on must write these seven bytes as the controller's setting and
        // mark the in-memory controller auto-off.
        assertArrayEquals(new byte[]{0, 0x2C, 1, 0, 0, 0, 0}, controller.value(LightController.SETTING));
        assertTrue(AppGlobal.melmefenControllers.get(0).isAutoOff());
    }

    @Test
    public void syncingPresetsWritesTheOnBoardPresetsEachTime() throws Exception {
        // Cleared so that only commands from the two syncs are counted.
        controller.commands.clear();
        edit.findViewById(R.id.syncControllerPreset).performClick();
        // Allows 1.5 s of real time for each sync's writes to go out.
        Robo.idle(1500);
        edit.findViewById(R.id.syncControllerPreset).performClick();
        Robo.idle(1500);
        int mode1 = 0, mode3 = 0;
        // Counts commands whose bytes 1 to 3 are 4, 6, 0 and 4, 6, 2, taken as Switch Mode 1 and
        // Switch Mode 3, holding the list's lock while reading.
        synchronized (controller.commands) {
            for (byte[] f : controller.commands) {
                if (f[1] == 4 && f[2] == 6 && f[3] == 0) mode1++;
                if (f[1] == 4 && f[2] == 6 && f[3] == 2) mode3++;
            }
        }
        // Two syncs must give two of each, so a second sync has to write the presets again rather
        // than skip them.
        assertEquals(2, mode1);
        assertEquals(2, mode3);
    }
}
