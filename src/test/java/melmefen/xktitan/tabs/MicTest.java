/*
 * Tests the microphone side of the Music tab against a three-zone LightController. setUp opens tab
 * 2 with a silent Microphone and empty shared preferences, and the After hook moves to tab 3 so
 * the recorder and its loops end. micMode switches from the player to the recorder through the
 * popup of micMusicLayout. brightness then sets a microphone amplitude and reads the level that
 * HomeTest.musicLevel finds in the controller's frames. child returns whichever fragment, player
 * or recorder, currently fills the micMusicSwitch container.
 */
package melmefen.xktitan.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import melmefen.xktitan.Home;
import melmefen.xktitan.HomeTest;
import melmefen.xktitan.R;
import melmefen.xktitan.Robo;
import melmefen.xktitan.Wheel;
import melmefen.xktitan.music.MicRecorder;
import melmefen.xktitan.util.XKGPreference;
import standin.LightController;
import standin.Microphone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MicTest {
    LightController controller;
    Home home;

    @Before
    public void setUp() throws Exception {
        Robo.phone();
        // The microphone starts silent, so no level from an earlier test reaches the zones before
        // a test sets its own.
        Microphone.hear(0);
        // Clears MicMusicMode and the other stored settings. Without this, mic mode saved by an
        // earlier test would already be on when the tab opens.
        Robo.app().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE).edit().clear().commit();
        controller = HomeTest.threeZones();
        home = HomeTest.homeWith(controller);
        home.mActionBar.selectTab(home.mActionBar.getTabAt(2));
        Robo.idle(1300);
        new Wheel(home.findViewById(R.id.musicPlayerWheel));
    }

    /** Leaving the tab ends its player or recorder and their loops. */
    @After
    public void leaveTheTab() throws Exception {
        // home is checked because setUp may fail before it is assigned.
        if (home != null) home.mActionBar.selectTab(home.mActionBar.getTabAt(3));
        Robo.idle(200);
    }

    void micMode() throws Exception {
        home.findViewById(R.id.micMusicLayout).performClick();
        // The click on micMusicLayout opens a popup, which Robolectric reports as the latest popup
        // window.
        PopupWindow popup = shadowOf(Robo.app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.ic_mike).performClick();
        Robo.idle(300);
    }

    Fragment child() {
        // The fragment tagged "2" is the Music tab. Its child in micMusicSwitch is a MicRecorder
        // in mic mode, and a MusicPlayer otherwise, as MusicTest finds.
        return home.getSupportFragmentManager().findFragmentByTag("2").getChildFragmentManager().findFragmentById(R.id.micMusicSwitch);
    }

    /** The brightness the music zones get while the microphone hears the given amplitude. */
    int brightness(int amplitude) throws Exception {
        Microphone.hear(amplitude);
        // The idle gives the recorder time to take in the new amplitude before the level is read
        // from the frames.
        Robo.idle(300);
        return HomeTest.musicLevel(controller);
    }

    @Test
    public void theMicrophoneLevelAndSensitivitySetTheBrightness() throws Exception {
        // Both permissions are granted up front so that entering mic mode can start recording
        // without a permission request.
        shadowOf(Robo.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        micMode();
        SeekBar sensitivity = (SeekBar) home.findViewById(R.id.sensitivity);
        sensitivity.setProgress(20);
        int quiet = brightness(4000);
        int loud = brightness(20000);
        assertTrue(quiet + " < " + loud, quiet < loud);
        // Raising sensitivity from 20 to 90 must make the same 4000 amplitude give more brightness
        // than it did before.
        sensitivity.setProgress(90);
        assertTrue(brightness(4000) > quiet);
    }

    @Test
    public void micModeIsKeptWhenTheTabOpensAgain() throws Exception {
        shadowOf(Robo.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        micMode();
        // Leaving for tab 3 and coming back rebuilds the Music tab, which must then restore mic
        // mode from the stored setting.
        home.mActionBar.selectTab(home.mActionBar.getTabAt(3));
        Robo.idle(200);
        home.mActionBar.selectTab(home.mActionBar.getTabAt(2));
        Robo.idle(300);
        assertTrue(child() instanceof MicRecorder);
        // getInt falls back to 1 when the key is missing, so reading 2 shows mic mode was actually
        // written.
        assertEquals(2, Robo.app().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE).getInt("MicMusicMode", 1));
    }

    @Test
    public void aRefusedMicrophoneLeavesTheRecorderStopped() throws Exception {
        shadowOf(Robo.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        micMode();
        // Hands Home the same denial answer the permission dialog would give, for both
        // permissions.
        home.onRequestPermissionsResult(111, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Microphone.hear(20000);
        // Cleared after the loud amplitude is set, so any frame sent from here on would show the
        // refused microphone still drives the zones.
        controller.commands.clear();
        Robo.idle(300);
        assertNull(Wheel.get(child(), "mediaRecorder"));
        assertTrue(HomeTest.frames(controller), controller.commands.isEmpty());
    }
}
