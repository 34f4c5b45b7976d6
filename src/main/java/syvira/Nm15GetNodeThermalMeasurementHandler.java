/*
 * Produces ThermalMeasurementData for a node from the first thermal source available. start uses
 * NM statistics when Nm15Commands records NM thermal support (phase 0), then a configured thermal
 * sensor (phase 1), then a generic IPMI thermal measurement (phase 2). If no source applies, it
 * reports "Thermal is not supported". Phase 0 falls back to the same chain when the NM request
 * fails without certain completion codes or when the reply's status shows thermal statistics off.
 * handleEvent dispatches on phaseIndex, so each request sets the phase before it is issued.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

public class Nm15GetNodeThermalMeasurementHandler extends Nm15HandlerBase {

    public Nm15GetNodeThermalMeasurementHandler(NodeCommEventHandler eventHandler, Nm15Commands nmCommands) {
        super(eventHandler, nmCommands);
    }

    public int start() {
        PluginLogger.trace(nm15Commands.getBmcIp() + ": start get thermal data");
        //if supports thermal, then try to read via NM statistics
        if (nm15Commands.getIsNmSupportsThermalStats()) {
            this.phaseIndex = 0;
            nm15Commands.getNodeManagerStatistics(false, nm15Commands.getThermalPolicyId(),
                    true, this);
        } else {
            if (Nm15Config.thermalSensorNum != -1) {
                this.phaseIndex = 1;
                nm15Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
            } else if (nm15Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
                this.phaseIndex = 2;
                nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.THERMAL, this);
            } else {
                PluginOperationFailedException ex = new PluginOperationFailedException("Thermal is not supported"
                        + " in the node:" + nm15Commands.getBmcIp());
                externalEventHandler.handleEvent(null, ex);
            }
        }
        return 0;
    }

    public int handleEvent(Object result, Throwable e) {
        PluginOperationFailedException ex;
        IpmiPayloadResponse ipmiPayloadRes;
        int expectedLen, current, min, max, avg;
        byte[] data;
        int offset;

        ThermalMeasurementData nodeData;
        int status;

        switch (phaseIndex) {

            case 0:
                if (e != null) {
                    // Completion codes 0x80, 0x81 and 0x88 end the request with the NM error and
                    // no fallback. Any other failure, including other exception types, tries the
                    // sensor source and then the IPMI source.
                    if (e instanceof PluginOperationFailedException
                            && (((PluginOperationFailedException)e).getOperationFailureCompletionCode() == (byte) 0x80
                            || ((PluginOperationFailedException)e).getOperationFailureCompletionCode() == (byte) 0x81
                            || ((PluginOperationFailedException)e).getOperationFailureCompletionCode() == (byte) 0x88)) {
                        externalEventHandler.handleEvent(null, e);
                        return 0;
                    }

                    //try base node measurement
                    if (Nm15Config.thermalSensorNum != -1) {
                        this.phaseIndex = 1;
                        nm15Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
                    } else if (nm15Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
                        this.phaseIndex = 2;
                        nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.THERMAL, this);
                    } else {
                        ex = new PluginOperationFailedException("Thermal is not supported"
                                + " in the node:" + nm15Commands.getBmcIp());
                        externalEventHandler.handleEvent(null, ex);
                    }

                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                data = ipmiPayloadRes.getAddData();
                // A statistics reply must hold exactly the IANA ID bytes plus 17 bytes.
                expectedLen = ianaIdBytesLen + 17;

                if (ipmiPayloadRes.getAddDataLength() != expectedLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                // Skip the header
                offset = ianaIdBytesLen;
                // After the IANA ID bytes, current, min, max and average are two-byte
                // little-endian values at 0, 2, 4 and 6. Eight bytes are then skipped, and the
                // status byte at 16 is the last byte of the 17.
                current = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                min = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                max = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                avg = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                offset += 2;
                offset += 4;
                offset += 4;

                status = ByteArrayUtil.int1FromByteArray(data, offset);

                nodeData = new ThermalMeasurementData();

                //Check if thermal is enabled
                if ((status & (1<<6)) == 0) {
                    if (Nm15Config.thermalSensorNum != -1) {
                        this.phaseIndex = 1;
                        nm15Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
                    } else if (nm15Commands.getIpmiNodeCapabilities().
                            isCapabilitySupported(NodeCapabilityType.THERMAL)) {
                        this.phaseIndex = 2;
                        nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.THERMAL, this);
                    } else {
                        ex = new PluginOperationFailedException("Thermal is not supported "
                                + "in the node:" + nm15Commands.getBmcIp());
                        externalEventHandler.handleEvent(null, ex);
                    }

                    // Nothing is delivered here: the fallback reply comes back into handleEvent
                    // under the new phase.
                    break;
                }

                nodeData.currentValue = current;
                nodeData.minValue = min;
                nodeData.maxValue = max;
                nodeData.avgValue = avg;
                PluginLogger.trace(nm15Commands.getBmcIp() + "end get thermal data");
                externalEventHandler.handleEvent(nodeData, null);
                break;


            case 1:
                // In phases 1 and 2, errors are forwarded directly with no further fallback.
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                nodeData = new ThermalMeasurementData();
                // A sensor reading is a single Integer, so it fills all four statistics; for
                // example, 42 gives a current, min, max and average of 42.
                nodeData.avgValue = (Integer)result;
                nodeData.currentValue = nodeData.avgValue;
                nodeData.maxValue = nodeData.avgValue;
                nodeData.minValue = nodeData.avgValue;

                externalEventHandler.handleEvent(nodeData, null);
                break;

            case 2:
                if (e != null) {
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                // The generic measurement result is passed on unchanged, and since e is null at
                // this point it is delivered with no error.
                externalEventHandler.handleEvent(result, e);
                break;
        }

        return 0;
    }



}
