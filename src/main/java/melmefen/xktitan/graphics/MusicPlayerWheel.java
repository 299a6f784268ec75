/*
 * Draws a quarter-circle music control anchored at the bottom-right corner. It is built from three
 * child views stacked in this order: a sound-level visualizer, a plus button over a translucent
 * background wedge, and a progress arc with a dot at its leading end. Callers push state into the
 * outer view through setProgress, setColors and updateMusicWheelVisualizer, which store it in
 * shared fields and ask the affected children to redraw. Each child's onDraw moves the origin to
 * its bottom-right corner and flips both axes, so angles 0 to 90 cover the visible quadrant. A tap
 * inside the plus button radius is forwarded to the Music instance given to setInstance.
 */
package melmefen.xktitan.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import melmefen.xktitan.R;
import melmefen.xktitan.tabs.Music;
import melmefen.xktitan.util.XKGColors;

public class MusicPlayerWheel extends BaseViewGroup{
	private final String TAG = MusicPlayerWheel.class.getSimpleName();
	
	/**
	 * Static, so the palette is shared by every instance. A single entry selects the one-color
	 * drawing paths; more entries select the interpolated visualizer and the segmented plus arc.
	 */
	public static int[] colors = {Color.parseColor("#fe2901")};
	/**
	 * Static and reloaded from resources by each constructor. It is both the inner radius of the
	 * visualizer ring and the hit radius of the plus button.
	 */
	public static float plusButtonBackRad;
	int plusButtonHalfLineLength = 0;
	int plusButtonStrokeWidth = 0;
    int plusArcStroke;
    int plusBtnCenterGap;
    public float colorWheelBackRad;
    float colorWheelRad;
    /**
     * A start of 0 and a sweep of 90 degrees span exactly the visible quadrant in the flipped
     * coordinates the children draw in.
     */
    float startAngle = 0, sweepAngle = 90;
    int musicProgressStroke;
    int progress = 0; 					// Rotation of the progress arc in degrees
    
    float waveAvg = 0.0f;
    
    /**
     * Overwritten by each child's onDraw with its measured width and height, which becomes the
     * drawing origin after the translate; onTouchEvent reuses them as the touch origin.
     */
    float px, py;
    ProgressWheel progressWheel;
    MusicWheelVisualizer musicWheelVisualizer;
    PlusButtonView plusButtonView;
    
    Music musicObj;
    
    public MusicPlayerWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Must run before the children are built, because their init methods copy
		// musicProgressStroke, plusArcStroke and plusButtonStrokeWidth into paint stroke widths.
		initDimensions();
		progressWheel = new ProgressWheel(getContext());
		musicWheelVisualizer = new MusicWheelVisualizer(getContext());
		plusButtonView = new PlusButtonView(getContext());
		
		// With default ViewGroup drawing order, later children paint on top, so the progress arc
		// overlays the plus button, which overlays the visualizer.
		addView(musicWheelVisualizer);
		addView(plusButtonView);
		addView(progressWheel);
		
		t1 = System.currentTimeMillis();
		t2 = System.currentTimeMillis();
	}
    
    private void initDimensions(){
    	plusButtonBackRad = getResources().getInteger(R.integer.plus_button_arc_radius);
    	plusArcStroke =getResources().getInteger(R.integer.music_plus_arc_stroke);
    	plusBtnCenterGap =getResources().getInteger(R.integer.music_plus_button_center_gap);
    	musicProgressStroke = getResources().getInteger(R.integer.music_progress_stroke);
    	plusButtonHalfLineLength = getResources().getInteger(R.integer.plus_button_half_line_length);
    	plusButtonStrokeWidth = getResources().getInteger(R.integer.plus_button_stroke_width); 
    }
    
    /**
     * Must be called before the plus button is tapped, since onTouchEvent calls plusButtonPressed
     * on this reference without a null check.
     */
    public void setInstance(Music music){
    	this.musicObj = music;
    }
    

    public View getProgressWheel(){
    	return progressWheel;
    }
    /**
     * Stores the rotation in degrees that ProgressWheel applies; postInvalidate lets this be
     * called from a non-UI thread.
     */
    public void setProgress(int progress){
    	this.progress = progress;
    	progressWheel.postInvalidate();
    }
    
    /**
     * Replaces the shared static palette, so every MusicPlayerWheel sees the new colors; all three
     * children are redrawn to pick it up.
     */
    public void setColors(int[] cols){
    	MusicPlayerWheel.colors = cols;
    	progressWheel.postInvalidate();
    	musicWheelVisualizer.postInvalidate();
    	plusButtonView.postInvalidate();
    	Log.i("Music player", "Color changed");
    }
    long t1 = 0L;
    long t2 = 0L;
    
    /**
     * A level of 0 shrinks the visualizer ring to the plus button radius and 1 grows it to the
     * full background radius.
     */
    public synchronized void updateMusicWheelVisualizer(float musicAvg){
    	this.waveAvg = musicAvg;
    	musicWheelVisualizer.postInvalidate();
    }
    public MusicWheelVisualizer getMusicWheelVisualizer(){
    	return musicWheelVisualizer;
    }
    
    /**
     * Fills a ring between the plus button radius and a radius that follows the sound level,
     * fading from transparent at the inner edge to a palette color at the outer edge.
     */
    public class MusicWheelVisualizer extends View{
    	RectF colorWheelRectF = new RectF();
    	Paint musicWheelPaint;
    	Paint bitmapPaint;
    	public MusicWheelVisualizer(Context context) {
			super(context);
			init();
		}
    	private void init(){
    		musicWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		musicWheelPaint.setStyle(Paint.Style.FILL);
    		musicWheelPaint.setFilterBitmap(true);
    		musicWheelPaint.setDither(true);
    		setLayerType(View.LAYER_TYPE_SOFTWARE, musicWheelPaint);
    		
    		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		bitmapPaint.setFilterBitmap(true);
    		bitmapPaint.setDither(true);
    		
    	}
    	
    	@SuppressLint("DrawAllocation")
		@Override
    	protected void onDraw(Canvas canvas) {
    		super.onDraw(canvas);

        			px = getMeasuredWidth();
        			py = getMeasuredHeight();

        			// Translating to the measured size and then scaling by -1 puts the origin at
        			// the bottom-right corner, with x growing leftward and y growing upward.
        			canvas.translate(px, py);
        			canvas.scale(-1, -1); // Default drawing coordinate system is not tha same as
        									// in XY plot[top-left is (0,0)]

        			
        			colorWheelBackRad = px * 0.853f;

        			colorWheelRad = colorWheelBackRad - (colorWheelBackRad * 20 / 100);
        			// Worked example: with px of 300 the background radius is 255.9. If
        			// plusButtonBackRad were 80 and waveAvg 0.5, the ring would reach 80 + 0.5 *
        			// 175.9 = 167.95.
        			float waveWheelRad = plusButtonBackRad + (waveAvg * (colorWheelBackRad-plusButtonBackRad));

        			int[] multiColor = colors;
        			// Reverses the line above, so per equals waveAvg whenever the two radii
        			// differ; it is the palette position used for interpolation.
        			float per = (waveWheelRad-plusButtonBackRad) *1.0f /(colorWheelBackRad - plusButtonBackRad);
        			
        			if(colors.length != 1)
        				multiColor = XKGColors.getInterpolatedColorByRadius(colors, per);
        			
        			// Only the first entry of multiColor is painted.
        			drawColorFramesWithRadius(canvas, waveWheelRad, multiColor);
    		
    	}
    	
    	private void drawColorFramesWithRadius(Canvas cv, float radius, int[] colors){
    		// The transparent stop sits at the plus button's edge as a fraction of the ring
    		// radius, which keeps the button area clear. With a radius of 160 and
    		// plusButtonBackRad of 80 the stop is 0.5; when waveAvg is 0, both stops fall at 1.0.
    		float pos = plusButtonBackRad * 1f / radius;
    		float[] radpos = {pos, 1.0f};
    		int[] radcolors = {Color.TRANSPARENT, colors[0]};
    		
    		RadialGradient grad = new RadialGradient(0f, 0f, radius, radcolors, radpos, Shader.TileMode.CLAMP);
    		musicWheelPaint.setShader(grad);
    		colorWheelRectF.set(-radius, -radius, radius, radius);
    		cv.drawOval(colorWheelRectF, musicWheelPaint);
    	}
    	/**
    	 * With one color this matches drawColorFramesWithRadius. Otherwise a sweep of the palette
    	 * is composed with a transparent-to-white radial gradient using SRC_IN, so the sweep
    	 * colors show only where the radial gradient has alpha.
    	 */
    	private void drawMonoFrameWithRadius(Canvas cv, float radius, int[] colors){
    		float pos = plusButtonBackRad * 1f / radius;
    		if (colors.length == 1) {
				float[] radpos = { pos, 1.0f };
				int[] radcolors = { Color.TRANSPARENT, colors[0] };
				RadialGradient grad = new RadialGradient(0f, 0f, radius,
						radcolors, radpos, Shader.TileMode.CLAMP);
				musicWheelPaint.setShader(grad);

			} else {
				float[] radpos = { pos, 1.0f };
				int[] radcolors = { Color.TRANSPARENT, Color.WHITE};
				RadialGradient grad = new RadialGradient(0f, 0f, radius,
						radcolors, radpos, Shader.TileMode.CLAMP);

				float[] positions = new float[colors.length];
				for (int i = 0; i < colors.length; i++) {
					// Positions run from 0 to 0.25 of a full turn, which is the 90 degree
					// quadrant; with three colors they are 0, 0.125 and 0.25.
					positions[i] = i * 1.0f * 0.25f / (colors.length - 1);
				}
				SweepGradient sweepGrad = new SweepGradient(0, 0, colors,
						positions);
				ComposeShader shader = new ComposeShader(grad, sweepGrad,
						PorterDuff.Mode.SRC_IN);
				musicWheelPaint.setShader(shader);
			}
			
			colorWheelRectF.set(-radius, -radius, radius, radius);
			cv.drawOval(colorWheelRectF, musicWheelPaint);
    	}
    }
    
    /**
     * Draws a 90 degree arc at the background radius with a glowing dot at its leading end, with
     * both rotated together by progress degrees.
     */
    private class ProgressWheel extends View{
    	Paint arcProgressPaint;
    	Paint dotPaint;
    	
    	/**
    	 * With positions, the first color holds for the first half of the gradient line and then
    	 * blends into the second over the rest.
    	 */
    	int[] progressColors = {Color.parseColor("#ffb401"),Color.parseColor("#fe2901")};
    	float[] positions = {0.5F, 1};
    	
    	int startColor = Color.argb(255, 254, 41,1);
    	/**
    	 * Same color as startColor but at alpha 30, so the dot fades toward its rim.
    	 */
    	int edgeColor = Color.argb(30, 254, 41,1);
    	
    	RectF progressWheelRectF = new RectF();
		public ProgressWheel(Context context) {
			super(context);
			init();
		}
		
		private void init(){
			arcProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			arcProgressPaint.setStyle(Paint.Style.STROKE);
			arcProgressPaint.setStrokeWidth(musicProgressStroke);
			arcProgressPaint.setStrokeCap(Paint.Cap.ROUND);
			
			dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			dotPaint.setDither(true);
			setLayerType(View.LAYER_TYPE_SOFTWARE, dotPaint);

    	}
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			
        			px = getMeasuredWidth();
        			py = getMeasuredHeight();

        			canvas.translate(px, py);
        			canvas.scale(-1, -1); // Default drawing coordinate system is not tha same as
        									// in XY plot[top-left is (0,0)]

        			float progressWheelRad = px * 0.853f;
        			progressWheelRectF.set(0 - progressWheelRad, 0 - progressWheelRad, 0 + progressWheelRad, 0+ progressWheelRad);
        			
        			// The gradient runs from (0, -rad) to (rad, 0) in local coordinates and is
        			// built before the rotation is applied.
        			LinearGradient linearGradient = new LinearGradient(0,-progressWheelRad, progressWheelRad, 0, progressColors, positions,
							Shader.TileMode.CLAMP);
        			arcProgressPaint.setShader(linearGradient);
        			RadialGradient rg = new RadialGradient(progressWheelRad, 0, musicProgressStroke* 1.3f, startColor, edgeColor, Shader.TileMode.CLAMP);
        			dotPaint.setShader(rg);
        			canvas.save();
        			// Unrotated, the arc spans 270 to 360 degrees, just below the visible
        			// quadrant, and the dot sits at angle 0, the arc's end. At progress 45 the arc
        			// covers -45 to 45, so half of it shows and the dot is at 45 degrees; at 90
        			// the arc fills the quadrant exactly.
        			canvas.rotate(progress);
        			canvas.drawArc(progressWheelRectF, 270, sweepAngle, false, arcProgressPaint);
        			canvas.drawCircle(progressWheelRad, 0, musicProgressStroke*1.3f, dotPaint);
        			canvas.restore();
				
		}
		
    }
    /**
     * Draws the translucent quarter-disc background, the plus button arc and the plus sign, and
     * turns taps near the corner into plus button presses.
     */
    private class PlusButtonView extends View{
    	
    	Paint wheelBackPaint;
    	Paint plusArcPaint; 
    	Paint plusButtonSignPaint;
    	RectF colorWheelBackRectF = new RectF();
    	RectF plusButtonRectF = new RectF();
    	
    	
		public PlusButtonView(Context context) {
			super(context);
			init();
		}
		private void init(){
			wheelBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			wheelBackPaint.setStyle(Paint.Style.FILL);
			wheelBackPaint.setColor(Color.BLACK);
			wheelBackPaint.setAlpha(30);
	
			plusArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			plusArcPaint.setColor(Color.WHITE);
			plusArcPaint.setStyle(Paint.Style.STROKE);
			plusArcPaint.setStrokeWidth(plusArcStroke);
			
			plusButtonSignPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			plusButtonSignPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			plusButtonSignPaint.setColor(Color.WHITE);
			plusButtonSignPaint.setStrokeWidth(plusButtonStrokeWidth);
			
			// Only seeds the arc color; onDraw sets it again on every draw, so later palette
			// changes still show.
			if(colors.length == 1){
				plusArcPaint.setColor(colors[0]);
			}
		}
		@SuppressLint("DrawAllocation")
		@Override
    	protected void onDraw(Canvas canvas) {
    		super.onDraw(canvas); 
        	px = getMeasuredWidth();
        	py = getMeasuredHeight();
        	
        	canvas.translate(px, py);
        	canvas.scale(-1, -1);
        	
        	colorWheelBackRad = px * 0.853f;
        	
        	colorWheelBackRectF.set(-colorWheelBackRad, -colorWheelBackRad, colorWheelBackRad, colorWheelBackRad);
        	// useCenter true makes this a filled wedge from the corner, the quarter-disc backdrop
        	// behind everything in this view.
        	canvas.drawArc(colorWheelBackRectF, startAngle, sweepAngle, true, wheelBackPaint);
        	
        	plusButtonRectF.set(-plusButtonBackRad, -plusButtonBackRad, plusButtonBackRad, plusButtonBackRad);
        	if(colors.length == 1){
        		plusArcPaint.setColor(colors[0]);
        		plusArcPaint.setShader(null);
        		canvas.drawArc(plusButtonRectF, startAngle, sweepAngle, false, plusArcPaint);
        	}else{
        		// This local startAngle shadows the field, so each segment starts where the
        		// previous one ended without touching the shared angle. With three colors
        		// tempSweepAng is 30, and the segments cover 0 to 30, 30 to 60 and 60 to 90.
        		float startAngle = 0;
        		
        		int length = colors.length;
        		float tempSweepAng = sweepAngle / length;
        		for(int i = 0; i < length;i++){      			
        	        
        			plusArcPaint.setColor(colors[i]);
        			
        			plusArcPaint.setShader(null);
        			canvas.drawArc(plusButtonRectF, startAngle, tempSweepAng, false, plusArcPaint);
        			startAngle += tempSweepAng;
        		}
        	}
        	
        	
        	
        	// The plus sign is centered on the diagonal, centerOfLine units left of and above the
        	// corner: half the button radius minus the configured gap.
        	centerOfLine = (plusButtonBackRad/2.0f) - plusBtnCenterGap;
        	// The Horizontal Line inside the plus button
        	canvas.drawLine(centerOfLine+ plusButtonHalfLineLength, 
        			centerOfLine,
        			centerOfLine- plusButtonHalfLineLength, 
        			centerOfLine, // height = center
        			plusButtonSignPaint);
        	// The Vertcal Line inside the plus button
        	canvas.drawLine(centerOfLine,
        			centerOfLine+plusButtonHalfLineLength,  
        			centerOfLine, // width
        			centerOfLine-plusButtonHalfLineLength,  
        			plusButtonSignPaint);
        	
        	
    	}
		float centerOfLine;
		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean consumed = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Measures the distance from (px, py), which for this view is its bottom-right
				// corner, the same origin the arcs are drawn around.
				float difX = Math.abs(px - event.getX());
				float difY = Math.abs(py - event.getY());

				double distance = Math.sqrt((difX * difX) + (difY * difY));
				if (distance <= plusButtonBackRad) {
					musicObj.plusButtonPressed();
					
				}
				// ACTION_DOWN is consumed even when it misses the button, so this view keeps
				// receiving the rest of the gesture; other actions fall through to the default
				// View handling.
				consumed = true;
				break;
			default:
				consumed = super.onTouchEvent(event);
				break;
			}
			return consumed;
		}
     }
}
