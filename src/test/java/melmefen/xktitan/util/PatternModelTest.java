package melmefen.xktitan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The base payload the controller gets for a pattern: step times scaled by speed and duration, fade bit, level. */
@RunWith(RobolectricTestRunner.class)
public class PatternModelTest {
    static String hex(java.util.List<Short> payload) {
        StringBuilder b = new StringBuilder();
        for (short s : payload) b.append(String.format("%02X ", s & 0xFF));
        return b.toString().trim();
    }

    @Test
    public void stepsAreScaledWrappedAndCarryFadeAndLevel() {
        PatternModel model = new PatternModel();
        // wave1: 2 s, fading steps on at 0 and off at 0.5; speed 0.5 scales by 3·(1/12)^0.5 = 0.866, so 866 ms each
        assertEquals("C2 62 83 FF 62 83 00", hex(model.getBasePayload("wave1", 0.5, 1f)));
        // line: one step, which wraps round to a whole cycle; speed 0 scales by 3, so 3000 ms, no fade
        assertEquals("C1 B8 0B FF", hex(model.getBasePayload("line", 0, 1f)));
    }
}
