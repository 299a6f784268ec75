/*
 * Seeds the preset table through XkTitanDB with four on-board presets and ten in-app presets, each
 * set written only when its own category query returns an empty list. Each preset pairs a
 * PresetType, an OnBoardType slot and a display name with three PresetZone entries for zones 1 to
 * 3. A zone's pattern is a string: either a constant such as BasePatternConst.SOLID_ON or
 * WaveType.WAVE_3, or a WaveType name with a digit appended, so WaveType.BURST + 2 is "burst2".
 * The two methods share only the db field and can run in either order.
 */
package melmefen.xktitan.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.XKEnum.OnBoardType;
import melmefen.xktitan.XKEnum.PresetType;
import melmefen.xktitan.helper.PresetBasePatterns;
import melmefen.xktitan.helper.PresetZone;

public class PresetDefault {

	/**
	 * Display names saved with the on-board presets, each paired with the OnBoardType of the same
	 * name.
	 */
	public static final String SWITCH_MODE_1 = "Switch Mode 1";
	public static final String SWITCH_MODE_2 = "Switch Mode 2";
	public static final String SWITCH_MODE_3 = "Switch Mode 3";

	public static final String SMART_SENSOR_ACTION = "Smart Sensor Action";

	/**
	 * Opened from the constructor's Context; every read and write here goes through it.
	 */
	XkTitanDB db;

	public PresetDefault(Context c) {

		db = new XkTitanDB(c);
	}

	/**
	 * Writes Switch Mode 1, 2, 3 and Smart Sensor Action in that order; if even one on-board
	 * preset already exists, none are added, even if others are missing.
	 */
	public void addOnBoardPresetsIfNotExist() {
		List<PresetBasePatterns> presets = db.getOnBoardPreset();

		if (presets.size() <= 0) {

			List<PresetZone> pzs = new ArrayList<PresetZone>();

			// Zones 1 to 3 match the three per-controller zone flags. SOLID_ON is "line", not
			// WaveType.LINE_1 ("line1").
			pzs.add(new PresetZone(1, BasePatternConst.SOLID_ON));
			pzs.add(new PresetZone(2, BasePatternConst.SOLID_ON));
			pzs.add(new PresetZone(3, BasePatternConst.SOLID_ON));

			PresetBasePatterns pbp = new PresetBasePatterns(PresetType.ON_BOARD,
					OnBoardType.SWITCH_MODE_1, SWITCH_MODE_1, pzs);

			db.addPreset(pbp);

			List<PresetZone> pzs1 = new ArrayList<PresetZone>();

			// BURST + 1 is string concatenation, giving "burst1" in all three zones.
			pzs1.add(new PresetZone(1, WaveType.BURST + 1));
			pzs1.add(new PresetZone(2, WaveType.BURST + 1));
			pzs1.add(new PresetZone(3, WaveType.BURST + 1));

			PresetBasePatterns pbp1 = new PresetBasePatterns(
					PresetType.ON_BOARD, OnBoardType.SWITCH_MODE_2,
					SWITCH_MODE_2, pzs1);

			db.addPreset(pbp1);

			List<PresetZone> pzs2 = new ArrayList<PresetZone>();

			// Here the pattern is "strobe1".
			pzs2.add(new PresetZone(1, WaveType.STROBE + 1));
			pzs2.add(new PresetZone(2, WaveType.STROBE + 1));
			pzs2.add(new PresetZone(3, WaveType.STROBE + 1));

			PresetBasePatterns pbp2 = new PresetBasePatterns(
					PresetType.ON_BOARD, OnBoardType.SWITCH_MODE_3,
					SWITCH_MODE_3, pzs2);

			db.addPreset(pbp2);

			// Smart Sensor Action with On-Board Preset

			List<PresetZone> pzs3 = new ArrayList<PresetZone>();

			// Same "burst1" zones as Switch Mode 2, but stored under its own OnBoardType slot.
			pzs3.add(new PresetZone(1, WaveType.BURST + 1));
			pzs3.add(new PresetZone(2, WaveType.BURST + 1));
			pzs3.add(new PresetZone(3, WaveType.BURST + 1));

			PresetBasePatterns pbp3 = new PresetBasePatterns(
					PresetType.ON_BOARD, OnBoardType.SMART_SENSOR_ACTION,
					SMART_SENSOR_ACTION, pzs3);

			db.addPreset(pbp3);
		}
	}

	/**
	 * Writes ten in-app presets, all with OnBoardType.NONE, under the same all-or-nothing check
	 * against the in-app query.
	 */
	public void addInAppPresetsIfNotExist() {

		List<PresetBasePatterns> presets = db.getInAppPreset();

		if (presets.size() <= 0) {

			List<PresetZone> pzs = new ArrayList<PresetZone>();

			// Zones 1 and 3 get "strobe1" and zone 2 gets "strobe2", so the middle zone differs.
			pzs.add(new PresetZone(1, WaveType.STROBE + 1));
			pzs.add(new PresetZone(2, WaveType.STROBE + 2));
			pzs.add(new PresetZone(3, WaveType.STROBE + 1));

			PresetBasePatterns pbp = new PresetBasePatterns(PresetType.IN_APP,

			OnBoardType.NONE, "Strobe Interval", pzs);

			db.addPreset(pbp);

			List<PresetZone> pzs1 = new ArrayList<PresetZone>();

			pzs1.add(new PresetZone(1, WaveType.BURST + 1));
			pzs1.add(new PresetZone(2, WaveType.BURST + 2));
			pzs1.add(new PresetZone(3, WaveType.BURST + 1));

			PresetBasePatterns pbp1 = new PresetBasePatterns(PresetType.IN_APP,

			OnBoardType.NONE, "Burst Interval", pzs1);

			db.addPreset(pbp1);

			List<PresetZone> pzs2 = new ArrayList<PresetZone>();

			// Zone 1 solid, zone 2 "burst1", zone 3 "burst2".
			pzs2.add(new PresetZone(1, BasePatternConst.SOLID_ON));
			pzs2.add(new PresetZone(2, WaveType.BURST + 1));
			pzs2.add(new PresetZone(3, WaveType.BURST + 2));

			PresetBasePatterns pbp2 = new PresetBasePatterns(PresetType.IN_APP,

			OnBoardType.NONE, "Offroad+Warning", pzs2);

			db.addPreset(pbp2);

			List<PresetZone> pzs3 = new ArrayList<PresetZone>();

			pzs3.add(new PresetZone(1, BasePatternConst.SOLID_ON));
			pzs3.add(new PresetZone(2, BasePatternConst.SOLID_ON));
			pzs3.add(new PresetZone(3, WaveType.BURST + 1));

			PresetBasePatterns pbp3 = new PresetBasePatterns(PresetType.IN_APP,

			OnBoardType.NONE, "Partial Mode", pzs3);

			db.addPreset(pbp3);

			List<PresetZone> pzs4 = new ArrayList<PresetZone>();

			// WAVE_3 is used as is, "wave3", with no digit appended.
			pzs4.add(new PresetZone(1, WaveType.WAVE_3));
			pzs4.add(new PresetZone(2, WaveType.WAVE_3));
			pzs4.add(new PresetZone(3, WaveType.WAVE_3));

			PresetBasePatterns pbp4 = new PresetBasePatterns(PresetType.IN_APP,

			OnBoardType.NONE, "Show Mode 1", pzs4);

			db.addPreset(pbp4);

			List<PresetZone> pzs5 = new ArrayList<PresetZone>();

			// Gives "wave1"; WaveType has no WAVE_1 constant.
			pzs5.add(new PresetZone(1, WaveType.WAVE + 1));
			pzs5.add(new PresetZone(2, WaveType.WAVE + 1));
			pzs5.add(new PresetZone(3, WaveType.WAVE + 1));

			PresetBasePatterns pbp5 = new PresetBasePatterns(PresetType.IN_APP,
					OnBoardType.NONE, "Show Mode 2", pzs5);

			db.addPreset(pbp5);

			List<PresetZone> pzs6 = new ArrayList<PresetZone>();

			// WAVE + 2 is "wave2", the same string as WaveType.WAVE_2.
			pzs6.add(new PresetZone(1, WaveType.WAVE + 2));
			pzs6.add(new PresetZone(2, WaveType.WAVE + 2));
			pzs6.add(new PresetZone(3, WaveType.WAVE + 2));

			PresetBasePatterns pbp6 = new PresetBasePatterns(PresetType.IN_APP,
					OnBoardType.NONE, "Show Mode 3", pzs6);

			db.addPreset(pbp6);

			List<PresetZone> pzs7 = new ArrayList<PresetZone>();

			// Plain "heart", with no digit.
			pzs7.add(new PresetZone(1, WaveType.HEART));
			pzs7.add(new PresetZone(2, WaveType.HEART));
			pzs7.add(new PresetZone(3, WaveType.HEART));

			PresetBasePatterns pbp7 = new PresetBasePatterns(PresetType.IN_APP,
					OnBoardType.NONE, "Show Mode 4", pzs7);

			db.addPreset(pbp7);

			List<PresetZone> pzs8 = new ArrayList<PresetZone>();

			// Mixes families: "wave3", "burst1", "burst2".
			pzs8.add(new PresetZone(1, WaveType.WAVE_3));
			pzs8.add(new PresetZone(2, WaveType.BURST + 1));
			pzs8.add(new PresetZone(3, WaveType.BURST + 2));

			PresetBasePatterns pbp8 = new PresetBasePatterns(PresetType.IN_APP,
					OnBoardType.NONE, "Show Mode 5", pzs8);

			db.addPreset(pbp8);

			List<PresetZone> pzs9 = new ArrayList<PresetZone>();

			pzs9.add(new PresetZone(1, WaveType.WAVE + 1));
			// "wave1", then "burst2" and "burst1", the reverse of Show Mode 5's burst order.
			pzs9.add(new PresetZone(2, WaveType.BURST + 2));
			pzs9.add(new PresetZone(3, WaveType.BURST + 1));

			PresetBasePatterns pbp9 = new PresetBasePatterns(PresetType.IN_APP,
					OnBoardType.NONE, "Show Mode 6", pzs9);

			db.addPreset(pbp9);

		}

	}

}
