/*
 * Sets every given zone to one brightness for music mode, on a new thread for each setColors call.
 * Zones are grouped by XKGUtil.getGroupedZones, and each group is written through its first zone's
 * GATT connection. Zones that XKGUtil.isZoneOff reports as off are written 0. A group of three
 * with none off gets one ZONE_ALL write. Otherwise each zone is written separately, with a 10 ms
 * pause after every write.
 */
package melmefen.xktitan.controller_command_manager;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.map.ZoneGroupMap;
import melmefen.xktitan.util.XKGUtil;

public class SendMusicSingleColor {

    List<Zone> zones;
    int interval = 10;
    float brightness;
    Handler handler = new Handler();


    public void setColors(List<Zone> zones, float brightness) {
        if (AppGlobal.mBluetoothLeService == null) {
            Log.e(SendMusicSingleColor.class.getSimpleName(), "BluetoothLeService object is null");
        } else {
            this.zones = new ArrayList<>(zones);
            this.brightness = brightness;
            // Earlier threads are not stopped, so rapid calls can run side by side and interleave
            // their writes.
            new SetSingleColor().start();
        }
    }

    class SetSingleColor extends Thread {
        @Override
        public void run() {
            super.run();
            // Each call's thread keeps its own groups, so a later call cannot redirect its writes
            List<Zone> groupZones;
            Set<Map.Entry<String, List<Zone>>> set = null;
            ZoneGroupMap map;
            int b;
            boolean disableZone1, disableZone2, disableZone3;
            try {
                map = XKGUtil.getGroupedZones(zones);
                set = map.entrySet();
                if (set != null) {
                    for (Map.Entry<String, List<Zone>> entry : set) {
                        groupZones = entry.getValue();
                        BluetoothGatt gatt = XKGUtil.getBluetoothGatt(groupZones.get(0).getDeviceAddress());
                        // Brightness is scaled to a byte range: 0.8 gives 204, and 1.0 gives 255.
                        b = (int) (brightness * 255);

                        // Groups of one or two write each zone at its own sequence byte, with no
                        // combined addressing.
                        if (groupZones.size() < 3) {
                            for (Zone z : groupZones) {
                                AppGlobal.mBluetoothLeService.writeMonoColors(XKGUtil.isZoneOff(z) ? 0 : b, (byte) z.getZoneSeq(), gatt);
                                sleep(interval);
                            }
                        } else {
                            // Only the first three zones of the group are examined in this branch.
                            disableZone1 = XKGUtil.isZoneOff(groupZones.get(0));
                            disableZone2 = XKGUtil.isZoneOff(groupZones.get(1));
                            disableZone3 = XKGUtil.isZoneOff(groupZones.get(2));

                            // One dark zone rules out ZONE_ALL, so all three zones are written
                            // separately, the dark ones with 0.
                            if (disableZone1 || disableZone2 || disableZone3) {
                                AppGlobal.mBluetoothLeService.writeMonoColors(disableZone1 ? 0 : b, (byte) 1, gatt);
                                sleep(interval);
                                AppGlobal.mBluetoothLeService.writeMonoColors(disableZone2 ? 0 : b, (byte) 2, gatt);
                                sleep(interval);
                                AppGlobal.mBluetoothLeService.writeMonoColors(disableZone3 ? 0 : b, LedContants.ZONE_3, gatt);
                            } else {
                                AppGlobal.mBluetoothLeService.writeMonoColors(b, LedContants.ZONE_ALL, gatt);
                            }
                        }
                        sleep(interval);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including an interrupt during a pause, ends this thread and leaves
                // later groups unwritten.
                ex.printStackTrace();
            }
        }


    }
}
