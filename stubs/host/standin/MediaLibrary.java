// Stand-in for the host's media store and audio output (the phone's, not rebuilt): a content provider under the
// "media" authority that serves the songs a run adds to it (audio rows and their albums), each of which the
// Robolectric media player then knows how to play. It also answers the file scan Android asks for when the app
// hands a file Uri to another app, with that file's own Uri.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaLibrary extends ContentProvider {
    private final List<Object[]> songs = new ArrayList<>();
    private final List<String> albums = new ArrayList<>();

    /** Puts the library on this phone. */
    public static MediaLibrary install() {
        return Robolectric.setupContentProvider(MediaLibrary.class, "media");
    }

    /** Adds a song of the given length in ms and returns its media id. */
    public long addSong(String title, String artist, String album, String path, int durationMs) {
        if (!albums.contains(album)) albums.add(album);
        long id = songs.size() + 1;
        songs.add(new Object[]{id, id, artist, title, album, (long) albums.indexOf(album) + 1, durationMs, path, 2020, ""});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return id;
    }

    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.COMPOSER};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)) {
            String[] columns = projection != null ? projection : new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < albums.size(); i++) {
                if (selectionArgs != null && !String.valueOf(i + 1).equals(selectionArgs[0])) continue;
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    row[c] = columns[c].equals(MediaStore.Audio.Albums._ID) ? (Object) (long) (i + 1) : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) return null;
        String[] columns = projection != null ? projection : SONG_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] song : songs) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = song[Arrays.asList(SONG_COLUMNS).indexOf(columns[c])];
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!method.equals("scan_file")) return null;
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
