/*
 * Scanning runs only between onResume and onPause and picks one of two platform paths: below API
 * 21 the adapter's legacy LE scan hands raw advertisement bytes to mLeScanCallback, from API 21
 * the BluetoothLeScanner hands parsed results to mScanCallback. Both paths end in
 * onControllerFound, which sorts each match by whether the database knows its address. The static
 * isLoading flag, shared with ManageServiceData, makes connectFirstOffline do nothing while a
 * connection runs. The GATT receiver is registered only while the screen is resumed, so broadcasts
 * arriving after onPause reach it no longer.
 */
package melmefen.xktitan.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import java.util.ArrayList;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.XKEnum.ConnectionStatus;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.util.BluetoothChecker;
import melmefen.xktitan.util.XKGUtil;

/**
 * Finds controllers while the screen is in front: the ones paired before are queued and
 * reconnected one by one through ManageServiceData, the others are listed as unpaired. Each scan
 * window ends with a "NotifyAdapter" broadcast.
 */
public class BleActivity extends ActionBarActivity {
    private final String TAG = BleActivity.class.getSimpleName();
    /**
     * Length of one scan window in milliseconds, used as the delay before stopScan runs.
     */
    private static final long SCAN_PERIOD = 5000;
    /**
     * True while a queued controller is being connected; ManageServiceData clears it when the
     * queue is empty.
     */
    public static boolean isLoading = false;
    XkTitanDB db;
    ManageServiceData manageServiceData;
    BluetoothAdapter mBluetoothAdapter;
    Handler mHandler;
    /**
     * Built only on API 21 and up in onCreate, so it stays null on older devices, where the legacy
     * callback is used instead.
     */
    ScanCallback mScanCallback;
    /**
     * Mirrors whether a scan is running, so scanLeDevice can ignore a second start or a second
     * stop.
     */
    boolean mScanning = false;

    /**
     * Pre-API-21 path: the platform gives only the raw scan record, so the service UUIDs are
     * parsed here by BleUtil before matching.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (BleUtil.isServiceFound(BleUtil.parseUuids(scanRecord))) {
                onControllerFound(device, rssi);
            }
        }
    };

    /**
     * Runs either from the handler after SCAN_PERIOD or at once when LE scanning is unavailable;
     * in both cases the lists are told to refresh.
     */
    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            sendBroadcast(new Intent(Home.NOTIFY_ADAPTER));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new XkTitanDB(this);
        manageServiceData = new ManageServiceData(this);
        mHandler = new Handler();
        // getAdapter returns null on a device without Bluetooth; scanLeDevice checks for that
        // before any use.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // ScanCallback exists only from API 21, so the object is created only there.
        if (Build.VERSION.SDK_INT >= 21) {
            setCallbackForAPI21OrUp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Every resume starts a fresh scan window.
        startScanTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The wizard has its own receiver; with both registered the read chain would run twice.
        unregisterReceiver(mGattUpdateReceiver);
        // Drops a pending stopScan so that it neither stops a later scan early nor sends its
        // refresh broadcast after the screen has left.
        mHandler.removeCallbacks(stopScan);
        scanLeDevice(false);
    }

    /**
     * Scans for SCAN_PERIOD ms; without Bluetooth LE it only tells the lists to refresh.
     */
    protected void startScanTimer() {
        // A second call within a window restarts the timer: scanLeDevice(true) returns early
        // because mScanning is already true, but stopScan is posted again with a full 5000 ms.
        mHandler.removeCallbacks(stopScan);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && BluetoothChecker.isBluetoothAvailable()) {
            scanLeDevice(true);
            mHandler.postDelayed(stopScan, SCAN_PERIOD);
        } else {
            // Called synchronously: scanLeDevice(false) returns early because no scan runs, so
            // only the refresh broadcast goes out.
            stopScan.run();
        }
    }

    @SuppressLint("NewApi")
    private void scanLeDevice(boolean enable) {
        // Returns when there is no adapter or when the requested state is already the current one.
        if (mBluetoothAdapter == null || enable == mScanning) {
            return;
        }
        mScanning = enable;
        if (Build.VERSION.SDK_INT < 21) {
            if (enable) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } else if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
            if (enable) {
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                // An empty filter list reports every advertisement; matching on the controller
                // service happens afterwards in onScanResult.
                mBluetoothAdapter.getBluetoothLeScanner().startScan(new ArrayList<ScanFilter>(), settings, mScanCallback);
            } else {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
        }
    }

    @SuppressLint("NewApi")
    private void setCallbackForAPI21OrUp() {
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (BleUtil.isServiceFoundFromParcel(result.getScanRecord().getServiceUuids())) {
                    onControllerFound(result.getDevice(), result.getRssi());
                }
            }
        };
    }

    /**
     * Example: a device named "MelmeFenXK" at 66:77:88:99:AA:BB gives the address 66778899AABB,
     * the display name "MelmeFenXK-AABB" and the short name "XK". A null name becomes "", giving
     * "-AABB".
     */
    private void onControllerFound(BluetoothDevice device, int rssi) {
        String name = device.getName() == null ? "" : device.getName();
        String address = device.getAddress().replace(":", "");
        MelmeFenController controller = new MelmeFenController(device, name + "-" + address.substring(address.length() - 4),
                name.replace("MelmeFen", ""), "", "", "", rssi);
        if (db.isControllerConnectedBefore(device.getAddress())) {
            // Skips a controller that is already connected or already queued; the contains check
            // relies on MelmeFenController.equals, so repeated advertisements of one device are
            // queued once.
            if (XKGUtil.getController(device.getAddress()) == null && !AppGlobal.pairedControllerQueue.contains(controller)) {
                controller.setConnectionStatus(ConnectionStatus.Offline);
                AppGlobal.pairedControllerQueue.add(controller);
                // Returns at once if another controller is still loading; otherwise this
                // controller, or an earlier Offline one, is started.
                connectFirstOffline();
            }
        } else if (!AppGlobal.unpairedControllers.contains(controller)) {
            // The contains check keeps one list entry per controller, since the same device
            // advertises many times in one window.
            AppGlobal.unpairedControllers.add(controller);
        }
    }

    /**
     * Starts the first Offline controller of the queue; ManageServiceData connects the rest.
     */
    private void connectFirstOffline() {
        // Nothing starts while a connection is in progress or while there is no BluetoothLeService
        // instance to connect through.
        if (isLoading || AppGlobal.mBluetoothLeService == null) {
            return;
        }
        // Only the first Offline entry is started; setting it to Connecting keeps a later call
        // from picking it again.
        for (MelmeFenController controller : AppGlobal.pairedControllerQueue) {
            if (controller.getConnectionStatus() == ConnectionStatus.Offline) {
                isLoading = true;
                controller.setConnectionStatus(ConnectionStatus.Connecting);
                AppGlobal.mBluetoothLeService.connect(controller.getBluetoothDevice().getAddress());
                Log.i(TAG, "Reconnecting paired controller");
                break;
            }
        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Only disconnect, service discovery and data events are handled; connection success
        // itself is not listened to here.
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String deviceAddress = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
            // Every step below is keyed by the device address, so broadcasts without one are
            // ignored.
            if (deviceAddress == null) {
                return;
            }
            if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Starts the characteristic read chain for the queued controller whose address
                // matches the broadcast.
                for (MelmeFenController controller : AppGlobal.pairedControllerQueue) {
                    if (controller.getBluetoothDevice().getAddress().equals(deviceAddress)) {
                        manageServiceData.startCharRead(controller.getGatt());
                    }
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Incoming data goes to ManageServiceData with its address; that class continues
                // the read chain and clears isLoading.
                manageServiceData.manageData(deviceAddress, intent);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // On disconnect the controller leaves the connected list, its zones are marked
                // disconnected in the database, and Home refreshes both the adapter and the zones.
                MelmeFenController controller = XKGUtil.getController(deviceAddress);
                if (controller != null) {
                    AppGlobal.melmefenControllers.remove(controller);
                }
                db.disconnectZonesByDeviceAddress(deviceAddress);
                sendBroadcast(new Intent(Home.NOTIFY_ADAPTER_AND_ZONES));
            }
        }
    };
}
