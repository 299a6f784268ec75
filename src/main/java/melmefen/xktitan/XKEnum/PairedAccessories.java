/*
 * Four constants, SINGLE, RGB, BOTH and NONE, in declaration order.
 */
package melmefen.xktitan.XKEnum;

public enum PairedAccessories {
        SINGLE,
        RGB,
        BOTH,
        NONE
}
