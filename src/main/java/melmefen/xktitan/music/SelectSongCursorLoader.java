/*
 * Binds each MediaStore audio row to a list row showing a title, an artist and a checkbox for
 * SelectSong. For each bound row it also looks up the album art path in the albums table, decodes
 * that image, builds a SongDetail and stores it in selectSong.songs at the cursor position. Click
 * listeners on the checkbox and on the whole row read that position back from view tags to add the
 * song to selectSong.songsToAdd or remove it.
 */
package melmefen.xktitan.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import melmefen.xktitan.R;
import melmefen.xktitan.helper.SongDetail;
import melmefen.xktitan.util.BitmapHandler;

public class SelectSongCursorLoader extends CursorAdapter {
    LayoutInflater mInflater;
    SelectSong selectSong;

    /**
     * autoRequery is passed straight to CursorAdapter, and SelectSong passes false.
     */
    public SelectSongCursorLoader(Context context, Cursor c, boolean autoRequery, SelectSong selectSong) {
        super(context, c, autoRequery);
        mInflater = LayoutInflater.from(context);
        this.selectSong = selectSong;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        int pathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumNameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

        // Runs one query per bind, matching the current row's album id, and closes cursor c before
        // going on.
        Cursor c = selectSong.getContentResolver().query(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.AlbumColumns.ALBUM_ART},
                MediaStore.Audio.Albums._ID + "=?",
                new String[]{String.valueOf(cursor.getString(albumIdColumn))},
                null);
        String albumPath = null;
        Bitmap albumImage = null;
        // If no album row matches or its art path is null, albumPath and albumImage both stay
        // null.
        if (c.moveToFirst()) {
            albumPath = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
            if (albumPath != null) {
                albumImage = BitmapHandler.decodeSampledBitmapFromFile(albumPath, 100, 100);
            }
        }
        c.close();

        long thisId = cursor.getLong(idColumn);
        String thisTitle = cursor.getString(titleColumn);
        String thisArtist = cursor.getString(artistColumn);
        String albumName = cursor.getString(albumNameColumn);
        String songPath = cursor.getString(pathColumn);

        final SongDetail temp = new SongDetail(thisId, thisTitle, thisArtist, albumName, albumImage, albumPath, songPath);

        // The list holds each row's song at its cursor position, which click handlers index by.
        while (selectSong.songs.size() <= cursor.getPosition()) selectSong.songs.add(null);
        selectSong.songs.set(cursor.getPosition(), temp);

        // The row and its checkbox both carry the cursor position as their tag, so their listeners
        // index selectSong.songs by the position this view was last bound to.
        view.setTag(cursor.getPosition());

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        checkBox.setTag(cursor.getPosition());
        checkBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;

                // Ticking adds the song at the checkbox's position to the queue, and unticking
                // removes it.
                if (cb.isChecked()) {
                    selectSong.collectSongToAdd(selectSong.songs.get(Integer.parseInt(""+v.getTag())));
                } else if (!cb.isChecked()) {
                    selectSong.removeSong(selectSong.songs.get(Integer.parseInt(""+v.getTag())));
                }

            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the row toggles the song: a queued song is removed and its box cleared,
                // otherwise the song is added and the box ticked. setChecked does not fire the
                // checkbox's click listener, so the song is not added a second time.
                if(selectSong.songsToAdd.contains(selectSong.songs.get((Integer)(view.getTag())))){
                    selectSong.removeSong(selectSong.songs.get(Integer.parseInt(""+view.getTag())));
                    ((CheckBox)view.findViewById(R.id.checkBox)).setChecked(false);
                }else{
                    selectSong.collectSongToAdd(selectSong.songs.get(Integer.parseInt(""+view.getTag())));
                    ((CheckBox)view.findViewById(R.id.checkBox)).setChecked(true);
                }
            }
        });
        // The box shows whether this row's newly built SongDetail is queued; contains compares by
        // equals, because temp is a new object on every bind.
        checkBox.setChecked(selectSong.songsToAdd.contains(temp));
        checkBox.setTag(cursor.getPosition());
        Log.i("Position", cursor.getPosition()+"");
        TextView heading = (TextView) view.findViewById(R.id.title);
        heading.setText(thisTitle);
        TextView randomText = (TextView) view.findViewById(R.id.artist);
        randomText.setText(thisArtist);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is inflated with no parent, and CursorAdapter then fills it through bindView.
        return mInflater.inflate(R.layout.select_song_list_layout, null);
    }
}
