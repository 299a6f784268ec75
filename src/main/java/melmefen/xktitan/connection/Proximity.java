/*
 * Scans for Bluetooth LE devices that advertise a recognised service and turns their signal
 * strength into a 0 to 100 progress shown on ProximityView while circle and arrow animations run.
 * onResume registers the receivers, schedules the animation timers and starts a scan. Scan
 * callbacks feed manageRSSI, which keeps a short list of readings per address in deviceRssiMap.
 * Each second CalculateRssiTimerTask averages those lists, and connectDeviceAfter3Sec picks a
 * device after three seconds. Progress 100 stops the scan, switches the UI to the paired state and
 * binds BluetoothLeService, whose connection callback queues a controller and connects to it.
 * Flags such as isConected, isBusy and progress are plain fields shared by the UI thread, the scan
 * callbacks and several Timer threads.
 */
package melmefen.xktitan.connection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.R;
import melmefen.xktitan.XKEnum.ConnectionStatus;
import melmefen.xktitan.ble.BleUtil;
import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.ble.ManageServiceData;
import melmefen.xktitan.graphics.ProximityView;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.util.BluetoothChecker;
import melmefen.xktitan.util.BluetoothDialog;
import melmefen.xktitan.util.DeviceRssiMap;
import melmefen.xktitan.util.LocationServiceChecker;

/**
 * Handles clicks on the cancel and done buttons itself; onViewCreated registers it as their
 * listener.
 */
public class Proximity extends Fragment implements View.OnClickListener {
	
	/**
	 * This view shows the detection of the controller continuously if it is not connected.
	 * It shows the strength of signal as %.
	 */
	
	public static final String SELECTED_TAB = "SelectedTab";
	/**
	 * When true, only the device whose address equals the DEVICE_ADDRESS argument feeds RSSI
	 * readings, and cancel finishes the activity instead of opening ConnectionCancel.
	 */
	public static final String PAIR_GIVEN_DEVICE = "PairGivenDevice";
	/**
	 * Both scan callbacks call equals on this value when PAIR_GIVEN_DEVICE is true, so a non-null
	 * address is required in that mode.
	 */
	public static final String DEVICE_ADDRESS = "DeviceAddress";

	private final String TAG = Proximity.class.getSimpleName();
	/**
	 * Passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	public final int REQUEST_LOCATION_SERVICE = 111;
	
	XkTitanDB db;
	ProximityView proximityView;
	View arrowView;
	TextView turnOnBluetooth, cancel, done;
	int actionBarHeight;
	float center;
	TextView deviceConnected, pairing;
	ImageView imgConnected;
	Animation fadeIn, fadeOut, arrowAnimation;
	LinearLayout infoLayout;
	
	/**
	 * maxRad is read from ProximityView on the first circle tick. cnt is the current circle step
	 * and wraps to 0 once it reaches maxRad.
	 */
	int maxRad = 0, cnt = 0;
	boolean isTimerStarted = false, isPairGivenController = false;
	String deviceAddressToPair = null;
	int selectedTab;
	Timer circleTimer = null, arrowTimer = null;
	AnimateTask animateTask = null;
	AnimateTaskArrow animateArrowTask = null;

	/**
	 * onActivityResult reacts only to this request code combined with RESULT_OK.
	 */
	private final static int REQUEST_ENABLE_BT = 1;
	private static final long SCAN_PERIOD = 1000;
	private ScanSettings settings;
	private List<ScanFilter> filters;
	private BluetoothLeScanner mLEScanner;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;
	private Handler mHandler;
	
	/**
	 * Keeps the turn-on-Bluetooth prompt in step with the adapter state and restarts scanning when
	 * the adapter comes on.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			 final String action = intent.getAction();
		      
		        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
		        	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		            switch(state){
		            case BluetoothAdapter.STATE_OFF:
		            	turnOnBluetooth.setVisibility(View.VISIBLE);
		            	System.out.println("Bluetooth is off");
		                break;
		            case BluetoothAdapter.STATE_TURNING_OFF:
		            	turnOnBluetooth.setVisibility(View.VISIBLE);
		            	System.out.println("Bluetooth is turning off");
		                break;
		            case BluetoothAdapter.STATE_ON:
		            	// Calling onResume again re-registers the receivers, restarts the
		            	// animation timers and starts a new scan now that the adapter is usable.
		            	onResume();
		            	turnOnBluetooth.setVisibility(View.GONE);
		            	System.out.println("Bluetooth is on");
		                break;
		            case BluetoothAdapter.STATE_TURNING_ON:
		            	turnOnBluetooth.setVisibility(View.GONE);
		            	System.out.println("Bluetooth is turning on");
		                break;
		            }
		        }
		}
	};
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.proximity, container, false);
		proximityView = (ProximityView) view.findViewById(R.id.proxomityView);
		turnOnBluetooth = (TextView) view.findViewById(R.id.turnOnBluetooth);
		cancel = (TextView) view.findViewById(R.id.cancel);
		done = (TextView) view.findViewById(R.id.done);
		deviceConnected = (TextView) view.findViewById(R.id.deviceConnected);
		infoLayout = (LinearLayout) view.findViewById(R.id.infoLayout);
		pairing = (TextView) view.findViewById(R.id.pairing);
		imgConnected = (ImageView) view.findViewById(R.id.imgConnected);
		db = new XkTitanDB(getActivity());
		
		// Arguments are optional. Without them pair-given mode stays off, selectedTab stays 0 and
		// no address is set.
		Bundle bundle = getArguments();
		if (bundle != null) {
			isPairGivenController = bundle.getBoolean(PAIR_GIVEN_DEVICE);
			selectedTab = bundle.getInt(SELECTED_TAB);
			deviceAddressToPair = bundle.getString(DEVICE_ADDRESS);
			Log.i(TAG, "Pair given device");
		}
		
		//Use this check to determine whether BLE is supported on the device. 
		//Then you can selectively disable BLE-related features.
		setBLE();

		// The API 21 scan callback is built only here, so on older versions mScanCallback stays
		// null and scanLeDevice uses the legacy startLeScan path.
		if (Build.VERSION.SDK_INT >= 21) {
			setCallbackForAPI21OrUp();
		}
		
		// Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog asking the user to turn on Bluetooth.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			// The dialog only informs the user; its OK button dismisses it without changing the
			// adapter state.
			showEnableBluetoothDialog();
		}
		
		// On API 23 and higher, BLE scan results need the location service and the coarse location
		// permission. The permission answer arrives in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= 23) {
		    // Marshmallow+
			
			if(!LocationServiceChecker.isLocationServiceEnabled(getActivity())) {
				showEnableLocationDialog();
			}
			
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_SERVICE);
			}
		}
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		cancel.setOnClickListener(this);
		done.setOnClickListener(this);
		// Both calls need the views bound in onCreateView. getTopBarHeight positions the circle,
		// and loadAnimation loads the fades that resetUI uses.
		getTopBarHeight();
		loadAnimation();
	}
	
	public void showEnableBluetoothDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		
		builder.setTitle(R.string.bluetooth_is_off);
		builder.setMessage(R.string.turn_on_bluetooth);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog bluetoothDialog = builder.create();
		bluetoothDialog.show();
	}
	
	private void showEnableLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		
		builder.setTitle(R.string.location_service_is_off);
		builder.setMessage("Please turn on the location service");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Opens the system location settings so the user can switch the service on.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		
		AlertDialog locationDialog = builder.create();
		locationDialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Build.VERSION.SDK_INT >= 23) {
			switch (requestCode) {
		        case REQUEST_LOCATION_SERVICE: {
		            // A grant calls onResume so scanning starts with the new permission; a denial
		            // or an empty result changes nothing.
		            if (grantResults.length > 0
		                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            	onResume();
		            }
		            break;
			    }
			}
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		
		// Each receiver registered here is unregistered in onPause, which keeps the registrations
		// paired across the lifecycle.
		IntentFilter mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		getActivity().registerReceiver(mReceiver, mFilter);
		
		//Start circle animation
		
		scheduleTimers();
				
		getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		getActivity().registerReceiver(proximityReceiver, makeProximityIntentFilter());
		
		// The scanner, the balanced settings and the empty filter list are rebuilt on every
		// resume. An empty filter list applies no system-side filtering, so service matching
		// happens in the callbacks.
		if (Build.VERSION.SDK_INT >= 21 && mBluetoothAdapter != null) {
			mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
			filters = new ArrayList<ScanFilter>();
		}
		
		// A scan starts only when the device has the BLE feature and BluetoothChecker reports
		// Bluetooth available.
		if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			if (BluetoothChecker.isBluetoothAvailable()) {
				scanLeDevice(true);
			}
		}
		
	}

	@Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // User chose to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {                   
			turnOnBluetooth.setVisibility(View.GONE);
			// The mScanning check prevents a second scan start while a scan is already flagged as
			// running.
			if (!mScanning && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				scanLeDevice(true);
			}
					
        }
    }
	
	@Override
	public void onPause () {
		super.onPause();
		// These three unregisters mirror the registrations in onResume.
		getActivity().unregisterReceiver(mReceiver);
		getActivity().unregisterReceiver(mGattUpdateReceiver);
		getActivity().unregisterReceiver(proximityReceiver);
		// onResume starts these again
		stopProximityTimers();
		// Stops the scan and the one-second RSSI averaging timer, so no readings are processed
		// while paused.
		scanLeDevice(false);
		if (calculateRssiTimer != null) {
			calculateRssiTimer.cancel();
		}
	}
	
	/**
	 * Cancels both animation timers and their tasks. The null checks cover calls made before
	 * scheduleTimers has run.
	 */
	private void stopProximityTimers() {
		if (circleTimer != null) {
			circleTimer.cancel();
		}
		if (animateTask != null) {
			animateTask.cancel();
		}
		if (arrowTimer != null) {
			arrowTimer.cancel();
		}
		if (animateArrowTask != null) {
			animateArrowTask.cancel();
		}
	}
	
	/**
	 * Sets the animation to UI elements
	 */
	private void loadAnimation() {
		//Load the animation file(anim/xml)
		fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		arrowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.arrow_animation);
	}
	
	/**
	 * Starts timers to perform repetitive animation of the circle and the arrow.
	 */
	private void scheduleTimers() {
		// onResume can run again without a pause, when Bluetooth is switched on
		stopProximityTimers();
		//Timer to animate the circles in the view
		circleTimer = new Timer();
		// Circle ticks begin after 1000 ms and repeat every 4 ms. The arrow animation first runs
		// at 2000 ms and then every 3000 ms.
		arrowTimer = new Timer();
		// New TimerTask objects are needed each time because a TimerTask that was scheduled or
		// cancelled cannot be scheduled again.
		animateTask = new AnimateTask();
		animateArrowTask = new AnimateTaskArrow();
		
		// schedule the circle timer
		circleTimer.schedule(animateTask, 1000, 4);
		// schedule the arrow animation timer
		arrowTimer.schedule(animateArrowTask, 2000, 3000);
	}
	
	/**
	 * Runs on the Timer thread and posts each circle step to the UI thread. For example, with
	 * maxRad 200, cnt runs 0..200 and then restarts, so one sweep takes 201 ticks, about 0.8 s at
	 * 4 ms.
	 */
	private class AnimateTask extends TimerTask {
		public void run() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (maxRad == 0) {
							//Get the borders of the circle in screen 
							maxRad = proximityView.getMaxRadius();
						}
						// Circle animation done from center to the border.
						proximityView.animateCircle(cnt);
						//Increase counter, restarting from the center once maxRad is reached
						cnt = cnt >= maxRad ? 0 : cnt + 1;
					}
				});
			} else {
				// Once the fragment is detached there is no activity to post to, so the circle
				// timer stops itself.
				circleTimer.cancel();
			}
		}
	}

	/**
	 * Restarts the arrow animation on the UI thread at each tick. It does nothing while detached
	 * and is stopped by stopProximityTimers.
	 */
	private class AnimateTaskArrow extends TimerTask {
		public void run() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						arrowView = proximityView.getArrow();
						arrowView.startAnimation(arrowAnimation);
					}
				});
			}
		}
	}
	
	/**
	 * Retrieves ActionBar height in pixels. Used to determine the center point of the ActionBar.
	 */
	private void getTopBarHeight() {
		// Reads the theme's actionBarSize as pixels and falls back to 0 when the attribute is
		// missing. For example, 112 px gives a circle centre at 112 * 1.7 = 190.4.
		actionBarHeight = (int) getActivity().getTheme().obtainStyledAttributes( new int [] { android.R.attr.actionBarSize }).getDimension(0, 0);
		
		center = actionBarHeight * 1.7f;

		proximityView.setCircleY(center);
	
	}
	
	/**
	 * Posts to the UI thread because done can also be reached from AnimationCompleteTimerTask on a
	 * Timer thread.
	 */
	private void done() {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				showLawsAndUsageDialog();
			}
		});
	}
	
	private void showLawsAndUsageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

		builder.setTitle("Legal Notice");
		builder.setMessage("Please check applicable laws if lights are used on a local, state, or federal roadway.\n\nDo not operate the app while driving.");
		builder.setPositiveButton("I understand", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				exit();
			}
		});
		
		AlertDialog lawsUsage = builder.create();
		lawsUsage.setCancelable(false);
		lawsUsage.show();
	}
	
	private void exit() {
		isDone = true;

	
		// Stops the scan, the BLE timers and the animation timers before leaving, so none of them
		// fire against a finished activity.
		if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			scanLeDevice(false);
		}
		stopBleTimers();
		stopProximityTimers();
		
		Intent intent = new Intent(getActivity(), Home.class);
		// CLEAR_TOP removes any activities above an existing Home in the task; the selected tab is
		// passed back to Home.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(SELECTED_TAB, selectedTab);
		startActivity(intent);
		
		getActivity().finish();
	}

	@Override
	public void onClick(View arg0) {
		// The transaction is created on every click but committed only for cancel outside
		// pair-given mode.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		switch (arg0.getId()) {
		case R.id.done:
			done();
			break;
		case R.id.cancel:
			// Pair-given mode simply closes the host activity. Otherwise ConnectionCancel replaces
			// this fragment in R.id.container, and the back stack entry lets back return here.
			if(isPairGivenController) {
				getActivity().finish();
			} else {
				fragmentTransaction.replace(R.id.container, new ConnectionCancel());
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Devices seen during scanning, each added only once by equals. onServiceConnected later looks
	 * up the chosen address in this list.
	 */
	List<BluetoothDevice> scannedDevices = null;
	Timer scanTimer = null, animationCompleteTimer = null, animationTimer = null;
	ScanTimerTask scanTimerTask = null;
	AnimationTimerTask animationTimerTask = null;
	AnimationCompleteTimerTask animationCompleteTimerTask = null;
	ManageServiceData manageServiceData;
	
	/**
	 * pkgCnt counts scan callbacks since the last scan start. setProgress keeps progress clamped
	 * to 0..100.
	 */
	int pkgCnt = 0, progressVal = 0, progress = 0;
	/**
	 * isConected stops further averaging once a device is chosen or a GATT connection is reported.
	 * isAnimationCompleted gates exitProximity.
	 */
	boolean isConected = false, isDone = false, isAnimationCompleted = false;
	
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Legacy scan callback used below API 21; it applies the same service and address checks as
	 * mScanCallback.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            
            // Parses the service UUIDs from the raw advertisement bytes; devices without a
            // recognised service are ignored.
            if (BleUtil.isServiceFound(BleUtil.parseUuids(scanRecord))) {				
            	
        		if(isPairGivenController) {
	        			if(deviceAddressToPair.equals(device.getAddress())) {
	        				manageRSSI(rssi, device);
	        			}
        		} else {
        			manageRSSI(rssi, device);
        		}
			}
        }
    };

	/**
	 * Stays null below API 21, and scanLeDevice skips the new scanner when it is null.
	 */
	ScanCallback mScanCallback = null;
	
	/**
	 * Maps each device address to its recent RSSI readings. manageRSSI writes it;
	 * CalculateRssiTimerTask and connectDeviceAfter3Sec read it.
	 */
	DeviceRssiMap deviceRssiMap = new DeviceRssiMap(); 
	
	/**
	 * isBusy makes manageRSSI drop a reading that arrives while another is being stored. isCal
	 * skips an averaging pass while the previous one is still running.
	 */
	boolean isBusy = false, isCal = false;
	
	/**
	 * Address chosen by the averaging task or the three-second fallback; onServiceConnected
	 * connects to it.
	 */
	String deviceToConnect = null;
	/**
	 * Called through run() rather than start(), so the body runs synchronously on the calling
	 * thread. It cancels the RSSI averaging timer and clears both references.
	 */
	private Thread stopTimers = new Thread(new Runnable() {
		
		@Override
		public void run() {
			if (calculateRssiTimer != null) {
				calculateRssiTimer.cancel();
				calculateRssiTimerTask.cancel();
				calculateRssiTimer = null;
				calculateRssiTimerTask = null;
				Log.i(TAG, "Calculate Rssi timer stops");
			}
			
		}
	});
	
	/**
	 * Creates the service-data handler, the device list and mHandler. Because this runs in
	 * onCreateView, mHandler is bound to the main thread's looper.
	 */
	private void setBLE () {
		manageServiceData = new ManageServiceData(getActivity());
		scannedDevices = new ArrayList<BluetoothDevice>();
		
		mHandler = new Handler();
		
		if (!BluetoothChecker.isBluetoothSupported()) {
			new BluetoothDialog(getActivity()).showBluetoothNotAvailableDialog();
		} else {
			if (BluetoothChecker.isBluetoothAvailable()) {
				// Shows the turn-on prompt only when Bluetooth is supported but not currently
				// available.
				turnOnBluetooth.setVisibility(View.GONE);
			} else {
				turnOnBluetooth.setVisibility(View.VISIBLE);
			}
		}			
		
//		Use this check to determine whether BLE is supported on the device. 
//		Then you can selectively disable BLE-related features.
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			new BluetoothDialog(getActivity()).showBLENotAvailableDialog();
		}
		
		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null on hardware without Bluetooth; later code checks for null before
        // using it.
        mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
			new BluetoothDialog(getActivity()).showBluetoothNotAvailableDialog();
        }
	}
	
	/**
	 * The four BluetoothLeService actions handled by mGattUpdateReceiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
	
	/**
	 * A broadcast with this action reaches proximityReceiver, which calls exitProximity.
	 */
	public final static String ACTION_EXIT_PROXIMITY = "Exit";
	private static IntentFilter makeProximityIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_EXIT_PROXIMITY);
        return intentFilter;
    }
	
	/**
	 * Circle-fill step used by AnimationTimerTask, raised by one every 20 ms until it reaches 100.
	 */
	int value = 0;	

	/**
	 * Starts or Stops scanning a Bluetooth Device
	 * 
	 * @param enable
	 */
	@SuppressLint("NewApi")
	private void scanLeDevice(boolean enable) {
		// Starting a scan resets the callback count and clears the RSSI map, so averages use only
		// readings from this scan, then restarts the averaging timer.
		if (enable) {
			pkgCnt = 0;
			deviceRssiMap.clear();

			startRssiTimer();

			// Below API 21 the adapter's legacy scan is used. From API 21 the BluetoothLeScanner
			// runs only when mScanCallback exists.
			if (Build.VERSION.SDK_INT < 21) {
				mScanning = true;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				if (mScanCallback != null) {
					mLEScanner.startScan(filters, settings, mScanCallback);
				}
			}

            // One-shot fallback that runs connectDeviceAfter3Sec on a Timer thread 3000 ms after
            // each scan start. The Timer is not kept in a field, so nothing else cancels it.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    connectDeviceAfter3Sec();
                }
            }, 3000);
        }
 else {
            // Stopping clears mScanning and stops whichever scan API matches the SDK level, with
            // null checks for an adapter or scanner that was never obtained.
            mScanning = false;
            if (Build.VERSION.SDK_INT < 21) {
				if (mBluetoothAdapter != null) {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			} else {
				if (mLEScanner != null) {
					mLEScanner.stopScan(mScanCallback);
				}
			}
			Log.i(TAG, "Scan stops");

		}		
	}
	
	@SuppressLint("NewApi")
	private void startScan () {
        // Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(new Runnable() {
            @SuppressLint("NewApi")
			@Override
            public void run() {
            	if (mBluetoothAdapter != null) {
					Log.i(TAG, "Rescan stopped");
					mScanning = false;

					if (Build.VERSION.SDK_INT < 21) {
						if (mBluetoothAdapter != null) {
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
						}
					} else {
						if (mScanCallback != null) {
							mLEScanner.stopScan(mScanCallback);
						}
					}
				}				            }
        }, 45);

        // Only below API 21 does the restart call startLeScan.
        if (!mScanning) {
			Log.i(TAG, "Rescan started");
			mScanning = true;
			if (mBluetoothAdapter != null) {
				if (Build.VERSION.SDK_INT < 21) {
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				}
			} else {
				if (mScanCallback != null) {
					mLEScanner.startScan(filters, settings, mScanCallback);
				}
			}
            
        }
	}
	
	@SuppressLint("NewApi")
	private void setCallbackForAPI21OrUp () {
		// API 21+ counterpart of mLeScanCallback: it checks the advertised service UUIDs and, in
		// pair-given mode, the device address before passing the RSSI on.
		mScanCallback = new ScanCallback() {
		    @Override
		    public void onScanResult(int callbackType, ScanResult result) {

				if (BleUtil.isServiceFoundFromParcel(result.getScanRecord().getServiceUuids())) {
					
					if(isPairGivenController) {
						if(deviceAddressToPair.equals(result.getDevice().getAddress())) {
							manageRSSI(result.getRssi(), result.getDevice());
						}
					} else {
						manageRSSI(result.getRssi(), result.getDevice());
					}
				}
		    }

		    @Override
		    public void onBatchScanResults(List<ScanResult> results) {
		        // Batch results are only logged and never reach manageRSSI.
		        for (ScanResult sr : results) {
		            Log.i("ScanResult - Results", sr.toString());
		        }
		    }

		    @Override
		    public void onScanFailed(int errorCode) {
		        Log.e("Scan Failed", "Error Code: " + errorCode);
		    }
		};
	}
	
	/**
	 * Counts the callback, records the device, and appends the reading to that address's list.
	 * Once a list holds more than 20 readings, the oldest is dropped before the new one is added.
	 * For example, at size 21 one reading is removed and one added, so lists never exceed 21
	 * readings.
	 */
	private void manageRSSI(int rssi, BluetoothDevice device) {
		
		pkgCnt++;
		
		// Add device to the list if it does not contain already
		if (!scannedDevices.contains(device)) {
			scannedDevices.add(device);
		}
		
		// A reading that arrives while another is being stored is dropped rather than queued.
		if (!isBusy) {
			isBusy = true;
			
			// Checks if the RSSI map already holds readings for the scanned device
			if (deviceRssiMap.containsKey(device.getAddress())) {
				Set<Map.Entry<String, List<Integer>>> set = deviceRssiMap.entrySet();
				
				if (set == null) {
					isBusy = false;
					Log.i(TAG, "manageRSSI : Set is null");
					return;
				}
				
				// Walks every entry to find the one whose key equals this address, then trims and
				// appends to that list.
				for(Map.Entry<String, List<Integer>> map : set) {

					if (map.getKey().equals(device.getAddress())) {
						if (map.getValue().size() > 20) {
							map.getValue().remove(0);
						}
						map.getValue().add(rssi); // add rssi value to the list
					}
				}
			} else {
				// The first reading is wrapped in a new ArrayList because the fixed-size list from
				// Arrays.asList would reject the later add calls.
				deviceRssiMap.put(device.getAddress(), new ArrayList<Integer>(Arrays.asList(rssi)));
			}
			
			isBusy = false;	
		}
	}
	
	Timer calculateRssiTimer;
	CalculateRssiTimerTask calculateRssiTimerTask;
	
	/**
	 * Cancels any earlier averaging timer, then runs a new CalculateRssiTimerTask after 1000 ms
	 * and every 1000 ms after that.
	 */
	public void startRssiTimer() {
		if (calculateRssiTimer != null) {
			calculateRssiTimer.cancel();
		}
		calculateRssiTimer = new Timer();
		calculateRssiTimerTask = new CalculateRssiTimerTask();
		calculateRssiTimer.schedule(calculateRssiTimerTask, 1000, 1000);
	}
	
	/**
	 * Averages each device's readings once a second and converts the result into connection
	 * progress, choosing a device once its average is strong enough.
	 */
	private class CalculateRssiTimerTask extends TimerTask {

		@Override
		public void run() {
			
			// A pass is skipped while the previous one is still running or once a device has been
			// chosen.
			if (!isCal && !isConected) {
				isCal = true;
				
				Set<Map.Entry<String, List<Integer>>> set = deviceRssiMap.entrySet();
				
				if (set == null) {
					isCal = false;
					Log.i(TAG, "CalculateRssiTimerTask : Set is null");
					return;
				}
				
				// Iterates through each map values and calculates average
				for(Map.Entry<String, List<Integer>> map : set) {
					int sum = 0;
					int average = 0;

					// Works on a copy, so readings appended by manageRSSI during the pass do not
					// change the list being summed.
					List<Integer> list = new ArrayList<Integer>(map.getValue());
					
					// Devices with fewer than 20 readings are skipped
					if (list.size() < 20) {
						isCal = false;
						continue;
					}
					
					// Calculates the average
					for (int i : list) {
						sum += i;
					}
					// Integer division truncates toward zero. For example, a sum of -1101 over 21
					// readings gives -52 rather than -52.43.
					average = sum / list.size();
					int length = map.getKey().length();
					// Logs only the last five characters of the address, so keys must be at least
					// five characters long.
					Log.i(TAG, map.getKey().substring(length - 5, length) +  " Average : " + average);
					
					// Checks whether average RSSI value is at least -55
					if (average >= -55) {
						// Later entries in the same pass that also reach -55 overwrite
						// deviceToConnect, while weaker ones stop changing progress because of the
						// isConected check.
						isConected = true;
						deviceToConnect = map.getKey();
						
						if (scanTimer != null && scanTimerTask != null) {
							scanTimer.cancel();
							scanTimerTask.cancel();
						}
						progress = 100;
						// Progress 100 makes setProgress reset the UI, stop scanning and bind the
						// BLE service on the UI thread.
						setProgress();
						
						// This cancels the timer that is running this task, so the current pass
						// finishes but no further passes run.
						if (!stopTimers.isAlive()) {
							stopTimers.run();
						}
						Log.i("RSSI" ,"Device connected");

					} else {
						// Maps an average between -55 and -100 onto 100..0 percent
						if (!isConected) {
							int value = Math.abs(average);
							// For example, an average of -70 gives value 70 and progress 100 - (15
							// * 100 / 45) = 67. At -100 progress is 0, and anything weaker goes
							// below 0 and is clamped by setProgress.
							progress = 100 - ((value - 55) * 100 / 45);
							setProgress();
							
							Log.i("RSSI" ,"Device not connected");
						}
					}
					
				}
				
				isCal = false;
			}
		}
		
	}
	
	/**
	 * Runs 3 s after a scan start. With an empty map it only logs. Otherwise it looks at the first
	 * entry in the map's iteration order: with 20 or more readings it leaves the decision to
	 * CalculateRssiTimerTask, and with fewer it chooses that device whatever its signal strength.
	 */
	private void connectDeviceAfter3Sec () {
		if (deviceRssiMap.size() == 0) {
			Log.i(TAG, "No device found");
		} else {
			Set<Map.Entry<String, List<Integer>>> set = deviceRssiMap.entrySet();
			Iterator<Map.Entry<String, List<Integer>>> iterator = set.iterator();
			
			if (iterator.hasNext()) {
				Map.Entry<String, List<Integer>> map = iterator.next();
				List<Integer> list = map.getValue();
				
				// A device with 20 or more readings is left to CalculateRssiTimerTask
				if (list.size() >= 20) {
					return;
				}
				deviceToConnect = map.getKey();
			}
			
			if (scanTimer != null && scanTimerTask != null) {
				scanTimer.cancel();
				scanTimerTask.cancel();
			}
			// Marking the device as connected stops the averaging passes before progress is forced
			// to 100.
			isConected = true;
			
			progress = 100;
			setProgress();
			
			if (!stopTimers.isAlive()) {
				stopTimers.run();
			}
			Log.i(TAG, "Device connected");

		}
	
	}
		
		
	/**
	 * Each run triggers one short rescan burst through startScan; scanTimer and this task are
	 * cancelled wherever a device is chosen.
	 */
	private class ScanTimerTask extends TimerTask {

		@Override
		public void run() {
			startScan();
		}
		
	}
	
	/**
	 * Clamps progress to 0..100 and then posts the update, since callers run on Timer threads. The
	 * posted runnable reads the field when it runs, not when it was posted.
	 */
	public void setProgress() {
		if (progress < 0) {
			progress = 0;
		}
		if (progress > 100) {
			progress = 100;
		}
		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// When progress reaches 100, the UI switches to the paired state, the scan
					// stops and the BLE service is bound, in that order.
					proximityView.setConnectionProgress(progress);
					if (progress == 100) {
						resetUI();
						scanLeDevice(false);
						startBleService();	
					}
				}
			});
		}
	}
	
	/**
	 * Fades out the info area, shows the connected text and image, disables cancel and enables
	 * done. When called from the UI thread, runOnUiThread runs the body at once.
	 */
	private void resetUI() {		
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					infoLayout.startAnimation(fadeOut);
					infoLayout.setVisibility(View.GONE);
					
					deviceConnected.setVisibility(View.VISIBLE);
					deviceConnected.startAnimation(fadeIn);
					
					imgConnected.setVisibility(View.VISIBLE);
					imgConnected.startAnimation(fadeIn);
					
					cancel.setAlpha(0.4f);
					cancel.setEnabled(false);
					
					done.setAlpha(1);
					done.setEnabled(true);
					
					pairing.setText(getResources().getString(R.string.paired));
				
					
					// Starts the circle completion animation 500 ms later from a Timer thread,
					// after the fades have begun.
					new Timer().schedule(new TimerTask() {
						
						@Override
						public void run() {
							animateUiAfterConnection();
						}
					}, 500);
				}
			});
		}
	}
	
	/**
	 * Ticks every 20 ms, so filling value from 0 to 100 takes about 101 ticks, roughly 2 s.
	 */
	private void animateUiAfterConnection() {
		//Starts the animations of the percentage text and the circle
		animationTimer = new Timer();
		animationTimerTask = new AnimationTimerTask();
		animationTimer.schedule(animationTimerTask, 0, 20);
	}
	
	/**
	 * Each timer and its task are assigned together, so a non-null timer is paired with a task
	 * that can be cancelled with it.
	 */
	private void stopBleTimers() {
		if (scanTimer != null) {
			scanTimer.cancel();
			scanTimerTask.cancel();
		}
		if (animationTimer != null) {
			animationTimer.cancel();
			animationTimerTask.cancel();
		}
		if (calculateRssiTimer != null) {
			calculateRssiTimer.cancel();
			calculateRssiTimerTask.cancel();
		}
		if (animationCompleteTimer != null) {
			animationCompleteTimer.cancel();
			animationCompleteTimerTask.cancel();
		}
		Log.i(TAG, "BLE timer stops");
	}
	
	/**
	 * Advances the circle fill by one step per tick. At 100 it marks the animation complete,
	 * cancels itself and sets isAnimationCompleted, which exitProximity waits on.
	 */
	private class AnimationTimerTask extends TimerTask {

		@Override
		public void run() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						if (value >= 100) {
							proximityView.connectionAnimationCompleted();
							
							if (animationTimer != null && animationTimerTask != null) {
								animationTimer.cancel();
								animationTimerTask.cancel();
								animationTimer = null;
								animationTimerTask = null;
								isAnimationCompleted = true;
							}
						} else {
							value++;
							proximityView.setCircleValue(value);
						}
						
					}
				});
			}
			
		}
		
	}
	
	/**
	 * Binds with the application context, so the binding does not depend on this activity.
	 * BIND_AUTO_CREATE creates the service if needed, and the connection itself starts in
	 * mServiceConnection. The loop then logs scanned device names and stops at the first null
	 * entry.
	 */
	private void startBleService() {
		
		Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		getActivity().getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE); // Device connect() called from mServiceConnection 
		
		for (BluetoothDevice scanDeviceType : scannedDevices) {
			if (scanDeviceType == null) {
				break;
			}
			if (scanDeviceType.getName() != null) {
				Log.i("Device type", scanDeviceType.getName());
			}
		}
		
	}
	
	// Code to manage BLE Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is also stored in AppGlobal so other screens can reach the same
            // instance.
            AppGlobal.mBluetoothLeService = mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
			// In pair-given mode the address from the arguments replaces any RSSI-based choice.
			if(isPairGivenController) {
				deviceToConnect = deviceAddressToPair;
			}
            // Connects to the chosen device once the service is bound.
            if (deviceToConnect != null) {
            	// Queues the matching scanned device as a controller in CONNECTING state
            	for(BluetoothDevice device : scannedDevices) {
        			// Builds display names from the matched device. For example, an address like
        			// 00:11:22:33:44:55 loses its colons and keeps "4455", so uniqueName becomes
        			// name + "-4455". controllerName is the name with "MelmeFen" removed.
        			if(device.getAddress().equals(deviceToConnect)) {
        				String name = device.getName() == null ? "" : device.getName();
        				String address = device.getAddress().replace(":", "");
        				int length = address.length();
        				String add = address.substring(length - 4, length);
						String uniqueName = name == null ? add : name + "-" + add;
						String controllerName = name == null ? "" : name.replace("MelmeFen", "");
						
        				MelmeFenController melmeFenController = new MelmeFenController(device, uniqueName, controllerName, "", "", "", -45);
        				melmeFenController.setConnectionStatus(ConnectionStatus.Connecting);
        				AppGlobal.pairedControllerQueue.add(melmeFenController);
        				Log.i(TAG, "Controller added to queue in CONNECTING state");
        			}
        		}
            	// connect runs only if the service reference has been stored.
            	if (AppGlobal.mBluetoothLeService != null) {
            		mBluetoothLeService.connect(deviceToConnect);
				}
            	
            	Log.e(TAG, "Device connect called");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    
    /**
     * Handles various events fired by the Service. ACTION_GATT_CONNECTED: connected
     * to a GATT server. ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services. ACTION_DATA_AVAILABLE:
     * received data from the device. This can be a result of read or notification operations.
     */
	public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		
		// Receives the service's broadcasts, which carry the device address as an extra, and
		// routes them by action.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String deviceAddress = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
			
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // A GATT connection stops further RSSI averaging passes.
                isConected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            	// On disconnect, the first controller with the matching address is removed from
            	// AppGlobal.melmefenControllers. The loop stops right after the removal, so it
            	// never continues over the changed collection.
            	isConected = false;
            	
            	for(MelmeFenController controller : AppGlobal.melmefenControllers) {
            		if(controller.getBluetoothDevice().getAddress().equals(deviceAddress)) {
            			AppGlobal.melmefenControllers.remove(controller);
            			Log.i(TAG, "ACTION_GATT_DISCONNECTED : Controller removed from list");
            			break;
            		}
            	}
            	// Asks Home to refresh its adapter and zones after the list has changed.
            	getActivity().sendBroadcast(new Intent(Home.NOTIFY_ADAPTER_AND_ZONES));
            	Log.i(TAG, "Adpter and markers notified");
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            	if(deviceAddress != null) {
            		// Starts a characteristic read on the GATT of every queued controller whose
            		// address matches the one in the broadcast.
            		for(MelmeFenController controller : AppGlobal.pairedControllerQueue) {
            			if(controller.getBluetoothDevice().getAddress().equals(deviceAddress)) {
            				manageServiceData.startCharRead(controller.getGatt());
            			}
            		}
            	}
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
            	if(deviceAddress != null) {
            		// Incoming data is handed to ManageServiceData together with its device
            		// address.
            		manageServiceData.manageData(deviceAddress, intent);
            	}
            }
		}
	};
	
	/**
	 * Leaves at once if the circle animation has finished. Otherwise it polls every 100 ms until
	 * isAnimationCompleted is set.
	 */
	public void exitProximity() {
		if (isAnimationCompleted) {
			done();
		} else {
			animationCompleteTimer = new Timer();
			animationCompleteTimerTask = new AnimationCompleteTimerTask();
			animationCompleteTimer.schedule(animationCompleteTimerTask, 0, 100);
		}
	}
	
	private class AnimationCompleteTimerTask extends TimerTask {

		@Override
		public void run() {
			// The poll cancels its own timer before calling done, so done runs only once.
			if (isAnimationCompleted) {
				animationCompleteTimer.cancel();
				animationCompleteTimerTask.cancel();
				done();
			}
		}
		
	}
	
	/**
	 * Listens for ACTION_EXIT_PROXIMITY while the fragment is resumed and starts the exit
	 * sequence.
	 */
	private BroadcastReceiver proximityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if (action.equals(ACTION_EXIT_PROXIMITY)) {
				exitProximity();
			}
		}
	};
}
