/*
 * Turns a raw loudness value into a 0..1 level with automatic gain. refreshMetering scales the
 * input, raises it to a power and clamps it; in Music mode it feeds the result back into a rolling
 * window that slowly adjusts the scale and the exponent. The level goes to MusicPlayer or
 * MicRecorder, depending on the mode and on which constructor built the object. updateMicMusicLed
 * posts a brightness for the music zones to the Handler's thread.
 */
package melmefen.xktitan.music;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.XKEnum.MicMusic;
import melmefen.xktitan.controller_command_manager.SendMusicSingleColor;
import melmefen.xktitan.tabs.Music;

public class MusicSensitivity {

    private final String TAG = MusicSensitivity.class.getSimpleName();
    private int asNumberOfSlots;
    private int asCurrentPos;
    private float asCurrentAverage;
    /**
     * Ring buffer of recent levels, allocated on the first sample and filled with 0.5 so it
     * matches the starting asCurrentAverage.
     */
    private float[] asSlots;
    private long asTimestamp;
    private  float asCurrentSensitivity; // from 0 to 1
    private  float asCurrentScale; // from 1 to 4
    double defaultFrameInterval;
    double meteringInterval;
    Handler handler;
    Context context;
    Music music;
    MicRecorder micRecorder;
    SendMusicSingleColor sendMusicSingleColor;
    MusicPlayer musicPlayer;
    public MusicSensitivity(Music music, MicRecorder micRecorder) {
        defaultFrameInterval = 0.06;
        meteringInterval = defaultFrameInterval;

        // 0.06 s frames over about 5 seconds: 5.0 / 0.06 = 83.3, truncated to 83 slots.
        asNumberOfSlots = (int)(5.0 / meteringInterval);
        asCurrentPos = 0;
        asCurrentAverage = 0.5f;
        asCurrentSensitivity = 0.5f; // from 0 to 1
        asCurrentScale = 1.0f; // from 1 to 4
        asSlots = new float[0];
        asTimestamp = System.currentTimeMillis();
        initiateInstances();
        this.music = music;
        this.micRecorder = micRecorder;
        // The Handler binds to the looper of the thread that builds this object, and
        // updateMicMusicLed's work runs there.
        handler = new Handler();
    }

    /**
     * Same setup as the MicRecorder constructor, but Music-mode results go to musicPlayer and
     * micRecorder stays null.
     */
    public MusicSensitivity(Music music, MusicPlayer musicPlayer) {
        defaultFrameInterval = 0.06;
        meteringInterval = defaultFrameInterval;

        asNumberOfSlots = (int)(5.0 / meteringInterval);
        asCurrentPos = 0;
        asCurrentAverage = 0.5f;
        asCurrentSensitivity = 0.5f; // from 0 to 1
        asCurrentScale = 1.0f; // from 1 to 4
        asSlots = new float[0];
        asTimestamp = System.currentTimeMillis();
        initiateInstances();
        this.music = music;
        this.musicPlayer = musicPlayer;
        handler = new Handler();
    }

    private void initiateInstances() {
        sendMusicSingleColor = new SendMusicSingleColor();
    }

    private void feedAutoSensitivitySample(float value) {
        if (asSlots.length != asNumberOfSlots) {
            asSlots = new float[asNumberOfSlots];
            Arrays.fill(asSlots, 0.5f);
            asCurrentPos = 0;
        }

        float maxWave = 0;

        float prev = asSlots[asCurrentPos];
        asSlots[asCurrentPos] = value;
        asCurrentPos = (asCurrentPos + 1) % asNumberOfSlots;

        // Running average updated in constant time: the overwritten sample is swapped for the new
        // one, each weighted 1/83.
        asCurrentAverage = asCurrentAverage + (value - prev) / asNumberOfSlots;

        // maximum over the most recent third of the slots, from the slot just written back
        int currPos = (asCurrentPos + asSlots.length - 1) % asSlots.length;
        for (int i = 0; i < asSlots.length / 3; ++i) {
            float s = asSlots[currPos];
            if (s > maxWave) {
                maxWave = s;
            }
            currPos--;
            if (currPos < 0) {
                currPos = asSlots.length - 1;
            }
        }

        // check how much time has elapsed since the previous feed!
        // in seconds, as defaultFrameInterval is
        double timeDelta = (System.currentTimeMillis() - asTimestamp) / 1000.0;
        // A gap over one second counts as one normal frame, so a long pause does not make the gain
        // jump.
        if (timeDelta > 1)
            timeDelta = defaultFrameInterval;

        asTimestamp = System.currentTimeMillis();

        // Steps scale with elapsed time: a 0.12 s gap gives coeff2 = 2, moving the scale by 0.2
        // instead of 0.1.
        float coeff2 = (float) ((timeDelta) / (defaultFrameInterval));

        // The peak of the last third steers the scale toward the 0.8..0.95 band, and the average
        // steers sensitivity toward 0.3..0.7.
        if (maxWave < .8) {
            // too quiet, try to make it more audible
            if (asCurrentScale < 4) {
                asCurrentScale += 0.1 * coeff2;
            }
        } else if (maxWave > 0.95) {
            // too loud, silence it down!
            if (asCurrentScale > 1) {
                asCurrentScale -= 0.1 * coeff2;
            }
        }

        if (asCurrentAverage < 0.3) {
            // too quiet, try to make it more audible
            if (asCurrentSensitivity < 0.99) {
                asCurrentSensitivity += 0.01 * coeff2;
            }
        } else if (asCurrentAverage > 0.7) {
            // too loud, silence it down!
            if (asCurrentSensitivity > 0.01) {
                asCurrentSensitivity -= 0.01 * coeff2;
            }
        }
    }

    /**
     * Maps sensitivity 0..1 to an exponent of 3 * 0.1^sens: 0 gives 3, 0.5 gives about 0.95 and 1
     * gives 0.3, so a higher sensitivity lifts quiet values.
     */
    private float sensitivityToPow(float sens) {
        final float x1 = 0.3f;
        final float x2 = 3.0f;

        final float b = x2;
        final float k = (float)java.lang.Math.log(x1 / x2);

        float result = (float) (b * java.lang.Math.exp(sens * k));
        return result;
    }

    public void refreshMetering(final MicMusic micMusicMode,
                                final float musicValue, final float affective, final float rmsout) {
        double power = 0;

        float sensitivity;
        float scale;

        switch (micMusicMode) {
            case Music: {
                sensitivity = sensitivityToPow(asCurrentSensitivity);
                scale = asCurrentScale;
                // Example: input 0.5, scale 1 and sensitivity 0.5 give 0.5^0.949 ≈ 0.52.
                power = Math.pow(musicValue * scale, sensitivity);
                break;
            }
            case Mic: {
                sensitivity = sensitivityToPow(affective);

                // A smaller exponent gets a larger pre-scale, never below 1; affective 0.5 gives
                // exponent 0.949 and a scale of about 3.16.
                scale = 3.f / sensitivity;
                if (scale < 1) {
                    scale = 1;
                }
                power = Math.pow(rmsout * scale, sensitivity);
                break;
            }
            default:
                // nothing is to be done
        }

        // Clamped to 0..1 before it is fed back or shown.
        power = Math.min(1.0, Math.max(0.0, power));

        if (micMusicMode == MicMusic.Music) {
            feedAutoSensitivitySample((float) power);
            musicPlayer.updateMusicWheelVisualizer(((float) power));
        }else {
            micRecorder.updateRecordingMusicWheelVisualizer((float) power);
        }
    }

    public void updateMicMusicLed(final float v){

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Interpolates a radius between the plus button and the colour wheel: with radii
                // 50 and 200, v = 0.5 gives 125.
                float waveWheelRad = music.getPlusBtnRad() +
                        (v*(music.getColorWheelRad() - music.getPlusBtnRad()));
                setMusicBrightness(waveWheelRad);
            }
        });
    }

    private void setMusicBrightness(float waveWheelRad){
        // Brightness is that radius as a fraction of the wheel radius, 125 / 200 = 0.625 in the
        // example, so for v ≥ 0 it stays at or above plus radius / wheel radius.
        float brightness =  (1 * waveWheelRad) / music.getColorWheelRad();
        sendMusicSingleColor.setColors(AppGlobal.musicOnZones, brightness);
    }

}
