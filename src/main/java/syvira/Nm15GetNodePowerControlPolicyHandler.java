/*
 * Reads the active Node Manager power policy and reports its power limit as a ControlPolicy to the
 * external handler. start requests the policy by the active policy ID. handleEvent treats a
 * PluginOperationFailedException as an unset policy, reporting a null result with no error, and
 * forwards other errors. It then checks the reply length and decodes the limit.
 */
package syvira;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

public class Nm15GetNodePowerControlPolicyHandler extends Nm15HandlerBase {

    public Nm15GetNodePowerControlPolicyHandler(NodeCommEventHandler eventHandler, Nm15Commands nmCommands) {
        super(eventHandler, nmCommands);
    }

    public int start() {

        nm15Commands.getNodeManagerPolicy(nm15Commands.getActivePowerPolicyId(), this);

        return 0;
    }

    public int handleEvent(Object result, Throwable e) {

        int offset;
        int expectedLen;

        if (e != null) {
            //Check if the policy is not set, then return empty policy as result.
            if (e.getClass() == PluginOperationFailedException.class) {
                externalEventHandler.handleEvent(null, null);
                return 0;
            } else {
                externalEventHandler.handleEvent(null, e);
                return 0;
            }
        }

        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
        byte[] data = ipmiPayloadRes.getAddData();
        // A valid reply holds the IANA ID bytes followed by 13 data bytes. Any other length is
        // reported as an error.
        expectedLen = ianaIdBytesLen + 13;

        if (ipmiPayloadRes.getAddDataLength() != expectedLen) {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Get power control policy: additional data result unexpected!");
            e = new PluginOperationFailedException("Additional data result unexpected!");
            externalEventHandler.handleEvent(null, e);
            return 0;
        }

        // Skip the header
        offset = ianaIdBytesLen;
        // The limit is a two-byte little-endian value starting 3 bytes after the IANA ID bytes.
        // For example, the bytes 0x2C 0x01 there give 300.
        offset += 3;
        int powerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

        ControlPolicy controlPolicy = new ControlPolicy(powerLimit);

        externalEventHandler.handleEvent(controlPolicy, null);
        return 0;
    } //handleEvent
}
