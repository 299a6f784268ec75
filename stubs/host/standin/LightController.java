// Stand-in for the Bluetooth LE light controller (a device: not rebuilt). On Robolectric's Bluetooth shadows it
// advertises the controller service and its "MelmeFen..." name, answers connect and service discovery, answers
// reads of characteristics 01, 02, 03, 06, 07 and 0A from its own stored values, records every write (the 0009
// light frames; written names and settings are stored and read back) and answers RSSI reads.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import melmefen.xktitan.helper.MelmeFenController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LightController {
    public static final String SERVICE = "458A7133-0000-4E37-A4A4-5D8492586977";
    public static final String CONFIG = "01", NAME = "02", SETTING = "03", ZONE_1 = "06", ZONE_2 = "07", ZONE_3 = "0A", COMMAND = "09";

    public final BluetoothDevice device;
    /** Every frame written to characteristic 0009, in order. */
    public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());
    private final BluetoothGattService service;
    private BluetoothGatt gatt;
    private int rssi = -45;

    public LightController(String address, String advertisedName, String name, String[] zoneNames, boolean autoOff) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(advertisedName);
        service = new BluetoothGattService(uuid("00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        add(CONFIG, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{0, (byte) zoneNames.length});
        add(NAME, readWrite, name.getBytes(StandardCharsets.UTF_8));
        add(SETTING, readWrite, new byte[]{0, (byte) (autoOff ? 1 : 0)});
        String[] zoneChars = {ZONE_1, ZONE_2, ZONE_3};
        for (int i = 0; i < 3; i++) {
            add(zoneChars[i], readWrite, (i < zoneNames.length ? zoneNames[i] : "Zone " + (i + 1)).getBytes(StandardCharsets.UTF_8));
        }
        add(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, new byte[]{0});
        shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt newGatt) {
                gatt = newGatt;
                shadowOf(newGatt).addDiscoverableService(service);
                shadowOf(newGatt).setRssi(rssi);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        shadowOf(newGatt).notifyConnection(device.getAddress());
                    }
                });
            }
        });
    }

    /** The controller as the app stores it once paired, for runs that start with it paired before. */
    public MelmeFenController stored() {
        return new MelmeFenController(device, text(NAME), device.getName().replace("MelmeFen", ""), text(ZONE_1), text(ZONE_2), text(ZONE_3), rssi);
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static UUID uuid(String characteristic) {
        return UUID.fromString("458A7133-00" + characteristic + "-4E37-A4A4-5D8492586977");
    }

    private void add(String characteristic, int properties, byte[] value) {
        Stored c = new Stored(uuid(characteristic), properties);
        c.store(value);
        service.addCharacteristic(c);
    }

    /** The value the controller holds now, as read or last written. */
    public byte[] value(String characteristic) {
        return service.getCharacteristic(uuid(characteristic)).getValue();
    }

    public String text(String characteristic) {
        return new String(value(characteristic), StandardCharsets.UTF_8);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) shadowOf(gatt).setRssi(rssi);
    }

    /** Sends one advertisement to every running scan. */
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 1, 6}, 0, 3);
        byte[] service = new byte[16];
        UUID id = UUID.fromString(SERVICE);
        for (int i = 0; i < 8; i++) {
            service[i] = (byte) (id.getLeastSignificantBits() >>> (8 * i));
            service[8 + i] = (byte) (id.getMostSignificantBits() >>> (8 * i));
        }
        record.write(17);
        record.write(7);
        record.write(service, 0, 16);
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(9);
        record.write(name, 0, name.length);
        byte[] bytes = record.toByteArray();
        BluetoothAdapter adapter = adapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, bytes);
        }
        if (adapter.getBluetoothLeScanner() != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, System.nanoTime());
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The link drops, as when the vehicle drives away. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** A characteristic that keeps what the app writes to it; light frames are also logged. */
    private class Stored extends BluetoothGattCharacteristic {
        Stored(UUID uuid, int properties) {
            super(uuid, properties, 0);
        }

        void store(byte[] value) {
            super.setValue(value);
        }

        @Override
        public boolean setValue(byte[] value) {
            // Android's characteristic only holds the value it is given; here a value set on the
            // 0009 characteristic is also copied into commands, in order.
            if (getUuid().equals(uuid(COMMAND))) commands.add(value.clone());
            return super.setValue(value);
        }

        @Override
        public boolean setValue(String value) {
            return setValue(value.getBytes(StandardCharsets.UTF_8));
        }
    }
}
