/*
 * Names the pattern families as string constants. Callers use them directly or append a digit, so
 * WAVE + 2 yields "wave2", the same string as WAVE_2.
 */
package melmefen.xktitan.util;

public class WaveType {

	public static final String LINE_1 = "line1";
	public static final String LINE_2 = "line2";
	public static final String WAVE = "wave";
	public static final String WAVE_2 = "wave2";
	public static final String WAVE_3 = "wave3";
	public static final String WAVE_4 = "wave4";
	public static final String WAVE_5 = "wave5";
	public static final String WAVE_6 = "wave6";
	public static final String WAVE_7 = "wave7";
	public static final String WAVE_8 = "wave8";
	public static final String BURST = "burst";
	public static final String STROBE = "strobe";
	public static final String HEART = "heart";

}
