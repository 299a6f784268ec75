/*
 * Gathers helpers for the controller screens: lookups over the shared
 * AppGlobal.melmefenControllers list by Bluetooth address, zone on/off checks against each
 * controller's three zone flags, zone image loading, content-URI path lookup, dial geometry, hex
 * parsing and screen height. Address lookups stop at the first equal match, so a later controller
 * with the same address is never reached.
 */
package melmefen.xktitan.util;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melmefen.xktitan.AppGlobal;
import melmefen.xktitan.R;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;
import melmefen.xktitan.map.ZoneGroupMap;

public class XKGUtil {
	
	/**
	 * Used only by getRealPathFromURI, to reach the content resolver.
	 */
	Context context;
	
	public XKGUtil(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the matching controller or null.
	 */
	public static MelmeFenController getController(String deviceAddress) {
		MelmeFenController controller = null;
		
		for(MelmeFenController c : AppGlobal.melmefenControllers) {
			if(c.getBluetoothDevice().getAddress().equals(deviceAddress)) {
				controller = c;
				break;
			}
		}
		
		return controller;
	}
	
	/**
	 * Decodes the file with a requested size of 200 by 200 when a non-empty path and a resolver
	 * are given; otherwise returns defaultBitmap unchanged.
	 */
	public Bitmap getZoneBitmap(String sourcePath,Bitmap defaultBitmap,ContentResolver mContentResolver) {
		
		if(sourcePath != null && !sourcePath.equals("") && mContentResolver != null) {
			defaultBitmap = BitmapHandler.decodeSampledBitmapFromFile(sourcePath,200,200);
		}
		
		return defaultBitmap;
	}
	
	public Bitmap getZoneBitmapWithGivenSize(String sourcePath,Bitmap defaultBitmap,ContentResolver mContentResolver,int size) {
		
		if(sourcePath != null && !sourcePath.equals("") && mContentResolver != null) {
			defaultBitmap = BitmapHandler.decodeSampledBitmapFromFile(sourcePath,size,size);
		}
		
		return defaultBitmap;
	}
	
	/**
	 * Crops to size by size from the file when a path is given, else from defaultBitmap; only the
	 * file's intermediate decode is recycled, so the caller keeps defaultBitmap.
	 */
	public Bitmap getScaledZoneBitmapWithGivenSize(String sourcePath,Bitmap defaultBitmap,ContentResolver mContentResolver,int size) {
		
		Bitmap temp = null;
		Bitmap result = null;
		if(sourcePath != null && !sourcePath.equals("") && mContentResolver != null) {
			temp = ScalingUtilities.decodeSampledBitmapFromFile(sourcePath,size,size);
			result = ScalingUtilities.createScaledBitmap(temp,size,size,ScalingUtilities.ScalingLogic.CROP);
			temp.recycle();
			temp = null;
		} else {
			result = ScalingUtilities.createScaledBitmap(defaultBitmap,size,size,ScalingUtilities.ScalingLogic.CROP);
		}

		return result;
	}
	
	/**
	 * Reads the "_data" column of the first row; a null cursor falls back to the URI's own path,
	 * and any exception is logged and yields null.
	 */
	public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try{
            cursor = context.getContentResolver().query( contentUri,null,
                    null, // WHERE clause; which rows to return
                    null, // WHERE clause selection arguments
                    null); // Order-by clause.
            
            if (cursor == null) return contentUri.getPath();
            cursor.moveToFirst();

            int column_index = cursor .getColumnIndex("_data");

            String realPath = cursor .getString(column_index);
            cursor.close();

            return realPath;
        } catch(Exception e){
            e.printStackTrace();
            if (cursor != null) cursor.close();
            return null;
        }
    }
	
	/**
	 * Buckets zones by device address, keeping input order: A1, B1, A2 give A to [A1, A2] and B to
	 * [B1]. The ArrayList wrap makes each new bucket growable.
	 */
	public static ZoneGroupMap getGroupedZones(List<Zone> markers) {
		
		ZoneGroupMap zones = new ZoneGroupMap();
		
		for (Zone zone : markers) {
			
			//find group based on key
			if(zones.containsKey(zone.getDeviceAddress())) {
				//found
				zones.get(zone.getDeviceAddress()).add(zone);
			}
			else {
				//group not exist 
				//create new and add it
				zones.put(zone.getDeviceAddress(), new ArrayList<Zone>(Arrays.asList(zone)));
			}
		}
		
		return zones;
	}
	
	/**
	 * Same lookup as getController, returning that controller's GATT or null.
	 */
	public static BluetoothGatt getBluetoothGatt(String deviceAddress) {
		
		BluetoothGatt gatt = null;
		
		for (MelmeFenController controller : AppGlobal.melmefenControllers) {
			if(controller.getBluetoothDevice().getAddress().equals(deviceAddress)) {
				gatt = controller.getGatt();
				break;
			}
		}
		
		return gatt;
	}

	/**
	 * True only when no controller has a zone enabled, including an empty list; also sets
	 * AppGlobal.enableAllZone to the opposite.
	 */
	public static boolean isAllOff() {

		boolean isAllOff = true;

		for (MelmeFenController controller : AppGlobal.melmefenControllers) {
			if (controller.isEnableZone1() || controller.isEnableZone2() ||
					controller.isEnableZone3()) {
				isAllOff = false;
				AppGlobal.enableAllZone = true;
				break;
			}
		}

		if (isAllOff) {
			AppGlobal.enableAllZone = false;
		}

		return isAllOff;
	}

	/**
	 * Sequences 1 and 2 check their own flags and any other value checks zone 3; with no matching
	 * controller the zone counts as on.
	 */
	public static boolean isZoneOff(Zone zone) {

		boolean isZoneOff = false;

		for (MelmeFenController controller : AppGlobal.melmefenControllers) {

			if (controller.getBluetoothDevice().getAddress()
					.equals(zone.getDeviceAddress())) {

				isZoneOff = true;

				if (zone.getZoneSeq() == 1) {

					if (controller.isEnableZone1()) {
						isZoneOff = false;
					}

				} else if (zone.getZoneSeq() == 2) {

					if (controller.isEnableZone2()) {
						isZoneOff = false;
					}

				} else {

					if (controller.isEnableZone3()) {
						isZoneOff = false;
					}
				}

				break;
			}
		}

		return isZoneOff;
	}

	/**
	 * Computes 3 * (0.25/3)^speed: speed 0 gives 3, 1 gives 0.25, 0.5 about 0.87.
	 */
	public static double speedToScale(double speed) {

		float providedMaxScale = 3f;
		float providedMinScale = 0.25f;
		// exponential curve from the max scale down towards the min scale
		float maxScale = providedMaxScale;// first term
		float r = (float) Math.log(providedMinScale / providedMaxScale);// common
																		// ratio

		double arg = maxScale * Math.exp(r * (speed));
		return arg;
	}

	/**
	 * 0 degrees gives (radius, 0), 90 gives about (0, radius).
	 */
	public static PointF getPointFromAngle(double angleInDegrees, float radius) {

		double angleInRadians = (angleInDegrees - 0) * (Math.PI / 180);

		float mX = (float) (radius * Math.cos(angleInRadians) + 0.0);
		float mY = (float) (radius * Math.sin(angleInRadians) + 0.0);

		return new PointF(mX, mY);
	}

	/**
	 * Range -180 to 180: (0, 1) gives 90, (-1, 0) gives 180.
	 */
	public static float getAngleFromPoint(float x, float y) {

		double angleInDegrees = Math.atan2(y, x) * 180 / Math.PI;
		return (float) angleInDegrees;
	}

	/**
	 * "0A ff 7" gives 10, -1, 7; only the low 8 bits are kept, so "1FF" also gives -1. Leading
	 * whitespace yields an empty first token, which parseInt rejects.
	 */
	public static byte[] stringToByte(String custom) {

		String[] bytes = custom.split("\\s+");

		byte[] b1 = new byte[bytes.length];
		int index = 0;

		for (String b : bytes) {
			Integer i = Integer.parseInt(b, 16);
			b1[index++] = i.byteValue();
		}

		return b1;
	}
	
	/**
	 * On API 14 and up, takes the physical height by reflection; with both back and home keys it
	 * is used whole, otherwise the navigation bar and statusBarHeight are subtracted, e.g. 1920 -
	 * 144 - 72 = 1704. If reflection throws, the getSize height stays.
	 */
	public static int getHeight(Activity context,int statusBarHeight){
		
		int height = 0;
		
		Display display = context.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		height = size.y;
		
	    int realHeight = height;
	    int realWidth = 0;
	    
	    WindowManager windowManager = context.getWindowManager();
	    Display d = windowManager.getDefaultDisplay();
	    DisplayMetrics realDisplayMetrics = new DisplayMetrics();
	    d.getMetrics(realDisplayMetrics);    
	
	    realWidth = realDisplayMetrics.widthPixels;
	    realHeight = realDisplayMetrics.heightPixels;
	
	    boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	    boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
	
	    boolean recalcutedHeight = false;
	    
	    try {
	        if (Build.VERSION.SDK_INT >= 17) {
	            //new pleasant way to get real metrics
	            recalcutedHeight = true;
	            Point point = new Point();
	    	    
	            Display.class.getMethod("getRealSize", Point.class).invoke(d, point);
	            realWidth = point.x;
	            realHeight = point.y;
	
	        } else if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
	            //reflection for this weird in-between time
	            recalcutedHeight = true;
	            realWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
	            realHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
	        }
	        //note: the else case is covered by the usual getSize() above
	
	        if(recalcutedHeight){
	        	if(hasBackKey && hasHomeKey) {
	                //we have the full screen
	        		height = realHeight;
	            } else {
	                //take system bars into account
	            	int totalBarHeight = getNavigationBarHeight(context)+statusBarHeight;
	                height = realHeight - totalBarHeight;
	                
	            }
	        }
	
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
		return height;
	}
	
	/**
	 * Returns the platform navigation_bar_height dimen in pixels, or 0 if that resource is not
	 * found.
	 */
	public static int getNavigationBarHeight(Activity c) {
		Resources resources = c.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}
		return 0;
	}
	
	/**
	 * Returns the theme's actionBarSize in pixels, or 0 if the theme does not define it.
	 */
	public static int getActionBarHeight(Activity c) {
		TypedValue tv = new TypedValue();
		if (c.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
		    return TypedValue.complexToDimensionPixelSize(tv.data,c.getResources().getDisplayMetrics());
		return 0;
	}
	
}
