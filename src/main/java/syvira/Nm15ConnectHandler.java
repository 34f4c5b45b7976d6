package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

/**
 * Phase 0 opens the IPMI session, phase 1 checks that NM 1.5 answers. Only then is the connection
 * state set and true reported; any failure reports false with the error.
 */
public class Nm15ConnectHandler extends Nm15HandlerBase {

    public Nm15ConnectHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    @Override
    public int start() {
        phaseIndex = 0;
        ipmiInterface.openSession(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            nm15Commands.setConnectionState(false);
            externalEventHandler.handleEvent(false, e);
            return 0;
        }
        switch (phaseIndex) {
            case 0:
                phaseIndex = 1;
                nm15Commands.getNodeManagerVersion(this);
                break;
            case 1:
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                // The version reply is the IANA id plus 5 bytes; the first of them is 02h for NM 1.5.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 5
                        || ipmiPayloadRes.getAddData()[ianaIdBytesLen] != 0x02) {
                    debugPrint(ipmiPayloadRes.toString());
                    nm15Commands.setConnectionState(false);
                    externalEventHandler.handleEvent(false,
                            new PluginOperationFailedException("The node does not answer as Node Manager 1.5"));
                    break;
                }
                nm15Commands.setConnectionState(true);
                externalEventHandler.handleEvent(true, null);
                break;
        }
        return 0;
    }
}
