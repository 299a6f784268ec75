/*
 * Turns named base patterns into lists of byte-sized values for the lights. Base payloads carry
 * timing and brightness per frame. Animation payloads first expand the frames once per colour
 * round through getAnimationFrames, then encode timing, a fade flag and RGB for each point. Both
 * encoders cap the list at 31 frames, turn gaps between frame locations into milliseconds split
 * across two values, and read the pattern catalogue in AppGlobal, which must be loaded first.
 */
package melmefen.xktitan.util;

import android.graphics.Color;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.helper.AnimationFrameType;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.Frame;

/**
 * Model class for getting pattern instructions for titan devices.
 */
public class PatternModel {
    private final String TAG = PatternModel.class.getSimpleName();

    /**
     * Exact, case-sensitive match; returns null when no pattern has that name.
     */
    private BasePattern getBasePattern(String baseName) {
        for (BasePattern bp : AppGlobal.basePatterns) {
            if (bp.getBaseName().equals(baseName)) {
                return bp;
            }
        }
        return null;
    }

    /**
     * Bundles the expanded points with the cycle length total, which the encoder needs to compute
     * the first point's gap.
     */
    public class AnimFrame {
        public double total;
        public List<AnimationFrameType> animationFrameType;

        public AnimFrame(double d, List<AnimationFrameType> pts) {
            total = d;
            animationFrameType = pts;
        }
    }

    /**
     * Returns null when no pattern matches; the brightness override is applied to a new pattern
     * object before encoding.
     */
    public List<Short> getAnimationPayload(String basePatName, double speed, float brightMax, List<Integer> colors) {
        BasePattern basePattern = getBasePatternWithGivenBrightness(basePatName, brightMax);
        return basePattern != null ? getAnimationPayload(basePattern, colors, speed) : null;
    }

    public List<Short> getBasePayload(String basePatName, double speed, float brightMax) {
        BasePattern basePattern = new BasePattern(getBasePattern(basePatName));
        return basePayload(basePattern, speed);
    }

    /**
     * Sets frame 0's brightness on a new pattern object, then encodes it the same way as
     * getBasePayload.
     */
    public List<Short> getBasePayloadForMusic(String basePatName, double speed, float brightMax) {
        BasePattern basePattern = new BasePattern(getBasePattern(basePatName));
        basePattern.getFrames().get(0).setBrightness(brightMax);
        return basePayload(basePattern, speed);
    }

    /**
     * Layout: one header value 0xC0 | frame count, then three values per frame: the low 8 bits of
     * the duration in ms, the next 7 bits with 0x80 as the fade flag, and the brightness scaled to
     * 0-255.
     */
    private List<Short> basePayload(BasePattern basePattern, double speed) {
        List<Frame> frames = basePattern.getFrames();
        // Lists of 32 or more frames are cut to the first 31, so the count in the header stays
        // below 32.
        if (frames.size() >= 32) {
            Log.i(TAG, "too many frames: " + frames.size());
            frames = frames.subList(0, Math.min(31, frames.size()));
        }

        // Scale multiplies each location gap, and the factor of 1000 below turns the product into
        // milliseconds.
        float scale = (float) (XKGUtil.speedToScale(speed) * basePattern.getDuration());
        List<Short> ret = new ArrayList<>();
        ret.add((short) (0xC0 | frames.size()));
        double lastTime;

        for (int i = 0; i < frames.size(); i++) {
            Frame fx = frames.get(i);

            // The first frame's gap wraps around the cycle, using the last location minus 1; for
            // example, locations 0.0 and 0.5 give a first gap of 0.0 - (-0.5) = 0.5.
            if (i > 0)
                lastTime = frames.get(i - 1).getLocation();
            else
                lastTime = frames.get(frames.size() - 1).getLocation() - 1;
            //normalize
            double thisTime = (fx.getLocation() - lastTime);
            //scale & ms
            thisTime = (thisTime * scale * 1000);
            // Writing the int-truncated time as a double and reading it back yields that whole
            // number of milliseconds, so fractions are dropped here.
            ByteBuffer b = ByteBuffer.allocate(8);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putDouble((int) thisTime);
            ((Buffer) b).flip();
            thisTime = b.getDouble();

            //add keyframe
            thisTime = Math.max(1.0, thisTime);
            // Gaps below 1 ms become 1. For example, 1000 ms gives 1000 & 0xFF = 232 and (1000 >>
            // 8) & 0x7F = 3, and 3*256 + 232 = 1000. Bits above the 15th are lost, so 32767 ms is
            // the largest gap encoded.
            ret.add((short) ((int) thisTime & 0xFF));

            //add high duration bits and fade flag
            thisTime = ((int) thisTime >> 8 & 0x7F) | (fx.isFading() ? 0x80 : 0);
            ret.add((short) thisTime);

            ret.add((short) (fx.getBrightness() * 255.0f));
        }

        return ret;
    }

    /**
     * Same scheme with header 0x80 | count and five values per point: the two duration values,
     * then red, green and blue. The first gap wraps by total, the length of all colour rounds,
     * instead of by 1.
     */
    private List<Short> getAnimationPayload(BasePattern basePattern, List<Integer> colors, double speed) {
        AnimFrame animFrame = getAnimationFrames(basePattern, colors, speed);
        double total = animFrame.total;
        List<AnimationFrameType> animationFrameType = animFrame.animationFrameType;
        if (animationFrameType.size() >= 32) {
            animationFrameType = new ArrayList<>(animationFrameType.subList(0, Math.min(31, animationFrameType.size())));
        }

        List<Short> ret = new ArrayList<>();
        ret.add((short) (0x80 | animationFrameType.size()));
        double lastTime;

        for (int i = 0; i < animationFrameType.size(); i++) {
            AnimationFrameType fx = animationFrameType.get(i);

            if (i > 0)
                lastTime = animationFrameType.get(i - 1).getLocation();
            else
                lastTime = animationFrameType.get(animationFrameType.size() - 1).getLocation() - total;
            //normalize
            double thisTime = (fx.getLocation() - lastTime);
            //ms
            thisTime = (thisTime * 1000);
            ByteBuffer b = ByteBuffer.allocate(8);
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.putDouble(thisTime);
            ((Buffer) b).flip();
            thisTime = b.getDouble();

            //add keyframe
            thisTime = Math.max(1.0, thisTime);
            ret.add((short) ((int) thisTime & 0xFF));

            //add high duration bits and fade flag
            thisTime = ((int) thisTime >> 8 & 0x7F) | (fx.isFade() ? 0x80 : 0);
            ret.add((short) thisTime);

            //colors
            ret.add((short) Color.red(fx.getColor()));
            ret.add((short) Color.green(fx.getColor()));
            ret.add((short) Color.blue(fx.getColor()));

        }

        return ret;
    }

    /**
     * Repeats the whole frame list in rounds until every colour has been handed out. Each key
     * frame, and always the first frame, takes the next colour; other frames keep the current one.
     * Round r shifts times to (location + r) * scale. For example, two colours with one key frame
     * per round give two rounds and total = 2 * scale, while three key frames with two colours
     * take colours 0, 1, 0 in a single round.
     */
    private AnimFrame getAnimationFrames(BasePattern basePattern, List<Integer> colourList, double speed) {
        List<AnimationFrameType> pts = new ArrayList<>();
        List<Frame> frames = basePattern.getFrames();
        int r = 0, colourPtr = 0, c = -1;
        // An empty list gets -1, which as ARGB is opaque white, so one round still runs; this adds
        // to the caller's own list.
        if (colourList.size() == 0) colourList.add(c);
        double scale = XKGUtil.speedToScale(speed) * basePattern.getDuration();

        while (colourPtr < colourList.size()) {
            for (Frame fx : frames) {
                if (fx.isKey()||(fx == frames.get(0))) {
                    c = colourList.get(colourPtr++ % colourList.size());
                }
                // Brightness replaces the HSV value, so hue and saturation come from the colour
                // and lightness comes from the frame.
                float[] hsv = {0, 0, 0};
                Color.colorToHSV(c, hsv);
                hsv[2] = fx.getBrightness();
                int color = Color.HSVToColor(hsv);
                double time = (fx.getLocation() + r) * scale;
                pts.add(new AnimationFrameType(time, color, fx.isFading()));
            }
            r++;
        }
        return new AnimFrame(r * scale, pts);
    }

    /**
     * Public variant that also multiplies each frame's brightness by brightMax; for example, 0.8
     * with a brightMax of 0.5 gives a value of 0.4.
     */
    public AnimFrame getAnimationFrames(BasePattern basePattern, List<Integer> colourList, double speed, double brightMax) {
        List<AnimationFrameType> pts = new ArrayList<>();
        List<Frame> frames = basePattern.getFrames();
        int r = 0, colourPtr = 0, c = -1;
        if (colourList.size() == 0) colourList.add(c);
        double scale = XKGUtil.speedToScale(speed) * basePattern.getDuration();

        while (colourPtr < colourList.size()) {
            for (Frame fx : frames) {
                if (fx.isKey() || (fx == frames.get(0))) {
                    c = colourList.get(colourPtr++ % colourList.size());
                }
                float[] hsv = {0, 0, 0};
                Color.colorToHSV(c, hsv);
                hsv[2] = fx.getBrightness() * (float) brightMax;
                int color = Color.HSVToColor(hsv);
                double time = (fx.getLocation() + r) * scale;
                pts.add(new AnimationFrameType(time, color, fx.isFading()));
            }
            r++;
        }
        return new AnimFrame(r * scale, pts);
    }

    /**
     * Takes the last pattern whose name matches exactly and copies its frame list, then writes the
     * brightness into frames at fixed positions chosen by name. Names not in the switch keep their
     * frames unchanged. Listed names need a loaded pattern with enough frames; WAVE_7 indexes up
     * to 19, so it needs at least 20.
     */
    private BasePattern getBasePatternWithGivenBrightness(String basePatName, float brightness) {
        BasePattern basePattern = null;
        List<Frame> frames = new ArrayList<>();

        for (BasePattern pattern : AppGlobal.basePatterns) {
            if (pattern.getBaseName().equals(basePatName)) {
                basePattern = new BasePattern(pattern);
                frames = new ArrayList<>(basePattern.getFrames());
            }
        }

        switch (basePatName) {
            case WaveType.WAVE:
            case WaveType.WAVE_2:
                frames.get(1).setBrightness(brightness);
                break;
            case WaveType.WAVE_3:
            case WaveType.STROBE:
            case WaveType.LINE_1:
            case WaveType.LINE_2:
                frames.get(0).setBrightness(brightness);
                break;

            case WaveType.WAVE_4:
            case WaveType.BURST:
                frames.get(1).setBrightness(brightness);
                frames.get(3).setBrightness(brightness);
                frames.get(5).setBrightness(brightness);
                break;

            case WaveType.WAVE_5:
                frames.get(2).setBrightness(brightness);
                frames.get(4).setBrightness(brightness);
                break;

            case WaveType.WAVE_6:
                frames.get(1).setBrightness(brightness);
                frames.get(3).setBrightness(brightness);
                break;

            case WaveType.WAVE_7:
                frames.get(1).setBrightness(brightness);
                frames.get(3).setBrightness(brightness);
                frames.get(5).setBrightness(brightness);
                frames.get(7).setBrightness(brightness);
                frames.get(9).setBrightness(brightness);
                frames.get(11).setBrightness(brightness);
                frames.get(13).setBrightness(brightness);
                frames.get(15).setBrightness(brightness);
                frames.get(17).setBrightness(brightness);
                frames.get(19).setBrightness(brightness);
                break;

            case WaveType.WAVE_8:
                frames.get(1).setBrightness(brightness);
                frames.get(3).setBrightness(brightness);
                frames.get(5).setBrightness(brightness);
                frames.get(7).setBrightness(brightness);
                frames.get(9).setBrightness(brightness);
                frames.get(11).setBrightness(brightness);
                frames.get(13).setBrightness(brightness);
                frames.get(15).setBrightness(brightness);
                frames.get(17).setBrightness(brightness);
                break;
            case WaveType.HEART:
                frames.get(1).setBrightness(brightness);
                frames.get(2).setBrightness(brightness);
                break;
        }
        // With no match the result stays null, which getAnimationPayload turns into a null
        // payload.
        if (basePattern != null)
            basePattern.setFrames(frames);

        return basePattern;
    }
}
