/*
 * Two constants, ON_BOARD and IN_APP; XkTitanDB.getPresetFromName takes one as its preset type.
 */
package melmefen.xktitan.XKEnum;

public enum PresetType {
        ON_BOARD,
        IN_APP
}
