/*
 * Shows a map with one marker per device location stored in the database, lets the user switch a
 * connected device's lights from its marker's info window, and keeps the Bluetooth and location
 * banners in step with system state. addZones rebuilds the markers from the database and the
 * shared controller list, filling the static zoneList in the same order as the locations list.
 * Clicking a connected marker's info window sets isOn and deviceAddress, then posts switchZone,
 * which updates the controller flags and stored zone brightness and sends the zones to the device.
 * onResume registers both receivers and connects the API client, and onPause undoes both, so the
 * two methods must stay paired.
 */
package melmefen.xktitan;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.controller_command_manager.SendBaseAnimation;
import melmefen.xktitan.helper.LastLocation;
import melmefen.xktitan.helper.MapZoneInfo;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.BluetoothChecker;
import melmefen.xktitan.util.LocationServiceChecker;
import melmefen.xktitan.util.MarkerCustomWindow;
import melmefen.xktitan.util.XKGUtil;

public class XKGMap extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
        View.OnClickListener {

    /**
     * Broadcast action that makes markerUpdateReceiver rebuild every marker through addZones.
     */
    public final static String UPDATE_ZONES = "UpdateZones";
    private final String TAG = XKGMap.class.getSimpleName();
    /**
     * The location request asks for updates every 10 s and accepts them as often as every 5 s.
     */
    private final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Request code passed to startResolutionForResult when the location settings check needs a
     * system dialog.
     */
    final int REQUEST_CHECK_SETTINGS = 100;
    /**
     * Static, so it is shared across instances; addZones refills it with one entry per element of
     * locations, in the same order.
     */
    public static List<MapZoneInfo> zoneList = new ArrayList<>();
    TextView turnOnBluetooth, turnOnLocation;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    protected Boolean mRequestingLocationUpdates;
    LocationSettingsRequest.Builder builder;
    XkTitanDB db;
    ImageView info, close;
    RelativeLayout infoLayout;
    SendBaseAnimation sendBaseAnimation;
    Handler handler;
    /**
     * isOn and deviceAddress are the inputs to switchZone, and onInfoWindowClick sets both before
     * posting it.
     */
    boolean isOn = false;
    String deviceAddress = null;
    /**
     * An instance of {@link GoogleMap}.
     */
    private GoogleMap mMap;
    /**
     * Holds the last locations read from the database; index i here pairs with index i in
     * zoneList.
     */
    List<LastLocation> locations = new ArrayList<>();
    /**
     * Applies isOn to the controller whose address equals deviceAddress, sets every stored zone of
     * that device to brightness 1 or 0, tells Home to refresh its adapter, and sends the zones to
     * the hardware only when a GATT connection exists.
     */
    private Runnable switchZone = new Runnable() {
        @Override
        public void run() {
            for (MelmeFenController controller : AppGlobal.melmefenControllers) {
                if (controller.getBluetoothDevice().getAddress().equals(deviceAddress)) {
                    controller.setEnableZone1(isOn);
                    controller.setEnableZone2(isOn);
                    controller.setEnableZone3(isOn);
                    // Only the first controller with a matching address is updated.
                    break;
                }
            }
            List<Zone> zones = db.getZones(deviceAddress);
            // If the device has no stored zones, nothing is saved, broadcast or sent.
            if (zones.size() != 0) {
                for (Zone z : zones) {
                    z.setBrightness(isOn ? 1f : 0f);
                    db.updateZone(z);
                }
                sendBroadcast(new Intent(Home.NOTIFY_ADAPTER));
                // All zones came from db.getZones(deviceAddress), so the first zone's address
                // stands for the whole list.
                BluetoothGatt gatt = XKGUtil.getBluetoothGatt(zones.get(0).getDeviceAddress());
                if (gatt != null) {
                    setZones(zones);
                }
            }
        }
    };
    private BroadcastReceiver markerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case UPDATE_ZONES:
                    addZones();
            }
        }
    };
    /**
     * Shows or hides the banners as Bluetooth state or location providers change.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra falls back to ERROR, which matches no case and leaves the banner
                // as it was.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        turnOnBluetooth.setVisibility(View.VISIBLE);
                        Log.i(TAG, "Bluetooth is off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        turnOnBluetooth.setVisibility(View.VISIBLE);
                        Log.i(TAG, "Bluetooth is turning off");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        turnOnBluetooth.setVisibility(View.GONE);
                        Log.i(TAG, "Bluetooth is on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        turnOnBluetooth.setVisibility(View.GONE);
                        Log.i(TAG, "Bluetooth is turning on");
                        break;
                }
            } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                // The location banner is hidden only when the network provider is on; GPS being on
                // is not enough.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    turnOnLocation.setVisibility(View.GONE);
                } else {
                    turnOnLocation.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xkmap);
        db = new XkTitanDB(this);
        sendBaseAnimation = new SendBaseAnimation();
        turnOnBluetooth = (TextView) findViewById(R.id.turnOnBluetooth);
        turnOnLocation = (TextView) findViewById(R.id.turnOnLocation);
        infoLayout = (RelativeLayout) findViewById(R.id.infoLayout);
        close = (ImageView) findViewById(R.id.close);
        info = (ImageView) findViewById(R.id.info);
        turnOnLocation.setTextColor(getResources().getColor(R.color.app_red));
        turnOnLocation.setOnClickListener(this);

        // onResume calls this again, and the null check in setUpMapIfNeeded keeps the map from
        // being set up twice.
        setUpMapIfNeeded();

        if (!BluetoothChecker.isBluetoothSupported()) {
            Toast.makeText(this, "Device doesn't support bluetooth", Toast.LENGTH_SHORT).show();
        } else if (BluetoothChecker.isBluetoothAvailable()) {
            turnOnBluetooth.setVisibility(View.GONE);
        } else {
            turnOnBluetooth.setVisibility(View.VISIBLE);
        }
        if (LocationServiceChecker.isLocationServiceEnabled(XKGMap.this)) {
            turnOnLocation.setVisibility(View.GONE);
        } else {
            turnOnLocation.setVisibility(View.VISIBLE);
        }
        mRequestingLocationUpdates = true;
        // Builds the client and also starts the location settings check, which can show a system
        // dialog.
        buildGoogleApiClient();
        handler = new Handler();
        close.setOnClickListener(this);
        info.setOnClickListener(this);

        // The info panel stays visible only the first time the map opens while the AppGlobal flag
        // is false; later openings hide it.
        if (!AppGlobal.isMapInfoDisplayed) {
            AppGlobal.isMapInfoDisplayed = true;
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        // Registered here and unregistered in onPause; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(markerUpdateReceiver, new IntentFilter(UPDATE_ZONES));
        registerReceiver(mReceiver, makeIntentFilter());
        try {
            // A successful connection calls onConnected, which moves the camera to the last known
            // location.
            mGoogleApiClient.connect();
            checkGooglePlayServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGoogleApiClient.disconnect();
        unregisterReceiver(markerUpdateReceiver);
        unregisterReceiver(mReceiver);
    }

    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * Returns true when Play services are available; otherwise it logs the error and shows the
     * platform error dialog with request code 1. onResume ignores the return value.
     */
    private boolean checkGooglePlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            String requestApi = GooglePlayServicesUtil.getErrorString(status);
            Log.e(TAG, requestApi);
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 1);
            dialog.show();
            return false;
        } else {
            String requestApi = GooglePlayServicesUtil.getErrorString(status);
            Log.i(TAG, requestApi);
            return true;
        }

    }

    /**
     * Sets up the map if it has not been obtained yet.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // getMap can return null while the map is not ready; in that case the next onResume
            // tries again.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Sets the info window adapter and listeners, adds the zone markers and enables the
     * my-location layer.
     * <p/>
     * This should only be called when we are sure that {@link #mMap} is not null.
     */
    private void setUpMap() {
        if (mMap != null) {
            // MarkerCustomWindow renders the info window content for every marker.
            mMap.setInfoWindowAdapter(new MarkerCustomWindow(this));
            mMap.setOnMarkerClickListener(this);
            mMap.setOnInfoWindowClickListener(this);
            // addZones calls mMap.clear, so markers are built only after the map exists.
            addZones();
            try {
                // Throws SecurityException when location permission is missing; the my-location
                // layer then stays off.
                mMap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the Google API client and checks the location settings.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
        builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    // Only the resolvable case is handled; when settings are already satisfied or
                    // cannot be changed, nothing happens.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(XKGMap.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Creates the location request with its intervals and priority.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // Low power priority favours coarse fixes, e.g. from the network provider, over GPS.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    /**
     * Adds a marker for each stored last location of a device.
     */
    private void addZones() {
        // Clearing both the static list and the map first means repeated calls do not leave
        // duplicate markers.
        zoneList.clear();
        mMap.clear();
        locations = db.getAllLocation();
        for (LastLocation ll : locations) {
            // A location counts as connected if any controller address matches it, and as lit if
            // any of that device's stored zones is not off according to XKGUtil.isZoneOff.
            boolean isLightsOn = false, isConnected = false;
            inner:
            for (MelmeFenController controller : AppGlobal.melmefenControllers) {
                if (controller.getBluetoothDevice().getAddress().equals(ll.getDeviceAddress())) {
                    isConnected = true;
                    List<Zone> zones = db.getZones(controller.getBluetoothDevice().getAddress());
                    if (zones.size() > 0) {
                        for (Zone z : zones) {
                            if (!XKGUtil.isZoneOff(z)) {
                                isLightsOn = true;
                                // The labelled break leaves the controller loop as soon as one lit
                                // zone is found.
                                break inner;
                            }
                        }
                    }
                    // A matching controller with no lit zones also ends the search, since
                    // addresses are matched one to one.
                    break;
                }
            }
            // Connected devices get the marker_pin_xk icon and parked ones get marker_pin_parked;
            // the snippet is the stored time as relative text, for example "5 minutes ago".
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(ll.getLocation())
                    .title(ll.getDeviceName())
                    .snippet(new PrettyTime().format(new Date(ll.getMillis())))
                    .icon(BitmapDescriptorFactory.fromResource(isConnected ? R.drawable.marker_pin_xk : R.drawable.marker_pin_parked)));
            // Appended in the same order as locations, which keeps the index pairing that
            // onMarkerClick relies on.
            zoneList.add(new MapZoneInfo(marker, isConnected, isLightsOn, ll.getDeviceAddress()));
        }
    }

    /**
     * Moves the camera to the last known location once connected.
     *
     * @param savedInstanceState
     */
    @Override
    public void onConnected(@Nullable Bundle savedInstanceState) {
        // getLastLocation can return null when there is no fix, or throw SecurityException without
        // permission; in both cases the camera stays where it is.
        Location mLastLocation = null;
        try {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (mLastLocation != null) {
            // Zoom level 18 shows a close, street-level view.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 18));
        }
        Log.i(TAG, "Location connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects straight away instead of waiting for the next onResume.
        mGoogleApiClient.connect();
        Log.i(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "Location connection failed");
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // cnt is the position of the matching entry in zoneList and is used as the index into
        // locations.
        int cnt = 0;
        for (MapZoneInfo z : zoneList) {
            if (z.marker.equals(marker)) {
                // Recomputes the relative time so the snippet shows the age at click time, not the
                // age when the markers were built.
                String str = new PrettyTime().format(new Date(locations.get(cnt).getMillis()));
                marker.setSnippet(str);
                z.marker.setSnippet(str);
                break;
            }
            cnt++;
        }
        // Returning false lets the map do its default action, centering the marker and opening its
        // info window.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        for (MapZoneInfo z : zoneList) {
            if (z.marker.equals(marker)) {
                // Connected markers toggle the lights. Example: isLightOn true gives isOn false,
                // the snippet changes to the connected text, and switchZone sets brightness 0.
                if (z.isConnected) {
                    isOn = !z.isLightOn;
                    z.isLightOn = isOn;
                    if (isOn) {
                        marker.setSnippet(getResources().getString(R.string.lights_on));
                    } else {
                        marker.setSnippet(getResources().getString(R.string.connected));
                    }
                    deviceAddress = z.deviceAddress;
                    // The handler was created on the main thread in onCreate, so switchZone runs
                    // on the UI thread after this click handler returns.
                    handler.post(switchZone);
                    // Hiding and showing the window again forces it to redraw with the new
                    // snippet.
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                } else {
                    // Disconnected markers open a directions view to the marker's position in the
                    // maps app; startActivity throws ActivityNotFoundException when that activity
                    // is not installed.
                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)",
                            marker.getPosition().latitude, marker.getPosition().longitude, "");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                }
                break;
            }
        }
    }

    /**
     * Sends the zones with a solid animation on the UI thread, since switchZone may post this from
     * a handler.
     */
    private void setZones(final List<Zone> zones) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendBaseAnimation.setZonesWithSolidAnimation(zones);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info:
                infoLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.close:
                infoLayout.setVisibility(View.GONE);
                break;
            case R.id.turnOnLocation:
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
        }
    }

}
