/*
 * Tests the music player side of the Music tab: the playlist, adding and deleting songs, playback
 * order, phone calls, and the brightness driven by the player's Visualizer. setUp grants the
 * permissions and resets the static song index and muted-zone list. It also installs a
 * MediaLibrary and builds a three-zone controller. Songs are added both to the library and to the
 * database, and openMusic then starts Home on tab 2 with the command list empty. Screens the app
 * launches are reached through Robo.follow, such as the playlist and the song picker.
 */
package melmefen.xktitan.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.Home;
import melmefen.xktitan.HomeTest;
import melmefen.xktitan.R;
import melmefen.xktitan.Robo;
import melmefen.xktitan.Wheel;
import melmefen.xktitan.helper.SongDetail;
import melmefen.xktitan.music.MusicPlayer;
import standin.LightController;
import standin.MediaLibrary;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
    LightController controller;
    MediaLibrary library;
    Home home;
    XkTitanDB db;

    @Before
    public void setUp() throws Exception {
        Robo.phone();
        shadowOf(Robo.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // These are static fields, so they outlive a single test. Resetting them keeps one test's
        // song position or muted zones out of the next.
        AppGlobal.songIndex = -1;
        AppGlobal.musicOffZones.clear();
        // deletingASongBeforeThePlayingOneKeepsItsPlace and addingSongsKeepsThePlayingSongCurrent
        // rely on this index starting at -1.
        MusicPlayer.index = -1;
        db = new XkTitanDB(Robo.app());
        library = MediaLibrary.install();
        controller = HomeTest.threeZones();
    }

    /** Leaving the tab ends its player or recorder and their loops. */
    @After
    public void leaveTheTab() throws Exception {
        if (home != null) home.mActionBar.selectTab(home.mActionBar.getTabAt(3));
        Robo.idle(200);
    }

    /** Songs already in the playlist from an earlier run, oldest first. */
    void playlist(String... titles) {
        // db.getPlayList returns the newest song first. After playlist("One", "Two", "Three") it
        // reads [Three, Two, One], so playback starts at Three.
        for (String title : titles) {
            String path = "/sdcard/Music/" + title + ".mp3";
            long id = library.addSong(title, "Band", "Album", path, 180000);
            // The database entry takes the id the library returned, which ties the playlist row to
            // that library song.
            db.addSong(new SongDetail(id, title, "Band", "Album", null, null, path));
        }
    }

    void openMusic() throws Exception {
        home = HomeTest.homeWith(controller);
        home.mActionBar.selectTab(home.mActionBar.getTabAt(2));
        Robo.idle(1300);
        // Opening the tab sends frames of its own. Clearing them leaves only what the test causes.
        controller.commands.clear();
    }

    String title() {
        return ((TextView) home.findViewById(R.id.micMusicSwitch).findViewById(R.id.title)).getText().toString();
    }

    void click(int id) throws Exception {
        // The lookup goes through micMusicSwitch so that ids such as title or playPause hit the
        // player fragment's views, not same-named views elsewhere in Home.
        home.findViewById(R.id.micMusicSwitch).findViewById(id).performClick();
        Robo.idle(100);
    }

    /** From the Music tab through the playlist to the song picker. */
    Activity selectSong() throws Exception {
        openMusic();
        click(R.id.playList);
        // Robo.follow returns the activity started by the click on playList.
        Activity playList = Robo.follow(home);
        playList.findViewById(R.id.addSongLayout).performClick();
        return Robo.follow(playList);
    }

    static List<String> titles(List<SongDetail> songs) {
        List<String> titles = new ArrayList<>();
        for (SongDetail s : songs) titles.add(s.getTitle());
        return titles;
    }

    @Test
    public void songsTickedInSelectSongJoinThePlaylist() throws Exception {
        library.addSong("Alpha", "Band", "One", "/sdcard/Music/alpha.mp3", 1000);
        library.addSong("Beta", "Band", "One", "/sdcard/Music/beta.mp3", 1000);
        library.addSong("Gamma", "Band", "Two", "/sdcard/Music/gamma.mp3", 1000);
        // Alpha is in the playlist already and is not added twice
        db.addSong(new SongDetail(1, "Alpha", "Band", "One", null, null, "/sdcard/Music/alpha.mp3"));
        Activity select = selectSong();
        ListView songs = (ListView) select.findViewById(R.id.songList);
        // The picker's rows can appear later, so the test waits up to 5 seconds for all three
        // before ticking any.
        Robo.waitFor(() -> songs.getChildCount() == 3, 5000);
        songs.getChildAt(0).performClick();
        songs.getChildAt(2).performClick();
        // The result "[Gamma, Alpha]" shows Gamma joined ahead of the existing entry and Alpha,
        // already listed, was not stored a second time.
        select.findViewById(R.id.addSongs).performClick();
        assertTrue(select.isFinishing());
        assertEquals("[Gamma, Alpha]", titles(db.getPlayList()).toString());
    }

    @Test
    public void addingWithNothingTickedOnlyAsks() throws Exception {
        library.addSong("Alpha", "Band", "One", "/sdcard/Music/alpha.mp3", 1000);
        Activity select = selectSong();
        select.findViewById(R.id.addSongs).performClick();
        // With nothing ticked, the only result is this toast. The playlist stays empty and the
        // picker is not closed.
        assertEquals("Please select the song to add", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getPlayList().isEmpty());
    }

    @Test
    public void playNextAndPreviousChangeTheSong() throws Exception {
        playlist("One", "Two", "Three");
        openMusic();
        // Starting from shuffle, one press of musicMode gives repeat. In repeat mode forward and
        // backward follow the list order [Three, Two, One] instead of a random one.
        click(R.id.musicMode); // shuffle → repeat, so that next and previous walk the list
        click(R.id.playPause);
        assertEquals("Three", title());
        // Forward from Three, the first entry, moves to Two, and backward returns to Three.
        click(R.id.forward);
        assertEquals("Two", title());
        click(R.id.backward);
        assertEquals("Three", title());
    }

    @Test
    public void theMusicLevelSetsTheBrightnessOfTheMusicZones() throws Exception {
        playlist("One");
        openMusic();
        new Wheel(home.findViewById(R.id.musicPlayerWheel));
        click(R.id.playPause);
        // Takes the Visualizer from the first child fragment of the Music tab, so the test can
        // feed it waveforms.
        Visualizer visualizer = (Visualizer) Wheel.get(home.getSupportFragmentManager().findFragmentByTag("2").getChildFragmentManager().getFragments().get(0), "visualizer");
        // With a swing of 0 every sample sits at the centre; with 110 the samples alternate far
        // from it. So the silent waveform must give the lower level.
        assertTrue(level(visualizer, 0) < level(visualizer, 110));
    }

    /** Plays a waveform swinging the given amount around silence; returns the brightness the music zones get. */
    int level(Visualizer visualizer, final int swing) throws Exception {
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Each sample is 128 plus or minus swing, alternating. For swing 110 that gives
                // 238 and 18, which the byte cast stores as -18 and 18; for swing 0 every byte is
                // 128, stored as -128.
                for (int i = 0; i < waveform.length; i++) waveform[i] = (byte) (128 + (i % 2 == 0 ? swing : -swing));
                return Visualizer.SUCCESS;
            }
        });
        // Five captures, each followed by 60 ms of idling, give the player time to turn the
        // waveform into a level before it is read.
        for (int i = 0; i < 5; i++) {
            shadowOf(visualizer).triggerDataCapture();
            Robo.idle(60);
        }
        return HomeTest.musicLevel(controller);
    }

    Activity playList() throws Exception {
        click(R.id.playList);
        return Robo.follow(home);
    }

    /** Enters edit mode with a long press, ticks the top song and deletes it. */
    static void deleteFirstSong(Activity playList) throws Exception {
        ListView list = (ListView) playList.findViewById(R.id.listView);
        // Calls the list's long-click listener directly for row 0, which puts the list into edit
        // mode and shows the checkboxes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Robo.idle(100);
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        playList.findViewById(R.id.delete).performClick();
        Robo.idle(200);
    }

    @Test
    public void deletingThePlayingSongChangesTheTrack() throws Exception {
        playlist("One", "Two");
        openMusic();
        click(R.id.musicMode);
        click(R.id.playPause);
        assertEquals("Two", title());
        Activity playList = playList();
        ListView list = (ListView) playList.findViewById(R.id.listView);
        // Clicks the first row, Two, which is playing, before deleting that same row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        deleteFirstSong(playList);
        assertEquals("[One]", titles(db.getPlayList()).toString());
        // Once the playing song is removed, the player moves on to the one song left.
        assertEquals("One", title());
    }


    @Test
    public void deletingASongBeforeThePlayingOneKeepsItsPlace() throws Exception {
        playlist("One", "Two", "Three");
        openMusic();
        click(R.id.musicMode);
        click(R.id.playPause);
        // Two is now at index 1 of [Three, Two, One]. Deleting Three below moves it to index 0.
        click(R.id.forward);
        assertEquals("Two", title());
        deleteFirstSong(playList());
        assertEquals("[Two, One]", titles(db.getPlayList()).toString());
        click(R.id.forward);
        // Forward from Two in [Two, One] must land on One. This only holds if the player's
        // position moved down when the earlier song was removed.
        assertEquals("One", title());
    }

    @Test
    public void addingSongsKeepsThePlayingSongCurrent() throws Exception {
        playlist("Alpha");
        library.addSong("Gamma", "Band", "Two", "/sdcard/Music/gamma.mp3", 1000);
        openMusic();
        click(R.id.playPause);
        Activity playList = playList();
        playList.findViewById(R.id.addSongLayout).performClick();
        Activity select = Robo.follow(playList);
        ListView songs = (ListView) select.findViewById(R.id.songList);
        Robo.waitFor(() -> songs.getChildCount() == 2, 5000);
        // Both rows are ticked; Alpha is already in the playlist and is stored only once, as the
        // assertion below shows.
        songs.getChildAt(0).performClick();
        songs.getChildAt(1).performClick();
        select.findViewById(R.id.addSongs).performClick();
        assertEquals("[Gamma, Alpha]", titles(db.getPlayList()).toString());
        // Alpha was playing at index 0. After Gamma is put first the list is [Gamma, Alpha], so
        // the index must move to 1 to keep pointing at Alpha.
        assertEquals(1, MusicPlayer.index);
    }

    @Test
    public void aLongPressOnASongStartsEditingTheList() throws Exception {
        playlist("One");
        openMusic();
        Activity playList = playList();
        ListView list = (ListView) playList.findViewById(R.id.listView);
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Sends a real press instead of calling the listener, so the list's own long-press
        // detection is tested.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for a full second of main-looper time is long enough for the list to
        // treat it as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Robo.idle(100);
        // The release after a long press must not finish the playlist screen; it must leave it in
        // edit mode with delete shown.
        assertFalse(playList.isFinishing());
        assertEquals(View.VISIBLE, playList.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void aCallWhileTheSongIsPausedLeavesItPaused() throws Exception {
        playlist("One");
        openMusic();
        click(R.id.playPause);
        // The second press pauses the song started by the first.
        click(R.id.playPause);
        TelephonyManager phone = (TelephonyManager) Robo.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ring followed by idle is a call that starts and ends. The song was paused before it,
        // so it must stay paused afterwards.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Robo.idle(100);
        MusicPlayer player = (MusicPlayer) home.getSupportFragmentManager().findFragmentByTag("2").getChildFragmentManager().findFragmentById(R.id.micMusicSwitch);
        assertFalse(((MediaPlayer) Wheel.get(player, "mediaPlayer")).isPlaying());
    }

    @Test
    public void aZoneTakenOutOfTheMusicRunsItsOwnPattern() throws Exception {
        openMusic();
        View wheel = home.findViewById(R.id.musicPlayerWheel);
        // A tap 10 units from the wheel's centre opens the dialog for choosing which zones follow
        // the music.
        new Wheel(wheel).tap(10, 45);
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("Music");
        View zonesView = dialog.getView().findViewById(R.id.musicSyncZonesView);
        // The zones view in the dialog is measured and laid out at a fixed 1080×1800 before its
        // zone centres are read.
        zonesView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        zonesView.layout(0, 0, 1080, 1800);
        Wheel zones = new Wheel(zonesView);
        @SuppressWarnings("unchecked")
        PointF centre = ((List<PointF>) Wheel.get(zonesView, "zoneCenters")).get(1);
        controller.commands.clear();
        // The centre of the second zone is turned into the radius and angle in degrees that
        // Wheel.tap takes.
        zones.tap((float) Math.hypot(centre.x, centre.y), Math.toDegrees(Math.atan2(centre.y, centre.x)));
        Robo.idle(200);
        assertEquals(1, AppGlobal.musicOffZones.size());
        // The frames are checked for the sequence number of the zone that was taken out, whichever
        // zone that is.
        int seq = AppGlobal.musicOffZones.get(0).getZoneSeq();
        String frames = HomeTest.frames(controller);
        assertTrue(frames, frames.contains("[0, " + seq + ", 5, 0]") && frames.contains("[0, " + seq + ", 4, -1, -1, -1]"));
    }

    @Test
    public void unpairingWithTheMusicTabOpenKeepsTheTab() throws Exception {
        playlist("One");
        openMusic();
        click(R.id.playPause);
        HomeTest.unpair(home);
        Robo.idle(300);
        // Unpairing removes every paired controller from the database. The song title and the
        // music wheel must still be shown afterwards.
        assertEquals(0, db.getPairedControllerCount());
        assertEquals("One", title());
        assertNotEquals(null, home.findViewById(R.id.musicPlayerWheel));
    }
}
