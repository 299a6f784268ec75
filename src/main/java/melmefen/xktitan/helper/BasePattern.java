/*
 * A named list of Frame objects with a double duration. Instances compare equal by base name
 * alone, so two patterns with different frames or durations still match in list lookups such as
 * contains or indexOf.
 */
package melmefen.xktitan.helper;

import java.util.ArrayList;
import java.util.List;

public class BasePattern {

    List<Frame> frames = new ArrayList<>();
    String baseName;
    double duration;

    public BasePattern() {
    }

    public BasePattern(List<Frame> frames, String baseName, double duration) {
        this.frames = frames;
        this.baseName = baseName;
        this.duration = duration;
    }

    /**
     * Builds a new list holding the same Frame objects. Adding or removing frames on the copy
     * leaves the source list alone, but editing a shared Frame changes both.
     */
    public BasePattern(BasePattern basePattern) {
        this.frames = new ArrayList<>(basePattern.frames);
        this.baseName = basePattern.baseName;
        this.duration = basePattern.duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BasePattern)) return false;
        BasePattern pattern = (BasePattern) o;
        // This instance must have a non-null base name or a NullPointerException is thrown; a null
        // name on the other pattern just gives false.
        return this.getBaseName().equals(pattern.getBaseName());
    }

    public List<Frame> getFrames() {
        return frames;
    }

    public void setFrames(List<Frame> frames) {
        this.frames = frames;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
