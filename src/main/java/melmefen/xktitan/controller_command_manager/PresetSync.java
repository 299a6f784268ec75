/*
 * Pushes stored presets to the controllers on a background thread. For each preset it copies
 * pattern, brightness and speed from the preset's zones onto the given zones, pairing them by
 * position after both lists are sorted. Smart-sensor presets go through SetSmartSensorPattern.
 * Every other preset writes a SET_DEFAULT command, with a mode byte and the pattern payload, to
 * each zone's controller and pauses after each write.
 */
package melmefen.xktitan.controller_command_manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.helper.PresetBasePatterns;
import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.PatternModel;
import melmefen.xktitan.util.PresetZoneComparator;
import melmefen.xktitan.util.XKGUtil;
import melmefen.xktitan.util.ZoneComparator;

public class PresetSync {

    List<Zone> zones = new ArrayList<>();
    List<PresetBasePatterns> presets = new ArrayList<>();
    /**
     * Pause in milliseconds after each zone write. A smart-sensor preset waits three times this,
     * 300 ms.
     */
    int INTERVAL = 100;
    /**
     * Each syncOnBoardPresets call runs this on a thread of its own.
     */
    Runnable setDefaultThread = new Runnable() {
        @Override
        public void run() {
            try {
                for (PresetBasePatterns pbp : presets) {
                    List<PresetZone> presetZones = pbp.getPresetZones();
                    // The sort happens in place, so the caller's zone list is reordered. Both
                    // lists must sort alike for the nth zone to receive the nth preset zone.
                    Collections.sort(zones, new ZoneComparator());
                    Collections.sort(presetZones, new PresetZoneComparator());
                    int cnt = 0;
                    for (Zone z : zones) {
                        // There must be at least as many preset zones as zones. Otherwise get
                        // throws, and since only InterruptedException is caught, the thread ends.
                        PresetZone pz = presetZones.get(cnt);
                        z.setBasePatternName(pz.getBasePatName());
                        z.setBasePat(pz.getBasePattern());
                        z.setBrightness(pz.getBrightness());
                        z.setSpeed(pz.getSpeed());
                        cnt++;
                    }
                    // Preset types not named in the switch keep mode 0, the same as SWITCH_MODE_1.
                    byte MODE = 0;
                    switch (pbp.getOnBoardType()) {
                        case SWITCH_MODE_1:
                            MODE = 0;
                            break;
                        case SWITCH_MODE_2:
                            MODE = 1;
                            break;
                        case SWITCH_MODE_3:
                            MODE = 2;
                            break;
                        case SMART_SENSOR_ACTION:
                            setSmartSensorAction();
                            Thread.sleep(INTERVAL*3);
                            // The zones have already taken this preset's values, but no per-zone
                            // SET_DEFAULT write is made for it.
                            continue;
                    }
                    for (Zone z : zones) {
                        MelmeFenController controller = XKGUtil.getController(z.getDeviceAddress());
                        // A zone whose address has no controller is skipped with no pause.
                        if (controller != null) {
                            // This header goes ahead of the pattern payload: zone sequence,
                            // SET_DEFAULT, then the mode byte.
                            List<Byte> data = new ArrayList<>(Arrays.asList((byte) z.getZoneSeq(), LedContants.SET_DEFAULT, MODE));
                            AppGlobal.mBluetoothLeService.setDefaultAnimation(data, patternModel.getBasePayload(z.getBasePat().getBaseName(), z.getSpeed(), z.getBrightness()), controller.getGatt());
                            Thread.sleep(INTERVAL);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt during any pause ends the whole sync, and later presets are not
                // sent.
                e.printStackTrace();
            }
        }
    };

    PatternModel patternModel = new PatternModel();
    SetSmartSensorPattern setSmartSensorPattern = new SetSmartSensorPattern(null);

    public void syncOnBoardPresets(List<Zone> zones, List<PresetBasePatterns> presets) {
        this.zones = zones;
        this.presets = presets;
        new Thread(setDefaultThread).start();
    }

    private void setSmartSensorAction() {
        setSmartSensorPattern.setSmartSensorPattern(zones);
    }
}
