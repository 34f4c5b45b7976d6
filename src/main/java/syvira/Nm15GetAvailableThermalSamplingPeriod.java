package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

/**
 * Reads the averaging period limits from the inlet thermal trigger capabilities. The reply has the
 * same layout as the one Nm15GetPowerSamplingPeriodHandler reads, so its handleEvent is reused.
 */
public class Nm15GetAvailableThermalSamplingPeriod extends Nm15GetPowerSamplingPeriodHandler {

    public Nm15GetAvailableThermalSamplingPeriod(NodeCommEventHandler eventHandler, Nm15Commands nm15Commands) {
        super(eventHandler, nm15Commands);
    }

    @Override
    public int start() {
        nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
        return 0;
    }
}
