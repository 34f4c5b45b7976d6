/*
 * Reads the Node Manager capabilities to get the allowed averaging period range and a scope flag.
 * The reply becomes a one-element SamplingPeriod array for the external handler. Before that
 * callback, the scope flag updates the pin setting on the shared nm15Commands.
 */
package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

public class Nm15GetPowerSamplingPeriodHandler extends Nm15HandlerBase {
    
    /**
     * constructor.
     * @param eventHandler      event handler for performing callback.
     * @param nm15Commands           nm commands object for calling service
     */
    public Nm15GetPowerSamplingPeriodHandler(NodeCommEventHandler eventHandler, Nm15Commands nm15Commands) {
        super(eventHandler, nm15Commands);
    }
    
    @Override
    public int start() {
        nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable throwable) {
        if (throwable != null) {
            // Errors pass the original result along with the throwable.
            this.externalEventHandler.handleEvent(result, throwable);
            return 0;
        }
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
        byte[] data = ipmiPayloadRes.getAddData();
        // Expected length is 3 + 18 = 21 bytes: 13 ignored bytes, two 2-byte little-endian period
        // bounds, then the scope byte.
        if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
            debugPrint( ipmiPayloadRes.toString() );
            debugPrint("Additional data result unexpected!");
            throwable = new PluginOperationFailedException("Additional data result unexpected!");
            this.externalEventHandler.handleEvent(null, throwable);
            return 0;
        }
        int offset = ianaIdBytesLen;
        // ignore 13 bytes here;
        offset += 13;
        int minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        offset += 2;
        int maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        offset += 2;
        // 1字节检测是否设置PIN
        int limitingScope = ByteArrayUtil.int1FromByteArray(data, offset);
        
        // Always exactly one entry, holding the minimum and maximum from this reply.
        SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
        
        samplingPeriods[0] = new SamplingPeriod();
        samplingPeriods[0].minVal = minAvgPeriodSecs;
        samplingPeriods[0].maxVal = maxAvgPeriodSecs;
        
        // Bit 0x80 clear sets the pin flag to true and bit 0x80 set sets it to false; this changes
        // nm15Commands state before the callback fires.
        if ((limitingScope & 0x80) == 0) {
            nm15Commands.setPin(true);
        } else {
            nm15Commands.setPin(false);
        }
        
        this.externalEventHandler.handleEvent(samplingPeriods, null);
        
        return 0;
    }

}
