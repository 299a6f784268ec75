// Stand-in for Google Play services' ConnectionResult (not served; the real one needs the Play services app on a device).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
