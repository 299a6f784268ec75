/*
 * Three play modes, Shuffle, Repeat and RepeatOne, in declaration order.
 */
package melmefen.xktitan.XKEnum;

public enum MusicMode {
    Shuffle,
    Repeat,
    RepeatOne
}
