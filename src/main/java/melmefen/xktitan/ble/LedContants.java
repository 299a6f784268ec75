/*
 * Byte values for LED controller commands; BluetoothLeService builds animation headers from a zone
 * byte, SET_ANIMATION, then ANIMATION_ON or ANIMATION_OFF.
 */
package melmefen.xktitan.ble;

/**
 * Holds the byte constants used in LED controller commands.
 */
public class LedContants {

	/**
	 * stopAnimation writes this as the last of four bytes, after a leading 0, the zone and
	 * SET_ANIMATION, to the ZONE_COMMAND characteristic with no write response.
	 */
	public static final byte ANIMATION_OFF = 0;
	/**
	 * writeBaseAnimation and setRGBAnimation put this third in the header list given to
	 * AnimationPayloadManager.
	 */
	public static final byte ANIMATION_ON = (byte)0xFF;

	public static final byte FADE_OFF = 0;
	public static final byte FADE_ON  = (byte)0x83;


	public static final byte SET_COLOR     		= 0x04;
	/**
	 * Follows the zone byte in every animation header built in BluetoothLeService, for starting
	 * and stopping alike.
	 */
	public static final byte SET_ANIMATION 		= 0x05;
	public static final byte SET_DEFAULT 		= 0x06;

	public static final byte ANIMATION_RGB 		= (byte)0x84;
	public static final byte ANIMATION_BRIGHTNESS = (byte)0xC2;
	public static final byte SENSOR_ANIM 		= (byte)0x80;

	//AUTO SHUT DOWN
	public static final byte[] CTRL_AUTO_SHUT_DOWN = {44, 01, 00, 00};

	//BREAK LINE
	public static final byte CTRL_BREAKLINE_DISABLED = (byte) 0x00;
	public static final byte CTRL_BREAKLINE_ENABLED  = (byte) 0x01;

	//IDLER ANIME
	public static final byte START_UP_THEME = 0;
	public static final byte CUSTOM_THEME_1  = 1;
	public static final byte CUSTOM_THEME_2  = 2;

	//ZONE const.
	public static final byte ZONE_1_3 	= 5;
	public static final byte ZONE_2_3 	= 6;
	public static final byte ZONE_3  	= 4;
	public static final byte BOTH_ZONE  = 3;
	public static final byte ZONE_ALL  	= 7;

	// rgb
	public static final byte FULL_BRIGHTNESS = (byte)0xFF;
	public static final byte FULL_DARK       = (byte)0x00;
	public static final byte SINGLE_SEGMENT  = (byte)0x00;
	public static final byte SECOND_REV	     = (byte)0x10;

	// controller type
	public static final byte MC_TYPE_CONTROLLER = (byte)0x09;
}
