/*
 * Two constants, CONTROL and PRESET_EDITOR, declared in this order.
 */
package melmefen.xktitan.XKEnum;

public enum WheelType {
    CONTROL,
    PRESET_EDITOR
}
