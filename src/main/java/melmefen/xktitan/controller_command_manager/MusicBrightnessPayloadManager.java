package melmefen.xktitan.controller_command_manager;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import melmefen.xktitan.ble.BluetoothLeService;

/**
 * Writes a music-driven brightness to one zone as a grey mode 4 color.
 */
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
            // This uses the same six-byte layout as the mono color write. Brightness 255 for zone
            // 1 gives {0x00, 0x01, 0x04, 0xFF, 0xFF, 0xFF}.
            byte[] value = new byte[]{0x00, (byte) zone, 0x04, (byte) brightness, (byte) brightness, (byte) brightness};
            mBluetoothLeService.manageWriteChar("458A7133-0009-4E37-A4A4-5D8492586977", value, mBluetoothGatt);
        }
    }

}
