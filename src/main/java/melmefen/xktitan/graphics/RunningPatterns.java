/*
 * Draws a horizontal strip with one equal-width segment per zone read from XkTitanDB, sorted with
 * ZoneComparator, and opens a device editor when a zone's circle is tapped. The constructor loads
 * the zones and builds the paints. onDraw rebuilds every segment on each frame, filling two
 * per-index bitmap caches as needed and recording each circle center in zoneCenters. onTouchEvent
 * hit-tests against those centers and the circle size from the last draw, so a tap resolves only
 * after a frame has been drawn and setInstance has supplied the Control.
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
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.R;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.tabs.Control;
import melmefen.xktitan.util.XKGUtil;
import melmefen.xktitan.util.ZoneComparator;

public class RunningPatterns extends View{
	int txtSize;
	int borderH;
	int w,h,width,height;
	
	Context context;
	
	Bitmap icon_connected = null;
	Bitmap icon_not_connected = null;
	Bitmap blur_icon_connected = null;
	Bitmap blur_icon_not_connected = null;
	
	ContentResolver contentResolver = null;
	
	/**
	 * bitmaps and blurBitmaps cache the round icon and the blurred background per zone index;
	 * updateView reallocates them, so every image is loaded again on the next draw.
	 */
	Bitmap bm, result, dispIcon, bitmaps[] = null, blurBitmaps[] = null;
	Paint borderPaint, blurredPaint, blackOverLayPaint, zoneImgBackPaint, bitmapPaint, zoneNamePaint, zoneTxtBackPaint, zoneTxtPaint, unselectedZonePaintMask, zoneOffPaint;
	Path borderPath= new Path();
	Rect bounds = new Rect();
	RenderScript renderScript;
	ScriptIntrinsicBlur theIntrinsic;
	Allocation tmpIn,tmpOut;
	RectF blOvRectF= new RectF(), zoneBackRectF = new RectF();
	Canvas bmCan = new Canvas();
	/**
	 * Filled by onDraw in the same order as zones, so entry i is the circle center of zones.get(i)
	 * for touch hit-testing.
	 */
	List<PointF> zoneCenters = new ArrayList<PointF>();
	
	XKGUtil xkgUtil;
	XkTitanDB db;
	Control control;
	
	List<Zone> zones = new ArrayList<Zone>();
	
	public RunningPatterns(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		xkgUtil = new XKGUtil(context);
		db = new XkTitanDB(context);	
		zones = db.getZones();
		bitmaps = new Bitmap[zones.size()];
		blurBitmaps = new Bitmap[zones.size()];
		Collections.sort(zones, new ZoneComparator());
		// Must run before zoneNamePaint.setTextSize below, which reads txtSize.
		initValues();
		icon_not_connected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_not_con_nected);
		icon_connected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_connected);
		blur_icon_not_connected = BitmapFactory.decodeResource(getResources(), R.drawable.blur_icon_not_con_nected);
		blur_icon_connected = BitmapFactory.decodeResource(getResources(), R.drawable.blur_icon_connected);
			contentResolver = context.getContentResolver();
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.FILL);
			borderPaint.setColor(Color.WHITE);
			blurredPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			blurredPaint.setColor(Color.BLACK);
			blackOverLayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			blackOverLayPaint.setStyle(Paint.Style.FILL);
			blackOverLayPaint.setColor(Color.argb(180, 0, 0, 0));
			zoneImgBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			zoneImgBackPaint.setStyle(Paint.Style.FILL);
			zoneImgBackPaint.setColor(Color.WHITE);
			zoneNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			zoneNamePaint.setColor(Color.WHITE);
			zoneNamePaint.setTextSize(txtSize);
			zoneOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			zoneOffPaint.setStyle(Paint.Style.FILL);
			zoneOffPaint.setColor(Color.BLACK);
			zoneOffPaint.setAlpha(153);
			bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setDither(true);

			zoneTxtBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			zoneTxtBackPaint.setStyle(Paint.Style.FILL);
			zoneTxtBackPaint.setColor(Color.WHITE);
			
			zoneTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			zoneTxtPaint.setColor(Color.BLACK);
			zoneTxtPaint.setTextSize(getResources().getInteger(R.integer.top_bar_zone_txt_size));
			
			unselectedZonePaintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
			unselectedZonePaintMask.setStyle(Paint.Style.FILL);
			unselectedZonePaintMask.setColor(Color.BLACK);
			unselectedZonePaintMask.setAlpha(102);
			
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public void setInstance(Control control){
		this.control = control;
	}
	
	/**
	 * Reloads and re-sorts the zones and drops both bitmap caches, so icons and blurs are fetched
	 * again on the next draw.
	 */
	public void updateView(){
		zones = db.getZones();
		bitmaps = new Bitmap[zones.size()];
		blurBitmaps = new Bitmap[zones.size()];
		Collections.sort(zones, new ZoneComparator());
		postInvalidate();
	}
	
	/**
	 * Unlike updateView, keeps the cached bitmaps and only refreshes the zone data, such as
	 * brightness; the status argument is not read.
	 */
	public void onOffAllZones(boolean status){
		zones = db.getZones();
		Collections.sort(zones, new ZoneComparator());
		postInvalidate();
	}
	
	/**
	 * Per-frame layout scratch values written by onDraw; after a draw, cx and cy hold the last
	 * segment's center.
	 */
	float segmentWid, start, end, cx, cy, tx, ty;
	
	private void initValues(){
		txtSize = getResources().getInteger(R.integer.topbar_txt_size);
		borderH = getResources().getInteger(R.integer.topbar_border_h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(zones.size() != 0){
			float clW = getWidth(), clH = getHeight();
			// Example: a 900 px wide view with 3 zones gives 300 px segments centered at x = 150,
			// 450 and 750.
			segmentWid = clW / zones.size();
			start = 0;
			zoneCenters.clear();
			for(int i = 0; i < zones.size(); i++){
				Zone zone = zones.get(i);
				end = start + segmentWid;
				w = (int) segmentWid;
				// The blurred background fills the top half, and the icon circle is centered on
				// that half's lower edge, since cy below is clH / 2.
				h = (int) (0.5f * clH);
				if(blurBitmaps[i] == null){
					dispIcon = xkgUtil.getZoneBitmapWithGivenSize(zone.getZonePicPath(), blur_icon_connected, contentResolver, w);
					blurBitmaps[i] = dispIcon;
				} else {
					dispIcon = blurBitmaps[i];
				}
				
				// The crop is clamped to the cached bitmap's size so createBitmap stays within its
				// bounds; it then serves as the blur output buffer.
				bm = Bitmap.createBitmap(dispIcon, 0, 0, (w > dispIcon.getWidth())? dispIcon.getWidth(): w, (h > dispIcon.getHeight())? dispIcon.getHeight(): h);
						     
				// Blurred zone picture as the segment background
				renderScript = RenderScript.create(context);
				tmpIn = Allocation.createFromBitmap(renderScript, dispIcon);
				tmpOut = Allocation.createFromBitmap(renderScript, bm);
				theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
				// 25 is the largest radius ScriptIntrinsicBlur accepts.
				theIntrinsic.setRadius(25f);
				theIntrinsic.setInput(tmpIn);
				theIntrinsic.forEach(tmpOut);
				tmpOut.copyTo(bm);
				// A context and its objects are made per zone and frame, so each is freed here
				tmpIn.destroy();
				tmpOut.destroy();
				theIntrinsic.destroy();
				renderScript.destroy();
				
				canvas.drawBitmap(bm, start, 0, blurredPaint);
				
				// Black at alpha 180 darkens the segment's top half beneath the white zone name.
				blOvRectF.set(start, 0, (start + segmentWid), (h));
				canvas.drawRect(blOvRectF, blackOverLayPaint);
				
				cx = start + segmentWid / 2;
				cy = clH / 2;
				//Set name
				String name = zone.getZoneName();
				zoneNamePaint.getTextBounds(name, 0, name.length(), bounds);
				// The name is centered horizontally on cx, with its baseline at h / 4 plus half
				// the text height; with clH = 100, h = 50 and the baseline sits at 12 + textHeight
				// / 2.
				canvas.drawText(name, cx - bounds.width() / 2, h / 4 + bounds.height() / 2, zoneNamePaint);
				//set zone bg
				width = h;
				height = h;
				Log.i("Zone image", "Size : " + h);
				// White disc 2 px larger than the icon radius, leaving a ring around it; h = 50
				// gives radius 27 behind a 25 px icon.
				canvas.drawCircle(cx, cy, (height / 2) + 2, zoneImgBackPaint);
				//set zone icon				
				if(bitmaps[i] == null)
					dispIcon = bitmaps[i] = xkgUtil.getScaledZoneBitmapWithGivenSize(zone.getZonePicPath(), icon_connected, contentResolver, width);
				else
					dispIcon = bitmaps[i];
				
				// A new h×h bitmap is made each frame, and the icon is painted into it as a circle
				// of radius h / 2 through a clamped BitmapShader, which clips the icon round.
				result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				
				BitmapShader shader = new BitmapShader (dispIcon,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				bitmapPaint.setShader(shader);
				bmCan.setBitmap(result);
				bmCan.drawColor(0, PorterDuff.Mode.CLEAR);
				bmCan.drawCircle(width / 2, height / 2, Math.min(width, height / 2), bitmapPaint);
				
				canvas.drawBitmap(result, cx - (result.getWidth() / 2), cy - (result.getHeight() / 2), bitmapPaint);
				
				//set zone number
				zoneBackRectF.set((cx - (width / 2)), (cy - (height / 2)), (cx + (width / 2)), (cy + (height / 2)));
				// With a fill paint and useCenter false, the sweep from 40° to 140°, clockwise
				// from 3 o'clock, fills the chord at the bottom of the circle as a backing for the
				// number.
				canvas.drawArc(zoneBackRectF, 40, 100, false, zoneTxtBackPaint);
				tx = cx;
				ty = cy + height / 2;
				String zoneNum = "" + zone.getZoneNum();
				zoneTxtPaint.getTextBounds(zoneNum, 0, zoneNum.length(), bounds);
				// Centered on the circle's bottom edge, with the baseline raised by 35% of the
				// text height so the number sits inside the filled chord.
				canvas.drawText(zoneNum, tx - (bounds.width() * 0.5f), ty - (bounds.height() * 0.35f), zoneTxtPaint);
				
				// Zero brightness overlays a black disc at alpha 102 (40%) to mark the zone as
				// off.
				if(zone.getBrightness() == 0f){
					canvas.drawCircle(cx, cy, height / 2, unselectedZonePaintMask);
				}
				
				zoneCenters.add(new PointF(cx, cy));
				
				start = end;
			}

		}
	}	
	
	/**
	 * Only ACTION_DOWN triggers a click; returning true for every event while zones exist keeps
	 * the rest of the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(zones.size() == 0)
			return false;
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:  

			manageZoneClick(ev.getX(), ev.getY());
			break;
		}
		return true;
	}
	
	private void manageZoneClick(float x, float y) {
		
		// The first zone whose hit box contains the point wins; this relies on zoneCenters having
		// an entry for each zone, as written by the last onDraw.
		for(int i = 0; i < zones.size(); i++){
			if(isInZoneCircle(zoneCenters.get(i), x, y)){
				String devAddr = zones.get(i).getDeviceAddress();
				control.editDevice(devAddr);
				break;
			}
		}
		
	}

	/**
	 * Tests a square of half-side height / 2 + 2 around the center, not a true circle, using
	 * height from the last draw; h = 50 accepts points up to 27 px off in both x and y.
	 */
	private boolean isInZoneCircle(PointF pointF, float x, float y) {
		float xdiff = Math.abs(x - pointF.x);
		float ydiff = Math.abs(y - pointF.y);
		if(xdiff > (height / 2) + 2 || ydiff > (height / 2) + 2)
			return false;
		return true;
	}

	/**
	 * Height comes from the top_bar_height resource whatever the parent's spec says; width takes
	 * the size the parent offers.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredHeight = getResources().getInteger(R.integer.top_bar_height);
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

}
