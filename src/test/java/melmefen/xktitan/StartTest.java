/*
 * Checks what the app holds right after start and where Splash sends the user. Every test begins
 * with Robo.phone, which clears the app's static lists and readies Bluetooth, location and the
 * bound service, so no test sees another's controllers. The seeding test reads the base patterns
 * loaded into AppGlobal and the presets written to XkTitanDB. The two Splash tests differ only in
 * whether a controller is stored before Splash starts, which decides between ConnectionWizard and
 * Home.
 */
package melmefen.xktitan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.connection.ConnectionWizard;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.PresetBasePatterns;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Robo.phone();
    }

    @Test
    public void appSeedsPresetsAndLoadsTenBasePatterns() {
        List<String> names = new ArrayList<>();
        for (BasePattern p : AppGlobal.basePatterns) names.add(p.getBaseName());
        // The list string is compared whole, so a reordered, missing or renamed pattern fails.
        assertEquals("[line, wave1, wave2, wave3, heart, strobe1, strobe2, burst1, burst2, off]", names.toString());
        XkTitanDB db = new XkTitanDB(Robo.app());
        List<String> onBoard = new ArrayList<>();
        // Four on-board presets are expected, the three switch modes and the smart sensor action,
        // beside ten in-app ones.
        for (PresetBasePatterns p : db.getOnBoardPreset()) onBoard.add(p.getPresetName());
        assertEquals("[Switch Mode 1, Switch Mode 2, Switch Mode 3, Smart Sensor Action]", onBoard.toString());
        assertEquals(10, db.getInAppPreset().size());
    }

    @Test
    public void splashOpensWizardWithoutAController() throws Exception {
        Splash splash = Robolectric.setupActivity(Splash.class);
        // Runs the looper for 1.2 s of real time so Splash's timed start of the next screen can
        // happen before it is read.
        Robo.idle(1200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ConnectionWizard.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashOpensHomeWithAStoredController() throws Exception {
        // The controller is stored before Splash is created, so it is present when Splash picks
        // the next screen.
        new XkTitanDB(Robo.app()).addController(HomeTest.withZones("A").stored());
        Splash splash = Robolectric.setupActivity(Splash.class);
        Robo.idle(1200);
        assertTrue(Robo.follow(splash) instanceof Home);
    }
}
