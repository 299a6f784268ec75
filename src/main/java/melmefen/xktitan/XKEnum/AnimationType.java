/*
 * Three animation kinds, Solid, Breath and Strobe, declared in this order.
 */
package melmefen.xktitan.XKEnum;

public enum AnimationType {
    Solid,
    Breath,
    Strobe
}
