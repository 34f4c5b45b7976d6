/*
 * Reads Node Manager statistics for the active power policy and reports them as one
 * PowerMeasurementData through the external handler. start sends a single request, and handleEvent
 * parses the reply in one pass, with no phases, no fallback query and no statistics reset. Any
 * error is forwarded unchanged.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

public class Nm15GetPowerMeasurementInCorrectionTimeHandler extends Nm15HandlerBase{
    
	/**
	 * Static, so every instance shares one value; it fills all four fields when the policy status
	 * shows measurement not enabled.
	 */
	private static int nodeShutdownPower = 10;

	/**
	 * constructor.
	 * @param eventHandler		event handler for performing callback.
	 * @param nm15Commands		nm commands object for calling service
	 */
    public Nm15GetPowerMeasurementInCorrectionTimeHandler(NodeCommEventHandler eventHandler, Nm15Commands nm15Commands) {
        super(eventHandler, nm15Commands);
    }
    
    @Override
    public int start() {
        PluginLogger.trace(nm15Commands.getBmcIp() + "start get power data");
        phaseIndex = 0;
        // Queries by the active power policy id with both flags false, so this is never a global
        // query.
        nm15Commands.getNodeManagerStatistics(false, nm15Commands.getActivePowerPolicyId(), false, this);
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
				// Same 20-byte layout as the other statistics reply: 3 IANA id bytes, four 2-byte
				// little-endian power values, two skipped 4-byte fields and the policy status
				// byte.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 17) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					PluginOperationFailedException e = new PluginOperationFailedException(
							"Additional data result unexpected!");
					this.externalEventHandler.handleEvent(null, e);
					return 0;
				}
                int offset = ianaIdBytesLen;
                // 2字节当前电源
                int current = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                // 2字节最小电源
                int min = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                // 2字节最大电源
                int max = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                // 2字节平均电源
                int avg = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                // 4字节时间戳
                offset += 4;
                // 4字节测量周期
                offset += 4;
                // 1字节policy状态
                int policyStatus = ByteArrayUtil.int1FromByteArray(data, offset);
                PowerMeasurementData nodeData = new PowerMeasurementData();
                // 平台没有开启ME电源测量，使用shutdownPower作为功耗。
                if((policyStatus & 0x40) == 0)
                {
        			nodeData.avgValue = nodeShutdownPower;
        			nodeData.minValue = nodeShutdownPower;
        			nodeData.maxValue = nodeShutdownPower;
        			nodeData.currentValue = nodeShutdownPower;
        			
                } else {
                nodeData.currentValue = current;
                nodeData.minValue = min;
                nodeData.maxValue = max;
                nodeData.avgValue = avg;
                }
                
                PluginLogger.trace(nm15Commands.getBmcIp() + "end get power data");
                this.externalEventHandler.handleEvent(nodeData, null);
        return 0;
    }

}
