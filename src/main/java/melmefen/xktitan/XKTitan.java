/*
 * Sets up shared app state when the process starts: installs multidex, resets stored zone
 * connection state, fills the LED accessory lists, loads base animation patterns from a bundled
 * JSON asset into AppGlobal.basePatterns, and seeds the default presets.
 */
package melmefen.xktitan;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import melmefen.xktitan.DB.XkTitanDB;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.Frame;
import melmefen.xktitan.util.LedAccessories;
import melmefen.xktitan.util.PresetDefault;

public class XKTitan extends Application {

    private final String TAG = XKTitan.class.getSimpleName();
    XkTitanDB db;
    PresetDefault presetDefault;
    String data=null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the time the
        // app code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        db = new XkTitanDB(this);
        presetDefault=new PresetDefault(this);
        db.disconnectAllZones();
        LedAccessories.initiateLightBars();
        LedAccessories.initiateOthers();
        // data must be loaded before addBasePatterns, which returns early when data is null.
        data=loadJSONFromAsset();
        addBasePatterns();
        presetDefault.addOnBoardPresetsIfNotExist();
        presetDefault.addInAppPresetsIfNotExist();
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8; returns
     * null when the asset cannot be read.
     */
    private String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("new_defaults.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Rebuilds AppGlobal.basePatterns from the basePatterns array. Each entry gives baseName,
     * duration and frames, and each frame gives fading, brightness, isKey and location. Returns
     * the filled list, or null when data is missing or parsing fails; onCreate ignores the result.
     */
    private List<BasePattern> addBasePatterns() {
        if(data == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(data);
            JSONArray basePatternArray = obj.getJSONArray("basePatterns");
            int basePatternCount = basePatternArray.length();
            AppGlobal.basePatterns.clear();

            for (int i = 0; i < basePatternCount; i++) {
                JSONObject basePatternObject = basePatternArray.getJSONObject(i);
                BasePattern pattern = new BasePattern();
                pattern.setBaseName(basePatternObject.getString("baseName"));
                pattern.setDuration(basePatternObject.getDouble("duration"));
                JSONArray frames = basePatternObject.getJSONArray("frames");
                List<Frame> frames_list = new ArrayList<>();
                int frameCount = frames.length();
                for (int j = 0; j < frameCount; j++) {
                    JSONObject frameObject = frames.getJSONObject(j);
                    Frame frame = new Frame();
                    frame.setFading(frameObject.getBoolean("fading"));
                    frame.setBrightness(frameObject.getInt("brightness"));
                    frame.setKey(frameObject.getBoolean("isKey"));
                    frame.setLocation(frameObject.getDouble("location"));
                    frames_list.add(frame);
                }
                pattern.setFrames(frames_list);
                AppGlobal.basePatterns.add(pattern);
            }
            Log.i(TAG, "Base pattern added successfully");
            return AppGlobal.basePatterns;
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing again means a parse error partway through leaves an empty list instead of a
            // partial one.
            AppGlobal.basePatterns.clear();
        }
        return null;
    }
}
