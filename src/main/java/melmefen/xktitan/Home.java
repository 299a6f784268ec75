/*
 * Main screen with four action-bar tabs (Control, Preset, Music, More) and a locked side drawer
 * listing devices. Tab selection swaps in a fresh fragment. Broadcasts received while the activity
 * is resumed refresh the device list, update zones on the Control tab, or store RSSI values.
 * Opening the drawer starts a timer that reads RSSI one controller at a time. Each RSSI broadcast
 * for a known controller triggers the next read, until the snapshot list is empty. Unpairing
 * removes a controller from the shared AppGlobal list, then broadcasts so this screen, the map and
 * the music tab can refresh.
 */
package melmefen.xktitan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.adapter.ExpandableDeviceListAdapter;
import melmefen.xktitan.ble.BleActivity;
import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.connection.Proximity;
import melmefen.xktitan.controller_command_manager.SendBaseAnimation;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.tabs.Control;
import melmefen.xktitan.tabs.More;
import melmefen.xktitan.tabs.Music;
import melmefen.xktitan.tabs.Preset;
import melmefen.xktitan.util.BluetoothChecker;

public class Home extends BleActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String RSSI_UPDATED = "RssiUpdated";
    public final static String NOTIFY_ADAPTER = "NotifyAdapter";
    public final static String NOTIFY_ZONES = "NotifyZones";
    public static final String NOTIFY_ADAPTER_AND_ZONES = "NotifyAdapterZones";
    public static final String ZONE_SWITCH = "ZoneSwitch";
    public static final String DEVICE_LIST_REFRESHED = "DeviceListRefreshed";
    private final String TAG = Home.class.getSimpleName();
    private final int CONTROL = 0;
    private final int PRESET = 1;
    private final int MUSIC = 2;
    private final int MORE = 3;
    private final int TOTAL_TABS = 4;
    /**
     * Indexed by tab position, so the order must match the CONTROL, PRESET, MUSIC and MORE
     * constants.
     */
    private int[] icons = {R.drawable.control, R.drawable.preset, R.drawable.ic_tab_music, R.drawable.ic_tab_setting};
    private int[] icons_selected = {R.drawable.control_active, R.drawable.preset_active, R.drawable.ic_tab_music_active, R.drawable.ic_tab_setting_active};
    ExpandableListView deviceListView;
    ExpandableDeviceListAdapter adapter;
    DrawerLayout drawerLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays false while onCreate adds tabs, because adding a selected tab calls onTabSelected
     * before later tabs exist.
     */
    boolean isAllTabAdded = false;
    boolean isDrawerOpened = false;
    public ActionBar mActionBar;
    Fragment fragment = null;
    XkTitanDB db;
    SendBaseAnimation sendBaseAnimation;
    ActionBar.TabListener tabListener = new ActionBar.TabListener() {

        @Override
        public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Every tab switch closes the drawer, which also stops RSSI polling.
            closeDrawer();
            for (int i = 0; i < TOTAL_TABS; i++) {
                if (i == tab.getPosition()) {
                    tab.setIcon(icons_selected[i]);
                } else if (isAllTabAdded) {
                    mActionBar.getTabAt(i).setIcon(icons[i]);
                } else {
                    break;
                }
            }
            // A new fragment is created on every selection, and the tab position is used as its
            // tag.
            fragment = getTabFragment(tab.getPosition());
            ft.replace(R.id.container, fragment, String.valueOf(tab.getPosition()));
        }

        @Override
        public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

        }
    };
    BroadcastReceiver controllerBroadCastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case NOTIFY_ADAPTER_AND_ZONES:
                    stopRefresh();
                    notifyAdapter();
                    // The cast is safe only because the CONTROL index always maps to a Control
                    // fragment in getTabFragment.
                    if (mActionBar.getSelectedNavigationIndex() == CONTROL && fragment != null) {
                        ((Control) fragment).updateZones();
                    }
                    Log.i(TAG, "Adapter and markers notified");
                    break;
                case NOTIFY_ADAPTER:
                    stopRefresh();
                    notifyAdapter();
                    Log.i(TAG, "Adapter notified");
                    break;
                case RSSI_UPDATED:
                    String deviceAddress = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
                    int rssi = intent.getIntExtra(BluetoothLeService.RSSI, 0);
                    for (MelmeFenController controller : AppGlobal.melmefenControllers) {
                        // A match stores the RSSI and asks for the next controller's RSSI,
                        // chaining the reads started by the timer. The return skips the log below,
                        // so the log only runs when no controller matches.
                        if (controller.getBluetoothDevice().getAddress().equals(deviceAddress)) {
                            controller.setRssi(rssi);
                            readRssi();
                            return;
                        }
                    }
                    Log.i(TAG, "RSSI updated");
                    break;
                case ZONE_SWITCH:
                    if (mActionBar.getSelectedNavigationIndex() == CONTROL && fragment != null) {
                        ((Control) fragment).updateZones();
                    }
                    Log.i(TAG, "Zone switched");
                    break;
                case NOTIFY_ZONES:
                    break;
            }
        }
    };
    ReadRssiTimerTask readRssiTimerTask = null;
    Timer readRssiTimer = null;
    List<MelmeFenController> tempRssiCal = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        db = new XkTitanDB(Home.this);
        sendBaseAnimation = new SendBaseAnimation();

        //Get the action bar reference and switch it to tab navigation
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        //set the custom action bar view here
        setCustomActionBarView();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        deviceListView = (ExpandableListView) findViewById(R.id.deviceList);
        swipeRefreshLayout.setOnRefreshListener(this);
        //Disable swipe in drawer layout
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Defaults to the Control tab when the launching intent has no SELECTED_TAB extra.
        int dAdapterCurrentIndex = getIntent().getIntExtra(Proximity.SELECTED_TAB, 0);
        //Create the tabs here
        for (int tabIndex = 0; tabIndex < TOTAL_TABS; tabIndex++) {
            mActionBar.addTab
                    (mActionBar.newTab()
                            .setIcon(dAdapterCurrentIndex == tabIndex ? icons_selected[tabIndex] : icons[tabIndex])
                            .setTabListener(tabListener), tabIndex == dAdapterCurrentIndex);
        }
        isAllTabAdded = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is in the foreground, paired with the
        // unregister call in onPause.
        registerReceiver(controllerBroadCastReciever, makeControllerIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(controllerBroadCastReciever);
        // Polling also stops when the activity leaves the foreground, even if the drawer is still
        // open.
        stopRssiTimer();
    }

    @Override
    public void onBackPressed() {
        //Closes the navigation drawer when its visible
        if (isDrawerOpened) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes permission results on to the current tab fragment, which may have made the
        // request.
        if (fragment != null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * ===========================================================================================
     * Codes for drawable layout and expandable listview
     * ===========================================================================================
     */
    private void setCustomActionBarView() {
        mActionBar.setDisplayShowCustomEnabled(true);
        View rawCustomView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null, false);
        ImageView drawerIcon = (ImageView) rawCustomView.findViewById(R.id.drawerIcon);
        drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isDrawerOpened tracks the drawer state, because swiping is locked and the icon
                // or back button are the only ways to toggle it.
                if (!isDrawerOpened) {
                    isDrawerOpened = true;
                    notifyAdapter();
                    drawerLayout.openDrawer(swipeRefreshLayout);
                    // RSSI polling starts only when the device supports Bluetooth LE and the
                    // adapter is available.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && BluetoothChecker.isBluetoothAvailable()) {
                        startRssiTimer();
                    }
                } else {
                    closeDrawer();
                }
            }
        });
        mActionBar.setCustomView(rawCustomView);
    }

    public void notifyAdapter() {
        // Runs on the UI thread so it can be called from broadcast or timer threads. It builds a
        // new adapter over the shared controller lists instead of notifying the existing one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new ExpandableDeviceListAdapter(Home.this, AppGlobal.melmefenControllers, AppGlobal.unpairedControllers);
                deviceListView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Pulling to refresh starts a scan through BleActivity. The spinner is cleared later when
        // an adapter broadcast arrives, through stopRefresh, or when the drawer closes.
        startScanTimer();
    }

    private void stopRefresh() {
        // Waits 1000 ms before hiding the spinner, posted on the handler of the thread that calls
        // this method.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }

        }, 1000);
    }

    public void closeDrawer() {
        isDrawerOpened = false;
        stopRssiTimer();
        drawerLayout.closeDrawer(swipeRefreshLayout);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Any id outside 0 to 3 falls back to Control.
     */
    private Fragment getTabFragment(int id) {
        Fragment fragment;
        switch (id) {
            case CONTROL:
                fragment = new Control();
                break;
            case PRESET:
                fragment = new Preset();
                break;
            case MUSIC:
                fragment = new Music();
                break;
            case MORE:
                fragment = new More();
                break;
            default:
                fragment = new Control();
                break;
        }
        return fragment;
    }

    public void unpairDevice(MelmeFenController controller) {
        // The controller is removed only when the service exists, but all three broadcasts are
        // sent either way, so listeners still refresh.
        if (AppGlobal.mBluetoothLeService != null) {
            AppGlobal.melmefenControllers.remove(controller);
            Log.i(TAG, "unpairDevice : Controller removed from list");
        }
        sendBroadcast(new Intent(Home.NOTIFY_ADAPTER_AND_ZONES));
        sendBroadcast(new Intent(XKGMap.UPDATE_ZONES));
        sendBroadcast(new Intent(Music.MusicBroadCastReceiver).putExtra(Music.BROADCAST_ACTION, Music.UPDATE_ZONES));
    }

    public IntentFilter makeControllerIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_ADAPTER);
        intentFilter.addAction(NOTIFY_ZONES);
        intentFilter.addAction(NOTIFY_ADAPTER_AND_ZONES);
        intentFilter.addAction(RSSI_UPDATED);
        intentFilter.addAction(DEVICE_LIST_REFRESHED);
        intentFilter.addAction(ZONE_SWITCH);
        return intentFilter;
    }

    private void setSendBaseAnimation() {
        sendBaseAnimation.setZones(db.getZones());
    }

    private void startRssiTimer() {
        // Cancels any running timer first, so opening the drawer twice does not leave two timers
        // polling.
        stopRssiTimer();
        readRssiTimer = new Timer();
        readRssiTimerTask = new ReadRssiTimerTask();
        // Starts at once and repeats every 10 000 ms. Each run takes a new snapshot of the
        // controllers.
        readRssiTimer.schedule(readRssiTimerTask, 0, 10000);
    }

    private void stopRssiTimer() {
        // Both fields stay non-null after cancel, so later calls cancel them again, which does
        // nothing.
        if (readRssiTimer != null) {
            readRssiTimer.cancel();
            readRssiTimerTask.cancel();
        }
    }


    private class ReadRssiTimerTask extends TimerTask {
        @Override
        public void run() {
            // Copies the list so that removing entries while reading does not change
            // AppGlobal.melmefenControllers. Replacing the field also drops any reads left over
            // from the previous run. For example, with three controllers the first is read here
            // and the other two are read as each RSSI broadcast arrives.
            tempRssiCal = new ArrayList<>(AppGlobal.melmefenControllers);
            readRssi();
        }
    }

    private void readRssi() {
        try {
            // Reads one controller per call and removes it. An empty snapshot or a missing service
            // ends the chain.
            if (tempRssiCal.size() > 0 && AppGlobal.mBluetoothLeService != null) {
                AppGlobal.mBluetoothLeService.readRssiSignal(tempRssiCal.get(0).getGatt());
                tempRssiCal.remove(0);
            }
        } catch (Exception e) {
            // Failures are logged and the chain simply stops until the next timer run refills the
            // list.
            e.printStackTrace();
        }
    }
}
