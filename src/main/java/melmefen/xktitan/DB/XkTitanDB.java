/*
 * Keeps the app's local SQLite store: the helper creates seven tables the first time the database
 * file is opened, then acts as one facade for the rest of the app. Every public data method
 * follows the same path. It gets the connection from getReadableDatabase or getWritableDatabase,
 * wraps it in a new per-table object, and forwards its arguments to that object, returning the
 * result unchanged. The table objects are short-lived and hold only the connection passed in; the
 * helper owns that connection, and no method here closes it.
 */
package melmefen.xktitan.DB;

import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import melmefen.xktitan.XKEnum.PresetType;
import melmefen.xktitan.helper.LastLocation;
import melmefen.xktitan.helper.PresetBasePatterns;
import melmefen.xktitan.helper.PresetZone;
import melmefen.xktitan.helper.SongDetail;
import melmefen.xktitan.helper.MelmeFenController;
import melmefen.xktitan.helper.Zone;

public class XkTitanDB extends SQLiteOpenHelper {
    /**
     * Name of the database file the helper opens in the app's private storage; changing it points
     * the app at a new, empty database.
     */
    private static final String DB_NAME = "XkTitan";
    /**
     * Schema version stored in the database file; SQLiteOpenHelper runs onCreate when no file
     * exists and onUpgrade only when this number is higher than the stored one, so schema edits in
     * onCreate reach existing installs only through a version bump.
     */
    private static final int DB_VERSION = 1;
    public XkTitanDB(Context context){
        // A null cursor factory keeps the standard cursors; DefaultDatabaseErrorHandler handles a
        // corrupt database by deleting the file, so the next open runs onCreate again and every
        // stored row is gone.
        super(context, DB_NAME, null, DB_VERSION, new DefaultDatabaseErrorHandler());
    }

    /**
     * Runs once, inside the helper's transaction, when the file is first created; each id column
     * is INTEGER PRIMARY KEY, so SQLite fills it with a new rowid whenever an insert leaves it
     * out.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        final String SQL_CREATE_TABLE_CONTROLLER="CREATE TABLE Controller (id INTEGER PRIMARY KEY, address TEXT, name TEXT, type TEXT, average_rssi INTEGER)";
        db.execSQL(SQL_CREATE_TABLE_CONTROLLER);

        final String SQL_CREATE_TABLE_FIND_MY_VEHICLE="CREATE TABLE FindMyVehicle (id INTEGER PRIMARY KEY, DeviceAddress TEXT, EnableFindMyVehicle INTEGER)";
        db.execSQL(SQL_CREATE_TABLE_FIND_MY_VEHICLE);

        // Brightness and Speed are TEXT with defaults '1' and '0.5', and OnOffState defaults to 1,
        // so a row inserted without them reads back '1', '0.5' and 1; IsConnected has no default
        // and stays NULL when an insert leaves it out.
        final String SQL_CREATE_TABLE_ZONE="CREATE TABLE Zone (id INTEGER PRIMARY KEY, DeviceAddress TEXT, ZoneNum INTEGER, ZoneSeq INTEGER, ZoneName TEXT, ZonePicPath TEXT, AnimPatName TEXT, Brightness TEXT DEFAULT '1', Speed TEXT DEFAULT '0.5', OnOffState INTEGER DEFAULT 1, IsConnected INTEGER)";
        db.execSQL(SQL_CREATE_TABLE_ZONE);

        // The key column is spelled Id here; SQLite matches column names without regard to case,
        // so id and Id both refer to it.
        final String SQL_CREATE_TABLE_PRESET="CREATE TABLE Preset (Id INTEGER PRIMARY KEY, PresetType TEXT, OnBoardType TEXT, PresetName TEXT)";
        db.execSQL(SQL_CREATE_TABLE_PRESET);

        // Rows point at a preset and a zone only through the plain integer columns PresetId and
        // ZoneId; with no REFERENCES clause SQLite checks neither link, and removing a preset's
        // rows is a separate facade call, removePresetZonesWithPresetId. Brightness and Speed
        // repeat the Zone table's text defaults.
        final String SQL_CREATE_TABLE_PRESET_ZONE="CREATE TABLE PresetZone (id INTEGER PRIMARY KEY, PresetId INTEGER, ZoneId INTEGER, ZoneNum INTEGER, DeviceAddress TEXT, AnimPatName TEXT, Brightness TEXT DEFAULT '1', Speed TEXT DEFAULT '0.5')";
        db.execSQL(SQL_CREATE_TABLE_PRESET_ZONE);

        // LocationTime, Latitude and Longitude have TEXT affinity, so SQLite compares and sorts
        // them as text, not as numbers; EnableLocation is INTEGER because SQLite has no boolean
        // type.
        final String SQL_CREATE_TABLE_LOCATION="CREATE TABLE Location (id INTEGER PRIMARY KEY, DeviceName TEXT, DeviceAddress TEXT, LocationTime TEXT, Latitude TEXT, Longitude TEXT, EnableLocation INTEGER)";
        db.execSQL(SQL_CREATE_TABLE_LOCATION);

        // SongId is a separate column from the rowid key id, so a song's own identifier and its
        // row key are two different values.
        final String SQL_CREATE_TABLE_PLAY_LIST="CREATE TABLE PlayList (id INTEGER PRIMARY KEY, SongId INTEGER, title TEXT, artist TEXT, AlbumName TEXT, IconPath TEXT, SongPath TEXT)";
        db.execSQL(SQL_CREATE_TABLE_PLAY_LIST);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Both overrides only call the superclass; SQLiteOpenHelper keeps the opened connection, so
     * repeated calls from the facade methods below return the same database object instead of
     * reopening the file.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    /**
     * Each facade method builds a new table object around the shared connection on every call, so
     * no table object outlives the call that made it.
     */
    public void addController(MelmeFenController controller){
        SQLiteDatabase db = this.getWritableDatabase();
        TableController tableController = new TableController(db);
        tableController.storeController(controller);
    }
    public boolean isControllerConnectedBefore(String address) {
        SQLiteDatabase db = this.getReadableDatabase();
        TableController tableController = new TableController(db);
        return tableController.isControllerConnectedBefore(address);
    }
    public void unpairController(String address){
        SQLiteDatabase db = this.getWritableDatabase();
        TableController tableController = new TableController(db);
        tableController.removeController(address);
    }
    public int getPairedControllerCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        TableController tableController = new TableController(db);
        return tableController.getPairedControllerCount();
    }
    /**
     * Passes the boolean straight to TableLocations, with the device address selecting which entry
     * it applies to.
     */
    public void switchLocation(String deviceAddress, boolean status){
        SQLiteDatabase db = this.getWritableDatabase();
        TableLocations tableLocations = new TableLocations(db);
        tableLocations.updateLocationStatus(deviceAddress, status);
    }

    public void updateLocationName(String address, String name){
        SQLiteDatabase db = this.getReadableDatabase();
        TableLocations tableLocations = new TableLocations(db);
        tableLocations.updateLocationName(address, name);
    }

    //region Find My Vehicle
    public void manageFindMyVehicleSetting(String deviceAddress, boolean isEnabled){
        // All three Find My Vehicle methods address settings by device address alone; this one
        // writes the flag, and the other two read booleans back through the same
        // TableFindMyVehicle type.
        SQLiteDatabase db = this.getWritableDatabase();
        TableFindMyVehicle tableFindMyVehicle = new TableFindMyVehicle(db);
        tableFindMyVehicle.manageFindMyVehicleSetting(deviceAddress, isEnabled);
    }

    public boolean enableFindMyVehicle(String deviceAddress){
        SQLiteDatabase db = this.getReadableDatabase();
        TableFindMyVehicle tableFindMyVehicle = new TableFindMyVehicle(db);
        return tableFindMyVehicle.enableFindMyVehicle(deviceAddress);
    }

    public boolean isDeviceSettingExist(String deviceAddress){
        SQLiteDatabase db = this.getReadableDatabase();
        TableFindMyVehicle tableFindMyVehicle = new TableFindMyVehicle(db);
        return tableFindMyVehicle.isDeviceSettingExist(deviceAddress);
    }
    //endregion

    //region Zone
    public boolean isZoneExist(Zone zone){
        // Zone methods identify a zone by device address plus an integer passed as zoneSeq or
        // zoneType; both are handed unchanged to TableZone, which decides which column each one
        // matches.
        SQLiteDatabase db = this.getReadableDatabase();
        TableZone tableZone= new TableZone(db);
        return tableZone.isZoneExist(zone);
    }
    public List<Integer> getZoneNums(){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        return tableZone.getZoneNumbers();
    }
    public List<Zone> getZones() {
        SQLiteDatabase db = this.getReadableDatabase();
        TableZone tableZone= new TableZone(db);
        return tableZone.getZones();
    }

    public List<Zone> getZones(String deviceAddress) {
        SQLiteDatabase db = this.getReadableDatabase();
        TableZone tableZone= new TableZone(db);
        return tableZone.getZones(deviceAddress);
    }

    public Zone getZoneByDeviceAddressAndZoneType(String deviceAddress, int zoneSeq) {
        SQLiteDatabase db = this.getReadableDatabase();
        TableZone tableZone= new TableZone(db);
        return tableZone.getZoneByDeviceAddressAndZoneType(deviceAddress, zoneSeq);
    }

    public List<String> getZoneImages(String deviceAddress){
        SQLiteDatabase db = this.getReadableDatabase();
        TableZone tableZone= new TableZone(db);
        return tableZone.getZoneImages(deviceAddress);
    }

    public void addZone(Zone zone){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.addZone(zone);
    }

    /**
     * Passes the whole list to TableZone in one call, rather than one facade call per zone.
     */
    public void updateZones(List<Zone> zoneList){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.updateZones(zoneList);
    }

    public void updateZone(Zone zone){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.updateZone(zone);
    }
    public void updateZoneImg(String deviceAddress, int zoneType, String zoneImg){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.updateZoneImg(deviceAddress, zoneType, zoneImg);
    }

    public void updateZoneName(String deviceAddress, int zoneType, String zoneName){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.updateZoneName(deviceAddress, zoneType, zoneName);
    }

    public boolean isZoneEnabled(String deviceAddress, int zoneSeq){
        SQLiteDatabase db = this.getReadableDatabase();
        TableZone tableZone= new TableZone(db);
        return tableZone.isZoneEnabled(deviceAddress, zoneSeq);
    }

    public void updateZoneNumAndConnectionStatus(Zone zone){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.updateZoneNumAndConnectionStatus(zone);
    }

    /**
     * Covers every device at once; disconnectZonesByDeviceAddress and deleteZonesByDeviceAddress
     * below restrict their calls to a single address.
     */
    public void disconnectAllZones(){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.disconnectAllZones();
    }

    public void disconnectZonesByDeviceAddress(String deviceAddress){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.disconnectZonesByDeviceAddress(deviceAddress);
    }

    public void deleteZonesByDeviceAddress(String deviceAddress){
        SQLiteDatabase db = this.getWritableDatabase();
        TableZone tableZone= new TableZone(db);
        tableZone.deleteZonesByDeviceAddress(deviceAddress);
    }

    //endregion

    //region Preset
    public void addPreset(PresetBasePatterns preset){
        // Presets and their zones are added by separate calls; addPreset returns nothing here, so
        // the presetId passed to addPresetZones has to be obtained another way, for example by
        // looking the preset up with getPresetFromName.
        SQLiteDatabase db = this.getWritableDatabase();
        TablePreset tablePreset = new TablePreset(db);
        tablePreset.addPreset(preset);
    }

    public void addPresetZones(int presetId, List<PresetZone> presetZoneList){
        SQLiteDatabase db = this.getWritableDatabase();
        TablePreset tablePreset = new TablePreset(db);
        tablePreset.addPresetZones(presetId, presetZoneList);
    }

    /**
     * On-board and in-app presets have separate update and list methods, one pair per PresetType
     * value; getPresetFromName instead takes the PresetType as an argument alongside the name.
     */
    public void updateOnBoardPreset(PresetBasePatterns preset){
        SQLiteDatabase db = this.getWritableDatabase();
        TablePreset tablePreset = new TablePreset(db);
        tablePreset.updateOnBoardPreset(preset);
    }

    public void updateInAppPreset(PresetBasePatterns preset){
        SQLiteDatabase db = this.getWritableDatabase();
        TablePreset tablePreset = new TablePreset(db);
        tablePreset.updateInAppPreset(preset);
    }

    public List<PresetBasePatterns> getOnBoardPreset(){
        SQLiteDatabase db = this.getReadableDatabase();
        TablePreset tablePreset = new TablePreset(db);
        return tablePreset.getOnBoardPreset();
    }

    public List<PresetBasePatterns> getInAppPreset(){
        SQLiteDatabase db = this.getReadableDatabase();
        TablePreset tablePreset = new TablePreset(db);
        return tablePreset.getInAppPreset();
    }

    public PresetBasePatterns getPresetFromId(int presetId){
        SQLiteDatabase db = this.getReadableDatabase();
        TablePreset tablePreset = new TablePreset(db);
        return tablePreset.getPresetFromId(presetId);
    }

    public PresetBasePatterns getPresetFromName(PresetType presetType, String presetName){
        SQLiteDatabase db = this.getReadableDatabase();
        TablePreset tablePreset = new TablePreset(db);
        return tablePreset.getPresetFromName(presetType, presetName);
    }

    //endregion

    //region PresetZone
    public void removePresetZonesWithPresetId(int presetId){
        // This is the only facade method that uses TablePresetZone; adding preset zones goes
        // through TablePreset.addPresetZones instead.
        SQLiteDatabase db = this.getWritableDatabase();
        TablePresetZone tablePresetZone= new TablePresetZone(db);
        tablePresetZone.removePresetZonesWithPresetId(presetId);
    }
    //endregion

    //Playlist
    public List<SongDetail> getPlayList(){
        List<SongDetail> playList = new ArrayList<SongDetail>();
        SQLiteDatabase db = this.getReadableDatabase();
        TablePlayList tablePlayList = new TablePlayList(db);
        return tablePlayList.getPlayList();
    }

    public void addSong(SongDetail songDetail){
        SQLiteDatabase db = this.getWritableDatabase();
        TablePlayList tablePlayList = new TablePlayList(db);
        tablePlayList.addSong(songDetail);
    }

    public void deleteSong(int songId ){
        SQLiteDatabase db = this.getWritableDatabase();
        TablePlayList tablePlayList = new TablePlayList(db);
        tablePlayList.deleteSong(songId);
    }

    //Location
    public void addLocation(LastLocation lastLocation){
        // Location writes come in two forms, addLocation and updateLocation;
        // isLocationExistWithSameDevice lets a caller choose between them for one device address.
        SQLiteDatabase db = this.getWritableDatabase();
        TableLocations tableLocations = new TableLocations(db);
        tableLocations.addLocation(lastLocation);
    }
    public boolean isLocationExistWithSameDevice(String deviceAddress){
        SQLiteDatabase db = this.getReadableDatabase();
        TableLocations tblLocation = new TableLocations(db);
        return tblLocation.isLocationExistForSameController(deviceAddress);
    }
    public void updateLocation(LastLocation ll){
        SQLiteDatabase db = this.getWritableDatabase();
        TableLocations tableLocations = new TableLocations(db);
        tableLocations.updateLocation(ll);
    }
    public List<LastLocation> getAllLocation(){
        SQLiteDatabase db = this.getReadableDatabase();
        TableLocations tblLocation = new TableLocations(db);
        return tblLocation.getAllLocations();
    }
    /**
     * Works through TableLocations only; the Location table itself stays, since this helper never
     * drops a table.
     */
    public void removeAllLocations(){
        SQLiteDatabase db = this.getWritableDatabase();
        TableLocations tblLocation = new TableLocations(db);
        tblLocation.removeAllLocations();
    }
}
