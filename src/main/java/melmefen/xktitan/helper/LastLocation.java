/*
 * Records a time in milliseconds with a LatLng position, plus a device name, a device address and
 * a location flag that only the setters fill. millis and latLng are public as well as exposed
 * through getters, so direct writes and setter calls change the same state.
 */
package melmefen.xktitan.helper;

import com.google.android.gms.maps.model.LatLng;

public class LastLocation {
    /**
     * The empty constructor leaves millis at zero and latLng null, so getLocation can return null.
     */
    public long millis = 0;
    public LatLng latLng = null;
    String deviceName;
    String deviceAddress;
    boolean enableLocation = false;

    public LastLocation(long millis, LatLng latLng) {
        this.millis = millis;
        this.latLng = latLng;
    }

    public LastLocation() {
    }

    public long getMillis() {
        return millis;
    }

    public void setMillis(long millis) {
        this.millis = millis;
    }

    public LatLng getLocation() {
        return latLng;
    }

    public void setLocation(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public boolean isEnableLocation() {
        return enableLocation;
    }

    public void setEnableLocation(boolean enableLocation) {
        this.enableLocation = enableLocation;
    }
}
