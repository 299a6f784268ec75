// Stand-in for the host's audio capture (the phone's audio effects engine, not rebuilt): the capture sizes and
// rate a Visualizer may use, on top of Robolectric's Visualizer shadow, which plays the captured waveform a run gives.
package standin;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class AudioCapture extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
