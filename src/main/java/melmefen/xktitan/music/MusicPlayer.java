/*
 * Runs the music tab's player fragment. It loads the stored playlist into a shared static list,
 * plays tracks through one MediaPlayer and picks each next track by the Shuffle, Repeat or
 * RepeatOne mode. A Visualizer on the player's audio session turns each waveform capture into a
 * loudness value and passes it to MusicSensitivity, which hands the scaled level back through
 * updateMusicWheelVisualizer. Two polling threads then push that level and the playback position
 * to the parent Music fragment. Phone calls pause and resume playback, a broadcast can change or
 * stop the track, and onPause saves the index and position in AppGlobal so setPreviousState can
 * restore them when the view is rebuilt.
 */
package melmefen.xktitan.music;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.R;
import melmefen.xktitan.XKEnum.MicMusic;
import melmefen.xktitan.XKEnum.MusicMode;
import melmefen.xktitan.helper.SongDetail;
import melmefen.xktitan.tabs.Music;

public class MusicPlayer extends Fragment implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private final String TAG = MusicPlayer.class.getSimpleName();
    /**
     * Intent action the receiver is registered for; senders put the command, CHANGE_TRACK or
     * STOP_TRACK, in the extra keyed by BROADCAST_ACTION.
     */
    public static final String MusicBroadCastReceiver = "MusicPlayerBroadcast";
    public static final String BROADCAST_ACTION = "StopTrack";
    public static final String STOP_TRACK = "StopTrack";
    public static final String CHANGE_TRACK = "ChangeTrack";
    /**
     * Static, so the list and the current index outlive the fragment and are shared by every
     * instance; index -1 means no track has been picked yet, and playNewSong turns that into 0.
     */
    public static List<SongDetail> playList = new ArrayList<>();
    public static int index = -1;
    /**
     * Set only by gotAllRequiredPermissions when READ_PHONE_STATE is granted; it gates registering
     * and unregistering the call listener in onResume and onPause.
     */
    boolean readCallStateStatus = false;
    TextView title;
    ImageView musicMode;
    ImageView back, playPause, forward, showPlayList;
    /**
     * Starts as Shuffle; changeMusicMode cycles it, and changeSongByModeSelected reads it whenever
     * a track ends or next or back is pressed.
     */
    MusicMode musicModeState = MusicMode.Shuffle;
    final int MY_PERMISSIONS_REQUEST = 111;
    boolean gotAllPermissions = false;
    /**
     * Records that a call interrupted playback, so only a pause caused by the call is undone when
     * the call ends.
     */
    boolean wasPlaying = false;
    Music music;
    MediaPlayer mediaPlayer;
    Visualizer visualizer;
    XkTitanDB db;
    /**
     * Latest 0..1 level from MusicSensitivity, written on the visualizer capture thread and read
     * by the MusicWaves loop.
     */
    float musicAvg;
    MusicSensitivity musicSensitivity;
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Ringing and off-hook both pause a playing song and set wasPlaying. When the call goes
            // idle, playback is toggled back once and the flag is cleared, so later idle states
            // leave playback alone.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    if (wasPlaying) {
                        playPauseSong();
                    }
                    wasPlaying = false;
                    break;

                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    if (mediaPlayer.isPlaying()) {
                        pauseSong();
                        wasPlaying = true;
                    }
                    break;
                }
                case TelephonyManager.CALL_STATE_RINGING: {
                    if (mediaPlayer.isPlaying()) {
                        pauseSong();
                        wasPlaying = true;
                    }
                    break;
                }

                default: {

                }
            }
        }
    };

    BroadcastReceiver musicBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The command comes from the extra, not from the action, so both cases share the one
            // registered action.
            String broadcastType = intent.getStringExtra(BROADCAST_ACTION);
            switch (broadcastType) {
                case CHANGE_TRACK: {
                    playNewSong();
                    break;
                }
                case STOP_TRACK: {
                    // Stopping resets the player to idle and sets index to -1, so the next play
                    // press goes through playNewSong and starts at the first track.
                    visualizer.setEnabled(false);
                    stopWavesChange();
                    stopSongProgress();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    playPause.setImageResource(R.drawable.play);
                    title.setText("");
                    index = -1;
                    break;
                }
                default:
                    // nothing is to be done
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_player, container, false);
        title = (TextView) view.findViewById(R.id.title);
        musicMode = (ImageView) view.findViewById(R.id.musicMode);
        back = (ImageView) view.findViewById(R.id.backward);
        playPause = (ImageView) view.findViewById(R.id.playPause);
        forward = (ImageView) view.findViewById(R.id.forward);
        showPlayList = (ImageView) view.findViewById(R.id.playList);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fragment must be hosted as a child of Music, or the cast throws ClassCastException.
        music = (Music) getParentFragment();
        musicSensitivity = new MusicSensitivity(music, this);
        db = new XkTitanDB(getActivity());
        musicMode.setOnClickListener(this);
        back.setOnClickListener(this);
        playPause.setOnClickListener(this);
        forward.setOnClickListener(this);
        showPlayList.setOnClickListener(this);
        // The player is built last, after musicSensitivity exists, because the visualizer callback
        // writes into musicSensitivity.
        setMediaPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            if (readCallStateStatus) {
                registerPhoneStateListener();
            }
            getActivity().registerReceiver(musicBroadcastReceiver, new IntentFilter(MusicBroadCastReceiver));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause called");
        if (readCallStateStatus) {
            unregisterPhoneStateListener();
        }
        // Saved here and read back by setPreviousState the next time the view is created.
        AppGlobal.songIndex = index;
        if (mediaPlayer != null) {
            AppGlobal.songProgress = mediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static index would otherwise carry over into the next instance as if a track were
        // current.
        index = -1;
        releaseMediaPlayer();
        // Clears the parent's wheel and progress display, because the polling threads stop with
        // the player.
        music.updateMusicWheelVisualizer(0);
        music.setProgress(0);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(musicBroadcastReceiver);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Called when a track plays to its end; the next track is chosen by the current mode.
        music.setProgress(0);
        changeSongByModeSelected();
    }

    /**
     * Starts playback and both visual loops together once the player is prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        mp.start();
        visualizer.setEnabled(true);
        startWavesChange();
        startSongProgress();
    }

    /**
     * Loads the playlist from the database and creates the player. On Android M and later it
     * builds the visualizer only if every permission is already granted. The first track is
     * prepared but not started, and setPreviousState may then replace it with the saved track and
     * position. An IOException from the data source is printed, and the player stays as far as it
     * got.
     */
    private void setMediaPlayer() {
        try {
            db = new XkTitanDB(getActivity());
            playList = db.getPlayList();
            mediaPlayer = (new MediaPlayer());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkForPermission();
            } else {
                setVisualizer();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            if (playList.size() != 0) {
                index = 0;
                title.setText(playList.get(index).getTitle());
                String uri = playList.get(index).getSongPath();
                mediaPlayer.setDataSource(uri);
                mediaPlayer.prepare();
            }
            setPreviousState();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the track saved in AppGlobal.songIndex; a saved index beyond the current list, such
     * as 5 in a list of 3, falls back to 0. The saved position is applied with seekTo, or 0 if it
     * exceeds the new track's duration, and the progress bar is set on a 0..90 scale.
     */
    private void setPreviousState() {
        try {
            if (playList.size() != 0 && AppGlobal.songIndex != -1) {
                index = AppGlobal.songIndex;
                if (index > playList.size() -1){
                    index=0;
                }
                music.updateMusicWheelVisualizer(musicAvg);
                // reset returns the already prepared player to idle, which setDataSource requires.
                mediaPlayer.reset();
                title.setText(playList.get(index).getTitle());
                String uri = playList.get(index).getSongPath();
                mediaPlayer.setDataSource(uri);
                mediaPlayer.prepare();

                double progress = (double) AppGlobal.songProgress;

                // Without a positive duration, the raw millisecond value is passed on unscaled.
                if (mediaPlayer.getDuration() > 0) {

                    mediaPlayer.seekTo(AppGlobal.songProgress > mediaPlayer.getDuration() ? 0 : AppGlobal.songProgress);

                    // Example: 30000 ms into a 120000 ms track gives 30000 * 90 / 120000 = 22.5,
                    // shown as 22.
                    progress = (progress * 90.0) / (double) mediaPlayer.getDuration();
                }

                music.setProgress((int) Math.floor(progress));

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void checkForPermission() {
        if (gotAllRequiredPermissions()) {
            setVisualizer();
        }
    }

    /**
     * Collects every missing permission and requests them in one batch under
     * MY_PERMISSIONS_REQUEST, returning false so callers skip their action; the answer arrives
     * later in onRequestPermissionsResult. A missing READ_PHONE_STATE also asks for CALL_PHONE.
     * With nothing missing it sets gotAllPermissions, so onClick stops re-checking.
     */
    private boolean gotAllRequiredPermissions() {
        List<String> perList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            perList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            perList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            perList.add(Manifest.permission.READ_PHONE_STATE);
            perList.add(Manifest.permission.CALL_PHONE);
        } else {
            readCallStateStatus = true;
        }

        String[] permissionList;
        boolean returnValue = true;

        if (perList.size() > 0) {
            permissionList = new String[perList.size()];
            int i = 0;
            for (String per : perList) {
                permissionList[i++] = per;
            }
            ActivityCompat.requestPermissions(getActivity(), permissionList, MY_PERMISSIONS_REQUEST);
            returnValue = false;
            gotAllPermissions = false;
        } else {
            gotAllPermissions = true;
            readCallStateStatus = true;
        }

        return returnValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0) {
                    // A single denial leaves the visualizer unbuilt, and so does an empty result
                    // from a cancelled request.
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    setVisualizer();
                }
                break;
            }
            default: {
            }
        }
    }

    private void setVisualizer() {
        // The Visualizer is bound to the player's audio session, so it captures only this player's
        // output; Android requires RECORD_AUDIO for it.
        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        // Uses the largest capture size the device allows.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Only waveform capture is enabled, at the maximum rate; the FFT callback is left empty.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                              int samplingRate) {

                if (getActivity() == null || mediaPlayer == null) {
                    return;
                }

                int amp = 0;
                int max = 0;
                // Each waveform byte is an unsigned 8-bit sample centred on 128; masking with 0xff
                // undoes Java's sign extension, so a runs from -128 to 127.
                for (int i : bytes) {
                    int a = (i & 0xff) - 128;
                    max = Math.max(max, Math.abs(a));
                    amp = amp + (a * a);
                }
                // rms is the root mean square of the samples, and max is the peak magnitude.
                float rms = (float) Math.sqrt((double) amp / bytes.length);

                int over = 70;
                MicMusic micMusicMode = MicMusic.Music;
                // The peak weighs 0.6 and the RMS 0.4, and the sum is divided by 70: max 100 and
                // rms 50 give 80 / 70 ≈ 1.14, which refreshMetering then clamps to 1.
                float value = (max * 0.6f + rms * 0.4f);

                value /= (float) (over);

                musicSensitivity.refreshMetering(micMusicMode, value, 0, 0);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                // do nothing
            }
        }, Visualizer.getMaxCaptureRate(), true, false);
    }

    /**
     * Synchronized on the fragment, the same lock MusicProgress takes, so nulling mediaPlayer here
     * is seen by that thread before it reads the player again. The flag-driven loops are stopped
     * first, and the visualizer is released only when a player existed.
     */
    private synchronized void releaseMediaPlayer() {
        stopWavesChange();
        stopSongProgress();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            if (visualizer != null) {
                visualizer.release();
            }
        }
    }

    /**
     * Cycles Shuffle, Repeat, RepeatOne and back to Shuffle, swapping the button icon to match.
     */
    private void changeMusicMode() {
        switch (musicModeState) {
            case Shuffle: {
                musicModeState = MusicMode.Repeat;
                musicMode.setImageResource(R.drawable.repeat);
                break;
            }
            case Repeat: {
                musicModeState = MusicMode.RepeatOne;
                musicMode.setImageResource(R.drawable.repeat1);
                break;
            }
            case RepeatOne: {
                musicModeState = MusicMode.Shuffle;
                musicMode.setImageResource(R.drawable.shuffle);
                break;
            }
            default:
                // nothing is to be done
        }
    }

    /**
     * Picks the next index by mode and plays it. Shuffle draws any index uniformly, which can be
     * the current one; Repeat advances and wraps to 0 after the last track; RepeatOne keeps the
     * index and restarts the same track. An empty playlist does nothing.
     */
    private void changeSongByModeSelected() {
        if (playList.size() != 0) {
            switch (musicModeState) {

                case Shuffle: {
                    Random rand = new Random();
                    index = rand.nextInt(playList.size());
                    playNewSong();
                    break;
                }
                case Repeat: {
                    index++;
                    if (index > playList.size() - 1) {
                        index = 0;
                    }
                    playNewSong();
                    break;
                }
                case RepeatOne: {
                    playNewSong();
                    break;
                }


                default:
                    // nothing
            }
        }
    }

    /**
     * With no track chosen yet it starts one; otherwise it toggles between pause and resume on the
     * current track.
     */
    private void playPauseSong() {
        if (playList.size() != 0) {
            if (index == -1) {
                playNewSong();
            } else if (mediaPlayer.isPlaying()) {
                pauseSong();
            } else {
                resumeSong();
            }
        }
    }

    /**
     * Pausing keeps the player's position, so resumeSong continues from the same point; clearing
     * the flags lets both polling threads exit.
     */
    private void pauseSong(){
        playPause.setImageResource(R.drawable.play);
        mediaPlayer.pause();
        visualizer.setEnabled(false);
        stopWavesChange();
        stopSongProgress();
    }

    private void resumeSong() {
        playPause.setImageResource(R.drawable.pause);
        mediaPlayer.start();
        visualizer.setEnabled(true);
        startWavesChange();
        startSongProgress();
    }

    /**
     * In Shuffle and RepeatOne, back acts like the end of a track, so RepeatOne restarts the
     * current song. In Repeat it steps back and wraps, so index 0 in a list of 3 becomes 2.
     * Nothing happens before a track has been chosen.
     */
    private void playPreviousSong() {

        if (index != -1 && playList.size() != 0) {
            if (musicModeState == MusicMode.Shuffle || musicModeState == MusicMode.RepeatOne) {
                changeSongByModeSelected();
            } else {
                index--;
                if (index < 0) {
                    index = playList.size() - 1;
                }
                playNewSong();
            }
        }
    }

    /**
     * Mirrors playPreviousSong in the forward direction, so in Repeat mode index 2 in a list of 3
     * wraps to 0.
     */
    private void playNextSong() {
        if (index != -1 && playList.size() != 0) {
            if (musicModeState == MusicMode.Shuffle || musicModeState == MusicMode.RepeatOne) {
                changeSongByModeSelected();
            } else {
                index++;
                if (index >= playList.size()) {
                    index = 0;
                }
                playNewSong();
            }
        }
    }

    /**
     * Stops the polling loops and zeroes the progress before switching, and index -1 becomes 0.
     * The player is stopped, reset to idle, given the new path and prepared synchronously, so
     * start can run straight after. It calls visualizer.setEnabled, so setVisualizer must have run
     * first.
     */
    private void playNewSong() {
        stopSongProgress();
        stopWavesChange();
        music.setProgress(0);
        if (playList.size() != 0) {
            if (index == -1) {
                index = 0;
            }

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                String uri = playList.get(index).getSongPath();
                title.setText(playList.get(index).getTitle());
                mediaPlayer.setDataSource(uri);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.prepare();
                playPause.setImageResource(R.drawable.pause);
                mediaPlayer.start();
                visualizer.setEnabled(true);
                startWavesChange();
                startSongProgress();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the PlayList activity with request code 100, passing the current song's id, or -1 when
     * no track is chosen; onActivityResult handles the answer.
     */
    private void showPlayList() {
        startActivityForResult(new Intent(getActivity(), PlayList.class)
                        .putExtra("SongListId",
                                playList.size() != 0 && index != -1 ? playList.get(index).getSongId() : -1L),
                100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 101 carries a choice; its SongListIndex becomes the new index, and -1
        // means no song was chosen.
        if (requestCode == 100 && resultCode == 101) {
            index = data.getIntExtra("SongListIndex", -1);
            if (index != -1) {
                playNewSong();
            }
        }
    }

    private void registerPhoneStateListener() {
        if (getActivity() != null) {
            TelephonyManager mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                // LISTEN_CALL_STATE routes call changes to phoneStateListener; LISTEN_NONE in the
                // unregister method detaches the same listener.
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    private void unregisterPhoneStateListener() {
        if (getActivity() != null) {
            TelephonyManager mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }


    @Override
    public void onClick(View v) {

        // Android before 23 grants permissions at install time. Otherwise, unless all permissions
        // are already recorded, the check runs again; if it has to request something, the click is
        // dropped and the user must tap again after granting.
        if (Build.VERSION.SDK_INT < 23 || gotAllPermissions || gotAllRequiredPermissions()) {
            switch (v.getId()) {
                case R.id.musicMode: {
                    changeMusicMode();
                    break;
                }
                case R.id.backward: {
                    // With an empty playlist, the transport buttons open the playlist picker
                    // instead.
                    if (playList.size() == 0) {
                        showPlayList();
                    } else {
                        playPreviousSong();
                    }
                    break;
                }
                case R.id.playPause: {
                    if (playList.size() == 0) {
                        showPlayList();
                    } else {
                        playPauseSong();
                    }
                    break;
                }
                case R.id.forward: {
                    if (playList.size() == 0) {
                        showPlayList();
                    } else {
                        playNextSong();
                    }
                    break;
                }
                case R.id.playList: {
                    showPlayList();
                    break;

                }
                default:
                    // do nothing
            }
        }
    }

    /**
     * Called by MusicSensitivity after each capture; the value is only stored here, and MusicWaves
     * forwards it.
     */
    public void updateMusicWheelVisualizer(float musicAvg){
        this.musicAvg = musicAvg;
    }

    private boolean enableWaveChange = false;
    /** The loop threads started last; an older one ends even when the flag is set again. */
    private Thread wavesThread, progressThread;
    /**
     * Milliseconds between wave updates, about 13 per second.
     */
    private final long interval = 75;
    private class MusicWaves extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                while (enableWaveChange && wavesThread == this) {
                    // Pushes the same level to the parent's wheel and, through MusicSensitivity,
                    // to the zone brightness.
                    music.updateMusicWheelVisualizer(musicAvg);
                    musicSensitivity.updateMicMusicLed(musicAvg);
                    sleep(interval);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Storing the new thread in wavesThread makes any older MusicWaves see a different owner and
     * end, even though the flag is true again.
     */
    private void startWavesChange(){
        enableWaveChange = true;
        (wavesThread = new MusicWaves()).start();
    }

    /**
     * Only clears the flag; the running thread ends after its current sleep, up to 75 ms later.
     */
    private void stopWavesChange(){
        enableWaveChange = false;
    }

    private class MusicProgress extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                while (enableSongProgress && progressThread == this) {
                    double progress;
                    // Taking turns with releaseMediaPlayer, so a released player is never read
                    synchronized (MusicPlayer.this) {
                        // A zero duration would divide by zero, so the loop ends instead.
                        if (mediaPlayer == null || mediaPlayer.getDuration() == 0) break;
                        // The arithmetic is integer: 30000 ms of a 120000 ms track gives 2700000 /
                        // 120000 = 22 on the 0..90 scale.
                        progress = (double) ((mediaPlayer.getCurrentPosition() * 90) / mediaPlayer.getDuration());
                    }
                    music.setProgress((int) Math.floor(progress));
                    sleep(progressInterval);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Milliseconds between progress updates.
     */
    private final int progressInterval = 10;
    private boolean enableSongProgress = false;

    private void startSongProgress(){
        enableSongProgress = true;
        (progressThread = new MusicProgress()).start();
    }

    /**
     * The MusicProgress loop sees the cleared flag within about 10 ms.
     */
    private void stopSongProgress(){
        enableSongProgress = false;
    }
}
