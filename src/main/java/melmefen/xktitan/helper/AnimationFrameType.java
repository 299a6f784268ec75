/*
 * Mutable holder pairing a double position with an int color and a fade flag; the empty
 * constructor leaves them at zero and false.
 */
package melmefen.xktitan.helper;

public class AnimationFrameType {
    double location;
    int color;
    boolean fade;

    public AnimationFrameType() {
    }

    /**
     * Values are stored as given, with no range check on location or color.
     */
    public AnimationFrameType(double location, int color, boolean fade) {
        this.location = location;
        this.color = color;
        this.fade = fade;
    }

    public double getLocation() {
        return location;
    }

    public void setLocation(double location) {
        this.location = location;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isFade() {
        return fade;
    }

    public void setFade(boolean fade) {
        this.fade = fade;
    }
}
