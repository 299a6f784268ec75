/*
 * Lists the audio files in the device's external media store and lets the user tick songs to add
 * to the playlist database. A loader queries MediaStore and hands the cursor to
 * SelectSongCursorLoader, which stores each bound row's song in songs by row position and calls
 * collectSongToAdd or removeSong as rows are ticked and unticked. The add button writes the ticked
 * songs that MusicPlayer.playList does not already contain, then closes the screen.
 */
package melmefen.xktitan.music;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.R;
import melmefen.xktitan.helper.SongDetail;

public class SelectSong extends Activity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{

    ListView songList;
    /**
     * Songs built for the rows bound so far, indexed by cursor position; the adapter fills this
     * list.
     */
    public List<SongDetail> songs = new ArrayList<>();
    /**
     * Ticked songs in the order they were ticked; addSongs walks this list.
     */
    public List<SongDetail> songsToAdd = new ArrayList<>();
    TextView addSongs;
    XkTitanDB db;
    SelectSongCursorLoader adapter;

    /**
     * Identifies the single loader started in onCreate.
     */
    private int LOADER_ID = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_song);
        songList = (ListView) findViewById(R.id.songList);
        addSongs = (TextView) findViewById(R.id.addSongs);
        db = new XkTitanDB(this);
        addSongs.setOnClickListener(this);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    public void collectSongToAdd(SongDetail song){
        songsToAdd.add(song);
    }

    public void removeSong(SongDetail song){
        songsToAdd.remove(song);
    }

    /**
     * With nothing ticked, this only shows a toast and the screen stays open. Otherwise each
     * ticked song has its checked flag cleared and is written to the database unless
     * MusicPlayer.playList already contains it.
     */
    private void addSongs(){
        if (songsToAdd.size()>0){
            for (SongDetail song : songsToAdd){
                song.setChecked(false);
                if(!MusicPlayer.playList.contains(song)){
                    db.addSong(song);
                    // New songs come first in the playlist, so the current index moves up by one
                    // for each song written. An index of -1 means no current track and stays -1.
                    if (MusicPlayer.index != -1){
                        MusicPlayer.index++;
                    }
                }
            }
            // PlayList reloads from the database in onResume, so the new songs appear once this
            // screen finishes.
            finish();
        }else{
            Toast.makeText(this, "Please select the song to add", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.addSongs:
                addSongs();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection ={
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.COMPOSER
        };
        return new CursorLoader(getApplicationContext(),songUri,projection,null,null,null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter = new SelectSongCursorLoader(this, data, false, this);
        songList.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
