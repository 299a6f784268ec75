/*
 * Shows a solid-colour strip that cycles through a list of colour frames, fading between them
 * where a frame asks for it. setPreview stops any running timers, stores the frames, phase count
 * and duration, then restarts two timers. One ticks about every 31 ms, records the milliseconds
 * since the previous tick in dt and requests a redraw; the other stops everything after four
 * seconds. Each onDraw advances the shared phase by dt and asks interpolateFrames for the colour
 * at that phase. The tick runs on a timer thread, so dt and lastFire are written off the UI thread
 * and read in onDraw.
 */
package melmefen.xktitan.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import melmefen.xktitan.R;
import melmefen.xktitan.helper.AnimationFrameType;

/**
 * This view displays a preview of an animation.
 */
public class AnimationPreviewView extends View {

	private final String TAG = AnimationPreviewView.class.getSimpleName();

	float phase;
	/**
	 * The phase wraps modulo this value, and interpolateFrames measures frame distances against
	 * the same span.
	 */
	float numberOfPhases = 1;
	List<AnimationFrameType> frames = new ArrayList<AnimationFrameType>();
	/**
	 * Ticks per second; the tick period is 1000/32, which integer division makes 31 ms.
	 */
	int frameRate = 32;
	double duration = 3;
	Timer timer;
	AnimTimerTask animTimerTask;
	long now,dt;
	long lastFire = System.currentTimeMillis();
	/**
	 * Carries the phase from one draw to the next; stopAnimation does not reset it, so a new
	 * preview continues from the previous phase.
	 */
	float lastPhase = 0;
	int color = Color.WHITE;
	Timer delayTimer;
	DelayTimerTask delayTimerTask;


	/**==============================================================================================
	 * Constructor
	 * ============================================================================================*/
	public AnimationPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**==============================================================================================
	 * <h> setPreview
	 * <d> Called to reset the animation with some new frames.
	 * ============================================================================================*/
	public void setPreview(float numberOfPhases, List<AnimationFrameType> frames, double duration){
		stopAnimation();
		this.numberOfPhases = numberOfPhases;
		this.frames = frames;
		this.duration = duration;
		startAnimation();
	}


	/**==============================================================================================
	 * <h> onMeasure
	 * <d> Force width/height
	 * ============================================================================================*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = getResources().getInteger(R.integer.topbar_border_h);
		setMeasuredDimension(w, h);
	}


	/**==============================================================================================
	 * <h> onDraw
	 * <d> Each phase step, update based on time.
	 * ============================================================================================*/
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Advances one phase per duration seconds of timer time. Example: lastPhase 0.5, dt 31 and
		// duration 3 give 0.5 + 0.031/3 ≈ 0.5103, and with one phase any value past 1 wraps back
		// toward 0.
		phase = (lastPhase + ((dt*0.001f) / (float)duration)) % numberOfPhases;
		Log.i(TAG, "Last phase : " + lastPhase + " dt : " + dt + " Duration : " + duration + " Phase " + phase);
		lastPhase = phase;
		color = interpolateFrames(phase);
		canvas.drawColor(color);
	}


	/**==============================================================================================
	 * <h> startAnimation
	 * <d> Starts timers pinging every <frameRate> Hz
	 * ============================================================================================*/
	private void startAnimation(){
		// Resets the tick clock so the first tick, which fires with no delay, sees a dt near zero
		// rather than the time spent stopped.
		lastFire = System.currentTimeMillis();
		timer = new Timer();
		animTimerTask = new AnimTimerTask();
		delayTimer = new Timer();
		delayTimerTask = new DelayTimerTask();
		timer.schedule(animTimerTask,0,1000/frameRate);
		delayTimer.schedule(delayTimerTask,4000); // Stop after 4 seconds.
		Log.i(TAG, "Animation started");
	}

	public void delayStop(){
		stopAnimation();
	}


	/**==============================================================================================
	 * <h> stopAnimation
	 * <d> Stops the timers.
	 * ============================================================================================*/
	public void stopAnimation(){
		// Each timer and task is checked for null and then cleared, so calling this again, or
		// before any start, does nothing; it also runs on the delay timer's own thread when the
		// four-second stop fires.
		if(timer != null) timer.cancel();
		if(animTimerTask != null) animTimerTask.cancel();
		if(delayTimer != null) delayTimer.cancel();
		if(delayTimerTask != null) delayTimerTask.cancel();

		timer = null;
		delayTimer = null;
		animTimerTask = null;
		delayTimerTask = null;
		Log.i(TAG, "Animation stopped");
	}


	/**==============================================================================================
	 * <h> interpolateFrames
	 * <d> For a given location between 0 and numberOfPhases, returns the color for that location.
	 *      This can require interpolation between colors.
	 * ============================================================================================*/
	public int interpolateFrames(double loc){
		int result;
		if(frames.size() == 0){
			result = Color.BLACK;
		}else {
			int index = 0;
			// Scans for the first frame whose location is not below loc, which relies on frames
			// being ordered by location; if there is none, index equals the size and wraps to
			// frame 0 below.
			while (index < frames.size() && frames.get(index).getLocation() < loc) {
				index++;
			}
			AnimationFrameType curr = frames.get(index % frames.size());
			// The frame before curr, wrapping from frame 0 to the last frame.
			AnimationFrameType prev = frames.get((index - 1 + frames.size()) % frames.size());
			if (curr.isFade()) {
				double phases = numberOfPhases;
				// Both distances are taken modulo the phase count so that a fade across the wrap
				// point works. Example: one phase, frames at 0.2 and 0.8, and loc 0.9 give curr
				// 0.2, prev 0.8 and fraction 0.1 / 0.4 = 0.25.
				double fraction = ((loc - prev.getLocation() + phases) % phases) / ((curr.getLocation() - prev.getLocation() + phases) % phases);
				result = interpolateColor(new int[]{prev.getColor(), curr.getColor()}, (float) fraction);
			} else {
				// Without a fade the strip holds the previous frame's colour until curr's location
				// is passed.
				result = prev.getColor();
			}
		}
		return result;
	}


	private int interpolateColor(int[] colors, float pos) {
		int result;
		int colorSegments = colors.length;
		if (colorSegments == 0) {
			result = Color.TRANSPARENT;
		} else if (colorSegments == 1) {
			result = colors[0];
		} else {
			// Clamping below 1 keeps colorIndex + 1 inside the array when pos reaches 1, as it
			// does when loc sits exactly on a frame's location.
			pos = (float) Math.min(0.9999, Math.max(0f, pos));

			float scaledPos = pos * (colorSegments - 1);
			int colorIndex = (int) scaledPos;
			float relPos = scaledPos - colorIndex;
			int startColor = colors[colorIndex];
			int endColor = colors[colorIndex + 1];

			int sr = Color.red(startColor);
			int sg = Color.green(startColor);
			int sb = Color.blue(startColor);
			int sa = Color.alpha(startColor);

			int er = Color.red(endColor);
			int eg = Color.green(endColor);
			int eb = Color.blue(endColor);
			int ea = Color.alpha(endColor);

			// Each channel moves linearly and the cast truncates toward zero: red going from 255
			// to 0 at relPos 0.25 gives 255 + (int)(-63.75) = 192.
			int r = sr + (int) ((er - sr) * relPos);
			int g = sg + (int) ((eg - sg) * relPos);
			int b = sb + (int) ((eb - sb) * relPos);
			int alpha = sa + (int) ((ea - sa) * relPos);
			result = Color.argb(alpha, r, g, b);
		}
		return result;
	}


	private class AnimTimerTask extends TimerTask {
		@Override
		public void run() {
			now = System.currentTimeMillis();
			// Milliseconds since the previous tick; onDraw adds this to the phase on every redraw,
			// whether or not a new tick has happened.
			dt = now - lastFire;
			lastFire = now;
			postInvalidate();
		}
	}


	/**
	 * Fires once, four seconds after start, and stops both timers.
	 */
	private class DelayTimerTask extends TimerTask {
		@Override
		public void run() {
			delayStop();
		}
	}



}
