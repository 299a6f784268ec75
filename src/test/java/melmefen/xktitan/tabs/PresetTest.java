/*
 * Tests the Preset tab: choosing in-app and on-board presets, editing them in PresetEditor, and
 * saving new ones. It checks the frames sent to a three-zone LightController and what XkTitanDB
 * holds. setUp opens tab 1 and clears the commands sent while opening. The static helpers row,
 * editor, saveNewPreset and names are also called from ControlTest, so they take Home and list
 * views as arguments instead of reading fields.
 */
package melmefen.xktitan.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.HomeTest;
import melmefen.xktitan.PresetEditor;
import melmefen.xktitan.R;
import melmefen.xktitan.Robo;
import melmefen.xktitan.Wheel;
import melmefen.xktitan.XKEnum.PresetType;
import melmefen.xktitan.helper.PresetBasePatterns;
import standin.LightController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetTest {
    LightController controller;
    Home home;
    XkTitanDB db;

    @Before
    public void setUp() throws Exception {
        Robo.phone();
        // Used to read presets back and, in one test, to rewrite a preset's zones before the
        // editor opens.
        db = new XkTitanDB(Robo.app());
        controller = HomeTest.threeZones();
        home = HomeTest.homeWith(controller);
        home.mActionBar.selectTab(home.mActionBar.getTabAt(1));
        Robo.idle(300);
        controller.commands.clear();
    }

    static View row(View list, String title) {
        ListView lv = (ListView) list;
        // Only rows the ListView currently holds as children are searched, so a title scrolled out
        // of view is not found.
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title)) return row;
        }
        // Throwing instead of returning null makes each call an assertion that the row is shown.
        throw new AssertionError("no row " + title);
    }

    static PresetEditor editor(Home home) throws Exception {
        // The click that led here started PresetEditor; follow returns it, and the wait lets it
        // load the preset before the test uses it.
        PresetEditor editor = (PresetEditor) Robo.follow(home);
        Robo.idle(800);
        return editor;
    }

    /** Names and saves a new preset through the Preset tab's "New". */
    static PresetEditor saveNewPreset(Home home, String name) throws Exception {
        home.findViewById(R.id.newPreset).performClick();
        PresetEditor editor = editor(home);
        ((EditText) editor.findViewById(R.id.presetName)).setText(name);
        // The editor is returned unfinished-checked, so callers can assert isFinishing or read its
        // views.
        editor.findViewById(R.id.save).performClick();
        return editor;
    }

    static List<String> names(List<PresetBasePatterns> presets) {
        List<String> names = new ArrayList<>();
        for (PresetBasePatterns p : presets) names.add(p.getPresetName());
        return names;
    }

    @Test
    public void selectingAnInAppPresetSendsItsZonesPatterns() throws Exception {
        row(home.findViewById(R.id.listInAppPresets), "Burst Interval").performClick();
        // Waits up to 3 seconds for the last expected write to appear, since the patterns reach
        // the controller after the click returns.
        Robo.waitFor(() -> HomeTest.frames(controller).contains(", 2, 5, -1, -58,"), 3000);
        String frames = HomeTest.frames(controller);
        // burst1 on zones 1 and 3 in one write, burst2 on zone 2
        assertTrue(frames, frames.contains("[0, 5, 5, -1, -60,") && frames.contains(", 2, 5, -1, -58,"));
    }

    @Test
    public void aSelectedPresetIsSentOnceAndKeepsOnePreviewPerZone() throws Exception {
        ListView list = (ListView) home.findViewById(R.id.listInAppPresets);
        row(list, "Burst Interval").performClick();
        Robo.idle(600);
        // Everything sent by the first selection has had 600 ms. Commands are then cleared and
        // another 600 ms must pass with nothing sent, so the preset is not sent again.
        controller.commands.clear();
        Robo.idle(600);
        assertTrue(HomeTest.frames(controller), controller.commands.isEmpty());
        row(list, "Burst Interval").performClick();
        Robo.idle(200);
        row(list, "Burst Interval").performClick();
        Robo.idle(300);
        // After two more clicks on the same row the adapter still holds 3 previews, one for each
        // zone of the three-zone controller, not one more per click.
        assertEquals(3, ((List<?>) Wheel.get(list.getAdapter(), "zonePreviews")).size());
    }

    @Test
    public void editingATwoZonePresetShowsEveryZoneOfTheController() throws Exception {
        PresetBasePatterns show = db.getPresetFromName(PresetType.IN_APP, "Show Mode 1");
        db.removePresetZonesWithPresetId(show.getId());
        // Rewrites "Show Mode 1" to keep only its first two zones, so the editor has to fill in
        // the controller's third.
        db.addPresetZones(show.getId(), show.getPresetZones().subList(0, 2));
        row(home.findViewById(R.id.listInAppPresets), "Show Mode 1").findViewById(R.id.info).performClick();
        PresetEditor editor = editor(home);
        // The editor's running patterns must list all 3 controller zones even though the preset
        // now stores 2.
        assertEquals(3, ((List<?>) Wheel.get(editor.findViewById(R.id.runningPats), "zones")).size());
    }

    @Test
    public void aNewPresetIsStoredInTheInAppList() throws Exception {
        PresetEditor editor = saveNewPreset(home, "Night Run");
        assertTrue(editor.isFinishing());
        assertTrue(names(db.getInAppPreset()).contains("Night Run"));
    }

    @Test
    public void editingSwitchMode2SavesItAndWritesItToTheController() throws Exception {
        row(home.findViewById(R.id.listControllerOnBoardPreset), "Switch Mode 2").performClick();
        Robo.idle(300);
        home.findViewById(R.id.editPreset).performClick();
        PresetEditor editor = editor(home);
        // Pattern 2 goes to the selected first zone, which the assertions below expect to be
        // stored as strobe1.
        new Wheel(editor.findViewById(R.id.controllerWheelView)).tapPattern(2);
        controller.commands.clear();
        editor.findViewById(R.id.save).performClick();
        // a second quick tap while the first one still writes
        editor.findViewById(R.id.save).performClick();
        Robo.waitFor(editor::isFinishing, 3000);
        PresetBasePatterns mode2 = db.getPresetFromName(PresetType.ON_BOARD, "Switch Mode 2");
        assertEquals("strobe1", mode2.getPresetZones().get(0).getBasePatName());
        // The second zone keeps burst1, so only the tapped zone changed.
        assertEquals("burst1", mode2.getPresetZones().get(1).getBasePatName());
        String frames = HomeTest.frames(controller);
        assertTrue(frames, frames.contains("[0, 1, 6, 1, -62,") && frames.contains("[0, 2, 6, 1, -60,") && frames.contains("[0, 4, 6, 1, -60,"));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        row(home.findViewById(R.id.listInAppPresets), "Show Mode 1").findViewById(R.id.info).performClick();
        PresetEditor editor = editor(home);
        // clear empties the name field, so saving must be refused with a toast, the editor kept
        // open and the preset left under its old name.
        editor.findViewById(R.id.clear).performClick();
        editor.findViewById(R.id.save).performClick();
        assertEquals(Robo.app().getString(R.string.please_enter_preset_name), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertTrue(names(db.getInAppPreset()).contains("Show Mode 1"));
    }
}
