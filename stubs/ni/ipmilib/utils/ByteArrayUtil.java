/* Replacement of the IPMI library (ni.ipmilib): only the members this plugin calls. */
package ni.ipmilib.utils;

/** Reads unsigned little-endian fields out of IPMI response data. */
public class ByteArrayUtil {
    public static int int1FromByteArray(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    public static int intFromByteArrayLsbFirst(byte[] data, int offset) {
        return int2FromByteArrayLsbFirst(data, offset) | int2FromByteArrayLsbFirst(data, offset + 2) << 16;
    }
}
