/*
 * Serializable description of a pattern: a base name, an int image value, two dot values, a repeat
 * count and a float array of intervals. Equality uses the base name only and ignores case, so
 * "Wave" and "WAVE" match.
 */
package melmefen.xktitan.helper;

import java.io.Serializable;

public class BasePatternUI implements Serializable{

	private static final long serialVersionUID = 2250830706161343269L;
	String baseName;
	int image;
	int dotLeft;
	int dotRight;
	int repeats;
	float[] intervals;
	
	/**
	 * The intervals array is kept by reference, not copied, so later writes to the caller's array
	 * show through getIntervals.
	 */
	public BasePatternUI(String basePatterName, int image,  int dotLeft, 
			int dotRight, int repeats, float[] intervals) {
		this.baseName = basePatterName;
		this.image = image;
		this.dotLeft = dotLeft;
		this.dotRight = dotRight;
		this.repeats = repeats;
		this.intervals = intervals;
	}

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (!(o instanceof BasePatternUI))
            return false;
        // A null baseName on this object throws NullPointerException, while a null name on the
        // other object just yields false.
        return baseName.equalsIgnoreCase(((BasePatternUI) o).getBaseName());
    }

    public String getBaseName() {
		return baseName;
	}
	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}
	public int getImage() {
		return image;
	}
	public void setImage(int image) {
		this.image = image;
	}
	public int getDotLeft() {
		return dotLeft;
	}
	public void setDotLeft(int dotLeft) {
		this.dotLeft = dotLeft;
	}
	public int getDotRight() {
		return dotRight;
	}
	public void setDotRight(int dotRight) {
		this.dotRight = dotRight;
	}
	public int getRepeats() {
		return repeats;
	}
	public void setRepeats(int repeats) {
		this.repeats = repeats;
	}
	public float[] getIntervals() {
		return intervals;
	}
	public void setIntervals(float[] intervals) {
		this.intervals = intervals;
	}

}
