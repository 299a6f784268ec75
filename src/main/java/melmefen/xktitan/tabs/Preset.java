/*
 * Shows two preset lists, on-board controller presets and in-app presets, each backed by its own
 * adapter that also receives this fragment, plus buttons to create or edit a preset. Only one list
 * keeps a selection: setSelectedIndex records which list and index were chosen and clears the
 * other adapter's highlight, and editPreset passes the stored index to the matching adapter.
 * Creating a preset fills AppGlobal.presetEditorZones and starts PresetEditor. A receiver for the
 * UPDATE_ZONES action, live from onResume to onPause, refreshes both lists and resizes them.
 */
package melmefen.xktitan.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.PresetEditor;
import melmefen.xktitan.R;
import melmefen.xktitan.adapter.InAppListAdapter;
import melmefen.xktitan.adapter.PresetListAdapter;
import melmefen.xktitan.helper.ControlBasePatterns;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.BasePatternConst;
import melmefen.xktitan.util.ListUtil;

public class Preset extends Fragment implements View.OnClickListener {

    ListView listControllerOnBoardPreset;
    ListView listInAppPresets;
    TextView newPreset;
    TextView editPreset;

    // Variables
    public static final String UPDATE_ZONES = "PresetZoneUpdate";
    XkTitanDB db;
    PresetListAdapter presetListAdapter;
    InAppListAdapter inAppListAdapter;
    /**
     * Tells which adapter selectedIndex belongs to.
     */
    boolean isOnBoard = false;
    /**
     * -1 means nothing is selected, and editPreset then only shows a toast.
     */
    int selectedIndex = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preset, container, false);
        listControllerOnBoardPreset = (ListView) view.findViewById(R.id.listControllerOnBoardPreset);
        listInAppPresets = (ListView) view.findViewById(R.id.listInAppPresets);
        newPreset = (TextView) view.findViewById(R.id.newPreset);
        editPreset = (TextView) view.findViewById(R.id.editPreset);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = new XkTitanDB(getActivity());
        presetListAdapter = new PresetListAdapter(getActivity(), this);
        inAppListAdapter = new InAppListAdapter(getActivity(), this);
        listControllerOnBoardPreset.setAdapter(presetListAdapter);
        // Each list's height is recomputed right after its adapter is set and again after every
        // refresh.
        setPresetHeight();
        listInAppPresets.setAdapter(inAppListAdapter);
        setInAppHeight();
        newPreset.setOnClickListener(this);
        editPreset.setOnClickListener(this);
    }

    private BroadcastReceiver presetBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the music tab, this receiver matches on the intent's action itself.
            switch (intent.getAction()) {
                case UPDATE_ZONES:
                    presetListAdapter.notifyDataSetChanged();
                    inAppListAdapter.notifyDataSetChanged();
                    setPresetHeight();
                    setInAppHeight();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Lists are refreshed on every resume, because presets may have changed in PresetEditor.
        getActivity().registerReceiver(presetBroadCastReceiver, makePatternIntentFilter());
        presetListAdapter.notifyDataSetChanged();
        inAppListAdapter.notifyDataSetChanged();
        setPresetHeight();
        setInAppHeight();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(presetBroadCastReceiver);
        // Clears the zone id list of every global ControlBasePatterns entry when the tab leaves
        // the foreground.
        for (ControlBasePatterns p : AppGlobal.controlBasePatternses) {
            p.getZonesIds().clear();
        }
    }

    private IntentFilter makePatternIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_ZONES);
        return intentFilter;
    }

    public void setPresetHeight() {
        ListUtil.setListViewHeightBasedOnChildren(listControllerOnBoardPreset);
    }

    public void setInAppHeight() {
        ListUtil.setListViewHeightBasedOnChildren(listInAppPresets);
    }

    public void setSelectedIndex(boolean isOnBoard, int index) {
        this.isOnBoard = isOnBoard;
        // The highlight in the other list is cleared, and the index is stored whichever list it
        // came from.
        if (isOnBoard) {
            inAppListAdapter.selectedPattern = -1;
            inAppListAdapter.notifyDataSetChanged();
        } else {
            presetListAdapter.selectedPattern = -1;
            presetListAdapter.notifyDataSetChanged();
        }
        selectedIndex = index;
    }

    /*Edit and New Preset*/
    private void editPreset() {
        if (selectedIndex == -1) {
            Toast.makeText(getActivity(), R.string.please_select_preset_to_edit, Toast.LENGTH_SHORT).show();
        } else {
            if (isOnBoard) {
                presetListAdapter.editPreset(selectedIndex);
            } else {
                inAppListAdapter.editPreset(selectedIndex);
            }
        }
    }

    private void newPreset() {
        List<Zone> zones = db.getZones();
        // Stored zones are handed to the editor as they are; with none stored, defaults are built.
        if (zones.size() > 0) {
            AppGlobal.presetEditorZones = zones;
        } else {
            // no zones stored yet: fall back to three default zones
            List<Zone> tempZones = new ArrayList<>();
            // i runs 1 to 3, giving zones numbered and sequenced 1, 2, 3, each solid on at
            // brightness 1.0 and speed 0.5.
            for (int i = 1; i < 4; i++) {
                Zone zone = new Zone();
                zone.setZoneNum(i);
                zone.setZoneSeq(i);
                zone.setBasePatternName(BasePatternConst.SOLID_ON);
                zone.setBasePat(BasePatternConst.getBasePatternFromName(zone.getBasePatternName()));
                zone.setBrightness(1.0f);
                zone.setSpeed(0.5f);
                tempZones.add(zone);
            }
            AppGlobal.presetEditorZones = tempZones;
        }
        Intent intent = new Intent(getActivity(), PresetEditor.class);
        // Marks the editor session as a new preset rather than an edit.
        intent.putExtra(PresetEditor.KEY_IS_NEW_PRESET, true);
        getActivity().startActivity(intent);
    }/*End of Edit and New Preset*/

    /*Override Methods*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newPreset: {
                newPreset();
            }
            break;
            case R.id.editPreset: {
                editPreset();
            }
            break;
        }
    }/*End of Override Methods*/
}
