/*
 * Maps base pattern names to their selector drawables and to loaded pattern objects. Names are the
 * lowercase string constants below. Drawable lookup is a plain switch with a default, while
 * pattern lookup scans the shared list in AppGlobal, so that list must already be filled before
 * the second method is called.
 */
package melmefen.xktitan.util;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.R;
import melmefen.xktitan.helper.BasePattern;

/**
 * Constants for base pattern.
 */
public class BasePatternConst {
    public static final String OFF = "off", BURST_1 = "burst1", BURST_2 = "burst2", STROBE_1 = "strobe1", STROBE_2 = "strobe2";
    public static final String WAVE_1 = "wave1", WAVE_3 = "wave3", WAVE_2 = "wave2", WAVE_4 = "heart";
    public static final String SOLID_ON = "line";

    /**
     * Null, SOLID_ON and any unknown name all fall through to the solid drawable; for example
     * "heart" (WAVE_4) resolves to wave4.
     */
    public static int getBasePatDrawable(String basePatNm) {
        int returnValue = R.drawable.solid_sel;
        if (basePatNm == null) {
            return returnValue;
        }
        switch (basePatNm) {
            case STROBE_1:
                returnValue = R.drawable.strobe1_sel;
                break;
            case STROBE_2:
                returnValue = R.drawable.strobe2_sel;
                break;
            case BURST_1:
                returnValue = R.drawable.burst1_sel;
                break;
            case BURST_2:
                returnValue = R.drawable.burst2_sel;
                break;
            case WAVE_1:
                returnValue = R.drawable.wave1;
                break;
            case WAVE_2:
                returnValue = R.drawable.wave2;
                break;
            case WAVE_3:
                returnValue = R.drawable.wave3;
                break;
            case WAVE_4:
                returnValue = R.drawable.wave4;
                break;
            case OFF:
                returnValue = R.drawable.off_zone;
        }
        return returnValue;
    }

    /**
     * Compares ignoring case, so "WAVE1" finds "wave1"; a null or unmatched name yields the first
     * loaded pattern instead of null.
     */
    public static BasePattern getBasePatternFromName(String basePatName) {
        BasePattern basePattern = null;
        for (BasePattern basePatter : AppGlobal.basePatterns) {
            if (basePatter.getBaseName().equalsIgnoreCase(basePatName)) {
                basePattern = basePatter;
                break;
            }
        }
        if (basePattern == null)
            basePattern = AppGlobal.basePatterns.get(0);
        return basePattern;
    }
}
