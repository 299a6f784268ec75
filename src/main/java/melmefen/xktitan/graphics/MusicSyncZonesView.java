/*
 * Shows music-sync zones as picture circles fanned along a quarter arc around the bottom-right
 * corner, with a close button, and toggles a zone's music state when it is tapped. The outer view
 * group holds the state. Its inner SyncZones child creates the paints and, in onDraw, writes px,
 * py, zoneRad, closeButtonCenter and zoneCenters, which onTouchEvent reads to hit-test a touch, so
 * a draw pass has to happen before touches are handled. A tap on a zone moves it between
 * AppGlobal.musicOffZones and musicOnZones, hands the off list to SendBaseAnimation and redraws
 * the child. updateView must follow any change to AppGlobal.musicSyncZonesForView so the sort
 * order and the bitmap cache match it.
 */
package melmefen.xktitan.graphics;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.R;
import melmefen.xktitan.controller_command_manager.SendBaseAnimation;
import melmefen.xktitan.controller_command_manager.StopAnimation;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.music.MusicSyncZonesDialog;
import melmefen.xktitan.util.XKGUtil;
import melmefen.xktitan.util.ZoneComparator;

public class MusicSyncZonesView extends BaseViewGroup {

    Paint circlePaint, zoneTxtBackPaint, zoneTxtPaint, bitmapPaint, unselectedZonePaintMask;
    /**
     * Per-index cache of zone pictures, aligned with the sorted musicSyncZonesForView; its length
     * must equal that list's size, and it is reallocated empty whenever the list is re-sorted,
     * since an index may then point at a different zone.
     */
    Bitmap[] zonesScaledBitmaps = null;
    XKGUtil xkgUtil = null;
    ContentResolver contentResolver = null;
    /**
     * Canvas-space centers written by SyncZones.onDraw in list order, so index i lines up with
     * musicSyncZonesForView.get(i) for the hit test.
     */
    List<PointF> zoneCenters = new ArrayList<>();
    /**
     * Decoded once per view and passed along with each zone's picture path when a zone bitmap is
     * built.
     */
    Bitmap icon_connected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_connected);
    int totalZones = 0;
    PointF center = new PointF();
    Canvas bmCan = new Canvas();
    /**
     * px and py hold the child's size from the last draw and drive the touch mirroring; zoneRad is
     * the drawn circle radius, shared with the hit test.
     */
    float px, py, centerAng, unitAngDiff, startAng, theta, zoneRad, zoneCenterRad, tx, ty, touchX, touchY;
    RectF zoneBackRectF = new RectF();
    Bitmap outputBitmap, result;
    int zoneTxtSize, bw, bh;
    Rect bounds = new Rect();
    Path path = new Path();
    SendBaseAnimation sendBaseAnimation;
    StopAnimation stopAnimation;

    MusicSyncZonesDialog musicSyncZones;

    /**
     * Null until the child's first draw sets it.
     */
    private PointF closeButtonCenter;
    float closeCircleRad;
    Paint closeCirclePaint, closeButtonPaint;

    SyncZones syncZones;

    public MusicSyncZonesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        zonesScaledBitmaps = new Bitmap[AppGlobal.musicSyncZonesForView.size()];
        // Sorting here and in updateView fixes the order used for both the layout angles and the
        // bitmap cache indices.
        Collections.sort(AppGlobal.musicSyncZonesForView, new ZoneComparator());
        xkgUtil = new XKGUtil(context);
        contentResolver = context.getContentResolver();
        sendBaseAnimation = new SendBaseAnimation();
        stopAnimation = new StopAnimation();
        // The child's constructor also sets the outer paints, zoneRad and closeCircleRad.
        syncZones = new SyncZones(context);
        addView(syncZones);
    }

    public void setInstance(MusicSyncZonesDialog musicSyncZones) {
        this.musicSyncZones = musicSyncZones;
    }

    public void updateView() {
        // Reallocating the cache drops every cached picture, so the next draw reloads them in the
        // new sorted order.
        zonesScaledBitmaps = new Bitmap[AppGlobal.musicSyncZonesForView.size()];
        Collections.sort(AppGlobal.musicSyncZonesForView, new ZoneComparator());
        postInvalidate();
        // The zones are drawn, and zoneCenters rebuilt, by the child view
        syncZones.postInvalidate();
    }

    /**
     * Toggles the first zone whose hit box contains the touch; zones are checked in sorted order
     * and the loop stops at the first match, so where boxes overlap the earlier zone wins.
     */
    private void checkForZoneSelection() {
        for (int i = 0; i < AppGlobal.musicSyncZonesForView.size(); i++) {
            if (isInZoneCircle(zoneCenters.get(i))) {
                Zone zone = AppGlobal.musicSyncZonesForView.get(i);
                // A zone that is off is switched on and its animation stopped; any other zone is
                // switched off.
                if (AppGlobal.musicOffZones.contains(zone)) {
                    stopAnimation.stopAnimation(zone);
                    AppGlobal.musicOffZones.remove(zone);
                    AppGlobal.musicOnZones.add(zone);
                } else {
                    AppGlobal.musicOffZones.add(zone);
                    AppGlobal.musicOnZones.remove(zone);
                }
                // The whole current off list, not just the tapped zone, is passed on after each
                // toggle.
                sendBaseAnimation.setZones(AppGlobal.musicOffZones);
                syncZones.postInvalidate();
                break;
            }
        }
    }

    /**
     * Tests an axis-aligned square of side 2 * zoneRad, not the true circle: with zoneRad 40, a
     * touch offset by (30, 30) counts as inside although it lies about 42.4 from the center.
     */
    private boolean isInZoneCircle(PointF p) {
        boolean isInCircle = true;
        float dx, dy;
        dx = Math.abs(touchX - p.x);
        dy = Math.abs(touchY - p.y);
        if (dx > zoneRad || dy > zoneRad) isInCircle = false;
        return isInCircle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // Touch coordinates are mirrored to match the flipped drawing canvas
        touchX = Math.abs(px - event.getX());
        touchY = Math.abs(py - event.getY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (closeButtonPressed()) {
                    musicSyncZones.close();
                    // Returning false on ACTION_DOWN means the view receives no further events of
                    // this gesture.
                    result = false;
                    break;
                } else {
                    // There is no break here, so after the zone check control falls through to
                    // default and the base class decides the return value.
                    checkForZoneSelection();
                }
            default:
                result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Same square test as isInZoneCircle, against the close button drawn by the child.
     */
    private boolean closeButtonPressed() {
        boolean isInCircle = true;
        float dx, dy;
        dx = Math.abs(touchX - closeButtonCenter.x);
        dy = Math.abs(touchY - closeButtonCenter.y);
        if (dx > closeCircleRad || dy > closeCircleRad) isInCircle = false;
        return isInCircle;
    }

    private class SyncZones extends View {

        public SyncZones(Context context) {
            super(context);
            zoneTxtSize = getResources().getInteger(R.integer.zone_txt_size);
            zoneRad = getResources().getInteger(R.integer.zone_cir_rad);
            // Computed once from the unscaled zone radius, so the close button keeps its size when
            // zoneRad is later enlarged for few zones.
            closeCircleRad = (zoneRad / 1.5f);
            closeCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            closeCirclePaint.setColor(Color.parseColor("#4DFFFFFF"));
            closeCirclePaint.setStyle(Paint.Style.FILL);

            closeButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            closeButtonPaint.setColor(Color.WHITE);
            closeButtonPaint.setStyle(Paint.Style.STROKE);
            closeButtonPaint.setStrokeCap(Paint.Cap.ROUND);
            closeButtonPaint.setStrokeWidth(6);

            circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(Color.WHITE);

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
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            px = getWidth();
            py = getHeight();
            // Flip the canvas so the origin sits at the bottom-right corner
            canvas.translate(px, py);
            canvas.scale(-1, -1);
            // At (4r, 4r) on the flipped canvas the button sits that far up and left of the
            // bottom-right corner; it is rebuilt on each draw and read by closeButtonPressed.
            closeButtonCenter = new PointF((closeCircleRad) * 4, (closeCircleRad) * 4);
            canvas.drawCircle(closeButtonCenter.x, closeButtonCenter.y, closeCircleRad, closeCirclePaint);
            float crossX1 = closeButtonCenter.x - (closeCircleRad / 2);
            float crossX2 = closeButtonCenter.x + (closeCircleRad / 2);
            float crossY1 = closeButtonCenter.y - (closeCircleRad / 2);
            float crossY2 = closeButtonCenter.y + (closeCircleRad / 2);
            canvas.save();
            // The cross is two perpendicular strokes of length closeCircleRad, turned 45 degrees
            // into an X.
            canvas.rotate(45, closeButtonCenter.x, closeButtonCenter.y);
            path.reset();
            path.moveTo(crossX1, closeButtonCenter.y);
            path.lineTo(crossX2, closeButtonCenter.y);
            canvas.drawPath(path, closeButtonPaint);
            path.reset();
            path.moveTo(closeButtonCenter.x, crossY1);
            path.lineTo(closeButtonCenter.x, crossY2);
            canvas.drawPath(path, closeButtonPaint);
            canvas.restore();
            totalZones = AppGlobal.musicSyncZonesForView.size();
            if (totalZones != 0) {
                // Zone centers lie on an arc of radius 0.8 times the width around the flipped
                // origin.
                zoneCenterRad = (px) * 0.80f;
                // The quarter circle is cut into totalZones + 1 equal steps so the zones are
                // evenly spaced and stay off both axes.
                unitAngDiff = (float) ((Math.PI / 2) / (totalZones + 1));
                centerAng = (float) (Math.PI / 4);
                // Both branches center the fan on 45 degrees: 2 zones give 30 degree steps and
                // start at 45 - 30 + 15 = 30, placing them at 30 and 60; 3 zones give 22.5 degree
                // steps and start at 45 - 22.5 = 22.5, placing them at 22.5, 45 and 67.5.
                if ((totalZones % 2) == 0)
                    startAng = centerAng - (unitAngDiff * totalZones / 2) + (unitAngDiff / 2);
                else startAng = centerAng - (unitAngDiff * (float) Math.floor(totalZones / 2f));
                theta = startAng;
                zoneCenters.clear();
                // zoneRad is reset from the resource on each draw before scaling, so the 1.5
                // factor does not compound; 3 or fewer zones are drawn 1.5 times larger.
                zoneRad = getResources().getInteger(R.integer.zone_cir_rad);
                zoneRad = totalZones <= 3 ? zoneRad * 1.5f : zoneRad;
                int i = 0;
                for (final Zone zone : AppGlobal.musicSyncZonesForView) {
                    center.x = (float) (Math.cos(theta) * zoneCenterRad);
                    center.y = (float) (Math.sin(theta) * zoneCenterRad);
                    canvas.drawCircle(center.x, center.y, zoneRad, circlePaint);
                    // The picture spans 95 percent of the circle's diameter; zoneRad 60 gives a
                    // 114 by 114 bitmap.
                    bw = (int) (zoneRad * 2 * 0.95f);
                    bh = (int) (zoneRad * 2 * 0.95f);
                    // A missing cache entry is loaded once and reused on later draws until
                    // updateView clears the array.
                    if (zonesScaledBitmaps[i] == null) {
                        outputBitmap = xkgUtil.getScaledZoneBitmapWithGivenSize(zone.getZonePicPath(), icon_connected, contentResolver, bw);
                        zonesScaledBitmaps[i] = outputBitmap;
                    } else outputBitmap = zonesScaledBitmaps[i];
                    // A fresh bitmap is allocated for every zone on every draw.
                    result = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                    BitmapShader shader = new BitmapShader(outputBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    bitmapPaint.setShader(shader);
                    bmCan.setBitmap(result);
                    bmCan.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // The shader paints the picture only inside this circle, cropping it round;
                    // with bw = bh = 114 the radius min(114, 57) is 57, which exactly fills the
                    // bitmap.
                    bmCan.drawCircle(bw / 2, bh / 2, Math.min(bw, bh / 2), bitmapPaint);
                    canvas.save();
                    // Rotating 180 degrees about the center cancels the canvas flip, so the
                    // picture appears upright.
                    canvas.rotate(180, center.x, center.y);
                    canvas.drawBitmap(result, center.x - (float) (outputBitmap.getWidth() / 2), center.y - (float) (outputBitmap.getHeight() / 2), bitmapPaint);
                    canvas.restore();
                    zoneBackRectF.set(center.x - zoneRad, center.y - zoneRad, center.x + zoneRad, center.y + zoneRad);
                    // With fill style and useCenter false this fills the segment cut off by the
                    // chord from 220 to 320 degrees; it is centered on 270, the circle's top in
                    // canvas space and so its bottom on screen, and forms the white label band.
                    canvas.drawArc(zoneBackRectF, 220, 100, false, zoneTxtBackPaint);
                    tx = center.x;
                    ty = center.y - zoneRad;
                    String msg = "" + zone.getZoneNum();
                    zoneTxtPaint.getTextBounds(msg, 0, msg.length(), bounds);
                    canvas.save();
                    canvas.rotate(180, tx, ty);
                    // After the 180 degree turn about (tx, ty) the baseline lands inside the
                    // circle, raised by half the text height for the larger circles of 3 or fewer
                    // zones or by 0.2 of it otherwise, and the number is centered horizontally on
                    // the zone.
                    canvas.drawText(msg, tx - (bounds.width() * 0.5f), ty - ((totalZones <= 3 ? 0.5f : 0.2f) * bounds.height()), zoneTxtPaint);
                    canvas.restore();
                    // Zones in musicOffZones get a translucent white overlay at alpha 100, which
                    // dims them.
                    if (AppGlobal.musicOffZones.contains(zone))
                        canvas.drawCircle(center.x, center.y, zoneRad, unselectedZonePaintMask);
                    // Centers are stored in list order, matching the indices checkForZoneSelection
                    // uses.
                    zoneCenters.add(new PointF(center.x, center.y));
                    theta = theta + unitAngDiff;
                    i++;
                }
            }
        }
    }
}
