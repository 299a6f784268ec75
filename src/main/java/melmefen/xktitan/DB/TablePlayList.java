/*
 * Keeps a saved playlist in the PlayList table and reads it back as SongDetail objects. addSong
 * appends a row with the SongId, title, artist, album name, icon path and song path; getPlayList
 * returns all rows; and deleteSong removes one row by the table's own id.
 */
package melmefen.xktitan.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.helper.SongDetail;

public class TablePlayList {

    public static final String TABLE_PLAYLIST = "PlayList";

    public static final String ID         = "id";
    public static final String SONG_ID    = "SongId";
    public static final String TITLE      = "title";
    public static final String ARTIST     = "artist";
    public static final String ALBUM_NAME = "AlbumName";
    public static final String ICON_PATH  = "IconPath";
    public static final String SONG_PATH  = "SongPath";

    /**
     * The column order fixes the indexes 0 to 6 read in getPlayList.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_PLAYLIST + " ("
                                                    + ID + " INTEGER PRIMARY KEY, "
                                                    + SONG_ID    + " INTEGER, "
                                                    + TITLE      + " TEXT, "
                                                    + ARTIST     + " TEXT, "
                                                    + ALBUM_NAME + " TEXT, "
                                                    + ICON_PATH  + " TEXT, "
                                                    + SONG_PATH  + " TEXT)";

    SQLiteDatabase db;

    public TablePlayList(SQLiteDatabase db) {
        this.db = db;
    }

    public List<SongDetail> getPlayList() {
        List<SongDetail> playList = new ArrayList<>();

        // Rows come back with the highest id first; because addSong lets SQLite assign the id,
        // later additions normally appear before earlier ones.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PLAYLIST + " ORDER BY " + ID + " DESC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    SongDetail song = new SongDetail();
                    // This row id is the key that deleteSong matches, and it is separate from the
                    // SongId set next.
                    song.setId(cursor.getInt(0));
                    song.setSongId(cursor.getInt(1));
                    song.setTitle(cursor.getString(2));
                    song.setArtist(cursor.getString(3));
                    song.setAlbumName(cursor.getString(4));
                    song.setIconPath(cursor.getString(5));
                    song.setSongPath(cursor.getString(6));

                    playList.add(song);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return playList;
    }

    public void addSong(SongDetail song) {
        ContentValues values = new ContentValues();
        values.put(SONG_ID, song.getSongId());
        values.put(TITLE, song.getTitle());
        values.put(ARTIST, song.getArtist());
        values.put(ALBUM_NAME, song.getAlbumName());
        values.put(ICON_PATH, song.getIconPath());
        values.put(SONG_PATH, song.getSongPath());

        // The same song can be added more than once, because nothing checks for an existing
        // SongId.
        db.insert(TABLE_PLAYLIST, null, values);
    }

    public void deleteSong(int songId) {
        // Whatever the parameter is named, the value is matched against the id column, so it takes
        // the value set by setId in getPlayList, not getSongId. Because id is the primary key, at
        // most one row is removed.
        db.delete(TABLE_PLAYLIST, ID + " = '" + songId + "'", null);
    }
}
