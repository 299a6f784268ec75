/*
 * Six playback commands: Start, Resume, Pause, Forward, Backward and Stop.
 */
package melmefen.xktitan.XKEnum;

public enum MusicControl {
    Start,
    Resume,
    Pause,
    Forward,
    Backward,
    Stop
}
