/*
 * Drives the Control tab of Home through its ControlWheelView against a LightController built by
 * HomeTest, then checks both the frames the controller received and what XkTitanDB stored. Most
 * tests call open with zone names first. It builds the controller and Home, wraps the wheel view
 * in a Wheel for taps and drags, and empties the command list. Wheel takes touch points as a
 * radius and an angle in degrees, as the hypot and atan2 conversion of zone centres shows.
 */
package melmefen.xktitan.tabs;

import static melmefen.xktitan.HomeTest.ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.HomeTest;
import melmefen.xktitan.R;
import melmefen.xktitan.XKEnum.PresetType;
import melmefen.xktitan.Robo;
import melmefen.xktitan.Wheel;
import melmefen.xktitan.graphics.ControlWheelView;
import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.helper.Zone;
import standin.LightController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlTest {
    LightController controller;
    Home home;
    ControlWheelView view;
    Wheel wheel;
    XkTitanDB db;

    @Before
    public void setUp() throws Exception {
        Robo.phone();
        // A second handle on the app database. The tests in this class only read from it, to see
        // what the screens stored.
        db = new XkTitanDB(Robo.app());
    }

    void open(String... zoneNames) throws Exception {
        // The zone names given here become the controller's zones in the same order. The tests
        // below treat the first of them as zone 1 and expect it to be the selected zone.
        controller = HomeTest.withZones(zoneNames);
        home = HomeTest.homeWith(controller);
        Robo.idle(400);
        view = (ControlWheelView) home.findViewById(R.id.controlWheelView);
        wheel = new Wheel(view);
        // Opening Home already sends frames to the controller. Clearing them here means each later
        // frames check sees only what the test itself caused.
        controller.commands.clear();
    }

    /** Gives the selected zone pattern 4 (burst1) and stores the zones as Switch Mode 1 through the plus button. */
    void saveSwitchMode1() throws Exception {
        // The comment above names pattern 4 as burst1, and
        // savingSwitchMode1WritesItToTheControllerAndThePreset expects exactly that name in the
        // stored preset.
        wheel.tapPattern(4);
        // Half the plus button's background radius at 45 degrees lands inside the button, away
        // from its edge.
        wheel.tap(wheel.field("plusBtnBgRad") / 2, 45);
        // The plus button opens a dialog; as the most recent dialog it is the one found here, and
        // switchMode1 picks the slot to store into.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.switchMode1).performClick();
        Robo.idle(600);
    }

    @Test
    public void givingAZoneAPatternAnimatesThatZoneAndSavesIt() throws Exception {
        open("Front", "Back", "Roof");
        wheel.tapPattern(2);
        Robo.idle(300);
        assertEquals("strobe1", db.getZoneByDeviceAddressAndZoneType(ADDRESS, 1).getBasePatternName());
        assertTrue(HomeTest.frames(controller).contains("[0, 1, 5, -1, -62,"));
        // Zone 2 still has "line", so the tap changed only the selected zone and left the others
        // as they were.
        assertEquals("line", db.getZoneByDeviceAddressAndZoneType(ADDRESS, 2).getBasePatternName());
    }

    @Test
    public void aTapWhileTheWheelSpringsBackGivesThePatternUnderTheFinger() throws Exception {
        open("Front", "Back", "Roof");
        // overshot past its first pattern by 10 degrees
        java.lang.reflect.Field rotation = ControlWheelView.class.getDeclaredField("currPatRot");
        rotation.setAccessible(true);
        // The wheel now rests 10 degrees past its first pattern. The assertion expects the same
        // strobe1 as the unrotated tap in the test above, so the pattern is taken from where the
        // finger lands, not from the resting slot.
        rotation.setFloat(view, 10);
        wheel.tapPattern(2);
        Robo.idle(300);
        assertEquals("strobe1", db.getZoneByDeviceAddressAndZoneType(ADDRESS, 1).getBasePatternName());
    }

    @Test
    public void theSliderSetsTheBrightnessOfALineZone() throws Exception {
        open("Front", "Back", "Roof");
        // The radius of the middle of the slider's stroke: the slider radius less half the stroke
        // width, so the drag runs along the centre of the band.
        float band = wheel.field("sliderRad") - wheel.field("sliderStrokeWid") / 2;
        // Drags from 70 down to 50 degrees along that band, which the assertion below expects to
        // store a brightness of 0.4 for zone 1.
        wheel.down(band, 70);
        wheel.move(band, 60);
        wheel.move(band, 50);
        Robo.idle(300);
        wheel.up(band, 50);
        Robo.idle(200);
        assertEquals(0.4f, db.getZoneByDeviceAddressAndZoneType(ADDRESS, 1).getBrightness(), 0.001);
        assertTrue(HomeTest.frames(controller).contains("[0, 1, 5, 0], [0, 1, 4, 102, 102, 102]"));
    }

    @Test
    public void powerSwitchesEveryZoneOff() throws Exception {
        open("Front", "Back");
        home.findViewById(R.id.power).performClick();
        Robo.idle(300);
        String frames = HomeTest.frames(controller);
        assertTrue(frames, frames.contains("[0, 1, 5, 0], [0, 1, 4, 0, 0, 0]") && frames.contains("[0, 2, 5, 0], [0, 2, 4, 0, 0, 0]"));
        // Besides the frames, the database must keep zone 2 at brightness 0, so the off state
        // outlasts the button press.
        assertEquals(0f, db.getZoneByDeviceAddressAndZoneType(ADDRESS, 2).getBrightness(), 0);
        // Tapping a zone sends the whole state again; both dark zones are stopped and kept off
        controller.commands.clear();
        wheel.draw();
        PointF centre = view.getZones().get(0).getCenter();
        // Turns the zone's centre into the radius and angle in degrees that Wheel.tap takes, using
        // hypot for the distance and atan2 for the direction.
        wheel.tap((float) Math.hypot(centre.x, centre.y), Math.toDegrees(Math.atan2(centre.y, centre.x)));
        Robo.idle(300);
        frames = HomeTest.frames(controller);
        assertTrue(frames, frames.contains("[0, 1, 5, 0], [0, 1, 4, 0, 0, 0]") && frames.contains("[0, 2, 5, 0], [0, 2, 4, 0, 0, 0]"));
    }

    @Test
    public void savingSwitchMode1WritesItToTheControllerAndThePreset() throws Exception {
        open("Front", "Back", "Roof");
        saveSwitchMode1();
        String frames = HomeTest.frames(controller);
        assertTrue(frames, frames.contains("[0, 1, 6, 0, -60,") && frames.contains("[0, 2, 6, 0, -63,") && frames.contains("[0, 4, 6, 0, -63,"));
        // The first zone of the first on-board preset must now hold the pattern chosen in
        // saveSwitchMode1.
        PresetZone first = db.getOnBoardPreset().get(0).getPresetZones().get(0);
        assertEquals("burst1", first.getBasePatName());
    }

    @Test
    public void presetsOfATwoZoneControllerAreListed() throws Exception {
        open("Front", "Back");
        saveSwitchMode1();
        // Tab 1 is the Preset tab, where PresetTest.saveNewPreset finds its "New" button.
        home.mActionBar.selectTab(home.mActionBar.getTabAt(1));
        Robo.idle(300);
        PresetTest.saveNewPreset(home, "Night Run");
        // Leaving the Preset tab and coming back rebuilds its lists, so the rows checked below
        // include the newly saved preset.
        home.mActionBar.selectTab(home.mActionBar.getTabAt(0));
        home.mActionBar.selectTab(home.mActionBar.getTabAt(1));
        Robo.idle(300);
        // For ON_BOARD this reads "Switch Mode 1" and for every other type "Night Run". Each must
        // hold exactly two zones, matching this two-zone controller.
        for (PresetType type : PresetType.values())
            assertEquals(2, db.getPresetFromName(type, type == PresetType.ON_BOARD ? "Switch Mode 1" : "Night Run").getPresetZones().size());
        // PresetTest.row throws an AssertionError when no row has the title, so these two calls
        // act as assertions that both presets are listed.
        PresetTest.row(home.findViewById(R.id.listControllerOnBoardPreset), "Switch Mode 1");
        PresetTest.row(home.findViewById(R.id.listInAppPresets), "Night Run");
    }

    @Test
    public void withoutAControllerTheNoticeShows() throws Exception {
        // This test does not call open, so no controller is paired. Home is reached through the
        // connection wizard by choosing "later" and then "done".
        Robo.phone();
        android.app.Activity wizard = melmefen.xktitan.connection.WizardTest.wizard();
        Robo.click(wizard, R.id.later);
        Robo.click(wizard, R.id.done);
        Home empty = (Home) Robo.follow(wizard);
        Robo.idle(400);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noControllerConnected).getVisibility());
    }
}
