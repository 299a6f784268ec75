// Stand-in for Google Play services' LocationSettingsStates.
package com.google.android.gms.location;

/**
 * Holds only location usability; the real class also reports GPS, network and BLE states.
 */
public class LocationSettingsStates {
    private final boolean locationUsable;

    public LocationSettingsStates(boolean locationUsable) {
        this.locationUsable = locationUsable;
    }

    public boolean isLocationUsable() {
        return locationUsable;
    }
}
