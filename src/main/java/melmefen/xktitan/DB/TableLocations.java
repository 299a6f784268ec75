/*
 * Stores a position for each controller in the Location table and turns the rows back into
 * LastLocation objects. Each row holds the device name and address, a time in milliseconds,
 * latitude and longitude, and an enable flag stored as 1 or 0. Rows are found by device address
 * for existence checks and updates, so isLocationExistForSameController can decide between
 * updateLocation and addLocation. getAllLocations returns only enabled rows, and
 * removeAllLocations clears the whole table.
 */
package melmefen.xktitan.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.helper.LastLocation;

public class TableLocations {

    private final String TAG = TableLocations.class.getSimpleName();

    public static final String TABLE_LOCATION = "Location";

    public static final String ID              = "id";
    public static final String DEVICE_NAME     = "DeviceName";
    public static final String DEVICE_ADDRESS  = "DeviceAddress";
    public static final String LOCATION_TIME   = "LocationTime";
    public static final String LAT             = "Latitude";
    public static final String LNG             = "Longitude";
    public static final String ENABLE_LOCATION = "EnableLocation";

    /**
     * Time, latitude and longitude sit in TEXT columns, so the numbers written by addLocation and
     * updateLocation come back as strings, and getAllLocations must parse them with Long.parseLong
     * and Double.parseDouble. The column order here fixes the indexes 1 to 6 read there.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_LOCATION + " ("
                                                + ID + " INTEGER PRIMARY KEY, "
                                                + DEVICE_NAME     + " TEXT, "
                                                + DEVICE_ADDRESS  + " TEXT, "
                                                + LOCATION_TIME   + " TEXT, "
                                                + LAT             + " TEXT, "
                                                + LNG             + " TEXT, "
                                                + ENABLE_LOCATION + " INTEGER)";

    SQLiteDatabase db;

    public TableLocations(SQLiteDatabase db) {
        this.db = db;
    }

    // Add new Location
    public void addLocation(LastLocation lastLocation) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_NAME,     lastLocation.getDeviceName());
        values.put(DEVICE_ADDRESS,  lastLocation.getDeviceAddress());
        values.put(LOCATION_TIME,   lastLocation.getMillis());
        values.put(LAT,             lastLocation.getLocation().latitude);
        values.put(LNG,             lastLocation.getLocation().longitude);
        values.put(ENABLE_LOCATION, lastLocation.isEnableLocation() ? 1 : 0);

        // insert gives -1 on failure, which is the only case logged as Failed; this method does
        // not check for an existing row with the same address.
        long status = db.insert(TABLE_LOCATION, null, values);

        Log.i(TAG, "Add location : " + (status == -1 ? "Failed" : "Success"));
    }

    // Check that is there any location for the same controller
    public boolean isLocationExistForSameController(String deviceAddress) {
        boolean isForSameController = false;
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LOCATION + " WHERE " + DEVICE_ADDRESS + " = '" + deviceAddress + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isForSameController = true;
            }
            cursor.close();
        }
        return isForSameController;
    }

    // Update location name
    public void updateLocationName(String deviceAddress, String deviceName) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_NAME, deviceName);

        // Renames every row with this address and leaves time, position and flag as they were; the
        // log shows how many rows changed.
        int status = db.update(TABLE_LOCATION, values, DEVICE_ADDRESS + " = '" + deviceAddress + "'", null);
        Log.i(TAG, "Location name update : " + status);
    }

    // Update location for same controller
    public void updateLocation(LastLocation lastLocation) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_NAME,     lastLocation.getDeviceName());
        values.put(DEVICE_ADDRESS,  lastLocation.getDeviceAddress());
        values.put(LOCATION_TIME,   lastLocation.getMillis());
        values.put(LAT,             lastLocation.getLocation().latitude);
        values.put(LNG,             lastLocation.getLocation().longitude);
        values.put(ENABLE_LOCATION, lastLocation.isEnableLocation() ? 1 : 0);

        // Overwrites every column, writing the address back with the same value used to find the
        // row. When no row matches, status is 0 and no row is created here.
        int status = db.update(TABLE_LOCATION, values, DEVICE_ADDRESS + " = '" + lastLocation.getDeviceAddress() + "'", null);
        Log.i(TAG, "Update location : " + status);
    }

    // Update location status
    public void updateLocationStatus(String deviceAddress, boolean status) {
        ContentValues values = new ContentValues();
        values.put(ENABLE_LOCATION, status ? 1 : 0);

        // Only the flag changes; a disabled row stays in the table and getAllLocations skips it.
        int updated = db.update(TABLE_LOCATION, values, DEVICE_ADDRESS + " = '" + deviceAddress + "'", null);
        Log.i(TAG, updated == 0 ? "Not updated" : "Updated");
    }

    // Get All Location
    public List<LastLocation> getAllLocations() {
        List<LastLocation> lastLocations = new ArrayList<LastLocation>();
        // The text '1' matches rows whose flag was stored as the integer 1, because SQLite applies
        // the column's INTEGER affinity to the literal when comparing.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_LOCATION + " WHERE " + ENABLE_LOCATION + " = '1'", null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    LastLocation lastLocation = new LastLocation();

                    lastLocation.setDeviceName(cursor.getString(1));
                    lastLocation.setDeviceAddress(cursor.getString(2));
                    // A row whose time or coordinates are not numeric text throws
                    // NumberFormatException here and ends the whole read.
                    lastLocation.setMillis(Long.parseLong(cursor.getString(3)));
                    LatLng latLng = new LatLng(Double.parseDouble(cursor.getString(4)), Double.parseDouble(cursor.getString(5)));
                    lastLocation.setLocation(latLng);
                    lastLocation.setEnableLocation(cursor.getInt(6) == 1); // 1 - true, 0 - false

                    lastLocations.add(lastLocation);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return lastLocations;
    }

    // Remove All Locations
    public void removeAllLocations() {
        // Passing "1" as the where clause matches every row, so all locations are deleted and the
        // returned count says how many.
        int i = db.delete(TABLE_LOCATION, "1", null);
        Log.i(TAG, "Remove locations : " + i);
    }
}
