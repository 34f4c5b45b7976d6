/* Replacement of the NM command library (ni.nmlib): only the members this plugin calls. */
package ni.nmlib;

/** One NM 1.5 request: net function 2Eh, a command, and the Intel IANA id 57 01 00 before the fields. */
public class Nm15IpmiPayloadRequest {
    public static final byte noPolicyTrigger = 0x00;
    public static final byte inletThermalTrigger = 0x01;
    public static final byte netFn = 0x2E;

    public final byte cmd;
    public final byte[] data;

    public Nm15IpmiPayloadRequest(int cmd, byte... fields) {
        this.cmd = (byte) cmd;
        this.data = new byte[fields.length + 3];
        data[0] = 0x57;
        data[1] = 0x01;
        data[2] = 0x00;
        System.arraycopy(fields, 0, data, 3, fields.length);
    }
}
