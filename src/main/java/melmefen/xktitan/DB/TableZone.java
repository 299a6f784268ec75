/*
 * Keeps one row per zone of a device, matched by device address plus zone sequence, with its name,
 * picture path, pattern, brightness, speed, on/off state and a connected flag. The IsConnected
 * flag works as a soft removal: addZone and updateZoneNumAndConnectionStatus set it to 1, and the
 * disconnect methods set it to 0. getZones, getZoneByDeviceAddressAndZoneType and getZoneNumbers
 * return only rows where it is 1, while isZoneExist, getZoneImages and isZoneEnabled also see
 * disconnected rows. The row-reading methods parse brightness and speed from text and attach a
 * matching pattern from AppGlobal.basePatterns.
 */
package melmefen.xktitan.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.Zone;

public class TableZone {
    private final String TAG = TableZone.class.getSimpleName();

    SQLiteDatabase db;

    public TableZone(SQLiteDatabase database) {
        db = database;
    }

    public static final String TABLE_ZONE = "Zone";
    public static final String ID = "id";
    public static final String DEVICE_ADDRESS = "DeviceAddress";
    public static final String ZONE_NUM = "ZoneNum";
    public static final String ZONE_SEQ = "ZoneSeq";
    public static final String ZONE_NAME = "ZoneName";
    public static final String ZONE_PIC_PATH = "ZonePicPath";
    public static final String ANIM_PAT_NAME = "AnimPatName";
    public static final String BRIGHTNESS = "Brightness";
    public static final String SPEED = "Speed";
    public static final String ON_OFF_STATE = "OnOffState";
    public static final String IS_CONNECTED = "IsConnected";

    /**
     * Column order here fixes positions 0 to 10, which the read methods pass to cursor.getInt and
     * getString, so adding or reordering columns means moving those indexes too. Brightness and
     * speed are TEXT with defaults '1' and '0.5', and OnOffState defaults to 1.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_ZONE + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + DEVICE_ADDRESS + " TEXT, "
            + ZONE_NUM + " INTEGER, "
            + ZONE_SEQ + " INTEGER, "
            + ZONE_NAME + " TEXT, "
            + ZONE_PIC_PATH + " TEXT, "
            + ANIM_PAT_NAME + " TEXT, "
            + BRIGHTNESS + " TEXT DEFAULT '1', "
            + SPEED + " TEXT DEFAULT '0.5', "
            + ON_OFF_STATE + " INTEGER DEFAULT 1, "
            + IS_CONNECTED + " INTEGER)";

    /**
     * Uses the same device address and zone sequence match as the update methods and checks rows
     * whatever their connected flag, so true means an update by that key will find at least one
     * row.
     */
    public boolean isZoneExist(Zone zone) {
        boolean exist = false;

        String SELECT = "SELECT * FROM " + TABLE_ZONE + " WHERE " + DEVICE_ADDRESS + " = '" + zone.getDeviceAddress() + "' AND " + ZONE_SEQ + " = '" + zone.getZoneSeq() + "'";

        Cursor cursor = db.rawQuery(SELECT, null);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                exist = true;
                cursor.close();
            } else
                cursor.close();
        }

        return exist;
    }

    private void addZones(List<Zone> zoneList) {
        for (Zone zone : zoneList)
            addZone(zone);
    }

    /**
     * Writes every field, including ZoneNum and ZoneSeq, and the zone starts connected. Nothing
     * here stops a second row with the same address and sequence, and a failed insert is only
     * logged.
     */
    public void addZone(Zone zone) {
        ContentValues values = new ContentValues();
        values.put(DEVICE_ADDRESS, zone.getDeviceAddress());
        values.put(ZONE_NUM, zone.getZoneNum());
        values.put(ZONE_SEQ, zone.getZoneSeq());
        values.put(ZONE_NAME, zone.getZoneName());
        values.put(ZONE_PIC_PATH, zone.getZonePicPath());
        values.put(ANIM_PAT_NAME, zone.getBasePatternName());
        values.put(BRIGHTNESS, zone.getBrightness());
        values.put(SPEED, zone.getSpeed());
        values.put(ON_OFF_STATE, zone.getOnOffState());
        values.put(IS_CONNECTED, 1);

        long rowId = db.insert(TABLE_ZONE, null, values);
        Log.i(TAG, rowId == -1 ? "Zone insert failed" : "Zone inserted");
    }

    public void updateZones(List<Zone> zoneList) {
        for (Zone zone : zoneList)
            updateZone(zone);
    }

    /**
     * Leaves DeviceAddress, ZoneSeq, ZoneNum and IsConnected untouched, so a disconnected zone
     * stays disconnected after this update. Every row matching the address and sequence is
     * changed.
     */
    public void updateZone(Zone zone) {
        ContentValues values = new ContentValues();
        values.put(ZONE_NAME, zone.getZoneName());
        values.put(ZONE_PIC_PATH, zone.getZonePicPath());
        values.put(ANIM_PAT_NAME, zone.getBasePatternName());
        values.put(BRIGHTNESS, zone.getBrightness());
        values.put(SPEED, zone.getSpeed());
        values.put(ON_OFF_STATE, zone.getOnOffState());

        int rowId = db.update(TABLE_ZONE, values, DEVICE_ADDRESS + " = '" + zone.getDeviceAddress() + "' AND " + ZONE_SEQ + " = '" + zone.getZoneSeq() + "'", null);
        Log.i(TAG, rowId <= 0 ? "Zone update failed" : "Zone updated");
    }

    public void updateZoneImg(String deviceAddress, int zoneSeq, String imgPath) {
        ContentValues values = new ContentValues();
        values.put(ZONE_PIC_PATH, imgPath);

        int rowId = db.update(TABLE_ZONE, values, DEVICE_ADDRESS + " = '" + deviceAddress + "' AND " + ZONE_SEQ + " = '" + zoneSeq + "'", null);
        Log.i(TAG, rowId <= 0 ? "Zone image update failed" : "Zone image updated");
    }

    public void updateZoneName(String deviceAddress, int zoneSeq, String zoneName) {
        ContentValues values = new ContentValues();
        values.put(ZONE_NAME, zoneName);

        int rowId = db.update(TABLE_ZONE, values, DEVICE_ADDRESS + " = '" + deviceAddress + "' AND " + ZONE_SEQ + " = '" + zoneSeq + "'", null);
        Log.i(TAG, rowId <= 0 ? "Zone image update failed" : "Zone image updated");
    }

    /**
     * Marks a known zone as connected again and refreshes its number and name, keeping the stored
     * picture, pattern, brightness, speed and on/off state.
     */
    public void updateZoneNumAndConnectionStatus(Zone zone) {
        ContentValues values = new ContentValues();
        values.put(IS_CONNECTED, 1);
        values.put(ZONE_NUM, zone.getZoneNum());
        values.put(ZONE_NAME, zone.getZoneName());

        int rowId = db.update(TABLE_ZONE, values, DEVICE_ADDRESS + " = '" + zone.getDeviceAddress() + "' AND " + ZONE_SEQ + " = '" + zone.getZoneSeq() + "'", null);
        Log.i(TAG, rowId <= 0 ? "Zone update failed" : "Zone updated");
    }

    /**
     * Returns connected zones from all devices, and gives an empty list when no row is connected.
     * Brightness and speed must hold text that parses as a float, such as the default '1' giving
     * 1.0.
     */
    public List<Zone> getZones() {
        List<Zone> zones = new ArrayList<>();
        String SELECT = "SELECT * FROM " + TABLE_ZONE + " WHERE " + IS_CONNECTED + " = '" + 1 + "'";
        Cursor cursor = db.rawQuery(SELECT, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Zone z = new Zone();
                    z.setId(cursor.getInt(0));
                    z.setDeviceAddress(cursor.getString(1));
                    z.setZoneNum(cursor.getInt(2));
                    z.setZoneSeq(cursor.getInt(3));
                    z.setZoneName(cursor.getString(4));
                    z.setZonePicPath(cursor.getString(5));
                    z.setBasePatternName(cursor.getString(6));
                    z.setBrightness(Float.parseFloat(cursor.getString(7)));
                    z.setSpeed(Float.parseFloat(cursor.getString(8)));
                    z.setOnOffState(cursor.getInt(9));

                    // The first case-insensitive name match wins; with no match the zone's base
                    // pattern is left unset.
                    for (BasePattern basePattern : AppGlobal.basePatterns) {
                        if (basePattern.getBaseName().equalsIgnoreCase(z.getBasePatternName())) {
                            z.setBasePat(basePattern);
                            break;
                        }
                    }

                    zones.add(z);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return zones;
    }

    /**
     * Maps rows the same way as getZones, narrowed to one device address.
     */
    public List<Zone> getZones(String deviceAddress) {
        List<Zone> zones = new ArrayList<>();
        String SELECT = "SELECT * FROM " + TABLE_ZONE + " WHERE " + IS_CONNECTED + " = '" + 1 + "' AND " + DEVICE_ADDRESS + " = '" + deviceAddress + "'";
        Cursor cursor = db.rawQuery(SELECT, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Zone z = new Zone();
                    z.setId(cursor.getInt(0));
                    z.setDeviceAddress(cursor.getString(1));
                    z.setZoneNum(cursor.getInt(2));
                    z.setZoneSeq(cursor.getInt(3));
                    z.setZoneName(cursor.getString(4));
                    z.setZonePicPath(cursor.getString(5));
                    z.setBasePatternName(cursor.getString(6));
                    z.setBrightness(Float.parseFloat(cursor.getString(7)));
                    z.setSpeed(Float.parseFloat(cursor.getString(8)));
                    z.setOnOffState(cursor.getInt(9));

                    for (BasePattern basePattern : AppGlobal.basePatterns) {
                        if (basePattern.getBaseName().equalsIgnoreCase(z.getBasePatternName())) {
                            z.setBasePat(basePattern);
                            break;
                        }
                    }

                    zones.add(z);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return zones;
    }

    /**
     * Returns null when no connected row has this address and sequence; if several do, only the
     * first one the cursor yields is used.
     */
    public Zone getZoneByDeviceAddressAndZoneType(String deviceAddress, int zoneSeq) {
        Zone z = null;

        String SELECT = "SELECT * FROM " + TABLE_ZONE + " WHERE " + DEVICE_ADDRESS + " = '" + deviceAddress + "' AND " + ZONE_SEQ + " = '" + zoneSeq + "' AND " + IS_CONNECTED + " = '" + 1 + "'";
        Cursor cursor = db.rawQuery(SELECT, null);
        if (cursor != null && cursor.moveToFirst()) {
            z = new Zone();
            z.setId(cursor.getInt(0));
            z.setDeviceAddress(cursor.getString(1));
            z.setZoneNum(cursor.getInt(2));
            z.setZoneSeq(cursor.getInt(3));
            z.setZoneName(cursor.getString(4));
            z.setZonePicPath(cursor.getString(5));
            z.setBasePatternName(cursor.getString(6));
            z.setBrightness(Float.parseFloat(cursor.getString(7)));
            z.setSpeed(Float.parseFloat(cursor.getString(8)));
            z.setOnOffState(cursor.getInt(9));

            for (BasePattern basePattern : AppGlobal.basePatterns) {
                if (basePattern.getBaseName().equalsIgnoreCase(z.getBasePatternName())) {
                    z.setBasePat(basePattern);
                    break;
                }
            }
        }
        if (cursor != null) cursor.close();

        return z;
    }

    /**
     * Includes disconnected rows and returns one entry per row, so the list can hold null paths
     * and duplicates.
     */
    public List<String> getZoneImages(String deviceAddress) {
        List<String> path = new ArrayList<>();

        String SELECT = "SELECT " + ZONE_PIC_PATH + " FROM " + TABLE_ZONE + " WHERE " + DEVICE_ADDRESS + " = '" + deviceAddress + "'";

        Cursor cursorz = db.rawQuery(SELECT, null);
        if (cursorz != null) {
            if (cursorz.moveToFirst()) {
                do {
                    path.add(cursorz.getString(0));
                } while (cursorz.moveToNext());
            }
            cursorz.close();
        }
        return path;
    }

    /**
     * A ZoneNum of 0 is left out of the result; for example, connected rows with numbers 3, 0 and
     * 5 give [3, 5].
     */
    public List<Integer> getZoneNumbers() {
        List<Integer> zoneNums = new ArrayList<>();
        String[] columns = {ZONE_NUM};
        String condition = IS_CONNECTED + " = '" + 1 + "'";

        Cursor cursor = db.query(TABLE_ZONE, columns, condition, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int num = cursor.getInt(0);
                if (num != 0)
                    zoneNums.add(num);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return zoneNums;
    }

    /**
     * A zone counts as enabled when its stored brightness is above zero, so '0.5' gives true and
     * '0' gives false. No matching row gives false, and with several matches only the first is
     * read.
     */
    public boolean isZoneEnabled(String deviceAddress, int zoneSeq) {
        boolean enabled = false;
        String SELECT = "SELECT " + BRIGHTNESS + " FROM " + TABLE_ZONE + " WHERE " + DEVICE_ADDRESS + " = '" + deviceAddress + "' AND " + ZONE_SEQ + " = '" + zoneSeq + "'";
        Cursor cursorz = db.rawQuery(SELECT, null);
        if (cursorz != null) {
            int count = cursorz.getCount();
            if (count == 0) {
                cursorz.close();
            } else {
                cursorz.moveToFirst();
                float brightness = Float.parseFloat(cursorz.getString(0));
                if (brightness > 0) {
                    enabled = true;
                    cursorz.close();
                } else {
                    enabled = false;
                    cursorz.close();
                }
            }
        }
        return enabled;
    }

    /**
     * Keeps the rows but flags every zone of the device as disconnected, so connected-only queries
     * skip them until updateZoneNumAndConnectionStatus sets the flag back. update returns the
     * count of changed rows, 0 when the address has no rows.
     */
    public void disconnectZonesByDeviceAddress(String deviceAddress) {
        ContentValues values = new ContentValues();
        values.put(IS_CONNECTED, 0);
        int rowId = db.update(TABLE_ZONE, values, DEVICE_ADDRESS + " = '" + deviceAddress + "'", null);
        Log.i(TAG, rowId == 0 ? "Zones disconnect failed" : "Zones disconnected");
    }

    /**
     * A null where clause makes update touch every row, so afterwards the connected-only queries
     * return no zones at all.
     */
    public void disconnectAllZones() {
        ContentValues values = new ContentValues();
        values.put(IS_CONNECTED, 0);
        int rowId = db.update(TABLE_ZONE, values, null, null);
        Log.i(TAG, rowId + "Zones set to not connected at start up.");
    }

    /**
     * Unlike the disconnect methods, this removes the rows outright, connected or not, and logs
     * how many were deleted.
     */
    public void deleteZonesByDeviceAddress(String deviceAddress) {
        int rows = db.delete(TABLE_ZONE, DEVICE_ADDRESS + " = '" + deviceAddress + "'", null);
        Log.i(TAG, "Deleted disconnected marker by address : " + rows);
    }
}
