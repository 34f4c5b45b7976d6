/* Replacement of the IPMI library (ni.ipmilib): only the members this plugin calls. */
package ni.ipmilib.utils;

import java.util.Arrays;

/** One IPMI response: the completion code and the additional data after it. */
public class IpmiPayloadResponse {
    private final byte completionCode;
    private final byte[] addData;

    public IpmiPayloadResponse(byte[] response) {
        completionCode = response[0];
        addData = Arrays.copyOfRange(response, 1, response.length);
    }

    public byte getCompletionCode() { return completionCode; }

    public byte[] getAddData() { return addData; }

    public int getAddDataLength() { return addData.length; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("IpmiPayloadResponse[cc=%02X, data=", completionCode));
        for (byte b : addData)
            sb.append(String.format("%02X ", b));
        return sb.toString().trim() + "]";
    }
}
