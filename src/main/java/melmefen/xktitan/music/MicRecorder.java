/*
 * Records from the microphone while its view is shown and feeds the loudness to the parent Music
 * fragment. Once the view exists, it obtains permissions where the platform needs runtime ones,
 * then prepares the MediaRecorder and starts two background threads. One thread samples the peak
 * amplitude every 50 ms and passes it, scaled, to MusicSensitivity. The other, every 75 ms, pushes
 * the amplitude field set by updateRecordingMusicWheelVisualizer to the LED and wheel updaters.
 * onDestroy clears both loop flags, zeroes the parent's visualizer and releases the recorder.
 */
package melmefen.xktitan.music;

import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.R;
import melmefen.xktitan.XKEnum.MicMusic;
import melmefen.xktitan.tabs.Music;

public class MicRecorder extends Fragment {
    private final String TAG = MicRecorder.class.getSimpleName();

    TextView title;
    SeekBar sensitivity;

    Music music;
    MusicSensitivity musicSensitivity;


    /**
     * onRequestPermissionsResult matches this request code to know the answer belongs to this
     * fragment's own request.
     */
    final int MY_PERMISSIONS_REQUEST = 111;
    boolean gotAllPermissions = false;
    /**
     * Holds the last value given to updateRecordingMusicWheelVisualizer; the WaveChange thread
     * reads it on every pass.
     */
    float amplitude = 0;

    MediaRecorder mediaRecorder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mic_mode, container, false);

        title = (TextView) view.findViewById(R.id.title);
        sensitivity = (SeekBar) view.findViewById(R.id.sensitivity);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment must be nested inside a Music fragment, or this cast fails.
        music = (Music) getParentFragment();
        musicSensitivity = new MusicSensitivity(music, this);

        // Runtime permissions began with API 23. Below it, the manifest grants already apply, so
        // recording starts at once.
        if (Build.VERSION.SDK_INT >= 23)
            checkForPermissions();
        else {
            setMediaRecorder();
            startWaveChange();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWaveChange();
        // Sets the parent's visualizer back to zero so it does not keep showing the last level.
        music.updateRecordingMusicWheelVisualizer(0);
        releaseMediaRecorder();
    }

    private void setMediaRecorder () {
        try {
            // The recording goes to a fixed file on external storage, which is why
            // WRITE_EXTERNAL_STORAGE is requested along with RECORD_AUDIO.
            String audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.3gp";
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires the source, then the format, then the encoder, all before
            // setOutputFile and prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(audioPath);

            mediaRecorder.prepare();
            mediaRecorder.start();


        } catch (IOException e) {
            e.printStackTrace();
            // An unprepared recorder cannot be read, so the loops find none
            releaseMediaRecorder();
        }
    }

    private void checkForPermissions() {
        // If anything is missing, a request is sent and recording waits for
        // onRequestPermissionsResult instead.
        if (gotAllRequiredPermissions()) {
            setMediaRecorder();
            startWaveChange();
        }
    }

    private boolean gotAllRequiredPermissions() {
        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            permissions.add(android.Manifest.permission.RECORD_AUDIO);

        // The array holds only the missing permissions. For example, with storage granted and
        // audio not, it holds just RECORD_AUDIO.
        if (permissions.size() > 0) {
            String list[] = new String[permissions.size()];

            int i = 0;
            for (String per : permissions)
                list[i++] = per;

            ActivityCompat.requestPermissions(getActivity(), list, MY_PERMISSIONS_REQUEST);
            gotAllPermissions = false;
            return false;
        } else {
            gotAllPermissions = true;
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty result array means the request was interrupted, so nothing starts. A
                // single denial also leaves the recorder off.
                if (grantResults.length > 0) {
                    for (int perResult : grantResults) {
                        if (perResult != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    setMediaRecorder();
                    startWaveChange();
                }
            }
        }
    }

    /**
     * The method is synchronized on this fragment, so it cannot null the recorder while
     * MediaRecorderAvg holds the same lock to read it.
     */
    private synchronized void releaseMediaRecorder () {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public void updateRecordingMusicWheelVisualizer(float amp) {
        amplitude = amp;
    }

    boolean enableWaveChange = false;
    private final int MIC_WHEEL_INTERVAL = 75;

    /**
     * The sampling thread starts first so that amplitudes begin flowing. Both loops run until
     * stopWaveChange clears their flags.
     */
    private void startWaveChange() {
        startRecordAvg();

        enableWaveChange = true;
        WaveChange waveChange = new WaveChange();
        waveChange.start();
    }
    private class WaveChange extends Thread {

        @Override
        public void run() {
            super.run();

            try {
                while (enableWaveChange) {
                    musicSensitivity.updateMicMusicLed(amplitude);
                    music.updateRecordingMusicWheelVisualizer(amplitude);
                    sleep(MIC_WHEEL_INTERVAL);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    private void stopWaveChange() {
        stopRecordAvg();
        enableWaveChange = false;
    }

    private final int AVG_INTERVAL = 50;
    private boolean enableRecordAvg = false;
    private void startRecordAvg() {
        enableRecordAvg = true;
        MediaRecorderAvg mediaRecorderAvg = new MediaRecorderAvg();
        mediaRecorderAvg.start();
    }
    private class MediaRecorderAvg extends Thread {
        @Override
        public void run() {
            super.run();

            try {
                // The loop also ends if the recorder was never prepared or has since been
                // released.
                while (enableRecordAvg && mediaRecorder != null) {
                    int amp;
                    // Taking turns with releaseMediaRecorder, so a released recorder is never read
                    synchronized (MicRecorder.this) {
                        if (mediaRecorder == null) break;
                        // getMaxAmplitude reports the peak since its previous call, so each sample
                        // covers roughly the last AVG_INTERVAL.
                        amp = mediaRecorder.getMaxAmplitude();
                    }
                    // The sensitivity progress is divided by 100, so a progress of 50 passes 0.5.
                    // The amplitude is divided by 32767, the 16-bit peak, so 16384 passes about
                    // 0.5.
                    musicSensitivity.refreshMetering(MicMusic.Mic, 0, sensitivity.getProgress()/100f, amp/32767f);
                    sleep(AVG_INTERVAL);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    private void stopRecordAvg() {
        enableRecordAvg = false;
    }

}
