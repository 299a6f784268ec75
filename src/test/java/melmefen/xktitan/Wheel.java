package melmefen.xktitan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

/** A finger on a wheel view: positions are polar, from the bottom-right corner the wheels draw from. */
public class Wheel {
    final View view;
    long downTime;

    public Wheel(View view) {
        this.view = view;
        draw();
    }

    /** Draws the wheel once, as the screen would, so that it knows where its parts are. */
    public void draw() {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public float field(String name) throws Exception {
        return ((Number) get(view, name)).floatValue();
    }

    /** A field of the app's own object, as a debugger would show it. */
    public static Object get(Object of, String name) throws Exception {
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    MotionEvent event(int action, float radius, double degrees) {
        float x = view.getWidth() - (float) (radius * Math.cos(Math.toRadians(degrees)));
        float y = view.getHeight() - (float) (radius * Math.sin(Math.toRadians(degrees)));
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    public void down(float radius, double degrees) {
        downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, radius, degrees));
    }

    public void move(float radius, double degrees) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, radius, degrees));
    }

    public void up(float radius, double degrees) throws Exception {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, radius, degrees));
        Robo.idle(150);
    }

    public void tap(float radius, double degrees) throws Exception {
        down(radius, degrees);
        up(radius, degrees);
    }

    /** Taps the middle of the pattern band at the sector of the given pattern index. */
    public void tapPattern(int index) throws Exception {
        tap((field("zoneWheelRad") + field("wheelRadius")) / 2, index * 18 + 9 + field("currPatRot"));
    }
}
