/*
 * Describes one zone: a circle given by center and radius, the BasePattern it plays with its
 * brightness, speed and on/off state, its display name and picture path, and the owning device
 * address, zone number, sequence, Id and parent Id. One constructor fills every field, one leaves
 * the field defaults, and a third copies another Zone. Equality treats a zone as identified by its
 * zone number within a device address, so Id, geometry and display fields never affect it.
 */
package melmefen.xktitan.helper;

import android.graphics.PointF;

public class Zone {

    int Id;
    PointF center = new PointF(0, 0);
    float radius;
    String zoneName = "";
    int zoneNum;
    int zoneSeq;
    BasePattern basePat;
    String zonePicPath;
    String basePatternName;
    String deviceAddress;
    /**
     * Defaults kept by the no-argument constructor: full brightness 1, speed 0.5 and onOffState 1;
     * the full constructor replaces all three.
     */
    float brightness = 1f;
    float speed = 0.5f;
    int onOffState = 1;


    int parentId;

    /**
     * Leaves center at (0, 0), radius and all numbers at 0, zoneName empty, and basePat,
     * deviceAddress and the other strings null.
     */
    public Zone() {
    }

    public Zone(PointF center, float radius, BasePattern basePat, int Id, String deviceAddress, int zoneNum,
                int zoneSeq, String zoneName, String zonePicPath, String basePatternName, float brightness,
                float speed, int onOffState, int parentId) {
        this.Id = Id;
        this.center = center;
        this.radius = radius;
        this.basePat = basePat;
        this.deviceAddress = deviceAddress;
        this.zoneNum = zoneNum;
        this.zoneSeq = zoneSeq;
        this.zoneName = zoneName;
        this.zonePicPath = zonePicPath;
        this.basePatternName = basePatternName;
        this.brightness = brightness;
        this.speed = speed;
        this.onOffState = onOffState;
        this.parentId = parentId;
    }

    /**
     * To make a copy of the zone object
     *
     * @param zn Zone object to be copied
     */
    public Zone(Zone zn) {
        // Only references are assigned, so the copy shares its center PointF and basePat with zn:
        // changing the PointF's coordinates moves both zones, while setCenter on one replaces only
        // its own.
        this.Id = zn.Id;
        this.center = zn.center;
        this.radius = zn.radius;
        this.basePat = zn.basePat;
        this.deviceAddress = zn.deviceAddress;
        this.zoneNum = zn.zoneNum;
        this.zoneSeq = zn.zoneSeq;
        this.zoneName = zn.zoneName;
        this.zonePicPath = zn.zonePicPath;
        this.basePatternName = zn.basePatternName;
        this.brightness = zn.brightness;
        this.speed = zn.speed;
        this.onOffState = zn.onOffState;
        this.parentId = zn.parentId;
    }

    /**
     * Equality follows zoneNum and deviceAddress only. If both addresses are null, matching zone
     * numbers suffice; if just one is null the result is false; otherwise numbers and addresses
     * must both match. For example, two zones numbered 2 with the same address but Ids 5 and 9 are
     * equal, while zone 2 with a null address and zone 2 with an address are not.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        if (this == o) return true;
        if (!(o instanceof Zone))
            return false;
        Zone zn = (Zone) o;
        if (getDeviceAddress() == null && zn.getDeviceAddress() == null) {
            return getZoneNum() == zn.getZoneNum();
        } else if (getZoneNum() == zn.getZoneNum() && zn.getDeviceAddress() != null)
            return zn.getDeviceAddress().equals(getDeviceAddress());
        else
            return false;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getZoneNum() {
        return zoneNum;
    }

    public void setZoneNum(int zoneNum) {
        this.zoneNum = zoneNum;
    }

    public int getZoneSeq() {
        return zoneSeq;
    }

    public void setZoneSeq(int zoneSeq) {
        this.zoneSeq = zoneSeq;
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZonePicPath() {
        return zonePicPath;
    }

    public void setZonePicPath(String zonePicPath) {
        this.zonePicPath = zonePicPath;
    }

    public BasePattern getBasePat() {
        return basePat;
    }

    public void setBasePat(BasePattern basePat) {
        this.basePat = basePat;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getBasePatternName() {
        return basePatternName;
    }

    public void setBasePatternName(String basePatternName) {
        this.basePatternName = basePatternName;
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

    public int getOnOffState() {
        return onOffState;
    }

    public void setOnOffState(int onOffState) {
        this.onOffState = onOffState;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }
}
