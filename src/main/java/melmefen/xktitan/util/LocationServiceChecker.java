package melmefen.xktitan.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * This helper class checks whether GPS or network location is enabled.
 */
public class LocationServiceChecker {
    /**
     * Check is location service available in the android devices
     *
     * @param context Context of activity.
     * @return Boolean value true or false;
     */
    public static boolean isLocationServiceEnabled(Context context) {

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Either GPS or network location is enough. The result is false only when both providers
        // are off.
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps_enabled || network_enabled;
    }
}
