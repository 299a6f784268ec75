/*
 * Serializable color entry holding an int color, a PointF position, an id, two item id links and a
 * type string.
 */
package melmefen.xktitan.helper;

import android.graphics.PointF;

import java.io.Serializable;

public class PatternColorPalletes implements Serializable{

	private static final long serialVersionUID = 5279369258088379025L;
	int id;
    int wavePatternItemId;
    int musicMultiColorItemId;
    int color;
    PointF location;
    String palleteType;
    
    public PatternColorPalletes() {}
    
    /**
     * Copies the six fields one by one. The PointF is copied as a reference, so changing its
     * coordinates through either object changes them for both. Passing null throws
     * NullPointerException.
     */
    public PatternColorPalletes(PatternColorPalletes patternColorPalletes) {
    	this.id = patternColorPalletes.id;
    	this.wavePatternItemId = patternColorPalletes.wavePatternItemId;
    	this.musicMultiColorItemId = patternColorPalletes.musicMultiColorItemId;
    	this.color = patternColorPalletes.color;
    	this.location = patternColorPalletes.location;
    	this.palleteType = patternColorPalletes.palleteType;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getWavePatternItemId() {
		return wavePatternItemId;
	}
	public void setWavePatternItemId(int wavePatternItemId) {
		this.wavePatternItemId = wavePatternItemId;
	}
	public int getMusicMultiColorItemId() {
		return musicMultiColorItemId;
	}
	public void setMusicMultiColorItemId(int musicMultiColorItemId) {
		this.musicMultiColorItemId = musicMultiColorItemId;
	}
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public PointF getLocation() {
		return location;
	}
	public void setLocation(PointF location) {
		this.location = location;
	}
	public String getPalleteType() {
		return palleteType;
	}
	public void setPalleteType(String palleteType) {
		this.palleteType = palleteType;
	}
    
}
