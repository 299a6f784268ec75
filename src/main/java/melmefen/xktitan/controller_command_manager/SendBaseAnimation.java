/*
 * Applies the zones' base animations to the controllers over BLE on a background thread. Zones are
 * grouped by XKGUtil.getGroupedZones. Within a group, a zone with brightness 0 is stopped, and
 * each other zone gets either a solid brightness or a pattern payload. In a group of three or more
 * where every zone is lit, zones that share an animation are sent together through a combined zone
 * byte, which needs fewer writes. Every write is followed by a short pause.
 */
package melmefen.xktitan.controller_command_manager;

import android.bluetooth.BluetoothGatt;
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
import melmefen.xktitan.util.BasePatternConst;
import melmefen.xktitan.util.PatternModel;
import melmefen.xktitan.util.XKGUtil;

public class SendBaseAnimation {

    private final String TAG = SendBaseAnimation.class.getSimpleName();
    List<Zone> zones;
    /**
     * Pause in milliseconds between successive writes.
     */
    int interval = 30;
    /**
     * Each send runs on a thread of its own, so its sleeps hold no looper thread, and a newer send
     * interrupts the one still running.
     */
    Thread thread = new Thread();
    Runnable send = new Runnable() {
        @Override
        public void run() {
            try {
                ZoneGroupMap zoneGroupMap = XKGUtil.getGroupedZones(zones);
                Set<Map.Entry<String, List<Zone>>> set = zoneGroupMap.entrySet();
                if (set != null) {
                    for (Map.Entry<String, List<Zone>> entry : set) {
                        List<Zone> zoneList = entry.getValue();
                        Zone zone1 = zoneList.get(0);

                        // Groups of one or two always get one write per zone. Combined addressing
                        // is tried only in the three-zone branch.
                        if (zoneList.size() == 1) {
                            if (zone1.getBrightness() == 0.0F) {
                                stopAnimation.stopAnimation(zone1);
                            } else {
                                manageSingleZone(zone1);
                            }
                            Thread.sleep(interval);
                        } else if (zoneList.size() == 2) {
                            Zone zone2 = zoneList.get(1);
                            if (zone1.getBrightness() == 0.0F) {
                                stopAnimation.stopAnimation(zone1);
                            } else {
                                manageSingleZone(zone1);
                            }
                            Thread.sleep(interval);
                            if (zone2.getBrightness() == 0.0F) {
                                stopAnimation.stopAnimation(zone2);
                            } else {
                                manageSingleZone(zone2);
                            }

                            Thread.sleep(interval);
                        } else {
                            Zone zone2 = zoneList.get(1);
                            Zone zone3 = zoneList.get(2);

                            // Only the first three zones decide the branch. The loops below still
                            // walk the whole group when it holds more zones.
                            boolean zone1Switch = true, zone2Switch = true, zone3Switch = true;

                            if (zone1.getBrightness() == 0.0F)
                                zone1Switch = false;
                            if (zone2.getBrightness() == 0.0F)
                                zone2Switch = false;
                            if (zone3.getBrightness() == 0.0F)
                                zone3Switch = false;

                            // Example: three lit zones with the same pattern and speed get one
                            // ZONE_ALL write. If only the first and third match, they share a
                            // ZONE_1_3 write and the second zone is sent alone, so two writes are
                            // made instead of three.
                            if (zone1Switch && zone2Switch && zone3Switch) {
                                if (isThreeZoneWithSameAnimation(zone1, zone2, zone3)) {
                                    sendToManyZones(zone1, LedContants.ZONE_ALL);
                                } else if (isTwoZoneWithSameAnimation(zone1, zone3)) {
                                    sendToManyZones(zone1, LedContants.ZONE_1_3);
                                    Thread.sleep(interval);
                                    manageSingleZone(zone2);
                                    Thread.sleep(interval);
                                } else if (isTwoZoneWithSameAnimation(zone2, zone3)) {
                                    sendToManyZones(zone2, LedContants.ZONE_2_3);
                                    Thread.sleep(interval);
                                    manageSingleZone(zone1);
                                    Thread.sleep(interval);
                                } else {
                                    // This branch also covers the case where only the first and
                                    // second zones match. That pair is not tested for, so each
                                    // zone gets its own write.
                                    for (Zone z : zoneList) {
                                        manageSingleZone(z);
                                        Thread.sleep(interval);
                                    }
                                }
                            } else if (!zone1Switch && !zone2Switch && !zone3Switch) {
                                // A single stop call covers the whole group when every zone is
                                // dark.
                                stopAnimation.stopAnimation(zoneList);
                                Thread.sleep(interval);
                            } else {
                                // Mixed case: dark zones are stopped and lit zones are sent one by
                                // one, with no combined write.
                                for (Zone z : zoneList) {
                                    if (z.getBrightness() == 0.0F) {
                                        stopAnimation.stopAnimation(z);
                                    } else {
                                        manageSingleZone(z);
                                    }
                                    Thread.sleep(interval);
                                }
                            }
                            // An extra pause after each group of three, on top of the per-write
                            // pauses.
                            Thread.sleep(interval);
                        }
                    }
                }
            } catch (Exception e) {
                // An InterruptedException from the sleeps in this method ends the run here. That
                // is how an older send stops.
                e.printStackTrace();
            }
        }
    };
    PatternModel patternModel = new PatternModel();
    StopAnimation stopAnimation = new StopAnimation();

    /**
     * The list is copied but the Zone objects are not. Each call starts the send again.
     */
    public void setZones(List<Zone> zones) {
        if (AppGlobal.mBluetoothLeService == null) {
            Log.e(TAG, "BluetoothLeService object is null");
        } else {
            this.zones = new ArrayList<>(zones);
            // The old thread is only interrupted, not joined, so a write it has already started
            // may finish after the new thread begins.
            if (thread.isAlive()) thread.interrupt();
            thread = new Thread(send);
            thread.start();
        }
    }

    public void setZone(Zone marker) {
        List<Zone> zones = new ArrayList<>(Arrays.asList(marker));
        setZones(zones);
    }

    public void setZonesWithSolidAnimation(List<Zone> zones) {
        if (AppGlobal.mBluetoothLeService == null) {
            Log.e(TAG, "BluetoothLeService object is null");
        } else {
            // The caller's Zone objects are changed in place before the list is copied. The send
            // routes on getBasePat().getBaseName(), so whether these zones take the solid branch
            // depends on the base name of the first entry in AppGlobal.basePatterns.
            for (Zone z : zones) {
                z.setBasePat(AppGlobal.basePatterns.get(0));
                z.setBasePatternName(BasePatternConst.SOLID_ON);
            }
            this.zones = new ArrayList<>(zones);
            if (thread.isAlive()) thread.interrupt();
            thread = new Thread(send);
            thread.start();
        }
    }

    /**
     * True when all three zones share a base name and have equal brightness (for SOLID_ON) or
     * equal speed (for any other pattern). Brightness is not compared for other patterns, so a
     * combined write carries the first zone's brightness.
     */
    private boolean isThreeZoneWithSameAnimation(Zone zone1, Zone zone2, Zone zone3) {
        boolean result = false;
        boolean isSameAnim = zone1.getBasePat().getBaseName().equals(zone2.getBasePat().getBaseName())
                && zone1.getBasePat().getBaseName().equals(zone3.getBasePat().getBaseName());

        if (isSameAnim) {
            if (zone1.getBasePat().getBaseName().equals(BasePatternConst.SOLID_ON)) {
                if (zone1.getBrightness() == zone2.getBrightness() && zone1.getBrightness() == zone3.getBrightness())
                    result = true;
            } else {
                if (zone1.getSpeed() == zone2.getSpeed() && zone1.getSpeed() == zone3.getSpeed()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The two-zone form of the same test: the same base name, then equal brightness for SOLID_ON
     * or equal speed otherwise.
     */
    private boolean isTwoZoneWithSameAnimation(Zone zone1, Zone zone2) {
        boolean result = false;

        boolean isSameAnim = zone1.getBasePat().getBaseName().equals(zone2.getBasePat().getBaseName());

        if (isSameAnim) {
            if (zone1.getBasePat().getBaseName().equals(BasePatternConst.SOLID_ON)) {
                if (zone1.getBrightness() == zone2.getBrightness())
                    result = true;
            } else {
                if (zone1.getSpeed() == zone2.getSpeed()) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Sends one zone's settings to a combined zone byte over the GATT connection of the zone
     * passed in. Every zone covered by the write is reached through that one connection.
     */
    private void sendToManyZones(Zone zone, byte byteZone) {
        try {
            BluetoothGatt gatt = XKGUtil.getBluetoothGatt(zone.getDeviceAddress());
            if (gatt == null) {
                Log.e(TAG, "BluetoothGatt instance is null");
            } else {
                String baseName = zone.getBasePat().getBaseName();

                if (baseName.equals(BasePatternConst.SOLID_ON)) {
                    // Any running animation on the target is stopped first and given 15 ms before
                    // the fixed level is written.
                    AppGlobal.mBluetoothLeService.stopAnimation(byteZone, gatt);
                    Thread.sleep(15);
                    // Brightness is scaled and truncated: 0.5 gives 127, and 1.0 gives 255.
                    int a = (int) (zone.getBrightness() * 255);
                    AppGlobal.mBluetoothLeService.writeMonoColors(a, byteZone, gatt);
                } else {
                    List<Short> payLoads = patternModel.getBasePayload(baseName, zone.getSpeed(), zone.getBrightness());
                    // A missing payload returns before the pause below, so nothing is written and
                    // no time is spent.
                    if (payLoads == null) return;
                    setAnimation(byteZone, payLoads, gatt);
                }
                Thread.sleep(interval);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception here is caught and printed, so the group loop carries on with the next zone.
     */
    private void manageSingleZone(Zone zone) {
        try {
            BluetoothGatt gatt = XKGUtil.getBluetoothGatt(zone.getDeviceAddress());
            if (gatt == null) {
                Log.e(TAG, "BluetoothGatt instance is null");
            } else {
                // zone sequence 3 is addressed with zone byte 4
                byte byteZone = (byte) (zone.getZoneSeq() == 3 ? 4 : zone.getZoneSeq());
                String baseName = zone.getBasePat().getBaseName();

                if (baseName.equals(BasePatternConst.SOLID_ON)) {
                    AppGlobal.mBluetoothLeService.stopAnimation(byteZone, gatt);
                    Thread.sleep(15);
                    AppGlobal.mBluetoothLeService.writeMonoColors((int) (zone.getBrightness() * 255), byteZone, gatt);

                } else {
                    List<Short> payLoads = patternModel.getBasePayload(baseName, zone.getSpeed(), zone.getBrightness());
                    // This method never pauses after writing; its callers add the interval.
                    if (payLoads != null) {
                        setAnimation(byteZone, payLoads, gatt);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setAnimation(byte zone, List<Short> payLoads, BluetoothGatt gatt) {
        AppGlobal.mBluetoothLeService.writeBaseAnimation(zone, payLoads, gatt);
    }

}
