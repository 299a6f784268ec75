/*
 * Persists the per-zone settings saved under a preset, with one row per zone holding its number,
 * device address, pattern name, brightness and speed. addPresetZones files a list of zones under
 * one preset id. updatePresetZones rewrites pattern, brightness and speed for rows matched by
 * preset id and zone number. getPresetZones rebuilds PresetZone objects and links each to a
 * pattern from AppGlobal.basePatterns, and removePresetZonesWithPresetId drops all of a preset's
 * rows. Every method works on the SQLiteDatabase given to the constructor.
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
import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.util.BasePatternConst;

public class TablePresetZone {
    private final String TAG = TablePresetZone.class.getSimpleName();

    SQLiteDatabase db;

    public TablePresetZone(SQLiteDatabase database) {
        db = database;
    }

    public static final String TABLE_PRESET_ZONE = "PresetZone";
    public static final String ID = "id";
    public static final String PRESET_ID = "PresetId";
    public static final String ZONE_ID = "ZoneId";
    public static final String ZONE_NUM = "ZoneNum";
    public static final String DEVICE_ADDRESS = "DeviceAddress";
    public static final String ANIM_PAT_NAME = "AnimPatName";
    public static final String BRIGHTNESS = "Brightness";
    public static final String SPEED = "Speed";

    /**
     * Brightness and speed are stored as TEXT and parsed back with Float.parseFloat on read, so a
     * row inserted without them reads as 1.0 and 0.5 from these defaults.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_PRESET_ZONE + " ("
            + ID + " INTEGER PRIMARY KEY, "
            + PRESET_ID + " INTEGER, "
            + ZONE_ID + " INTEGER, "
            + ZONE_NUM + " INTEGER, "
            + DEVICE_ADDRESS + " TEXT, "
            + ANIM_PAT_NAME + " TEXT, "
            + BRIGHTNESS + " TEXT DEFAULT '1', "
            + SPEED + " TEXT DEFAULT '0.5')";

    /**
     * The presetId argument, not any preset id held by the PresetZone objects, is what gets
     * stored, so one call files the whole list under one preset. Rows are inserted one at a time,
     * and a failed insert (rowId -1) is only logged while the loop carries on.
     */
    public void addPresetZones(List<PresetZone> presetZones, long presetId) {
        for (PresetZone presetZone : presetZones) {
            ContentValues values = new ContentValues();
            values.put(PRESET_ID, presetId);
            values.put(ZONE_ID, presetZone.getZoneId());
            values.put(ZONE_NUM, presetZone.getZoneNum());
            values.put(DEVICE_ADDRESS, presetZone.getDeviceAddrres());
            values.put(ANIM_PAT_NAME, presetZone.getBasePatName());
            values.put(BRIGHTNESS, presetZone.getBrightness());
            values.put(SPEED, presetZone.getSpeed());

            long rowId = db.insert(TABLE_PRESET_ZONE, null, values);
            Log.i(TAG, rowId == -1 ? "Preset zone insert failed" : "Preset zone insert success");
        }
    }

    public void updatePresetZones(List<PresetZone> presetZones) {
        for (PresetZone presetZone : presetZones) {
            ContentValues values = new ContentValues();
            values.put(ANIM_PAT_NAME, presetZone.getBasePatName());
            values.put(BRIGHTNESS, presetZone.getBrightness());
            values.put(SPEED, presetZone.getSpeed());

            // Rows are matched by preset and zone number rather than by row id. The quoted numbers
            // still match the INTEGER columns because SQLite converts the text to an integer for
            // the comparison. update returns the count of changed rows, so 0 means no row had that
            // pair.
            int rowId = db.update(TABLE_PRESET_ZONE, values, PRESET_ID + " = '" + presetZone.getPresetId() + "' AND " + ZONE_NUM + " = '" + presetZone.getZoneNum() + "'", null);
            Log.i(TAG, rowId == 0 ? "Preset zone update failed" : "Preset zone update success");
        }
    }

    public List<PresetZone> getPresetZones(int presetId) {
        List<PresetZone> presetZones = new ArrayList<>();

        String SELECT = "SELECT * FROM " + TABLE_PRESET_ZONE + " WHERE " + PRESET_ID + " = '" + presetId + "'";
        Cursor cursor = db.rawQuery(SELECT, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                PresetZone presetZone = new PresetZone();
                // Reads by column position, which relies on SELECT * returning the columns in
                // CREATE_TABLE order: id, PresetId, ZoneId, ZoneNum, DeviceAddress, AnimPatName,
                // Brightness, Speed.
                presetZone.setId(cursor.getInt(0));
                presetZone.setPresetId(cursor.getInt(1));
                presetZone.setZoneId(cursor.getInt(2));
                presetZone.setZoneNum(cursor.getInt(3));
                presetZone.setDeviceAddrres(cursor.getString(4));
                presetZone.setBasePatName(cursor.getString(5));
                presetZone.setBrightness(Float.parseFloat(cursor.getString(6)));
                presetZone.setSpeed(Float.parseFloat(cursor.getString(7)));
                presetZone.setPatImg(BasePatternConst.getBasePatDrawable(presetZone.getBasePatName()));

                // Links the first loaded pattern whose name equals the stored name, ignoring case;
                // if none matches, no base pattern is set on this zone.
                for (BasePattern basePattern : AppGlobal.basePatterns) {
                    if (basePattern.getBaseName().equalsIgnoreCase(presetZone.getBasePatName())) {
                        presetZone.setBasePattern(basePattern);
                        break;
                    }
                }

                presetZones.add(presetZone);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return presetZones;
    }

    public void removePresetZonesWithPresetId(int presetId) {
        db.delete(TABLE_PRESET_ZONE, PRESET_ID + " = '" + presetId + "'", null);
    }
}
