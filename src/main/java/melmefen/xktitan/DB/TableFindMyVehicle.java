/*
 * Keeps an on/off flag for the find-my-vehicle feature for each device address, stored as 1 or 0.
 * manageFindMyVehicleSetting works as an upsert: it calls isDeviceSettingExist, then updates the
 * existing row or inserts a new one, so callers need not know whether a setting was saved before.
 * enableFindMyVehicle reads the flag back, and both write paths log their outcome under TAG.
 */
package melmefen.xktitan.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TableFindMyVehicle {

    public static final String TAG = TableFindMyVehicle.class.getSimpleName();

    public static final String TABLE_FIND_MY_VEHICLE = "FindMyVehicle";

    public static final String ID = "id";
    public static final String DEVICE_ADDRESS = "DeviceAddress";
    public static final String ENABLE_FIND_MY_VEHICLE = "EnableFindMyVehicle";

    public static final String CREATE_TABLE_FIND_MY_VEHICLE = "CREATE TABLE " + TABLE_FIND_MY_VEHICLE + " ("
                                                                + ID                    + " INTEGER PRIMARY KEY, "
                                                                + DEVICE_ADDRESS        + " TEXT, "
                                                                + ENABLE_FIND_MY_VEHICLE + " INTEGER)";

    SQLiteDatabase db;

    public TableFindMyVehicle(SQLiteDatabase db) {
        this.db = db;
    }

    public void manageFindMyVehicleSetting(String deviceAddress, boolean isFindMyVehicleEnable) {
        // Checking first keeps one row per address as long as settings are written only through
        // this method.
        if (isDeviceSettingExist(deviceAddress)) {
            updateFindMyVehicleSetting(deviceAddress, isFindMyVehicleEnable);
        } else {
            addFindMyVehicleSetting(deviceAddress, isFindMyVehicleEnable);
        }
    }

    private void addFindMyVehicleSetting(String deviceAddress, boolean isFindMyVehicleEnable) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_ADDRESS, deviceAddress);
        values.put(ENABLE_FIND_MY_VEHICLE, isFindMyVehicleEnable ? 1 : 0);
        // insert returns the new row id, or -1 when the insert failed, and that value is what gets
        // logged.
        long id = db.insert(TABLE_FIND_MY_VEHICLE, null, values);
        Log.i(TAG, "Find my vehicle setting add : " + id);
    }

    private void updateFindMyVehicleSetting(String deviceAddress, boolean isFindMyVehicleEnable) {
        ContentValues values = new ContentValues();
        values.put(ENABLE_FIND_MY_VEHICLE, isFindMyVehicleEnable ? 1 : 0);
        // The logged value is the number of rows changed, not a row id; 0 means no row had this
        // address.
        int rowId = db.update(TABLE_FIND_MY_VEHICLE, values, DEVICE_ADDRESS + " ='" + deviceAddress + "'", null);
        Log.i(TAG, "Find my vehicle setting update : " + rowId);
    }

    public boolean isDeviceSettingExist(String deviceAddress) {
        boolean isExists = false;
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FIND_MY_VEHICLE + " WHERE " + DEVICE_ADDRESS + " = '" + deviceAddress + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isExists = true;
            }
            cursor.close();
        }
        return isExists;
    }

    // Enabled by default when no setting is stored for the device
    public boolean enableFindMyVehicle(String deviceAddress) {
        boolean isEnable = true;
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FIND_MY_VEHICLE + " WHERE " + DEVICE_ADDRESS + " = '" + deviceAddress + "'", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Index 2 is EnableFindMyVehicle, the third column in CREATE_TABLE_FIND_MY_VEHICLE
                // order (id, DeviceAddress, EnableFindMyVehicle), so reordering the schema would
                // change what is read here. If several rows share the address, only the first is
                // used, and any stored value other than 1 gives false.
                isEnable = cursor.getInt(2) == 1 ? true : false;
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return isEnable;
    }
}
