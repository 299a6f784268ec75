/*
 * BleActivity matches advertisements through two entry points: the legacy path passes raw bytes
 * through parseUuids and then isServiceFound, the API 21 path passes the platform's ParcelUuid
 * list to isServiceFoundFromParcel. Both compare against the single UUID built once from
 * MelmeFenGattAttributes.CONTROLLER_SERVICE.
 */
package melmefen.xktitan.ble;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the service UUIDs of an advertisement and tells whether the controller service is among
 * them.
 */
public class BleUtil {
    private static final UUID CONTROLLER_SERVICE = UUID.fromString(MelmeFenGattAttributes.CONTROLLER_SERVICE);

    /**
     * Walks the advertising structures (length, type, data): types 0x02/0x03 hold 16-bit UUIDs,
     * 0x06/0x07 128-bit ones, both little-endian.
     */
    public static List<UUID> parseUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        // Stops when fewer than three bytes remain, too few for a length byte, a type byte and any
        // data.
        while (buffer.remaining() > 2) {
            // Masking with 0xFF keeps lengths from 128 to 255 positive.
            int length = buffer.get() & 0xFF;
            // A zero length marks the padding at the end of the record, and a length past the end
            // means a truncated structure, so parsing stops instead of reading beyond the buffer.
            if (length == 0 || length > buffer.remaining()) break;
            int type = buffer.get();
            // From here length counts only the data bytes after the type.
            length--;
            switch (type) {
                case 0x02:
                case 0x03:
                    for (; length >= 2; length -= 2) {
                        // Places the 16-bit value into the Bluetooth base UUID; for example 0x180D
                        // becomes 0000180d-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort() & 0xFFFF)));
                    }
                    break;
                case 0x06:
                case 0x07:
                    for (; length >= 16; length -= 16) {
                        // Little-endian order stores the low 64 bits first, so they are read
                        // before the high half.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                    }
                    break;
            }
            // Skips whatever the switch did not consume (an odd trailing byte or a structure of
            // another type), so the next length byte is read at the right place.
            buffer.position(buffer.position() + length);
        }
        return uuids;
    }

    public static boolean isServiceFound(List<UUID> uuids) {
        return uuids.contains(CONTROLLER_SERVICE);
    }

    public static boolean isServiceFoundFromParcel(List<ParcelUuid> uuids) {
        // The platform gives null when the advertisement lists no service UUIDs.
        return uuids != null && uuids.contains(new ParcelUuid(CONTROLLER_SERVICE));
    }
}
