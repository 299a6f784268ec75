/*
 * Stops running LED animations on a set of zones and switches fully dimmed zones off, sending
 * Bluetooth LE commands grouped per connection. Both stopAnimation methods end in a Runnable
 * posted to a Handler, which sets the shared zones field and then calls run() of stopAnimThread
 * directly, so the work happens on the handler's thread rather than on a new one. That run groups
 * the zones, picks one GATT connection per group and sends stop commands. It calls offZone,
 * directly or through checkForOffZone, for each zone whose brightness is exactly 0, sleeping 15 ms
 * after each write.
 */
package melmefen.xktitan.controller_command_manager;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.map.ZoneGroupMap;
import melmefen.xktitan.util.PatternModel;
import melmefen.xktitan.util.XKGUtil;

public class StopAnimation {
    private final String TAG = StopAnimation.class.getSimpleName();
    List<Zone> zones;

    PatternModel patternModel;
    Handler handler;
    public StopAnimation() {
        patternModel = new PatternModel();
        // The no-argument Handler binds to the Looper of the thread that builds this object, so
        // posted stop requests run on that thread.
        handler = new Handler();
    }

    /**
     * Each request keeps its own list: the field is set only when its posted runnable runs, so
     * several calls in one pass stop every zone.
     */
    public void stopAnimation(final List<Zone> zones){
        if (stopAnimThread.isAlive()){
            stopAnimThread.interrupt();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                StopAnimation.this.zones = zones;
                stopAnimThread.run();
            }
        });
    }

    public void stopAnimation(Zone zone){
        // Wraps one zone in a list so it takes the same grouping path as a multi-zone request.
        List<Zone> zones = new ArrayList<>(Arrays.asList(zone));
        stopAnimation(zones);
    }

    private Thread stopAnimThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                if (zones.size() != 0) {
                    ZoneGroupMap zoneGroupMap = XKGUtil.getGroupedZones(zones);
                    Set<Map.Entry<String, List<Zone>>> set = zoneGroupMap.entrySet();
                    for (Map.Entry<String, List<Zone>> entry : set) {
                        // The connection is looked up from the first zone's device address and
                        // used for every zone in that group.
                        BluetoothGatt bluetoothGatt = XKGUtil.getBluetoothGatt(entry.getValue().get(0).getDeviceAddress());
                        if (bluetoothGatt != null) {
                            // Groups of one or two zones get a stop per zone; larger groups get
                            // one ZONE_ALL stop followed by off commands for their dimmed zones.
                            if (entry.getValue().size() == 1){
                                Zone zone = entry.getValue().get(0);
                                // Sequence 3 is sent as zone byte 4, and any other sequence is
                                // sent unchanged; for example, seq 3 becomes 4 and seq 2 stays 2.
                                byte selectedZone = (byte) (zone.getZoneSeq()==3?4:zone.getZoneSeq());
                                AppGlobal.mBluetoothLeService.stopAnimation(selectedZone, bluetoothGatt);
                                // sleep is the static Thread.sleep, so it pauses whichever thread
                                // runs this code, here the handler's thread, for 15 ms between
                                // writes.
                                stopAnimThread.sleep(15);
                                if (zone.getBrightness() == 0f) {
                                    offZone(zone.getDeviceAddress(), selectedZone);
                                    stopAnimThread.sleep(15);
                                }
                            }else if(entry.getValue().size() == 2){
                                for (Zone zone : entry.getValue()) {
                                    byte selectedZone = (byte) (zone.getZoneSeq() == 3 ? 4 : zone.getZoneSeq());
                                    AppGlobal.mBluetoothLeService.stopAnimation(selectedZone, bluetoothGatt);
                                    stopAnimThread.sleep(15);
                                    if (zone.getBrightness() == 0f) {
                                        offZone(zone.getDeviceAddress(), selectedZone);
                                        stopAnimThread.sleep(15);
                                    }
                                }
                            }else{
                                AppGlobal.mBluetoothLeService.stopAnimation(LedContants.ZONE_ALL, bluetoothGatt);
                                stopAnimThread.sleep(15);
                                checkForOffZone(entry.getValue());
                            }
                        } else {
                            Log.e(TAG, "BluetoothGatt instance is null");
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    });

    /**
     * Only zones at brightness 0f get an off command; an exception stops the rest of the list but
     * is not rethrown to the caller.
     */
    private void checkForOffZone(List<Zone> zones){
        try {
            for (Zone z : zones) {
                byte select = (byte) (z.getZoneSeq() == 3 ? 4 : z.getZoneSeq());
                if (z.getBrightness() == 0f) {
                    offZone(z.getDeviceAddress(), select);
                    stopAnimThread.sleep(15);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void offZone(String mac, byte select) {
        try {
            BluetoothGatt bluetoothGatt = XKGUtil.getBluetoothGatt(mac);
            if (bluetoothGatt != null) {
                // Off is sent as a mono colour of 0 to the selected zone, on the connection looked
                // up for that zone's own device address.
                AppGlobal.mBluetoothLeService.writeMonoColors(0, select, bluetoothGatt);
            }else{
                Log.e(TAG, "BluetoothGatt instance is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
