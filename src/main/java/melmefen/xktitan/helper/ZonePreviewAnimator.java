/*
 * Drives the preview animation for a list of ZonePreview objects: one Timer calls each preview's
 * updateView about 32 times a second with the milliseconds since the previous tick, and a second
 * Timer stops everything after four seconds. startAnimation may be called again at any time, since
 * it first tears down the previous timers through stopAnimation.
 */
package melmefen.xktitan.helper;

import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import melmefen.xktitan.graphics.ZonePreview;

public class ZonePreviewAnimator {

    private final String TAG = ZonePreviewAnimator.class.getSimpleName();

    Timer timer;
    Timer delayTimer;
    AnimTimerTask animTimerTask;
    DelayTimerTask delayTimerTask;
    List<ZonePreview> zonePreviews = new ArrayList<>();
    /**
     * Tick period is 1000 / 32 in integer division, which is 31 ms.
     */
    int frameRate = 32;
    long lastFire = System.currentTimeMillis();
    long now;
    long dt;


    public void setZonePreviews(List<ZonePreview> previews) {
        // Stores the caller's list itself, so later changes to it are seen by the next tick.
        this.zonePreviews = previews;
    }


    private class AnimTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer runs this on its own background thread; dt is the measured gap between ticks,
            // so previews advance by elapsed time even when a tick runs late.
            now = System.currentTimeMillis();
            dt = now - lastFire;
            lastFire = now;
            try {
                for (ZonePreview zp : zonePreviews) {
                    zp.updateView(dt);
                }
            } catch (ConcurrentModificationException ex) {
                ex.printStackTrace();
                stopAnimation();
            }
        }
    }

    private class DelayTimerTask extends TimerTask {
        @Override
        public void run() {
            delayStop();
        }
    }

    public void delayStop() {
        stopAnimation();
    }

    public void startAnimation() {
        stopAnimation();
        // Resetting lastFire makes the first tick's dt near zero rather than the time since
        // construction or the previous run.
        lastFire = System.currentTimeMillis();
        timer = new Timer();
        animTimerTask = new AnimTimerTask();
        delayTimer = new Timer();
        delayTimerTask = new DelayTimerTask();
        timer.schedule(animTimerTask, 0, 1000 / frameRate);
        // One-shot stop after 4000 ms, so each start previews for about four seconds.
        delayTimer.schedule(delayTimerTask, 4000);
        Log.i(TAG, "Animation started");
    }

    public void stopAnimation() {
        if (timer != null) {
            timer.cancel();
        }
        if (animTimerTask != null) {
            animTimerTask.cancel();
        }

        if (delayTimer != null) {
            delayTimer.cancel();
        }
        if (delayTimerTask != null) {
            delayTimerTask.cancel();
        }

        timer = null;
        delayTimer = null;
        animTimerTask = null;
        delayTimerTask = null;

        // Each preview gets stop() even when no timer was running.
        for (ZonePreview zp : zonePreviews) {
            zp.stop();
        }
        Log.i(TAG, "Animation stopped");
    }
}
