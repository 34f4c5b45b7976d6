package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

/**
 * Reads the averaging period limits from the inlet thermal trigger capabilities.
 */
public class Nm15GetAvailableThermalSamplingPeriod extends Nm15HandlerBase {

    public Nm15GetAvailableThermalSamplingPeriod(NodeCommEventHandler eventHandler, Nm15Commands nm15Commands) {
        super(eventHandler, nm15Commands);
    }

    @Override
    public int start() {
        nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable throwable) {
        if (throwable != null) {
            this.externalEventHandler.handleEvent(null, throwable);
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
        byte[] data = ipmiPayloadRes.getAddData();
        if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Additional data result unexpected!");
            throwable = new PluginOperationFailedException("Additional data result unexpected!");
            this.externalEventHandler.handleEvent(null, throwable);
            return 0;
        }
        // The min and max averaging period follow 13 bytes after the IANA id.
        int offset = ianaIdBytesLen + 13;
        SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
        samplingPeriods[0] = new SamplingPeriod();
        samplingPeriods[0].minVal = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        samplingPeriods[0].maxVal = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset + 2);
        this.externalEventHandler.handleEvent(samplingPeriods, null);
        return 0;
    }
}
