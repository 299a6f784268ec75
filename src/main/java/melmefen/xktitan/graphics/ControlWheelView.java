/*
 * Draws and drives a quarter-circle control wheel in the bottom-right corner: a rotatable ring of
 * base patterns, each pattern's zone numbers, a ring of zone pictures, a five-step brightness or
 * speed slider and a plus button, each painted by its own child view. Every child mirrors its
 * canvas about that corner, and onTouchEvent measures touches from the same corner, so drawing and
 * hit tests share the radii and angles held in outer fields. Those radii are set during draws, so
 * hit tests rely on an earlier draw. Drags run background threads that post redraws; changes go
 * out through SendBaseAnimation.
 */
package melmefen.xktitan.graphics;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.PresetEditor;
import melmefen.xktitan.R;
import melmefen.xktitan.XKEnum.WheelType;
import melmefen.xktitan.controller_command_manager.SendBaseAnimation;
import melmefen.xktitan.controller_command_manager.StopAnimation;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.ControlBasePatterns;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.tabs.Control;
import melmefen.xktitan.util.BasePatternConst;
import melmefen.xktitan.util.XKGUtil;
import melmefen.xktitan.util.ZoneComparator;

/**
 * Eight child views are stacked inside this group. They share the outer fields for geometry,
 * rotation and selection, so a value one child computes while drawing is read by other children
 * and by the touch handlers.
 */
public class ControlWheelView extends BaseViewGroup {
    private final String TAG = ControlWheelView.class.getSimpleName();
    Control objControl;
    PresetEditor presetEditor;
    Bitmap icon_connected = null, icon_disconnected = null;
    float x, y;
    float maxZoneCircleRad, minZoneCircleRad, gradRad;
    /**
     * Width and height of the last child drawn, set in each child's onDraw; onTouchEvent subtracts
     * touch coordinates from them to get distances from the bottom-right corner.
     */
    float px, py;
    /**
     * ang is the width of one pattern sector in radians, set on AnimRing's first draw and then
     * used by AnimPattern and PatZoneRing; theta is a scratch angle those draws share.
     */
    float ang, theta;
    WheelBackground wheelBackground;
    AnimRing animRing;
    Slider slider;
    SliderHandle sliderHandle;
    AnimPattern animPattern;
    PatZoneRing patZoneRing;
    ZoneRing zoneRing;
    MovePatternToScreen movePatternToScreen;
    PlusButton plusButton;
    /**
     * Slider end icons: the speed pair is used for animated patterns, and the two sun images are
     * used for SOLID_ON or when no zone is selected.
     */
    Bitmap slow = BitmapFactory.decodeResource(getResources(), R.drawable.slow);
    Bitmap speed = BitmapFactory.decodeResource(getResources(), R.drawable.speed);
    Bitmap brightFull = BitmapFactory.decodeResource(getResources(), R.drawable.sun_big);
    Bitmap brightNo = BitmapFactory.decodeResource(getResources(), R.drawable.sun_small);
    ContentResolver contentResolver = null;
    /**
     * Zones in display order after sorting with ZoneComparator; each position in this list also
     * indexes zonesScaledBitmaps.
     */
    List<Zone> zones = new ArrayList<>();
    /**
     * Zone whose pattern and slider value the wheel shows. It can be a separate Zone instance from
     * its equal entry in zones, so edits are written to both.
     */
    Zone selectedZone = null;

    /**
     * Sizes the per-pattern arrays from AppGlobal.controlBasePatternses, so that list must be
     * filled before this view is built, and the pattern count must not change afterwards.
     */
    public ControlWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon_connected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_connected);
        icon_disconnected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_not_con_nected);
        contentResolver = context.getContentResolver();
        sendBaseAnimation = new SendBaseAnimation();
        stopAnimation = new StopAnimation();
        xkgUtil = new XKGUtil(context);
        db = new XkTitanDB(context);
        controlBasePatterns = new ControlBasePatterns(context);
        animPatPoints = new PointF[AppGlobal.controlBasePatternses.size()];
        bitHeight = new int[AppGlobal.controlBasePatternses.size()];
        bitWid = new int[AppGlobal.controlBasePatternses.size()];
        slider = new Slider(context);
        sliderHandle = new SliderHandle(context);
        wheelBackground = new WheelBackground(context);
        // AnimRing's constructor loads animZoneringStr and animTxtSize, which PatZoneRing's
        // constructor reads into its paints, so AnimRing has to be created first.
        animRing = new AnimRing(context);
        animPattern = new AnimPattern(context);
        patZoneRing = new PatZoneRing(context);
        zoneRing = new ZoneRing(context);
        plusButton = new PlusButton(context);
        // With the default drawing order, children draw in the order they are added.
        // WheelBackground therefore sets radLineRad before AnimRing reads it, and Slider sets
        // sliderRad before SliderHandle reads it.
        addView(slider);
        addView(sliderHandle);
        addView(wheelBackground);
        addView(animRing);
        addView(animPattern);
        addView(patZoneRing);
        addView(zoneRing);
        addView(plusButton);
    }

    public void updateBackground(){
        wheelBackground.postInvalidate();
    }
    /**
     * Reloads zones from the database, sends them, redraws every part except the background and
     * the plus button, then turns the ring so that the first zone's pattern is in view.
     */
    public void updateControlView(){
        setZonesForControl();
        sendBaseAnimation.setZones(zones);
        slider.invalidate();
        animRing.postInvalidate();
        sliderHandle.postInvalidate();
        animPattern.postInvalidate();
        patZoneRing.postInvalidate();
        zoneRing.postInvalidate();
        startMovePatterns();
    }
    /**
     * Collects each zone that shares the selected zone's device address, including the selected
     * zone; returns an empty list when nothing is selected.
     */
    public List<Zone> getSelectedZonesGroupForSetDefault(){
        List<Zone> groupZones = new ArrayList<>();
        if(selectedZone != null){
            for (Zone z : zones){
                if(z.getDeviceAddress().equals(selectedZone.getDeviceAddress())){
                    groupZones.add(z);
                }
            }
        }
        return groupZones;
    }
    public void setInstance(Control control) {
        this.objControl = control;
    }
    public void setPresetEditorInstance(PresetEditor presetEditor){
        this.presetEditor = presetEditor;
    }
    /**
     * CONTROL loads zones from XkTitanDB, saves them back on changes and shows the plus button.
     * PRESET_EDITOR works on AppGlobal.presetEditorZones, hides the button and never writes to the
     * database (see updateZones).
     */
    public void setWheelType(WheelType wheelType) {
        this.wheelType = wheelType;
        switch (wheelType){
            case CONTROL:
                plusButton.setVisibility(View.VISIBLE);
                updateControlView();
                break;
            case PRESET_EDITOR:
                plusButton.setVisibility(View.GONE);
                setZonesForPreset();
                break;
            default:
                break;
        }
    }
    /**
     * Rebuilds the zone list and each pattern's list of zone numbers from the database, then
     * selects the first zone.
     */
    private void setZonesForControl(){
        if(db == null){
            db = new XkTitanDB(getContext());
        }
        zones = db.getZones();
        Collections.sort(zones, new ZoneComparator());
        // The bitmap cache is reset before the empty check because list positions may have
        // changed. On an empty list selectedZone keeps its previous value, and ZoneRing draws no
        // circles.
        zonesScaledBitmaps = new Bitmap[zones.size()];
        if (zones.size() == 0) {
            return;
        }
        selectedZone = zones.get(0);
        selectedAnim = selectedZone.getBasePat().getBaseName();
        // Each pattern's zone list is cleared and then refilled from each zone's pattern name, so
        // a zone number appears under the pattern whose base name matches.
        for (ControlBasePatterns p : AppGlobal.controlBasePatternses) {
            p.getZonesIds().clear();
        }
        for (ControlBasePatterns p : AppGlobal.controlBasePatternses) {
            for (Zone zone : zones) {
                if (p.getBaseName().equals(zone.getBasePatternName())) {
                    p.getZonesIds().add(zone.getZoneNum());
                }
            }
        }
        sliderHandle.postInvalidate();
    }
    public void setZonesForPreset(){
        // The global list itself is assigned here, not a copy, so sorting reorders
        // AppGlobal.presetEditorZones and edits made through the wheel land in that list.
        zones = AppGlobal.presetEditorZones;
        Collections.sort(zones, new ZoneComparator());
        // Unlike setZonesForControl, this returns before resetting the bitmap cache when the list
        // is empty.
        if (zones.size() == 0) {
            return;
        }
        zonesScaledBitmaps = new Bitmap[zones.size()];
        selectedZone = zones.get(0);
        selectedAnim = selectedZone.getBasePat().getBaseName();
        for (ControlBasePatterns p : AppGlobal.controlBasePatternses) {
            p.getZonesIds().clear();
        }
        for (ControlBasePatterns p : AppGlobal.controlBasePatternses) {
            for (Zone zone : zones) {
                if (p.getBaseName().equals(zone.getBasePatternName())) {
                    p.getZonesIds().add(zone.getZoneNum());
                }
            }
        }
        sendBaseAnimation.setZones(zones);
        slider.invalidate();
        animRing.postInvalidate();
        sliderHandle.postInvalidate();
        animPattern.postInvalidate();
        patZoneRing.postInvalidate();
        zoneRing.postInvalidate();
        startMovePatterns();
    }
    public List<Zone> getZones() {
        return zones;
    }
    /**
     * Sets every zone to full or zero brightness. Turning on hands off to onZones, which sends the
     * zones; turning off stops their animations. Turning off with no zones returns before
     * updateZones, while turning on with no zones still calls it.
     */
    public void onOffAllZones(boolean status){
        if(status){
            for (Zone zone : zones) {
                zone.setBrightness(1f);
            }
            onZones();
        }else {
            if(zones.size() == 0){
                return;
            }
            for (Zone zone : zones) {
                zone.setBrightness(0f);
            }
            // Stop the animation
            stopAnimation.stopAnimation(zones);
        }
        updateZones();
    }
    /**
     * Sends all zones and makes sure selectedZone is set, defaulting to the first zone.
     */
    public void onZones(){
        if (zones.size() == 0) {
            return;
        }
        // Start the animation
        sendBaseAnimation.setZones(zones);
        if(selectedZone == null){
            selectedZone = zones.get(0);
            selectedAnim = selectedZone.getBasePat().getBaseName();
        }

        // Makes selectedZone point at the list's own instance that equals it, so later edits to
        // selectedZone also reach zones.
        for (Zone z : zones){
            if(z.equals(selectedZone)){
                selectedZone = z;
                selectedAnim = selectedZone.getBasePat().getBaseName();
                break;
            }
        }

        sliderHandle.postInvalidate();
        zoneRing.postInvalidate();
        slider.postInvalidate();
    }
    /**
     * Reloads zones from the database, applies the given zone's brightness to its matching entry
     * and stops that zone's animation; selectedZone is dereferenced once the list is non-empty.
     */
    public void offZone(Zone zone){
        zones = db.getZones();
        // Sorted, with the position-indexed bitmap cache reset, as in setZonesForControl
        Collections.sort(zones, new ZoneComparator());
        zonesScaledBitmaps = new Bitmap[zones.size()];
        if (zones.size() == 0) {
            return;
        }
        for (Zone z : zones){
            if(z.equals(zone)){
                z.setBrightness(zone.getBrightness());
                break;
            }
        }
        // When the given zone is the selected one, the given instance becomes selectedZone, so the
        // slider shows its brightness.
        if(selectedZone.equals(zone)){
            selectedZone = zone;
        }
        sliderHandle.postInvalidate();
        zoneRing.postInvalidate();
        slider.postInvalidate();
        stopAnimation.stopAnimation(zone);
    }
    // Snaps the given angle to one of the five slider steps
    private float getSliderHandleAngle(float d) {
        // Walks the steps 32°, 43°, 54°, 65° and 76° and returns the first step whose angle plus
        // one degree is at least d. So 50 snaps to 54, 44 snaps to 43, and an angle above 77 comes
        // back unchanged. The shared field deg serves as the counter.
        deg = sliderStartAng;
        for (int i = 0; i < 5; i++) {
            if (d <= deg + 1 || d <= deg - 1) {
                d = deg;
                break;
            }
            deg += diff;
        }
        return d;
    }
    /**
     * Runs on ChangeSliderThread every 50 ms during a slider drag, which is why it only posts
     * redraws.
     */
    private void setSliderHandleFromTouchPoints() {
        // Touch angle in degrees, measured from the corner and clamped to the slider arc of 32° to
        // 76°.
        float calDeg = (float) ((Math.atan2(touchY, touchX) * 180) / Math.PI);
        float deg = Math.max(sliderStartAng, Math.min(sliderStartAng + sliderSweepAng, calDeg));
        float theta = (float) (Math.PI / 2 * getSliderHandleAngle(deg) / 90);
        sliderHandleX = (float) (Math.cos(theta) * sliderRad);
        sliderHandleY = (float) (Math.sin(theta) * sliderRad);
        if(selectedZone != null){
            // Finds the selected zone's position in zones. The list entry is updated alongside
            // selectedZone because the two can be different instances.
            int cnt = 0;
            for (Zone z : zones) {
                if (z.equals(selectedZone)) {
                    break;
                }
                cnt++;
            }
            // SOLID_ON drives brightness and any other pattern drives speed. The zone is sent only
            // when its value actually changes, so a finger held still sends nothing, but a preview
            // is started on every pass.
            float val = getSliderValueFromGivenAngle(deg);
            if(selectedZone.getBasePat().getBaseName().equals(BasePatternConst.SOLID_ON)){
                if(selectedZone.getBrightness() != val){
                    selectedZone.setBrightness(val);
                    zones.get(cnt).setBrightness(val);
                    sliderHandle.postInvalidate();
                    sendBaseAnimation.setZone(selectedZone);
                }
            }else{
                if(selectedZone.getSpeed() != val){
                    selectedZone.setSpeed(val);
                    zones.get(cnt).setSpeed(val);
                    sliderHandle.postInvalidate();
                    sendBaseAnimation.setZone(selectedZone);
                }
            }
            // The preview goes to whichever host was set; setPresetEditorInstance or setInstance
            // must have been called for the current wheel type.
            if(WheelType.PRESET_EDITOR == wheelType){
                presetEditor.startPreview();
            }else{
                objControl.startPreview();
            }
            Log.i(TAG, "Slider val " + val);
        }else{
            sliderHandle.postInvalidate();
        }

    }
    /**
     * Maps an angle on the slider to one of five values in 0.2 steps, using 11° bands that start
     * at 32°. Below 43 gives 0.2, below 54 gives 0.4 and so on, and 76 or more gives 1; for
     * example, 50° gives 0.4.
     */
    private float getSliderValueFromGivenAngle(float deg){
        float interval = sliderSweepAng / 4;
        float val = 0.2f;
        for (int i = 1; i <=4 ; i++) {
            if(deg < sliderStartAng + i * interval){
                return val;
            }
            val += 0.2f;
        }
        return 1f;
    }
    /**
     * Returns the start angle of the band that holds value, so 0.4 gives 43° and anything above
     * 0.8 gives 76°. Both methods add 0.2f in the same way, so a value produced by
     * getSliderValueFromGivenAngle maps back exactly.
     */
    private float getSliderAngleFromGivenValue(float value){
        float calVal = 0.2f;
        float calAng = sliderStartAng;
        float interval = sliderSweepAng / 4;
        for (int i = 1; i <=4 ; i++) {
            if(value <= calVal){
                return calAng;
            }
            calVal += 0.2f;
            calAng += interval;
        }
        return sliderStartAng + sliderSweepAng;
    }
    /**
     * Only CONTROL mode writes to the database; the preset editor keeps its edits in the global
     * list.
     */
    private void updateZones(){
        if(wheelType == WheelType.CONTROL){
            db.updateZones(zones);
        }
    }
    private void setLayerToNone() {
        setLayerType(LAYER_TYPE_NONE, null);
    }
    /**
     * A hardware layer is used while a drag animates and is dropped again on release.
     */
    private void setLayerToHW() {
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates relative to the bottom-right corner
        touchX = Math.abs(px - event.getX());
        touchY = Math.abs(py - event.getY());
        // The ACTION_UP handling runs only when the gesture detector reports the event as not
        // handled.
        if (!gestureDetector.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release without any scroll counts as a tap: a tap on the pattern ring selects
                // a pattern, and otherwise the zone circles are tested.
                if (!wasScrolled) {
                    if (!checkForPatternSelection()) {
                        checkForZoneSelection();
                    }
                }
                // Springs the ring back when a drag left it outside its resting range of
                // allowMaxPatRot to 0.
                if (currPatRot > 0 || currPatRot < allowMaxPatRot) {
                    new ElasticAnimation().start();
                }
                setLayerToNone();
                // Clearing these flags ends the loops in RotateWheelThread and ChangeSliderThread.
                enableRotateWheel = false;
                enableSliderChange = false;
                wasScrolled = false;
                isAnimPatCompleted = true;
                isAnimPatCompleted = true;
                isPatZoneRingCompleted = true;
                // Zones are saved once per release, after any slider or pattern change made during
                // the gesture.
                updateZones();
            }
        }
        return true;
    }
    /**
     * Radii below are filled in during the children's draws and reused by the hit tests;
     * sliderRad, for example, comes from Slider.onDraw.
     */
    float sliderHandleX, sliderHandleY, sliderWheelPlus, sliderRad, sliderHandleRad;
    int sliderStrokeWid;
    float wheelRadius, secLineStrWid, sectorLineTopPad, sectorLineStartRad, touchX, touchY;
    float radLineRad, zoneWheelRad, zoneRad, plusBtnBgRad;
    float backRad, strokeWid, animPatRad, unitRad, totalRad, animTxtRad;
    float bitmapRad;
    int plusBtnStrWid, redBlurredBorderStr, conRedBlurredBorderStr, conLineStrWid, zoneTxtSize;
    float zoneCirRad;
    int animZoneringStr;
    /**
     * Top-left corner of each pattern picture in the ring's rotated frame, recorded again on every
     * AnimPattern draw.
     */
    PointF[] animPatPoints;
    /**
     * Pattern bitmap sizes cached on AnimRing's first draw; AnimPattern uses them to centre each
     * picture.
     */
    private int[] bitHeight, bitWid;
    BlurMaskFilter conLineBlurMaskFilter = new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL);
    BlurMaskFilter cirLineBlurMaskFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
    GestureDetector gestureDetector = new GestureDetector(getContext(), new MotionGestureListener());
    boolean enableSliderChange = false;
    boolean wasScrolled = false;
    /**
     * dumpVal is how far, in degrees, a drag may overshoot either end of the rotation range.
     * currPatRot is the rotation applied to the three pattern layers. allowMaxPatRot, set on each
     * touch down to 90 minus the sweep, is the lowest resting rotation. For example, 8 patterns
     * sweep 144°, which gives a resting range of −54° to 0° and a drag range of −66° to 12°.
     */
    float dumpVal = 12, startPatAng = 0, currPatRot = 0, allowMaxPatRot;
    private final int frame = 30;
    RotateWheelThread rotateWheelThread = null;
    boolean enableRotateWheel = false;
    int animTxtSize, animNmTxtSize;
    float wheelSweepAng;
    float zoneTxtRad, zoneCirRingWid, zoneCirCenterRad;
    float animTxtPad;
    float redLineStrWid;
    Paint animTxtPaint;

    WheelType wheelType = WheelType.CONTROL;
    /**
     * Scaled zone pictures cached by list position, reset whenever the zone list is reloaded.
     */
    Bitmap[] zonesScaledBitmaps = null;
    /**
     * The slider covers 32° to 76° in four 11° steps (diff); deg is a scratch step angle shared by
     * Slider.onDraw and getSliderHandleAngle.
     */
    float sliderStartAng = 32;
    float sliderSweepAng = 44;
    float diff = sliderSweepAng / 4;
    float deg = sliderStartAng;
    /**
     * Base name of the pattern highlighted on the ring; it is compared case-insensitively when
     * drawing.
     */
    String selectedAnim = "";
    Matrix animMatrix = new Matrix();
    Path sectorLinePath = new Path();
    RectF selectedLblBgRectF = new RectF(), wheelBgRectF, redLineRectF, animPatWheelRectF;
    Rect txtBound = new Rect();

    ControlBasePatterns controlBasePatterns;
    SendBaseAnimation sendBaseAnimation;
    StopAnimation stopAnimation;
    XKGUtil xkgUtil;
    XkTitanDB db;

    /**
     * Each of these flags is false while its view is inside onDraw, and invalidateWheelElements
     * skips posting another redraw until the flag is set again.
     */
    boolean isAnimRingCompleted = true;

    Matrix animPatternMatrix = new Matrix();

    boolean isAnimPatCompleted = true;

    Matrix zoneMatrix = new Matrix();
    List<Integer> zoneIds = new ArrayList<>();
    boolean isPatZoneRingCompleted = true;

    /**
     * Target rotation for MovePatternToScreen, set by startMovePatterns and reset to 0 once a move
     * finishes.
     */
    float newRot = 0;

    /**
     * Draws the slider track, five step dots and an icon at each end.
     */
    private class Slider extends View {
        RectF sliderRectF = new RectF();
        Paint sliderPaint, dotPaint;

        private Slider(Context context) {
            super(context);
            // init must run first, because it loads sliderStrokeWid, which sets the paint's stroke
            // width just below.
            init();
            sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sliderPaint.setStyle(Paint.Style.STROKE);
            sliderPaint.setStrokeWidth(sliderStrokeWid);
            sliderPaint.setStrokeCap(Paint.Cap.ROUND);
            sliderPaint.setColor(Color.parseColor("#232323"));
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setStyle(Paint.Style.FILL);
            dotPaint.setColor(Color.parseColor("#313131"));
        }

        private void init() {
            sliderStrokeWid = getResources().getInteger(R.integer.slider_stroke_wid);
            sliderWheelPlus = getResources().getInteger(R.integer.slider_wheel_plus);
            dotCirRad = getResources().getInteger(R.integer.slider_dot_rad);
            // The handle radius is half the track width and uses integer division, so a width of
            // 15 gives 7.
            sliderHandleRad = sliderStrokeWid / 2;
        }

        int dotCirRad;
        Bitmap sliderBigImg;
        Bitmap sliderSmallImg;
        float cx, cy;
        float theta, x, y;

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            // The wheel radius is 0.853 of the view width, and the slider arc sits sliderWheelPlus
            // beyond it.
            wheelRadius = px * 0.853f;
            sliderRad = wheelRadius + sliderWheelPlus;
            sliderRectF.set(-sliderRad, -sliderRad, sliderRad, sliderRad);
            canvas.drawArc(sliderRectF, sliderStartAng, sliderSweepAng, false, sliderPaint);
            if (selectedZone != null && !selectedZone.getBasePat().getBaseName().equals(BasePatternConst.SOLID_ON)) {
                sliderBigImg = speed;
                sliderSmallImg = slow;
            } else {
                sliderBigImg = brightFull;
                sliderSmallImg = brightNo;
            }
            deg = sliderStartAng;
            // Dots are drawn at 32°, 43°, 54°, 65° and 76°; deg·π/2/90 converts degrees to
            // radians.
            for (int i = 0; i < 5; i++) {
                theta = (float) (deg * Math.PI / 2 / 90);
                cx = (float) (Math.cos(theta) * sliderRad);
                cy = (float) (Math.sin(theta) * sliderRad);
                canvas.drawCircle(cx, cy, dotCirRad, dotPaint);
                deg += diff;
            }
            x = (float) (Math.cos(sliderStartAng * Math.PI / 2 / 90) * sliderRad);
            y = (float) (Math.sin(sliderStartAng * Math.PI / 2 / 90) * sliderRad);
            // Each icon is turned 180° about its anchor to undo the mirrored canvas.
            canvas.save();
            canvas.rotate(180, x, y);
            canvas.drawBitmap(sliderSmallImg, x - sliderSmallImg.getWidth(), y + sliderSmallImg.getHeight(), null);
            canvas.restore();
            float speedAng = sliderStartAng + sliderSweepAng;
            x = (float) (Math.cos(speedAng * Math.PI / 2 / 90) * sliderRad);
            y = (float) (Math.sin(speedAng * Math.PI / 2 / 90) * sliderRad);
            canvas.save();
            canvas.rotate(180, x, y);
            canvas.drawBitmap(sliderBigImg, x + sliderBigImg.getWidth(), y - sliderBigImg.getHeight() / 1.5f, null);
            canvas.restore();
        }
    }

    /**
     * Draws the handle at the step that matches the selected zone's brightness (for SOLID_ON) or
     * speed, or at the first step when nothing is selected.
     */
    private class SliderHandle extends View {
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private SliderHandle(Context context) {
            super(context);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float deg, ang, val;
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            if(selectedZone == null){
                deg = sliderStartAng;
            }else{
                if(selectedZone.getBasePat().getBaseName().equals(BasePatternConst.SOLID_ON)){
                    val = selectedZone.getBrightness();
                }else{
                    val = selectedZone.getSpeed();
                }
                // The value becomes its band's start angle, which is then snapped; for example, a
                // brightness of 0.6 gives 54°.
                deg = getSliderAngleFromGivenValue(val);
            }
            ang = getSliderHandleAngle(deg);
            float theta = (float) (Math.PI / 2 * ang / 90);
            sliderHandleX = (float) (Math.cos(theta) * sliderRad);
            sliderHandleY = (float) (Math.sin(theta) * sliderRad);
            // Fraction of the arc covered, (ang − 32) / 44, so 54° gives 0.5; the result is only
            // logged.
            val = (sliderSweepAng - (sliderSweepAng + sliderStartAng - ang) * 1) / sliderSweepAng;
            Log.i(TAG, "Slider val " + val);
            canvas.drawCircle(sliderHandleX, sliderHandleY, sliderHandleRad, circlePaint);
        }
    }

    /**
     * Draws the dark wheel sector, the lighter inner sector for pattern pictures and the red line
     * between them, and sets the radii that AnimRing builds on.
     */
    private class WheelBackground extends View {
        Paint wheelBgPaint, animPatWheelBgPaint, redLinePaint;

        public WheelBackground(Context context) {
            super(context);
            TypedValue typedValue = new TypedValue();
            getResources().getValue(R.dimen.anim_txt_pad, typedValue, true);
            animTxtPad = typedValue.getFloat();
            getResources().getValue(R.dimen.red_line_stroke_width, typedValue, true);
            redLineStrWid = typedValue.getFloat();
            animNmTxtSize = getResources().getInteger(R.integer.anim_nm_txt_size);
            wheelBgRectF = new RectF();
            animPatWheelRectF = new RectF();
            redLineRectF = new RectF();
            wheelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelBgPaint.setStyle(Paint.Style.FILL);
            wheelBgPaint.setColor(Color.parseColor("#232323"));
            animPatWheelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            animPatWheelBgPaint.setStyle(Paint.Style.FILL);
            animPatWheelBgPaint.setColor(Color.parseColor("#4F4F4F"));
            redLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            redLinePaint.setStyle(Paint.Style.STROKE);
            redLinePaint.setColor(Color.parseColor("#FF2900"));
            redLinePaint.setStrokeWidth(redLineStrWid);
            animTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            animTxtPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/air_mitalic_2.ttf"));
            animTxtPaint.setColor(Color.WHITE);
            animTxtPaint.setTextSize(animNmTxtSize);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            wheelRadius = px * 0.853f;
            wheelBgRectF.set(-wheelRadius, -wheelRadius, wheelRadius, wheelRadius);
            canvas.drawArc(wheelBgRectF, 0, wheelSweepAng, true, wheelBgPaint);
            // The first pattern name's height sets the width of the label band for every pattern,
            // so the pattern list must not be empty. For example, a wheel radius of 400, padding
            // of 10 and a text height of 30 give an animPatRad of 350.
            String str = AppGlobal.controlBasePatternses.get(0).getName();
            animTxtPaint.getTextBounds(str, 0, str.length(), txtBound);
            animPatRad = wheelRadius - animTxtPad * 2 - txtBound.height();
            animPatWheelRectF.set(-animPatRad, -animPatRad, animPatRad, animPatRad);
            canvas.drawArc(animPatWheelRectF, 0, wheelSweepAng, true, animPatWheelBgPaint);
            // radLineRad is read by AnimRing on its first draw, which follows this one in the same
            // pass.
            radLineRad = animPatRad;
            redLineRectF.set(-radLineRad, -radLineRad, radLineRad, radLineRad);
            canvas.drawArc(redLineRectF, 0, wheelSweepAng, false, redLinePaint);
        }
    }

    /**
     * Draws the rotatable outer ring: divider lines between 18° pattern sectors, each pattern's
     * name, and a red band behind the selected name. Its first draw also fixes the sweep and the
     * inner radii that other parts use.
     */
    private class AnimRing extends View {
        Paint sectorLinePaint, selectedLblBackPaint, patternBitmapPaint, animNmBitmapPaint;
        Paint zoneTxtPaint, zoneRingPaint;
        float[] startXPoints, startYPoints, endXPoints, endYPoints;
        boolean isValLoaded = false;

        private AnimRing(Context context) {
            super(context);
            initValues();
            initPaint();
        }

        private void initValues() {
            TypedValue typedValue = new TypedValue();
            getResources().getValue(R.dimen.anim_txt_pad, typedValue, true);
            animTxtPad = typedValue.getFloat();
            getResources().getValue(R.dimen.sector_line_top_pad, typedValue, true);
            sectorLineTopPad = typedValue.getFloat();
            getResources().getValue(R.dimen.sec_line_stroke_width, typedValue, true);
            secLineStrWid = typedValue.getFloat();
            animTxtSize = getResources().getInteger(R.integer.anim_txt_size);
            animNmTxtSize = getResources().getInteger(R.integer.anim_nm_txt_size);
            zoneCirRad = getResources().getInteger(R.integer.anim_zone_cir_rad);
            animZoneringStr = getResources().getInteger(R.integer.anim_zone_ring_str);
        }

        private void initPaint() {
            sectorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sectorLinePaint.setStyle(Paint.Style.STROKE);
            sectorLinePaint.setColor(Color.parseColor("#6F6F6F"));
            sectorLinePaint.setStrokeWidth(secLineStrWid);
            selectedLblBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectedLblBackPaint.setColor(Color.parseColor("#FF2900"));
            selectedLblBackPaint.setStyle(Paint.Style.STROKE);
            patternBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            animNmBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneRingPaint.setStyle(Paint.Style.STROKE);
            zoneRingPaint.setStrokeWidth(animZoneringStr);
            zoneRingPaint.setColor(Color.WHITE);
            zoneTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneTxtPaint.setColor(Color.WHITE);
            zoneTxtPaint.setTextSize(animTxtSize);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Cleared while drawing, so invalidateWheelElements does not queue another redraw
            // meanwhile.
            isAnimRingCompleted = false;
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            // Rotating by currPatRot around the corner turns the ring, so sector k spans k·18 +
            // currPatRot degrees.
            animMatrix.reset();
            animMatrix.postRotate(currPatRot, 0, 0);
            canvas.concat(animMatrix);
            int index, size, cnt;
            // Geometry is computed once, on the first draw
            if (!isValLoaded) {
                // Each pattern gets 18°, so 5 patterns fill the quarter circle exactly; more
                // patterns overflow it, and the drag rotation scrolls through the overflow.
                wheelSweepAng = AppGlobal.controlBasePatternses.size() * 18;
                wheelRadius = px * 0.853f;
                sectorLineStartRad = wheelRadius;
                // Labels sit midway across the band between radLineRad and wheelRadius. The zone
                // wheel takes 0.66 of radLineRad and the plus button 0.33.
                animTxtRad = wheelRadius - (wheelRadius - radLineRad) / 2;
                zoneWheelRad = radLineRad * 0.66f;
                plusBtnBgRad = radLineRad * 0.33f;
                // Circle on which PatZoneRing places zone numbers, inset from the red line by one
                // zone-circle radius plus 10 px.
                zoneRad = radLineRad - zoneCirRad - 10;
                cnt = 0;
                for (ControlBasePatterns controlBasePattern : AppGlobal.controlBasePatternses) {
                    bitHeight[cnt] = controlBasePattern.getPatBitmap().getHeight();
                    bitWid[cnt] = controlBasePattern.getPatBitmap().getWidth();
                    cnt++;
                }

                // π/10 radians, the same 18° per sector expressed in radians.
                unitRad = 0.31415927f;
                totalRad = unitRad * AppGlobal.controlBasePatternses.size();
                ang = unitRad;
                index = 0;
                size = (int) Math.ceil(totalRad / ang);
                startXPoints = new float[size];
                startYPoints = new float[size];
                endXPoints = new float[size];
                endYPoints = new float[size];
                // Lines are placed at 18°, 36° and so on, up to but not including the sweep end,
                // which gives one line fewer than the pattern count. For example, 8 patterns give
                // 7 lines ending at 126°. Each line runs from the outer radius in to the zone
                // wheel's edge.
                for (float theta = ang; theta < totalRad; theta += ang) {
                    startXPoints[index] = (float) (Math.cos(theta) * sectorLineStartRad);
                    startYPoints[index] = (float) (Math.sin(theta) * sectorLineStartRad);
                    endXPoints[index] = (float) (Math.cos(theta) * zoneWheelRad);
                    endYPoints[index] = (float) (Math.sin(theta) * zoneWheelRad);
                    index++;
                }
            }
            index = 0;
            for (float theta = ang; theta < totalRad; theta += ang) {
                sectorLinePath.reset();
                sectorLinePath.moveTo(startXPoints[index], startYPoints[index]);
                sectorLinePath.lineTo(endXPoints[index], endYPoints[index]);
                sectorLinePath.close();
                canvas.drawPath(sectorLinePath, sectorLinePaint);
                index++;
            }
            // Names are centred in their sectors, at (k + 0.5)·18°.
            theta = ang / 2;
            cnt = 0;
            for (ControlBasePatterns controlBasePattern : AppGlobal.controlBasePatternses) {
                String str = controlBasePattern.getName();
                animTxtPaint.getTextBounds(str, 0, str.length(), txtBound);
                // The stroke is as wide as the label band and centred in it, so it fills the
                // selected sector's label area.
                if (selectedAnim.equalsIgnoreCase(controlBasePattern.getBaseName())) {
                    strokeWid = (wheelRadius - radLineRad);
                    backRad = wheelRadius - strokeWid / 2;
                    selectedLblBackPaint.setStrokeWidth(strokeWid);
                    selectedLblBgRectF.set(-backRad, -backRad, backRad, backRad);
                    canvas.drawArc(selectedLblBgRectF, cnt * wheelSweepAng / AppGlobal.controlBasePatternses.size(), 18, false, selectedLblBackPaint);
                }
                x = (float) (Math.cos(theta) * animTxtRad);
                y = (float) (Math.sin(theta) * animTxtRad);
                canvas.save();
                // Rotating by the point's own angle plus 90° lays the text along the arc.
                canvas.rotate(90 + (float) (Math.atan2(y, x) * 180 / Math.PI), x, y);
                // Unselected names and pictures are drawn at alpha 76 of 255.
                animTxtPaint.setAlpha(selectedAnim.equalsIgnoreCase(controlBasePattern.getBaseName()) ? 255 : 76);
                canvas.drawText(str, x - txtBound.width() / 2, y + txtBound.height() / 2, animTxtPaint);
                canvas.restore();
                cnt++;
                theta += ang;
            }
            isValLoaded = true;
            isAnimRingCompleted = true;
            Log.i(TAG, "Anim ring drawing");
        }
    }

    /**
     * Draws each pattern's picture in its sector, midway between the zone wheel and the label
     * band, turning with the ring.
     */
    private class AnimPattern extends View {
        Paint patternBitmapPaint;

        public AnimPattern(Context context) {
            super(context);
            patternBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            isAnimPatCompleted = false;
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            animPatternMatrix.reset();
            animPatternMatrix.postRotate(currPatRot, 0, 0);
            canvas.concat(animPatternMatrix);
            int cnt = 0;
            theta = ang / 2;
            for (ControlBasePatterns controlBasePattern : AppGlobal.controlBasePatternses) {
                bitmapRad = zoneWheelRad + (animPatRad - zoneWheelRad) / 2;
                x = (float) (Math.cos(theta) * bitmapRad);
                y = (float) (Math.sin(theta) * bitmapRad);
                canvas.save();
                // Rotating by 180 − currPatRot cancels both the mirrored canvas and the ring
                // rotation, so pictures stay upright while their positions turn.
                canvas.rotate(180 - currPatRot, x, y);

                patternBitmapPaint.setAlpha(selectedAnim.equalsIgnoreCase(controlBasePattern.getBaseName()) ? 255 : 76);
                canvas.drawBitmap(controlBasePattern.getPatBitmap(), x - bitWid[cnt] / 2, y - bitHeight[cnt] / 2, patternBitmapPaint);
                canvas.restore();
                // Records the picture's top-left corner in the ring's rotated frame, creating a
                // new point on each draw.
                animPatPoints[cnt] = new PointF(x - bitWid[cnt] / 2, y - bitHeight[cnt] / 2);
                cnt++;
                theta += ang;
            }
            isAnimPatCompleted = true;
            Log.i(TAG, "Anim pat drawing");
        }
    }

    /**
     * Draws a small numbered circle for each zone assigned to a pattern, inside that pattern's
     * sector, with the group centred on the sector's middle angle.
     */
    private class PatZoneRing extends View {
        Paint zoneRingPaint, zoneTxtPaint;

        public PatZoneRing(Context context) {
            super(context);
            zoneRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneRingPaint.setStyle(Paint.Style.STROKE);
            zoneRingPaint.setStrokeWidth(animZoneringStr);
            zoneRingPaint.setColor(Color.WHITE);
            zoneTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneTxtPaint.setColor(Color.WHITE);
            zoneTxtPaint.setTextSize(animTxtSize);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            isPatZoneRingCompleted = false;
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            zoneMatrix.reset();
            zoneMatrix.postRotate(currPatRot, 0, 0);
            canvas.concat(zoneMatrix);
            theta = ang / 2;
            int size;
            // Angle taken by one zone circle within a pattern sector
            float tempTheta = (zoneCirRad + animZoneringStr) * ang / (float) (radLineRad * Math.PI * 18 / 360);
            // tempTheta works out to 2·(zoneCirRad + animZoneringStr) / radLineRad radians, the
            // angle one circle and its stroke span at the red line. For example, a radius of 10, a
            // stroke of 2 and a radLineRad of 200 give 0.12 rad, about 6.9°.
            for (ControlBasePatterns cbp : AppGlobal.controlBasePatternses) {
                int cnt = 0;
                size = cbp.getZonesIds().size();
                // Both branches start the group (n − 1)/2 circle steps before the sector's middle,
                // so 3 zones sit at −1, 0 and +1 steps, and 2 zones at −0.5 and +0.5.
                float newTheta = theta - ((size % 2 == 0) ? ((size / 2f - 0.5f) * tempTheta) : ((float) (Math.floor(size / 2f)) * tempTheta));
                zoneIds = cbp.getZonesIds();
                // Sorts the pattern's own list in place, so the list held in AppGlobal stays in
                // ascending order.
                Collections.sort(zoneIds);
                for (Integer zoneId : zoneIds) {
                    float x = (float) (Math.cos(cnt * tempTheta + newTheta) * zoneRad);
                    float y = (float) (Math.sin(cnt * tempTheta + newTheta) * zoneRad);
                    // With no selection, the alpha stays at whatever was set last.
                    if(selectedZone != null){
                        zoneRingPaint.setAlpha(zoneId == selectedZone.getZoneNum() ? 255 : 76);
                    }
                    canvas.drawCircle(x, y, zoneCirRad, zoneRingPaint);
                    String str = zoneId + "";
                    zoneTxtPaint.getTextBounds(str, 0, str.length(), txtBound);
                    zoneTxtRad = zoneRad;
                    if(selectedZone != null){
                        zoneTxtPaint.setAlpha(zoneId == selectedZone.getZoneNum() ? 255 : 76);
                    }
                    canvas.save();
                    canvas.rotate(180 - currPatRot, x, y);
                    canvas.drawText(str, x - txtBound.width() / 2, y + txtBound.height() / 2, zoneTxtPaint);
                    canvas.restore();
                    cnt++;
                }
                theta += ang;
            }
            isPatZoneRingCompleted = true;
            Log.i(TAG, "Pat zone ring drawing");
        }
    }

    /**
     * Draws the inner ring of zone pictures, one circle per zone spread evenly over 90°. It
     * highlights the selected zone and stores each zone's centre and radius for tap tests.
     */
    private class ZoneRing extends View {
        Paint circlePaint, zoneTxtPaint, zoneTxtBackPaint, zoneWheelBgPaint, bitmapPaint, redBlurBorderPaint;
        Paint conLinePaint, conLineBlurPaint, unselectedZonePaintMask;
        int height, width, borderPad;
        /**
         * These shadow the outer px and py, so this view's draw does not change the values that
         * onTouchEvent uses.
         */
        float px, py;
        Canvas bmCan;
        Bitmap result;
        Bitmap outputBitmap;
        RectF zoneWheelRectF, zoneBackRectF;
        Rect bounds;
        float cx, cy;
        boolean isSelectedZone = false;
        float theta, unitAng;

        private ZoneRing(Context context) {
            super(context);
            bmCan = new Canvas();
            zoneWheelRectF = new RectF();
            zoneBackRectF = new RectF();
            bounds = new Rect();
            initPaint();
        }

        /**
         * Called from the constructor; col is already set here because field initialisers run
         * right after super().
         */
        private void initPaint() {
            redBlurredBorderStr = getResources().getInteger(R.integer.red_blurred_border_str);
            conRedBlurredBorderStr = getResources().getInteger(R.integer.con_line_red_blurred_border_str);
            conLineStrWid = getResources().getInteger(R.integer.con_line_str_wid);
            zoneTxtSize = getResources().getInteger(R.integer.zone_txt_size);
            borderPad = getResources().getInteger(R.integer.zone_border_pad);
            zoneWheelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneWheelBgPaint.setStyle(Paint.Style.FILL);
            zoneWheelBgPaint.setColor(Color.WHITE);
            zoneWheelBgPaint.setAlpha(92);
            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(Color.WHITE);
            redBlurBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            redBlurBorderPaint.setStyle(Paint.Style.STROKE);
            redBlurBorderPaint.setMaskFilter(cirLineBlurMaskFilter);
            redBlurBorderPaint.setColor(col);
            redBlurBorderPaint.setStrokeWidth(redBlurredBorderStr);
            conLineBlurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            conLineBlurPaint.setStyle(Paint.Style.STROKE);
            conLineBlurPaint.setMaskFilter(conLineBlurMaskFilter);
            conLineBlurPaint.setColor(col);
            conLineBlurPaint.setStrokeWidth(conRedBlurredBorderStr);
            conLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            conLinePaint.setStyle(Paint.Style.STROKE);
            conLinePaint.setColor(Color.WHITE);
            conLinePaint.setStrokeWidth(conLineStrWid);
            zoneTxtBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneTxtBackPaint.setStyle(Paint.Style.FILL);
            zoneTxtBackPaint.setColor(Color.WHITE);
            zoneTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneTxtPaint.setColor(Color.BLACK);
            zoneTxtPaint.setTextSize(zoneTxtSize);
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
            unselectedZonePaintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
            unselectedZonePaintMask.setStyle(Paint.Style.FILL);
            unselectedZonePaintMask.setColor(Color.BLACK);
            unselectedZonePaintMask.setAlpha(60);
        }

        BitmapShader shader;
        float tx, ty;
        int col = Color.parseColor("#DB3330");
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            wheelRadius = px * 0.853f;
            // Zone numbers shrink to 1/1.7 of their size when more than one controller is
            // connected.
            if(AppGlobal.melmefenControllers.size() > 1){
                zoneTxtPaint.setTextSize(zoneTxtSize/1.7f);
            }else{
                zoneTxtPaint.setTextSize(zoneTxtSize);
            }
            zoneWheelRectF.set(-zoneWheelRad, -zoneWheelRad, zoneWheelRad, zoneWheelRad);
            canvas.drawArc(zoneWheelRectF, 0, wheelSweepAng, true, zoneWheelBgPaint);
            int totalConnectedController = AppGlobal.melmefenControllers.size();
            zoneCirRingWid = (zoneWheelRad - plusBtnBgRad);
            // Zone circles shrink as more controllers are connected
            maxZoneCircleRad = ((zoneWheelRad - plusBtnBgRad) * 0.65f) / 2 / (totalConnectedController == 0 ? 1: totalConnectedController);
            minZoneCircleRad = maxZoneCircleRad / 4;
            // Circle centres lie midway across the band between the plus button and the zone
            // wheel's edge. For example, a 100 px band with 2 controllers gives a circle radius of
            // 100·0.65/2/2 = 16.25.
            zoneCirCenterRad = plusBtnBgRad + zoneCirRingWid / 2;
            gradRad = maxZoneCircleRad;
            if (zones.size() == 0) {
                return;
            }

            // Zones share the quarter circle evenly, starting half a step in, so 3 zones sit at
            // 15°, 45° and 75°.
            unitAng = (float) (Math.PI / 2 / zones.size());
            theta = unitAng / 2;
            for (int i = 0; i < zones.size(); i++) {
                bitmapPaint.setShader(null);
                Zone z = zones.get(i);
                cx = (float) (Math.cos(theta) * zoneCirCenterRad);
                cy = (float) (Math.sin(theta) * zoneCirCenterRad);
                // Centre and radius are saved on the Zone for checkForZoneSelection, so taps only
                // hit correctly after a draw with the current list.
                z.setCenter(new PointF(cx, cy));
                z.setRadius(maxZoneCircleRad);
                isSelectedZone = z.equals(selectedZone);
                if(isSelectedZone){
                    canvas.drawCircle(cx, cy, gradRad, redBlurBorderPaint);
                }
                circlePaint.setAlpha(255);
                canvas.drawCircle(cx, cy, maxZoneCircleRad, circlePaint);
                // The picture is sized to the circle's diameter minus borderPad.
                width = (int) (maxZoneCircleRad * 2) - borderPad;
                height = (int) (maxZoneCircleRad * 2) - borderPad;
                // Pictures are built once per list position and reused until a zone reload resets
                // the cache. In PRESET_EDITOR, only the first three positions per connected
                // controller get the zone's picture; the rest show the disconnected icon.
                if(zonesScaledBitmaps[i] == null){
                    if(wheelType == WheelType.CONTROL){
                        outputBitmap = Bitmap.createScaledBitmap(xkgUtil.getScaledZoneBitmapWithGivenSize(z.getZonePicPath(), icon_connected,
                                contentResolver, width), width, height, true);
                    }else{
                        if(i<AppGlobal.melmefenControllers.size()*3){
                            outputBitmap = Bitmap.createScaledBitmap(xkgUtil.getScaledZoneBitmapWithGivenSize(z.getZonePicPath(), icon_connected,
                                    contentResolver, width), width, height, true);
                        }else{
                            outputBitmap = Bitmap.createScaledBitmap(icon_disconnected, width, height, true);
                        }
                    }
                    zonesScaledBitmaps[i] = outputBitmap;
                }else{
                    outputBitmap = zonesScaledBitmaps[i];
                }

                // The picture is painted as a circle through a clamped BitmapShader onto a cleared
                // ARGB bitmap, which crops it round; a fresh bitmap is created for each zone on
                // every draw.
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                shader = new BitmapShader(outputBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                bitmapPaint.setShader(shader);
                bmCan.setBitmap(result);
                bmCan.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                bmCan.drawCircle(width / 2, height / 2, Math.min(width, height / 2), bitmapPaint);
                canvas.save();
                // Turned 180° about the centre to undo the mirrored canvas.
                canvas.rotate(180, cx, cy);
                canvas.drawBitmap(result, cx - outputBitmap.getWidth() / 2, cy - outputBitmap.getHeight() / 2, bitmapPaint);
                canvas.restore();
                zoneBackRectF.set(cx - maxZoneCircleRad, cy - maxZoneCircleRad, cx + maxZoneCircleRad, cy + maxZoneCircleRad);
                // A white arc spanning 100° from 220°, centred on the point (cx, cy − r) where the
                // zone number is drawn, forms the number's background.
                canvas.drawArc(zoneBackRectF, 220, 100, false, zoneTxtBackPaint);
                tx = cx;
                ty = cy - maxZoneCircleRad;
                String text = z.getZoneNum() + "";
                zoneTxtPaint.getTextBounds(text, 0, text.length(), bounds);
                canvas.save();
                canvas.rotate(180, tx, ty);
                canvas.drawText(text, tx - (bounds.width() * 0.5f), ty - (bounds.height() * 0.35f), zoneTxtPaint);
                canvas.restore();

                // Unselected zones are dimmed with a translucent black disc drawn over them.
                if (!isSelectedZone) {
                    canvas.drawCircle(cx, cy, maxZoneCircleRad, unselectedZonePaintMask);
                }
                theta += unitAng;
            }
        }
    }

    /**
     * Draws a translucent quarter disc in the corner, with a plus sign made of two strokes that
     * cross at 0.4 of its radius.
     */
    private class PlusButton extends View {
        Paint plusBtnPaint, plusBtnBgPaint;
        RectF plusBtnRectF = new RectF();
        Path plusPath = new Path();

        private PlusButton(Context context) {
            super(context);
            plusBtnStrWid = getResources().getInteger(R.integer.plus_btn_str_wid);
            plusBtnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            plusBtnPaint.setStyle(Paint.Style.STROKE);
            plusBtnPaint.setStrokeWidth(plusBtnStrWid);
            plusBtnPaint.setColor(Color.WHITE);
            plusBtnBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            plusBtnBgPaint.setStyle(Paint.Style.FILL);
            plusBtnBgPaint.setColor(Color.WHITE);
            plusBtnBgPaint.setAlpha(140);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            wheelRadius = px * 0.853f;
            plusBtnRectF.set(-plusBtnBgRad, -plusBtnBgRad, plusBtnBgRad, plusBtnBgRad);
            canvas.drawArc(plusBtnRectF, 0, wheelSweepAng, true, plusBtnBgPaint);
            plusPath.reset();
            plusPath.moveTo(plusBtnBgRad * 0.2f, plusBtnBgRad * 0.4f);
            plusPath.lineTo(plusBtnBgRad * 0.6f, plusBtnBgRad * 0.4f);
            plusPath.close();
            canvas.drawPath(plusPath, plusBtnPaint);
            plusPath.reset();
            plusPath.moveTo(plusBtnBgRad * 0.4f, plusBtnBgRad * 0.2f);
            plusPath.lineTo(plusBtnBgRad * 0.4f, plusBtnBgRad * 0.6f);
            plusPath.close();
            canvas.drawPath(plusPath, plusBtnPaint);
        }
    }

    /**
     * True when the touch lies within plusBtnBgRad of the corner; always false in the preset
     * editor, where the button is hidden.
     */
    private boolean plusButtonPressed() {
        if(wheelType == WheelType.PRESET_EDITOR){
            return false;
        }
        float diffX = touchX - 0;
        float diffY = touchY - 0;
        double distance = Math.sqrt(diffX * diffX + diffY * diffY);
        if (distance <= plusBtnBgRad) {
            return true;
        }
        return false;
    }

    /**
     * True for touches on the pattern ring, that is, beyond the zone wheel's edge and up to the
     * outer wheel radius.
     */
    private boolean enableAnimWheel() {
        float rad = (float) Math.sqrt(touchX * touchX + touchY * touchY);
        if (rad > zoneWheelRad && rad <= wheelRadius) {
            return true;
        }
        return false;
    }

    /**
     * True when the touch lies in the band from sliderRad − sliderStrokeWid to sliderRad and its
     * angle falls within 32° to 76°.
     */
    private boolean enableSlider() {
        float rad = (float) Math.sqrt(touchX * touchX + touchY * touchY);
        if (rad < sliderRad - sliderStrokeWid) {
            return false;
        } else {
            if (rad > sliderRad) {
                return false;
            }
        }
        float deg = (float) ((Math.atan2(touchY, touchX) * 180) / Math.PI);
        if (deg < sliderStartAng) {
            return false;
        }
        if (deg > sliderStartAng + sliderSweepAng) {
            return false;
        }
        return true;
    }

    /**
     * Runs about every 33 ms while enableRotateWheel is set, turning the ring by the angle the
     * finger has moved since touch down.
     */
    private class RotateWheelThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                float newRot, newPatAng, lastRot = currPatRot;
                while (enableRotateWheel) {
                    newPatAng = (float) (Math.atan2(touchY, touchX));
                    // For example, a touch down at 30° with the finger now at 50° and a starting
                    // rotation of −18° gives a currPatRot of 2°. Clamping keeps the rotation
                    // within dumpVal of the resting range.
                    newRot = (float) (((newPatAng - startPatAng) * 180) / Math.PI);
                    currPatRot = lastRot + newRot;
                    currPatRot = Math.max(allowMaxPatRot - dumpVal, currPatRot);
                    currPatRot = Math.min(0 + dumpVal, currPatRot);
                    invalidateWheelElements();
                    Log.i(TAG, "Rotation : " + currPatRot);
                    sleep(33);
                }
                Log.i(TAG, "Wheel rotation completed");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Springs the wheel back inside its allowed rotation range
    private class ElasticAnimation extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Moves 3° per 33 ms frame toward the nearer end of the range and clamps at it, so
                // the exact-equality loop ends; for example, 12° returns to 0 in 4 steps.
                float val = 3;
                if (currPatRot > 0) {
                    while (currPatRot != 0) {
                        currPatRot -= val;
                        if (currPatRot < 0) {
                            currPatRot = 0;
                        }
                        invalidateWheelElements();
                        sleep(33);
                    }
                } else if (currPatRot < allowMaxPatRot) {
                    while (currPatRot != allowMaxPatRot) {
                        currPatRot += val;
                        if (currPatRot > allowMaxPatRot) {
                            currPatRot = allowMaxPatRot;
                        }
                        invalidateWheelElements();
                        sleep(33);
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Re-reads the current touch every 50 ms while enableSliderChange is set; ACTION_UP clears the
     * flag.
     */
    private class ChangeSliderThread extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                while (enableSliderChange){
                    setSliderHandleFromTouchPoints();
                    sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Rotates the wheel until it reaches newRot
    private class MovePatternToScreen extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                // Moves 6° per frame and clamps at newRot, so the equality test ends; for example,
                // −54 to −18 takes 6 steps. An interrupt from startMovePatterns ends the loop
                // through the catch, which skips resetting newRot.
                float val = 6;
                if (newRot >= currPatRot){
                    while (currPatRot != newRot){
                        currPatRot += val;
                        if(currPatRot > newRot){
                            currPatRot = newRot;
                        }
                        invalidateWheelElements();
                        sleep(33);
                    }
                }else{
                    while (currPatRot != newRot){
                        currPatRot -= val;
                        if(currPatRot < newRot){
                            currPatRot = newRot;
                        }
                        invalidateWheelElements();
                        sleep(33);
                    }
                }
                newRot = 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts redraws of the three rotating layers from any thread, skipping any layer still inside
     * its onDraw so frames do not pile up.
     */
    private void invalidateWheelElements(){
        if (isAnimRingCompleted) {
            animRing.postInvalidate();
        }
        if (isAnimPatCompleted) {
            animPattern.postInvalidate();
        }
        if(isPatZoneRingCompleted) {
            patZoneRing.postInvalidate();
        }
    }

    /**
     * Tests the touch against the square around each zone's stored centre and radius; the first
     * zone hit becomes the selection.
     */
    private boolean checkForZoneSelection() {
        boolean isUpdated = false;
        if (zones.size() == 0) {
            return isUpdated;
        }
        for (Zone zone : zones) {
            float difX = Math.abs(touchX - zone.getCenter().x);
            float difY = Math.abs(touchY - zone.getCenter().y);
            if (difX > zone.getRadius()) {
                continue;
            }
            if (difY > zone.getRadius()) {
                continue;
            } else {
                // A new Zone built from the touched one, which is why later slider and pattern
                // edits are also written to the list entry.
                selectedZone = new Zone(zone);
                selectedAnim = selectedZone.getBasePat().getBaseName();
                zoneRing.postInvalidate();
                patZoneRing.postInvalidate();
                animRing.postInvalidate();
                animPattern.postInvalidate();
                slider.postInvalidate();
                sliderHandle.postInvalidate();
                sendBaseAnimation.setZones(zones);
                isUpdated = true;
                updateZones();
                // Turns the ring so that the new selection's pattern is in view.
                startMovePatterns();
                break;
            }
        }
        return isUpdated;
    }


    // Rotates the wheel so that the selected zone's pattern is visible
    private void startMovePatterns(){
        if(selectedZone == null){
            return;
        }
        // Position of the selected zone's pattern in the ring; it equals the pattern count if no
        // name matches.
        int index = 0;
        for (ControlBasePatterns cbp : AppGlobal.controlBasePatternses) {
            if(cbp.getBaseName().equals(selectedZone.getBasePat().getBaseName())){
                break;
            }
            index++;
        }
        Log.i(TAG, "Index : "+index);
        // (index + 1)·18 + currPatRot is where the sector ends on screen, and with currPatRot at
        // or below 0 both branches compute it. An end in (0°, 90°] counts as visible, and the ring
        // is left as is.
        float val;
        if(index <= 4){
            val = (index+1) * 18 - Math.abs(currPatRot);
        }else{
            val = (index+1) * 18 + currPatRot;
        }
        if(val > 0 && val <= 90){
            return;
        }
        // Later sectors are brought in so their end lands at 90°; for example, index 6 gives −36°.
        // Earlier sectors hidden below 0° are brought in so their start lands at 0°; for example,
        // index 1 at −54° gives −18°.
        if(index > 4){
            newRot = 90 - index * 18  - 18;
        }else{
            newRot = currPatRot + Math.abs(currPatRot + index * 18);
        }

        // A move already running is interrupted and replaced, so the newest target wins.
        if(currPatRot != newRot){
            if(movePatternToScreen == null){
                movePatternToScreen = new MovePatternToScreen();
                movePatternToScreen.start();
            }else{
                movePatternToScreen.interrupt();
                movePatternToScreen = null;
                movePatternToScreen = new MovePatternToScreen();
                movePatternToScreen.start();
            }
        }
    }

    /**
     * Handles a tap on the pattern ring. It assigns the tapped pattern to the selected zone and
     * moves the zone's number between the patterns' zone lists, then starts a preview, saves and
     * redraws.
     */
    private boolean checkForPatternSelection() {
        boolean isUpdated = false;
        float dis = (float) (Math.sqrt(touchX * touchX + touchY * touchY));
        if (dis < zoneWheelRad || dis > wheelRadius) {
            return isUpdated;
        }
        // Sector k is drawn at k·18° + currPatRot, so index = ⌊(calDeg − currPatRot) / 18⌋. E.g.
        // −54° rotation and a touch at 20° give ⌊74/18⌋ = 4. While the wheel springs back from an
        // overshoot, a touch can land beyond the first or last sector, which selects nothing.
        float calDeg = (float) ((Math.atan2(touchY, touchX) * 180) / Math.PI);
        int index = (int) (Math.floor((calDeg - currPatRot) / 18));
        if (index < 0 || index >= AppGlobal.controlBasePatternses.size()) {
            return isUpdated;
        }
        selectedAnim = AppGlobal.controlBasePatternses.get(index).getBaseName();
        selectedAnim = AppGlobal.controlBasePatternses.get(index).getBaseName();
        if (zones.size() == 0) {
            animRing.postInvalidate();
            animPattern.postInvalidate();
            return isUpdated;
        }
        // Removing by Integer object rather than int takes the zone number out of each list by
        // value, not by position.
        for (ControlBasePatterns cbp : AppGlobal.controlBasePatternses) {
            List<Integer> zoneIds = cbp.getZonesIds();
            if (zoneIds.contains(selectedZone.getZoneNum())) {
                zoneIds.remove((Integer) selectedZone.getZoneNum());
            }
        }
        // Sorted so that PatZoneRing shows the numbers in ascending order.
        AppGlobal.controlBasePatternses.get(index).getZonesIds().add(selectedZone.getZoneNum());
        Collections.sort(AppGlobal.controlBasePatternses.get(index).getZonesIds());
        // Looks up the BasePattern by case-insensitive name; if no name matches, selectedZone
        // keeps its current pattern.
        for(BasePattern basePattern: AppGlobal.basePatterns){
            if(basePattern.getBaseName().equalsIgnoreCase(selectedAnim)){
                selectedZone.setBasePat(basePattern);
                break;
            }
        }
        // The list entry equal to selectedZone gets the same pattern and name, because
        // selectedZone may be a separate instance.
        boolean isFound = false;
        int cnt = 0;
        for (Zone zone : zones) {
            if (zone.equals(selectedZone)) {
                isFound = true;
                break;
            }
            cnt++;
        }
        if (isFound) {
            Zone z = zones.get(cnt);
            z.setBasePat(selectedZone.getBasePat());
            z.setBasePatternName(selectedZone.getBasePat().getBaseName());
            if(WheelType.PRESET_EDITOR == wheelType){
                presetEditor.startPreview();
            }else{
                objControl.startPreview();
            }
        }
        isUpdated = true;
        updateZones();
        animRing.postInvalidate();
        animPattern.postInvalidate();
        patZoneRing.postInvalidate();
        slider.postInvalidate();
        sliderHandle.postInvalidate();
        sendBaseAnimation.setZones(zones);
        return isUpdated;
    }
    /**
     * Turns raw gestures into modes: touch down records the start angle and handles the plus
     * button, and the first scroll picks ring rotation or slider dragging.
     */
    private class MotionGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Start angle in radians for RotateWheelThread. allowMaxPatRot is refreshed here
            // because wheelSweepAng is only known after the first ring draw.
            startPatAng = (float) (Math.atan2(touchY, touchX));
            allowMaxPatRot = 90 - wheelSweepAng;
            if(enableSlider()){
                sliderHandle.postInvalidate();
            }else{
                // The plus button is reached only when the touch is not on the slider; in the
                // preset editor plusButtonPressed is false, so objControl is not used there.
                if(plusButtonPressed()){
                    objControl.showSaveCurrentPatternDialog();
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            wasScrolled = true;
            // Once a drag mode is on, further scroll events are ignored, while the threads keep
            // following the touchX and touchY that onTouchEvent updates.
            if (enableRotateWheel || enableSliderChange) {
                return false;
            }
            // The mode depends on where the finger is at the first scroll: the pattern ring starts
            // rotation, the slider arc starts slider changes, and anywhere else does nothing.
            if (enableAnimWheel()) {
                if (!enableRotateWheel) {
                    setLayerToHW();
                    enableRotateWheel = true;
                    if (rotateWheelThread == null) {
                        new RotateWheelThread().start();
                    } else {
                        rotateWheelThread.interrupt();
                        rotateWheelThread = null;
                    }
                }
            } else if(enableSlider()){
                if(!enableSliderChange){
                    setLayerToHW();
                    enableSliderChange = true;
                    new ChangeSliderThread().start();
                }
            }
            return false;
        }
    }

}
