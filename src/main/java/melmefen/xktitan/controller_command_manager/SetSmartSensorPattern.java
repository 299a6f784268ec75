/*
 * Pushes a sensor animation as the default pattern to each zone's controller over Bluetooth LE on
 * a background thread, then closes the preset editor. setSmartSensorPattern stores the zone list
 * in a field and starts a new worker thread. The worker reads that field and writes one
 * default-animation command per zone that has a controller, pausing between writes. It then calls
 * exit on the editor whether the writes finish or fail.
 */
package melmefen.xktitan.controller_command_manager;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.PresetEditor;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.PatternModel;
import melmefen.xktitan.util.XKGUtil;

public class SetSmartSensorPattern {
    private final String TAG = SetSmartSensorPattern.class.getSimpleName();
    List<Zone> zones;
    PatternModel patternModel;
    /**
     * Pause in milliseconds after each zone's write, so commands reach devices one at a time;
     * zones without a controller add no pause.
     */
    int interval = 100;

    PresetEditor presetEditor;
    public SetSmartSensorPattern(PresetEditor presetEditor){
        this.presetEditor = presetEditor;
        patternModel = new PatternModel();
    }
    public void setSmartSensorPattern(List<Zone> zones){
        this.zones = zones;
        SetSensorPattern setSensorPattern = new SetSensorPattern();
        setSensorPattern.start();
    }

    private class SetSensorPattern extends Thread{
        @Override
        public void run() {
            super.run();
            // With a null list nothing is sent and the editor is not closed.
            if (zones!=null) {
                try {
                    for (Zone z : zones) {
                        MelmeFenController controller = XKGUtil.getController(z.getDeviceAddress());
                        if (controller != null) {
                            // Header bytes are the zone's sequence number followed by the
                            // set-default and sensor-animation codes; the payload is built from
                            // the zone's base pattern name, speed and brightness.
                            List<Byte> header = new ArrayList<>(Arrays.asList((byte)z.getZoneSeq(),
                                    LedContants.SET_DEFAULT,LedContants.SENSOR_ANIM));
                            AppGlobal.mBluetoothLeService.setDefaultAnimation(header,
                                    patternModel.getBasePayload(
                                            z.getBasePat().getBaseName(),
                                            z.getSpeed(),
                                            z.getBrightness()),
                                    controller.getGatt());
                            sleep(interval);
                        }
                    }
                    Log.i(TAG,"Smart sensor pattern has been set");
                    if (presetEditor!=null){
                        presetEditor.exit();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if (presetEditor!=null){
                        presetEditor.exit();
                    }
                }
            }
        }
    }
}
