/*
 * Settings for one zone within a preset. It links a preset id and a zone id and holds a zone
 * number, a device address, a base pattern name with an optional BasePattern object, brightness
 * and speed. Display fields hold a name, an image value and a picture path. The three constructors
 * fill different subsets, and fields a constructor leaves out keep Java defaults or the starting
 * brightness of 1 and speed of 0.5.
 */
package melmefen.xktitan.helper;

public class PresetZone {
    BasePattern basePattern;
    int id;
    int presetId;
    int zoneId;
    String deviceAddrres;
    String basePatName;
    int patImg;
    String zoneNm;
    int zoneNum;
    /**
     * These starting values stay in place for the empty and two-argument constructors; the
     * eight-argument constructor overwrites both. No range is enforced on either.
     */
    float brightness = 1;
    float speed = 0.5f;
    String zonePicPath;

    public PresetZone() {
    }

    /**
     * basePattern, patImg, zoneNm and zonePicPath are not set here, and stay null or zero until
     * their setters run.
     */
    public PresetZone(int id, int presetId, int zoneId, int zoneNum, String deviceAddrres, String basePatName, float brightness, float speed) {
        this.id = id;
        this.presetId = presetId;
        this.zoneId = zoneId;
        this.zoneNum = zoneNum;
        this.deviceAddrres = deviceAddrres;
        this.basePatName = basePatName;
        this.brightness = brightness;
        this.speed = speed;
    }

    /**
     * Minimal form: every id stays zero, the device address stays null, and brightness and speed
     * keep 1 and 0.5.
     */
    public PresetZone(int zoneNum, String basePatName) {
        this.zoneNum = zoneNum;
        this.basePatName = basePatName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPresetId() {
        return presetId;
    }

    public void setPresetId(int presetId) {
        this.presetId = presetId;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getDeviceAddrres() {
        return deviceAddrres;
    }

    public void setDeviceAddrres(String deviceAddrres) {
        this.deviceAddrres = deviceAddrres;
    }

    public String getBasePatName() {
        return basePatName;
    }

    public void setBasePatName(String basePatName) {
        this.basePatName = basePatName;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getPatImg() {
        return patImg;
    }

    public void setPatImg(int patImg) {
        this.patImg = patImg;
    }

    public int getZoneNum() {
        return zoneNum;
    }

    public void setZoneNum(int zoneNum) {
        this.zoneNum = zoneNum;
    }

    public String getZoneNm() {
        return zoneNm;
    }

    public void setZoneNm(String zoneNm) {
        this.zoneNm = zoneNm;
    }

    public String getZonePicPath() {
        return zonePicPath;
    }

    public void setZonePicPath(String zonePicPath) {
        this.zonePicPath = zonePicPath;
    }

    public BasePattern getBasePattern() {
        return basePattern;
    }

    public void setBasePattern(BasePattern basePattern) {
        this.basePattern = basePattern;
    }
}
