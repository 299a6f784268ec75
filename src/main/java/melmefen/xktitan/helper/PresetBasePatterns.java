/*
 * A named preset with an int id, a preset type, an on-board type and a list of PresetZone entries.
 * The id can only come from setId, because the four-argument constructor leaves it at zero.
 */
package melmefen.xktitan.helper;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.XKEnum.OnBoardType;
import melmefen.xktitan.XKEnum.PresetType;

public class PresetBasePatterns {

    int id;
    PresetType presetType;
    OnBoardType onBoardType;
    String presetName;
    /**
     * The four-argument constructor replaces this default empty list with its argument, null
     * included, and keeps the caller's list rather than a copy.
     */
    List<PresetZone> presetZones = new ArrayList<>();


    public PresetBasePatterns() {
    }

    public PresetBasePatterns(PresetType presetType, OnBoardType onBoardType, String presetName, List<PresetZone> pzList) {
        this.presetType = presetType;
        this.onBoardType = onBoardType;
        this.presetName = presetName;
        this.presetZones = pzList;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PresetType getPresetType() {
        return presetType;
    }

    public void setPresetType(PresetType presetType) {
        this.presetType = presetType;
    }

    public OnBoardType getOnBoardType() {
        return onBoardType;
    }

    public void setOnBoardType(OnBoardType onBoardType) {
        this.onBoardType = onBoardType;
    }

    public String getPresetName() {
        return presetName;
    }

    public void setPresetName(String presetName) {
        this.presetName = presetName;
    }

    public List<PresetZone> getPresetZones() {
        return presetZones;
    }

    public void setPresetZones(List<PresetZone> presetZones) {
        this.presetZones = presetZones;
    }
}
