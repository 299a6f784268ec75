/*
 * Mutable point holding a double position, a float brightness, and flags for fading and key
 * status; the empty constructor leaves all of them at zero or false.
 */
package melmefen.xktitan.helper;

public class Frame {
    boolean fading;
    float brightness;
    boolean isKey;
    double location;

    public Frame() {
    }

    public Frame(boolean fading, float brightness, boolean isKey, double location) {
        this.fading = fading;
        this.brightness = brightness;
        this.isKey = isKey;
        this.location = location;
    }

    public boolean isFading() {
        return fading;
    }

    public void setFading(boolean fading) {
        this.fading = fading;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public boolean isKey() {
        return isKey;
    }

    /**
     * Writes the isKey field; the parameter has a different name, so the assignment needs no this
     * prefix.
     */
    public void setKey(boolean key) {
        isKey = key;
    }

    public double getLocation() {
        return location;
    }

    public void setLocation(double location) {
        this.location = location;
    }
}
