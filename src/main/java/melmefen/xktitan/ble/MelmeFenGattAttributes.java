/*
 * Holds the UUIDs of the controller's GATT service and characteristics, with a readable name for
 * each and a list of characteristics. The static block fills both collections once, when the class
 * loads, and lookup then turns a UUID into its name.
 */
package melmefen.xktitan.ble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MelmeFenGattAttributes {
    public static HashMap<String, String> attributes = new HashMap<>();
    public static List<String> characteristics = new ArrayList<>();
    public static final String CONTROLLER_SERVICE = "458A7133-0000-4E37-A4A4-5D8492586977";
    public static final String CONTROLLER_NAME = "458A7133-0002-4E37-A4A4-5D8492586977";
    public static final String SETTING = "458A7133-0003-4E37-A4A4-5D8492586977";
    public static final String ZONE_1_NAME = "458A7133-0006-4E37-A4A4-5D8492586977";
    public static final String ZONE_2_NAME = "458A7133-0007-4E37-A4A4-5D8492586977";
    public static final String ZONE_3_NAME = "458A7133-000A-4E37-A4A4-5D8492586977";
    public static final String ZONE_COMMAND = "458A7133-0009-4E37-A4A4-5D8492586977";
    public static final String CONTROLLER_CONFIG = "458A7133-0001-4E37-A4A4-5D8492586977";
    public static final String TIME_CHARACTERISTIC = "458A7133-0005-4E37-A4A4-5D8492586977";

    /**
     * Keys are stored in upper case, so the UUID is upper-cased first; a lower-case UUID such as
     * UUID.toString gives still matches. An unknown UUID returns defaultName, and a null uuid
     * throws.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid.toUpperCase());
        return name == null ? defaultName : name;
    }

    static {
        attributes.put(CONTROLLER_SERVICE, "Controller Service");
        attributes.put(CONTROLLER_NAME, "Controller Name");
        attributes.put(SETTING, "Settings");

        attributes.put(ZONE_1_NAME, "Zone 1 Name");
        attributes.put(ZONE_2_NAME, "Zone 2 Name");
        attributes.put(ZONE_3_NAME, "Zone 3 Name");
        attributes.put(ZONE_COMMAND, "Zone Command");
        attributes.put(CONTROLLER_CONFIG, "Controller config");
        attributes.put(TIME_CHARACTERISTIC, "Time Characteristic");

        // The list holds seven entries: the service UUID and ZONE_COMMAND are named above but left
        // out.
        characteristics.add(CONTROLLER_NAME);
        characteristics.add(SETTING);
        characteristics.add(ZONE_1_NAME);
        characteristics.add(ZONE_2_NAME);
        characteristics.add(ZONE_3_NAME);
        characteristics.add(CONTROLLER_CONFIG);
        characteristics.add(TIME_CHARACTERISTIC);
    }
}
