/*
 * Fills a shared catalogue of ten selectable patterns in AppGlobal.controlBasePatternses, one time
 * only. Each entry pairs a base name, read by index from AppGlobal.basePatterns, with a display
 * label, a decoded bitmap and its own empty zone id list. The Context constructor triggers the
 * fill, while the four-argument constructor only builds one entry and loads nothing.
 * AppGlobal.basePatterns must already hold at least ten entries before the first fill, since
 * indices 0 to 9 are read.
 */
package melmefen.xktitan.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.R;

public class ControlBasePatterns {

    /**
     * Used only to reach resources when decoding bitmaps; it stays null on entries made with the
     * four-argument constructor.
     */
    Context context;
    String baseName;
    String name;
    Bitmap patBitmap;
    List<Integer> zonesId = new ArrayList<>();

    /**
     * Construction changes shared global state: the first call while the catalogue is empty fills
     * it, and later calls leave it as it is.
     */
    public ControlBasePatterns(Context context) {
        this.context = context;
        setControlBasePatternsIfNeeded();
    }

    public ControlBasePatterns(String baseName, String name, Bitmap patBitmap, List<Integer> zonesId) {
        this.baseName = baseName;
        this.name = name;
        this.patBitmap = patBitmap;
        this.zonesId = zonesId;
    }

    public void setControlBasePatternsIfNeeded() {
        // Only an empty list triggers a fill, so a partly filled catalogue is never completed or
        // duplicated. Calling this twice in a row adds the ten entries once.
        if (AppGlobal.controlBasePatternses.size() == 0) {
            addBasePatterns();
        }
    }

    /**
     * List position follows the order of these calls, not the base pattern index. SOLID ON uses
     * index 0, OFF uses 9, the strobe and burst entries use 5 to 8, and the wave entries use 1 to
     * 4.
     */
    private void addBasePatterns() {
        // Each entry gets a fresh ArrayList, so zone ids assigned to one entry never appear in
        // another.
        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(0).getBaseName(),
                "SOLID ON", BitmapFactory.decodeResource(context.getResources(), R.drawable.solid_sel), new ArrayList<Integer>()));

        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(9).getBaseName(),
                "OFF", BitmapFactory.decodeResource(context.getResources(), R.drawable.off_zone), new ArrayList<Integer>()));

        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(5).getBaseName(),
                "ST ROBE 1", BitmapFactory.decodeResource(context.getResources(), R.drawable.strobe1_sel), new ArrayList<Integer>()));
        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(6).getBaseName(),
                "ST ROBE 2", BitmapFactory.decodeResource(context.getResources(), R.drawable.strobe2_sel), new ArrayList<Integer>()));
        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(7).getBaseName(),
                "BURST 1", BitmapFactory.decodeResource(context.getResources(), R.drawable.burst1_sel), new ArrayList<Integer>()));
        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(8).getBaseName(),
                "BURST 2", BitmapFactory.decodeResource(context.getResources(), R.drawable.burst2_sel), new ArrayList<Integer>()));

        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(1).getBaseName(),
                "WAVE 1", BitmapFactory.decodeResource(context.getResources(), R.drawable.wave1), new ArrayList<Integer>()));
        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(2).getBaseName(),
                "WAVE 2", BitmapFactory.decodeResource(context.getResources(), R.drawable.wave2), new ArrayList<Integer>()));
        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(3).getBaseName(),
                "WAVE 3", BitmapFactory.decodeResource(context.getResources(), R.drawable.wave3), new ArrayList<Integer>()));
        AppGlobal.controlBasePatternses.add(new ControlBasePatterns(AppGlobal.basePatterns.get(4).getBaseName(),
                "WAVE 4", BitmapFactory.decodeResource(context.getResources(), R.drawable.wave4), new ArrayList<Integer>()));
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getPatBitmap() {
        return patBitmap;
    }

    public void setPatBitmap(Bitmap patBitmap) {
        this.patBitmap = patBitmap;
    }

    public List<Integer> getZonesIds() {
        return zonesId;
    }

    public void setZonesIds(List<Integer> zonesId) {
        this.zonesId = zonesId;
    }

}
