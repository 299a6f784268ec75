/*
 * Five constants: three switch modes, a smart sensor action, and NONE.
 */
package melmefen.xktitan.XKEnum;

public enum OnBoardType {
    SWITCH_MODE_1,
    SWITCH_MODE_2,
    SWITCH_MODE_3,
    SMART_SENSOR_ACTION,
    NONE
}
