package melmefen.xktitan.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Helper class for bluetooth
 * <p/>
 */
public class BluetoothChecker {
    /**
     * Method returns is bluetooth an available feature for the android device
     *
     * @return Boolean value : true or false
     */
    public static boolean isBluetoothSupported() {
        // The default adapter is null on devices without Bluetooth hardware.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return ((mBluetoothAdapter != null) ? true : false);


    }

    /**
     * Method returns is bluetooth enabled in the device
     *
     * @return Boolean value: true or false
     */
    public static boolean isBluetoothAvailable() {
        // True only when the hardware exists and Bluetooth is switched on.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
}
