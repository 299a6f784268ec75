/*
 * Draws a guide graphic: the navigation icon in the top-right corner, and a white line from a dot
 * just left of the icon across to the horizontal centre and down to a second dot near the bottom.
 * Each dot gets a faint halo. The view takes the full offered width and 40% of the offered height.
 */
package melmefen.xktitan.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import melmefen.xktitan.R;

public class ConnectLaterView extends View {

	/**
	 * Gap in pixels between the icon's left edge and the first dot.
	 */
	int pad = 20;
	Bitmap drawerIcon;
	Paint linePaint;
	Paint blurDotPaint, dotPaint;
	Path linePath = new Path();
	int dotRad;
	int blurRad;

	public ConnectLaterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawerIcon = BitmapFactory.decodeResource(context.getResources(),R.drawable.nav_icon);
		dotRad = getResources().getInteger(R.integer.dot_rad);
		blurRad = getResources().getInteger(R.integer.blur_dot_rad);

		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2);
		linePaint.setColor(Color.WHITE);

		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(Color.WHITE);

		blurDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blurDotPaint.setStyle(Paint.Style.FILL);
		blurDotPaint.setColor(Color.WHITE);
		blurDotPaint.setAlpha(50);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float px = this.getMeasuredWidth();
		float py = this.getMeasuredHeight();

		// Replaces the icon with a mutable ARGB_8888 copy on every draw.
		drawerIcon = drawerIcon.copy(Bitmap.Config.ARGB_8888, true);
		int icW = drawerIcon.getWidth();
		int icH = drawerIcon.getHeight();

		// Drawn right-aligned at the top, so the icon's left edge sits at px - icW.
		canvas.drawBitmap(drawerIcon,px - icW,0f,null);

		// The line starts pad pixels left of the icon at the icon's vertical middle. It runs to
		// the horizontal center, then down to the lower dot's center, blurRad above the bottom.
		linePath.moveTo(px - icW - pad,icH/2);
		linePath.lineTo(px/2f,icH / 2);
		linePath.lineTo(px/2f,py - blurRad);
		canvas.drawPath(linePath,linePaint);

		// The translucent halo of radius blurRad goes first so that the solid dot of radius dotRad
		// is painted over it.
		canvas.drawCircle(px - icW - pad,icH / 2, blurRad, blurDotPaint);
		canvas.drawCircle(px - icW - pad,icH / 2, dotRad, dotPaint);

		canvas.drawCircle(px/2f,py - blurRad, blurRad, blurDotPaint);
		canvas.drawCircle(px/2f,py - blurRad, dotRad, dotPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Example: an offered height of 500 gives a measured height of 200.
		h = (int)(h * 0.4f);
		setMeasuredDimension(w, h);
	}
}
