/*
 * Shows one solid color that animates through a list of AnimationFrameType keyframes, or holds
 * white or black when stopped. setPreview supplies the keyframes, the number of phases and the
 * cycle duration. Each updateView call advances the phase by the elapsed time and turns it into a
 * color through interpolateFrames, then onDraw fills the view with that color.
 */
package melmefen.xktitan.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.R;
import melmefen.xktitan.helper.AnimationFrameType;

public class ZonePreview extends View{
	private final String TAG = ZonePreview.class.getSimpleName();
	/**
	 * phase runs from 0 up to numberOfPhases and wraps; lastPhase carries it between updateView
	 * calls.
	 */
	float phase, numberOfPhases = 1;
	List<AnimationFrameType> frames = new ArrayList<AnimationFrameType>();
	double duration = 3;
	float lastPhase = 0;
	boolean isPresetZonePreview = false;
	int totalPreview = 1;
	DisplayMetrics displaymetrics = new DisplayMetrics();
	boolean isOn = true;
	int color = Color.WHITE;
	
	public ZonePreview(Context context) {
		super(context);
	}
	
	public ZonePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ZonePreview(Context context, boolean isPresetZonePreview){
		super(context);
		this.isPresetZonePreview = isPresetZonePreview;
	}
	
	public void setTotalPresetPreview(int totalPreview) {
		this.totalPreview = totalPreview;
	}
	
	public void setPreview(double phases, List<AnimationFrameType> frames, double duration){
		numberOfPhases = (float) phases;
		this.frames = frames;
		this.duration = duration;	
	}
	
	public void updateView(long dt){
		// dt is in milliseconds: with duration 3, dt = 1500 adds 0.5, so from 0.8 with one phase
		// the result is 1.3 % 1 = 0.3.
		phase = (lastPhase + dt * 0.001f / (float)duration) % numberOfPhases;
		lastPhase = phase;
		color = interpolateFrames(phase);
		postInvalidate();
	}
	
	/**
	 * Leaves the phase where it was and shows the on/off color instead.
	 */
	public void stop() {
		if(!isOn)
			color = Color.BLACK;
		else color = Color.WHITE;
		postInvalidate();
	}

	public void isOn(boolean status){
		isOn = status;
		if(!isOn)
			color = Color.BLACK;
		else color = Color.WHITE;
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(color);
	}
	
	public int interpolateFrames(double loc) {
		   // no frames?
		if (frames.size() == 0) {
			return Color.BLACK;
		
		}else{
			// find the two frames this fits between
			int index = 0;
			// Frames are expected in ascending location order. index is the first frame at or after
			// loc, or frames.size() when loc is past the last frame.
			while (index < frames.size() && frames.get(index).getLocation() < loc)
				index++;
			// Wraps to the first frame past the end and to the last frame before the start; with
			// frames at 0.2 and 0.6 and loc 0.9, index is 2, so curr is the frame at 0.2 and prev
			// the frame at 0.6.
			AnimationFrameType curr = frames.get(index%frames.size()),
			             prev = frames.get((index -1 + frames.size())%frames.size());
			
			if (curr.isFade()) {
				// u is the fraction of the way from prev to curr, measured modulo numberOfPhases
				// across the wrap: in that example (0.9−0.6+1)%1 / (0.2−0.6+1)%1 = 0.3 / 0.6 =
				// 0.5.
				double u = ((loc - prev.getLocation() + numberOfPhases) % numberOfPhases) 
						/ ((curr.getLocation() - prev.getLocation() + numberOfPhases) % numberOfPhases); 
				
				return (interpolateColor(new int[]{prev.getColor(), curr.getColor()}, (float)u));
			} else
				return (prev.getColor());
		}
	}
	
	private int interpolateColor(int[] interpColors, float percent) {
		int len = interpColors.length;
		if (len == 0) {
			return 0;
		} else if (len == 1)
			return interpColors[0];
		else {
			// Clamping below 1 keeps pixelWhole + 1 a valid index; with two colors u equals the
			// clamped percent, and each channel is blended linearly, then truncated toward c0.
			float pixelFraction = (float) Math.min(0.9999, Math.max(0, percent)) * (len - 1);
			int pixelWhole = (int) pixelFraction;
			float u = pixelFraction - pixelWhole;
			int c0 = interpColors[pixelWhole];
			int c1 = interpColors[pixelWhole + 1];
			int c0r = Color.red(c0);
			int c0g = Color.green(c0);
			int c0b = Color.blue(c0);
			int c0a = Color.alpha(c0);
			int c1r = Color.red(c1);
			int c1g = Color.green(c1);
			int c1b = Color.blue(c1);
			int c1a = Color.alpha(c1);
			int rf = c0r + (int) ((c1r - c0r) * u);
			int gf = c0g + (int) ((c1g - c0g) * u);
			int bf = c0b + (int) ((c1b - c0b) * u);
			int af = c0a + (int) ((c1a - c0a) * u);
			return Color.argb(af, rf, gf, bf);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		int totalDevice = AppGlobal.melmefenControllers.size();
			// Preset previews split the screen width among totalPreview; otherwise the width is
			// split three ways per controller, with none counting as one, so 1080 px and 2
			// controllers give 180 px.
			width = width/ (isPresetZonePreview? totalPreview:(totalDevice == 0)?1:(totalDevice * 3));
		int desiredHeight = getResources().getInteger(R.integer.topbar_border_h);
		setMeasuredDimension(width, desiredHeight);
	}
}
