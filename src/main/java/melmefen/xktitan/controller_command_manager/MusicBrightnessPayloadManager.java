/*
 * Sends a brightness level to one zone as a SET_COLOR frame whose three colour bytes all carry
 * that level, in a single write to ZONE_COMMAND. Without a service, the call only logs an error.
 */
package melmefen.xktitan.controller_command_manager;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.ble.MelmeFenGattAttributes;

public class MusicBrightnessPayloadManager {

    BluetoothLeService mBluetoothLeService;

    public MusicBrightnessPayloadManager(BluetoothLeService mBluetoothLeService) {
        this.mBluetoothLeService = mBluetoothLeService;

    }

    /*
     * index 0-> Reserve
     * index 1-> Zone
     * index 2-> Mode, 4
     * index 3-> brightness
     * index 4-> brightness
     * index 5-> brightness*/

    public void manageColorPayload(int brightness, byte zone, BluetoothGatt mBluetoothGatt) {
        if (mBluetoothLeService == null) {
            Log.e(MusicBrightnessPayloadManager.class.getSimpleName(), "BluetoothLeService object is null");
        } else {
            // The int is narrowed to a byte, keeping its low 8 bits: 128 goes out as 0x80 and 300
            // as 0x2C.
            byte[] value = new byte[]{0x00, zone, LedContants.SET_COLOR, (byte) brightness, (byte) brightness, (byte) brightness};
            mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND, value, mBluetoothGatt);
        }
    }

}
