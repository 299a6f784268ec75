package melmefen.xktitan;

import melmefen.xktitan.ble.BluetoothLeService;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Puts the host in the state a phone with Bluetooth and location on has, and clears the app's globals. */
public class Robo {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void phone() {
        // The app's static lists live as long as its process; each test is a fresh process
        melmefen.xktitan.util.LedAccessories.lightBars.clear();
        melmefen.xktitan.util.LedAccessories.others.clear();
        melmefen.xktitan.util.LedAccessories.initiateLightBars();
        melmefen.xktitan.util.LedAccessories.initiateOthers();
        AppGlobal.melmefenControllers.clear();
        AppGlobal.unpairedControllers.clear();
        AppGlobal.pairedControllerQueue.clear();
        AppGlobal.controlBasePatternses.clear();
        AppGlobal.mBluetoothLeService = null;
        // an earlier test's disconnect leaves a 20 s location timer that removes this controller
        AppGlobal.disconnectedController = null;
        AppGlobal.disconnectedDeviceAddress = null;
        melmefen.xktitan.ble.BleActivity.isLoading = false;
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not create bound services by itself: Android would create this one on bind
        Intent bind = new Intent(app(), BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app(), BluetoothLeService.class), service.onBind(bind));
    }

    /** Opens the screen the given one started last, as Android would. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    public static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        idle(100);
    }

    /** Runs the main looper and lets real timers run until the condition holds. */
    public static void waitFor(Callable<Boolean> condition, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
