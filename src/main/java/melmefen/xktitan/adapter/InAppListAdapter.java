/*
 * Shows the in-app presets read from XkTitanDB as rows of pattern thumbnails, with at most one row
 * at a time expanded into live zone previews and a running-pattern strip. getView binds each row
 * and, for the row whose position equals selectedPattern, calls toggleView with edit true to
 * rebuild that expansion. A tap on a row calls toggleView with edit false to open or close it.
 * Opening maps the preset's zones onto stored controller zones, hands them to SendBaseAnimation
 * and drives the previews through one shared ZonePreviewAnimator. The info icon builds the zone
 * list in AppGlobal.presetEditorZones and starts PresetEditor for that preset's id.
 */
package melmefen.xktitan.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.PresetEditor;
import melmefen.xktitan.R;
import melmefen.xktitan.controller_command_manager.SendBaseAnimation;
import melmefen.xktitan.graphics.PresetRunningPatterns;
import melmefen.xktitan.graphics.ZonePreview;
import melmefen.xktitan.helper.PresetBasePatterns;
import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.helper.ZonePreviewAnimator;
import melmefen.xktitan.tabs.Preset;
import melmefen.xktitan.util.BasePatternConst;
import melmefen.xktitan.util.PatternModel;
import melmefen.xktitan.util.PresetZoneComparator;
import melmefen.xktitan.util.XKGUtil;
import melmefen.xktitan.util.ZoneComparator;

public class InAppListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<PresetBasePatterns> presets;
    XkTitanDB db;
    Preset objPreset;
    /**
     * Position of the expanded row, or -1 when no row is open; getView compares each position
     * against it, so only one row shows the expanded views.
     */
    public int selectedPattern = -1;
    SendBaseAnimation sendBaseAnimation;
    /**
     * One animator serves every row; toggleView gives it the newest previews when a row opens and
     * stops it when a row closes.
     */
    ZonePreviewAnimator zonePreviewAnimator = new ZonePreviewAnimator();
    /**
     * Previews built for the currently expanded row, replaced by a new list on each expansion that
     * has zones.
     */
    List<ZonePreview> zonePreviews = new ArrayList<>();


    public InAppListAdapter(Context context, Preset objPreset) {
        this.context = context;
        this.objPreset = objPreset;
        inflater = LayoutInflater.from(context);
        db = new XkTitanDB(context);
        presets = db.getInAppPreset();
        sendBaseAnimation = new SendBaseAnimation();
    }


    /**
     * Replaces the preset list with a fresh read from the database before the rows are redrawn, so
     * the count and positions follow what is stored.
     */
    @Override
    public void notifyDataSetChanged() {
        presets = db.getInAppPreset();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return presets.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ListHolder holder;
        View view = convertView;
        // Any preset with more than three zones must have at least six.
        final PresetBasePatterns pbp = presets.get(position);
        // Every row inflates the six-zone layout and keeps its views in a ListHolder tag; a
        // recycled view reuses that tag instead of searching again.
        if (convertView == null) {
            holder = new ListHolder();
            view = inflater.inflate(R.layout.preset_list_layout_six_zones, parent, false);
            holder.title = view.findViewById(R.id.title);
            holder.info = view.findViewById(R.id.info);
            holder.pat1 = view.findViewById(R.id.pat1);
            holder.pat2 = view.findViewById(R.id.pat2);
            holder.pat3 = view.findViewById(R.id.pat3);
            holder.pat4 = view.findViewById(R.id.pat4);
            holder.pat5 = view.findViewById(R.id.pat5);
            holder.pat6 = view.findViewById(R.id.pat6);
            holder.frame4 = view.findViewById(R.id.frame4);
            holder.frame5 = view.findViewById(R.id.frame5);
            holder.frame6 = view.findViewById(R.id.frame6);
            holder.patternsLayout = view.findViewById(R.id.patterns);
            holder.redLine = view.findViewById(R.id.redLine);
            holder.zonePreviewLayout = view.findViewById(R.id.zonePreviewLayout);
            holder.runningPatterns = view.findViewById(R.id.runningPats);
            // The running-patterns view gets the Preset tab only once, when its row is first
            // inflated.
            holder.runningPatterns.setPresetInstance(objPreset);
            view.setTag(holder);
        } else {
            holder = (ListHolder) view.getTag();
        }

        // A 3-zone preset hides frames 4 to 6 and a 6-zone preset shows them.
        if (pbp.getPresetZones().size() > 3) {
            holder.frame4.setVisibility(View.VISIBLE);
            holder.frame5.setVisibility(View.VISIBLE);
            holder.frame6.setVisibility(View.VISIBLE);
        } else {
            holder.frame4.setVisibility(View.GONE);
            holder.frame5.setVisibility(View.GONE);
            holder.frame6.setVisibility(View.GONE);
        }

        // Rebinding the selected row reruns toggleView with edit true, which always takes the
        // opening branch and rebuilds its previews. Every other row is forced closed, which
        // matters when a recycled view last showed the expanded row.
        if (position == selectedPattern) {
            toggleView(position, view, true);
            holder.redLine.setVisibility(View.VISIBLE);
            holder.zonePreviewLayout.setVisibility(View.VISIBLE);
            holder.runningPatterns.setVisibility(View.VISIBLE);
            holder.patternsLayout.setVisibility(View.GONE);
        } else {
            holder.redLine.setVisibility(View.GONE);
            holder.zonePreviewLayout.setVisibility(View.GONE);
            holder.runningPatterns.setVisibility(View.GONE);
            holder.patternsLayout.setVisibility(View.VISIBLE);
        }

        holder.title.setText(pbp.getPresetName());
        // Needs at least one zone; slots 2 and 3 are filled only when the preset has that many,
        // and slots 4 to 6 depend on the six-zone rule above.
        holder.pat1.setImageResource(pbp.getPresetZones().get(0).getPatImg());
        if (pbp.getPresetZones().size() > 1)
            holder.pat2.setImageResource(pbp.getPresetZones().get(1).getPatImg());
        if (pbp.getPresetZones().size() > 2)
            holder.pat3.setImageResource(pbp.getPresetZones().get(2).getPatImg());
        if (pbp.getPresetZones().size() > 3) {
            holder.pat4.setImageResource(pbp.getPresetZones().get(3).getPatImg());
            holder.pat5.setImageResource(pbp.getPresetZones().get(4).getPatImg());
            holder.pat6.setImageResource(pbp.getPresetZones().get(5).getPatImg());
        }


        // Listeners are set again on every bind so they capture this row's position rather than
        // the one the recycled view last held.
        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPreset(position);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row view itself so toggleView can read its ListHolder tag, then calls
                // the Preset tab's setInAppHeight once the row has opened or closed.
                toggleView(position, v, false);
                objPreset.setInAppHeight();
            }
        });

        return view;
    }

    /**
     * With an empty AppGlobal.melmefenControllers list there are no controller zones to map onto,
     * so placeholder zones are built instead.
     */
    public void editPreset(int pos) {
        if (AppGlobal.melmefenControllers.size() == 0) {
            generateDummyZonesAndSendToPresetEditor(pos);
        } else {
            setZonesAndSendToPresetEditor(pos);
        }

    }

    private void generateDummyZonesAndSendToPresetEditor(int pos) {
        PresetBasePatterns pbp = presets.get(pos);
        List<PresetZone> _presetZones = pbp.getPresetZones();
        List<Zone> tempZones = new ArrayList<>();
        // Counter cycles 1, 2, 3 and resets to 1 after 3.
        int cnt = 1;
        for (PresetZone pz : _presetZones) {
            if (cnt > 3) {
                cnt = 1;
            }
            Zone zone = new Zone();
            zone.setZoneNum(pz.getZoneNum());
            // Count 3 is stored as sequence 4, so six preset zones get sequences 1, 2, 4, 1, 2, 4.
            zone.setZoneSeq((cnt == 3 ? 4 : cnt));
            zone.setBasePatternName(pz.getBasePatName());
            zone.setBasePat(pz.getBasePattern());
            // Placeholders take brightness 1 and speed 0.5 rather than the preset zone's own
            // values.
            zone.setBrightness(1f);
            zone.setSpeed(0.5f);
            tempZones.add(zone);
            cnt++;
        }
        // The zones travel through AppGlobal, while only the not-new flag and the preset id go
        // into the Intent.
        AppGlobal.presetEditorZones = tempZones;
        Intent intent = new Intent(objPreset.getActivity(), PresetEditor.class);
        intent.putExtra(PresetEditor.KEY_IS_NEW_PRESET, false);
        intent.putExtra(PresetEditor.KEY_PRESET_ID, presets.get(pos).getId());
        objPreset.getActivity().startActivity(intent);
    }

    private void setZonesAndSendToPresetEditor(int pos) {
        PresetBasePatterns pbp = presets.get(pos);
        List<PresetZone> _presetZones = pbp.getPresetZones();
        List<Zone> _zones = db.getZones();
        Collections.sort(_zones, new ZoneComparator());
        // Sorting fixes the order, so the i-th preset zone is paired with the i-th zone in
        // setZonesFromPresetZones.
        Collections.sort(_presetZones, new PresetZoneComparator());
        // Example with two controllers: 6 preset zones match 2 × 3 and 5 exceed 2 × 2, so both use
        // setForEqual, while 4 zones fall to setForMoreZone.
        if (_presetZones.size() == AppGlobal.melmefenControllers.size() * 3) {
            AppGlobal.presetEditorZones = setForEqual(_presetZones);
        } else if (_presetZones.size() > (AppGlobal.melmefenControllers.size() * 2)) {
            AppGlobal.presetEditorZones = setForEqual(_presetZones);
        } else {
            AppGlobal.presetEditorZones = setForMoreZone(_presetZones);
        }

        Intent intent = new Intent(objPreset.getActivity(), PresetEditor.class);
        intent.putExtra(PresetEditor.KEY_IS_NEW_PRESET, false);
        intent.putExtra(PresetEditor.KEY_PRESET_ID, presets.get(pos).getId());
        objPreset.getActivity().startActivity(intent);

    }

    private void toggleView(int pos, View v, boolean edit) {
        ListHolder _holder = (ListHolder) v.getTag();
        // A row closes only on a tap while it is open; a rebind with edit true, or a tap on a
        // closed row, opens it.
        if (_holder.runningPatterns.getVisibility() == View.VISIBLE && !edit) {
            _holder.redLine.setVisibility(View.GONE);
            _holder.zonePreviewLayout.setVisibility(View.GONE);
            _holder.runningPatterns.setVisibility(View.GONE);
            _holder.patternsLayout.setVisibility(View.VISIBLE);
            // Clearing the selection makes the next bind draw every row with thumbnails.
            selectedPattern = -1;
            objPreset.setSelectedIndex(false, selectedPattern);
            zonePreviewAnimator.stopAnimation();
            notifyDataSetChanged();
        } else {
            _holder.redLine.setVisibility(View.VISIBLE);
            _holder.zonePreviewLayout.setVisibility(View.VISIBLE);
            _holder.runningPatterns.setVisibility(View.VISIBLE);
            _holder.patternsLayout.setVisibility(View.GONE);
            selectedPattern = pos;
            // A tap reloads presets, so the zones read below come from the freshly loaded list.
            // A rebind from getView does not, or each rebind would start another.
            if (!edit) notifyDataSetChanged();
            objPreset.setSelectedIndex(false, pos);


            List<Zone> _zones = null;
            List<PresetZone> _presetZones = presets.get(pos).getPresetZones();
            _holder.runningPatterns.setPresetZones(_presetZones);
            // Without controllers only the running-pattern strip is filled, and no previews are
            // built or zones sent.
            if (AppGlobal.melmefenControllers.size() != 0) {

                Collections.sort(_presetZones, new PresetZoneComparator());
                // Example with one controller: 3 preset zones equal 1 × 3 and use all stored
                // zones, while 6 zones exceed 1 × 2 and use only the first controller's zones.
                if (_presetZones.size() == AppGlobal.melmefenControllers.size() * 3) {
                    _zones = setForEqual(_presetZones);
                    sendBaseAnimation.setZones(_zones);
                } else if (_presetZones.size() > (AppGlobal.melmefenControllers.size() * 2)) {
                    _zones = setForMorePreset(_presetZones);
                    sendBaseAnimation.setZones(_zones);
                } else {
                    _zones = setForMoreZone(_presetZones);
                    sendBaseAnimation.setZones(_zones);
                }

                // setForMoreZone returns an empty list when no controller's zone count matches, in
                // which case the old previews and animation are left as they were.
                if (_zones != null && _zones.size() != 0) {
                    _holder.zonePreviewLayout.removeAllViews();
                    zonePreviews = new ArrayList<>();
                    for (Zone z : _zones) {
                        ZonePreview zonePreview = new ZonePreview(context, true);
                        zonePreview.setTotalPresetPreview(_presetZones.size());
                        // Each preview's view id is the zone's sequence number.
                        zonePreview.setId(z.getZoneSeq());
                        setAnimation(zonePreview, z);
                        _holder.zonePreviewLayout.addView(zonePreview);
                        zonePreviews.add(zonePreview);
                    }

                    zonePreviewAnimator.setZonePreviews(zonePreviews);
                    zonePreviewAnimator.startAnimation();
                    int i = 0;
                    // Copies zone names and pictures pairwise onto the preset zones so the
                    // running-pattern strip can show them; any extra preset zones keep their
                    // earlier values.
                    for (PresetZone pz : _presetZones) {
                        if (i > _zones.size() - 1)
                            break;
                        Zone z = _zones.get(i);
                        pz.setZoneNm(z.getZoneName());
                        pz.setZonePicPath(z.getZonePicPath());
                        i++;
                    }
                    _holder.runningPatterns.setPresetZones(_presetZones);
                }
            }

        }
    }

    public void setAnimation(ZonePreview zonePreview, Zone zone) {
        PatternModel patternModel = new PatternModel();
        List<Integer> selectedColors = new ArrayList<>();
        // A one-entry colour list is passed to getAnimationFrames along with the zone's speed and
        // brightness.
        selectedColors.add(-1);

        PatternModel.AnimFrame animFrame = patternModel.getAnimationFrames(zone.getBasePat(), selectedColors, zone.getSpeed(), zone.getBrightness());
        zonePreview.setPreview(animFrame.total, animFrame.animationFrameType, zone.getBasePat().getDuration());
        // A zone is shown off when its base pattern is OFF or XKGUtil.isZoneOff reports it off.
        if (zone.getBasePat().getBaseName().equals(BasePatternConst.OFF) || XKGUtil.isZoneOff(zone)) {
            zonePreview.isOn(false);
        } else {
            zonePreview.isOn(true);
        }
    }

    /**
     * Collects zones from each controller whose stored zone count equals the preset's zone count,
     * each getting the same preset patterns in order. A controller with a different count adds
     * nothing. Example: two controllers with 3 stored zones each and a 3-zone preset give 6 zones.
     */
    private List<Zone> setForMoreZone(List<PresetZone> _presetZones) {
        List<Zone> _allZone = new ArrayList<>();
        for (MelmeFenController controller : AppGlobal.melmefenControllers) {
            // Zones are looked up by the controller's Bluetooth address.
            List<Zone> tempZone = db.getZones(controller.getBluetoothDevice().getAddress());
            if (tempZone.size() == _presetZones.size()) {
                Collections.sort(tempZone, new ZoneComparator());
                List<Zone> zones = setZonesFromPresetZones(tempZone, _presetZones);
                for (Zone z : zones) {
                    _allZone.add(z);
                }
            }
        }
        return _allZone;
    }

    private List<Zone> setForMorePreset(List<PresetZone> _presetZones) {
        // Uses only the first controller, which callers reach only with a non-empty controller
        // list; unlike setForEqual, these zones are not sorted here.
        List<Zone> _zones = db.getZones(AppGlobal.melmefenControllers.get(0).getBluetoothDevice().getAddress());
        return setZonesFromPresetZones(_zones, _presetZones);

    }


    /**
     * Stored zones from the database, sorted before preset values are written onto them.
     */
    private List<Zone> setForEqual(List<PresetZone> _presetZones) {
        List<Zone> _zones = db.getZones();
        Collections.sort(_zones, new ZoneComparator());
        return setZonesFromPresetZones(_zones, _presetZones);
    }

    /**
     * Writes pattern, pattern name, brightness and speed from the i-th preset zone onto the i-th
     * zone, stopping at the shorter list, and returns the same list it was given, now changed.
     * Example: 3 zones and 6 preset zones apply only the first 3 preset zones, while 6 zones and 3
     * preset zones leave zones 4 to 6 as stored.
     */
    private List<Zone> setZonesFromPresetZones(List<Zone> _zones, List<PresetZone> _presetZones) {
        int i = 0;
        for (PresetZone pz : _presetZones) {
            if (i > _zones.size() - 1)
                break;
            Zone z = _zones.get(i);
            z.setBasePat(pz.getBasePattern());
            z.setBasePatternName(pz.getBasePattern().getBaseName());
            z.setBrightness(pz.getBrightness());
            z.setSpeed(pz.getSpeed());
            i++;
        }
        return _zones;
    }


    /**
     * View references looked up once per inflated row and reused while it is recycled.
     */
    private class ListHolder {
        TextView title;
        ImageView info;
        ImageView pat1, pat2, pat3, pat4, pat5, pat6;
        LinearLayout patternsLayout;
        View redLine;
        LinearLayout zonePreviewLayout;
        FrameLayout frame4, frame5, frame6;
        PresetRunningPatterns runningPatterns;
    }

}
