package melmefen.xktitan.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.XKEnum.ConnectionStatus;
import melmefen.xktitan.XKGMap;
import melmefen.xktitan.controller_command_manager.AnimationPayloadManager;
import melmefen.xktitan.controller_command_manager.ColorPayloadManager;
import melmefen.xktitan.controller_command_manager.MonoColorPayloadManager;
import melmefen.xktitan.helper.LastLocation;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.util.LocationServiceChecker;

/******************************************************************
 * Service for managing connections of XKTitan devices,
 * reading and writing of GATT characteristics and receive GATT notifications
 *
 * ****************************************************************/
public class BluetoothLeService extends Service implements LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Every comment in this class is a single-line Log call under this tag.
	 */
	private static final String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Assigned only in onBind, and the location code passes it to the location checker and the
	 * Google API client builder, so it stays null until a client has bound.
	 */
	Context context;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	/*	Actions and broadcasting strings for receiver	 */
	public final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "EXTRA_DATA";
	public final static String BYTE_DATA = "BYTE_DATA";
	public final static String ACTION_CHAR_WRITE = "ACTION_CHAR_WRITE";
	public final static String CONTROLLER_INFO_CHANGED = "ControllerInfoChanged";
	public final  static  String DEVICE_ADDRESS = "DEVICE_ADDRESS";
	public final  static  String SETTING_CHANGED = "SettingChanged";
	public final  static  String CHARACTERISTIC_UUID = "CHARACTERISTIC_UUID";
	public final  static  String RSSI = "RSSI";

	/*	GATT callbacks object 	*/

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Only the connected and disconnected states are handled; connecting and disconnecting
		// states produce no broadcast. The status argument is not consulted.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = ACTION_GATT_CONNECTED;
				// Runs before ACTION_GATT_CONNECTED goes out, so receivers already see the
				// controller as Initializing with its gatt attached.
				initializeController(gatt);
				broadcastUpdate(gatt, intentAction);
				Log.i(TAG, "Connected to GATT server.");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Snapshot of the controller list, taken before the find-my-vehicle check because
				// that check searches this copy and setMostAccurateLocation later removes the
				// controller from the live list and clears this copy.
				// A window still open for another controller ends first and saves that one's best fix
				if (isLocationUpdateContinue) stopLocationUpdates();
				AppGlobal.tempControllersBeforeUpdate = new ArrayList<>(AppGlobal.melmefenControllers);
				startLocationUpdateFor20Seconds(gatt.getDevice().getAddress());
				intentAction = ACTION_GATT_DISCONNECTED;
				broadcastUpdate(gatt, intentAction);
				Log.i(TAG, "Disconnected from GATT server.");
			}
		}

		// A failed discovery is only logged, so listeners waiting for
		// ACTION_GATT_SERVICES_DISCOVERED never hear about it.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(gatt,ACTION_GATT_SERVICES_DISCOVERED );
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		// Reads that end with any other status are dropped without a broadcast.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate_CharReadOrChanged(gatt, ACTION_DATA_AVAILABLE, characteristic);
			}
		}

		// Notifications carry no status and are forwarded as ACTION_DATA_AVAILABLE, the same
		// action as reads, so receivers cannot tell the two apart by action.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			broadcastUpdate_CharReadOrChanged(gatt, ACTION_DATA_AVAILABLE, characteristic);
		}

		// Only successful writes reach broadcastCharWriteUpdate, which then filters further by
		// characteristic.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "Characteristic write success");
				broadcastCharWriteUpdate(gatt, characteristic);
			} else {
				Log.i(TAG, "Characteristic write failed");
			}
		}

		// A failed RSSI read sends no broadcast.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i(TAG, "Read remote RSSI success : " + rssi);
				broadcastRssiUpdate(gatt, rssi);
			} else {
				Log.i(TAG, "Read remote RSSI falied");
			}
		}
	};

	/****************************************************************
	 * INNER CLASS
	 *****************************************************************/
	public class LocalBinder extends Binder {
		/**
		 * Returns the service instance itself, so this binder only works for clients in the same
		 * process.
		 */
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/****************************************************************
	 * BINDER
	 *****************************************************************/
	private final IBinder mBinder = new LocalBinder();

	/****************************************************************
	 * Marks the paired controller with the connected device's address
	 * as initializing and starts service discovery on it.
	 ****************************************************************/
	private void initializeController(BluetoothGatt mBluetoothGatt) {
		BluetoothDevice device = mBluetoothGatt.getDevice();
		// Only controllers already in pairedControllerQueue are updated; a connection from an
		// address not in the queue gets no gatt and no service discovery. The loop does not stop
		// at the first match, so each controller with this address is updated and triggers its own
		// discovery call.
		for (MelmeFenController controller : AppGlobal.pairedControllerQueue) {
			if (controller.getBluetoothDevice().getAddress().equals(device.getAddress())) {
				controller.setConnectionStatus(ConnectionStatus.Initializing);
				controller.setGatt(mBluetoothGatt);
				controller.setBluetoothDevice(device);
				// The controller type is taken from the device's advertised name.
				controller.setControllerType(device.getName());
				discoverServices(mBluetoothGatt);
			}
		}
		Log.i(TAG, "Controller initializing...");
	}

	/****************************************************************
	 * INITIALIZE LIFE CYCLE
	 *
	 ****************************************************************/
	@Override
	public IBinder onBind(Intent intent) {
		context = this;
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closes the GATT of every controller in melmefenControllers, not only the ones the
		// unbinding client used; those gatt objects cannot be reused afterwards.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// The manager is cached after the first success, but the adapter is fetched again on every
		// call. Returns false if either one cannot be obtained.
		boolean isInitialized = true;
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			isInitialized = false;
		}

		return isInitialized;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address The Bluetooth device address of the destination device.
	 * @return The new {@code BluetoothGatt}, or null if the connection could not be initiated.
	 * The connection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public BluetoothGatt connect(final String address) {
		// Returns null when the adapter is not initialised or the address is null. Each call
		// creates a new BluetoothGatt; it is stored on the controller only once the connected
		// callback reaches initializeController.
		BluetoothGatt mBluetoothGatt = null;
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
		} else {
			final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if (device == null) {
				Log.w(TAG, "Device not found.  Unable to connect.");
			} else {
				// We want to directly connect to the device, so we are setting the autoConnect
				// parameter to false.
				mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
				Log.d(TAG, "Trying to create a new connection.");
			}
		}
		return mBluetoothGatt;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect(BluetoothGatt mBluetoothGatt) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			mBluetoothGatt.disconnect();
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		// Gatt references stay on the controllers after closing.
		BluetoothGatt mBluetoothGatt;
		for (MelmeFenController controller : AppGlobal.melmefenControllers) {
			mBluetoothGatt = controller.getGatt();
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
			}
		}
	}

	/****************************************************************
	 * WRITE CHARACTERISTIC
	 *
	 * @param charWrite
	 ****************************************************************/
	public synchronized void manageWriteChar(String charKey, String charWrite, BluetoothGatt mBluetoothGatt) {
		// Nothing to write without an active connection
		if (mBluetoothGatt == null) {
			return;
		}

		// charKey must be the UUID string of a characteristic inside the controller service;
		// UUID.fromString throws on malformed text. Returns silently when services have not been
		// discovered yet.
		BluetoothGattService gattService = getControllerService(mBluetoothGatt);
		if (gattService != null) {
			UUID writeUUID = UUID.fromString(charKey);
			BluetoothGattCharacteristic bleGattCharacteristic = gattService.getCharacteristic(writeUUID);
			// The String is stored as its bytes. The write type is left as it is on the
			// characteristic, unlike the byte[] overload, which forces no-response.
			bleGattCharacteristic.setValue(charWrite);
			writeCharacteristic(bleGattCharacteristic, mBluetoothGatt);
		}
	}

	/****************************************************************
	 * WRITE COLORS
	 *
	 * @param colors - is rgb integer value(int)
	 * @param zones  - is representing the zone type
	 ****************************************************************/
	public synchronized void writeColors(int colors, byte zones, BluetoothGatt mBluetoothGatt) {
		// A new payload manager is built per call and writes back through this service.
		ColorPayloadManager colorPayloadManager = new ColorPayloadManager(this);
		colorPayloadManager.manageColorPayload(colors, zones, mBluetoothGatt);
	}

	public synchronized void writeMonoColors(int color, byte zone, BluetoothGatt mBluetoothGatt) {
		MonoColorPayloadManager monoColorPayloadManager = new MonoColorPayloadManager(this);
		monoColorPayloadManager.manageColorPayload(color, zone, mBluetoothGatt);
	}

	/****************************************************************
	 * WRITE ANIMATIONS
	 ****************************************************************/
	public synchronized void writeBaseAnimation(byte zone, List<Short> payLoads, BluetoothGatt mBluetoothGatt) {
		// Header is zone, command, on flag; for ZONE_ALL this gives [0x07, 0x05, 0xFF]. It is
		// wrapped in an ArrayList because Arrays.asList on its own is fixed-size.
		List<Byte> headers = new ArrayList<>(Arrays.asList(
				new Byte[]{zone, LedContants.SET_ANIMATION, LedContants.ANIMATION_ON}));
		AnimationPayloadManager payLoadObj = new AnimationPayloadManager(this, mBluetoothGatt);
		payLoadObj.managePayload(headers, payLoads);
	}

	/****************************************************************
	 * SET DEFAULT ANIMATIONS
	 *
	 * @param headers  is the List<Byte> of header bytes
	 * @param payLoads is integer List<Short> value type
	 ****************************************************************/
	public synchronized void setDefaultAnimation(List<Byte> headers, List<Short> payLoads, BluetoothGatt mBluetoothGatt) {
		// Headers are passed through exactly as the caller built them.
		AnimationPayloadManager payLoadObj = new AnimationPayloadManager(this, mBluetoothGatt);
		payLoadObj.managePayload(headers, payLoads);
	}

	/****************************************************************
	 * WRITE CUSTOM ANIMATIONS
	 *
	 * @param zone     is byte value
	 * @param payLoads is integer List<Short> value type
	 ****************************************************************/
	public synchronized void setRGBAnimation(byte zone, List<Short> payLoads, BluetoothGatt mBluetoothGatt) {
		// Builds the same header as writeBaseAnimation.
		List<Byte> headers = new ArrayList<>(Arrays.asList(
				new Byte[]{zone, LedContants.SET_ANIMATION, LedContants.ANIMATION_ON}));
		AnimationPayloadManager payLoadObj = new AnimationPayloadManager(this, mBluetoothGatt);
		payLoadObj.managePayload(headers, payLoads);
	}

	/****************************************************************
	 * SET STOP ANIMATION
	 *
	 * @param zone is byte value
	 ****************************************************************/
	public synchronized void stopAnimation(byte zone, BluetoothGatt mBluetoothGatt) {
		// Unlike the on-headers, this command starts with an extra 0 byte; for BOTH_ZONE it is
		// {0x00, 0x03, 0x05, 0x00}. It is written directly, without a payload manager.
		byte headers[] = new byte[]{0, zone, LedContants.SET_ANIMATION, LedContants.ANIMATION_OFF};
		String charKey = MelmeFenGattAttributes.ZONE_COMMAND;
		// Writes to this characteristic are not in broadcastCharWriteUpdate's list, so a stop
		// produces no CONTROLLER_INFO_CHANGED.
		manageWriteChar(charKey, headers, mBluetoothGatt);
	}

	/****************************************************************
	 * WRITE CHARACTERISTIC
	 *
	 * @param charWrite
	 ****************************************************************/
	public synchronized void manageWriteChar(String charKey, byte[] charWrite, BluetoothGatt mBluetoothGatt) {
		// Nothing to write without an active connection
		if (mBluetoothGatt == null) {
			return;
		}

		BluetoothGattService gattService = getControllerService(mBluetoothGatt);
		if (gattService != null) {
			UUID writeUUID = UUID.fromString(charKey);
			BluetoothGattCharacteristic bleGattCharacteristic = gattService.getCharacteristic(writeUUID);
			bleGattCharacteristic.setValue(charWrite);
			// The write type stays set on the service's characteristic object, so later String
			// writes to the same characteristic also go out without response.
			bleGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			writeCharacteristic(bleGattCharacteristic, mBluetoothGatt);
		}
	}

	/**
	 * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to write to.
	 */
	public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGatt mBluetoothGatt) {
		// Otherwise returns the platform result, which is false when the request could not be
		// started. synchronized only serialises the calls into BluetoothGatt; the write itself
		// completes later in onCharacteristicWrite.
		if (mBluetoothGatt == null) {
			return false;
		}
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/****************************************************************
	 * READ CHARACTERISTIC
	 *
	 * @param readChar - characteristic UUID(String)
	 ****************************************************************/
	public synchronized void manageReadChracteristic(String readChar, BluetoothGatt mBluetoothGatt) {
		// Nothing to read without an active connection
		if (mBluetoothGatt == null) {
			return;
		}
		// Look up the characteristic to read
		BluetoothGattService gattService = getControllerService(mBluetoothGatt);
		if (gattService != null) {
			UUID readUUID = UUID.fromString(readChar);
			BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(readUUID);
			if (gattChar != null) {
				// A characteristic that is both readable and notifying gets a read request and
				// then notification registration, in that order.
				int charProp = gattChar.getProperties();
				if ((charProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
					readCharacteristic(gattChar, mBluetoothGatt);
				}

				if ((charProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					// This only registers with Android for local delivery; no descriptor write is
					// made here.
					setCharacteristicNotification(gattChar, true, mBluetoothGatt);
				}
			}
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic The characteristic to read from.
	 */
	public synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGatt mBluetoothGatt) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	/****************************************************************
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 * @param enabled        If true, enable notification.  False otherwise.
	 ****************************************************************/
	public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, BluetoothGatt mBluetoothGatt) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		}
	}

	/****************************************************************
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 ****************************************************************/
	public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt mBluetoothGatt) {
		// Returns null without a gatt, and an empty list until discovery has completed.
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	/****************************************************************
	 * BROADCAST
	 *
	 * @param action
	 ****************************************************************/
	private void broadcastUpdate(BluetoothGatt mBluetoothGatt, final String action) {
		// Every state broadcast carries the device address so receivers can tell which controller
		// it concerns; the gatt must be non-null.
		Intent intent = new Intent(action);
		intent.putExtra(DEVICE_ADDRESS, mBluetoothGatt.getDevice().getAddress());
		sendBroadcast(intent);
	}

	public void broadcastRssiUpdate(BluetoothGatt mBluetoothGatt, int rssi) {
		Intent intent = new Intent(Home.RSSI_UPDATED);
		intent.putExtra(DEVICE_ADDRESS, mBluetoothGatt.getDevice().getAddress());
		intent.putExtra(RSSI, rssi);
		sendBroadcast(intent);
	}

	@SuppressLint("DefaultLocale")
	private void broadcastCharWriteUpdate(BluetoothGatt mBluetoothGatt, final BluetoothGattCharacteristic characteristic) {
		// UUID.toString is lower-case, hence the upper-casing before matching. Only writes to
		// these six characteristics produce CONTROLLER_INFO_CHANGED.
		switch (characteristic.getUuid().toString().toUpperCase()) {
			case MelmeFenGattAttributes.CONTROLLER_NAME:
			case MelmeFenGattAttributes.ZONE_1_NAME:
			case MelmeFenGattAttributes.ZONE_2_NAME:
			case MelmeFenGattAttributes.ZONE_3_NAME:
			case MelmeFenGattAttributes.SETTING:
			case MelmeFenGattAttributes.TIME_CHARACTERISTIC:

				Intent intent = new Intent(CONTROLLER_INFO_CHANGED);
				intent.putExtra(DEVICE_ADDRESS, mBluetoothGatt.getDevice().getAddress());
				intent.putExtra(CHARACTERISTIC_UUID, characteristic.getUuid().toString().toUpperCase());
				sendBroadcast(intent);
				break;
		}
	}

	/****************************************************************
	 * BROADCAST with data
	 *
	 * @param action
	 * @param characteristic
	 ****************************************************************/
	@SuppressLint("DefaultLocale")
	private void broadcastUpdate_CharReadOrChanged(BluetoothGatt mBluetoothGatt, final String action, final BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action);
		final byte[] data = characteristic.getValue();
		// Null or empty values produce no broadcast at all.
		if (data != null && data.length > 0) {
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			// EXTRA_DATA decodes the bytes as text with the default charset, while BYTE_DATA keeps
			// the raw bytes.
			intent.putExtra(EXTRA_DATA, new String(data));
			intent.putExtra(DEVICE_ADDRESS, mBluetoothGatt.getDevice().getAddress());
			intent.putExtra(BYTE_DATA, data);
			intent.putExtra(CHARACTERISTIC_UUID, characteristic.getUuid().toString().toUpperCase());
			sendBroadcast(intent);
		}
	}

	/****************************************************************
	 * SERVICE
	 *
	 * @param mBluetoothGatt
	 ****************************************************************/
	public void discoverServices(BluetoothGatt mBluetoothGatt) {
		if (mBluetoothGatt != null) {
			// The logged value is false when discovery could not be started; no retry follows.
			Log.i(TAG, "Attempting to start service discovery : " + mBluetoothGatt.discoverServices());
		}
	}

	@SuppressLint("DefaultLocale")
	public BluetoothGattService getControllerService(BluetoothGatt mBluetoothGatt) {
		// Return null if no active connections
		if (mBluetoothGatt == null) {
			return null;
		}

		// Get Controller gatt service
		BluetoothGattService service_controller = mBluetoothGatt.getService(UUID.fromString(MelmeFenGattAttributes.CONTROLLER_SERVICE.toUpperCase()));

		// Return null if service not available
		if (service_controller == null) {
			return null;
		}

		return service_controller;
	}

	public void readRssiSignal(BluetoothGatt mBluetoothGatt) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readRemoteRssi();
		}
	}

	/****************************************************************************
	 * 								LOCATION
	 *****************************************************************************/

	protected GoogleApiClient mGoogleApiClient;

	protected LocationRequest mLocationRequest;

	/**
	 * Requested fix interval is 10 s, with fixes accepted as often as every 5 s.
	 */
	private final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

	private final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
	
	/**
	 * Best fix of the current 20 s window, meaning the one with the smallest accuracy radius; it
	 * is reset in stopLocationUpdates.
	 */
	Location lastLocation = null;
	
	/**
	 * True from the location request until the stop, so the timer and the accuracy check together
	 * run stopLocationUpdates at most once per window.
	 */
	boolean isLocationUpdateContinue = false;

	/**
	 * With find-my-vehicle off, the globals are cleared and no location is requested. If the
	 * address is not in the snapshot at all, updates still start, but setMostAccurateLocation does
	 * nothing while disconnectedController is null.
	 */
	private void startLocationUpdateFor20Seconds(String disconnectedDeviceAddress){

		AppGlobal.disconnectedDeviceAddress = disconnectedDeviceAddress;
		for(MelmeFenController controller : AppGlobal.tempControllersBeforeUpdate){
			if(controller.getBluetoothDevice().getAddress().equals(AppGlobal.disconnectedDeviceAddress)){
				if(controller.isFindMyVehicle()){
					Log.i(TAG,"Find my vehicle status : ON");
					AppGlobal.disconnectedController = new MelmeFenController(controller);
				}else{
					AppGlobal.disconnectedController = null;
					AppGlobal.disconnectedDeviceAddress = null;
					AppGlobal.lastLocation = null;
					Log.i(TAG,"Find my vehicle status : OFF");
					return;
				}
			}
		}

		buildGoogleApiClient();
		Log.i(TAG,"Location update starts");
		// After 20000 ms, updates stop unless the accuracy check has already stopped them.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				if(isLocationUpdateContinue) {
					stopLocationUpdates();
				}
			}
		}, 20000);

	}

	/**
	 * Stores at most one location row per device address, updating an existing row or inserting a
	 * new one. The controller is removed from the live list whenever location services are on,
	 * even if no fix arrived. The snapshot and globals are cleared whenever a controller was
	 * recorded.
	 */
	private void setMostAccurateLocation() {
		if(AppGlobal.disconnectedController != null) {
			if (LocationServiceChecker.isLocationServiceEnabled(context)
					&& AppGlobal.disconnectedDeviceAddress != null) {
				if (lastLocation != null) {
					LastLocation ll = new LastLocation();
					ll.setMillis(System.currentTimeMillis());
					ll.setLocation(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
					ll.setDeviceAddress(AppGlobal.disconnectedDeviceAddress);
					ll.setDeviceName(AppGlobal.disconnectedController.getControllerName());
					ll.setEnableLocation(AppGlobal.disconnectedController.isFindMyVehicle());

					XkTitanDB db = new XkTitanDB(this);
					if (db.isLocationExistWithSameDevice(AppGlobal.disconnectedDeviceAddress)) {
						db.updateLocation(ll);
					} else {
						db.addLocation(ll);
					}
					// This logs the latest fix, which may differ from the most accurate fix stored
					// above.
					if(AppGlobal.lastLocation != null) {
						Log.i(TAG, "Disconnected from GATT server -> "
								+ AppGlobal.lastLocation.latLng.latitude
								+ " : " + AppGlobal.lastLocation.latLng.longitude);
					}
					Log.i(TAG, "Final most accurate location : " + lastLocation.getAccuracy());
				}
				AppGlobal.melmefenControllers.remove(AppGlobal.disconnectedController);
				sendBroadcast(new Intent(XKGMap.UPDATE_ZONES));
			}
			AppGlobal.tempControllersBeforeUpdate.clear();
			AppGlobal.disconnectedController = null;
			AppGlobal.disconnectedDeviceAddress = null;
		}
	}

	/**
	 * Builds the GoogleApiClient and connects it.
	 */
	protected synchronized void buildGoogleApiClient() {
		Log.i(TAG, "Building GoogleApiClient");
		// Needs context, so the service must be bound first. A new client is built on every
		// disconnect, and updates begin asynchronously in onConnected.
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		createLocationRequest();

		mGoogleApiClient.connect();
	}

	/**
	 * Sets up the location request.
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();

		mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

		mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

		// High accuracy lets a fix within 30 m end the window early, before the 20 s timer.
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Requests location updates from the FusedLocationApi.
	 */
	private void startLocationUpdates() {
		// If the client is not connected, nothing is requested and the flag stays false, so
		// neither stop path runs and nothing is saved. The flag is set before the request, so a
		// SecurityException still lets the timer run the stop, which saves no fix.
		if (mGoogleApiClient.isConnected()) {
			isLocationUpdateContinue = true;
			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
					mLocationRequest, this);
				Log.i(TAG,"Location update starts called");
			} catch(SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the most accurate location and stops the location updates.
	 */
	private void stopLocationUpdates() {
		// The flag is cleared first so a second trigger does nothing, and the best fix is saved
		// before it is reset.
		isLocationUpdateContinue = false;
		setMostAccurateLocation();
		lastLocation = null;
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
				mGoogleApiClient.disconnect();
				Log.i(TAG, "Location update stops");
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Keeps the fix with the smallest accuracy radius: for fixes of 50, 80 and 25 m, it keeps
		// 50, then 25.
		if(lastLocation == null){
			lastLocation = location;
		}
		if(location.getAccuracy() < lastLocation.getAccuracy()){
			lastLocation = location;
		}
		// Any fix within 30 m ends the window early; in the example above, the 25 m fix stops it.
		if(location.getAccuracy() <= 30) {
			if(isLocationUpdateContinue) {
				stopLocationUpdates();
			}
		}

		// Updated with every fix, not only the best one.
		AppGlobal.lastLocation = new LastLocation(System.currentTimeMillis(),
				new LatLng(location.getLatitude(),
				location.getLongitude()));
		Log.i(TAG, "Location  accuracy : " + location.getAccuracy());
		Log.i(TAG, "Location update -> " + location.getLatitude() + " : " + location.getLongitude());
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		startLocationUpdates();
		Log.i(TAG,"Location connected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection to Google Play services was lost for some reason. We call connect() to
		// attempt to re-establish the connection.
		mGoogleApiClient.connect();
		Log.i(TAG,"Connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failure is only logged; no updates start, and the timer then finds the flag false.
		Log.i(TAG,"Location connection failed");
	}

}
