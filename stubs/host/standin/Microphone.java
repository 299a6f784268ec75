// Stand-in for the host's microphone (the phone's, not rebuilt): a MediaRecorder records from it, and its loudest
// level since the last read is the amplitude a run gives it.
package standin;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private static volatile int amplitude;

    /** What the microphone hears now, from 0 to 32767. */
    public static void hear(int level) {
        amplitude = level;
    }

    @Implementation
    protected int getMaxAmplitude() {
        return getState() == STATE_RECORDING ? amplitude : 0;
    }
}
