/*
 * Drives the read sequence that sets up a newly paired controller and stores it. startCharRead
 * asks the BLE service for the controller name. Each result then reaches manageData, which saves
 * the value on the matching controller in AppGlobal.pairedControllerQueue and requests the next
 * characteristic, in the order name, zone 1, zone 2, zone 3, setting, config. The config result
 * runs addZones and addDevice, which write the zones and the controller to the database. The
 * controller then leaves the queue, and the next offline controller in the queue is connected.
 */
package melmefen.xktitan.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.XKEnum.ConnectionStatus;
import melmefen.xktitan.XKGMap;
import melmefen.xktitan.connection.Proximity;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.XKGUtil;

public class ManageServiceData {
    private final String TAG = ManageServiceData.class.getSimpleName();
    Context context;
    XkTitanDB db;
    /**
     * Set by addDevice and read by removeFromPairedQueueAndConnectIfExist; null means there is
     * nothing to remove.
     */
    MelmeFenController tempControllerToRemove = null;


    public ManageServiceData(Context context) {
        this.context = context;
        db = new XkTitanDB(context);
    }

    /**
     * Starts the chain with the name read; manageData requests each later read once the previous
     * value arrives. Does nothing while the service is null.
     */
    public void startCharRead(BluetoothGatt bluetoothGatt) {
        if (AppGlobal.mBluetoothLeService != null) {
            AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.CONTROLLER_NAME, bluetoothGatt);
        }
    }


    /**
     * Handles one characteristic result for deviceAddress; the intent carries the raw bytes, a
     * string form and the characteristic UUID. A result from an address not in the paired queue
     * changes nothing.
     */
    public void manageData(String deviceAddress, Intent data) {
        byte[] byteData = data.getByteArrayExtra(BluetoothLeService.BYTE_DATA);
        String extraData = data.getStringExtra(BluetoothLeService.EXTRA_DATA);
        String charUUID = data.getStringExtra(BluetoothLeService.CHARACTERISTIC_UUID);

        if (extraData != null) {
            Log.i(TAG, extraData == null ? "Empty" : "Extra data : " + extraData);
        }
        if (deviceAddress != null) {
            boolean isRemoveFromPairedControllerQueue = false;

            for (MelmeFenController controller : AppGlobal.pairedControllerQueue) {
                if (controller.getBluetoothDevice().getAddress().equals(deviceAddress)) {
                    // charUUID must not be null once a queued controller matches, since a switch
                    // on a null String throws a NullPointerException.
                    switch (charUUID) {
                        case MelmeFenGattAttributes.CONTROLLER_NAME:
                            controller.setControllerName(extraData);
                            Log.i(TAG, "Controller name added : " + extraData);
                            // Requesting the next read here keeps the reads one at a time, each
                            // started by the result of the one before.
                            AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_1_NAME, controller.getGatt());
                            break;
                        case MelmeFenGattAttributes.ZONE_1_NAME:
                            controller.setZone1Name(extraData);
                            Log.i(TAG, "Zone1Name added : " + extraData);
                            AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_2_NAME, controller.getGatt());
                            break;
                        case MelmeFenGattAttributes.ZONE_2_NAME:
                            controller.setZone2Name(extraData);
                            Log.i(TAG, "Zone2Name added : " + extraData);
                            AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.ZONE_3_NAME, controller.getGatt());
                            break;
                        case MelmeFenGattAttributes.ZONE_3_NAME:
                            controller.setZone3Name(extraData);
                            Log.i(TAG, "Zone3Name added : " + extraData);
                            AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.SETTING, controller.getGatt());
                            break;
                        case MelmeFenGattAttributes.SETTING:
                            byte[] settingData = data.getByteArrayExtra(BluetoothLeService.BYTE_DATA);
                            if (settingData != null) {
                                // Only the second byte is read, and any nonzero value turns
                                // auto-off on: 0x00 gives false, 0x02 gives true.
                                controller.setAutoOff(settingData[1] == 0 ? false : true);
                            }
                            Log.i(TAG + " Setting", extraData == null ? "Empty" : extraData);
                            AppGlobal.mBluetoothLeService.manageReadChracteristic(MelmeFenGattAttributes.CONTROLLER_CONFIG, controller.getGatt());


                            break;
                        case MelmeFenGattAttributes.CONTROLLER_CONFIG:
                            Log.i(TAG, "Controller configuration : " + (byteData == null ? "Empty" : byteData.toString()));
                            if (byteData != null) {
                                // addZones runs first because it uses the zone names stored by the
                                // earlier reads; addDevice then marks the controller Ready.
                                addZones(controller, deviceAddress, byteData);
                                addDevice(deviceAddress);
                                // Removal waits until the loop ends, because changing the queue
                                // while this for-each walks it can throw
                                // ConcurrentModificationException in java.util lists.
                                isRemoveFromPairedControllerQueue = true;

                                context.sendBroadcast(new Intent(Proximity.ACTION_EXIT_PROXIMITY));
                                context.sendBroadcast(new Intent(Home.NOTIFY_ADAPTER_AND_ZONES));
                                Log.i(TAG, "Adpter and markers notified");
                            }


                            break;
                        default:
                            break;
                    }
                }
            }

            if (isRemoveFromPairedControllerQueue) {
                removeFromPairedQueueAndConnectIfExist();
            }
        }


    }

    /**
     * Removes the finished controller, then connects the first queued controller still Offline and
     * marks it Connecting; the break limits it to one attempt per call. If no queued controller is
     * Offline, nothing starts, and an empty queue clears the loading flag instead.
     */
    private void removeFromPairedQueueAndConnectIfExist() {
        if (tempControllerToRemove != null)
            Log.i(TAG, "Remove from paired controller queue : " + (AppGlobal.pairedControllerQueue.remove(tempControllerToRemove) ? "Success" : "Failed"));
        if (AppGlobal.pairedControllerQueue.size() != 0) {
            for (MelmeFenController con : AppGlobal.pairedControllerQueue) {
                if (con.getConnectionStatus() == ConnectionStatus.Offline) {
                    if (AppGlobal.mBluetoothLeService != null)
                        AppGlobal.mBluetoothLeService.connect(con.getBluetoothDevice().getAddress());
                    con.setConnectionStatus(ConnectionStatus.Connecting);
                    Log.i(TAG, "Next connection attempt");
                    break;
                }
            }
        } else
            BleActivity.isLoading=false;

    }

    /**
     * Marks the queued controller with this address Ready, loads its stored settings and saves it.
     * Resetting to null first means a call that finds no match leaves nothing to remove.
     */
    private void addDevice(String deviceAddress) {
        tempControllerToRemove = null;//make it default
        for (MelmeFenController con : AppGlobal.pairedControllerQueue) {
            if (con.getBluetoothDevice().getAddress().equals(deviceAddress)) {

                // A copy is kept for the later removal; the log there reports whether remove found
                // a matching entry.
                tempControllerToRemove = new MelmeFenController(con);



                con.setConnectionStatus(ConnectionStatus.Ready);
                boolean isFindMyVehicleEnabled = true;
                // Find-my-vehicle defaults to true for a device with no stored setting; either way
                // the value is written back.
                if (db.isDeviceSettingExist(deviceAddress))
                    isFindMyVehicleEnabled = db.enableFindMyVehicle(deviceAddress);
                db.manageFindMyVehicleSetting(deviceAddress, isFindMyVehicleEnabled);//save find my vehicle in setting table
                con.setFindMyVehicle(isFindMyVehicleEnabled);

                boolean isZone1Enabled=db.isZoneEnabled(deviceAddress, 1);
                con.setEnableZone1(isZone1Enabled);

                boolean isZone2Enabled=db.isZoneEnabled(deviceAddress, 2);
                con.setEnableZone2(isZone2Enabled);

                // The third zone is looked up with 4, the same sequence number addZones gives a
                // third zone (1, 2, 4).
                boolean isZone3Enabled=db.isZoneEnabled(deviceAddress, 4);
                con.setEnableZone3(isZone3Enabled);


                db.addController(con);
                // The contains check stops a reconnect from adding the controller to the list
                // twice.
                if (!AppGlobal.melmefenControllers.contains(con)) {
                    AppGlobal.melmefenControllers.add(con);
                    AppGlobal.unpairedControllers.remove(con);
                }
                XKGUtil.isAllOff();

                Log.i(TAG, "Controller ready");
                break;
            }

        }

    }

    /**
     * Zone numbers are handed out in blocks of three, one block per controller: 1, 4, 7, and so
     * on. The probe takes the first block start not already stored. Example: stored 1..6 gives
     * 1→4→7, and 7 is missing, so the counter is 7. The probe runs at most size() times, once
     * for each block that a stored zone can fill.
     */
    private void addZones(MelmeFenController controller, String deviceAddress, byte[] byteData) {

        List<Integer> allZonesNums = db.getZoneNums();
        int zoneCounter = 1;
        for (int i = 1; i <= allZonesNums.size(); i++) {
            if (allZonesNums.contains(zoneCounter)) {
                zoneCounter = zoneCounter + 3;
            } else
                break;
        }

        Zone zone = null;
        // The second config byte sets how many zones to create, and byteData shorter than two
        // bytes throws. With counter 7 and a count of 3, the zones get numbers 7, 8, 9 and
        // sequences 1, 2, 4. A count of 0 or below creates none, and only the first three zones
        // get names.
        for (int i = 1; i <= byteData[1]; i++) {
            zone = new Zone();
            zone.setZoneNum(zoneCounter++);
            zone.setZoneSeq(i == 3 ? 4 : i);
            zone.setDeviceAddress(deviceAddress);
            switch (i) {
                case 1:
                    zone.setZoneName(controller.getZone1Name());
                    break;
                case 2:
                    zone.setZoneName(controller.getZone2Name());
                    break;
                case 3:
                    zone.setZoneName(controller.getZone3Name());
                    break;
                default:
                    break;
            }
            // A stored zone keeps its settings: only its number and connection status are updated,
            // and its saved image paths are put back on the controller.
            if (db.isZoneExist(zone)) {
                db.updateZoneNumAndConnectionStatus(zone);
                // set zone images
                List<String> zoneImages = db.getZoneImages(deviceAddress);
                // One image per stored zone, so a controller may have fewer than three.
                if (zoneImages.size() > 0)
                    controller.setZone1ImgPath(zoneImages.get(0));
                if (zoneImages.size() > 1)
                    controller.setZone2ImgPath(zoneImages.get(1));
                if (zoneImages.size() > 2)
                    controller.setZone3ImgPath(zoneImages.get(2));
            }
            else {

                // New zones start at half speed, full brightness and the first base pattern, so
                // AppGlobal.basePatterns must not be empty.
                zone.setSpeed(.5F);
                zone.setBrightness(1.0f);
                zone.setBasePat(AppGlobal.basePatterns.get(0));
                zone.setBasePatternName(zone.getBasePat().getBaseName());
                db.addZone(zone);
            }
        }
        // Sent once after every zone is written, even when none were created.
        context.sendBroadcast(new Intent(XKGMap.UPDATE_ZONES));

    }


}
