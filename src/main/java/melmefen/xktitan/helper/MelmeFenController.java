/*
 * Holds what the app keeps about one Bluetooth controller: the BluetoothDevice and its
 * BluetoothGatt handle, display names for the controller and up to three zones, zone image paths,
 * per-zone enable flags, option flags, two signal-strength values and a connection status.
 * Identity rests only on the device's hardware address, which both equals and hashCode read, so
 * instances match in sets and maps by device whatever their other fields hold.
 */
package melmefen.xktitan.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import melmefen.xktitan.XKEnum.ConnectionStatus;

public class MelmeFenController {

    String controllerName = "";
    String controllerType = "";
    String zone1Name = "";
    String zone2Name = "";
    String zone3Name = "";
    /**
     * No constructor sets the image paths, so each stays an empty string until its setter is
     * called.
     */
    String zone1ImgPath = "";
    String zone2ImgPath = "";
    String zone3ImgPath = "";
    boolean isAutoOff = false;
    boolean isFindMyVehicle = false;
    /**
     * Zones 1 and 2 start enabled and zone 3 disabled, and no constructor changes these, so a new
     * instance reports zone 3 off until setEnableZone3(true).
     */
    boolean enableZone1 = true;
    boolean enableZone2 = true;
    boolean enableZone3 = false;
    /**
     * Both readings start at 0; only the first constructor takes an RSSI, and avgRSSI changes only
     * through its setter.
     */
    int avgRSSI = 0;
    int rssi = 0;
    /**
     * Every new instance, copies included, starts Offline; only setConnectionStatus moves it.
     */
    ConnectionStatus connectionStatus = ConnectionStatus.Offline;

    BluetoothDevice bluetoothDevice;
    BluetoothGatt gatt;

    /**
     * Builds an entry that carries a signal reading but no connection: gatt stays null and
     * isFindMyVehicle false until set.
     */
    public MelmeFenController(BluetoothDevice bluetoothDevice, String controllerName, String controllerType,
                            String zone1Name, String zone2Name, String zone3Name, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.controllerName = controllerName;
        this.controllerType = controllerType;
        this.zone1Name = zone1Name;
        this.zone2Name = zone2Name;
        this.zone3Name = zone3Name;
        this.rssi = rssi;
    }

    /**
     * Builds an entry with a GATT handle and the find-my-vehicle flag; rssi and avgRSSI stay 0
     * here.
     */
    public MelmeFenController(BluetoothDevice bluetoothDevice, String controllerName, String controllerType,
                            String zone1Name, String zone2Name, String zone3Name, boolean isFindMyVehicle,
                            BluetoothGatt gatt) {
        this.bluetoothDevice = bluetoothDevice;
        this.controllerName = controllerName;
        this.controllerType = controllerType;
        this.zone1Name = zone1Name;
        this.zone2Name = zone2Name;
        this.zone3Name = zone3Name;
        this.isFindMyVehicle = isFindMyVehicle;
        this.gatt = gatt;
    }

    /**
     * Copies the device, GATT handle, names and find-my-vehicle flag by reference only. Image
     * paths, enable flags, auto-off, both RSSI values and the status are not copied and fall back
     * to their field defaults, so a copy of a connected entry reads Offline with zone 3 disabled.
     */
    public MelmeFenController(MelmeFenController controller) {
        this.bluetoothDevice = controller.bluetoothDevice;
        this.controllerName = controller.controllerName;
        this.controllerType = controller.controllerType;
        this.zone1Name = controller.zone1Name;
        this.zone2Name = controller.zone2Name;
        this.zone3Name = controller.zone3Name;
        this.isFindMyVehicle = controller.isFindMyVehicle;
        this.gatt = controller.gatt;
    }

    /**
     * Two entries are equal when their devices report the same address; every other field is
     * ignored. A null or non-controller argument gives false, but both this entry's device and the
     * other's must be non-null, since getAddress is called on each.
     */
    @Override
    public boolean equals(Object o) {

        return o instanceof MelmeFenController && (o) != null ? bluetoothDevice.getAddress().equals(((MelmeFenController)o).bluetoothDevice.getAddress()) : false;
    }

    /**
     * Hashes the same address that equals compares, so equal entries land in the same bucket; it
     * also needs a non-null device.
     */
    @Override
    public int hashCode() {
        return bluetoothDevice.getAddress().hashCode();
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getControllerType() {
        return controllerType;
    }

    public void setControllerType(String controllerType) {
        this.controllerType = controllerType;
    }

    public String getZone1Name() {
        return zone1Name;
    }

    public void setZone1Name(String zone1Name) {
        this.zone1Name = zone1Name;
    }

    public String getZone2Name() {
        return zone2Name;
    }

    public void setZone2Name(String zone2Name) {
        this.zone2Name = zone2Name;
    }

    public String getZone3Name() {
        return zone3Name;
    }

    public void setZone3Name(String zone3Name) {
        this.zone3Name = zone3Name;
    }

    public String getZone1ImgPath() {
        return zone1ImgPath;
    }

    public void setZone1ImgPath(String zone1ImgPath) {
        this.zone1ImgPath = zone1ImgPath;
    }

    public String getZone2ImgPath() {
        return zone2ImgPath;
    }

    public void setZone2ImgPath(String zone2ImgPath) {
        this.zone2ImgPath = zone2ImgPath;
    }

    public String getZone3ImgPath() {
        return zone3ImgPath;
    }

    public void setZone3ImgPath(String zone3ImgPath) {
        this.zone3ImgPath = zone3ImgPath;
    }

    public boolean isEnableZone3() {
        return enableZone3;
    }

    public void setEnableZone3(boolean enableZone3) {
        this.enableZone3 = enableZone3;
    }

    public boolean isAutoOff() {
        return isAutoOff;
    }

    public void setAutoOff(boolean autoOff) {
        isAutoOff = autoOff;
    }

    public boolean isFindMyVehicle() {
        return isFindMyVehicle;
    }

    public void setFindMyVehicle(boolean findMyVehicle) {
        isFindMyVehicle = findMyVehicle;
    }

    public int getAvgRSSI() {
        return avgRSSI;
    }

    public void setAvgRSSI(int avgRSSI) {
        this.avgRSSI = avgRSSI;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isEnableZone1() {
        return enableZone1;
    }

    public void setEnableZone1(boolean enableZone1) {
        this.enableZone1 = enableZone1;
    }

    public boolean isEnableZone2() {
        return enableZone2;
    }

    public void setEnableZone2(boolean enableZone2) {
        this.enableZone2 = enableZone2;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
}
