/*
 * A view group stacks five child views that read and write the outer class's fields to draw a
 * layered connection animation. CirclePattern's draw computes the shared geometry: view size,
 * centre, ring spacing, phone bitmap and start position. The other children read that geometry, so
 * they depend on it having been drawn first. Callers drive the animation through setters.
 * setConnectionProgress moves the phone toward the centre, shrinks a spotlight onto the dashed
 * ring and fades the arrow. animateCircle grows a fading outline, setCircleValue fills the target
 * ring from the bottom, and connectionAnimationCompleted makes the fill opaque and shows the
 * right_sign image.
 */
package melmefen.xktitan.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import melmefen.xktitan.R;

public class ProximityView extends BaseViewGroup {
	/**
	 * Number of filled rings drawn around the centre.
	 */
	int numberOfLevels = 9;
	float px, py;
	float maxVisibleRadius;
	/**
	 * Radius in pixels added beneath every ring, including the dashed target ring.
	 */
	int minRadius = 12;
	float maxPhoneLength;
	int base;
	/**
	 * Only its red, green and blue parts are used; each ring replaces the alpha.
	 */
	int ringColor = Color.argb(1, 0, 195, 255);
	float rad;
	/**
	 * Written in CirclePattern.onDraw and read by the other children; phoneTop is also rewritten
	 * by AnimatePhone.
	 */
	PointF centerPoint;
	Bitmap phoneBitmap;
	float totalLength;
	float phoneLeft, phoneTop;
	float centerOffsetY;
	/**
	 * progress (0–100) drives the phone, spotlight and arrow; value (0–100) is the fill level of
	 * the target ring.
	 */
	int progress;
	int value = 0;
	boolean showRightImage = false;
	boolean showConnectedCircle = false;
	int animateRad = 0;
	public ProximityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePattern = new CirclePattern(getContext());
		addView(circlePattern);
		
		animatePhone = new AnimatePhone(getContext());
		addView(animatePhone);
		
		arrowView = new ArrowView(getContext());
		addView(arrowView);
		
		animateCircle = new AnimateCircle(getContext());
		addView(animateCircle);
		
		connectionDone = new ConnectionDone(getContext());
		addView(connectionDone);
	}
	
	/**
	 * Moves the centre to y; centerPoint is only recomputed when CirclePattern draws again.
	 */
	public void setCircleY(float y){
		centerOffsetY = y;
		circlePattern.invalidate();
		connectionDone.postInvalidate();
	}
	
	/**
	 * Turns on the ring fill and sets its level as a percentage.
	 */
	public void setCircleValue(int val){
		showConnectedCircle = true;
		value = val;
		connectionDone.invalidate();
	}
	public void connectionAnimationCompleted(){
		showRightImage = true;
		connectionDone.invalidate();
	}
	/**
	 * Both the phone and the arrow depend on progress, so both are redrawn.
	 */
	public void setConnectionProgress(int val){
		progress = val;
		animatePhone.invalidate();
		arrowView.invalidate();
	}
	
	public int getConnectionProgress(){
		return progress;
	};
	CirclePattern circlePattern;
	AnimatePhone animatePhone;
	ArrowView arrowView;
	AnimateCircle animateCircle;
	ConnectionDone connectionDone;
	public ArrowView getArrow(){
		return arrowView;
	}
	/**
	 * Radius of the expanding outline, which fades out as it approaches maxVisibleRadius.
	 */
	public void animateCircle(int rad){
		animateRad = rad;
		animateCircle.invalidate();
	}
	
	
	/**
	 * Matches maxVisibleRadius once CirclePattern has drawn; before that py is 0, so this returns
	 * 0.
	 */
	public int getMaxRadius(){
		return (int) (py * 0.7);
	}
	public class ArrowView extends View{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public ArrowView(Context context) {
			super(context);
			paint.setAlpha(255);
		}
		
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Opacity falls as progress rises: 0 gives 255, 50 gives 127 and 100 gives 0.
			paint.setAlpha((Math.abs(progress - 100) * 255 / 100));
			Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
			arrowBitmap = arrowBitmap.copy(Bitmap.Config.ARGB_8888, true);
			// Centred horizontally and placed 10 px above phoneTop, which AnimatePhone moves as
			// progress changes.
			canvas.drawBitmap(arrowBitmap, centerPoint.x - arrowBitmap.getWidth() / 2, phoneTop - (arrowBitmap.getHeight() + 10), paint);
		}
		}
	
	public class AnimateCircle extends View{
		Paint circleBorderPaint = new Paint();
		public AnimateCircle(Context context) {
			super(context);
			circleBorderPaint.setStyle(Paint.Style.STROKE);
			circleBorderPaint.setStrokeWidth(1);
			circleBorderPaint.setColor(Color.WHITE);
		}
		
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawColor(Color.TRANSPARENT);
			// fade out as the circle grows towards the maximum visible radius
			circleBorderPaint.setAlpha(255 - (int) (255 * (animateRad * 100 / maxVisibleRadius) / 100f));
			// With maxVisibleRadius 700 and radius 350, the alpha works out as 255 − (int)127.5 =
			// 128; at radius 700 it reaches 0.
			canvas.drawCircle(centerPoint.x, centerPoint.y, animateRad, circleBorderPaint);
		}
	}
	private class CirclePattern extends View{
		Paint circlePaint;
		Paint centerDotPaint;
		Paint linePaint;
		Paint dashedLinePaint;
		public CirclePattern(Context context) {
			super(context);
			init();
		}
		private void init(){
			circlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setStyle(Paint.Style.FILL);
			centerDotPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			centerDotPaint.setStyle(Paint.Style.FILL);
			centerDotPaint.setColor(Color.WHITE);
			linePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2f);
			linePaint.setColor(Color.WHITE);
			dashedLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashedLinePaint.setStyle(Paint.Style.STROKE);
			dashedLinePaint.setColor(Color.WHITE);
			dashedLinePaint.setStrokeWidth(3);
			dashedLinePaint.setPathEffect(new DashPathEffect(new float[]{6,10}, 6));
		}
		
		
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Copies this child's measured size into the shared px and py, from which every other
			// child's geometry is derived.
			py = getMeasuredHeight();
			px = getMeasuredWidth();
			// The outermost visible radius is 70% of the height, and the phone's resting top sits
			// 100 px inside it.
			maxVisibleRadius = (float) (py * 0.7);
			maxPhoneLength = maxVisibleRadius - 100;
			centerPoint=new PointF(px/2,centerOffsetY);
			base=9*9;
			
			// The space left after minRadius and base is split into equal steps between rings.
			rad=(maxVisibleRadius-minRadius-base)/numberOfLevels;
			for(int i=0;i<numberOfLevels;i++){
				// Alpha falls with the ring index: the innermost ring gets about 229 (0.9·255) and
				// the ninth about 43, so outer rings are fainter.
				int alpha=(int) (0.9* Math.pow((i+1f),-0.762) *255);
				int color=Color.argb(alpha, Color.red(ringColor), Color.green(ringColor), Color.blue(ringColor));
				circlePaint.setColor(color);
	 
				// Integer division gives a growing offset, from 81/11 = 7 for the first ring to
				// 81/3 = 27 for the ninth, widening the gaps outward.
				float add=base/(10-i+1);
				float temp=minRadius+(rad*(i+1)+add);
				canvas.drawCircle(centerPoint.x, centerPoint.y, temp, circlePaint);
			}
			
			// The dashed ring is the target circle at minRadius + 3·rad + 11 (81/7 in integer
			// division); ConnectionDone and AnimatePhone use this same radius.
			float temp=minRadius+(rad*3+base/7);
			canvas.drawCircle(centerPoint.x, centerPoint.y, temp, dashedLinePaint);
			
			// phoneBitmap is kept for AnimatePhone; the arrow is decoded here only so the phone's
			// start can be offset by the arrow's height plus 20 px.
			phoneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone);
			phoneBitmap = phoneBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
			arrowBitmap = arrowBitmap.copy(Bitmap.Config.ARGB_8888, true);
			phoneLeft = ((centerPoint.x) - phoneBitmap.getWidth() / 2);
			phoneTop = maxPhoneLength + arrowBitmap.getHeight()+ 20;
			totalLength = maxVisibleRadius - (centerPoint.y);
			
		}
		
	}
	private class ConnectionDone extends View{
		Paint circlePaint;
		RectF circleRectF;
		Paint circleBorderPaint;
		public ConnectionDone(Context context) {
			super(context);
			circleRectF = new RectF();
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setColor(Color.parseColor("#00C0FF"));
			circlePaint.setAlpha(125);
			
			circleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circleBorderPaint.setStyle(Paint.Style.STROKE);
			circleBorderPaint.setColor(Color.WHITE);
			circleBorderPaint.setStrokeWidth(3);
		}
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(showConnectedCircle){
				// fill the circle from the bottom up to the level given by value
				float radius = minRadius + (rad * 3 + base/7);
				// arcPoint is the y of the fill's top edge: value 0 puts it just below the
				// circle's bottom and 100 near its top.
				float arcPoint = centerPoint.y + radius - ((2 * radius * value/100) - 1);
				
				// x is where that horizontal line meets the circle's left side; angle is the
				// line's angle seen from the centre.
				float x = centerPoint.x - (float) Math.sqrt( Math.pow(radius, 2) - Math.pow( arcPoint - centerPoint.y , 2));
				float angle = (float) Math.toDegrees(Math.atan(
						 (centerPoint.y - arcPoint)/ (x - centerPoint.x) )) ;
				// For value 75, ignoring the 1 px: the line lies r/2 above the centre, x = cx −
				// 0.866r and angle = −30°. The arc therefore starts at 210° and sweeps −240°
				// through the bottom (90°) to 330°, covering the lower three quarters.
				float startAngle = (180 - (angle)) ;
				float sweepAngle = ( ((2 * (angle))) - 180);
				
				
			    circleRectF.set( (centerPoint.x) - radius,
			            (centerPoint.y) - radius,
			            (centerPoint.x) + radius,
			            (centerPoint.y) + radius);
				
				Path p = new Path();
		        p.rewind();
		        p.addArc(circleRectF, startAngle, sweepAngle);
		        // Closing the path adds the chord, so filling it paints the segment of the circle
		        // below the line.
		        p.close();
		        // Fill opacity rises with the level, from 125 at 0 to 255 at 100, and is fully
		        // opaque once completion is signalled.
		        if(showRightImage)
		        	circlePaint.setAlpha(255);
		        else
		        	circlePaint.setAlpha(125+((int) ( (value) * (1.3f) )));
				canvas.drawPath(p, circlePaint);
				canvas.drawCircle(centerPoint.x, centerPoint.y, radius, circleBorderPaint);
				if(showRightImage){
					Bitmap rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right_sign);
					rightBitmap = rightBitmap.copy(Bitmap.Config.ARGB_8888, true);
					// The right_sign image is centred horizontally, with its top at the circle's
					// centre.
					canvas.drawBitmap(rightBitmap, centerPoint.x - rightBitmap.getWidth() / 2, centerPoint.y, null);
				}
			}
		}
	}
	private class AnimatePhone extends View{
		RectF outerRectF ;
		Paint circlePaint;
		Paint icp; Paint ocp;
		public AnimatePhone(Context context) {
			super(context);
			outerRectF = new RectF();
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setColor(Color.WHITE);
			circlePaint.setStrokeWidth(4);
			icp = new Paint(Paint.ANTI_ALIAS_FLAG);
			icp.setStyle(Paint.Style.FILL);
			icp.setColor(Color.TRANSPARENT);
			icp.setXfermode(new PorterDuffXfermode (PorterDuff.Mode.SRC_OUT));
			ocp = new Paint(Paint.ANTI_ALIAS_FLAG);
			ocp.setColor(Color.BLACK);
			ocp.setAlpha(160);
		}
		
		
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			int maxProgress = 100;
			float temp=minRadius+(rad*3+base/7);
			// The spotlight radius shrinks linearly from maxVisibleRadius at progress 0 to the
			// dashed ring's radius at 100, while its outline fades in at the same rate.
			float circleRad = (maxVisibleRadius - (progress * (maxVisibleRadius -temp)/maxProgress) );
			circlePaint.setAlpha((255 * progress)/maxProgress);
			
			canvas.drawCircle(centerPoint.x, centerPoint.y, circleRad, circlePaint);
			
	
			// An offscreen full-size dark layer is drawn with alpha progress·1.6, which is 160 at
			// 100. A transparent circle drawn with SRC_OUT then clears the spotlight area, leaving
			// the inside of the circle undimmed.
			Bitmap windowFrame = Bitmap.createBitmap((int) px, (int) py,
					Bitmap.Config.ARGB_8888);
			Canvas osCanvas = new Canvas(windowFrame); 
			ocp.setAlpha((int) (progress*(1.6f)));
			outerRectF.set(0, 0, px, py);
			osCanvas.drawRect(outerRectF, ocp);
			
			osCanvas.drawCircle(centerPoint.x, centerPoint.y, circleRad, icp);
			
			canvas.drawBitmap(windowFrame, 0f, 0f, null);
			// The phone's top moves from maxPhoneLength at progress 0 to the centre's y at 100;
			// ArrowView reads this field to stay above the phone.
			phoneTop = (maxPhoneLength - (progress * (maxPhoneLength - (centerPoint.y))/maxProgress));
			
			
			canvas.drawBitmap(phoneBitmap, phoneLeft, phoneTop,
					null);
		}
	}
}
