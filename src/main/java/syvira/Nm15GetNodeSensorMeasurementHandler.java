/*
 * Requests the node's MONITORING_SENSOR measurement from the IPMI instance and passes it to the
 * external handler. A PluginOperationFailedException, including any subclass since instanceof is
 * used, is reported as a null result with no error. Other errors are forwarded, a null result
 * becomes an "invalid response data" failure, and any other result passes through unchanged.
 */
package syvira;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.nmlib.Nm15Commands;

public class Nm15GetNodeSensorMeasurementHandler extends Nm15HandlerBase {

    public Nm15GetNodeSensorMeasurementHandler(NodeCommEventHandler eventHandler, Nm15Commands nmCommands) {
        super(eventHandler, nmCommands);
    }

    public int start() {
        nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SENSOR, this);
        return 0;
    }

    public int handleEvent(Object result, Throwable e) {

        if (e != null) {
            if(e instanceof PluginOperationFailedException){
                externalEventHandler.handleEvent(null, null);
                return 0;
            }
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
