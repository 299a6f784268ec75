/*
 * Edits a lighting preset and saves it. A new preset starts from blank per-zone entries. An
 * existing one is loaded by id from the database and its zone list is trimmed or padded to the
 * stored zone count. The control wheel holds the zones being edited. On save they are sorted,
 * renumbered from 1 and written back. On-board presets are also pushed to the controllers, either
 * as a smart sensor pattern or by a background thread that sends each zone's default animation
 * over BLE and then closes the screen. A row of ZonePreview views is animated by a timer at about
 * 32 frames a second, and a second timer stops it after four seconds; both share the timer fields
 * and zonePreviews.
 */
package melmefen.xktitan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.XKEnum.OnBoardType;
import melmefen.xktitan.XKEnum.PresetType;
import melmefen.xktitan.XKEnum.WheelType;
import melmefen.xktitan.ble.LedContants;
import melmefen.xktitan.controller_command_manager.SetSmartSensorPattern;
import melmefen.xktitan.graphics.ControlWheelView;
import melmefen.xktitan.graphics.PresetRunningPatterns;
import melmefen.xktitan.graphics.ZonePreview;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.PresetBasePatterns;
import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.BasePatternConst;
import melmefen.xktitan.util.PatternModel;
import melmefen.xktitan.util.PresetZoneComparator;
import melmefen.xktitan.util.XKGUtil;
import melmefen.xktitan.util.ZoneComparator;

public class PresetEditor extends ActionBarActivity implements View.OnClickListener {

    private final String TAG = PresetEditor.class.getSimpleName();
    /**
     * Intent extra holding the preset's database id; read only when the preset is not new.
     */
    public final static String KEY_PRESET_ID = "KeyPresetId";
    ControlWheelView controlWheelView;
    EditText presetName;
    ImageView clear;
    TextView save;
    ImageView back;
    TextView presetSaveMsg;
    LinearLayout zonePreviewLayout;
    /**
     * Stays 0 for a new preset, and also when the extra is missing.
     */
    int presetId = 0;
    /**
     * Null for a new preset or when the id lookup finds nothing; save() then just closes the
     * screen.
     */
    PresetBasePatterns presetBasePatterns = null;
    public final static String KEY_IS_NEW_PRESET = "IsNewPreset";
    boolean isNewPreset = false;
    XkTitanDB db;
    /**
     * Replaced in save() with the wheel's zones before setDefaultThread starts, so the thread
     * sends what the wheel shows.
     */
    List<Zone> zones = new ArrayList<>();
    /**
     * Pause in milliseconds between BLE writes to consecutive zones.
     */
    int INTERVAL = 100;
    PatternModel patternModel;
    SetSmartSensorPattern setSmartSensorPattern;
    PresetRunningPatterns runningPatterns;
    Timer timer;
    AnimTimerTask animTimerTask;
    Timer delayTimer;
    DelayTimerTask delayTimerTask;
    /**
     * Written from the animation timer's thread on every tick.
     */
    long now, dt;
    /**
     * A Thread can be started only once, which is why save() checks for the NEW state. Reads
     * presetBasePatterns and zones, which save() sets before calling start().
     */
    Thread setDefaultThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                for (Zone z : zones) {
                    // Map the on-board switch mode to the controller's mode byte
                    byte MODE = 0;
                    // An on-board type other than the three switch modes leaves MODE at 0.
                    switch (presetBasePatterns.getOnBoardType()) {
                        case SWITCH_MODE_1:
                            MODE = 0;
                            break;
                        case SWITCH_MODE_2:
                            MODE = 1;
                            break;
                        case SWITCH_MODE_3:
                            MODE = 2;
                            break;
                    }
                    // Zones whose controller lookup returns null are skipped, with no pause.
                    MelmeFenController controller = XKGUtil.getController(z.getDeviceAddress());
                    if (controller != null) {
                        // Header bytes are zone sequence, the SET_DEFAULT command and the mode;
                        // the pattern payload built from name, speed and brightness is passed
                        // separately.
                        List<Byte> data = new ArrayList<>(Arrays.asList((byte) z.getZoneSeq(),
                                LedContants.SET_DEFAULT, MODE));
                        AppGlobal.mBluetoothLeService.setDefaultAnimation(data,
                                patternModel.getBasePayload(z.getBasePat().getBaseName(),
                                        z.getSpeed(), z.getBrightness()), controller.getGatt());
                        Thread.sleep(INTERVAL);
                    }
                }
                // Closes the screen once every zone has been tried, and also after an interrupt.
                finish();
            } catch (InterruptedException e) {
                e.printStackTrace();
                finish();
            }
        }
    });
    /**
     * The previews the animation timer advances and stopAnimation stops.
     */
    List<ZonePreview> zonePreviews = new ArrayList<>();

    /**
     * Gives a timer period of 1000 / 32 = 31 ms by integer division.
     */
    int frameRate = 32;
    /**
     * Time of the previous frame; reset by startAnimation so the first frame's dt is near 0.
     */
    long lastFire = System.currentTimeMillis();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preset_editor);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        db = new XkTitanDB(this);
        patternModel = new PatternModel();
        setSmartSensorPattern = new SetSmartSensorPattern(this);
        runningPatterns = (PresetRunningPatterns) findViewById(R.id.runningPats);
        controlWheelView = (ControlWheelView) findViewById(R.id.controllerWheelView);
        clear = (ImageView) findViewById(R.id.clear);
        presetName = (EditText) findViewById(R.id.presetName);
        back = (ImageView) findViewById(R.id.back);
        save = (TextView) findViewById(R.id.save);
        presetSaveMsg = (TextView) findViewById(R.id.presetSaveMsg);
        zonePreviewLayout = (LinearLayout) findViewById(R.id.zonePreviewLayout);

        controlWheelView.setWheelType(WheelType.PRESET_EDITOR);
        controlWheelView.setPresetEditorInstance(this);

        clear.setOnClickListener(this);
        back.setOnClickListener(this);
        save.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            // Previews are built from AppGlobal.presetEditorZones before the intent extras are
            // read, so they appear for new and existing presets alike.
            setZonePreviews();
            // Local list that shadows the field; here it only caps how many zones are shown.
            final List<Zone> zones = db.getZones();
            isNewPreset = intent.getBooleanExtra(KEY_IS_NEW_PRESET, false);
            if (isNewPreset) {
                presetName.setText(R.string.my_custom_mode);
                presetSaveMsg.setVisibility(View.GONE);
                List<PresetZone> pzs = new ArrayList<>();
                int cnt = 0;
                for (Zone z : AppGlobal.presetEditorZones) {
                    // Caps the entries at the database zone count, e.g. 5 editor zones with 3
                    // stored zones give 3 entries.
                    if (cnt > zones.size() - 1) break;
                    PresetZone pz = new PresetZone();
                    pz.setZoneNum(z.getZoneNum());
                    pz.setZoneNm(z.getZoneName());
                    pz.setZonePicPath(z.getZonePicPath());
                    pzs.add(pz);
                    cnt++;
                }
                runningPatterns.setPresetZones(pzs);
                return;
            } else {
                presetId = intent.getIntExtra(KEY_PRESET_ID, 0);
                // When this returns null, nothing more is set up and the name field keeps its
                // layout value.
                presetBasePatterns = db.getPresetFromId(presetId);
                if (presetBasePatterns != null) {
                    if (presetBasePatterns.getOnBoardType() == OnBoardType.SMART_SENSOR_ACTION) {
                        presetSaveMsg.setText(R.string.preset_info_sensor);
                    } else {
                        presetSaveMsg.setText(R.string.preset_info);
                    }
                    List<PresetZone> pzs = presetBasePatterns.getPresetZones();
                    int i = 0;
                    int size = pzs.size();
                    PresetZone pz;
                    // Copies names and pictures by position, stopping at the shorter of the
                    // preset's zones and the stored zones.
                    for (Zone z : AppGlobal.presetEditorZones) {
                        if (i > size - 1) break;
                        if (i > zones.size() - 1) break;
                        pz = pzs.get(i);
                        pz.setZoneNm(z.getZoneName());
                        pz.setZonePicPath(z.getZonePicPath());
                        i++;
                    }
                    List<PresetZone> newPresetZones = new ArrayList<>();

                    // Matches the preset to the stored zone count. For example, 6 preset zones
                    // with 4 stored give the first 4; 2 with 4 keep both and add entries for
                    // stored zones 3 and 4, which carry number, name and picture but no pattern
                    // settings.
                    if (pzs.size() > zones.size()) {
                        int cnt = 0;
                        for (PresetZone presetZone : pzs) {
                            if (cnt > zones.size() - 1) break;
                            newPresetZones.add(presetZone);
                            cnt++;
                        }
                    } else if (zones.size() > pzs.size()) {
                        // Same list object as the preset's, so the added entries also land in
                        // presetBasePatterns.
                        newPresetZones = pzs;
                        for (int j = pzs.size(); j < zones.size(); j++) {
                            Zone z = zones.get(j);
                            PresetZone pz1 = new PresetZone();
                            pz1.setZoneNum(z.getZoneNum());
                            pz1.setZoneNm(z.getZoneName());
                            pz1.setZonePicPath(z.getZonePicPath());
                            newPresetZones.add(pz1);
                        }
                    } else {
                        newPresetZones = pzs;
                    }

                    runningPatterns.setPresetZones(newPresetZones);

                    presetName.setText(presetBasePatterns.getPresetName());
                    // On-board presets keep their name: input type 0 stops typing, the clear
                    // button is disabled and the info message is shown.
                    if (presetBasePatterns.getPresetType() == PresetType.ON_BOARD) {
                        presetName.setEnabled(false);
                        presetName.setInputType(0);
                        clear.setEnabled(false);
                        presetSaveMsg.setVisibility(View.VISIBLE);
                    } else {
                        presetSaveMsg.setVisibility(View.GONE);
                    }
                }

            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wheel background is refreshed at 300 ms and its zones are set at 600 ms, so these
        // two steps always run in that order.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                controlWheelView.updateBackground();
            }
        }, 300);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                controlWheelView.setZonesForPreset();
            }
        }, 600);
    }

    private void back() {
        finish();
    }

    private void setZonePreviews() {
        for (Zone z : AppGlobal.presetEditorZones) {
            ZonePreview zonePreview = new ZonePreview(this);
            zonePreview.setId(z.getZoneSeq());
            zonePreviewLayout.addView(zonePreview);
            setAnimation(zonePreview, z);
        }
        getZonePreviews();
        startAnimation();
    }

    private void save() {
        // A second quick tap finds the writes of the first already running; the screen closes
        // when they end.
        if (setDefaultThread.getState() != Thread.State.NEW) return;
        if (presetBasePatterns == null) {
            finish();
        } else {
            // Takes the edited zones from the wheel; the on-board thread and the smart sensor call
            // both read this field.
            zones = controlWheelView.getZones();
            // Old zone rows are removed before the new set is added, so the preset does not keep
            // both.
            db.removePresetZonesWithPresetId(presetBasePatterns.getId());
            // Sorting before numbering makes zone numbers follow the comparator order, starting at
            // 1.
            Collections.sort(zones, new ZoneComparator());
            List<PresetZone> pzs = new ArrayList<>();
            int cnt = 1;
            for (Zone z : zones) {
                PresetZone pz = new PresetZone();
                pz.setZoneNum(cnt);
                pz.setBasePattern(z.getBasePat());
                pz.setBasePatName(z.getBasePatternName());
                pz.setBrightness(z.getBrightness());
                pz.setSpeed(z.getSpeed());
                pzs.add(pz);
                cnt++;
            }
            db.addPresetZones(presetId, pzs);
            Collections.sort(pzs, new PresetZoneComparator());
            presetBasePatterns.setPresetZones(pzs);
            presetBasePatterns.setPresetName(presetName.getText().toString().trim());
            // On-board presets go to the database and then to the hardware. The smart sensor path
            // leaves the screen open, while the thread path closes it when its writes end; in-app
            // presets only update the database.
            if (presetBasePatterns.getPresetType() == PresetType.ON_BOARD) {
                db.updateOnBoardPreset(presetBasePatterns);
                if (presetBasePatterns.getOnBoardType() == OnBoardType.SMART_SENSOR_ACTION) {
                    setSmartSensorAction();
                } else {
                    setDefaultThread.start();
                }
            } else {
                db.updateInAppPreset(presetBasePatterns);
                finish();
            }
        }
    }

    private void setSmartSensorAction() {
        setSmartSensorPattern.setSmartSensorPattern(zones);
    }

    public void exit() {
        finish();
    }

    /**
     * Makes copies of the given zones numbered from 4 upward, appends them to pzs and stores only
     * the copies. For example, 2 zones become copies numbered 4 and 5, and pzs grows to 4 entries.
     */
    private void addPresetZones(int presetId, List<PresetZone> pzs) {
        List<PresetZone> pzsToAdd = new ArrayList<>();
        int zoneNum = 4;
        for (PresetZone pz : pzs) {
            PresetZone zone = new PresetZone();
            zone.setZoneNum(zoneNum++);
            zone.setBasePattern(pz.getBasePattern());
            zone.setBasePatName(pz.getBasePatName());
            zone.setBrightness(pz.getBrightness());
            zone.setSpeed(pz.getSpeed());
            pzsToAdd.add(zone);
        }
        pzs.addAll(pzsToAdd);
        db.addPresetZones(presetId, pzsToAdd);
    }

    private void manageEditPreset() {
        // A name that is blank after trimming, such as "  ", shows a toast instead of saving.
        if (presetName.getText().toString() != null && !presetName.getText().toString().trim().equals("")) {
            save();
        } else {
            Toast.makeText(this, R.string.please_enter_preset_name, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * New presets are always stored as IN_APP with OnBoardType NONE. The local presetBasePatterns
     * shadows the field, which stays null.
     */
    private void manageNewPreset() {
        zones = controlWheelView.getZones();
        PresetBasePatterns presetBasePatterns = new PresetBasePatterns(PresetType.IN_APP, OnBoardType.NONE, presetName.getText().toString().trim(), null);
        List<PresetZone> pzs = new ArrayList<PresetZone>();
        Collections.sort(zones, new ZoneComparator());
        int cnt = 1;
        for (Zone z : zones) {
            PresetZone pz = new PresetZone();
            pz.setZoneNum(cnt);
            pz.setBasePattern(z.getBasePat());
            pz.setBasePatName(z.getBasePatternName());
            pz.setBrightness(z.getBrightness());
            pz.setSpeed(z.getSpeed());
            pzs.add(pz);
            cnt++;
        }
        Collections.sort(pzs, new PresetZoneComparator());
        presetBasePatterns.setPresetZones(pzs);
        db.addPreset(presetBasePatterns);
        finish();
    }

    private void clearText() {
        presetName.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.save:
                if (isNewPreset) {
                    manageNewPreset();
                } else {
                    manageEditPreset();
                }
                break;
            case R.id.clear:
                clearText();
                break;
        }
    }

    /**
     * Previews use a single white colour. A preview is marked off when its base pattern is OFF or
     * the zone itself is off.
     */
    public void setAnimation(ZonePreview zonePreview, Zone zone) {
        PatternModel patternModel = new PatternModel();
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.WHITE);
        PatternModel.AnimFrame animFrame =
                patternModel.getAnimationFrames(zone.getBasePat(), colors, zone.getSpeed(), zone.getBrightness());
        zonePreview.setPreview(animFrame.total, animFrame.animationFrameType, zone.getBasePat().getDuration());
        if (zone.getBasePat().getBaseName().equals(BasePatternConst.OFF) || XKGUtil.isZoneOff(zone)) {
            zonePreview.isOn(false);
        } else {
            zonePreview.isOn(true);
        }
    }

    /**
     * Posts to the UI thread, so it may be called from another thread. Rebuilds every preview from
     * the wheel's current zones and restarts the animation.
     */
    public void startPreview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zonePreviewLayout.removeAllViews();
                for (Zone z : controlWheelView.getZones()) {
                    ZonePreview zonePreview = new ZonePreview(PresetEditor.this);
                    zonePreview.setId(z.getZoneSeq());
                    zonePreviewLayout.addView(zonePreview);
                    setAnimation(zonePreview, z);
                }
                getZonePreviews();
                startAnimation();
            }
        });
    }


    /**
     * Updates only the preview whose view id equals zoneSeq; ids come from getZoneSeq when
     * previews are built. zonePreviews is reset to that single preview, so the restarted timer
     * advances only it.
     */
    public void setAnimation(Zone zone, int zoneSeq, BasePattern basePattern, float speed, float brightness) {
        PatternModel patternModel = new PatternModel();
        List<Integer> colors = new ArrayList<>();
        colors.add(Color.WHITE);
        PatternModel.AnimFrame animFrame =
                patternModel.getAnimationFrames(basePattern, colors, speed, brightness);
        for (int i = 0, total = zonePreviewLayout.getChildCount(); i < total; i++) {
            ZonePreview zp = (ZonePreview) zonePreviewLayout.getChildAt(i);
            if (zp.getId() != zoneSeq) continue;
            zp.setPreview(animFrame.total, animFrame.animationFrameType, basePattern.getDuration());
            zonePreviews = new ArrayList<>();
            if (zone.getBasePat().getBaseName().equals(BasePatternConst.OFF) || XKGUtil.isZoneOff(zone)) {
                zp.isOn(false);
            } else {
                zp.isOn(true);
            }
            zonePreviews.add(zp);

            startAnimation();
            break;
        }

    }

    /**
     * Snapshots the layout's children in display order for the timer to drive.
     */
    private void getZonePreviews() {
        zonePreviews = new ArrayList<>();
        for (int i = 0, total = zonePreviewLayout.getChildCount(); i < total; i++) {
            zonePreviews.add((ZonePreview) zonePreviewLayout.getChildAt(i));
        }
    }

    /**
     * Called from DelayTimerTask on the timer thread, four seconds after the animation starts.
     */
    public void delayStop() {
        stopAnimation();
    }

    private void startAnimation() {
        // Cancels any running pair of timers first, so at most one animation and one stop timer
        // run at a time.
        stopAnimation();
        lastFire = System.currentTimeMillis();
        timer = new Timer();
        animTimerTask = new AnimTimerTask();
        delayTimer = new Timer();
        delayTimerTask = new DelayTimerTask();
        timer.schedule(animTimerTask, 0, 1000 / frameRate);
        // The preview stops on its own after four seconds
        delayTimer.schedule(delayTimerTask, 4000);
        Log.i(TAG, "Animation started");
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the fields are nulled and startAnimation
     * creates new ones. Each preview is then told to stop.
     */
    public void stopAnimation() {
        if (timer != null) timer.cancel();
        if (animTimerTask != null) animTimerTask.cancel();
        if (delayTimer != null) delayTimer.cancel();
        if (delayTimerTask != null) delayTimerTask.cancel();
        timer = null;
        delayTimer = null;
        animTimerTask = null;
        delayTimerTask = null;
        for (ZonePreview zp : zonePreviews) {
            zp.stop();
        }
        Log.i(TAG, "Animation stopped");
    }

    /**
     * Runs on the Timer thread. dt is the real time since the previous tick, about 31 ms at 32
     * frames a second, so previews advance by elapsed time rather than by tick count.
     */
    private class AnimTimerTask extends TimerTask {
        @Override
        public void run() {
            now = System.currentTimeMillis();
            dt = now - lastFire;
            lastFire = now;
            for (ZonePreview zp : zonePreviews) {
                zp.updateView(dt);
            }
        }
    }

    private class DelayTimerTask extends TimerTask {
        @Override
        public void run() {
            delayStop();
        }
    }
}
