/*
 * Requests the node's fan speed monitoring measurement from the IPMI instance and passes the
 * outcome to the external event handler, with this handler as the callback. handleEvent logs any
 * error with the BMC address and then forwards it. It turns a null result into a
 * PluginOperationFailedException and otherwise passes the result through unchanged.
 */
package syvira;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm15Commands;

public class Nm15GetFanFailureMeasurementHandler extends Nm15HandlerBase {

    public Nm15GetFanFailureMeasurementHandler(NodeCommEventHandler eventHandler, Nm15Commands nmCommands) {
        super(eventHandler, nmCommands);
    }

    public int start() {
        // The reply reaches handleEvent because this object is passed as the callback, so the 0
        // returned here carries no result.
        nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.FAN_SPEED_MONITORING, this);
        return 0;
    }

    public int handleEvent(Object result, Throwable e) {

        if (e != null) {
            String bmcip = nm15Commands.getBmcIp();
            PluginLogger.error("Exception in GetFanFailureMeasurement: " +
                    bmcip + ", exception: " + e.toString());
            externalEventHandler.handleEvent(null, e);
            return 0;
        }

        if (result == null) {
            externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid response data"));
            return 0;
        }

        externalEventHandler.handleEvent(result, null);
        return 0;
    } //handleEvent


}
