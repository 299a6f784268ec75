/*
 * Draws a horizontal strip that divides its width evenly among the sorted preset zones. Each zone
 * gets a blurred, darkened backdrop, its name, a round picture with a number band, and a dark
 * overlay when the zone is switched off. setPresetZones sorts the list and schedules a redraw.
 * onDraw then lays out every zone and rebuilds zoneCenters in the same order as zones.
 * manageZoneClick and isInZoneCircle read those centres, and the circle size from the last draw,
 * so they depend on a draw of the current list having happened. Height comes from a resource and
 * width from the parent.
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
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.R;
import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.tabs.Preset;
import melmefen.xktitan.util.PresetZoneComparator;
import melmefen.xktitan.util.XKGUtil;

/**
 * 
 * This custom view displays the zones of the preset running on the
 * controller
 * 
 */

public class PresetRunningPatterns extends View {
	/**
	 * context of the custom view
	 */
	Context context = null;

	/**
	 * XkTitanDB object
	 */
	XkTitanDB db = null;

	/**
	 * Bitmap objects
	 */
	Bitmap dispIcon = null;
	/**
	 * bm holds the cropped, blurred backdrop of the zone being drawn, and result holds its
	 * circular picture; both are recreated for every zone on every draw.
	 */
	Bitmap bm = null;
	Bitmap result = null;

	/**
	 * utility object
	 */
	XKGUtil xkgUtil = null;

	ContentResolver contentResolver = null;
	/**
	 * flag for preset zones availability.
	 */
	boolean isPreset = false;

	/**
	 * Scriptintrinsicblur object
	 * 
	 * Refer SDK documentation for details of usage.
	 */
	ScriptIntrinsicBlur theIntrinsic = null;

	/**
	 * Allocation objects.
	 * 
	 *         Refer SDK documentation for details of usage.
	 */
	Allocation tmpIn = null;
	Allocation tmpOut = null;

	/**
	 * renderscript object.
	 * 
	 *         Refer SDK documentation for details of usage.
	 */
	RenderScript renderScript = null;

	/**
	 * icons
	 */
	Bitmap icon_connected = null;
	Bitmap icon_not_connected = null;

	/**
	 * Blurred variants of the two icons; they supply the backdrop, with the not-connected one used
	 * for zones outside the connected range.
	 */
	Bitmap blur_icon_connected = null;
	Bitmap blur_icon_not_connected = null;

	/**
	 * border paints and path
	 */
	Paint borderPaint;
	Paint bitmapPaint;
	Paint zoneImgBackPaint;
	Paint zoneTxtBackPaint;
	Paint zoneTxtPaint;
	Paint zoneNamePaint;
	Paint zoneOffPaint;
	Paint blurredPaint;
	Paint blackOverLayPaint;

	Path borderPath = new Path();

	/**
	 * Integer values
	 */
	int h, w;

	/**
	 * measurements
	 */

	int txtSize;
	int borderH;
	/**
	 * Set in onDraw: segmentWid is the view width divided by the zone count, and start and end are
	 * the left and right edges of the zone being drawn.
	 */
	float start, end, segmentWid;

	/**
	 * zone text and center X & Y coordinates
	 */
	float tx, ty;
	float cx, cy;
	/**
	 * Both equal half the view height; height is also read by isInZoneCircle to size the touch
	 * area, so it reflects the last draw.
	 */
	int width, height;

	/**
	 * List object to maintain OFF status of zone.
	 */
	List<Integer> offZones = new ArrayList<Integer>();

	/**
	 * List of PointF points of zone centers.
	 */
	List<PointF> zoneCenters = new ArrayList<PointF>();

	/**
	 * Zones list
	 */
	List<PresetZone> zones = new ArrayList<PresetZone>();

	/**
	 * Rect and RectF objects for holding bounds info.
	 */
	Rect bounds = new Rect();
	RectF blOvRectF = new RectF();
	RectF zoneBackRectF = new RectF();

	/**
	 * Canvas objects.
	 */
	Canvas bmCan = new Canvas();

	/**
	 * Loads the four icons, reads sizes from resources and builds every Paint once, so onDraw only
	 * reuses them.
	 */
	public PresetRunningPatterns(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		db = new XkTitanDB(context);
		xkgUtil = new XKGUtil(context);
		contentResolver = context.getContentResolver();
		// load icons
		icon_not_connected = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_not_con_nected);

		icon_connected = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_connected);

		blur_icon_not_connected = BitmapFactory.decodeResource(getResources(),
				R.drawable.blur_icon_not_con_nected);

		blur_icon_connected = BitmapFactory.decodeResource(getResources(),
				R.drawable.blur_icon_connected);

		// Must run before zoneNamePaint is configured below, because that paint takes its text
		// size from txtSize.
		initValues();
		// paints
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
		zoneTxtPaint.setTextSize(getResources().getInteger(
				R.integer.top_bar_zone_txt_size));

		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}

	/**
	 * Function to pass preset zones list for drawing.
	 * 
	 * @param presetZones
	 */
	public void setPresetZones(List<PresetZone> presetZones) {
		// The list is kept by reference and sorted in place, so the caller's list is reordered
		// too, and later changes to it appear on the next draw.
		zones = presetZones;
		Collections.sort(zones, new PresetZoneComparator());
		// postInvalidate, unlike invalidate, may be called off the UI thread.
		postInvalidate();
	}
	
	/**
	 * Function to set flag to display the header with icons on it.
	 * 
	 * @param preset
	 */
	public void setPresetInstance(Preset preset){
		objPreset = preset;
		isPreset = true;
	}

	/**
	 * preset instance
	 */
	Preset objPreset;

	/**
	 * Function to compute the dimensions;
	 */
	private void initValues() {
		txtSize = getResources().getInteger(R.integer.topbar_txt_size);
		borderH = getResources().getInteger(R.integer.topbar_border_h);
	}

	/**
	 * Override onDraw method to draw the layout.
	 */
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// With no zones nothing is drawn, which also avoids dividing the width by zero.
		if (zones.size() != 0) {
			float px = getWidth(), py = getHeight();
			// Each zone gets an equal slice; e.g. a 600 px wide view with 3 zones gives 200 px
			// slices whose centres fall at 100, 300 and 500.
			segmentWid = px / zones.size();
			start = 0;
			// Rebuilt on every draw so that each index matches zones after a re-sort or a new
			// list.
			zoneCenters.clear();
			for (int i = 0; i < zones.size(); i++) {
				PresetZone z = zones.get(i);
				end = start + segmentWid;

				w = (int) segmentWid;
				h = (int) (0.5f * py);

				// blurred background
				dispIcon = i < AppGlobal.melmefenControllers.size() * 3 ? xkgUtil
						.getZoneBitmapWithGivenSize(z.getZonePicPath(),
								blur_icon_connected, contentResolver, w)
						: blur_icon_not_connected;
				// Zones whose index is below three times the controller count get their picture;
				// the rest get the placeholder. E.g. with 2 controllers, zones 0–5 use pictures
				// and zone 6 onward the placeholder. The backdrop is cut from the image's
				// top-left, no larger than the slice width by half the view height.
				bm = Bitmap.createBitmap(dispIcon, 0, 0,
						w > dispIcon.getWidth() ? dispIcon.getWidth() : w,
						h > dispIcon.getHeight() ? dispIcon.getHeight() : h);
				renderScript = RenderScript.create(context);
				tmpIn = Allocation.createFromBitmap(renderScript, dispIcon);
				tmpOut = Allocation.createFromBitmap(renderScript, bm);
				theIntrinsic = ScriptIntrinsicBlur.create(renderScript,
						Element.U8_4(renderScript));
				// 25 is the largest radius ScriptIntrinsicBlur accepts, giving the strongest blur.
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

				// dark overlay for text
				blOvRectF.set(start, 0, start + segmentWid, h);
				// Black at alpha 180 over the top half darkens the backdrop so the white name
				// stays readable.
				canvas.drawRect(blOvRectF, blackOverLayPaint);

				// zone centers x, y
				cx = start + segmentWid / 2;
				cy = py / 2;

				// zone name
				String str = z.getZoneNm();
				// A missing or empty name falls back to "Zone " plus the number, e.g. "Zone 3".
				if (str == null || str.equals("")) {
					str = "Zone " + z.getZoneNum();
				}
				zoneNamePaint.getTextBounds(str, 0, str.length(), bounds);
				// The measured bounds centre the text on cx and put its vertical middle at a
				// quarter of h.
				canvas.drawText(str, cx - (bounds.width() / 2), (h / 4)
						+ (bounds.height() / 2), zoneNamePaint);

				// The zone circle's diameter is h, half the view height, and it is centred on cy.
				width = (h);
				height = (h);

				// zone image back
				canvas.drawCircle(cx, cy, height / 2 + 2, zoneImgBackPaint);

				// zone image
				dispIcon = i < AppGlobal.melmefenControllers.size() * 3 ? xkgUtil
						.getScaledZoneBitmapWithGivenSize(z.getZonePicPath(),
								icon_connected, contentResolver, width)
						: icon_not_connected;
						
				 // The picture is masked to a circle. A CLAMP shader of the image paints a circle
				 // of radius h/2 into a fresh transparent square bitmap. That bitmap is drawn
				 // centred on (cx, cy) over the white disc, which is 2 px larger, leaving a white
				 // ring.
				 result = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				BitmapShader shader = new BitmapShader(dispIcon,
						Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				bitmapPaint.setShader(shader);
				bmCan.setBitmap(result);
				bmCan.drawColor(0, PorterDuff.Mode.CLEAR);
				bmCan.drawCircle(width / 2, height / 2,
						Math.min(width, height / 2), bitmapPaint);

				canvas.drawBitmap(result, (cx - result.getWidth() / 2),
						(cy - result.getHeight() / 2), bitmapPaint);

				// zone icon back
				zoneBackRectF.set((cx - width / 2), (cy - height / 2),
						(cx + width / 2), (cy + height / 2));
				// A filled arc from 40° to 140° without the centre is a segment closed by its
				// chord. It lies along the bottom of the circle, since 90° points down, and forms
				// the white band for the zone number.
				canvas.drawArc(zoneBackRectF, 40, 100, false, zoneTxtBackPaint);

				// zone text
				tx = cx;
				ty = cy + height / 2;
				String text = "" + z.getZoneNum();
				zoneTxtPaint.getTextBounds(text, 0, text.length(), bounds);
				// The number is centred on tx and raised by 35% of its height from the circle's
				// bottom edge, so it sits inside the band.
				canvas.drawText(text, tx - bounds.width() * 0.5f, ty
						- ((bounds.height()) * 0.35f), zoneTxtPaint);

				// zone off sign with overlay
				if (offZones.contains(z.getZoneNum())) {
					// Off zones get a 60% black disc (alpha 153), the same size as the white
					// backing.
					canvas.drawCircle(cx, cy, height / 2 + 2, zoneOffPaint);
				}
				// Added after drawing so that each centre shares its zone's index.
				zoneCenters.add(new PointF(cx, cy));
				start = end;
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch without acting on it.
		return true;
	}

	/**
	 * Toggles the first zone whose touch area contains (x, y): a zone in offZones is removed and
	 * set to brightness 1, otherwise it is added and set to 0, then a redraw shows or hides the
	 * overlay. Both lists are indexed with the same i, so zoneCenters must come from a draw of the
	 * current zones.
	 */
	private void manageZoneClick(float x, float y) {
		for (int i = 0; i < zones.size(); i++) {
			if (isInZoneCircle(zoneCenters.get(i), x, y)) {
				if (offZones.contains(zones.get(i).getZoneNum())) {
					// The cast selects remove(Object), so the zone number is removed as a value
					// rather than used as a list index.
					offZones.remove((Integer) zones.get(i).getZoneNum());
					zones.get(i).setBrightness(1f);
				} else {
					offZones.add(zones.get(i).getZoneNum());
					zones.get(i).setBrightness(0f);
				}
				postInvalidate();
				break;
			}
		}
	}

	/**
	 * The test is a square: both offsets must be within height/2 + 2 of the centre. E.g. with
	 * height 80, a touch 40 px right and 40 px down hits, while one 43 px away on either axis
	 * misses.
	 */
	private boolean isInZoneCircle(PointF p, float x, float y) {
		float dx = Math.abs(x - p.x);
		float dy = Math.abs(y - p.y);
		if (dx > (height / 2 + 2) || dy > (height / 2 + 2))
			return false;
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w, h;
		w = MeasureSpec.getSize(widthMeasureSpec);
		// Width is the size the parent's spec offers, whatever its mode; height is fixed from a
		// resource.
		h = getResources().getInteger(R.integer.top_bar_height);
		setMeasuredDimension(w, h);
	}

}
