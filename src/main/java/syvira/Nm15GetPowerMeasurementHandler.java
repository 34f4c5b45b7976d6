/*
 * Reads a node's power figures through Node Manager statistics and hands one PowerMeasurementData,
 * or an error, to the external handler. start sends the statistics request, and handleEvent,
 * called back by each asynchronous command, moves through phaseIndex. Phase 0 parses the
 * statistics reply. Phase 1 handles a system-on-status reading used as a fallback. Phase 2
 * finishes after global statistics are reset. nodeData carries the parsed values from phase 0 into
 * phase 2, so phase 2 reports correctly only after phase 0 has filled it.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

public class Nm15GetPowerMeasurementHandler extends Nm15HandlerBase {
    
	/**
	 * Power value reported in all four fields when the fallback finds a non-blade system off;
	 * bladeShutdownPower takes its place when nm15Commands.isBlade is true.
	 */
	protected int nodeShutdownPower = 10;
	protected int bladeShutdownPower = 5;


	private PowerMeasurementData nodeData;

	/**
	 * constructor.
	 * @param eventHandler		event handler for performing callback.
	 * @param commands			nm commands object for calling service
	 */
    public Nm15GetPowerMeasurementHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
    	super (eventHandler, commands);
    }
    
    @Override
    public int start() {
        PluginLogger.trace(nm15Commands.getBmcIp() + "start get power data");
        phaseIndex = 0;
        
    	// With global statistics off, the query targets the configured power statistics policy;
    	// with them on, it passes true as the first argument and 0 as the policy id.
    	if (!nm15Commands.getGlobalStatistics()) {
    		nm15Commands.getNodeManagerStatistics(false, nm15Commands.getPowerStatisticsPolicyId(), false, this);
    	} else {
            nm15Commands.getNodeManagerStatistics(true, (byte) 0, false, this);

    	}
    	
        return 0;
    }
    
    @Override
    public int handleEvent(Object result, Throwable throwable) {
        // Each command issued below sets phaseIndex before sending, so the reply that arrives next
        // lands in the matching case.
        switch (phaseIndex) {
            case 0:
            	
        	// handle read power statistics
                if (throwable != null) {
                	// Operation failures with completion code 0x80, 0x81 or 0x88, and any
                	// throwable of neither handled type, skip the fallback and reach the error
                	// callback below.
                	if (throwable instanceof PluginOperationFailedException) {
						// 除0x80、0x81、0x88以外的CC不报错，直接调用电源监控。
						if (((PluginOperationFailedException) throwable)
								.getOperationFailureCompletionCode() != (byte) 0x80
								&& ((PluginOperationFailedException) throwable)
										.getOperationFailureCompletionCode() != (byte) 0x81
								&& ((PluginOperationFailedException) throwable)
										.getOperationFailureCompletionCode() != (byte) 0x88) {
							PluginLogger.warn("["+nm15Commands.getBmcIp() + "]"
									+ ", get power statistics failed with exception: "
									+ throwable.toString());
							// Instead of failing, the handler asks whether the system is powered
							// on and reports from that answer in phase 1.
							phaseIndex = 1;
							nm15Commands.getIpmiInstance().getMeasurement(
									NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS,
									this);
							return 0;
						}
                	} else if (throwable instanceof PluginCommunicationException) {
						PluginLogger.warn("["+nm15Commands.getBmcIp() + "]"
								+ ", get power statistics failed with exception: "
								+ throwable.toString());
						phaseIndex = 1;
						nm15Commands.getIpmiInstance().getMeasurement(
								NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS,
								this);
						return 0;
                	}
                	this.externalEventHandler.handleEvent(null, throwable);
                    return 0;
                }
                
				IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
				byte[] data = ipmiPayloadRes.getAddData();
				// The reply must hold the 3 IANA id bytes plus 17 data bytes (four 2-byte power
				// values, a 4-byte timestamp, a 4-byte period and a 1-byte policy status), so 3 +
				// 8 + 4 + 4 + 1 = 20.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 17) {
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					PluginOperationFailedException e = new PluginOperationFailedException(
							"Additional data result unexpected!");
					this.externalEventHandler.handleEvent(null, e);
					return 0;
				}
                // Values are read least-significant byte first; for example, bytes 0x2C 0x01 at
                // this offset give current = 300.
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
                nodeData = new PowerMeasurementData();
                // 平台没有开启ME电源测量，使用如下方法读取电源。
                if((policyStatus & 0x40) == 0)
                {
                	phaseIndex = 1;
                    nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, this);
                	return 0;
                }
                nodeData.currentValue = current;
                nodeData.minValue = min;
                nodeData.maxValue = max;
                nodeData.avgValue = avg;

                PluginLogger.trace(nm15Commands.getBmcIp() + "end get power data");

                /*
                 * if global stats are in use, reset them before returning the value,
                 * otherwise, return value to DCM
                 */
				if (!nm15Commands.getGlobalStatistics()) {
					this.externalEventHandler.handleEvent(nodeData, null);
				} else {
					phaseIndex = 2;
					nm15Commands.resetNodeManagerStatistics(true, (byte) 0, this);
				}
            break;
            case 1:
            	if (throwable != null) {
					this.externalEventHandler.handleEvent(null, throwable);
					return 0;
				}
            	// A system that is off is reported at the fixed shutdown power; a system that is
            	// on while measurement is suspended becomes an operation failure, since no figure
            	// is available.
            	SystemOnStatusData systemStatus = (SystemOnStatusData) result;
            	if (!systemStatus.isSystemOn) {
            		nodeData = new PowerMeasurementData();
            		// 如果平台未开机，则当前功耗赋值为shutdownPower
        			if (nm15Commands.isBlade) {
						nodeData.avgValue = bladeShutdownPower;
						nodeData.minValue = bladeShutdownPower;
						nodeData.maxValue = bladeShutdownPower;
						nodeData.currentValue = bladeShutdownPower;
        			} else {
						nodeData.avgValue = nodeShutdownPower;
						nodeData.minValue = nodeShutdownPower;
						nodeData.maxValue = nodeShutdownPower;
						nodeData.currentValue = nodeShutdownPower;
        			}
        			this.externalEventHandler.handleEvent(nodeData, null);
        		} else {
        			PluginLogger.error("["+nm15Commands.getBmcIp() + "], System is on, but ME power measurement is suspended");
        			this.externalEventHandler.handleEvent(null,
        					new PluginOperationFailedException("System is on, but ME power measurement is suspended") );
        		}
            break;
            case 2:
            	if (throwable != null) {
					this.externalEventHandler.handleEvent(null, throwable);
					return 0;
				}
            	// Delivers the values stored in phase 0, which the reset does not change.
            	this.externalEventHandler.handleEvent(nodeData, null);
            break;
        }
        return 0;
    }
    
}
