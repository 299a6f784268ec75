package melmefen.xktitan.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import melmefen.xktitan.R;

/**
 * This is the view used in the Edit Device page which displays the provided image (or the
 * connected_icon if there is no image provided) in a circle with a border.
 */
public class EditDevicePhotoView extends View {

	Bitmap img = null;
	Bitmap outputBitmap;
	Bitmap result;
	/**
	 * Field initializers run after the View constructor, so getResources is usable here.
	 */
	Bitmap icon_connected = BitmapFactory.decodeResource(getResources(), R.drawable.icon_connected);
	Paint circlePaint;
	Paint bitmapPaint;
	float circleRad, cx, cy;
	int strokeWid;
	Canvas bmCan = new Canvas();
	int width, height;


	/**==============================================================================================
	 * Constructor
	 * ============================================================================================*/
	public EditDevicePhotoView(Context context, AttributeSet atrs) {
		super(context, atrs);
		// Must run before the stroke width is set below, because strokeWid is read there.
		init();
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStrokeWidth(strokeWid);

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
	}


	/**==============================================================================================
	 * <h> init
	 * <d> Read values from integers.xml.
	 * ============================================================================================*/
	private void init(){
		strokeWid = getResources().getInteger(R.integer.edit_device_photo_str_wid);
	}


	/**==============================================================================================
	 * <h> setImage
	 * <d> Called setting the image
	 * ============================================================================================*/
	public void setImage(Bitmap img){
		this.img = img;
		// postInvalidate lets this be called from a thread other than the UI thread.
		postInvalidate();
	}



	/**==============================================================================================
	 * <h> onDraw
	 * <d> Draw a circle and in the circle draw the passed in image (or the default connected icon)
	 * ============================================================================================*/
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float px = this.getMeasuredWidth();
		float py = this.getMeasuredHeight();
		// Only the width is used. This relies on onMeasure making the view square.
		circleRad = px/2f - strokeWid;
		cx = px/2f;
		cy = py/2f;
		canvas.drawCircle(cx, cy, circleRad, circlePaint);

		// The image area is inset by the stroke on each side: size 200 with stroke 4 gives 192 x
		// 192.
		width = ((int) px) - strokeWid * 2;
		height = ((int) py) - strokeWid * 2;
		outputBitmap = Bitmap.createScaledBitmap(img == null ? icon_connected:img, width, height, true);
		result = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(outputBitmap,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		bitmapPaint.setShader(shader);
		bmCan.setBitmap(result);
		// Makes every pixel transparent, so only the circle drawn next is visible.
		bmCan.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Filling a circle with the shader paint shows the image only inside it. For a square view
		// the radius is height / 2.
		bmCan.drawCircle(width/2, height/2,  Math.min(width, height/2), bitmapPaint);

		// Centers the circular image inside the border circle.
		canvas.drawBitmap(result,cx - result.getWidth() / 2,cy - result.getHeight() / 2,bitmapPaint);
	}


	/**==============================================================================================
	 * <h> onMeasure
	 * <d> Tels the layout manager how big this view wants to be
	 * ============================================================================================*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = getResources().getInteger(R.integer.edit_device_photo_width);
		// A fixed square size that ignores the parent's specs, so px equals py in onDraw.
		setMeasuredDimension(size,size);
	}

}
