/*
 * Builds the NodeCapabilities set reported for a node in two phases. start adds a fixed list of
 * capabilities and probes the IPMI instance for optional sensors: monitoring, temperature health,
 * fan speed and component health. It then asks Node Manager for its inlet thermal trigger
 * capabilities. In phase 0, handleEvent adds in-band capabilities and then either accepts NM
 * thermal support or falls back to reading a configured thermal sensor in phase 1. Each path
 * delivers nodeCaps to the external handler, except a malformed NM reply, which delivers an
 * exception instead.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

public class Nm15GetNodeCapabilitiesHandler extends Nm15HandlerBase {


    NodeCapabilities nodeCaps;
    /**
     * These are exclusive bounds for a plausible thermal sensor reading in phase 1, so 0, 100 and
     * anything outside them do not count as thermal support; for example, 35 adds THERMAL but 100
     * does not.
     */
    int validMin = 0;
    int validMax = 100;

    /**
     * The plugin node's in-band address, user, password, OS type and command decide whether
     * in-band capabilities are added in phase 0.
     */
    PluginNm15Impl node;

    public Nm15GetNodeCapabilitiesHandler(PluginNm15Impl n, NodeCommEventHandler eventHandler, Nm15Commands nmCommands) {
        super(eventHandler, nmCommands);
        nodeCaps = new NodeCapabilities();
        node = n;
    }

    public int start() {

        nodeCaps.addCapability(NodeCapabilityType.POWER);
        nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
        nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
        nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
        nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
        nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
        nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
        nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
        nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
        nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);

        nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);

        //Add MONITORING_SENSOR if present
        try {
            // All sensor probes share one try block. An exception from any probe skips the probes
            // after it but keeps the capabilities already added. The failure is only traced, and
            // start still goes on to the NM query.
            SensorConfig[] configList = nm15Commands.getIpmiInstance().getSensorConfigList(
                    "com.intel.dcm.plugin.SyviRa",
                    nm15Commands.getModel(),
                    nm15Commands.getIpmiInstance().getManufacturerId(),
                    nm15Commands.getIpmiInstance().getProductId());

            boolean hasMonitoringSensor = nm15Commands.getIpmiInstance().
                    isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList);

            if (hasMonitoringSensor)
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_SENSOR);

            boolean hasTempHealthSensor = nm15Commands.getIpmiInstance().initTempHealthMonitor();

            if (hasTempHealthSensor)
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);


            boolean hasFanSpeedSensor = nm15Commands.getIpmiInstance().initFanFailureMonitor();

            if (hasFanSpeedSensor)
                nodeCaps.addCapability(NodeCapabilityType.FAN_SPEED_MONITORING);



            // Unlike the other probes, the component health probe also takes the node model.
            boolean hasComponentHealth = nm15Commands.getIpmiInstance().initComponentHealthMonitor(nm15Commands.getModel());

            if (hasComponentHealth)
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);



        } catch (Exception e) {
            PluginLogger.trace("Detect sensor failed with exception: " + e.getMessage());
        }

        // phaseIndex must be 0 before the NM request is issued, so that handleEvent treats the
        // reply as the thermal capability answer.
        this.phaseIndex = 0;
        nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
        return 0;
    }

    public int handleEvent(Object result, Throwable e) {

        PluginOperationFailedException ex;
        IpmiPayloadResponse ipmiPayloadRes;

        switch (phaseIndex) {
            // In-band capabilities are added before the error check, so they are included whether
            // or not the NM request failed, as long as all four in-band strings are non-empty and
            // a command is set.
            case 0:
                //handle inlet, thermal triggered statistics
                if (node.inbandAddress.length() > 0 && node.inbandUser.length() >0 && node.inbandPassword.length() > 0 &&
                node.inbandOsType.length() > 0 && (node.inbandCommand != null)) {

                    //Add MONITORING_IN_BAND_HEALTH if present
                    nodeCaps.addCapabilities(node.inbandCommand.getNodeCapabilities());
                }

                if (e != null) {
                    // This flag is read by the thermal measurement handler's start. With false
                    // there, later thermal reads skip the NM statistics request.
                    nm15Commands.setIsNmSupportsThermalStats(false);

                    // A configured thermal sensor number other than -1 takes priority: phase 1
                    // reads that sensor and decides THERMAL from its value.
                    if (Nm15Config.thermalSensorNum != -1) {
                        phaseIndex = 1;
                        nm15Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
                        break;
                    }

                    // Without a configured sensor, THERMAL is added only when the IPMI
                    // capabilities support it and the sensor exists. Both branches deliver
                    // nodeCaps either way.
                    if (nm15Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {

                        if (nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL)) {
                            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                        }

                        externalEventHandler.handleEvent(nodeCaps, null);
                        break;
                    } else {

                        externalEventHandler.handleEvent(nodeCaps, null);
                        break;
                    }
                }

                //NM supports thermal
                ipmiPayloadRes = (IpmiPayloadResponse) result;
                // The NM capabilities reply must hold exactly the IANA ID bytes plus 18 data
                // bytes. Any other length is reported as an error, and nodeCaps is not delivered.
                int expectedLen = ianaIdBytesLen + 18;
                if (ipmiPayloadRes.getAddDataLength() != expectedLen) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }
                nm15Commands.setIsNmSupportsThermalStats(true);
                debugPrint("NM supports thermal!");
                nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                externalEventHandler.handleEvent(nodeCaps, null);
                break;

            // A failed sensor read is not reported as an error: nodeCaps is still delivered, just
            // without THERMAL.
            case 1:
                //NM does not support thermal, so try to fallback to
                //NM compatible sensor reading, if configured
                if (e != null) {
                    externalEventHandler.handleEvent(nodeCaps, null);
                    break;
                }
                Integer thermalValue = (Integer) result;

                // Both ends are excluded: a reading of 1 through 99 adds THERMAL, while 0, 100 or
                // 120 leave it out. nodeCaps is delivered in both cases.
                if ((validMin < thermalValue) && (thermalValue < validMax)) {
                    nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                    externalEventHandler.handleEvent(nodeCaps, null);
                } else {
                    externalEventHandler.handleEvent(nodeCaps, null);
                }
                break;
        }
        return 0;
    } //handleEvent
}
