/*
 * Draws a quarter-circle control wheel anchored at the bottom-right corner of the view and turns
 * touches on it into zone and pattern edits on the shared zone list, sending changes to connected
 * controllers. Six child views each flip their canvas so the corner is the origin, with angles
 * running from 0° along the bottom edge to 90° up the right edge. They share geometry fields in
 * the outer class: AnimRing computes most radii on its first draw, ZoneRing writes each zone's
 * center and radius, and the touch tests read these back. onTouchEvent turns every event into
 * corner-relative touchX/touchY, which the gesture listener uses to pick a tap target or to start
 * a polling thread for wheel rotation or slider dragging. Pattern assignments live in each
 * ControlBasePatterns' zone id list, rebuilt from the zones in setZones and moved between patterns
 * on a pattern tap.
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
import melmefen.xktitan.R;
import melmefen.xktitan.controller_command_manager.SendBaseAnimation;
import melmefen.xktitan.controller_command_manager.StopAnimation;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.ControlBasePatterns;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.util.BasePatternConst;
import melmefen.xktitan.util.XKGUtil;

public class PresetControlWheelView extends BaseViewGroup {

    private final String TAG = ControlWheelView.class.getSimpleName();

    /**
     * Picture sources for ZoneRing: zones covered by a connected controller go through xkgUtil
     * together with icon_connected, and the rest show icon_disconnected.
     */
    Bitmap icon_connected = null;
    Bitmap icon_disconnected = null;

    /**
     * End icons for the slider, chosen in Slider.onDraw: the speed pair when the selected zone's
     * pattern is not SOLID_ON, the sun pair otherwise.
     */
    Bitmap slow = BitmapFactory.decodeResource(getResources(), R.drawable.slow);
    Bitmap speed = BitmapFactory.decodeResource(getResources(), R.drawable.speed);
    Bitmap brightFull = BitmapFactory.decodeResource(getResources(), R.drawable.sun_big);
    Bitmap brightNo = BitmapFactory.decodeResource(getResources(), R.drawable.sun_small);

    /**
     * Points at AppGlobal.presetEditorZones after setZones, so writes to list entries change the
     * shared list itself.
     */
    List<Zone> zones = new ArrayList<>();
    /**
     * Zone that the slider and pattern taps act on. setZones sets it to the first zone, and
     * checkForZoneSelection sets it to a new Zone built from the tapped one, so it may be a
     * different object from the list entry.
     */
    Zone selectedZone = null;

    ContentResolver contentResolver = null;

    Slider slider;
    int sliderStrokeWid;
    float sliderWheelPlus;
    float sliderRad;
    Bitmap sliderBigImg, sliderSmallImg;
    /**
     * The slider spans 32° to 76° in the flipped frame. A diff of 11° splits it into four steps,
     * giving five stops at 32, 43, 54, 65 and 76.
     */
    float sliderStartAng = 32, sliderSweepAng = 44;
    float diff = sliderSweepAng / 4;
    /**
     * Scratch angle shared by getSliderHandleAngle and Slider.onDraw; each resets it to
     * sliderStartAng before stepping.
     */
    float deg = sliderStartAng;

    SliderHandle sliderHandle;
    float sliderHandleRad;
    /**
     * Handle center in the flipped frame, set by both setSliderHandle methods and drawn by
     * SliderHandle.
     */
    float sliderHandleX, sliderHandleY;

    AnimRing animRing;
    /**
     * Base name of the highlighted pattern, compared case-insensitively when AnimRing draws.
     */
    String selectedAnim = "";

    PatZoneRing patZoneRing;

    ZoneRing zoneRing;

    PlusButton plusButton;

    /**
     * Pixel sizes of each pattern bitmap, indexed like AppGlobal.controlBasePatternses. They are
     * filled on AnimRing's first draw and used to center the icons.
     */
    private int[] bitHeight, bitWid;

    SendBaseAnimation sendBaseAnimation;
    StopAnimation stopAnimation;

    XKGUtil xkgUtil;

    /**
     * Angular width of one pattern sector in radians (PI/10, which is 18°), set on AnimRing's
     * first draw and also used by PatZoneRing.
     */
    float ang;
    int animNmTxtSize;
    float animPatRad;
    float animTxtPad;
    float animTxtRad;
    int animTxtSize;
    int animZoneringStr;
    float backRad;
    float bitmapRad;
    int conLineStrWid;
    int conRedBlurredBorderStr;
    float endX, endY;
    float plusBtnBgRad;
    float radLineRad;
    int redBlurredBorderStr;
    float redLineStrWid;
    float secLineStrWid;
    float sectorLineStartRad;
    float sectorLineTopPad;
    float startX, startY;
    float strokeWid;
    float theta;
    /**
     * Total angle of all sectors in radians; 10 patterns give PI, matching a wheelSweepAng of
     * 180°.
     */
    float totalRad;
    float unitRad;
    /**
     * Outer wheel radius, 0.853 of the width of whichever child view last computed it in its
     * onDraw.
     */
    float wheelRadius;
    /**
     * Degrees covered by all pattern sectors, 18 per pattern. Anything beyond 90 lies off the
     * visible quarter until the wheel is rotated.
     */
    float wheelSweepAng;
    float zoneCirRad;
    float zoneRad;
    float zoneTxtRad;
    int zoneTxtSize;
    /**
     * Outer radius of the zone-circle area and inner edge of the pattern wheel, 0.66 of
     * radLineRad. The touch tests treat distances above it as the pattern wheel.
     */
    float zoneWheelRad;

    Matrix animMatrix = new Matrix();
    Path sectorLinePath = new Path();
    RectF wheelBgRectF = new RectF();
    RectF selectedLblBgRectF = new RectF();
    RectF animPatWheelRectF = new RectF();
    RectF redLineRectF = new RectF();
    Rect txtBound = new Rect();
    Matrix zoneMatrix = new Matrix();
    /**
     * Blur filters for the selected-zone glow. ZoneRing uses a software layer because
     * BlurMaskFilter is not drawn under hardware acceleration.
     */
    BlurMaskFilter conLineBlurMaskFilter = new BlurMaskFilter(4.0f, BlurMaskFilter.Blur.NORMAL);
    BlurMaskFilter cirLineBlurMaskFilter = new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.NORMAL);

    /**
     * Loads icons, resets every pattern's zone id list and builds the zone state. It then creates
     * and adds the six layered child views.
     */
    public PresetControlWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sleep in milliseconds between RotateWheelThread polls, assigned here because the field
        // is final.
        interval = 130;
        icon_connected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_connected);
        icon_disconnected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_not_con_nected);

        contentResolver = context.getContentResolver();

        sendBaseAnimation = new SendBaseAnimation();
        stopAnimation = new StopAnimation();
        xkgUtil = new XKGUtil(context);

        // Cleared here as well because setZones only clears these lists when the zone list is
        // non-empty; otherwise ids set earlier would remain.
        for (ControlBasePatterns p : AppGlobal.controlBasePatternses) {
            p.getZonesIds().clear();
        }

        // setZones calls setSliderHandleFromValues before sliderHandle exists, which is why that
        // method checks for null.
        setZones();

        controlBasePatterns = new ControlBasePatterns(context);

        // Sized to the pattern count now and filled by AnimRing on its first draw, so the pattern
        // list must not grow afterwards.
        bitHeight = new int[AppGlobal.controlBasePatternses.size()];
        bitWid = new int[AppGlobal.controlBasePatternses.size()];

        slider = new Slider(context);
        sliderHandle = new SliderHandle(context);

        animRing = new AnimRing(context);
        patZoneRing = new PatZoneRing(context);

        zoneRing = new ZoneRing(context);

        plusButton = new PlusButton(context);

        // Children are added in drawing order, so later ones, such as the zone ring and the plus
        // wedge, paint over earlier ones.
        addView(slider);
        addView(sliderHandle);

        addView(animRing);
        addView(patZoneRing);

        addView(zoneRing);

        addView(plusButton);

        // sliderRad is still zero until Slider first draws, so this call places the handle at the
        // corner; calls made after that draw use the real radius.
        setSliderHandleFromValues();
    }

    /**
     * Re-reads the shared zone list after outside edits, which also reselects the first zone. It
     * then repaints and sends the full zone list when any controller is connected.
     */
    public void updateControlView() {
        setZones();

        slider.postInvalidate();
        setSliderHandleFromValues();

        animRing.postInvalidate();
        patZoneRing.postInvalidate();

        zoneRing.postInvalidate();

        if(AppGlobal.melmefenControllers.size() != 0) {
            sendBaseAnimation.setZones(zones);
        }
    }

    private void setZones() {
        zones = AppGlobal.presetEditorZones;

        // With no zones, selectedZone and the pattern zone lists keep their previous values.
        if (zones.size() != 0) {
            selectedZone = zones.get(0);
            selectedAnim = selectedZone.getBasePat().getBaseName();

            for (ControlBasePatterns p : AppGlobal.controlBasePatternses) {
                p.getZonesIds().clear();
            }

            // Rebuilds each pattern's zone id list by matching base names. A zone whose name
            // matches no pattern appears in no list.
            for (ControlBasePatterns p : AppGlobal.controlBasePatternses) {
                for (Zone zone : zones) {
                    if (p.getBaseName().equals(zone.getBasePatternName())) {
                        p.getZonesIds().add(zone.getZoneNum());
                    }
                }
            }

            // Moves the handle to the first zone's brightness or speed.
            setSliderHandleFromValues();
        }
    }

    /**
     * Returns the shared list itself, so callers see and make the same edits.
     */
    public List<Zone> getZones()
    {
        return zones;
    }

    // Snaps the given angle to one of the five slider steps
    private float getSliderHandleAngle(float d) {

        deg = sliderStartAng;

        for (int i = 0; i < 5; i++, deg += diff) {
            // The condition reduces to d <= stop + 1, so the first stop no more than 1° below d
            // wins: 50 gives 54 and 43.8 gives 43. Callers clamp d to at most 76 first, so a stop
            // is always found.
            if (d <= (deg + 1) || d <= (deg - 1)) {
                d = deg;
                break;
            }
        }

        return d;
    }

    /**
     * Places the handle from the selected zone's stored value: brightness for SOLID_ON, speed
     * otherwise, each taken as a fraction of the 44° sweep.
     */
    private void setSliderHandleFromValues() {
        float val;

        if(selectedZone == null) {
            // With no selection, the handle sits at the low end.
            val = sliderStartAng;
        } else {
            if (selectedZone.getBasePat().getBaseName().equals(BasePatternConst.SOLID_ON)) {
                // E.g. brightness 0.3 gives 32 + 13.2 = 45.2, which the snap below rounds up to
                // the 54° stop.
                val = sliderStartAng + (sliderSweepAng * selectedZone.getBrightness()) / 1.0f;
            } else {
                val = sliderStartAng + (sliderSweepAng * selectedZone.getSpeed()) / 1.0f;
            }
        }

        // Values outside 0..1 are clamped to the arc ends.
        val = Math.max(sliderStartAng, Math.min(sliderStartAng + sliderSweepAng, val));

        float ang = getSliderHandleAngle(val);
        // Converts degrees to radians, since PI/2*ang/90 equals ang*PI/180.
        float theta = (float) (Math.PI / 2 * ang / 90);

        sliderHandleX = (float) (Math.cos(theta) * sliderRad);
        sliderHandleY = (float) (Math.sin(theta) * sliderRad);

        float result;
        // Equals ang - sliderStartAng, and divided by the sweep it gives the 0..1 value of the
        // stop; e.g. 54 gives 22/44 = 0.5. Here it is only logged.
        result = sliderSweepAng - (sliderSweepAng + sliderStartAng - ang) * 1;
        float inVal = result / sliderSweepAng;
        Log.i(TAG, "Slider val " + inVal);

        // Null while the constructor's first setZones call runs.
        if (sliderHandle != null) {
            sliderHandle.postInvalidate();
        }
    }

    /**
     * Runs on ChangeSliderThread every 50 ms while dragging. It maps the touch angle to a stop,
     * moves the handle and stores the stop's fraction (0, 0.25, 0.5, 0.75 or 1) in the selected
     * zone.
     */
    private void setSliderHandleFromTouchPoints() {
        // touchX/touchY are distances from the corner, so this angle is 0° along the bottom edge
        // and 90° up the right edge.
        float calDeg = (float) (Math.atan2(touchY, touchX) * 180 / Math.PI);

        calDeg = Math.max(sliderStartAng, Math.min(sliderStartAng + sliderSweepAng, calDeg));

        float ang = getSliderHandleAngle(calDeg);
        float theta = (float) (Math.PI / 2 * ang / 90);

        sliderHandleX = (float) (Math.cos(theta) * sliderRad);
        sliderHandleY = (float) (Math.sin(theta) * sliderRad);

        // Finds the position of selectedZone in zones by equals. It is needed because selectedZone
        // may be a separate object, so the list entry is written separately.
        int cnt = 0;

        for (Zone z : zones) {
            if (z.equals(selectedZone)) {
                break;
            } else {
                cnt++;
            }
        }

        // No zone selected, or it is gone from the zone list: nothing to change
        if (selectedZone == null || cnt == zones.size()) return;

        float result;
        result = sliderSweepAng - (sliderSweepAng + sliderStartAng - ang) * 1;

        float val = result / sliderSweepAng;

        if (selectedZone.getBasePat().getBaseName().equals(BasePatternConst.SOLID_ON)) {
            // Writes and sends only when the stop changed, so polling a finger that has not moved
            // sends nothing.
            if (selectedZone.getBrightness() != val) {
                selectedZone.setBrightness(val);
                zones.get(cnt).setBrightness(val);
                sliderHandle.postInvalidate();
                if(AppGlobal.melmefenControllers.size() != 0) {
                    // Sends only this zone, unlike pattern and zone taps, which send the whole
                    // list.
                    sendBaseAnimation.setZone(selectedZone);
                }
            }
        } else {
            if (selectedZone.getSpeed() != val) {
                selectedZone.setSpeed(val);
                zones.get(cnt).setSpeed(val);
                sliderHandle.postInvalidate();
                if(AppGlobal.melmefenControllers.size() != 0) {
                    sendBaseAnimation.setZone(selectedZone);
                }
            }
        }

        Log.i(TAG, "Slider val " + val);
    }

    /**
     * Touch point as distances left of and above the bottom-right corner, shared with the polling
     * threads. px and py come from the last child onDraw that set the outer fields; ZoneRing's own
     * px and py do not count.
     */
    float touchX, touchY;
    /**
     * While true, ChangeSliderThread keeps polling. onScroll checks these flags so that each drag
     * starts at most one thread.
     */
    boolean enableSliderChange = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Made absolute so each hit test can use plain polar math in the flipped frame.
        touchX = Math.abs(px - event.getX());
        touchY = Math.abs(py - event.getY());

        // The up event that ends a drag is left unhandled, because onScroll returns false and
        // onFling is not overridden. So both polling flags are cleared here, and their threads
        // leave their loops.
        if (!gestureDetector.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                enableRotateWheel = false;
                enableSliderChange = false;
            }
        }

        // Returns true so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Selects the first zone, in list order, whose stored center lies within its radius along both
     * axes. This is a square test, not a circle, and it uses the centers ZoneRing wrote on its
     * last draw.
     */
    private boolean checkForZoneSelection() {
        for (Zone zone : zones) {
            float dx = Math.abs(touchX - zone.getCenter().x);
            float dy = Math.abs(touchY - zone.getCenter().y);

            if (dx > zone.getRadius()
                    || dy > zone.getRadius()) {
                continue;
            }

            // A new Zone built from the tapped entry; later slider and pattern edits write both
            // this object and the matching list entry.
            selectedZone = new Zone(zone);
            selectedAnim = selectedZone.getBasePat().getBaseName();

            zoneRing.postInvalidate();

            patZoneRing.postInvalidate();
            animRing.postInvalidate();

            slider.postInvalidate();
            setSliderHandleFromValues();

            // Sends the whole list even though only the selection changed.
            if(AppGlobal.melmefenControllers.size() != 0) {
                sendBaseAnimation.setZones(zones);
            }

            return true;
        }

        return false;
    }

    /**
     * Tap handler for the band between zoneWheelRad and wheelRadius. It finds the tapped 18°
     * sector, taking rotation into account, and moves the selected zone to that pattern.
     */
    private boolean checkForPatternSelection() {
        float rad = (float) Math.sqrt(touchX * touchX + touchY * touchY);

        if ((rad < zoneWheelRad)
                || (rad > wheelRadius)) return false;

        float deg = (float) (Math.atan2(touchY, touchX) * 180 / Math.PI);

        // currPatRot is zero or negative, so its absolute value is how far the wheel has turned.
        // E.g. turned by -36° and tapped at 20° gives floor(56/18) = 3, the fourth pattern.
        int index = (int) Math.floor((Math.abs(currPatRot) + deg) / 18);
        selectedAnim = AppGlobal.controlBasePatternses.get(index).getBaseName();

        // Without zones, the tap only highlights a pattern. Returning false lets onSingleTapUp try
        // the zone circles, which find nothing.
        if (zones.size() == 0) {
            animRing.postInvalidate();
            return false;
        }

        // A zone belongs to one pattern at a time: its number is removed from every list before
        // being added to the chosen one. Integer.valueOf makes remove drop that value rather than
        // the element at that index.
        for (ControlBasePatterns cbp : AppGlobal.controlBasePatternses) {
            List<Integer> zoneIds = cbp.getZonesIds();
            if (zoneIds.contains(selectedZone.getZoneNum())) {
                zoneIds.remove(Integer.valueOf(selectedZone.getZoneNum()));
            }
        }

        AppGlobal.controlBasePatternses.get(index).getZonesIds().add(selectedZone.getZoneNum());
        // Sorted so that PatZoneRing shows zone numbers in ascending order.
        Collections.sort(AppGlobal.controlBasePatternses.get(index).getZonesIds());

        // Looks up the matching BasePattern by case-insensitive name and assigns the first match.
        for (BasePattern basePattern : AppGlobal.basePatterns) {
            if (basePattern.getBaseName().equalsIgnoreCase(selectedAnim)) {
                selectedZone.setBasePat(basePattern);
                break;
            }
        }

        int cnt = 0;
        boolean isFound = false;

        for (Zone zone : zones) {
            if (zone.equals(selectedZone)) {
                isFound = true;
                break;
            } else {
                cnt++;
            }
        }

        // isFound is false when the selected zone equals no list entry, and then only selectedZone
        // changes.
        if (isFound) {
            zones.get(cnt).setBasePat(selectedZone.getBasePat());
            zones.get(cnt).setBasePatternName(selectedZone.getBasePat().getBaseName());
        }

        animRing.postInvalidate();

        patZoneRing.postInvalidate();
        slider.postInvalidate();
        setSliderHandleFromValues();

        if(AppGlobal.melmefenControllers.size() != 0) {
            sendBaseAnimation.setZones(zones);
        }

        return true;
    }

    /**
     * True when the press lies in the pattern wheel band; onScroll uses it to decide whether a
     * drag rotates the wheel.
     */
    private boolean enableAnimWheel() {
        float rad = (float) Math.sqrt(touchX * touchX + touchY * touchY);

        return rad > zoneWheelRad && rad <= wheelRadius;
    }

    /**
     * True when the press is on the slider arc: no more than sliderStrokeWid inside sliderRad, and
     * between 32° and 76°.
     */
    private boolean enableSlider() {
        boolean enable = false;

        float rad = (float) Math.sqrt(touchX * touchX + touchY * touchY);

        if (rad < (sliderRad - sliderStrokeWid) || rad > sliderRad) return enable;

        float deg = (float) (Math.atan2(touchY, touchX) * 180 / Math.PI);

        if (deg < sliderStartAng || deg > (sliderStartAng + sliderSweepAng)) {
            enable = false;
        } else {
            enable = true;
        }

        return enable;
    }

    /**
     * Polls the touch point every 50 ms while enableSliderChange stays true; onTouchEvent clears
     * the flag on the drag's up event.
     */
    private class ChangeSliderThread extends Thread {
        @Override
        public void run() {
            super.run();

            try {
                while (enableSliderChange) {
                    setSliderHandleFromTouchPoints();
                    sleep(50);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    boolean enableRotateWheel = false;

    /**
     * Polls the touch point every interval ms while enableRotateWheel stays true. It turns the
     * pattern wheel by the angle swept since onDown.
     */
    private class RotateWheelThread extends Thread {

        @Override
        public void run() {
            super.run();

            try {
                // Rotation at drag start, so each poll adds the total swept angle to it rather
                // than compounding.
                float lastRot = currPatRot;

                float newPatAng, newRot;

                while (enableRotateWheel) {
                    newPatAng = (float) Math.atan2(touchY, touchX);
                    // Swept angle in degrees since the press; onDown recorded startPatAng in
                    // radians.
                    newRot = (float) ((newPatAng - startPatAng) * 180 / Math.PI);
                    currPatRot = lastRot + newRot;

                    // Clamped between allowMaxPatRot and 0. With 10 patterns (180° sweep) the
                    // wheel turns at most -90°, bringing the last sectors into view; with 5 or
                    // fewer it cannot turn at all.
                    currPatRot = Math.max(allowMaxPatRot, currPatRot);
                    currPatRot = Math.min(0, currPatRot);

                    // Uses postInvalidate because this runs off the UI thread.
                    animRing.postInvalidate();
                    patZoneRing.postInvalidate();

                    sleep(interval);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Most negative rotation allowed, 90 - wheelSweepAng, recomputed on every press.
     */
    float allowMaxPatRot;
    float startPatAng = 0;
    /**
     * Current wheel rotation in degrees, zero or negative; read by AnimRing, PatZoneRing and the
     * pattern hit test.
     */
    float currPatRot = 0;

    private final int interval;

    /**
     * Created during field initialisation, which runs before the constructor body.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new MotionGestureListener());

    private class MotionGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {

            // touchX/touchY are already current here, because onTouchEvent sets them before
            // passing the event to the detector.
            startPatAng = (float) Math.atan2(touchY, touchX);

            // wheelSweepAng is zero until AnimRing has drawn once. That gives a limit of 90, which
            // the clamp to 0 in RotateWheelThread turns into no rotation.
            allowMaxPatRot = 90 - wheelSweepAng;

            if (enableSlider()) {
                sliderHandle.postInvalidate();
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Order of precedence for a tap: slider first, then pattern wheel, then zone circles.
            // A press that starts a drag selects nothing.
            if (!enableSlider()) {
                if (!checkForPatternSelection()) {
                    if (checkForZoneSelection()) {

                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Starts at most one polling thread per drag; the flags stay set until onTouchEvent
            // clears them on the up event.
            if (!enableRotateWheel && !enableSliderChange) {
                if (enableAnimWheel()) {
                    if (!enableRotateWheel) {
                        enableRotateWheel = true;
                        new RotateWheelThread().start();
                    }
                } else {
                    if (enableSlider() && !enableSliderChange) {
                        enableSliderChange = true;
                        new ChangeSliderThread().start();
                    }
                }
            }
            // Returning false leaves the move unhandled; onTouchEvent returns true regardless.
            return false;
        }
    }

    /**
     * Translucent white wedge at the corner with radius plusBtnBgRad, spanning the pattern sweep.
     */
    private class PlusButton extends View {
        RectF plusBtnRectF = new RectF();
        Paint plusBtnBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private PlusButton(Context context) {
            super(context);

            plusBtnBgPaint.setStyle(Paint.Style.FILL);
            plusBtnBgPaint.setColor(Color.WHITE);
            plusBtnBgPaint.setAlpha(140);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Sets the outer px/py, which onTouchEvent reads. It then flips the canvas so the
            // bottom-right corner is the origin, with x growing left and y growing up.
            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1.0f, -1.0f);

            wheelRadius = px * 0.853f;

            plusBtnRectF.set(-plusBtnBgRad,
                    -plusBtnBgRad,
                    plusBtnBgRad,
                    plusBtnBgRad);

            canvas.drawArc(plusBtnRectF, 0, wheelSweepAng, true, plusBtnBgPaint);
        }
    }

    /**
     * Zone circle sizes and the radius of the arc their centers sit on, recomputed on every
     * ZoneRing draw.
     */
    float maxZoneCircleRad, minZoneCircleRad;
    float zoneCirRingWid, zoneCirCenterRad, gradRad;

    /**
     * Draws the zone circles in the ring between plusBtnBgRad and zoneWheelRad, each with its
     * cropped picture and number. It also stores each zone's center and radius for the tap test.
     */
    private class ZoneRing extends View {

        int col = Color.parseColor("#DB3330");
        Bitmap outputBitmap, result;
        Canvas bmCan = new Canvas();
        Paint circlePaint, bitmapPaint, zoneTxtBackPaint, zoneTxtPaint;
        Paint conLinePaint, conLineBlurPaint;
        Paint zoneWheelBgPaint, unselectedZonePaintMask, redBlurBorderPaint;
        RectF zoneWheelRectF = new RectF();
        RectF zoneBackRectF = new RectF();
        Rect bounds = new Rect();
        boolean isSelectedZone = false;
        float theta;
        /**
         * These shadow the outer px/py, so this view's size does not feed onTouchEvent.
         */
        float px, py;
        float tx, ty;
        float cx, cy;
        float unitAng;
        int borderPad;
        int width, height;

        private ZoneRing(Context context) {
            super(context);

            initPaint();
        }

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
            unselectedZonePaintMask.setColor(Color.WHITE);
            unselectedZonePaintMask.setAlpha(100);

            // Software layer so that the blur mask filters on the red glow are drawn.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1.0f, -1.0f);

            wheelRadius = px * 0.853f;

            if (AppGlobal.melmefenControllers.size() > 1) {
                // Uses smaller numbers when the circles shrink for more than one controller.
                zoneTxtPaint.setTextSize(zoneTxtSize / 1.7f);
            } else {
                zoneTxtPaint.setTextSize(zoneTxtSize);
            }

            zoneWheelRectF.set(-zoneWheelRad,
                    -zoneWheelRad,
                    zoneWheelRad,
                    zoneWheelRad);

            canvas.drawArc(zoneWheelRectF, 0, wheelSweepAng, true, zoneWheelBgPaint);

            int totalConnectedController = AppGlobal.melmefenControllers.size();

            zoneCirRingWid = zoneWheelRad - plusBtnBgRad;
            // Each circle's diameter is 60% of the ring width, divided by the controller count (at
            // least 1). A ring 100 px wide gives radius 30 with one controller and 15 with two.
            maxZoneCircleRad = (zoneWheelRad - plusBtnBgRad) * 0.6f / 2 / (totalConnectedController == 0 ? 1 : totalConnectedController);
            minZoneCircleRad = maxZoneCircleRad / 4;

            zoneCirCenterRad = plusBtnBgRad + zoneCirRingWid / 2;
            gradRad = maxZoneCircleRad;

            if (zones.size() != 0) {
                // Zones are spread evenly over the quarter with a half-step offset; three zones
                // sit at 15°, 45° and 75°.
                unitAng = (float) (Math.PI / 2 / zones.size());
                theta = unitAng / 2;

                for (int i = 0; i < zones.size(); i++) {
                    bitmapPaint.setShader(null);

                    Zone z = zones.get(i);

                    cx = (float) (Math.cos(theta) * zoneCirCenterRad);
                    cy = (float) (Math.sin(theta) * zoneCirCenterRad);
                    // Stored in the same flipped, corner-based frame as touchX/touchY, so
                    // checkForZoneSelection compares them directly. Zones cannot be hit by a tap
                    // until this view has drawn.
                    z.setCenter(new PointF(cx, cy));
                    z.setRadius(maxZoneCircleRad);
                    isSelectedZone = z.equals(selectedZone);

                    if (isSelectedZone) {
                        canvas.drawCircle(cx, cy, gradRad, redBlurBorderPaint);
                    }

                    if (isSelectedZone) {
                        circlePaint.setAlpha(255);
                    } else {
                        circlePaint.setAlpha(100);
                    }
                    canvas.drawCircle(cx, cy, maxZoneCircleRad, circlePaint);

                    width = (int) (maxZoneCircleRad * 2) - borderPad;
                    height = (int) (maxZoneCircleRad * 2) - borderPad;
                    // Three zones per connected controller show their picture; with one
                    // controller, the first three zones use getZoneBitmap and the rest use
                    // icon_disconnected.
                    outputBitmap = Bitmap.createScaledBitmap(
                            i < AppGlobal.melmefenControllers.size() * 3 ? xkgUtil.getZoneBitmap(z.getZonePicPath(), icon_connected, contentResolver) : icon_disconnected,
                            width,
                            height,
                            true);

                    //Draw bitmap with cropped circular path 1st
                    result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    // Crops the picture to a circle by drawing a shader-filled circle into a
                    // cleared bitmap that bmCan reuses.
                    BitmapShader shader = new BitmapShader(outputBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    bitmapPaint.setShader(shader);

                    bmCan.setBitmap(result);
                    bmCan.drawColor(0, PorterDuff.Mode.CLEAR);
                    bmCan.drawCircle(width / 2, height / 2, Math.min(width, height / 2), bitmapPaint);

                    canvas.save();
                    // Rotated 180° around the center to undo the canvas flip, so the picture is
                    // upright.
                    canvas.rotate(180, cx, cy);
                    canvas.drawBitmap(result,
                            cx - outputBitmap.getWidth() / 2,
                            cy - outputBitmap.getHeight() / 2, bitmapPaint);
                    canvas.restore();

                    zoneBackRectF.set(cx - maxZoneCircleRad,
                            cy - maxZoneCircleRad,
                            cx + maxZoneCircleRad,
                            cy + maxZoneCircleRad);

                    // Filled segment from 220° to 320° on the circle's edge, forming the white tab
                    // behind the number drawn at cy - maxZoneCircleRad.
                    canvas.drawArc(zoneBackRectF, 220, 100, false, zoneTxtBackPaint);

                    tx = cx;
                    ty = cy - maxZoneCircleRad;

                    String text = "" + z.getZoneNum();
                    zoneTxtPaint.getTextBounds(text, 0, text.length(), bounds);

                    canvas.save();
                    canvas.rotate(180, tx, ty);
                    canvas.drawText(text, tx - bounds.width() * 0.5f, ty - bounds.height() * 0.35f, zoneTxtPaint);
                    canvas.restore();

                    // Unselected circles get a translucent white wash over the picture and label.
                    if (!isSelectedZone)
                        canvas.drawCircle(cx, cy, maxZoneCircleRad, unselectedZonePaintMask);

                    theta += unitAng;
                }
            }
        }
    }

    float px, py;
    float x, y;

    ControlBasePatterns controlBasePatterns;

    /**
     * Draws, inside each pattern's sector, a small numbered ring for every zone assigned to that
     * pattern. The rings turn with the wheel, and all but the selected zone are faded.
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

            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1.0f, -1.0f);

            // Same rotation as AnimRing, so the rings stay on their sectors while the wheel turns.
            zoneMatrix.reset();
            zoneMatrix.postRotate(currPatRot, 0, 0);
            canvas.concat(zoneMatrix);

            theta = ang / 2 ;

            // Works out to 2*(zoneCirRad + animZoneringStr)/radLineRad radians, a step that places
            // neighbouring rings roughly one ring diameter apart. E.g. ring radius 10, stroke 2
            // and radLineRad 240 give 0.1 rad.
            float tempTheta = (zoneCirRad + animZoneringStr) * ang / (float) (radLineRad * Math.PI * 18 / 360);

            float newTheta;
            int cnt;

            for (ControlBasePatterns cbp : AppGlobal.controlBasePatternses) {
                cnt = 0;

                // Moves the first ring back from the sector center by half the ring count in
                // steps; four rings start two steps back.
                newTheta = theta - (cbp.getZonesIds().size() / 2f * tempTheta);

                for (Integer zoneId : cbp.getZonesIds()) {
                    float x = (float) (Math.cos(cnt * tempTheta + newTheta) * zoneRad);
                    float y = (float) (Math.sin(cnt * tempTheta + newTheta) * zoneRad);

                    if (selectedZone != null) {
                        // Alpha is left unchanged when nothing is selected.
                        zoneRingPaint.setAlpha(zoneId == selectedZone.getZoneNum() ? 255 : 56);
                    }

                    canvas.drawCircle(x, y, zoneCirRad, zoneRingPaint);

                    String str = "" + zoneId;
                    zoneTxtPaint.getTextBounds(str, 0, str.length(), txtBound);

                    zoneTxtRad = zoneRad;

                    if (selectedZone != null) {
                        zoneTxtPaint.setAlpha(zoneId == selectedZone.getZoneNum() ? 255 : 56);
                    }

                    canvas.save();
                    // Undoes the flip and the wheel rotation so numbers read upright.
                    canvas.rotate(180f - currPatRot, x, y);
                    canvas.drawText(str, x - txtBound.width() / 2, y + txtBound.height() / 2, zoneTxtPaint);
                    canvas.restore();

                    cnt++;
                }

                // Advances to the next pattern's sector center, 18° further on.
                theta += ang;
            }
        }
    }

    /**
     * Draws the pattern wheel, rotated by currPatRot: dark background, sector dividers, a name
     * band with the selected sector highlighted, and each pattern's icon.
     */
    private class AnimRing extends View {

        Paint wheelBgPaint, sectorLinePaint, selectedLblBackPaint, animPatWheelBgPaint, animTxtPaint;
        Paint patternBitmapPaint, animNmBitmapPaint;
        Paint redLinePaint, zoneRingPaint, zoneTxtPaint;

        float[] startXPoints, startYPoints, endXPoints, endYPoints;

        boolean isValLoaded = false;

        private AnimRing(Context context) {
            super(context);

            initValues();
            initPaint();
        }

        /**
         * Reads these dimens through TypedValue.getFloat, so they are expected to be stored as
         * plain floats.
         */
        private void initValues() {
            TypedValue typedValue = new TypedValue();

            getResources().getValue(R.dimen.anim_txt_pad, typedValue, true);
            animTxtPad = typedValue.getFloat();

            getResources().getValue(R.dimen.sector_line_top_pad, typedValue, true);
            sectorLineTopPad = typedValue.getFloat();

            getResources().getValue(R.dimen.red_line_stroke_width, typedValue, true);
            redLineStrWid = typedValue.getFloat();

            getResources().getValue(R.dimen.sec_line_stroke_width, typedValue, true);
            secLineStrWid = typedValue.getFloat();

            animTxtSize = getResources().getInteger(R.integer.anim_txt_size);
            animNmTxtSize = getResources().getInteger(R.integer.anim_nm_txt_size);
            zoneCirRad = getResources().getInteger(R.integer.anim_zone_cir_rad);
            animZoneringStr = getResources().getInteger(R.integer.anim_zone_ring_str);
        }

        private void initPaint() {
            wheelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelBgPaint.setStyle(Paint.Style.FILL);
            wheelBgPaint.setColor(Color.parseColor("#232323"));

            sectorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sectorLinePaint.setStyle(Paint.Style.STROKE);
            sectorLinePaint.setColor(Color.parseColor("#6F6F6F"));
            sectorLinePaint.setStrokeWidth(secLineStrWid);

            selectedLblBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            selectedLblBackPaint.setColor(Color.parseColor("#FF2900"));
            selectedLblBackPaint.setStyle(Paint.Style.STROKE);

            animPatWheelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            animPatWheelBgPaint.setStyle(Paint.Style.FILL);
            animPatWheelBgPaint.setColor(Color.WHITE);
            animPatWheelBgPaint.setAlpha(56);

            redLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            redLinePaint.setStyle(Paint.Style.STROKE);
            redLinePaint.setColor(Color.parseColor("#FF2900"));
            redLinePaint.setStrokeWidth(redLineStrWid);

            patternBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            animNmBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            zoneRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneRingPaint.setStyle(Paint.Style.STROKE);
            zoneRingPaint.setStrokeWidth(animZoneringStr);
            zoneRingPaint.setColor(Color.WHITE);

            zoneTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            zoneTxtPaint.setColor(Color.WHITE);
            zoneTxtPaint.setTextSize(animTxtSize);

            animTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            animTxtPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/air_mitalic_2.ttf"));
            animTxtPaint.setColor(Color.WHITE);
            animTxtPaint.setTextSize(animNmTxtSize);

            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1.0f, -1.0f);

            animMatrix.reset();
            animMatrix.postRotate(currPatRot, 0, 0);
            canvas.concat(animMatrix);

            // Geometry is worked out once, on the first draw, and then reused. Most other views
            // and the touch tests read these fields, so they stay zero until this view has drawn.
            if (!isValLoaded) {
                wheelSweepAng = AppGlobal.controlBasePatternses.size() * 18;

                wheelRadius = px * 0.853f;
                sectorLineStartRad = wheelRadius - sectorLineTopPad;

                // The name band's height comes from the first pattern's name, and every inner
                // radius follows from it.
                String str = AppGlobal.controlBasePatternses.get(0).getName();
                animTxtPaint.getTextBounds(str, 0, str.length(), txtBound);

                // E.g. wheelRadius 300, animTxtPad 10 and text 20 px high give animPatRad 260,
                // names centered at 280, zoneWheelRad 171.6 and plusBtnBgRad 85.8.
                animPatRad = wheelRadius - animTxtPad * 2 - txtBound.height();
                radLineRad = animPatRad;
                animTxtRad = wheelRadius - (wheelRadius - radLineRad) / 2;

                zoneWheelRad = radLineRad * 0.66f;
                plusBtnBgRad = radLineRad * 0.33f;

                // Centers for PatZoneRing's rings, inside the red line by a ring radius plus 10
                // px.
                zoneRad = radLineRad - zoneCirRad - 10;

                int cnt = 0;

                for (ControlBasePatterns controlBasePattern : AppGlobal.controlBasePatternses) {
                    bitHeight[cnt] = controlBasePattern.getPatBitmap().getHeight();
                    bitWid[cnt] = controlBasePattern.getPatBitmap().getWidth();
                    cnt++;
                }

                wheelBgRectF.set(-wheelRadius,
                        -wheelRadius,
                        wheelRadius,
                        wheelRadius);

                unitRad = (float) (Math.PI / 10);
                totalRad = unitRad * AppGlobal.controlBasePatternses.size();
                ang = unitRad;

                int index = 0;

                // One slot per pattern; the loop fills one slot per divider between sectors, so 10
                // patterns give 9 lines at 18° to 162°.
                int size = (int) (Math.ceil(totalRad / ang));

                startXPoints = new float[size];
                startYPoints = new float[size];
                endXPoints = new float[size];
                endYPoints = new float[size];

                for (float theta = ang; theta < totalRad; theta += ang, index++) {
                    startXPoints[index] = (float) (Math.cos(theta) * sectorLineStartRad);
                    startYPoints[index] = (float) (Math.sin(theta) * sectorLineStartRad);

                    endXPoints[index] = (float) (Math.cos(theta) * zoneWheelRad);
                    endYPoints[index] = (float) (Math.sin(theta) * zoneWheelRad);
                }

                animPatWheelRectF.set(-animPatRad,
                        -animPatRad,
                        animPatRad,
                        animPatRad);

                redLineRectF.set(-radLineRad,
                        -radLineRad,
                        radLineRad,
                        radLineRad);
            }

            // drawArc takes degrees while the divider angles are in radians; both mean 18° per
            // pattern.
            canvas.drawArc(wheelBgRectF, 0, wheelSweepAng, true, wheelBgPaint);

            int index = 0;

            for (float theta = ang; theta < totalRad; theta += ang, index++) {
                sectorLinePath.moveTo(startXPoints[index], startYPoints[index]);
                sectorLinePath.lineTo(endXPoints[index], endYPoints[index]);
                sectorLinePath.close();

                canvas.drawPath(sectorLinePath, sectorLinePaint);
            }

            canvas.drawArc(animPatWheelRectF, 0, wheelSweepAng, true, animPatWheelBgPaint);
            // Red arc at radLineRad separating the name band from the icon area.
            canvas.drawArc(redLineRectF, 0, wheelSweepAng, false, redLinePaint);

            theta = ang / 2;

            for (int i = 0; i < AppGlobal.controlBasePatternses.size(); i++) {
                ControlBasePatterns controlBasePattern = AppGlobal.controlBasePatternses.get(i);

                String str = controlBasePattern.getName();
                animTxtPaint.getTextBounds(str, 0, str.length(), txtBound);

                // Highlights the selected sector with a stroked arc as wide as the name band and
                // centered in it, covering that sector's 18°.
                if(selectedAnim.equalsIgnoreCase(controlBasePattern.getBaseName())) {
                    strokeWid = wheelRadius - radLineRad;
                    backRad = wheelRadius - strokeWid / 2;
                    selectedLblBackPaint.setStrokeWidth(strokeWid);
                    selectedLblBgRectF.set(-backRad,
                            -backRad,
                            backRad,
                            backRad);

                    canvas.drawArc(selectedLblBgRectF, i * wheelSweepAng / AppGlobal.controlBasePatternses.size(), 18, false, selectedLblBackPaint);
                }

                x = (float) (Math.cos(theta) * animTxtRad);
                y = (float) (Math.sin(theta) * animTxtRad);

                canvas.save();

                // Turns the text tangent to the wheel: 90° plus the label's polar angle.
                canvas.rotate(90 + (float) (Math.atan2(y, x) * 180 / Math.PI), x, y);

                animTxtPaint.setAlpha(selectedAnim.equalsIgnoreCase(controlBasePattern.getBaseName()) ? 255 : 56);
                canvas.drawText(str, x - txtBound.width() / 2, y + txtBound.height() / 2, animTxtPaint);

                canvas.restore();

                // Icons sit midway between zoneWheelRad and animPatRad.
                bitmapRad = zoneWheelRad + (animPatRad - zoneWheelRad) / 2;
                x = (float) (Math.cos(theta) * bitmapRad);
                y = (float) (Math.sin(theta) * bitmapRad);

                canvas.save();

                canvas.rotate(180f - currPatRot, x, y);
                patternBitmapPaint.setAlpha(selectedAnim.equalsIgnoreCase(controlBasePattern.getBaseName()) ? 255 : 56);
                canvas.drawBitmap(controlBasePattern.getPatBitmap(), x - bitWid[i] / 2, y - bitHeight[i] / 2, patternBitmapPaint);

                canvas.restore();
                theta += ang;
            }

            // Set after the first full draw so later draws skip the geometry block.
            isValLoaded = true;
        }
    }

    /**
     * White dot with a radius of half the slider stroke, drawn at the snapped stop position.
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

            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1.0f, -1.0f);

            canvas.drawCircle(sliderHandleX, sliderHandleY, sliderHandleRad, circlePaint);
        }
    }

    /**
     * Draws the slider track outside the wheel at sliderRad, with five stop dots and an icon at
     * each end.
     */
    private class Slider extends View {

        Paint sliderPaint, dotPaint;
        RectF sliderRectF = new RectF();

        private Slider(Context context) {
            super(context);

            // Resource sizes are read first because the paint below uses sliderStrokeWid.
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
            // Integer division: a stroke of 25 gives a radius of 12.
            sliderHandleRad = sliderStrokeWid / 2;
        }

        float cx, cy;
        float theta;
        float x, y;
        int dotCirRad;

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            px = getWidth();
            py = getHeight();
            canvas.translate(px, py);
            canvas.scale(-1.0f, -1.0f);

            wheelRadius = px * 0.853f;
            // The track sits sliderWheelPlus beyond the wheel edge. This is the only place
            // sliderRad is set, so the handle position and the slider hit test depend on this
            // draw.
            sliderRad = wheelRadius + sliderWheelPlus;

            sliderRectF.set(-sliderRad,
                    -sliderRad,
                    sliderRad,
                    sliderRad);

            canvas.drawArc(sliderRectF, sliderStartAng, sliderSweepAng, false, sliderPaint);

            // Speed icons for animated patterns; brightness icons for SOLID_ON or when no zone is
            // selected.
            if(selectedZone != null && !selectedZone.getBasePat().getBaseName().equals(BasePatternConst.SOLID_ON)) {
                sliderBigImg = speed;
                sliderSmallImg = slow;
            } else {
                sliderBigImg = brightFull;
                sliderSmallImg = brightNo;
            }

            deg = sliderStartAng;

            // Dots at the same five stops that getSliderHandleAngle snaps to.
            for (int i = 0; i < 5; i++, deg += diff) {
                theta = (float) (Math.PI / 2 * deg / 90);

                cx = (float) (Math.cos(theta) * sliderRad);
                cy = (float) (Math.sin(theta) * sliderRad);

                canvas.drawCircle(cx, cy, dotCirRad, dotPaint);
            }

            x = (float) (Math.cos((Math.PI / 2 * sliderStartAng / 90)) * sliderRad);
            y = (float) (Math.sin((Math.PI / 2 * sliderStartAng / 90)) * sliderRad);

            canvas.save();
            canvas.rotate(180, x, y);
            // Rotated 180° around the arc end to undo the flip; the offsets place the icon beside
            // the track's low end.
            canvas.drawBitmap(sliderSmallImg, x - sliderSmallImg.getWidth(), y + sliderSmallImg.getHeight(), null);
            canvas.restore();

            float speedAng = sliderStartAng + sliderSweepAng;

            x = (float) (Math.cos((Math.PI / 2 * speedAng / 90)) * sliderRad);
            y = (float) (Math.sin((Math.PI / 2 * speedAng / 90)) * sliderRad);

            canvas.save();
            canvas.rotate(180, x, y);
            canvas.drawBitmap(sliderBigImg, x + sliderBigImg.getWidth(), y - (sliderBigImg.getHeight() / 1.5f), null);
            canvas.restore();
        }
    }
}
