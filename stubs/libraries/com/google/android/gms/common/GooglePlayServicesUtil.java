// Stand-in for Google Play services' GooglePlayServicesUtil: this host's stand-in services are always present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int status) {
        // Any code but SUCCESS reads SERVICE_MISSING here, while the real method names each status
        // code.
        return status == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_MISSING";
    }

    public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(getErrorString(status)).create();
    }
}
