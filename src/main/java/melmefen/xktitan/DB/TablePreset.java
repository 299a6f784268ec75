/*
 * Stores presets in the Preset table, one row per preset with its type, on-board type and name,
 * while each preset's zones are handled by TablePresetZone. The constructor builds that
 * TablePresetZone on the same database, and the add and read methods pass it the preset's row Id,
 * which links the zones to their preset. Both enums are written with name() and restored with
 * valueOf, so renaming a constant makes reads of old rows throw IllegalArgumentException. Each
 * preset read also calls getPresetZones once.
 */
package melmefen.xktitan.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.XKEnum.OnBoardType;
import melmefen.xktitan.XKEnum.PresetType;
import melmefen.xktitan.helper.PresetBasePatterns;
import melmefen.xktitan.helper.PresetZone;

public class TablePreset {

    public static final String TAG = TablePreset.class.getSimpleName();

    public static final String TABLE_PRESET = "Preset";

    public static final String ID            = "Id";
    public static final String PRESET_TYPE   = "PresetType";
    public static final String ON_BOARD_TYPE = "OnBoardType";
    public static final String PRESET_NAME   = "PresetName";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_PRESET + " ("
                                                    + ID            + " INTEGER PRIMARY KEY, "
                                                    + PRESET_TYPE   + " TEXT, "
                                                    + ON_BOARD_TYPE + " TEXT, "
                                                    + PRESET_NAME   + " TEXT)";

    SQLiteDatabase db;
    /**
     * Built in the constructor on the same db, so preset rows and zone rows go through one
     * connection.
     */
    TablePresetZone tablePresetZone;

    public TablePreset(SQLiteDatabase db) {
        this.db = db;
        tablePresetZone = new TablePresetZone(db);
    }

    /**
     * Add preset
     */
    public void addPreset(PresetBasePatterns preset) {
        ContentValues values = new ContentValues();
        // getPresetType and getOnBoardType must both be non-null, since name() is called on each;
        // in-app presets therefore store an on-board type too.
        values.put(PRESET_TYPE,   preset.getPresetType().name());
        values.put(ON_BOARD_TYPE, preset.getOnBoardType().name());
        values.put(PRESET_NAME,   preset.getPresetName());

        long status = db.insert(TABLE_PRESET, null, values);
        Log.i(TAG, status == -1 ? "Failed to add preset" : "Preset add success");

        // insert returns the new row id, so status also serves as the preset id for its zones;
        // when it is -1, no zones are written.
        if (status != -1) {
            tablePresetZone.addPresetZones(preset.getPresetZones(), status);
        }
    }

    public void addPresetZones(int presetId, List<PresetZone> presetZones) {
        // Adds zones to a preset that already exists; the argument order here is the reverse of
        // TablePresetZone.addPresetZones.
        tablePresetZone.addPresetZones(presetZones, presetId);
    }

    /**
     * Update On Board Preset
     */
    public void updateOnBoardPreset(PresetBasePatterns preset) {
        ContentValues values = new ContentValues();
        values.put(PRESET_NAME, preset.getPresetName());

        // Only the name changes in the Preset row; the type and on-board type keep their stored
        // values.
        int updatedStatus = db.update(TABLE_PRESET, values, ID + " = '" + preset.getId() + "'", null);
        Log.i(TAG, updatedStatus == 0 ? "On Board Preset not updated" : "On Board Preset updated");

        // Zones are updated only when a preset row was changed, so an unknown id leaves the zones
        // alone.
        if (updatedStatus > 0)
            tablePresetZone.updatePresetZones(preset.getPresetZones());
    }

    /**
     * Update In App Preset
     */
    public void updateInAppPreset(PresetBasePatterns preset) {
        ContentValues values = new ContentValues();
        values.put(PRESET_NAME, preset.getPresetName());

        // The steps are the same as in updateOnBoardPreset; only the log text differs.
        int updatedStatus = db.update(TABLE_PRESET, values, ID + " = '" + preset.getId() + "'", null);
        Log.i(TAG, updatedStatus == 0 ? "In App Preset not updated" : "In App Preset updated");

        if (updatedStatus > 0)
            tablePresetZone.updatePresetZones(preset.getPresetZones());
    }

    /**
     * Get On Board Presets
     */
    public List<PresetBasePatterns> getOnBoardPreset() {
        List<PresetBasePatterns> presets = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PRESET + " WHERE " + PRESET_TYPE + " = '" + PresetType.ON_BOARD.name() + "'", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    PresetBasePatterns preset = new PresetBasePatterns();
                    preset.setId(cursor.getInt(0));
                    preset.setPresetType(PresetType.ON_BOARD);
                    // Column 2 holds the OnBoardType name written by addPreset; a null or unknown
                    // name makes valueOf throw, which ends the whole read.
                    preset.setOnBoardType(OnBoardType.valueOf(cursor.getString(2)));
                    preset.setPresetName(cursor.getString(3));
                    preset.setPresetZones(tablePresetZone.getPresetZones(preset.getId()));

                    presets.add(preset);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return presets;
    }

    /**
     * Get In App Presets
     */
    public List<PresetBasePatterns> getInAppPreset() {
        List<PresetBasePatterns> presets = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PRESET + " WHERE " + PRESET_TYPE + " = '" + PresetType.IN_APP.name() + "'", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    PresetBasePatterns preset = new PresetBasePatterns();
                    preset.setId(cursor.getInt(0));
                    // Column 2 is not read here, so these presets carry no on-board type even
                    // though one is stored.
                    preset.setPresetType(PresetType.IN_APP);
                    preset.setPresetName(cursor.getString(3));
                    preset.setPresetZones(tablePresetZone.getPresetZones(preset.getId()));

                    presets.add(preset);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return presets;
    }

    /**
     * Get On Board or In App Preset from Id
     */
    public PresetBasePatterns getPresetFromId(int id) {
        PresetBasePatterns preset = null;

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PRESET + " WHERE " + ID + " = '" + id + "'", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                preset = new PresetBasePatterns();
                preset.setId(cursor.getInt(0));
                // Both enums are restored from their stored names, so this works for on-board and
                // in-app rows alike, and the method returns null when no row has the id.
                preset.setPresetType(PresetType.valueOf(cursor.getString(1)));
                preset.setOnBoardType(OnBoardType.valueOf(cursor.getString(2)));
                preset.setPresetName(cursor.getString(3));
                preset.setPresetZones(tablePresetZone.getPresetZones(preset.getId()));
            }
            cursor.close();
        }
        return preset;
    }

    /**
     * Get On Board or In App Preset from Name
     */
    public PresetBasePatterns getPresetFromName(PresetType type, String name) {
        PresetBasePatterns preset = null;
        // The values are bound as ? arguments, and String.valueOf turns a null name into the text
        // "null". Only the first matching row is returned, or null when none matches.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PRESET + " WHERE " + PRESET_TYPE   + " = ?"
                                    + " AND " + PRESET_NAME + " = ?", new String[]{type.name(), String.valueOf(name)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                preset = new PresetBasePatterns();
                preset.setId(cursor.getInt(0));
                preset.setPresetType(PresetType.valueOf(cursor.getString(1)));
                preset.setOnBoardType(OnBoardType.valueOf(cursor.getString(2)));
                preset.setPresetName(cursor.getString(3));
                preset.setPresetZones(tablePresetZone.getPresetZones(preset.getId()));
            }
            cursor.close();
        }
        return preset;
    }
}
