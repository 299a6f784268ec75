/*
 * Stores paired Bluetooth controllers in the Controller table, one row per device address, with
 * name, type and average RSSI. storeController first asks isControllerConnectedBefore whether the
 * address already has a row, and inserts only when it does not, so the address stays unique
 * because of that check rather than because of the schema. updateController and removeController
 * find rows by the same address text, and getPairedControllerCount counts every stored row.
 */
package melmefen.xktitan.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import melmefen.xktitan.helper.MelmeFenController;

public class TableController {

    public static final String TABLE_CONTROLLER = "Controller";

    public static final String ID = "id";
    public static final String CONTROLLER_ADDRESS = "address";
    public static final String CONTROLLER_NAME = "name";
    public static final String CONTROLLER_TYPE = "type";
    public static final String AVG_RSSI = "average_rssi";

    /**
     * The id column is an INTEGER PRIMARY KEY, so SQLite fills it in on insert; no method here
     * sets it.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_CONTROLLER + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + CONTROLLER_ADDRESS + " TEXT, "
            + CONTROLLER_NAME + " TEXT, "
            + CONTROLLER_TYPE + " TEXT, "
            + AVG_RSSI + " INTEGER" + ")";

    SQLiteDatabase db;

    public TableController(SQLiteDatabase db) {
        this.db = db;
    }

    public void storeController(MelmeFenController controller) {
        // Calling this again for an address that is already stored changes nothing; new name, type
        // or RSSI values for a known controller go through updateController instead.
        if (!isControllerConnectedBefore(controller.getBluetoothDevice().getAddress())) {
            ContentValues values = new ContentValues();
            values.put(CONTROLLER_ADDRESS, controller.getBluetoothDevice().getAddress());
            values.put(CONTROLLER_NAME, controller.getBluetoothDevice().getName());
            values.put(CONTROLLER_TYPE, controller.getControllerType());
            values.put(AVG_RSSI, controller.getAvgRSSI());
            db.insert(TABLE_CONTROLLER, null, values);
        }
    }

    public boolean isControllerConnectedBefore(String deviceAddress) {
        boolean isExists = false;
        // Any row count above zero counts as connected before, so duplicate rows would still give
        // true.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CONTROLLER + " WHERE " + CONTROLLER_ADDRESS + " = '" + deviceAddress + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isExists = true;
            }
            cursor.close();
        }
        return isExists;
    }

    public int getPairedControllerCount() {
        int count = 0;
        // Reads every row only to take the count.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CONTROLLER, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public void updateController(MelmeFenController controller) {
        ContentValues values = new ContentValues();
        values.put(CONTROLLER_NAME, controller.getBluetoothDevice().getName());
        values.put(CONTROLLER_TYPE, controller.getControllerType());
        values.put(AVG_RSSI, controller.getAvgRSSI());
        // The address itself is not rewritten: each row with the controller's current address gets
        // the new name, type and RSSI, and nothing happens when no row matches.
        db.update(TABLE_CONTROLLER, values, CONTROLLER_ADDRESS + " = '" + controller.getBluetoothDevice().getAddress() + "'", null);
    }

    public void removeController(String deviceAddress) {
        db.delete(TABLE_CONTROLLER, CONTROLLER_ADDRESS + " = '" + deviceAddress + "'", null);
    }
}
