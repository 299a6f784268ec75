/*
 * Groups a map Marker with connection state, light state and a device address string. All four
 * fields are public, so they can be changed directly as well as through the setters.
 */
package melmefen.xktitan.helper;

import com.google.android.gms.maps.model.Marker;

public class MapZoneInfo {
    public Marker marker;
    public boolean isConnected;
    public boolean isLightOn;
    public String deviceAddress;

    /**
     * Values are stored as passed, and a null marker or address is accepted.
     */
    public MapZoneInfo(Marker m, boolean isConnected, boolean isLightOn, String address) {
        this.marker = m;
        this.isConnected = isConnected;
        this.isLightOn = isLightOn;
        this.deviceAddress = address;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isLightOn() {
        return isLightOn;
    }

    public void setLightOn(boolean lightOn) {
        isLightOn = lightOn;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
