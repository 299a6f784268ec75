/*
 * Declares two constants, Mic and Music, in that order.
 */
package melmefen.xktitan.XKEnum;

public enum MicMusic {
    Mic,
    Music
}
