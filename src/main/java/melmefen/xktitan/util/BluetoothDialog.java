package melmefen.xktitan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import melmefen.xktitan.R;

/**
 * Tells the user that the device has no Bluetooth or no Bluetooth LE; OK closes the screen, which
 * cannot work without it.
 */
public class BluetoothDialog {
    Activity activity;

    public BluetoothDialog(Activity activity) {
        this.activity = activity;
    }

    public void showBluetoothNotAvailableDialog() {
        show(R.string.bluetooth_not_available);
    }

    public void showBLENotAvailableDialog() {
        show(R.string.ble_not_available);
    }

    private void show(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.create().show();
    }
}
