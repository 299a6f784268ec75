/*
 * Sets a zone to an RGB colour by writing one six-byte SET_COLOR frame to the ZONE_COMMAND
 * characteristic of the given GATT connection. If there is no service, it only logs.
 */
package melmefen.xktitan.controller_command_manager;

import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.util.Log;

import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.ble.MelmeFenGattAttributes;

public class ColorPayloadManager {

    int color;
    byte zone;
    BluetoothLeService mBluetoothLeService;
    BluetoothGatt mBluetoothGatt;

    public ColorPayloadManager(BluetoothLeService mBluetoothLeService) {
        this.mBluetoothLeService = mBluetoothLeService;

    }

    /*
    * index 0-> Reserve
    * index 1-> Zone
    * index 2-> Mode, 4
    * index 3-> R
    * index 4-> G
    * index 5-> B*/

    public void manageColorPayload(int color, byte zone, BluetoothGatt mBluetoothGatt) {
        if (mBluetoothLeService == null) {
            Log.e(ColorPayloadManager.class.getSimpleName(), "BluetoothLeService object is null");
        } else {
            // Color.red, green and blue each return 0 to 255, so a channel value of 200 is sent as
            // the byte 0xC8, even though Java reads that byte as -56.
            byte[] value = new byte[]{0x00, zone, LedContants.SET_COLOR, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)};
            mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND, value, mBluetoothGatt);
        }
    }

}
