/*
 * A plain holder of one song's fields with getters and setters. Identity rests on songId alone, so
 * lists and sets treat two objects with equal songId as the same entry even when their row id,
 * title or checked flag differ. The bitmap and paths are stored only as given.
 */
package melmefen.xktitan.helper;

import android.graphics.Bitmap;

/**
 * One playlist song. id is the PlayList row id, songId the media store id; two songs are the
 * same song when their songIds match.
 */
public class SongDetail {
    int id;
    /**
     * Stays -1 for objects built with the no-argument constructor until setSongId is called, so
     * any two such objects are equal.
     */
    long songId = -1;
    String title, artist, albumName, iconPath, songPath;
    Bitmap albumImage;
    /**
     * Selection state for list screens; it takes no part in equals or hashCode.
     */
    boolean isChecked = false;

    public SongDetail() {
    }

    public SongDetail(long songId, String title, String artist, String albumName, Bitmap albumImage, String iconPath, String songPath) {
        this.songId = songId;
        this.title = title;
        this.artist = artist;
        this.albumName = albumName;
        this.albumImage = albumImage;
        this.iconPath = iconPath;
        this.songPath = songPath;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getSongId() {
        return songId;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getSongPath() {
        return songPath;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        return o instanceof SongDetail && ((SongDetail) o).songId == songId;
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, which keeps HashSet and HashMap lookups
        // consistent with equals.
        return Long.valueOf(songId).hashCode();
    }

    @Override
    public String toString() {
        // Returns the title alone, which is null until one is set.
        return title;
    }
}
