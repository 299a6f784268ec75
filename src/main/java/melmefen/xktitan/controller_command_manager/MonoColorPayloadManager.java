/*
 * Sets a zone to a single brightness level by writing a SET_COLOR frame that carries the same
 * value in all three colour bytes to ZONE_COMMAND. If there is no service, it only logs.
 */
package melmefen.xktitan.controller_command_manager;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.ble.MelmeFenGattAttributes;

public class MonoColorPayloadManager {

    BluetoothLeService mBluetoothLeService;

    public MonoColorPayloadManager(BluetoothLeService mBluetoothLeService) {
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
            Log.e(MonoColorPayloadManager.class.getSimpleName(), "BluetoothLeService object is null");
        } else {
            // Only the low 8 bits of brightness are kept, so 255 gives 0xFF and 256 wraps to 0.
            byte[] value = new byte[]{0x00, zone, LedContants.SET_COLOR, (byte) brightness, (byte) brightness, (byte) brightness};
            mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND, value, mBluetoothGatt);
        }
    }

}
