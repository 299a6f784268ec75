/*
 * Stores the colour points of a palette: each row is a colour at an x,y position, linked to either
 * a wave pattern item or a music multicolour item. Each method turns its type string into the link
 * column, with "Wave" in any letter case choosing WavePatternItemId and any other value choosing
 * MusicMultiColorItemId. addPallete inserts one row per colour for an item,
 * getPatternColorPalletes reads all rows for an item id back into PatternColorPalletes objects,
 * updatePallete rewrites rows by their own _id, and deletePalletes removes all rows for an item.
 */
package melmefen.xktitan.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.helper.PatternColorPalletes;

public class TablePatternColorPallete {

    public static final String TABLE_PATTERN_COLOR_PALATE = "PatternColorPalate";

    public static final String ID                      = "_id";
    public static final String WAVE_PATTERN_ITEM_ID    = "WavePatternItemId";
    public static final String MUSIC_MULTICOLOR_ITEM_ID = "MusicMultiColorItemId";
    public static final String COLOR                   = "color";
    public static final String X                       = "x";
    public static final String Y                       = "y";
    public static final String TYPE                    = "Type";

    /**
     * The methods below compare against the literal "Wave", not these constants; TYPE holds
     * whatever type string was passed to addPallete.
     */
    public static final String TYPE_WAVE  = "Wave";
    public static final String TYPE_MUSIC = "Music";

    /**
     * The column order fixes the indexes 0 to 6 read in getPatternColorPalletes; x and y are REAL
     * columns and are read back as floats.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_PATTERN_COLOR_PALATE + " ("
                                                    + ID                    + " INTEGER PRIMARY KEY, "
                                                    + WAVE_PATTERN_ITEM_ID  + " INTEGER, "
                                                    + MUSIC_MULTICOLOR_ITEM_ID + " INTEGER, "
                                                    + COLOR                 + " INTEGER, "
                                                    + X                     + " REAL, "
                                                    + Y                     + " REAL, "
                                                    + TYPE                  + " TEXT)";

    SQLiteDatabase db;

    public TablePatternColorPallete(SQLiteDatabase db) {
        this.db = db;
    }

    // Get palletes
    public List<PatternColorPalletes> getPatternColorPalletes(int itemId, String type) {
        // Only the item id column is filtered, not the TYPE column; for example, itemId 3 with
        // type "music" returns every row whose MusicMultiColorItemId is 3.
        String whereColumn = type.equalsIgnoreCase("Wave") ? WAVE_PATTERN_ITEM_ID : MUSIC_MULTICOLOR_ITEM_ID;

        List<PatternColorPalletes> patternColorPalletes = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PATTERN_COLOR_PALATE + " WHERE " + whereColumn + " = '" + itemId + "'", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    PatternColorPalletes palletes = new PatternColorPalletes();
                    palletes.setId(cursor.getInt(0));
                    palletes.setWavePatternItemId(cursor.getInt(1));
                    palletes.setMusicMultiColorItemId(cursor.getInt(2));
                    palletes.setColor(cursor.getInt(3));
                    palletes.setLocation(new PointF(cursor.getFloat(4), cursor.getFloat(5)));
                    palletes.setPalleteType(cursor.getString(6));

                    patternColorPalletes.add(palletes);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return patternColorPalletes;
    }

    // Add pallete
    public void addPallete(List<PatternColorPalletes> pallets, long patternItemId, String type) {
        String whereColumn = type.equalsIgnoreCase("Wave") ? WAVE_PATTERN_ITEM_ID : MUSIC_MULTICOLOR_ITEM_ID;

        for (PatternColorPalletes pallet : pallets) {
            ContentValues values = new ContentValues();
            // Only the link column chosen by type is set, so the other item id column stays NULL
            // in this row, and SQLite assigns _id.
            values.put(whereColumn, patternItemId);
            values.put(TYPE, type);
            values.put(COLOR, pallet.getColor());
            values.put(X, pallet.getLocation().x);
            values.put(Y, pallet.getLocation().y);

            db.insert(TABLE_PATTERN_COLOR_PALATE, null, values);
        }
    }

    // Update pallete
    public void updatePallete(List<PatternColorPalletes> pallets, String type) {
        boolean isWave = type.equalsIgnoreCase("Wave");
        String whereColumn = isWave ? WAVE_PATTERN_ITEM_ID : MUSIC_MULTICOLOR_ITEM_ID;

        for (PatternColorPalletes patternColor : pallets) {
            ContentValues values = new ContentValues();
            // The link id comes from each palette object rather than from a parameter, so a
            // palette can be moved to another item; the TYPE column stays unchanged.
            values.put(whereColumn, isWave ? patternColor.getWavePatternItemId() : patternColor.getMusicMultiColorItemId());
            values.put(COLOR, patternColor.getColor());
            values.put(X, patternColor.getLocation().x);
            values.put(Y, patternColor.getLocation().y);

            // Each palette needs the _id it got from getPatternColorPalletes; an id with no row
            // leaves the table unchanged, and no new row is inserted.
            db.update(TABLE_PATTERN_COLOR_PALATE, values, ID + " = '" + patternColor.getId() + "'", null);
        }
    }

    // Delete pallet
    public int deletePalletes(int itemId, String type) {
        String whereColumn = type.equalsIgnoreCase("Wave") ? WAVE_PATTERN_ITEM_ID : MUSIC_MULTICOLOR_ITEM_ID;
        // Returns the number of deleted rows, which is 0 when the item had none.
        return db.delete(TABLE_PATTERN_COLOR_PALATE, whereColumn + " = '" + itemId + "'", null);
    }
}
