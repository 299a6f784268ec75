/*
 * Serializable, editable pattern settings: a title, base name, speed and brightness, a
 * BasePatternUI and a list of color entries. It also holds a device address, zone name and number,
 * and flags for last selection and smart sensor use. Equality compares the int id only, so two
 * holders with the same id match even if every other setting differs. The copy constructor
 * duplicates the plain fields but shares the BasePatternUI and the color list.
 */
package melmefen.xktitan.helper;

import java.io.Serializable;
import java.util.List;

public class WavePatternHolder implements Serializable{

	private static final long serialVersionUID = -813133608287785499L;
	int id;
	String title;
	String baseName;
	float speed;
	/**
	 * New holders start with brightness 1 and speed 0, and the empty constructor changes neither.
	 */
	float brightness = 1;
	boolean isLastSelected = false;
	BasePatternUI basePatternUI;
	List<PatternColorPalletes> colorPalletes;
	String deviceAddress;
	String zoneName;
	int zoneNo;
    /**
     * New holders start with smartSensorStatus true and isForSmartSensor false; the copy
     * constructor carries both over.
     */
    boolean smartSensorStatus = true;
    boolean isForSmartSensor = false;
	
	public WavePatternHolder() {
	}
	
	/**
	 * Shallow copy: basePatternUI and colorPalletes are the same objects as in the source, so
	 * adding an entry to the copy's color list also adds it to the original's. Passing null throws
	 * NullPointerException.
	 */
	public WavePatternHolder(WavePatternHolder wavePatternHolder) {
		this.id = wavePatternHolder.id;
		this.title = wavePatternHolder.title;
		this.baseName = wavePatternHolder.baseName;
		this.speed = wavePatternHolder.speed;
		this.brightness = wavePatternHolder.brightness;
		this.basePatternUI = wavePatternHolder.basePatternUI;
		this.colorPalletes = wavePatternHolder.colorPalletes;
		this.isLastSelected = wavePatternHolder.isLastSelected;
		this.deviceAddress = wavePatternHolder.deviceAddress;
		this.zoneName = wavePatternHolder.zoneName;
		this.zoneNo = wavePatternHolder.zoneNo;
        this.smartSensorStatus = wavePatternHolder.smartSensorStatus;
        this.isForSmartSensor = wavePatternHolder.isForSmartSensor;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (!(o instanceof WavePatternHolder))
			return false;
		// Ids left unset are zero, so all holders built without setId compare equal to one
		// another.
		return (this.id == ((WavePatternHolder) o).id);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBaseName() {
		return baseName;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}

	public BasePatternUI getBasePatternUI() {
		return basePatternUI;
	}

	public void setBasePatternUI(BasePatternUI basePatternUI) {
		this.basePatternUI = basePatternUI;
	}

	public List<PatternColorPalletes> getColorPalletes() {
		return colorPalletes;
	}

	public void setColorPalletes(List<PatternColorPalletes> colorPalletes) {
		this.colorPalletes = colorPalletes;
	}
	
	public boolean isLastSelected() {
		return isLastSelected;
	}

	public void setLastSelected(boolean isLastSelected) {
		this.isLastSelected = isLastSelected;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public int getZoneNo() {
		return zoneNo;
	}

	public void setZoneNo(int zoneNo) {
		this.zoneNo = zoneNo;
	}

    public boolean isSmartSensorStatus() {
        return smartSensorStatus;
    }

    public void setSmartSensorStatus(boolean smartSensorStatus) {
        this.smartSensorStatus = smartSensorStatus;
    }

    public boolean isForSmartSensor() {
        return isForSmartSensor;
    }

    public void setForSmartSensor(boolean forSmartSensor) {
        isForSmartSensor = forSmartSensor;
    }
}
