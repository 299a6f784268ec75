/*
 * Holds app-wide state as public static fields that any class can read or replace directly: the
 * Bluetooth LE service, lists of paired, unpaired and queued controllers, pattern and zone lists
 * for each screen, and music playback position. Nothing here synchronizes access, so callers share
 * one copy of each list.
 */
package melmefen.xktitan;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.ble.BluetoothLeService;
import melmefen.xktitan.helper.BasePattern;
import melmefen.xktitan.helper.ControlBasePatterns;
import melmefen.xktitan.helper.LastLocation;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;

public class AppGlobal {
    /**
     * Stays null until something assigns the service; Home checks it for null before unpairing or
     * reading RSSI.
     */
    public static BluetoothLeService mBluetoothLeService = null;
    public static List<MelmeFenController> melmefenControllers = new ArrayList<MelmeFenController>();
    public static List<MelmeFenController> unpairedControllers = new ArrayList<MelmeFenController>();
    public static List<MelmeFenController> pairedControllerQueue = new ArrayList<>();
    public static List<BasePattern> basePatterns = new ArrayList<BasePattern>();
    public static List<ControlBasePatterns> controlBasePatternses = new ArrayList<ControlBasePatterns>();
    public static List<MelmeFenController> tempControllersBeforeUpdate = new ArrayList<MelmeFenController>();
    public static String disconnectedDeviceAddress = null;
    public static MelmeFenController disconnectedController = null;
    public static LastLocation lastLocation = null;
    public static List<Zone> presetEditorZones = new ArrayList<>();
    public static List<Zone> musicOnZones = new ArrayList<>();
    public static List<Zone> musicOffZones = new ArrayList<>();
    public static List<Zone> musicSyncZonesForView = new ArrayList<>();
    public static boolean isMapInfoDisplayed = false;
    /**
     * Starts at -1, which is outside any valid list index.
     */
    public static int songIndex = -1;
    public static int songProgress = 0;
    public static boolean enableAllZone = true;
}
