/*
 * Backs the preset list with presets read from XkTitanDB, drawing each row as a title plus one
 * pattern thumbnail per preset zone, three or six of them. Tapping a row expands it through
 * toggleView, which records the row in selectedPattern, tells the Preset tab and, when controllers
 * are connected, maps the preset zones onto stored zones, hands them to SendBaseAnimation and
 * builds animated ZonePreview views. A second tap on an expanded row collapses it. The info icon
 * fills AppGlobal.presetEditorZones with mapped or made-up zones and opens PresetEditor for that
 * preset. notifyDataSetChanged reloads the presets from the database before each redraw.
 */
package melmefen.xktitan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

public class PresetListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    List<PresetBasePatterns> presets;
    /**
     * Position of the expanded row, or -1 when no row is expanded; getView compares each position
     * against it to decide which row to expand.
     */
    public int selectedPattern = -1;
    Preset objPreset;
    XkTitanDB db;
    SendBaseAnimation sendBaseAnimation;
    /**
     * One animator is shared by every row, so expanding a row restarts it with that row's previews
     * and collapsing a row stops it.
     */
    ZonePreviewAnimator zonePreviewAnimator = new ZonePreviewAnimator();
    /**
     * Replaced with a new list each time a row is expanded, then handed to zonePreviewAnimator.
     */
    List<ZonePreview> zonePreviews = new ArrayList<>();

    public PresetListAdapter(Context ctx, Preset objPreset) {
        context = ctx;
        this.objPreset = objPreset;
        inflater = LayoutInflater.from(context);
        db = new XkTitanDB(context);
        // Loaded at construction, so getCount is valid before the first notifyDataSetChanged.
        presets = db.getOnBoardPreset();
        sendBaseAnimation = new SendBaseAnimation();
    }

    /**
     * Caches a row's child views and is stored as the row view's tag, so recycled rows skip
     * findViewById; toggleView also reads it back through getTag.
     */
    private class ListHolder {
        TextView title;
        ImageView pat1, pat2, pat3, pat4,pat5,pat6;
        ImageView info;
        FrameLayout frame4,frame5,frame6;
        LinearLayout patternsLayout;
        LinearLayout zonePreviewLayout;
        PresetRunningPatterns runningPatterns;
        View redLine;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reassigns presets on every call, including the calls toggleView makes itself, so
        // PresetZone objects obtained before the call may no longer belong to presets.
        presets = db.getOnBoardPreset();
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
        final ListHolder holder;
        // Each preset needs at least one zone for the get(0) below, and a preset with more than
        // three zones must have at least six, because indexes 3 to 5 are read together.
        PresetBasePatterns pbp = presets.get(position);
        if (convertView == null) {
            holder = new ListHolder();
            convertView = inflater.inflate(R.layout.preset_list_layout_six_zones, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.info = (ImageView) convertView.findViewById(R.id.info);
            holder.pat1 = (ImageView) convertView.findViewById(R.id.pat1);
            holder.pat2 = (ImageView) convertView.findViewById(R.id.pat2);
            holder.pat3 = (ImageView) convertView.findViewById(R.id.pat3);
            holder.pat4 = (ImageView) convertView.findViewById(R.id.pat4);
            holder.pat5 = (ImageView) convertView.findViewById(R.id.pat5);
            holder.pat6 = (ImageView) convertView.findViewById(R.id.pat6);

            holder.frame4 = (FrameLayout) convertView.findViewById(R.id.frame4);
            holder.frame5 = (FrameLayout) convertView.findViewById(R.id.frame5);
            holder.frame6 = (FrameLayout) convertView.findViewById(R.id.frame6);
            holder.patternsLayout = (LinearLayout) convertView.findViewById(R.id.patterns);
            holder.redLine = convertView.findViewById(R.id.redLine);
            holder.zonePreviewLayout = (LinearLayout) convertView.findViewById(R.id.zonePreviewLayout);
            holder.runningPatterns = (PresetRunningPatterns) convertView.findViewById(R.id.runningPats);
            // Done only when a row is inflated, since the holder and its PresetRunningPatterns
            // stay with the recycled view.
            holder.runningPatterns.setPresetInstance(objPreset);
            convertView.setTag(holder);


        } else {
            holder = (ListHolder) convertView.getTag();
        }

        // More than three zones is taken to mean six.
        if(pbp.getPresetZones().size() > 3){
            holder.frame4.setVisibility(View.VISIBLE);
            holder.frame5.setVisibility(View.VISIBLE);
            holder.frame6.setVisibility(View.VISIBLE);
        }
        else{
            holder.frame4.setVisibility(View.GONE);
            holder.frame5.setVisibility(View.GONE);
            holder.frame6.setVisibility(View.GONE);
        }

        // Visibility is set in both branches because a recycled view may still show the expanded
        // or collapsed state of another preset. Passing true makes toggleView always take its
        // expand branch and skip notifyDataSetChanged, so the previews are rebuilt on each bind
        // without looping.
        if(position == selectedPattern){
            toggleView(position,convertView,true);
            holder.redLine.setVisibility(View.VISIBLE);
            holder.zonePreviewLayout.setVisibility(View.VISIBLE);
            holder.runningPatterns.setVisibility(View.VISIBLE);
            holder.patternsLayout.setVisibility(View.GONE);
        }
        else{
            holder.redLine.setVisibility(View.GONE);
            holder.zonePreviewLayout.setVisibility(View.GONE);
            holder.runningPatterns.setVisibility(View.GONE);
            holder.patternsLayout.setVisibility(View.VISIBLE);
        }

        holder.title.setText(pbp.getPresetName());
        holder.pat1.setImageResource(pbp.getPresetZones().get(0).getPatImg());
        if(pbp.getPresetZones().size() > 1)
            holder.pat2.setImageResource(pbp.getPresetZones().get(1).getPatImg());
        if(pbp.getPresetZones().size() > 2)
            holder.pat3.setImageResource(pbp.getPresetZones().get(2).getPatImg());
        if(pbp.getPresetZones().size()> 3){
            holder.pat4.setImageResource(pbp.getPresetZones().get(3).getPatImg());
            holder.pat5.setImageResource(pbp.getPresetZones().get(4).getPatImg());
            holder.pat6.setImageResource(pbp.getPresetZones().get(5).getPatImg());
        }
        // Both listeners are reattached on every bind because they capture position, which changes
        // when the view is recycled.
        holder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               editPreset(position);

            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the row view itself, whose tag is the ListHolder that toggleView reads.
                toggleView(position,v, false);
                objPreset.setPresetHeight();

            }
        });

        return convertView;
    }



    /**
     * With no controllers connected there are no stored zones to map onto, so placeholder zones
     * are built from the preset alone. Both paths store the zones in AppGlobal.presetEditorZones
     * before starting PresetEditor.
     */
    public void editPreset(int pos){
        if(AppGlobal.melmefenControllers.size() == 0) {
            generateDummyZonesAndSendToPresetEditor(pos);
        }
        else{
            setZonesAndSendToPresetEditor(pos);
        }
    }

    private void generateDummyZonesAndSendToPresetEditor(int pos){
        PresetBasePatterns pbp = presets.get(pos);
        List<PresetZone> presetZones = pbp.getPresetZones();
        // cnt cycles 1, 2, 3 across the preset zones and a count of 3 becomes sequence 4, so six
        // preset zones get sequences 1, 2, 4, 1, 2, 4.
        int cnt = 1;
        List<Zone> tempZones = new ArrayList<>();
        for (PresetZone pz : presetZones) {
            if(cnt > 3){
                cnt = 1;
            }
            Zone z = new Zone();
            z.setZoneNum(pz.getZoneNum());
            z.setZoneSeq((cnt == 3) ? 4 : cnt);
            z.setBasePatternName(pz.getBasePatName());
            z.setBasePat(pz.getBasePattern());
            // Placeholder zones always get full brightness and half speed instead of the preset's
            // own values.
            z.setBrightness(1.0f);
            z.setSpeed(0.5f);
            tempZones.add(z);
            cnt++;
        }
        AppGlobal.presetEditorZones = tempZones;
        Intent intent = new Intent(objPreset.getActivity(), PresetEditor.class);
        intent.putExtra(PresetEditor.KEY_IS_NEW_PRESET, false);
        intent.putExtra(PresetEditor.KEY_PRESET_ID, presets.get(pos).getId());
        objPreset.getActivity().startActivity(intent);
    }
    private void setZonesAndSendToPresetEditor(int pos){
        PresetBasePatterns pbp = presets.get(pos);
        List<Zone> zones;
        List<PresetZone> presetZones = pbp.getPresetZones();

        zones = db.getZones();
        Collections.sort(zones, new ZoneComparator());
        // Collections.sort reorders the list returned by getPresetZones in place, so the index
        // pairing in setZonesFromPresetZones follows PresetZoneComparator order.
        Collections.sort(presetZones, new PresetZoneComparator());
        // Example with two controllers: six preset zones equal 2 * 3 and five exceed 2 * 2, so
        // both use setForEqual, while three preset zones fall through to setForMoreZone.
        if(presetZones.size() == (AppGlobal.melmefenControllers.size() * 3)) {
            AppGlobal.presetEditorZones = setForEqual(presetZones);
        }
        else if(presetZones.size() > (AppGlobal.melmefenControllers.size() * 2)){
            AppGlobal.presetEditorZones = setForEqual(presetZones);
        }
        else{
            AppGlobal.presetEditorZones = setForMoreZone(presetZones);
        }
        Intent intent = new Intent(objPreset.getActivity(), PresetEditor.class);
        intent.putExtra(PresetEditor.KEY_IS_NEW_PRESET, false);
        intent.putExtra(PresetEditor.KEY_PRESET_ID, presets.get(pos).getId());
        objPreset.getActivity().startActivity(intent);
    }

    private void toggleView(int pos,View v,boolean isRenderPreview){
        List<Zone> zones ;
        ListHolder holder = (ListHolder) v.getTag();
        // Only a user tap (isRenderPreview false) on an already expanded row collapses it; every
        // other call expands.
        if(holder.runningPatterns.getVisibility() == View.VISIBLE && !isRenderPreview) {
            holder.redLine.setVisibility(View.GONE);
            holder.zonePreviewLayout.setVisibility(View.GONE);
            holder.runningPatterns.setVisibility(View.GONE);
            holder.patternsLayout.setVisibility(View.VISIBLE);
            selectedPattern = -1;
            // -1 tells the Preset tab that no preset is selected.
            objPreset.setSelectedIndex(true,-1);
            zonePreviewAnimator.stopAnimation();
            notifyDataSetChanged();

        }
        else{
            holder.redLine.setVisibility(View.VISIBLE);
            holder.zonePreviewLayout.setVisibility(View.VISIBLE);
            holder.runningPatterns.setVisibility(View.VISIBLE);
            holder.patternsLayout.setVisibility(View.GONE);
            selectedPattern = pos;
            // A tap reloads the list here, before the preset is read below, so the zone names
            // copied later land on the freshly loaded objects. A rebind from getView does not, or
            // each rebind would start another.
            if(!isRenderPreview) notifyDataSetChanged();
            objPreset.setSelectedIndex(true,pos);
            PresetBasePatterns pbp = presets.get(pos);
            // Handed over now so the running patterns show even when no controller is connected
            // and the mapping below is skipped.
            List<PresetZone> presetZones = pbp.getPresetZones();
            holder.runningPatterns.setPresetZones(presetZones);
            if(AppGlobal.melmefenControllers.size() != 0) {
                Collections.sort(presetZones, new PresetZoneComparator());
                // Example with one controller: three preset zones match 1 * 3 and use all stored
                // zones, six exceed 1 * 2 and go to setForMorePreset, and two go to
                // setForMoreZone.
                if(presetZones.size() == (AppGlobal.melmefenControllers.size() * 3)) {

                    zones = setForEqual(presetZones);
                    sendBaseAnimation.setZones(zones);

                }
                else if(presetZones.size() > (AppGlobal.melmefenControllers.size() * 2)){

                    zones = setForMorePreset(presetZones);
                    sendBaseAnimation.setZones(zones);

                }
                else{
                    zones = setForMoreZone(presetZones);
                    sendBaseAnimation.setZones(zones);

                }

                // An empty mapping, for example when no controller's zone count matches in
                // setForMoreZone, returns before the old previews are cleared or the animator is
                // restarted.
                if(zones == null || zones.size() == 0)
                    return;
                holder.zonePreviewLayout.removeAllViews();
                zonePreviews = new ArrayList<>();
                for (Zone z : zones) {
                    ZonePreview zonePreview = new ZonePreview(context,true);
                    zonePreview.setTotalPresetPreview(presetZones.size());
                    // The view id is the zone's sequence number rather than a generated id.
                    zonePreview.setId(z.getZoneSeq());
                    setAnimation(zonePreview,z);
                    holder.zonePreviewLayout.addView(zonePreview);
                    zonePreviews.add(zonePreview);
                }
                zonePreviewAnimator.setZonePreviews(zonePreviews);
                zonePreviewAnimator.startAnimation();

                // Copy zone names and pictures onto the matching preset zones
                int i=0;
                // Pairs preset zones and mapped zones by index and stops at the shorter list, so
                // extra preset zones keep their existing name and picture.
                for (PresetZone pz : presetZones) {
                    if(i> zones.size()-1)
                        break;
                    Zone z = zones.get(i);
                    pz.setZoneNm(z.getZoneName());
                    pz.setZonePicPath(z.getZonePicPath());
                    i++;
                }
                // Passed again so the running patterns pick up the names and pictures just copied.
                holder.runningPatterns.setPresetZones(presetZones);
            }

        }
    }
    /**
     * Frames are built with a single white color and the zone's own speed and brightness, and the
     * preview length comes from the base pattern's duration. The preview is shown as off when the
     * base pattern is the OFF pattern or XKGUtil.isZoneOff reports the zone off.
     */
    public void setAnimation(ZonePreview zonePreview, Zone zone) {
        PatternModel patternModel = new PatternModel();
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.WHITE);
        PatternModel.AnimFrame animFrame = patternModel.getAnimationFrames(
                zone.getBasePat(), colors, zone.getSpeed(), zone.getBrightness());
        zonePreview.setPreview(animFrame.total,
                animFrame.animationFrameType,
                zone.getBasePat().getDuration());

        if (zone.getBasePat().getBaseName().equals(BasePatternConst.OFF) || XKGUtil.isZoneOff(zone))
            zonePreview.isOn(false);
        else
            zonePreview.isOn(true);
    }

    /**
     * Only controllers whose stored zone count equals the preset zone count contribute, each
     * receiving the same patterns, and their zones are concatenated. Example: two controllers with
     * three zones each and a three-zone preset give six zones; if no controller matches, the
     * result is empty.
     */
    private List<Zone> setForMoreZone(List<PresetZone> presetZones){
        List<Zone> zones;
        List<Zone> tempZones;
        List<Zone> allZone = new ArrayList<>();
        for (MelmeFenController controller : AppGlobal.melmefenControllers) {
            zones = db.getZones(controller.getBluetoothDevice().getAddress());
            if(zones.size() == presetZones.size()) {
                Collections.sort(zones, new ZoneComparator());

                tempZones = setZonesFromPresetZones(zones, presetZones);
                for (Zone z : tempZones)
                    allZone.add(z);
            }
        }
        return allZone;
    }
    private List<Zone> setForMorePreset(List<PresetZone> presetZones){
        // Only the first controller's zones are used, in the order the database returns them, so
        // preset zones beyond its zone count are dropped.
        List<Zone> zones = db.getZones(AppGlobal.melmefenControllers.get(0).getBluetoothDevice().getAddress());
        return setZonesFromPresetZones(zones,presetZones);

    }
    private List<Zone> setForEqual(List<PresetZone> presetZones){
        // Takes the stored zones of all controllers together, sorted with ZoneComparator, so the
        // sorted preset zones pair with them by position.
        List<Zone> zones = db.getZones();
        Collections.sort(zones, new ZoneComparator());
        return setZonesFromPresetZones(zones,presetZones);
    }

    /**
     * Copies pattern, pattern name, brightness and speed from each preset zone onto the zone at
     * the same index and returns the same zones list. Zones without a partner keep their stored
     * values; with four zones and three preset zones, the fourth is unchanged.
     */
    private List<Zone> setZonesFromPresetZones(List<Zone> zones,List<PresetZone> presetZones){
        int i = 0;
        for (PresetZone pz : presetZones) {

            if(i > zones.size() - 1)
                break;

            Zone z = zones.get(i);
            z.setBasePat(pz.getBasePattern());
            z.setBasePatternName(pz.getBasePattern().getBaseName());
            z.setBrightness(pz.getBrightness());
            z.setSpeed(pz.getSpeed());
            i++;
        }

        return zones;
    }

}
