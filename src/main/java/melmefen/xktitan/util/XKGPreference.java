/*
 * Holds the preferences file name, the mic/music key and its two stored values.
 */
package melmefen.xktitan.util;

public class XKGPreference {
	
	public static String MelmeFenPreference = "MelmeFenSharedPreference";
	
	public static final String KEY_MIC_MUSIC_MODE = "MicMusicMode";
	
	public static final int MUSIC_MODE = 1;
	public static final int MIC_MODE = 2;
	
}
