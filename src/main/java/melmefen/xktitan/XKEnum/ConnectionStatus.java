/*
 * Four connection states, from Offline through Connecting and Initializing to Ready.
 */
package melmefen.xktitan.XKEnum;

public enum ConnectionStatus {
        Offline,
        Connecting,
        Initializing,
        Ready
}
